package survey.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.app.SurveyDefinitionTool;

/**
 * Table displaying survey areas in SurveyDefinitionTool.
 */
public class AreaTableWidget extends JPanel implements ActionListener, TableModelListener, KeyListener,
        ListSelectionListener {

    /** Area type for the table. */
    public static final String TYPE_RECTANGLE = "Geodesic Rectangle";

    /** Area type for the table. */
    public static final String TYPE_COORDINATE_RANGE = "Coordinate Range";

    /** Area type for the table. */
    public static final String TYPE_CIRCLE = "Circle";

    /** Column indexes for the table. */
    public static final int COLUMN_TYPE = 0;

    /** Column indexes for the table. */
    public static final int COLUMN_X = 1;

    /** Column indexes for the table. */
    public static final int COLUMN_Y = 2;

    /** Column indexes for the table. */
    public static final int COLUMN_WIDTH = 3;

    /** Column indexes for the table. */
    public static final int COLUMN_HEIGHT = 4;

    // Fixed Tag for delimiting unspecified table cell values
    private static final String DISABLED_CELL_VALUE = "---";

    /** Column indexes for the table. */
    public static final int COLUMN_ANGLE = 5;

    /** Column indexes for the table. */
    public static final int COLUMN_COORD_SYS = 6;

    /** Column indexes for the table. */
    public static final int COLUMN_EXCLUDE = 7;

    /*
     * Key into columnIdTable for the rectangle headers in FK5/FK4 (sexagesimal) systems.
     */
    private static final String TABLE_HEADER_KEY_RECTANGLE_FK = "tableHeaderKeyRectangleHex";

    /*
     * Key into columnIdTable for the rectangle headers in other (degree) systems.
     */
    private static final String TABLE_HEADER_KEY_RECTANGLE_NON_FK = "tableHeaderKeyRectangleDec";

    /*
     * Key into columnIdTable for the coordinate range headers in FK5/FK4 (sexagesimal) systems.
     */
    private static final String TABLE_HEADER_KEY_RANGE_FK = "tableHeaderKeyRangeHex";

    /*
     * Key into columnIdTable for the coordinate range headers in other (degree) systems.
     */
    private static final String TABLE_HEADER_KEY_RANGE_NON_FK = "tableHeaderKeyRangeDec";

    /*
     * Key into columnIdTable for the circle headers in FK5/FK4 (sexagesimal) systems.
     */
    private static final String TABLE_HEADER_KEY_CIRCLE_FK = "tableHeaderKeyCircleHex";

    /*
     * Key into columnIdTable for the circle headers in other (degree) systems.
     */
    private static final String TABLE_HEADER_KEY_CIRCLE_NON_FK = "tableHeaderKeyCircleDec";

    /** Table displaying the survey areas. */
    private JTable table = null;

    /** Button to append a new survey area. */
    private JButton addButton = new JButton("Add Survey Area");

    /** Button to delete the selected survey area. */
    private JButton deleteButton = new JButton("Delete Survey Area");

    JScrollPane scrollPane = null;

    private final double DEFAULT_WIDTH = 10.;

    // inserted into any new rows as the default configuration
    private static final Vector DEFAULT_ROW;

    /*
     * Default values for a new survey area row.
     */
    static {
        DEFAULT_ROW = new Vector();
        DEFAULT_ROW.add(TYPE_RECTANGLE);
        DEFAULT_ROW.add("00:00:00.0");
        DEFAULT_ROW.add("+00:00:00.0");

        // This only contains default width for Geodesic Rectangle, not Range (calculated if Range is selected)
        DEFAULT_ROW.add("1.475");

        // This only contains default height for Geodesic Rectangle, not Range (calculated if Range is selected)
        DEFAULT_ROW.add("1.2005");
        DEFAULT_ROW.add(new Double(0.));
        // FK5 is a sexagesimal system, which is why the default coordinates are sexagesimal
        // strings.
        DEFAULT_ROW.add(RaDecUtil.getCoordSysName(RaDecUtil.FK5));
        DEFAULT_ROW.add(new Boolean(false));
    }

    /**
     * The initial column names for the table.
     */
    private static final String GUI_COLUMN_NAMES[] = { "Type", "RA (Long)", "Dec (Lat)", "Width (Long 2)",
            "Height (Lat 2)", "Angle", "System", "Exclude" };

    /**
     * These initial names are replaced by resetHeader once a row exists.
     */
    private String columnNames[] = GUI_COLUMN_NAMES;

    /** The column tooltip text. */
    private static final String GUI_COLUMN_TOOLTIPS[] = { "Type of survey area",
            "RA, Long, RA 1, Long 1 (depending on survey area type and coordinate system)",
            "Dec, Lat, Dec 1, Lat 1 (depending on survey area type and coordinate system)",
            "Width, Circle diameter, RA 2, Long 2 (depending on survey area type and coordinate system)",
            "Height, Dec 2, Lat 2 (depending on survey area type and coordinate system)",
            "Rotation angle of survey area with respect to the selected coordinate system", "Coordinate system",
            "Tick to exclude survey area" };

    /* Sample cell values used to size the columns */
    private final Object[] longValues = { TYPE_RECTANGLE, "00:00:00.00", "+00:00:00.00", "00:00:00.00",
            "+00:00:00.00", new Double(123.45), RaDecUtil.getCoordSysName(RaDecUtil.FK5), new Boolean(true) };

    /**
     * Snapshot of the table after the last accepted change. It is used to detect what a type or
     * system change came from.
     */
    private DefaultTableModel _previousTableModel = new DefaultTableModel();

    /**
     * Row whose type and system decide the headers. It is -1 until a row is selected.
     */
    private int _currentRow = -1;

    /*
     * Reference list for the column headers for each of the survey area types and the coordinate systems built. This is
     * populated in the constructor below
     */
    private Hashtable columnIdTable = new Hashtable();

    /*
     * Coordinate conversion tools: degrees -> sexagesimal and vice versa.
     */
    private HMS hms = new HMS();

    private DMS dms = new DMS();

    /** Constructor. */
    public AreaTableWidget() {
        super(new BorderLayout());

        // Set up the column headers for the various survey area and coordinate types.
        this.columnIdTable.put(TABLE_HEADER_KEY_RECTANGLE_FK, new String[] { "Type", "RA", "Dec", "Width (deg)",
                "Height (deg)", "Angle (deg)", "System", "Exclude" });
        this.columnIdTable.put(TABLE_HEADER_KEY_RECTANGLE_NON_FK, new String[] { "Type", "Lon", "Lat", "Width (deg)",
                "Height (deg)", "Angle (deg)", "System", "Exclude" });
        this.columnIdTable.put(TABLE_HEADER_KEY_RANGE_FK, new String[] { "Type", "RA 1", "Dec Lower", "RA 2",
                "Dec Higher", "Angle (deg)", "System", "Exclude" });
        this.columnIdTable.put(TABLE_HEADER_KEY_RANGE_NON_FK, new String[] { "Type", "Lon 1", "Lat Lower", "Lon 2",
                "Lat Higher", "Angle (deg)", "System", "Exclude" });

        this.columnIdTable.put(TABLE_HEADER_KEY_CIRCLE_FK, new String[] { "Type", "RA", "Dec", "Diameter (deg)",
                "---", "Angle (deg)", "System", "Exclude" });
        this.columnIdTable.put(TABLE_HEADER_KEY_CIRCLE_NON_FK, new String[] { "Type", "Lon", "Lat", "Diameter (deg)",
                "---", "Angle (deg)", "System", "Exclude" });

        // Table configuration - only rows can be added/deleted, individual entries modified.
        TableModel dataModel = new DefaultTableModel(columnNames, 0) {

            // The height of Circle rows and the angle of Range rows are not editable.
            public boolean isCellEditable(int row, int col) {

                // These cells are locked because tableChanged writes them itself: "---" for a
                // Circle's height and 0 for a Range's angle.
                if ((getValueAt(row, COLUMN_TYPE).equals(TYPE_CIRCLE) && col == COLUMN_HEIGHT)
                        || (getValueAt(row, COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE) && col == COLUMN_ANGLE))
                    return false;
                else
                    return true;
            }

            /** Determine the proper class for the cell editor. */

            // JTable uses this method to determine the default renderer/
            // editor for each cell. If we didn't implement this method,
            // then the checkbox column (column 7) would render as a string
            // instead of a checkbox.

            public Class getColumnClass(int colIndex) {
                // Column classes come from the value types in DEFAULT_ROW: String for the
                // coordinate, size, type and system columns, Double for angle and Boolean for
                // exclude. Boolean makes the Exclude column render as a checkbox. A new column
                // needs a matching entry in DEFAULT_ROW.
                return AreaTableWidget.DEFAULT_ROW.get(colIndex).getClass();
            }

            /** Allow for special checks of the given value being "good". */

            // This is invoked when a cell's value is changed to detect illegal
            // values. The given value is checked, and if invalid, a dialog
            // box gives the user a reason why. Certain combinations are also checked
            // for legality between various columns and a dialog gives the user a
            // reason why if something is out of whack.

            // Note that in the event of an illegal value, the value is not set.
            public void setValueAt(Object value, int row, int column) {
                try {
                    switch (column) {
                    case COLUMN_Y:
                        value = CoordsUtil.parseLatitude((String) value, getCoordType(row));
                        // This cross-check between the lower and upper latitude runs only when the
                        // row's type and coordinate system match the snapshot in
                        // _previousTableModel. While tableChanged is converting a row, the
                        // snapshot still holds the old type or system, so the check is skipped and
                        // the partner cell may still hold a value in the old format.
                        if (!(table.getValueAt(row, COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE))
                                || !table.getValueAt(row, COLUMN_COORD_SYS).equals(
                                        _previousTableModel.getValueAt(row, COLUMN_COORD_SYS))
                                || !table.getValueAt(row, COLUMN_TYPE).equals(
                                        _previousTableModel.getValueAt(row, COLUMN_TYPE)))
                            break;
                        String lowerDec = (String) value;
                        // The upper value is still in the row's current display format.
                        String upperDec = (String) table.getValueAt(row, COLUMN_HEIGHT);
                        double lowerDecAsDeg = CoordsUtil.parseDegreesY(lowerDec);
                        double upperDecAsDeg = CoordsUtil.parseDegreesY(upperDec);
                        // Equal values are rejected too. A range needs a strictly positive extent
                        // in latitude.
                        if (!(lowerDecAsDeg < upperDecAsDeg)) {
                            throw new IllegalArgumentException(table.getColumnName(COLUMN_Y) + " must be less than "
                                    + table.getColumnName(COLUMN_HEIGHT));
                        }
                        break;
                    case COLUMN_HEIGHT:
                        if (table.getValueAt(row, COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE))
                            value = CoordsUtil.parseLatitude((String) value, getCoordType(row));
                        else if (table.getValueAt(row, COLUMN_TYPE).equals(TYPE_CIRCLE)) {
                            // Circles have no height
                            value = AreaTableWidget.DISABLED_CELL_VALUE;
                        } else {
                            // Round-tripping through Double normalizes the number, so "1.50"
                            // becomes "1.5". Non-numeric text throws NumberFormatException, which
                            // is an IllegalArgumentException and goes to the first catch.
                            value = String.valueOf(Double.parseDouble((String) value));
                        }

                        if (!(table.getValueAt(row, COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE))
                                || !table.getValueAt(row, COLUMN_COORD_SYS).equals(
                                        _previousTableModel.getValueAt(row, COLUMN_COORD_SYS))
                                || !table.getValueAt(row, COLUMN_TYPE).equals(
                                        _previousTableModel.getValueAt(row, COLUMN_TYPE)))
                            break;
                        String lowerDec2 = (String) table.getValueAt(row, COLUMN_Y);
                        upperDec = (String) value;
                        double lowerDecAsDeg2 = CoordsUtil.parseDegreesY(lowerDec2);
                        double upperDecAsDeg2 = CoordsUtil.parseDegreesY(upperDec);
                        if (!(upperDecAsDeg2 > lowerDecAsDeg2)) {
                            throw new IllegalArgumentException(table.getColumnName(COLUMN_HEIGHT)
                                    + " must be greater than " + table.getColumnName(COLUMN_Y));
                        }

                        break;
                    case COLUMN_X:
                        // The format accepted depends on the row's coordinate system.
                        value = CoordsUtil.parseLongitude((String) value, getCoordType(row));
                        break;
                    case COLUMN_WIDTH:
                        // For ranges this column holds the second longitude, otherwise a size in degrees.
                        if (table.getValueAt(row, COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE))
                            value = CoordsUtil.parseLongitude((String) value, getCoordType(row));
                        else
                            value = String.valueOf(Double.parseDouble((String) value));
                        break;
                    case COLUMN_ANGLE:
                        // The cast is the check: a value that is not a Double throws
                        // ClassCastException and is rejected by the second catch.
                        double angle = ((Double) value).doubleValue();
                        break;
                    case COLUMN_EXCLUDE:
                        // The cast rejects anything other than a Boolean in the same way.
                        boolean ok = ((Boolean) value).booleanValue();
                        break;
                    default:
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    // Some kind of value, format, etc. is illegal - issue message.
                    String message = "ERROR: Illegal value " + value + ". " + e.getMessage();
                    System.out.println(message);
                    JOptionPane.showMessageDialog(SurveyDefinitionTool.getSurveyDefinitionToolPointer(), message,
                            "Invalid Entry", JOptionPane.WARNING_MESSAGE);
                    // The cell keeps its previous value, so it never holds text that failed
                    // parsing.
                    return; // don't set the value - return w/o changing original

                } catch (Exception e) {
                    // The disabled height of a Circle is accepted as it is
                    if (column != COLUMN_HEIGHT || !value.equals(AreaTableWidget.DISABLED_CELL_VALUE)) {
                        // Some other kind of exception - complain.
                        String message = "ERROR: Invalid entry rejected: " + value;
                        System.out.println(message);
                        JOptionPane.showMessageDialog(SurveyDefinitionTool.getSurveyDefinitionToolPointer(), message,
                                "Invalid Entry", JOptionPane.WARNING_MESSAGE);
                        return; // don't set the value - return w/o changing original
                    }
                }

                // value OK, call super class method to set the given value.
                super.setValueAt(value, row, column);
            }
        };

        // Set up listening.
        dataModel.addTableModelListener(this);

        // Build the table.
        table = new JTable(dataModel);
        table.setPreferredScrollableViewportSize(new Dimension(600, 70));

        // Set up tool tips for column headers.
        table.setTableHeader(new JTableHeader(table.getColumnModel()) {

            public String getToolTipText(MouseEvent e) {
                String tip = "";
                Point p = e.getPoint();
                // The index is the header's view position, and the matching tooltip is taken at
                // that index. Outside all headers the tip is empty.
                int columnCount = getColumnModel().getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    if (getHeaderRect(i).contains(p)) {
                        return AreaTableWidget.GUI_COLUMN_TOOLTIPS[i];
                    }
                }
                return tip;
            }
        });

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        this.scrollPane = new JScrollPane(table);

        // Type column will be a pick list.
        setAreaTypeColumn(this.table, table.getColumnModel().getColumn(COLUMN_TYPE));

        // Coordinate system column will be a pick list.
        setCoordSysColumn(this.table, table.getColumnModel().getColumn(COLUMN_COORD_SYS));

        initColumnSizes(table);
        add(this.scrollPane, BorderLayout.CENTER);

        JPanel sidePanel = new JPanel(new GridLayout(1, 2, 2, 0));
        sidePanel.add(addButton);
        sidePanel.add(deleteButton);

        add(sidePanel, BorderLayout.SOUTH);

        table.addKeyListener(this);
        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        // The table starts empty, so delete starts disabled.
        deleteButton.setEnabled(table.getRowCount() > 0);
    }

    /**
     * Set table column sizes.
     * 
     * @todo mixing data model and actual JTable manipulations
     */
    private void initColumnSizes(JTable table_) {

        DefaultTableModel model = (DefaultTableModel) table_.getModel();
        TableColumn column = null;
        Component comp = null;
        int headerWidth = 0;
        int cellWidth = 0;
        TableCellRenderer headerRenderer = table_.getTableHeader().getDefaultRenderer();

        for (int i = 0; i < DEFAULT_ROW.size(); i++) {
            column = table_.getColumnModel().getColumn(i);

            comp = headerRenderer.getTableCellRendererComponent(null, column.getHeaderValue(), false, false, 0, 0);
            headerWidth = comp.getPreferredSize().width;

            // The preferred width is the larger of the header text and a sample value from
            // longValues, which is indexed by model column.
            comp = table_.getDefaultRenderer(model.getColumnClass(i)).getTableCellRendererComponent(table_,
                    longValues[i], false, false, 0, i);
            cellWidth = comp.getPreferredSize().width;
            column.setPreferredWidth(Math.max(headerWidth, cellWidth));
        }
    }

    /**
     * Sets up the Coordinate System column of the given table as a pick list for the user to select from.
     * 
     * @param table_
     * @param column
     */
    public void setCoordSysColumn(JTable table_, TableColumn column) {

        JComboBox comboBox = new JComboBox();
        // Only FK5 and FK4 are shown in sexagesimal, as in getCoordType and resetHeader.
        // SLOAN is recognized by getCoordType but is not offered here.
        comboBox.addItem(RaDecUtil.getCoordSysName(RaDecUtil.FK5));
        comboBox.addItem(RaDecUtil.getCoordSysName(RaDecUtil.FK4));
        comboBox.addItem(RaDecUtil.getCoordSysName(RaDecUtil.GAL));
        comboBox.addItem(RaDecUtil.getCoordSysName(RaDecUtil.ECLIPTIC));
        column.setCellEditor(new DefaultCellEditor(comboBox));

        // Set up tool tip for the coordinate system cells.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText(GUI_COLUMN_TOOLTIPS[COLUMN_COORD_SYS] + ". Click to select from list of options");
        column.setCellRenderer(renderer);

        comboBox.setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    /**
     * Sets up the Area Type column of the given table as a pick list for the user to select from.
     * 
     * @param table_
     * @param column
     */
    public void setAreaTypeColumn(JTable table_, TableColumn column) {
        JComboBox comboBox = new JComboBox();
        comboBox.addItem(TYPE_COORDINATE_RANGE);
        comboBox.addItem(TYPE_CIRCLE);
        comboBox.addItem(TYPE_RECTANGLE);
        column.setCellEditor(new DefaultCellEditor(comboBox));

        // Set up tool tip for the type cells.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText(GUI_COLUMN_TOOLTIPS[COLUMN_TYPE] + ". Click to select from list of options");
        column.setCellRenderer(renderer);

        comboBox.setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    /** Return the table. */
    public JTable getTable() {

        return this.table;
    }

    /** Return a copy of the current data model. */
    public DefaultTableModel getDataModelCopy() {
        // Column names here are the XML attribute names, not the displayed headers. The rows are
        // copied, so later edits of the table leave the copy unchanged.
        DefaultTableModel copy = new DefaultTableModel(new Vector(Arrays.asList(SdtXML.ATTRIBUTES_AREA)), 0);
        getValues(copy);
        return copy;
    }

    public void setDataVector(Object dataVector[][]) {
        // Convert all Strings for angles to Double objects.
        for (int i = 0; i < dataVector.length; i++) {
            // Angles must be Double objects to match the column class and the cast in setValueAt.
            if (dataVector[i][COLUMN_ANGLE] instanceof String)
                dataVector[i][COLUMN_ANGLE] = new Double((String) dataVector[i][COLUMN_ANGLE]);
        }
        ((DefaultTableModel) this.table.getModel()).setDataVector(dataVector, GUI_COLUMN_NAMES);
        int selectedRow = this.table.getSelectedRow();
        // Keeps the selection if it is still valid, otherwise falls back to the last row.
        if (selectedRow < 0 || selectedRow >= this.table.getRowCount())
            selectedRow = this.table.getRowCount() - 1;
        this._currentRow = selectedRow;
        // Without rows (-1) the table keeps its initial headers until a row is added and selected.
        if (selectedRow >= 0)
            resetHeader();
        updatePreviousTableModel();
        // Selecting _currentRow after setting it means valueChanged sees no change and does not
        // reset the header again.
        this.table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        deleteButton.setEnabled(table.getRowCount() > 0);
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == addButton)
            addSurveyArea();

        if (event.getSource() == deleteButton)
            deleteSurveyArea();
    }

    /**
     * Returns the coordinate sexagesimal/decimal preference for the coordinate system indicated on the row line.
     * 
     * @param row
     *
     * @return "Coord Type Sexagesimal" for FK5/FK4, "Coord Type Degrees" for the degree systems, otherwise null.
     */
    public String getCoordType(int row) {
        // Stays null for any system other than the five listed. The callers then rewrite no
        // coordinates for that row.
        String myPreferredCoords = null;
        // check the column and assign method for conversion based on its preference
        if (table.getValueAt(row, AreaTableWidget.COLUMN_COORD_SYS).equals(
                RaDecUtil.getCoordSysName(RaDecUtil.FK5))
                || table.getValueAt(row, AreaTableWidget.COLUMN_COORD_SYS).equals(
                        RaDecUtil.getCoordSysName(RaDecUtil.FK4)))
            myPreferredCoords = CoordsUtil.COORD_TYPE_SEXAGESIMAL;
        else if (table.getValueAt(row, AreaTableWidget.COLUMN_COORD_SYS).equals(
                RaDecUtil.getCoordSysName(RaDecUtil.GAL))
                || table.getValueAt(row, AreaTableWidget.COLUMN_COORD_SYS).equals(
                        RaDecUtil.getCoordSysName(RaDecUtil.ECLIPTIC))
                || table.getValueAt(row, AreaTableWidget.COLUMN_COORD_SYS).equals(
                        RaDecUtil.getCoordSysName(RaDecUtil.SLOAN)))
            myPreferredCoords = CoordsUtil.COORD_TYPE_DEGREES;
        return myPreferredCoords;
    }

    /**
     * Invoked when a table model value has changed; converts the row's values when its area type or coordinate system
     * changes.
     */
    public void tableChanged(TableModelEvent e) {

        // don't do anything unless it's one of these columns!
        if (!(e.getColumn() == COLUMN_TYPE || e.getColumn() == COLUMN_COORD_SYS))
            return;

        // Update the column headers.
        resetHeader();

        // Ensure that the Circle rows always have '---' in the height column.
        if (table.getValueAt(e.getFirstRow(), COLUMN_TYPE).equals(TYPE_CIRCLE)) {
            if (!table.getValueAt(e.getFirstRow(), COLUMN_HEIGHT).equals(AreaTableWidget.DISABLED_CELL_VALUE))
                table.setValueAt(AreaTableWidget.DISABLED_CELL_VALUE, e.getFirstRow(), COLUMN_HEIGHT);
        } else {
            if (table.getValueAt(e.getFirstRow(), COLUMN_HEIGHT).equals(AreaTableWidget.DISABLED_CELL_VALUE))
                table.setValueAt(table.getValueAt(e.getFirstRow(), COLUMN_WIDTH), e.getFirstRow(), COLUMN_HEIGHT);
        }

        // Update the width and height - angle reverts to 0.
        if (table.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_COORDINATE_RANGE)
                && !_previousTableModel.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_COORDINATE_RANGE)) {
            // Range rows have a fixed angle of 0, since the angle cell is not editable for them.
            table.setValueAt(new Double(0.), e.getFirstRow(), COLUMN_ANGLE);

            // Get the current center coordinate (in degrees) and size - use that data to calculate the range.
            double centerRA = CoordsUtil.parseDegreesX((String) table.getValueAt(e.getFirstRow(), COLUMN_X));
            double centerDec = CoordsUtil.parseDegreesY((String) table.getValueAt(e.getFirstRow(), COLUMN_Y));
            double xDistance = Double.parseDouble((String) table.getValueAt(e.getFirstRow(), COLUMN_WIDTH));
            double yDistance = 0.;

            // A circle's diameter is used for both directions.
            if (_previousTableModel.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_CIRCLE)) {
                yDistance = Double.parseDouble((String) table.getValueAt(e.getFirstRow(), COLUMN_WIDTH));
            } else
                yDistance = Double.parseDouble((String) table.getValueAt(e.getFirstRow(), COLUMN_HEIGHT));

            // Lower limits of a range are the starting RA & Dec.
            double lowerLimitRA = centerRA - xDistance / 2.;
            if (lowerLimitRA < 0.)
                lowerLimitRA += 360.;
            if (lowerLimitRA >= 360.)
                lowerLimitRA -= 360.;
            // Comparing with == works because getCoordType returns these same constants.
            if (getCoordType(e.getFirstRow()) == CoordsUtil.COORD_TYPE_SEXAGESIMAL) {
                // HMS takes hours, so degrees are divided by 15. 355 degrees becomes 23.6667
                // hours, or 23:40:00.
                hms.setVal(lowerLimitRA / 15.);
                dms.setVal(centerDec - yDistance / 2.);
                table.setValueAt("" + hms, e.getFirstRow(), COLUMN_X);
                table.setValueAt("" + dms, e.getFirstRow(), COLUMN_Y);
            } else if (getCoordType(e.getFirstRow()) == CoordsUtil.COORD_TYPE_DEGREES) {
                table.setValueAt(String.valueOf(lowerLimitRA), e.getFirstRow(), COLUMN_X);
                table.setValueAt(String.valueOf(centerDec - yDistance / 2.), e.getFirstRow(), COLUMN_Y);
            }

            // Upper limits of a range are the ending RA & Dec.
            double upperLimitRA = centerRA + xDistance / 2.;
            if (upperLimitRA < 0.)
                upperLimitRA += 360.;
            if (upperLimitRA >= 360.)
                upperLimitRA -= 360.;
            if (getCoordType(e.getFirstRow()) == CoordsUtil.COORD_TYPE_SEXAGESIMAL) {
                hms.setVal(upperLimitRA / 15.);
                dms.setVal(centerDec + yDistance / 2.);
                table.setValueAt("" + hms, e.getFirstRow(), COLUMN_WIDTH);
                table.setValueAt("" + dms, e.getFirstRow(), COLUMN_HEIGHT);
            } else if (getCoordType(e.getFirstRow()) == CoordsUtil.COORD_TYPE_DEGREES) {
                table.setValueAt(String.valueOf(upperLimitRA), e.getFirstRow(), COLUMN_WIDTH);
                table.setValueAt(String.valueOf(centerDec + yDistance / 2.), e.getFirstRow(), COLUMN_HEIGHT);
            }
        }

        // Update the center RA and DEC and the size, then the table.
        if (!table.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_COORDINATE_RANGE)
                && _previousTableModel.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_COORDINATE_RANGE)) {

            double minRaValue = CoordsUtil.parseDegreesX((String) table.getValueAt(e.getFirstRow(), COLUMN_X));
            double minDecValue = CoordsUtil.parseDegreesY((String) table.getValueAt(e.getFirstRow(), COLUMN_Y));
            double maxRaValue = CoordsUtil.parseDegreesX((String) table.getValueAt(e.getFirstRow(), COLUMN_WIDTH));

            // A minimum above the maximum means the range crosses 0 degrees. For example, 350 and
            // 10 become -10 and 10, which gives a midpoint of 0 and a width of 20.
            if (minRaValue > maxRaValue)
                minRaValue -= 360.;
            double midRaValue = (minRaValue + maxRaValue) / 2.;
            if (midRaValue < 0.)
                midRaValue += 360.;
            if (midRaValue >= 360.)
                midRaValue -= 360.;
            table.setValueAt("" + Math.abs(maxRaValue - minRaValue), e.getFirstRow(), COLUMN_WIDTH);

            // The upper Dec is read from the snapshot, not the table. For a change from Range to
            // Circle, the height cell was already overwritten with "---" above.
            double maxDecValue = CoordsUtil.parseDegreesY((String) _previousTableModel.getValueAt(e.getFirstRow(),
                    COLUMN_HEIGHT));
            // For a Circle the model's setValueAt replaces this height with "---".
            table.setValueAt("" + Math.abs(maxDecValue - minDecValue), e.getFirstRow(), COLUMN_HEIGHT);
            if (getCoordType(e.getFirstRow()) == CoordsUtil.COORD_TYPE_SEXAGESIMAL) {
                hms.setVal(midRaValue / 15.);
                dms.setVal((minDecValue + maxDecValue) / 2.);
                table.setValueAt("" + hms, e.getFirstRow(), COLUMN_X);
                table.setValueAt("" + dms, e.getFirstRow(), COLUMN_Y);
            } else if (getCoordType(e.getFirstRow()) == CoordsUtil.COORD_TYPE_DEGREES) {
                table.setValueAt(String.valueOf(midRaValue), e.getFirstRow(), COLUMN_X);
                table.setValueAt(String.valueOf((minDecValue + maxDecValue) / 2.), e.getFirstRow(), COLUMN_Y);
            }
        }
        // Set the default width and height for a new rectangle.
        if (table.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_RECTANGLE)
                && !_previousTableModel.getValueAt(e.getFirstRow(), e.getColumn()).equals(TYPE_RECTANGLE)) {
            // This block runs after the range conversion above, so a range turned into a rectangle
            // gets the configured default size. If reading the configuration fails, the width and
            // height are left as they are.
            try {
                String width = SurveyDefCfg.getProperty("GEODESIC_RECTANGLE_DEFAULT_WIDTH");
                String height = SurveyDefCfg.getProperty("GEODESIC_RECTANGLE_DEFAULT_HEIGHT");
                table.setValueAt(width, e.getFirstRow(), COLUMN_WIDTH);
                table.setValueAt(height, e.getFirstRow(), COLUMN_HEIGHT);
            } catch (IOException ioe) {
            }
        }

        // Reformat the current row for its coordinate system.
        if (e.getColumn() == COLUMN_COORD_SYS || e.getColumn() == COLUMN_TYPE) {
            reparseCurrentRow(e);
        }

        // This snapshot is the baseline for every "previous type" test above and for the range
        // cross-checks in the model's setValueAt. It has to be taken last, after all the rewrites
        // of this row are finished.
        updatePreviousTableModel();

        // Now allow delete only if rows are present.
        deleteButton.setEnabled(table.getRowCount() > 0);

        // Reset the column widths.
        initColumnSizes(table);
    }

    /** Reparse the current row based on the survey area. */
    private void reparseCurrentRow(TableModelEvent e) {
        // Reformat the row's coordinates for its coordinate system.
        double xfieldValue = CoordsUtil.parseDegreesX((String) table.getValueAt(e.getFirstRow(), COLUMN_X));
        double yfieldValue = CoordsUtil.parseDegreesY((String) table.getValueAt(e.getFirstRow(), COLUMN_Y));

        double yfieldHi = 0.;
        // For non-range rows this is a size, not a longitude. It is only written back for ranges.
        double xfieldHi = CoordsUtil.parseDegreesX((String) table.getValueAt(e.getFirstRow(), COLUMN_WIDTH));

        // A Circle's height holds "---", which is not parsed.
        if (!table.getValueAt(e.getFirstRow(), COLUMN_TYPE).equals(TYPE_CIRCLE)) {
            yfieldHi = CoordsUtil.parseDegreesY((String) table.getValueAt(e.getFirstRow(), COLUMN_HEIGHT));
        }

        // FK5/FK4 systems are shown in sexagesimal.
        if (table.getValueAt(e.getFirstRow(), COLUMN_COORD_SYS).equals(
                RaDecUtil.getCoordSysName(RaDecUtil.FK5))
                || table.getValueAt(e.getFirstRow(), COLUMN_COORD_SYS).equals(
                        RaDecUtil.getCoordSysName(RaDecUtil.FK4))) {

            double xvalue = xfieldValue;

            // Return angle to 0->360 if out of bounds
            if (xvalue < 0.)
                xvalue += 360.;
            if (xvalue >= 360.)
                xvalue -= 360.;
            // Longitude is wrapped to 0..360 and then turned into hours, so 180 degrees becomes 12
            // hours.
            hms.setVal(xvalue / 15.);
            dms.setVal(yfieldValue);

            table.setValueAt("" + hms, e.getFirstRow(), COLUMN_X);
            table.setValueAt("" + dms, e.getFirstRow(), COLUMN_Y);
            if (table.getValueAt(e.getFirstRow(), COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE)) {
                double xvalueHigh = xfieldHi;

                // Return angle to 0->360 if out of bounds
                if (xvalueHigh < 0.)
                    xvalueHigh += 360.;
                if (xvalueHigh >= 360.)
                    xvalueHigh -= 360.;
                hms.setVal(xvalueHigh / 15.);

                table.setValueAt("" + hms, e.getFirstRow(), COLUMN_WIDTH);
                if (!table.getValueAt(e.getFirstRow(), COLUMN_TYPE).equals(TYPE_CIRCLE)) {
                    dms.setVal(yfieldHi);
                    table.setValueAt("" + dms, e.getFirstRow(), COLUMN_HEIGHT);
                }
            }
        } else {
            // Just leave everything in Lon/Lat format - dms/hms ONLY for
            // J2000/B1950
            table.setValueAt("" + xfieldValue, e.getFirstRow(), COLUMN_X);
            table.setValueAt("" + yfieldValue, e.getFirstRow(), COLUMN_Y);
            if (table.getValueAt(e.getFirstRow(), COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE)) {
                table.setValueAt("" + xfieldHi, e.getFirstRow(), COLUMN_WIDTH);
                if (!table.getValueAt(e.getFirstRow(), COLUMN_TYPE).equals(TYPE_CIRCLE)) {
                    table.setValueAt("" + yfieldHi, e.getFirstRow(), COLUMN_HEIGHT);
                }
            }
        }
    }

    /** Handle key typed. */
    public void keyTyped(KeyEvent e) {
    }

    /** Handle key pressed: the DEL key deletes the selected survey area, like the delete button. */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE)
            deleteSurveyArea();
    }

    /** Handle key released. */
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Make sure we stop editing before we report back, since with fancy drop-down lists, editing may not be properly
     * committed if we don't do this before hand.
     */
    public void stopCellEditing() {
        // Committing any open edit makes sure a value chosen in a drop-down reaches the model
        // before it is read.
        if (table.getCellEditor() != null)
            ((DefaultCellEditor) this.table.getCellEditor()).stopCellEditing();
    }

    /**
     * Update the column headers based on the survey area type and coordinate system of the current row. This should be
     * called whenever the coordinate system or area type column entries are modified.
     */
    public void resetHeader() {
        // Reset the column headers based on the coordinate system and
        // survey area type.
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        // The listener is detached so the structure change from new headers does not re-enter
        // tableChanged.
        model.removeTableModelListener(this);

        String headerKey = null;
        // If it's a Rectangle, use the hex entries for FK5/FK4.
        if (table.getValueAt(this._currentRow, COLUMN_TYPE).equals(TYPE_RECTANGLE)) {

            if (table.getValueAt(this._currentRow, COLUMN_COORD_SYS).equals(
                    RaDecUtil.getCoordSysName(RaDecUtil.FK5))
                    || table.getValueAt(this._currentRow, COLUMN_COORD_SYS).equals(
                            RaDecUtil.getCoordSysName(RaDecUtil.FK4)))
                headerKey = TABLE_HEADER_KEY_RECTANGLE_FK;
            else
                headerKey = TABLE_HEADER_KEY_RECTANGLE_NON_FK;
        }

        if (table.getValueAt(this._currentRow, COLUMN_TYPE).equals(TYPE_COORDINATE_RANGE)) {

            if (table.getValueAt(this._currentRow, COLUMN_COORD_SYS).equals(
                    RaDecUtil.getCoordSysName(RaDecUtil.FK5))
                    || table.getValueAt(this._currentRow, COLUMN_COORD_SYS).equals(
                            RaDecUtil.getCoordSysName(RaDecUtil.FK4)))
                headerKey = TABLE_HEADER_KEY_RANGE_FK;
            else
                headerKey = TABLE_HEADER_KEY_RANGE_NON_FK;
        }

        if (table.getValueAt(this._currentRow, COLUMN_TYPE).equals(TYPE_CIRCLE)) {

            if (table.getValueAt(this._currentRow, COLUMN_COORD_SYS).equals(
                    RaDecUtil.getCoordSysName(RaDecUtil.FK5))
                    || table.getValueAt(this._currentRow, COLUMN_COORD_SYS).equals(
                            RaDecUtil.getCoordSysName(RaDecUtil.FK4)))
                headerKey = TABLE_HEADER_KEY_CIRCLE_FK;
            else
                headerKey = TABLE_HEADER_KEY_CIRCLE_NON_FK;

        }
        // Check to see if the key has been set; if not, set it to the default - Rectangle in Hex
        if (headerKey == null)
            headerKey = TABLE_HEADER_KEY_RECTANGLE_FK;
        // setColumnIdentifiers rebuilds the table's columns, which drops the per-column editors
        // and renderers. The two pick lists are therefore installed again right after.
        model.setColumnIdentifiers((Object[]) this.columnIdTable.get(headerKey));
        setAreaTypeColumn(this.table, table.getColumnModel().getColumn(COLUMN_TYPE));
        setCoordSysColumn(this.table, table.getColumnModel().getColumn(COLUMN_COORD_SYS));
        model.addTableModelListener(this);
        initColumnSizes(table);
    }

    /** Append a survey area with default values. */
    private void addSurveyArea() {

        // The listener is detached while the row is added, and the snapshot is taken afterwards.
        // The new row then has a baseline before any edit.
        table.getModel().removeTableModelListener(this);
        ((DefaultTableModel) table.getModel()).addRow(new Vector(DEFAULT_ROW));
        table.getModel().addTableModelListener(this);
        updatePreviousTableModel();
        // Selecting the new row triggers valueChanged, which switches the headers to it.
        table.getSelectionModel().setSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);

        // Now allow delete only if rows are present.
        deleteButton.setEnabled(table.getRowCount() > 0);
    }

    /**
     * Append a survey area and set its value with the given data.
     * 
     * @param rowContentV Content vector to use to populate the new row.
     */
    private void addSurveyArea(Vector rowContentV) {
        table.getModel().removeTableModelListener(this);
        ((DefaultTableModel) table.getModel()).addRow(rowContentV);
        table.getModel().addTableModelListener(this);
        updatePreviousTableModel();
        table.getSelectionModel().setSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);

        // Now allow delete only if rows are present.
        deleteButton.setEnabled(table.getRowCount() > 0);
    }

    /** Remove the selected survey area. */
    private void deleteSurveyArea() {
        if (JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the selected survey area?",
                "Delete Survey Area?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
            // The index is captured before removal so the selection can move to the neighbouring
            // row.
            int selectedRow = table.getSelectedRow();
            if ((table.getSelectedRow() >= 0) && (table.getSelectedRow() < table.getRowCount())) {
                table.getModel().removeTableModelListener(this);
                ((DefaultTableModel) table.getModel()).removeRow(table.getSelectedRow());
                table.getModel().addTableModelListener(this);
                // The row now at this index may differ: selecting it below resets the headers.
                this._currentRow = -1;
            }

            // Example: with 3 rows, deleting row 2 leaves 2 rows, so the selection moves to row 1.
            // With no selection the index -1 becomes 0.
            if (selectedRow >= table.getRowCount())
                selectedRow--;
            if (selectedRow < 0)
                selectedRow = 0;
            table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);

            // Now allow delete only if rows are present.
            deleteButton.setEnabled(table.getRowCount() > 0);
        }
    }

    /** Handle row selections. */

    // Changes the table to indicate that the new row has been selected.
    public void valueChanged(ListSelectionEvent e) {
        int selectedRow = table.getSelectedRow();

        // After a change the guard stops re-entry, because the selection set below then equals
        // _currentRow. A cleared selection (-1) is ignored.
        if (selectedRow != this._currentRow && (selectedRow >= 0 && selectedRow < table.getRowCount())) {
            this._currentRow = selectedRow;
            resetHeader();
            this.table.setRowSelectionInterval(this._currentRow, this._currentRow);
        }
    }

    /** Update the previous table model with the current values. */
    private void updatePreviousTableModel() {
        // Copies the table into the snapshot model, which is a plain DefaultTableModel without
        // validation.
        getValues(this._previousTableModel);
    }

    /**
     * Enable or disable the table and its buttons.
     * 
     * @param enable Whether the components are enabled.
     */
    public void setGuiComponentsEnabled(boolean enable) {
        this.table.setEnabled(enable);
        this.addButton.setEnabled(enable);
        this.deleteButton.setEnabled(enable);
    }

    /**
     * Get the current table model values.
     * 
     * @param tableModel The table model to populate.
     */
    public void getValues(DefaultTableModel tableModel) {
        DefaultTableModel model = (DefaultTableModel) this.table.getModel();
        copyValues(model, tableModel);
    }

    /**
     * Set the table model with the given values.
     * 
     * @param areaModel The table model containing the values.
     */
    public void setValues(DefaultTableModel areaModel) {
        DefaultTableModel model = (DefaultTableModel) this.table.getModel();
        int selectedRow = this.table.getSelectedRow();
        // _currentRow is chosen against the incoming row count before copying. It falls back to
        // the last row when the selection is out of range.
        if (selectedRow < 0 || selectedRow >= areaModel.getRowCount())
            selectedRow = areaModel.getRowCount() - 1;
        this._currentRow = selectedRow;
        // Each cell goes through the model's validating setValueAt. Type and system cells also
        // fire tableChanged for their row.
        copyValues(areaModel, model);
    }

    /**
     * Copy the values from the source TableModel to the target TableModel
     * 
     * @param source The TableModel to copy values from.
     * @param target The TableModel to copy values to.
     */
    private static void copyValues(DefaultTableModel source, DefaultTableModel target) {
        // The size is set first so every target cell exists before it is written. Cell objects are
        // copied by reference.
        target.setRowCount(source.getRowCount());
        target.setColumnCount(source.getColumnCount());

        // Fill the table model
        for (int i = 0; i < source.getRowCount(); i++) {
            for (int j = 0; j < source.getColumnCount(); j++) {
                target.setValueAt(source.getValueAt(i, j), i, j);
            }
        }
    }

    /**
     * Return whether the content of the table model is the same as the current content of the table.
     * 
     * @param areaModel The table model containing the values to compare.
     */
    public boolean valuesEqual(TableModel areaModel) {
        TableModel tableModel = this.table.getModel();

        // Test row and column counts
        if (areaModel.getRowCount() != tableModel.getRowCount())
            return false;
        if (areaModel.getColumnCount() != tableModel.getColumnCount())
            return false;

        // Compare values
        for (int i = 0; i < areaModel.getRowCount(); i++) {
            for (int j = 0; j < areaModel.getColumnCount(); j++) {
                if (!areaModel.getValueAt(i, j).equals(tableModel.getValueAt(i, j)))
                    return false;
            }
        }

        return true;
    }
}
