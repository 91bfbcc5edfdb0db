/*
 * Runs a catalogue cone search around a survey pointing and sorts the results. Each entry is then
 * flagged for lying inside the detector footprint and for passing guide-star validation, and the
 * first entries with both flags set are stored in the pointing as auxiliary positions. Before
 * query(SurveyPointing) is called, setCatalog and setDetectorDisplay must have been called and a
 * footprint must be present. The sorted, flagged array is shared with DetectorDisplay through
 * getEntries, and the display is reset from it after each query.
 */
package survey.catalog;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import jsky.catalog.Catalog;
import jsky.coords.CoordinateRadius;
import jsky.coords.DMS;
import jsky.coords.HMS;
import jsky.coords.WorldCoords;
import jsky.util.gui.ProgressException;

import survey.geom.DetectorFootprint;
import survey.util.RaDecUtil;
import survey.util.SdtIO;
import survey.util.SurveyPointing;

public class DetectorSearch {

    protected double _raDeg;
    protected double _decDeg;
    protected int _minNumGuideStars = 1;
    protected int _numGuideStars = 1;
    protected String _guideStarType = null;
    protected String _detectorID = "";
    protected Rectangle2D.Double _boxDeg = new Rectangle2D.Double();
    protected Vector _catalogs = new Vector();

    protected ComparableEntry[] _entries = null;
    protected Class _comparableEntryType = null;
    protected Catalog _catalog = null;
    protected DetectorFootprint _detectorFootprint = null;
    protected DetectorDisplay _detectorDisplay = null;


    protected GuideStarValidation _guideStarValidation = null;
    protected SurveyPointing _currentSurveyPointing = null;

    private String catalogName;
    private String auxiliarytype;

    private HMS hms = new HMS();
    private DMS dms = new DMS();


    /**
     * Constructor.
     * <p/>
     * guideStarType         examples are "guide", "AG/LOWFS", "NIR",
     * "OIWFS", "VIS"
     * numGuideStars         how many guide stars does the detector need?
     * minNumGuideStars      smallest number of guide stars that still counts
     * as a successful query.
     */
    protected DetectorSearch() {

    }

    public DetectorSearch(Class comparableEntryType,
                          /**
                           * Cut parameters: see GuideStarValidation for details.
                           */
                          double minMag,
                          double maxMag,
                          double deltaMag,
                          double minDistArcsec,
                          double maxEllipticity,
                          double minPmErrorRatio,
                          DetectorFootprint detectorFootprint,
                          String guideStarType,
                          int numGuideStars,
                          int minNumGuideStars)
            throws Exception {
        // The type must be non-null and have a usable no-argument constructor, because one
        // instance is created here to check that it extends ComparableEntry; the same type is
        // later passed to RadiusSearch to build the entries.
        if (comparableEntryType == null ||
                comparableEntryType.newInstance() instanceof ComparableEntry == false) {
            throw new IllegalArgumentException("comparableEntryType must extend " + ComparableEntry.class);
        }
        _comparableEntryType = comparableEntryType;
        _detectorFootprint = detectorFootprint;

        System.out.println(catalogName + " " + auxiliarytype + " [DetectorSearch149]");
        _guideStarValidation = new GuideStarValidation(minMag,
                maxMag,
                deltaMag,
                minDistArcsec,
                maxEllipticity,
                minPmErrorRatio,
                catalogName, auxiliarytype);
        _guideStarType = guideStarType;
        _numGuideStars = numGuideStars;
        _minNumGuideStars = minNumGuideStars;

        // Without an explicit type, the auxiliary type from SdtIO is used; this string keys the
        // pointing's auxiliary positions and appears in the display title.
        if (_guideStarType == null) {
            _guideStarType = SdtIO.getAuxiliaryType();
        }
    }

    public Catalog getCatalog() {
        return _catalog;
    }

    public void setCatalog(Catalog catalog) {
        _catalog = catalog;
    }

    public DetectorFootprint getFootprint() {
        return _detectorFootprint;
    }

    /**
     * The order of calls matters: query(ra, dec) must fill _entries before the display's reset
     * reads them through getEntries.
     */
    public boolean query(SurveyPointing pointing) throws Exception {
        _currentSurveyPointing = pointing;

        query(pointing.x, pointing.y);

        hms.setVal(pointing.x / 15d);
        dms.setVal(pointing.y);

        _detectorDisplay.setTitle(_guideStarType + " centred at " + hms + " " + dms);
        _detectorDisplay.reset(this);

        _detectorDisplay.repaint();

        int nGuides = 0;

        // The entries are already sorted, so the first ones that are both inside the footprint and
        // valid are stored under indices 0, 1 and so on, stopping at _numGuideStars.
        for (int i = 0; i < _entries.length; i++) {
            if (_entries[i].inRange == true && _entries[i].valid == true) {
                pointing.setAuxiliaryPosition(_guideStarType, nGuides, _entries[i]);
                ++nGuides;
            }

            if (nGuides >= _numGuideStars) {
                break;
            }
        }

        // With _numGuideStars 2 and _minNumGuideStars 1, one qualifying entry returns true and
        // none returns false.
        if (nGuides >= _numGuideStars || nGuides >= _minNumGuideStars) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Query catalogs around given coordinates.
     */
    public void query(double ra, double dec) throws Exception {
        // Both checks run before the centre and the search box are changed.
        if (_catalog == null) {
            throw new NullPointerException("_catalog is null. It can be set using the setCatalog() method.");
        }
        if (_detectorFootprint == null) {
            throw new NullPointerException("_detectorFootprint is null. It can be set using the setFootprint() method.");
        }

        _setCenter(ra, dec);

        _query();
    }

    public void abortQuery() {

    }

    private void _setCenter(double ra, double dec) throws Exception {

        _raDeg = ra;
        _decDeg = dec;

        Rectangle2D bounds = _detectorFootprint.getArcsec100Polygon(ra, dec).getBounds2D();

        // The footprint polygon is in 0.01 arcsec, so dividing by 3600 * 100 = 360000 gives
        // degrees; the box's centre becomes the cone centre and its width sets the search radius.
        _boxDeg.x = bounds.getX() / 360000.;
        _boxDeg.y = bounds.getY() / 360000.;
        _boxDeg.width = bounds.getWidth() / 360000.;
        _boxDeg.height = bounds.getHeight() / 360000.;
    }

    private void _query() throws ProgressException, Exception {

        /**
         * Cone search around the center of the search box.
         */
        double searchRadius = getSearchRadius();
        CoordinateRadius radius = new CoordinateRadius(new WorldCoords(this._boxDeg.getCenterX(),
                this._boxDeg.getCenterY()),
                searchRadius);

        _query(radius);

    }


    private void _query(CoordinateRadius radius) throws ProgressException, Exception {

        // Sorting by the entry type's compareTo happens before flagging, and isValid receives the
        // whole sorted array with the index, so each verdict is computed against that order.
        _entries = RadiusSearch.query(_catalog, radius, _comparableEntryType);

        /**
         * Sort using the natural ordering of the entry type.
         */
        java.util.Arrays.sort(_entries);

        /**
         * Must reset inRange and valid properties upon re-query.
         */

        for (int i = 0; i < _entries.length; i++) {
            // inRange tests the entry against the footprint placed at the current centre.
            if (_detectorFootprint.containsRaDec(_raDeg, _decDeg, _entries[i].x, _entries[i].y)) {
                _entries[i].inRange = true;
            } else {
                _entries[i].inRange = false;
            }

            if (isValid(_entries, i) == true) {
                _entries[i].valid = true;
            } else {
                _entries[i].valid = false;
            }

            // Every entry is tagged with this search's detector ID, which is empty unless a
            // subclass sets it.
            _entries[i].detectorID = _detectorID;
        }
    }

    public ComparableEntry[] getEntries() {
        return _entries;
    }


    public double getSearchRadius() {

        // Only half the box width is used: the helper turns it into a distance at the box-centre
        // declination, and the result is multiplied by 60 before it becomes the cone radius.
        return RaDecUtil.deltaRaToGeodesicDistance(this._boxDeg.getWidth() / 2., this._boxDeg.getCenterY()) * 60d;
    }

    public GuideStarValidation getGuideStarValidation() {
        return _guideStarValidation;
    }

    public GuideShiftSearch getGuideShiftSearch() {
        // Each call builds a new GuideShiftSearch that shares this search's catalogue, footprint
        // and validation cuts.
        return (new GuideShiftSearch(_catalog, _detectorFootprint, _guideStarValidation));
    }

    public double getBacktrackStep() {
        throw new UnsupportedOperationException("Use getGuideShiftSearch() instead of getBacktrackStep().");
    }

    public void setDetectorDisplay(DetectorDisplay detectorDisplay) {
        this._detectorDisplay = detectorDisplay;
    }

    public boolean isValid(ComparableEntry[] entries, int i) {
        // Passes the catalogue name and the guide-star type to the validation together with the
        // array and the index.
        return (this._guideStarValidation.isValid(entries, i, _catalog.getName(), _guideStarType));
    }

    public String createHtmlReport(Vector surveyPointings) {
        String msg = null;

        int nGuideNotAvailable = 0;

        for (int i = 0; i < surveyPointings.size(); i++) {
            /**
             * Count pointings without any auxiliary position of this type.
             */
            if (((SurveyPointing) surveyPointings.get(i)).getAuxiliaryPositions(_guideStarType).size() == 0) {
                nGuideNotAvailable++;
            }
        }

        String sideTrackNote = null;

        // Only the wording depends on whether side-tracking is on; the count covers pointings with
        // no auxiliary position of this search's type.
        if (SideTrack.isSwitchedOn() == true) {
            sideTrackNote = " and side-tracking";
        } else {
            sideTrackNote = " (side-tracking switched off)";
        }

        msg = "Number of pawprint positions for which no AG/LOWFS star could be found,<br>" +
                "not even after back-tracking " + sideTrackNote + ": " +
                nGuideNotAvailable;

        return msg;
    }
}
