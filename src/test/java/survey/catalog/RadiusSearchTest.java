/*
 * Tests RadiusSearch's query and its command-line main against tables, local USNO zone files and
 * an unreachable server, all written into a temporary folder. It also tests the sort order of the
 * entry types. writeZoneFiles builds a complete set of zone files readable through UsnoZoneReader,
 * and CatalogJobs uses it as well. runMain starts a separate JVM with the folder first on the
 * class path, so the sadt.cfg written there is found. It types the catalogue choice on standard
 * input and returns the combined output.
 */
package survey.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jsky.catalog.skycat.SkycatCatalog;
import jsky.catalog.skycat.SkycatConfigFile;
import jsky.catalog.skycat.SkycatTable;
import jsky.coords.CoordinateRadius;
import jsky.coords.WorldCoords;

import survey.geom.DetectorFootprint;
import survey.usno.UsnoZoneReader;

public class RadiusSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Writes the 24 USNO zone files; the stars {RA, Dec, mag} (degrees) go into the given zone. */
    static void writeZoneFiles(File dir, int zone, double[][] stars) throws IOException {
        StringBuilder acc = new StringBuilder();
        // 96 lines, whose first number steps by 0.25 from 0 to 23.75, each followed by 1.
        for (int i = 0; i < 96; i++) {
            acc.append(i / 4.0).append(" 1\n");
        }
        // Every zone gets its .acc and .cat files, but only the named zone gets stars; the others
        // have empty .cat files.
        for (int z : UsnoZoneReader.getAllZones()) {
            Files.writeString(new File(dir, UsnoZoneReader.toZoneBaseName(z) + ".acc").toPath(), acc);
            DataOutputStream cat = new DataOutputStream(
                    new FileOutputStream(new File(dir, UsnoZoneReader.toZoneBaseName(z) + ".cat")));
            for (int i = 0; z == zone && i < stars.length; i++) {
                // Positions are written as integer counts of 1/360000 degree. Dec is shifted by 90
                // so it is never negative: -29.995 becomes 60.005 × 360000 = 21601800.
                cat.writeInt((int) Math.round(stars[i][0] * 360000));
                cat.writeInt((int) Math.round((stars[i][1] + 90) * 360000));
                int mag = (int) Math.round(stars[i][2] * 10);
                // For magnitude 13.5, mag is 135, so the integer written is 1000000 + 135000 + 135
                // = 1135135.
                cat.writeInt(1000000 + mag * 1000 + mag); // field 1, blue and red magnitude
            }
            cat.close();
        }
    }

    /** Runs the main as its users do: the cfg directory first on the class path, the choice typed in. */
    private String runMain(String choice) throws Exception {
        // The child JVM uses the test class path when surefire provides one, and otherwise this
        // JVM's own class path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", tmp.getRoot() + File.pathSeparator
                        + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Djsky.catalog.skycat.config=" + new File(tmp.getRoot(), "skycat.cfg"),
                "survey.catalog.RadiusSearch", "10:00:00", "-30:00:00", "1")
                .redirectErrorStream(true).start();
        p.getOutputStream().write((choice + "\n").getBytes());
        // Closing the input after the choice means that any further read by main sees end of
        // input.
        p.getOutputStream().close();
        // All output is read before waitFor, so a child that fills the pipe cannot block both
        // processes.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void mainPrintsTheStarsWithinTheRadiusOfALocalTableAndOfLocalUsno() throws Exception {
        write("sadt.cfg", "USNO_DIR=" + tmp.getRoot() + "\n");
        write("skycat.cfg", "serv_type: local\nlong_name: UCAC3 at ESO\nurl: stars.tab\n");
        // S1 is 0.3 arcmin from the centre, S2 1.2 arcmin
        write("stars.tab", "id\tra\tdec\tJmag\n--\t--\t---\t----\n"
                + "S1\t10:00:00\t-30:00:18\t12.5\nS2\t10:00:00\t-30:01:12\t11.0\n[EOD]\n");
        // The first USNO star is 0.005 degree (18 arcsec) from the centre, inside the 1-arcmin
        // radius. The second is 72 arcsec away, outside it.
        writeZoneFiles(tmp.getRoot(), 600, new double[][] {{150, -29.995, 13.5}, {150, -29.98, 13.5}});

        String local = runMain("0");
        assertTrue(local, local.contains("0: UCAC3 at ESO") && local.contains("1: Local USNO"));
        assertTrue(local, local.contains("\nUsing catalog 0: UCAC3 at ESO"));
        assertTrue(local, local.contains("entriesS1, 10:00:00.000, -30:00:18"));
        assertFalse(local, local.contains("S2,"));

        String usno = runMain("1");
        assertTrue(usno, usno.contains("entriesSDT0600_00000001, 10:00:00.000, -29:59:42"));
        assertTrue(usno, usno.contains("mag=13.5"));
        assertFalse(usno, usno.contains("SDT0600_00000002"));
    }

    @Test
    public void columnsAreFoundByNameAndTheFirstUsableMagnitudeIsTaken() throws Exception {
        // A keyword comment, a blank line, then the column names. D comes after [EOD], so it is
        // not read.
        File table = write("t.tab", "# keyword: value\n\nid\tra\tdec\tmag\tJmag\tpmra\tpmde\tot\n"
                + "--\t--\t---\t---\t----\t----\t----\t--\n"
                + "A\t00:00:00\t+00:00:00\t15.0\t12.0\t3.5\t-2.0\t1\n"
                + "B\t00:00:01\t+00:00:00\t15.0\t\tx\t\t\n"
                + "C\t00:00:02\t+00:00:00\t0\t\t\t\t\n[EOD]\nD\t00:00:03\t+00:00:00\t9\t\t\t\t\n");
        ComparableEntry[] e = RadiusSearch.query(new SkycatCatalog(new SkycatTable(table.getPath())),
                new CoordinateRadius(new WorldCoords(0, 0), 1), MagnitudeEntry.class);
        // A, B and C are read; D is not.
        assertEquals(3, e.length);
        assertEquals("A", e[0].info);
        assertEquals(12.0, e[0].mag, 0); // Jmag comes before mag
        assertEquals(3.5, e[0].raPm, 0);
        assertEquals(-2.0, e[0].decPm, 0);
        assertEquals(1, e[0].type);
        assertEquals(15.0, e[1].mag, 0); // empty Jmag: the next column
        assertEquals(ComparableEntry.PM_RA_NOTSET, e[1].raPm, 0);
        // C's only magnitude is 0, which is not usable, so it gets 99.9.
        assertEquals(99.9, e[2].mag, 0); // no usable magnitude
    }

    @Test
    public void aQueryAtNegativeRaGivesEntriesNearTheCentre() throws Exception {
        // W at 23:58:24 is RA 359.6 and E at 00:00:24 is RA 0.1, so both lie near RA 0 from
        // opposite sides.
        File table = write("w.tab", "id\tra\tdec\tmag\n--\t--\t---\t---\n"
                + "W\t23:58:24\t+00:00:00\t10\nE\t00:00:24\t+00:00:00\t10\n");
        ComparableEntry[] e = RadiusSearch.query(new SkycatCatalog(new SkycatTable(table.getPath())),
                new CoordinateRadius(new WorldCoords(-0.5, 0), 60), MagnitudeEntry.class);
        assertEquals(2, e.length);
        // Around a centre at RA -0.5, RA 359.6 comes back as -0.4, not 359.6.
        assertEquals(-0.4, e[0].x, 1e-9);
        assertEquals(0.1, e[1].x, 1e-9);
        assertEquals(-0.5, e[1].xCenter, 1e-9);
    }

    @Test
    public void aCatalogueServerCannotBeReached() throws Exception {
        // The config names a catalogue server whose host cannot be reached.
        System.setProperty("jsky.catalog.skycat.config",
                write("server.cfg", "serv_type: catalog\nlong_name: GSC2 at ESO\nurl: http://x/\n").getPath());
        try {
            RadiusSearch.query(SkycatConfigFile.getConfigFile().getCatalog(0),
                    new CoordinateRadius(new WorldCoords(10, 10), 1), MagnitudeEntry.class);
            fail("no exception");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("can't be reached"));
        } finally {
            // Cleared so that later tests do not read this config.
            System.clearProperty("jsky.catalog.skycat.config");
        }
    }

    @Test
    public void entriesOfEqualMagnitudeDistanceOrOffsetSortAndCompareEqual() throws Exception {
        // The footprint is set statically, before any DetectorProximityEntry is built.
        DetectorProximityEntry.setFootprint(new DetectorFootprint(0.1, 0.1, 0), 10, 0);
        for (Class type : new Class[] {MagnitudeEntry.class, ProximityEntry.class, DetectorProximityEntry.class}) {
            // Sixteen pairs with x alternating between 0 and 1 and mag between 10 and 11. After
            // sorting, the first two entries share a key, so they must compare equal.
            ComparableEntry[] e = new ComparableEntry[32]; // two keys alternating
            for (int i = 0; i < e.length; i++) {
                e[i] = (ComparableEntry) type.getDeclaredConstructor().newInstance();
                e[i].x = i % 2;
                e[i].mag = 10 + i % 2;
            }
            Arrays.sort(e);
            assertEquals(type.getName(), 0, e[0].compareTo(e[0]));
            assertEquals(type.getName(), 0, e[0].compareTo(e[1]));
        }
    }
}
