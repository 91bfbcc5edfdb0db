/*
 * Exercises parsing of RA and Dec strings into degrees, and the writing of sexagesimal fields
 * together with their range errors. It also builds a polar grid over an area with a corner
 * straight below the origin.
 */
package survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoordsUtilTest {

    @Test
    public void parsesRaAndDec() {
        // Sexagesimal RA is hours, so 10:00:00 is 150 degrees and 12 30 15.5 is 12.504306 x 15 =
        // 187.5646. A single number is taken as degrees, so -30 wraps to 330, and 25 h wraps to 15
        // degrees.
        assertEquals(150.0, CoordsUtil.parseDegreesX("10:00:00"), 1e-9);
        assertEquals(187.5645833, CoordsUtil.parseDegreesX("12 30 15.5"), 1e-6);
        assertEquals(330.0, CoordsUtil.parseDegreesX("-30"), 1e-9);
        assertEquals(15.0, CoordsUtil.parseDegreesX("25:00:00"), 1e-9);
        // Dec keeps the sign of the degrees field even when that field is 00, so -00:30:00 is
        // -0.5.
        assertEquals(-0.5, CoordsUtil.parseDegreesY("-00:30:00"), 1e-12);
        assertEquals(-12.5, CoordsUtil.parseDegreesY("-12.5"), 1e-12);
    }

    @Test
    public void sexagesimalFieldsAreWrittenAndChecked() {
        String s = CoordsUtil.COORD_TYPE_SEXAGESIMAL;
        // In sexagesimal mode, longitudes come back as hh:mm:ss.sss and latitudes as signed
        // dd:mm:ss.ss.
        assertEquals("10:30:00.000", CoordsUtil.parseLongitude("10:30", s));
        assertEquals("10:30:00.000", CoordsUtil.parseLongitude("10.5", s));     // plain hours
        // Without a mode, a plain -5 is written as wrapped decimal degrees. A negative sexagesimal
        // value is wrapped too: -1 h becomes 23 h.
        assertEquals("355.0", CoordsUtil.parseLongitude("-5"));
        assertEquals("23:00:00.000", CoordsUtil.parseLongitude("-01:00:00"));
        assertEquals("-00:30:00.00", CoordsUtil.parseLatitude("-00:30:00", s));
        assertEquals("+45:00:30.50", CoordsUtil.parseLatitude("45 0 30.5", s));
        // what was written reads back unchanged
        assertEquals("01:02:03.456", CoordsUtil.parseLongitude(CoordsUtil.parseLongitude("01:02:03.456", s), s));
        assertEquals("-00:00:01.00", CoordsUtil.parseLatitude(CoordsUtil.parseLatitude("-0:0:1", s), s));
        // Each bad input is paired with a word its error message must contain. 24 hours, 60
        // minutes and 60 seconds are out of range, and 1x cannot be read.
        String[][] bad = {{"24:00:00", "hours"}, {"10:60:00", "Minutes"}, {"10:00:60", "Seconds"}, {"1x", "form"}};
        for (String[] b : bad) {
            try {
                CoordsUtil.parseLongitude(b[0], s);
                fail(b[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(b[0], true, e.getMessage().contains(b[1]));
            }
        }
        try {
            CoordsUtil.parseLatitude("-91:00:00", s);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(true, e.getMessage().contains("-90 <= deg <= 90"));
        }
    }

    @Test
    public void polarGridOfAreaWithCornerOnNegativeYAxis() {
        // corners at angles 135, 153.4 and 180 (x = 0, y < 0) from +Y
        double[] angles = CoordsUtil.createPolarGrid(0, -2, 1, -1, 2, 2)[1];
        // Only the first two entries of the angle array are checked, 135 and then 180.
        assertEquals(135, angles[0], 1e-9);
        assertEquals(180, angles[1], 1e-9);
    }
}
