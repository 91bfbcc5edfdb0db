package survey.area;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import survey.sphere.SphereUtil;
import survey.util.RaDecUtil;

/**
 * Describes a polygonal survey area. The polygon can be defined in an
 * arbitrary coordinate system. The class can produce a polygon in
 * arbitrary other coordinate system. For additional explanations und
 * usage see the description of the SurveyArea.java interface.
 */
public class SurveyPolygon implements SurveyArea {
    /**
     * List of <tt>java.awt.geom.Point2D.Double</tt>s with the
     * survey polygon's vertices in degrees.
     */
    private Vector _points = null;

    /**
     * Center of the polygon's bounding box in degrees.
     */
    private Point2D.Double _center;

    /**
     * Coordinate system.
     */
    private int _coordSys;

    /**
     * Whether the bounding coordinates have been specified explicitly (true) or
     * by a center + angle + width + height (false).
     */
    private boolean _coordRange = true;

    /**
     * Orientation angle.
     */
    private double _angle = 0.0;

    /**
     * This <tt>Vector</tt> stores the shape of this object in arcsec,
     * indexed by coordinate system.
     */
    private Vector _arcsecPolygonCache = new Vector();

    /**
     * This <tt>Vector</tt> stores the shape of this object (<b>not</b>
     * rotated) in arcsec, indexed by coordinate system.
     */
    private Vector _arcsecPolygonUnrotatedCache = new Vector();

    /**
     * Number identifying this survey area, -1 if none was given.
     */
    private int _surveyAreaNumber = -1;

    /**
     * Constructs a survey polygon for a rectangular area.
     *
     * @param bounds   Dimensions ((x,y) == center, (width, height) == size.
     * @param coordSys The given coordinates have this coordinate system.
     * @param angle    The given rectangle is rotated alround the center by
     *                 this angle in degrees.
     * @param step     Interplation step in degrees.
     */
    public SurveyPolygon(Rectangle2D.Double bounds,
                         int coordSys,
                         double angle,
                         double step) {
        // In this form bounds.x and bounds.y are the center, not a corner, and width and height
        // are full sizes that are halved to get the corners.
        _center = new Point2D.Double(bounds.x,
                bounds.y);
        _coordSys = coordSys;
        _angle = angle;
        // Must be set before initArcsecPolygon, which reads it to decide whether the corners
        // become offsets from _center.
        _coordRange = false;

        initArcsecPolygon(new Point2D.Double(bounds.x - bounds.width / 2.0,
                        bounds.y - bounds.height / 2.0),
                new Point2D.Double(bounds.x + bounds.width / 2.0,
                        bounds.y + bounds.height / 2.0),
                coordSys,
                step);
    }

    /**
     * Constructs a survey polygon for a rectangular area.
     *
     * @param bounds           Dimensions ((x,y) == center, (width, height) == size.
     * @param coordSys         The given coordinates have this coordinate system.
     * @param angle            The given rectangle is rotated alround the center by
     *                         this angle in degrees.
     * @param step             Interplation step in degrees.
     * @param surveyAreaNumber Number identifying this survey area.
     */
    public SurveyPolygon(Rectangle2D.Double bounds,
                         int coordSys,
                         double angle,
                         double step,
                         int surveyAreaNumber) {
        this(bounds, coordSys, angle, step);
        _surveyAreaNumber = surveyAreaNumber;
    }

    /**
     * Constructs a survey polygon for a rectangular area.
     *
     * @param topLeft     Upper left corner of the rectangle.
     * @param bottomRight Lower right corner of the rectangle.
     * @param coordSys    The given coordinates have this coordinate system.
     * @param angle            The given rectangle is rotated alround the center by
     *                         this angle in degrees.
     * @param step             Interplation step in degrees.
     */
    public SurveyPolygon(Point2D.Double topLeft,
                         Point2D.Double bottomRight,
                         int coordSys,
                         double angle,
                         double step) {
        // Copy so the caller's point is not changed by the wrap-around shift below.
        Point2D.Double topLeftClone = new Point2D.Double(topLeft.x,
                topLeft.y);
        // The x range wraps through 0. Corners at x 350 and 10 become -10 and 10, which gives a 20
        // degree wide area centered on 0 instead of a 340 degree one.
        if (topLeftClone.x > bottomRight.x)
            topLeftClone.x -= 360;

        _center = new Point2D.Double((topLeftClone.x + bottomRight.x) / 2.0,
                (topLeftClone.y + bottomRight.y) / 2.0);
        _coordSys = coordSys;
        _angle = angle;
        _coordRange = true;
        // _center and _coordRange must already be set, since initArcsecPolygon reads both.
        initArcsecPolygon(topLeftClone,
                bottomRight,
                coordSys,
                step);
    }

    /**
     * Constructs a survey polygon for a rectangular area.
     *
     * @param topLeft          Upper left corner of the rectangle.
     * @param bottomRight      Lower right corner of the rectangle.
     * @param coordSys         The given coordinates have this coordinate system.
     * @param angle            The given rectangle is rotated alround the center by
     *                         this angle in degrees.
     * @param step             Interplation step in degrees.
     * @param surveyAreaNumber Number identifying this survey area.
     */
    public SurveyPolygon(Point2D.Double topLeft,
                         Point2D.Double bottomRight,
                         int coordSys,
                         double angle,
                         double step,
                         int surveyAreaNumber) {
        this(topLeft, bottomRight, coordSys, angle, step);
        _surveyAreaNumber = surveyAreaNumber;
    }

    /**
     * Initializes the polygon objects in <tt>_arcsecPolygonCache</tt>
     * <tt>_arcsecPolygonUnrotatedCache</tt>.
     *
     * @param minCoordinate Lower left corner of the rectangle.
     * @param maxCoordinate Upper right corner of the rectangle.
     * @param coordSys      The given coordinates (minCoordinate, maxCoordinate) have this
     *                      coordinate system.
     * @param step          Interplation step in degrees.
     */
    private void initArcsecPolygon(Point2D.Double minCoordinate,
                                   Point2D.Double maxCoordinate,
                                   int coordSys,
                                   double step) {
        // Work on copies, because for center-based areas they are shifted in place below.
        Point2D.Double topLeftClone = new Point2D.Double(minCoordinate.x,
                minCoordinate.y);
        Point2D.Double bottomRightClone = new Point2D.Double(maxCoordinate.x,
                maxCoordinate.y);
        // The range check applies only to FK5 with explicit corners; center-based
        // corners are not checked.
        if (coordSys == RaDecUtil.FK5 &&
                (Math.abs(topLeftClone.y) > 90 ||
                Math.abs(bottomRightClone.y) > 90) &&
                _coordRange) {
            throw new IllegalArgumentException("Declination outside allowed range" +
                    " -90..90 in " +
                    topLeftClone + ", " +
                    bottomRightClone);
        }
        // Same wrap-around as in the corner constructor, for callers that pass unwrapped corners.
        if (topLeftClone.x > bottomRightClone.x)
            topLeftClone.x -= 360;

        Vector points = new Vector();
        double stepRa = step;
        // Center-based areas build the outline as offsets from _center and step along x by the
        // plain step.
        if (! _coordRange) {
            topLeftClone.x -= _center.x;
            topLeftClone.y -= _center.y;
            bottomRightClone.x -= _center.x;
            bottomRightClone.y -= _center.y;
        }
        else {
            // With explicit corners, the x step for the lower edge is derived from step at that
            // edge's y.
            stepRa = RaDecUtil.geodesicDistanceToDeltaRa(step,
                    topLeftClone.y);
        }
        // The outline is traced as one closed loop: lower edge left to right, right edge upward,
        // upper edge right to left, left edge downward. Step must be positive or a loop never
        // ends. An endpoint is added only when the accumulated steps reach it, so a corner may be
        // missing or repeated.
        for (double
             x = topLeftClone.x;
             x <= bottomRightClone.x;
             x += stepRa) {
            points.add(new Point2D.Double(x, topLeftClone.y));
        }
        for (double y = topLeftClone.y;
             y <= bottomRightClone.y;
             y += step) {
            points.add(new Point2D.Double(bottomRightClone.x, y));
        }
        // The upper edge gets its own x step, computed at its own y.
        stepRa = RaDecUtil.geodesicDistanceToDeltaRa(step,
                bottomRightClone.y);
        for (double
             x = bottomRightClone.x;
             x >= topLeftClone.x;
             x -= stepRa) {
            points.add(new Point2D.Double(x, bottomRightClone.y));
        }
        for (double y = bottomRightClone.y;
             y >= topLeftClone.y;
             y -= step) {
            points.add(new Point2D.Double(topLeftClone.x, y));
        }

        // _points is rotated in place below, so after construction it holds the rotated outline
        // that later conversions start from.
        _points = points;

        // Degrees become whole arcsec, truncated toward zero: 10.5 degrees becomes 37800 and
        // -0.0001 becomes 0.
        int[] intX = new int[_points.size()];
        int[] intY = new int[_points.size()];
        for (int i = 0; i < _points.size(); i++) {
            intX[i] = (int) (((Point2D.Double) _points.get(i)).x * 3600.0);
            intY[i] = (int) (((Point2D.Double) _points.get(i)).y * 3600.0);
        }
        Polygon ret = new Polygon(intX, intY, intX.length);
        // Grow both caches so index _coordSys exists. New slots are null and are filled lazily by
        // getArcsecShape.
        if (_arcsecPolygonCache.size() < _coordSys + 1)
            _arcsecPolygonCache.setSize(_coordSys + 1);
        if (_arcsecPolygonUnrotatedCache.size() < _coordSys + 1)
            _arcsecPolygonUnrotatedCache.setSize(_coordSys + 1);
        // Stored before rotation, so getArcsecShape(coordSys, false) returns the axis-aligned
        // outline in the defining system.
        _arcsecPolygonUnrotatedCache.set(_coordSys, ret);


        // Center-based areas always pass through rotate(), even at angle 0, because their points
        // are still offsets from _center.
        if (_angle != 0 || ! _coordRange) {
            rotate(_points,
                    _center.x,
                    _center.y,
                    ! _coordRange,
                    _angle);

            // intX and intY are reused, because rotation keeps the number of points.
            for (int i = 0; i < _points.size(); i++) {
                intX[i] = (int) (((Point2D.Double) _points.get(i)).x * 3600.0);
                intY[i] = (int) (((Point2D.Double) _points.get(i)).y * 3600.0);
            }
            SphereUtil.makeContiguous(intX);
            ret = new Polygon(intX,
                    intY,
                    intX.length);
        }
        // This slot holds the rotated polygon, or the same object as the unrotated slot when no
        // rotation was applied.
        _arcsecPolygonCache.set(_coordSys, ret);
    }

    // Implementation of interface methods.

    /**
     * Tests if the specified coordinates are inside this area.
     *
     * @param coords    Telescope coordinates
     * @param coordSys The given telescope coordinates have this coordinate
     *                  system.
     */
    public boolean contains(Point2D.Double coords,
                            int coordSys) {
        // The point is scaled to arcsec to match the cached polygon, and java.awt.Polygon
        // insideness rules decide points on the boundary. The first call for a coordSys fills its
        // cache slot.
        return getArcsecShape(coordSys).contains(coords.x * 3600.0,
                coords.y * 3600.0);
    }

    /**
     * Returns the bounding box (in <tt>coordSys</tt>).
     *
     * @param coordSys The coordinate system for the resulting bounding box.
     */
    public Rectangle2D getBounds2D(int coordSys) {
        return getBounds2D(coordSys, true);
    }

    /**
     * Returns the bounding box (in <tt>coordSys</tt>).
     *
     * @param coordSys The coordinate system for the resulting bounding box.
     * @param rotated  If true, the angle returned by <tt>getAngle()</tt>
     *                 determines the rotation of the constructed polygon. If false,
     *                 the polygon is aligned to parallel to the coordinates
     */
    public Rectangle2D getBounds2D(int coordSys,
                                   boolean rotated) {
        Rectangle2D.Double ret = new Rectangle2D.Double();
        // These are the bounds of the integer arcsec polygon, so the result is exact only to one
        // arcsec (1/3600 degree).
        ret.setRect(getArcsecShape(coordSys,
                rotated).getBounds2D());
        ret.x /= 3600.0;
        ret.y /= 3600.0;
        ret.width /= 3600.0;
        ret.height /= 3600.0;
        return ret;
    }

    /**
     * Returns an object describing the entire shape.
     *
     * @param coordSys The coordinate system of the returned shape.
     */
    public Polygon getArcsecShape(int coordSys) {
        return getArcsecShape(coordSys, true);
    }

    /**
     * Returns an object describing the entire shape.
     *
     * @param coordSys The coordinate system of the returned shape.
     * @param rotated  If true, the angle returned by <tt>getAngle()</tt>
     *                 determines the rotation of the constructed polygon. If false,
     *                 the polygon is aligned to parallel to the coordinates
     */
    public Polygon getArcsecShape(int coordSys,
                                  boolean rotated) {
        Polygon ret = null;
        // A slot is computed once per coordinate system and then reused.
        Vector arcsecPolygonCache = _arcsecPolygonCache;
        if (! rotated)
            arcsecPolygonCache = _arcsecPolygonUnrotatedCache;
        if (arcsecPolygonCache.size() > coordSys)
            ret = (Polygon) arcsecPolygonCache.get(coordSys);
        if (ret == null) {
            // One scratch point is reused for conversion, so the entries in _points stay
            // unchanged.
            Point2D.Double point = new Point2D.Double();
            int[] intX = new int[_points.size()];
            int[] intY = new int[_points.size()];
            for (int i = 0; i < intX.length; i++) {
                point.x = ((Point2D.Double) _points.get(i)).x;
                point.y = ((Point2D.Double) _points.get(i)).y;
                // _points hold the rotated outline: turning it back gives the unrotated one.
                if (! rotated && _angle != 0)
                    RaDecUtil.rotate(point, _center.x, _center.y, false, -_angle);
                // Conversion happens only for a system other than the defining one, whose slots
                // are filled at construction.
                if (_coordSys != coordSys)
                    RaDecUtil.convert(point,
                            _coordSys,
                            coordSys);
                intX[i] = (int) (point.x * 3600.0);
                intY[i] = (int) (point.y * 3600.0);
            }
            SphereUtil.makeContiguous(intX);
            ret = new Polygon(intX,
                    intY,
                    intX.length);
            if (arcsecPolygonCache.size() < coordSys + 1)
                arcsecPolygonCache.setSize(coordSys + 1);
            arcsecPolygonCache.set(coordSys, ret);
        }
        return ret;
    }

    /**
     * Returns the center.
     */
    public Point2D.Double getCenter() {
        // Returns the field itself; changing it does not update the cached polygons.
        return _center;
    }

    /**
     * Returns the coordinate system.
     */
    public int getCoordSys() {
        return _coordSys;
    }

    /**
     * Returns the angle of rotation.
     */
    public double getAngle() {
        return _angle;
    }

    /**
     * Returns the number identifying this survey area.
     */
    public int getSurveyAreaNumber() {
        return _surveyAreaNumber;
    }

    /**
     * Tells whether the area was defined by explicit corner coordinates.
     */
    public boolean isCoordRange() {
        return _coordRange;
    }

    // Utilities.

    /**
     * Calls <tt>RaDecUtil.rotate()</tt> for every <tt>Point</tt> object in
     * <tt>points</tt>.
     */
    public static void rotate(Vector points,
                              double origX,
                              double origY,
                              boolean isDelta,
                              double angle) {
        for (int i = 0; i < points.size(); i++) {
            RaDecUtil.rotate((Point2D.Double) points.get(i),
                    origX,
                    origY,
                    isDelta,
                    angle);
        }
    }

    /**
     * Width of the unrotated outline in the defining system, in degrees.
     */
    public double getWidth() {
        return this.getBounds2D(this.getCoordSys(), false).getWidth();
    }

    public double getHeight() {
        return this.getBounds2D(this.getCoordSys(), false).getHeight();
    }
}
