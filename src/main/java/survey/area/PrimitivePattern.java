/*
 * Models a fixed pattern of telescope pointings as parallel X and Y offset arrays in arcsec, plus
 * a detector group size and a step to the next pattern, loaded either through the full constructor
 * or from a properties resource by initPatterns. Both paths go through _initialize, which stores
 * the arrays as given and records which indices hold the extreme X and Y offsets. getPointingsAt,
 * getBounds2DAt and the min/max getters all read through those indices. getPointingsAt turns the
 * offsets into sky positions at a given RA/Dec, scaling X offsets for RA compression via
 * getMinDeltaRAs. Until an initializing call has run, the offset arrays are null and most methods
 * throw NullPointerException.
 */
package survey.area;

import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

public class PrimitivePattern
{

  // config file tags
  public final static String TAG_OFFSETS_X = "OFFSETS_X";
  public final static String TAG_OFFSETS_Y = "OFFSETS_Y";
  public final static String TAG_NEXT_PATTERN_X = "NEXT_PATTERN_X";
  public final static String TAG_NEXT_PATTERN_Y = "NEXT_PATTERN_Y";
  public final static String TAG_DETECTOR_GROUP_WIDTH = "DETECTOR_GROUP_WIDTH";
  public final static String TAG_DETECTOR_GROUP_HEIGHT = "DETECTOR_GROUP_HEIGHT";

  protected double _detectorGroupWidth;
  protected double _detectorGroupHeight;

  /**
   * X offsets in arcsec; index i here and in _offsetsY together describe pointing i.
   */
  private double[] _offsetsX = null;
  /**
   * Scratch values overwritten by every getBounds2DAt call; nothing else reads them.
   */
  private double _offsetXmin = 0;
  private double _offsetXmax = 0;
  private double _offsetYmin = 0;
  private double _offsetYmax = 0;
  private double[] _offsetsY = null;

  protected double _nextPrimitiveX;
  protected double _nextPrimitiveY;
  /**
   * One slot per pointing, refilled by getMinDeltaRAs and returned directly, so an array a caller
   * holds changes on the next call.
   */
  private double[] _minDeltaRAs;
  /**
   * Indices of the extreme offsets, set once in _initialize and read by the min/max getters and by
   * getBounds2DAt.
   */
  private int _minXindex;
  private int _maxXindex;
  private int _minYindex;
  private int _maxYindex;

  /**
   * Leaves all arrays null; initPatterns must run before the offset, bounds or pointing methods
   * are used.
   */
  public PrimitivePattern()
  {
  }


  public PrimitivePattern(double[] offsetsX, double[] offsetsY,
                          double nextPrimitiveX, double nextPrimitiveY,
                          double detectorGroupWidth, double detectorGroupHeight)
  {
    _initialize(offsetsX, offsetsY, nextPrimitiveX, nextPrimitiveY,
                detectorGroupWidth, detectorGroupHeight);
  }


  protected void _initialize(double[] offsetsX, double[] offsetsY,
                             double nextPrimitiveX, double nextPrimitiveY,
                             double detectorGroupWidth,
                             double detectorGroupHeight)
  {
    // Equal lengths are required because pointing i reads both arrays. Empty arrays pass this
    // check, but the min/max getters then index element 0 and throw.
    if (offsetsX == null || offsetsY == null ||
        offsetsX.length != offsetsY.length)
      throw new IllegalArgumentException("x and y offsets must be defined " +
                                         "and the number of x and y offsets " +
                                         "must be the same.");

    _offsetsX = offsetsX;
    _offsetsY = offsetsY;

    _nextPrimitiveX = nextPrimitiveX;
    _nextPrimitiveY = nextPrimitiveY;

    _detectorGroupWidth = detectorGroupWidth;
    _detectorGroupHeight = detectorGroupHeight;

    _minDeltaRAs = new double[_offsetsX.length];

    _minXindex = 0;
    _maxXindex = 0;
    _minYindex = 0;
    _maxYindex = 0;

    // Compares each element with the current extreme, so ties keep the earliest index. Example: X
    // {0, -600, 600, -600} gives min index 1 and max index 2.
    for (int i = 1; i < offsetsX.length; i++)
    {
      if (offsetsX[i] < offsetsX[_minXindex])
        _minXindex = i;
      if (offsetsX[i] > offsetsX[_maxXindex])
        _maxXindex = i;

      if (offsetsY[i] < offsetsY[_minYindex])
        _minYindex = i;
      if (offsetsY[i] > offsetsY[_maxYindex])
        _maxYindex = i;
    }
  }

  public Boolean initPatterns(String basepatternfile)
          throws Exception
  {
    try
    {

      //use ClassLoader to make sure this file is in the classpath and parse it
      URL url = ClassLoader.getSystemResource(basepatternfile);
      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(url.getFile()))
      {
        props.load(in);
      }

      // parse the X offsets in arcsec
      StringTokenizer st = new StringTokenizer(
              (String) props.get(TAG_OFFSETS_X), ",; ");
      // Tokens are separated by comma, semicolon or space, so "0, -600;600" yields {0, -600, 600}.
      // A missing tag passes null to the tokenizer, which throws.
      double[] offsX = new double[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens())
      {
        offsX[i++] = Double.parseDouble(st.nextToken());
      }

      // parse the Y offsets in arcsec
      st = new StringTokenizer(
              (String) props.get(TAG_OFFSETS_Y), ",; ");
      double[] offsY = new double[st.countTokens()];
      i = 0;
      while (st.hasMoreTokens())
      {
        offsY[i++] = Double.parseDouble(st.nextToken());
      }

      // _initialize throws if the X and Y counts differ, and a missing scalar tag makes
      // parseDouble throw. Either way the error reaches the handler below.
      _initialize
              (
                      offsX, offsY,
                      Double.parseDouble((String) props.get(
                              TAG_NEXT_PATTERN_X)), // arcsec
                      Double.parseDouble((String) props.get(
                              TAG_NEXT_PATTERN_Y)), // arcsec
                      Double.parseDouble((String) props.get(
                              TAG_DETECTOR_GROUP_WIDTH)), // arcsec
                      Double.parseDouble((String) props.get(
                              TAG_DETECTOR_GROUP_HEIGHT)) // arcsec
              );

    }
    catch (Exception e)
    {
      // Every failure is rethrown as a plain Exception. The original's message and class appear
      // only in the text, so the method returns true or throws and never returns false.
      e.printStackTrace();
      throw new Exception("Cannot create pointings: " + e.getMessage() +
                          "\n" + " (" + e.getClass() + ")\n" +
                          "Make sure the file specified by the system " +
                          "property " + "PRIMITIVE_PATTERN" +
                          "\nexists and contains the following tags:" +
                          "\n  " + TAG_OFFSETS_X +
                          "\n  " + TAG_OFFSETS_Y +
                          "\n  " + TAG_NEXT_PATTERN_X +
                          "\n  " + TAG_NEXT_PATTERN_Y +
                          "\n  " + TAG_DETECTOR_GROUP_WIDTH +
                          "\n  " + TAG_DETECTOR_GROUP_HEIGHT +
                          "\n\nThe problem could be caused by something " +
                          "else though.");
    }

    return true;

  }

  /**
   * @param patternName should be one of the strings returned by {@link
   *                    #getPatternNames}
   */
  public void resetPattern(String patternName)
  {
    // only the initial tile pattern is implemented here
  }


  public double[] getOffsetsX()
  {
    return _offsetsX;
  }

  public double[] getOffsetsY()
  {
    return _offsetsY;
  }

  public double getMinOffsetsX()
  {
    return _offsetsX[_minXindex];
  }

  public double getMaxOffsetsX()
  {
    return _offsetsX[_maxXindex];
  }

  public double getMinOffsetsY()
  {
    return _offsetsY[_minYindex];
  }

  public double getMaxOffsetsY()
  {
    return _offsetsY[_maxYindex];
  }

  /**
   * _offsetsX is in arcsec, _minDeltaRAs is in arcsec.
   */
  public double[] getMinDeltaRAs(double dec)
  {
    double tmpdec, tmpDec;

    tmpdec = dec;
    // add detector group height for better field coverage
    tmpdec += (_offsetsY[_maxYindex] + _detectorGroupHeight / 2.) / 3600.;
    tmpDec = tmpdec;

    tmpdec = dec;
    // add detector group height for better field coverage
    tmpdec -= (_offsetsY[_minYindex] - _detectorGroupHeight / 2.) / 3600.;

    // take the smaller of the two declinations
    tmpDec = Math.min(tmpdec, tmpDec);

    for (int i = 0; i < _offsetsX.length; i++)
    {
      // Converts each X offset, in degrees, to an RA difference at that declination, then scales
      // the result back to arcsec.
      double d1 = RaDecUtil.geodesicDistanceToDeltaRa(_offsetsX[i] / 3600.,
                                                      tmpDec);

      _minDeltaRAs[i] = d1 * 3600.0;
    }

    return _minDeltaRAs;
  }

  public double getNextPrimitiveX()
  {
    return _nextPrimitiveX;
  }

  public double getNextPrimitiveY()
  {
    return _nextPrimitiveY;
  }

  /**
   * _nextPrimitiveX is in arcsec.
   */
  public double getNextPrimitiveMinDeltaRa(double dec)
  {
    // include detector group height to be on the safe side
    double tmpdec, tmpDec;

    // Takes its Y extent from the first and last elements of _offsetsY rather than from the
    // extreme indices.
    tmpdec = dec;
    // add detector group height for better field coverage
    tmpdec += (_offsetsY[_offsetsY.length - 1] + _detectorGroupHeight / 2.) /
              3600.;
    tmpDec = tmpdec;

    tmpdec = dec;
    // add detector group height for better field coverage
    tmpdec -= (_offsetsY[0] - _detectorGroupHeight / 2.) / 3600.;

    // the covered declination range spans the equator
    if (tmpdec <= 0 && tmpDec >= 0)
      return _nextPrimitiveX;

    // take the smaller of the two declinations
    double d1 = RaDecUtil.geodesicDistanceToDeltaRa(_nextPrimitiveX / 3600.,
            Math.min(tmpdec, tmpDec));

    return d1 * 3600.0;
  }

  public double getDetectorGroupWidth()
  {
    return _detectorGroupWidth;
  }

  public void setDetectorGroupWidth(double dgw)
  {
    _detectorGroupWidth = dgw;
  }

  public double getDetectorGroupHeight()
  {
    return _detectorGroupHeight;
  }

  public void setDetectorGroupHeight(double dgh)
  {
    _detectorGroupHeight = dgh;
  }

    public Rectangle2D.Double getBounds2DAt(double cenRA, double cenDec)
    {
	// bounding rectangle: cenRA, cenDec are in center
	// all values are in deg
	double x, y, xmin, ymin, width, height;

	// Left edge of one detector group centred on cenRA, with half the group width turned into an
	// RA difference at cenDec.
	xmin = cenRA - RaDecUtil.geodesicDistanceToDeltaRa(0.5 *
	  (_detectorGroupWidth / 3600.), cenDec);
	ymin = cenDec - (0.5 * (_detectorGroupHeight / 3600.));

	_offsetXmin = _offsetsX[_minXindex];
	_offsetXmax = _offsetsX[_maxXindex];

	// _initialize ensures min <= max, so the else branch runs only when all X offsets are equal. A
	// negative common value mirrors the max, a positive one mirrors the min, and zero leaves both
	// at 0. Example: all offsets -300 give a range of -300..300.
	if (_offsetsX[_minXindex] < _offsetsX[_maxXindex]) {
	    // all under 0 or under 0 and over 0
	} else {
	    if (_offsetsX[_minXindex] < 0.)// all under 0
		_offsetXmax = (-1.)*_offsetsX[_minXindex];
	    else if (_offsetsX[_minXindex] > 0.)// all over 0
		_offsetXmin = (-1.)*_offsetsX[_maxXindex];
	}

        // Shifts the single-group edges by the leftmost X offset and the lowest Y offset.
        x = xmin + RaDecUtil.geodesicDistanceToDeltaRa(_offsetXmin / 3600., cenDec);
        y = ymin + (_offsetsY[_minYindex]) / 3600.;

	// the rectangle thus defined
	// the offsets may come in either order, so use abs:
	width = RaDecUtil.geodesicDistanceToDeltaRa(_detectorGroupWidth / 3600.,
						    cenDec) +
	   RaDecUtil.geodesicDistanceToDeltaRa(Math.abs(_offsetXmax -
						    _offsetXmin)/ 3600., cenDec);
	// Group height plus the Y spread, in degrees. Example: height 1200 arcsec with Y offsets
	// -600..600 gives 1200/3600 + 1200/3600 = 0.667.
	height = _detectorGroupHeight / 3600. +
	    Math.abs(_offsetsY[_maxYindex] - _offsetsY[_minYindex]) / 3600.;

	return new Rectangle2D.Double(x, y, width, height);
    }



  /**
   * _offsetsX is in arcsec, _offsetsY is in arcsec, minDeltaRa is in arcsec.
   */
  public SurveyPointing[] getPointingsAt(double ra, double dec)
  {
    // Builds one pointing per offset. X comes from the RA-scaled deltas, Y adds the raw offset in
    // degrees, and info holds the index as a string.
    SurveyPointing[] p = new SurveyPointing[_offsetsX.length];

    double[] minDeltaRa = getMinDeltaRAs(dec);

    for (int i = 0; i < _offsetsX.length; i++)
    {
      p[i] = new SurveyPointing();
      p[i].x = ra + minDeltaRa[i] / 3600.;
      p[i].y = dec + _offsetsY[i] / 3600.;
      p[i].info = "" + i;
    }

    return p;
  }


  /**
   * The number of pointings this pattern requires to cover an area
   */
  public int getNumPointings()
  {
    // Before initialization this reports 1, not 0.
    return _offsetsX != null ? _offsetsX.length : 1;
  }


  public double getRotationAngle()
  {
    return 0;
  }


  /**
   * Each call returns a new Vector with a single name.
   */
  public Vector getPatternNames()
  {
    Vector names = new Vector();
    names.add("Default Tile");

    return names;
  }

  public String getCurrentPatternName()
  {
    return "";
  }

  public String getPatternDescription(String patternName)
  {
    return patternName;
  }

  public void setIPversion(String version)
  {
    // only implemented for VISTA
  }

  public String getIPversion()
  {
    return "";
    // only implemented for VISTA
  }

  /**
   * Every overlap accessor here throws NoSuchMethodException unconditionally.
   */
  public double setTileXOverlap(double tileXOverlap)
          throws NoSuchMethodException
  {
    throw new NoSuchMethodException("This method is only implemented by " +
                                    "the VISTA plugin for this class");
  }

  public double getTileXOverlap()
          throws NoSuchMethodException
  {
    throw new NoSuchMethodException("This method is only implemented by " +
                                    "the VISTA plugin for this class");
  }

  public double setTileYOverlap(double tileYOverlap)
          throws NoSuchMethodException
  {
    throw new NoSuchMethodException("This method is only implemented by " +
                                    "the VISTA plugin for this class");
  }

  public double getTileYOverlap()
          throws NoSuchMethodException
  {
    throw new NoSuchMethodException("This method is only implemented by " +
                                    "the VISTA plugin for this class");
  }


  /**
   * Gives a rectangular shape of the tile in arcsec.
   */
  public Rectangle2D.Double getArcsecRectangle()
  {
    double w = getDetectorGroupWidth();
    double h = getDetectorGroupHeight();

    // Sized to one detector group at the origin, leaving out the spread of the offsets.
    Rectangle2D.Double r = new Rectangle2D.Double(0, 0, w, h);

    return r;
  }
}
