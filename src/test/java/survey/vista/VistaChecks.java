/*
 * Checks the VISTA tiling, the instrument-file and sadt.cfg readers, the guide-star requirements
 * and validation, and the survey-file writer and reader against the configuration found on the
 * class path. Building a VistaTiles makes it the shared current instance, so each test that needs
 * the configuration builds one before calling the readers or the IO classes. checkPawprints and
 * writeAndReadBack are public and static, so the VST checks can run them with VST subclasses.
 */
package survey.vista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import survey.catalog.ComparableEntry;
import survey.catalog.MagnitudeEntry;
import survey.util.SdtXML;
import survey.util.SurveyPointing;

/**
 * Runs with cfg/vista first on the system class path (see VistaConfigurationTest).
 */
public class VistaChecks {

  /** Pawprint n of a pattern lies at the detector-unit offsets times the CCD size from the centre. */
  public static void checkPawprints(VistaTiles tiles, String pattern, double[] unitsX, double[] unitsY) {
    // Fails if any VistaTiles was built after tiles, since the current instance is shared by all
    // code.
    assertSame(tiles, VistaTiles.getCurrentInstance());
    tiles.resetPattern(pattern);
    SurveyPointing[] p = tiles.getPointingsAt(10.0, 0.0);
    assertEquals(unitsX.length, p.length);
    for (int i = 0; i < p.length; i++) {
      // At Dec 0 an X offset adds straight onto RA, e.g. -0.475 × 694.3 / 3600 ≈ -0.09161 deg
      // gives x ≈ 9.90839.
      assertEquals(10.0 + unitsX[i] * tiles.getCcdSizeX() / 3600., p[i].x, 1e-4);
      assertEquals(unitsY[i] * tiles.getCcdSizeY() / 3600., p[i].y, 1e-9);
    }
    // getTileCenter(n) finds the centre back from pawprint n, far from the equator too
    p = tiles.getPointingsAt(200.0, -60.0);
    // Every pawprint index must lead back to the same centre to within 1e-9 deg.
    for (int i = 0; i < p.length; i++) {
      double[] c = tiles.getTileCenter(i, p[i].x, p[i].y);
      assertEquals(200.0, c[0], 1e-9);
      assertEquals(-60.0, c[1], 1e-9);
    }
    // the step to the next tile is the tile's extent less the overlap
    double extentX = tiles.getMaxOffsetsX() - tiles.getMinOffsetsX() + tiles.getDetectorGroupWidth();
    // The returned step and getNextPrimitiveX must both be the extent less the overlap, in the
    // same units as the offsets and group width.
    assertEquals(extentX - 100.0, tiles.setTileXOverlap(100.0), 1e-9);
    assertEquals(extentX - 100.0, tiles.getNextPrimitiveX(), 1e-9);
    // Puts the overlap back to zero, as the tiles object stays the current instance for later
    // checks.
    tiles.setTileXOverlap(0.0);
  }

  @Test
  public void vistaPatternsFromTheShippedFiles() {
    VistaTiles tiles = new VistaTiles();
    // The names must come back in this order.
    assertEquals(Arrays.asList("Tile1", "Tile3", "Tile6"), tiles.getPatternNames());
    // A tolerance of 0 demands the exact value read from the file.
    assertEquals(694.3, tiles.getCcdSizeX(), 0);
    // the pawprint spans the 4 x 4 detectors: 1.292 x 1.017 degrees
    assertEquals(1.292, tiles.getDetectorGroupWidth() / 3600., 1e-3);
    assertEquals(1.017, tiles.getDetectorGroupHeight() / 3600., 1e-3);
    // Tile6 is two columns in X by three rows in Y, listed column by column.
    checkPawprints(tiles, "Tile6", new double[] {-.475, -.475, -.475, .475, .475, .475},
                   new double[] {-.475, 0, .475, -.475, 0, .475});
    // resetPattern also sets the current pattern name.
    assertEquals("Tile6", tiles.getCurrentPatternName());
  }

  @Test
  public void esoCfgFileValues() throws Exception {
    String isf = new VistaTiles().getVircamIsfPath();
    // CCD.XSIZE_PIX comes first in the file: only the whole keyword matches
    assertEquals(694.3, VistaTiles.readEsoCfgFileValue(isf, "CCD.XSIZE"), 0);
    // A dotted keyword with a detector part is read the same way.
    assertEquals(11.0, VistaTiles.readEsoCfgFileValue(isf, "CCD.AG_PY.MINMAG"), 0);
    try {
      // A keyword that is only a longer form of one in the file must not match it.
      VistaTiles.readEsoCfgFileValue(isf, "CCD.AG_PY.MINMAG_UCAC3");
      fail("missing keyword");
    } catch (IOException e) {
      // The message must name both the keyword and the file, and it is shown if the check fails.
      assertTrue(e.getMessage(), e.getMessage().contains("CCD.AG_PY.MINMAG_UCAC3") && e.getMessage().contains(isf));
    }
  }

  @Test
  public void auxPosRequirementsFromTheInstrumentFile() throws Exception {
    new VistaTiles();
    // init reads the requirements for the catalogue named.
    AuxPosRequirements.init("UCAC3 at ESO");
    AuxPosRequirements ag = AuxPosRequirements.getAuxPosRequirements("AG");
    assertArrayEquals(new String[] {"AG_PY", "AG_NY"}, ag.getDetectorID());
    // Both AG detectors share X and sit at opposite Y, ±2150.
    assertArrayEquals(new double[] {-1300.0, -1300.0}, ag.getOffsetX(), 0);
    assertArrayEquals(new double[] {2150.0, -2150.0}, ag.getOffsetY(), 0);
    // sensor size less the guide box
    assertArrayEquals(new double[] {400.0, 400.0}, ag.getSearchBoxWidth(), 0);
    assertArrayEquals(new double[] {176.0, 176.0}, ag.getSearchBoxHeight(), 0);
    // numMax is read separately from the number of detectors: AG has two of each, while LOWFS_NY
    // has one offset but numMax 3.
    assertEquals(2, ag.getNumMax());
    AuxPosRequirements lowfs = AuxPosRequirements.getAuxPosRequirements("LOWFS_NY");
    assertArrayEquals(new double[] {-2250.0}, lowfs.getOffsetY(), 0);
    assertEquals(3, lowfs.getNumMax());
    // the per-catalogue magnitude limits come from sadt.cfg
    assertEquals(16.0, AuxPosRequirements.getmaxMag_AG_PY_UCAC3(), 0);
    assertEquals(13.0, AuxPosRequirements.getmaxMag_LOWFS_NY_2MASS(), 0);
  }

  @Test
  public void guideStarValidationOfTheCatalogueAsked() throws Exception {
    new VistaTiles();
    AuxPosRequirements.init("UCAC3 at ESO");
    AuxPosRequirements ag = AuxPosRequirements.getAuxPosRequirements("AG");
    MagnitudeEntry star = new MagnitudeEntry();
    star.mag = 15.0;
    // AG takes 9 to 14 mag from 2MASS, 11 to 16 from UCAC3
    assertFalse(ag.getGuideStarValidation("2MASS").isValid(new ComparableEntry[] {star}, 0, "2MASS", "AG"));
    // The same star lies inside the UCAC3 range of 11 to 16.
    assertTrue(ag.getGuideStarValidation("UCAC3 at ESO").validMagnitude(star));
  }

  /** Three detectors, every slot on A: B and C each take a slot from A. */
  @Test
  public void everyEmptyDetectorGetsAStar() throws Exception {
    // One group T of three 1 × 1 detectors with three slots in all.
    String xml = "<aux_pos type='T' numMax='3'>";
    for (String id : new String[] {"A", "B", "C"})
      xml += "<detector detector_id='" + id + "' width='1' height='1' gboxWidth='1' gboxHeight='1'/>";
    Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml + "</aux_pos>"))).getDocumentElement();
    // The Element constructor is not public, so reflection opens it.
    Constructor<AuxPosRequirements> c = AuxPosRequirements.class.getDeclaredConstructor(Element.class);
    c.setAccessible(true);
    SurveyPointing p = new SurveyPointing(0, 0);
    Vector all = new Vector();
    for (String id : new String[] {"A", "A", "A", "B", "C"}) {
      ComparableEntry s = new MagnitudeEntry();
      s.detectorID = id;
      // Every star carries the same flags, so only the detector ids differ.
      s.valid = s.inRange = true;
      if (id.equals("A"))
        p.setAuxiliaryPosition("T", all.size(), s);
      all.add(s);
    }
    VistaGuideSearch.useMultipleDetectors(p, all, c.newInstance(e));
    String ids = "";
    for (Object s : p.getAuxiliaryPositions("T"))
      ids += ((ComparableEntry) s).detectorID;
    // Slot 0 keeps A, slot 1 takes C and slot 2 takes B.
    assertEquals("ACB", ids);
  }

  @Test
  public void vistaSurveyFileRoundTrip() throws Exception {
    // The writer names the pattern of the current instance, here VIRCAM_Tile6.
    new VistaTiles().resetPattern("Tile6");
    String text = writeAndReadBack(new VistaIO(), new VistaIO());
    assertTrue(text, text.contains("<PATTERN>VIRCAM_Tile6</PATTERN>"));
    assertTrue(text, text.contains("TPL.FILE.DIRNAME \"$INS_ROOT/$INS_USER/MISC/VIRCAM\""));
    // compact ESO sexagesimal, as old survey files hold the tile positions
    assertEquals("155.1255125", VistaIO.pafHmsToDeg("102030.123"));
    // The sign applies to the whole value even with 00 degrees: -(15/60 + 30/3600) = -0.258333.
    assertEquals(-0.258333, Double.parseDouble(VistaIO.pafDmsToDeg("-001530.0")), 1e-6);
    assertEquals(0.258333, Double.parseDouble(VistaIO.pafDmsToDeg("+001530.0")), 1e-6);
  }

  /**
   * Writes a survey of one area and one tile of two pawprints with guide stars, checks that a new
   * reader reads back the same, and returns the text written.
   */
  public static String writeAndReadBack(VistaIO out, VistaIO in) throws Exception {
    DefaultTableModel areas = new DefaultTableModel(SdtXML.ATTRIBUTES_AREA, 0);
    // All cells are Strings and a Boolean, as the read-back row is compared cell by cell with
    // equals.
    Object[] area = {"Geodesic Rectangle", "150.0", "-30.0", "1.475", "1.017", "30.0000", "FK5", Boolean.FALSE};
    areas.addRow(area);
    Vector pointings = new Vector();
    for (int i = 0; i < 2; i++) {
      // Pointing i lies at RA 150.1 + 0.2i with id "0_0:i".
      SurveyPointing p = new SurveyPointing(150.1 + i * 0.2, -30.05, "0_0:" + i);
      p.a = 30.0;
      p.tileCenter = new SurveyPointing(150.2, -30.0);
      p.tileCenter.a = 30.0;
      ComparableEntry star = new MagnitudeEntry();
      star.x = 150.3;
      // Each pointing gets its own star (Dec -29.9 and -30.9), so a mix-up between pointings shows
      // on read-back.
      star.y = -29.9 - i;
      star.mag = 12.5;
      star.info = "star" + i;
      star.detectorID = "AG_PY";
      p.setAuxiliaryPosition("AG", 0, star);
      pointings.add(p);
    }
    Hashtable tileAttributes = new Hashtable();
    tileAttributes.put("priority", new Vector(Arrays.asList("1")));
    out.setSurveyID("survey1");
    out.setSurveyAreas(areas);
    out.setPointingsPerTile(2);
    out.setIPversion("1.2");
    out.setCatalogueID("UCAC3 at ESO");
    out.setMaxJitter(14.8);
    out.setXOverlap(10.0);
    // A negative overlap must survive the round trip too.
    out.setYOverlap(-329.8);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.write(new PrintStream(bytes), pointings, tileAttributes);
    String text = bytes.toString();
    // ids 1-based, angles as offangles
    assertTrue(text, text.contains("id=\"1_1:2\"") && text.contains("offangle=\"-30.0000\""));

    Vector back = new Vector();
    Hashtable backAttributes = new Hashtable();
    // A separate reader object, so nothing read back can come from the writer's own fields.
    in.read(new ByteArrayInputStream(bytes.toByteArray()), back, backAttributes);
    assertEquals("survey1", in.getSurveyID());
    assertArrayEquals(area, in.getSurveyAreas()[0]);
    assertEquals("1.2", in.getIPversion());
    assertEquals("UCAC3 at ESO", in.getCatalogueID());
    assertEquals(14.8, in.getMaxJitter(), 0);
    assertEquals(10.0, in.getXOverlap(), 0);
    assertEquals(-329.8, in.getYOverlap(), 0);
    // A Vector equals any List with the same elements.
    assertEquals(Arrays.asList("1"), backAttributes.get("priority"));
    assertEquals(2, back.size());
    for (int i = 0; i < 2; i++) {
      SurveyPointing p = (SurveyPointing) back.get(i), q = (SurveyPointing) pointings.get(i);
      assertEquals(q.info, p.info);
      assertEquals(0, p.getSurveyAreaNumber());
      // Positions and angles are compared to 1e-4 deg, while the star fields below must match
      // exactly.
      assertEquals(q.x, p.x, 1e-4);
      assertEquals(q.y, p.y, 1e-4);
      assertEquals(30.0, p.a, 1e-4);
      assertEquals(30.0, p.tileCenter.a, 1e-4);
      // The reader sets the tile centre's id to the pointing id's prefix, which the writer never
      // got.
      assertEquals("0_0", p.tileCenter.info);
      ComparableEntry star = (ComparableEntry) p.getAuxiliaryPositions("AG").iterator().next();
      ComparableEntry sent = (ComparableEntry) q.getAuxiliaryPositions("AG").iterator().next();
      assertEquals(sent.x, star.x, 0);
      assertEquals(sent.y, star.y, 0);
      assertEquals(sent.mag, star.mag, 0);
      assertEquals(sent.info, star.info);
      assertEquals(sent.detectorID, star.detectorID);
    }
    // Returned for the callers' checks on the pattern and directory lines.
    return text;
  }
}
