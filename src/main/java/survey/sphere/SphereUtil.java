package survey.sphere;

import java.awt.geom.Point2D;
import java.util.Vector;

import survey.util.CoordsUtil;
import survey.util.Position;
import survey.util.SurveyPointing;

/**
 * SphereUtil is a set of functions for coordinates on the
 * surface of the a sphere
 */
public class SphereUtil {

    //Marks an index that has not been set.
    private static final int UNDEFINED_INDEX = -1;
    //Value of splitpoint when there is no backmapped gap.
    public  static final double NO_ZERO_TRANSITION = 0;

    //Used by findAzimuthalSplit
    private static boolean debugging = false;

    /**
     * If coordinates spread around azimuth in such a way as
     * to produce a loop around 0h, remap the back end of the loop
     * to produce a contiguous range.
     *
     * In other words in the following diagram the source could be mapped,
     * where X is a filled bin and O an empty bin,
     *
     * O O O X X X X O  O  O  O
     * 0 1 2 3 4 5 6 7  8  9  10
     *
     * to
     * 
     * X X X O O O O X X X X
     *-3-2-1 0 1 2 3 4 5 6 7
     */
    public static boolean makeContiguous(Vector coords)
    {
        // Entries that are neither Position nor Point2D.Double count as ra 0.
        double[] ra = new double[coords.size()];
        for (int i=0;i<coords.size();i++)
        {
            if (coords.get(i) instanceof Position)
                ra[i] = ((Position) coords.get(i)).x;
            if (coords.get(i) instanceof Point2D.Double)
                ra[i] = ((Point2D.Double) coords.get(i)).x;
        }

        if (makeContiguous(ra))
        {
            // Writing back requires every element to be a SurveyPointing.
            for (int i=0;i<coords.size();i++)
                ((SurveyPointing)coords.get(i)).x = ra[i];

            return true;
        }
        else
            return false;
    }

    /**
     * If coordinates spread around azimuth in such a way as
     * to produce a loop around 0h, remap the back end of the loop
     * to produce a contiguous range.
     *
     * In other words in the following diagram the source could be mapped,
     * where X is a filled bin and O an empty bin,
     *
     * O O O X X X X O  O  O  O
     * 0 1 2 3 4 5 6 7  8  9  10
     *
     * to
     * 
     * X X X O O O O X X X X
     *-3-2-1 0 1 2 3 4 5 6 7
     */
    public static boolean makeContiguous(double[] ra)
    {
       //Record azimuthal position (degrees) of transition between
       //contiguous and discrete regions.  Will return NO_ZERO_TRANSITION
       //if no transition found.
       double splitRa = SphereUtil.findAzimuthalSplit(ra);

       // Example: ra {350,355,5,10} gives a largest gap of bins 11..349 and a split of 180. The
       // result is {-10,-5,5,10}. Values {170,190} give a largest gap wrapping past 0, so nothing
       // changes.
       if (splitRa != NO_ZERO_TRANSITION)
       {
         //Remap -ve ra's (equivalent to 360 + ra).
         for (int i=0;i<ra.length;i++)
         {
             // Negative values are first brought into [0,360) so that the test against splitRa
             // compares like with like.
             if (ra[i] < 0) ra[i] += 360.0;
         }

         //Shift values at or beyond splitRa down by 360.
         //Use negative RAs so we don't get confused later by any wrap round.
         for (int i=0;i<ra.length;i++)
         {
           if (ra[i] >= splitRa) ra[i] -= 360.0;
         }
       }
       else return false;

     return true;
    }

    /**
     * If coordinates spread around azimuth in such a way as
     * to produce a loop around 0h, remap the back end of the loop
     * to produce a contiguous range.
     *
     * In other words in the following diagram the source could be mapped,
     * where X is a filled bin and O an empty bin,
     *
     * O O O X X X X O  O  O  O
     * 0 1 2 3 4 5 6 7  8  9  10
     *
     * to
     * 
     * X X X O O O O X X X X
     *-3-2-1 0 1 2 3 4 5 6 7
     */
    public static boolean makeContiguous(int[] ra)
    {
        double ddeg[] = new double[ra.length];
        // Arcseconds to degrees, e.g. 36000 gives 10.0. The cast back truncates toward zero.
        for (int i=0;i<ddeg.length;i++) ddeg[i] = ra[i]/CoordsUtil.ARCSECONDS_IN_DEGREE;

        if (makeContiguous(ddeg))
        {
            for (int i=0;i<ra.length;i++) ra[i] = (int)(ddeg[i]*CoordsUtil.ARCSECONDS_IN_DEGREE);
            return true;
        }
        else
            return false;
    }


    /**
     * Identify the azimuthal midpoint of the largest azimuthal
     * gap in the filled array.
     * Return azimuth of continuity discontinuity.
     * Return NO_ZERO_TRANSITION if no such split is present
     * or the gap spans 0.
     */
    private static double findAzimuthalSplit(boolean[] filled)
    {
        // Scans one full turn of 360 one-degree bins for the longest run of empty bins. Returns
        // the midpoint index of that run unless the run wraps past bin 359.
        int startIndex = UNDEFINED_INDEX;
        int count = UNDEFINED_INDEX;
        int bestCount = 0;
        int gapStartIndex = UNDEFINED_INDEX;
        int bestGapStart = UNDEFINED_INDEX;
        int gapEndIndex = UNDEFINED_INDEX;
        int wrapGapCount = UNDEFINED_INDEX;
        int offset = UNDEFINED_INDEX;


        //Find start of next gap
        //Note there may be a gap at ra=0 starting at filled[0];
        for (int i=1;i<filled.length;i++)
        {
            // Only transitions at indices 1..359 are found here, so an array that is all filled or
            // all empty returns NO_ZERO_TRANSITION.
            if (filled[i-1] && (!filled[i]) )
            {
                startIndex = i;
                break;
            }
        }

        if (startIndex == UNDEFINED_INDEX)
        {
            //If there is no gap, return a value signifying a contiguous line of sight;
            return NO_ZERO_TRANSITION;
        }

        //Find max gap in populated line of sight
        for (int i=startIndex-1;i<startIndex+filled.length;i++)
        {
            // The scan starts one bin before the first gap and covers a full turn modulo the
            // length. Every gap is therefore seen from start to end, including one that wraps past
            // 359.
            offset = (i+0)%filled.length;
            int next = (i+1)%filled.length; //catch zero cross over
            if (filled[offset]&& !filled[next])
            {
                gapStartIndex = next;
                count=1;
                if (debugging) System.out.println("Gap starts at " + gapStartIndex);
            }
            if ((!filled[offset]) && (!filled[next]))
            {
                count++;
            }
            if (!filled[offset] && filled[next])
            {
                // Strict comparison keeps the earliest of equally long gaps.
                if (count > bestCount)
                {
                    bestCount    = count;
                    bestGapStart = gapStartIndex;
                    gapEndIndex  = offset;
                }
                if (debugging) System.out.println("Gap ends at " + gapStartIndex);
            }
        }

        if (debugging)
        {
            System.out.println("firstGapStart = " + startIndex);
            System.out.println("maxGapStart   = " + bestGapStart);
            System.out.println("maxGapEnd     = " + gapEndIndex);
            System.out.println("maxGapSize    = " + bestCount);
        }

        // No gap was both opened and closed.
        if (bestGapStart == UNDEFINED_INDEX || gapEndIndex == UNDEFINED_INDEX) return NO_ZERO_TRANSITION;

        //Allow for transition gap spanning 0 or 360
        if (bestGapStart > gapEndIndex) return NO_ZERO_TRANSITION;

        // Example: a gap from bin 11 to bin 349 gives (349+11)/2 = 180.
        double midPoint =    ((double)gapEndIndex + (double)bestGapStart)/2.0;
        if (midPoint < 0) midPoint +=360;
        if (midPoint > 360) midPoint -= 360;

        return midPoint;
    }


  /**
   * Identify the azimuthal midpoint of the largest azimuthal
   * gap in ra.
   */
    public static double findAzimuthalSplit(double[] ra)
    {
        //Use indices to flag which points in azimuthal range [0 360]
        //are populated by points in ra.
        boolean filled[] = new boolean[360];
        for (int i=0;i<filled.length;i++) filled[i] = false;

        double start = 0;
        double stop = 0;
        //Canonicalise negative addressed as 0-> 360
        for (int i=0;i<ra.length;i++)
        {
            double canonicalRa = ra[i];
            if (canonicalRa < 0) canonicalRa +=360;
            // Example: -10 becomes 350. Values below -360, or at or above 720, stay out of range
            // and fill no bin.
            if (canonicalRa >= 360) canonicalRa -=360;

            //ra is in degrees [0,360); index j covers [j, j+1)
            for (int j=0;j<filled.length;j++)
            {
                double sta = j;
                double sto = sta+1;
                // Bin j holds ra in [j, j+1), e.g. 10.7 fills bin 10.
                if (canonicalRa>= sta && canonicalRa < sto)
                {
                    filled[j] = true;
                    break;
                }
            }
        }
        return findAzimuthalSplit(filled);
    }

    /**
     * Identify the azimuthal midpoint of the largest azimuthal
     * gap in the x coordinates of coords.
     * Return azimuth of continuity discontinuity.
     * Return NO_ZERO_TRANSITION if no such split is present.
     */
    public static double findAzimuthalSplit(Vector coords)
    {
        double[] ra = new double[coords.size()];
        for (int i=0;i<coords.size();i++)
        {
            if (coords.get(i) instanceof Position) ra[i] = ((Position) coords.get(i)).x;
            if (coords.get(i) instanceof Point2D.Double) ra[i] = ((Point2D.Double) coords.get(i)).x;
        }

        return findAzimuthalSplit(ra);
    }

    public static void main(String args[])
    {
        // Arguments are integer degrees. Negatives get 360 added, and values outside -360..359
        // index out of bounds.
        debugging = true;

        //Use indices to flag which points in azimuthal range [0 360]
        //are populated by the arguments.
        boolean filled[] = new boolean[360];
        for (int i=0;i<filled.length;i++) filled[i] = false;

        //Canonicalise negative addressed as 0-> 360
        for (int i=0;i<args.length;i++)
        {
            // A non-integer argument throws NumberFormatException.
            int istring = Integer.parseInt(args[i]);
            if (istring < 0) istring +=360;
            filled[istring]=true;
        }

       System.out.println("findAzimuthalSplit = " + findAzimuthalSplit(filled));
    }

}
