// Stands in for JSky's jsky.catalog.skycat.SkycatCatalog, which no registry serves: only the
// members this project calls. The catalogue servers can't be reached from here, so only local
// catalogues (serv_type "local", url naming a table file) answer queries.
package jsky.catalog.skycat;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import jsky.catalog.Catalog;
import jsky.catalog.FieldDesc;
import jsky.catalog.QueryArgs;
import jsky.catalog.QueryResult;
import jsky.coords.CoordinateRadius;
import jsky.coords.DMS;
import jsky.coords.HMS;

/**
 * A catalogue described by a Skycat configuration entry, or by a table. A local catalogue's query
 * returns the rows of its table within the region's radius (arcminutes) of the region's centre
 * (RA and Dec in degrees), at most getMaxRows of them.
 */
public class SkycatCatalog implements Catalog {
    /** The query parameters: the centre and the radius. */
    private static final FieldDesc[] PARAMS = new FieldDesc[] {
        new FieldDesc("RA", false, true, false),
        new FieldDesc("Dec", false, false, true),
        new FieldDesc("Max Radius", false, false, false)
    };

    private SkycatConfigEntry _entry;
    /** The table of a local catalogue, read at the first query. */
    private SkycatTable _table = null;

    public SkycatCatalog(SkycatConfigEntry entry) {
        _entry = entry;
    }

    /** A local catalogue made of the table; its name is the table's file name. */
    public SkycatCatalog(SkycatTable table) {
        Properties properties = new Properties();
        properties.putAll(table.getKeywords());
        String name = table.getFilename() == null ? "table" : new File(table.getFilename()).getName();
        properties.setProperty("serv_type", "local");
        properties.setProperty("long_name", name);
        properties.setProperty("short_name", name);
        properties.setProperty("url", "" + table.getFilename());
        _entry = new SkycatConfigEntry(properties);
        _table = table;
    }

    SkycatConfigEntry getConfigEntry() {
        return _entry;
    }

    public String getName() {
        return _entry.getProperty("long_name");
    }

    public String getDescription() {
        return getName();
    }

    /** The URL of the entry's help keyword, or null. */
    public URL getDocURL() {
        try {
            return _entry.getProperty("help") == null ? null : new URL(_entry.getProperty("help"));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public int getNumParams() {
        return PARAMS.length;
    }

    public FieldDesc getParamDesc(int index) {
        return PARAMS[index];
    }

    public QueryResult query(QueryArgs queryArgs) throws IOException {
        if (_table == null) {
            if (!"local".equalsIgnoreCase(_entry.getProperty("serv_type"))) {
                throw new IOException("The server of catalogue " + getName() + " (" + _entry.getProperty("url")
                                      + ") can't be reached; only local catalogues can be queried.");
            }
            _table = new SkycatTable(_entry.getProperty("url"));
        }
        if (_table.getRaCol() < 0 || _table.getDecCol() < 0) {
            throw new IOException("Catalogue " + getName() + " has no RA or no Dec column.");
        }
        CoordinateRadius region = queryArgs.getRegion();
        double ra = Math.toRadians(region.getCenterPosition().getX());
        double dec = Math.toRadians(region.getCenterPosition().getY());
        double radius = Math.toRadians(region.getMaxRadius() / 60.);
        int maxRows = queryArgs.getMaxRows();
        Vector<Object[]> rows = new Vector<Object[]>();
        for (int row = 0; row < _table.getRowCount() && (maxRows <= 0 || rows.size() < maxRows); row++) {
            Object raValue = _table.getValueAt(row, _table.getRaCol());
            Object decValue = _table.getValueAt(row, _table.getDecCol());
            if (raValue == null || decValue == null) {
                continue;
            }
            double rowRa = Math.toRadians(new HMS("" + raValue).getVal() * 15.);
            double rowDec = Math.toRadians(new DMS("" + decValue).getVal());
            // great-circle distance (haversine)
            double h = Math.pow(Math.sin((rowDec - dec) / 2), 2)
                + Math.cos(dec) * Math.cos(rowDec) * Math.pow(Math.sin((rowRa - ra) / 2), 2);
            if (2 * Math.asin(Math.min(1, Math.sqrt(h))) <= radius) {
                rows.add(_table.getRow(row));
            }
        }
        return new SkycatTable(_table, rows);
    }

    public String toString() {
        return getName();
    }
}
