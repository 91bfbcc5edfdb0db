package survey.util;

import java.awt.geom.Point2D;

/**
 * AnglePoint2D extends Point2D to include angular orientation information.
 */

public class AnglePoint2D extends Point2D.Double {

    /**
     * Orientation angle stored beside x and y; defaults to 0.
     */
    public double a = 0.0;

    public AnglePoint2D() { super(); }

    public AnglePoint2D(double x, double y, double theta) { 
    super(x, y); 
	a = theta;
    }

}
