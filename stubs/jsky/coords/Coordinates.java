// Stand-in for JSky's jsky.coords.Coordinates (not served by any registry): a position with
// two axes. Only the members the project calls.
package jsky.coords;

public interface Coordinates {
    /** @return the first coordinate (RA in degrees for world coordinates) */
    double getX();

    /** @return the second coordinate (Dec in degrees for world coordinates) */
    double getY();
}
