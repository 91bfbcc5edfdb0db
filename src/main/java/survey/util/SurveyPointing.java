package survey.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Position in the sky with
 * an orientation (angle) and a reference to the survey area it belongs to
 * 
 */
public class SurveyPointing
extends Position
{
	/** orientation of the pointing */
	public double a;
	
	/** the center of the tile this pointing belongs to (if available) */
	public SurveyPointing tileCenter = null;
	
	/** an unique identifier describing which survey area this pointing belongs to */
	private int _surveyAreaNumber;	
	
	/** 
	 *  reference table for auxiliary Position objects relevant to this survey pointing,
	 *  keyed by type; each type maps position numbers to positions
	 */
	private Hashtable _auxPosTable = new Hashtable();
	
	/**
	 * Constructor: Create a default pointing
	 */
	public SurveyPointing()
	{
		// Every constructor leaves the orientation a and the survey area number at 0.
		super();
	}
	/**
	 * Constructor: Create an unlabeled Pointing
	 * 
	 * @param X	the x-coordinate
	 * @param Y	the y-coordinate
	 */
	public SurveyPointing(double X, double Y)
	{
		super(X, Y);
	}
	
	/**
	 * Constructor: Create a labeled Pointing
	 * 
	 * @param X	the x-coordinate
	 * @param Y	the y-coordinate
	 * @param INFO	the label
	 */
	public SurveyPointing(double X, double Y, String INFO)
	{
		super(X, Y, INFO);
	}
	
	/**
	 * Set the auxiliary position under the given key, creating the key if needed
	 * 
	 * @param keyT  		the type of data ("cre_halo_sel")
	 * @param keyNum		the number of data  (e.g. 0 or 1)
	 * @param AUXPOS		the aux pos to add
	 */
	public void setAuxiliaryPosition(String keyT, int keyNum, Position AUXPOS)
	{
		if(!_auxPosTable.containsKey(keyT))
		{
			// A TreeMap keeps each type's positions sorted by number, so getAuxiliaryPositions
			// returns them in ascending number order whatever the insertion order.
			_auxPosTable.put(keyT, new TreeMap());
		}
		((TreeMap)_auxPosTable.get(keyT)).put(new Integer(keyNum), AUXPOS);
	}
	
	/**
	 * Set all auxiliary positions of type T using the provided positions
	 * (provided position lists must be in proper order)
	 * 
	 * @param T  the type of data ("cre_halo_sel")
	 * @param POSITIONS		a vector of Position objects
	 */
	public void setAllAuxiliaryPositions(String T, Vector POSITIONS)
	{
		// Positions are numbered from 0 in vector order. Entries numbered at or above
		// POSITIONS.size() from an earlier call are kept, not removed.
		for(int i=0; i<POSITIONS.size(); i++)
		{
			setAuxiliaryPosition(T, i, (Position)POSITIONS.get(i));			
		}
	}

	
	
	/**
	 * Get collection of auxilliary positions corresponding to key/t/type
	 * 
	 * @param T  the type of data ("cre_halo_sel")
	 * @return a vector of selected data
	 */
	public Collection getAuxiliaryPositions(String T)
	{
	  // A null or unknown type gives a new empty Vector that is not linked to this pointing.
	  if(T != null && _auxPosTable.get(T) != null)
	  {
	    // values() is a live view of the TreeMap, so removing from the returned collection removes
	    // from this pointing.
	    return ((TreeMap)_auxPosTable.get(T)).values();
	  }
	  else return(new Vector());
	}
	
	/**
	 * @return a enumeration of all keys in the AuxPos hashtable
	 */
	public Enumeration getAuxiliaryPositionTypes()
	{
		// Hashtable key order is unspecified and need not match insertion order.
		return(_auxPosTable.keys());
	}

	
	
	/** 
	 * Get the survey area this pointing belongs to 
	 * @return the number used to identify the survey area this pointing belongs to
	 */
	public int getSurveyAreaNumber() { return _surveyAreaNumber; }
	
	/** 
	 * Set the survey area this pointing belongs to 
	 * 
	 * @param SURVEY_AREA_NUMBER number used to identify the survey area this pointing belongs to
	 */
	public void setSurveyAreaNumber(int SURVEY_AREA_NUMBER) { _surveyAreaNumber = SURVEY_AREA_NUMBER; }
	
	/**
	 * Returns the internal table itself, so changes made through it change this pointing.
	 */
	public Hashtable getAuxPosTable() { return _auxPosTable; }
	
	/**
	 * The other methods cast entries to TreeMap keyed by Integer, so a replacement table must keep
	 * that layout.
	 */
	public void setAuxPosTable(Hashtable TABLE) { _auxPosTable = TABLE; }
	
	/**
	 * @return the String representation of this pointing
	 */
	public String toString()
	{
		// For example, x=75.0, y=-71.0, a=0.0, area 3 and info "Tile1" give "(75.0, -71.0, 0.0)//
		// 3-Tile1".
		return "(" + x + ", " + y + ", " + a + ")" + "// " + _surveyAreaNumber + "-" + info;
	}
}
