package survey.area;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import survey.util.ConfigurationJvm;

/**
 * The tiling engine reads the VISTA configuration (tile patterns, instrument file, sadt.cfg) from
 * the system class path, as the program does: TilingChecks run in a JVM started with cfg/vista
 * first on its class path (under the X display of the build, for the autoguider plot).
 */
public class SurveyPointingListTest {
  @Test
  public void tilingChecksPassWithTheVistaConfiguration() throws Exception {
    assertEquals(0, ConfigurationJvm.run("vista", TilingChecks.class));
  }
}
