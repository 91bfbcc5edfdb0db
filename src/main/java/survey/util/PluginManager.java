package survey.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import survey.area.PrimitivePattern;
import survey.area.SurveyAreaDisplay;
import survey.catalog.DetectorSearch;

/**
  A class that manages plugins, i.e. replacements of survey classes.
  The PluginManager class looks for a file called "plugins" as a
  system resource. Each non-empty line not starting with '#' names a
  fully qualified plugin class.

  If a listed class extends or implements one of the replaceable
  classes in _pluginSuperClasses, getPluginFor returns a new instance
  of the listed class for that replaceable class.
*/
public class PluginManager {
  private static final String PLUGIN_FILE = "plugins";
  /**
   * A plugin may replace several of these if it fits more than one.
   */
  private Class _pluginSuperClasses[] = {PrimitivePattern.class,
                                         SurveyAreaDisplay.class,
                                         DetectorSearch.class,
                                         SurveyExporter.class,
                                         SdtXML.class,
                                         TileCenterIO.class};
  private Hashtable _pluginTable = null;
                                         

  public PluginManager(StringBuffer errorMessages) {

    Vector pluginClasses = new Vector();
    
    try {
      // Looked up with the system class loader. A missing file only prints a note and is not an
      // error.
      URL pluginUrl = ClassLoader.getSystemResource(PluginManager.PLUGIN_FILE);
      if(pluginUrl == null) {
        throw new FileNotFoundException(PLUGIN_FILE);
      }
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(pluginUrl.openStream()));

      String s = null;
      // Created only when the plugin file was found. Otherwise it stays null, no classes are
      // checked, and getPluginFor returns null.
      _pluginTable = new Hashtable();
      do {
        try {
          s = reader.readLine();
          // A null line ends the loop, and comment and blank lines are skipped. Every other line
          // must be a class name that can be loaded.
          if(s == null  // Loop condition.
             || s.trim().startsWith("#")
             || s.trim().length() <= 0) {
            
          }
          else {
            pluginClasses.add(Class.forName(s.trim()));
          }
        } catch(Exception e) {
          errorMessages.append("Problem while trying to load plugin " 
                               + s + ": " + e + "\n\n");
        }
      } while(s!=null);
      reader.close();
      
    } catch(FileNotFoundException fnfe) {
      System.out.println("No plugin file (" + PLUGIN_FILE + "). No plugins are used.");
    } catch(IOException ioe) {
      errorMessages.append("Exception while setting up plugins: " + ioe + "\n\n");
    }

    // Check all plugins that were found.
    boolean pluginFound = false;
    for(int i = 0; i < pluginClasses.size(); ++i) {
      pluginFound = false;
      for(int j = 0; j < _pluginSuperClasses.length; ++j) {
        if(objectIsInstance(((Class)pluginClasses.get(i)), _pluginSuperClasses[j])) {
          // The first listed class wins for each replaceable class, and later ones are reported
          // and ignored.
          if(_pluginTable.containsKey(_pluginSuperClasses[j])) {
            errorMessages.append("Plugin subclass for " + _pluginSuperClasses[j]
                                 + " already specified: ");
            errorMessages.append(_pluginTable.get(_pluginSuperClasses[j]) + "\n");
            errorMessages.append("Ignoring " + pluginClasses.get(i) + ".\n\n");
          }
          else 
            _pluginTable.put(_pluginSuperClasses[j], pluginClasses.get(i));
          pluginFound = true;
        }
      }
      if(!pluginFound) {
        errorMessages.append("The class (" + pluginClasses.get(i) + ") has been specified as plugin but there is ");
        errorMessages.append("no super class which it can replace. Classes that can be subclassed by plugins are:\n");
        for(int j = 0; j < _pluginSuperClasses.length; ++j) {
          errorMessages.append("  " + _pluginSuperClasses[j] + "\n");
        }
        errorMessages.append("\n");
      }
    }
    
    // Print what plugins have been loaded successfully.
    if(_pluginTable != null) {
      System.out.println("Plugins loaded: ");
      Enumeration keys = _pluginTable.keys();
      Object key = null;
      while(keys.hasMoreElements()) {
        key = keys.nextElement();
        System.out.println("  " + _pluginTable.get(key) 
                           + " (replacing "
                           + key + ")");
      }
    }
  }
    

  /**
   * Checks whether candidate is objectClass or a subclass of it. If
   * objectClass is an interface, checks whether candidate directly
   * implements it.
   *
   *@param candidate is the class to be checked.
   *@param objectClass is the superclass or interface to be checked.
   *
   *@return true if candidate can replace objectClass.
   */
  private static boolean objectIsInstance(Class candidate, Class objectClass) {

    if(objectClass.isInterface()) {
      // Only the class's own interfaces are checked. A class whose superclass or superinterface
      // brings in the interface does not match.
      Class interfaces[] = candidate.getInterfaces();
      for(int i = 0; i < interfaces.length; ++i) {
        if(interfaces[i].equals(objectClass)) {
          return true;
        }
      }
      return false;
    }
    else {
      Class canditateClass = candidate;
      while(canditateClass != null) {
        if(canditateClass.equals(objectClass)) {
          return true;
        }
        canditateClass =  canditateClass.getSuperclass();
      }
      return false;
    }
  }

  
  public Object getPluginFor(Class classObject) throws Exception {
    if(_pluginTable != null && _pluginTable.containsKey(classObject)) {
      Class c = (Class)_pluginTable.get(classObject);
      // Creates a new instance on every call and needs a public no-argument constructor. Failures
      // propagate to the caller.
      return c.newInstance();
    }
    return null;
  }   
  

  public static void main(String args[]) {
    StringBuffer errorMessages = new StringBuffer();
    new PluginManager(errorMessages);
   
    if(errorMessages.length() > 0) {
      System.out.println("\nThere were errors: \n" + errorMessages.toString());
    }
    else {
      System.out.println("OK.");
    }
  }
  
}
// End of file PluginManager.java.
