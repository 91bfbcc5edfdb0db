package survey.area;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.sphere.SphereUtil;
import survey.util.AnglePoint2D;
import survey.util.AreaDefinition;
import survey.util.CoordsUtil;
import survey.util.Position;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

/**
 * A Java component used to visualize a survey area definition.
 */

public class SurveyAreaDisplay extends JPanel
  implements ActionListener, MouseListener, ComponentListener, ItemListener {
  // Default width and height of screen plot.
  private double _w=900, _h=700;

  // Minimum and maximum values for x and y
  private double _x0, _y0, _x1, _y1;
  
  private JPopupMenu _popupMenu = new JPopupMenu();
  private JMenuItem _displayCoordSysItem = new JMenuItem();
  private JMenuItem _areaCoordSysItem = new JMenuItem();

  private JPopupMenu _coordSysMenu = new JPopupMenu();

  protected AffineTransform _arcsecTransform, _noTransform;
  boolean _transformSet = false;

  SurveyArea[] _includedAreas = null, _excludedAreas = null;

  // Vector of SurveyPointing objects that lie within the area
  protected Vector _pointings = null;

  // Vector of SurveyPointing objects that lie at the pattern pointings within the area
  protected Vector _patternPointings = null;

  // Number of pointings per tile.  Used to specify how many pattern pointings in each tile.
  protected int _pointingsPerTile = 1;

  // Vector of Position objects that lie at the center of each backtrack-corrected pointing
  protected Vector _backtrackCenters = null;

  // Counter used to request one extra repaint after a paint
  private int _paintCount = 0;

  // True if the azimuthal split is not at longitude zero
  protected boolean _zeroTransition = false;

  // Point along the longitude scale where azimuthal split occurs
  protected double _azimuthalSplit = 0.0;

  // Coordinate system (RaDecUtil index) in which the plot is displayed
  protected int _displayCoordSys = RaDecUtil.FK5;

  // Grid line positions in degrees.  The Cartesian grid has the form
  //    {{longitudes},{latitudes}}, the polar grid {{radii},{angles}}.
  protected double[][] _coordGrid = null;
  protected double[][] _polarCoordGrid = null;

  protected JFrame _parent = null;

  /**
   * Shared formatters, overwritten on each use by the transform sizing and by mousePressed.
   */
  private HMS hms = new HMS();
  private DMS dms = new DMS();

  // Constants describing the plot types
  protected static final String PLOT_TYPE_CARTESIAN="Cartesian Plot";
  protected static final String PLOT_TYPE_NORTH_POLAR="North Polar Plot";
  protected static final String PLOT_TYPE_SOUTH_POLAR="South Polar Plot";

  // The type of plot to be displayed
  protected String _plotType = PLOT_TYPE_CARTESIAN;

  // The zoom level, _zoom=n, zoomfactor=2(power n), ...,-2,-1,0 (zoom reset), 1, 2, ...
  protected double _zoom = 0.0;

  // The zoom option 1=Zoom in; -1=Zoom out; 0=Disabled
  protected int _zoomEnabled = 0;

  // Displays the zoom level
  private JMenuItem _zoomMenuItem = null;
  private static final String ZOOM_MENU_ITEM_LABEL = "Zoom:";

  // Zoom in, out and reset labels
  protected static final String ZOOM_IN = "Zoom In";
  protected static final String ZOOM_OUT = "Zoom Out";
  protected static final String ZOOM_RESET = "Reset Zoom";

  // Zoom in and out menu items in the plot context menu
  private JMenuItem _zoomInMenuItem = null;
  private JMenuItem _zoomOutMenuItem = null;

  // The point the user has clicked to zoom in or out from
  private Point2D.Double _zoomCtr = null;

  // True if maximum zoom in has been reached.
  private boolean _zoomInLimitLatitude = false;
  private boolean _zoomInLimitLongitude = false;

  // Minimum grid spacing allowed in arcsecs
  protected int GRID_LATITUDE_MIN_SPACING_ARCSECS = 15;
  protected int GRID_LONGITUDE_MIN_SPACING_ARCSECS = 15;

  // True if the full longitude range is visible
  private boolean _zoomOutLimitLongitude = false;
  // True if the full latitude range is visible
  private boolean _zoomOutLimitLatitude = false;

  // Maximum latitude in arcsecs
  protected final double LATPOSLIMIT = 324000.0;

  // Minimum latitude in arcsecs
  protected final double LATNEGLIMIT = -324000.0;

  // The currently visible area in arcsecs
  // Used to determine which labels to draw for grids.
  protected Rectangle2D.Double _visibleArea = null;

  // Coordinate type constants
  private static final String LONGITUDE = "Longitude"; // x
  private static final String LATITUDE = "Latitude"; // y

  // Vector of the polar plots for each of the include and exclude survey area definitions
  // Used to cache the polygons for faster performance.
  private Vector _includedAreasArcsecShapeNorthPole = new Vector();
  private Vector _excludedAreasArcsecShapeNorthPole = new Vector();
  private Vector _includedAreasArcsecShapeSouthPole = new Vector();
  private Vector _excludedAreasArcsecShapeSouthPole = new Vector();

  // True if pawprints should be drawn.  False if tiles only should be drawn
  protected boolean _drawPawprints = true;

  // The stroke in use when painting started
  protected Stroke _originalStroke = null;

  // The plot keeps a fixed aspect ratio if true.
  private boolean _fixedAspectRatio = true;

  // Locale used for grid numbers
  private Locale _gridLabelsLocale = Locale.US;

  // Format used for longitude grid labels
  private String _longitudeLabelsFormat = new String("%1$.3f");

  // Format used for latitude grid labels
  private String _latitudeLabelsFormat = new String("%1$+.3f");

  /**
   * Constructor.
   */
  public SurveyAreaDisplay() {
    // A null layout manager is used.
    super(null);

    addMouseListener(this);
    addComponentListener(this);


    _popupMenu.add(_displayCoordSysItem);
    _popupMenu.add(_areaCoordSysItem);

    // Menu that appears when the user right-clicks in the plot area
    _zoomMenuItem = new JMenuItem(ZOOM_MENU_ITEM_LABEL+" "+Math.round(Math.pow(2,_zoom)));
    _zoomMenuItem.setEnabled(false);
    _coordSysMenu.add(_zoomMenuItem);
    _coordSysMenu.add(new JSeparator());

    // Zoom in
    _zoomInMenuItem = new JCheckBoxMenuItem(ZOOM_IN);
    _zoomInMenuItem.setMnemonic('Z');
    _zoomInMenuItem.addActionListener(this);
    _zoomInMenuItem.addItemListener(this);
    _coordSysMenu.add(_zoomInMenuItem);

    // Zoom out
    _zoomOutMenuItem = new JCheckBoxMenuItem(ZOOM_OUT);
    _zoomOutMenuItem.addActionListener(this);
    _zoomOutMenuItem.addItemListener(this);
    _coordSysMenu.add(_zoomOutMenuItem);

    // Zoom reset
    JMenuItem zoomResetItem = new JMenuItem(ZOOM_RESET);
    zoomResetItem.addActionListener(this);
    _coordSysMenu.add(zoomResetItem);

    // Separator
    _coordSysMenu.add(new JSeparator());

    // Separator
    _coordSysMenu.add(new JSeparator());

    // Display Coordinate System
    JMenuItem displayCoordSysItem = null;
    displayCoordSysItem = new JMenuItem("Display Coordinate System:");
    displayCoordSysItem.setEnabled(false);
    _coordSysMenu.add(displayCoordSysItem);

    // Separator
    _coordSysMenu.add(new JSeparator());

    // Add coordinate system options
    for (int i=0; i<RaDecUtil.getCoordSysNames().size(); i++) {
      // Null names are skipped, but each item keeps its true index.
      if (RaDecUtil.getCoordSysName(i) != null) {
        JMenuItem coordSysItem = new JMenuItem(RaDecUtil.getCoordSysName(i));
        // actionPerformed parses this index back.
        coordSysItem.setActionCommand(""+i);
        coordSysItem.addActionListener(this);
        _coordSysMenu.add(coordSysItem);
      }
    }

    // Separator
    _coordSysMenu.add(new JSeparator());

    // Separator
    _coordSysMenu.add(new JSeparator());

    // Plot Type
    JMenuItem plotTypeItem = null;
    plotTypeItem = new JMenuItem("Plot Type:");
    plotTypeItem.setEnabled(false);
    _coordSysMenu.add(plotTypeItem);

    // Separator
    _coordSysMenu.add(new JSeparator());

    // Cartesian Plot
    JMenuItem cartesianPlotTypeItem = null;
    cartesianPlotTypeItem = new JMenuItem(PLOT_TYPE_CARTESIAN);
    cartesianPlotTypeItem.addActionListener(this);
    _coordSysMenu.add(cartesianPlotTypeItem);

    // North Polar Plot
    JMenuItem northPolarPlotTypeItem = null;
    northPolarPlotTypeItem = new JMenuItem(PLOT_TYPE_NORTH_POLAR);
    northPolarPlotTypeItem.addActionListener(this);
    _coordSysMenu.add(northPolarPlotTypeItem);

    // South Polar Plot
    JMenuItem southPolarPlotTypeItem = null;
    southPolarPlotTypeItem = new JMenuItem(PLOT_TYPE_SOUTH_POLAR);
    southPolarPlotTypeItem.addActionListener(this);
    _coordSysMenu.add(southPolarPlotTypeItem);
  }

  /**
   * Sets the parent frame of this display and initializes the title.
   *
   * @param parent The JFrame in which this component is contained.
   */
  public void setParent(JFrame parent) {
    _parent = parent;
    setFrameTitle();
  }

  /**
   * Sets the title of the parent frame to show the display coordinate system, plot type and zoom level.
   */
  protected void setFrameTitle() {
    // The title reads the current text of the zoom label.
    if (_parent != null)
      _parent.setTitle("Survey Areas (displayed in "+
                             RaDecUtil.getCoordSysName(_displayCoordSys)+", "+_plotType+", "+
                             _zoomMenuItem.getText()+")");
  }

  /**
   * Store a reference to an area definition.
   *
   * @param obj The AreaDefinition object.
   */
  public void setAreaDefinition(AreaDefinition obj) {
    // null is ignored and the previous areas are kept.
    if (obj == null)
      return;

    // Clear the polar shape cache
    _includedAreasArcsecShapeNorthPole.clear();
    // The caches are indexed like the areas they were built from, so they must be cleared when the
    // areas change.
    _excludedAreasArcsecShapeNorthPole.clear();
    _includedAreasArcsecShapeSouthPole.clear();
    _excludedAreasArcsecShapeSouthPole.clear();

    _includedAreas = obj.getIncludedAreas();
    _excludedAreas = obj.getExcludedAreas();

    // Perform all of the scaling stuff
    _resetAreaDefinition();

    // The preferred size comes from _w and _h (900x700).
    setPreferredSize(new Dimension((int) _w,(int) _h));
    setBackground(Color.white);
    setForeground(Color.white);
  }

  /**
   * Store a reference to an area definition.
   *
   * @param obj The AreaDefinition object.
   * @param fixedAspectRatio boolean If true, the plot area keeps a fixed aspect ratio
   * @param drawPawprints boolean If true, draw pawprints, otherwise draw tiles only.
   */
  public void setAreaDefinition(AreaDefinition obj, boolean fixedAspectRatio, boolean drawPawprints) {
    _fixedAspectRatio = fixedAspectRatio;
    _drawPawprints = drawPawprints;
    setAreaDefinition(obj);
  }

  /**
   * Determine the longitude at which the azimuthal split occurs.  This is to determine
   * where the plot range will wrap around zero (or 360 degrees), so that contiguous areas
   * are not split down the middle.
   */
  private void _determineAzimuthalSplit() {
    // Number of longitude values to used in each area
    int axisLen = 400;
    // Create an array that contains longitude values for each area
    double[] longitude = new double[(_includedAreas.length+_excludedAreas.length)*axisLen];

    int count = 0;
    // Longitude samples for included areas
    for (int i=0; i<_includedAreas.length; i++) {
      Rectangle2D area = _includedAreas[i].getBounds2D(_displayCoordSys);
      double xStart = area.getMinX();
      // 400 evenly spaced samples span both edges with a step of width/399. For example, a width
      // of 39.9 gives steps of 0.1 from minX to maxX.
      double xInc = area.getWidth()/(axisLen-1);

      for (int x=1; x<=axisLen; x++) {
        longitude[count] = xStart+(x-1)*xInc;
        count++;
      }
    }

    // Longitude samples for excluded areas
    for (int i=0; i<_excludedAreas.length; i++) {
      Rectangle2D area = _excludedAreas[i].getBounds2D(_displayCoordSys);
      double xStart = area.getMinX();
      double xInc = area.getWidth()/(axisLen-1);

      for (int x=1; x<=axisLen; x++) {
        longitude[count] = xStart+(x-1)*xInc;
        count++;
      }
    }

    // _azimuthalSplit is compared with longitudes in degrees elsewhere. Comparisons with arcsec
    // shapes multiply it by 3600.
    _azimuthalSplit = SphereUtil.findAzimuthalSplit(longitude);

    // Any nonzero split counts as a transition.
    if (_azimuthalSplit == SphereUtil.NO_ZERO_TRANSITION)
      _zeroTransition = false;
    else
      _zeroTransition = true;
  }

  /**
   * Determines the transformation that maps longitude (x)/latitude (y), in arcsecs, to screen position.
   */
  private void _determinePlotToScreenTransform() {
    Rectangle2D areaBounds = null;

    // Determine the minimum bounding rectangle of all included area definitions
    for (int i=0; i<_includedAreas.length; i++) {
      Polygon arcsecShape = convertToPlotType(i, false);
      if (arcsecShape != null) {
        Rectangle2D curShape = arcsecShape.getBounds2D();
        // If adjust_for_azimuthal_split
        if (_plotType.equals(PLOT_TYPE_CARTESIAN) && curShape.getMaxX() > _azimuthalSplit*3600.0) {
          curShape = new Rectangle2D.Double(curShape.getMinX()-1296000, curShape.getMinY(),
                                  curShape.getWidth(), curShape.getHeight());
        }

        if (areaBounds == null)
          areaBounds = curShape;
        else
          areaBounds = areaBounds.createUnion(curShape);
      }
    }

    // Determine the minimum bounding rectangle of all excluded area definitions
    for (int i=0; i<_excludedAreas.length; i++) {
      Polygon arcsecShape = convertToPlotType(i, true);
      if (arcsecShape != null) {
        Rectangle2D curShape = arcsecShape.getBounds2D();
        // If adjust_for_azimuthal_split
        if (_plotType.equals(PLOT_TYPE_CARTESIAN) && curShape.getMaxX() > _azimuthalSplit*3600.0) {
          curShape = new Rectangle2D.Double(curShape.getMinX()-1296000, curShape.getMinY(),
                                  curShape.getWidth(), curShape.getHeight());
        }

        if (areaBounds == null)
          areaBounds = curShape;
        else
          areaBounds = areaBounds.createUnion(curShape);
      }
    }

    // Use defaults if there are no areas
    if (areaBounds == null)
      areaBounds = new Rectangle2D.Double(LATNEGLIMIT, LATNEGLIMIT, LATPOSLIMIT*2, LATPOSLIMIT*2);

    // Adjust by adding 25% of size to each side
    Rectangle2D.Double plotDefinition = null;
    // Add a margin of 25% of the size on each side, then convert to degrees. Example: bounds
    // starting at x=0 with a width of 36000 arcsec (10°) give a start of -9000 arcsec and a width
    // of 54000 arcsec, which is -2.5° and 15°.
    plotDefinition = new Rectangle2D.Double((areaBounds.getX()-areaBounds.getWidth()*.25)/3600.0,
                                            (areaBounds.getY()-areaBounds.getHeight()*.25)/3600.0,
                                            (areaBounds.getWidth()*1.5)/3600.0,
                                            (areaBounds.getHeight()*1.5)/3600.0);

    // Scale the plot size by the zoom factor
    double zoomFactor = Math.pow(2,_zoom);

    double width = plotDefinition.width/zoomFactor;
    double height = plotDefinition.height/zoomFactor;

    // Center on the plot center if no zoom point is set or the full longitude range is visible
    if (_zoomCtr == null || _zoomOutLimitLongitude) {
      _zoomCtr = new Point2D.Double(plotDefinition.getCenterX()*3600.0,
                                            plotDefinition.getCenterY()*3600.0);
    }

    // The rectangle is in degrees, hence the division of _zoomCtr by 3600. A clicked center lies
    // in the split-shifted plot space that the transform produced.
    plotDefinition = new Rectangle2D.Double(_zoomCtr.getX()/3600.0-width/2,
                                            _zoomCtr.getY()/3600.0-height/2,
                                            width, height);

    // Corners of the plot area
    Point2D.Double[] plotDefLatLonExtrema = new Point2D.Double[] {
      new Point2D.Double(plotDefinition.x,                    plotDefinition.y),
      new Point2D.Double(plotDefinition.x+plotDefinition.width, plotDefinition.y+plotDefinition.height)
    };

    // Convert to arcsecs
    plotDefLatLonExtrema[0].x = plotDefLatLonExtrema[0].x*3600;
    plotDefLatLonExtrema[0].y = plotDefLatLonExtrema[0].y*3600;
    plotDefLatLonExtrema[1].x = plotDefLatLonExtrema[1].x*3600;
    plotDefLatLonExtrema[1].y = plotDefLatLonExtrema[1].y*3600;

    // Check limits
    plotDefLatLonExtrema[0].y = checkLimits(plotDefLatLonExtrema[0].y, LATITUDE);
    plotDefLatLonExtrema[1].y = checkLimits(plotDefLatLonExtrema[1].y, LATITUDE);

    // Check to see if entire map is in view
    if (plotDefLatLonExtrema[0].y == LATNEGLIMIT && plotDefLatLonExtrema[1].y == LATPOSLIMIT) {
      _zoomOutLimitLatitude = true;
    } else {
      _zoomOutLimitLatitude = false;
    }

    // If cartesian
    if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
      // Cartesian longitude is not clamped to 0..360°. Instead the window is capped at a 360°
      // width around its center.
      double[] newLon = checkLimitsLongitude(plotDefLatLonExtrema[0].x, plotDefLatLonExtrema[1].x);
      plotDefLatLonExtrema[0].x = newLon[0];
      plotDefLatLonExtrema[1].x = newLon[1];
    } else {
      // In the polar plots x is an offset from the pole, so it takes the same ±324000 arcsec
      // bounds as latitude.
      plotDefLatLonExtrema[0].x = checkLimits(plotDefLatLonExtrema[0].x, LONGITUDE);
      plotDefLatLonExtrema[1].x = checkLimits(plotDefLatLonExtrema[1].x, LONGITUDE);

      // Check to see if entire map is in view
      if (plotDefLatLonExtrema[0].x == LATNEGLIMIT && plotDefLatLonExtrema[1].x == LATPOSLIMIT) {
        _zoomOutLimitLongitude = true;
      } else {
        _zoomOutLimitLongitude = false;
      }
    }

    // Leave room for labels
    Graphics g = null;
    int fontHeight=0, longGridLabelSize=0;
    // getGraphics returns null until the component is displayable. The label margins are then
    // zero.
    if ((g=getGraphics()) != null) {
      FontMetrics fm = g.getFontMetrics();
      if (fm != null) {
        fontHeight = fm.getHeight();
        // -0.0 formatted as HMS serves as the width sample for a longitude label.
        hms.setVal(-0.0);
        longGridLabelSize = fm.stringWidth(hms.toString());
      }
    }
    double tmpWidth, tmpHeight;
    // Reserve two sample label widths horizontally and four font heights vertically for the grid
    // labels.
    tmpWidth = getWidth()-longGridLabelSize*2;
    tmpHeight = getHeight()-fontHeight*4;
    
    // Pixels per arcsec along each axis.
    double xSize=tmpWidth/(plotDefLatLonExtrema[1].x-plotDefLatLonExtrema[0].x),
           ySize=tmpHeight/(plotDefLatLonExtrema[1].y-plotDefLatLonExtrema[0].y);

    // If fixedAspectRatio
    if (_fixedAspectRatio) {
      if (xSize < ySize) {
        // Widen the latitude range until it needs as many pixels per arcsec as longitude. Example:
        // tmpHeight 600 px, xSize 0.01 and a y range of 40000 arcsec. Then 600/0.01 = 60000 arcsec
        // fit, so ar = 10000 is added at each end.
        double ar = (tmpHeight/xSize-(plotDefLatLonExtrema[1].y-plotDefLatLonExtrema[0].y))/2.0;
        
        if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
          plotDefLatLonExtrema[1].y += ar;
          plotDefLatLonExtrema[1].y = checkLimits(plotDefLatLonExtrema[1].y, LATITUDE);

          plotDefLatLonExtrema[0].y -= ar;
          plotDefLatLonExtrema[0].y = checkLimits(plotDefLatLonExtrema[0].y, LATITUDE);
        } else {
          plotDefLatLonExtrema[1].y += ar;
          plotDefLatLonExtrema[0].y -= ar;
          // Polar ranges are shifted rather than clamped, so the widened window keeps its size.
          // newLon holds latitude values here.
          double[] newLon = checkPolarPlotRange(plotDefLatLonExtrema[0].y, plotDefLatLonExtrema[1].y);
          plotDefLatLonExtrema[0].y = newLon[0];
          plotDefLatLonExtrema[1].y = newLon[1];
        }

        // Check to see if entire map is in view
        if (plotDefLatLonExtrema[0].y == LATNEGLIMIT && plotDefLatLonExtrema[1].y == LATPOSLIMIT) {
          _zoomOutLimitLatitude = true;
        } else {
          _zoomOutLimitLatitude = false;
        }

        // Both axes now use the same scale, which keeps the aspect ratio fixed.
        ySize=xSize;
      } else if (ySize < xSize) {
        // Mirror of the case above: the longitude range is widened so that tmpWidth/ySize arcsecs
        // fill the width.
        double ar = (tmpWidth/ySize-(plotDefLatLonExtrema[1].x-plotDefLatLonExtrema[0].x))/2.0;
        
        if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
          plotDefLatLonExtrema[1].x += ar;
          plotDefLatLonExtrema[0].x -= ar;
          double[] newLon = checkLimitsLongitude(plotDefLatLonExtrema[0].x, plotDefLatLonExtrema[1].x);
          plotDefLatLonExtrema[0].x = newLon[0];
          plotDefLatLonExtrema[1].x = newLon[1];
        } else {
          plotDefLatLonExtrema[1].x += ar;
          plotDefLatLonExtrema[0].x -= ar;
          double[] newLon = checkPolarPlotRange(plotDefLatLonExtrema[0].x, plotDefLatLonExtrema[1].x);
          plotDefLatLonExtrema[0].x = newLon[0];
          plotDefLatLonExtrema[1].x = newLon[1];
        }

        xSize=ySize;
      }
    }

    _x0 = plotDefLatLonExtrema[0].x/3600.0;
    _y0 = plotDefLatLonExtrema[0].y/3600.0;
    _x1 = plotDefLatLonExtrema[1].x/3600.0;
    _y1 = plotDefLatLonExtrema[1].y/3600.0;

    // Determine the _plot region visible in arcsecs. Used to determine which labels to draw for grids.
    _visibleArea = new Rectangle2D.Double(_x0*3600.0, _y0*3600.0, (_x1-_x0)*3600.0, (_y1-_y0)*3600.0);

    double dx,dy;
    if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
      dx = xSize*(-plotDefLatLonExtrema[0].x)+longGridLabelSize/4.0; // Leave room for latitude labels
      dy = ySize*(-plotDefLatLonExtrema[0].y)+fontHeight; // Leave room for longitude labels
    } else {
      dx = xSize*(-(plotDefLatLonExtrema[0].x+plotDefLatLonExtrema[1].x)/2.0); // Center the polar plot
      dy = ySize*(-(plotDefLatLonExtrema[0].y+plotDefLatLonExtrema[1].y)/2.0); // Center the polar plot
    }

    // Maps arcsecs to pixels as x' = xSize*x + dx. In the Cartesian plot, dx and dy put the plot
    // minimum at the label margin. In the polar plots they put the middle of the range at zero, so
    // the flip about the component center centers the plot.
    AffineTransform zoomTransform = new AffineTransform(xSize, 0, 0, ySize, dx, dy);

    // Flip both axes so that longitude increases to the left and latitude upwards,
    // anchored at the bottom right (Cartesian) or the center (polar) of the component
    AffineTransform skyTransform = null;

    // If cartesian
    if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
      // Both axes are negated and the origin is anchored 20 px in from the bottom-right corner.
      skyTransform = new AffineTransform(-1.0, 0, 0, -1.0, getWidth()-20, getHeight()-20);
    } else {
      skyTransform = new AffineTransform(-1.0, 0, 0, -1.0, getWidth()/2.0, getHeight()/2.0);
    }

    // Note for all of the XForms, concatenation happens such that transforms on the right are applied before those on the left ...
    _arcsecTransform = new AffineTransform(skyTransform);
    // Concatenation applies zoomTransform first and skyTransform second. Example: xSize 0.01
    // px/arcsec, a margin of 5 px and a component 900 px wide. A point 36000 arcsec right of the
    // plot minimum becomes 360+5=365 px, then 880-365=515 px after the flip, so larger longitudes
    // land further left.
    _arcsecTransform.concatenate(zoomTransform);

    // Identity transform, used for anything drawn directly in pixels.
    _noTransform = new AffineTransform(1, 0, 0, 1, 0, 0);
  }

  /**
   * Reinitializes the azimuthal split, the transforms and the grid.
   */
  protected void _resetAreaDefinition() {
    // Check to see if we've crossed the azimuthal split
    _determineAzimuthalSplit();

    // Determine axis dimensions for min and max values for ra and dec including the window dressing around the plot.
    _determinePlotToScreenTransform();

    // Order matters. The split must be known before the transform, because the bounds are shifted
    // by it. The grid is built from _x0.._y1, which the transform sets. Only the grid for the
    // current plot type is rebuilt.
    if (_plotType.equals(PLOT_TYPE_CARTESIAN))
      _coordGrid = CoordsUtil.createGrid(_x0,_y0,_x1,_y1,7,_fixedAspectRatio);
    else
      _polarCoordGrid = CoordsUtil.createPolarGrid(_x0,_y0,_x1,_y1,7,8);

    // Reads the grid built just above, so it must come last.
    checkZoomInLimit();
  }

  /**
   * Called after zooming and resetting the area definition.  Enables/disables zooming in by
   * comparing the minimum zoomed in grid latitude and longitude spacing with the limits.
   */
  private void checkZoomInLimit() {
    // _zoomInLimitLongitude causes the user to not be able to zoom in anymore.
    double aLon[];
    
    // If cartesian
    if (_plotType.equals(PLOT_TYPE_CARTESIAN))
      aLon = _coordGrid[0];
    else
      aLon = _polarCoordGrid[1];

    // With fewer than two grid lines there is no spacing to measure, and further zoom-in is
    // blocked.
    if (aLon.length > 1) {
      // The spacing is measured both directly and around the 360° wrap, and the smaller value is
      // used. Example: grid lines 0.004° apart give (int) 14.4 = 14 arcsec, which is at or below
      // the 15 arcsec minimum, so zooming in stops.
      int lonSpan = Math.min(
        Math.abs((int) ((aLon[1]-aLon[0])*3600.0)),
        Math.abs((int) ((360-(aLon[1]-aLon[0]))*3600.0))
        );

      if (lonSpan <= GRID_LONGITUDE_MIN_SPACING_ARCSECS)
        _zoomInLimitLongitude = true;
      else
        _zoomInLimitLongitude = false;
    } else
      _zoomInLimitLongitude = true;

    // _zoomInLimitLatitude causes the user to not be able to zoom in anymore.
    double aLat[];
    
    // If cartesian
    if (_plotType.equals(PLOT_TYPE_CARTESIAN))
      aLat = _coordGrid[1];
    else
      aLat = _polarCoordGrid[0];

    // In the polar grid, latitude is the radius list at index 0. Longitude is the angle list at
    // index 1.
    if (aLat.length > 1) {
      int latSpan = Math.abs((int) ((aLat[1]-aLat[0])*3600.0));
      if (latSpan <= GRID_LATITUDE_MIN_SPACING_ARCSECS)
        _zoomInLimitLatitude = true;
      else
        _zoomInLimitLatitude = false;
    } else
      _zoomInLimitLatitude = true;

  }

  /**
   * Checks to see if the latitude or longitude limits have been reached for the Cartesian or polar plots.
   *
   * @param coord double The latitude or longitude value
   * @param type The coordinate type LATITUDE or LONGITUDE
   * @return double The latitude or longitude value, modified if it exceeds the limits.
   */
  private double checkLimits(double coord, String type) throws IllegalArgumentException {
    double axisMin=0.0, axisMax=0.0;
    double LONPOSLIMIT = 0, LONNEGLIMIT = 0;

    // If cartesian
    if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
      // Cartesian longitude runs from 0 to 1296000 arcsec (0–360°).
      LONPOSLIMIT = 1296000.0;
      LONNEGLIMIT = 0.0;
    } else {
      LONPOSLIMIT = LATPOSLIMIT;
      LONNEGLIMIT = LATNEGLIMIT;
    }

    // The type is compared by reference, so the LATITUDE or LONGITUDE constant must be passed. An
    // equal string that is built separately throws.
    if (type == LATITUDE) {
      axisMin = LATNEGLIMIT;
      axisMax = LATPOSLIMIT;
    } else if (type == LONGITUDE) {
      axisMin = LONNEGLIMIT;
      axisMax = LONPOSLIMIT;
    } else
      throw new IllegalArgumentException("Illegal argument "+type+". Valid options: SurveyAreaDisplay.LATITUDE or SurveyAreaDisplay.LONGITUDE");

    if (coord > axisMax)
      return axisMax;
    else if (coord < axisMin)
      return axisMin;

    return coord;
  }

  /**
   * Checks a minimum and maximum value for the polar plot.  If one end exceeds the limits the range is shifted back
   * inside them, and clipped if it is still too wide.
   *
   * @param minLat min value (arcsecs).
   * @param maxLat max value (arcsecs).
   * @return Modified min and max if appropriate, otherwise the unmodified values.
   */
  private double[] checkPolarPlotRange(double minLat, double maxLat) {
    // Keep latitude ranges in limits
    double[] newRange = new double[]{minLat, maxLat};
    // The window is shifted back inside the limits while its width is kept. Example:
    // -330000..300000 becomes -324000..306000. Only a window wider than 648000 arcsec is clipped,
    // and then both zoom-out limits are flagged.
    if (minLat < LATNEGLIMIT) {
      double remainder = LATNEGLIMIT-minLat;
      newRange[0] = LATNEGLIMIT;
      newRange[1] = maxLat+remainder;
      if (newRange[1] > LATPOSLIMIT) {
        newRange[1] = LATPOSLIMIT;
        _zoomOutLimitLongitude = true;
        _zoomOutLimitLatitude = true;
      } else {
        _zoomOutLimitLongitude = false;
        _zoomOutLimitLatitude = false;
      }
    } else if (maxLat > LATPOSLIMIT) {
      double remainder = maxLat-LATPOSLIMIT;
      newRange[1] = LATPOSLIMIT;
      newRange[0] = minLat-remainder;
      if (newRange[0] < LATNEGLIMIT) {
        newRange[0] = LATNEGLIMIT;
        _zoomOutLimitLongitude = true;
        _zoomOutLimitLatitude = true;
      } else {
        _zoomOutLimitLongitude = false;
        _zoomOutLimitLatitude = false;
      }
    }

    return newRange;
  }

  /**
   * Checks the minimum and maximum longitude for the cartesian plot.
   *
   * @param minLon min value (arcsecs).
   * @param maxLon max value (arcsecs).
   * @return A 360 degree range around the center if the range is 360 degrees or more, otherwise the unmodified minLon and maxLon.
   */
  private double[] checkLimitsLongitude(double minLon, double maxLon) {
    double range = maxLon-minLon;

    // A window of 360° or more is replaced by exactly 360° about its center. Example:
    // -100000..1400000 has its center at 650000 and becomes 2000..1298000.
    if (Math.abs(range) < 360*3600.0) {
      _zoomOutLimitLongitude = false;
      return new double[]{minLon,maxLon};
    }

    _zoomOutLimitLongitude = true;
    double centerLon = minLon+range/2.0;
    return new double[]{centerLon-360.0*3600.0/2.0,centerLon+360.0*3600.0/2.0};
  }

  /**
   * Stores the list of specified pointings.
   */
  public void setPointings(Vector pointings) {
    _pointings = pointings;
  }

  /**
   * Stores the list of specified pattern pointings.
   */
  public void setPatternPointings(Vector patternPointings) {
    _patternPointings = patternPointings;
  }

  /**
   * Stores the list of specified backtrack transition manoeuvre pointings
   */
  public void setBacktrackCenters(Vector backtrackCenters) {
    _backtrackCenters = backtrackCenters;
  }

  /**
   * Stores the number of pointings per tile.
   */
  public void setPointingsPerTile(int pointingsPerTile) {
    _pointingsPerTile = pointingsPerTile;
  }

  /**
   * Zooms in if _zoomEnabled == 1,
   * Zooms out if _zoomEnabled == -1,
   * Resets zoom to 0 if _zoomEnabled == 0.
   * The plot is centered on ctrPt, or on the plot center if ctrPt is null.
   */
  public void zoom(Point2D.Double ctrPt) {
    // Zoom in activated
    if (_zoomEnabled > 0) {
      // Zoom-in is refused once either axis reaches its minimum grid spacing. Zoom-out continues
      // until both axes show their full range.
      if (!_zoomInLimitLatitude && !_zoomInLimitLongitude)
        _zoom++;
    }
    // Zoom out activated
    else if (_zoomEnabled < 0) {
      if (!_zoomOutLimitLongitude || !_zoomOutLimitLatitude)
        _zoom--;
    }
    // Reset to original
    else if (_zoomEnabled == 0)
      _zoom = 0.0;

    // Update zoom label in coordSysMenu
    if (_zoom >= 0.0)
      _zoomMenuItem.setText(ZOOM_MENU_ITEM_LABEL+" "+Math.round(Math.pow(2.0,_zoom)));
    else if (_zoom < 0.0)
      _zoomMenuItem.setText(ZOOM_MENU_ITEM_LABEL+" 1/"+Math.round(Math.pow(2.0,Math.abs(_zoom))));

    // Refresh the zoom label and the frame title
    _zoomMenuItem.repaint();

    // The title copies the label text, so it must be set after the label.
    setFrameTitle();

    // Update center point if Ctr is not null
    if (ctrPt == null)
      _zoomCtr = null;
    else
      _zoomCtr = new Point2D.Double(ctrPt.getX(),ctrPt.getY());

    _resetAreaDefinition();
    repaint();
  }

  /**
   * Reset to original zoom factor.
   */
  public void zoomReset() {
    // Deselecting a selected item fires its item event, which also clears _zoomEnabled and
    // restores the cursor. The explicit assignment covers the case where neither item was
    // selected.
    _zoomInMenuItem.setSelected(false);
    _zoomOutMenuItem.setSelected(false);
    _zoomEnabled = 0;
    zoom(null);
  }

  /**
   * Returns the zoom pointer.
   *
   * @param zoomLabel string Either ZOOM_IN or ZOOM_OUT
   */
  public Cursor getZoomPointer(String zoomLabel) {
    return new Cursor(Cursor.CROSSHAIR_CURSOR);
  }

  /**
   * Overrides JPanel.paint()
   */
  @Override
  public void paint(Graphics g) {
    // Request one more repaint after the first paint
    if (!(++_paintCount < 2)) {
      _paintCount = 0;
    } else
      repaint();

    // Save the stroke in use
    _originalStroke = ((Graphics2D) g).getStroke();

    // The code below reads _visibleArea, _includedAreas and _excludedAreas unguarded, so
    // setAreaDefinition must have run first.
    super.paint(g);

    // The white fill covers whatever super.paint drew.
    g.setColor(Color.white);
    g.fillRect(0,0,getWidth(),getHeight());

    Graphics2D g2 = (Graphics2D) g;
    if (_arcsecTransform != null) {
      // The transform must be set before the clip, so that the clip rectangle is read in arcsecs.
      g2.setTransform(_arcsecTransform);

      _transformSet=true;
    }

    // Clip the area available for drawing to the primary grid
    g.setClip((int) _visibleArea.getX(), (int) _visibleArea.getY(), (int) _visibleArea.getWidth(), (int) _visibleArea.getHeight());

    // Included areas are filled first. Excluded areas and the grid, drawn later, paint over them.
    g.setColor(Color.green);
    for (int i=0; i<_includedAreas.length; i++) {
      if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
        // A Cartesian plot always has a shape for every index. A polar cache may be shorter, hence
        // the null checks.
        g2.fill(translatePolygonToOneSideOfAzimuthalSplit(convertToPlotType(i, false)));
      } else {
        Polygon polarPlot = convertToPlotType(i, false);
        if (polarPlot != null)
          g2.fill(polarPlot);
      }
    }

    // The grid should show thru these excluded areas
    for (int i=0; i<_excludedAreas.length; i++) {
      if (_plotType.equals(PLOT_TYPE_CARTESIAN)) {
        // Excluded areas are blanked in white and outlined in red.
        g.setColor(Color.white);
        g2.fill(translatePolygonToOneSideOfAzimuthalSplit(convertToPlotType(i, true)));
        g.setColor(Color.red);
        g2.draw(translatePolygonToOneSideOfAzimuthalSplit(convertToPlotType(i, true)));
      }
      else {
        Polygon polarPlot = convertToPlotType(i, true);
        if (polarPlot != null) {
          g.setColor(Color.white);
          g2.fill(polarPlot);
          g.setColor(Color.red);
          g2.draw(polarPlot);
        }
      }
    }

    Point2D.Double arcsecPoint = new Point2D.Double();
    Point2D.Double screenPoint = new Point2D.Double();

    // Coordinate system in which the pointings are defined
    int defaultCoordinates = RaDecUtil.FK5;

    // The pointings are drawn as pixels - all at the same resolution ...
    if (_pointings != null) {
      // Pointings are held in degrees in FK5 and converted to the display system.
      // They are drawn in pixels under the identity transform, so the dots stay 2 px at any zoom.
      g.setColor(Color.black);
      g2.setTransform(_noTransform);

      final int sz = _pointings.size();
      for (int i=0; i<sz; i++) {
        SurveyPointing ap = (SurveyPointing)_pointings.get(i);

        Point2D.Double curPtg = new Point2D.Double(ap.x,ap.y);

        RaDecUtil.convert(curPtg, defaultCoordinates, _displayCoordSys);

        // If !cartesian
        if (!_plotType.equals(PLOT_TYPE_CARTESIAN))
          convertToPlotType(curPtg);
        
        arcsecPoint.x=curPtg.x*3600.0;
        arcsecPoint.y=curPtg.y*3600.0;

        // If adjust_for_azimuthal_split
        if (_plotType.equals(PLOT_TYPE_CARTESIAN) && curPtg.x > _azimuthalSplit)
          arcsecPoint.x -= 1296000;

        // Convert the arcsec point to a screen point
        _arcsecTransform.transform(arcsecPoint, screenPoint);

        // Draw 2 pixels, as dot or box
        g.fillRect((int) screenPoint.x, (int) screenPoint.y, 2, 2);
      }
    }

    // The pattern pointings are drawn as pixels - all at the same resolution ...
    if (_patternPointings != null) {
      g.setColor(Color.pink);
      g2.setTransform(_noTransform);

      final int patternSize = _patternPointings.size();

      for (int i=0; i<patternSize; i++) {
        SurveyPointing ap = (SurveyPointing)_patternPointings.get(i);

        Point2D.Double curPtg = new Point2D.Double(ap.x,ap.y);

        RaDecUtil.convert(curPtg, defaultCoordinates, _displayCoordSys);

        // If !cartesian
        if (!_plotType.equals(PLOT_TYPE_CARTESIAN))
          convertToPlotType(curPtg);
        
        arcsecPoint.x=curPtg.x*3600.0;
        arcsecPoint.y=curPtg.y*3600.0;

        // If adjust_for_azimuthal_split
        if (_plotType.equals(PLOT_TYPE_CARTESIAN) && arcsecPoint.x > _azimuthalSplit*3600.0)
          arcsecPoint.x -= 1296000;

        // Convert the arcsec point to a screen point
        _arcsecTransform.transform(arcsecPoint, screenPoint);

        // Draw 2 pixels, as dot or box
        g.fillRect((int) screenPoint.x, (int) screenPoint.y, 2, 2);
      }
    }

    // Show the centers for each of the backtrack transition manoeuvres
    if (_backtrackCenters != null) {
      // drawArc places the box corner at the point, so each 6 px circle sits 3 px right of and
      // below the center.
      g.setColor(Color.magenta);
      g2.setTransform(_noTransform);
      final int backtrackSize = _backtrackCenters.size();

      for (int i=0; i<backtrackSize; i++) {
        Position ap = (Position)_backtrackCenters.get(i);

        Point2D.Double curPtg = new Point2D.Double(ap.x,ap.y);

        RaDecUtil.convert(curPtg, defaultCoordinates, _displayCoordSys);

        // If !cartesian
        if (!_plotType.equals(PLOT_TYPE_CARTESIAN))
          convertToPlotType(curPtg);
        
        arcsecPoint.x=curPtg.x*3600.0;
        arcsecPoint.y=curPtg.y*3600.0;

        // If adjust_for_azimuthal_split
        if (_plotType.equals(PLOT_TYPE_CARTESIAN) && arcsecPoint.x > _azimuthalSplit*3600.0)
          arcsecPoint.x -= 1296000;

        // Convert the arcsec point to a screen point
        _arcsecTransform.transform(arcsecPoint, screenPoint);

        // Draw a small circle
        g.drawArc((int) screenPoint.x, (int) screenPoint.y, 6, 6, 0, 360);
      }
    }

    // Add coordinate grid and labels to the drawing
    g2.setTransform(_noTransform);
    drawCoordGrid(g);
  }

  /**
   * Method to draw the coordinate grid on the screen
   */
  public void drawCartesianCoordGrid(Graphics g) {
    // drawCoordGrid has set _arcsecTransform, so these lines are in arcsecs. The int casts
    // truncate to whole arcsecs.
    for (int iii=0; iii<_coordGrid[0].length; iii++) {
      g.drawLine((int) (_coordGrid[0][iii]*3600.0),(int) (_y0*3600.0),(int) (_coordGrid[0][iii]*3600.0),(int) (_y1*3600.0));
    }

    for (int jjj=0; jjj<_coordGrid[1].length; jjj++) {
      g.drawLine((int) (_x0*3600.0),(int) (_coordGrid[1][jjj]*3600.0),(int) (_x1*3600.0),(int) (_coordGrid[1][jjj]*3600.0));
    }

    // Draw the area boundary - Bottom
    g.drawLine((int) (_x0*3600.0),(int) (_y0*3600.0),(int) (_x1*3600.0),(int) (_y0*3600.0));
    // Draw the area boundary - Left
    g.drawLine((int) (_x1*3600.0),(int) (_y0*3600.0),(int) (_x1*3600.0),(int) (_y1*3600.0));
    // Draw the area boundary - Top
    g.drawLine((int) (_x1*3600.0),(int) (_y1*3600.0),(int) (_x0*3600.0),(int) (_y1*3600.0));
    // Draw the area boundary - Right
    g.drawLine((int) (_x0*3600.0),(int) (_y1*3600.0),(int) (_x0*3600.0),(int) (_y0*3600.0));

    ((Graphics2D) g).setTransform(_noTransform);

    Point2D.Double majorGridLabelPt = new Point2D.Double();
    Point2D.Double majorGridLabelPt1 = new Point2D.Double();
    int nxtYZero=0;
    int maxFontHeight=g.getFontMetrics().getHeight(), longGridLabelSize=0;

    boolean[] labelsToDraw = new boolean[_coordGrid[0].length];
    for (boolean i : labelsToDraw)
      i=false;

    for (int iii=0; iii<_coordGrid[0].length; iii++) {
      majorGridLabelPt.x = _coordGrid[0][iii]*3600.0;
      majorGridLabelPt.y = _y0*3600.0;

      // Need to transform
      _arcsecTransform.transform(majorGridLabelPt,majorGridLabelPt);

      // Labels should not exceed 360 deg
      double longGridLabel = _coordGrid[0][iii]%360.0;

      // Labels should not be negative
      if (longGridLabel < 0.0)
        longGridLabel += 360.0;

      // In Java, -15 % 360 is -15, which the correction above turns into 345. FK5 and FK4 show
      // hours, for example 345/15 = 23h.
      Object longGridLabelObj = null;
      if (_displayCoordSys == RaDecUtil.FK4 || _displayCoordSys == RaDecUtil.FK5) {
        longGridLabelObj = new HMS();
        ((HMS) longGridLabelObj).setVal(longGridLabel / 15.0);
      } else
        longGridLabelObj = String.format(_gridLabelsLocale, _longitudeLabelsFormat, longGridLabel);

      longGridLabelSize = g.getFontMetrics().stringWidth(longGridLabelObj.toString());

      // If the first longitude label, determine longitude spacing to avoid overlapping labels
      if (iii == 0 && iii < _coordGrid[0].length-1) {
        // Spacing is worked out only once, at the first label, and only when there are at least
        // two grid lines.
        majorGridLabelPt1.x = _coordGrid[0][iii+1]*3600.0;
        _arcsecTransform.transform(majorGridLabelPt1,majorGridLabelPt1);

        // Use a wide sample label to estimate the space a label needs
        Object tmpFakeLabel = null;
       if (_displayCoordSys == RaDecUtil.FK4 || _displayCoordSys == RaDecUtil.FK5) {
         tmpFakeLabel = new HMS();
         ((HMS) tmpFakeLabel).setVal(-0.0);
       } else
         tmpFakeLabel = String.format(_gridLabelsLocale, "0000.000");

        int fakeLabelSize = g.getFontMetrics().stringWidth(tmpFakeLabel.toString());
        // The flip puts increasing longitude to the left, so this pixel gap is positive. Example:
        // a 60 px label and a 25 px gap give ceil(2.4) = 3, so every third label is drawn.
        int labelSpacing = (int) Math.ceil(fakeLabelSize/(majorGridLabelPt.x-majorGridLabelPt1.x));

        // Flag every nth label to display
        for (int m=0; m<labelsToDraw.length; m+=labelSpacing) {
          labelsToDraw[m]=true;
        }
      }

      // Only write every nth longitude label
      if (labelsToDraw[iii])
        g.drawString(longGridLabelObj+"",(int) (majorGridLabelPt.x-longGridLabelSize/2.0), (int) (majorGridLabelPt.y+maxFontHeight));
    }

    // Calculate y-axis labels
    boolean[] latLabelsToDraw = new boolean[_coordGrid[1].length];
    for (boolean i : latLabelsToDraw)
      i=false;

    for (int jjj=0; jjj<_coordGrid[1].length; jjj++) {
      // _x1 is the left edge after the flip. Labels are drawn 1.1 label widths to its left and a
      // third of a font height lower, so they sit level with the line.
      majorGridLabelPt.x = _x1*3600.0;

      majorGridLabelPt.y = _coordGrid[1][jjj]*3600.0;

      // Need to transform
      _arcsecTransform.transform(majorGridLabelPt,majorGridLabelPt);
      
      Object latGridLabelObj = null;

      if (_displayCoordSys == RaDecUtil.FK4 || _displayCoordSys == RaDecUtil.FK5) {
        latGridLabelObj = new DMS();
        ((DMS) latGridLabelObj).setVal(_coordGrid[1][jjj]);
      } else
        latGridLabelObj = String.format(_gridLabelsLocale, _latitudeLabelsFormat,_coordGrid[1][jjj]);

      longGridLabelSize = g.getFontMetrics().stringWidth(latGridLabelObj.toString());

      // If the first latitude label, determine latitude spacing to avoid overlapping labels
      if (jjj == 0 && jjj < _coordGrid[1].length-1) {
        majorGridLabelPt1.y = _coordGrid[1][jjj+1]*3600.0;
        _arcsecTransform.transform(majorGridLabelPt1,majorGridLabelPt1);

        // Only the y difference is used. majorGridLabelPt1.x still holds the value from the
        // longitude loop.
        int labelSpacing = (int) Math.ceil(maxFontHeight/(majorGridLabelPt.y-majorGridLabelPt1.y));

        // Flag every nth label to display
        for (int m=0; m<latLabelsToDraw.length; m+=labelSpacing) {
          latLabelsToDraw[m]=true;
        }
      }

      // Only write every nth latitude label
      if (latLabelsToDraw[jjj])
        g.drawString(latGridLabelObj+"",(int) (majorGridLabelPt.x-1.1*longGridLabelSize), (int) (majorGridLabelPt.y+(1/3.0)*maxFontHeight));
    }
  }



  private void drawCircleArc(Graphics g, double  xCenter,
                double  yCenter,
                double  radius,
                double  startAngle,
                double  endAngle
               ) {
    // The arc is approximated by 500 straight segments in device pixels.
    int nb_segs = 500;

    // Draw lines to approximate a curve for a circle arc; Convert degrees to radians
    double start_angle = startAngle*Math.PI/180.0;
    double stop_angle = endAngle*Math.PI/180.0;

    // When start is greater than stop, the arc runs through 360°. Example: 350° to 10° spans 20°,
    // or 0.04° per segment. Equal angles give a zero step.
    double delta_angle = 0.0;

    // Compute the delta angle (depends on direction)
    if (start_angle <= stop_angle)
      delta_angle = (stop_angle-start_angle)/nb_segs;
    else
      delta_angle = ((2*Math.PI-start_angle)+stop_angle)/nb_segs;

    // Angles are measured from +y towards +x: sin gives x and cos gives y.
    double b_circBx = xCenter+(radius*Math.sin(start_angle));
    double b_circBy = yCenter+(radius*Math.cos(start_angle));

    // Convert the b_curPt in device coordinate
    Point2D.Double b_curPtInDevCoord = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(b_circBx,b_circBy), null);

    for (int i=1; i<=nb_segs; i++) {
      Point2D.Double point = null;
      // Convert degrees to radians
      double angle = i*delta_angle+start_angle;

      // Determine the next point on the circle arc:
      double xArc = xCenter+(radius*Math.sin(angle));
      double yArc = yCenter+(radius*Math.cos(angle));

      // Convert the point in device coord
      point = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(xArc,yArc), null);

      // Now can draw just the segment b_curPtInDevCoord -> point
      g.drawLine((int) b_curPtInDevCoord.x, (int) b_curPtInDevCoord.y, (int) point.x, (int) point.y);

      // Swap points if not the end of the loop
      if (i < nb_segs)
        b_curPtInDevCoord = point;
    }
  }

  /**
   * Returns the first part of the line, between consecutive crossing parameters, that lies inside
   * rect within 1 px.
   */
  private Line2D.Double clipLineWithRectangle(Line2D.Double line, Rectangle2D.Double rect) {
    Line2D.Double clippedLine = new Line2D.Double();

    // Find t for each of the rectangle's edges, if it has a valid intersection
    // (i.e., 0 <= t <= 1)
    double tX1 = line.getX2() - line.getX1() != 0
      ? (rect.getMaxX() - line.getX1()) / (line.getX2() - line.getX1()) : -1.0;

    // A zero extent on an axis yields -1, which the range tests drop. Axis-parallel lines are then
    // clipped only by the other axis's edges.
    double tX2 = line.getX2() - line.getX1() != 0
        ? (rect.getMinX() - line.getX1()) / (line.getX2() - line.getX1()) : -1.0;

     double tY1 = line.getY2() - line.getY1() != 0
         ? (rect.getMaxY() - line.getY1()) / (line.getY2() - line.getY1()) : -1.0;

     double tY2 = line.getY2() - line.getY1() != 0
         ? (rect.getMinY() - line.getY1()) / (line.getY2() - line.getY1()) : -1.0;

     // Collect the t values
     double[] tValues = new double[6];
     // Six slots hold the two end points and up to four edge crossings.
     int numTValues = 0;

     tValues[numTValues++] = 0.0; // Include the original start point
     tValues[numTValues++] = 1.0; // Include the original end point

     if (tX1 >= 0 && tX1 <= 1) {
       tValues[numTValues++] = tX1;
     }
     if (tX2 >= 0 && tX2 <= 1) {
       tValues[numTValues++] = tX2;
     }

     if (tY1 >= 0 && tY1 <= 1) {
       tValues[numTValues++] = tY1;
     }
     if (tY2 >= 0 && tY2 <= 1) {
       tValues[numTValues++] = tY2;
     }

     // Trim the array to only include the computed t values
     double[] trimmedTValues = new double[numTValues];
     System.arraycopy(tValues, 0, trimmedTValues, 0, numTValues);

     Arrays.sort(trimmedTValues);

     // Find the pair of consecutive t values that define the segment
     // within the rectangle and create the clipped line
     for (int i = 0; i < numTValues - 1; i++) {
       double t1 = trimmedTValues[i];
       double t2 = trimmedTValues[i+1];

       // Compute the endpoints of the candidate segment
       double x1 = line.getX1() + t1 * (line.getX2() - line.getX1());
       double y1 = line.getY1() + t1 * (line.getY2() - line.getY1());
       double x2 = line.getX1() + t2 * (line.getX2() - line.getX1());
       double y2 = line.getY1() + t2 * (line.getY2() - line.getY1());

       // Check if both endpoints lie within the rectangle (with a one pixel tolerance)
       boolean insideRect =
           x1 >= rect.getMinX() - 1 && x1 <= rect.getMaxX() + 1 &&
           x2 >= rect.getMinX() - 1 && x2 <= rect.getMaxX() + 1 &&
           y1 >= rect.getMinY() - 1 && y1 <= rect.getMaxY() + 1 &&
           y2 >= rect.getMinY() - 1 && y2 <= rect.getMaxY() + 1;

       // If the segment lies within the rectangle,
       // set it as the clipped line
       if (insideRect) {
         clippedLine.x1 = x1;
         clippedLine.y1 = y1;
         clippedLine.x2 = x2;
         clippedLine.y2 = y2;
         break;
       }
     }

     // If no pair fits, the result is the default zero-length line at (0,0).
     return clippedLine;
  }


  private void drawLineSegment(Graphics g,
                double  xCenter,
                double  yCenter,
                double  radius,
                double  lineAngle
               ) {
    // Convert degrees to radians
    double angle = lineAngle/180.0*Math.PI;

    // Determine the end point of the line:
    double xArc = xCenter+(radius*Math.sin(angle));
    double yArc = yCenter+(radius*Math.cos(angle));

    Point2D.Double centerInDevCoord = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(xCenter,yCenter), null);

    // Convert the point in device coord
    Point2D.Double newPt = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(xArc,yArc), null);

    // Clip the line segment so it is contained in the visible area
    Line2D.Double unclippedLine = new Line2D.Double(centerInDevCoord, newPt);
    // Clipping is done in device pixels against the component bounds.
    Rectangle2D.Double clipRect = new Rectangle2D.Double(0, 0, getWidth(), getHeight());

    Line2D.Double clippedLine = clipLineWithRectangle(unclippedLine, clipRect);

    // Draw the clipped line
    g.drawLine((int) clippedLine.getX1(), (int) clippedLine.getY1(), (int) clippedLine.getX2(), (int) clippedLine.getY2());
  }

  /**
   * Method to draw the coordinate grid on the screen
   */
  public void drawPolarCoordGrid(Graphics g) {
    // The radii are in degrees from the pole and the angles in degrees. rMax takes the last radius
    // as the outermost one.
    double[] rGrid = _polarCoordGrid[0];
    double[] thetaGrid = _polarCoordGrid[1];

    ((Graphics2D) g).setTransform(_noTransform);

     // Draw the lines connecting the radius
    double rMax = rGrid[rGrid.length-1]*3600.0;
    for (int i=0; i<thetaGrid.length; i++)
      drawLineSegment(g, 0.0, 0.0, rMax, thetaGrid[i]);

    // Draw the arcs for each radius
    double startAngle = thetaGrid[0];
    double endAngle = thetaGrid[thetaGrid.length-1];
    for (int i=0; i<rGrid.length; i++)
      drawCircleArc(g, 0.0, 0.0, rGrid[i]*3600.0, startAngle, endAngle);

    // Add the latitude labels along one longitude line
    int numThetaGrid = thetaGrid.length;
    double latLabelTheta;
    // A full circle puts the latitude labels on whichever side, 0° or 180°, has the larger visible
    // extent. A partial fan uses its middle angle.
    if (thetaGrid[0] == 0.0 && thetaGrid[numThetaGrid-1] == 360.0) {
      // Full circle: put the labels on the side with the larger visible extent
      if (Math.abs(_visibleArea.getMinY()) <= Math.abs(_visibleArea.getMaxY()))
        latLabelTheta = 0.0;
      else
        latLabelTheta = 180.0;
    } else
      latLabelTheta = thetaGrid[numThetaGrid/2];

    double latLabelThetaRadians = latLabelTheta*Math.PI/180.0;
    for (int i=0; i<rGrid.length; i++) {
      double radius = rGrid[i]*3600.0;
      double xLabel = radius*Math.sin(latLabelThetaRadians);
      double yLabel = radius*Math.cos(latLabelThetaRadians);

      Point2D.Double pt = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(xLabel,yLabel), null);

      double lat;
      // Example: a radius of 30° is latitude 60 in the north plot and -60 in the south plot.
      if (_plotType.equals(PLOT_TYPE_NORTH_POLAR))
        lat = 90.0-rGrid[i];
      else
        lat = rGrid[i]-90.0;

      // Round to whole arcseconds
      DMS latDms = new DMS();
      latDms.setVal(lat);
      // Rebuilds the value with whole seconds so that labels show no fractions.
      latDms.set((double) latDms.getSign()*latDms.getDegrees(), latDms.getMin(), (int) Math.round(latDms.getSec()));

      String latLabel;
      if (_displayCoordSys == RaDecUtil.FK4 || _displayCoordSys == RaDecUtil.FK5)
        latLabel = latDms.toString();
      else
        latLabel = String.format(_gridLabelsLocale, _latitudeLabelsFormat, latDms.getVal());

      g.drawString(latLabel, (int) pt.x, (int) pt.y);
    }

    // Add longitude labels
    int midLat = rGrid.length/2;
    // rGrid[midLat+1] is read further down, so this needs at least three radii.
    double midLatInDegOffset = rGrid[midLat]; // Theta = zenith angle
    double thetaRadians, r, x, y;
    int numThetaValues = 0;

    // Skip the duplicate 360 degree line when the grid covers the full circle
    if (thetaGrid[0] == 0.0 && thetaGrid[thetaGrid.length-1] == 360.0)
      numThetaValues = thetaGrid.length-1;
    else
      numThetaValues = thetaGrid.length;

    for (int i=0; i<numThetaValues; i++) {
      r = midLatInDegOffset*3600.0;
      thetaRadians = thetaGrid[i]*Math.PI/180.0;
      x = r*Math.sin(thetaRadians);
      y = r*Math.cos(thetaRadians);

      Point2D.Double labelPt = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(x,y), null);

      double theta;
      // The north plot runs the angles the other way. Example: grid angle 90 is labeled 270°,
      // which is 18h.
      if (_plotType.equals(PLOT_TYPE_NORTH_POLAR))
        theta = 360.0-thetaGrid[i];
      else
        theta = thetaGrid[i];

      // Show 360 as 0
      if (theta == 360.0)
        theta = 0.0;

      // Round to whole seconds
      HMS thetaHms = new HMS();
      thetaHms.setVal(theta/15.0);
      thetaHms.set((double) thetaHms.getSign()*thetaHms.getHours(), thetaHms.getMin(), (int) Math.round(thetaHms.getSec()));

      String thetaLabel;
      if (_displayCoordSys == RaDecUtil.FK4 || _displayCoordSys == RaDecUtil.FK5) {
        thetaLabel = thetaHms.toString();
      } else {
        thetaLabel = String.format(_gridLabelsLocale, _longitudeLabelsFormat, thetaHms.getVal()*15.0);
      }

      // Use the theta mirror angle to draw the text oriented along the longitude line
      double t_mirror = Math.PI*1.5 - thetaRadians;

      // Determine the point on the longitude line at the next latitude circle
      double r_gamma = rGrid[midLat+1]*3600.0;
      double x_gamma = r_gamma*Math.sin(thetaRadians);
      double y_gamma = r_gamma*Math.cos(thetaRadians);

      Point2D.Double labelPt_gamma = (Point2D.Double) _arcsecTransform.transform(new Point2D.Double(x_gamma,y_gamma), null);

      int labelWidth = g.getFontMetrics().stringWidth(thetaLabel);

      double dist = labelPt.distance(labelPt_gamma);
      // Moves the label back by half its width along the spoke, so its middle falls midway between
      // the two circles.
      double xOffset = labelWidth/2.0*(labelPt_gamma.x-labelPt.x)/dist;
      double yOffset = labelWidth/2.0*(labelPt_gamma.y-labelPt.y)/dist;

      // Position the label centered between the two latitude circles
      double labelPos_x = (labelPt.x+labelPt_gamma.x)/2.0-xOffset;
      double labelPos_y = (labelPt.y+labelPt_gamma.y)/2.0-yOffset;

      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // Calculate translation to the label position
      AffineTransform at = AffineTransform.getTranslateInstance(labelPos_x, labelPos_y);

      ((Graphics2D) g).transform(at);

      // Do the rotation
      AffineTransform rotate = AffineTransform.getRotateInstance(t_mirror);

      ((Graphics2D) g).transform(rotate);

      // Set the alpha value
      ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));

      // The translate and rotate accumulate on g, so the identity is restored after each label.
      g.drawString(thetaLabel, 0, 0);

      ((Graphics2D) g).setTransform(_noTransform);
    }
  }

  /**
   * Method to draw the coordinate grid on the screen
   */
  public void drawCoordGrid(Graphics g) {
    // The clip is widened to the whole component so labels can sit outside the plot window. The
    // clip and transform are restored afterwards.
    Shape clip = g.getClip();
    g.setClip(0, 0, getWidth(), getHeight());

    AffineTransform savedTransform = ((Graphics2D)g).getTransform();

    ((Graphics2D) g).setTransform(_arcsecTransform);

    g.setColor(Color.blue);

    // If !cartesian
    if (!_plotType.equals(PLOT_TYPE_CARTESIAN))
      drawPolarCoordGrid(g);
    else
      drawCartesianCoordGrid(g);

    g.setClip(clip);

    ((Graphics2D)g).setTransform(savedTransform);
  }

  // Mouse Listener implementation
  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void mousePressed(MouseEvent e) {
    // Popup triggers open the menu. Left and right buttons do nothing here. Any other button
    // reports the coordinates under the cursor.
    if (e.isPopupTrigger()) {
      _coordSysMenu.show(this, e.getX(), e.getY());
    } else if (SwingUtilities.isRightMouseButton(e) || SwingUtilities.isLeftMouseButton(e)) {

    } else {
      try {
        Point2D.Double screenPt = new Point2D.Double(e.getX(), e.getY());
        Point2D.Double cursorPtInArcSecs = (Point2D.Double) _arcsecTransform.inverseTransform(screenPt, null);

        // Location is stored in arcsec.
        // Convert to degrees
        double x = cursorPtInArcSecs.x/3600.0;
        double y = cursorPtInArcSecs.y/3600.0;

        // If !cartesian
        if (!_plotType.equals(PLOT_TYPE_CARTESIAN)) {
          // Polar plot x/y is turned back into longitude and latitude before the area tests.
          Point2D.Double degPt = new Point2D.Double(x,y);
          convertFromPlotType(degPt);
          x = degPt.x;
          y = degPt.y;
        }
        
        // unadjust_azimuthal_split
        if (x > _azimuthalSplit)
          x = x-360.0;

        // Convert to arcsecs
        x *= 3600.0;
        y *= 3600.0;

        // Test points against all survey areas. An area past the split is drawn 360 degrees left
        // of its shape, so the point is also tried 360 degrees right, where that shape lies.
        SurveyArea sa = null;
        // There is no break, so the last included area that contains the point wins.
        for (int i=0; i<_includedAreas.length; i++) {
          Polygon shape = _includedAreas[i].getArcsecShape(_displayCoordSys);
          if (shape.contains(x, y) || shape.contains(x + 1296000, y))
            sa = _includedAreas[i];
        }

        x /= 3600.0;
        y /= 3600.0;

        // Brings the longitude back into 0..360 for display, for example -10 becomes 350.
        if (x < 0)
          x += 360.0;

        // Test point is currently displayed in the same coordinate system as _displayCoordSys
        String displayCoord = null;

        if (_displayCoordSys == RaDecUtil.FK5 || _displayCoordSys == RaDecUtil.FK4) {
          hms.setVal(x/15.0);
          dms.setVal(y);
          displayCoord = hms+", "+dms;
        } else
          displayCoord = ""+x+", "+y;

        _displayCoordSysItem.setText("Display system ("+
                                         RaDecUtil.getCoordSysName(_displayCoordSys)+
                                         ") coordinates: "+
                                         displayCoord);

        if (sa != null) {
          String areasCoord = null;
          int areasCoordSys = sa.getCoordSys();
          // Convert the point to the coordinate system in which the area of interest was defined ...
          Point2D.Double areaPt = new Point2D.Double(x,y);
          RaDecUtil.convert(areaPt, _displayCoordSys, areasCoordSys);

          if (areasCoordSys == RaDecUtil.FK5 || areasCoordSys == RaDecUtil.FK4) {
            hms.setVal(areaPt.x/15.0);
            dms.setVal(areaPt.y);
            areasCoord = hms+", "+dms;
          } else
            areasCoord = ""+areaPt.x+", "+areaPt.y;

          _areaCoordSysItem.setText("Survey area system ("+
                                            RaDecUtil.getCoordSysName(areasCoordSys)+
                                            ") coordinates: "+
                                            areasCoord);
        } else
          _areaCoordSysItem.setText("");
      } catch (Exception ex) {
        // On failure, the event text is shown in place of the coordinates.
        _displayCoordSysItem.setText(""+e);
        _areaCoordSysItem.setText("");
        ex.printStackTrace();
      }

      // The readout menu opens at the bottom-left corner.
      _popupMenu.show(this, 0, getHeight());
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    Point2D.Double ctrPtIn = null;

    if (SwingUtilities.isLeftMouseButton(e) && _zoomEnabled != 0) {
      try {
        Point2D.Double screenPt = new Point2D.Double(e.getX(), e.getY());
        // The zoom center is the click converted to arcsecs in plot space.
        ctrPtIn = (Point2D.Double) _arcsecTransform.inverseTransform(screenPt, null);
  
        // Zoom feature - zoom on point
        zoom(ctrPtIn);
      } catch (NoninvertibleTransformException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns the list of pointings.
   */
  public Vector getPointings() {
    return _pointings;
  }

  /**
   * Returns a new, empty tile table.
   */
  public Hashtable getTileTable() {
    return new Hashtable();
  }

  /**
   * Ignored.
   */
  public void setTileTable(Hashtable tileTable) {
  }

  public int getDisplayCoordSys() {
    return _displayCoordSys;
  }

  public void setDisplayCoordSys(int displayCoordSys) {
    _displayCoordSys = displayCoordSys;
  }

  /**
   * Sets whether the plot keeps a fixed aspect ratio and redraws it.
   */
  public void setFixedAspectRatio(boolean fixedAspectRatio) {
    _fixedAspectRatio = fixedAspectRatio;
    _resetAreaDefinition();
    repaint();
  }

  /**
   * Sets whether pawprints are drawn and redraws the plot.
   */
  public void setDrawPawprints(boolean drawPawprints) {
    _drawPawprints = drawPawprints;
    repaint();
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    // Some platforms report the popup trigger on release rather than on press, so both handlers
    // check it.
    if (e.isPopupTrigger()) {
      _coordSysMenu.show(this, e.getX(), e.getY());
    } else {
      _popupMenu.setVisible(false);
    }
  }

  // Implementation of ItemListener
  @Override
  public void itemStateChanged(ItemEvent e) {
    ItemSelectable iSel = e.getItemSelectable();

    if (iSel == _zoomInMenuItem) {
      if (_zoomInMenuItem.isSelected()) {
        // Deselect zoom-out before assigning the mode. Its item event resets _zoomEnabled to 0, so
        // the assignment of 1 must come after it.
        _zoomOutMenuItem.setSelected(false);
        _zoomEnabled = 1;
        setCursor(getZoomPointer(ZOOM_IN));
      } else {
        _zoomEnabled = 0;
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    } else if (iSel == _zoomOutMenuItem) {
      if (_zoomOutMenuItem.isSelected()) {
        // Deselect zoom-in before assigning the mode. setSelected(false) fires that item's event
        // at once, and that handler sets _zoomEnabled to 0. Assigning -1 afterwards leaves the
        // intended mode in place; reversing the two steps would leave zooming disabled.
        _zoomInMenuItem.setSelected(false);
        _zoomEnabled = -1;
        setCursor(getZoomPointer(ZOOM_OUT));
      } else {
        _zoomEnabled = 0;
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

  // Implementation of ActionListener
  @Override
  public void actionPerformed(ActionEvent e) {
    // Coordinate-system items carry their index as the command. Any command that matches none of
    // the constants is parsed as an int.
    if (e.getActionCommand().equals(PLOT_TYPE_CARTESIAN) ||
        e.getActionCommand().equals(PLOT_TYPE_NORTH_POLAR) ||
        e.getActionCommand().equals(PLOT_TYPE_SOUTH_POLAR)) {
      _plotType = e.getActionCommand();

      // Clear the values in the _zoomCtr variable and reset zoom factor to 0 (=1x)
      zoomReset();
    } else if (e.getActionCommand().equals(ZOOM_IN) ||
               e.getActionCommand().equals(ZOOM_OUT)) {
    } else if (e.getActionCommand().equals(ZOOM_RESET)) {
      // Clear the values in the _zoomCtr variable and reset zoom factor to 0 (=1x)
      zoomReset();
    } else {
      // Store the new _displayCoordSys
      _displayCoordSys = Integer.parseInt(e.getActionCommand());

      // Clear the polar shape cache
      _includedAreasArcsecShapeNorthPole.clear();
      // The cached polar polygons were projected from shapes in the old display system.
      _excludedAreasArcsecShapeNorthPole.clear();
      _includedAreasArcsecShapeSouthPole.clear();
      _excludedAreasArcsecShapeSouthPole.clear();

      // Clear the values in the _zoomCtr variable and reset zoom factor to 0 (=1x)
      zoomReset();
    }

    // zoomReset has already recomputed and repainted. This repeats that work for the plot-type and
    // coordinate-system branches.
    _resetAreaDefinition();

    repaint();

    setFrameTitle();
  }

  @Override
  public void componentHidden(ComponentEvent e) {
  }

  @Override
  public void componentMoved(ComponentEvent e) {
  }

  @Override
  public void componentResized(ComponentEvent e) {
    // The pixel scale depends on the component size.
    _resetAreaDefinition();

    repaint();
  }

  @Override
  public void componentShown(ComponentEvent e) {
  }

  /**
   * Convert a longitude/latitude point on a sphere to either a North or South polar plot coordinate point
   *
   * @param  dataPoint Point2D.Double Longitude is measured in the range 0 to 360; latitude is measured in the range -90 to 90.
   */
  protected void convertToPlotType(Point2D.Double dataPoint) {
    convertToPlotType(dataPoint, _plotType);
  }

  /**
   * Convert a longitude/latitude point on a sphere to either a North or South polar plot coordinate point
   *
   * @param  dataPoint Point2D.Double Longitude is measured in the range 0 to 360; latitude is measured in the range -90 to 90.
   *
   * @param plotType String One of PLOT_TYPE_CARTESIAN, PLOT_TYPE_NORTH_POLAR or PLOT_TYPE_SOUTH_POLAR.
   *   For PLOT_TYPE_CARTESIAN the point is left unchanged.
   */
  private static void convertToPlotType(Point2D.Double dataPoint, String plotType) {
    // If cartesian
    if (plotType.equals(PLOT_TYPE_CARTESIAN))
      return;

    RaDecUtil.longLatPolarToXY(dataPoint, plotType.equals(PLOT_TYPE_NORTH_POLAR));
  }

  /**
   * Determines the hemisphere of a polygon.
   * @param poly Polygon
   * @return int 1 if above the equator, -1 if below, 0 if straddles equator
   */
  private int determineHemisphere(Polygon poly) {
    Rectangle2D curShape = poly.getBounds2D();

    // An area that touches the equator, so that minY is 0, returns 0 and goes into both polar
    // caches.
    if (curShape.getMinY() > 0)
      return 1;
    else if (curShape.getMaxY() < 0)
      return -1;

    return 0;
  }

  /**
   * Returns the shape of a survey area in arcsecs for the current plot type.
   *
   * @param idx int Array index of user specified survey area to convert.
   * @param excludedAreasFlag boolean True if convert idx-th excludedAreas, otherwise convert idx-th included area.
   * @return Polygon The converted shape, or null if there is none for the index in a polar plot.
   */
  protected Polygon convertToPlotType(int idx, boolean excludedAreasFlag) {
    // If !cartesian
    if (!_plotType.equals(PLOT_TYPE_CARTESIAN)) {
      Polygon newPolygon = null;
      Point2D.Double curPt = new Point2D.Double();

      // Convert and stash the _includedAreas
      if (_includedAreasArcsecShapeNorthPole.size() < 1) {
        // Each cache is filled once for every area and kept until it is cleared. Changing the plot
        // type does not clear the caches, because both poles are built here.
        for (int ii=0; ii<_includedAreas.length; ii++) {
          // Make deep copy of current _includedArea
          Polygon pga = copy(_includedAreas[ii].getArcsecShape(_displayCoordSys));

          // Areas wholly in the south are skipped. Index i in the cache is therefore the i-th kept
          // area, not the i-th area.
          if (determineHemisphere(pga) != -1) {
            newPolygon = null;

            // Get points for polygon ...
            int numPtsInPolygon = pga.npoints;

            for (int j=0; j<numPtsInPolygon; j++) {
              // Vertices south of the equator are raised to latitude 0, so the area is cut at the
              // equator before projection.
              curPt.x = pga.xpoints[j]/3600.0;
              curPt.y = pga.ypoints[j]/3600.0;

              // Fix y<0 values
              if (curPt.y < 0.0)
                curPt.y = 0.0;

              // Convert to coordinates in the north polar plot
              convertToPlotType(curPt, PLOT_TYPE_NORTH_POLAR);

              if (newPolygon == null)
                newPolygon = new Polygon();

              // The int cast truncates the projected point to whole arcsecs.
              newPolygon.addPoint((int) (curPt.x*3600.0), (int) (curPt.y*3600.0));
            }

            // Now stash ...
            if (newPolygon != null)
              _includedAreasArcsecShapeNorthPole.add(newPolygon);
          }
        }
      }

      if (_includedAreasArcsecShapeSouthPole.size() < 1) {
        for (int ii=0; ii<_includedAreas.length; ii++) {
          // Make deep copy of current _includedArea
          Polygon pga = copy(_includedAreas[ii].getArcsecShape(_displayCoordSys));

          if (determineHemisphere(pga) != 1) {
            newPolygon = null;

            // Get points for polygon ...
            int numPtsInPolygon = pga.npoints;

            for (int j=0; j<numPtsInPolygon; j++) {
              curPt.x = pga.xpoints[j]/3600.0;
              curPt.y = pga.ypoints[j]/3600.0;

              // Fix y>0 values
              if (curPt.y > 0.0)
                curPt.y = 0.0;

              // Convert to coordinates in the south polar plot
              convertToPlotType(curPt, PLOT_TYPE_SOUTH_POLAR);

              if (newPolygon == null)
                newPolygon = new Polygon();

              newPolygon.addPoint((int) (curPt.x*3600.0), (int) (curPt.y*3600.0));
            }

            // Now stash ...
            if (newPolygon != null)
              _includedAreasArcsecShapeSouthPole.add(newPolygon);
          }
        }
      }

      // Convert and stash the _excludedAreas
      if (_excludedAreasArcsecShapeNorthPole.size() < 1) {
        for (int ii=0; ii<_excludedAreas.length; ii++) {
          // Make deep copy of current _excludedAreas
          Polygon pga = copy(_excludedAreas[ii].getArcsecShape(_displayCoordSys));

          if (determineHemisphere(pga) != -1) {
            newPolygon = null;

            // Get points for polygon ...
            int numPtsInPolygon = pga.npoints;

            for (int j=0; j<numPtsInPolygon; j++) {
              curPt.x = pga.xpoints[j]/3600.0;
              curPt.y = pga.ypoints[j]/3600.0;

              // Fix y<0 values
              if (curPt.y < 0.0)
                curPt.y = 0.0;

              // Convert to coordinates in the north polar plot
              convertToPlotType(curPt, PLOT_TYPE_NORTH_POLAR);
              
              if (newPolygon == null)
                newPolygon = new Polygon();

              newPolygon.addPoint((int) (curPt.x*3600.0), (int) (curPt.y*3600.0));
            }

            // Now stash ...
            if (newPolygon != null)
              _excludedAreasArcsecShapeNorthPole.add(newPolygon);
          }
        }
      }

      if (_excludedAreasArcsecShapeSouthPole.size() < 1) {
        for (int ii=0; ii<_excludedAreas.length; ii++) {
          // Make deep copy of current _excludedAreas
          Polygon pga = copy(_excludedAreas[ii].getArcsecShape(_displayCoordSys));

          if (determineHemisphere(pga) != 1) {
            newPolygon = null;

            // Get points for polygon ...
            int numPtsInPolygon = pga.npoints;

            for (int j=0; j<numPtsInPolygon; j++) {
              curPt.x = pga.xpoints[j]/3600.0;
              curPt.y = pga.ypoints[j]/3600.0;

              // Fix y>0 values
              if (curPt.y > 0.0)
                curPt.y = 0.0;

              // Convert to coordinates in the south polar plot
              convertToPlotType(curPt, PLOT_TYPE_SOUTH_POLAR);

              if (newPolygon == null)
                newPolygon = new Polygon();

              newPolygon.addPoint((int) (curPt.x*3600.0), (int) (curPt.y*3600.0));
              }

            // Now stash ...
            if (newPolygon != null)
              _excludedAreasArcsecShapeSouthPole.add(newPolygon);
          }
        }
      }

      if (_plotType.equals(PLOT_TYPE_NORTH_POLAR)) {
        if (excludedAreasFlag) {
          // An index beyond the cache returns null.
          if (idx >= 0 && idx < _excludedAreasArcsecShapeNorthPole.size())
            return (Polygon) _excludedAreasArcsecShapeNorthPole.get(idx);
          else
            return null;
        } else {
          if (idx >= 0 && idx < _includedAreasArcsecShapeNorthPole.size())
            return (Polygon) _includedAreasArcsecShapeNorthPole.get(idx);
          else
            return null;
        }
      } else {
        if (excludedAreasFlag) {
          if (idx >= 0 && idx < _excludedAreasArcsecShapeSouthPole.size())
           return (Polygon) _excludedAreasArcsecShapeSouthPole.get(idx);
          else
            return null;
        } else {
          if (idx >= 0 && idx < _includedAreasArcsecShapeSouthPole.size())
             return (Polygon) _includedAreasArcsecShapeSouthPole.get(idx);
          else
            return null;
        }
      }
    } else {
      if (excludedAreasFlag)
        return _excludedAreas[idx].getArcsecShape(_displayCoordSys);
      else
        return _includedAreas[idx].getArcsecShape(_displayCoordSys);
    }
  }

  /**
   * Convert a Polar plot coordinate point to a longitude/latitude point on a sphere.
   * Inverse of convertToPlotType().
   *
   * @param dataPoint Point2D.Double The point in polar plot coordinates, converted in place.
   */
  protected void convertFromPlotType(Point2D.Double dataPoint) {
    // If cartesian
    if (_plotType.equals(PLOT_TYPE_CARTESIAN))
      return;

    // Convert from polar plot x/y to longitude/latitude
    RaDecUtil.xyToLongLatPolar(dataPoint, _plotType.equals(PLOT_TYPE_NORTH_POLAR));
  }

  /**
   * Make deep copy of a Polygon instance ...
   */
  protected static Polygon copy(Polygon g) {
    // The Polygon constructor copies the arrays, so the copy shares no storage with g.
    return new Polygon(g.xpoints, g.ypoints, g.npoints);
  }

  /**
   * Transform an AnglePoint2D object to an oriented bounding box and return the corresponding Polygon object
   * @param r Rectangle2D.Double
   * @param ap AnglePoint2D
   * @return Polygon in screen coordinates
   */
  protected Polygon getTransformedArcsecsPolygon(Rectangle2D.Double r, AnglePoint2D ap) {
    Point2D.Double pArcsecs = new Point2D.Double();
    Point2D.Double pInDevCoord = new Point2D.Double();

    // First calculate the unrotated (axis lines up along RA = x axis) box ...
    Rectangle2D.Double obbRect = r;

    // Calculate the corners of the box in degrees, with the width corrected for the latitude of the top and bottom sides.
    Point2D.Double[] ptgLatLonExtrema = new Point2D.Double[4];
    // r is centered at (x, y). The geodesic width becomes a longitude span at the top and bottom
    // latitudes, so the box widens towards the poles.
    double wAtphiPrimePlusSize2 = RaDecUtil.geodesicDistanceToDeltaRa(obbRect.width, obbRect.y+obbRect.height/2.0);

    double wAtphiPrimeMinusSize2 = RaDecUtil.geodesicDistanceToDeltaRa(obbRect.width, obbRect.y-obbRect.height/2.0);

    // Bottom Left
    ptgLatLonExtrema[0] =
        new Point2D.Double(obbRect.x-wAtphiPrimeMinusSize2/2.0,
                           obbRect.y-obbRect.height/2.0);

    // Bottom Right
    ptgLatLonExtrema[1] =
        new Point2D.Double(obbRect.x+wAtphiPrimeMinusSize2/2.0,
                           obbRect.y-obbRect.height/2.0);

    // Top Right
    ptgLatLonExtrema[2] =
        new Point2D.Double(obbRect.x+wAtphiPrimePlusSize2/2.0,
                           obbRect.y+obbRect.height/2.0);

    // Top Left
    ptgLatLonExtrema[3] =
        new Point2D.Double(obbRect.x-wAtphiPrimePlusSize2/2.0,
                           obbRect.y+obbRect.height/2.0);

    // Rotate the 4 corners
    for (int i=0; i<ptgLatLonExtrema.length; i++) {
      // Each corner is rotated about (ap.x, ap.y) by ap.a. In the Cartesian plot, corners beyond
      // the split are moved 360° to the left.
      RaDecUtil.rotate(ptgLatLonExtrema[i], ap.x, ap.y, true, ap.a);

      // Account for azimuthal split
      // If adjust_for_azimuthal_split
      if (_plotType.equals(PLOT_TYPE_CARTESIAN) && ptgLatLonExtrema[i].x > _azimuthalSplit)
        ptgLatLonExtrema[i].x = ptgLatLonExtrema[i].x - 360;
    }

    // Screen coordinates of the corners
    int[] xPt = new int[ptgLatLonExtrema.length];
    int[] yPt = new int[ptgLatLonExtrema.length];

    // Convert the corners from degrees to arcsecs, then to screen coordinates using the arcsec transform.
    for (int i=0; i<4; i++) {
      // Convert to north or south polar coordinates
      convertToPlotType(ptgLatLonExtrema[i]);

      // The polygon returned is in device pixels, not arcsecs.
      pArcsecs.x =  ptgLatLonExtrema[i].x*3600.0;
      pArcsecs.y =  ptgLatLonExtrema[i].y*3600.0;

      // Determine the point in Device coords
      _arcsecTransform.transform(pArcsecs,pInDevCoord);

      xPt[i] = (int) pInDevCoord.x;
      yPt[i] = (int) pInDevCoord.y;
    }

    return new Polygon(xPt, yPt, 4);
  }

  private Polygon translatePolygonToOneSideOfAzimuthalSplit(Polygon poly) {
    Polygon newPgon = null;
    // If any vertex passes the split, the whole polygon is moved, so it is not torn across the
    // plot.
    Rectangle2D curShape = poly.getBounds2D();
    boolean translatePolygon = false;

    // If adjust_for_azimuthal_split
    if (curShape.getMaxX() > _azimuthalSplit*3600.0) {
      translatePolygon = true;
    }

    if (translatePolygon) {
      // Copy the points so the original polygon is not changed
      newPgon = new Polygon();
      for (int i=0; i<poly.npoints; i++) {
        newPgon.addPoint(poly.xpoints[i], poly.ypoints[i]);
      }

      // Now, translate all points by -360 degrees
      newPgon.translate(-1296000, 0);
    } else {
      // Use old version
      newPgon = poly;
    }

    return newPgon;
  }

  public static void main(String[] args) {
    // "-h" prints usage. Otherwise the area definition is read from standard input, and "-i"
    // selects interactive mode.
    if (args.length == 1 && args[0].equals("-h")) {
      System.out.println("Usage SurveyAreaDisplay -i | (< inputFile)");
      System.out.println("  -i           Interactive mode");
      System.out.println("  inputFile    ASCII file. Each line has one of the following formats:\n");
      System.out.println("Area Definition formats:\nTo add a rectangular or circular area use:\n    x0 y0 x1 y1  <coordinate system>\n    x0 y0 radius <coordinate system>\nTo subtract a rectangular or circular area use:\n    \\ x0 y0 x1 y1  <coordinate system>\n    \\ x0 y0 radius <coordinate system>\nwhere <coordinate system> is one of: FK5 | FK4 | GAL");
    } else {
      List l = Arrays.asList(args);
      boolean interactiveFlag = false;
      if (l.contains("-i"))
        interactiveFlag = true;
      SurveyAreaDisplay display = new SurveyAreaDisplay();
      display.setAreaDefinition(new AreaDefinition(new InputStreamReader(System.in), System.out, interactiveFlag));
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      display.setParent(frame);
      frame.getContentPane().add(display);
      frame.pack();
      frame.setVisible(true);
    }
  }
}
