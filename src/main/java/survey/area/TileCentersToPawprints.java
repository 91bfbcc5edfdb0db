package survey.area;

import java.awt.geom.Point2D;
import java.util.Vector;

import jsky.util.gui.ProgressException;

import survey.catalog.DetectorSearch;
import survey.catalog.GuideSearchState;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

/**
 * Adds the pawprint pointings of a primitive pattern placed at each of a list
 * of predefined tile center positions, searching guide stars for them.
 * */
public class TileCentersToPawprints extends SurveyPointingList {
  // Overrides superclass method.
  public boolean addPointings(Object tiles,
      PrimitivePattern pattern,
      DetectorSearch search)
      throws Exception {
    // Tiles must be a Vector of SurveyPointing tile centers; other element types fail in the cast
    // below.
    if (! (tiles instanceof Vector)) {
      throw new IllegalArgumentException("Argument areaOrPredefinedTiles must be"
          +
          " of type " +
          Vector.class);
    }
    Vector tilesVector = (Vector) tiles;
    _continueAdding = true;

    Point2D.Double rotationCenter = new Point2D.Double();
    int pawprintsInPattern = pattern.getNumPointings();
    // One search state per pawprint, reset for each tile.
    GuideSearchState[] searchStates = new GuideSearchState[pawprintsInPattern];
    for (int i = 0; i < searchStates.length; i++)
      searchStates[i] = new GuideSearchState();
    boolean searched = false;
    for (int patternNumber = 0; patternNumber < tilesVector.size();
        patternNumber++) {
      SurveyPointing center = (SurveyPointing) tilesVector.get(patternNumber);
      if (_continueAdding) {
        boolean errorOccured = false;
        SurveyPointing[] aPatternPointings =
            pattern.getPointingsAt(center.x,
            center.y);
        _patternPointings.clear();
        GuideSearchState.resetAll(searchStates);
        // Cycles through the pawprints modulo their count until each is done, adding is stopped,
        // or the pointing limit is passed.
        for (int patternPointingsNumber = 0;
            ! GuideSearchState.allFound(searchStates) &&
            _continueAdding &&
            _pointings.size() <= _pointingCount; patternPointingsNumber =
            (patternPointingsNumber + 1) % pawprintsInPattern) {
          // Drop an earlier tile prefix so a revisit does not stack prefixes: "A" becomes "0_5:A"
          // for tile 5 of area 0 ("area_tile:pawprint", as the tiling labels them) and stays
          // "0_5:A" on the next pass. The pawprint takes the area of its centre.
          if (aPatternPointings[patternPointingsNumber].info.indexOf(':') != -1) {
            aPatternPointings[patternPointingsNumber].info =
                aPatternPointings[patternPointingsNumber].info.substring(aPatternPointings[patternPointingsNumber].
                info.indexOf(':') +
                1);
          }
          aPatternPointings[patternPointingsNumber].info = center.getSurveyAreaNumber() + "_" +
              patternNumber + ":" + aPatternPointings[patternPointingsNumber].info;
          aPatternPointings[patternPointingsNumber].setSurveyAreaNumber(center.getSurveyAreaNumber());
          // The pawprint is placed before its query, so it is searched at its own place.
          rotationCenter.x = center.x;
          rotationCenter.y = center.y;
          // Source and target are the same object, so the pawprint is rotated in place about the
          // tile center by the tile's angle.
          rotateConvertToFK5(aPatternPointings[
              patternPointingsNumber],
              aPatternPointings[
              patternPointingsNumber],
              rotationCenter,
              RaDecUtil.FK5,
              false,
              center.a);
          // Retry the query up to three times if it throws
          for (int queryCount = 0; queryCount < 3;
              queryCount++) {
            // Reset on each attempt so a success after a failure ends the retries. After three
            // failures the pawprint is still added.
            errorOccured = false;
            if (queryCount > 0)
              System.out.println("Repeating same " +
                  "query due to Exception (query count = " +
                  queryCount + ").");
            try {
              // With allocation skipped, no query runs and the pawprint counts as searched.
              if (_skipGuideStarAllocation) {
                searched = true;
              }
              else
                search.query(aPatternPointings[patternPointingsNumber]);
            }
            catch (ProgressException pe) {
              System.out.println(pe);
              searched = false;
              errorOccured = true;
            }
            catch (Exception e) {
              System.out.println("Could not find guide " +
                  "star at " +
                  aPatternPointings[
                      patternPointingsNumber] +
                  ": " + e);
              e.printStackTrace();
              searched = false;
              errorOccured = true;
            }
            // No new exceptions thrown
            if (! errorOccured)
              break;
          }
          // The pawprint is done once its query (or skip) is over.
          searchStates[patternPointingsNumber].found = true;
          _patternPointings.add(aPatternPointings[patternPointingsNumber]);
          // Store the tile center in the first pawprint
          if (patternPointingsNumber == 0) {
            // Only the first pawprint of a pattern carries the tile center, with its angle.
            aPatternPointings[patternPointingsNumber].tileCenter = center;
          }
          setChanged();
          notifyObservers(_vectorArray);
        }
        // The partial pattern of a stopped tile is dropped and never added to _pointings.
        if (! _continueAdding)
          break;
        for (int i = 0; i < _patternPointings.size(); i++) {
          if (((SurveyPointing) _patternPointings.get(i)).info.indexOf(':') ==
              -1) {
            ((SurveyPointing) _patternPointings.get(i)).info = center.getSurveyAreaNumber() +
                "_" + patternNumber + ":" +
                ((SurveyPointing) _patternPointings.get(i)).info;
          }
        }
        sortPointings(_patternPointings);
        _pointings.addAll(_patternPointings);
      }
    }
    _patternPointings.clear();
    setChanged();
    notifyObservers(_vectorArray);
    // False when adding was stopped before all tiles were done.
    return _continueAdding;
  }
}
