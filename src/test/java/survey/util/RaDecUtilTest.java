/*
 * Checks conversions between FK5, FK4, galactic and ecliptic coordinates against known positions
 * and through round trips. It also checks the vector form of a position, and offsets by distance
 * and position angle.
 */
package survey.util;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import jsky.coords.WorldCoords;

import org.junit.Test;

public class RaDecUtilTest {

    /**
     * Converts a fresh point in place and returns it, since RaDecUtil.convert changes the point it
     * is given.
     */
    private static Point2D.Double convert(double x, double y, int from, int to) {
        Point2D.Double p = new Point2D.Double(x, y);
        RaDecUtil.convert(p, from, to);
        return p;
    }

    @Test
    public void convertsBetweenSystemsAndBack() {
        // Sgr A*: J2000 17:45:40.04 -29:00:28.1 is B1950 17:42:29.3 -28:59:18
        Point2D.Double p = convert(266.41683, -29.00781, RaDecUtil.FK5, RaDecUtil.FK4);
        assertEquals(265.62208, p.x, 3e-4);
        assertEquals(-28.98833, p.y, 3e-4);
        // galactic centre
        p = convert(0, 0, RaDecUtil.GAL, RaDecUtil.FK5);
        assertEquals(266.40499, p.x, 1e-4);
        assertEquals(-28.93617, p.y, 1e-4);
        // the summer solstice point lies on the ecliptic
        p = convert(90, 23.43929, RaDecUtil.FK5, RaDecUtil.ECLIPTIC);
        assertEquals(90, p.x, 1e-3);
        assertEquals(0, p.y, 1e-3);
        // Every ordered pair of the three systems, a system with itself included, must round-trip
        // within the same 3e-4 degree tolerance.
        int[] systems = {RaDecUtil.FK4, RaDecUtil.GAL, RaDecUtil.ECLIPTIC};
        for (int from : systems)
            for (int to : systems) {
                p = convert(123.4, -56.7, from, to);
                RaDecUtil.convert(p, to, from);
                // FK4 <-> FK5 assume no proper motion on either side: under an arcsecond apart
                assertEquals(123.4, p.x, 3e-4);
                assertEquals(-56.7, p.y, 3e-4);
            }
    }

    @Test
    public void vectorAndBack() {
        // Angles go in and come out in radians; rad and deg convert from and back to degrees
        // around the round trip.
        Point2D.Double p = RaDecUtil.vectorToRaDec(RaDecUtil.raDecToVector(RaDecUtil.rad(150), RaDecUtil.rad(-30)));
        assertEquals(150, RaDecUtil.deg(p.x), 1e-9);
        assertEquals(-30, RaDecUtil.deg(p.y), 1e-9);
    }

    @Test
    public void offsetPosition() {
        // An offset of 1 at angle 0 moves due north by one degree, from Dec 20 to 21.
        WorldCoords north = RaDecUtil.getOffsetCoords(new WorldCoords(10, 20), 1, 0);
        assertEquals(10, north.getRaDeg(), 1e-9);
        assertEquals(21, north.getDecDeg(), 1e-9);
        // A 2-degree offset at angle 30 lands 120 arcminutes away. dispos counts the angle the
        // opposite way, so it reads 360 - 30 = 330.
        WorldCoords off = RaDecUtil.getOffsetCoords(new WorldCoords(10, 20), 2, 30);
        double[] dis = WorldCoords.dispos(10, 20, off.getRaDeg(), off.getDecDeg());
        assertEquals(120, dis[0], 1e-6);   // arcmin
        assertEquals(330, dis[1], 1e-6);   // the position angle runs the other way
    }
}
