package survey.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import survey.app.SurveyDefinitionTool;
import survey.geom.DetectorFootprint;
import survey.vista.AuxPosRequirements;
import survey.vista.TileConfig;
import survey.vista.VistaGuideSearch;
import survey.vista.VistaSurveyAreaDisplay;
import survey.vista.VistaTiles;

public class ConfigurationDialogue implements ActionListener {

  private static final byte TILE_ROTATION_ORIENTATION = -1;

  /**
   * Used column-wise by rotateOffsets, this maps (x, y) to (y, -x): (1, 0) becomes (0, -1) and (0,
   * 1) becomes (1, 0).
   */
  public static final byte[][] TILE_ROTATION_MATRIX_PLUS_90_DEGREES = { { 0, -1 }, { 1, 0 } };
  /**
   * Maps (x, y) to (-y, x): (1, 0) becomes (0, 1). Applying this after the +90 matrix gives back
   * the starting point.
   */
  public static final byte[][] TILE_ROTATION_MATRIX_MINUS_90_DEGREES = { { 0, 1 }, { -1, 0 } };
  /**
   * Maps (x, y) to (-x, -y).
   */
  public static final byte[][] TILE_ROTATION_MATRIX_180_DEGREES = { { -1, 0 }, { 0, -1 } };

  private ConfigurationGUI _w;

  /** Size of the CCD detector. */
  public double detectorWidth = 0.0;
  public double detectorHeight = 0.0;

  /** maximum allowed jitter */
  private double _maxJitter = 0.0;
  private static double maxJitterMinWise = 6.4;
  private static double maxJitterMaxWise = 33.1;

  /** Y extent of a single coverage strip, added to the Y overlap */
  private double _yOverlapSingleCoverageStrip = 0.0;
  /** overlap between strips along Y axis */
  private double _yOverlap = 0.0;
  private static double yOverlapMinWise = -330.0;
  private static double yOverlapMaxWise = 390.0;

  /** overlap between adjacent strips along X axis */
  private double _xOverlap = 0.0;
  private static double xOverlapMinWise = 0.0;
  private static double xOverlapMaxWise = 120.0;

  private int _tileYaxisOrientation; // current orientation of the tiles
  private int _tileOrientationOfLastTiling; // this is needed in case we rotate the orientation of the tiles
                                            // so we know what we started from

  /** backtrack step in arcseconds */
  private double _backtrackStep = 0.0;
  private static double backtrackStepMinWise = 20.0;
  private static double backtrackStepMaxWise = 531.0;

  public ConfigurationDialogue() {

    _w = new ConfigurationGUI(this, "Configuration preferences");
    // Parameters as read from the input parameter file count as orientation 0. Every later
    // rotation is relative to this.
    _tileYaxisOrientation = 0;

    // Try to read sensible values from the survey definition configuration file
    try {
      // Only an IOException from reading the configuration falls back to a default. A non-numeric
      // value throws NumberFormatException out of the constructor. The value is put in the field
      // first and then parsed back from the field text, so the stored value matches what is shown.
      _w.setXOverlapField(Double.parseDouble(SurveyDefCfg.getProperty("TILE_OVERLAP_X")), false);
      setXOverlap(Double.parseDouble(_w.getXOverlapField()), false);

    } catch (IOException ioe) {
      // Put up a warning and carry on
      JOptionPane.showMessageDialog(
          null, "Could not get a valid default value for tile X overlap.\nWill use an X overlap value of 0.0",
          "Problem setting the X tile overlap", JOptionPane.WARNING_MESSAGE);
      // The first call stores 0. The second, with error set, only marks the field, because the
      // error path never stores a value.
      setXOverlap(0.0, false);
      // put the zero value for overlap in the GUI so the user is aware of it.
      setXOverlap(0.0, true);
    }

    try {
      _w.setYOverlapField(Double.parseDouble(SurveyDefCfg.getProperty("TILE_OVERLAP_Y")), false);
      // This must be read before setYOverlap below, because setYOverlap adds it to the stored
      // value.
      _yOverlapSingleCoverageStrip = Double.parseDouble(SurveyDefCfg.getProperty("1x_STRIP_Y"));
      setYOverlap(Double.parseDouble(_w.getYOverlapField()), false);

    } catch (IOException ioe) {
      // Put up a warning and carry on
      JOptionPane.showMessageDialog(
          null, "Could not get a valid default value for tile Y overlap.\nWill use an Y overlap value of 0.0",
          "Problem setting the Y tile overlap", JOptionPane.WARNING_MESSAGE);
      _yOverlapSingleCoverageStrip = 0.0;
      setYOverlap(0.0, false);
      // put the zero value for overlap in the GUI so the user is aware of it.
      setYOverlap(0.0, true);
    }

    try {
      setMaxJitter(Double.parseDouble(SurveyDefCfg.getProperty("MAX_JITTER")), false);
    } catch (IOException ioe) {
      // Put up a warning and carry on
      JOptionPane.showMessageDialog(
          null, "Could not get a valid default value for Maximum Jitter.\nWill use a jitter value of 0.0",
          "Problem setting the Maximum Jitter", JOptionPane.WARNING_MESSAGE);
      setMaxJitter(0.0, false);
      // put the zero value for maxJitter in the GUI so the user is aware of it.
      setMaxJitter(0.0, true);
    }

    try {
      setBacktrackStep(Double.parseDouble(SurveyDefCfg.getProperty("DEFAULT_BACKTRACK_STEP")), false);
    } catch (IOException ioe) {
      // Put up a warning and carry on
      JOptionPane.showMessageDialog(
          null, "Could not get a valid default value for Backtrack Step.\nWill use a backtrack step value of 100.0 arcseconds.",
          "Problem setting the Backtrack Step", JOptionPane.WARNING_MESSAGE);
      setBacktrackStep(100.0, false);
      // mark the backtrack field in the GUI so the user is aware of it.
      setBacktrackStep(100.0, true);
    }
  }

  /**
   * Brings up the contained GUI for display.
   */
  public void show() {
    _w.setVisible(true);
  }

  /**
   * Applies whatever changes were made to the fields in the GUI window.
   *
   * @return true if one or more values could not be parsed
   */
  public boolean apply() {

    String valueAsString = null;
    double valueAsDouble = 0;

    // The flag only records failures. Values parsed before or after a bad field are still applied.
    boolean error = false;

    /* Attempt to set the X overlap value */
    valueAsString = _w.getXOverlapField();
    // An empty field is skipped and the previously applied value is kept.
    if (valueAsString != null && valueAsString.length() > 0) {
      try {
        valueAsDouble = Double.parseDouble(valueAsString);
        setXOverlap(valueAsDouble, false);
        System.out.println("Setting xOverlap= " + valueAsString);
      } catch (NumberFormatException nfe) {
        error = true;
        setXOverlap(0.0, error);
        System.out.println("ERROR: Illegal value " + valueAsString + ". " + nfe.getMessage());
      }
    }
    /* Attempt to set the Y overlap value */
    valueAsString = _w.getYOverlapField();
    if (valueAsString != null && valueAsString.length() > 0) {
      try {
        valueAsDouble = Double.parseDouble(valueAsString);
        setYOverlap(valueAsDouble, false);
        System.out.println("Setting yOverlap= " + valueAsString);
      } catch (NumberFormatException nfe) {
        error = true;
        setYOverlap(0.0, error);
        System.out.println("ERROR: Illegal value " + valueAsString + ". " + nfe.getMessage());
      }
    }
    /* Attempt to set the max permitted jitter value */
    valueAsString = _w.getJitterField();
    if (valueAsString != null && valueAsString.length() > 0) {
      try {
        valueAsDouble = Double.parseDouble(valueAsString);
        setMaxJitter(valueAsDouble, false);
        System.out.println("Setting maxJitter= " + valueAsString);
      } catch (NumberFormatException nfe) {
        error = true;
        setMaxJitter(0.0, error);
        System.out.println("ERROR: Illegal value " + valueAsString + ". " + nfe.getMessage());
      }
    }
    /* Attempt to set the Y axis orientation */

    // First we must rotate the tile parameters so they do not get messed up
    if (_tileYaxisOrientation != _w.getSelectedTileOrientation().intValue()) {
      // The rotation uses the difference from the old orientation, so it must run before
      // _tileYaxisOrientation is updated. With orientations of 0, 90, 180 and 270 the difference
      // lies between -270 and 270, and the rotate methods cover every one of those values.
      rotateXYparametersFromIPfile(_w.getSelectedTileOrientation().intValue() - _tileYaxisOrientation);
    }
    // then subsequently update
    _tileYaxisOrientation = _w.getSelectedTileOrientation().intValue();
    System.out.println("Setting tile Y axis orientation= " + _tileYaxisOrientation);

    /* Attempt to set the backtrack step value */
    valueAsString = _w.getBacktrackField();
    if (valueAsString != null && valueAsString.length() > 0) {
      try {
        valueAsDouble = Double.parseDouble(valueAsString);
        setBacktrackStep(valueAsDouble, false);
        System.out.printf("Setting backtrackStep= %6.3f \n", getBacktrackStep());

      } catch (NumberFormatException nfe) {
        error = true;
        // With error set the 100.0 is ignored: the field shows 0 marked as an error and the stored
        // step keeps its previous value.
        setBacktrackStep(100.0, error);
        System.out.println("ERROR: Illegal value " + valueAsString + ". " + nfe.getMessage());
      }
    }
    return error;
  }

  /**
   * Hides the window from the display.
   */
  public void hide() {
    _w.setVisible(false);
  }

  // ================ ActionListener interface methods ====================

  @Override
  public void actionPerformed(ActionEvent ae) {

    Object source = ae.getSource();

    if (source == _w.okButton) {
      // OK closes the window only when every non-empty field parsed; otherwise it stays open
      // showing the marked fields.
      boolean failedToSetOneOrMoreParams = apply();
      // This may have failed, so only dismiss if there were no failures
      if (!failedToSetOneOrMoreParams) {

        hide();
      }
      return;
    }

    if (source == _w.applyButton) {

      apply();
      return;
    }

    if (source == _w.cancelButton) {

      // Cancel does not undo anything already applied. It refills the fields from the stored
      // values, dropping unapplied edits.
      hide();
      // reset the GUI to the currently applied values:

      _w.setJitterField(getMaxJitterFromGUI(), false);
      _w.setBacktrackField(getBacktrackStep(), false);
      _w.setXOverlapField(getXOverlapFromGUI(), false);

      _w.setYOverlapField(getYOverlapFromGUI(), false);

      _w.setSelectedTileOrientation(getTileYaxisOrientation());
      return;
    }
  }// actionPerformed

  // =================== getters and setters ================

  public int getTileYaxisOrientation() {

    return _tileYaxisOrientation;
  }

  /**
   * Sets the tile Y axis orientation. If it differs from the current one, the
   * detector parameters are rotated by the difference and the new orientation
   * is recorded as that of the last tiling and shown in the GUI.
   */
  public void setTileYaxisOrientation(int tileYaxisOrientation) {

    if (tileYaxisOrientation != _tileYaxisOrientation) {
      rotateXYparametersFromIPfile(tileYaxisOrientation - _tileYaxisOrientation);
      // This setter records the new orientation as that of the last tiling; apply() does not.
      setTileOrientationOfLastTiling(tileYaxisOrientation);
      _w.setSelectedTileOrientation(tileYaxisOrientation);// GUI bit
      _tileYaxisOrientation = tileYaxisOrientation;
    }
  }

  /** The tile orientation of the last tiling request */
  public int getTileOrientationOfLastTiling() {
    return _tileOrientationOfLastTiling;
  }

  /** The tile orientation of the last tiling request */
  public void setTileOrientationOfLastTiling(int orientation) {
    _tileOrientationOfLastTiling = orientation;

  }

  public double getMaxJitterFromGUI() {
    return _maxJitter;
  }

  public void setMaxJitter(double maxJitter, boolean error) {

    // The error branch leaves _maxJitter unchanged and only marks the field with 0.
    if (error) {
      double valueOfZeroForError = 0.0;
      _w.setJitterField(valueOfZeroForError, true);
      // put the zero value for the jitter in the GUI so the user is aware of it.
      System.out.println("error - maxJitter set to 0.0 [at ConfiguarationDialogue.setMaxJitter408]");

    } else {
      _maxJitter = maxJitter;
      _w.setJitterField(maxJitter, false);

      String advice = new StringBuilder()
        .append("CHANGED maxJitter now= ").append(_maxJitter).append(" for VISTA").
        append("\n maxJitter (arcsec) =>  AG     / LOWFS searchable area (sq arcmin)").
        append("\n      0.0              2* 19.5 /  44.4 ").
        append("\n      6.4              2* 17.5 /  41.6 ").
        append("\n     14.8              2* 15.0 /  38.1 ").
        append("\n     23.5              2* 12.5 /  34.6 ").
        append("\n     33.1              2* 10.0 /  30.9 ").
        append("\n     43.8              2*  7.5 /  30.9 ").
        append("\n     55.5              2*  5.0 /  23.2 ").toString();

      System.out.println(advice);

      // The warning dialog is modal, so during construction it blocks until dismissed. The value
      // is kept either way.
      if (maxJitter < maxJitterMinWise || maxJitter > maxJitterMaxWise) {
        // Present a warning to the user
        String msg = new StringBuilder().
                append("Maximum Jitter set as ").append(maxJitter).append("\n").
                append("which is outside the recommended range ").append(maxJitterMinWise).append(" to ").append(maxJitterMaxWise).
                append(" which for VISTA AG leaves 60 arcsec strip in Y to search.").
                append("\nYou may continue, but consider if this is wise.").
                append("\nLARGER JITTER MEANS A SMALLER SEARCH AREA!").
                append(" If area becomes zero SADT will exit, not saving any tiles alrady created").toString();
        JOptionPane.showMessageDialog(null, msg, "maxJitter wrong", JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  public double getBacktrackStep() {
    return _backtrackStep;
  }

  public void setBacktrackStep(double backtrackStep, boolean error) {

    if (error) {
      double valueOfZeroForError = 0.0;
      _w.setBacktrackField(valueOfZeroForError, true);

    } else {
      _backtrackStep = backtrackStep;
      _w.setBacktrackField(_backtrackStep, false);
      // Present a warning to the user, if required
      if (_backtrackStep < backtrackStepMinWise || _backtrackStep > backtrackStepMaxWise) {
        String msg = new StringBuilder().
                append("Backtrackstep set as ").append(_backtrackStep).append(". \n").
                append("Lies outside the recommended range ").append(backtrackStepMinWise).append(" to ").append(backtrackStepMaxWise).append(". \n").
                append("You may continue, but consider if this is wise").toString();
        JOptionPane.showMessageDialog(null, msg, "Backtrackstep wrong", JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  /**
   * The X overlap parameter supplied by the user may not be consistent with the
   * tile orientation. This routine takes care of ensuring that the correct
   * parameter will be returned for either X or Y axis strip definition.
   */
  public double getXOverlap() {

    // Only 0 and 180 return the X value directly. Any other orientation returns the stored Y
    // overlap, which includes the single-coverage strip extent.
    return ((_tileYaxisOrientation == 0 || _tileYaxisOrientation == 180) ? _xOverlap : _yOverlap);
  }

  public double getXOverlapFromGUI() {
    return _xOverlap;
  }

  public void setXOverlap(double xOverlap, boolean error) {

    if (error) {
      double valueOfZeroForError = 0.0;
      _w.setXOverlapField(valueOfZeroForError, true);
    } else {
      _xOverlap = xOverlap;
      _w.setXOverlapField(_xOverlap, false);
      // Present a warning to the user, if required
      if (_xOverlap < xOverlapMinWise || _xOverlap > xOverlapMaxWise) {
        String msg = new StringBuilder().
            append("xOverlap set as ").append(_xOverlap).append(". \n").
            append("Lies outside the recommended range ").append(xOverlapMinWise).append(" to ").append(xOverlapMaxWise).append(". \n").
            append("You may continue, but consider if this is wise").toString();
        JOptionPane.showMessageDialog(null, msg, "xOverlap wrong", JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  /**
   * The Y overlap parameter supplied by the user may not be consistent with the
   * tile orientation. This routine takes care of ensuring that the correct
   * parameter will be returned for either X or Y axis strip definition.
   */
  public double getYOverlap() {
    // Any orientation other than 0 or 180 returns the X overlap instead.
    return ((_tileYaxisOrientation == 0 || _tileYaxisOrientation == 180) ? _yOverlap : _xOverlap);
  }

  public double getYOverlapFromGUI() {
    // This undoes the addition made in setYOverlap, so the field and Cancel show the value the
    // user typed.
    return (_yOverlap - _yOverlapSingleCoverageStrip);
  }

  public void setYOverlap(double yOverlap, boolean error) {

    if (error) {
      double valueOfZeroForError = 0.0;
      _w.setYOverlapField(valueOfZeroForError, true);

    } else {
      // The stored Y overlap includes the single-coverage strip extent, but the field shows the
      // user's figure. With 1x_STRIP_Y at 100 and an entry of 30, _yOverlap is 130,
      // getYOverlapFromGUI() gives 30 and getYOverlap() at orientation 0 gives 130.
      _yOverlap = yOverlap + _yOverlapSingleCoverageStrip;
      _w.setYOverlapField(yOverlap, false);
      // Present a warning to the user, if required
      if (yOverlap < yOverlapMinWise || yOverlap > yOverlapMaxWise) {
        String msg = new StringBuilder().
            append("yOverlap set as ").append(yOverlap).append(". \n").
            append("Lies outside the recommended range ").append(yOverlapMinWise).append(" to ").append(yOverlapMaxWise).append(". \n").
            append("You may continue, but consider if this is wise").toString();
        JOptionPane.showMessageDialog(null, msg, "yOverlap wrong", JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  /**
   * Rotates the detector parameters read from the input parameter file by the
   * given angle: CCD, detector and detector group sizes, detector offsets, the
   * AG and LOWFS auxiliary position requirements, the AG/LOWFS footprints and
   * the offsets of every tile configuration.
   */
  private void rotateXYparametersFromIPfile(int rotation) {

    // Everything below is rotated in place by the same angle so the shared detector, guide and
    // tile geometry stays consistent. Calling this twice with the same angle rotates twice.
    double[] rotatedWidthAndHeight = rotateWidthAndHeight(
            VistaTiles.getCurrentInstance().getCcdSizeX(),
            VistaTiles.getCurrentInstance().getCcdSizeY(),
            rotation);

    VistaTiles.getCurrentInstance().setCcdSizeX(rotatedWidthAndHeight[0]);
    VistaTiles.getCurrentInstance().setCcdSizeY(rotatedWidthAndHeight[1]);
    rotatedWidthAndHeight = rotateWidthAndHeight(VistaSurveyAreaDisplay._detectorWidth, VistaSurveyAreaDisplay._detectorHeight, rotation);
    VistaSurveyAreaDisplay._detectorWidth = rotatedWidthAndHeight[0];
    VistaSurveyAreaDisplay._detectorHeight = rotatedWidthAndHeight[1];
    rotatedWidthAndHeight = rotateWidthAndHeight(
            VistaTiles.getCurrentInstance().getDetectorGroupWidth(),
            VistaTiles.getCurrentInstance().getDetectorGroupHeight(),
            rotation);
    VistaTiles.getCurrentInstance().setDetectorGroupWidth(rotatedWidthAndHeight[0]);
    VistaTiles.getCurrentInstance().setDetectorGroupHeight(rotatedWidthAndHeight[1]);

    rotateOffsets(VistaSurveyAreaDisplay._detectorOffsetsX, VistaSurveyAreaDisplay._detectorOffsetsY, rotation);
    rotateXYparametersInAuxPosRequirements(AuxPosRequirements.getAuxPosRequirements("AG"), rotation);
    rotateXYparametersInAuxPosRequirements(AuxPosRequirements.getAuxPosRequirements("LOWFS_PY"), rotation);
    rotateXYparametersInAuxPosRequirements(AuxPosRequirements.getAuxPosRequirements("LOWFS_NY"), rotation);
    // The detector search must be a VistaGuideSearch here, otherwise the cast throws
    // ClassCastException.
    VistaGuideSearch _detectorSearchEdited = (VistaGuideSearch) SurveyDefinitionTool._detectorSearch;
    for (int i = 0; i < _detectorSearchEdited._agLowfsFootprints.length; i++) {
      DetectorFootprint footprint = _detectorSearchEdited._agLowfsFootprints[i];
      double[] rotatedWidthAndHeightAgLowfs =
              rotateWidthAndHeight(footprint.getWidth(), footprint.getHeight(), rotation);
      footprint.setWidth(rotatedWidthAndHeightAgLowfs[0]);
      footprint.setHeight(rotatedWidthAndHeightAgLowfs[1]);

    }

    TileConfig tileConfig;// apply to all tiles
    TreeMap treeTileGroup = VistaTiles.getCurrentInstance()._tileConfigTable;
    Set keys = treeTileGroup.keySet();
    Iterator it = keys.iterator();
    String strKey = "";
    while (it.hasNext()) {
      strKey = (String) it.next();
      tileConfig = (TileConfig) treeTileGroup.get(strKey);
      // Offsets in detector units and in arcseconds are both rotated, so the two stay in
      // agreement.
      rotateOffsets(tileConfig.offset_x_det_units, tileConfig.offset_y_det_units, rotation);
      rotateOffsets(tileConfig.offset_x_arcsecs, tileConfig.offset_y_arcsecs, rotation);
    }
  }// rotateXYparameters

  /**
   * Rotates the offsets, widths and heights and guide box widths and heights of
   * an auxiliary position requirements object.
   * 
   * @param auxPosRequirementsObject requirements to rotate in place.
   * @param degrees                  to rotate.
   */
  private void rotateXYparametersInAuxPosRequirements(AuxPosRequirements auxPosRequirementsObject, int degrees) {

    rotateOffsets(auxPosRequirementsObject.getOffsetX(), auxPosRequirementsObject.getOffsetY(), degrees);
    rotateWidthsAndHeights(auxPosRequirementsObject.getWidth(), auxPosRequirementsObject.getHeight(), degrees);
    rotateWidthsAndHeights(auxPosRequirementsObject.getGboxWidth(), auxPosRequirementsObject.getGboxHeight(), degrees);
  }

  /**
   * Rotates the X and Y offsets in place by the given angle. Only 0, +-90,
   * +-180 and +-270 degrees change anything; other angles leave the offsets
   * as they are.
   * 
   * @param xs      X offsets.
   * @param ys      Y offsets.
   * @param degrees to rotate.
   */
  public static void rotateOffsets(double[] xs, double[] ys, int degrees) {

    if (degrees == 0) {
      return;
    }

    if (degrees == 180 || degrees == -180) {
      rotateOffsets(xs, ys, TILE_ROTATION_MATRIX_180_DEGREES);
    }

    // -180 - 90 is -270, which is the same quarter turn as +90. The three angle sets here are
    // disjoint, so at most one matrix is applied.
    if (degrees == 90 || degrees == -180 - 90) {
      rotateOffsets(xs, ys, TILE_ROTATION_MATRIX_PLUS_90_DEGREES);
    }
    // 90 + 180 is 270, which is the same quarter turn as -90.
    if (degrees == -90 || degrees == 90 + 180) {
      rotateOffsets(xs, ys, TILE_ROTATION_MATRIX_MINUS_90_DEGREES);
    }
  }// rotateOffsets

  /**
   * Apply rotations and reflections expressed as a matrix to the X and Y offsets.
   * 
   * @param xs     X offsets.
   * @param ys     Y offsets.
   * @param matrix to apply.
   */
  private static void rotateOffsets(double[] xs, double[] ys, byte[][] matrix) {
    for (int i = 0; i < xs.length; i++) {
      // The matrix is read column-wise: newX takes column 0 and newY takes column 1, so each
      // constant below maps (x, y) as its own comment says. newX and newY are kept in temporaries
      // because newY still needs the old xs[i].
      double newX = matrix[0][0] * xs[i] + matrix[1][0] * ys[i];
      double newY = matrix[0][1] * xs[i] + matrix[1][1] * ys[i];
      xs[i] = newX;
      ys[i] = newY;

    }
  }

  /**
   * Used when we want to rotate a single x,y pair
   * 
   * @param x       double
   * @param y       double
   * @param degrees by which to rotate
   * @return array of x_and_y_rotated
   */
  public static double[] rotateXandY(double x, double y, int degrees) {
    double[] retval = new double[2];
    // rotateOffsets works in place on arrays, so the pair is wrapped in one-element arrays and
    // copied out.
    double[] pair_x = new double[1];
    pair_x[0] = x;
    double[] pair_y = new double[1];
    pair_y[0] = y;
    rotateOffsets(pair_x, pair_y, degrees);
    retval[0] = pair_x[0];
    retval[1] = pair_y[0];
    return retval;
  }

  /**
   * Returns the width and height unchanged for 0 and +-180 degrees and swapped
   * for +-90 and +-270 degrees; other angles give zeros.
   * 
   * @return an array of width and height after rotation
   */
  public static double[] rotateWidthAndHeight(double x, double y, int degrees) {
    double[] retval = new double[2];
    // A half turn leaves extents unchanged and a quarter turn swaps them. Any angle in neither set
    // leaves both entries at 0.
    if (degrees == -180 || degrees == 0 || degrees == 180) {
      retval[0] = x;
      retval[1] = y;
    }
    if (degrees == -270 || degrees == -90 || degrees == 90 || degrees == 270) {
      retval[0] = y;
      retval[1] = x;
    }
    return retval;
  }

  /**
   * Swaps widths and heights in place for rotations by +-90 and +-270 degrees.
   * 
   * @param degrees by which the boxes at the tiles are required to be rotated.
   */
  public static void rotateWidthsAndHeights(double[] xs, double[] ys, int degrees) {
    // Sizes are unaffected by a half turn. An angle in neither set also leaves the arrays
    // unchanged.
    if (degrees == -180 || degrees == 0 || degrees == 180) {
      return;
    }

    if (degrees == -270 || degrees == -90 || degrees == 90 || degrees == 270) {
      for (int i = 0; i < xs.length; i++) {
        double x = xs[i];
        xs[i] = ys[i];
        ys[i] = x;
      }
    }
  }

}// class ConfigurationDialogue
