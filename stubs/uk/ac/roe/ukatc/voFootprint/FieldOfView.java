// Stands in for the voFootprint library's FieldOfView (uk.ac.roe.ukatc.voFootprint), which no
// registry serves: a small working replacement holding a field of view's shapes, in arcseconds.
package uk.ac.roe.ukatc.voFootprint;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A named field of view: rectangles and circles, each offset from the position the field of view
 * is placed at. Offsets, sizes and radii are in arcseconds.
 */
public class FieldOfView
{
	/** One shape: a rectangle has a width and height, a circle a radius. */
	static class Shape
	{
		final String type;
		final double x, y, width, height, radius;

		Shape(String type, double x, double y, double width, double height, double radius)
		{
			this.type = type;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.radius = radius;
		}
	}

	final String id;
	final List<Shape> shapes = new ArrayList<Shape>();

	FieldOfView(String id)
	{
		this.id = id;
	}

	/** Adds a rectangle whose centre is offset by offset; size holds width (x) and height (y). */
	public void addRectangle(Point2D offset, Point2D size)
	{
		shapes.add(new Shape("rectangle", offset.getX(), offset.getY(), size.getX(), size.getY(),
				Double.NaN));
	}

	/** Adds a circle of the given radius whose centre is offset by offset. */
	public void addCircle(Point2D offset, double radius)
	{
		shapes.add(new Shape("circle", offset.getX(), offset.getY(), Double.NaN, Double.NaN, radius));
	}
}
