/*
 * Drives the main survey window through its menu jobs inside one JVM, with every test sharing the
 * same window and its state. start shows the window once and begins a 200 ms Swing timer that
 * answers each showing dialog: file choosers take from the files queue, option panes take from the
 * answers queue, and each pane's text is logged in messages. A test queues a file or an answer
 * before the click that opens the dialog, then checks the log with said. Helpers find components
 * by type or text and run work on the event thread, and several tests reset the skip item or the
 * pattern afterwards so later tests see the configured defaults.
 */
package survey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import jsky.coords.CoordinateRadius;
import jsky.coords.WorldCoords;

import survey.catalog.ComparableEntry;
import survey.catalog.MagnitudeEntry;
import survey.catalog.RadiusSearch;
import survey.geom.DetectorFootprint;
import survey.util.AnglePoint2D;
import survey.util.AreaDefinition;
import survey.util.ConfigurationGUI;
import survey.util.FileUtil;
import survey.util.HtmlViewer;
import survey.util.PluginManager;
import survey.util.RaDecUtil;
import survey.util.SurveyDefCfg;
import survey.util.SurveyPointing;
import survey.vista.AuxPosRequirements;
import survey.vista.VistaGuideSearch;
import survey.vista.VistaSurveyAreaDisplay;
import survey.vista.VistaTileCenterIO;
import survey.vista.VistaTiles;

/**
 * The jobs of the main window, run by SurveyDefinitionToolTest in a JVM that has one
 * configuration directory on its system class path. Dialogs are answered by a timer: file
 * choosers take the queued files, option panes the queued answers (OK by default), and their
 * texts are recorded.
 */
public class WindowJobs {
  /**
   * Set by polling in start; every helper reads it, so none may run before start.
   */
  static SurveyDefinitionTool w;
  /**
   * Temporary directory holding the files that tests write or hand to file choosers.
   */
  static File dir;
  /**
   * Files handed to choosers in order, one per chooser; when the queue is empty, a chooser is
   * cancelled so it never blocks.
   */
  static final LinkedList<File> files = new LinkedList<File>();
  /**
   * Answers given to option panes in order. When the queue is empty, a pane with DEFAULT_OPTION
   * gets OK and any other pane gets NO.
   */
  static final LinkedList<Integer> answers = new LinkedList<Integer>();
  /**
   * Synchronized because the timer adds entries on the event thread while the test thread reads
   * them; said also locks it while iterating.
   */
  static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

  /**
   * The timer starts before main, so dialogs that appear during startup are answered too. The
   * window is polled up to 300 times at 100 ms, which is 30 s at most.
   */
  @BeforeClass
  public static void start() throws Exception {
    dir = Files.createTempDirectory("sadt").toFile();
    // A javax.swing.Timer fires on the event thread, so answerDialogs touches Swing components on
    // the right thread.
    new Timer(200, e -> answerDialogs()).start();
    SurveyDefinitionTool.main(new String[0]);
    for (int i = 0; i < 300 && (w == null || !w.isShowing()); i++) {
      Thread.sleep(100);
      w = SurveyDefinitionTool.getSurveyDefinitionToolPointer();
    }
    assertTrue("window shown", w.isShowing());
  }

  /**
   * Each tick handles every showing JDialog except ConfigurationGUI, which the preferences test
   * drives itself. The chooser check comes before the pane check, so a dialog holding a file
   * chooser is never treated as an option pane.
   */
  static void answerDialogs() {
    for (Window d : Window.getWindows()) {
      if (!(d instanceof JDialog) || !d.isShowing() || d instanceof ConfigurationGUI)
        continue;
      JFileChooser chooser = find(d, JFileChooser.class);
      JOptionPane pane = find(d, JOptionPane.class);
      if (chooser != null && files.isEmpty()) {
        chooser.cancelSelection();
      } else if (chooser != null) {
        chooser.setSelectedFile(files.removeFirst());
        chooser.approveSelection();
      } else if (pane != null) {
        // The entry is stored as "title: text" so that said can match on the dialog title, such as
        // "Unsaved Changes".
        messages.add(((JDialog) d).getTitle() + ": " + text(pane));
        // setValue closes the pane with that value. For example, a yes/no question with nothing
        // queued gets NO_OPTION, and a plain message pane gets OK_OPTION.
        pane.setValue(!answers.isEmpty() ? answers.removeFirst()
                      : pane.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : JOptionPane.NO_OPTION);
      }
    }
  }

  /**
   * Depth-first search that returns c itself if it has the type, otherwise the first match in
   * component order, or null if there is none.
   */
  static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type);
        if (found != null)
          return found;
      }
    return null;
  }

  /**
   * Concatenates the texts of labels and text areas in depth-first order with no separators; other
   * components add "" but their children are still searched.
   */
  static String text(Component c) {
    String s = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextArea ? ((JTextArea) c).getText() : "";
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        s += text(child);
    return s;
  }

  /**
   * Blocks the test thread until r has run on the event thread, so an empty Runnable waits for
   * every event queued before it. It must not be called from the event thread, where invokeAndWait
   * throws an Error.
   */
  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * If the item opens a modal dialog, doClick does not return until the timer answers it, so click
   * returns only after the dialog has closed.
   */
  static void click(String text) throws Exception {
    onEdt(() -> menuItem(text).doClick());
  }

  /**
   * Matches exact text among the direct components of each menu, in menu order; items inside
   * submenus are not searched. Throws AssertionError so a renamed item fails the test.
   */
  static JMenuItem menuItem(String text) {
    for (int m = 0; m < w.getJMenuBar().getMenuCount(); m++)
      for (Component c : w.getJMenuBar().getMenu(m).getMenuComponents())
        if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
          return (JMenuItem) c;
    throw new AssertionError("no menu item " + text);
  }

  /**
   * Depth-first search for the first button with exactly this text, or null. On a match the
   * recursive call is made a second time to return the button.
   */
  static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
        return (AbstractButton) child;
      if (child instanceof Container && button((Container) child, text) != null)
        return button((Container) child, text);
    }
    return null;
  }

  /**
   * Prefix match over everything recorded so far, so tests clear messages first when an earlier
   * dialog could match.
   */
  static boolean said(String start) {
    synchronized (messages) {
      for (String m : messages)
        if (m.startsWith(start))
          return true;
    }
    return false;
  }

  /** Sets the area table to the given rows (type, x, y, width, height, angle, system, exclude). */
  static void areas(Object[][] rows) throws Exception {
    // Replaces every row of the table; each row follows the column order listed above.
    onEdt(() -> w._areaTable.setDataVector(rows));
  }

  /** File, New, without saving what was there. */
  static void newSurvey() throws Exception {
    // Marking the survey unedited makes New skip the unsaved-changes question, so no answer needs
    // to be queued.
    w._fileUtil.setEdited(false);
    click("New");
  }

  static Object[] rectangle(String ra, String dec, String width, String height) {
    // Angle 0.0, FK5 and not excluded; width and height are strings, as they would be typed into
    // the table.
    return new Object[] {"Geodesic Rectangle", ra, dec, width, height, 0.0, "FK5 (J2000)", false};
  }

  /**
   * Waits up to 120 s for the worker, then flushes the event thread, then polls up to 10 s while
   * any dialog shows so the timer can answer a report, then flushes again for events queued by the
   * closing dialog.
   */
  static void waitForTiling() throws Exception {
    w._worker.join(120000);
    // The end of the run is shown on the event thread, perhaps in a dialog: wait till it's over.
    onEdt(() -> { });
    for (int i = 0; i < 100 && dialogShowing(); i++)
      Thread.sleep(100);
    onEdt(() -> { });
  }

  /**
   * Counts every showing JDialog, ConfigurationGUI included.
   */
  static boolean dialogShowing() {
    for (Window d : Window.getWindows())
      if (d instanceof JDialog && d.isShowing())
        return true;
    return false;
  }

  static boolean isVista() {
    return w._pattern instanceof VistaTiles;
  }

  /**
   * Overwrites any existing file of that name in dir.
   */
  static File write(String name, String text) throws Exception {
    File f = new File(dir, name);
    FileWriter out = new FileWriter(f);
    out.write(text);
    out.close();
    return f;
  }

  // Job 1 and job 26: the plug-ins of the configuration are in use, the window is placed.
  @Test
  public void startsWithThePlugInsOfItsConfiguration() throws Exception {
    // No plug-in problem dialog has been recorded since start.
    assertFalse(String.valueOf(messages), said("Plug-in problems"));
    assertEquals(SurveyDefCfg.LOCATION_MAIN, w.getLocation());
    List<String> inUse = new ArrayList<String>();
    // The five plug-in slots of the window; slots that are null are left out of inUse.
    for (Object o : new Object[] {w._pattern, w._display, SurveyDefinitionTool._detectorSearch, w._io, w._tileCenterIO})
      if (o != null)
        inUse.add(o.getClass().getName());
    // PluginManager.main prints to System.out, so its output is captured by swapping stdout and
    // restoring it before asserting.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    PluginManager.main(new String[0]);
    System.setOut(stdout);
    assertTrue(out.toString(), out.toString().contains("OK."));
    // Every line of the plugins resource that is not blank and does not start with # must name the
    // class of a plug-in in use.
    for (String line : Files.readAllLines(new File(ClassLoader.getSystemResource("plugins").toURI()).toPath()))
      if (line.trim().length() > 0 && !line.startsWith("#"))
        assertTrue(line + " in use", inUse.contains(line.trim()));
    // The skip item is selected exactly when no detector search is configured.
    assertEquals(SurveyDefinitionTool._detectorSearch == null, w._skipItem.isSelected());
  }

  // Job 2: rows are added, typed, excluded and deleted; a wrong entry is refused with a message.
  @Test
  public void editsAreasAndRefusesAWrongEntry() throws Exception {
    newSurvey();
    AbstractButton add = button(w._areaTable, "Add Survey Area");
    // Both rows are added in one run on the event thread.
    onEdt(() -> { add.doClick(); add.doClick(); });
    JTable t = w._areaTable.getTable();
    Object dec = t.getValueAt(0, 2);
    // A non-numeric Dec is refused: the "Invalid Entry" message is recorded and the cell keeps its
    // old value.
    onEdt(() -> t.setValueAt("north", 0, 2));
    assertTrue(said("Invalid Entry"));
    assertEquals(dec, t.getValueAt(0, 2));
    onEdt(() -> {
      t.setValueAt("Circle", 1, 0);
      t.setValueAt("Galactic", 1, 6);
      t.setValueAt(true, 1, 7);
    });
    // A circle has no height, so that cell shows "---".
    assertEquals("---", t.getValueAt(1, 4));
    AreaDefinition areas = w.getAreaDefinition();
    // Row 1 is excluded, which leaves one included and one excluded area.
    assertEquals(1, areas.getIncludedAreas().length);
    assertEquals(1, areas.getExcludedAreas().length);
    // The queued YES answers the confirmation that the delete asks for.
    answers.add(JOptionPane.YES_OPTION);
    onEdt(() -> { t.setRowSelectionInterval(1, 1); button(w._areaTable, "Delete Survey Area").doClick(); });
    assertEquals(1, t.getRowCount());
  }

  // Job 3: the plot opens at its place; plot type and coordinate system change.
  @Test
  public void plotsTheAreas() throws Exception {
    areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "2", "1")});
    click("Display Survey Areas");
    assertTrue(w._displayFrame.isShowing());
    assertEquals(SurveyDefCfg.LOCATION_SURVEY_AREA_FRAME, w._displayFrame.getLocation());
    onEdt(() -> {
      // Action commands are sent straight to the display, as its menu would send them; the title
      // must then name both choices.
      w._display.actionPerformed(new ActionEvent(w._display, 0, "South Polar Plot"));
      w._display.actionPerformed(new ActionEvent(w._display, 0, "3"));
    });
    assertTrue(w._displayFrame.getTitle(), w._displayFrame.getTitle().contains("Galactic"));
    assertTrue(w._displayFrame.getTitle(), w._displayFrame.getTitle().contains("South Polar Plot"));
  }

  // Job 4: an unparsable value is marked; orientation 90 turns the detector geometry.
  @Test
  public void preferencesMarkABadValueAndTurnTheTiles() throws Exception {
    // Only the VISTA pattern keeps detector sizes in VistaSurveyAreaDisplay.
    assumeTrue(isVista());
    double width = VistaSurveyAreaDisplay._detectorWidth, height = VistaSurveyAreaDisplay._detectorHeight;
    // invokeLater is used rather than onEdt because the dialog is modal and the timer skips it, so
    // invokeAndWait would block for good.
    SwingUtilities.invokeLater(() -> menuItem("Preferences ...").doClick());
    ConfigurationGUI dialog = null;
    // Polls up to 10 s for the preferences dialog to show.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window d : Window.getWindows())
        if (d instanceof ConfigurationGUI && d.isShowing())
          dialog = (ConfigurationGUI) d;
    }
    // Takes the first text field found in the dialog.
    JTextField field = find(dialog, JTextField.class);
    ConfigurationGUI gui = dialog;
    onEdt(() -> {
      field.setText("a lot");
      find(gui, JComboBox.class).setSelectedItem(90);
      button(gui, "Apply").doClick();
    });
    // A red background marks the value that could not be parsed.
    assertEquals(Color.red, field.getBackground());
    // Orientation 90 swaps the detector width and height.
    assertEquals(height, VistaSurveyAreaDisplay._detectorWidth, 0);
    assertEquals(width, VistaSurveyAreaDisplay._detectorHeight, 0);
    onEdt(() -> {
      button(gui, "Cancel").doClick();
      // Cancel alone does not restore the geometry, so orientation is set back to 0 for later
      // tests.
      SurveyDefinitionTool._configurationDialogue.setTileYaxisOrientation(0);
    });
    assertEquals(width, VistaSurveyAreaDisplay._detectorWidth, 0);
  }

  // Job 5: tiles cover the area, stars are searched in the chosen catalogue, the report is shown.
  @Test
  public void createsTiles() throws Exception {
    areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "1", "1")});
    // A whole number of tiles is expected, so the pawprint count must be a multiple of this.
    int perTile = w._pattern.getNumPointings();
    // Cleared so that a guide-star report can only come from this run.
    messages.clear();
    click("Create Tiles");
    waitForTiling();
    assertTrue(w._pointings.size() > 0);
    assertEquals(0, w._pointings.size() % perTile);
    assertEquals("0_0:0", ((SurveyPointing) w._pointings.get(0)).info);
    // The report is shown, and stars are attached, only when a detector search is configured.
    assertEquals(SurveyDefinitionTool._detectorSearch != null, said("Guide Star Report"));
    assertEquals(SurveyDefinitionTool._detectorSearch != null,
                 ((SurveyPointing) w._pointings.get(0)).getAuxiliaryPositionTypes().hasMoreElements());
    if (SurveyDefinitionTool._detectorSearch != null)
      for (Object p : w._pointings)
        checkStars((SurveyPointing) p);
  }

  /**
   * Each AG and LOWFS star of the pawprint lies in its detector's search box (less the jitter on
   * each side), and each AG detector holds the brightest star of its box (all stars are valid).
   */
  static void checkStars(SurveyPointing p) throws Exception {
    // The jitter is converted from arcsec to degrees and doubled, so a maxJitter of 15 arcsec
    // takes 30/3600, about 0.0083 degrees, off both width and height.
    VistaGuideSearch search = (VistaGuideSearch) SurveyDefinitionTool._detectorSearch;
    double jitter = 2 * SurveyDefinitionTool._configurationDialogue.getMaxJitterFromGUI() / 3600.;
    // Steps through the footprints in the same order as the requirements and their detectors.
    int box = 0;
    for (AuxPosRequirements req : AuxPosRequirements.getAllAuxPosRequirements())
      for (int d = 0; d < req.getNumDetectors(); d++) {
        DetectorFootprint f = search._agLowfsFootprints[box++];
        f = new DetectorFootprint(f.getWidth() - jitter, f.getHeight() - jitter, f.getAngle());
        // Offsets go from arcsec to degrees and are rotated onto the sky around the pawprint
        // centre by its angle.
        AnglePoint2D c = new AnglePoint2D(req.getOffsetX()[d] / 3600., req.getOffsetY()[d] / 3600., 0);
        RaDecUtil.rotateAngle(c, p.x, p.y, true, p.a);
        f.reset(c.a);
        // The brightest star has the smallest magnitude; the value stays MAX_VALUE if the box
        // holds no star.
        double brightest = Double.MAX_VALUE;
        for (ComparableEntry s : RadiusSearch.query(search.getCatalog(), new CoordinateRadius(new WorldCoords(c.x, c.y), 10), MagnitudeEntry.class))
          if (f.containsRaDec(c.x, c.y, s.x, s.y))
            brightest = Math.min(brightest, s.mag);
        for (Object o : p.getAuxiliaryPositions(req.getType())) {
          ComparableEntry star = (ComparableEntry) o;
          if (star.detectorID.equals(req.getDetectorID()[d])) {
            assertTrue(p.info + " " + star, f.containsRaDec(c.x, c.y, star.x, star.y));
            // Only requirements with more than one detector must hold the brightest star of the
            // box.
            if (req.getNumDetectors() > 1)
              assertEquals(p.info + " " + star, brightest, star.mag, 0);
          }
        }
      }
  }

  // Job 5: Stop ends a run that searches guide stars, keeping the finished tiles.
  @Test
  public void stopsARun() throws Exception {
    // The run must include a guide-star search so that it is still going when Stop is clicked.
    assumeTrue(SurveyDefinitionTool._detectorSearch != null);
    // A 40 by 40 degree area keeps the run going; the 500 ms sleep lets it start before Stop.
    areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "40", "40")});
    click("Create Tiles");
    Thread.sleep(500);
    click("Stop");
    waitForTiling();
    // Fewer pawprints than 100 tiles' worth show that the run ended early.
    assertTrue(w._pointings.size() < 100 * w._pattern.getNumPointings());
    assertTrue(w._createTilesItem.isEnabled());
  }

  // Jobs 7 and 8: Save As, New, Open give back the survey; unsaved changes are asked about.
  @Test
  public void savesAndOpensTheSurvey() throws Exception {
    areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "1", "1")});
    // Skipping the guide search keeps the run short; the skip item goes back to its default after
    // tiling.
    w._skipItem.setSelected(true);
    click("Create Tiles");
    waitForTiling();
    w._skipItem.setSelected(SurveyDefinitionTool._detectorSearch == null);
    onEdt(() -> w._surveyIdField.setText("deep"));
    int pawprints = w._pointings.size();
    File f = new File(dir, "deep.xml");
    messages.clear();
    // CANCEL answers the unsaved-changes question, so New keeps the survey, as the pawprint count
    // confirms.
    answers.add(JOptionPane.CANCEL_OPTION);
    click("New");
    assertTrue(said("Unsaved Changes"));
    assertEquals(pawprints, w._pointings.size());
    files.add(f);
    click("Save As ...");
    assertTrue(f.exists());
    // Closing the question whether to replace it keeps the file (opened below).
    onEdt(() -> w._surveyIdField.setText("other"));
    files.add(f);
    // The second Save As targets the same file, and its replace question is closed.
    answers.add(JOptionPane.CLOSED_OPTION);
    click("Save As ...");
    // If New asks about unsaved changes here, it gets the default NO answer.
    click("New");
    assertEquals(0, w._areaTable.getTable().getRowCount());
    areas(new Object[][] {rectangle("05:30:00", "+10:00:00", "1", "1")});
    click("Display Survey Areas");
    // The plot is set to Cartesian and "0" before the file is opened, so the check below sees what
    // opening does to it.
    onEdt(() -> { w._display.actionPerformed(new ActionEvent(w._display, 0, "Cartesian Plot"));
                  w._display.actionPerformed(new ActionEvent(w._display, 0, "0")); });
    files.add(f);
    click("Open ...");
    assertEquals(1, w._areaTable.getTable().getRowCount());
    assertEquals(pawprints, w._pointings.size());
    assertEquals("deep", w._surveyIdField.getText());
    // The plot moves to the opened areas, filled green.
    BufferedImage plot = new BufferedImage(w._display.getWidth(), w._display.getHeight(), BufferedImage.TYPE_INT_RGB);
    onEdt(() -> w._display.paint(plot.getGraphics()));
    int green = 0;
    for (int x = 0; x < plot.getWidth(); x++)
      for (int y = 0; y < plot.getHeight(); y++)
        green += plot.getRGB(x, y) == Color.green.getRGB() ? 1 : 0;
    assertTrue("green pixels " + green, green > 1000);
    // An edit of the survey id alone is an unsaved change.
    onEdt(() -> w._surveyIdField.setText("deeper"));
    messages.clear();
    click("New");
    assertTrue(said("Unsaved Changes"));
  }

  // Jobs 9 and 6: export the centres of turned tiles, import them, create the pawprints at them
  // (where they were, within 1 arcsec) and save them.
  @Test
  public void exportsImportsAndPlacesPawprintsAtTileCenters() throws Exception {
    // The RA field "ten" is not a number, so the import must report an illegal file format.
    files.add(write("bad.cen", "\"1-1_1:1\" ten -30.0 0.0 0\n"));
    messages.clear();
    click("Import Tile Center List ...");
    assertTrue(String.valueOf(messages), said("Error: Illegal file format"));
    // An angle of 5.0 turns the tiles, so the round trip also checks angles.
    areas(new Object[][] {{"Geodesic Rectangle", "10:00:00", "-30:00:00", "1", "1", 5.0, "FK5 (J2000)", false}});
    // The pattern is saved here and restored at the end of the test.
    Object pattern = w._patternChooser.getSelectedItem();
    onEdt(() -> w._patternChooser.setSelectedIndex(w._patternChooser.getItemCount() - 1));
    w._skipItem.setSelected(true);
    click("Create Tiles");
    waitForTiling();
    int pawprints = w._pointings.size();
    // Keeps the vector of this tiling run for comparison after the import.
    Vector tiled = w._pointings;
    File f = new File(dir, "centers.cen");
    files.add(f);
    click("Export Tile Center List ...");
    assertTrue(f.exists());
    newSurvey();
    files.add(f);
    click("Import Tile Center List ...");
    // One centre is expected per tile.
    assertEquals(pawprints / w._pattern.getNumPointings(), w._tileCenters.size());
    assertTrue(w._areaTable.getTable().getRowCount() > 0);
    assertNotNull(w.getAreaDefinition());
    click("Create Pawprints at Tile Centers");
    waitForTiling();
    w._skipItem.setSelected(SurveyDefinitionTool._detectorSearch == null);
    assertEquals(pawprints, w._pointings.size());
    for (int i = 0; i < pawprints; i++) {
      SurveyPointing p = (SurveyPointing) tiled.get(i), again = (SurveyPointing) w._pointings.get(i);
      // The first element of dispos times 60 must be within 1 of zero, and the angles within
      // 0.001.
      assertEquals(0, WorldCoords.dispos(p.x, p.y, again.x, again.y)[0] * 60, 1);
      assertEquals(p.a, again.a, 0.001);
    }
    File saved = new File(dir, "centers.xml");
    files.add(saved);
    click("Save As ...");
    newSurvey();
    files.add(saved);
    click("Open ...");
    assertEquals(pawprints, w._pointings.size());
    onEdt(() -> w._patternChooser.setSelectedItem(pattern));
  }

  // Jobs 9 and 6, VISTA list: an area without tiles (inside an excluded one) is exported too and
  // comes back in its row, on a second import too; an indented list, first tile unlabelled, reads.
  @Test
  public void exportsEveryAreaAndImportsAnIndentedList() throws Exception {
    assumeTrue(w._tileCenterIO instanceof VistaTileCenterIO);
    // The small first area lies inside the excluded 5 by 5 area, so it gets no tiles.
    areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "0.2", "0.2"), rectangle("10:20:00", "-30:00:00", "1", "1"),
                          {"Geodesic Rectangle", "10:00:00", "-30:00:00", "5", "5", 0.0, "FK5 (J2000)", true}});
    w._skipItem.setSelected(true);
    click("Create Tiles");
    waitForTiling();
    w._skipItem.setSelected(SurveyDefinitionTool._detectorSearch == null);
    File f = new File(dir, "areas.cen");
    files.add(f);
    click("Export Tile Center List ...");
    messages.clear();
    // The import is run twice on fresh surveys, and each time must give the same three rows, with
    // the first row's width "0.2" kept.
    for (int i = 0; i < 2; i++) {
      newSurvey();
      files.add(f);
      click("Import Tile Center List ...");
      assertEquals(String.valueOf(messages), 3, w._areaTable.getTable().getRowCount());
      assertEquals("0.2", w._areaTable.getTable().getModel().getValueAt(0, 3));
    }
    // Leading spaces and an unlabelled first tile line; two centres are expected, and the survey
    // id comes from the header line.
    files.add(write("indented.cen", "  # SURVEY id=\"plain\"\n151.0 -30.0 0.0 1\n  \"1-1_2:1\" 152.0 -30.0 0.0 2\n"));
    click("Import Tile Center List ...");
    assertEquals(String.valueOf(messages), 2, w._tileCenters.size());
    assertEquals("plain", w._surveyIdField.getText());
  }

  // Job 10: a survey file becomes gnuplot files in a new directory.
  @Test
  public void convertsASurveyFileToGnuplot() throws Exception {
    assumeTrue(SurveyDefCfg.getCfgDir().equals("vista"));
    areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "1", "1")});
    w._skipItem.setSelected(true);
    click("Create Tiles");
    waitForTiling();
    w._skipItem.setSelected(SurveyDefinitionTool._detectorSearch == null);
    File xml = new File(dir, "plot.xml");
    File out = new File(dir, "plot");
    files.add(xml);
    click("Save As ...");
    // The first chooser takes the XML file, the second the output directory.
    files.add(xml);
    files.add(out);
    click("Convert Existing XML File To Gnuplot ...");
    assertTrue(new File(out, "sadt.gnuplot").exists());
  }

  // Job 11: a tiles-only file becomes one survey area per tile.
  @Test
  public void convertsATilesOnlyFile() throws Exception {
    assumeTrue(SurveyDefCfg.getCfgDir().equals("vista"));
    // with a tile angle, and a pattern that has no configured size
    File old = write("old.xml", "<SURVEY id=\"old\" tileAngle=\"0\"><SURVEY_AREA coordSys=\"FK5 (J2000)\" exclude=\"false\">"
        + "<TILE ra=\"100000.000\" dec=\"-300000.00\" offangle=\"0.0\"><PATTERN>Tile6</PATTERN></TILE>"
        + "<TILE ra=\"101000.000\" dec=\"-300000.00\" offangle=\"0.0\"><PATTERN>Tile2</PATTERN></TILE>"
        + "</SURVEY_AREA></SURVEY>");
    File converted = new File(dir, "converted.xml");
    files.add(old);
    files.add(converted);
    click("Convert Tiles-Only XML File ...");
    String text = new String(Files.readAllBytes(converted.toPath()));
    // Three pieces from the split mean two survey areas, one per tile.
    assertEquals(3, text.split("<SURVEY_AREA").length);
    // The tile RA 100000.000 read as hhmmss gives the area's long of 10:00:00.
    assertTrue(text, text.contains("long=\"10:00:00"));
    // closing the question whether to replace it keeps the file
    files.add(old);
    files.add(converted);
    answers.add(JOptionPane.CLOSED_OPTION);
    // The file is overwritten with "kept", so unchanged content proves the conversion did not
    // write it.
    Files.write(converted.toPath(), "kept".getBytes());
    click("Convert Tiles-Only XML File ...");
    assertEquals("kept", new String(Files.readAllBytes(converted.toPath())));
  }

  // Job 13: the help page that ships with the program is shown.
  @Test
  public void showsTheHelp() throws Exception {
    click("Help ...");
    assertTrue(w._helpViewer.isShowing());
    assertEquals(SurveyDefCfg.LOCATION_HELP_VIEWER, w._helpViewer.getLocation());
    assertTrue(find(w._helpViewer, JEditorPane.class).getText().contains("Create Pawprints at Tile Centers"));
  }

  // Job 24: HtmlViewer's main shows the page of a URL.
  @Test
  public void htmlViewerMainShowsAPage() throws Exception {
    assumeTrue(SurveyDefCfg.getCfgDir().equals("vista"));
    File page = write("page.html", "<html><body><h1>Sky</h1></body></html>");
    onEdt(() -> HtmlViewer.main(new String[] {page.toURI().toString()}));
    HtmlViewer viewer = null;
    // Filters the open HtmlViewers by the title "HTML Viewer".
    for (Window f : Window.getWindows())
      if (f instanceof HtmlViewer && f.isShowing() && ((HtmlViewer) f).getTitle().equals("HTML Viewer"))
        viewer = (HtmlViewer) f;
    assertTrue(find(viewer, JEditorPane.class).getText().contains("Sky"));
  }

  // FileUtil's main: save as takes the name chosen; the end of input ends the main.
  @Test
  public void fileUtilMainSavesAs() throws Exception {
    assumeTrue(SurveyDefCfg.getCfgDir().equals("vista"));
    InputStream in = System.in;
    // The stream gives one 'a', then throws on the next read.
    System.setIn(new InputStream() {
      boolean read;
      public int read() throws IOException {
        if (read)
          throw new IOException("end of input");
        read = true;
        return 'a';
      }
    });
    files.add(new File(dir, "chosen"));
    try {
      FileUtil.main(new String[0]);
    } finally {
      System.setIn(in);
    }
    // The chooser took the queued file.
    assertTrue(files.isEmpty());
  }

  // Job 12: the tiles go over PLASTIC as a footprint VOTable, one rectangle per pawprint, to the
  // stand-in VO application, which prints it; with no tiles nothing is sent.
  @Test
  public void sendsTheTilesOverPlastic() throws Exception {
    // An empty survey makes the first send report that no tiles are defined.
    newSurvey();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      click("Send via PLASTIC ...");
      onEdt(() -> { }); // the hub's up() and the list of applications follow on the event thread
      onEdt(() -> button(w._plasticDialog, "Send Survey Tiles").doClick());
      areas(new Object[][] {rectangle("10:00:00", "-30:00:00", "1", "1")});
      w._skipItem.setSelected(true);
      click("Create Tiles");
      waitForTiling();
      w._skipItem.setSelected(SurveyDefinitionTool._detectorSearch == null);
      click("Send via PLASTIC ...");
      onEdt(() -> button(w._plasticDialog, "Send Survey Tiles").doClick());
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString();
    assertTrue(printed, printed.contains("No tiles defined"));
    // Cuts the output from the line that reports the received VOTable up to its end tag.
    String received = printed.substring(printed.indexOf("VO application stand-in loaded a VOTable"));
    received = received.substring(0, received.indexOf("</VOTABLE>"));
    SurveyPointing first = (SurveyPointing) w._pointings.get(0);
    // Two <TR> rows are expected for each pawprint.
    assertEquals(2 * w._pointings.size(), received.split("<TR>").length - 1);
    // The first row holds the first pointing's x, y and a, printed as Java prints doubles.
    assertTrue(received, received.contains("<TR><TD>" + first.x + "</TD><TD>" + first.y + "</TD><TD>" + first.a + "</TD>"));
  }
}
