package survey.vista;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import survey.vst.VstChecks;

/**
 * The VISTA and VST classes read their configuration (sadt.cfg, instrument file, tile PAF files)
 * from the system class path, as the program does: the checks run in a JVM started with the
 * configuration directory first on its class path.
 */
public class VistaConfigurationTest {

  static int runChecks(String inst, Class checks) throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", new File("cfg/" + inst).getAbsolutePath() + File.pathSeparator + cp,
        "org.junit.runner.JUnitCore", checks.getName()).redirectErrorStream(true).start();
    // the output goes to this test's output, not past surefire to the console
    String output = new String(p.getInputStream().readAllBytes());
    System.out.print(output);
    return p.waitFor();
  }

  @Test
  public void vistaConfiguration() throws Exception {
    assertEquals("VistaChecks failed (see the output above)", 0, runChecks("vista", VistaChecks.class));
  }

  @Test
  public void vstConfiguration() throws Exception {
    assertEquals("VstChecks failed (see the output above)", 0, runChecks("vst", VstChecks.class));
  }
}
