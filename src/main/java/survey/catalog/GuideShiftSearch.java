package survey.catalog;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Observable;

import jsky.catalog.Catalog;
import jsky.coords.CoordinateRadius;
import jsky.coords.WorldCoords;
import jsky.util.gui.ProgressException;

import survey.geom.DetectorFootprint;
import survey.util.Position;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

/** generates a list of sorted catalog entries.
 *  A rectangular area is searched that is greater than the detector footprint
 *  in right ascension direction.
 */
public class GuideShiftSearch extends Observable {
    /* catalog to retrieve stars from */
    private Catalog _catalog = null;
    /* search area in RA */
    private double _w;
    /* search area in Dec */
    private double _h;
    /* search adds some width to the detector width */
    private double _maxOffsetX;

    /* detector footprint around which stars are searched */
    private DetectorFootprint _autoGuiderFootprint= null;
    
    /* a class that performs proper motion correction and
       sorts out invalid guide stars */
    private GuideStarValidation _guideStarValidation = null;
    /* starting point for RA */
    private double _x;
    /* starting point for DEC */
    private double _y;
    /* tells how much is stepped across array in RA */
    private double _searchOffset;
    /* search box dimensions */
    private double _searchRadius;
    /* return value of radiusSearch (catalog entries) */
    private ComparableEntry[] _entries;
    /* detector center coordinate */
    private SurveyPointing _autoGuiderCenter = null;
            
    /* graphics for a rectangular search area */
    private Point2D.Double polygons[][] = {
        { new Point2D.Double(),
          new Point2D.Double(),
          new Point2D.Double(),
          new Point2D.Double() },
        { new Point2D.Double(),
          new Point2D.Double(),
          new Point2D.Double(),
          new Point2D.Double() },
    };

    private boolean _diamond;

    /**
     * isDiamond is evaluated once here. init and findNearestGuideStar use this stored result,
     * while the static xOffset evaluates it again from the footprint it is given.
     */
    public GuideShiftSearch(Catalog catalog,
                            DetectorFootprint footprint,
                            GuideStarValidation guideStarValidation){
        _catalog = catalog;
        _autoGuiderFootprint = footprint;
        _guideStarValidation = guideStarValidation;
        _diamond = isDiamond(footprint);
    }

    /** returns the current RA query position.
     *  Note: initially, it is shifted by the search offset away from center,
     *        i.e. before the first call to the method nextSearch.
     */
    public double getX(){
        return _x;
    }

    /** returns the RA step between successive searches. */
    public double getSearchDeltaRa(){
        return _searchOffset;
    }

    /** the query used to retrieve data for the current plane.
     */
    public SurveyPointing getQueryCenter(){
        return new SurveyPointing(_x, _y);
    }


    /** initializes starting point for search queries.
     */
    public void init(SurveyPointing pointing,
                     double maxOffsetX){
        // init must run before nextSearch or findNearestGuideStar. It sets the radius, step and
        // start position, and _autoGuiderCenter, which is dereferenced when the search area is
        // drawn.
        double autoGuiderWidth = _autoGuiderFootprint.getWidth();
        double autoGuiderHeight = _autoGuiderFootprint.getHeight();
        _autoGuiderCenter = pointing;

        if(_diamond){
            // detector is a diamond: step by the rectangle diagonal,
            // starting half a step away from the center
            _searchRadius = Math.max(autoGuiderWidth, autoGuiderHeight);
            // Here the diagonal, not the width, is the RA step. For a 0.3 by 0.4 footprint the
            // step is 0.5 before conversion at the pointing Dec, and the radius is 0.4.
            _searchOffset = RaDecUtil.geodesicDistanceToDeltaRa(
                                  Math.sqrt(autoGuiderWidth * autoGuiderWidth
                                          + autoGuiderHeight * autoGuiderHeight),
                                  pointing.y
                            ); // detector rectangle diagonal      
            // This starts half a step off center. With a step of 0.5 at RA 10, queries go to 9.75,
            // then 9.25, 8.75 and so on.
            _x = pointing.x - _searchOffset/2.0;
        } else {
            // For a 0.3 by 0.4 footprint the radius is 0.5 and the step is the 0.3 width converted
            // at the pointing Dec. The first query sits one full step below the center RA.
            _searchRadius = Math.sqrt(autoGuiderWidth * autoGuiderWidth
                                    + autoGuiderHeight * autoGuiderHeight); // detector rectangle diagonal
            _searchOffset = RaDecUtil.geodesicDistanceToDeltaRa(
                                  autoGuiderWidth,
                                  pointing.y
                            );
            _x = pointing.x - _searchOffset;
        }
        _y = pointing.y;

        // _maxOffsetX only widens the drawn search rectangle. It never limits how far nextSearch
        // steps.
        _maxOffsetX = maxOffsetX;

        // The footprint is the same for all entries, so it is set once
        // around the pointing center.
        DetectorProximityEntry.setFootprint(_autoGuiderFootprint, pointing.x, pointing.y);
    }


    /** performs the next query for stars.
     *  radius-search is performed at the next x "left" of the initial detector center.
     *  @return the x offset of the nearest valid guide star, or
     *          Double.POSITIVE_INFINITY if none was found or the query failed.
     */
    public double nextSearch() throws ProgressException, Exception {
        double xOffset = Double.POSITIVE_INFINITY;
        // Every call moves the query one step toward lower RA, whether the query returns or
        // throws, so the same position is never queried twice in a row.
        try {
            xOffset = findNearestGuideStar(_x, _y);
            _x -= _searchOffset;
            // shift with every search, or else it'll return the same
            // guide star every time!
        } catch(Exception e){
            // A failed search still advances _x. It reports no star as +infinity instead of
            // rethrowing.
            _x -= _searchOffset;
            return Double.POSITIVE_INFINITY;
        }
    
        return xOffset;
    }

    /** finds nearest guide star to position (x, y),
     *  given definitions obtained from init();
     *  @param x RA of the search center
     *  @param y Dec of the search center
     */
    public double findNearestGuideStar(double x, double y) throws ProgressException,
                                                  Exception {
        
        double xOffset = Double.POSITIVE_INFINITY;
        
        boolean findGSC2 = false;
        boolean findUCAC3 = false;
        boolean findMASS = false;
        boolean findUSNO = false;
        // There are up to three attempts, and a query that returns leaves the loop at once.
        // If all three throw, the last exception is thrown.
        int numberOfRetries = 3;
        Exception failure = null;

        // The catalog kind comes from its name, and the first match in the order GSC2, UCAC3,
        // 2MASS, USNO wins. A UCAC name without a 3 matches none, and then this method sets no
        // valid flags.
        if (_catalog.getName().toUpperCase().indexOf("GSC") != -1 
                && _catalog.getName().indexOf("2") != -1) {
            findGSC2 = true;
        } else if (_catalog.getName().toUpperCase().indexOf("UCAC") != -1 
                && _catalog.getName().indexOf("3") != -1) {
            findUCAC3 = true;
        } else if (_catalog.getName().toUpperCase().indexOf("MASS") != -1 
                && _catalog.getName().indexOf("2") != -1) {
            findMASS = true;
        } else if (_catalog.getName().toUpperCase().indexOf("USNO") != -1) {
            findUSNO = true;
        } 
        for (int index=0; index < numberOfRetries; index++) {
            boolean retry = false;
            
            if (index > 0) {
                System.out.println("Repeating same query due to Exception while in GuideShiftSearch (query count = " + index + ").");
            }
            
            try {
                // _searchRadius is in degrees; times 60 it is arc minutes, so 0.5 becomes 30.
                _entries =
                    RadiusSearch.query(_catalog,
                                       new CoordinateRadius(
                                            new WorldCoords(x, y),
                                            _searchRadius*60.0 ), // search radius in arc minutes
                                         DetectorProximityEntry.class
                                       );
            } catch(Exception e){
                System.out.println("In survey.catalog.GuideShiftSearch.findNearestGuideStar(): Could not find guide star at " + x + ", " + y + ": " + e );
                e.printStackTrace();
                retry=true;
                failure = e;
            }
            if (!retry) {
                failure = null;
                break; // out of for loop
            }
        }
        if (failure != null) {
            throw failure;
        }
        
        // first, sort by how close they are to the footprint center
        Arrays.sort(_entries);

        // The sort order matters because the final loop returns the first valid entry with a
        // finite offset.
        if(findGSC2){
            // find a valid guide star
            for(int index=0; index < _entries.length; index++) {
                // Checks run in this order and stop at the first failure, which marks the entry
                // invalid. Every entry gets its flag set explicitly, so flags from an earlier
                // search are overwritten.
                if (_guideStarValidation.doPmCorrection(_entries[index])) {
                    if (_guideStarValidation.sufficientSeparation(_entries, index, _catalog.getName())) {
                        if (_guideStarValidation.validMagnitude(_entries[index])) {
                            if (_guideStarValidation.suitableGSC2Classification(_entries[index]) ){
                                if (_guideStarValidation.suitableGSC2Ellipticity(_entries[index])) {
                                    _entries[index].valid = true;
                                } else {
                                    _entries[index].valid = false;
                              }
                            } else {
                                _entries[index].valid = false;
                            }
                        } else {
                            _entries[index].valid = false;
                        }
                    } else {
                        _entries[index].valid = false;
                    }
                } else {
                    _entries[index].valid = false;
                }
            }
        } else if(findUCAC3) {
                // find a valid guide star
                for(int index=0; index < _entries.length; index++) {
                    // This is the same chain as GSC2, with the UCAC3 flag checks in place of
                    // classification and ellipticity.
                    if (_guideStarValidation.doPmCorrection(_entries[index])) {
                        if (_guideStarValidation.sufficientSeparation(_entries, index, _catalog.getName())) {
                            if (_guideStarValidation.validMagnitude(_entries[index])) {
                                if (_guideStarValidation.suitableUCAC3dsf(_entries[index])) {
                                    if (_guideStarValidation.suitableUCAC3type(_entries[index])) {
                                        if (_guideStarValidation.suitableUCAC32massid(_entries[index])) {
                                            if (_guideStarValidation.suitableUCAC32nu1(_entries[index])) {
                                                if (_guideStarValidation.suitableUCAC32clbl(_entries[index])) {
                                                    if (_guideStarValidation.suitableUCAC32leda(_entries[index])) {
                                                        _entries[index].valid = true;
                                                    } else {
                                                        _entries[index].valid = false;
                                                    }
                                                } else {
                                                    _entries[index].valid = false;
                                                }
                                            } else {
                                                _entries[index].valid = false;
                                            }
                                        } else {
                                            _entries[index].valid = false;
                                        }
                                    } else {
                                        _entries[index].valid = false;
                                    }
                                } else {
                                    _entries[index].valid = false;
                                }
                            } else {
                                _entries[index].valid = false;
                            }
                        } else {
                            _entries[index].valid = false;
                        }
                    } else {
                        _entries[index].valid = false;
                    }
                }
        } else if (findMASS) {
            //find a valid guide star
            for (int index = 0; index < _entries.length; index++) {
                // 2MASS and USNO use only the three common checks.
                if (_guideStarValidation.doPmCorrection(_entries[index])) {
                    if (_guideStarValidation.sufficientSeparation(_entries, index, _catalog.getName())) {
                        if (_guideStarValidation.validMagnitude(_entries[index])) {
                            _entries[index].valid = true;
                        } else {
                            _entries[index].valid = false;
                        }
                    } else {
                        _entries[index].valid = false;
                    }
                } else {
                    _entries[index].valid = false;
                }
            }
        } else if (findUSNO) {
            //find a valid guide star
            for (int index = 0; index < _entries.length; index++) {
                if (_guideStarValidation.doPmCorrection(_entries[index])) {
                    if(_guideStarValidation.sufficientSeparation(_entries, index, _catalog.getName())) {
                        if (_guideStarValidation.validMagnitude(_entries[index])) {
                        _entries[index].valid = true;
                        } else {
                            _entries[index].valid = false;
                        }
                    } else {
                        _entries[index].valid = false;
                    }
                } else {
                    _entries[index].valid = false;
                }
            }
        }

        _autoGuiderFootprint.getArcsec100Polygon(
                _autoGuiderCenter.x, _autoGuiderCenter.y);

        // This draws the search rectangle: _searchRadius on each side of the detector center in
        // Dec and toward higher RA, and _searchRadius plus _maxOffsetX toward lower RA, where the
        // stepping goes.
        polygons[1][0].setLocation(
                _autoGuiderCenter.x + _searchRadius,
                _autoGuiderCenter.y + _searchRadius);
        polygons[1][1].setLocation(
                _autoGuiderCenter.x + _searchRadius,
                _autoGuiderCenter.y - _searchRadius);
        polygons[1][2].setLocation(
                _autoGuiderCenter.x - _searchRadius - _maxOffsetX,
                _autoGuiderCenter.y - _searchRadius);
        polygons[1][3].setLocation(
                _autoGuiderCenter.x - _searchRadius - _maxOffsetX,
                _autoGuiderCenter.y + _searchRadius);
        // The same Point2D objects are moved on every call, so an observer keeping the array sees
        // it change with the next search. polygons[0] is not set here.
        setChanged();
        notifyObservers(new Object[]{_entries, polygons});

        // This returns the first valid entry in sorted order whose offset is finite, else
        // +infinity, the same value a failed query yields.
        for(int i=0; i< _entries.length; i++) {
            if(_entries[i].valid) {
                xOffset =
                    ((DetectorProximityEntry)_entries[i]).xOffset();
                if(xOffset!=Double.POSITIVE_INFINITY){
                    return xOffset;
                }      
            }
        }
        return Double.POSITIVE_INFINITY; 
    }

    /** calculates the RA offset of the guide star relative to the footprint.
     * @param centerRa center position of the detector footprint.
     * @param centerDec center position of the detector footprint.
     */
    public static double xOffset(DetectorFootprint footprint,
                                 double centerRa,
                                 double centerDec,
                                 ComparableEntry guideStar
    ){
        // In the diamond case, the offset is measured to the two edges meeting at one corner of
        // the footprint polygon.
        if(isDiamond(footprint)){
            // This maps the angle to a corner index from 0 to 3. An angle of 45 gives (3 + 0 + 4)
            // % 4 = 3, 135 gives 0, and -45 gives 2. The +4 keeps the index non-negative only
            // while the rounded term stays at -7 or above.
            int angleQuadrant= (int) (
                //+3L for getting into the first quadrant; +4L for correct modulo for negative values
                        (3L + (Math.round((footprint.getAngle() - 45.0)/90.0)) + 4L) % 4);
            // These are the two neighbours of that corner; for corner 3 they are 0 and 2.
            int index1 = (((angleQuadrant + 1) + 4) % 4);
            int index2 = (((angleQuadrant + 3) + 4) % 4);

            Polygon polygon = footprint.getArcsec100Polygon(
                                    centerRa,
                                    centerDec
                              );
            // polygon corners are in 1/100 arcsec, convert to degrees
            double[] x = new double[3];
            double[] y = new double[3];
            // 3600 arcsec times 100 gives 360000, so 360000 units are 1 degree.
            x[0] = polygon.xpoints[index1] / 360000.0;
            x[1] = polygon.xpoints[index2] / 360000.0;
            x[2] = polygon.xpoints[angleQuadrant] / 360000.0;
            y[0] = polygon.ypoints[index1] / 360000.0;
            y[1] = polygon.ypoints[index2] / 360000.0;
            y[2] = polygon.ypoints[angleQuadrant] / 360000.0;

            SurveyPointing p1 = new SurveyPointing(x[0], y[0]);
            SurveyPointing p2 = new SurveyPointing(x[1], y[1]);
            SurveyPointing p3 = new SurveyPointing(x[2], y[2]);

            // p3 is the chosen corner, and p1 and p2 are the far ends of its two edges.
            return diamondXoffset(p1, p2, p3, guideStar);
        } else {
            // For a rectangle, this is the RA of the footprint's lower-RA edge minus the star's
            // RA. A center of 10, width 2 and star at 8.5 give 0.5.
            return centerRa - footprint.getWidth() / 2.0
                    - guideStar.x;
        }
    }

    /** calculates the shift of the guide star position from the detector center.
     *  This method is scale invariant, i.e. because it does not mind if
     *  <i>x</i> and <i>y</i> are in arc seconds or in degrees, pixels, km, etc.
     */
    public static double diamondXoffset(Position p1,
                                        Position p2,
                                        Position p3,
                                        Position guideStar){ 
        // +infinity means the star's y lies outside both edge ranges. The branches assume p1 is at
        // or above p3 in y and p2 is below it. An edge whose ends have equal y divides by zero.
        double normalizedX = Double.POSITIVE_INFINITY;
        // For a star between p3 and p1 in y, the x of edge p3-p1 is found at the star's y by
        // linear interpolation. With p3=(0,0), p1=(2,2) and a star at (5,1), the edge x is 1 and
        // the result is 1 - 5 = -4.
        if(guideStar.y <= p1.y &&
           guideStar.y >= p3.y){
            // normalize coordinates
            normalizedX = guideStar.y - p3.y;
            normalizedX /= (p1.y - p3.y);
            normalizedX *= (p1.x - p3.x);

            normalizedX = - guideStar.x + p3.x + normalizedX; 
        } else if(guideStar.y >= p2.y &&
                  guideStar.y < p3.y){
            // This is the same interpolation along edge p3-p2. The strict < keeps a star exactly
            // at p3.y in the first branch.
            normalizedX = guideStar.y - p3.y;
            normalizedX /= (p2.y - p3.y);
            normalizedX *= (p2.x - p3.x);

            normalizedX = - guideStar.x + p3.x + normalizedX; 
        }
        
        return normalizedX;
    }

    /**
     * The footprint is a diamond when its angle modulo 90 lies strictly between 40 and 50, e.g.
     * 45, 135 or 225. Java's % keeps the sign, so -45 yields -45 and does not count.
     */
    public static boolean isDiamond(DetectorFootprint footprint) {
        boolean diamond = false;

        if (footprint.getAngle() % 90.0 > 40.0
                && footprint.getAngle() % 90.0 < 50.0) {
            diamond = true;
        }

        return diamond;
    }
}
