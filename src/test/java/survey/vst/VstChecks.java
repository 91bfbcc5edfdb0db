/*
 * Runs the shared VISTA checks on the VST subclasses, so the pawprint geometry and the survey-file
 * round trip must also hold with the OmegaCAM patterns, CCD sizes and file keywords.
 */
package survey.vst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import survey.vista.VistaChecks;

/**
 * Runs with cfg/vst first on the system class path (see survey.vista.VistaConfigurationTest): the
 * VST hooks choose the OmegaCAM files and keywords.
 */
public class VstChecks {

  @Test
  public void vstPatternsFromTheShippedFiles() {
    VstTiles tiles = new VstTiles();
    assertEquals(Arrays.asList("Tile1", "Tile5"), tiles.getPatternNames());
    assertEquals(438.3, tiles.getCcdSizeX(), 0);
    assertEquals(876.5, tiles.getCcdSizeY(), 0);
    // Tile5 is a centre pawprint and four corners: 0.05 × 438.3 / 3600 ≈ 0.00609 deg in X, 0.06 ×
    // 876.5 / 3600 ≈ 0.01461 deg in Y.
    VistaChecks.checkPawprints(tiles, "Tile5", new double[] {0, -.05, .05, -.05, .05},
                               new double[] {0, -.06, -.06, .06, .06});
  }

  @Test
  public void vstSurveyFileRoundTrip() throws Exception {
    new VstTiles().resetPattern("Tile5");
    // The VST reader and writer add their own pattern prefix and directory.
    String text = VistaChecks.writeAndReadBack(new VstIO(), new VstIO());
    assertTrue(text, text.contains("<PATTERN>OCAM_Tile5</PATTERN>"));
    assertTrue(text, text.contains("TPL.FILE.DIRNAME \"$INS_ROOT/$INS_USER/MISC/VST\""));
  }
}
