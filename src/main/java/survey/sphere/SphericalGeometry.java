/*
 * Static helpers for points on the sphere, all in radians, with longitude or RA first and latitude
 * or Dec second. They convert between spherical and Cartesian coordinates, measure great-circle
 * distances, apply the gnomonic (tangent-plane) projection and its inverse, and rotate vectors
 * about the z axis. No state is shared, so any method can be called in any order. The main method
 * and the test methods parse degrees from the command line, convert them with rad, call the
 * helpers and print the results through deg.
 */
package survey.sphere;

import javax.vecmath.Vector3d;

public class SphericalGeometry {

    /**
     * Gives the point at the given radius, with latitude measured from the xy plane; for example,
     * longitude 90° at latitude 0 gives roughly (0, radius, 0).
     */
    public static double[] sphericalToCartesian(double longitude, double latitude, double radius) {
        double[] cartesian = new double[3];
        cartesian[0] = radius*(Math.cos(longitude)*Math.cos(latitude));
        cartesian[1] = radius*(Math.sin(longitude)*Math.cos(latitude));
        cartesian[2] = radius*(Math.sin(latitude));
        return cartesian;
    }

    public static double[] sphericalToCartesian(double longitude, double latitude) {
        return sphericalToCartesian(longitude, latitude, 1);
    }

    /**
     * The xy components are scaled by their planar length, so acos yields a longitude in [0, π]. A
     * negative y mirrors it into (π, 2π); for example, (0, -1, 0) gives π/2 and then 3π/2.
     * Latitude comes from asin(z), so the input must be a unit vector.
     */
    public static double[] cartesianToSpherical(double x, double y, double z) {
        double[] spherical = new double[2];
        double xNorm = x/Math.sqrt(x*x + y*y);
        double yNorm = y/Math.sqrt(x*x + y*y);
        spherical[0] = Math.acos(xNorm);
        spherical[1] = Math.asin(z);
        if (y<0)
            spherical[0]= 2*Math.PI-spherical[0];
        return spherical;
    }

    /**
     * Uses vector angles instead of asin, so the input need not have unit length. A point on the z
     * axis has no defined longitude and is returned as 0 with latitude ±π/2.
     */
    public static double[] cartesianToSphericalOld(double x, double y, double z) {
        if (x==0 && y==0) {
            if (z<0)
                return new double[]{0, - (Math.PI/2.0)};
            else
                return new double[]{0, + (Math.PI/2.0)};
        }
        double[] spherical = new double[2];
        Vector3d vector = new Vector3d(x, y, z);
        Vector3d vectorXY = new Vector3d(x, y, 0);
        // Vector3d.angle returns a value in [0, π], so the y sign test below extends it to the
        // full circle.
        spherical[0] = vectorXY.angle(new Vector3d(1, 0, 0));
        if (y < 0)
            spherical[0]= 2*Math.PI-spherical[0];
        // The angle to the xy projection is never negative, so the z sign supplies the hemisphere.
        spherical[1] = vector.angle(vectorXY);
        if (z < 0)
            spherical[1]= -spherical[1];
        return spherical;
    }

    /**
     * Iterates over the length of a, so b must be at least as long.
     */
    public static double dot(double[] a, double[] b) {
        double sum = 0;
        for(int i=0; i<a.length; i++) {
            sum+=a[i]*b[i];
        }
        return sum;
    }

    /**
     * Equals the angle only when both inputs are unit vectors; the result lies in [0, π].
     */
    public static double angle(double[] a, double[] b) {
        return Math.acos(dot(a, b));
    }

    /** Arguments and return are in radians */
    public static double geodesicDistance(double ra1, double dec1, double ra2, double dec2) {
          // Spherical law of cosines; for example, two points on the equator 90° apart in RA give
          // acos(0) = π/2.
          return Math.acos(Math.cos(dec1)*Math.cos(dec2)*Math.cos(ra1-ra2)+Math.sin(dec1)*Math.sin(dec2));
    }

    /**
     * For example, deltaRa 90° at Dec 60° gives cos²60·0 + sin²60 = 0.75, so the distance is
     * acos(0.75), about 41.4°.
     */
    public static double deltaRaToGeodesicDistance(double deltaRa, double dec) {
        return geodesicDistance(0, dec, 0+deltaRa, dec);
    }

    /**
     * Solves cos d = cos²dec·cos Δ + sin²dec for Δ; feeding 41.4° at 60° back gives (0.75 −
     * 0.75)/0.25 = 0, so Δ = 90°. The denominator is zero at the poles.
     */
    public static double geodesicDistanceToDeltaRaDeprecated(double arcDist, double dec) {
        return Math.acos((Math.cos(arcDist)-Math.sin(dec)*Math.sin(dec))/(Math.cos(dec)*Math.cos(dec)));
    }

    public static double[] gnomonicProjection( double ra, double dec, double ra0, double dec0) {
        // The acos inside geodesicDistance and the cos outside cancel, leaving the cosine of the
        // angular distance from the tangent point; points 90° or more away make it zero or
        // negative. The tangent point itself maps to (0, 0).
        double x = (Math.cos(dec)*Math.sin(ra-ra0))/Math.cos(geodesicDistance(ra, dec, ra0, dec0));
        double y = (Math.cos(dec0)*Math.sin(dec) - Math.sin(dec0)*Math.cos(dec)*Math.cos(ra-ra0))/Math.cos(geodesicDistance(ra, dec, ra0, dec0));
        return new double[] {x, y};
    }

    public static double[] gnomonicProjectionInverse(double x, double y, double ra0, double dec0) {
        // c is the angular distance from the tangent point, recovered from the planar radius rho =
        // sqrt(x² + y²).
        double c = Math.atan(Math.sqrt(x*x+y*y));
        double dec = Math.asin(Math.cos(c)*Math.sin(dec0)+(y*Math.sin(c)*Math.cos(dec0))/(Math.sqrt(x*x+y*y)));
        // Because atan is used rather than atan2, the result stays within ±π/2 of ra0.
        double ra = ra0 + Math.atan((x*Math.sin(c))/(Math.sqrt(x*x+y*y)*Math.cos(dec0)*Math.cos(c)-y*Math.sin(dec0)*Math.sin(c)));
        return new double[] {ra, dec};
    }

    /**
     * Projects two equator points deltaRa apart onto a plane centred midway between them, then
     * inverse-projects the same plane coordinates with the tangent point moved to dec. The result
     * is the difference of the recovered RAs.
     */
    public static double geodesicDistanceToDeltaRaWithProjection(double deltaRa, double dec) {
        double ra0 = Math.PI+0.5*deltaRa;
        double[] projection1 = gnomonicProjection(Math.PI, 0, ra0, 0);
        double[] projection2 = gnomonicProjection(Math.PI+deltaRa, 0, ra0, 0);
        double ra1 = gnomonicProjectionInverse(projection1[0], projection1[1], ra0, dec)[0];
        // Both projected points have y = 0 here, so reusing projection1[1] is equivalent.
        double ra2 = gnomonicProjectionInverse(projection2[0], projection1[1], ra0, dec)[0];
        return ra2-ra1;
    }

    /**
     * Performs the reverse of the method above: it projects at dec and inverse-projects with the
     * tangent point on the equator.
     */
    public static double deltaRaToGeodesicDistanceWithProjection(double deltaRa, double dec) {
        double ra0 = Math.PI+0.5*deltaRa;
        double[] projection1 = gnomonicProjection(Math.PI, dec, ra0, dec);
        double[] projection2 = gnomonicProjection(Math.PI+deltaRa, dec, ra0, dec);
        double ra1 = gnomonicProjectionInverse(projection1[0], projection1[1], ra0, 0)[0];
        // The two points are symmetric about ra0 at the same declination, so their projected y
        // values are equal.
        double ra2 = gnomonicProjectionInverse(projection2[0], projection1[1], ra0, 0)[0];
        return ra2-ra1;
    }

    public static double[] rotZ(double[] vector, double theta) {
        // Counter-clockwise rotation by theta about z; for example, (1, 0, 0) rotated by 90° gives
        // about (0, 1, 0).
        double[][] rotzMatrix = new double[][] { { Math.cos(theta), - Math.sin(theta), 0}, {Math.sin(theta), Math.cos(theta), 0}, { 0, 0, 1}};
        double[] rotatedVector = new double[3];
        for(int i=0; i<3; i++) {
            rotatedVector[i] = 0;
            for(int j=0; j<3; j++) {
                rotatedVector[i] += rotzMatrix[i][j]*vector[j];
            }
        }
        return rotatedVector;
    }

    public static void main(String[] args) {
    	// Four arguments (x y z angleDegrees) run the rotation test; two arguments (ra dec in
    	// degrees) run the round trip through Cartesian coordinates and back.
    	if (args.length==4)
    		test5(args);
    	else
    		test4(args);
    }

    public static void test5(String[] args) {
        double[] vector = new double[3];
        vector[0] =                          Double.parseDouble(args[0]);
        vector[1] =                          Double.parseDouble(args[1]);
        vector[2] =                          Double.parseDouble(args[2]);
        double theta =             rad(      Double.parseDouble(args[3]));
        vector = rotZ(vector, theta);
        System.out.println("Rotated (x, y, z) = ("+vector[0]+", "+vector[1]+", "+vector[2]+")");
    }

    public static void test4(String[] args) {
        double ra =                rad(      Double.parseDouble(args[0]));
        double dec =               rad(      Double.parseDouble(args[1]));
        double[] xyz = sphericalToCartesian(ra, dec);
        System.out.println("sphericalToCartesian: (x, y, z) = ("+xyz[0]+", "+xyz[1]+", "+xyz[2]+")");
        double[] raDec = cartesianToSpherical(xyz[0], xyz[1], xyz[2]);
        System.out.println("cartesianToSpherical: RA = "+deg(raDec[0])+", Dec = "+deg(raDec[1]));
    }

    public static void test3(String[] args) {
        double deltaRa =           rad(      Double.parseDouble(args[0]));
        double dec =               rad(      Double.parseDouble(args[1]));
        double geodesicDistance = deltaRaToGeodesicDistance(deltaRa, dec);
        System.out.println("dec = "+deg(dec));
        System.out.println("delta RA = "+deg(deltaRa)+" => geodesic distance = "+deg(geodesicDistance));
        double deltaRaBack = geodesicDistanceToDeltaRaDeprecated(geodesicDistance, dec);
        System.out.println("Geodesic distance = "+deg(geodesicDistance)+" => delta RA = "+deg(deltaRaBack));
    }

    public static void test2(String[] args) {
        double ra1 =               Double.parseDouble(args[0]);
        double dec1 =              Double.parseDouble(args[1]);
        double ra2 =               Double.parseDouble(args[2]);
        double dec2 =              Double.parseDouble(args[3]);
        double ra1Rad = rad(ra1);
        double dec1Rad = rad(dec1);
        double ra2Rad = rad(ra2);
        double dec2Rad = rad(dec2);
        System.out.println("Great circle distance                        = "+deg(geodesicDistance(ra1Rad, dec1Rad, ra2Rad, dec2Rad)));
        // The projection-based methods take a single declination, so they are only compared when
        // both inputs share one.
        if (dec1Rad == dec2Rad) {
            System.out.println("Great circle distance (including projection) = "+deg(geodesicDistanceToDeltaRaWithProjection(Math.abs(ra2Rad-ra1Rad), dec1Rad)));
            System.out.println("Great circle distance (including projection) = "+deg(deltaRaToGeodesicDistanceWithProjection(Math.abs(ra2Rad-ra1Rad), dec1Rad)));
        } else {
            System.out.println("Could not apply geodesicDistanceToDeltaRaWithProjection(deltaRa, dec)\nand deltaRaToGeodesicDistanceWithProjection(geodesicDist, dec) because dec1 and dec2 differ.");
        }
    }

    public static void test1(String[] args) {
        double ra =                Double.parseDouble(args[0]);
        double dec =               Double.parseDouble(args[1]);
        double ra0 =               Double.parseDouble(args[2]);
        double dec0 =              Double.parseDouble(args[3]);
        double raRad = rad(ra);
        double decRad = rad(dec);
        double ra0Rad = rad(ra0);
        double dec0Rad = rad(dec0);
        double[] gnomonicProjection = gnomonicProjection(raRad, decRad, ra0Rad, dec0Rad);
        System.out.println("Gnomonic projection = "+deg(gnomonicProjection[0])+", "+deg(gnomonicProjection[1]));
        double[] gnomonicProjectionInverse = gnomonicProjectionInverse(gnomonicProjection[0], gnomonicProjection[1], ra0Rad, dec0Rad);
        System.out.println("Inverse gnomonic projection of the above result =\n"+deg(gnomonicProjectionInverse[0])+", "+deg(gnomonicProjectionInverse[1]));
    }

    /**
     * For example, deg(π) = 180.
     */
    public static double deg(double rad) {
        return rad*180.0/Math.PI;
    }

    public static double rad(double deg) {
        return (deg/180.0)*Math.PI;
    }

}
