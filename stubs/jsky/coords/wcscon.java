// Stand-in for JSky's jsky.coords.wcscon (not served by any registry): conversions between the
// FK5 (J2000), FK4 (B1950) and galactic systems, written from the published transformations
// (the Explanatory Supplement to the Astronomical Almanac, 1992, sec. 3.59, and the
// Hipparcos definition of galactic coordinates). Only the members the project calls.
package jsky.coords;

import java.awt.geom.Point2D;

public class wcscon {

    /** E-terms of aberration at B1950 (radians) and their rate (arcsec per tropical century). */
    private static final double[] A = {-1.62557e-6, -0.31919e-6, -0.13843e-6};
    private static final double[] ADOT = {1.245e-3, -1.580e-3, -0.659e-3};

    /**
     * From B1950 FK4 position and proper motion (arcsec per century) to J2000 FK5 ones.
     */
    private static final double[][] M = {
        {0.9999256782, -0.0111820611, -0.0048579477, 0.00000242395018, -0.00000002710663, -0.00000001177656},
        {0.0111820610, 0.9999374784, -0.0000271765, 0.00000002710663, 0.00000242397878, -0.00000000006587},
        {0.0048579479, -0.0000271474, 0.9999881997, 0.00000001177656, -0.00000000006582, 0.00000242410173},
        {-0.000551, -0.238565, 0.435739, 0.99994704, -0.01118251, -0.00485767},
        {0.238514, -0.002667, -0.008541, 0.01118251, 0.99995883, -0.00002718},
        {-0.435623, 0.012254, 0.002117, 0.00485767, -0.00002714, 1.00000956}};

    private static final double[][] MINV = invert(M);

    /** Rotation from J2000 FK5 equatorial to galactic unit vectors. */
    private static final double[][] GAL = {
        {-0.0548755604, -0.8734370902, -0.4838350155},
        {0.4941094279, -0.4448296300, 0.7469822445},
        {-0.8676661490, -0.1980763734, 0.4559837762}};

    /** FK4 B1950 to FK5 J2000, in degrees, in place; the star is taken to have no FK4 proper motion. */
    public static void fk425(Point2D.Double p) {
        double[] r0 = vector(p);
        double ra = dot(r0, A), rad = dot(r0, ADOT);
        double[] v = new double[6];
        for (int i = 0; i < 3; i++) {
            v[i] = r0[i] - A[i] + ra * r0[i];      // remove the E-terms
            v[i + 3] = -ADOT[i] + rad * r0[i];
        }
        set(p, mul(M, v));
    }

    /** FK5 J2000 to FK4 B1950, in degrees, in place; the star is taken to have no FK5 proper motion. */
    public static void fk524(Point2D.Double p) {
        double[] v = new double[6];
        System.arraycopy(vector(p), 0, v, 0, 3);
        double[] s = normalize(mul(MINV, v));
        // add the E-terms back: solve r - A + (r.A) r = s for the unit vector r
        double[] r = s.clone();
        for (int k = 0; k < 3; k++) {
            double ra = dot(r, A);
            double[] n = new double[3];
            for (int i = 0; i < 3; i++)
                n[i] = s[i] + A[i] - ra * r[i];
            r = normalize(n);
        }
        set(p, r);
    }

    /** FK5 J2000 RA and Dec to galactic longitude and latitude, in degrees, in place. */
    public static void fk52gal(Point2D.Double p) {
        set(p, mul(GAL, vector(p)));
    }

    /** Galactic longitude and latitude to FK5 J2000 RA and Dec, in degrees, in place. */
    public static void gal2fk5(Point2D.Double p) {
        double[] v = vector(p), r = new double[3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i] += GAL[j][i] * v[j];
        set(p, r);
    }

    private static double[] vector(Point2D.Double p) {
        double a = Math.toRadians(p.x), d = Math.toRadians(p.y);
        return new double[] {Math.cos(d) * Math.cos(a), Math.cos(d) * Math.sin(a), Math.sin(d)};
    }

    /** Sets p to the direction of the first three components of v, longitude in [0, 360). */
    private static void set(Point2D.Double p, double[] v) {
        double lon = Math.toDegrees(Math.atan2(v[1], v[0]));
        p.x = lon < 0 ? lon + 360.0 : lon;
        p.y = Math.toDegrees(Math.atan2(v[2], Math.hypot(v[0], v[1])));
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] normalize(double[] v) {
        double n = Math.sqrt(dot(v, v));
        return new double[] {v[0] / n, v[1] / n, v[2] / n};
    }

    private static double[] mul(double[][] m, double[] v) {
        double[] r = new double[m.length];
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < v.length; j++)
                r[i] += m[i][j] * v[j];
        return r;
    }

    /** Gauss-Jordan inverse with partial pivoting. */
    private static double[][] invert(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1.0;
        }
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int i = c + 1; i < n; i++)
                if (Math.abs(a[i][c]) > Math.abs(a[piv][c]))
                    piv = i;
            double[] t = a[c]; a[c] = a[piv]; a[piv] = t;
            double d = a[c][c];
            for (int j = 0; j < 2 * n; j++)
                a[c][j] /= d;
            for (int i = 0; i < n; i++) {
                if (i == c)
                    continue;
                double f = a[i][c];
                for (int j = 0; j < 2 * n; j++)
                    a[i][j] -= f * a[c][j];
            }
        }
        double[][] r = new double[n][n];
        for (int i = 0; i < n; i++)
            System.arraycopy(a[i], n, r[i], 0, n);
        return r;
    }
}
