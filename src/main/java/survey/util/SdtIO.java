/*
 * Reads and writes a plain-text survey target list. The text is an optional SURVEY_ID header line,
 * then an area-definition block ending at the first blank line, then target lines of the form
 * "Category, Name, RA, Dec". A line whose category matches the base tag starts a new
 * SurveyPointing, and each following line adds an auxiliary position to it. RA is read as an HMS
 * string and converted to degrees, and Dec is read as a DMS string. Writing produces the same
 * layout, so its output can be read back. The base tag and auxiliary type are static, so one
 * setting applies to every instance.
 */
package survey.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import jsky.coords.DMS;
import jsky.coords.HMS;

public class SdtIO extends SdtAbstractIO {

    public static final String OUTPUT_COORD_SYS = "FK5";
    public static final String SURVEY_ID_PREFIX = "SURVEY_ID";

    private String _areaDefinitionString = null;

    private static final String DEFAULT_BASE_TAG = "Base";

    private static final String DEFAULT_AUXILIARY_TYPE = "GUIDE";

    private static String _baseTag = DEFAULT_BASE_TAG;

    private static String _auxiliaryType = DEFAULT_AUXILIARY_TYPE;

    private HMS hms = new HMS();

    private DMS dms = new DMS();

    /**
     * The whole input becomes one string, which is split at the first newline and at the first
     * blank line ("\n\n"); the pointings follow that blank line.
     */
    public void read(InputStream inp, Vector rtnbl, Hashtable tcsSys) throws Exception {
        byte b[] = new byte[inp.available()];
        inp.read(b);
        inp.close();
        String s = new String(b);
        String line = s.substring(0, s.indexOf("\n"));


        // The prefix test ignores case. Without the prefix, all text before the blank line is the
        // area definition and the ID becomes empty.
        if (line == null || !line.toUpperCase().startsWith(SURVEY_ID_PREFIX.toUpperCase())) {
            _areaDefinitionString = s.substring(0, s.indexOf("\n\n"));
            _surveyID = "";
        }
        else {
            _areaDefinitionString = s.substring(s.indexOf("\n") + 1, s.indexOf("\n\n"));
            // This stays the ID unless the header holds exactly one of '=' or ':'. For example,
            // "SURVEY_ID = ABC" gives "ABC", while "SURVEY_ID: A=B" keeps "Format Error".
            _surveyID = "Format Error";

            if (line.indexOf(':') == -1 && line.indexOf('=') != -1)
                _surveyID = line.substring(line.indexOf('=') + 1).trim();
            if (line.indexOf('=') == -1 && line.indexOf(':') != -1)
                _surveyID = line.substring(line.indexOf(':') + 1).trim();

        }

        // The +2 skips both newline characters of the blank line.
        _readPointings(new StringReader(s.substring(s.indexOf("\n\n") + 2)), rtnbl);
    }

    private void _readPointings(Reader in, Vector v) throws IOException {
        SurveyPointing currentPointing = null;
        LineNumberReader reader = null;
        String line = null;
        String futureCategory = null;
        String futureName = "";
        // These are declared outside the loop, so a line with fewer than four tokens keeps the
        // name or coordinates of the previous line.
        double futureCoord1 = 0, futureCoord2 = 0; // in degrees
        // Counts the auxiliary positions of the current base pointing. It is reset at each base
        // line, so indices run 0, 1, 2 for each pointing.
        int jit = 0;
        StringTokenizer token;

        reader = new LineNumberReader(in);

        do {
            line = reader.readLine();
            // A blank line holds no position.
            if (line != null && line.trim().length() != 0) {
                // "Category, Name, Coord1, Coord2, ..."
                token = new StringTokenizer(line, ",;");

                if (token.hasMoreTokens()) {
                    futureCategory = token.nextToken().trim();
                }
                if (token.hasMoreTokens()) {
                    futureName = token.nextToken().trim();
                }
                if (token.hasMoreTokens()) {
                    // HMS gives hours, and multiplying by 15 gives degrees; for example,
                    // "10:00:00" becomes 150.
                    futureCoord1 = (new HMS((token.nextToken()).trim())).getVal() * 15; // get
                                                                                        // degrees
                                                                                        // from
                                                                                        // hms
                                                                                        // string
                }
                if (token.hasMoreTokens()) {
                    futureCoord2 = (new DMS((token.nextToken()).trim())).getVal();
                }

                // The base tag match ignores case. The previous pointing is stored before a new
                // one replaces it, so pointings reach the vector in file order.
                if (futureCategory.equalsIgnoreCase(_baseTag)) {
                    if (currentPointing != null) {
                        v.add(currentPointing);
                    }
                    currentPointing = new SurveyPointing(futureCoord1, futureCoord2, futureName);
                    jit = 0;
                }
                else {
                    // An auxiliary line that comes before any base line rejects the whole list.
                    if (currentPointing == null) {
                        throw new IOException("Could not parse list of survey targets.\n"
                                        + "Make sure the list starts with the " + _baseTag + " tag.");
                    }
                    try {
                        currentPointing.setAuxiliaryPosition(_auxiliaryType, jit,
                                        new Position(futureCoord1, futureCoord2, futureName));
                        jit++;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        throw new IOException("Could not create telescope position:\n" + "  tag = "
                                        + futureCategory + "\n" + "  coordinate 1 = " + futureCoord1 + "\n"
                                        + "  coordinate 2 = " + futureCoord2);
                    }

                }
            }
        } while (line != null);
        // The last pointing is added here, because inside the loop a pointing is stored only when
        // the next base line appears.
        if (currentPointing != null) {
            v.add(currentPointing);
        }
    }

    /**
     * Write the survey ID, the area definition and the pointings to the stream
     **/
    public void write(PrintStream out, Vector ptngs, Hashtable tcsSys) throws Exception {

        // The header is always written with '=', so reading this output back takes the survey-ID
        // branch.
        out.println(SURVEY_ID_PREFIX + "=" + _surveyID);
        out.println(_areaDefinitionString);
        // println after the area text, followed by this empty println, gives the "\n\n" separator
        // that read looks for.
        out.println();

        try {
            if (ptngs != null) {
                for (int j = 0; j < ptngs.size(); j++) {
                    // Each pointing gets its index within its tile; with 5 pointings per tile,
                    // pointing 7 gets "2".
                    _printPointing((SurveyPointing) (ptngs.get(j)), "" + j % _pointingsPerTile, out);
                }
            }
        } finally {
            // Closes the stream even when the caller supplied it, and when printing throws.
            out.close();
        }
    }

    /*
     * print a pointing and its auxiliary positions as lines of the target list
     * 
     * @param pointing the pointing
     * 
     * @param index the index of the pointing within its tile
     * 
     * @param out the stream to print the pointing into
     */
    private void _printPointing(SurveyPointing pointing, String index, PrintStream out) {
        Position auxPost;
        double coord1, coord2;

        // base position
        coord1 = pointing.x;
        if (coord1 < 0)
            coord1 += 360;
        if (coord1 >= 360)
            coord1 -= 360;
        // Degrees divided by 15 give hours, the inverse of the conversion in read. The shared hms
        // and dms formatters are reused for every line.
        hms.setVal(coord1 / 15.0);
        dms.setVal(pointing.y);
        // Only base lines carry the trailing tile index.
        out.println(_baseTag + ", " + pointing.info + ", " + hms + ", " + dms + ", " + OUTPUT_COORD_SYS + ", "
                        + index);

        // auxiliary positions
        int jit = 0;
        for (Iterator jittIter = pointing.getAuxiliaryPositions(_auxiliaryType).iterator(); jittIter.hasNext(); jit++) {
            auxPost = (Position) jittIter.next();

            coord1 = auxPost.x;
            if (coord1 < 0)
                coord1 += 360;
            if (coord1 >= 360)
                coord1 -= 360;
            hms.setVal(coord1 / 15.0);
            dms.setVal(auxPost.y);
            String title = _auxiliaryType;
            // The first auxiliary line is titled with the bare type and later ones are numbered
            // from 2, as in GUIDE, GUIDE2, GUIDE3. Read treats any title other than the base tag
            // as auxiliary.
            if (jit != 0)
                title += (jit + 1);

            out.println(title + ", " + auxPost.info + ", " + hms + ", " + dms + ", " + OUTPUT_COORD_SYS);
        }
    }

    //******************************************************************************
    // Getters and Setters
    //******************************************************************************/

    public String getSurveyID() {
        return _surveyID;
    }

    public void setSurveyID(String id) {
        _surveyID = id;
    }

    public String getAreaDefinitionString() {
        return _areaDefinitionString;
    }

    public void setAreaDefinitionString(String dfnstr) {
        _areaDefinitionString = dfnstr;
    }

    public static String getBaseTag() {
        return _baseTag;
    }

    /**
     * Because this is static, changing it affects reading and writing in every instance.
     */
    public static void setBaseTag(String tag) {
        _baseTag = tag;
    }

    public static String getAuxiliaryType() {
        return _auxiliaryType;
    }

    public static void setAuxiliaryType(String tag) {
        _auxiliaryType = tag;
    }

    /**
     * This setter and the ones below for catalogue, jitter and overlap ignore their argument, and
     * the matching getters return an empty string or zero.
     */
    public void setIPversion(String vers) {
        return;
    }

    public String getIPversion() {
        return "";
    }

    public void setCatalogueID(String cat) {
        return;
    }

    public String getCatalogueID() {
        return "";
    }

    public void setMaxJitter(double jitter) {
        return;
    }

    public double getMaxJitter() {
        return 0.;
    }

    public void setXOverlap(double overlap) {
        return;
    }

    /**
     * This method and getYOverlap always throw in this class.
     */
    public double getXOverlap() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is only implemented by the VISTA "
                        + "plugin for this class");
    }

    public void setYOverlap(double overlap) {
        return;
    }

    public double getYOverlap() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is only implemented by the VISTA "
                        + "plugin for this class");
    }
}
