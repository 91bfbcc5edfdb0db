// Stand-in for JSky's jsky.coords.WorldCoords (not served by any registry): an RA and Dec in
// degrees, J2000, kept as given (not wrapped). Only the members the project calls.
package jsky.coords;

public class WorldCoords implements Coordinates {
    private final double ra;
    private final double dec;

    /** @param ra right ascension in degrees, @param dec declination in degrees */
    public WorldCoords(double ra, double dec) {
        this.ra = ra;
        this.dec = dec;
    }

    public double getRaDeg() {
        return ra;
    }

    public double getDecDeg() {
        return dec;
    }

    public double getX() {
        return ra;
    }

    public double getY() {
        return dec;
    }

    /** @return "hh:mm:ss.sss, +dd:mm:ss.ss" */
    public String toString() {
        return new HMS(ra / 15.0) + ", " + new DMS(dec);
    }

    /**
     * Distance and position angle of (ra, dec) as seen from (ra0, dec0), all in degrees.
     * @return {distance in arcmin, position angle in degrees east of north, in [0, 360)}
     */
    public static double[] dispos(double ra0, double dec0, double ra, double dec) {
        double a0 = Math.toRadians(ra0), d0 = Math.toRadians(dec0);
        double a = Math.toRadians(ra), d = Math.toRadians(dec);
        double da = a - a0;
        // components of the second point in the frame of the first: east, north, out
        double east = Math.cos(d) * Math.sin(da);
        double north = Math.cos(d0) * Math.sin(d) - Math.sin(d0) * Math.cos(d) * Math.cos(da);
        double out = Math.sin(d0) * Math.sin(d) + Math.cos(d0) * Math.cos(d) * Math.cos(da);
        double dist = Math.toDegrees(Math.atan2(Math.hypot(east, north), out)) * 60.0;
        double pa = Math.toDegrees(Math.atan2(east, north));
        if (pa < 0)
            pa += 360.0;
        return new double[] {dist, pa};
    }
}
