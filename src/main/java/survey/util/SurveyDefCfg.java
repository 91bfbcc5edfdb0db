/*
 * Reads the sadt.cfg properties file from the system class path on the first getProperty call and
 * keeps it in a static Properties object for later lookups; setProperty changes only that
 * in-memory copy and needs getProperty to have loaded it first. The directory helpers locate the
 * same resource on disk to name its directory and list its sibling directories, and the public
 * Point fields hold default locations.
 */
package survey.util;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class SurveyDefCfg {
    public static final String SDT_CFG_FILE = "sadt.cfg";
    private static Properties _properties = null;


    /**
     * Loads only while _properties is null; later calls reuse it, and a missing key returns null.
     */
    public static String getProperty(String tag) throws IOException {
        if (_properties == null) {
            URL cfgFileURL = ClassLoader.getSystemResource(SDT_CFG_FILE);
            if (cfgFileURL == null) {
                throw new IOException(
                        "Cannot find \"" + SDT_CFG_FILE + "\" in classpath,\n"
                        +
                        "Make sure the (locally) installed cfg directory is in the classpath and\n"
                        + "that " + SDT_CFG_FILE + "is in that cfg directory.");
            }
            _properties = new Properties();
            InputStream in = cfgFileURL.openStream();
            try {
                _properties.load(in);
            } finally {
                in.close();
            }
        }
        return _properties.getProperty(tag);
    }

    public static String setProperty(String key, String value) {
        return (String) _properties.setProperty(key, value);
    }

    /**
     * Goes up from the cfg file to its directory and then to that directory's parent, returning
     * the name of each subdirectory there. The resource has to be found on the class path as a
     * file on disk.
     */
    public static String[] getCfgDirChoices() {
        URL cfgFileURL = ClassLoader.getSystemResource(SDT_CFG_FILE);
        File f = new File(cfgFileURL.getPath());
        File cfgParent = f.getParentFile().getParentFile();
        File[] dirs = cfgParent.listFiles();
        Vector<String> dirNames = new Vector<String> ();
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                dirNames.add(dirs[i].getName());
            }
        }
        String[] dirNameList = new String[dirNames.size()];
        dirNames.toArray(dirNameList);
        return dirNameList;
    }

    /**
     * Name of the directory holding sadt.cfg, which is one of the names getCfgDirChoices lists.
     */
    public static String getCfgDir() {
        URL cfgFileURL = ClassLoader.getSystemResource(SDT_CFG_FILE);
        File f = new File(cfgFileURL.getPath());
        return f.getParentFile().getName();
    }

    /**
     * Public and not final, so any code can reassign these defaults.
     */
    public static Point LOCATION_MAIN = new Point(10, 10);
    public static Point LOCATION_SURVEY_AREA_FRAME = new Point(10, 380);
    public static Point LOCATION_AUTOGUIDER_FRAME = new Point(420, 10);
    public static Point LOCATION_BACKTRACK_FRAME = new Point(420, 620);
    public static Point LOCATION_HELP_VIEWER = new Point(200,200);
}
