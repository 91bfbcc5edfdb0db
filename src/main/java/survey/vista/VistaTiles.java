package survey.vista;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import survey.area.PrimitivePattern;
import survey.util.SurveyDefCfg;

/**
 * The VISTA tile pattern: the pawprint offsets of a tile, read from the camera's tile PAF files.
 * The tile PAF files lie in the directory "tiles" beside the camera's instrument summary file
 * (named after the camera, e.g. VIRCAM.isf) in the configuration directory. Their offsets are
 * given in detector units and turned into arcsec with the CCD size from the instrument file. The
 * pawprint (detector group) size is the extent of the detectors listed in sadt.cfg.
 */
public class VistaTiles extends PrimitivePattern
{
  /** Suffix of the instrument summary file; its name is the camera name plus this suffix. */
  public final static String ISF_SUFFIX = ".isf";

  /** Directory, beside the instrument summary file, that holds the tile PAF files. */
  public final static String TILE_DIRECTORY = "tiles";

  private final static String CAMERA_NAME = "VIRCAM";
  private final static int _numberOfDetectors = 16;

  /** Names under which the instrument file holds the CCD size in arcsec. */
  private final static String CCD_SIZE_X = "CCD.XSIZE";
  private final static String CCD_SIZE_Y = "CCD.YSIZE";

  /** The instance made last, which the program uses. */
  private static VistaTiles _currentInstance = null;

  /** PAF name to TileConfig, for every tile PAF file found. */
  public TreeMap _tileConfigTable = new TreeMap();

  private String _currentPatternName = "";
  private String _ipVersion = "";
  private double _ccdSizeX;
  private double _ccdSizeY;
  private double _tileXOverlap = 0.0;
  private double _tileYOverlap = 0.0;

  /**
   * Reads the CCD size, the pawprint size and the tile patterns, and selects the first pattern.
   * A file that can't be read is an IllegalStateException naming the problem.
   */
  public VistaTiles()
  {
    try
    {
      String isf = getVircamIsfPath();
      _ccdSizeX = readEsoCfgFileValue(isf, getCcdSizeXParameterName()).doubleValue();
      _ccdSizeY = readEsoCfgFileValue(isf, getCcdSizeYParameterName()).doubleValue();

      // the detector group spans all the detectors of a pawprint
      double[] x = readCfgValues(VistaSurveyAreaDisplay.PROPERTY_DETECTOR_OFFSETS_X);
      double[] y = readCfgValues(VistaSurveyAreaDisplay.PROPERTY_DETECTOR_OFFSETS_Y);
      if (x.length != getNumberOfDetectors() || y.length != getNumberOfDetectors())
        throw new IOException(SurveyDefCfg.SDT_CFG_FILE + " places " + x.length + " and " +
                              y.length + " detectors, " + getCameraName() + " has " +
                              getNumberOfDetectors());
      setDetectorGroupWidth(span(x) + Double.parseDouble(
              SurveyDefCfg.getProperty(VistaSurveyAreaDisplay.PROPERTY_DETECTOR_WIDTH)));
      setDetectorGroupHeight(span(y) + Double.parseDouble(
              SurveyDefCfg.getProperty(VistaSurveyAreaDisplay.PROPERTY_DETECTOR_HEIGHT)));

      TilePafReader.fillTablesFromTilePafs(
              new File(new File(isf).getParentFile(), TILE_DIRECTORY).getPath(),
              _tileConfigTable);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read the " + getCameraName() +
                                      " tile patterns: " + e.getMessage(), e);
    }
    if (_tileConfigTable.isEmpty())
      throw new IllegalStateException("No tile PAF files found for " + getCameraName());

    // the arcsec offsets of every pattern, from the detector units and the CCD size
    for (Object o : _tileConfigTable.values())
    {
      TileConfig config = (TileConfig) o;
      config.offset_x_arcsecs = new double[config.offset_x_det_units.length];
      config.offset_y_arcsecs = new double[config.offset_y_det_units.length];
      for (int i = 0; i < config.offset_x_arcsecs.length; i++)
        config.offset_x_arcsecs[i] = config.offset_x_det_units[i] * _ccdSizeX;
      for (int i = 0; i < config.offset_y_arcsecs.length; i++)
        config.offset_y_arcsecs[i] = config.offset_y_det_units[i] * _ccdSizeY;
    }

    resetPattern((String) _tileConfigTable.firstKey());
    _currentInstance = this;
  }

  /** The instance made last, or null before any. */
  public static VistaTiles getCurrentInstance()
  {
    return _currentInstance;
  }

  //////////////////////// camera hooks (VST overrides them) ////////////////////////

  protected String getCameraName()
  {
    return CAMERA_NAME;
  }

  protected int getNumberOfDetectors()
  {
    return _numberOfDetectors;
  }

  protected String getCcdSizeXParameterName()
  {
    return CCD_SIZE_X;
  }

  protected String getCcdSizeYParameterName()
  {
    return CCD_SIZE_Y;
  }

  /**
   * The path of the camera's instrument summary file, found on the system class path (the
   * configuration directory).
   */
  public String getVircamIsfPath() throws IOException
  {
    String name = getCameraName() + ISF_SUFFIX;
    URL url = ClassLoader.getSystemResource(name);
    if (url == null)
      throw new IOException("Cannot find \"" + name + "\" in the classpath (configuration directory).");
    return url.getFile();
  }

  /**
   * The value of the line <code>KEYWORD "value"</code> of an ESO configuration file (PAF, ISF).
   * The whole first word of the line must equal the keyword; text from '#' on is a comment.
   *
   * @throws IOException if the file can't be read or has no such keyword
   */
  public static Double readEsoCfgFileValue(String file, String keyword) throws IOException
  {
    LineNumberReader reader = new LineNumberReader(new FileReader(file));
    try
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        line = line.trim();
        if (line.startsWith("#"))
          continue;
        StringTokenizer st = new StringTokenizer(line, " \t");
        if (!st.hasMoreTokens() || !st.nextToken().equals(keyword))
          continue;
        // the value is between the quotes, or else the next word
        String value = line.indexOf('"') >= 0 ? line.split("\"")[1]
                : st.hasMoreTokens() ? st.nextToken().replace(";", "") : "";
        return Double.valueOf(value.trim());
      }
    }
    finally
    {
      reader.close();
    }
    throw new IOException("Keyword " + keyword + " not found in " + file);
  }

  /** The numbers, separated by commas, semicolons or spaces, of a sadt.cfg key. */
  static double[] readCfgValues(String key) throws IOException
  {
    String s = SurveyDefCfg.getProperty(key);
    if (s == null)
      throw new IOException("Key " + key + " missing in " + SurveyDefCfg.SDT_CFG_FILE);
    StringTokenizer st = new StringTokenizer(s, ",; ");
    double[] values = new double[st.countTokens()];
    for (int i = 0; i < values.length; i++)
      values[i] = Double.parseDouble(st.nextToken());
    return values;
  }

  private static double span(double[] values)
  {
    double min = values[0], max = values[0];
    for (int i = 1; i < values.length; i++)
    {
      min = Math.min(min, values[i]);
      max = Math.max(max, values[i]);
    }
    return max - min;
  }

  ///////////////////////////////// patterns /////////////////////////////////

  public Vector getPatternNames()
  {
    return new Vector(_tileConfigTable.keySet());
  }

  /**
   * Selects a pattern: its arcsec offsets (the arrays themselves, so the Preferences rotation
   * shows through), the step to the next tile and the detector group size. An unknown name is
   * ignored.
   */
  public void resetPattern(String patternName)
  {
    TileConfig config = (TileConfig) _tileConfigTable.get(patternName);
    if (config == null)
      return;
    _currentPatternName = patternName;
    update();
  }

  /** Initializes the base class from the selected pattern and the overlaps. */
  private void update()
  {
    TileConfig config = (TileConfig) _tileConfigTable.get(_currentPatternName);
    _initialize(config.offset_x_arcsecs, config.offset_y_arcsecs, 0, 0,
                getDetectorGroupWidth(), getDetectorGroupHeight());
    // the step to the next tile is the tile's extent less the overlap
    _nextPrimitiveX = getMaxOffsetsX() - getMinOffsetsX() + getDetectorGroupWidth() - _tileXOverlap;
    _nextPrimitiveY = getMaxOffsetsY() - getMinOffsetsY() + getDetectorGroupHeight() - _tileYOverlap;
  }

  public String getCurrentPatternName()
  {
    return _currentPatternName;
  }

  /** The SEQ.TILE.NAME of the pattern's PAF file. */
  public String getPatternDescription(String patternName)
  {
    TileConfig config = (TileConfig) _tileConfigTable.get(patternName);
    return config != null ? config.description : patternName;
  }

  /**
   * The {ra, dec} of the tile centre whose pawprint n lies at (ra, dec): the inverse of
   * getPointingsAt.
   */
  public double[] getTileCenter(int n, double ra, double dec)
  {
    double centerDec = dec - getOffsetsY()[n] / 3600.;
    double centerRa = ra - getMinDeltaRAs(centerDec)[n] / 3600.;
    return new double[] { centerRa, centerDec };
  }

  public double getCcdSizeX()
  {
    return _ccdSizeX;
  }

  public void setCcdSizeX(double ccdSizeX)
  {
    _ccdSizeX = ccdSizeX;
  }

  public double getCcdSizeY()
  {
    return _ccdSizeY;
  }

  public void setCcdSizeY(double ccdSizeY)
  {
    _ccdSizeY = ccdSizeY;
  }

  public void setIPversion(String version)
  {
    _ipVersion = version;
  }

  public String getIPversion()
  {
    return _ipVersion;
  }

  /** Sets the X overlap of adjacent tiles in arcsec and returns the new step. */
  public double setTileXOverlap(double tileXOverlap)
  {
    _tileXOverlap = tileXOverlap;
    update();
    return _nextPrimitiveX;
  }

  public double getTileXOverlap()
  {
    return _tileXOverlap;
  }

  /** Sets the Y overlap of adjacent tiles in arcsec and returns the new step. */
  public double setTileYOverlap(double tileYOverlap)
  {
    _tileYOverlap = tileYOverlap;
    update();
    return _nextPrimitiveY;
  }

  public double getTileYOverlap()
  {
    return _tileYOverlap;
  }
}
