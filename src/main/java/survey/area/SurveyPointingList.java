package survey.area;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import survey.catalog.DetectorSearch;
import survey.catalog.GuideShiftSearch;
import survey.catalog.SideTrack;
import survey.util.AnglePoint2D;
import survey.util.AreaDefinition;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

/**
 * Covers the included areas of an AreaDefinition with tiles of a primitive pattern, leaving out
 * tiles that lie in an excluded area, and finds guide stars for every pawprint. A tile whose
 * pawprints lack stars is backtracked westwards, at most by half the step to the next tile (so
 * that every tile moves its row on), and then side-tracked when SideTrack is switched on.
 * Observers are handed _vectorArray after every pawprint: the pawprints so far, the pattern being
 * searched and the backtrack centres.
 */
public class SurveyPointingList extends Observable {
  /** Extra shift (arcsec) beyond a guide star found by a GuideShiftSearch, so it lies inside. */
  public static final double BACKTRACK_MARGIN_ARCSEC = 1.0;

  /** Cleared by stopAdding(); addPointings then drops the unfinished tile and returns false. */
  protected volatile boolean _continueAdding = true;

  /** The pawprints of all finished tiles, in tile and pawprint order (FK5). */
  protected Vector _pointings = new Vector();

  /** The pawprints of the tile being searched. */
  protected Vector _patternPointings = new Vector();

  /** The tile centres (FK5) tried while backtracking. */
  protected Vector _backtrackCenters = new Vector();

  /** Upper limit on the number of pawprints. */
  protected int _pointingCount = Integer.MAX_VALUE;

  protected boolean _skipGuideStarAllocation = false;

  /** Handed to observers: pawprints, pattern pawprints and backtrack centres, in this order. */
  protected Vector[] _vectorArray = {_pointings, _patternPointings, _backtrackCenters};

  private Observer _guideShiftSearchObserver = null;

  // The layout frame of the area being tiled: its system, centre, angle and whether tile
  // positions are offsets from the centre (areas given by centre and size).
  private int _coordSys;
  private Point2D.Double _center;
  private double _angle;
  private boolean _cartesian;

  public SurveyPointingList() {
  }

  /**
   * Covers every included area of an AreaDefinition with tiles of the pattern and searches guide
   * stars for their pawprints with the given search (not used when allocation is skipped).
   *
   * @return false if adding was stopped before all areas were done.
   */
  public boolean addPointings(Object areaOrPredefinedTiles,
                              PrimitivePattern pattern,
                              DetectorSearch search)
          throws Exception {
    if (! (areaOrPredefinedTiles instanceof AreaDefinition))
      throw new IllegalArgumentException("Argument areaOrPredefinedTiles must be of type " +
                                         AreaDefinition.class);
    AreaDefinition areaDefinition = (AreaDefinition) areaOrPredefinedTiles;
    _continueAdding = true;

    SurveyArea[] included = areaDefinition.getIncludedAreas();
    SurveyArea[] excluded = areaDefinition.getExcludedAreas();
    for (int i = 0; i < included.length && _continueAdding; i++)
      addArea(included[i], i, excluded, pattern, search);

    _patternPointings.clear();
    setChanged();
    notifyObservers(_vectorArray);
    return _continueAdding;
  }

  /**
   * Lays tiles over one area in its own system and orientation, in rows from south to north,
   * each row from west to east; a backtracked tile moves the rest of its row.
   */
  private void addArea(SurveyArea area, int index, SurveyArea[] excluded,
                       PrimitivePattern pattern, DetectorSearch search)
          throws Exception {
    // Areas read from text lines have no number: they are counted among the included ones.
    int areaNumber = area.getSurveyAreaNumber() >= 0 ? area.getSurveyAreaNumber() : index;
    _coordSys = area.getCoordSys();
    _center = area.getCenter();
    _angle = area.getAngle();
    _cartesian = ! area.isCoordRange();
    // Unrotated bounds and shape, in the area's system (offsets from the centre if cartesian).
    Rectangle2D bounds = area.getBounds2D(_coordSys, false);
    Polygon shape = area.getArcsecShape(_coordSys, false);

    // Rows and tiles in a row are centred on the area's bounds; the next tile follows the one
    // placed, until the row's east end is covered.
    int tileNumber = 0;
    double stepY = pattern.getNextPrimitiveY() / 3600.;
    int rows = Math.max(1, (int) Math.ceil(bounds.getHeight() / stepY));
    for (int row = 0; row < rows; row++) {
      double dec = bounds.getCenterY() + (row - (rows - 1) / 2.) * stepY;
      double stepRa = pattern.getNextPrimitiveMinDeltaRa(dec) / 3600.;
      int tiles = Math.max(1, (int) Math.ceil(bounds.getWidth() / stepRa));
      double ra = bounds.getCenterX() - (tiles - 1) / 2. * stepRa;
      while (true) {
        if (! _continueAdding || _pointings.size() >= _pointingCount)
          return;
        Rectangle2D.Double tile = pattern.getBounds2DAt(ra, dec);
        if (shape.intersects(tile.x * 3600., tile.y * 3600.,
                             tile.width * 3600., tile.height * 3600.) &&
            ! isExcluded(tile, excluded)) {
          double[] placed = addTile(ra, dec, stepRa / 2., areaNumber, tileNumber, pattern, search);
          tileNumber += (int) placed[1];
          ra = placed[0];
        }
        if (ra + stepRa / 2. >= bounds.getMaxX())
          break;
        ra += stepRa;
      }
    }
  }

  /**
   * Whether the tile rectangle (layout frame, degrees) lies wholly inside an excluded area.
   */
  private boolean isExcluded(Rectangle2D.Double tile, SurveyArea[] excluded) {
    double[][] corners = {{tile.getMinX(), tile.getMinY()}, {tile.getMaxX(), tile.getMinY()},
                          {tile.getMaxX(), tile.getMaxY()}, {tile.getMinX(), tile.getMaxY()}};
    for (int i = 0; i < excluded.length; i++) {
      boolean inside = true;
      for (int c = 0; c < corners.length && inside; c++) {
        SurveyPointing corner = new SurveyPointing(corners[c][0], corners[c][1]);
        rotateConvertToFK5(corner, corner, _center, _coordSys, _cartesian, _angle);
        Point2D.Double p = new Point2D.Double(corner.x, corner.y);
        RaDecUtil.convert(p, RaDecUtil.FK5, excluded[i].getCoordSys());
        // The area's shape may lie on either side of RA 0.
        inside = excluded[i].contains(p, excluded[i].getCoordSys()) ||
                 excluded[i].contains(new Point2D.Double(p.x - 360., p.y),
                                      excluded[i].getCoordSys()) ||
                 excluded[i].contains(new Point2D.Double(p.x + 360., p.y),
                                      excluded[i].getCoordSys());
      }
      if (inside)
        return true;
    }
    return false;
  }

  /**
   * Places the tile at (ra, dec) of the layout frame, backtracking or side-tracking it where its
   * pawprints lack guide stars, and adds its pawprints to _pointings.
   *
   * @return the layout RA at which the tile was placed, and the number of tiles added (0 when
   * adding was stopped, 2 for a side-tracked pair).
   */
  private double[] addTile(double ra, double dec, double maxBacktrackRa, int areaNumber,
                           int tileNumber, PrimitivePattern pattern, DetectorSearch search)
          throws Exception {
    SurveyPointing center = new SurveyPointing(ra, dec);
    SurveyPointing[] tile = placeTile(center, pattern);
    int failed = searchTile(tile, search, false);

    double offset = 0.;
    SurveyPointing[] tried = tile;
    while (failed >= 0 && _continueAdding) {
      double step = backtrackStep(tried[failed], search, maxBacktrackRa - offset, dec);
      if (! (step > 0.) || offset + step > maxBacktrackRa)
        break;
      offset += step;
      tried = placeTile(new SurveyPointing(ra - offset, dec), pattern);
      _backtrackCenters.add(tried[0].tileCenter);
      failed = searchTile(tried, search, true);
      if (failed < 0) {
        tile = tried;
        ra -= offset;
      }
    }

    if (failed >= 0 && _continueAdding && SideTrack.isSwitchedOn()) {
      int n = pattern.getNumPointings();
      SurveyPointing[] pair = new SurveyPointing[2 * n];
      SideTrack sideTrack = new SideTrack(this, pattern, search, _patternPointings);
      if (sideTrack.findPatternPair(tile[0].tileCenter.x, tile[0].tileCenter.y, pair)) {
        for (int t = 0; t < 2; t++) {
          SurveyPointing[] half = new SurveyPointing[n];
          System.arraycopy(pair, t * n, half, 0, n);
          for (int i = 0; i < n; i++)
            half[i].info = "" + i;
          SurveyPointing pairCenter = new SurveyPointing();
          pairCenter.y = half[0].y - pattern.getOffsetsY()[0] / 3600.;
          pairCenter.x = half[0].x - pattern.getMinDeltaRAs(pairCenter.y)[0] / 3600.;
          half[0].tileCenter = pairCenter;
          // SideTrack searched copies of the pawprints: search them again to keep the stars.
          searchTile(half, search, false);
          if (! _continueAdding)
            return new double[] {ra, 0};
          addToPointings(half, areaNumber, tileNumber + t);
        }
        double moved = RaDecUtil.geodesicDistanceToDeltaRa(RaDecUtil.deltaRaToGeodesicDistance(
                sideTrack.getDeltaRaBacktrack(), tile[0].tileCenter.y), dec);
        return new double[] {ra - moved, 2};
      }
    }

    if (! _continueAdding)
      return new double[] {ra, 0};
    // A tile still lacking stars is kept where it was first placed.
    addToPointings(tile, areaNumber, tileNumber);
    return new double[] {ra, 1};
  }

  /**
   * The pawprints (FK5, with their angle) of the pattern at a centre of the layout frame: the
   * centre is turned into FK5, and the pattern placed there is turned about it by the centre's
   * angle. The first pawprint carries the centre.
   */
  private SurveyPointing[] placeTile(SurveyPointing center, PrimitivePattern pattern) {
    rotateConvertToFK5(center, center, _center, _coordSys, _cartesian, _angle);
    SurveyPointing[] tile = pattern.getPointingsAt(center.x, center.y);
    for (int i = 0; i < tile.length; i++)
      rotateConvertToFK5(tile[i], tile[i], new Point2D.Double(center.x, center.y),
                         RaDecUtil.FK5, false, center.a);
    tile[0].tileCenter = center;
    return tile;
  }

  /**
   * Searches guide stars for the pawprints of a tile, showing each as the pattern being searched.
   *
   * @param stopAtFirstFailure stop at the first pawprint without stars.
   * @return the index of the first pawprint without stars, or -1 if all have them (or allocation
   * is skipped).
   */
  private int searchTile(SurveyPointing[] tile, DetectorSearch search,
                         boolean stopAtFirstFailure) {
    int failed = -1;
    _patternPointings.clear();
    for (int i = 0; i < tile.length && _continueAdding; i++) {
      boolean found = _skipGuideStarAllocation || query(search, tile[i]);
      _patternPointings.add(tile[i]);
      setChanged();
      notifyObservers(_vectorArray);
      if (! found && failed < 0) {
        failed = i;
        if (stopAtFirstFailure)
          break;
      }
    }
    return failed;
  }

  /**
   * Queries the search at the pawprint, repeating a query that throws up to three times.
   */
  private boolean query(DetectorSearch search, SurveyPointing pawprint) {
    for (int queryCount = 0; queryCount < 3; queryCount++) {
      if (queryCount > 0)
        System.out.println("Repeating same query due to Exception (query count = " +
                           queryCount + ").");
      try {
        return search.query(pawprint);
      }
      catch (Exception e) {
        System.out.println("Could not find guide star at " + pawprint + ": " + e);
      }
    }
    return false;
  }

  /**
   * How far west (layout RA, degrees) to move the tile so that the pawprint may get a guide star:
   * the search's backtrack step, or where its GuideShiftSearch finds a star within maxRa.
   *
   * @return the step, or infinity if no star is found within maxRa.
   */
  private double backtrackStep(SurveyPointing pawprint, DetectorSearch search, double maxRa,
                               double dec)
          throws Exception {
    double distance;
    GuideShiftSearch guideShiftSearch = search.getGuideShiftSearch();
    if (guideShiftSearch == null) {
      distance = search.getBacktrackStep() / 3600.;
    }
    else {
      if (_guideShiftSearchObserver != null)
        guideShiftSearch.addObserver(_guideShiftSearchObserver);
      // The search works in FK5 RA at the pawprint.
      double maxShift = RaDecUtil.geodesicDistanceToDeltaRa(
              RaDecUtil.deltaRaToGeodesicDistance(maxRa, dec), pawprint.y);
      guideShiftSearch.init(pawprint, maxShift);
      double shift = Double.POSITIVE_INFINITY;
      while (shift == Double.POSITIVE_INFINITY && _continueAdding &&
             pawprint.x - guideShiftSearch.getX() <
             maxShift + guideShiftSearch.getSearchDeltaRa())
        shift = guideShiftSearch.nextSearch();
      if (shift == Double.POSITIVE_INFINITY)
        return shift;
      // A star not west of the footprint was refused by the search: step past the footprint.
      if (shift <= 0.)
        shift = guideShiftSearch.getSearchDeltaRa();
      distance = RaDecUtil.deltaRaToGeodesicDistance(shift, pawprint.y) +
                 BACKTRACK_MARGIN_ARCSEC / 3600.;
    }
    return RaDecUtil.geodesicDistanceToDeltaRa(distance, dec);
  }

  /**
   * Numbers and labels the pawprints of a finished tile ("area_tile:pawprint") and adds them, in
   * pawprint order, to _pointings.
   */
  private void addToPointings(SurveyPointing[] tile, int areaNumber, int tileNumber) {
    _patternPointings.clear();
    for (int i = 0; i < tile.length; i++) {
      tile[i].setSurveyAreaNumber(areaNumber);
      tile[i].info = areaNumber + "_" + tileNumber + ":" + tile[i].info;
      _patternPointings.add(tile[i]);
    }
    tile[0].tileCenter.info = areaNumber + "_" + tileNumber;
    sortPointings(_patternPointings);
    _pointings.addAll(_patternPointings);
    _patternPointings.clear();
    setChanged();
    notifyObservers(_vectorArray);
  }

  /**
   * Turns a point of an area's layout frame into FK5: rotated about the centre by the angle
   * (cartesian: the point is an offset from the centre), then converted from coordSys. The
   * target gets the position and the angle, which includes the turn of north between the systems.
   * Source and target may be the same object.
   */
  protected void rotateConvertToFK5(SurveyPointing source, SurveyPointing target,
                                    Point2D.Double center, int coordSys, boolean cartesian,
                                    double angle) {
    AnglePoint2D p = new AnglePoint2D(source.x, source.y, source.a);
    RaDecUtil.rotateAngle(p, center.x, center.y, cartesian, angle);
    RaDecUtil.convertAngle(p, coordSys, RaDecUtil.FK5);
    target.x = p.x;
    target.y = p.y;
    target.a = p.a;
  }

  /**
   * Puts pawprints in pawprint order: the number after the last ':' of their label.
   */
  protected void sortPointings(Vector pointings) {
    Collections.sort(pointings, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Integer.compare(pawprintNumber((SurveyPointing) o1),
                               pawprintNumber((SurveyPointing) o2));
      }
    });
  }

  private static int pawprintNumber(SurveyPointing p) {
    try {
      return Integer.parseInt(p.info.substring(p.info.lastIndexOf(':') + 1).trim());
    }
    catch (Exception e) {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Tells the observers, as after each pawprint (SideTrack calls this after its queries).
   */
  public void activateNotification() {
    setChanged();
    notifyObservers(_vectorArray);
  }

  /**
   * Stops adding: addPointings drops the tile being searched and returns false.
   */
  public void stopAdding() {
    _continueAdding = false;
  }

  public void setSkipGuideStarAllocation(boolean skip) {
    _skipGuideStarAllocation = skip;
  }

  /**
   * Each GuideShiftSearch used for backtracking gets this observer (the backtrack plot).
   */
  public void setGuideShiftSearchObserver(Observer observer) {
    _guideShiftSearchObserver = observer;
  }

  /**
   * The pawprints of all finished tiles (FK5).
   */
  public Vector getPointings() {
    return _pointings;
  }

  public Vector getBacktrackCenters() {
    return _backtrackCenters;
  }
}
