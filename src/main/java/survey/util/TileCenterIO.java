package survey.util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.JTextField;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.area.PrimitivePattern;
import survey.sphere.SphereUtil;

//*******************************************************
//CLASS OVERVIEW
//******************************************************
/**
 * <P>
 * This class provides capabilities to import and export tile center lists
 * (optional tile name, RA, Dec and angle per line) as ASCII files.
 *
 */
public class TileCenterIO implements SurveyExporter
{
	//SURVEY BOUNDARY LIMITS THROWN INTO PATTERN TABLE, etc...
	/** the minimum RA boundary of the current tile set */
	private double _raMin = 0.0;
	
	/** the maximum RA boundary of the current tile set */
	private double _raMax = 0.0;
	
	/** the southern boundary of the current tile set */
	private double _decMin = 0.0;
	
	/** the northern boundary of the current tile set */
	private double _decMax = 0.0;
	
	//IO-RELATED 
	protected HMS hms = new HMS();
	protected DMS dms = new DMS();
	
	//GUI/APPLICATION-RELATED
	protected Vector _pointings = new Vector();
	
  protected AreaTableWidget _surveyAreaTable = new AreaTableWidget();
	
	/** text displayed in gui button */
	private static final String GUI_TEXT = "Export Tile Center List ...";
	
	/** file extensions for tile center files */
	private static final String[] TILE_CENTER_SUFFIX = {"cen"};
		
	/**  Gui forms utility, for displaying file chooser dialog */
	protected FileUtil _fileUtil = null;
	
	/**  the reference to the parent component, (display's parent) */
	protected Component _parentComponent = null;
	
	/**  the reference to the status bar */
	protected JProgressBar _progressBar = null;

	/**
	 * Reads in a file containing tile center data, one tile per line
	 * in the form [\"TileName\"] RA Dec Angle, and computes the bounding survey area
	 *
	 * @param POINTINGS_VECTOR the vector to store the pointing objects in (is emptied first)
	 * @param CURRENT_AREA_FIELD an editable text field containing the current survey area
	 * @param PP the pattern placer area
	 * @param prop additional properties
	 * @return flag indicating success or failure
	 */
	public boolean read(Vector POINTINGS_VECTOR, JTextField CURRENT_AREA_FIELD, PrimitivePattern PP, Hashtable prop)
	throws IOException
	{
		//SELECT AN ASCII FILE TO READ IN FROM
		File file = _fileUtil.fileOpen();
		// A null file means the chooser was cancelled. The vector is cleared only after this
		// point, so cancelling keeps the previous pointings.
		if (file == null)
			return(false);
		
		//OPEN AN INPUT STREAM TO READ THE FILE
		FileInputStream inputStream = new FileInputStream(file);
		
		//CLEAR VECTOR OF PREVIOUS VALUES
		POINTINGS_VECTOR.clear();
		
		//READ IN ALL CONTENTS OF THE FILE
		byte[] fileContentAsArray = new byte[inputStream.available()];
		inputStream.read(fileContentAsArray);
		inputStream.close();
		
		//CREATE A LINE NUMBER READER FOR THE FILE CONTENTS, 
		//SO THAT WE CAN READ FROM A STRING RATHER THAN A FILE
		StringReader stringReader = new StringReader(new String(fileContentAsArray));
		LineNumberReader reader = new LineNumberReader(stringReader);
		
		//VARIABLES AND CONTAINERS FOR USE IN READING IN 
		//FILE LINES, BUT ALSO INCLUDED HERE FOR POSSIBLE 
		//ERROR REPORTING WHEN FORMAT IS BAD, ETC
		String line = null;
		StringTokenizer tokenizer = null;
		String inputString = null;
		String tileName = null;
		double x = 0.0;
		double y = 0.0;
		double angle = 0;
		SurveyPointing nextPointing = null;
		
		do
		{
			// The loop ends only when readLine returns null. Empty lines are skipped.
			line = reader.readLine();
			if (line != null) line = line.trim();
			
			if (line != null && line.length() != 0)
			{
				//THE TILE NAME WAS IN QUOTES, EXTRACT THAT FIRST
				if(line.startsWith("\""))
				{
					// Splitting on the quote character turns "\"LMC-Bar Tile1\"  75.1234 -71.3456
					// 0.000" into the name "LMC-Bar Tile1" and the rest "  75.1234 -71.3456
					// 0.000".
					StringTokenizer quoteTokenizer = new StringTokenizer(line, "\"");
					tileName = quoteTokenizer.nextToken(); // THIS IS THE TILE NAME
					line = quoteTokenizer.nextToken();        // THIS IS NOW THE REST OF THE LINE
				}
				
				
				tokenizer = new StringTokenizer(line, " \t");
				
				// A line holding only spaces or tabs gives no tokens and adds no pointing.
				if(tokenizer.hasMoreTokens())
				{
					try
					{
						inputString = tokenizer.nextToken().trim();
						x = Double.parseDouble(inputString);
					}
					catch (NumberFormatException nfe)
					{
						// The offending token is cut to 10 characters, so "abcdefghijkl" is shown
						// as "abcdefghij...". The exception aborts the whole read:
						// POINTINGS_VECTOR keeps the pointings parsed so far, and _pointings is
						// not replaced.
						throw new BadFileFormatException("Illegal file format: Expected a double, got  " +
								inputString.substring(0, 10 < inputString.length() ? 10 : inputString.length()) +
								(10 < inputString.length() ? "...  " : "") + "\n\n" +
								"Expected format:\n      [\"TileName\"]   RA   Dec   Angle \n\n"+"" +
								"Example:\n" +
								"      \"LMC-Bar Tile1\"  75.1234  -71.3456  0.000\n" +
								"      \"LMC-Bar Tile2\"  75.4567  -71.3456  0.000\n" +
								"      75.79   -71.3456  0.000\n" +
								"      76.1233  -71.3456  0.000");
					}
					
					// Dec and angle are optional. A missing one keeps the value parsed on an
					// earlier line, or 0.0 if no earlier line had it.
					if(tokenizer.hasMoreTokens())
					{
						try
						{
							inputString = tokenizer.nextToken().trim();
							y = Double.parseDouble(inputString);
						}
						catch (NumberFormatException nfe)
						{
							throw new BadFileFormatException("Illegal file format: expected a double, got " +
									inputString.substring(0, 10 < inputString.length() ? 10 : inputString.length()) +
									(10 < inputString.length() ? "...  " : "") + "\n\n" +
									"Expected format:\n      [\"TileName\"]   RA   Dec   Angle \n\n"+"" +
									"Example:\n" +
									"      \"LMC-Bar Tile1\"  75.1234  -71.3456  0.000\n" +
									"      \"LMC-Bar Tile2\"  75.4567  -71.3456  0.000\n" +
									"      75.79   -71.3456  0.000\n" +
									"      76.1233  -71.3456  0.000");
						}
					}
					
					if(tokenizer.hasMoreTokens())
					{
						try
						{
							inputString = tokenizer.nextToken().trim();
							angle = Double.parseDouble(inputString);
						}
						catch (NumberFormatException nfe)
						{
							throw new BadFileFormatException("Illegal file format: expected a double, got " +
									inputString.substring(0, 10 < inputString.length() ? 10 : inputString.length()) +
									(10 < inputString.length() ? "...  " : "") + "\n\n" +
									"Expected format:\n      [\"TileName\"]   RA   Dec   Angle \n\n"+"" +
									"Example:\n" +
									"      \"LMC-Bar Tile1\"  75.1234  -71.3456  0.000\n" +
									"      \"LMC-Bar Tile2\"  75.4567  -71.3456  0.000\n" +
									"      75.79   -71.3456  0.000\n" +
									"      76.1233  -71.3456  0.000");
						}
					}
					
					// tileName is not reset per line. An unquoted line gets the name of the last
					// quoted line, or null before any quoted line.
					nextPointing = new SurveyPointing(x, y, tileName);
					nextPointing.a = angle;
					if(nextPointing != null) POINTINGS_VECTOR.add(nextPointing);
					
				}
			}
		}  while (line != null);
		
		// This covers an empty file and a file of blank lines. It also guarantees that
		// _calculateSurveyArea finds an element at index 0.
		if (POINTINGS_VECTOR.isEmpty())
		{
			throw new BadFileFormatException("File contains no valid Tile Centers\n\n" +
					"Expected format:\n      [\"TileName\"]   RA   Dec   Angle \n\n"+"" +
					"Example:\n" +
					"      \"LMC-Bar Tile1\"  75.1234  -71.3456  0.000\n" +
					"      \"LMC-Bar Tile2\"  75.4567  -71.3456  0.000\n" +
					"      75.79   -71.3456  0.000\n" +
					"      76.1233  -71.3456  0.000");
		}

		//EMPTY FORMER, STORE NEW STUFF AWAY (unless the former is the vector just filled)
		if (_pointings != POINTINGS_VECTOR) _pointings.clear();
		// From here _pointings and the caller's vector are the same object, so later changes to
		// either are seen by both.
		_pointings = POINTINGS_VECTOR;
		
		//DETERMINE and FILL the SURVEY AREA BOUNDARY VALUES
		_calculateSurveyArea(POINTINGS_VECTOR);
		
		return(true);
	}
	
	/**
	 * Given a vector of pointings, calculates bounding area
	 * 
	 * @param input	the vector of pointings
	 */
	private void _calculateSurveyArea(Vector input)
	{
		//MAKE A COPY OF THE INPUT VECTOR
		Vector pointings = new Vector(input);
		SphereUtil.makeContiguous(pointings); // make all RA's in the sample continuous
		
		//INITIALIZE THE BOUNDARY-DEFINING VARIABLES
		SurveyPointing first = (SurveyPointing)pointings.get(0);
		_raMin = first.x;
		_raMax = first.x;
		_decMin = first.y;
		_decMax = first.y;
		
		//FIND OUTLYING BOUNDS
		for (int i=0; i<pointings.size(); i++) 
		{
			SurveyPointing p = (SurveyPointing)pointings.get(i);
			if ( p.x < _raMin) _raMin = p.x;
			if (p.x > _raMax) _raMax = p.x;
			if(p.y < _decMin) _decMin = p.y;
			if (p.y > _decMax) _decMax = p.y;
		}
		// pad the bounds so that the outermost tiles are enclosed
		_raMin -= 0.6513930555555555;
		_raMax += 0.6513930555555555;
		_decMin -= 0.4302111111111111;
		_decMax += 0.4302111111111111;
	}
		
	/**
	 * Method to return data needed by sky coverage table to properly determine proper model/view
	 * format.  This packages the computed survey area boundaries in a format for the 
	 * sky coverage table to use 
	 * 
	 * @return a data array formatted for the AreaTableWidget table model
	 */
	public Object[][] getSurveyAreaTableData()
	{
		//CONVERT GEODESIC REP TO STRING REP IN HRS DEG FORMAT 
		hms.setVal(_raMin/15.0);
		dms.setVal(_decMin);
		String minRaStr = "" + hms;
		String minDecStr = "" + dms;
		
		hms.setVal(_raMax/15.0);
		dms.setVal(_decMax);
		String maxRaStr = "" + hms;
		String maxDecStr = "" + dms;
		
		//GET DATA TO DEFINE TABLE ROW FOR THIS AREA
		Object[][] areaTableData = new Object[][]
		                                       {
				{AreaTableWidget.TYPE_COORDINATE_RANGE, minRaStr, minDecStr, maxRaStr, maxDecStr, new Double(0.0), RaDecUtil.getCoordSysName(RaDecUtil.FK5), new Boolean(false)}
		};
		
		//RETURN THE DATA
		return(areaTableData);
	}
	
	/**
	 * Method to return survey area boundary values as a string
	 * 
	 * @return the string rep of area corner boundary values
	 */
	public String getAreaDefinitionString()
	{
		// The order is minimum RA, minimum Dec, maximum RA, maximum Dec, then the system name, for
		// example "74.35 -72.0 76.65 -70.5 FK5".
		return(_raMin + " " + _decMin + " " + _raMax + " " + _decMax + " " + "FK5");
	}
	
	//**********************************************
	//SURVEY EXPORTER INTERFACE METHODS
	//**********************************************
	/**
	 * Sets reference components from main driver in charge of gui utils 
	 * 
	 * @param parent the reference to the parent component used for filedialog
	 * @param statusBar the reference to the status progress bar
	 */
	public void setGuiComponents(Component parent, JProgressBar statusBar)
	{
		_parentComponent = parent;
		_progressBar = statusBar;
		
		// read() dereferences _fileUtil without a null check, so this method must run before read.
		_fileUtil = new FileUtil(_parentComponent, TILE_CENTER_SUFFIX);
	}	

	
	/**
	 * Method called to export current survey pointing data to an ASCII file
	 * 
	 * @param filenameBase			the filename for output file (not null)
	 * @param areaDef 						the AreaDefinition object
	 * @param pointingVector			the vector of survey pointings
	 * @param phase               the step between exported pointings
	 * @param xmlOutputSwitches   key/value pairs storing output flags
	 */
	public void export(String filenameBase, AreaDefinition areaDef, Vector pointingVector, int phase, Hashtable xmlOutputSwitches)	throws IOException	
	{		
		// LOOK FOR FILE IO UTIL IN CASE READ WAS NOT DONE BUT WRITE IS, SET FILE DEFAULT
		//SET THE DEFAULT FILE TO THE CURRENT AREA, IF NEEDED
		if(_fileUtil == null) _fileUtil = new FileUtil(_parentComponent, TILE_CENTER_SUFFIX, filenameBase);
		// The default file is reset on every export, even when the FileUtil came from
		// setGuiComponents.
		_fileUtil.setDefaultFile(filenameBase);
		
		//CREATE THE PRINT WRITER STREAM FOR SAVING THE DATA
		File file = _fileUtil.fileSaveAs();
		// A cancelled save writes nothing and leaves the progress bar untouched.
		if (file == null)
			return;
		
		PrintStream writer = null;

		// FileOutputStream truncates an existing file here. A null pointingVector therefore still
		// leaves an empty file.
		writer = new PrintStream(new FileOutputStream(file));
		
		// WRITE THE INFORMATION 
		// if called with null params do NOT write files
		if (pointingVector != null)
		{
			// SET UP THE PROGRESS BAR
			_progressBar.setMinimum(0);
			// _progressBar is used without a null check here and below, so setGuiComponents must
			// have supplied it.
			_progressBar.setMaximum(pointingVector.size());
			_progressBar.setString("Exporting Tile Centers...");
			
			// WRITE OUT THE TILE CENTER FILE
			exportTileCenters(writer, filenameBase, pointingVector, phase, xmlOutputSwitches);
		}
		
		if (writer != null)
			writer.close();
		
		// CLEAR THE BAR WHEN DONE
		_progressBar.setValue(0);
		_progressBar.setString("");
	}
	
	
	/**
	 * Writes out a tile center pointings file
	 * 
	 * @param stream						the PrintStream used to write file.
	 * @param filenameBase			the filename for output file (not null)
	 * @param pointingVector		the vector of pointings
	 * @param phase             the step between exported pointings
	 * @param xmlOutputSwitches   key/value pairs storing output flags
	 */
	public void exportTileCenters(PrintStream stream, String filenameBase, 
			Vector pointingVector, int phase, Hashtable xmlOutputSwitches)
	{
		SurveyPointing p = null;
		
		// phase is the stride: 1 writes every pointing and 2 every other one. It must be positive,
		// or i never advances.
		for(int i=0; i<pointingVector.size(); i+=phase)
		{
			p = (SurveyPointing)pointingVector.get(i);
			
			// Pointings with null info are not written at all. Blank info writes the line without
			// a quoted name.
			if(p.info != null)
			{
				if(!p.info.trim().equals(""))
					stream.print("\"" + p.info + "\" ");
				
				// Each line matches the format read() accepts, for example "\"Tile1\" 75.1234
				// -71.3456 0.0000 ". Each value has four decimals and there is a trailing space.
				// The position and angle are those of the tile centre that the first pawprint of a
				// tile carries.
				SurveyPointing c = p.tileCenter != null ? p.tileCenter : p;
				stream.printf(Locale.US, "%1.4f %1.4f %1.4f \n", c.x, c.y, c.a);
			}
			
			// The bar shows the index of the last written pointing, so with phase above 1 it may
			// stop short of the maximum.
			_progressBar.setValue(i);
		}
	}
	
	
	//**********************************************
	//SETTERS/GETTERS
	//**********************************************
  /** @return the gui text for this action */
  public String getGuiText(){ return(GUI_TEXT); }
  
  /** set the global reference to the vector of current pointings */
  public void setPointingVectorReference(Vector pointingVector){ _pointings = pointingVector; }
  
  /** set the global reference to the pattern area-table */
  public void setSurveyAreaTableReference(AreaTableWidget table){ _surveyAreaTable = table; }
}
