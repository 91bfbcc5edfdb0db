package survey.area;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The tiling engine reads the VISTA configuration (tile patterns, instrument file, sadt.cfg) from
 * the system class path, as the program does: TilingChecks run in a JVM started with cfg/vista
 * first on its class path (under the X display of the build, for the autoguider plot).
 */
public class SurveyPointingListTest {
  @Test
  public void tilingChecksPassWithTheVistaConfiguration() throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", new File("cfg/vista").getAbsolutePath() + File.pathSeparator +
        System.getProperty("java.class.path"),
        "org.junit.runner.JUnitCore", TilingChecks.class.getName())
        .redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    // JUnitCore ends with the time and the failures
    assertEquals(output.substring(Math.max(0, output.lastIndexOf("Time: "))), 0, p.waitFor());
  }
}
