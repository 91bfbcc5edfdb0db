/*
 * Exercises the converter from survey XML to gnuplot data. main writes one file per element kind,
 * files per detector and a command file. convert rejects a missing or malformed input with a
 * message naming the file and writes nothing. The interactive path is driven through its dialogs
 * by a Swing timer that answers them as a user would.
 */
package survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a written file whole, in the platform charset.
     */
    private String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void writesGnuplotFiles() throws Exception {
        File xml = tmp.newFile("survey.xml");
        // The survey has one tile with two pawprints; the first auxiliary position carries a
        // detector id and the second has none.
        Files.write(xml.toPath(), ("<SURVEY id=\"s\"><SURVEY_AREA number=\"1\">"
            + "<TILE ra=\"150.0\" dec=\"-30.0\" id=\"1_1\">"
            + "<PAWPRINT ra=\"149.5\" dec=\"-30.0\" id=\"1_1:1\">"
            + "<AUX_POS ra=\"149.6\" dec=\"-30.2\" detector_id=\"AG_A\"/></PAWPRINT>"
            + "<PAWPRINT ra=\"150.5\" dec=\"-30.0\" id=\"1_1:2\">"
            + "<AUX_POS ra=\"150.6\" dec=\"-30.2\"/></PAWPRINT>"
            + "</TILE></SURVEY_AREA></SURVEY>").getBytes());
        File dir = new File(tmp.getRoot(), "plots");
        OutputConverter.main(new String[] {xml.getPath(), dir.getPath()});
        String nl = System.lineSeparator();
        assertEquals("150.0 -30.0" + nl, read(dir, "TILE.txt"));
        // Each element kind gets a file with one "ra dec" line per element, in document order,
        // each ending with the platform line separator.
        assertEquals("149.5 -30.0" + nl + "150.5 -30.0" + nl, read(dir, "PAWPRINT.txt"));
        assertEquals("149.6 -30.2" + nl + "150.6 -30.2" + nl, read(dir, "AUX_POS.txt"));
        // Auxiliary positions are also split by detector. The file name is the detector id, or
        // default when there is none, followed by the position's running index: AG_A_0 for the
        // first and default_1 for the second.
        assertEquals("149.6 -30.2" + nl, read(dir, "AG_A_0.txt"));
        assertEquals("150.6 -30.2" + nl, read(dir, "default_1.txt"));
        String cmd = read(dir, OutputConverter.GNUPLOT_COMMAND_FILE);
        // The command file plots the kind files and the first detector file on one line ending in
        // \n, not the platform separator, then waits with pause -1. default_1.txt only has to
        // appear somewhere in the file.
        assertTrue(cmd, cmd.contains("plot 'TILE.txt', 'PAWPRINT.txt', 'AUX_POS.txt', 'AG_A_0.txt'\npause -1\n"));
        assertTrue(cmd, cmd.contains("'default_1.txt'"));
    }

    @Test
    public void reportsAnInputItCannotRead() throws Exception {
        File dir = new File(tmp.getRoot(), "plots");
        // The missing file is never created; the broken one ends inside an unclosed tag.
        for (String name : new String[] {"missing.xml", "broken.xml"}) {
            File xml = new File(tmp.getRoot(), name);
            if (name.startsWith("broken"))
                Files.write(xml.toPath(), "<SURVEY><TILE".getBytes());
            try {
                OutputConverter.convert(xml.getPath(), dir);
                fail(name);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(name));
            }
        }
        // After both failures, the output directory holds no TILE.txt.
        assertFalse(new File(dir, "TILE.txt").exists());
    }

    @Test
    public void convertsIntoAChosenExistingDirectory() throws Exception {
        File xml = tmp.newFile("survey.xml");
        Files.write(xml.toPath(), "<SURVEY><TILE ra=\"1.0\" dec=\"2.0\"/></SURVEY>".getBytes());
        File dir = tmp.newFolder("plots");
        // the input is chosen; the directory's name is typed and Open pressed, as a user does;
        // a chooser still open after that is cancelled; the replace question is answered OK
        Timer timer = new Timer(300, e -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing())
                    continue;
                JFileChooser fc = find(w, JFileChooser.class);
                JOptionPane pane = find(w, JOptionPane.class);
                // The input chooser is told apart by a title starting with Open.
                if (fc != null && fc.getDialogTitle().startsWith("Open")) {
                    fc.setSelectedFile(xml);
                    fc.approveSelection();
                } else if (fc != null && fc.getClientProperty("typed") == null) {
                    // The client property marks the output chooser as typed into, so on the next
                    // tick the same chooser is cancelled rather than typed into again.
                    fc.putClientProperty("typed", true);
                    find(w, JTextField.class).setText(dir.getName());
                    // The chooser's default button is clicked, as pressing Open would.
                    fc.getUI().getDefaultButton(fc).doClick();
                } else if (fc != null) {
                    fc.cancelSelection();
                } else if (pane != null) {
                    pane.setValue(JOptionPane.OK_OPTION);
                }
            }
        });
        timer.start();
        try {
            // invokeAndWait blocks the test thread until convertAndSave returns, and the finally
            // stops the timer even if it throws.
            SwingUtilities.invokeAndWait(() -> new OutputConverter().convertAndSave());
        } finally {
            timer.stop();
        }
        // The data lands in the directory whose name was typed.
        assertEquals("1.0 2.0" + System.lineSeparator(), read(dir, "TILE.txt"));
    }

    /**
     * Depth-first search: returns the component itself if it is of the type, otherwise the first
     * match among its descendants, or null.
     */
    static <T> T find(java.awt.Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof java.awt.Container)
            for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
