/*
 * Holds one star record from a USNO zone file: position in RA hours and Dec degrees, magnitudes,
 * field and flag values. geodesicDistance measures its distance from a position given in degrees,
 * and toString gives a tab-separated row.
 */
package survey.usno;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.sphere.SphericalGeometry;
import survey.util.RaDecUtil;

class Entry {
    public String id;
    public double raHours;
    public double decDeg;
    public boolean gsc=false;
    public double redMag;
    public double blueMag;
    public long   field;
    public long   possibleMagError;


    /**
     * The ra argument is in degrees, so raHours is multiplied by 15 first; for example 2h becomes
     * 30 degrees.
     */
    public double geodesicDistance(double ra, double dec) {
        return RaDecUtil.deg(SphericalGeometry.geodesicDistance(RaDecUtil.rad(raHours*15), RaDecUtil.rad(decDeg), RaDecUtil.rad(ra), RaDecUtil.rad(dec)));
    }


    public String toString() {
        HMS ra = new HMS(raHours);
        DMS dec = new DMS(decDeg);
        // The last column is "+" when the gsc flag is set and "-" otherwise.
        String gsc = "-";
        if ( this.gsc ) gsc = "+";
        return id + "\t" + ra + "\t" + dec + "\t" + redMag + "\t" + blueMag + "\t" + possibleMagError + "\t" + field + "\t" + gsc;
    }
}
