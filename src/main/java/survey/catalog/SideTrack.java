package survey.catalog;

import java.util.Vector;

import survey.area.PrimitivePattern;
import survey.area.SurveyPointingList;
import survey.util.RaDecUtil;
import survey.util.SurveyDefCfg;
import survey.util.SurveyPointing;

/**
 * Class for finding a match for a pair of survey patterns (north and south)
 * such that they may be safely observed due to the availability of guide stars
 * for them.
 */

public class SideTrack
{
    // Property to turn on or off this feature. Default is off.

    public static final String PROPERTY_SIDETRACK_ON       = "SIDETRACK_ON";

    // Properties for location of pair (in arcseconds)

    public static final String PROPERTY_SIDETRACK_OFFSET_X
    	= "SIDETRACK_OFFSET_X";

    public static final String PROPERTY_SIDETRACK_OFFSET_Y
    	= "SIDETRACK_OFFSET_Y";

    private SurveyPointingList _surveyPointingList = null;

    private PrimitivePattern   _primitivePattern   = null;

    private DetectorSearch     _detectorSearch     = null;

    private Vector      _patternPointings   = null;

    /**
     * Default step is 1/18 degree, i.e. 200 arcseconds, used when the property below cannot be
     * read.
     */
    private double      _offset_x_deg = 1.0 / 18.0;

    private double      _offset_y_deg = 1.0 / 18.0;

    private double      _deltaRaBacktrack	    = 0.;

    /** Constructor. */

    public SideTrack(SurveyPointingList surveyPointingList,
    	PrimitivePattern primitivePattern, DetectorSearch detectorSearch,
    	Vector pointingVector)
    {
	_surveyPointingList = surveyPointingList;
	_primitivePattern   = primitivePattern;
	_detectorSearch     = detectorSearch;
	_patternPointings   = pointingVector;

	// Get sidetrack offsets from properties

	try
	{
		// The property is in arcseconds and is stored in degrees; for example 200 becomes 0.0556.
		// A missing or non-numeric value throws, and the default is kept.
		_offset_x_deg = Double.parseDouble(
		    SurveyDefCfg.getProperty(PROPERTY_SIDETRACK_OFFSET_X))/3600;
	} catch(Exception exc)
	{
		 System.out.println("Could not get property " +
		 	PROPERTY_SIDETRACK_OFFSET_X +
		 	" which must be a number from sadt.cfg file. " +
		 	"Setting sidetrack x offset to " + 3600 * _offset_x_deg +
			" arcseconds.");
	}
	try
	{
		_offset_y_deg = Double.parseDouble(
		    SurveyDefCfg.getProperty(PROPERTY_SIDETRACK_OFFSET_Y))/3600;
	} catch(Exception exc)
	{
		 System.out.println("Could not get property " +
		 	PROPERTY_SIDETRACK_OFFSET_Y +
		 	" which must be a number from sadt.cfg file. " +
		 	"Setting sidetrack y offset to " + 3600 * _offset_y_deg +
			" arcseconds.");
	}

    }

    /**
     * Tries to find a pair of pattern placements (north and south) for
     * which guide stars are found for all their pointings. Starting at
     * the given center, the placements are moved westwards in steps of
     * the sidetrack x offset, up to the minimum RA distance to the next
     * primitive. For each RA, the north and south placements are moved
     * apart in declination in steps of the sidetrack y offset, up to
     * half the distance in Y to the next primitive.

     * @param centerPointingRa RA (degrees) of the starting center.

     * @param centerPointingDec Dec (degrees) of the starting center.

     * @param pointingArray An array of survey pointings to be
     * obtained. The length of the array must be twice that of of the
     * basic pattern to be used (in practice, it is just the list of
     * the north and south pointings of the pattern pair), and it is
     * assummed that the array has space for all the pointings that
     * will be returned. Pointings to be used are filled directly into
     * the array that this method receives, if any match is found.

     * @return true if any pair of south-north matching guides is
     * found, false otherwise. The array passed as third argument is
     * only filled when this method returns true.
     */

    public boolean findPatternPair(double centerPointingRa,
    	double centerPointingDec, SurveyPointing[] pointingArray)
    {
        boolean pairFound=false;

        boolean retrySameQuery=false;

        final int NQUERYATTEMPTS = 3;

        final int numPatternPointings = _primitivePattern.getNumPointings();
        final int surveyPointingArraySize = 2*numPatternPointings;

        final SurveyPointing[] surveyPointingArray =
    	    new SurveyPointing[surveyPointingArraySize];

	// Following fields used to track and assign names to the tiles
	// within pattern pair while and going through the pointings and
	// searching for guides.

	SurveyPointing surveyPointing  = null;

	SurveyPointing[] southPointings = null;
	SurveyPointing[] northPointings = null;

	int indexX = -1;
	int indexY = -1;

	double northY  = 0.;
	double southY  = 0.;

        // The first step is the center itself, and RA decreases from there. The step is the x
        // offset converted to an RA difference at the center declination. The bound is given in
        // arcseconds and is strict, so the full distance to the next primitive is never tried.
        for(double raPointing  = centerPointingRa;
	    raPointing > (centerPointingRa -
	     _primitivePattern.getNextPrimitiveMinDeltaRa(centerPointingDec)
	     /3600.);
	    raPointing -= RaDecUtil.geodesicDistanceToDeltaRa(_offset_x_deg,
		    centerPointingDec))
	{
		indexX++;

		// Recorded before the search so that after a match it gives how far west the matching step
		// is; it is 0 if the center matched.
		_deltaRaBacktrack = centerPointingRa-raPointing;

		indexY   = -1;

		// North and south start one y offset on either side of the center and move apart
		// symmetrically.
		northY   = centerPointingDec + _offset_y_deg;
		southY   = centerPointingDec - _offset_y_deg;

		// The limit is half the next primitive Y because each side moves by the same amount. If
		// the y offset is at least that half, no declination is tried for this RA.
		while (northY < (centerPointingDec +
			  	 _primitivePattern.getNextPrimitiveY()/3600./2.))
		{
			indexY++;

			northPointings =
			    _primitivePattern.getPointingsAt(raPointing,northY);

			southPointings =
			    _primitivePattern.getPointingsAt(raPointing,southY);

			// The south array is indexed by the north length, so both must come from the same
			// pattern with equal lengths.
			for(int i=0; i<northPointings.length; i++)
			{
			    northPointings[i].info = "north_" +
				    northPointings[i].info;
			    southPointings[i].info = "south_" +
				    southPointings[i].info;
			}

			// North fills the first half and south the second; pointingArray receives the same
			// layout.
			System.arraycopy(northPointings, 0, surveyPointingArray,
			    0, numPatternPointings);

			System.arraycopy(southPointings, 0, surveyPointingArray,
			    numPatternPointings, numPatternPointings);

			// Holds the pointings tried in this step, up to and including the first one without a
			// guide.
			_patternPointings.clear();

			boolean matched = true;

			for (int j=0; j<surveyPointingArray.length; j++)
			{
			    System.out.println("In SideTrack, doing pointing "
				+ j + " at row = " + indexX + ", column = " +
				indexY + ".");

			    // Reset so the log shows null when every attempt threw.
			    surveyPointing = null;

			    _patternPointings.add(surveyPointingArray[j]);

			    boolean foundGuide = false;

			    // Implement some retries to try again if query
			    // throws an exception.

			    for (int i=0; i<NQUERYATTEMPTS; i++)
			    {
				// Only an exception triggers a retry. A query that returns false is final. After
				// three exceptions foundGuide stays false, and the pointing counts as having no
				// guide.
				retrySameQuery = false;

				if (i>0)
				{
				    System.out.println("Repeating same query due "+
					"to Exception while in SideTrack " +
					"(query count = " + i + ").");
				}

				try
				{
					surveyPointing= new SurveyPointing(
					    surveyPointingArray[j].x,
					    surveyPointingArray[j].y);

					foundGuide =
					    _detectorSearch.query(surveyPointing);

					// Reached only when the query did not throw.
					_surveyPointingList.activateNotification();
				}
				catch(Exception e)
				{
					System.out.println("Problem in " +
					    "SideTrack.findPatternPair(): "+
					    "Could not find guide star at " +
					    surveyPointingArray[j] + ": " + e);

					e.printStackTrace();

					retrySameQuery = true;
				}

				if (!retrySameQuery)
				{
					break;
				}
			    }

			    System.out.println("In SideTrack: " +
				"guideStar = "  + surveyPointing);

			    if (!foundGuide)
			    {
				matched = false;
				break;
			    }
			}

			if (matched)
			{
			    // Also ends the RA loop below, so the first matching step wins.
			    pairFound = true;
			    break;
			}

			northY += _offset_y_deg;
			southY -= _offset_y_deg;
		}

		if (pairFound)
		{
			break;
		}
	}

	if (pairFound)
	{
	    // pointingArray must hold at least twice the pattern's pointing count; on failure it is
	    // left untouched.
	    System.arraycopy(surveyPointingArray, 0, pointingArray, 0,
		surveyPointingArray.length);
	}

	return pairFound;
    }

    /**
     * Returns the RA distance (degrees) moved westwards from the starting
     * center in the last search step of findPatternPair.
     */

    public double getDeltaRaBacktrack()
    {
    	return _deltaRaBacktrack; 
    }    
    
    // Sidetrack use: by default, do not use it. Can be turned on with the
    // SIDETRACK_ON property.

    private static boolean _sidetrack_on = false;

    /**
     * Runs once at class load. Only "true" or "on", in any case, enable the feature; a missing
     * value or any other text leaves it off.
     */
    static
    {
        try
        {
            String str  = SurveyDefCfg.getProperty(PROPERTY_SIDETRACK_ON);

            _sidetrack_on = false;

            if ((str != null) &&
                    (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("on")))
            {
                _sidetrack_on = true;
            }
        }
        catch (Exception exc)
        {
            System.out.println(
	    	"Problem while reading property SIDETRACK_ON.");
            System.out.println("SideTrack use: " + _sidetrack_on);
        }
    }

    /** Returns whether side track is switched on or not. */

    public static boolean isSwitchedOn()
    {
    	return _sidetrack_on;
    }

}
