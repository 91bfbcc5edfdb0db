package survey.util;

import gemini.util.CoordSys;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.TableModel;

import survey.area.SurveyArea;
import survey.area.SurveyCircle;
import survey.area.SurveyPolygon;

/**
 * Collects the survey areas to be included and excluded, read either from
 * lines of text or from the rows of a table model.
 */

public class AreaDefinition {

  public static final String AREA_DEFINITION_FORMAT = 
    "Area Definition formats:\n" +
    "To add a rectangular or circular area use:\n" +
    "    x0 y0 x1 y1  <coordinate system>\n" +
    "    x0 y0 radius <coordinate system>\n" +
    "To subtract a rectangular or circular area use:\n" +
    "    \\ x0 y0 x1 y1  <coordinate system>\n" +
    "    \\ x0 y0 radius <coordinate system>\n" +
    "where <coordinate system> is one of: FK5 | FK4 | GAL";

  /**
   * Both lists must hold only SurveyArea objects, because the getters copy them into SurveyArea
   * arrays.
   */
  private Vector _includedAreas = new Vector();
  private Vector _excludedAreas = new Vector();
  private boolean _interactiveInput = false;

  /**
   * Spacing given to every polygon built here.
   */
  public static final double DEFAULT_SPACING = 0.5;

  /**
   * Codes that getSystem returns for names CoordSys does not recognise.
   */
  public static final int COORD_SYS_ECLIPTIC = 8;
  public static final int COORD_SYS_SLOAN = 9;


/**
 * <p>An AreaDefinition is constructed
 * from any source which reads and writes strings.  The strings are
 * formatted as defined below.
 * <p>
 * @param r stream to read definitions from, until the end of input
 * @param o errors while reading input are written to this stream
 * @param interactive true if the user types input into a terminal emulator
 * else false.  When <code>_interactiveInput</code> is true, a prompt is
 * written and other messages are displayed to help the user.
 */
  public AreaDefinition(Reader r, OutputStream o, boolean interactive) {

    _interactiveInput = interactive;
    LineNumberReader in = new LineNumberReader(r);
    PrintStream err = new PrintStream(o);

    // The prompt and help text always go to System.out, whatever stream o is. Errors go to o.
    if (_interactiveInput) {
      System.out.println(AreaDefinition.AREA_DEFINITION_FORMAT);
      System.out.println(
        "\n  Control-D to close and display the list of survey areas.");
    }

    // --- Loop over all lines ---
    String line = null, coordSys = null;
    // A bad line is reported and the loop goes on, so one error never stops the reading.
    do {

      // <---------------- Read Line ---------------->

      if (_interactiveInput) { 
        System.out.print("Survey Area> ");
      }

      // A read failure is reported and leaves line null, which ends the loop like end of input.
      try {
        line = in.readLine();
      }
      catch (Exception e) {
        err.println("Could not read line.");
        line = null;
      }

      // If not END-OF-FILE, then parse the line.
      if (line != null) {
        line = line.trim();
        // A line starting with COORD, in any case, never adds an area.
        if (line.toUpperCase().startsWith("COORD")) { // Coordinate system
          coordSys = line.substring(line.indexOf(':') + 1).toUpperCase();
          coordSys = null;  // ---- COORD SYSTEM NOT ALLOWED FOR EACH POINT
        }
        else {
          Vector activeCollection = _includedAreas;
          // A leading backslash sends the area to the excluded list. The rest is trimmed again so
          // the tokens start cleanly.
          if (line.startsWith("\\")) {
            activeCollection = _excludedAreas;
            line = line.substring(1).trim();
          }
          // Runs of commas, semicolons and spaces count as one separator, so "1,2; 3 FK5" yields 4
          // tokens.
          StringTokenizer sToke = new StringTokenizer(line, ",; ");
          try {
            // Only the token count picks the shape: 4 gives a circle, 5 a rectangle. Anything
            // else, including a blank line with 0 tokens, is reported and skipped.
            switch (sToke.countTokens()) {
            case 4:  // Circle: x, y, radius and coordinate system
              activeCollection.add(
                new SurveyCircle(
                  new Point2D.Double(CoordsUtil.parseDegreesX(sToke.nextToken()),
                                     CoordsUtil.parseDegreesY(sToke.nextToken())),
                  Double.parseDouble(sToke.nextToken()),
                  getSystem(sToke.nextToken())));
              if (_interactiveInput) {
                System.out.println("Circular area added.");
              }
              break;
            case 5:  // Rectangle: => 5 tokens including coord system
              // The number 5 comes from 2 X &  2 Y and coordinate system
              activeCollection.add(
                new SurveyPolygon(
                  new Point2D.Double(CoordsUtil.parseDegreesX(sToke.nextToken()),
                                     CoordsUtil.parseDegreesY(sToke.nextToken())),
                  new Point2D.Double(CoordsUtil.parseDegreesX(sToke.nextToken()),
                                     CoordsUtil.parseDegreesY(sToke.nextToken())),
                  getSystem(sToke.nextToken()), 0., DEFAULT_SPACING));
              if (_interactiveInput) {
                System.out.println("Rectangular area added.");
              }
              break;
            default:
              throw new Exception("Wrong number of tokens in line.");
            }
          }
          catch (NumberFormatException e) {
            err.println("Could not parse coordinates: " + e);
            err.println(AreaDefinition.AREA_DEFINITION_FORMAT);
            if (_interactiveInput) {
              err.println(
                "\n  Control-D to close and display the list of survey areas.");
            }
          }
          catch (NoSuchElementException e) {
            err.println("Missing entry in line: " + e);
            err.println(AreaDefinition.AREA_DEFINITION_FORMAT);
            if (_interactiveInput) {
              err.println(
                "\n  Control-D to close and display the list of survey areas.");
            }
          }
          catch (Exception e) {
      // An unknown coordinate system name from getSystem arrives here as a ParseException.
      err.println("Could not parse line: " + e.getMessage());
            err.println(AreaDefinition.AREA_DEFINITION_FORMAT);
            if (_interactiveInput) {
              err.println(
                "\n  Control-D to close and display the list of survey areas.");
            }
          }
        }
      }  // Non-null line: parse

    } while (line != null);   // End Loop reading lines.
  }

  /**
   * Populate the Areas from the data stored in a <code>TableModel</code> from
   * a GUI input table.
   * @param m a <code>TableModel</code> whose rows contain, in order,
   * shape Name, X, Y, Dim1(R), Dim2(H), Angle, System, Exclude
   */
  public AreaDefinition(TableModel m) throws Exception {

    // Loop over all rows
    for (int i = 0; i < m.getRowCount(); i++) {
      Vector activeCollection = null;
      // The Exclude column must be non-null. Only Boolean.TRUE excludes the row.
      if (m.getValueAt(i, AreaTableWidget.COLUMN_EXCLUDE).equals(Boolean.TRUE)) {
        activeCollection = _excludedAreas;
      }
      else {
        activeCollection = _includedAreas;
      }
      // "Circle" must match exactly. Every other name is treated as a rectangle or a coordinate
      // range.
      if (m.getValueAt(i, AreaTableWidget.COLUMN_TYPE).equals("Circle")) {

        activeCollection.add(
          new SurveyCircle(
            // X, Y
            new Point2D.Double(
              CoordsUtil.parseDegreesX((String)m.getValueAt(i, AreaTableWidget.COLUMN_X)),
              CoordsUtil.parseDegreesY((String)m.getValueAt(i, AreaTableWidget.COLUMN_Y))),
            // Diameter, System, index
            0.5*Double.parseDouble((String)m.getValueAt(i, AreaTableWidget.COLUMN_WIDTH)), 
            getSystem((String)m.getValueAt(i, AreaTableWidget.COLUMN_COORD_SYS)), 
            i));

      } 
      else {  // Not circle: either rectangle or coordinate range

        // X, Y
        double X = CoordsUtil.parseDegreesX((String)m.getValueAt(i, AreaTableWidget.COLUMN_X));
        double Y = CoordsUtil.parseDegreesY((String)m.getValueAt(i, AreaTableWidget.COLUMN_Y));
        double width = 0.;
        double height = 0.;
        int sys = getSystem((String)m.getValueAt(i, AreaTableWidget.COLUMN_COORD_SYS));
        //  Angle
        double angle = (Double)m.getValueAt(i, AreaTableWidget.COLUMN_ANGLE);
        
        // Rectangle or Coordinate range
        if (((String)m.getValueAt(i, AreaTableWidget.COLUMN_TYPE)).equalsIgnoreCase("Coordinate Range")) {

            // For a coordinate range, columns 3 and 4 are parsed as coordinates and passed as a
            // second point.
            width = CoordsUtil.parseDegreesX((String)m.getValueAt(i, AreaTableWidget.COLUMN_WIDTH));
            height = CoordsUtil.parseDegreesY((String)m.getValueAt(i, AreaTableWidget.COLUMN_HEIGHT));
            activeCollection.add(
              new SurveyPolygon( 
                new Point2D.Double(X, Y),
                new Point2D.Double(width, height),
                sys, angle, DEFAULT_SPACING, i));
        } 
        else {  // Rectangle

            // For a rectangle, columns 3 and 4 are plain numbers for width and height.
            width = Double.parseDouble((String)m.getValueAt(i, AreaTableWidget.COLUMN_WIDTH));
            height = Double.parseDouble((String)m.getValueAt(i, AreaTableWidget.COLUMN_HEIGHT));
            activeCollection.add(
              new SurveyPolygon( 
                new Rectangle2D.Double(X, Y, width, height),
                sys, angle, DEFAULT_SPACING, i));
        }
      }
    }  // Loop over entries in the Table Model
  }

  public SurveyArea[] getIncludedAreas() {
    // Returns a new array each call, so resizing it leaves the lists untouched.
    SurveyArea[] areas = new SurveyArea[_includedAreas.size()];
    _includedAreas.toArray(areas);
    return areas;
  }

  public SurveyArea[] getExcludedAreas() {
    SurveyArea[] areas = new SurveyArea[_excludedAreas.size()];
    _excludedAreas.toArray(areas);
    return areas;
  }

  public boolean isEmpty() {
    // Excluded areas are ignored, so a definition with only exclusions counts as empty.
    return ((_includedAreas == null) || (_includedAreas.size() == 0));
  }

  public void printAreas() {
    System.out.println("Included Areas:");
    for (int i = 0; i < _includedAreas.size(); i++) {
      System.out.println("  (2D bounds in FK5 J2000 = " + 
                         ((SurveyArea)(_includedAreas.get(i))).getBounds2D(RaDecUtil.FK5));
    }
    System.out.println("Excluded Areas:");
    for (int i = 0; i < _excludedAreas.size(); i++) {
      System.out.println("  (2D bounds in FK5 J2000 = " + 
                         ((SurveyArea)(_excludedAreas.get(i))).getBounds2D(RaDecUtil.FK5));
    }
  }

  public static int getSystem(String s) throws ParseException {
    // CoordSys is consulted first, so a name it knows never reaches the fallback checks below.
    int coordSys = CoordSys.getSystem(s);
    if (coordSys != -1) {
      return coordSys;
    }
    // Else try some strings that are not in the distributed CoordSys
    if (s.toUpperCase().startsWith("ECL")) {
      return AreaDefinition.COORD_SYS_ECLIPTIC;
    }
    if (s.toUpperCase().indexOf("SLOAN") != -1) {
      return AreaDefinition.COORD_SYS_SLOAN;
    }
    // The parse offset is always 0, whatever part of the name failed.
    throw new ParseException("Unknown coordinate system: " + s, 0);
  }

  public static void main(String[] args) {
    // Reads area definitions interactively from standard input.
    new AreaDefinition(
      new InputStreamReader(System.in), 
      System.err, true).printAreas();
  }
  
}
