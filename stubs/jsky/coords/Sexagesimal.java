// Stand-in helper for the JSky coordinate classes (jsky.coords), which no registry serves:
// the parsing and formatting shared by the HMS and DMS replacements.
package jsky.coords;

/**
 * A signed sexagesimal value: whole units (hours or degrees), minutes and seconds as given,
 * and the decimal value they make.
 */
class Sexagesimal {
    int sign = 1;
    int units;
    int min;
    double sec;
    double val;

    /** Set from a decimal value; a negative zero keeps its sign. */
    void setVal(double v) {
        val = v;
        sign = Math.copySign(1.0, v) < 0 ? -1 : 1;
        double a = Math.abs(v);
        units = (int) a;
        min = (int) ((a - units) * 60.0);
        sec = (a - units - min / 60.0) * 3600.0;
    }

    /** Set from the fields; the sign is that of u, a negative zero included. */
    void set(double u, int m, double s) {
        sign = Math.copySign(1.0, u) < 0 ? -1 : 1;
        units = (int) Math.abs(u);
        min = m;
        sec = s;
        val = sign * (Math.abs(u) + m / 60.0 + s / 3600.0);
    }

    /**
     * Parse "u:m:s", "u m s" (or "u:m" or "u m.m") with an optional sign, or one plain decimal number,
     * which is multiplied by plainScale. Malformed text throws IllegalArgumentException.
     */
    void parse(String s, double plainScale) {
        String t = s.trim();
        String[] f = t.split("[:\\s]+");
        if (f.length == 1) {
            setVal(Double.parseDouble(t) * plainScale);
            return;
        }
        if (f.length > 3)
            throw new IllegalArgumentException("Bad sexagesimal value: " + s);
        double u = Double.parseDouble(f[0]);
        double m = Double.parseDouble(f[1]);   // decimal minutes are allowed: "08 00.7"
        double sc = f.length == 3 ? Double.parseDouble(f[2]) : 0.0;
        if (m < 0 || sc < 0 || f[1].startsWith("+") || (f.length == 3 && f[2].startsWith("+")))
            throw new IllegalArgumentException("Bad sexagesimal value: " + s);
        if (t.startsWith("-"))
            u = -Math.abs(u);  // keeps the sign of "-00"
        set(u, (int) m, (m - (int) m) * 60.0 + sc);
    }

    /** Format as [sign]uu:mm:ss.s... with the given number of decimals of the seconds. */
    String format(boolean plus, boolean showSeconds, int decimals) {
        double scale = Math.pow(10, decimals);
        long total = Math.round(Math.abs(val) * 3600.0 * scale);
        if (!showSeconds)
            total = Math.round(Math.abs(val) * 60.0) * (long) (60 * scale);
        long u = total / (long) (3600 * scale);
        long m = (total / (long) (60 * scale)) % 60;
        double s = (total % (long) (60 * scale)) / scale;
        String sg = Math.copySign(1.0, val) < 0 ? "-" : (plus ? "+" : "");
        if (!showSeconds)
            return String.format("%s%02d:%02d", sg, u, m);
        return String.format(java.util.Locale.US, "%s%02d:%02d:%0" + (3 + decimals) + "." + decimals + "f",
                             sg, u, m, s);
    }
}
