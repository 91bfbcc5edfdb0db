/*
 * Starts the catalogue viewer through the USNO launcher with an image name, then looks for its
 * visible frame. The frame's title must be the image name, and the first list found in its
 * component tree must end with Local USNO. The test is skipped when there is no display.
 */
package survey.usno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JList;

import org.junit.Assume;
import org.junit.Test;

import jsky.app.jskycat.JSkyCat;

public class JSkyCatUsnoTest {

    /**
     * Depth-first search that returns the first JList under the container; a child subtree holding
     * one is searched twice, once to test and once to return.
     */
    private static JList<?> findList(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList) {
                return (JList<?>) child;
            }
            if (child instanceof Container && findList((Container) child) != null) {
                return findList((Container) child);
            }
        }
        return null;
    }

    @Test
    public void mainOpensTheViewerWithLocalUsnoListed() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JSkyCatUsno.main(new String[] {"sky.fits"});
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JSkyCat && f.isVisible()) {
                assertEquals("sky.fits", f.getTitle());
                JList<?> list = findList(f);
                // The frame is disposed before the last assertion, so the window closes even when
                // that assertion fails.
                f.dispose();
                assertEquals("Local USNO", list.getModel().getElementAt(list.getModel().getSize() - 1));
                return;
            }
        }
        // Reached only when no visible viewer frame was found.
        assertTrue("no JSkyCat window", false);
    }
}
