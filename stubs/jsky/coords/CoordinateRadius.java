// Stand-in for JSky's jsky.coords.CoordinateRadius (not served by any registry): a circular
// search region. Only the members the project calls.
package jsky.coords;

public class CoordinateRadius {
    private final Coordinates center;
    private final double radius;

    /** @param radius the radius in arcmin */
    public CoordinateRadius(Coordinates center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public Coordinates getCenterPosition() {
        return center;
    }

    /** @return the radius in arcmin */
    public double getMaxRadius() {
        return radius;
    }
}
