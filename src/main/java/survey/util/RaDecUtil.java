package survey.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import jsky.coords.WorldCoords;
import jsky.coords.wcscon;

import survey.sphere.SphericalGeometry;
import survey.sphere.SphericalTransform;

/**
 * Static helpers for sky positions: RA/Dec to and from unit vectors, RA spans versus sky angles,
 * offsets, rotations, conversions between coordinate systems, and polar projections.
 */
public class RaDecUtil {

    /** Coordinate system constant */
    public static final int FK5 = 0;

    public static final int FK4 = 1;

    public static final int GAL = 3;

    public static final int SLOAN = 9;

    public static final int ECLIPTIC = 8;

    private static Vector _coordSysNames = new Vector();

    static {
        // Sized so each system code indexes its own slot; codes given no name below stay null, and
        // getCoordSysName returns null for them.
        _coordSysNames.setSize(SLOAN+1);
        _coordSysNames.set(FK5, "FK5 (J2000)");
        _coordSysNames.set(FK4, "FK4 (B1950)");
        _coordSysNames.set(GAL, "Galactic");
        _coordSysNames.set(ECLIPTIC, "Ecliptic");
    }

    /**
     * return a unit Vector3d corresponding to a given position in RA and Dec.  All
     * arguments are in radians.
     **/
    static public Vector3d raDecToVector(double ra, double dec) {
        Matrix3d m = new Matrix3d(); m.setIdentity();
        // rotate north pole around y axis by ra
        m.rotY(ra);
        Vector3d v = new Vector3d(1.0,0.0,0.0);
        Vector3d n = new Vector3d(0.0,0.0,1.0);
        m.transform(v);
        m.transform(n);

        // rotate n about v by dec
        Matrix3d mr = new Matrix3d();
        mr.set( new AxisAngle4d(v.x, v.y, v.z, -dec) );
        Matrix3d me = new Matrix3d();
        me.set( new AxisAngle4d(1.0,0.0,0.0, dec) );
        mr.transform(n);
        return n;
    }

    /**
     * given a normalized Vector3d representation of a position, return its RA and Dec (in radians)
     **/
    static public Point2D.Double vectorToRaDec(Vector3d n) {
        // normalize the position
        Vector3d p = new Vector3d(n.x, n.y, n.z);
        // Works on a copy, so the caller's vector is left unchanged.
        p.normalize();

        // get the declination by taking the angle between p and the xz plane
        Vector3d pxz = new Vector3d(p.x, 0.0, p.z);
        // The y axis is the pole here, so Dec is the tilt of p out of the x-z plane; (0,1,1) gives
        // Dec 45 degrees and RA 0.
        double dec = pxz.angle(p);
        if (p.y < 0.0)
            dec = -dec;

        // get RA by getting the angle between the z axis and pxz in the x-z plane
        double ra = pxz.angle(new Vector3d(0.0,0.0,1.0));
        if (pxz.x < 0.0)
            ra = 2 * Math.PI - ra;

        return new Point2D.Double(ra, dec);
    }

    /**
     * find the change in Ra for a given angle on the sky offset from a given Dec
     **/
    static public double geodesicDistanceToDeltaRa(double delta, double dec) {
        return deg( geodesicDistanceToDeltaRaRadians(rad(delta), rad(dec)) );
    }

    /**
     * find the change in Ra for a given angle on the sky offset from a given Dec
     * All arguments are in radians
     **/
    static public double geodesicDistanceToDeltaRaRadians(double delta, double dec) {
        // t is the z axis turned by half the arc, so t.x is sin(delta/2).
        Matrix3d m = new Matrix3d(); m.setIdentity();
        m.rotY(0.5*delta);
        Vector3d t = new Vector3d(0.0, 0.0, 1.0);
        m.transform(t);
        // Dividing by cos(dec) scales the half chord from a great circle to the small circle at
        // this Dec. Example: delta 1 degree at Dec 60 gives about 2 degrees of RA. When
        // sin(delta/2) exceeds cos(dec), as near the poles, asin gets an argument above 1 and
        // returns NaN.
        return 2*Math.asin(t.x/Math.cos(dec));
    }

    /**
     * find the angle on the sky for a given change in Ra at a given Dec
     **/
    static public double deltaRaToGeodesicDistance(double delta, double dec) {
        return deg( deltaRaToGeodesicDistanceRadians(rad(delta), rad(dec)) );
    }

    /**
     * find the angle on the sky for a given change in Ra at a given Dec
     * All arguments are in radians
     **/
    static public double deltaRaToGeodesicDistanceRadians(double delta, double dec) {
        // Builds two points on the same Dec, delta apart in RA, rotating both by dec the same way,
        // and returns the great-circle angle between them. Example: delta 2 degrees at Dec 60
        // gives about 1 degree, the inverse of geodesicDistanceToDeltaRaRadians.
        Matrix3d m = new Matrix3d(); m.setIdentity();
        m.rotY(delta);
        Vector3d v = new Vector3d(1.0, 0.0, 0.0);
        Vector3d n1 = new Vector3d(0.0, 0.0, 1.0);
        Vector3d n2 = new Vector3d(0.0, 0.0, 1.0);
        m.transform(v);
        m.transform(n1);

        Matrix3d mr = new Matrix3d();
        mr.set( new AxisAngle4d(v.x, v.y, v.z, dec) );
        Matrix3d me = new Matrix3d();
        me.set( new AxisAngle4d(1.0,0.0,0.0, dec) );
        mr.transform(n1);
        me.transform(n2);
        return n1.angle(n2);
    }

    /**
     * return the four coordinates defining a rectangle which is specified
     * in offset coordinates.  The coordinates are returned with the first
     * point being located on the bottom left and the subsequent vertices
     * following counter-clockwise.
     * @param rect  gives the center of the rectangle in x and y and its
     *    width (angle on the sky) and height, all in degrees.
     **/
    static public Point2D.Double[] geodesicRectangleToCoords(Rectangle2D.Double rect) {
        Point2D.Double[] verts = new Point2D.Double[4];

        // The RA span of a fixed sky width grows with |Dec|, so the top and bottom edges get
        // separate spans and the result is a trapezoid in RA/Dec.
        double topw = geodesicDistanceToDeltaRa(rect.width, rect.y+rect.height/2);
        double botw = geodesicDistanceToDeltaRa(rect.width, rect.y-rect.height/2);

        verts[0] = new Point2D.Double(rect.x - botw/2, rect.y-rect.height/2);
        verts[1] = new Point2D.Double(rect.x + botw/2, rect.y-rect.height/2);
        verts[2] = new Point2D.Double(rect.x + topw/2, rect.y+rect.height/2);
        verts[3] = new Point2D.Double(rect.x - topw/2, rect.y+rect.height/2);

        return verts;
    }

    /**
     * Return the world coordinates that are offset from a given coordinate
     * by delta along the given position angle.
     * @param center   the coordinates to offset from
     * @param delta    the distance of the offset in degrees
     * @param posAngle the position angle of the offset in degrees
     **/
    static public WorldCoords getOffsetCoords(WorldCoords center, double delta, double posAngle) {
        // rotate around y axis by the RA of the center
        Matrix3d mr = new Matrix3d(); mr.setIdentity();
        mr.rotY(rad(center.getRaDeg()));
        Vector3d v = new Vector3d(0.0,0.0,1.0);
        Vector3d xaxis = new Vector3d(1.0,0.0,0.0);
        // offset starts as the same vector as the center and is pushed delta further along the
        // center's meridian before being swung about the center.
        Vector3d offset = new Vector3d(0.0,0.0,1.0);
        mr.transform(v);
        mr.transform(xaxis);
        mr.transform(offset);

        // rotate the center by -dec and the offset by -(dec+delta) around the new x axis,
        // then rotate the offset around the center by posAngle
        mr = new Matrix3d();
        // The center is placed at its Dec by turning about the x axis after it has been rotated by
        // RA.
        mr.set(new AxisAngle4d(xaxis, rad(-center.getDecDeg())));
        mr.transform(v);
        Matrix3d md = new Matrix3d();
        md.set(new AxisAngle4d(xaxis, rad(-(center.getDecDeg()+delta))));
        md.transform(offset);
        Matrix3d mp = new Matrix3d();
        // Swinging about the center vector keeps the distance delta. From (0,0) with delta 1,
        // posAngle 0 gives (0, 1) and posAngle 90 gives about (359, 0).
        mp.set(new AxisAngle4d(v, rad(posAngle)));
        mp.transform(offset);

        Point2D.Double p = vectorToRaDec(offset);
        return new WorldCoords(deg(p.x), deg(p.y));
    }

    /**
     * conver the coordinates in the Vector from the give sky system into FK5.
     * This will transform in place.
     * @param pos    a Vector of Point2D.Doubles where each point represents a different
     *                position to transform.
     * @param sys    the integer code for the coordinate system "sys" to transform from into FK5.
     **/
    public static void convertToFK5(Vector pos, int sys) {
        for (int i=0; i < pos.size(); i++)
            convertToFK5( (Point2D.Double) pos.get(i), sys);
    }

    /**
     * conver the coordinates in the Point from the give sky system into FK5.
     * This will transform in place.
     * @param pos    a Point2D.Double representing the position to transform
     * @param sys    the integer code for the coordinate system "sys" to transform from into FK5.
     **/
    public static void convertToFK5(Point2D.Double pos, int sys) {
        // Codes not listed here leave pos unchanged, with no error.
        switch (sys) {
        case FK5:  // no transformation
            return;
        case FK4:
            wcscon.fk425(pos);
            return;
        case GAL:
            wcscon.gal2fk5(pos);
            return;
        case ECLIPTIC:
            SphericalTransform.ecl25(pos);
            return;
        case SLOAN:
            sloan2fk5(pos);
            return;
        }
    }

    /**
     * conver the coordinates in the Vector from FK5 to the give sky system.
     * This will transform in place.
     * @param pos    a Vector of Point2D.Doubles where each point represents a different
     *                position to transform.
     * @param sys    the integer code for the coordinate system "sys" to transform into from FK5.
     **/
    public static void convertFromFK5(Vector pos, int sys) {
        for (int i=0; i < pos.size(); i++)
            convertFromFK5( (Point2D.Double) pos.get(i), sys);
    }

    /**
     * conver the coordinates in the Point from FK5 to the give sky system.
     * This will transform in place.
     * @param pos    the Point2D.Double defining the position to transform
     * @param sys    the integer code for the coordinate system "sys" to transform into from FK5.
     **/
    public static void convertFromFK5(Point2D.Double pos, int sys) {
        // Codes not listed here leave pos unchanged, with no error.
        switch (sys) {
        case FK5:  // no transformation
            return;
        case FK4:
            wcscon.fk524(pos);
            return;
        case GAL:
            wcscon.fk52gal(pos);
            return;
        case ECLIPTIC:
            SphericalTransform.fk52ecl(pos);
            return;
        case SLOAN:
            fk52sloan(pos);
            return;
        }
    }

    /**
     * convert the coordinates of a Point from one coordinate system to another.
     * This will transform in place.
     * @param pos    the Point2D.Double defining the position to transform
     * @param from   the integer code for the coordinate system to transform from.
     * @param to     the integer code for the coordinate system to transform to
     **/
    public static void convert(Point2D.Double pos, int from, int to) {
        // FK5 is the hub: a conversion between two other systems goes through FK5 in two steps.
        if (from == to) return;
        if (from == FK5) {
            convertFromFK5(pos, to);
            return;
        }
        else if (to == FK5) {
            convertToFK5(pos, from);
            return;
        }
        else {
            convertToFK5(pos, from);
            convertFromFK5(pos, to);
            return;
        }
    }

    /**
     * convert the coordinates of the given Vector from one coordinate system to
     * another.  This will transform in place.
     * @param pos    a Vector of Point2D.Doubles where each point represents a different
     *                position to transform.
     * @param from   the integer code for the coordinate system to transform from.
     * @param to     the integer code for the coordinate system to transform to
     **/
    public static void convert(Vector pos, int from, int to)
        throws UnsupportedOperationException
    {
        // Every element must be a Point2D.Double, or the cast throws ClassCastException.
        for (int i=0; i < pos.size(); i++)
            convert( (Point2D.Double) pos.get(i), from, to);
    }

    /**
     * convert the coordinates of an AnglePoint2D from one coordinate system to another,
     * correcting its angle by the change in direction of north between the systems.
     * <p>
     * This will transform in place.
     * @param p      the AnglePoint2D defining the position and angle to transform
     * @param from   the integer code for the coordinate system to transform from.
     * @param to     the integer code for the coordinate system to transform to
     **/
    public static void convertAngle(AnglePoint2D p, int from, int to) {
        // The northward probe point must be built before p is converted in place, or it would
        // start from the converted position.
        Point2D.Double p1 = new Point2D.Double(p.x, p.y+1);
        convert(p, from, to);
        convert(p1, from, to);
        double dis[] = WorldCoords.dispos(p.x, p.y, p1.x, p1.y);
        // The angle gains the position angle of the converted probe, measured from the converted
        // point. Only values at or above 360 are wrapped; negative results are left as they are.
        p.a += dis[1];
        if (p.a >= 360) p.a -= 360;
    }

    /**
     * Same probe technique as convertAngle, applied to rotate() instead of a change of system.
     */
    public static void rotateAngle(AnglePoint2D p, double c1, double c2,
                                   boolean cartesian, double angle) {
        Point2D.Double p1 = new Point2D.Double(p.x, p.y+1);
        rotate(p, c1, c2, cartesian, angle);
        rotate(p1, c1, c2, cartesian, angle);
        double dis[] = WorldCoords.dispos(p.x, p.y, p1.x, p1.y);
        p.a += dis[1];
        if (p.a >= 360) p.a -= 360;
    }

    /**
     * Rotates p, in degrees, by -angle degrees about the axis through (c1, c2). When cartesian, v
     * is first turned by -c2 about y and then by c1 about z, before the main rotation.
     */
    public static void rotate(Point2D.Double p, double c1, double c2,
                              boolean cartesian, double angle)
    {
        Matrix3d m2t = null;
        Matrix3d mt2 = null;
        Matrix3d m = new Matrix3d();
        Vector3d v = new Vector3d();

        if (cartesian) {
            m2t = new Matrix3d();
            mt2 = new Matrix3d();
            m2t.rotZ(c1*Math.PI/180.0);
            mt2.rotY(-c2*Math.PI/180.0);
        }

        m.set(new AxisAngle4d(new Vector3d(SphericalGeometry.sphericalToCartesian(c1*Math.PI/180.0, c2*Math.PI/180.0)),
                              -angle*Math.PI/180.0));
        v.set(SphericalGeometry.sphericalToCartesian(p.x*Math.PI/180.0, p.y*Math.PI/180.0));
        if (cartesian) {
            mt2.transform(v);
            m2t.transform(v);
        }
        m.transform(v);
        double [] s = SphericalGeometry.cartesianToSpherical(v.x, v.y, v.z);
        p.x = s[0]*180.0/Math.PI;
        p.y = s[1]*180.0/Math.PI;
    }

    /**
     * return the name of the coordinate system for a given code.
     **/
    public static String getCoordSysName(int sys) {
        // Codes outside 0..SLOAN make Vector.get throw ArrayIndexOutOfBoundsException.
        return (String) _coordSysNames.get(sys);
    }

    /**
     * return a reference vector of Strings listing the coordinate system names.  This
     * includes those for the implemented coordinate systems.
     **/
    public static Vector getCoordSysNames() {
        // Returns the shared list itself, so changes made by a caller also change getCoordSysName.
        return _coordSysNames;
    }

    /**
     * convert FK5 coordinates to SDSS.
     **/
    public static void fk52sloan(Point2D.Double p) {

      // Degrees to radians. raOffset and gala must keep the same values as the constants in
      // sloan2fk5, or the two methods stop being inverses.
      double ra = (p.x) * 0.017453292519943295;
      double decl = (p.y) * 0.017453292519943295;
      double raOffset = -1.6580627893946132;

      double d0 = Math.cos(ra + raOffset) * Math.cos(decl);
      double d1 = Math.sin(ra + raOffset) * Math.cos(decl);
      double d2 = Math.sin(decl);

      double gala = 0.5672320068981571;

      // x is -asin(d0), so it always lies in [-90, 90].
      double x = -1.0*Math.asin(d0)*180/Math.PI;
      double y = (Math.atan2(d2,d1)-gala)*180/Math.PI;

      // Wraps y once into [-180, 180].
      if(y<-180) y = y + 360;
      if(y>180) y = y - 360;

      p.x=x; p.y=y;
    }


    /**
     * convert SDSS coordinates to FK5
     **/
    public static void sloan2fk5(Point2D.Double p) {
      double x = p.x * Math.PI/180;
      double y = p.y * Math.PI/180;


      double dec1 = Math.asin(Math.cos(x)*Math.sin(y+0.5672320068981571));
      double ra1 = Math.sin(x)/Math.cos(dec1);

      ra1 = -1.0*ra1;
      // acos only returns [0, pi], so RA comes out within a half-turn starting at the offset and
      // is not wrapped into [0, 360).
      ra1 = Math.acos(ra1) + 1.6580627893946132;

      ra1 = ra1*180/Math.PI;
      dec1 = dec1*180/Math.PI;
      p.x=ra1; p.y=dec1;
    }



    /**
     * Convert a longitude/latitude to x, y for node centered
     * projection. The x, y are on a cartisian plane centered at
     * 0,0. 90-x is the distance from the pole.
     * @param p       the point to convert in/out
     * @param northp  the projection is north node centered if true;
     *                 it is south node centered if false.
     **/
    public static void longLatPolarToXY(Point2D.Double p,boolean northp) {
      double angle = (p.x)*Math.PI/180;
      double diameteroffset; // distance from the pole
      // Distance from the chosen pole in degrees. The south projection also mirrors the angle, so
      // both views keep the same handedness.
      if (northp)
        diameteroffset = 90-p.y;
      else
      {
        diameteroffset = 90+p.y;
        angle=-angle;
      }
      // Longitude 0 points along +y. Example: north, lon 90, lat 60 gives (-30, 0).
      p.x = diameteroffset * (-Math.sin(angle));
      p.y = diameteroffset * (Math.cos(angle));
    }

    /**
     * Convert x, y for node centered projection to a longitude/latitude
     * The x, y are on a cartisian plane centered at
     * 0,0. 90-x is the distance from the pole.
     * @param p       the point to convert in/out
     * @param northp  the projection is north node centered if true;
     *                 it is south node centered if false.
     **/
    public static void xyToLongLatPolar (Point2D.Double p, boolean northp) {
      double diameteroffset = Math.sqrt(p.x*p.x + p.y*p.y);
      double lat;  // latitude angle
      if (northp)
        lat = 90-diameteroffset;
      else
        lat = diameteroffset-90;
      double lon;
      // At the pole longitude is undefined and is set to 0.
      if( diameteroffset==0) lon=0;
      else {
        double ratio = p.y / diameteroffset;
        // Rounding can push the ratio just past +/-1, where acos would return NaN.
        if (ratio>1) ratio=1;
        if (ratio<-1) ratio=-1;
        double dlon = Math.acos (ratio) *180/Math.PI;
        // acos alone cannot tell the two sides apart, so the sign of x picks the half. Example:
        // north (-30, 0) gives lon 90, lat 60, the inverse of longLatPolarToXY.
        if (northp) {
          if (p.x > 0)
            lon = 360-dlon;
          else
            lon = dlon;
        }
        else {
          if (p.x < 0)
            lon = 360-dlon;
          else
            lon = dlon;
        }
      }
      p.x  = lon;
      p.y = lat;
    }

    public static double deg(double r) {
        return 180*r/Math.PI;
    }

    public static double rad(double d) {
        return d/180*Math.PI;
    }

    /**
     * this can be run as a stand alone with the arguments ra and dec
     * to convert RA and Dec to a unit Vector3d, with x y z
     * to find the corresponding RA and Dec for a Vector3d, or with
     * ra dec dist posAngle to find an offset position.
     **/
    public static void main(String args[]) {
        // The argument count selects the mode; angles are given in degrees.
        if (args.length == 2) {
            double ra = Double.parseDouble(args[0]);
            double dec = Double.parseDouble(args[1]);
            System.out.println(raDecToVector(rad(ra), rad(dec)));
        }
        else if (args.length == 3) {
            double x = Double.parseDouble(args[0]);
            double y = Double.parseDouble(args[1]);
            double z = Double.parseDouble(args[2]);
            System.out.println("RA = " +deg(vectorToRaDec(new Vector3d(x,y,z)).x) +
                               ", Dec = " + deg(vectorToRaDec(new Vector3d(x,y,z)).y));
        }
        else if (args.length == 4) {
            double ra = Double.parseDouble(args[0]);
            double dec = Double.parseDouble(args[1]);
            double dist = Double.parseDouble(args[2]);
            double theta = Double.parseDouble(args[3]);
            WorldCoords wc = new WorldCoords(ra, dec);
            System.out.println("center = " + wc);
            wc = getOffsetCoords(wc, dist, theta);
            System.out.println("offset = " + wc);
            double [] dis =  WorldCoords.dispos(ra, dec, wc.getRaDeg(), wc.getDecDeg());
            System.out.println("distance between center and offset = " + dis[0]/CoordsUtil.ARCMINUTES_IN_DEGREE);
            System.out.println("angle    between center and offset = " + (360-dis[1]));

        }
        else {
            System.out.println("Usage RaDecUtil (ra dec) | (x y z) | (ra dec dist posAngle)");
        }
    }

}
