/*
 * Asks circles and polygons about points and bounds given in a system other than their own,
 * checking containment across RA 0, at high declination and after conversion to galactic
 * coordinates, and checking that bounds do not depend on the rotation-like argument.
 */
package survey.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

import survey.util.RaDecUtil;

/** Areas asked about points and shapes in a system other than their own. */
public class SurveyAreaTest {

  @Test
  public void aCircleContainsThePointsOfItsOutline() {
    // A circle of radius 1 degree around RA 10, Dec 20 in FK5.
    SurveyCircle c = new SurveyCircle(new Point2D.Double(10, 20), 1, RaDecUtil.FK5);
    Point2D.Double p = new Point2D.Double(10.5, 20.5);
    // The point is converted to galactic coordinates and the circle is asked about it in that
    // system.
    RaDecUtil.convert(p, RaDecUtil.FK5, RaDecUtil.GAL);
    assertTrue(c.contains(p, RaDecUtil.GAL));
    // A point 1.1 degrees north of the centre lies outside the circle.
    assertFalse(c.contains(new Point2D.Double(10, 21.1), RaDecUtil.FK5));
    // across RA 0, and at a high declination where 4 degrees of RA are 0.7 on the sky
    assertTrue(new SurveyCircle(new Point2D.Double(359.5, 0), 1, 0).contains(new Point2D.Double(359.8, 0), 0));
    assertTrue(new SurveyCircle(new Point2D.Double(0, 80), 1, 0).contains(new Point2D.Double(4, 80), 0));
  }

  @Test
  public void theUnrotatedShapeInAnotherSystemIsNotTurned() {
    // The same box is built twice, once from its corners and once as a Rectangle2D.
    Point2D.Double low = new Point2D.Double(149, -30.5), high = new Point2D.Double(151, -29.5);
    Rectangle2D.Double box = new Rectangle2D.Double(150, -30, 2, 1);
    // In each pair only the fourth argument differs, 30 against 0, and the galactic bounds must
    // agree within 0.001.
    Rectangle2D[][] bounds = {
        {new SurveyPolygon(low, high, 0, 30, 0.1).getBounds2D(RaDecUtil.GAL, false),
         new SurveyPolygon(low, high, 0, 0, 0.1).getBounds2D(RaDecUtil.GAL, false)},
        {new SurveyPolygon(box, 0, 30, 0.1).getBounds2D(RaDecUtil.GAL, false),
         new SurveyPolygon(box, 0, 0, 0.1).getBounds2D(RaDecUtil.GAL, false)}};
    for (Rectangle2D[] b : bounds) {
      assertEquals(b[1].getMinX(), b[0].getMinX(), 0.001);
      assertEquals(b[1].getMinY(), b[0].getMinY(), 0.001);
      assertEquals(b[1].getMaxX(), b[0].getMaxX(), 0.001);
      assertEquals(b[1].getMaxY(), b[0].getMaxY(), 0.001);
    }
  }
}
