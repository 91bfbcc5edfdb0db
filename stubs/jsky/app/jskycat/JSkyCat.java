// Stands in for the JSkyCat image viewer (jsky.app.jskycat.JSkyCat), a whole program that no
// registry serves and that is not rebuilt here: a plain window, titled with the image argument,
// that lists the catalogues of the Skycat catalogue configuration by name.
package jsky.app.jskycat;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import jsky.catalog.skycat.SkycatConfigFile;

public class JSkyCat extends JFrame {

    /** internalFrames and showNavigator choose parts of the image viewer, which has none here. */
    public JSkyCat(String imageFileOrUrl, boolean internalFrames, boolean showNavigator) {
        super(imageFileOrUrl == null ? "JSkyCat" : imageFileOrUrl);
        SkycatConfigFile configFile = SkycatConfigFile.getConfigFile();
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < configFile.getNumCatalogs(); i++) {
            names.add(configFile.getCatalog(i).getName());
        }
        getContentPane().add(new JLabel("Catalogs:"), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(new JList<String>(names)), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(300, 200);
        setVisible(true);
    }
}
