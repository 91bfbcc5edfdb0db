package survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void writesGnuplotFiles() throws Exception {
        File xml = tmp.newFile("survey.xml");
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
        assertEquals("149.5 -30.0" + nl + "150.5 -30.0" + nl, read(dir, "PAWPRINT.txt"));
        assertEquals("149.6 -30.2" + nl + "150.6 -30.2" + nl, read(dir, "AUX_POS.txt"));
        assertEquals("149.6 -30.2" + nl, read(dir, "AG_A_0.txt"));
        assertEquals("150.6 -30.2" + nl, read(dir, "default_1.txt"));
        String cmd = read(dir, OutputConverter.GNUPLOT_COMMAND_FILE);
        assertTrue(cmd, cmd.contains("plot 'TILE.txt', 'PAWPRINT.txt', 'AUX_POS.txt', 'AG_A_0.txt'\npause -1\n"));
        assertTrue(cmd, cmd.contains("'default_1.txt'"));
    }
}
