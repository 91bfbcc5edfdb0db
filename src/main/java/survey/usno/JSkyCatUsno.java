/*
 * Starts JSkyCat with the local USNO catalog added to its catalog list. It first reads the
 * command-line options and at most one image file or URL. It then creates a UsnoCatalog and adds
 * it to the Skycat config file. If the arguments are wrong, it prints usage and exits instead.
 */
package survey.usno;

import java.io.File;

import jsky.app.jskycat.JSkyCat;
import jsky.catalog.skycat.SkycatCatalog;
import jsky.catalog.skycat.SkycatConfigFile;

/**
 * Starts JSkyCat with the local USNO catalog added to its
 * catalog configuration.
 */
public class JSkyCatUsno {
    /** Command line entry point. */
    public static void main(String[] args) {
        String imageFile = null;
        // Separate frames are the default only where the file separator is a backslash; the
        // options below can override this.
        boolean separateFrames = File.separatorChar == '\\';
        boolean showNavigator = false;
        boolean argErr = false;
        for(int i = 0; i < args.length; i++) {
            if (args[i].charAt(0) == '-') {
                String opt = args[i];
                if (opt.equals("-internalframes")) {
                    separateFrames = true;
                } else if (opt.equals("-nointernalframes")) {
                    separateFrames = false;
                } else if (opt.equals("-shownavigator")) {
                    showNavigator = true;
                } else {
                    System.out.println("Unknown option: " + opt);
                    argErr = true;
                    break;
                }
            } else if (imageFile == null) {
                imageFile = args[i];
            } else {
                System.out.println("Please specify one image file or URL: " + imageFile);
                argErr = true;
                break;
            }
        }
        // Any argument error prints the usage line and ends the JVM with status 1 before any
        // window opens.
        if (argErr) {
            System.out.println("Usage: java [-Djsky.catalog.skycat.config=$SKYCAT_CONFIG] JSkyCat [-[no]internalframes] [-shownavigator] [imageFileOrUrl]");
            System.exit(1);
        }
        SkycatCatalog catalog;
        // If the catalog cannot be built, for example when usno.table is not on the classpath, the
        // trace is printed and JSkyCat still starts, just without the local catalog.
        try {
             catalog = new UsnoCatalog();
             SkycatConfigFile.getConfigFile().addCatalog(catalog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // imageFile may still be null here when no image was given.
        new JSkyCat(imageFile, separateFrames, showNavigator);
    }
}
