/*
 * Runs a cone query against a jsky catalog and turns each result row into an entry object of a
 * class chosen by the caller. query first moves a center with negative RA into the 0..360 range
 * and builds a BasicQueryArgs capped at QUERY_ARGS_MAX_ROWS. It then scans the result's column
 * descriptors to find RA, Dec, id, epoch, proper motion and flag columns, plus an ordered list of
 * magnitude columns. Each row is built by reflection, filled with its position and whichever
 * optional fields exist, shifted back if the center was wrapped, and given the first usable
 * magnitude. main is a console driver that lists the configured catalogs and runs one query from
 * command-line arguments.
 */
package survey.catalog;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

import jsky.catalog.BasicQueryArgs;
import jsky.catalog.Catalog;
import jsky.catalog.FieldDesc;
import jsky.catalog.TableQueryResult;
import jsky.catalog.skycat.SkycatConfigFile;
import jsky.coords.CoordinateRadius;
import jsky.coords.DMS;
import jsky.coords.HMS;
import jsky.coords.WorldCoords;
import jsky.util.gui.ProgressException;

import survey.usno.UsnoCatalog;
import survey.util.SurveyDefCfg;

/**
 * Does a radius query on a jsky catalog and turns the rows into
 * instances of the given entry class.
 */
public class RadiusSearch {
    
    /**
     * Passed to setMaxRows, so a single query asks the catalog for at most this many rows however
     * large the radius is.
     */
    public static final int QUERY_ARGS_MAX_ROWS = 10000;

    /* value of no particular significance.
       Identifies columns not available in the result of a query.
       Otherwise, column index could be confused with value 0, when
       column wasn't set.
     */
    private final static int INDEX_NOT_SET = -1;

    /**
     * Order matters: the first magnitude pass walks this list from the top, so a table holding
     * several of these columns takes its magnitude from the earliest listed name. Matching is
     * case-insensitive, so "r_mag" and "R_mag" both match the same column and add it twice; the
     * later tries only repeat a column already read.
     */
    private static String[] MAGNITUDE_COLUMNS = 
    {
         "MAG1",    // ucac2
         "MAG2",    // ucac2 
         "Fmag",    // GSC2
         "Vmag",    // GSC2
         "Nmag",    // GSC2
         "Jmag",    // 2mass
         "r_mag",   // USNO-r
         "b_mag",   // USNO-b
         "mag",
         "R_mag",   // USNO-r
         "B_mag",   // USNO-b
         "R1mag",   // USNO-r, ucac3
         "R2mag"    // USNO-r, ucac3
    };
    
    /**
     * entryClass must be a ComparableEntry subclass with a public no-argument constructor, because
     * rows are created with newInstance. The method throws if the result has no RA, Dec or
     * magnitude column. Otherwise it returns one entry per row, in table order and unsorted, which
     * may be an empty array.
     */
    public static ComparableEntry[] query(Catalog catalog,
            CoordinateRadius searchRadius, Class entryClass)
            throws ProgressException, Exception {
        
        // Queries centered at a negative RA are shifted into the 0..360 range
        // and the results shifted back afterwards
        CoordinateRadius coordinateRadius = searchRadius;
        boolean wrapped = false;
        // A center at RA -10 is queried at 350. wrapped makes the row loop subtract 360 from
        // xCenter again, and from the x of entries past 180 (an entry at RA 1 stays at 1).
        if (coordinateRadius.getCenterPosition().getX() < 0) {
                // Only centers below 0 are moved; the new CoordinateRadius keeps the same Dec and
                // maximum radius.
                coordinateRadius = new CoordinateRadius(
                new WorldCoords(
                        coordinateRadius.getCenterPosition().getX() + 360,
                        coordinateRadius.getCenterPosition().getY()),
                coordinateRadius.getMaxRadius());
                wrapped = true;
        }
        
        
        // prepare the query for execution:
        BasicQueryArgs queryArgs = new BasicQueryArgs(catalog);
        queryArgs.setRegion(coordinateRadius); // coordinateradius is now *not* outside 0/360...
        queryArgs.setMaxRows(QUERY_ARGS_MAX_ROWS);
        // The cast assumes the catalog answers with a table; any other result type throws
        // ClassCastException.
        TableQueryResult tableQueryResult = (TableQueryResult) catalog.query( queryArgs );
        
        //columns in the result of a query
        int idColumn = INDEX_NOT_SET;
        // Every index starts at INDEX_NOT_SET so that a column absent from the table is skipped
        // later rather than read from column 0.
        int raColumn = INDEX_NOT_SET;
        int decColumn = INDEX_NOT_SET;
        int epochColumn = INDEX_NOT_SET;
        int raPmColumn = INDEX_NOT_SET;
        int decPmColumn = INDEX_NOT_SET;
        int raPmErrColumn = INDEX_NOT_SET;
        int decPmErrColumn = INDEX_NOT_SET;
        int eColumn = INDEX_NOT_SET;
        int cColumn = INDEX_NOT_SET;
        int doubleColumn = INDEX_NOT_SET;
        int typeColumn = INDEX_NOT_SET;
        
        int massIdColumn = INDEX_NOT_SET;
        
        int nu1Column = INDEX_NOT_SET;
        int clblColumn = INDEX_NOT_SET;
        int ledaColumn = INDEX_NOT_SET;
        // Holds one-element int arrays of column indices; their order is the order in which the
        // row loop tries them as magnitudes.
        Vector magnitudeColumns = new Vector();

        // A single pass over all columns; when several columns pass the same test, the last one
        // overwrites the earlier index and wins.
        for (int col=0;col<tableQueryResult.getColumnCount();col++) {
            FieldDesc columnDesc = tableQueryResult.getColumnDesc(col);
            
            if (columnDesc.isId()) {
                idColumn = col;
            }
            if (columnDesc.isRA()) {
                raColumn = col;
            }
            if (columnDesc.isDec()) {
                decColumn = col;
            }

            if (columnDesc.getName().toLowerCase().indexOf("epoch")!=-1) {
                epochColumn = col;
            }
            // Matching is by substring. For example "PMRA" sets raPmColumn, "pmde_err" sets
            // decPmErrColumn, and a name containing both "ra" and "de" sets an RA and a Dec index
            // at once.
            if (columnDesc.getName().toLowerCase().indexOf("pm")!=-1) { // e.g. PMDE_UCAC2, or PMRA_UNIONCAT etc.
                if (columnDesc.getName().toLowerCase().indexOf("ra")!=-1) {
                	if (columnDesc.getName().toLowerCase().indexOf("err")!=-1) {
                		raPmErrColumn = col;
                	} else {
                		raPmColumn = col;
                	}
                }
                if (columnDesc.getName().toLowerCase().indexOf("de")!=-1) {
                	if (columnDesc.getName().toLowerCase().indexOf("err")!=-1) {
                		decPmErrColumn = col;
                	} else {
                          decPmColumn = col;
                	  }
                }
            }
            // The short flag columns are matched by the whole name, ignoring case, so "e" does not
            // match a column such as "epoch".
            if (columnDesc.getName().equalsIgnoreCase("e")) {                    // eccentricity
                eColumn = col;
            }
            if (columnDesc.getName().equalsIgnoreCase("c")) {                    // classification
                cColumn = col;
            }
            if (columnDesc.getName().equalsIgnoreCase("double")
             || columnDesc.getName().equalsIgnoreCase("db"))
            {                                                                    // double star flag
                doubleColumn = col;
            }
            if (columnDesc.getName().equalsIgnoreCase("type")
             || columnDesc.getName().equalsIgnoreCase("ot"))
            {
                typeColumn = col;
            }

            if (columnDesc.getName().equalsIgnoreCase("2massid")) {
                massIdColumn = col;
            }

            if (columnDesc.getName().equalsIgnoreCase("nu1")) {
                nu1Column = col;
            }
            if (columnDesc.getName().equalsIgnoreCase("clbl")) {
                clblColumn = col;
            }
            if (columnDesc.getName().equalsIgnoreCase("leda")) {
                ledaColumn = col;
            }
        }

        // The outer loop runs over MAGNITUDE_COLUMNS, so the list's order, not the table's column
        // order, decides which column is tried first.
        for (int j=0; j<MAGNITUDE_COLUMNS.length; j++) {
            for (int col=0;col<tableQueryResult.getColumnCount();col++) {
                FieldDesc columnDesc = tableQueryResult.getColumnDesc(col);
                
                if (columnDesc.getName().equalsIgnoreCase(MAGNITUDE_COLUMNS[j])) {
                    magnitudeColumns.add(new int[]{ col });
                }
            }
        }

        // Fallback pass: every column whose name contains "mag" is appended after the preferred
        // ones. This adds columns already found above a second time and also adds other columns,
        // such as error columns, whose names contain "mag".
        for (int col=0;col<tableQueryResult.getColumnCount();col++) {
            FieldDesc columnDesc = tableQueryResult.getColumnDesc(col);
            
            if (columnDesc.getName().toLowerCase().indexOf("mag")!=-1) {
                    magnitudeColumns.add(new int[]{ col });
            }
        }

        // RA, Dec and at least one magnitude column are required; a table missing any of them
        // fails the whole query before any entry is built.
        if (raColumn == INDEX_NOT_SET) {
            throw new Exception(
                    "Could not find RA column in query result table.");
        }
        if (decColumn == INDEX_NOT_SET) {
            throw new Exception(
                    "Could not find Dec column in query result table.");
        }
        if (magnitudeColumns.size() == 0) {
            throw new Exception(
                    "Could not find magnitude column in query result table.");
        }

        // The array length equals the row count, and every slot is filled by the loop below.
        ComparableEntry[] entries = new ComparableEntry[tableQueryResult.getRowCount()];
        
        // The center is read from the possibly shifted region, so entries first receive the 0..360
        // center and are shifted back further down.
        double centerRa = coordinateRadius.getCenterPosition().getX();
        double centerDec = coordinateRadius.getCenterPosition().getY();
            
        for (int row=0; row < tableQueryResult.getRowCount(); row++) {
                
                // Each field below that has no matching column keeps whatever value the entry
                // class's constructor gave it.
                entries[row] = (ComparableEntry) entryClass.newInstance();
                entries[row].xCenter = centerRa;
                // Next, the RA cell's text is parsed as HMS hours and multiplied by 15, so
                // "02:00:00" becomes 30 degrees; the Dec cell is parsed as DMS degrees.
                entries[row].yCenter = centerDec;
                //convert RA from hours to degrees
                entries[row].x = new HMS(""+
                        tableQueryResult.getValueAt(row, raColumn)).getVal() * 15.0;
                
                //Dec
                entries[row].y = new DMS(""+tableQueryResult.getValueAt(row, decColumn)).getVal();
                
                // The id cell is stored as text in info whatever its type, while the numeric
                // fields below are set only when the cell holds a Double.
                if (idColumn != INDEX_NOT_SET) {
                    entries[row].info = "" + tableQueryResult.getValueAt(row, idColumn);
                }
                if (epochColumn != INDEX_NOT_SET) {
                	// A cell of any other type, including an empty one, leaves the field unchanged
                	// and only prints a message.
                	if (tableQueryResult.getValueAt(row, epochColumn) instanceof Double) {
                		entries[row].epoch = (Double) tableQueryResult.getValueAt(row, epochColumn);
                	} else {
                		System.out.println("Epoch value not of type Double "
                				+ " and is ignored.");
                	}
                }
                if (raPmColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, raPmColumn) instanceof Double) {
                		entries[row].raPm = (Double) tableQueryResult.getValueAt(row, raPmColumn);
                	} else {
                		System.out.println("RA Proper motion related value has"
                				+ " unexpected type and is ignored.");
                	}
                }
                if (decPmColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, decPmColumn) instanceof Double) {
                		entries[row].decPm = (Double) tableQueryResult.getValueAt(row, decPmColumn);
                	} else {
                		System.out.println("Dec Proper motion related value has"
                				+ " unexpected type and is ignored.");
                	}
                }
                if (raPmErrColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, raPmErrColumn) instanceof Double) {
                		entries[row].raPmErr = (Double) tableQueryResult.getValueAt(row, raPmErrColumn);
                	} else {
                		System.out.println("RA Proper motion error related value has"
                				+ " unexpected type and is ignored. Could be empty. " + entries[row].raPmErr);
                	}
                }
                if (decPmErrColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, decPmErrColumn) instanceof Double) {
                		entries[row].decPmErr = (Double) tableQueryResult.getValueAt(row, decPmErrColumn);
                	} else {
                		System.out.println("Dec Proper motion related value has"
                				+ " unexpected type and is ignored. Could be empty. " + entries[row].decPmErr);
                	}
                }
                if (eColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, eColumn) instanceof Double) {
                		entries[row].eccentricity = (Double) tableQueryResult.getValueAt(row, eColumn);
                		// out-of-range values are treated as unset
                		if (Math.abs(entries[row].eccentricity) > 90) {
                			entries[row].eccentricity = 0;
                		}
                	} else {
                		System.out.println("Eccentricity value has unexpected type and is ignored.");
                	}
                }
                if (cColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, cColumn) instanceof Double) {
                		// The Double is cut to an int, so a classification cell of 3.0 becomes 3;
                		// the integer flags below work the same way.
                		entries[row].classification = (int) ((Double) tableQueryResult.getValueAt(row, cColumn)).doubleValue();
                	} else {
                		System.out.println("Classification value has unexpected type and is ignored.");
                	}
                }
                
                if (typeColumn != INDEX_NOT_SET) {
                	 if (tableQueryResult.getValueAt(row, typeColumn) instanceof Double) {
                		 entries[row].type = (int) ((Double) tableQueryResult.getValueAt(row, typeColumn)).doubleValue();
                	 } else {
                		 System.out.println("Type value has unexpected type and is ignored.");
                	 }
                }
                if (doubleColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, doubleColumn) instanceof Double) {
                		entries[row].dsf = (int) ((Double) tableQueryResult.getValueAt(row, doubleColumn)).doubleValue();
                	} else {
                		System.out.println("Double Star Flag value has unexpected type and is ignored.");
                	}
                }
                if (massIdColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, massIdColumn) instanceof Double) {
                		entries[row].twomassid = (int) ((Double) tableQueryResult.getValueAt(row, massIdColumn)).doubleValue();
                	} else {
                		System.out.println("2massid value has unexpected type and is ignored.");
                	}
                }

                if (nu1Column != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, nu1Column) instanceof Double) {
                		entries[row].nu1 = (int) ((Double) tableQueryResult.getValueAt(row, nu1Column)).doubleValue();
                	} else {
                		System.out.println("nu1 value has unexpected type and is ignored.");
                	}
                }
                
                if (clblColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, clblColumn) instanceof Double) {
                		entries[row].clbl = (int) ((Double) tableQueryResult.getValueAt(row, clblColumn)).doubleValue();
                	} else {
                		System.out.println("clbl value has unexpected type and is ignored.");
                	}
                }
                
                if (ledaColumn != INDEX_NOT_SET) {
                	if (tableQueryResult.getValueAt(row, ledaColumn) instanceof Double) {
                		entries[row].leda = (int) ((Double) tableQueryResult.getValueAt(row, ledaColumn)).doubleValue();
                	} else {
                		System.out.println("leda value has unexpected type and is ignored.");
                	}
                }
                
                // the query center was shifted by 360 degrees; shift the
                // results back to the original (negative) RA range
                if (wrapped) {
                    // For a center at RA -10 queried at 350, xCenter goes from 350 back to -10 and
                    // a star at 355 becomes -5, while a star at 2 keeps 2.
                    entries[row].xCenter -= 360;
                    if (entries[row].x > 180) {
                        entries[row].x -= 360;
                    }
                }
                
                // find first column with a usable numeric value and store it as magnitude
                int j=0;
                // Zero serves as the "not found yet" mark. The loop keeps trying columns while mag
                // is 0 or its size is above 90. For example, an empty first cell fails to parse
                // and leaves 0, and a second cell "12.3" stops the loop at 12.3.
                entries[row].mag = 0;
                while (j<magnitudeColumns.size() && (entries[row].mag == 0 
                	|| Math.abs(entries[row].mag) > 90)) 
                {
                    // A failed parse leaves mag as it was. If the last column tried holds 99.5,
                    // that value stays once the columns run out.
                    try {
                        entries[row].mag = Double.parseDouble("" + tableQueryResult.getValueAt(row, ((int[])magnitudeColumns.get(j))[0]));
                    } catch (Exception ex) {
                        // not numeric, try the next column
                    }
                    // j advances on every try, so each listed column is read at most once per row.
                    j++;
                }
                // A result of zero or below is replaced by 99.9, which sorts after real magnitudes
                // under MagnitudeEntry's ascending comparison.
                if (entries[row].mag <= 0) {
                	// no usable magnitude found
                    entries[row].mag = 99.9;
                }
        
        }
        
        return entries;
    }

    /**
     * Expects three arguments: RA as an HMS string, Dec as a DMS string, and a radius passed
     * unchanged to CoordinateRadius. The catalog number is read from standard input.
     */
    public static void main(String[] args) {
        try {
            // The USNO_DIR configuration value is copied into a system property before the
            // UsnoCatalog is created and added to the Skycat config.
            System.setProperty("USNO_DIR", SurveyDefCfg.getProperty(
                        "USNO_DIR"));
            
            SkycatConfigFile.getConfigFile().addCatalog(new UsnoCatalog());
            
            // Prints each configured catalog with its index; the number typed in below must be one
            // of these indices.
            for (int i=0; i<SkycatConfigFile.getConfigFile().getNumCatalogs(); i++)
            {
                System.out.println(i + ": " + SkycatConfigFile.getConfigFile().getCatalog(i));
            }
            System.out.print("Select a catalog number: ");
            LineNumberReader lineNumberReader = new LineNumberReader(
                    new InputStreamReader(System.in));
            // Input that is not a number throws NumberFormatException, which the outer catch
            // prints before the program exits.
            int iCatalog = Integer.parseInt(lineNumberReader.readLine());
            Catalog catalog = SkycatConfigFile.getConfigFile().getCatalog(
                    iCatalog);
            System.out.println("\nUsing catalog " + iCatalog + ": " + catalog + "\n");
            
            // MagnitudeEntry is used so the entries compare by brightness, although they are
            // printed here in table order without sorting.
            ComparableEntry[] entries = query(catalog, new CoordinateRadius(
                    new WorldCoords(new HMS(args[0]).getVal() * 15.0, new DMS(args[1]).getVal()),
                    Double.parseDouble(args[2])), MagnitudeEntry.class);
            
            for (int i=0; i<entries.length; i++) {
                System.out.println("entries" + entries[i]);
            }
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The program exits explicitly whether or not the query succeeded, after any stack trace
        // has been printed.
        System.exit(0);
    }
}
