package survey.area;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Opens a window: needs a display (xvfb-run). */
public class SurveyAreaDisplayTest {

    @Test
    public void mainShowsThePlotInAFrame() {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("10:00:00 -10 11:00:00 0 FK5\n".getBytes()));
        try {
            SurveyAreaDisplay.main(new String[0]);
        } finally {
            System.setIn(in);
        }
        boolean shown = false;
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f.getTitle().startsWith("Survey Areas (displayed in FK5")) {
                shown = f.getWidth() > 0 && ((javax.swing.JFrame) f).getContentPane().getComponent(0) instanceof SurveyAreaDisplay;
                f.dispose();
            }
        }
        assertTrue(shown);
    }
}
