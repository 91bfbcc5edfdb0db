/*
 * Exports two tile centres to a file and indents the names in it. It then reads the file twice
 * into one vector, with the reader's file dialog replaced so that it returns that file. After each
 * read the vector must hold exactly the two tiles, the second with its name, position and
 * 90-degree angle.
 */
package survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileCenterIOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportsAndReadsTileCentersTwiceIntoOneVector() throws Exception {
        File file = tmp.newFile("tiles.cen");
        TileCenterIO io = new TileCenterIO();
        // A progress bar is given with no parent component.
        io.setGuiComponents(null, new JProgressBar());
        // fileOpen is overridden so read takes the temporary file without showing a dialog.
        io._fileUtil = new FileUtil(null) {
            public File fileOpen() { return file; }
        };
        Vector<SurveyPointing> tiles = new Vector<SurveyPointing>();
        tiles.add(new SurveyPointing(75.1234, -71.3456, "LMC 1"));
        tiles.add(new SurveyPointing(75.4567, -71.5, "LMC 2"));
        tiles.get(1).a = 90;
        Locale locale = Locale.getDefault();
        try (PrintStream out = new PrintStream(file)) {
            // a decimal comma locale still writes numbers that read back
            Locale.setDefault(Locale.GERMANY);
            io.exportTileCenters(out, "s", tiles, 1, null);
        } finally {
            Locale.setDefault(locale);
        }
        // names indented by spaces or a tab
        Files.write(file.toPath(), ("  " + new String(Files.readAllBytes(file.toPath())).replace("\n\"", "\n\t\"")).getBytes());
        Vector read = new Vector();
        // The same vector is given here and to read.
        io.setPointingVectorReference(read);
        // The size stays 2 after the second read, so reading again does not append to what the
        // first read left.
        for (int i = 0; i < 2; i++) {
            assertTrue(io.read(read, null, null, new Hashtable()));
            assertEquals(2, read.size());
            SurveyPointing p = (SurveyPointing) read.get(1);
            assertEquals("LMC 2", p.info);
            assertEquals(75.4567, p.x, 1e-9);
            assertEquals(-71.5, p.y, 1e-9);
            assertEquals(90, p.a, 1e-9);
        }
    }
}
