package survey.vista;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import survey.util.ConfigurationJvm;
import survey.vst.VstChecks;

/**
 * The VISTA and VST classes read their configuration (sadt.cfg, instrument file, tile PAF files)
 * from the system class path, as the program does: the checks run in a JVM started with the
 * configuration directory first on its class path.
 */
public class VistaConfigurationTest {

  @Test
  public void vistaConfiguration() throws Exception {
    assertEquals("VistaChecks failed (see the output above)", 0, ConfigurationJvm.run("vista", VistaChecks.class));
  }

  @Test
  public void vstConfiguration() throws Exception {
    assertEquals("VstChecks failed (see the output above)", 0, ConfigurationJvm.run("vst", VstChecks.class));
  }
}
