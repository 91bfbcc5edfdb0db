/*
 * Checks the catalogue-side jobs against a local UCAC3-named table, local USNO zone files and a
 * catalogue that stops answering. It covers which stars the AG guide-star validation accepts, how
 * GuideShiftSearch steps west to a valid star and fails when every query fails, the GSC2 double
 * exemption, and the CatalogDisplay and DetectorDisplay panels. setUp writes the table and a
 * Skycat config into a temporary directory and points the jsky config property at that file. It
 * then initialises AuxPosRequirements with the catalogue's name, so all tests share the static
 * ucac3 catalogue and its AG rules. validIds sorts the entries and asks the validation about each
 * index in turn.
 */
package survey.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import jsky.catalog.Catalog;
import jsky.catalog.QueryArgs;
import jsky.catalog.QueryResult;
import jsky.catalog.skycat.SkycatConfigFile;
import jsky.coords.CoordinateRadius;
import jsky.coords.WorldCoords;

import survey.geom.DetectorFootprint;
import survey.usno.UsnoCatalog;
import survey.util.SurveyDefCfg;
import survey.util.SurveyPointing;
import survey.vista.AuxPosRequirements;
import survey.vista.VistaTiles;

/**
 * The catalogue jobs that need the VISTA configuration, run by CatalogJobsTest in a JVM with
 * cfg/vista on its system class path (AG limits there: UCAC3 and USNO 11 to 16, LOWFS 11 to 14.5,
 * 10 arcsec separation, 2.5 mag; all UCAC3 flag checks on).
 */
public class CatalogJobs {
    /**
     * Holds the UCAC3 table, its config and the USNO zone files that the USNO test writes later.
     */
    static File dir;
    static Catalog ucac3;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("catalog").toFile();
        String h = "id\tra\tdec\tmag\tdb\tot\t2massid\tnu1\tclbl\tleda\n--\t--\t---\t---\t--\t--\t--\t--\t--\t--\n";
        // U1 to U9 lie 5 seconds of RA apart at Dec -30. Each of U2 to U7 differs from U1 in one
        // flag column, U8 leaves the flag columns empty and U9 has magnitude 18. S1 and S2 lie
        // near RA 200, away from the other stars.
        Files.writeString(new File(dir, "ucac3.tab").toPath(), h
                + "U1\t10:00:00\t-30:00:00\t13\t0\t0\t12345\t3\t2\t0\n"
                + "U2\t10:00:05\t-30:00:00\t13\t1\t0\t12345\t3\t2\t0\n"
                + "U3\t10:00:10\t-30:00:00\t13\t0\t3\t12345\t3\t2\t0\n"
                + "U4\t10:00:15\t-30:00:00\t13\t0\t0\t0\t3\t2\t0\n"
                + "U5\t10:00:20\t-30:00:00\t13\t0\t0\t12345\t0\t2\t0\n"
                + "U6\t10:00:25\t-30:00:00\t13\t0\t0\t12345\t3\t0\t0\n"
                + "U7\t10:00:30\t-30:00:00\t13\t0\t0\t12345\t3\t2\t1\n"
                + "U8\t10:00:35\t-30:00:00\t13\t\t\t\t\t\t\n"
                + "U9\t10:00:40\t-30:00:00\t18\t0\t0\t12345\t3\t2\t0\n"
                + "S1\t13:20:00\t-30:00:00\t18\t0\t0\t12345\t3\t2\t0\n"   // faint, next to the pointing
                + "S2\t13:19:12\t-30:00:00\t13\t0\t0\t12345\t3\t2\t0\n"); // valid, 0.2 deg west
        Files.writeString(new File(dir, "skycat.cfg").toPath(),
                "serv_type: local\nlong_name: UCAC3 at ESO\nurl: ucac3.tab\n");
        // Set before getConfigFile so that this file, and not any other Skycat config, supplies
        // catalogue 0.
        System.setProperty("jsky.catalog.skycat.config", new File(dir, "skycat.cfg").getPath());
        ucac3 = SkycatConfigFile.getConfigFile().getCatalog(0);
        // Built before AuxPosRequirements.init, in the same order that TilingChecks.setUp uses.
        new VistaTiles();
        AuxPosRequirements.init(ucac3.getName());
    }

    /** The ids of the entries that the program's AG validation accepts. */
    static TreeSet<String> validIds(ComparableEntry[] entries, String catalogName) {
        // isValid receives the whole array and an index, so the order of the entries is part of
        // its input. The caller's array is reordered in place.
        Arrays.sort(entries);
        GuideStarValidation v = AuxPosRequirements.getAuxPosRequirements("AG").getGuideStarValidation(catalogName);
        TreeSet<String> valid = new TreeSet<String>();
        for (int i = 0; i < entries.length; i++) {
            if (v.isValid(entries, i, catalogName, "AG")) {
                valid.add(entries[i].info);
            }
        }
        return valid;
    }

    @Test
    public void ucac3StarsWithABadFlagOrMagnitudeAreRejected() throws Exception {
        // All nine U stars fall within the radius, while S1 and S2, near RA 200, do not.
        ComparableEntry[] e = RadiusSearch.query(ucac3,
                new CoordinateRadius(new WorldCoords(150, -30), 10), MagnitudeEntry.class);
        assertEquals(9, e.length);
        // U2 to U7 each fail on their one changed flag column, and U9 is fainter than the limit of
        // 16. U1 and U8, with its empty flags, pass.
        assertEquals("[U1, U8]", validIds(e, ucac3.getName()).toString());
    }

    @Test
    public void usnoStarsOutOfRangeOrWithACloseBrightNeighbourAreRejected() throws Exception {
        System.setProperty("USNO_DIR", dir.getPath()); // before UsnoZoneReader loads
        // 5 arcsec north of Dec -29.9.
        double d = -29.9 + 5 / 3600.;
        RadiusSearchTest.writeZoneFiles(dir, 600, new double[][] {
            {150.00, -29.9, 13}, {150.02, -29.9, 17}, {150.04, -29.9, 10},
            {150.06, -29.9, 14}, {150.06, d, 13},     // 5 arcsec apart, 1 mag: both rejected
            {150.08, -29.9, 12}, {150.08, d, 15.5}}); // the fainter one rejected only
        UsnoCatalog usno = new UsnoCatalog();
        // All seven stars lie within the radius around the middle one.
        ComparableEntry[] e = RadiusSearch.query(usno,
                new CoordinateRadius(new WorldCoords(150.04, -29.9), 5), MagnitudeEntry.class);
        assertEquals(7, e.length);
        // Ids count the stars of the zone file from one. The first star (mag 13) and the sixth
        // (mag 12, brighter than its neighbour) pass. Mag 17 and 10 are out of range, the 1-mag
        // pair 5 arcsec apart both fail, and the fainter star of the other pair fails.
        assertEquals("[SDT0600_00000001, SDT0600_00000006]", validIds(e, usno.getName()).toString());
    }

    @Test
    public void guideShiftSearchStepsWestToTheFirstValidStar() throws Exception {
        DetectorFootprint footprint = new DetectorFootprint(0.05, 0.05, 0);
        GuideShiftSearch search = new GuideShiftSearch(ucac3, footprint,
                AuxPosRequirements.getAuxPosRequirements("AG").getGuideStarValidation(ucac3.getName()));
        // The search starts at RA 200, Dec -30, where S1 sits but is too faint at mag 18.
        search.init(new SurveyPointing(200, -30), 0.5);
        double offset = Double.POSITIVE_INFINITY;
        int searches = 0;
        // nextSearch returns infinity until a search finds a valid star. The loop stops after 10
        // searches so the test cannot loop forever.
        while (Double.isInfinite(offset) && searches++ < 10) {
            offset = search.nextSearch();
        }
        assertEquals(200 - 0.025 - 199.8, offset, 1e-9); // west edge of the footprint to S2
        // The third search is the first to reach S2.
        assertEquals(3, searches);
    }

    @Test
    public void guideShiftSearchThrowsWhenEveryQueryFails() throws Exception {
        final int[] queries = {0};
        // The first query goes on to the UCAC3 table, and every later one throws.
        Catalog failing = new Catalog() { // answers once, then can't be reached
            public String getName() {
                return ucac3.getName();
            }
            public QueryResult query(QueryArgs args) throws IOException {
                if (queries[0]++ > 0) throw new IOException("can't be reached");
                return ucac3.query(args);
            }
        };
        GuideShiftSearch search = new GuideShiftSearch(failing, new DetectorFootprint(0.05, 0.05, 0),
                AuxPosRequirements.getAuxPosRequirements("AG").getGuideStarValidation(ucac3.getName()));
        search.init(new SurveyPointing(200, -30), 0.5);
        // The one working query is enough to find S2.
        assertEquals(200 - 0.025 - 199.8, search.findNearestGuideStar(199.8, -30), 1e-9);
        try {
            // The second call has only failing queries, so it must throw instead of returning the
            // star from the call before.
            search.findNearestGuideStar(199.8, -30);
            fail("the last search's star returned");
        } catch (IOException e) {
            // The counter reaches four: the catalogue answered the first query and refused the
            // rest.
            assertEquals(4, queries[0]);
        }
    }

    @Test
    public void gsc2DoublesAreExemptedOnlyWhileTheirRemovalIsSwitchedOn() throws Exception {
        ComparableEntry[] e = {new MagnitudeEntry(), new MagnitudeEntry()};
        e[1].y = 1 / 3600.; // 1 arcsec apart, within the 2 arcsec double distance of sadt.cfg
        e[0].mag = e[1].mag = 13;
        String p = GuideStarValidation.PROPERTY_GSC2_REMOVE_DOUBLES;
        // With the removal of doubles switched on, the pair 1 arcsec apart still counts as
        // sufficiently separated.
        assertTrue(new GuideStarValidation(11, 16, 2.5, 10, 1, 5, "GSC2", "AG").sufficientSeparation(e, 0, "GSC2"));
        SurveyDefCfg.setProperty(p, "false");
        try {
            // This validation is built after the property is changed, so it is created under the
            // switched-off setting.
            assertFalse(new GuideStarValidation(11, 16, 2.5, 10, 1, 5, "GSC2", "AG").sufficientSeparation(e, 0, "GSC2"));
        } finally {
            // Restored to "true" for the other tests in this JVM.
            SurveyDefCfg.setProperty(p, "true");
        }
    }

    @Test
    public void catalogDisplayMainPlotsTheEntriesOfItsSearches() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Typing "0" chooses catalogue 0. The arguments come in triples of RA, Dec and radius, one
        // search per triple.
        System.setIn(new ByteArrayInputStream("0\n".getBytes()));
        CatalogDisplay.main(new String[] {"10:00:00", "-30:00:00", "2", "00:00:00", "+80:00:00", "1", // nothing found
                                          "10:00:00", "-30:00:00", "2"});
        // Looks for the visible window titled "CatalogDisplay" and paints its first component into
        // an image.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f.getTitle().equals("CatalogDisplay")) {
                CatalogDisplay panel = (CatalogDisplay) ((JFrame) f).getContentPane().getComponent(0);
                BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
                panel.paint(image.createGraphics());
                f.dispose();
                int entryPixels = 0, outlinePixels = 0;
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        int rgb = image.getRGB(x, y);
                        // Entries are counted in blue or magenta and the search-area outline in
                        // black.
                        entryPixels += rgb == Color.blue.getRGB() || rgb == Color.magenta.getRGB() ? 1 : 0;
                        outlinePixels += rgb == Color.black.getRGB() ? 1 : 0;
                    }
                }
                assertTrue("entries drawn", entryPixels > 0);
                assertTrue("search area outline drawn", outlinePixels > 0);
                return;
            }
        }
        assertTrue("no CatalogDisplay window", false);
    }

    @Test
    public void detectorDisplayDrawsWithinItsGraphicsAndSelectsTheClickedEntry() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        final MagnitudeEntry star = new MagnitudeEntry(); // 0.1 deg of RA (0.05 deg on the sky) east
        star.xCenter = 150;
        star.x = 150.1;
        star.yCenter = star.y = -60;
        star.mag = 10;
        star.info = "S";
        // The subclass sets the entries and the footprint directly, so no catalogue is queried.
        DetectorSearch search = new DetectorSearch() {
            { _entries = new ComparableEntry[] {star}; _detectorFootprint = new DetectorFootprint(0.1, 0.1, 0); }
        };
        JFrame frame = new JFrame();
        DetectorDisplay display = new DetectorDisplay(frame);
        display.setSize(500, 500);
        display.reset(search);
        BufferedImage image = new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.translate(500, 0); // the panel's place in its window
        display.paint(g);
        int xMin = 1000, xMax = -1, yMin = 500, yMax = -1;
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 500; y++) {
                if (image.getRGB(x, y) == Color.magenta.getRGB()) {
                    xMin = Math.min(xMin, x);
                    xMax = Math.max(xMax, x);
                    yMin = Math.min(yMin, y);
                    yMax = Math.max(yMax, y);
                }
            }
        }
        // Nothing magenta left of x 500 shows that the display drew only inside the area moved by
        // its graphics' translation.
        assertTrue("entry drawn at " + xMin, xMin >= 500);
        // Clicks the centre of the drawn entry, in panel coordinates, by taking off the 500-pixel
        // translation.
        display.mouseClicked(new MouseEvent(display, MouseEvent.MOUSE_CLICKED, 0, 0,
                (xMin + xMax) / 2 - 500, (yMin + yMax) / 2, 1, false));
        assertTrue(frame.getTitle(), frame.getTitle().startsWith("Selected Object: S "));
    }
}
