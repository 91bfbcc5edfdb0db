package survey.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
  This class does file input output, using a Java GUI.
*/
public class FileUtil extends FileFilter {

  // For the FileFilter and JFileChooser.
  private String _acceptedFileSuffixes[] = null;
  /**
   * Preselected by fileSaveAs; it takes priority over _currentFile whenever it is set.
   */
  private File _defaultFile = null;
  /**
   * Set only by an approved dialog or setCurrentFile; fileSave returns it without asking again.
   */
  private File _currentFile = null;
  private JFileChooser _fileChooser = new JFileChooser();
  private Component _parentComponent = null;
  private boolean _unsavedEdits = false;

  
  /* -- FileUtil constructors -------------------------------------- */

  public FileUtil(Component parentComponent) {
    _parentComponent = parentComponent;
  }


  /**
    @param acceptedSuffixes An array containing the suffixes of files that this file uti file filter will accept.
  */
  public FileUtil(Component parentComponent, String acceptedSuffixes[]) {
    this(parentComponent);
    _acceptedFileSuffixes = acceptedSuffixes;
    // This object is also the chooser's filter, so accept() decides which files are listed.
    _fileChooser.addChoosableFileFilter(this);
    _fileChooser.setFileFilter(this);
  }


  /**
    @param acceptedSuffixes An array containing the suffixes of files that this file uti file filter will accept.
    @param defaultFileBase The name of the file to be shown 
  */
  public FileUtil(Component parentComponent,
		  String acceptedSuffixes[],
		  String defaultFileBase) {
    this(parentComponent, acceptedSuffixes);
    setDefaultFile(defaultFileBase);
  }


  /* -- Public methods --------------------------------------------- */

  public boolean isSaved() {
    return !_unsavedEdits;
  }

  public void setEdited(boolean edited) {
    _unsavedEdits = edited;
  }

  public void setDialogTitle(String title) {
    _fileChooser.setDialogTitle(title);
  }


  /**
   * Needs a suffix array with at least one entry, because the first suffix forms the name. For
   * example, a null base with suffixes {"xml"} gives "survey.xml".
   */
  public void setDefaultFile(String inBaseFile) {
    if(inBaseFile == null
       || inBaseFile.length() == 0)
      inBaseFile = "survey";
    _defaultFile = new File(inBaseFile + "." + _acceptedFileSuffixes[0]);
  }

  public File fileOpen() {
    File file = null;
    if(_currentFile != null)
      _fileChooser.setSelectedFile(_currentFile);

    // Send up the gui chooser dialog.
    int option = _fileChooser.showOpenDialog(_parentComponent);

    // Handle input
    if (option != JFileChooser.APPROVE_OPTION)
      return null;

    file = _fileChooser.getSelectedFile();
    // A path that exists but is not a regular file, such as a directory, is rejected. A path that
    // does not exist yet is accepted.
    if(file == null
       || (file.exists()
           && !file.isFile()))
      return null;
    
    _currentFile = file;
    
    return _currentFile;
  }


  public File fileSave() {
    // Shows a dialog only when no file has been chosen yet. Otherwise it hands back the same file,
    // and the caller does the writing.
    if(_currentFile == null) {
      return fileSaveAs();
    }

    return _currentFile;
  }


  public File fileSaveAs() {
    File file = null;
    
    // The current file is preselected only when no default file is set.
    if(_defaultFile == null
       && _currentFile != null) {
      _fileChooser.setSelectedFile(_currentFile);
    }
    else {
      _fileChooser.setSelectedFile(_defaultFile);
    }

    // Send up the gui chooser dialog.
    int option = _fileChooser.showSaveDialog(_parentComponent);

    // Handle input
    if (option != JFileChooser.APPROVE_OPTION)
      return null;
    
    file = _fileChooser.getSelectedFile();

    // Make sure the file ends with one of the accepted suffixes (in any case, as accept() takes it).
    if(!accept(file)) {
      _fileChooser.setSelectedFile(new File(file.getAbsoluteFile()
					    + "." + _acceptedFileSuffixes[0]));
      file = _fileChooser.getSelectedFile();
    }
    
    if(file == null
       || (file.exists() 
           && !file.isFile()))
      return null;


    if(file.exists()) {
      int choice = JOptionPane.showConfirmDialog(_parentComponent,
                                                 "File " + file
                                                 + " exists. Do "
                                                 + "you want to replace "
                                                 + "it?",
                                                 "File exists, Replace?",
                                                 JOptionPane.YES_NO_CANCEL_OPTION, 
                                                 JOptionPane.WARNING_MESSAGE);
      // No opens the dialog again recursively. Closing the dialog cancels like Cancel; only Yes
      // reaches default and replaces the file.
      switch(choice) {
      case JOptionPane.NO_OPTION:
        return fileSaveAs();
      case JOptionPane.CLOSED_OPTION:
      case JOptionPane.CANCEL_OPTION:
        return null;
      default: // OK. File will be replaced without asking again.
        break;
      }
    }

    // The current file only changes after the name is final and any overwrite has been confirmed.
    _currentFile = file;
    

    return _currentFile;
  }


  public void setCurrentFile(File inFile) {
    _currentFile = inFile;
  }

  
  /** 
    The file utilities test method. 

    This test method takes no input, but listens to standard input for
    the commands specified below.

    <ul>
    <li>o - Open a file
    <li>s - Save
    <li>a - Save As
    <li>q - Exit
    </ul>
  */
  public static void main(String[] args) {
    try {
      FileUtil fu = new FileUtil(null, new String[] {"xml"});
      int key = ' ';
      System.out.println("Input [o]pen, [s]ave, save [a]s or [q]uit.");
      while(true) {
        // Reads single bytes, so the newline after each command also reaches the default branch.
        key = System.in.read();
        // The end of input (-1) quits too.
        if(key == 'q' || key == -1) {
          System.exit(0);
        }

        switch(key) {
        case 'o':
          fu.fileOpen();
          break;
        case 's':
          fu.fileSave();
          break;
        case 'a':
          fu.fileSaveAs();
          break;
        default:
          System.out.println("Invalid input " + (char)key + ".");
          break;
        }
        System.out.println("Input [o]pen, [s]ave, save [a]s or [q]uit.");
      }

    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }


  /* -- Methods that implement the FileFilter interface ------------- */

  // Whether the given file is accepted by this filter.
  public boolean accept(File f) {
    // Without suffixes, nothing is listed, not even directories.
    if(_acceptedFileSuffixes == null)
      return false;

    // Directories stay visible so the user can still navigate.
    if(f.isDirectory()) {
      return true;
    }
    for (int i = 0; i < _acceptedFileSuffixes.length; i++) {
      // Matching ignores case and includes the dot. For example, "A.XML" matches suffix "xml", but
      // "dataxml" does not.
      if (f.getName().toLowerCase().endsWith("." + _acceptedFileSuffixes[i]
                                             .toLowerCase()))
        return true;
    }
    return false;
  }
  
  // The description of this filter.
  public String getDescription() { 
    if(_acceptedFileSuffixes == null)
      return "No file type.";
    String ret = "";
    // For example, {"xml", "txt", "dat"} gives "XML, TXT and DAT files."
    for(int i = 0; i < _acceptedFileSuffixes.length; ++i) {
      if(i > 0) {
        if(i == _acceptedFileSuffixes.length - 1)
          ret += " and ";
        else 
          ret += ", ";
      }
      ret += _acceptedFileSuffixes[i].toUpperCase();
    }
    ret += " files.";
    return ret;
  }
}
// End of file FileUtil.java.
