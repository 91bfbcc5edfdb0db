package survey.vista;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Map;

/**
 * Class that reads the tile PAF files that specify a tile configuration.
 */
public class TilePafReader{
  /**
   * PAF file parameter index for SEQ.TILE.OFFSETX.
   */
  public static final int SEQ_TILE_OFFSETX = 0;
  
  /**
   * PAF file parameter index for SEQ.TILE.OFFSETY.
   */
  public static final int SEQ_TILE_OFFSETY = 1;
  
  /**
   * PAF file parameter index for SEQ.TILE.OFFSETROT.
   */
  public static final int SEQ_TILE_OFFSETROT = 2;
  
  /**
   * PAF file parameter index for SEQ.TILE.NAME.
   */
  public static final int SEQ_TILE_NAME = 3;
  
  /**
   * PAF file parameter index for PAF.NAME.
   */
  public static final int PAF_NAME = 4;

  /**
   * Accepted PAF file suffixes.
   */
  public final static String[] ACCEPTED_PAF_SUFFIXES = new String[] { "paf" };

  /**
   * The PAF keywords read from a tile PAF file, in parameter index order.
   */
  public final static String[] TILE_PAF_FIELDS = new String[] {
      "SEQ.TILE.OFFSETX", "SEQ.TILE.OFFSETY", "SEQ.TILE.OFFSETROT",
      "SEQ.TILE.NAME", "PAF.NAME" };

  /**
   * Reads the PAF file and returns the values of SEQ.TILE.OFFSETX,
   * SEQ.TILE.OFFSETY, SEQ.TILE.OFFSETROT, SEQ.TILE.NAME and PAF.NAME.
   * 
   * @param pafFile Filename of the PAF file to open.
   * @param keywordValues The keyword values will be filled into this
   *          parameter (which must be of length 5). If an entry could not be
   *          found, then it is left unchanged.
   * 
   * @return True if all the keywords could be read, false otherwise.
   * @throws IOException If there was a problem reading the input PAF.
   */
  private static boolean readSeqTileFields(String pafFile, String[] keywordValues)
      throws IOException{
    // One flag per entry of TILE_PAF_FIELDS. The result is true only when every flag is set.
    boolean[] gotKeywords = { false, false, false, false, false };

    // Slot i receives the value of TILE_PAF_FIELDS[i], so the array must have exactly that many
    // entries.
    if (keywordValues == null || keywordValues.length != 5) {
      throw new IllegalArgumentException("String array which must have "
          + "length 4 so that the values of SEQ.TILE.NAME, "
          + "SEQ.TILE.OFFSETX, SEQ.TILE.OFFSETY, SEQ.TILE.OFFSETROT can be "
          + "stored into it.");
    }
    // The file is opened only after the argument check, so a bad array never leaves a reader open.
    LineNumberReader reader = new LineNumberReader(new FileReader(pafFile));

    try {
      for (String line = reader.readLine(); line != null; line = reader
          .readLine()) {

        // Every line is tested against every keyword. A later line with the same keyword
        // overwrites the earlier value.
        for (int i = 0; i < TILE_PAF_FIELDS.length; i++) {
          if (line.trim().startsWith(TILE_PAF_FIELDS[i])) {
            // The value is the text between the first and second double quotes. For example,
            // SEQ.TILE.OFFSETX "0 -10 20" gives "0 -10 20". A line without both quotes is no
            // value and is passed over.
            String[] parts = line.split("\"", -1);
            if (parts.length > 2) {
              keywordValues[i] = parts[1];
              gotKeywords[i] = true;
            }
          }
        }
      }
    } finally {
      // The reader is closed even when a line cannot be split or read.
      reader.close();
    }

    for (int i = 0; i < gotKeywords.length; i++) {
      if (!gotKeywords[i]) {
        return false;
      }
    }
    return true;
  }
  
  
  /**
   * Reads a tile PAF file.
   * 
   * @param pafFile Filename of the PAF file describing the tile.
   * @param config TileConfig object which will contain the data if the file could be
   * read successfully (if false is returned, this object's state should be 
   * considered undefined).
   * @return True if the PAF file could be read successfully.
   * @throws IOException If there was a problem reading the input PAF.
   */
  public static boolean readSeqTile(String pafFile, TileConfig config)
      throws IOException{
    //Read the keywords from the PAF file.
    String[] tileKeywords = new String[5];
    // Returns false when any of the five keywords is absent, and config is left untouched.
    if (!readSeqTileFields(pafFile, tileKeywords)) {
      return false;
    }
    
    // PAF.NAME becomes the map key, so a blank name rejects the file.
    if (tileKeywords[PAF_NAME]==null || tileKeywords[PAF_NAME].trim().equals("")) {
      return false;
    }
    
    //Parse the keywords:
    //  1) Offset keywords:
    String[] offsets_split = tileKeywords[SEQ_TILE_OFFSETX].trim().split(" +");
    // Values are split on runs of spaces, so "0 -10  20" gives {0.0, -10.0, 20.0}. Array lengths
    // are not compared with each other, and the arcsecond fields are never set here.
    config.offset_x_det_units = new double[offsets_split.length];
    for (int i=0; i<offsets_split.length; i++) {
      try {
        config.offset_x_det_units[i] = Double.parseDouble(offsets_split[i]);
      } catch (NumberFormatException e) {
        // The exception is rethrown with the keyword and token, leaving config partly filled.
        throw new NumberFormatException("Could not parse \""+offsets_split[i]+"\" in "+TILE_PAF_FIELDS[SEQ_TILE_OFFSETX]+" ("+e.getMessage()+").");
      }
    }
    offsets_split = tileKeywords[SEQ_TILE_OFFSETY].trim().split(" +");
    config.offset_y_det_units = new double[offsets_split.length];
    for (int i=0; i<offsets_split.length; i++) {
      try {
        config.offset_y_det_units[i] = Double.parseDouble(offsets_split[i]);
      } catch (NumberFormatException e) {
        throw new NumberFormatException("Could not parse \""+offsets_split[i]+"\" in "+TILE_PAF_FIELDS[SEQ_TILE_OFFSETY]+" ("+e.getMessage()+").");
      }
    }
    
    
    //  1a) Offset rotation:
    offsets_split = tileKeywords[SEQ_TILE_OFFSETROT].trim().split(" +");
    config.offset_rotation = new double[offsets_split.length];
    for (int i=0; i<offsets_split.length; i++) {
      try {
        config.offset_rotation[i] = Double.parseDouble(offsets_split[i]);
      } catch (NumberFormatException e) {
        throw new NumberFormatException("Could not parse \""+offsets_split[i]+"\" in "+TILE_PAF_FIELDS[SEQ_TILE_OFFSETROT]+" ("+e.getMessage()+").");
      }
    }
    
    //Finally, setup the configuration strings.
    config.name = tileKeywords[PAF_NAME];
    // The description comes from SEQ.TILE.NAME, while the name comes from PAF.NAME.
    config.description = tileKeywords[SEQ_TILE_NAME];
    
    return true;
  }
  
  /**
   * Adds to a map all the tile PAFs which are found in a given path.
   * 
   * @param startTileDir Directory or file within which to look for tile PAF
   *          files.
   * @param map The map where the data should be inserted, keyed by tile name.
   * This map may become filled with entries even if an exception is thrown.
   * @throws IOException if there's a problem reading the tile PAF files.
   */
  public static void fillTablesFromTilePafs(String startTileDir, Map map)
      throws IOException{
    final File path = new File(startTileDir);
    final PafFileFilter filter = new PafFileFilter();

    File[] foundPafs = null;
    if (path.isDirectory()) {
      // Only the directory's own entries are scanned, and subdirectories are not descended.
      foundPafs = path.listFiles(filter);
      if (foundPafs == null) {
        throw new IOException("Cannot list the directory " + path);
      }
      for (int i=0; i<foundPafs.length; i++) {
        TileConfig config = new TileConfig();
        if (readSeqTile(foundPafs[i].getPath(), config)) {
          // A later file with the same PAF.NAME replaces the earlier entry. Files that return
          // false are skipped without notice.
          map.put(config.name, config);
        }
      }
    } else if (filter.accept(path)) {
      TileConfig config = new TileConfig();
      if (readSeqTile(path.getPath(), config)) {
        map.put(config.name, config);
      }
    }
  }
}
