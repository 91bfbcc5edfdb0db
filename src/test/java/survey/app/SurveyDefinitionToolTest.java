package survey.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import survey.util.ConfigurationJvm;

/**
 * Starts the window with each configuration the way its start command does: the cfg directory
 * on the system class path, in a JVM of its own (the configuration is found through the system
 * class loader and read once), where WindowJobs runs the jobs. Needs a display (xvfb-run).
 */
public class SurveyDefinitionToolTest {

  /**
   * A Skycat configuration naming the guide-star catalogue the VISTA search expects as a local
   * catalogue: a star every 2 arcmin around the test areas (RA 150, Dec -30), of magnitudes 11.2
   * to 14.3.
   */
  static String catalogue() throws Exception {
    File dir = Files.createTempDirectory("catalogue").toFile();
    StringBuilder table = new StringBuilder("id\tra\tdec\tmag\n--\t--\t---\t---\n");
    for (int i = 0; i < 180; i++)
      for (int j = 0; j < 180; j++)
        table.append(i * 180 + j).append('\t').append(147 + i / 30.).append('\t').append(-33 + j / 30.).append('\t').append(11.2 + (i * 37 + j * 61) % 311 / 100.).append('\n');
    Files.write(new File(dir, "stars.tab").toPath(), table.toString().getBytes());
    File config = new File(dir, "skycat.cfg");
    Files.write(config.toPath(), "serv_type: local\nlong_name: UCAC3 at ESO\nshort_name: ucac3\nurl: stars.tab\n".getBytes());
    return "jsky.catalog.skycat.config=" + config;
  }

  @Test
  public void vista() throws Exception {
    assertEquals(0, ConfigurationJvm.run("vista", WindowJobs.class, catalogue()));
  }

  @Test
  public void vst() throws Exception {
    assertEquals(0, ConfigurationJvm.run("vst", WindowJobs.class, catalogue()));
  }

  @Test
  public void wfcam() throws Exception {
    assertEquals(0, ConfigurationJvm.run("wfcam", WindowJobs.class, "PRIMITIVE_PATTERN=wfcam.pattern"));
  }
}
