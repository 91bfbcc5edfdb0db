/*
 * Checks that areas are tiled with the VISTA six-pawprint pattern and that guide stars are
 * allocated to those tiles, through SurveyPointingList and TileCentersToPawprints. setUp prepares
 * the static pattern, frame and display once, and every test shares them. tile turns rows from
 * rect into an area table and runs a list over it. search writes a catalogue whose stars sit at
 * given places, moved by a fixed offset. A test therefore tiles once with no stars to learn where
 * the pawprints fall, then writes stars next to those places and tiles again with allocation on.
 * The checks cover labels, coverage, exclusion, coordinate systems, westward moves when no star is
 * near, stopping from another thread, and the autoguider plot.
 */
package survey.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jsky.catalog.skycat.SkycatCatalog;
import jsky.catalog.skycat.SkycatTable;
import jsky.coords.WorldCoords;

import survey.catalog.DetectorDisplay;
import survey.catalog.DetectorSearch;
import survey.catalog.MagnitudeEntry;
import survey.geom.DetectorFootprint;
import survey.util.AreaDefinition;
import survey.util.Position;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;
import survey.vista.AuxPosRequirements;
import survey.vista.VistaTiles;

/**
 * The tiling engine with the VISTA six-pawprint pattern; run by SurveyPointingListTest with
 * cfg/vista on the class path. Guide stars come from a local catalogue written by each test,
 * searched through the base DetectorSearch.
 */
public class TilingChecks {
  /**
   * Each test gets a fresh folder, so the catalogue file written by search never carries over from
   * one test to the next.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * setUp leaves this reset to its six-pointing pattern, and the tests count pawprints in groups
   * of six on that basis.
   */
  private static VistaTiles pattern;
  private static JFrame frame;
  /**
   * Every DetectorSearch built by search draws on this display, and theAutoguiderPlotShowsAQuery
   * reads the title of its parent frame.
   */
  private static DetectorDisplay display;

  @BeforeClass
  public static void setUp() throws Exception {
    pattern = new VistaTiles();
    // Each pattern name is tried in order, and the loop stops at the first that gives six
    // pointings. If none does, the loop ends on the last name and the assert below fails the whole
    // class.
    for (Object name : pattern.getPatternNames()) {
      pattern.resetPattern((String) name);
      if (pattern.getNumPointings() == 6)
        break;
    }
    assertEquals(6, pattern.getNumPointings());
    // The guide-star requirements are set up for this catalogue name before any search is built.
    AuxPosRequirements.init("UCAC3 at ESO");
    frame = new JFrame();
    display = new DetectorDisplay(frame);
    // This matches the size of the image that theAutoguiderPlotShowsAQuery paints the display
    // into.
    display.setSize(573, 564);
  }

  /**
   * Builds one area row in the column order that tile declares: shape, centre X and Y, two
   * dimensions, angle in degrees, coordinate system and the exclude flag.
   */
  private static Object[] rect(String x, String y, String w, String h, double angle, String sys,
                               boolean exclude) {
    return new Object[] {"Rectangle", x, y, w, h, angle, sys, exclude};
  }

  /** Tiles the areas (table rows) with allocation skipped when search is null. */
  private static SurveyPointingList tile(DetectorSearch search, Object[]... rows) throws Exception {
    // The table starts with no rows; each row passed in adds one area, and excluded areas go in as
    // rows of their own.
    DefaultTableModel model = new DefaultTableModel(
        new Object[] {"Shape", "X", "Y", "Dim1", "Dim2", "Angle", "System", "Exclude"}, 0);
    for (Object[] row : rows)
      model.addRow(row);
    SurveyPointingList list = new SurveyPointingList();
    list.setSkipGuideStarAllocation(search == null);
    // Only a run that finishes returns true; stoppingFromAnotherThreadEndsTheRun shows the false
    // result of a run that was stopped.
    assertTrue(list.addPointings(new AreaDefinition(model), pattern, search));
    return list;
  }

  /** A local catalogue with star "s<i>" at place i moved by (dRa, dDec) degrees, all of mag 12. */
  private DetectorSearch search(List places, double dRa, double dDec) throws Exception {
    // A header line of column names, then a dashed line, then one star per row.
    StringBuilder table = new StringBuilder("id\tra\tdec\tmag\n--\t--\t---\t---\n");
    for (int i = 0; i < places.size(); i++) {
      Position p = (Position) places.get(i);
      // Place i becomes star "s" + i, so the star's id shows which pawprint it was set beside. For
      // example, place 3 at RA 150.2, Dec -30.1 with offsets 0.01 gives s3 at about 150.21,
      // -30.09.
      table.append("s" + i + "\t" + (p.x + dRa) + "\t" + (p.y + dDec) + "\t12.0\n");
    }
    // the catalogue's name (its file name) tells the validation rules: USNO's
    File file = new File(tmp.getRoot(), "usno-test.tab");
    // A second call in the same test overwrites this file.
    Files.writeString(file.toPath(), table);
    DetectorSearch search = new DetectorSearch(MagnitudeEntry.class, 5, 16, 2, 10, 0.3, 5,
        new DetectorFootprint(0.1, 0.1, 0), "guide", 1, 1);
    search.setCatalog(new SkycatCatalog(new SkycatTable(file.getPath())));
    // The search draws its results on the shared display, so the plot test can paint what it
    // found.
    search.setDetectorDisplay(display);
    return search;
  }

  /**
   * Fails unless exactly one "guide" position was allocated, then returns that star's catalogue
   * id, such as "s4".
   */
  private static String starOf(Object pawprint) {
    Collection stars = ((SurveyPointing) pawprint).getAuxiliaryPositions("guide");
    assertEquals(pawprint + " stars", 1, stars.size());
    return ((Position) stars.iterator().next()).info;
  }

  @Test
  public void tilesCoverTheRectangleLabelledAndNumbered() throws Exception {
    // One FK5 rectangle, 2 by 1 degrees, at RA 150, Dec -30. The null search skips guide-star
    // allocation.
    Vector p = tile(null, rect("150", "-30", "2", "1", 0, "FK5", false)).getPointings();
    assertTrue(p.size() > 0);
    assertEquals(0, p.size() % 6);
    for (int i = 0; i < p.size(); i++) {
      SurveyPointing pawprint = (SurveyPointing) p.get(i);
      // Labels read area_tile:pawprint, so index 8 gives "0_1:2".
      assertEquals("0_" + i / 6 + ":" + i % 6, pawprint.info);
      assertEquals(0, pawprint.getSurveyAreaNumber());
      // Only the first pawprint of each tile carries the tile centre.
      assertEquals(i % 6 == 0, pawprint.tileCenter != null);
    }
    // points of the geodesic rectangle, near its edges too, lie in a tile
    for (double dx = -0.98; dx < 1; dx += 0.3) {
      for (double dy = -0.49; dy < 0.5; dy += 0.245) {
        Point2D.Double q = new Point2D.Double(dx, dy);
        // Each offset point is placed on the sky about the rectangle's centre, with angle 0.
        RaDecUtil.rotate(q, 150, -30, true, 0);
        boolean covered = false;
        for (int i = 0; i < p.size(); i += 6) {
          SurveyPointing c = ((SurveyPointing) p.get(i)).tileCenter;
          // A point counts as covered when the bounds of any tile, taken at that tile's centre,
          // contain it.
          covered |= pattern.getBounds2DAt(c.x, c.y).contains(q);
        }
        assertTrue(q + " not covered", covered);
      }
    }
  }

  @Test
  public void anExcludedAreaLosesItsTiles() throws Exception {
    Object[] area = rect("150", "-30", "4", "1", 0, "FK5", false);
    // First the full 4-degree strip is tiled, then the same strip with an excluded 3 by 2
    // rectangle covering its west end, RA 147 to 150.
    Vector all = tile(null, area).getPointings();
    Vector kept = tile(null, area, rect("148.5", "-30", "3", "2", 0, "FK5", true)).getPointings();
    assertTrue(kept.size() > 0);
    assertTrue(kept.size() < all.size());
    // the westernmost tile lay wholly in the excluded area
    for (int i = 0; i < kept.size(); i += 6)
      assertTrue(((SurveyPointing) kept.get(i)).tileCenter.x > 149);
  }

  @Test
  public void rotatedAndGalacticAreasComeOutInFk5() throws Exception {
    // A 1-degree square rotated by 90 degrees fits in one tile, so six pawprints come back.
    Vector r = tile(null, rect("150", "-30", "1", "1", 90, "FK5", false)).getPointings();
    assertEquals(6, r.size());
    SurveyPointing c = ((SurveyPointing) r.get(0)).tileCenter;
    assertEquals(150, c.x, 1e-6);
    assertEquals(-30, c.y, 1e-6);
    assertEquals(90, c.a, 1e-6);
    // The pawprints of the unrotated pattern at the same centre, to compare the rotated offsets
    // against.
    SurveyPointing[] unrotated = pattern.getPointingsAt(150, -30);
    // Multiplying RA differences by cos(Dec) turns them into distances on the sky. The tolerance
    // below is 2 arcsec.
    double cos = Math.cos(Math.toRadians(-30));
    for (int i = 0; i < 6; i++) {
      SurveyPointing p = (SurveyPointing) r.get(i);
      // turned by 90 degrees: the pattern's north offsets point east, its east offsets south
      assertEquals((unrotated[i].y + 30) * 3600, (p.x - 150) * cos * 3600, 2);
      assertEquals(-(unrotated[i].x - 150) * cos * 3600, (p.y + 30) * 3600, 2);
      // north turns a little from one pawprint to the next
      assertEquals(90, p.a, 0.2);
    }

    // A galactic rectangle at l 300, b 10 must come back with its tile centre in FK5.
    Vector g = tile(null, rect("300", "10", "1", "1", 0, "GAL", false)).getPointings();
    assertEquals(6, g.size());
    c = ((SurveyPointing) g.get(0)).tileCenter;
    Point2D.Double center = new Point2D.Double(300, 10);
    Point2D.Double north = new Point2D.Double(300, 10.1);
    // The centre and a point 0.1 degree north of it in galactic coordinates are both converted to
    // FK5. The angle from one to the other is the bearing of galactic north that the tile must
    // keep.
    RaDecUtil.convert(center, RaDecUtil.GAL, RaDecUtil.FK5);
    RaDecUtil.convert(north, RaDecUtil.GAL, RaDecUtil.FK5);
    assertEquals(center.x, c.x, 1e-6);
    assertEquals(center.y, c.y, 1e-6);
    // the tile keeps to galactic north
    assertEquals(WorldCoords.dispos(c.x, c.y, north.x, north.y)[1], c.a, 0.01);
    // Every pawprint's angle stays within 0.1 degree of the tile's own.
    for (int i = 0; i < 6; i++)
      assertEquals(c.a, ((SurveyPointing) g.get(i)).a, 0.1);
  }

  @Test
  public void eachPawprintGetsItsStar() throws Exception {
    Object[] area = rect("150", "-30", "1", "1", 0, "FK5", false);
    // A first run without stars gives the pawprint places. The catalogue then puts star s_i 0.01
    // degree from pawprint i in both RA and Dec.
    Vector places = tile(null, area).getPointings();
    DetectorSearch search = search(places, 0.01, 0.01);
    SurveyPointingList list = tile(search, area);
    Vector p = list.getPointings();
    assertEquals(6, p.size());
    // Every pawprint found a star where it stood, so no tile had to move back.
    assertTrue(list.getBacktrackCenters().isEmpty());
    // Pawprint i gets the star written next to it, not one belonging to a neighbour.
    for (int i = 0; i < 6; i++)
      assertEquals("s" + i, starOf(p.get(i)));
    // The report for this run, where every pawprint got its star, ends in ": 0".
    assertTrue(search.createHtmlReport(p).endsWith(": 0"));
  }

  @Test
  public void withNoStarNearTheTileItMovesWest() throws Exception {
    // small enough for the moved tile to cover it still
    Object[] area = rect("150", "-30", "0.5", "0.5", 0, "FK5", false);
    Vector places = tile(null, area).getPointings();
    // each star 0.3 degrees west of its pawprint
    SurveyPointingList list = tile(search(places, -0.3 / Math.cos(Math.toRadians(30)), 0), area);
    Vector p = list.getPointings();
    assertEquals(6, p.size());
    SurveyPointing before = ((SurveyPointing) places.get(0)).tileCenter;
    SurveyPointing after = ((SurveyPointing) p.get(0)).tileCenter;
    // The tile moved more than 0.1 degree of RA west and kept its Dec to within 0.001.
    assertTrue(after.x < before.x - 0.1);
    assertEquals(before.y, after.y, 0.001);
    assertFalse(list.getBacktrackCenters().isEmpty());
    // The last backtrack centre recorded has the RA where the final tile settled.
    Position last = (Position) list.getBacktrackCenters().lastElement();
    assertEquals(after.x, last.x, 1e-9);
    for (int i = 0; i < 6; i++)
      starOf(p.get(i));
  }

  @Test
  public void aLongBacktrackStillMovesTheRowOn() throws Exception {
    // one row of five tiles; the catalogue has no stars east of RA 151.2, in the fourth tile
    Object[] area = rect("150", "-30", "6", "0.3", 0, "FK5", false);
    // The pawprint count from a run without allocation is the limit the run with stars must not
    // pass.
    int skipped = tile(null, area).getPointings().size();
    List stars = new Vector();
    // A grid of stars every 0.03 degree, from RA 144 to just below 151.2 and from Dec -30.3 to
    // -29.7, leaving the east end of the strip empty.
    for (double ra = 144; ra < 151.2; ra += 0.03)
      for (double dec = -30.3; dec < -29.7; dec += 0.03)
        stars.add(new Position(ra, dec));
    SurveyPointingList list = tile(search(stars, 0, 0), area);
    Vector p = list.getPointings();
    assertFalse(list.getBacktrackCenters().isEmpty());
    assertTrue(p.size() + " pawprints", p.size() <= skipped);
    // a tile moves west at most half the step, so each tile lies at least that far east of the last
    double halfStep = pattern.getNextPrimitiveMinDeltaRa(0) / 7200.;
    for (int i = 6; i < p.size(); i += 6)
      assertTrue(((SurveyPointing) p.get(i)).tileCenter.x - ((SurveyPointing) p.get(i - 6)).tileCenter.x > halfStep);
  }

  @Test
  public void stoppingFromAnotherThreadEndsTheRun() throws Exception {
    final SurveyPointingList list = new SurveyPointingList();
    list.setSkipGuideStarAllocation(true);
    final CountDownLatch notified = new CountDownLatch(1);
    final CountDownLatch stopped = new CountDownLatch(1);
    // On its first notification the observer blocks the worker until stopped is counted down. This
    // makes stopAdding arrive while a tile is still being built.
    list.addObserver((o, arg) -> {
      notified.countDown();
      try {
        stopped.await();
      } catch (InterruptedException e) {
      }
    });
    // A 20 by 10 degree area keeps the run far from finished when the stop arrives.
    DefaultTableModel model = new DefaultTableModel(0, 8);
    model.addRow(rect("150", "-30", "20", "10", 0, "FK5", false));
    final AreaDefinition areas = new AreaDefinition(model);
    // Holds the worker's Boolean result, or the exception it threw, for the main thread to check.
    final Object[] result = new Object[1];
    Thread worker = new Thread(() -> {
      try {
        result[0] = list.addPointings(areas, pattern, null);
      } catch (Exception e) {
        result[0] = e;
      }
    });
    worker.start();
    notified.await();
    // The stop is requested before the observer lets the worker go on, so the worker sees it at
    // its next step.
    list.stopAdding();
    stopped.countDown();
    // Waits at most 10 seconds, so a run that ignores the stop fails the test instead of hanging
    // it.
    worker.join(10000);
    assertFalse(worker.isAlive());
    assertEquals(Boolean.FALSE, result[0]);
    // the unfinished tile is dropped
    assertTrue(list.getPointings().isEmpty());
  }

  @Test
  public void tileCentersToPawprintsEndsWithEachPawprintsOwnStar() throws Exception {
    // Two tile centres 2 degrees apart in RA at Dec -30.
    Vector centers = new Vector(Arrays.asList(new SurveyPointing(150, -30),
                                              new SurveyPointing(152, -30)));
    Vector places = new Vector();
    for (Object c : centers)
      places.addAll(Arrays.asList(pattern.getPointingsAt(((Position) c).x, ((Position) c).y)));
    final DetectorSearch search = search(places, 0.01, 0.01);
    final TileCentersToPawprints list = new TileCentersToPawprints();
    final Object[] result = new Object[1];
    Thread worker = new Thread(() -> {
      try {
        result[0] = list.addPointings(centers, pattern, search);
      } catch (Exception e) {
        result[0] = e;
      }
    });
    worker.start();
    // Waits up to a minute. If the worker is still running, stopAdding ends it and the join that
    // follows waits without a limit.
    worker.join(60000);
    list.stopAdding();
    worker.join();
    assertEquals(Boolean.TRUE, result[0]);
    Vector p = list.getPointings();
    // Two tiles of six pawprints each.
    assertEquals(12, p.size());
    for (int i = 0; i < 12; i++) {
      assertEquals("0_" + i / 6 + ":" + i % 6, ((SurveyPointing) p.get(i)).info);
      assertEquals("s" + i, starOf(p.get(i)));
    }
  }

  @Test
  public void theAutoguiderPlotShowsAQuery() throws Exception {
    SurveyPointing pointing = new SurveyPointing(150, -30);
    // One star 0.01 degree from the single pointing, written as a USNO-named catalogue.
    DetectorSearch search = search(Arrays.asList(pointing), 0.01, 0.01);
    assertTrue(search.query(pointing));
    // The query titles the display's frame after the search it shows.
    assertTrue(frame.getTitle().startsWith("guide centred at"));
    BufferedImage image = new BufferedImage(573, 564, BufferedImage.TYPE_INT_RGB);
    display.paint(image.getGraphics());
    int cyan = 0;
    // Counts the pixels painted exactly cyan.
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if (image.getRGB(x, y) == Color.cyan.getRGB())
          cyan++;
    // the star found, a valid one in the box, is drawn in cyan
    assertTrue(cyan > 0);
  }
}
