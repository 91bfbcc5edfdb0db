/*
 * Picks auxiliary stars for a survey pointing by running the inherited catalog search inside each
 * detector's search box. The constructor makes one DetectorFootprint per detector of every
 * AuxPosRequirements entry, stored in a flat array, and reads console and plot toggles from the
 * configuration file. query walks the requirements in that same order. For each detector it
 * shrinks the footprint by the GUI jitter, rotates the detector offset onto the sky, searches
 * there, and writes valid, in-range stars into the pointing's numbered slots. Multi-detector
 * requirements pool, sort, place, then spread stars across detectors.
 */
package survey.vista;

import static java.lang.Math.floor;
import static java.lang.Math.sqrt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.app.SurveyDefinitionTool;
import survey.catalog.ComparableEntry;
import survey.catalog.DetectorSearch;
import survey.catalog.GuideShiftSearch;
import survey.catalog.MagnitudeEntry;
import survey.geom.DetectorFootprint;
import survey.util.AnglePoint2D;
import survey.util.RaDecUtil;
import survey.util.SurveyDefCfg;
import survey.util.SurveyPointing;

/**
 * Drives the inherited single-box search once per detector. Before each super.query it sets the
 * shared base fields _detectorFootprint, _detectorID and _guideStarType plus the star counts, and
 * afterwards reads the resulting _entries, so these fields are overwritten for every detector
 * searched.
 */
public class VistaGuideSearch extends DetectorSearch {


    /**
     * Requirements in the order init returned them; positions in this array are also what the plot
     * toggles in query test (indices 0, 1 and 2).
     */
    private AuxPosRequirements[] _auxPosRequirements = null;
    /**
     * One footprint per detector, flattened requirement by requirement and then detector by
     * detector, with sizes in degrees and no jitter applied; query consumes it with a running
     * index in that same order, so both loops must keep identical ordering.
     */
    public DetectorFootprint[] _agLowfsFootprints = null;
    /**
     * The unshrunk footprint of the detector being searched; the jitter-shrunk copy goes into
     * _detectorFootprint.
     */
    protected DetectorFootprint _detectorFootprintold = null;
    /**
     * Jitter in arcseconds, as read from the configuration dialogue.
     */
    private double maxJitter;
    /**
     * Half the diagonal of the current shrunk box, in arcminutes; set by setSearchRadius and
     * returned by getSearchRadius.
     */
    private double _MinimalBoundingBoxRadius;

    /**
     * Cleared by abortQuery and reset to true at the start of query; checked only between
     * requirements, so a detector search already running still finishes.
     */
    private boolean _continueQuery = true;

    /**
     * Reused formatters: query loads them with the current box centre, RA in hours and Dec in
     * degrees, and prints them in plot titles and console lines.
     */
    private HMS hms = new HMS();
    private DMS dms = new DMS();

    /**
     * Passed to AuxPosRequirements.init; isValid instead uses the name reported by _catalog.
     */
    public String catalogName = "UCAC3 at ESO";

    /**
     * Each key names a config property whose value true or yes, in any case, switches the matching
     * flag on; flags start false and stay false when the property cannot be read.
     */
    private static final String PRINT_VALID_CONSOLE = "TOGGLE_PRINT_VALID_CONSOLE";
    private boolean PrintValid;
    private static final String PRINT_INVALID_CONSOLE = "TOGGLE_PRINT_INVALID_CONSOLE";
    private boolean PrintInvalid;
    private static final String PRINT_OUTOFRANGE_CONSOLE = "TOGGLE_PRINT_OUTOFRANGE_CONSOLE";
    private boolean PrintOutOfRange;
    private static final String SHOW_LOWFS_PY_PLOT = "TOGGLE_LOWFS_PY_PLOT";
    private boolean plotLOWFS_PY;
    private static final String SHOW_AG_PY_PLOT = "TOGGLE_AG_PY_PLOT";
    private boolean plotAG_PY;
    private static final String SHOW_LOWFS_NY_PLOT = "TOGGLE_LOWFS_NY_PLOT";
    private boolean plotLOWFS_NY;
    private static final String SHOW_AG_NY_PLOT = "TOGGLE_AG_NY_PLOT";
    private boolean plotAG_NY;





    /**
     * Builds the requirements and footprints, then reads the toggles; it reads the jitter from the
     * static configuration dialogue, which must already exist when this runs.
     */
    public VistaGuideSearch() throws Exception {
        AuxPosRequirements.init(catalogName);
        _auxPosRequirements = AuxPosRequirements.getAllAuxPosRequirements();

        Vector tempFootprints = new Vector();
        maxJitter = SurveyDefinitionTool._configurationDialogue.getMaxJitterFromGUI();

        for (int i = 0; i < _auxPosRequirements.length; i++) {

            for (int j = 0; j < _auxPosRequirements[i].getNumDetectors(); j++) {

                // Example: a 600 by 300 arcsec box becomes about 0.1667 by 0.0833 degrees; the
                // angle is passed through unchanged.
                tempFootprints.add(new DetectorFootprint(_auxPosRequirements[i].getSearchBoxWidth()[j] / 3600.0, _auxPosRequirements[i].getSearchBoxHeight()[j] / 3600.0, _auxPosRequirements[i].getAngle()[j]));

            }
        }

        _agLowfsFootprints = new DetectorFootprint[tempFootprints.size()];
        tempFootprints.copyInto(_agLowfsFootprints);
        _comparableEntryType = MagnitudeEntry.class;

        // Only an IOException is caught; the flag then keeps its prior value, which the message
        // reports.
        try {
            if (SurveyDefCfg.getProperty(PRINT_VALID_CONSOLE).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(PRINT_VALID_CONSOLE).equalsIgnoreCase("yes")))
                PrintValid = true;
            else
                PrintValid = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + PRINT_VALID_CONSOLE + " from sadt.cfg file. Setting PrintValid to " + PrintValid);
        }
        try {
            if (SurveyDefCfg.getProperty(PRINT_INVALID_CONSOLE).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(PRINT_INVALID_CONSOLE).equalsIgnoreCase("yes")))
                PrintInvalid = true;
            else
                PrintInvalid = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + PRINT_INVALID_CONSOLE + " from sadt.cfg file. Setting PrintInvalid to " + PrintInvalid);
        }
        try {
            if (SurveyDefCfg.getProperty(PRINT_OUTOFRANGE_CONSOLE).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(PRINT_OUTOFRANGE_CONSOLE).equalsIgnoreCase("yes")))
                PrintOutOfRange = true;
            else
                PrintOutOfRange = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + PRINT_OUTOFRANGE_CONSOLE + " from sadt.cfg file. Setting PrintOutOfRange to " + PrintOutOfRange);
        }
        try {
            if (SurveyDefCfg.getProperty(SHOW_LOWFS_PY_PLOT).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(SHOW_LOWFS_PY_PLOT).equalsIgnoreCase("yes")))
                plotLOWFS_PY = true;
            else
                plotLOWFS_PY = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + SHOW_LOWFS_PY_PLOT + " from sadt.cfg file. Setting plotLOWFS_PY to " + plotLOWFS_PY);
        }
        try {
            if (SurveyDefCfg.getProperty(SHOW_AG_PY_PLOT).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(SHOW_AG_PY_PLOT).equalsIgnoreCase("yes")))
                plotAG_PY = true;
            else
                plotAG_PY = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + SHOW_AG_PY_PLOT + " from sadt.cfg file. Setting plotAG_PY to " + plotAG_PY);
        }
        try {
            if (SurveyDefCfg.getProperty(SHOW_LOWFS_NY_PLOT).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(SHOW_LOWFS_NY_PLOT).equalsIgnoreCase("yes")))
                plotLOWFS_NY = true;
            else
                plotLOWFS_NY = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + SHOW_LOWFS_NY_PLOT + " from sadt.cfg file. Setting plotLOWFS_NY to " + plotLOWFS_NY);
        }
        try {
            if (SurveyDefCfg.getProperty(SHOW_AG_NY_PLOT).equalsIgnoreCase("true") ||
                (SurveyDefCfg.getProperty(SHOW_AG_NY_PLOT).equalsIgnoreCase("yes")))
                plotAG_NY = true;
            else
                plotAG_NY = false;
        } catch (IOException e) {
            System.out.println("Could not get property " + SHOW_AG_NY_PLOT + " from sadt.cfg file. Setting plotAG_NY to " + plotAG_NY);
        }

    }



    /**
     * Searches every requirement and returns false if any ended with fewer placed stars than its
     * minimum, or if abortQuery stopped the loop; a shortfall does not stop later requirements
     * from being searched. Example: minima 1, 2 and 1 with 1, 1 and 3 stars placed returns false
     * after all three are searched.
     */
    public boolean query(SurveyPointing pointing) throws Exception {

        _continueQuery = true;

        _currentSurveyPointing = pointing;

        Vector sameTypeStarCombinedList = new Vector();
        // Running index into _agLowfsFootprints that advances by one per detector across all
        // requirements, mirroring the constructor's loop.
        int agLowfsFootprintCount = 0;
        boolean success = true;

        // Pointing centre and rotation; offsetCoord is reused for every detector and refilled
        // before each use.
        AnglePoint2D pointingCoord = new AnglePoint2D(pointing.x, pointing.y, pointing.a);
        AnglePoint2D offsetCoord = new AnglePoint2D();

        // Re-read on every query, so a jitter changed in the dialogue applies to the next
        // pointing.
        maxJitter = SurveyDefinitionTool._configurationDialogue.getMaxJitterFromGUI();


        for (int iAuxPosRequirements = 0; iAuxPosRequirements < _auxPosRequirements.length; iAuxPosRequirements++) {

            // Returning here leaves the pointing with whatever slots earlier requirements already
            // filled.
            if (_continueQuery == false) {
                return false;
            }

            // Stored in base fields so isValid and the slot filling below see the requirement
            // being processed.
            _guideStarType = _auxPosRequirements[iAuxPosRequirements].getType();
            _numGuideStars = _auxPosRequirements[iAuxPosRequirements].getNumMax();
            _minNumGuideStars = _auxPosRequirements[iAuxPosRequirements].getNumMin();

            // One detector places its entries directly; several detectors pool their entries and
            // sort them first.
            if ((_auxPosRequirements[iAuxPosRequirements].getNumDetectors()) == 1) {
                _detectorID = _auxPosRequirements[iAuxPosRequirements].getDetectorID()[0];

                _detectorFootprintold = _agLowfsFootprints[agLowfsFootprintCount++];

                // shrink the search box by the jitter on each side
                _detectorFootprint = new DetectorFootprint((_detectorFootprintold.getWidth() - (2.0 * maxJitter / 3600.0)),
                        (_detectorFootprintold.getHeight() - (2.0 * maxJitter / 3600.0)),
                        _detectorFootprintold.getAngle());
                // Must follow the shrink, because the radius comes from the shrunk box and the
                // program exits here if jitter leaves no width or height. Example: 600 by 300
                // arcsec with 5 arcsec jitter becomes 590 by 290, a radius of about 5.48
                // arcminutes.
                setSearchRadius();
                // Offsets are in arcsec relative to the pointing; after the conversion to degrees,
                // rotateAngle turns them by the pointing angle into the box centre on the sky.
                offsetCoord.x = _auxPosRequirements[iAuxPosRequirements].getOffsetX()[0] / 3600.0;
                offsetCoord.y = _auxPosRequirements[iAuxPosRequirements].getOffsetY()[0] / 3600.0;
                offsetCoord.a = 0;
                // The result is read back from offsetCoord, and its angle then orients the
                // footprint at this centre.
                RaDecUtil.rotateAngle(offsetCoord, pointingCoord.x, pointingCoord.y, true, pointingCoord.a);
                _detectorFootprint.reset(offsetCoord.a);


                // RA is divided by 15 to turn degrees into hours for the HMS display.
                hms.setVal(offsetCoord.x / 15);
                dms.setVal(offsetCoord.y);

                // The _entries read below come from this search around the rotated centre.
                super.query(offsetCoord.x, offsetCoord.y);

                int starCounter = 0;
                // Slots are filled in the order _entries holds them, skipping invalid and
                // out-of-range entries, until numMax slots are used. Example: numMax 2 and entries
                // valid, invalid, valid, valid fills slots 0 and 1 with the first and third.
                for (int iEntries = 0; iEntries < _entries.length; iEntries++) {

                    if (starCounter >= _auxPosRequirements[iAuxPosRequirements].getNumMax())
                        break;


                    if ((_entries[iEntries].valid == true) && (_entries[iEntries].inRange == true)) {

                        pointing.setAuxiliaryPosition(_guideStarType, starCounter, _entries[iEntries]);
                        starCounter++;
                    }
                }
                // Only marks failure; the loop still goes on to the next requirement.
                if (starCounter < _auxPosRequirements[iAuxPosRequirements].getNumMin())
                    success = false;

                // Plot toggles are tied to fixed requirement positions: index 0 for LOWFS_PY,
                // index 2 for LOWFS_NY, and index 1 with detector 0 or 1 for the two AG plots.
                if ((SurveyDefinitionTool._guideQueryDisplay) &&
                        (plotLOWFS_PY) &&
                        (iAuxPosRequirements == 0)) {
                    // Box sides are shown in arcsec rounded to one decimal by floor(x * 36000 +
                    // 0.5) / 10, so 590.04 arcsec shows as 590.0.
                    _detectorDisplay.setTitle(_detectorID + " " + hms + " " + dms + " " + "Box W*H=" + floor((_detectorFootprint.getWidth() * 3600.0 * 10.0) + .5) / 10.0 + "''" + " * " + floor((_detectorFootprint.getHeight() * 3600.0 * 10.0) + .5) / 10.0 + "''" + " Jit=" + maxJitter + "''");

                    _detectorDisplay.reset(this);
                    _detectorDisplay.setAuxiliaryPositions(pointing.getAuxiliaryPositions(_guideStarType));
                    _detectorDisplay.repaint();
                }
                if ((SurveyDefinitionTool._guideQueryDisplay) &&
                        (plotLOWFS_NY) &&
                        (iAuxPosRequirements == 2)) {
                    _detectorDisplay.setTitle(_detectorID + " " + hms + " " + dms + " " + "Box W*H=" + floor((_detectorFootprint.getWidth() * 3600.0 * 10.0) + .5) / 10.0 + "''" + " * " + floor((_detectorFootprint.getHeight() * 3600.0 * 10.0) + .5) / 10.0 + "''" + " Jit=" + maxJitter + "''");

                    _detectorDisplay.reset(this);
                    _detectorDisplay.setAuxiliaryPositions(pointing.getAuxiliaryPositions(_guideStarType));
                    _detectorDisplay.repaint();
                }

                // The three counts are disjoint and add up to _entries.length: in range and valid,
                // in range and invalid, and out of range.
                int ValidGoodCount = 0;
                int ValidBadCount = 0;
                int InValidOutOfRangeCount = 0;
                for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                    if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == true))
                        ValidGoodCount++;
                    if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == false))
                        ValidBadCount++;
                    if (_entries[iEntries].inRange == false)
                        InValidOutOfRangeCount++;
                }
                // Optional listings of each group, gated by the config flags; the summary line
                // after them always prints.
                if (PrintValid) {
                    System.out.println("  " + ValidGoodCount + " Valid stars (green-used & cyan-unused)) in rectangular area searched for " + _guideStarType);
                    for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                        if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == true)) {
                            System.out.println(_entries[iEntries].toShortString() + ", " + _entries[iEntries].mag);
                        }
                    }
                }
                if (PrintInvalid) {
                    System.out.println("  " + ValidBadCount + " Invalid stars (yellow) in rectangular area searched for " + _guideStarType);
                    for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                        if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == false)) {
                            System.out.println(_entries[iEntries].toShortString() + ", " + _entries[iEntries].mag);
                        }
                    }
                }
                if (PrintOutOfRange) {
                    System.out.println("  " + InValidOutOfRangeCount + " Stars (blue & magenta) NOT in rectangular area searched for " + _guideStarType);
                    for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                        if (_entries[iEntries].inRange == false) {
                            System.out.println(_entries[iEntries].toShortString() + ", " + _entries[iEntries].mag);
                        }
                    }
                }

                System.out.println("   " + _guideStarType + " " + hms + " " + dms + " Stars: " + ValidGoodCount + " Valid (green-used/cyan-unused), " + ValidBadCount + " Invalid (yellow), " + InValidOutOfRangeCount + " Out of search area (blue/magenta)");


            } else {


                // Cleared per requirement so the pool holds only this requirement's detectors.
                sameTypeStarCombinedList.clear();

                for (int iDets = 0; iDets < _auxPosRequirements[iAuxPosRequirements].getNumDetectors(); iDets++) {

                    // Same per-detector setup as the single case; the detector ID is still set
                    // before the search, and HMS and DMS are filled after it from the unchanged
                    // offsetCoord.
                    _detectorFootprintold = _agLowfsFootprints[agLowfsFootprintCount++];


                    _detectorFootprint = new DetectorFootprint(_detectorFootprintold.getWidth() - (2.0 * maxJitter / 3600.0),
                            _detectorFootprintold.getHeight() - (2.0 * maxJitter / 3600.0),
                            _detectorFootprintold.getAngle());
                    setSearchRadius();
                    offsetCoord.x = _auxPosRequirements[iAuxPosRequirements].getOffsetX()[iDets] / 3600.0;
                    offsetCoord.y = _auxPosRequirements[iAuxPosRequirements].getOffsetY()[iDets] / 3600.0;
                    offsetCoord.a = 0;

                    RaDecUtil.rotateAngle(offsetCoord, pointingCoord.x, pointingCoord.y, true, pointingCoord.a);
                    _detectorFootprint.reset(offsetCoord.a);
                    _detectorID = _auxPosRequirements[iAuxPosRequirements].getDetectorID()[iDets];

                    super.query(offsetCoord.x, offsetCoord.y);
                    hms.setVal(offsetCoord.x / 15);
                    dms.setVal(offsetCoord.y);

                    // Unlike the single-detector plots, these do not pass the placed stars to the
                    // display.
                    if ((SurveyDefinitionTool._guideQueryDisplay) &&
                            (plotAG_PY) &&
                            (iAuxPosRequirements == 1) &&
                            (iDets == 0)) {
                        _detectorDisplay.setTitle(_detectorID + " " + hms + " " + dms + " " + "Box W*H=" + floor((_detectorFootprint.getWidth() * 3600.0 * 10.0) + .5) / 10.0 + "*" + floor((_detectorFootprint.getHeight() * 3600.0 * 10.0) + .5) / 10.0 + " Jit=" + maxJitter + "''");

                        _detectorDisplay.reset(this);

                        _detectorDisplay.repaint();

                    }
                    if ((SurveyDefinitionTool._guideQueryDisplay) &&
                            (plotAG_NY) &&
                            (iAuxPosRequirements == 1) &&
                            (iDets == 1)) {
                        _detectorDisplay.setTitle(_detectorID + " " + hms + " " + dms + " " + "Box W*H=" + floor((_detectorFootprint.getWidth() * 3600.0 * 10.0) + .5) / 10.0 + "*" + floor((_detectorFootprint.getHeight() * 3600.0 * 10.0) + .5) / 10.0 + " Jit=" + maxJitter + "''");

                        _detectorDisplay.reset(this);

                        _detectorDisplay.repaint();

                    }
                    int ValidGoodCount = 0;
                    int ValidBadCount = 0;
                    int InValidOutOfRangeCount = 0;
                    for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                        if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == true))
                            ValidGoodCount++;
                        if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == false))
                            ValidBadCount++;
                        if (_entries[iEntries].inRange == false)
                            InValidOutOfRangeCount++;
                    }
                    if (PrintValid) {
                        System.out.println("  " + ValidGoodCount + " Valid (green-used/cyan-unused) stars in rectangular area searched for " + _guideStarType + " " + iDets);
                        for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                            if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == true)) {
                                System.out.println(_entries[iEntries].toShortString() + ", " + _entries[iEntries].mag);
                            }
                        }
                    }
                    if (PrintInvalid) {
                        System.out.println("  " + ValidBadCount + " Invalid (yellow) stars in rectangular area searched for " + _guideStarType + " " + iDets);
                        for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                            if ((_entries[iEntries].inRange == true) && (_entries[iEntries].valid == false)) {
                                System.out.println(_entries[iEntries].toShortString() + ", " + _entries[iEntries].mag);
                            }
                        }
                    }
                    if (PrintOutOfRange) {
                        System.out.println("  " + InValidOutOfRangeCount + " Stars (blue/magenta) NOT in rectangular area searched for " + _guideStarType + " " + iDets);
                        for (int iEntries = 0; iEntries < _entries.length; iEntries++) {
                            if (_entries[iEntries].inRange == false) {
                                System.out.println(_entries[iEntries].toShortString() + ", " + _entries[iEntries].mag);
                            }
                        }
                    }
                    System.out.println("   " + _guideStarType + "_" + iDets + "     " + hms + " " + dms + "  Stars: " + ValidGoodCount + " Valid (green-used/cyan-unused), " + ValidBadCount + " Invalid (yellow), " + InValidOutOfRangeCount + " Out of search area (blue/magenta)");

                    // All entries from every detector are appended, including invalid and
                    // out-of-range ones; the valid and inRange filter is applied when slots are
                    // filled below, here and in useMultipleDetectors.
                    sameTypeStarCombinedList.addAll(Arrays.asList(_entries));
                }

                // Sorted by ComparableEntry's own ordering, which sets the slot order across all
                // detectors of this requirement.
                Collections.sort(sameTypeStarCombinedList);

                ComparableEntry star = null;
                int starCounter = 0;
                // Stops at the end of the pool or when numMax slots are used, whichever comes
                // first.
                for (int i = 0; ((i < sameTypeStarCombinedList.size()) && (starCounter < _auxPosRequirements[iAuxPosRequirements].getNumMax())); i++) {
                    star = (ComparableEntry) sameTypeStarCombinedList.get(i);

                    if (star.valid && star.inRange) {
                        pointing.setAuxiliaryPosition(_guideStarType, starCounter, star);
                        starCounter++;
                    }
                }

                if (starCounter < _auxPosRequirements[iAuxPosRequirements].getNumMin())
                    success = false;

                // Must run after the slots are filled, since it reads the placed stars back from
                // the pointing and may overwrite some of them.
                useMultipleDetectors(pointing, sameTypeStarCombinedList, _auxPosRequirements[iAuxPosRequirements]);

            }
        }

        return success;
    }

    /**
     * Takes effect at the next requirement boundary inside a running query.
     */
    public void abortQuery() {
        _continueQuery = false;
    }


    public double getSearchRadius() {
        return _MinimalBoundingBoxRadius;
    }

    /**
     * Width and height are in degrees, so multiplying by 60 and halving gives the half diagonal in
     * arcminutes. Example: a 0.1 by 0.1 degree box gives sqrt(0.02) * 30, about 4.24 arcminutes.
     */
    public void setSearchRadius() {
        if ((_detectorFootprint.getWidth() > 0) &&
                (_detectorFootprint.getHeight() > 0)) {
            _MinimalBoundingBoxRadius = sqrt((_detectorFootprint.getWidth() * _detectorFootprint.getWidth()) +
                    (_detectorFootprint.getHeight() * _detectorFootprint.getHeight())
            ) * 60.0 / 2.0;
        } else {
            // A non-positive side means twice the jitter is at least the box size; the user is
            // warned and the process ends with exit status 0.
            JOptionPane.showMessageDialog(null, "No area available to find auxiliary stars in\nJITTER TOO LARGE! \nSADT WILL BE ABORTED.\nAny Fields created cannot now be saved.", "No area left", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }

    }


    /**
     * Returns null: this search offers no guide shift search.
     */
    public GuideShiftSearch getGuideShiftSearch() {
        return null;
    }


    /**
     * Read from the configuration dialogue on each call rather than cached.
     */
    public double getBacktrackStep() {
        return SurveyDefinitionTool._configurationDialogue.getBacktrackStep();
    }

    /**
     * Uses the validation rules of the requirement matching the current _guideStarType and the
     * catalog's name, so results depend on which requirement query is processing.
     */
    public boolean isValid(ComparableEntry[] comparableObjects, int index) {
        return ((AuxPosRequirements.getAuxPosRequirements(_guideStarType)).getGuideStarValidation(_catalog.getName())).isValid(comparableObjects, index, _catalog.getName(), _guideStarType);
    }

    /**
     * One table row per requirement, counting over all pointings those with no stars of that type
     * and those with some but fewer than the minimum. Example: minimum 3 and pointings holding 0,
     * 2 and 3 stars give one none and one too few.
     */
    public String createHtmlReport(Vector allPointings) {

        StringBuffer message = new StringBuffer();

        AuxPosRequirements[] allAuxPosRequirements = AuxPosRequirements.getAllAuxPosRequirements();

        message.append("<table border=\"1\"><tr><td colspan=\"3\">None or too few guide/aO stars</td></tr>");
        message.append("<tr><td>Type</td><td>None Found</td><td>Too Few Found</td></tr>");

        for (int i = 0; i < allAuxPosRequirements.length; i++) {
            String req = allAuxPosRequirements[i].getType();

            int numNone = 0;
            int numFew = 0;
            // Every element must be a SurveyPointing, or the cast fails.
            for (int p = 0; p < allPointings.size(); p++) {
                Collection guideStarsForAux = ((SurveyPointing) allPointings.get(p)).getAuxiliaryPositions(req);
                // The else-if keeps the columns disjoint: an empty pointing counts only as none.
                if (guideStarsForAux.size() == 0) {
                    numNone++;
                } else if (guideStarsForAux.size() < allAuxPosRequirements[i].getNumMin()) {
                    numFew++;
                }
            }
            message.append("<tr><td>" + req + "</td><td>" + numNone + " pawprints</td><td>" + numFew + " pawprints</td></tr>");
        }
        message.append("</table>");

        return message.toString();
    }


    /**
     * Rebalances placed stars so each detector of the requirement gets at least one, taking slots
     * from detectors holding two or more. Example: numMax 3, detectors A and B, slots A, A, A: B's
     * best valid in-range star replaces slot 2, leaving A, A, B.
     */
    public static void useMultipleDetectors(SurveyPointing sp, Vector allStars, AuxPosRequirements apr) {
        // A copy of the placed stars, kept in step with the pointing as slots are overwritten.
        Vector placedStars = new Vector(sp.getAuxiliaryPositions(apr.getType()));

        // Acts only when all numMax slots are filled; with spare slots the placement is left
        // unchanged.
        if (placedStars.size() < apr.getNumMax()) {
            return;
        }

        // Per-detector counts held in one-element int arrays so they can be changed in place
        // through the table.
        Hashtable starsPerDetector = new Hashtable();
        String[] detectorIDs = apr.getDetectorID();
        for (int i = 0; i < detectorIDs.length; i++) {
            starsPerDetector.put(detectorIDs[i], new int[]{0});
        }

        // Counts placed stars per detector; each placed star's detectorID must be among apr's IDs,
        // since the count lookup uses it.
        for (int i = 0; i < placedStars.size(); i++) {
            ComparableEntry star = (ComparableEntry) placedStars.get(i);
            int[] count = (int[]) starsPerDetector.get(star.detectorID);
            count[0] = count[0] + 1;
        }

        // give every detector without a placed star one, replacing a star from a detector holding more than one
        for (int i = 0; i < detectorIDs.length; i++) {
            // Only detectors with no placed star are served; if no slot belongs to a detector with
            // more than one star, the candidate is not placed and the search still ends for this
            // detector.
            if (((int[]) starsPerDetector.get(detectorIDs[i]))[0] == 0) {
                stars:
                for (int j = 0; j < allStars.size(); j++) {
                    ComparableEntry candidate = (ComparableEntry) allStars.get(j);
                    // allStars is sorted best first: the detector's first valid, in-range star.
                    if (candidate.detectorID.equals(detectorIDs[i]) && candidate.valid && candidate.inRange) {
                        // This walks placed slots from the last one back, so the highest-index
                        // slot on a detector holding more than one star is the one overwritten. The
                        // counts and placed stars follow, so a later empty detector sees the swap.
                        for (int k = placedStars.size() - 1; k >= 0; k--) {
                            int[] placedCount = (int[]) starsPerDetector.get(((ComparableEntry) placedStars.get(k)).detectorID);
                            if (placedCount[0] > 1) {
                                sp.setAuxiliaryPosition(apr.getType(), k, candidate);
                                placedCount[0]--;
                                ((int[]) starsPerDetector.get(detectorIDs[i]))[0]++;
                                placedStars.set(k, candidate);
                                break;
                            }
                        }
                        break stars;

                    }
                }
            }
        }
    }
}
