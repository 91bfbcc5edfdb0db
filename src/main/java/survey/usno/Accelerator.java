package survey.usno;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

/**
 * A class to speed up a search for a RA in a USNO data file.
 * A 360 degree sky is splitted in 96 intervals.
 */
class Accelerator {
    /**
     * One byte offset per quarter hour of RA (96 sections of 3.75 degrees); index i covers hours
     * i/4 up to (i+1)/4.
     */
    private long[] _byteOffsets = new long[96];


    /**
     * Build an accelerator from a ASCII accelertor file.
     */
    public Accelerator(String aRAByteOffsetAsciiFile) throws IOException {
        LineNumberReader in = new LineNumberReader(new FileReader(aRAByteOffsetAsciiFile));
        String line, hours, record;
        try {
            for (int i=0; i<_byteOffsets.length; i++ ) {
                line = in.readLine();
                StringTokenizer st = new StringTokenizer(line, " ");
                hours = st.nextToken();
                // The first column must equal i/4 exactly, so the lines must be in order with no gaps.
                if ( Double.parseDouble(hours) != ((double)i)/4 ) {
                    throw new UnsupportedOperationException("Error in ASCII accelerator file " + aRAByteOffsetAsciiFile + ": " + hours + " in line " + (i+1) + ".");
                }
                record = st.nextToken();
                // The file holds 1-based record numbers; they are stored 0-based because callers
                // multiply by the 12-byte record size.
                _byteOffsets[i] = Long.parseLong(record) - 1;
            }
        } finally {
            in.close();
        }
    }


    private static int raDegToSectionIndex(double anRA) {
        // Degrees to quarter hours, truncated: 100 degrees is 6.67 h, which gives index 26. Only 0
        // <= RA < 360 stays inside the array.
        return (int) (anRA/15. * 4);
    }


    public long raDegToByteOffset(double anRA) {
        return _byteOffsets[raDegToSectionIndex(anRA )];
    }
}
