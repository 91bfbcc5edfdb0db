// Stand-in for JSky's jsky.coords.DMS (not served by any registry): a value in sexagesimal
// degrees. Only the members the project calls.
package jsky.coords;

/**
 * Degrees, minutes and seconds, always written with a sign: +dd:mm:ss.ss.
 */
public class DMS {
    private final Sexagesimal s = new Sexagesimal();

    public DMS() {
    }

    /** @param val degrees */
    public DMS(double val) {
        s.setVal(val);
    }

    /** Parse "dd:mm:ss.s", "dd mm ss.s" or decimal degrees. */
    public DMS(String str) {
        s.parse(str, 1.0);
    }

    public void setVal(double val) {
        s.setVal(val);
    }

    /** @return the value in degrees */
    public double getVal() {
        return s.val;
    }

    public void set(double degrees, int min, double sec) {
        s.set(degrees, min, sec);
    }

    /** @return -1 or 1 */
    public int getSign() {
        return s.sign;
    }

    public int getDegrees() {
        return s.units;
    }

    public int getMin() {
        return s.min;
    }

    public double getSec() {
        return s.sec;
    }

    /** @return +dd:mm:ss.ss or -dd:mm:ss.ss */
    public String toString() {
        return s.format(true, true, 2);
    }
}
