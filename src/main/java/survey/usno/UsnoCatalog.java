/*
 * Presents the local USNO zone files as a Skycat catalog. The static properties describe the
 * catalog entry. The constructor loads the table layout from the classpath into the static
 * USNO_CATALOG. query has UsnoZoneReader print the matching rows into an in-memory buffer, then
 * parses that text back into a SkycatTable using USNO_CATALOG's layout. USNO_CATALOG stays null
 * until an instance has been built, so construction must come before any query.
 */
package survey.usno;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import jsky.catalog.FieldDesc;
import jsky.catalog.QueryArgs;
import jsky.catalog.QueryResult;
import jsky.catalog.SearchCondition;
import jsky.catalog.skycat.SkycatCatalog;
import jsky.catalog.skycat.SkycatConfigEntry;
import jsky.catalog.skycat.SkycatTable;

import survey.util.CoordsUtil;

/**
 * Describes the local USNO catalog as a Skycat catalog.
 */
public class UsnoCatalog extends SkycatCatalog {
    /** Default long name (menu) */
    private static final String DEFAULT_LONG_NAME = "Local USNO";

    /** Default name for table file */
    public static final String USNO_TABLE_FILE = "usno.table";

    /** 3 parameters required for this catalog */
    private static final String[] SUPPORTED_QUERY_FIELD_NAMES = new
        String[] { "RA", "Dec", "Max Radius" };

    /**
     * This property map is shared by every instance. It is passed to the config entry built in the
     * constructor, and setLongName changes it as well.
     */
    private static Properties properties = new Properties();
    static {
        properties.put("serv_type",  "catalog");
        properties.put("long_name",  DEFAULT_LONG_NAME);
        properties.put("short_name", "usno@sdt");
        properties.put("url",        "" );
        properties.put("copyright", "Provided by courtesy of the US Naval Observatory");
    }

    /**
     * Each constructor call sets this again, and query parses its output against it.
     */
    public static SkycatCatalog USNO_CATALOG = null;


    private boolean _gscOnly = false;
    private double  _equinox = 2000.;

    private final static String _path = ".";

    /**
     * public constructor, calls super(SkycatConfigEntry) and loads
     * the table description from the classpath.
     */
    public UsnoCatalog() throws IOException {
        super(new SkycatConfigEntry(properties));
        URL f = ClassLoader.getSystemResource(USNO_TABLE_FILE);
        if ( f == null ) {
            throw new IOException("Could not find file " + USNO_TABLE_FILE + " as a resource (in classpath)");
        }
        // f.getFile() is the path part of the resource URL, which is handed to SkycatTable as a
        // file name.
        USNO_CATALOG = new SkycatCatalog(new SkycatTable(f.getFile()));
   }


    public String getDescription() {
        return "Local copy of USNO2.0 catalog";
    }


    public URL getDocURL() {
        try {
            // The relative file URL points into the current working directory.
            return new URL("file:./readuse.v10");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getNumParams() {
        return SUPPORTED_QUERY_FIELD_NAMES.length;
    }

    /**
     * Maps a position in SUPPORTED_QUERY_FIELD_NAMES to the inherited parameter of the same name,
     * ignoring case. It returns null if the table has no such parameter. The index must be 0 to 2.
     */
    public FieldDesc getParamDesc(int index) {
        for ( int i=0; i<super.getNumParams(); i++ ) {
            if ( super.getParamDesc(i).getName().equalsIgnoreCase(SUPPORTED_QUERY_FIELD_NAMES[index]) ) {
                return super.getParamDesc(i);
            }
        }
        return null;
    }


    public QueryResult query(QueryArgs qargs) throws IOException {
        if ( qargs == null ) return null;
        System.out.println("" + this.getClass().getName() + ".query(" + qargs.getRegion() +  ")");

        // UsnoZoneReader writes its text output into this buffer, so nothing is printed to the
        // console.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buffer);

        SearchCondition[] sc = qargs.getConditions();
        if ( sc != null) {
            String[] p = new String[]
                { sc[0].toString().substring(3),
                  sc[1].toString().substring(4),
                  sc[2].toString().substring(11)
                };

        } else {
            // The region centre is passed as RA and Dec in degrees. The maximum radius is in
            // arcminutes and is divided into degrees, so 30 arcminutes becomes 0.5 degrees.
            UsnoZoneReader.query(qargs.getRegion().getCenterPosition().getX(), qargs.getRegion().getCenterPosition().getY(),
                                 qargs.getRegion().getMaxRadius()/CoordsUtil.ARCMINUTES_IN_DEGREE, out);
        }


        // Parse the printed entries into a table
        SkycatTable tableData = new SkycatTable(USNO_CATALOG, new ByteArrayInputStream(buffer.toByteArray()));
        // The buffer was already copied by toByteArray, so closing the stream here does not affect
        // the returned table.
        out.close();
        return tableData;
    }



    /**
     * Writes the same header and column layout that printHeader produces, but with a fixed Center
     * line. It then closes the writer, so the caller must not use it afterwards.
     */
    public static void createUsnoTableFile(PrintWriter out) {
        out.println("Center: 1661+943");
        out.println("");
        out.println("ID            \tra          \tdec        \tmag\tb_mag\tqual\tfield\tgsc");
        out.println("--------------\t--------\t---------\t--\t---\t-----\t----\t----");
        out.close();
    }


    /**
     * public method to set long name (menu)
     */
    public static void setLongName(String name) {
        // This changes the shared property map read by the constructor.
        properties.put("long_name", name);
    }

    /**
     * public method to read long name (menu)
     */
    public static String getLongName() {
        return (String)properties.get("long_name");
    }
}
