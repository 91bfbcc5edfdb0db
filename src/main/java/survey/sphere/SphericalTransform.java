/*
 * Rotates sky positions between the equatorial frame and the ecliptic frame, defined by the
 * ecliptic north pole constant. A static block builds a single shared rotation matrix once, at
 * class load. The public degree methods convert a mutable Point2D.Double to radians, call a radian
 * worker and convert back, overwriting the point in place. Each worker goes from spherical to
 * Cartesian coordinates through SphericalGeometry, applies the matrix or its inverse, and converts
 * back.
 */
package survey.sphere;

import java.awt.geom.Point2D;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * This class performs transformations to/from ecliptic coords only.
 */
public class SphericalTransform {

    public static Point2D.Double ECLIPTIC_NORTH_POLE = new Point2D.Double(
        4.71238898038469,
        1.1617086034199458
    );

    /**
     * Shared by both conversion directions; the inverse direction works on a copy so this matrix
     * stays unchanged.
     */
    private static Matrix3d _fk5ToEcliptic = new Matrix3d();
    static {
        // the north ecliptic pole in (x,y,z)
        Vector3d ePole = vector(SphericalGeometry.sphericalToCartesian(ECLIPTIC_NORTH_POLE.x, ECLIPTIC_NORTH_POLE.y));
        // the celestial pole
        Vector3d cPole = new Vector3d(0,0,1);
        // ECLIPTIC_NORTH_POLE is declared above this block, so it is initialized before use. A
        // rotation about ePole × cPole by the angle between them carries ePole onto (0, 0, 1),
        // making the ecliptic pole the new z axis.
        Vector3d rAxis = new Vector3d();
        rAxis.cross(ePole, cPole);
        double rAngle = cPole.angle(ePole);
        _fk5ToEcliptic.set(new AxisAngle4d(rAxis, rAngle));
    }

    /**
     * All inputs and outputs are in degrees.
     */
    public static void fk52ecl(Point2D.Double lonlat) {
        lonlat.x = SphericalGeometry.rad(lonlat.x);
        lonlat.y = SphericalGeometry.rad(lonlat.y);
        _fk52ecl(lonlat);
        lonlat.x = SphericalGeometry.deg(lonlat.x);
        lonlat.y = SphericalGeometry.deg(lonlat.y);
    }

    private static void _fk52ecl(Point2D.Double lonlat) {
        // in (x,y,z)
        Vector3d vector = vector(SphericalGeometry.sphericalToCartesian(lonlat.x, lonlat.y));
        // Rotates the vector in place.
        _fk5ToEcliptic.transform(vector);
        // out (lon, lat)
        double[] res = SphericalGeometry.cartesianToSpherical(vector.x, vector.y, vector.z);
        lonlat.x = res[0];
        lonlat.y = res[1];
    }

    /**
     * All inputs and outputs are in degrees.
     */
    public static void ecl25(Point2D.Double lonlat) {
        lonlat.x = SphericalGeometry.rad(lonlat.x);
        lonlat.y = SphericalGeometry.rad(lonlat.y);
        _ecl25(lonlat);
        lonlat.x = SphericalGeometry.deg(lonlat.x);
        lonlat.y = SphericalGeometry.deg(lonlat.y);
    }

    private static void _ecl25(Point2D.Double lonlat) {
        // in (x,y,z)
        Vector3d vector = vector(SphericalGeometry.sphericalToCartesian(lonlat.x, lonlat.y));
        // inverse of fk5->ecliptic
        Matrix3d ecInverse = new Matrix3d(_fk5ToEcliptic);
        ecInverse.invert();
        ecInverse.transform(vector);
        // out (lon, lat)
        double[] res = SphericalGeometry.cartesianToSpherical(vector.x, vector.y, vector.z);
        lonlat.x = res[0];
        lonlat.y = res[1];
    }

    public static double[] array(Vector3d v) {
        return new double[]{v.x, v.y, v.z};
    }

    /**
     * Reads only the first three elements.
     */
    public static Vector3d vector(double[] arr) {
        return new Vector3d(arr[0], arr[1], arr[2]);
    }

    public static Point2D point(double[] lonlat) {
        return new Point2D.Double(lonlat[0], lonlat[1]);
    }

    public static void main(String[] argv) {
        double ra = SphericalGeometry.rad(Double.parseDouble(argv[0]));
        double de = SphericalGeometry.rad(Double.parseDouble(argv[1]));

        // Treats the input as ecliptic first and converts it to FK5 by calling the radian worker
        // directly.
        Point2D.Double lonlat = new Point2D.Double(ra, de);
        System.out.println("ECL: "+SphericalGeometry.deg(lonlat.x)+", "+SphericalGeometry.deg(lonlat.y));

        _ecl25(lonlat);
        System.out.println("FK5: "+SphericalGeometry.deg(lonlat.x)+", "+SphericalGeometry.deg(lonlat.y));

        // A fresh point is needed because _ecl25 overwrote the previous one.
        lonlat = new Point2D.Double(ra, de);
        System.out.println("FK5: "+SphericalGeometry.deg(lonlat.x)+", "+SphericalGeometry.deg(lonlat.y));

        _fk52ecl(lonlat);
        System.out.println("ECL: "+SphericalGeometry.deg(lonlat.x)+", "+SphericalGeometry.deg(lonlat.y));
    }
}
