package survey.util;

/**
 * A position on the sky: x is RA or longitude, y is Dec or latitude, both in degrees, with an
 * optional label.
 */
public class Position {
    public double x;
    public double y;
    public String info;

    public Position() {
    }

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Position(double x, double y, String info) {
        this(x, y);
        this.info = info;
    }
}
