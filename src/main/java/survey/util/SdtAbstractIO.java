/*
 * Base class for classes that read and write a list of survey pointings. Each File overload opens
 * a stream and passes it to the abstract stream method that a subclass implements. The survey ID
 * and the pointings-per-tile count are kept here as state for subclasses to use.
 */
package survey.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class SdtAbstractIO {

    public static final String OUTPUT_COORD_SYS = "FK5";
    public static final String SURVEY_ID_PREFIX = "SURVEY_ID";

    protected String  _surveyID = null;
    protected int     _pointingsPerTile = 0;

    /**
     * The FileInputStream is opened here but not closed here; SdtIO's read closes the stream it is
     * given.
     */
    public void read(File f, Vector rtnbl, Hashtable fltrs) throws Exception {
        read(new FileInputStream(f), rtnbl, fltrs);
    }

    public abstract void read(InputStream inp, Vector rtnbl, Hashtable fltrs)
                    throws Exception;

    /**
     * The stream is wrapped in a PrintStream and not closed here; SdtIO's write closes it when it
     * finishes.
     */
    public void write(File f, Vector ptngs, Hashtable tcsSys) throws Exception {
        write(new PrintStream(new FileOutputStream(f)), ptngs, tcsSys);
    }

    public abstract void write(PrintStream out, Vector ptngs, Hashtable tcsSys)
                    throws Exception;

    //******************************************************************************
    // Getters and Setters
    //******************************************************************************/

    public String getSurveyID() { return _surveyID; }
    public void setSurveyID(String id) { _surveyID = id; }

    /**
     * SdtIO.write takes each pointing's index modulo this value, so it must be positive before a
     * non-empty list is written; the default is zero.
     */
    public void setPointingsPerTile(int numPerTile) {
        _pointingsPerTile = numPerTile;
    }

}
