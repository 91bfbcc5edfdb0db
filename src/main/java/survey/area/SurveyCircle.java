package survey.area;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import jsky.coords.WorldCoords;

import survey.sphere.SphereUtil;
import survey.util.RaDecUtil;

/**
 * Circle with a radius in degrees around an RA/Dec center. Outline polygons of 360 points in
 * integer arcsec are cached per coordSys number.
 */
public class SurveyCircle
        implements SurveyArea
{

  /**
   * Center coordinates: x=Ra, y=Dec.
   */
  Point2D.Double _center = null;
  double _radius = 0;

  private Vector _points = null;


  private int _coordSys;

  /**
   * A cache of Java polygon objects, used in getArcsecShape as a key on the
   * coordinate system number.
   */
  private Vector _arcsecPolygonCache = new Vector();

  private int _surveyAreaNumber = -1;


  public SurveyCircle(Point2D.Double center, double radius, int coordSys)
  {
    // Declination is range-checked only for FK5.
    if (coordSys == RaDecUtil.FK5 &&
        Math.abs(center.y) > 90.0)
      throw new IllegalArgumentException("Declination outside allowed range " +
                                         "-90..90 in " + center);

    _center = new Point2D.Double(center.x, center.y);
    // A circle crossing 360 is shifted down by one turn, e.g. x = 359.5 with radius 1 becomes
    // -0.5.
    if ((_center.x + radius) > 360.0)
      _center.x -= 360.0;
    _radius = radius;

    _coordSys = coordSys;

    //Compute many points around the circle
    //and build a Java Polygon with them in 
    //the system coordSys  

    final int NUM_POINTS = 360;

    Vector points = new Vector();

    double[] x = new double[NUM_POINTS];
    double[] y = new double[NUM_POINTS];

    double R = radius; //Angular radius in deg
    double bearing = 0.0; //bearing in rad

    // Spherical destination-point formula: each point lies R deg from the center, with the bearing
    // growing by 1 deg per step.
    for (int i = 0; i < NUM_POINTS; i++)
    { //for every point

      y[i] = 180. / Math.PI * Math.asin(Math.sin(_center.y * Math.PI / 180.0) * Math.cos(R * Math.PI / 180.0) +
                                        Math.cos(_center.y * Math.PI / 180.0) * Math.sin(R * Math.PI / 180.0) * Math.cos(bearing));

      x[i] = _center.x + 180. / Math.PI * Math.atan2(Math.cos(_center.y * Math.PI / 180.0) * Math.sin(R * Math.PI / 180.0) * Math.sin(bearing),
                                                     Math.cos(R * Math.PI / 180.0) - Math.sin(_center.y * Math.PI / 180.0) *
                                                     Math.sin(y[i] * Math.PI / 180.0));

      //Correction if the _center is at the pole
      if (_center.y == 90.0)
      {
        y[i] = _center.y - R;
        x[i] = bearing * 180.0 / Math.PI; // it goes againts the clockwise!!!

      }
      if (_center.y == -90.0)
      {
        y[i] = _center.y + R;
        x[i] = bearing * 180.0 / Math.PI; // it goes againts the clockwise!!!
      }

      bearing += (2.0 * Math.PI / NUM_POINTS);
    }


    //Convert the points to integer arcsec
    int[] xai = new int[NUM_POINTS];
    int[] yai = new int[NUM_POINTS];
    for (int i = 0; i < x.length; i++)
    {
      // The cast truncates toward zero, so sub-arcsec parts are dropped, e.g. 10.00042 deg * 3600
      // = 36001.5 gives 36001.
      xai[i] = (int) (x[i] * 3600);
      yai[i] = (int) (y[i] * 3600);

      points.add(new Point2D.Double(x[i], y[i]));
    }

    SphereUtil.makeContiguous(xai);

    Polygon shape = new Polygon(xai, yai, xai.length);

    // The cache is indexed by coordSys number. setSize pads with nulls, which getArcsecShape later
    // fills lazily.
    if (_arcsecPolygonCache.size() < coordSys + 1)
      _arcsecPolygonCache.setSize(coordSys + 1);
    _arcsecPolygonCache.set(coordSys, shape);

    _points = points;

  }


  public SurveyCircle(Point2D.Double center, double radius, int coordSys,
                      int surveyAreaNumber)
  {
    this(center, radius, coordSys);
    _surveyAreaNumber = surveyAreaNumber;
  }


  public boolean contains(Point2D.Double ra_dec, int coordSys)
  {
    Point2D.Double thisPoint = new Point2D.Double(ra_dec.x, ra_dec.y);
    RaDecUtil.convert(thisPoint, coordSys, _coordSys);

    // Great-circle distance in degrees from the center to the point in the circle's system, so
    // an RA on the other side of 0 and a high declination are measured as on the sky.
    double d = WorldCoords.dispos(_center.x, _center.y, thisPoint.x, thisPoint.y)[0] / 60.0;

    return d <= _radius;
  }


  public Rectangle2D getBounds2D(int coordSys)
  {
    return getBounds2D(coordSys, true);
  }

  /**
   * coordRange is not used here. The width is the RA span of the diameter at the converted
   * center's declination.
   */
  public Rectangle2D getBounds2D(int coordSys, boolean coordRange)
  {
    // convert center
    Point2D.Double cent = new Point2D.Double(_center.x, _center.y);
    RaDecUtil.convert(cent, _coordSys, coordSys);

    Rectangle2D bounds = new Rectangle2D.Double(cent.x -
            RaDecUtil.geodesicDistanceToDeltaRa(_radius, cent.y),
                                                cent.y - _radius,
                                                RaDecUtil.geodesicDistanceToDeltaRa(2 * _radius,
            cent.y), 2 * _radius);

    return bounds;
  }


  public Polygon getArcsecShape(int coordSys)
  {
    return getArcsecShape(coordSys, true);
  }

  public Polygon getArcsecShape(int coordSys, boolean coordRange)
  {
    Polygon shape = null;
    if (_arcsecPolygonCache.size() > coordSys) // the cache may not yet hold this coordSys
      shape = (Polygon) _arcsecPolygonCache.get(coordSys);

    if (shape == null)
    {
      Point2D.Double predPoint = new Point2D.Double();

      int[] xpoint = new int[_points.size()];
      int[] ypoint = new int[_points.size()];

      for (int i = 0; i < xpoint.length; i++)
      {
        predPoint.x = ((Point2D.Double) _points.get(i)).x;
        predPoint.y = ((Point2D.Double) _points.get(i)).y;

        RaDecUtil.convert(predPoint, _coordSys, coordSys);

        xpoint[i] = (int) (predPoint.x * 3600);
        ypoint[i] = (int) (predPoint.y * 3600);
      }

      SphereUtil.makeContiguous(xpoint);

      shape = new Polygon(xpoint, ypoint, xpoint.length);

      if (_arcsecPolygonCache.size() < coordSys + 1)
        _arcsecPolygonCache.setSize(coordSys + 1);
      _arcsecPolygonCache.set(coordSys, shape);
    }

    return shape;
  }


  public Point2D.Double getCenter()
  {
    // Returns the internal point, so changes made by a caller move this circle.
    return _center;
  }


  public int getCoordSys()
  {
    return _coordSys;
  }


  public int getSurveyAreaNumber()
  {
    return _surveyAreaNumber;
  }

  public double getAngle()
  {
    return 0;
  }

  public boolean isCoordRange()
  {
    return true;
  }

  public double getRadius()
  {
    return _radius;
  }

}
