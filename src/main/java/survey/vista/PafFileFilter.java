package survey.vista;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter which accepts only files which are PAF files.
 */
public class PafFileFilter implements FileFilter{
  /**
   * Accepted PAF file suffixes.
   */
  public final static String[] ACCEPTED_PAF_SUFFIXES = new String[]{
      "paf"
  };
  
  /**
   * Create a new PAF file filter.
   */
  public PafFileFilter() {
  }
  
  /**
   * Returns true if the pathname can be a
   * valid TILE PAF file.
   * @param pathname Pathname to test.
   * @return True if the file can be a tile PAF file, false if not.
   */
  public boolean accept(File pathname) {
    //If this is a directory, then it isn't a file.
    if (pathname.isDirectory()) {
      // Directories are rejected even when their names end in the suffix.
      return false;
    }
    //Now test its ending to see if it is a tile PAF file.
    for (int i = 0; i < ACCEPTED_PAF_SUFFIXES.length; i++) {
      // The match ignores case and needs the dot, so "tile.PAF" is accepted but "tilepaf" is not.
      if (pathname.getName().toLowerCase().endsWith("."+ACCEPTED_PAF_SUFFIXES[i].toLowerCase())) {
        return true;
      }
    }

    //Otherwise it isn't a tile PAF file.
    return false;
  }
  
}
