// Stands in for JSky's jsky.catalog.skycat.SkycatTable, which no registry serves: reads the Skycat
// tab-separated table format, with only the members this project calls.
package jsky.catalog.skycat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Vector;

import jsky.catalog.FieldDesc;
import jsky.catalog.TableQueryResult;

/**
 * A table in the Skycat tab-separated format: keyword lines ("name: value"), a tab-separated line
 * of column names, a line of dashes, then one tab-separated line per row up to "[EOD]" or the end.
 * Numeric cells are Doubles, empty ones null, other text Strings. The id, RA and Dec columns are
 * given by the keywords id_col, ra_col and dec_col (column numbers from 0, -1 for none), of the
 * table or else of its catalogue's entry, or found by the column names (id; ra, raj2000; dec, de,
 * dej2000).
 */
public class SkycatTable implements TableQueryResult {
    private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";

    private String _filename = null;
    private Properties _keywords = new Properties();
    private FieldDesc[] _columns = new FieldDesc[0];
    private Vector<Object[]> _rows = new Vector<Object[]>();
    private int _raCol = -1;
    private int _decCol = -1;

    /** Reads the table file. */
    public SkycatTable(String file) throws IOException {
        File f = new File(file);
        if (!f.exists()) {
            // a path taken from a resource URL has its special characters escaped
            f = new File(URLDecoder.decode(file, "UTF-8"));
        }
        _filename = f.getPath();
        InputStream in = new FileInputStream(f);
        try {
            read(in, null);
        } finally {
            in.close();
        }
    }

    /** Reads a table, a query result of the catalogue, from the stream. */
    public SkycatTable(SkycatCatalog catalog, InputStream in) throws IOException {
        read(in, catalog == null ? null : catalog.getConfigEntry().getProperties());
    }

    /** A table with the columns of another and the given rows of it. */
    SkycatTable(SkycatTable columnsFrom, Vector<Object[]> rows) {
        _filename = columnsFrom._filename;
        _keywords = columnsFrom._keywords;
        _columns = columnsFrom._columns;
        _raCol = columnsFrom._raCol;
        _decCol = columnsFrom._decCol;
        _rows = rows;
    }

    private void read(InputStream in, Properties defaults) throws IOException {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
        String line;
        String previous = null;
        // keyword lines, then the column names just before the line of dashes
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (previous != null && line.trim().matches("[-\\t ]*-[-\\t ]*")) {
                break;
            }
            if (previous != null && previous.indexOf(':') > 0) {
                _keywords.setProperty(previous.substring(0, previous.indexOf(':')).trim(),
                                      previous.substring(previous.indexOf(':') + 1).trim());
            }
            previous = line;
        }
        if (line == null) {
            return; // no table in the input: no columns, no rows
        }
        String[] names = previous.split("\t");
        int idCol = column("id_col", defaults, names, "id");
        _raCol = column("ra_col", defaults, names, "ra|ra_?j2000");
        _decCol = column("dec_col", defaults, names, "dec?|dec?_?j2000");
        _columns = new FieldDesc[names.length];
        for (int i = 0; i < names.length; i++) {
            _columns[i] = new FieldDesc(names[i].trim(), i == idCol, i == _raCol, i == _decCol);
        }
        while ((line = reader.readLine()) != null && !line.startsWith("[EOD]")) {
            if (line.trim().length() == 0) {
                continue;
            }
            String[] cells = line.split("\t");
            Object[] row = new Object[names.length];
            for (int i = 0; i < row.length && i < cells.length; i++) {
                String cell = cells[i].trim();
                if (cell.matches(NUMBER)) {
                    row[i] = Double.valueOf(cell);
                } else if (cell.length() > 0) {
                    row[i] = cell;
                }
            }
            _rows.add(row);
        }
    }

    /** The column number given by the keyword, else the first column whose name matches. */
    private int column(String keyword, Properties defaults, String[] names, String nameRegex) {
        String value = _keywords.getProperty(keyword);
        if (value == null && defaults != null) {
            value = defaults.getProperty(keyword);
        }
        if (value != null) {
            return Integer.parseInt(value.trim());
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().toLowerCase().matches(nameRegex)) {
                return i;
            }
        }
        return -1;
    }

    /** The file the table was read from, or null. */
    String getFilename() {
        return _filename;
    }

    /** The keyword lines of the table. */
    Properties getKeywords() {
        return _keywords;
    }

    int getRaCol() {
        return _raCol;
    }

    int getDecCol() {
        return _decCol;
    }

    Object[] getRow(int row) {
        return _rows.get(row);
    }

    public int getColumnCount() {
        return _columns.length;
    }

    public int getRowCount() {
        return _rows.size();
    }

    public FieldDesc getColumnDesc(int col) {
        return _columns[col];
    }

    public Object getValueAt(int row, int col) {
        return _rows.get(row)[col];
    }
}
