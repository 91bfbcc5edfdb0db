package survey.usno;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.util.CoordsUtil;
import survey.util.RaDecUtil;

/**
 * A class to read a USNO catalog.
 */
public class  UsnoZoneReader {
    /** Property USNO_DIR holds the name of the directory containing
     *  the local copy of the USNO2.0 catalog (in the form of zone
     *  files).
     */
    public static final String PROPERTY_USNO_DIR = "USNO_DIR";

    /**
     * Indexed by zone/75, with one slot per 7.5 degree zone; null until initCatalogAccess runs.
     */
    private static Accelerator[] ACCELERATORS = null;
    private static RandomAccessFile[] CATALOG_FILES = null;

    private static String _path = null;
    static {
        // Read once when the class loads, so setting USNO_DIR later has no effect.
        _path = System.getProperty(PROPERTY_USNO_DIR);
    }


    /**
     * A command line test.
     * Make sure to provide a USNO_DIR property; do:
     * java -DUSNO_DIR=directory_containing_zone_files_and_accelerator_files  survey.usno.UsnoZoneReader "08 00.7 +19 35"
     */
    public static void main(String args[]) {
        // Opens all zone files before querying, so getCatalogEntries finds them already open.
        try {
            initCatalogAccess();
            System.out.println("USNO catalog access initialized.");
            query( args, System.out);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses the command line arguments and prints the catalog entries
     * around the given position.
     */
    public static void query(String args[], PrintStream stdout) throws IOException {
        double ra = 0;
        double dec = -90;
        // The default radius of 10 is already in degrees, while radii given as arguments are
        // arcminutes divided by 60.
        double radius = 10;
        boolean gsc = false;

        if ( args.length == 0 
	     || ( args.length == 1 && args[0].equals("-h") ) ) {
            System.out.println("Usage UsnoZoneReader RA Dec radius [gsc]");
            System.out.println("    RA      in HMS");
            System.out.println("    Dec     in DMS");
            System.out.println("    radius  in arcminutes");
            System.out.println("    gsc     Return objects with a \"+\" in USNO-A2.0 gsc column only.");
            System.exit(0);
        }

        // Length 0 has already exited, so this is the single-argument form: RA and Dec joined by
        // '+' or '&', optionally followed by a token "radius,<arcmin>".
        if ( args.length <= 1 ) {
            StringTokenizer st = new StringTokenizer(args[0], "+&");
            ra = new HMS(st.nextToken()).getVal() * 15;
            dec = new DMS(st.nextToken()).getVal();
            while ( st.hasMoreTokens() ) {
                String token = st.nextToken();
                if ( token.toLowerCase().startsWith("radius") ) {
                    radius = Double.parseDouble(token.substring(token.indexOf(',') + 1))/CoordsUtil.ARCMINUTES_IN_DEGREE;
                    break;
                }
            }
        } else {
            ra = new HMS(args[0]).getVal()*15;
            dec = new DMS(args[1]).getVal();
            if ( args.length>2 ) {
                radius = Double.parseDouble(args[2])/CoordsUtil.ARCMINUTES_IN_DEGREE;
            }
            if ( args.length>3 && args[3].equalsIgnoreCase("gsc") ) {
                gsc = true;
            }
        }
        query(ra, dec, radius, gsc, stdout);
    }


    /**
     * query API.
     */
    public static void query(double ra, double dec, double radius, PrintStream stdout) throws IOException {
	    query(ra, dec, radius, false, stdout);
    }
    public static void query(double ra, double dec, double radius, boolean gsc, PrintStream stdout) throws IOException {
        // Every 7.5 degree zone overlapping dec ± radius is scanned; the header is printed once
        // before all of them.
        int[] zones = getZones(dec-radius, dec+radius);
        printHeader(ra, dec, stdout);
        for ( int i=0; i<zones.length; i++ ) {
            getCatalogEntries(zones[i], gsc, ra, dec, radius, stdout);
        }
    }


    /**
     * Reads an USNO catalog file.
     */
    public static void getCatalogEntries(int zone, boolean gscOnly, double ra, double dec, double radiusDeg, PrintStream out) throws IOException {
	boolean eastWest = false;

	// A negative RA is shifted into 0..360 and shifted back by 24 h on output.
	if(ra < 0) {
	    ra = ra + 360;
	    eastWest = true;
	}

        // One Entry is reused for every record; its fields are overwritten before each print.
        Entry entry = new Entry();
	double[] minRa, maxRa;
        double deltaRa = RaDecUtil.geodesicDistanceToDeltaRa(radiusDeg, dec);

	// a range crossing 0h/24h is split into two RA intervals
	if( ra - deltaRa >= 0 && ra + deltaRa <= 360) {
	    minRa = new double[] { ra - deltaRa };
	    maxRa = new double[] { ra + deltaRa };
	} else {
	    // For example, ra 359 and deltaRa 2 give the intervals [357, 360] and then [0, 1].
	    minRa = new double[] { (ra - deltaRa + 360) % 360, 0 };
	    maxRa = new double[] { 360, (ra + deltaRa + 360) % 360 };
	}

	if ( _path == null ) {
	    throw new IOException("Use the USNO_DIR system property (java -DUSNO_DIR=)\n" +
				  "to specify the location of your local USNO installation.");
	}

        if ( ACCELERATORS == null ) {
	    initCatalogAccess();
            System.out.println("USNO catalog access initialized.");
        }

        try {
            //look up the opened accelerator and catalog file of the zone
            RandomAccessFile catalogFile;

            String baseFileName = _path + File.separator + toZoneBaseName(zone);

            // Zone numbers are multiples of 75, so zone/75 is the array slot.
            Accelerator accel = ACCELERATORS[zone/75];
            catalogFile = CATALOG_FILES[zone/75];

            //routine to obtain index (inside catalog file) from ra (initial and min/max ranges)
            catalogFile.seek(accel.raDegToByteOffset(minRa[0]) * 12);
            // Records are 12 bytes: RA, Dec and a magnitude word, each a 4-byte big-endian int.
            // The scan starts at the accelerator section that holds minRa[0].
            int entryNumber = 1;
            boolean stop = false;
            int j;

	    for ( j=0; j<maxRa.length; j++ ) {
		if ( j == 1 ) {
		    // The second interval starts at RA 0, the top of the file.
		    catalogFile.seek(0);
		    stop = false;
		}

		while ( !stop ) {
		    try {
			// RA is stored in units of 0.01 arcsecond, which is 5,400,000 per hour.
			entry.raHours = ((double)catalogFile.readInt()) /5400000;
			// Records are sorted by RA, so the first one past maxRa ends this interval.
			if ( entry.raHours * 15 > maxRa[j]) {
			    break; //while
			}
			// Dec is stored in 0.01 arcsecond counted from the south pole: 360000 per degree,
			// minus 90.
			entry.decDeg = ((double)catalogFile.readInt()) /360000 - 90;
			// Records outside the radius still skip their third int further down, so reads stay on
			// 12-byte boundaries.
			if ( entry.geodesicDistance(ra, dec) <=  radiusDeg ) {
			    // The id is SDT, then the zone in 4 digits, then the running record number in 8
			    // digits.
			    entry.id = "SDT" + insertAndTruncate("0000", zone) + "_" +
				insertAndTruncate("00000000", entryNumber);
			    // The magnitude word is negated before decoding; completeCatalogEntry treats a
			    // negative value as not GSC.
			    completeCatalogEntry(- catalogFile.readInt(), entry);

			    // Near 0h, output RA stays continuous with the center. For a center below 180
			    // degrees, entries near 24 h become negative; for a center above 180, entries near
			    // 0 h go past 24 h.
			    if ( maxRa.length == 2 ) {
				if ( j == 0 && ra < 180 ) {
				    entry.raHours = entry.raHours - 24;
				}
				if ( j == 1 && ra > 180 ) {
				    entry.raHours = entry.raHours + 24;
				}
			    }

			    if ( eastWest ) {
				entry.raHours = entry.raHours - 24;
			    }

			    if ( !gscOnly || entry.gsc ) out.println(entry);
			} else {
			    //skip magnitude/field word
			    catalogFile.skipBytes(4);
			}
			entryNumber++;
		    } catch (EOFException e) {
			System.out.println("End of file reached, wrapping search, RA: 24h -> 0h");
			// End of file ends the current interval; the second interval resets stop and starts
			// again from the top.
			stop = true;
		    } catch (IOException e) {
			e.printStackTrace();
			stop = true;
		    }

		} // while not at end of file or maxRa met ...
	    }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Big-endian: b[0] is weighted 256^3 and b[3] is weighted 1, so b needs exactly 4 bytes. A
     * null array gives -1.
     */
    public static long toLong(byte [] b) {
        if ( b == null ) return -1;
        long res = 0;
        for (int i=0; i<b.length; i++ ) {
            res = (long)( res + (Math.pow(256, i) * (b[3-i] & 0xff)) );
        }
        return res;
    }


    public static byte[] read4Bytes(InputStream in) throws IOException {
        byte[] b = new byte[4];
        // When fewer than 4 bytes are available, the result is null rather than a short array.
        if ( in.available() < 4 ) return null;
        in.read(b);
        return b;
    }


    /**
     * For example, 1234156178 gives red 17.8, blue 15.6, field 234 and possibleMagError 1. A
     * negative word means the entry is not in GSC.
     */
    public static void completeCatalogEntry(long magGsc, Entry e) throws IOException {
        e.gsc = true;
        if ( magGsc < 0 ) {
            e.gsc = false;
            magGsc = - magGsc;
        }
        e.redMag = (double) (magGsc % 1000)/10;
        magGsc = magGsc / 1000;
        e.blueMag = (double) (magGsc % 1000)/10;
        magGsc = magGsc / 1000;
        e.field = magGsc % 1000;
        magGsc = magGsc / 1000;
        e.possibleMagError = magGsc % 2;
    }


    public static void printHeader(double ra, double dec, PrintStream stdout) {
        // RA and Dec are given in hundredths of a degree, padded or cut to 4 and 3 digits.
        stdout.println("Center: " + insertAndTruncate("0000", (int)(ra*100)) + "+" + insertAndTruncate("000", (int)(dec*100)));
        stdout.println();
        stdout.println("ID            \tra          \tdec        \tmag\tb_mag\tqual\tfield\tgsc");
        stdout.println("--------------\t--------\t---------\t--\t---\t-----\t----\t----");
    }


    public static String insertAndTruncate(String template, int value) {
        // Left-pads with the template's characters and keeps the template's length from the right:
        // ("0000", 75) gives "0075", ("0000", 12345) gives "2345", and ("000", -500) gives "500".
        return (template + value).substring((template + value).length() - template.length());
    }



    public static String toZoneBaseName(int zone) {
        return "zone" + insertAndTruncate("0000", zone);
    }

    /**
     * Returns integer values representing the zones corresponding to the min and max declination
     * parameters. The zones are 7.5 degrees wide from -90 to +90; a zone is numbered by ten times
     * its lower declination bound measured from the south pole.
     */
    public static int[] getZones(double minDec, double maxDec) {
        double delta = 7.5;
        Vector v = new Vector();
        int[] zones;
        for ( double d = -90; d < 90.; d += delta ) {
            // Skips zones that lie fully outside [minDec, maxDec]; a range that only touches a
            // boundary also takes the neighbouring zone. For example, dec 19 to 20 gives only zone
            // 1050 (15 to 22.5 degrees).
            if ( d > maxDec || minDec > d + delta) {
                continue;
            }
            zones = new int[1];
            zones[0] = (int)(10 * (d + 90.));
            v.add(zones);
        }
        zones = new int[v.size()];
        for (int j=0; j<v.size(); j++ ) {
            int[] k = (int[])v.elementAt(j);
            zones[j] = k[0];
        }
        return zones;
    }

    /**
     * Returns an array of the 24 zone numbers between -90 and +90 degrees,
     * each zone being 7.5 degrees wide: 0, 75, 150, ... 1725.
     */
    public static int[] getAllZones() {
        double delta = 7.5;
        int[] zones = new int[24];
        int i = 0;
        // 7.5 is exact in binary, so the loop runs exactly 24 times.
        for ( double d = -90; d < 90.; d += delta ) {
            zones[i++] = (int)(10 * (d + 90.));
        }
        return zones;
    }


    /**
     * Opens the accelerator and catalog file of every zone in the
     * USNO_DIR directory.
     */
    public static void initCatalogAccess() throws IOException {
        // ACCELERATORS is set last, so a failed initialization is tried again by the next query.
        Accelerator[] accelerators = new Accelerator[24];
        CATALOG_FILES = new RandomAccessFile[24];
        String baseFileName = null;
        int[] zones = getAllZones();

        // Slot i holds zone 75*i, matching the zone/75 lookup in getCatalogEntries. Any missing
        // .acc or .cat file throws IOException.
        for ( int i=0; i<zones.length; i++ ) {
            baseFileName = _path + File.separator + toZoneBaseName(zones[i]);
            accelerators[i] = new Accelerator(baseFileName + ".acc");
            CATALOG_FILES[i] = new RandomAccessFile(baseFileName + ".cat", "r");
        }
        ACCELERATORS = accelerators;
    }


}
