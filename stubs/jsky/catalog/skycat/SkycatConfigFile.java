// Stands in for JSky's jsky.catalog.skycat.SkycatConfigFile, which no registry serves: reads the
// Skycat catalogue configuration, with only the members this project calls.
package jsky.catalog.skycat;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Properties;
import java.util.Vector;

import jsky.catalog.Catalog;

/**
 * The catalogues of the Skycat catalogue configuration file named by the system property
 * jsky.catalog.skycat.config, plus those added with addCatalog. The file holds blocks of
 * "keyword: value" lines, each block starting with "serv_type:"; '#' starts a comment line. A
 * relative url of a local catalogue is taken from the configuration file's directory.
 */
public class SkycatConfigFile {
    public static final String CONFIG_PROPERTY = "jsky.catalog.skycat.config";

    private static SkycatConfigFile _configFile = null;
    private static String _configFileName = null;

    private Vector<Catalog> _catalogs = new Vector<Catalog>();

    /**
     * The configuration named by the system property, read on the first call and again when the
     * property names another file. Without the property it holds only added catalogues.
     */
    public static synchronized SkycatConfigFile getConfigFile() {
        String name = System.getProperty(CONFIG_PROPERTY);
        if (_configFile == null || (name != null && !name.equals(_configFileName))) {
            _configFile = new SkycatConfigFile();
            _configFileName = name;
            if (name == null) {
                System.out.println("No catalogue configuration given (-D" + CONFIG_PROPERTY + "=file).");
            } else {
                try {
                    _configFile.read(new File(name.startsWith("file:") ? name.substring(5) : name));
                } catch (IOException e) {
                    System.err.println("Cannot read the catalogue configuration " + name + ": " + e);
                }
            }
        }
        return _configFile;
    }

    private void read(File file) throws IOException {
        LineNumberReader in = new LineNumberReader(new FileReader(file));
        Properties properties = null;
        String line;
        while ((line = in.readLine()) != null) {
            int colon = line.indexOf(':');
            if (line.trim().startsWith("#") || colon < 0) {
                continue;
            }
            String keyword = line.substring(0, colon).trim();
            if (keyword.equals("serv_type")) {
                properties = new Properties();
                _catalogs.add(new SkycatCatalog(new SkycatConfigEntry(properties)));
            }
            if (properties != null) {
                properties.setProperty(keyword, line.substring(colon + 1).trim());
            }
        }
        in.close();
        for (Catalog catalog : _catalogs) {
            Properties p = ((SkycatCatalog) catalog).getConfigEntry().getProperties();
            String url = p.getProperty("url");
            if ("local".equalsIgnoreCase(p.getProperty("serv_type")) && url != null) {
                File table = new File(url.startsWith("file:") ? url.substring(5) : url);
                if (!table.isAbsolute()) {
                    table = new File(file.getAbsoluteFile().getParentFile(), table.getPath());
                }
                p.setProperty("url", table.getPath());
            }
        }
    }

    public void addCatalog(Catalog catalog) {
        _catalogs.add(catalog);
    }

    public int getNumCatalogs() {
        return _catalogs.size();
    }

    public Catalog getCatalog(int index) {
        return _catalogs.get(index);
    }
}
