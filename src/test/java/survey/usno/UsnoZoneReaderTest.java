/*
 * Builds a small set of zone files in a temporary folder and points the reader's private static
 * _path at it by reflection. It then runs two cone searches of radius 30 around 08:00:00
 * +19:30:00, the second restricted with "gsc", and checks which star records are printed. Stars
 * are written only to zone 1050. The static fields are set back in a finally block, so later users
 * of the class see it as it was loaded.
 */
package survey.usno;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsnoZoneReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the 24 zone files; zone 1050 (+15 to +22.5 degrees) holds the given stars {ra, dec} in degrees, sorted by RA (a third value: not in GSC). */
    private void writeZones(File dir, double[][] stars) throws Exception {
        // Every zone the reader lists gets both a .cat and a .acc file, and all but zone 1050 are
        // empty.
        for (int zone : UsnoZoneReader.getAllZones()) {
            String base = new File(dir, UsnoZoneReader.toZoneBaseName(zone)).getPath();
            double[][] s = zone == 1050 ? stars : new double[0][];
            try (DataOutputStream cat = new DataOutputStream(new FileOutputStream(base + ".cat"));
                 PrintWriter acc = new PrintWriter(base + ".acc")) {
                for (double[] star : s) {
                    // RA is stored as hours times 5400000: 120 degrees is 8 h, which is written as
                    // 43200000.
                    cat.writeInt((int) Math.round(star[0] / 15 * 5400000));
                    // Dec is shifted by 90 and scaled by 360000: 19.5 becomes 109.5 x 360000 =
                    // 39420000, so the stored value is never negative.
                    cat.writeInt((int) Math.round((star[1] + 90) * 360000));
                    cat.writeInt(star.length > 2 ? 1123145156 : -1123145156);   // gsc or not, field 123, blue 14.5, red 15.6
                }
                // The .acc file has 96 quarter-hour lines, each giving the starting hour and the
                // 1-based record number of the first star at or after it. With the three test
                // stars at 8.0, 8.013 and 8.067 h, the lines up to 8.0 give 1 and every later line
                // gives 4.
                for (int i = 0; i < 96; i++) {
                    int first = 1;   // 1-based number of the first record in this quarter hour
                    for (double[] star : s)
                        if (star[0] / 15 < i / 4.0)
                            first++;
                    acc.println(i / 4.0 + " " + first);
                }
            }
        }
    }

    /**
     * Sets a private static field of the reader through reflection.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = UsnoZoneReader.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void coneSearchReturnsOnlyStarsInsideTheRadius() throws Exception {
        writeZones(tmp.getRoot(), new double[][] {{120.0, 19.5}, {120.2, 19.6, 0}, {121.0, 19.5}});
        // USNO_DIR is read when the class loads; point this run at the test's files, then back
        Field path = UsnoZoneReader.class.getDeclaredField("_path");
        path.setAccessible(true);
        Object saved = path.get(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), gsc = new ByteArrayOutputStream();
        try {
            setStatic("_path", tmp.getRoot().getPath());
            // ACCELERATORS is reset to null together with each change of _path.
            setStatic("ACCELERATORS", null);
            // Arguments are RA, Dec and radius. The star at 120.2, 19.6 lies about 12.8 arcminutes
            // from the centre and must be found. The star at 121, 19.5 lies about 56.6 arcminutes
            // away and must not be. This fits a radius read as arcminutes.
            UsnoZoneReader.query(new String[] {"08:00:00", "+19:30:00", "30"}, new PrintStream(bytes));
            UsnoZoneReader.query(new String[] {"08:00:00", "+19:30:00", "30", "gsc"}, new PrintStream(gsc));
        } finally {
            setStatic("_path", saved);
            setStatic("ACCELERATORS", null);
        }
        String out = bytes.toString();
        // The magnitudes come out red first, then blue; the trailing + goes with the positive
        // third word that the gsc search keeps.
        assertTrue(out, out.contains("SDT1050_00000001\t08:00:00.000\t+19:30:00.00\t15.6\t14.5\t1\t123\t+"));
        assertTrue(out, out.contains("SDT1050_00000002\t08:00:48.000\t+19:36:00.00"));
        assertFalse(out, out.contains("SDT1050_00000003"));
        // With "gsc", only the star written with a positive third word remains; star 2, written
        // negative, is dropped.
        assertTrue(gsc.toString(), gsc.toString().contains("SDT1050_00000001"));
        assertFalse(gsc.toString(), gsc.toString().contains("SDT1050_00000002"));
    }
}
