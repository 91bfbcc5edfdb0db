/*
 * Feeds area-definition text to the parser and checks which lines become included or excluded
 * areas, and which errors are reported to the given stream. It then checks the mapping from
 * coordinate-system names, short and long, to their codes.
 */
package survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.ParseException;

import org.junit.Test;

public class AreaDefinitionTest {

    @Test
    public void readsRectanglesCirclesAndExclusions() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // a coordinate-system line without a colon is skipped, and reading goes on
        AreaDefinition def = new AreaDefinition(new StringReader(
            "COORD FK5\n"
            + "10:00:00 -10 11:00:00 0 FK5\n"
            + "150, 20; 2 FK5\n"
            + "\\ 10:20:00 -5 1 FK5\n"
            + "1 2 3\n"
            + "1 2 3 XYZ\n"), err, false);
        // The rectangle and the circle are included and the backslash line is excluded; the two
        // bad lines add nothing.
        assertEquals(2, def.getIncludedAreas().length);
        assertEquals(1, def.getExcludedAreas().length);
        // The rectangle's RA corners 10:00:00 and 11:00:00 read as hours, giving 150 to 165
        // degrees.
        Rectangle2D r = def.getIncludedAreas()[0].getBounds2D(RaDecUtil.FK5);
        assertEquals(150, r.getMinX(), 0.01);
        assertEquals(165, r.getMaxX(), 0.01);
        assertEquals(-10, r.getMinY(), 0.01);
        assertEquals(0, r.getMaxY(), 0.01);
        // The excluded circle's centre, 10:20:00, is 10.333 h x 15 = 155 degrees.
        Rectangle2D c = def.getExcludedAreas()[0].getBounds2D(RaDecUtil.FK5);
        assertEquals(155, c.getCenterX(), 0.01);
        assertEquals(-5, c.getCenterY(), 0.01);
        String msg = err.toString();
        // "1 2 3" has the wrong number of tokens, and "1 2 3 XYZ" names a system the parser does
        // not know.
        assertTrue(msg, msg.contains("Wrong number of tokens"));
        assertTrue(msg, msg.contains("Unknown coordinate system: XYZ"));
    }

    @Test
    public void coordinateSystemNames() throws ParseException {
        // Short names and their longer display forms map to the same code: FK5 is 0, FK4 1,
        // galactic 3, ecliptic 8 and SLOAN 9.
        String[] names = {"FK5", "FK5 (J2000)", "FK4", "FK4 (B1950)", "GAL", "Galactic", "Ecliptic", "SLOAN"};
        int[] codes = {0, 0, 1, 1, 3, 3, 8, 9};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], codes[i], AreaDefinition.getSystem(names[i]));
        // every name the program offers maps back to its code
        for (int i = 0; i < RaDecUtil.getCoordSysNames().size(); i++)
            if (RaDecUtil.getCoordSysName(i) != null)
                assertEquals(i, AreaDefinition.getSystem(RaDecUtil.getCoordSysName(i)));
    }
}
