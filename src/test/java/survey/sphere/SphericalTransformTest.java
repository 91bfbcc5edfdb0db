/*
 * Runs the transform's main with an ecliptic longitude and latitude and reads the lines it prints.
 * Standard output is captured and is restored in a finally block, so a failing run does not leave
 * it redirected.
 */
package survey.sphere;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SphericalTransformTest {

    @Test
    public void mainConvertsEclipticAndFk5BothWays() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            SphericalTransform.main(new String[] {"90", "23.439"});
        } finally {
            System.setOut(out);
        }
        // ecliptic (90, 23.439) lies at FK5 (90, 2 x 23.439); FK5 (90, 23.439) on the ecliptic
        String[] lines = bytes.toString().split("\\R");
        assertEquals(46.878, Double.parseDouble(lines[1].split(", ")[1]), 1e-9);
        assertEquals(0, Double.parseDouble(lines[3].split(", ")[1]), 1e-9);
        assertEquals(90, Double.parseDouble(lines[3].substring(5).split(", ")[0]), 1e-9);
    }
}
