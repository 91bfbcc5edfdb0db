/*
 * Checks the gnomonic projection about a centre at RA 150, Dec -30 degrees. A point 10 degrees due
 * north must project onto the Y axis at tan 10 degrees. Projecting a nearby point and then
 * inverting it must return its RA and Dec to within 1e-12 radians.
 */
package survey.sphere;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SphericalGeometryTest {

    /** The gnomonic projection and its inverse (radians), used by the projection distances. */
    @Test
    public void gnomonicProjectionRoundTrip() {
        double ra0 = Math.toRadians(150), dec0 = Math.toRadians(-30);
        double[] north = SphericalGeometry.gnomonicProjection(ra0, dec0 + Math.toRadians(10), ra0, dec0);
        assertEquals(0, north[0], 1e-12);
        assertEquals(Math.tan(Math.toRadians(10)), north[1], 1e-12);

        double ra = Math.toRadians(154), dec = Math.toRadians(-33);
        double[] xy = SphericalGeometry.gnomonicProjection(ra, dec, ra0, dec0);
        double[] back = SphericalGeometry.gnomonicProjectionInverse(xy[0], xy[1], ra0, dec0);
        assertEquals(ra, back[0], 1e-12);
        assertEquals(dec, back[1], 1e-12);
    }
}
