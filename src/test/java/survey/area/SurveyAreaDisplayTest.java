/*
 * Feeds SurveyAreaDisplay.main one line on standard input and then finds the frame it opened by
 * its title. The frame's first content component is painted into a 900 by 700 image, and pixels
 * that are exactly blue are counted to show that the plot was drawn.
 */
package survey.area;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Opens a window: needs a display (xvfb-run). */
public class SurveyAreaDisplayTest {

    @Test
    public void mainShowsThePlotInAFrame() throws Exception {
        InputStream in = System.in;
        // Standard input is replaced only while main runs and is restored in finally.
        System.setIn(new ByteArrayInputStream("10:00:00 -10 11:00:00 0 FK5\n".getBytes()));
        try {
            SurveyAreaDisplay.main(new String[0]);
        } finally {
            System.setIn(in);
        }
        SwingUtilities.invokeAndWait(() -> { }); // the plot has its size
        boolean shown = false;
        BufferedImage image = new BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB);
        for (Frame f : Frame.getFrames()) {
            // Checks every visible frame with this title prefix; each match is painted and then
            // disposed so it does not stay open.
            if (f.isVisible() && f.getTitle().startsWith("Survey Areas (displayed in FK5")) {
                Component plot = ((javax.swing.JFrame) f).getContentPane().getComponent(0);
                shown = f.getWidth() > 0 && plot instanceof SurveyAreaDisplay;
                SwingUtilities.invokeAndWait(() -> plot.paint(image.getGraphics()));
                f.dispose();
            }
        }
        assertTrue(shown);
        int grid = 0; // the grid and its labels are blue
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                grid += image.getRGB(x, y) == Color.blue.getRGB() ? 1 : 0;
        // More than 1000 blue pixels mean the grid was drawn.
        assertTrue("grid pixels " + grid, grid > 1000);
    }
}
