package survey.catalog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.swing.JFrame;
import javax.swing.JPanel;

import jsky.catalog.Catalog;
import jsky.catalog.skycat.SkycatConfigFile;
import jsky.coords.CoordinateRadius;
import jsky.coords.DMS;
import jsky.coords.HMS;
import jsky.coords.WorldCoords;

import survey.usno.UsnoCatalog;
import survey.util.SurveyDefCfg;

/**
 * A CatalogDisplay is a <tt>JPanel</tt> that paints a series of
 * <tt>ComparableEntry</tt>s in its bounds based on the information in the
 * entries.
 */
public class CatalogDisplay extends JPanel {
  /**
   * This <tt>AffineTransform</tt> stores the transformation to be applied to
   * coordinates given in 1/100 arcsec in order to draw them on the panel.
   * Additionally, the transformation rotates the projected image
   * 180 degrees so descrease axes falls to the right.
   * */
  private AffineTransform _arcsec100Transform = null;

  /**
   * <tt>Rectangle2D.Double</tt> that bounds all entries.
   */
  private Rectangle2D.Double _boxDeg = new Rectangle2D.Double();

  /**
   * Entries to be displayed. Without explicit colors, they are drawn in one
   * color or another depending on their <tt>inRange</tt> and <tt>valid</tt>
   * fields.
   */
  private ComparableEntry[][] _entries = null;

  /**
   * Colors to use for vectors of entries with same index in
   * <tt>_entries</tt>.
   */
  private Color[] _colors = null;

  /**
   * Polygons to be displayed over the entries
   */
  private Point2D.Double[][] _polygons = null;

  /**
   * Constructs a CatalogDisplay object.
   *
   * @throws Exception Thrown by objects' constructors called.
   */
  public CatalogDisplay()
      throws Exception {
    setPreferredSize(new Dimension(457, 463));
  }

  /**
   * Resets the object to display new entries.
   *
   * @param entries  Array of vectors of entries to be displayed.
   * @param colors   Array of colors for each vector of entries.
   * @param polygons Array of arrays on polygons. Points are expected in
   *                 degrees.
   */
  public void reset(ComparableEntry[][] entries,
      Color[] colors,
      Point2D.Double[][] polygons) {
    _entries = entries;
    _colors = colors;
    _polygons = polygons;
    // The fields are assigned before this check, so an empty reset keeps the old box and transform
    // while painting uses the new arrays.
    if (_entries == null ||
        _entries.length < 1 ||
        _entries[0] == null) {
      System.out.println("CatalogDisplay.reset: " +
          "no entries");
      return;
    }
    // The box starts empty and grows over the entries of every row and the polygon vertices.
    double xMin = Double.POSITIVE_INFINITY;
    double xMax = Double.NEGATIVE_INFINITY;
    double yMin = Double.POSITIVE_INFINITY;
    double yMax = Double.NEGATIVE_INFINITY;
    if (_entries != null) {
      for (int i = 0; i < _entries.length; i++) {
        for (int j = 0; j < _entries[i].length; j++) {
          if (_entries[i][j].x < xMin)
            xMin = _entries[i][j].x;
          if (_entries[i][j].x > xMax)
            xMax = _entries[i][j].x;
          if (_entries[i][j].y < yMin)
            yMin = _entries[i][j].y;
          if (_entries[i][j].y > yMax)
            yMax = _entries[i][j].y;
        }
      }
    }
    // Polygon vertices widen the box so the outlines are not cut off.
    if (_polygons != null) {
      for (int i = 0; i < _polygons.length; i++) {
        for (int j = 0; j < _polygons[i].length; j++) {
          if (_polygons[i][j].x < xMin)
            xMin = _polygons[i][j].x;
          if (_polygons[i][j].x > xMax)
            xMax = _polygons[i][j].x;
          if (_polygons[i][j].y < yMin)
            yMin = _polygons[i][j].y;
          if (_polygons[i][j].y > yMax)
            yMax = _polygons[i][j].y;
        }
      }
    }
    _boxDeg.x = xMin;
    _boxDeg.y = yMin;
    _boxDeg.width = xMax - xMin;
    _boxDeg.height = yMax - yMin;
    // The transform depends on the panel size, so reset must come after the panel has been laid
    // out.
    _initTransform();
  }

  /**
   * Initializes <tt>AffineTransform</tt> <tt>_arcsec100Transform</tt> in order
   * to draw incoming coordinates given in 1/100 arcsec
   */
  private void _initTransform() {
    // The size is read only here, so a later resize takes effect only at the next reset.
    double w = getWidth();
    double h = getHeight();
    if (w == 0.0 || h == 0.0) {
      System.err.println("WARNING: " +
          "AffineTransform in CatalogDisplay initialized before in " +
          "was visible:");
      System.err.println("         As consequence the transform uses a " +
          "scaling factor 0.0 and nothing will be displayed.");
    }
    // Degrees to 1/100 arcsec means times 3600 times 100, so 0.1 degrees is 36000 units.
    Rectangle2D.Double boxArcsec100 = new Rectangle2D.Double
        (_boxDeg.x * 360000.0, _boxDeg.y * 360000.0, _boxDeg.width * 360000.0,
        _boxDeg.height * 360000.0);
    boxArcsec100.x = _boxDeg.x * 360000.0;
    boxArcsec100.y = _boxDeg.y * 360000.0;
    boxArcsec100.width = _boxDeg.width * 360000.0;
    boxArcsec100.height = _boxDeg.height * 360000.0;

    // Fits the box into 90% of the panel using the tighter axis. If all points share one x, the
    // width term is infinite and the height decides.
    double scale = Math.min(w / boxArcsec100.getWidth() * .9,
        h / boxArcsec100.getHeight() * .9);
    // Moves the scaled box center to the origin before the second transform places it.
    double offX = scale * (-boxArcsec100.getCenterX());
    double offY = scale * (-boxArcsec100.getCenterY());
    AffineTransform arcsecToPixels = new AffineTransform(scale, 0.0, 0.0, scale,
        offX, offY);

    // Mirror both axes and move the origin to the panel center.
    AffineTransform centerTranslation = new AffineTransform(-1.0, 0.0,
        0.0, -1.0,
        w / 2.0 - 10.0,
        h / 2.0 - 10.0);

    // concatenate applies arcsecToPixels first and then the mirror and shift. Reversing the order
    // would mirror before centering.
    _arcsec100Transform = new AffineTransform(centerTranslation);
    _arcsec100Transform.concatenate(arcsecToPixels);
  }

  /**
   * Draws all entries in its bounds.
   *
   * @param g1 Graphics of the display panel.
   */
  public void paint(Graphics g1) {
    super.paint(g1);
    try {
      // Nothing is drawn until reset has built a transform.
      if (_arcsec100Transform == null)
        return;
      Graphics2D g = (Graphics2D) g1;
      // Appends to the transform of g (the panel's origin and device scale), so everything below
      // is drawn in 1/100 arcsec units. g1 is the same object and shares it.
      g.transform(_arcsec100Transform);
      if (_entries != null) {
        // When colors are given, _colors needs one entry per row of _entries.
        if (_colors != null)
          for (int i = 0; i < _entries.length; i++) {
            g.setColor(_colors[i]);
            for (int j = 0; j < _entries[i].length; j++) {
              drawPointSource(g1,
                  _entries[i][j].x,
                  _entries[i][j].y,
                  _entries[i][j].mag);
            }
          }
        else {
          for (int i = 0; i < _entries.length; i++) {
            for (int j = 0; j < _entries[i].length; j++) {
              // Without colors, entries are cyan if valid in range, yellow if invalid in range,
              // blue if valid out of range, and magenta if invalid out of range.
              if (_entries[i][j].inRange) {
                if (_entries[i][j].valid)
                  g.setColor(Color.cyan);
                else
                  g.setColor(Color.yellow);
              }
              else {
                if (_entries[i][j].valid)
                  g.setColor(Color.blue);
                else
                  g.setColor(Color.magenta);
              }
              drawPointSource(g1,
                  _entries[i][j].x,
                  _entries[i][j].y,
                  _entries[i][j].mag);
            }
          }
        }
      }
      if (_polygons != null) {
        g.setColor(Color.black);
        for (int i = 0; i < _polygons.length; i++) {
          for (int j = 0; j < _polygons[i].length; j++) {
            // (j + 1) modulo the length joins the last vertex back to the first, closing each
            // outline.
            g.drawLine((int) (_polygons[i][j].x * 3600.0 * 100.0),
                (int) (_polygons[i][j].y * 3600.0 * 100.0),
                (int) (_polygons[i][(j + 1) % _polygons[i].length].x *
                3600.0 * 100.0),
                (int) (_polygons[i][(j + 1) % _polygons[i].length].y *
                3600.0 * 100.0));
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Draws a pointed source.
   *
   * @param g1 Graphics object to use.
   * @param x  World coordinate x in degrees.
   * @param y  World coordinate y in degrees.
   * @param mag Magnitude.
   */
  public void drawPointSource(Graphics g1,
      double x,
      double y,
      double mag) {
    try {
      if (_arcsec100Transform == null)
        return;
      // The circle size decreases quadratically with the magnitude.
      double diameter = 200000.0 / (mag * mag);
      if (diameter < 1.0)
        diameter = 1.0;

      // Centers the circle on the position, on the same 1/100 arcsec scale as the transform.
      g1.drawArc((int) (x * 3600.0 * 100.0 - diameter / 2.0),
          (int) (y * 3600.0 * 100.0 - diameter / 2.0),
          (int) diameter,
          (int) diameter,
          0,
          360);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // Testing.

  /**
   * Displays entries specified in the command line and extracted from a
   * catalog to be chosen bi the user.
   *
   * @param arg Command line arguments. The first triple gives the center of
   *            a diamond-shaped area (right ascension in HH:MM:SS,
   *            declination in + or - hh:mm:ss) and its half size in
   *            arcminutes. It is followed by triples like this: <br />
   *            Argument 1: right ascension in HH:MM:SS <br />
   *            Argument 2: declination in + or - hh:mm:ss <br />
   *            Argument 3: search radius <br />
   *            The triplets describe the circles in which entries are
   *            searched.
   */
  public static void main(String[] arg) {
    Color[] colors = {Color.blue, Color.red, Color.green, Color.cyan,
        Color.magenta, Color.yellow,
        Color.orange, Color.pink};
    try {
      System.setProperty("USNO_DIR", SurveyDefCfg.getProperty("USNO_DIR"));
      SkycatConfigFile.getConfigFile().addCatalog(new UsnoCatalog());
      Catalog catalog;
      for (int i = 0; i < SkycatConfigFile.getConfigFile().getNumCatalogs();
          i++) {
        System.out.println(i + ": " +
            SkycatConfigFile.getConfigFile().getCatalog(i));
      }
      System.out.print("Select a catalog number: ");
      int selCat = Integer.parseInt(new LineNumberReader(new InputStreamReader(System.
          in)).readLine());
      catalog = SkycatConfigFile.getConfigFile().getCatalog(selCat);
      System.out.println("Using catalog " + selCat + ": " +
          catalog);
      // Arguments come in triples. The first triple is the diamond and each further one is a
      // search circle, so 9 arguments give 2 rows.
      ComparableEntry[][] entries =
          new ComparableEntry[arg.length / 3 - 1][];
      if (entries.length > colors.length)
        System.out.println("WARNING: " +
            "There are more sets catalog entries then colors.");
      Color[] rowColors = new Color[entries.length];
      // Colors repeat when there are more rows than colors.
      for (int i = 0; i < rowColors.length; i++)
        rowColors[i] = colors[i % colors.length];
      Point2D.Double[] rect = new Point2D.Double[4];
      // Hours times 15 gives degrees.
      Point2D.Double rotCenter =
          new Point2D.Double(new HMS(arg[0]).getVal() * 15.0,
          new DMS(arg[1]).getVal());
      // The half size goes from arcminutes to degrees, so 30 becomes 0.5.
      double searchAreaWidth = Double.parseDouble(arg[2]) / 60.0;
      // The diamond's vertices lie above, right of, below and left of the center.
      rect[0] = new Point2D.Double(rotCenter.x,
          rotCenter.y + searchAreaWidth);
      rect[1] = new Point2D.Double(rotCenter.x + searchAreaWidth,
          rotCenter.y);
      rect[2] = new Point2D.Double(rotCenter.x,
          rotCenter.y - searchAreaWidth);
      rect[3] = new Point2D.Double(rotCenter.x - searchAreaWidth,
          rotCenter.y);
      for (int i = 1; i < arg.length / 3; i++) {
        entries[i - 1] = RadiusSearch.query(catalog,
            new CoordinateRadius(new WorldCoords(new HMS(arg[i * 3 + 0]).getVal() *
            15.0,
            new DMS(arg[i * 3 + 1]).getVal()),
            Double.parseDouble(arg[i * 3 + 2])),
            MagnitudeEntry.class);
      }
      GuideStarValidation cut = new GuideStarValidation(4.0,
          17.0,
          3.0,
          7.0,
          0.3,
          5.0,
          "GSC2", "LOWFS_NY");
      for (int i = 0; i < entries.length; i++)
        for (int j = 0; j < entries[i].length; j++)
          if (cut.isValid(entries[i], j, catalog.getName(), "LOWFS_PY"))
            entries[i][j].valid = true;
          else
            entries[i][j].valid = false;

      CatalogDisplay panel = new CatalogDisplay();
      JFrame frame = new JFrame("CatalogDisplay");
      frame.setLocation(100, 100);
      frame.getContentPane().add(panel);
      frame.pack();
      frame.setVisible(true);
      // Called after the frame is shown, so the panel has a size for the transform.
      panel.reset(entries, null, new Point2D.Double[][] {rect} );
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
