package survey.util;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
  Converter of XML files to GNUPLOT files for plotting. This class is a
  free-standing command line application as well as a plugin for the
  GUI survey application.

  The file <code>sadt.gnuplot</code> containing GNUPLOT commands is
  written. Three files with coordinates are written:

    <ul>
    <li><code>TILE.txt</code> - Tile positions in RA DEC.
    <li><code>PAWPRINT.txt</code> - Pawprint positions in RA DEC.
    <li><code>AUX_POS.txt</code> - Auxiliary positions in RA DEC.
    </ul>

  In addition, one file of auxiliary positions is written per detector
  and pawprint. The gnuplot file contains one plot command per such
  file, each plotting it together with the three files above.
*/
public class OutputConverter {
  public static final String GNUPLOT_COMMAND_FILE = "sadt.gnuplot"; 
  private static final String GUI_TEXT = "Convert Existing XML File To Gnuplot ...";
  private FileUtil _fileUtil = null;
  private Component _parentComponent = null;


  /* -- Command line application interface -------------------------- */

  /**
    @param args Command line arguments. Takes two; a SADT XML file and a directory to place results in.  Call <pre>java survey.util.OutputConverter -h</pre> for help. 
  */
  public static void main(String args[]) {
    // Print usage unless an input file and a result directory are given.
    if(args.length < 2
       || args[0].equals("-h")) {
      // Converting the class to a string gives "class survey.util.OutputConverter"; substring(6)
      // drops the "class " prefix.
      System.out.println("Usage: " 
                         + ("" + OutputConverter.class).substring(6)
                         + " <sadt output xml file> <result directory>");
      return;
    }

    convert(args[0], new File(args[1]));
  }


  public void convertAndSave() {
    if(_fileUtil == null) {
      _fileUtil = new FileUtil(_parentComponent);
    }
    // Ask for input file. Must be an XML file.
    _fileUtil.setDialogTitle("Open Existing SADT Outfile XML File.");
    File file = _fileUtil.fileOpen();
    if(file == null)
      return;

    // Result directory. The gnuplot command file will be called
    // GNUPLOT_COMMAND_FILE. Files with coordinates will be
    // called TILE, PAWPRINT, AUX_POS, <detector>_<pawprint>.txt.
    JFileChooser fc = new JFileChooser(file.getParent());
    fc.setDialogTitle("Select gnuplot output directory.");
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Only an approved selection goes on; a cancelled dialog may still hold a selection.
    int option = fc.showOpenDialog(_parentComponent);
    File dir = fc.getSelectedFile();

    if(option != JFileChooser.APPROVE_OPTION || dir == null)
      return;
    
    if(dir.exists() && dir.isFile()) {
      JOptionPane.showMessageDialog(_parentComponent, "File " + dir
                                    + " exists and is not a directory.",
                                    "File is not a directory.",
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }
    else if(dir.exists()) { 
      // Only OK continues; closing the dialog cancels. The directory is not emptied, and files
      // with the same names are overwritten.
      int choice = JOptionPane.showConfirmDialog(_parentComponent,
                                                 "Directory " + dir
                                                 + " exists. Do "
                                                 + "you want to replace "
                                                 + "it?",
                                                 "Directory exists, Replace?",
                                                 JOptionPane.OK_CANCEL_OPTION, 
                                                 JOptionPane.WARNING_MESSAGE);
      if(choice != JOptionPane.OK_OPTION) {
        return;
      }
    }

    convert(file.getPath(), dir);
  }


  public static void convert(String xmlInputFile, File resultDir) {
    if(resultDir.isFile()) {
      System.out.println("Result directory could not be created because a file of the same name already exist.");
      return;
    }
    else if(!resultDir.exists()
            && !resultDir.mkdir()) {
      System.out.println("Result directory could not be created.");
      return;
    }

    // Transform file into an empty SURVEY XML document. 
    Document inputDom = null;
    Transformer transformer = null;
    DocumentBuilderFactory documentBuilderFactory = null;
    DocumentBuilder documentBuilder = null;

    // Identity transformer used to copy the input file into the DOM.
    try {
      TransformerFactory transformerFactory = TransformerFactory.newInstance(); 
      transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    } catch(TransformerConfigurationException tcf) {
      tcf.printStackTrace();
    }

    // Empty DOM.
    try {
      documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilder = documentBuilderFactory.newDocumentBuilder();
      // Parsed only to obtain a Document object. Its root is removed below, because a document may
      // hold only one root element and the transform appends the input's root.
      inputDom = documentBuilder.parse(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SURVEY></SURVEY>".getBytes()));
    } catch(ParserConfigurationException pce) {
      pce.printStackTrace();
    } catch(SAXException se) {
      se.printStackTrace();
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }

    // Get the data from the XML file.
    try {
      inputDom.removeChild(inputDom.getDocumentElement());
      transformer.transform(new StreamSource(new FileInputStream(xmlInputFile)),
                            new DOMResult(inputDom));
    } catch(TransformerException te) {
      throw new IllegalArgumentException("Could not read " + xmlInputFile + ": " + te.getMessage(), te);
    } catch(FileNotFoundException fnfe) {
      throw new IllegalArgumentException("Could not read " + fnfe.getMessage(), fnfe);
    }

    // Write gnuplot command file and data files.
    String tileFileName = "TILE.txt";
    String pawprintFileName = "PAWPRINT.txt";
    String auxPosFileName = "AUX_POS.txt";
    try {
      // Tiles.
      PrintWriter tilePw = new PrintWriter(new FileOutputStream(new File(resultDir, tileFileName)));
      // getElementsByTagName searches all descendants. AUX_POS elements nested in pawprints
      // therefore also end up in AUX_POS.txt.
      NodeList tiles = inputDom.getDocumentElement().getElementsByTagName("TILE");
      // printCoordinates closes each writer it is given.
      printCoordinates(tilePw, tiles);

      // Pawprints.
      PrintWriter pawPw = new PrintWriter(new FileOutputStream(new File(resultDir, pawprintFileName)));
      NodeList pawprints = inputDom.getDocumentElement().getElementsByTagName("PAWPRINT");
      printCoordinates(pawPw, pawprints);

      // Auxiliary positions.
      PrintWriter auxPw = new PrintWriter(new FileOutputStream(new File(resultDir, auxPosFileName)));
      NodeList auxpos = inputDom.getDocumentElement().getElementsByTagName("AUX_POS");
      printCoordinates(auxPw, auxpos);

      // Auxiliary detector files.
      String detectorFilenames[] = printAuxPosCoordinates(resultDir, pawprints);
      
      // Gnuplot plot command file.
      StringBuffer sb = new StringBuffer();
      // One plot and one "pause -1" per detector file, so gnuplot waits for Enter between plots.
      // With no detector files, the command file holds only an empty line.
      for(int i = 0; i < detectorFilenames.length; ++i) {
        sb.append("plot '" + tileFileName + "', '" + pawprintFileName 
                  + "', '" + auxPosFileName + "', '" 
                  + detectorFilenames[i] + "'\n");
        sb.append("pause -1\n");
      }
      PrintWriter commandPw = new PrintWriter(new FileOutputStream(new File(resultDir, GNUPLOT_COMMAND_FILE)));
      commandPw.println(sb.toString());
      commandPw.close();
    } catch(FileNotFoundException fnfe) {
      fnfe.printStackTrace();
    }
  }


  /**
   * Writes one "ra dec" line per element and closes the writer. A missing attribute yields an
   * empty string.
   */
  public static void printCoordinates(PrintWriter pw, NodeList nl) {
    for(int i = 0; i < nl.getLength(); ++i) {
      Element e = (Element)nl.item(i);
      pw.println(e.getAttribute("ra") + " " + e.getAttribute("dec"));
    }
    pw.close();
  }
  

  /**
    Prints aux positions to files. File names contain the detector id
    accepted as an attribute of the AUX_POS element, or 'default' if
    none was defined. Also, files names contain a number indicating
    which pawprint they belong to.

    @param dir The directory to write the files in.
    @param pawprints The list of pawprints to print aux_pos elements for.
    @return The file names that were written. This list may be used to produce a plot command for gnuplot.
  */
  public static String[] printAuxPosCoordinates(File dir, NodeList pawprints) {
    PrintWriter pw = null;
    Element element = null;
    NodeList children = null;
    String detectorId = null, key = null;
    Hashtable detectors = new Hashtable();
    Vector vec = null;
    Element pawprint = null;
    for(int i = 0; i < pawprints.getLength(); ++i) {
      pawprint = (Element)pawprints.item(i);
      if(!pawprint.getNodeName().equals("PAWPRINT")) {
        throw new IllegalArgumentException("Nodes in list provided to method printAuxPosCoordinates() must be PAWPRINT elements.");
      }
      children = pawprint.getElementsByTagName("AUX_POS");
      for(int j = 0; j < children.getLength(); ++j) {
        element = (Element)children.item(j);
        if(element.hasAttribute("detector_id")) {
          detectorId = element.getAttribute("detector_id");
        }
        else {
          detectorId = "default";
        }
        // The index keeps the same detector in different pawprints in separate files.
        key = detectorId + "_" + i;
        if(!detectors.keySet().contains(key)) {
          detectors.put(key, new Vector());
        }
        ((Vector)detectors.get(key)).add(element.getAttribute("ra") + " " + element.getAttribute("dec"));
      }
    }

    // Write data files and keep record of those.
    Enumeration detectorIds = detectors.keys();
    Vector filenames = new Vector();
    String filename = null;
    while(detectorIds.hasMoreElements()) {
      detectorId = (String)detectorIds.nextElement();
      vec = (Vector)detectors.get(detectorId);
      try {
        filename = detectorId + ".txt";
        File outFile = new File(dir, filename);
        // detector_id comes from the input file and may contain path parts such as "../". Names
        // that resolve outside the result directory are skipped.
        if(!isInsideDirectory(dir, outFile)) {
          System.out.println("Detector file " + filename
                             + " is not inside the result directory. Skipping.");
          continue;
        }
        pw = new PrintWriter(new FileOutputStream(outFile));
        // Recorded only after the file was opened, so only files that were actually created are
        // plotted.
        filenames.add(filename);
        for(int i = 0; i < vec.size(); ++i) {
          pw.println(vec.get(i));
        }
        pw.close();
      } catch(FileNotFoundException fnfe) {
        fnfe.printStackTrace();
      } catch(IOException ioe) {
        ioe.printStackTrace();
      }
    }

    String filenameArr[] = new String[filenames.size()];
    filenames.copyInto(filenameArr);
    return filenameArr;
  }


  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    // The trailing separator keeps "/out" from matching "/outside/x.txt".
    if(!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }


  public void setParentComponent(Component parentComponent) {
    _parentComponent = parentComponent;
    // Replaced so that the dialogs use the new parent.
    _fileUtil = new FileUtil(_parentComponent);
  }


  /* -- Plugin interface ------------------------------------------- */

  public String getGuiText() {
    return GUI_TEXT;
  }


}
// End of file OutputConverter.java.
