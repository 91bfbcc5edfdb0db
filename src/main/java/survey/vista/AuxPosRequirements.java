/*
 * Builds and holds the guide-star search requirements for each auxiliary detector type. These
 * cover the detector geometry (size, angle, offset, guide box) and the star-selection limits
 * (magnitude range, separation, magnitude difference, ellipticity, proper-motion error ratio, star
 * counts). The static init reads these values from the instrument file through VistaTiles, builds
 * one instance each for AG, LOWFS_PY and LOWFS_NY through the Hashtable constructor, and stores
 * them in a static table. getAuxPosRequirements and getAllAuxPosRequirements look instances up in
 * that table and throw IllegalStateException until init has run. init also reads a SurveyDefCfg
 * toggle that decides whether the static per-catalogue magnitude limits are parsed from sadt.cfg
 * or zeroed. Each instance keeps parallel per-detector arrays, derives search-box sizes from them,
 * and builds a cached GuideStarValidation from its limits on request.
 */
package survey.vista;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import survey.catalog.GuideStarValidation;
import survey.util.SurveyDefCfg;

/**
 * <p>Parsing of auxiliary pointings requirements. Consists of at least one &lt;detector&gt; element</p>
 *
 * The attributes which are required for each instance of &lt;aux_pos&gt; are:
 *
 * <ul>
 * <li>type</li>
 * </ul>
 *
 * The following attributes are required for each &lt;detector&gt; element<p>
 * <ul>
 * <li><code>detector_id</code> - The ID of the detector used for auxiliary pointings</li>
 * <li><code>width</code> - The detector width</li>
 * <li><code>height</code> - The detector height</li>
 * <li><code>gboxWidth</code> - The "gbox" width (a "gbox" is a box inside the detector
 * in which guide stars must be located)</li>
 * <li><code>gboxHeight</code> - The "gbox" height</li>
 * </ul>
 *
 * The following attributes of a &lt;detector&gt; element are optional (default 0.0):
 * <ul>
 * <li><code>angle</code> - Angle of the detector</li>
 * <li><code>offset_x</code> - An offset between the detector and the telescope axis in x direction</li>
 * <li><code>offset_y</code> - An offset between the detector and the telescope axis in y direction</li>
 * </ul>
 *
 * For each instance of &lt;aux_pos&gt; the following attributes are optional:
 * <ul>
 * <li>magMin - faintest magnitude of guide star (defaults to 1.0)</li>
 * <li>magMax - brightest magnitude of guide star (defaults to 1.0)</li>
 * <li>sepMin - the minimum separation of stars (defaults to 1.0)</li>
 * <li>magDelta - the minimum magnitude difference between the guide star and any other
 * (defaults to 2.5)</li>
 * <li>maxEllipticity - the maximum ellipticity of guide stars (defaults to 0.3)</li>
 * <li>minPmErrorRatio - minimum proper-motion error ratio (defaults to 5.0)</li>
 * <li>numMin - the minimum number of guide stars in the detector (defaults to 1)</li>
 * <li>numMax - the maximum number of guide stars in the detector (defaults to 1)</li>
 * </ul>
 */
public class AuxPosRequirements {

    /**
     * The ATTRIBUTE_ names below are read only by the Element constructor. KEY_DETECTOR_TYPE is
     * the Hashtable key under which init passes the type string to the other constructor.
     */
    private static final String ELEMENT_AUX_POS = "aux_pos";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String KEY_DETECTOR_TYPE = "DETECTOR_TYPE";

    /**
     * Detector type string, used as this instance's key in _typeTable and passed to
     * GuideStarValidation. The Hashtable constructor sets it from KEY_DETECTOR_TYPE; the Element
     * constructor sets it from the type attribute.
     */
    private String _type = null;

    private static final String ATTRIBUTE_DETECTOR_ID = "detector_id";
    private static final String ELEMENT_DETECTOR = "detector";
    /**
     * The eight per-detector arrays are parallel, so index i in each describes the same detector.
     * Both constructors give them one length: 2 for AG, 1 for a LOWFS type, or the count of
     * detector elements.
     */
    private String[] _detectorID = null;

    private static final String ATTRIBUTE_OFFSET_X = "offset_x";
    private double[] _offset_x = null;

    private static final String ATTRIBUTE_OFFSET_Y = "offset_y";
    private double[] _offset_y = null;

    private static final String ATTRIBUTE_WIDTH = "width";
    private double[] _width = null;

    private static final String ATTRIBUTE_HEIGHT = "height";
    private double[] _height = null;

    private static final String ATTRIBUTE_ANGLE = "angle";
    private double[] _angle = null;

    private static final String ATTRIBUTE_GBOX_WIDTH = "gboxWidth";
    private double[] _gBoxWidth = null;

    private static final String ATTRIBUTE_GBOX_HEIGHT = "gboxHeight";
    private double[] _gBoxHeight = null;

    private static final String ATTRIBUTE_NUM_MIN = "numMin";
    /**
     * _numMin and _numMax bound the guide-star count. In the Hashtable constructor they come from
     * Double values truncated toward zero, so 2.9 becomes 2.
     */
    private int _numMin = 0;

    private static final String ATTRIBUTE_NUM_MAX = "numMax";
    private int _numMax = 0;

    private static final String ATTRIBUTE_MAG_DELTA = "magDelta";
    private double _magDelta = 0.0;

    private static final String ATTRIBUTE_SEP_MIN = "sepMin";
    private double _sepMin = 0.0;

    private static final String ATTRIBUTE_MAX_ELLIPTICITY = "maxEllipticity";
    /**
     * Filled from the maxEllipticity attribute or from a MAXECC key, and handed to
     * GuideStarValidation with the other limits.
     */
    private double _maxEccentricity = 0.0;

    private static final String ATTRIBUTE_MIN_PM_ERROR_RATIO = "minPmErrorRatio";
    private double _minPmErrorRatio = 0.0;

    /**
     * Keys looked up by VistaTiles.readEsoCfgFileValue in the instrument file. init stores each
     * value under the same key, and the Hashtable constructor casts it to Double, so every lookup
     * must yield a Double.
     */
    public static final String CCD_AG_PY_OFFSET_X = "CCD.AG_PY.OFFSET_X";
    public static final String CCD_AG_PY_OFFSET_Y = "CCD.AG_PY.OFFSET_Y";
    public static final String CCD_AG_PY_XSIZE = "CCD.AG_PY.XSIZE";
    public static final String CCD_AG_PY_YSIZE = "CCD.AG_PY.YSIZE";
    public static final String CCD_AG_PY_ANGLE = "CCD.AG_PY.ANGLE";
    public static final String CCD_AG_PY_XBOX = "CCD.AG_PY.XBOX";
    public static final String CCD_AG_PY_YBOX = "CCD.AG_PY.YBOX";

    /**
     * Star-selection keys for AG_PY: minimum and maximum star count, minimum separation, magnitude
     * difference, maximum ellipticity and minimum proper-motion error ratio.
     */
    public static final String CCD_AG_PY_NUMIN = "CCD.AG_PY.NUMIN";
    public static final String CCD_AG_PY_NUMAX = "CCD.AG_PY.NUMAX";
    public static final String CCD_AG_PY_SEPMIN = "CCD.AG_PY.SEPMIN";
    public static final String CCD_AG_PY_MAGDELTA = "CCD.AG_PY.MAGDELTA";
    public static final String CCD_AG_PY_MAXECC = "CCD.AG_PY.MAXECC";
    public static final String CCD_AG_PY_MINPMER = "CCD.AG_PY.MINPMER";

    /**
     * CCD_AG_PY_MINMAG and CCD_AG_PY_MAXMAG are read from the instrument file. The _UCAC3, _GSC2,
     * _2MASSJ and _USNO keys name sadt.cfg properties, which init reads through SurveyDefCfg only
     * when magisfromIP is false.
     */
    public static final String CCD_AG_PY_MINMAG = "CCD.AG_PY.MINMAG";
    public static final String CCD_AG_PY_MINMAG_UCAC3 = "CCD.AG_PY.MINMAG_UCAC3";
    /**
     * Per-catalogue limits are static and so shared by all instances. They stay 0.0 until init
     * runs and are set to 0 by init whenever magisfromIP is true.
     */
    private static double _minMag_AG_PY_UCAC3 = 0.0;
    public static final String CCD_AG_PY_MINMAG_GSC2 = "CCD.AG_PY.MINMAG_GSC2";
    private static double _minMag_AG_PY_GSC2 = 0.0;
    public static final String CCD_AG_PY_MINMAG_2MASSJ = "CCD.AG_PY.MINMAG_2MASSJ";
    private static double _minMag_AG_PY_2MASS = 0.0;
    public static final String CCD_AG_PY_MINMAG_USNO = "CCD.AG_PY.MINMAG_USNO";
    private static double _minMag_AG_PY_USNO = 0.0;
    public static final String CCD_AG_PY_MAXMAG = "CCD.AG_PY.MAXMAG";
    public static final String CCD_AG_PY_MAXMAG_UCAC3 = "CCD.AG_PY.MAXMAG_UCAC3";
    private static double _maxMag_AG_PY_UCAC3 = 0.0;
    public static final String CCD_AG_PY_MAXMAG_GSC2 = "CCD.AG_PY.MAXMAG_GSC2";
    private static double _maxMag_AG_PY_GSC2 = 0.0;
    public static final String CCD_AG_PY_MAXMAG_2MASSJ = "CCD.AG_PY.MAXMAG_2MASSJ";
    private static double _maxMag_AG_PY_2MASS = 0.0;
    public static final String CCD_AG_PY_MAXMAG_USNO = "CCD.AG_PY.MAXMAG_USNO";
    private static double _maxMag_AG_PY_USNO = 0.0;

    /**
     * Same key set for the AG_NY detector. init puts the AG_PY and AG_NY keys into one table,
     * because the AG instance reads both.
     */
    public static final String CCD_AG_NY_OFFSET_X = "CCD.AG_NY.OFFSET_X";
    public static final String CCD_AG_NY_OFFSET_Y = "CCD.AG_NY.OFFSET_Y";
    public static final String CCD_AG_NY_XSIZE = "CCD.AG_NY.XSIZE";
    public static final String CCD_AG_NY_YSIZE = "CCD.AG_NY.YSIZE";
    public static final String CCD_AG_NY_ANGLE = "CCD.AG_NY.ANGLE";
    public static final String CCD_AG_NY_XBOX = "CCD.AG_NY.XBOX";
    public static final String CCD_AG_NY_YBOX = "CCD.AG_NY.YBOX";

    public static final String CCD_AG_NY_NUMIN = "CCD.AG_NY.NUMIN";
    public static final String CCD_AG_NY_NUMAX = "CCD.AG_NY.NUMAX";
    public static final String CCD_AG_NY_SEPMIN = "CCD.AG_NY.SEPMIN";
    public static final String CCD_AG_NY_MAGDELTA = "CCD.AG_NY.MAGDELTA";
    public static final String CCD_AG_NY_MAXECC = "CCD.AG_NY.MAXECC";
    public static final String CCD_AG_NY_MINPMER = "CCD.AG_NY.MINPMER";

    public static final String CCD_AG_NY_MINMAG = "CCD.AG_NY.MINMAG";
    public static final String CCD_AG_NY_MINMAG_UCAC3 = "CCD.AG_NY.MINMAG_UCAC3";
    private static double _minMag_AG_NY_UCAC3 = 0.0;
    public static final String CCD_AG_NY_MINMAG_GSC2 = "CCD.AG_NY.MINMAG_GSC2";
    private static double _minMag_AG_NY_GSC2 = 0.0;
    public static final String CCD_AG_NY_MINMAG_2MASSJ = "CCD.AG_NY.MINMAG_2MASSJ";
    private static double _minMag_AG_NY_2MASS = 0.0;
    public static final String CCD_AG_NY_MINMAG_USNO = "CCD.AG_NY.MINMAG_USNO";
    private static double _minMag_AG_NY_USNO = 0.0;
    public static final String CCD_AG_NY_MAXMAG = "CCD.AG_NY.MAXMAG";
    public static final String CCD_AG_NY_MAXMAG_UCAC3 = "CCD.AG_NY.MAXMAG_UCAC3";
    private static double _maxMag_AG_NY_UCAC3 = 0.0;
    public static final String CCD_AG_NY_MAXMAG_GSC2 = "CCD.AG_NY.MAXMAG_GSC2";
    private static double _maxMag_AG_NY_GSC2 = 0.0;
    public static final String CCD_AG_NY_MAXMAG_2MASSJ = "CCD.AG_NY.MAXMAG_2MASSJ";
    private static double _maxMag_AG_NY_2MASS = 0.0;
    public static final String CCD_AG_NY_MAXMAG_USNO = "CCD.AG_NY.MAXMAG_USNO";
    private static double _maxMag_AG_NY_USNO = 0.0;

    /**
     * LOWFS_PY keys. init puts them in a table of their own, read only by the LOWFS_PY branch of
     * the Hashtable constructor.
     */
    public static final String CCD_LOWFS_PY_OFFSET_X = "CCD.LOWFS_PY.OFFSET_X";
    public static final String CCD_LOWFS_PY_OFFSET_Y = "CCD.LOWFS_PY.OFFSET_Y";
    public static final String CCD_LOWFS_PY_XSIZE = "CCD.LOWFS_PY.XSIZE";
    public static final String CCD_LOWFS_PY_YSIZE = "CCD.LOWFS_PY.YSIZE";
    public static final String CCD_LOWFS_PY_ANGLE = "CCD.LOWFS_PY.ANGLE";
    public static final String CCD_LOWFS_PY_XBOX = "CCD.LOWFS_PY.XBOX";
    public static final String CCD_LOWFS_PY_YBOX = "CCD.LOWFS_PY.YBOX";

    public static final String CCD_LOWFS_PY_NUMIN = "CCD.LOWFS_PY.NUMIN";
    public static final String CCD_LOWFS_PY_NUMAX = "CCD.LOWFS_PY.NUMAX";
    public static final String CCD_LOWFS_PY_SEPMIN = "CCD.LOWFS_PY.SEPMIN";
    public static final String CCD_LOWFS_PY_MAGDELTA = "CCD.LOWFS_PY.MAGDELTA";
    public static final String CCD_LOWFS_PY_MAXECC = "CCD.LOWFS_PY.MAXECC";
    public static final String CCD_LOWFS_PY_MINPMER = "CCD.LOWFS_PY.MINPMER";

    public static final String CCD_LOWFS_PY_MINMAG = "CCD.LOWFS_PY.MINMAG";
    public static final String CCD_LOWFS_PY_MINMAG_UCAC3 = "CCD.LOWFS_PY.MINMAG_UCAC3";
    private static double _minMag_LOWFS_PY_UCAC3 = 0.0;
    public static final String CCD_LOWFS_PY_MINMAG_GSC2 = "CCD.LOWFS_PY.MINMAG_GSC2";
    private static double _minMag_LOWFS_PY_GSC2 = 0.0;
    public static final String CCD_LOWFS_PY_MINMAG_2MASSJ = "CCD.LOWFS_PY.MINMAG_2MASSJ";
    private static double _minMag_LOWFS_PY_2MASS = 0.0;
    public static final String CCD_LOWFS_PY_MINMAG_USNO = "CCD.LOWFS_PY.MINMAG_USNO";
    private static double _minMag_LOWFS_PY_USNO = 0.0;
    public static final String CCD_LOWFS_PY_MAXMAG = "CCD.LOWFS_PY.MAXMAG";
    /**
     * XML attribute for the Element constructor's _magMin, which defaults to 1.0 when the
     * attribute is absent.
     */
    private static final String ATTRIBUTE_MAG_MIN = "magMin";
    public static final String CCD_LOWFS_PY_MAXMAG_UCAC3 = "CCD.LOWFS_PY.MAXMAG_UCAC3";
    private static double _maxMag_LOWFS_PY_UCAC3 = 0.0;
    public static final String CCD_LOWFS_PY_MAXMAG_GSC2 = "CCD.LOWFS_PY.MAXMAG_GSC2";
    private static double _maxMag_LOWFS_PY_GSC2 = 0.0;
    public static final String CCD_LOWFS_PY_MAXMAG_2MASSJ = "CCD.LOWFS_PY.MAXMAG_2MASSJ";
    private static double _maxMag_LOWFS_PY_2MASS = 0.0;
    public static final String CCD_LOWFS_PY_MAXMAG_USNO = "CCD.LOWFS_PY.MAXMAG_USNO";
    private static double _maxMag_LOWFS_PY_USNO = 0.0;


    /**
     * LOWFS_NY keys, read only by the LOWFS_NY branch of the Hashtable constructor.
     */
    public static final String CCD_LOWFS_NY_OFFSET_X = "CCD.LOWFS_NY.OFFSET_X";
    public static final String CCD_LOWFS_NY_OFFSET_Y = "CCD.LOWFS_NY.OFFSET_Y";
    public static final String CCD_LOWFS_NY_XSIZE = "CCD.LOWFS_NY.XSIZE";
    public static final String CCD_LOWFS_NY_YSIZE = "CCD.LOWFS_NY.YSIZE";
    public static final String CCD_LOWFS_NY_ANGLE = "CCD.LOWFS_NY.ANGLE";
    public static final String CCD_LOWFS_NY_XBOX = "CCD.LOWFS_NY.XBOX";
    public static final String CCD_LOWFS_NY_YBOX = "CCD.LOWFS_NY.YBOX";

    public static final String CCD_LOWFS_NY_NUMIN = "CCD.LOWFS_NY.NUMIN";
    public static final String CCD_LOWFS_NY_NUMAX = "CCD.LOWFS_NY.NUMAX";
    public static final String CCD_LOWFS_NY_SEPMIN = "CCD.LOWFS_NY.SEPMIN";
    public static final String CCD_LOWFS_NY_MAGDELTA = "CCD.LOWFS_NY.MAGDELTA";
    public static final String CCD_LOWFS_NY_MAXECC = "CCD.LOWFS_NY.MAXECC";
    public static final String CCD_LOWFS_NY_MINPMER = "CCD.LOWFS_NY.MINPMER";

    public static final String CCD_LOWFS_NY_MINMAG = "CCD.LOWFS_NY.MINMAG";
    public static final String CCD_LOWFS_NY_MINMAG_UCAC3 = "CCD.LOWFS_NY.MINMAG_UCAC3";
    private static double _minMag_LOWFS_NY_UCAC3 = 0.0;
    public static final String CCD_LOWFS_NY_MINMAG_GSC2 = "CCD.LOWFS_NY.MINMAG_GSC2";
    private static double _minMag_LOWFS_NY_GSC2 = 0.0;
    public static final String CCD_LOWFS_NY_MINMAG_2MASSJ = "CCD.LOWFS_NY.MINMAG_2MASSJ";
    private static double _minMag_LOWFS_NY_2MASS = 0.0;
    public static final String CCD_LOWFS_NY_MINMAG_USNO = "CCD.LOWFS_NY.MINMAG_USNO";
    private static double _minMag_LOWFS_NY_USNO = 0.0;
    public static final String CCD_LOWFS_NY_MAXMAG = "CCD.LOWFS_NY.MAXMAG";
    public static final String CCD_LOWFS_NY_MAXMAG_UCAC3 = "CCD.LOWFS_NY.MAXMAG_UCAC3";
    private static double _maxMag_LOWFS_NY_UCAC3 = 0.0;
    public static final String CCD_LOWFS_NY_MAXMAG_GSC2 = "CCD.LOWFS_NY.MAXMAG_GSC2";
    private static double _maxMag_LOWFS_NY_GSC2 = 0.0;
    public static final String CCD_LOWFS_NY_MAXMAG_2MASSJ = "CCD.LOWFS_NY.MAXMAG_2MASSJ";
    private static double _maxMag_LOWFS_NY_2MASS = 0.0;
    public static final String CCD_LOWFS_NY_MAXMAG_USNO = "CCD.LOWFS_NY.MAXMAG_USNO";
    private static double _maxMag_LOWFS_NY_USNO = 0.0;


    /**
     * _magMin and _magMax form the magnitude range handed to GuideStarValidation. For AG they
     * merge both detectors; for a LOWFS type they come from its own keys; from XML they come from
     * magMin and magMax.
     */
    private double _magMin = 0.0;
    private static final String ATTRIBUTE_MAG_MAX = "magMax";
    private double _magMax = 0.0;
    /**
     * Property read through SurveyDefCfg, case-insensitively. true or yes sets magisfromIP, false
     * or no clears it, and any other value leaves it as it was.
     */
    public final static String PROPERTY_TOGGLE_MAG_FROM_IP = "TOGGLE_MAG_FROM_IP";
    /**
     * Static, so it is false on first load and keeps its last value across repeated init calls;
     * getmagisfromIP exposes it.
     */
    private static boolean magisfromIP;
    /**
     * Catalog that the cached validation was last built for. getGuideStarValidation compares
     * against it, so writing this public field from outside changes whether the cache is reused.
     */
    public String catalogName;
    public final static String TAG_MAX_JITTER = "MAX_JITTER";
    public final static String TAG_TILE_OVERLAP_X = "TILE_OVERLAP_X";
    public final static String TAG_TILE_OVERLAP_Y = "TILE_OVERLAP_Y";
    public final static String TAG_1x_STRIP_Y = "1x_STRIP_Y";
    public final static String TAG_DEFAULT_BACKTRACK_STEP = "DEFAULT_BACKTRACK_STEP";
    /**
     * Raw map from detector type string to its instance, filled by init with AG, LOWFS_PY and
     * LOWFS_NY. It is null until init runs, which is exactly what isInitialized tests.
     */
    private static Hashtable _typeTable = null;

    /**
     * Cached by getGuideStarValidation for the catalog named in catalogName.
     */
    private GuideStarValidation _guideStarValidation = null;

    /**
     * Builds the three detector-type instances and then the per-catalogue magnitude limits.
     * Geometry and per-type limits come from the path given by
     * VistaTiles.getCurrentInstance().getVircamIsfPath(). Catalogue limits come from SurveyDefCfg.
     * Any exception from those reads, including NumberFormatException from parseDouble, propagates
     * to the caller, except the one IOException caught around the toggle.
     */
    public static void init(String fileName) throws Exception {



        // The table is replaced before any read. If a later read throws, isInitialized already
        // reports true, and lookups of types not yet stored return null.
        _typeTable = new Hashtable();

        // Detector geometry and limits are read from the VIRCAM instrument file
        Hashtable defHashtable = new Hashtable();
        // AG stands for both AG detectors, so this first table holds the AG_PY keys and the AG_NY
        // keys together.
        String detectortype = "AG";
        defHashtable.put(KEY_DETECTOR_TYPE, detectortype);

        // Each value is looked up in the instrument file under its own key and stored under that
        // same key, which is how the constructor finds it again.
        defHashtable.put(CCD_AG_PY_OFFSET_X, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_OFFSET_X));
        defHashtable.put(CCD_AG_PY_OFFSET_Y, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_OFFSET_Y));
        defHashtable.put(CCD_AG_PY_XSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_XSIZE));
        defHashtable.put(CCD_AG_PY_YSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_YSIZE));
        defHashtable.put(CCD_AG_PY_ANGLE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_ANGLE));
        defHashtable.put(CCD_AG_PY_XBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_XBOX));
        defHashtable.put(CCD_AG_PY_YBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_YBOX));

        defHashtable.put(CCD_AG_PY_MINMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_MINMAG));
        defHashtable.put(CCD_AG_PY_MAXMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_MAXMAG));
        defHashtable.put(CCD_AG_PY_NUMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_NUMIN));
        defHashtable.put(CCD_AG_PY_NUMAX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_NUMAX));
        defHashtable.put(CCD_AG_PY_SEPMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_SEPMIN));
        defHashtable.put(CCD_AG_PY_MAGDELTA, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_MAGDELTA));
        defHashtable.put(CCD_AG_PY_MAXECC, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_MAXECC));
        defHashtable.put(CCD_AG_PY_MINPMER, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_AG_PY_MINPMER));

        // AG_NY values go into the same table as AG_PY, since the AG constructor branch merges the
        // two.
        defHashtable.put(CCD_AG_NY_OFFSET_X, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_OFFSET_X));
        defHashtable.put(CCD_AG_NY_OFFSET_Y, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_OFFSET_Y));
        defHashtable.put(CCD_AG_NY_XSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_XSIZE));
        defHashtable.put(CCD_AG_NY_YSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_YSIZE));
        defHashtable.put(CCD_AG_NY_ANGLE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_ANGLE));
        defHashtable.put(CCD_AG_NY_XBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_XBOX));
        defHashtable.put(CCD_AG_NY_YBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_YBOX));

        defHashtable.put(CCD_AG_NY_MINMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_MINMAG));
        defHashtable.put(CCD_AG_NY_MAXMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_MAXMAG));
        defHashtable.put(CCD_AG_NY_NUMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_NUMIN));
        defHashtable.put(CCD_AG_NY_NUMAX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_NUMAX));
        defHashtable.put(CCD_AG_NY_SEPMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_SEPMIN));
        defHashtable.put(CCD_AG_NY_MAGDELTA, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_MAGDELTA));
        defHashtable.put(CCD_AG_NY_MAXECC, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_MAXECC));
        defHashtable.put(CCD_AG_NY_MINPMER, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_AG_NY_MINPMER));


        // The constructor copies every value it needs into fields and keeps no reference to the
        // table. That is why the table can be cleared and reused for the next type right after
        // this call.
        _typeTable.put(detectortype, new AuxPosRequirements(defHashtable));

        detectortype = "LOWFS_PY";
        // Clearing drops the AG entries and KEY_DETECTOR_TYPE too, so the type must be put again
        // before the next constructor call.
        defHashtable.clear();
        defHashtable.put(KEY_DETECTOR_TYPE, detectortype);

        defHashtable.put(CCD_LOWFS_PY_OFFSET_X, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_OFFSET_X));
        defHashtable.put(CCD_LOWFS_PY_OFFSET_Y, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_OFFSET_Y));
        defHashtable.put(CCD_LOWFS_PY_XSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_XSIZE));
        defHashtable.put(CCD_LOWFS_PY_YSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_YSIZE));
        defHashtable.put(CCD_LOWFS_PY_ANGLE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_ANGLE));
        defHashtable.put(CCD_LOWFS_PY_XBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_XBOX));
        defHashtable.put(CCD_LOWFS_PY_YBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_YBOX));

        defHashtable.put(CCD_LOWFS_PY_MINMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_MINMAG));
        defHashtable.put(CCD_LOWFS_PY_MAXMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_MAXMAG));
        defHashtable.put(CCD_LOWFS_PY_NUMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_NUMIN));
        defHashtable.put(CCD_LOWFS_PY_NUMAX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_NUMAX));
        defHashtable.put(CCD_LOWFS_PY_SEPMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_SEPMIN));
        defHashtable.put(CCD_LOWFS_PY_MAGDELTA, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_MAGDELTA));
        defHashtable.put(CCD_LOWFS_PY_MAXECC, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_MAXECC));
        defHashtable.put(CCD_LOWFS_PY_MINPMER, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(),CCD_LOWFS_PY_MINPMER));

        // Stores LOWFS_PY under its type string, built only from its own keys.
        _typeTable.put(detectortype, new AuxPosRequirements(defHashtable));

        detectortype = "LOWFS_NY";
        // Same reuse for LOWFS_NY: clear the table, set the type, then read its keys.
        defHashtable.clear();
        defHashtable.put(KEY_DETECTOR_TYPE, detectortype);

        defHashtable.put(CCD_LOWFS_NY_OFFSET_X, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_OFFSET_X));
        defHashtable.put(CCD_LOWFS_NY_OFFSET_Y, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_OFFSET_Y));
        defHashtable.put(CCD_LOWFS_NY_XSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_XSIZE));
        defHashtable.put(CCD_LOWFS_NY_YSIZE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_YSIZE));
        defHashtable.put(CCD_LOWFS_NY_ANGLE, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_ANGLE));
        defHashtable.put(CCD_LOWFS_NY_XBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_XBOX));
        defHashtable.put(CCD_LOWFS_NY_YBOX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_YBOX));

        defHashtable.put(CCD_LOWFS_NY_MINMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_MINMAG));
        defHashtable.put(CCD_LOWFS_NY_MAXMAG, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_MAXMAG));
        defHashtable.put(CCD_LOWFS_NY_NUMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_NUMIN));
        defHashtable.put(CCD_LOWFS_NY_NUMAX, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_NUMAX));
        defHashtable.put(CCD_LOWFS_NY_SEPMIN, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_SEPMIN));
        defHashtable.put(CCD_LOWFS_NY_MAGDELTA, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_MAGDELTA));
        defHashtable.put(CCD_LOWFS_NY_MAXECC, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_MAXECC));
        defHashtable.put(CCD_LOWFS_NY_MINPMER, VistaTiles.readEsoCfgFileValue(VistaTiles.getCurrentInstance().getVircamIsfPath(), CCD_LOWFS_NY_MINPMER));

        // From here on, _typeTable holds exactly three entries.
        _typeTable.put(detectortype, new AuxPosRequirements(defHashtable));

        //Decide whether the magnitude limits come from the Instrument Package or from sadt.cfg:
        try {
            // The property is fetched again for each comparison. For example, YES sets true, No
            // sets false, and maybe leaves magisfromIP unchanged, which is false on first load.
            if (!SurveyDefCfg.getProperty(PROPERTY_TOGGLE_MAG_FROM_IP).equalsIgnoreCase("true") && !SurveyDefCfg.getProperty(PROPERTY_TOGGLE_MAG_FROM_IP).equalsIgnoreCase("yes")) {
                if (SurveyDefCfg.getProperty(PROPERTY_TOGGLE_MAG_FROM_IP).equalsIgnoreCase("false") || SurveyDefCfg.getProperty(PROPERTY_TOGGLE_MAG_FROM_IP).equalsIgnoreCase("no")) {
                    magisfromIP = false;
                }
            } else {
                magisfromIP = true;
            }

        }
        catch (IOException e){
            // Only IOException is caught. magisfromIP keeps its previous value and init goes on to
            // set the limits from it.
            System.out.println("Could not get property " + PROPERTY_TOGGLE_MAG_FROM_IP + " from sadt.cfg file. Setting magisfromIP to " +  magisfromIP);
        }

        // Each of the 32 limits (four catalogues, four detectors, min and max) is parsed from its
        // own property. A non-numeric value makes parseDouble throw NumberFormatException: fields
        // assigned before it keep their new values, and the rest keep their old ones.
        if (!magisfromIP) {
            //Read the per-catalogue limits from the properties in sadt.cfg:

            _minMag_AG_PY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MINMAG_UCAC3));
            // UCAC3 limits come first, in the order AG_PY, AG_NY, LOWFS_PY, LOWFS_NY, with min
            // before max; each catalogue block below follows the same order.
            _maxMag_AG_PY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MAXMAG_UCAC3));
            _minMag_AG_NY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MINMAG_UCAC3));
            _maxMag_AG_NY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MAXMAG_UCAC3));
            _minMag_LOWFS_PY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MINMAG_UCAC3));
            _maxMag_LOWFS_PY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MAXMAG_UCAC3));
            _minMag_LOWFS_NY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MINMAG_UCAC3));
            _maxMag_LOWFS_NY_UCAC3 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MAXMAG_UCAC3));

            // GSC2 limits, read from the _GSC2 properties.
            _minMag_AG_PY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MINMAG_GSC2));
            _maxMag_AG_PY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MAXMAG_GSC2));
            _minMag_AG_NY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MINMAG_GSC2));
            _maxMag_AG_NY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MAXMAG_GSC2));
            _minMag_LOWFS_PY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MINMAG_GSC2));
            _maxMag_LOWFS_PY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MAXMAG_GSC2));
            _minMag_LOWFS_NY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MINMAG_GSC2));
            _maxMag_LOWFS_NY_GSC2 = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MAXMAG_GSC2));

            // 2MASS fields are filled from the _2MASSJ properties.
            _minMag_AG_PY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MINMAG_2MASSJ));
            _maxMag_AG_PY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MAXMAG_2MASSJ));
            _minMag_AG_NY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MINMAG_2MASSJ));
            _maxMag_AG_NY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MAXMAG_2MASSJ));
            _minMag_LOWFS_PY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MINMAG_2MASSJ));
            _maxMag_LOWFS_PY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MAXMAG_2MASSJ));
            _minMag_LOWFS_NY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MINMAG_2MASSJ));
            _maxMag_LOWFS_NY_2MASS = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MAXMAG_2MASSJ));

            // USNO limits, read from the _USNO properties.
            _minMag_AG_PY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MINMAG_USNO));
            _maxMag_AG_PY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_PY_MAXMAG_USNO));
            _minMag_AG_NY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MINMAG_USNO));
            _maxMag_AG_NY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_AG_NY_MAXMAG_USNO));
            _minMag_LOWFS_PY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MINMAG_USNO));
            _maxMag_LOWFS_PY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_PY_MAXMAG_USNO));
            _minMag_LOWFS_NY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MINMAG_USNO));
            _maxMag_LOWFS_NY_USNO = Double.parseDouble(SurveyDefCfg.getProperty(CCD_LOWFS_NY_MAXMAG_USNO));
        }
        else if (magisfromIP){
            _minMag_AG_PY_UCAC3 = 0;
            _maxMag_AG_PY_UCAC3 = 0;
            _minMag_AG_NY_UCAC3 = 0;
            _maxMag_AG_NY_UCAC3 = 0;
            _minMag_LOWFS_PY_UCAC3 = 0;
            _maxMag_LOWFS_PY_UCAC3 = 0;
            _minMag_LOWFS_NY_UCAC3 = 0;
            _maxMag_LOWFS_NY_UCAC3 = 0;

            _minMag_AG_PY_GSC2 = 0;
            _maxMag_AG_PY_GSC2 = 0;
            _minMag_AG_NY_GSC2 = 0;
            _maxMag_AG_NY_GSC2 = 0;
            _minMag_LOWFS_PY_GSC2 = 0;
            _maxMag_LOWFS_PY_GSC2 = 0;
            _minMag_LOWFS_NY_GSC2 = 0;
            _maxMag_LOWFS_NY_GSC2 = 0;

            _minMag_AG_PY_2MASS = 0;
            _maxMag_AG_PY_2MASS = 0;
            _minMag_AG_NY_2MASS = 0;
            _maxMag_AG_NY_2MASS = 0;
            _minMag_LOWFS_PY_2MASS = 0;
            _maxMag_LOWFS_PY_2MASS = 0;
            _minMag_LOWFS_NY_2MASS = 0;
            _maxMag_LOWFS_NY_2MASS = 0;

            _minMag_AG_PY_USNO = 0;
            _maxMag_AG_PY_USNO = 0;
            _minMag_AG_NY_USNO = 0;
            _maxMag_AG_NY_USNO = 0;
            _minMag_LOWFS_PY_USNO = 0;
            _maxMag_LOWFS_PY_USNO = 0;
            _minMag_LOWFS_NY_USNO = 0;
            _maxMag_LOWFS_NY_USNO = 0;
        }
    }

    /**
     * True once init has assigned _typeTable, even if init failed afterwards.
     * getGuideStarValidation relies on this check as well.
     */
    public static boolean isInitialized() {
        return (_typeTable != null);
    }

    /**
     * Returns a new array holding every stored instance, three after a complete init. Hashtable
     * gives no iteration order, so callers should identify entries with getType rather than by
     * position.
     */
    public static AuxPosRequirements[] getAllAuxPosRequirements() {
        if (_typeTable == null)
            throw new IllegalStateException("AuxPosRequirements.init(String fileName) must be called before AuxPosRequirements.getAllAuxPosRequirements(String type) can be called");
        // The array is sized from the table, so toArray fills ret in place instead of allocating
        // another array.
        AuxPosRequirements[] ret = new AuxPosRequirements[_typeTable.size()];
        _typeTable.values().toArray(ret);
        return ret;
    }

    /**
     * Looks up an instance by its exact type string: AG, LOWFS_PY or LOWFS_NY. Any other string
     * returns null, and a null type makes Hashtable throw NullPointerException.
     */
    public static AuxPosRequirements getAuxPosRequirements(String type) {
        if (_typeTable == null)
            throw new IllegalStateException("AuxPosRequirements.init(String fileName) must be called before AuxPosRequirements.getAuxPosRequirements(String type) can be called");
        return (AuxPosRequirements) _typeTable.get(type);
    }

    /**
     * Builds one detector type from the table filled by init. Every value it reads is unboxed from
     * Double, so a missing key throws NullPointerException and a non-Double value throws
     * ClassCastException. A type matching none of the three branches keeps one-element arrays of
     * zeros and null, and zero limits.
     */
    private AuxPosRequirements(Hashtable<String, Object> hash) {
        _type = (String) hash.get(KEY_DETECTOR_TYPE);

        // The AG type combines the two AG detectors; the LOWFS types have one each
        int num = 0;
        if (_type == "AG")
            num = 2;
        else
            num = 1;

        // All eight arrays get the same length, so index i refers to one detector throughout.
        _detectorID = new String[num];
        _width = new double[num];
        _height = new double[num];
        _angle = new double[num];
        _offset_x = new double[num];
        _offset_y = new double[num];
        _gBoxWidth = new double[num];
        _gBoxHeight = new double[num];

        if (_type == "AG") {
            // For AG the two detectors' limits are merged by taking the larger lower bound and the
            // smaller upper bound, so the result lies within both. Example: MINMAG 9 and 10 give
            // _magMin 10; MAXMAG 15 and 14 give _magMax 14.
            _magMin = Math.max((Double) hash.get(CCD_AG_PY_MINMAG), (Double) hash.get(CCD_AG_NY_MINMAG));
            _magMax = Math.min((Double) hash.get(CCD_AG_PY_MAXMAG), (Double) hash.get(CCD_AG_NY_MAXMAG));
            // Counts are truncated after the pick. NUMIN 1.0 and 2.0 give 2; NUMAX 3.0 and 4.0
            // give 3.
            _numMin = (int) Math.max((Double) hash.get(CCD_AG_PY_NUMIN), (Double) hash.get(CCD_AG_NY_NUMIN));
            _numMax = (int) Math.min((Double) hash.get(CCD_AG_PY_NUMAX), (Double) hash.get(CCD_AG_NY_NUMAX));
            // Separation, magnitude difference and proper-motion error ratio are lower bounds, so
            // the larger value wins. Ellipticity at 492 is an upper bound, so the smaller value
            // wins there.
            _sepMin = Math.max((Double) hash.get(CCD_AG_PY_SEPMIN), (Double) hash.get(CCD_AG_NY_SEPMIN));
            _magDelta = Math.max((Double) hash.get(CCD_AG_PY_MAGDELTA), (Double) hash.get(CCD_AG_NY_MAGDELTA));
            _maxEccentricity = Math.min((Double) hash.get(CCD_AG_PY_MAXECC), (Double) hash.get(CCD_AG_NY_MAXECC));
            _minPmErrorRatio = Math.max((Double) hash.get(CCD_AG_PY_MINPMER), (Double) hash.get(CCD_AG_NY_MINPMER));

            // Index 0 is AG_PY and index 1 is AG_NY in every per-detector array. Callers that
            // match detectors by position depend on this order.
            _detectorID[0] = "AG_PY";
            _width[0] = (Double) hash.get(CCD_AG_PY_XSIZE);
            _height[0] = (Double) hash.get(CCD_AG_PY_YSIZE);
            _angle[0] = (Double) hash.get(CCD_AG_PY_ANGLE);
            _offset_x[0] = (Double) hash.get(CCD_AG_PY_OFFSET_X);
            _offset_y[0] = (Double) hash.get(CCD_AG_PY_OFFSET_Y);
            _gBoxWidth[0] = (Double) hash.get(CCD_AG_PY_XBOX);
            _gBoxHeight[0] = (Double) hash.get(CCD_AG_PY_YBOX);

            _detectorID[1] = "AG_NY";
            _width[1] = (Double) hash.get(CCD_AG_NY_XSIZE);
            _height[1] = (Double) hash.get(CCD_AG_NY_YSIZE);
            _angle[1] = (Double) hash.get(CCD_AG_NY_ANGLE);
            _offset_x[1] = (Double) hash.get(CCD_AG_NY_OFFSET_X);
            _offset_y[1] = (Double) hash.get(CCD_AG_NY_OFFSET_Y);
            _gBoxWidth[1] = (Double) hash.get(CCD_AG_NY_XBOX);
            _gBoxHeight[1] = (Double) hash.get(CCD_AG_NY_YBOX);
        } else if (_type == "LOWFS_NY") {
            // A LOWFS type takes its limits unchanged from its own keys. Its counts are truncated
            // by intValue, so 1.9 becomes 1.
            _magMin = (Double) hash.get(CCD_LOWFS_NY_MINMAG);
            _magMax = (Double) hash.get(CCD_LOWFS_NY_MAXMAG);
            _numMin = ((Double) hash.get(CCD_LOWFS_NY_NUMIN)).intValue();
            _numMax = ((Double) hash.get(CCD_LOWFS_NY_NUMAX)).intValue();
            _sepMin = (Double) hash.get(CCD_LOWFS_NY_SEPMIN);
            _magDelta = (Double) hash.get(CCD_LOWFS_NY_MAGDELTA);
            _maxEccentricity = (Double) hash.get(CCD_LOWFS_NY_MAXECC);
            _minPmErrorRatio = (Double) hash.get(CCD_LOWFS_NY_MINPMER);

            _detectorID[0] = "LOWFS_NY";
            _width[0] = (Double) hash.get(CCD_LOWFS_NY_XSIZE);
            _height[0] = (Double) hash.get(CCD_LOWFS_NY_YSIZE);
            _angle[0] = (Double) hash.get(CCD_LOWFS_NY_ANGLE);
            _offset_x[0] = (Double) hash.get(CCD_LOWFS_NY_OFFSET_X);
            _offset_y[0] = (Double) hash.get(CCD_LOWFS_NY_OFFSET_Y);
            _gBoxWidth[0] = (Double) hash.get(CCD_LOWFS_NY_XBOX);
            _gBoxHeight[0] = (Double) hash.get(CCD_LOWFS_NY_YBOX);
        } else if (_type == "LOWFS_PY") {

            _magMin = (Double) hash.get(CCD_LOWFS_PY_MINMAG);
            _magMax = (Double) hash.get(CCD_LOWFS_PY_MAXMAG);
            _numMin = ((Double) hash.get(CCD_LOWFS_PY_NUMIN)).intValue();
            _numMax = ((Double) hash.get(CCD_LOWFS_PY_NUMAX)).intValue();
            _sepMin = (Double) hash.get(CCD_LOWFS_PY_SEPMIN);
            _magDelta = (Double) hash.get(CCD_LOWFS_PY_MAGDELTA);
            _maxEccentricity = (Double) hash.get(CCD_LOWFS_PY_MAXECC);
            _minPmErrorRatio = (Double) hash.get(CCD_LOWFS_PY_MINPMER);

            _detectorID[0] = "LOWFS_PY";
            _width[0] = (Double) hash.get(CCD_LOWFS_PY_XSIZE);
            _height[0] = (Double) hash.get(CCD_LOWFS_PY_YSIZE);
            _angle[0] = (Double) hash.get(CCD_LOWFS_PY_ANGLE);
            _offset_x[0] = (Double) hash.get(CCD_LOWFS_PY_OFFSET_X);
            _offset_y[0] = (Double) hash.get(CCD_LOWFS_PY_OFFSET_Y);
            _gBoxWidth[0] = (Double) hash.get(CCD_LOWFS_PY_XBOX);
            _gBoxHeight[0] = (Double) hash.get(CCD_LOWFS_PY_YBOX);

        }
        // Printed as each instance is built. This happens before init reads the toggle, so the
        // message appears whichever source the per-catalogue limits end up using.
        System.out.println("" + _magMin + " < mag < " + _magMax + " will be searched  for " + _type + " (IRRESPECTIVE of catalogue selected) if using values in Instrument Package");
    }

    /**
     * Builds requirements from an aux_pos XML element: type is required, the star limits fall back
     * to defaults, and each detector element adds one entry to the per-detector arrays. A missing
     * required attribute throws UnsupportedOperationException, and a non-numeric value throws
     * NumberFormatException.
     */
    private AuxPosRequirements(Element e) {
        if (e.hasAttribute(ATTRIBUTE_TYPE)) {
            _type = e.getAttribute(ATTRIBUTE_TYPE);
        } else {
            throw new UnsupportedOperationException("Attribute type is missing in XML element aux_pos.");
        }

        // Defaults when an attribute is absent: magMin, magMax and sepMin 1.0, magDelta 2.5,
        // maxEllipticity 0.3, minPmErrorRatio 5.0, numMin and numMax 1.
        if (e.hasAttribute(ATTRIBUTE_MAG_MIN))
            _magMin = Double.parseDouble(e.getAttribute(ATTRIBUTE_MAG_MIN));
        else
            _magMin = 1.0;

        if (e.hasAttribute(ATTRIBUTE_MAG_MAX))
            _magMax = Double.parseDouble(e.getAttribute(ATTRIBUTE_MAG_MAX));
        else
            _magMax = 1.0;

        if (e.hasAttribute(ATTRIBUTE_SEP_MIN))
            _sepMin = Double.parseDouble(e.getAttribute(ATTRIBUTE_SEP_MIN));
        else
            _sepMin = 1.0;

        if (e.hasAttribute(ATTRIBUTE_MAG_DELTA))
            _magDelta = Double.parseDouble(e.getAttribute(ATTRIBUTE_MAG_DELTA));
        else
            _magDelta = 2.5;

        if (e.hasAttribute(ATTRIBUTE_MAX_ELLIPTICITY))
            _maxEccentricity = Double.parseDouble(e.getAttribute(ATTRIBUTE_MAX_ELLIPTICITY));
        else
            _maxEccentricity = 0.3;

        if (e.hasAttribute(ATTRIBUTE_MIN_PM_ERROR_RATIO))
            _minPmErrorRatio = Double.parseDouble(e.getAttribute(ATTRIBUTE_MIN_PM_ERROR_RATIO));
        else
            _minPmErrorRatio = 5.0;

        // Counts go through Integer.parseInt, so a value written as 2.0 throws
        // NumberFormatException.
        if (e.hasAttribute(ATTRIBUTE_NUM_MAX))
            _numMax = Integer.parseInt(e.getAttribute(ATTRIBUTE_NUM_MAX));
        else
            _numMax = 1;

        if (e.hasAttribute(ATTRIBUTE_NUM_MIN))
            _numMin = Integer.parseInt(e.getAttribute(ATTRIBUTE_NUM_MIN));
        else
            _numMin = 1;

        // getElementsByTagName searches all descendants in document order, so deeper-nested
        // detector elements count too. With none found, every array has length zero and
        // getNumDetectors returns 0.
        NodeList elements = e.getElementsByTagName(ELEMENT_DETECTOR);
        int num = elements.getLength();

        _detectorID = new String[num];
        _width = new double[num];
        _height = new double[num];
        _angle = new double[num];
        _offset_x = new double[num];
        _offset_y = new double[num];
        _gBoxWidth = new double[num];
        _gBoxHeight = new double[num];

        for (int i = 0; i < num; ++i) {
            // The cast holds because a tag-name search returns only element nodes.
            Element detector = (Element) elements.item(i);
            if (detector.hasAttribute(ATTRIBUTE_DETECTOR_ID))
                _detectorID[i] = detector.getAttribute(ATTRIBUTE_DETECTOR_ID);
            else throw new UnsupportedOperationException("Attribute " + ATTRIBUTE_DETECTOR_ID + " is missing in XML element " + ATTRIBUTE_DETECTOR_ID + ".");

            // Width, height and both gbox sizes are required and throw when absent. Angle and the
            // two offsets are optional and default to 0.0.
            if (detector.hasAttribute(ATTRIBUTE_WIDTH))
                _width[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_WIDTH));
            else throw new UnsupportedOperationException("Attribute " + ATTRIBUTE_WIDTH + " is missing in XML element " + ELEMENT_DETECTOR + ".");

            if (detector.hasAttribute(ATTRIBUTE_HEIGHT))
                _height[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_HEIGHT));
            else throw new UnsupportedOperationException("Attribute " + ATTRIBUTE_HEIGHT + " is missing in XML element " + ELEMENT_DETECTOR + ".");

            if (detector.hasAttribute(ATTRIBUTE_ANGLE))
                _angle[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_ANGLE));
            else
                _angle[i] = 0.0;

            if (detector.hasAttribute(ATTRIBUTE_OFFSET_X))
                _offset_x[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_OFFSET_X));
            else
                _offset_x[i] = 0.0;

            if (detector.hasAttribute(ATTRIBUTE_OFFSET_Y))
                _offset_y[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_OFFSET_Y));
            else
                _offset_y[i] = 0.0;

            if (detector.hasAttribute(ATTRIBUTE_GBOX_WIDTH))
                _gBoxWidth[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_GBOX_WIDTH));
            else throw new UnsupportedOperationException("Attribute " + ATTRIBUTE_GBOX_WIDTH + " is missing in XML element " + ELEMENT_DETECTOR + ".");

            if (detector.hasAttribute(ATTRIBUTE_GBOX_HEIGHT))
                _gBoxHeight[i] = Double.parseDouble(detector.getAttribute(ATTRIBUTE_GBOX_HEIGHT));
            else throw new UnsupportedOperationException("Attribute " + ATTRIBUTE_GBOX_HEIGHT + " is missing in XML element " + ELEMENT_DETECTOR + ".");
        }
    }

  /**
   * Returns the toggle from the last init: false if init never ran, or if the property was
   * unreadable on first load.
   */
  public static boolean getmagisfromIP() {
    return magisfromIP;
  }

    public String getType() {
        return _type;
    }

    /**
     * The detector count is taken from the width array. setWidth with a different length therefore
     * changes this count and the bound of the loops in getSearchBoxWidth and getSearchBoxHeight.
     */
    public int getNumDetectors() {
        return _width.length;
    }

    /**
     * Getters return the internal arrays, not copies, so a caller that writes into one changes
     * this instance's requirements.
     */
    public String[] getDetectorID() {
        return _detectorID;
    }

    public double[] getWidth() {
        return _width;
    }

    /**
     * Setters store the caller's array as is. The new array must match the length of the other
     * per-detector arrays, or the search-box methods can throw ArrayIndexOutOfBoundsException.
     */
    public void setWidth(double[] width) {
        _width = width;
    }

    public double[] getHeight() {
        return _height;
    }

    public void setHeight(double[] height) {
        _height = height;
    }

    public double[] getAngle() {
        return _angle;
    }

    public double[] getOffsetX() {
        return _offset_x;
    }

    public void setOffsetX(double[] offset) {
        _offset_x = offset;
    }

    public double[] getOffsetY() {
        return _offset_y;
    }

    public void setOffsetY(double[] offset) {
        _offset_y = offset;
    }

    /**
     * For AG this is the smaller of the two detectors' NUMAX values; numMin below is the larger of
     * their NUMIN values.
     */
    public int getNumMax() {
        return _numMax;
    }

    public int getNumMin() {
        return _numMin;
    }

    public double[] getGboxWidth() {
        return _gBoxWidth;
    }

    public void setGboxWidth(double[] gBoxWidth) {
        _gBoxWidth = gBoxWidth;
    }

    public double[] getGboxHeight() {
        return _gBoxHeight;
    }

    public void setGboxHeight(double[] gBoxHeight) {
        _gBoxHeight = gBoxHeight;
    }

    /**
     * Returns a new array with one search-box width per detector, paired with the gbox at the same
     * index. Example: width 100 and gbox 20 give 80; gbox 120 would give -20, which becomes 0.
     */
    public double[] getSearchBoxWidth() {
        double[] width = new double[getNumDetectors()];
        double[] detectorWidth = getWidth();
        double[] gboxWidth = getGboxWidth();
        _type = getType();
        for (int i = 0; i < getNumDetectors(); ++i) {
            // Detector width minus the guide box, clamped at zero
            width[i] = detectorWidth[i] - gboxWidth[i];
            // A negative result occurs only when the gbox is wider than the detector. Clamping
            // keeps the returned width at zero or above.
            if (width[i] < 0.0) {
                System.out.println("**searchBoxWidth SET TO ZERO");
                width[i] = 0.0;
            }
        }
        return width;
    }

    /**
     * Same calculation on heights: height 50 with gbox 10 gives 40, and with gbox 60 gives 0.
     */
    public double[] getSearchBoxHeight() {
        double[] height = new double[getNumDetectors()];
        double[] detectorHeight = getHeight();
        double[] gboxHeight = getGboxHeight();
        _type = getType();
        for (int i = 0; i < getNumDetectors(); ++i) {
            // Detector height minus the guide box, clamped at zero
            height[i] = detectorHeight[i] - gboxHeight[i];
            if (height[i] < 0.0) {
                System.out.println("**searchBoxHeight SET TO ZERO");
                height[i] = 0.0;
            }
        }
        return height;
    }

    /**
     * Static per-catalogue limit getters. Each returns what init last stored: 0.0 before init or
     * when magisfromIP is true. None depends on any instance.
     */
    public static double getminMag_LOWFS_PY_2MASS() {
        return _minMag_LOWFS_PY_2MASS;
    }

    public static double getmaxMag_LOWFS_PY_2MASS() {
        return _maxMag_LOWFS_PY_2MASS;
    }

    public static double getminMag_LOWFS_NY_2MASS() {
        return _minMag_LOWFS_NY_2MASS;
    }

    public static double getmaxMag_LOWFS_NY_2MASS() {
        return _maxMag_LOWFS_NY_2MASS;
    }


    public static double getminMag_AG_PY_2MASS() {
        return _minMag_AG_PY_2MASS;
    }

    public static double getmaxMag_AG_PY_2MASS() {
        return _maxMag_AG_PY_2MASS;
    }

    public static double getminMag_AG_NY_2MASS() {
        return _minMag_AG_NY_2MASS;
    }

    public static double getmaxMag_AG_NY_2MASS() {
        return _maxMag_AG_NY_2MASS;
    }

    /**
     * GSC2 limits, filled from the _GSC2 properties.
     */
    public static double getminMag_LOWFS_PY_GSC2() {
        return _minMag_LOWFS_PY_GSC2;
    }

    public static double getmaxMag_LOWFS_PY_GSC2() {
        return _maxMag_LOWFS_PY_GSC2;
    }

    public static double getminMag_LOWFS_NY_GSC2() {
        return _minMag_LOWFS_NY_GSC2;
    }

    public static double getmaxMag_LOWFS_NY_GSC2() {
        return _maxMag_LOWFS_NY_GSC2;
    }


    public static double getminMag_AG_PY_GSC2() {
        return _minMag_AG_PY_GSC2;
    }

    public static double getmaxMag_AG_PY_GSC2() {
        return _maxMag_AG_PY_GSC2;
    }

    public static double getminMag_AG_NY_GSC2() {
        return _minMag_AG_NY_GSC2;
    }

    public static double getmaxMag_AG_NY_GSC2() {
        return _maxMag_AG_NY_GSC2;
    }

    /**
     * UCAC3 limits, filled from the _UCAC3 properties.
     */
    public static double getminMag_LOWFS_PY_UCAC3() {
        return _minMag_LOWFS_PY_UCAC3;
    }

    public static double getmaxMag_LOWFS_PY_UCAC3() {
        return _maxMag_LOWFS_PY_UCAC3;
    }

    public static double getminMag_LOWFS_NY_UCAC3() {
        return _minMag_LOWFS_NY_UCAC3;
    }

    public static double getmaxMag_LOWFS_NY_UCAC3() {
        return _maxMag_LOWFS_NY_UCAC3;
    }


    public static double getminMag_AG_PY_UCAC3() {
        return _minMag_AG_PY_UCAC3;
    }

    public static double getmaxMag_AG_PY_UCAC3() {
        return _maxMag_AG_PY_UCAC3;
    }

    public static double getminMag_AG_NY_UCAC3() {
        return _minMag_AG_NY_UCAC3;
    }

    public static double getmaxMag_AG_NY_UCAC3() {
        return _maxMag_AG_NY_UCAC3;
    }

    /**
     * USNO limits, filled from the _USNO properties.
     */
    public static double getminMag_LOWFS_PY_USNO() {
        return _minMag_LOWFS_PY_USNO;
    }

    public static double getmaxMag_LOWFS_PY_USNO() {
        return _maxMag_LOWFS_PY_USNO;
    }

    public static double getminMag_LOWFS_NY_USNO() {
        return _minMag_LOWFS_NY_USNO;
    }

    public static double getmaxMag_LOWFS_NY_USNO() {
        return _maxMag_LOWFS_NY_USNO;
    }


    public static double getminMag_AG_PY_USNO() {
        return _minMag_AG_PY_USNO;
    }

    public static double getmaxMag_AG_PY_USNO() {
        return _maxMag_AG_PY_USNO;
    }

    public static double getminMag_AG_NY_USNO() {
        return _minMag_AG_NY_USNO;
    }

    public static double getmaxMag_AG_NY_USNO() {
        return _maxMag_AG_NY_USNO;
    }

    /**
     * The validation is built on the first call and cached; a call with a different catalog
     * builds a new one for that catalog. Returns null before init has run.
     */
    public GuideStarValidation getGuideStarValidation(String catalog) {
        // isInitialized tests only the static table, so even an instance built from XML gets null
        // here if init never ran.
        if (!isInitialized()) {
            return null;
        } else {
            _type = getType();
            // Objects.equals treats two nulls as equal, so repeated calls with null reuse the
            // cache. Only one validation is kept: UCAC3, then GSC2, then UCAC3 again builds three
            // times.
            if (_guideStarValidation == null || !Objects.equals(catalog, catalogName)) {
                // Passes this instance's six star limits, the requested catalog and the detector
                // type.
                _guideStarValidation = new GuideStarValidation(_magMin, _magMax, _magDelta, _sepMin, _maxEccentricity, _minPmErrorRatio, catalog, _type);
                // Recorded after building, so the next call compares against the catalog just
                // used.
                catalogName = catalog;
            }
            return _guideStarValidation;
        }
    }

}
