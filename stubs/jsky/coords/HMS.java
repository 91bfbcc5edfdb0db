// Stand-in for JSky's jsky.coords.HMS (not served by any registry): a value in sexagesimal hours.
// Only the members the project calls.
package jsky.coords;

/**
 * Hours, minutes and seconds. A plain decimal number given as text is taken as degrees and
 * divided by 15, unless the hours flag says it is hours.
 */
public class HMS {
    private final Sexagesimal s = new Sexagesimal();

    public HMS() {
    }

    /** @param val hours */
    public HMS(double val) {
        s.setVal(val);
    }

    /** Parse "hh:mm:ss.s", "hh mm ss.s" or decimal degrees. */
    public HMS(String str) {
        this(str, false);
    }

    /** @param hflag true if a plain decimal number is in hours rather than degrees */
    public HMS(String str, boolean hflag) {
        s.parse(str, hflag ? 1.0 : 1.0 / 15.0);
    }

    public void setVal(double val) {
        s.setVal(val);
    }

    /** @return the value in hours */
    public double getVal() {
        return s.val;
    }

    public void set(double hours, int min, double sec) {
        s.set(hours, min, sec);
    }

    /** @return -1 or 1 */
    public int getSign() {
        return s.sign;
    }

    public int getHours() {
        return s.units;
    }

    public int getMin() {
        return s.min;
    }

    public double getSec() {
        return s.sec;
    }

    /** @return hh:mm:ss.sss, with "-" before a negative value */
    public String toString() {
        return toString(true);
    }

    /** @return hh:mm:ss.sss if showSeconds, else hh:mm */
    public String toString(boolean showSeconds) {
        return s.format(false, showSeconds, 3);
    }
}
