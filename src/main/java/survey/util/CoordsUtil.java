/*
 * Parses, validates and normalises sky-coordinate text and builds grid-line positions for a
 * rectangular area, all through static methods with no shared state. X values are read as decimal
 * degrees or, failing that, sexagesimal hours times 15; Y values are read as decimal or
 * sexagesimal degrees. The validating parsers pick their rule from one of the two coordinate-type
 * constants and report problems as an IllegalArgumentException carrying a user-facing message.
 * createGrid snaps X and Y lines to a fixed list of step sizes. createPolarGrid takes its radii
 * from findDistancesFromOrigin and its angles from findSweepAngles, which relies on computeAngle.
 */
package survey.util;

import java.util.Vector;

import jsky.coords.DMS;
import jsky.coords.HMS;

public class CoordsUtil {

	/**
	 * The methods below compare coordinate-system arguments with these constants using ==, by
	 * reference, so callers should pass these constants themselves; a different String object with
	 * the same text counts as unknown.
	 */
	public static final String COORD_TYPE_SEXAGESIMAL = "Coord Type Sexagesimal";
	public static final String COORD_TYPE_DEGREES =  "Coord Type Degrees";


	public static final double ARCSECONDS_IN_DEGREE = 3600.0;
	public static final double ARCMINUTES_IN_DEGREE = 60.0;


  /**
   * Tries decimal degrees first; only if that parse fails is the text read as sexagesimal hours
   * and multiplied by 15. Example: "-30" gives floor(-30/360) = -1, so -30 + 360 = 330; "370"
   * gives 10.
   */
  public static double parseDegreesX(String value) {
    double degrees;
    try { degrees = Double.parseDouble(value); }
    catch (NumberFormatException ex) {
      // Axis 1 (X) coord is in Hours if in Sexagesimal.
      degrees = new HMS(value).getVal() * 15.0;
    }
    // wrap into the range 0 <= value < 360
    return (degrees - 360.0 * ((int) Math.floor(degrees/360.0)));
  }

  /**
   * The output form follows the input form: decimal input comes back as a wrapped decimal string,
   * while sexagesimal input comes back as an HMS string built from the wrapped value.
   */
  public static String parseLongitude(String longitudeTxtFieldVal)  {

  	try {
  		// decimal degrees, wrapped into the range 0 <= value < 360
  		double d = Double.parseDouble(longitudeTxtFieldVal);
  		d = d - 360.0 * ((int) Math.floor(d/360.0));
  		return ( String.valueOf(d) );
  	}
  	catch (NumberFormatException ex) {
  		// otherwise treat the value as sexagesimal hours
  		HMS ra = new HMS(longitudeTxtFieldVal);
  		double degrees = ra.getVal() * 15.0;
  		degrees = (degrees - 360.0 * ((int) Math.floor(degrees/360.0)));
  		ra = new HMS(String.valueOf(degrees), false);

  		return ( ra.toString(true) );
  	}

  }

  /**
   * Unlike the one-argument form this does not wrap; out-of-range input is rejected instead.
   * Sexagesimal input needs hours in 0 <= h < 24 with minutes and seconds below 60, and decimal
   * input needs 0 <= d < 360.
   */
  public static String parseLongitude(String longitudeTxtFieldVal, String coordinateSystem) throws IllegalArgumentException {
  	String returnedLongitude;
  	HMS ra;
  	try {
  		if (coordinateSystem == COORD_TYPE_SEXAGESIMAL) {
  			try {
  				// Any IllegalArgumentException from HMS, which includes NumberFormatException, is
  				// replaced by a message describing the expected form.
  				ra = new HMS(longitudeTxtFieldVal, true);
  			}
  			catch (IllegalArgumentException ex1) {
  				throw new IllegalArgumentException("Value must be of the form hh:mm:ss.sss");
  			}
  			if (! checkRevolution(ra.getVal(), COORD_TYPE_SEXAGESIMAL))
  				throw new IllegalArgumentException("Value must be in the range 00:00:00 <= hours < 24:00:00");
			if (! checkSexagesimal(ra.getMin()))
				throw new IllegalArgumentException("Minutes must be in the range 0 <= min < 60");
  			if (! checkSexagesimal(ra.getSec()))
  				throw new IllegalArgumentException("Seconds must be in the range 0 <= sec < 60");
  			returnedLongitude = ra.toString(true);
  		}
  		else if (coordinateSystem == COORD_TYPE_DEGREES) {
  			try {
  				// Only NumberFormatException from parseDouble is caught below; the range exception
  				// thrown here is a plain IllegalArgumentException and passes through with its own
  				// message.
  				double d = Double.parseDouble(longitudeTxtFieldVal);
  				if (! checkRevolution(d, COORD_TYPE_DEGREES))
  					throw new IllegalArgumentException("Value must be in the range 0.0 <= value < 360.0 degrees");
  				returnedLongitude = String.valueOf(d);
  			}
  			catch (NumberFormatException ex1) {
  				throw new IllegalArgumentException("Value must be in decimal degrees");
  			}
  		}
  		else {
  			throw new IllegalArgumentException("Unknown coordinate type " + coordinateSystem);
  		}
  	}
  	catch (IllegalArgumentException ex) {
  		// Rethrows unchanged, so the caller receives the specific message set above.
  		throw ex;
  	}

  	return(returnedLongitude);
  }

  /**
   * Same structure as the two-argument parseLongitude, but uses DMS degrees, which may be
   * negative, with the inclusive range -90 to 90. Example: "90.0" in decimal degrees passes and
   * "90.1" is rejected.
   */
  public static String parseLatitude(String latitudeTxtFieldVal, String coordinateSystem) throws IllegalArgumentException {
  	String returnedLatitude;
  	DMS dec;
  	try {
  		if (coordinateSystem == COORD_TYPE_SEXAGESIMAL) {
  			try {
  				dec = new DMS(latitudeTxtFieldVal);
  			}
  			catch (IllegalArgumentException ex1) {
  				throw new IllegalArgumentException("Value must be of the form [-]dd:mm:ss.sss");
  			}
  			if (! (dec.getVal() >= -90.0 && dec.getVal() <= 90.0))
  				throw new IllegalArgumentException("Degrees must be in the range -90 <= deg <= 90");
			if (! checkSexagesimal(dec.getMin()) )
				throw new IllegalArgumentException("Minutes must be in the range 0 <= min < 60");
  			if (! checkSexagesimal(dec.getSec()))
  				throw new IllegalArgumentException("Seconds must be in the range 0 <= sec < 60");
  			returnedLatitude = dec.toString();
  		}
  		else if (coordinateSystem == COORD_TYPE_DEGREES) {
  			try {
  				double d = Double.parseDouble(latitudeTxtFieldVal);
  				if (! (d >= -90.0 && d <= 90.0))
  					throw new IllegalArgumentException("Value must be in the range -90.0 <= degrees <= 90.0");
  				returnedLatitude = String.valueOf(d);
  			}
  			catch (NumberFormatException ex1) {
  				throw new IllegalArgumentException("Value must be in decimal degrees");
  			}
  		}
  		else {
  			throw new IllegalArgumentException("Unknown coordinate type " + coordinateSystem);
  		}
  	}
  	catch (IllegalArgumentException ex) {
  		throw ex;
  	}

  	return(returnedLatitude);
  }

  /**
   * Unlike parseDegreesX, the value is neither wrapped nor range-checked.
   */
  public static double parseDegreesY(String value) {
    try { return (Double.parseDouble(value)); }
    catch (NumberFormatException ex) {
      // Axis 2 (Y) coord is in Degrees if in Sexagesimal.
      return ((new DMS(value)).getVal());
    }
  }

  /**
   * Returns {nearest, farthest} distance from the origin to the rectangle. The farthest is a
   * corner. The nearest is 0 if the rectangle holds the origin, the gap to the near edge if it
   * straddles one axis, and otherwise the nearest corner. Example: x 1..3, y -2..2 straddles the X
   * axis, giving 1 and sqrt(9+4) ≈ 3.61.
   */
  private static double[] findDistancesFromOrigin(double minxcoord, double minycoord, double maxxcoord, double maxycoord) {
  	double[] distances = new double[2];
	double minmin = Math.sqrt(minxcoord*minxcoord+minycoord*minycoord);
	double minmax = Math.sqrt(minxcoord*minxcoord+maxycoord*maxycoord);
	double maxmax = Math.sqrt(maxxcoord*maxxcoord+maxycoord*maxycoord);
	double maxmin = Math.sqrt(maxxcoord*maxxcoord+minycoord*minycoord);
	distances[1] = Math.max(Math.max(Math.max(minmin, minmax), maxmax), maxmin);
	if (minxcoord <= 0 && maxxcoord >= 0 && minycoord <= 0 && maxycoord >= 0) {
		distances[0] = 0.0;
	}
	else if (minxcoord <= 0 && maxxcoord >= 0 && minycoord > 0) {
		distances[0] = minycoord;
	} else if (minxcoord <= 0 && maxxcoord >= 0 && maxycoord < 0) {
		distances[0] = -maxycoord;
	} else if (minycoord <= 0 && maxycoord >= 0 && minxcoord > 0) {
		distances[0] = minxcoord;
	} else if (minycoord <= 0 && maxycoord >= 0 && maxxcoord < 0) {
		distances[0] = -maxxcoord;
	}
	else {
		double proposed = Math.min(Math.min(Math.min(minmin, minmax), maxmax), maxmin);
		distances[0] = proposed;
	}
	return (distances);
  }

  /**
   * Returns the angle from the +Y axis toward +X in the range 0 <= angle < 360: (1,0) gives 90,
   * (0,-1) gives 180 and (-1,0) gives 270. For y < 0, atan lies in -90..90 and adding 180 moves it
   * into the lower half, e.g. (1,-1) gives -45 + 180 = 135.
   */
  private static double computeAngle(double xcoord, double ycoord) {
   	double ang=0.0;
   	if (ycoord == 0) {
   		if (xcoord == 0) ang = 0.0;
   		if (xcoord > 0) ang = 90.0;
   		if (xcoord < 0) ang = 270.0;
   	}
   	if (ycoord > 0) {
   		if (xcoord == 0) ang = 0.0;
   		ang = Math.atan(xcoord/ycoord) * 180.0 / Math.PI;
   		if (xcoord < 0) ang +=  360;
   	}
   	if (ycoord < 0) {
   		if (xcoord == 0) ang = 180.0;
   		else ang = Math.atan(xcoord/ycoord) * 180.0 / Math.PI ;
   		if (xcoord > 0) ang += 180;
   		if (xcoord < 0) ang += 180;
   	}
   	return(ang);
  }

  /**
   * Returns {start, end} of the angular range the rectangle covers, using computeAngle's
   * convention; a rectangle holding the origin covers 0 to 360. In the wrapping case start exceeds
   * end, e.g. x -1..1, y 1..2 gives start -45 + 360 = 315 and end 45.
   */
  private static double[] findSweepAngles(double minxcoord, double minycoord, double maxxcoord, double maxycoord) {
   	double[] sweep_upto_2pi = new double[2];
	if (minxcoord <= 0 && maxxcoord >= 0 && minycoord <= 0 && maxycoord >= 0) {
		sweep_upto_2pi[0] = 0;
	 	sweep_upto_2pi[1] = 360;
   	}
   	// area straddles the positive Y axis, so the sweep wraps through 0/360
	else if (minxcoord < 0 && maxxcoord >= 0 && minycoord > 0) {
		sweep_upto_2pi[0] = (Math.atan(minxcoord/minycoord)* 180.0 / Math.PI) + 360;
		sweep_upto_2pi[1] = (Math.atan(maxxcoord/minycoord)* 180.0 / Math.PI) ;
	}
	// otherwise sweep from the smallest to the largest corner angle
   	else {
   		double proposed;
   		double minmin = computeAngle(minxcoord, minycoord);
   		double minmax = computeAngle(minxcoord, maxycoord);
   		double maxmax = computeAngle(maxxcoord, maxycoord);
   		double maxmin = computeAngle(maxxcoord, minycoord);
   		proposed = Math.min(Math.min(Math.min(minmin, minmax), maxmax), maxmin);
   		sweep_upto_2pi[0] = proposed;
   		proposed = Math.max(Math.max(Math.max(minmin, minmax), maxmax), maxmin);
   		sweep_upto_2pi[1] = proposed;
   	}

   return (sweep_upto_2pi);
  }

  /**
   * Returns radii in polarGrid[0] and angles in polarGrid[1]. Example: distances 0 and 90 with
   * ndivsr 4 give gap 30 and radii 0, 30, 60, 90; ndivsr 1 yields only the nearest distance.
   */
  public static double[][] createPolarGrid(double minxcoord, double minycoord, double maxxcoord, double maxycoord, int ndivsr, int ndivangle) {

    	double[][] polarGrid = new double[2][];
    	double distmin, distmax, gap;
    	double[] distances;
		double anglestart, angleend, angledelta;

		polarGrid[0] = new double[ndivsr];

    	distances = findDistancesFromOrigin(minxcoord, minycoord, maxxcoord, maxycoord);
    	distmin = distances[0];
    	distmax = distances[1];

    	// cap the radius at 90 degrees
    	if (distmax >= 90.0) distmax = 90.0;
    	// Needed because the nearest distance can itself exceed the cap; both radii then collapse
    	// to 90.
    	if (distmin > distmax) distmin = distmax;

    	if (ndivsr > 1) gap = (distmax - distmin)/(ndivsr - 1);
    	else gap = 0.0;

    	for (int i=0; i<  ndivsr; i++) polarGrid[0][i] = distmin + i * gap;

     	distances=findSweepAngles(minxcoord, minycoord, maxxcoord, maxycoord);
    	anglestart = distances[0];
    	angleend = distances[1];

    	if (ndivangle > 1) {
    		// A full circle divides by ndivangle rather than ndivangle - 1 because 360 is appended
    		// below as a closing value; a wrapping sweep measures its span across 0, so 350 to 10
    		// spans 20 degrees.
    		if (anglestart == 0.0 && angleend == 360.0) angledelta =  (angleend - anglestart)/(ndivangle);
    		else if (anglestart <= angleend) angledelta = (angleend - anglestart)/(ndivangle - 1);
    		else angledelta = (360.0 - anglestart + angleend)/(ndivangle - 1);
    	}
    	else angledelta = 0.0;

    	// Example: a full circle with ndivangle 4 gives delta 90 and angles 0, 90, 180, 270, 360.
    	if (anglestart == 0.0 && angleend == 360.0) {
    		polarGrid[1] = new double[ndivangle + 1];
    		polarGrid[1][ndivangle] = 360.0;
    	}
    	else polarGrid[1] = new double[ndivangle];

    	for (int i=0; i< ndivangle; i++) {
    		double proposed = anglestart + i * angledelta;
    		// Brings wrapped angles back below 360: start 350, end 10 and ndivangle 3 give delta
    		// 10 and angles 350, 0, 10.
    		if (proposed >= 360.0) proposed -= 360.0;
    		polarGrid[1][i] = proposed;
    	}

		return (polarGrid);
  }

 /**
  * Returns X line positions in grid[0] and Y positions in grid[1], each a run of one step size
  * from possiblemultiples. With xygridLock true both axes share one span, halved to fit the
  * smaller axis, and so share a step; with false each axis uses its own span and the halving is
  * discarded.
  */
 public static double[][] createGrid(double minxcoord, double minycoord, double maxxcoord, double maxycoord, int ndivisions, boolean xygridLock) {

		// Candidate step sizes in ascending order; the chosen step is always one of these.
		double[] possiblemultiples = {0.004166666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666667,
							0.00833333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333,
							0.01666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666667,
							0.0833333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333333334,
							0.166666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666666667,
							0.25, 0.5, 1.0, 2.5, 5.0, 10.0, 30.0, 45.0, 90.0};

		double delx, choice, maxdelchoice;

    	double[][] grid = new double[2][];
		delx=Math.max(Math.abs(maxxcoord - minxcoord), Math.abs(maxycoord - minycoord));

		int bestSizeNumRA, bestSizeNumDec;

		// halve the span until each axis holds at least two divisions
		while (delx/ndivisions * 2 > Math.abs(maxxcoord - minxcoord) || delx/ndivisions * 2 > Math.abs(maxycoord - minycoord)) {
			delx /= 2;
		}

		if (xygridLock == false) delx=Math.abs(maxxcoord - minxcoord);

		// Target step per division, e.g. a span of 3 with ndivisions 10 gives 0.3.
		choice = delx / ndivisions;

		// pick the step closest (by ratio) to the requested division size
		bestSizeNumRA = 0;
		// max(a/b, b/a) is at least 1 and grows as the two values move apart either way, so 0.3
		// scores 1.2 against 0.25 and 1.67 against 0.5, and 0.25 wins; on a tie the earlier,
		// smaller step stays because the test is strict.
		maxdelchoice = Math.max(possiblemultiples[0]/choice, choice/possiblemultiples[0]);
			for (int i=1; i<possiblemultiples.length; i++) {
				if (Math.max(possiblemultiples[i]/choice, choice/possiblemultiples[i]) < maxdelchoice) {
					maxdelchoice  = Math.max(possiblemultiples[i]/choice, choice/possiblemultiples[i]);
					bestSizeNumRA = i;
				}
			}

		double left = 0.0, right = 0.0;

		Vector veclarge = new Vector();
		// Steps up from -360 to the first line at or above minxcoord, so X lines fall on step
		// multiples counted from -360; e.g. step 5 with X 12..27 gives 15, 20, 25.
		for (left = -360.0; left < minxcoord; left+=possiblemultiples[bestSizeNumRA]) {}
		for (right = left; right <= maxxcoord; right += possiblemultiples[bestSizeNumRA]) {
			veclarge.add( new Double(right));
		}
		grid[0] = new double[veclarge.size()];
		for (int i=0; i < grid[0].length; i++) {
			grid[0][i] = ((Double) veclarge.get(i)).doubleValue();
		}

		// With xygridLock true delx still holds the shared span, so Y gets the same step as X.
		if (xygridLock == false) delx=Math.abs(maxycoord - minycoord);

		choice = delx / ndivisions;
			bestSizeNumDec = 0;
			maxdelchoice = Math.max(possiblemultiples[0]/choice, choice/possiblemultiples[0]);
			for (int i=1; i<possiblemultiples.length; i++) {
				if (Math.max(possiblemultiples[i]/choice, choice/possiblemultiples[i]) < maxdelchoice) {
					maxdelchoice = Math.max(possiblemultiples[i]/choice, choice/possiblemultiples[i]);
					bestSizeNumDec = i;
				}
			}

		// dec must lie between -90 and 90 degrees
		for (right = -90.0; right < minycoord; right+=possiblemultiples[bestSizeNumDec]) {}
		// veclarge is reused for Y after clearing, and left and right swap roles, with right now
		// holding the first line at or above minycoord.
		veclarge.clear();
		for (left = right; left <= maxycoord; left += possiblemultiples[bestSizeNumDec]) {
			veclarge.add( new Double(left));
		}
		grid[1] = new double[veclarge.size()];
		for (int i=0; i < grid[1].length; i++) {
			grid[1][i] = ((Double) veclarge.get(i)).doubleValue();
		}

		return (grid);
  }

  /**
   * Hours must lie in 0 <= h < 24 and degrees in 0 <= d < 360; an unrecognised system, compared by
   * reference, gives false.
   */
  public static boolean checkRevolution(double d, String coordinateSystem) {
  	if (coordinateSystem == CoordsUtil.COORD_TYPE_SEXAGESIMAL)
  		return ((d >= 0) && (d < 24)) ? true : false;
	else if (coordinateSystem == CoordsUtil.COORD_TYPE_DEGREES)
		return ((d >= 0) && (d < 360)) ? true : false;
	else
		return(false);
  }
  /**
   * Shared check for minutes and seconds: 0 <= value < 60, so 59.999 passes and 60 fails.
   */
  public static boolean checkSexagesimal(double d) {
    return ((d >= 0) && (d < 60)) ? true : false;
  }

  /**
   * Expects two arguments, an X value then a Y value; with fewer, indexing args throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) {

    System.out.println("parseDegreesX("+args[0]+") = "+parseDegreesX(args[0]));
    System.out.println("parseDegreesY("+args[1]+") = "+parseDegreesY(args[1]));

  }

}
