package survey.catalog;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.util.Position;

/**
 * Abstract class for catalogue elements that can be compared.
 *
 */
public abstract class ComparableEntry extends Position implements Comparable {

    /**
     * Not set value for pmRA and pmDEC.
     */

    public static final double PM_RA_NOTSET = -999.;
    /**
     * The -999 sentinels mark proper motion and its errors as not set, so readers can tell a
     * missing value from a measured one by comparing against these constants.
     */
    public static final double PMERR_RA_NOTSET = -999.;
    public static final double PM_DEC_NOTSET = -999.;
    public static final double PMERR_DEC_NOTSET = -999.;
    /**
     * Unlike the other NOTSET values this one is a usable epoch, 2000, so an entry with no epoch
     * reads as epoch 2000.
     */
    public static final double EPOCH_NOTSET = 2000.;

    /**
     * Not set value for type.
     */
    public static final int UCAC3_TYPE_NOTSET = -999;

    /**
     * A "good" star as defined by UCAC3.
     */
    public static final int UCAC3_TYPE_GOODSTAR = 0;

    /**
     * An object that is a good star according to UCAC3, but which appears
     * on different positions in UCAC2 and UCAC3.
     * It has not been used previously by the UCAC3 team.
     */
    public static final int UCAC3_TYPE_GOODSTAR_COPIED = 1;


    /**
     * Not set value for dsf.
     */
    public static final int UCAC3_DSF_NOTSET = -999;

    /**
     * single star
     */
    public static final int UCAC3_DSF_SINGLESTAR = 0;

    /**
     * not set value for twomassid
     */
    public static final int UCAC3_TWOMASSID_NOTSET = -999;

    /**
     * not set value for nu1
     */
    public static final int UCAC3_NU1_NOTSET = -999;

    /**
     * not set value for clbl
     */
    public static final int UCAC3_CLBL_NOTSET = -999;

    /**
     * not set value for leda
     */
    public static final int UCAC3_LEDA_NOTSET = -999;


    /**
     * not set for classification
     */
    public static final int GSC2_CLASSIFICATION_NOTSET = -999;
    /**
     * NOTSET (-999) means no classification was assigned, while NONE (-1) is a separate code of
     * its own.
     */
    public static final int GSC2_CLASSIFICATION_NONE = -1;
    public static final int GSC2_CLASSIFICATION_STAR = 0;
    public static final int GSC2_CLASSIFICATION_GALAXY = 1;
    public static final int GSC2_CLASSIFICATION_BLEND = 2;
    public static final int GSC2_CLASSIFICATION_NON_STAR = 3;
    public static final int GSC2_CLASSIFICATION_UNCLASSIFIED = 4;
    public static final int GSC2_CLASSIFICATION_DEFECT = 5;

    /**
     * not set for eccentricity
     */
    public static final double GSC2_ELLIPTICITY_NOTSET = -999;
    public static final double GSC2_ELLIPTICITY_NONE = 0;

    /**
     * Center of detector for which the entry was found in a query
     * around this center.
     */
    public double xCenter;
    public double yCenter;

    /**
     * Magnitude of the entry.
     */
    public double mag;
    /**
     * These start at their not-set sentinels, so entries from catalogues without these columns
     * print -999 in toString().
     */
    public double eccentricity = GSC2_ELLIPTICITY_NOTSET;
    public int classification = GSC2_CLASSIFICATION_NOTSET;

    /**
     * ucac3 only
     */
    public double epoch = EPOCH_NOTSET;
    public double raPm = PM_RA_NOTSET;
    public double raPmErr = PMERR_RA_NOTSET;
    public double decPm = PM_DEC_NOTSET;
    public double decPmErr = PMERR_DEC_NOTSET;
    public int twomassid = UCAC3_TWOMASSID_NOTSET;
    public int dsf = UCAC3_DSF_NOTSET;
    public int type = UCAC3_TYPE_NOTSET;
    public int nu1 = UCAC3_NU1_NOTSET;
    public int clbl = UCAC3_CLBL_NOTSET;
    public int leda = UCAC3_LEDA_NOTSET;
    /**
     * ucac3, gsc2
     */
    public String comments = "";

    /**
     * Stays null until a DetectorSearch query stamps its detector ID on the entry.
     */
    public String detectorID = null;

    /**
     * Both flags are set by DetectorSearch on every query; until then an entry counts as out of
     * range and invalid.
     */
    public boolean inRange = false;
    public boolean valid = false;

    /**
     * Constructor for subclasses; ComparableEntry itself is abstract.
     */
    public ComparableEntry(double xCenter, double yCenter, double x, double y, double mag) {
        this.xCenter = xCenter;
        this.yCenter = yCenter;
        this.x = x;
        this.y = y;
        this.mag = mag;
    }

    /**
     * Compares this object with the specified object for order.
     *
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public abstract int compareTo(Object o);

    /**
     * x and y are in degrees; RA is divided by 15 to get hours for HMS, so x = 150 prints as 10h.
     */
    public String toShortString() {

        HMS hms = new HMS();
        DMS dms = new DMS();

        StringBuffer buf = new StringBuffer();

        hms.setVal(this.x / 15d);
        dms.setVal(this.y);

        buf.append(this.info + ", " + hms + ", " + dms);

        return buf.toString();
    }

    /**
     * This is the full dump printed when an entry is clicked in DetectorDisplay, with -999 showing
     * for fields the source catalogue did not fill.
     */
    public String toString() {

        HMS hms = new HMS();
        DMS dms = new DMS();

        StringBuffer buf = new StringBuffer();

        hms.setVal(this.x / 15d);
        dms.setVal(this.y);

        buf.append(this.info + ", " + hms + ", " + dms);

        hms.setVal(this.xCenter / 15d);
        dms.setVal(this.yCenter);

        buf.append("\n Detector center: " + hms + ", " + dms);

        buf.append("\n epoch=" + epoch + ", raPm=" + raPm + ", decPm=" + decPm
                + ", raPmErr=" + raPmErr + ", decPmErr=" + decPmErr);

        //only gsc2
        buf.append("\n mag=" + mag);
        buf.append("\n eccentricity=" + eccentricity + ", "
                + "classification=" + classification);

        //only ucac3

        buf.append("\n type=" + type + ", dsf=" + dsf
                + ", twomassid=" + twomassid + ", nu1=" + nu1
                + ", clbl=" + clbl + ", leda=" + leda);
        buf.append("\n comments=" + comments);

        return buf.toString();
    }
}
