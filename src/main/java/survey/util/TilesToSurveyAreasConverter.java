package survey.util;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jsky.coords.DMS;
import jsky.coords.HMS;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import survey.vista.VistaIO;

/**
 * A class to convert an SADT XML file that contains TILE definitions but not SURVEY_AREA 
 * definitions that enclose those TILE definitions to the current SADTXML schema where 
 * TILE definitions are enclosed by SURVEY_AREA definition elements.
 * 
 */
public class TilesToSurveyAreasConverter 
{
  /** The parent component to the GUI */
  private Component _parentComponent;
  
  /** The source SADT XML file to be converted */
  private File _sourceFile;
  
  /**
   * The target converted SADT XML file. 
   */
  private File _targetFile;

  /** the DOM document reference for source SADT XML file */
  private Document _sourceDocument;

  /** the DOM document reference for target SADT XML file */
  private Document _targetDocument;
  
  /**
   * Construct by initializing instance variables.
   * 
   * @param parent the parent Component of the GUI.
   */
  public TilesToSurveyAreasConverter(Component parent)
  {
    _parentComponent = parent;
    _sourceFile = null;
    _targetFile = null;
    _sourceDocument = null;
  }
  
  /**
   * Prompt the user to choose an existing TILES-only SADT XML file and a new SURVEY_AREA-including
   * SADT XML file. If the user makes both file selections, convert the source file and save
   * the result into the target file.
   * 
   * @throws Exception - if the conversion is unsuccessful for any reason.
   */
  public void execute()
  throws Exception
  {
    // The finally block clears all four fields on every exit, including exceptions, so the next
    // execute starts with no leftover documents or files.
    try
    {
      // Prompt for the existing file to read
      if (displayOpenFileDialog() == false)
      {
        return;  // Nothing to do.
      }
  
      // Read in the selected source file document
      readSourceXMLFile();
      
      // Make sure the source XML file has TILE definitions
      int tileElements = checkTileElementCount();
      // The warning is shown before any conversion, and the user is never asked for a target file.
      if (tileElements == 0)
      {
        JOptionPane.showMessageDialog(_parentComponent,"There are no TILE elements in the selected XML file to convert.", "No TILE elements", JOptionPane.WARNING_MESSAGE);
        return;
      }
      
      // Convert the XML source data to target format 
      this.convertXMLFile();
      // The source document is released before the save dialog, because only _targetDocument is
      // needed from here on.
      _sourceDocument = null;
      _sourceFile = null;
  
      // Prompt user for name and save location of target file
      if (displaySaveFileDialog() == false)
      {
        return;  // Nothing to do
      }
      
      // Write out the converted XML data to the target file
      this.saveConvertedXMLFile();
    }
    finally
    {
      _sourceDocument = null;
      _sourceFile = null;
      _targetFile = null;
      _targetDocument = null;
    }
  }

  /**
   * Prompt the user to select the existing source SADT XML file.
   * 
   * @return true if the user selected an existing TILES-only XML file; false if the user 
   * cancelled the dialog.
   * 
   * @throws  HeadlessException if this method is called with a headless Window Manager.
   */
  private boolean displayOpenFileDialog()
  throws HeadlessException
  {
    // Create the JFileChooser with the default directory as the current dir
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Select Existing SADT XML File");
    fileChooser.setMultiSelectionEnabled(false);
    
    // Get the source file from the dialog -- return false if no file is chosen or the dialog is cancelled
    int returnVal = fileChooser.showOpenDialog(_parentComponent);
    // Closing the chooser window also returns CANCEL_OPTION, so only an approved selection reaches
    // the line below.
    if (returnVal == JFileChooser.CANCEL_OPTION || returnVal == JFileChooser.ERROR_OPTION)
    {
        _sourceFile = null;
        return false;
    }
    
    // Get the new file name and the directory it's pointing to
    _sourceFile = fileChooser.getSelectedFile();
    return true;
  }
  
  /**
   * Prompt the user to select the converted target SADT XML file.
   * 
   * @return true if the user selected a file save location; false if the user cancelled the dialog.
   * 
   * @throws  HeadlessException if this method is called with a headless Window Manager.
   */
  private boolean displaySaveFileDialog()
  throws HeadlessException
  {
    // Create the JFileChooser with the default directory as the current dir
    JFileChooser fileChooser = new JFileChooser();
    
    // Set the dialog title
    fileChooser.setDialogTitle("Save Converted XML File");
    
   
    /* Prompt for the file name until the user chooses existing file to overwrite, 
       chooses a new file name, or chooses to cancel
    */
    boolean promptAgain = false;
    
    // The chooser reopens only after the user answers No to replacing an existing file.
    do
    {
      promptAgain = false;
      
      // Get the target file name from the dialog -- if no file is chosen or the dialog is closed, return false
      int returnVal = fileChooser.showSaveDialog(_parentComponent);
      if (returnVal == JFileChooser.CANCEL_OPTION || returnVal == JFileChooser.ERROR_OPTION)
      {
        _targetFile = null;
        return false;
      }
      
      // Get the new file name and the directory it's pointing to
      _targetFile = fileChooser.getSelectedFile();
      
      // If the file already exists then ask if user wants to replace it
      if (_targetFile.exists() == true)
      {
        int answer = JOptionPane.showConfirmDialog(_parentComponent, "File " + _targetFile + " exists. Do you want to replace it?", "File exists, replace?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // No asks again, Cancel or closing the window abandons the save, and Yes keeps the
        // chosen file and ends the loop.
        if (answer == JOptionPane.NO_OPTION)
        {
          promptAgain = true;
          _targetFile = null;
          continue;
        }
        else if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
        {
          promptAgain = false;
          _targetFile = null;
          return false;
        }
        else
        {
          promptAgain = false;
        }
      }
          
    } while (promptAgain == true);
    
    return true;
  }
  
  /**
   * The method deserializes the SADT XML file from its physical file representation to 
   * a DOM Document. This is just the first step in mapping source SADT XML TILE definitions 
   * into target XML file SURVEY_AREA:TILE relationships. 
   * 
   * @throws Exception - parse-related or IO exceptions.
   */
  private void readSourceXMLFile()
  throws Exception
  {
    // Do not resolve external entities or load external DTDs
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // setFeature throws ParserConfigurationException if the parser does not recognise a feature,
    // and execute passes that on to its caller.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    _sourceDocument = factory.newDocumentBuilder().parse(_sourceFile);
  }

  /**
   * Converting the source (input) XML is done in two steps: <br>
   * <ol>
   * <li> Populate the target document root with the top-level SURVEY element and attributes</li>
   * <li> Create and populate a SURVEY_AREA element to enclose each TILE element</li>
   * </ol>
   * Output goes into the target document instance variable.
   *  
   * @throws Exception - parse-related or IO exceptions.
   */
  private void convertXMLFile()
  throws Exception
  {

    // Set to an empty XML document skeleton
    String docString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SURVEY></SURVEY>";
    // The skeleton only provides a document whose SURVEY root is replaced below.
    _targetDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(docString.getBytes()));

    // Get reference to the one and only source-document SURVEY element
    NodeList surveyElements =  _sourceDocument.getElementsByTagName("SURVEY");
    // Only the first SURVEY element of the source is used.
    Element survey = (Element)surveyElements.item(0);
    
    // Import the survey element to the new document, without its child nodes.
    Element importedSurvey = (Element)_targetDocument.importNode(survey,false);
    
    // Create backtrack and tile overlap attributes on the new survey document
    importedSurvey.setAttribute("backtrackStep", "0");
    importedSurvey.setAttribute("tileOverlapX", "0");
    
    // Get tile-overlap value from SADT config properties file
    double yOverlap = -Double.parseDouble(SurveyDefCfg.getProperty("1x_STRIP_Y"));
    importedSurvey.setAttribute("tileOverlapY", String.format(Locale.US, "%1$.1f",yOverlap));

    // Replace the new survey element as the root document's XML-Document's document element
    _targetDocument.replaceChild(importedSurvey,_targetDocument.getDocumentElement());
    
    // Get reference to all source-document SURVEY_AREA elements
    NodeList sourceSurveyAreaList = _sourceDocument.getElementsByTagName("SURVEY_AREA");
    
    // Initialize the counters used to generated the target-document SURVEY AREA numbering scheme
    int targetSurveyAreaNumber = 0;
    int saIteration = 0;
    int tileIteration = 0;
    
    // Loop through all source-document SURVEY_AREA elements
    int numSourceSurveyAreas = sourceSurveyAreaList.getLength();
    // Only TILEs inside a SURVEY_AREA are converted. A file whose TILEs all lie outside one passes
    // the count check but yields a SURVEY with no areas.
    for (saIteration = 0; saIteration < numSourceSurveyAreas; saIteration++)
    {
      Element currentSourceSurveyArea = (Element)sourceSurveyAreaList.item(saIteration);
      
      // getElementsByTagName on an element returns every descendant TILE in document order, not
      // only direct children.
      NodeList tileList = currentSourceSurveyArea.getElementsByTagName("TILE");
      // Loop through all TILE elements in the current SURVEY_AREA element
      int numTiles = tileList.getLength();
      for (tileIteration = 0; tileIteration < numTiles; tileIteration++)
      {
        Element currentTile = (Element)tileList.item(tileIteration);
        
        // Create a new target-document SURVEY_AREA element
        Element targetSurveyArea = _targetDocument.createElement("SURVEY_AREA");
        
        // Each tile gets its own survey area, numbered consecutively from 1
        targetSurveyArea.setAttribute("number", String.valueOf(++targetSurveyAreaNumber));
        targetSurveyArea.setAttribute("type", "Geodesic Rectangle");
      
        // Copy the coordinate system of the source survey area
        String targetSurveyAreaCoordinateSystem = currentSourceSurveyArea.getAttribute("coordSys");
        // getAttribute returns an empty string when the attribute is absent, so an empty coordSys
        // is copied as is. The same applies to exclude below.
        targetSurveyArea.setAttribute("coordSys", targetSurveyAreaCoordinateSystem);

        // Set the target-document SURVEY AREA position and orientation attribute values from source-document tile attributes
        setTargetSurveyAreaPositionAndOrientation(importedSurvey, currentTile, currentSourceSurveyArea, targetSurveyArea);
        
        // Set the target-document SURVEY AREA width and height attribute values 
        setTargetSurveyAreaWidthAndHeight(importedSurvey, currentTile, targetSurveyArea);
        
        // Set the target-document SURVEY AREA 'exclude' attribute
        String surveyAreaExclude = currentSourceSurveyArea.getAttribute("exclude");
        targetSurveyArea.setAttribute("exclude", surveyAreaExclude);
        
        // Append the new SURVEY_AREA to the document
        _targetDocument.getDocumentElement().appendChild(targetSurveyArea);
        
        // Import/copy the source-document tile element to the new document
        Element newTile = (Element)_targetDocument.importNode(currentTile,true);
        
        // Append the new tile element to current target-document SURVEY AREA element
        targetSurveyArea.appendChild(newTile);
      }
      
    }
  }

  /**
   * 
   * The method serializes the converted DOM Document to its physical file representation: 
   * the SADT XML file specified by the selected target file object. 
   * 
   * @throws Exception - transformation-related or IO exceptions.
   */
  private void saveConvertedXMLFile()
  throws Exception
  {
    DOMSource source = new DOMSource(_targetDocument);
    StreamResult result = new StreamResult(_targetFile);
      
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // INDENT only affects whitespace in the written file, not its content.
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.transform(source, result);
  }

  /**
   * Return the count of TILE elements found in the source XML document 
   * 
   * @return the number of TILE elements.
   */
  private int checkTileElementCount()
  {
    // Count all TILE elements in the source document
    int tileCount = 0;
    // This counts TILEs anywhere in the document, including any outside a SURVEY_AREA.
    NodeList tileList =  _sourceDocument.getElementsByTagName("TILE");
    tileCount = tileList.getLength();
    return tileCount;
  }

  /**
   * Calculate the target-document SURVEY_AREA position and orientation values from 
   * the source-document TILE attributes and SURVEY level tileAngle attribute.
   * 
   * @param sourceSurvey - the source document's SURVEY element.
   * @param sourceTile - the tile element from the source document for this conversion.
   * @param sourceSurveyArea - the SURVEY_AREA element from the source document enclosing the tile.
   * @param targetSurveyArea - the SURVEY_AREA element from the target document for this conversion.
   * 
   * @throws Exception - exception during the conversion process.
   */
  private void setTargetSurveyAreaPositionAndOrientation(Element sourceSurvey, Element sourceTile, Element sourceSurveyArea, Element targetSurveyArea) throws Exception
  {
    // Given
    String given_raStr = sourceTile.getAttribute("ra");
    double given_raDegs = Double.valueOf(VistaIO.pafHmsToDeg(given_raStr));
    
    String given_decStr = sourceTile.getAttribute("dec");
    double given_decDegs = Double.valueOf(VistaIO.pafDmsToDeg(given_decStr));
    
    // Offangle = colAngle in aw 
    String given_colAngleStr = sourceTile.getAttribute("offangle");
    double given_colAngleDegs = Double.valueOf(given_colAngleStr);
    
    // Add the survey-wide tile angle, if available
    if (sourceSurvey.hasAttribute("tileAngle") == true)
    {
      String given_baStr = sourceSurvey.getAttribute("tileAngle");
      // tileAngle must be an integer string: Integer.valueOf rejects "45.5" with
      // NumberFormatException.
      int given_baInts = Integer.valueOf(given_baStr);
      // The survey-wide angle is added before conversion. For example, offangle 10.0 with
      // tileAngle 90 gives 100.0.
      given_colAngleDegs += given_baInts;
    }
    
    // Derived
    // Convert the colAngle to posAngle
    double derived_posAngle = SdtXML.offAngleToPosAngle(given_colAngleDegs);

    AnglePoint2D point = new AnglePoint2D();
    point.x = given_raDegs;
    point.y = given_decDegs;
    point.a = derived_posAngle;
    
    // The input system is always RaDec
    int inputSystem = RaDecUtil.FK5;
    
    // The output system is whatever the new area is going to be
    int outputSystem = AreaDefinition.getSystem(sourceSurveyArea.getAttribute("coordSys"));
    
    // Convert the point and angle
    RaDecUtil.convertAngle(point, inputSystem, outputSystem);
    
    // Extract the new converted values
    double newRa = point.getX();
    double newDec = point.getY();
    double newAngle = point.a;
    
    // Format the new values the way SADT XML files expect them. 
    String[] newLongLatStr = formatLongLat(newRa, newDec, outputSystem);

    String newLongStr = newLongLatStr[0];
    String newLatStr = newLongLatStr[1];
    // The position angle keeps four decimals, so 12.345678 is written as "12.3457".
    String newAngleStr = String.format(Locale.US, "%1$.4f",newAngle);
    
    // Output
    targetSurveyArea.setAttribute("long", newLongStr);
    targetSurveyArea.setAttribute("lat", newLatStr);
    targetSurveyArea.setAttribute("posangle",newAngleStr);
  }

  /**
   * Format a position the way SADT XML files store it: for FK5 and FK4 the
   * longitude is constrained to [0, 360) degrees and written as HMS and the latitude
   * as DMS; for other systems both values are written as plain decimal degrees.
   *  
   * @param raDegs - Given RA value represented as decimal Degrees
   * @param decDegs - Given DEC value represented as decimal Degrees
   * @param system - the coordinate system of the values
   * @return A String array containing formatted RA and DEC values
   */
  private String[] formatLongLat(double raDegs, double decDegs, int system)
  {
    String[] longLatStrings = new String[2];
    
    if (system == RaDecUtil.FK4 || system == RaDecUtil.FK5)
    {
      // Constrain RA to [0 - 360) range
      double wrappedRa = (raDegs % 360.0 + 360.0) % 360.0;
      
      HMS ras = new HMS();
      // HMS takes hours, so 75.0 degrees becomes 5.0 hours.
      ras.setVal(wrappedRa / 15.0);
      
      DMS dec = new DMS();
      dec.setVal(decDegs);
  
      longLatStrings[0] = ras.toString();
      longLatStrings[1] = dec.toString();
    }
    else
    {
      // Other systems keep the full double text, with no rounding and no wrapping of the
      // longitude.
      longLatStrings[0] = String.valueOf(raDegs);
      longLatStrings[1] = String.valueOf(decDegs);
    }

    return longLatStrings;
  }

  
  /**
   * Set the target SURVEY_AREA element's width and height from the configured
   * geodesic size of the tile's pattern, rotated by the survey tileAngle if present.
   * 
   * @param sourceSurvey - the source document's SURVEY element.
   * @param sourceTile - the tile element from the source document for this conversion.
   * @param targetSurveyArea - the SURVEY_AREA element from the target document for this conversion.
   * 
   * @throws Exception - if anything goes wrong 
   */
  private void setTargetSurveyAreaWidthAndHeight(Element sourceSurvey, Element sourceTile, Element targetSurveyArea) throws Exception
  {
    // Get the tile's survey pattern string value and resolve to the selected pattern 
    Element sourcePatternElement = (Element)sourceTile.getElementsByTagName("PATTERN").item(0);
    String patternStr = sourcePatternElement.getTextContent();
    // The pattern number is the single character at index 4 of the PATTERN text. A shorter text
    // throws StringIndexOutOfBoundsException, and a non-digit throws NumberFormatException.
    int selectedPattern = Integer.valueOf(patternStr.substring(4,5));
    
    // Set the target (new document) survey area's width and height to the
    // configured values for the pattern
    String newWidthAttribute = null;
    String newHeightAttribute = null;
    // Only patterns 1, 3 and 6 have configured sizes. Any other number leaves both attributes
    // null, and so unrotated.
    if (selectedPattern == 1)
    {
      newWidthAttribute = SurveyDefCfg.getProperty("TILE1.GEODESIC_WIDTH");
      newHeightAttribute = SurveyDefCfg.getProperty("TILE1.GEODESIC_HEIGHT");
    }
    else if (selectedPattern == 3)
    {
      newWidthAttribute = SurveyDefCfg.getProperty("TILE3.GEODESIC_WIDTH");
      newHeightAttribute = SurveyDefCfg.getProperty("TILE3.GEODESIC_HEIGHT");
    }
    else if (selectedPattern == 6)
    {
      newWidthAttribute = SurveyDefCfg.getProperty("TILE6.GEODESIC_WIDTH");
      newHeightAttribute = SurveyDefCfg.getProperty("TILE6.GEODESIC_HEIGHT");
    }
    
    // The configured width and height values are not rotated with respect to the 
    // survey top-level tileAngle
    if (sourceSurvey.hasAttribute("tileAngle") && newWidthAttribute != null)
    {
      int given_tileAngleDegs = Integer.valueOf(sourceSurvey.getAttribute("tileAngle"));
      double givenWidth =  Double.valueOf(newWidthAttribute);
      double givenHeight = Double.valueOf(newHeightAttribute);
      
      // Rotate the width and height given survey top-level tileAngle, offAngle conventions
      double[] rVals = ConfigurationDialogue.rotateWidthAndHeight(givenWidth, givenHeight, given_tileAngleDegs);
      
      // Assign new rotated width and height attribute values (as strings)
      newWidthAttribute = String.valueOf(rVals[0]);
      newHeightAttribute = String.valueOf(rVals[1]);
    }

    // Assign new width and height attribute values (could be rotated or not)
    targetSurveyArea.setAttribute("width", newWidthAttribute);
    targetSurveyArea.setAttribute("height", newHeightAttribute);
    
  }

}
