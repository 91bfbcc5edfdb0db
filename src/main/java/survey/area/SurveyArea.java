package survey.area;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A sky region. Methods taking coordSys give or test values in that system; getCoordSys names the
 * system the area was defined in.
 */
public interface SurveyArea
{

  public boolean contains(Point2D.Double ra_dec, int coordSys);

  /**
   * Return the bounding rectangle the survey.area uses for RA/DEC coordinates.
   * The rectangle is in the given coordSys.
   */
  public Rectangle2D getBounds2D(int coordSys);
  public Rectangle2D getBounds2D(int coordSys, boolean coordRange);

  public Polygon getArcsecShape(int coordSys);
  public Polygon getArcsecShape(int coordSys, boolean coordRange);

  public Point2D.Double getCenter();

  /**
   * The coordinate system of the RA-Dec values.
   */
  public int getCoordSys();

  public int getSurveyAreaNumber();

  public double getAngle();

  public boolean isCoordRange();
}
