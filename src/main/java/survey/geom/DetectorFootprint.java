package survey.geom;

import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import survey.util.RaDecUtil;

/**
 * Methods to compute and update the corners and point containment for a
 * rotated version of the detector.
 */

public class DetectorFootprint
{

    private double _width      = 0.;

    private double _height     = 0.;

    private double _angleDeg = 0.;

    private double _baseAngleDeg = 0.;

    /**
     * Corner offsets from the detector center in degrees; recomputed only by reset, so setWidth
     * and setHeight take effect after the next reset.
     */
    private Point2D.Double[] _rotatedCorners =
    	new Point2D.Double[4];

    /**
     * Scratch buffer overwritten by every containsRaDec and polygon call.
     */
    private Point2D.Double[] corners =
    	new Point2D.Double[_rotatedCorners.length];

    private Polygon polygon = new Polygon();

    public DetectorFootprint(double width, double height, double baseAngleDeg)
    	throws Exception
    {
	_width = width;
	_height = height;
	_baseAngleDeg = baseAngleDeg;

	// Rotate detector placement by angle, leaving rotated corners in
	// _rotatedCorners

        reset(0.);

	// Initialize coordinates array for corners

	for (int k=0; k<corners.length; k++)
	{
	    corners[k] = new Point2D.Double();
	    // Four placeholder points so containsRaDec can write xpoints and ypoints in place.
	    polygon.addPoint(0, 0);
	}
    }

    public void reset (double angleOffsetDeg)
    	throws Exception
    {
	// Initial location of detector, parallel to axes and centered

        Point2D.Double[] positionAt0 = {
	    new Point2D.Double(_width/2., _height/2.),
	    new Point2D.Double(_width/2., -_height/2.),
	    new Point2D.Double(-_width/2., -_height/2  ),
	    new Point2D.Double(-_width/2., _height/2.)};

	// Rotate detector

	_angleDeg = _baseAngleDeg + angleOffsetDeg;

        // The angle is negated, so a positive angle turns the +y corner offsets toward +x.
        AffineTransform at = AffineTransform.getRotateInstance(
	    -(_angleDeg*(Math.PI/180.)));

	// Get rotated corners at pointing

        for (int i=0; i<positionAt0.length; i++)
        {
            _rotatedCorners[i] = new Point2D.Double();

            at.transform(positionAt0[i], _rotatedCorners[i]);
        }
    }

    public boolean containsRaDec(double centerRaDeg, double centerDecDeg,
	double raDeg, double decDeg)
	throws Exception
    {
	// Translate corners to pointing and fill values for polygon

	for (int k=0; k<_rotatedCorners.length; k++)
	{
	    // Each corner's x offset is converted to an RA difference at that corner's own
	    // declination.
	    corners[k].y =  centerDecDeg + _rotatedCorners[k].y;
	    corners[k].x =  RaDecUtil.geodesicDistanceToDeltaRa(
		_rotatedCorners[k].x,corners[k].y);
	    corners[k].x += centerRaDeg;

	    // Units of 1/100 arcsecond, truncated to int; 1 degree becomes 360000.
	    polygon.xpoints[k] = (int)(corners[k].x*3600.*100.);
	    polygon.ypoints[k] = (int)(corners[k].y*3600.*100.);
	}

	// Needed after writing xpoints and ypoints directly, because Polygon caches its bounds.
	polygon.invalidate();

	return polygon.contains(raDeg*3600.*100., decDeg*3600.*100.);
    }

    public Polygon getArcsec100Polygon(double centerRaDeg, double centerDecDeg)
    {
	// Translate corners to pointing and fill values for polygon

	final Polygon polyArcsec100 = new Polygon();

	for (int k=0; k<_rotatedCorners.length; k++)
	{
	    // Offsets are added to RA directly here, without declination correction.
	    corners[k].x =  centerRaDeg  + _rotatedCorners[k].x;
	    corners[k].y =  centerDecDeg + _rotatedCorners[k].y;

	    polyArcsec100.addPoint((int)(corners[k].x*3600.*100.),
	    	(int)(corners[k].y*3600.*100.));
	}

	return polyArcsec100;
    }

    public Polygon getArcsecPolygon(double centerRaDeg, double centerDecDeg)
    	throws Exception
    {
	// Translate corners to pointing and fill values for polygon

	final Polygon polyArcsec = new Polygon();

	for (int k=0; k<_rotatedCorners.length; k++)
	{
	    corners[k].x =  centerRaDeg  + _rotatedCorners[k].x;
	    corners[k].y =  centerDecDeg + _rotatedCorners[k].y;

	    // Whole arcseconds, truncated toward zero.
	    polyArcsec.addPoint((int)(3600*corners[k].x),
	    	(int)(3600*corners[k].y));
	}

	return polyArcsec;
    }

    public double getWidth()
    {
    	return _width;
    }

    public void setWidth(double width)
    {
    	_width = width;
    }

    public double getHeight()
    {
    	return _height;
    }

    public void setHeight(double height)
    {
    	_height = height;
    }

    public double getAngle()
    {
    	return _angleDeg;
    }
}
