/*
 * Main window of the survey tool: it builds each role's plug-in (or the base class when there is
 * none), collects the Skycat catalogues plus the local USNO one, and routes every menu, combo box
 * and check box through actionPerformed. The current survey is the area table plus _pointings,
 * _tileCenters and _tileAttributes; setSurvey replaces the last three together and pushes them to
 * the area plot. Tiling runs on a worker thread. The window observes the SurveyPointingList, and
 * update hands copies of its lists to the event thread, where tilingDone runs once the worker
 * ends. New, Open and Exit go through confirmUnsaved, which uses FileUtil's edited flag.
 */
package survey.app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableModel;

import jsky.catalog.Catalog;
import jsky.catalog.skycat.SkycatConfigFile;

import survey.area.PrimitivePattern;
import survey.area.SurveyAreaDisplay;
import survey.area.SurveyPointingList;
import survey.area.TileCentersToPawprints;
import survey.catalog.CatalogDisplay;
import survey.catalog.ComparableEntry;
import survey.catalog.DetectorDisplay;
import survey.catalog.DetectorSearch;
import survey.catalog.GuideShiftSearch;
import survey.plastic.PlasticDialog;
import survey.plastic.PlasticMgr;
import survey.usno.UsnoCatalog;
import survey.util.AreaDefinition;
import survey.util.AreaTableWidget;
import survey.util.ConfigurationDialogue;
import survey.util.FileUtil;
import survey.util.HtmlViewer;
import survey.util.OutputConverter;
import survey.util.PluginManager;
import survey.util.SdtXML;
import survey.util.SurveyDefCfg;
import survey.util.SurveyExporter;
import survey.util.TileCenterIO;
import survey.util.TilesToSurveyAreasConverter;
import survey.vista.VistaGuideSearch;

/**
 * The main window of the survey definition tool. It loads the instrument plug-ins named in the
 * class-path file "plugins", and joins the area table, the plots, the preferences, the tiling
 * engine and the survey files. The configuration directory (sadt.cfg, plugins and the files
 * they name) must be on the system class path.
 */
public class SurveyDefinitionTool extends JFrame implements ActionListener, Observer {

  /** The preferences; made before the guide-star search, which reads them. */
  public static ConfigurationDialogue _configurationDialogue = null;

  /** The guide-star search in use, or null when no plug-in provides one. */
  public static DetectorSearch _detectorSearch = null;

  /** Whether each guide-star query is drawn in the autoguider plot. */
  public static boolean _guideQueryDisplay = false;

  /**
   * Set by the constructor, so getSurveyDefinitionToolPointer returns the most recently built
   * window, or null before one exists.
   */
  private static SurveyDefinitionTool _surveyDefinitionToolPointer = null;

  private static final String HELP_PAGE = "help.html";

  /**
   * Collects plug-in and catalogue problems during construction; they are shown in one dialog at
   * the end of the constructor. This field must be initialised before _pluginManager, which is
   * handed it.
   */
  private StringBuffer _errors = new StringBuffer();
  private PluginManager _pluginManager = new PluginManager(_errors);
  PrimitivePattern _pattern;
  SurveyAreaDisplay _display;
  SdtXML _io;
  TileCenterIO _tileCenterIO;
  /**
   * Entry i is run by the menu command "export" + i; the tile-centre IO is added first, so it is
   * always "export0".
   */
  Vector _exporters = new Vector();
  OutputConverter _outputConverter = new OutputConverter();
  FileUtil _fileUtil = new FileUtil(this, new String[] {"xml"});

  AreaTableWidget _areaTable = new AreaTableWidget();
  /**
   * The area values last plotted; displayAreas compares the table against them to decide whether
   * to reset the zoom.
   */
  DefaultTableModel _plottedAreas = new DefaultTableModel();
  JTextField _surveyIdField = new JTextField("", 16);
  JComboBox _patternChooser;
  JComboBox _catalogChooser = new JComboBox();
  /**
   * Parallel to the items of _catalogChooser: the chooser's selected index picks the Catalog here.
   */
  Vector _catalogs = new Vector();
  JProgressBar _progressBar = new JProgressBar();

  JFrame _displayFrame = new JFrame("Survey Areas");
  JFrame _detectorFrame = new JFrame("Autoguider");
  JFrame _backtrackFrame = new JFrame("Backtrack");
  DetectorDisplay _detectorDisplay;
  CatalogDisplay _catalogDisplay;
  HtmlViewer _helpViewer = null;
  PlasticMgr _plasticMgr = null;
  PlasticDialog _plasticDialog = null;

  /** The survey's pawprints, in tile order. */
  Vector _pointings = new Vector();
  /** Tile centres of the last imported tile-centre list. */
  Vector _tileCenters = new Vector();
  /** Per-tile attributes: attribute name to a list with one value per tile. */
  Hashtable _tileAttributes = new Hashtable();

  /** The tiling run in progress, and its thread. */
  SurveyPointingList _pointingList = null;
  /**
   * update checks whether this thread is still alive before writing the running pawprint count.
   */
  Thread _worker = null;

  /**
   * Enabled and disabled together by setRunning, so only one tiling run can be started at a time.
   */
  JMenuItem _createTilesItem, _createPawprintsItem, _stopItem;
  JCheckBoxMenuItem _skipItem = new JCheckBoxMenuItem("Skip Guide Star Allocation");
  JCheckBoxMenuItem _queryDisplayItem = new JCheckBoxMenuItem("Show Guide Star Queries");
  JCheckBoxMenuItem _backtrackItem = new JCheckBoxMenuItem("Show Backtrack Plot");
  JCheckBoxMenuItem _aspectItem = new JCheckBoxMenuItem("Fixed Aspect Ratio", true);
  JCheckBoxMenuItem _pawprintsItem = new JCheckBoxMenuItem("Draw Pawprints", true);

  /**
   * The order of steps matters: plug-ins are built first, then the catalogues, then the synthetic
   * chooser events, plots and menus; each later step uses objects made by an earlier one.
   */
  public SurveyDefinitionTool() throws Exception {
    _surveyDefinitionToolPointer = this;

    // The local USNO catalogue reads USNO_DIR once, when its reader class loads.
    String usnoDir = SurveyDefCfg.getProperty("USNO_DIR");
    // A USNO_DIR given on the command line wins; the configuration value is used only when none
    // was set.
    if (usnoDir != null && System.getProperty("USNO_DIR") == null)
      System.setProperty("USNO_DIR", usnoDir);
    setTitle("Survey Definition Tool (" + SurveyDefCfg.getCfgDir() + ")");

    // Each role's plug-in is made once; without one the base class is used.
    Object plugin = getPlugin(PrimitivePattern.class);
    // A plug-in pattern is used as the plug-in manager delivered it; only the base class gets
    // initPatterns with the PRIMITIVE_PATTERN system property.
    if (plugin != null) {
      _pattern = (PrimitivePattern) plugin;
    } else {
      _pattern = new PrimitivePattern();
      _pattern.initPatterns(System.getProperty("PRIMITIVE_PATTERN"));
    }
    plugin = getPlugin(SurveyAreaDisplay.class);
    _display = plugin != null ? (SurveyAreaDisplay) plugin : new SurveyAreaDisplay();
    _configurationDialogue = new ConfigurationDialogue();
    // Null when no plug-in is configured or its creation failed, since getPlugin turns failures
    // into null; every later use checks for null.
    _detectorSearch = (DetectorSearch) getPlugin(DetectorSearch.class);
    plugin = getPlugin(SdtXML.class);
    _io = plugin != null ? (SdtXML) plugin : new SdtXML();
    plugin = getPlugin(TileCenterIO.class);
    _tileCenterIO = plugin != null ? (TileCenterIO) plugin : new TileCenterIO();
    // The tile-centre IO reads area rows through this table reference when importing and
    // exporting.
    _tileCenterIO.setSurveyAreaTableReference(_areaTable);
    _exporters.add(_tileCenterIO);
    plugin = getPlugin(SurveyExporter.class);
    if (plugin != null)
      _exporters.add(plugin);
    // Every exporter, including the tile-centre IO, gets the window as dialog parent and the
    // shared progress bar.
    for (int i = 0; i < _exporters.size(); i++)
      ((SurveyExporter) _exporters.get(i)).setGuiComponents(this, _progressBar);
    _outputConverter.setParentComponent(this);

    // Catalogues: those of the Skycat configuration and the local USNO catalogue.
    SkycatConfigFile config = SkycatConfigFile.getConfigFile();
    // A failing USNO catalogue is only recorded, so startup continues with the Skycat catalogues
    // alone.
    try {
      config.addCatalog(new UsnoCatalog());
    } catch (Exception e) {
      _errors.append("Could not add the local USNO catalogue: " + e + "\n\n");
    }
    // Catalogue i and chooser item i are added together, which keeps the two lists in the same
    // order.
    for (int i = 0; i < config.getNumCatalogs(); i++) {
      _catalogs.add(config.getCatalog(i));
      _catalogChooser.addItem(config.getCatalog(i).getName());
    }
    // Selected before the listener is added, so no event fires here; the search gets the catalogue
    // through the synthetic event further down.
    if (_detectorSearch instanceof VistaGuideSearch)
      _catalogChooser.setSelectedItem(((VistaGuideSearch) _detectorSearch).catalogName);
    _catalogChooser.addActionListener(this);
    // Without a guide-star search the catalogue choice has no effect, so the chooser is disabled.
    _catalogChooser.setEnabled(_detectorSearch != null);

    _patternChooser = new JComboBox(_pattern.getPatternNames());
    // An empty current name leaves the combo box on its first item.
    if (_pattern.getCurrentPatternName().length() > 0)
      _patternChooser.setSelectedItem(_pattern.getCurrentPatternName());
    _patternChooser.addActionListener(this);
    // Synthetic events push the initial selections into the pattern, the area plot and the search;
    // actionPerformed tests these sources before it looks at the empty command.
    actionPerformed(new ActionEvent(_patternChooser, 0, ""));
    actionPerformed(new ActionEvent(_catalogChooser, 0, ""));

    // Plots, each in its own window.
    _display.setParent(_displayFrame);
    _displayFrame.getContentPane().add(_display);
    _displayFrame.setLocation(SurveyDefCfg.LOCATION_SURVEY_AREA_FRAME);
    _detectorDisplay = new DetectorDisplay(_detectorFrame);
    _detectorFrame.getContentPane().add(_detectorDisplay);
    _detectorFrame.setLocation(SurveyDefCfg.LOCATION_AUTOGUIDER_FRAME);
    _detectorFrame.pack();
    // The search draws its queries into the autoguider plot, which is shown only when Show Guide
    // Star Queries is ticked.
    if (_detectorSearch != null)
      _detectorSearch.setDetectorDisplay(_detectorDisplay);
    _catalogDisplay = new CatalogDisplay();
    _backtrackFrame.getContentPane().add(_catalogDisplay);
    _backtrackFrame.setLocation(SurveyDefCfg.LOCATION_BACKTRACK_FRAME);
    _backtrackFrame.pack();

    // Menus.
    JMenuBar menuBar = new JMenuBar();
    JMenu menu = new JMenu("File");
    addItem(menu, "New", "new");
    addItem(menu, "Open ...", "open");
    addItem(menu, "Save", "save");
    addItem(menu, "Save As ...", "saveAs");
    menu.addSeparator();
    addItem(menu, "Import Tile Center List ...", "import");
    // Each exporter's label comes from the exporter itself; its command carries the index that
    // actionPerformed parses back.
    for (int i = 0; i < _exporters.size(); i++)
      addItem(menu, ((SurveyExporter) _exporters.get(i)).getGuiText(), "export" + i);
    addItem(menu, _outputConverter.getGuiText(), "gnuplot");
    addItem(menu, "Convert Tiles-Only XML File ...", "convert");
    addItem(menu, "Send via PLASTIC ...", "plastic");
    menu.addSeparator();
    addItem(menu, "Exit", "exit");
    menuBar.add(menu);
    menu = new JMenu("Survey");
    addItem(menu, "Display Survey Areas", "display");
    _createTilesItem = addItem(menu, "Create Tiles", "tiles");
    _createPawprintsItem = addItem(menu, "Create Pawprints at Tile Centers", "pawprints");
    _stopItem = addItem(menu, "Stop", "stop");
    // Stop is enabled only while a tiling run is in progress, through setRunning.
    _stopItem.setEnabled(false);
    menu.addSeparator();
    addItem(menu, "Preferences ...", "preferences");
    menu.add(_skipItem);
    // With no search, allocation can't run, so Skip is forced on and locked.
    _skipItem.setSelected(_detectorSearch == null);
    _skipItem.setEnabled(_detectorSearch != null);
    // JMenu.add returns the item, so its listener is attached in the same statement; these check
    // boxes are dispatched by source, not by command.
    menu.add(_queryDisplayItem).addActionListener(this);
    menu.add(_backtrackItem).addActionListener(this);
    menu.add(_aspectItem).addActionListener(this);
    menu.add(_pawprintsItem).addActionListener(this);
    menuBar.add(menu);
    menu = new JMenu("Help");
    addItem(menu, "Help ...", "help");
    menuBar.add(menu);
    setJMenuBar(menuBar);

    // Survey id, pattern and catalogue; the area table; the progress bar.
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(new JLabel("Survey ID"));
    top.add(_surveyIdField);
    top.add(new JLabel("Tile Pattern"));
    top.add(_patternChooser);
    top.add(new JLabel("Catalogue"));
    top.add(_catalogChooser);
    getContentPane().add(top, BorderLayout.NORTH);
    getContentPane().add(_areaTable, BorderLayout.CENTER);
    _progressBar.setStringPainted(true);
    _progressBar.setString("");
    getContentPane().add(_progressBar, BorderLayout.SOUTH);
    // Any data change marks the survey as edited, so confirmUnsaved will ask before the changes
    // are lost.
    _areaTable.getTable().getModel().addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        // Header changes only follow the selected row.
        if (e.getFirstRow() != TableModelEvent.HEADER_ROW)
          _fileUtil.setEdited(true);
      }
    });
    // Typing in the survey id also counts as an unsaved change.
    _surveyIdField.getDocument().addUndoableEditListener(new UndoableEditListener() {
      public void undoableEditHappened(UndoableEditEvent e) {
        _fileUtil.setEdited(true);
      }
    });

    // The window does not close by itself; exit() asks about unsaved changes first, and Cancel
    // keeps the window open.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });
    // Placed before the native window is made, so it opens there.
    setLocation(SurveyDefCfg.LOCATION_MAIN);
    // The window is packed here but shown by main; the error dialog below therefore opens before
    // the main window appears.
    pack();

    if (_errors.length() > 0)
      showError("Plug-in problems", _errors.toString());
  }

  /**
   * A plug-in that can't be created is logged, recorded in _errors and returned as null, so each
   * caller falls back to its base class or to no plug-in.
   */
  private Object getPlugin(Class role) {
    try {
      return _pluginManager.getPluginFor(role);
    } catch (Exception e) {
      e.printStackTrace();
      _errors.append("Could not create the plug-in for " + role + ": " + e + "\n\n");
      return null;
    }
  }

  /**
   * Every item made here sends its command to actionPerformed; the item is returned so that
   * callers can keep it for enabling and disabling.
   */
  private JMenuItem addItem(JMenu menu, String text, String command) {
    JMenuItem item = menu.add(text);
    item.setActionCommand(command);
    item.addActionListener(this);
    return item;
  }

  private void showError(String title, String message) {
    // The text area gets one row more than the message has lines, capped at 20: a three-line
    // message gets 4 rows. A longer message scrolls inside the pane.
    JTextArea text = new JTextArea(message, Math.min(20, message.split("\n").length + 1), 60);
    text.setEditable(false);
    JOptionPane.showMessageDialog(this, new JScrollPane(text), title, JOptionPane.WARNING_MESSAGE);
  }

  public static SurveyDefinitionTool getSurveyDefinitionToolPointer() {
    return _surveyDefinitionToolPointer;
  }

  /** The areas of the table, or null when none is defined or an entry can't be read. */
  public AreaDefinition getAreaDefinition() {
    // Commits a cell still being edited, so its value is part of the definition.
    _areaTable.stopCellEditing();
    if (_areaTable.getTable().getRowCount() == 0)
      return null;
    try {
      // Built from a copy of the table model, so later edits in the table do not change the
      // returned definition.
      return new AreaDefinition(_areaTable.getDataModelCopy());
    } catch (Exception e) {
      e.printStackTrace();
      showError("Invalid survey area", "The survey areas can't be read: " + e);
      return null;
    }
  }

  /**
   * Returns the live vector; setSurvey replaces it with another object, so a caller's reference
   * stops following the window after a new, open, import or tiling.
   */
  public Vector getPointings() {
    return _pointings;
  }

  public PrimitivePattern getPrimitivePattern() {
    return _pattern;
  }

  /**
   * The chooser sources are tested before the commands, because the synthetic events carry an
   * empty command; the check boxes come after the commands and are matched by source. Any
   * exception from a branch is shown in a dialog instead of propagating.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    try {
      if (e.getSource() == _patternChooser) {
        // Switching patterns changes the pawprints per tile, which the plot needs to group
        // pawprints into tiles.
        _pattern.resetPattern((String) _patternChooser.getSelectedItem());
        _patternChooser.setToolTipText(_pattern.getPatternDescription((String) _patternChooser.getSelectedItem()));
        _display.setPointingsPerTile(_pattern.getNumPointings());
      } else if (e.getSource() == _catalogChooser) {
        // A selected index of -1 (an empty chooser) leaves the search's catalogue unchanged.
        if (_detectorSearch != null && _catalogChooser.getSelectedIndex() >= 0)
          _detectorSearch.setCatalog((Catalog) _catalogs.get(_catalogChooser.getSelectedIndex()));
      } else if (command.equals("new")) {
        // New clears the areas, the id, the pawprints, the tile centres and the attributes, and
        // leaves no current file.
        if (confirmUnsaved()) {
          setAreas(new Object[0][]);
          _surveyIdField.setText("");
          setSurvey(new Vector(), new Vector(), new Hashtable());
          _fileUtil.setCurrentFile(null);
          _fileUtil.setEdited(false);
        }
      } else if (command.equals("open")) {
        File f;
        // Short-circuit evaluation: the file dialog opens only when the user did not cancel the
        // unsaved-changes question.
        if (confirmUnsaved() && (f = _fileUtil.fileOpen()) != null)
          openFile(f);
      } else if (command.equals("save") || command.equals("saveAs")) {
        save(command.equals("saveAs"));
      } else if (command.equals("import")) {
        // The import reads into fresh containers, so a read that returns false leaves the current
        // survey untouched.
        Vector centers = new Vector();
        Vector pawprints = new Vector();
        Hashtable attributes = new Hashtable();
        _tileCenterIO.setPointingVectorReference(pawprints);
        // The reader also writes the survey id straight into the field, which counts as an edit
        // through the undo listener.
        if (_tileCenterIO.read(centers, _surveyIdField, _pattern, attributes)) {
          setAreas(_tileCenterIO.getSurveyAreaTableData());
          setSurvey(pawprints, centers, attributes);
          _fileUtil.setEdited(true);
          displayAreas();
        }
      } else if (command.startsWith("export")) {
        // substring(6) strips "export": "export1" selects exporter 1.
        SurveyExporter exporter = (SurveyExporter) _exporters.get(Integer.parseInt(command.substring(6)));
        // getAreaDefinition gives null for an empty table, and that value is handed to the
        // exporter as it is.
        exporter.export(_surveyIdField.getText(), getAreaDefinition(), _pointings, _pattern.getNumPointings(), _tileAttributes);
      } else if (command.equals("gnuplot")) {
        _outputConverter.convertAndSave();
      } else if (command.equals("convert")) {
        new TilesToSurveyAreasConverter(this).execute();
      } else if (command.equals("plastic")) {
        // The first time connects to the hub and makes the dialog, which shows itself.
        if (_plasticMgr == null)
          _plasticMgr = new PlasticMgr();
        // The dialog shows itself when it is made; later choices only show it again, and the hub
        // connection made the first time is reused.
        if (_plasticDialog == null)
          _plasticDialog = new PlasticDialog(this, _plasticMgr);
        else
          _plasticDialog.setVisible(true);
      } else if (command.equals("exit")) {
        exit();
      } else if (command.equals("display")) {
        displayAreas();
      } else if (command.equals("tiles")) {
        createTiles(false);
      } else if (command.equals("pawprints")) {
        createTiles(true);
      } else if (command.equals("stop")) {
        // Stopping makes the engine drop its unfinished tile and aborts the running query; the
        // worker then ends, and tilingDone shows the pawprints finished so far.
        if (_pointingList != null)
          _pointingList.stopAdding();
        if (_detectorSearch != null)
          _detectorSearch.abortQuery();
      } else if (command.equals("preferences")) {
        _configurationDialogue.show();
      } else if (e.getSource() == _queryDisplayItem) {
        // A static flag, so that code outside this window can tell whether queries are drawn.
        _guideQueryDisplay = _queryDisplayItem.isSelected();
        _detectorFrame.setVisible(_guideQueryDisplay);
      } else if (e.getSource() == _backtrackItem) {
        _backtrackFrame.setVisible(_backtrackItem.isSelected());
      } else if (e.getSource() == _aspectItem) {
        _display.setFixedAspectRatio(_aspectItem.isSelected());
      } else if (e.getSource() == _pawprintsItem) {
        _display.setDrawPawprints(_pawprintsItem.isSelected());
      } else if (command.equals("help")) {
        if (_helpViewer == null) {
          // The help page is found next to this class on the class path; the viewer is made once
          // and then reused.
          _helpViewer = new HtmlViewer("Survey Definition Tool Help", SurveyDefinitionTool.class.getResource(HELP_PAGE));
          _helpViewer.setLocation(SurveyDefCfg.LOCATION_HELP_VIEWER);
        }
        _helpViewer.setVisible(true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Some exceptions have no message, so toString is shown instead, giving at least the
      // exception class.
      showError("Error", ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }

  /** Fills the area table; with no rows through setValues, which keeps the headers. */
  private void setAreas(Object[][] rows) {
    // An empty row array goes through setValues with a model having one column per area attribute,
    // so the table keeps its headers.
    if (rows.length > 0)
      _areaTable.setDataVector(rows);
    else
      _areaTable.setValues(new DefaultTableModel(0, SdtXML.ATTRIBUTES_AREA.length));
  }

  /** Makes the given pawprints, tile centres and tile attributes the survey's. */
  private void setSurvey(Vector pointings, Vector centers, Hashtable attributes) {
    // Replaces the references, not their contents. The plot gets the same objects, and its pattern
    // and backtrack overlays from an earlier run are cleared.
    _pointings = pointings;
    _tileCenters = centers;
    _tileAttributes = attributes;
    _display.setTileTable(attributes);
    _display.setPointings(pointings);
    _display.setPatternPointings(new Vector());
    _display.setBacktrackCenters(new Vector());
    _display.repaint();
    _progressBar.setString("");
  }

  /** Asks about unsaved changes; false when the user cancels. */
  boolean confirmUnsaved() throws Exception {
    // Yes saves and continues only when a file was actually written; No discards the changes;
    // Cancel or closing the dialog returns false, so the caller aborts.
    if (_fileUtil.isSaved())
      return true;
    int choice = JOptionPane.showConfirmDialog(this, "The survey has unsaved changes. Save them first?",
                                               "Unsaved Changes", JOptionPane.YES_NO_CANCEL_OPTION);
    return choice == JOptionPane.NO_OPTION || (choice == JOptionPane.YES_OPTION && save(false));
  }

  private void exit() {
    try {
      // The VM exits only after the user agreed; an error in saving leaves the window open.
      if (confirmUnsaved())
        System.exit(0);
    } catch (Exception e) {
      showError("Error", e.toString());
    }
  }

  /** Save (or Save As) the survey; false when no file was written. */
  boolean save(boolean saveAs) throws Exception {
    // The survey id is offered as the default file name.
    _fileUtil.setDefaultFile(_surveyIdField.getText());
    // A null file means the user cancelled the dialog, so nothing is written and the edited flag
    // stays as it was.
    File f = saveAs ? _fileUtil.fileSaveAs() : _fileUtil.fileSave();
    if (f == null)
      return false;
    _areaTable.stopCellEditing();
    // Clears what an earlier save or open left in the writer before the new values are set.
    _io.reset();
    _io.setSurveyID(_surveyIdField.getText());
    _io.setSurveyAreas(_areaTable.getDataModelCopy());
    _io.setPointingsPerTile(_pattern.getNumPointings());
    _io.setIPversion(_pattern.getIPversion());
    _io.setCatalogueID((String) _catalogChooser.getSelectedItem());
    _io.setMaxJitter(_configurationDialogue.getMaxJitterFromGUI());
    _io.setXOverlap(_configurationDialogue.getXOverlapFromGUI());
    _io.setYOverlap(_configurationDialogue.getYOverlapFromGUI());
    // The stream is closed even when writing throws; the exception then propagates before the
    // edited flag is cleared, so the survey still counts as unsaved.
    PrintStream out = new PrintStream(new FileOutputStream(f));
    try {
      _io.write(out, _pointings, _tileAttributes);
    } finally {
      out.close();
    }
    _fileUtil.setEdited(false);
    return true;
  }

  /** Reads a survey file into the window. */
  void openFile(File f) throws Exception {
    // Tile centres are not stored in the survey file, so after opening, pawprints at tile centres
    // need a fresh import.
    Vector pointings = new Vector();
    Hashtable attributes = new Hashtable();
    _io.read(f, pointings, attributes);
    setAreas(_io.getSurveyAreas());
    _surveyIdField.setText(_io.getSurveyID());
    setSurvey(pointings, new Vector(), attributes);
    try {
      // Only the VISTA survey file keeps the preferences.
      _configurationDialogue.setXOverlap(_io.getXOverlap(), false);
      _configurationDialogue.setYOverlap(_io.getYOverlap(), false);
      // A file without the jitter (a converted tiles-only file) reads 0: the preference stays.
      if (_io.getMaxJitter() > 0)
        _configurationDialogue.setMaxJitter(_io.getMaxJitter(), false);
      // An empty IP version in the file keeps the pattern's own version.
      if (_io.getIPversion().length() > 0)
        _pattern.setIPversion(_io.getIPversion());
      // The catalogue is restored only when a search exists and the file names one.
      if (_catalogChooser.isEnabled() && _io.getCatalogueID().length() > 0)
        _catalogChooser.setSelectedItem(_io.getCatalogueID());
    } catch (NoSuchMethodException e) {
    }
    _fileUtil.setCurrentFile(f);
    _fileUtil.setEdited(false);
    displayAreas();
  }

  /** Plots the areas of the table with the survey's pawprints. */
  void displayAreas() {
    // Null covers both an empty table and an unreadable entry; the latter has already shown its
    // own error.
    AreaDefinition areaDefinition = getAreaDefinition();
    if (areaDefinition == null) {
      JOptionPane.showMessageDialog(this, "No survey area is defined.", "No Survey Area", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    _display.setAreaDefinition(areaDefinition, _aspectItem.isSelected(), _pawprintsItem.isSelected());
    // The zoom is reset only when the areas differ from those last plotted, so replotting the same
    // areas keeps the user's zoom.
    if (!_areaTable.valuesEqual(_plottedAreas))
      _display.zoomReset();
    _areaTable.getValues(_plottedAreas);
    // The frame is packed only when it is being opened, so a frame the user resized keeps its
    // size.
    if (!_displayFrame.isVisible()) {
      _displayFrame.pack();
      _displayFrame.setVisible(true);
    }
    _display.repaint();
  }

  /**
   * Covers the areas with tiles, or places the pattern at the imported tile centres, in a worker
   * thread. The window observes the run and shows each update.
   */
  void createTiles(boolean atTileCenters) throws Exception {
    Object areaOrTiles;
    if (atTileCenters) {
      // Tile centres come only from Import; New and Open clear them.
      if (_tileCenters.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Import a tile center list first.", "No Tile Centers", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      areaOrTiles = _tileCenters;
      _pointingList = new TileCentersToPawprints();
    } else {
      areaOrTiles = getAreaDefinition();
      if (areaOrTiles == null)
        return;
      _pointingList = new SurveyPointingList();
    }
    // In tile-centre mode the table may be empty: displayAreas then shows its notice, and tiling
    // still goes on.
    displayAreas();

    // The preferences go to the pattern: the selected pattern again (rotated offsets), then the
    // overlaps where the pattern has them.
    _pattern.resetPattern((String) _patternChooser.getSelectedItem());
    // The Y overlap is not set when setting the X overlap throws NoSuchMethodException.
    try {
      _pattern.setTileXOverlap(_configurationDialogue.getXOverlap());
      _pattern.setTileYOverlap(_configurationDialogue.getYOverlap());
    } catch (NoSuchMethodException e) {
    }
    // Records the orientation used, for later comparison by the preferences.
    _configurationDialogue.setTileOrientationOfLastTiling(_configurationDialogue.getTileYaxisOrientation());
    _display.setPointingsPerTile(_pattern.getNumPointings());

    // Skip also when there is no search, which guarantees _detectorSearch is non-null whenever
    // tilingDone builds the report.
    final boolean skip = _skipItem.isSelected() || _detectorSearch == null;
    // Final copies for the anonymous classes; _pointingList itself may be replaced by a later run.
    final SurveyPointingList list = _pointingList;
    final Object arg = areaOrTiles;
    list.setSkipGuideStarAllocation(skip);
    // Observers are registered before the thread starts, so the first notification already reaches
    // the window.
    list.addObserver(this);
    list.setGuideShiftSearchObserver(this);
    setRunning(true);
    // The worker never touches Swing; any exception is carried to tilingDone, which runs on the
    // event thread.
    _worker = new Thread("Tiling") {
      public void run() {
        Exception error = null;
        try {
          list.addPointings(arg, _pattern, _detectorSearch);
        } catch (Exception e) {
          e.printStackTrace();
          error = e;
        }
        final Exception problem = error;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            tilingDone(list, skip, problem);
          }
        });
      }
    };
    _worker.start();
  }

  private void tilingDone(SurveyPointingList list, boolean skip, Exception problem) {
    setRunning(false);
    // A copy, so the survey's pawprints don't share the engine's list.
    Vector pointings = new Vector(list.getPointings());
    Hashtable attributes = _tileAttributes;
    // A run at tile centres keeps the imported attributes; a fresh tiling gets one priority "0"
    // per tile. The loop steps by the pawprints per tile: 12 pawprints with 6 per tile give i = 0
    // and 6, so 2 entries.
    if (list instanceof TileCentersToPawprints == false) {
      // Fresh tiles all get the default priority.
      attributes = new Hashtable();
      Vector priorities = new Vector();
      for (int i = 0; i < pointings.size(); i += _pattern.getNumPointings())
        priorities.add("0");
      attributes.put("priority", priorities);
    }
    setSurvey(pointings, _tileCenters, attributes);
    _fileUtil.setEdited(true);
    _progressBar.setString(pointings.size() + " pawprints");
    // A stopped run also has no problem, so the guide-star report is shown for the tiles finished
    // so far.
    if (problem != null)
      showError("Tiling failed", problem.toString());
    else if (!skip)
      JOptionPane.showMessageDialog(this, "<html>" + _detectorSearch.createHtmlReport(pointings) + "</html>",
                                    "Guide Star Report", JOptionPane.INFORMATION_MESSAGE);
  }

  private void setRunning(boolean running) {
    _createTilesItem.setEnabled(!running);
    _createPawprintsItem.setEnabled(!running);
    _stopItem.setEnabled(running);
    _areaTable.setGuiComponentsEnabled(!running);
    // The run's length is unknown in advance, so the bar only animates and shows text.
    _progressBar.setIndeterminate(running);
    if (running)
      _progressBar.setString("Tiling ...");
  }

  /** Updates from the tiling engine and the backtrack search, handed to the event thread. */
  public void update(Observable o, Object arg) {
    // Called on the worker thread. A GuideShiftSearch sends an array of its catalogue entries and
    // footprint polygons; the entries are wrapped as the single row of a two-dimensional array.
    if (o instanceof GuideShiftSearch) {
      final ComparableEntry[][] entries = {(ComparableEntry[]) ((Object[]) arg)[0]};
      final java.awt.geom.Point2D.Double[][] polygons = (java.awt.geom.Point2D.Double[][]) ((Object[]) arg)[1];
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The backtrack plot is updated only while its window is shown.
          if (_backtrackFrame.isVisible()) {
            _catalogDisplay.reset(entries, null, polygons);
            _catalogDisplay.repaint();
          }
        }
      });
      return;
    }
    // Copies, since the engine goes on changing its lists.
    Object[] lists = (Object[]) arg;
    // The lists arrive in _vectorArray order: pawprints, the pattern being searched, the backtrack
    // centres. They are copied on the worker thread.
    final Vector pointings = new Vector((Vector) lists[0]);
    final Vector patternPointings = new Vector((Vector) lists[1]);
    final Vector backtrackCenters = new Vector((Vector) lists[2]);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _display.setPointings(pointings);
        _display.setPatternPointings(patternPointings);
        _display.setBacktrackCenters(backtrackCenters);
        _display.repaint();
        // Once the worker has ended, the text is left to tilingDone, which sets the final count.
        if (_worker != null && _worker.isAlive())
          _progressBar.setString("Tiling ... " + pointings.size() + " pawprints");
      }
    });
  }

  /**
   * The window is built on the event thread; if construction throws, a message is shown and the VM
   * exits with status 1.
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          new SurveyDefinitionTool().setVisible(true);
        } catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(null, "The survey definition tool could not start:\n" + e,
                                        "Survey Definition Tool", JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        }
      }
    });
  }
}
