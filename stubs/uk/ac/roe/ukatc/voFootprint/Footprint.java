// Stands in for the voFootprint library's Footprint (uk.ac.roe.ukatc.voFootprint), which no
// registry serves: a small working replacement that collects fields of view and the positions
// they are placed at, and writes them as a footprint VOTable.
package uk.ac.roe.ukatc.voFootprint;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A footprint: named fields of view (shapes in arcseconds) and positions (RA, Dec and position
 * angle in degrees) at which a field of view is drawn in a colour. makeXML writes a VOTable with
 * one table of every field of view's shapes and one table of every position.
 */
public class Footprint
{
	/** The colour a position is drawn in. */
	public enum Colour { BLUE, RED }

	private static class Placement
	{
		final double ra, dec, angle;
		final Colour colour;
		final String fovId;

		Placement(double ra, double dec, double angle, Colour colour, String fovId)
		{
			this.ra = ra;
			this.dec = dec;
			this.angle = angle;
			this.colour = colour;
			this.fovId = fovId;
		}
	}

	private final String name;
	private final String frame;
	private final Map<String, FieldOfView> fovs = new LinkedHashMap<String, FieldOfView>();
	private final List<Placement> positions = new ArrayList<Placement>();

	/**
	 * @param name  the footprint's name
	 * @param frame the reference frame of the positions (e.g. J2000.0)
	 */
	public Footprint(String name, String frame)
	{
		this.name = name;
		this.frame = frame;
	}

	/** Creates (or returns) the field of view with the given id. */
	public FieldOfView addFoV(String id)
	{
		FieldOfView fov = fovs.get(id);
		if (fov == null)
		{
			fov = new FieldOfView(id);
			fovs.put(id, fov);
		}
		return fov;
	}

	/** Places field of view fovId at pos (x RA, y Dec, degrees), rotated by angle degrees. */
	public void AddPosition(Point2D pos, double angle, Colour colour, String fovId)
	{
		AddPosition(pos.getX(), pos.getY(), angle, colour, fovId);
	}

	/** Places field of view fovId at ra, dec (degrees), rotated by angle degrees. */
	public void AddPosition(double ra, double dec, double angle, Colour colour, String fovId)
	{
		positions.add(new Placement(ra, dec, angle, colour, fovId));
	}

	/** Appends the footprint VOTable to out. */
	public void makeXML(StringBuffer out)
	{
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.append("<VOTABLE version=\"1.1\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.1\">\n");
		out.append(" <RESOURCE name=\"").append(esc(name)).append("\" type=\"results\">\n");
		out.append("  <INFO name=\"frame\" value=\"").append(esc(frame)).append("\"/>\n");

		out.append("  <TABLE name=\"fieldsOfView\">\n");
		field(out, "fovId", "char", null);
		field(out, "shape", "char", null);
		field(out, "xOffset", "double", "arcsec");
		field(out, "yOffset", "double", "arcsec");
		field(out, "width", "double", "arcsec");
		field(out, "height", "double", "arcsec");
		field(out, "radius", "double", "arcsec");
		out.append("   <DATA><TABLEDATA>\n");
		for (FieldOfView fov : fovs.values())
		{
			for (FieldOfView.Shape s : fov.shapes)
			{
				row(out, fov.id, s.type, num(s.x), num(s.y), num(s.width), num(s.height), num(s.radius));
			}
		}
		out.append("   </TABLEDATA></DATA>\n  </TABLE>\n");

		out.append("  <TABLE name=\"positions\">\n");
		field(out, "ra", "double", "deg");
		field(out, "dec", "double", "deg");
		field(out, "angle", "double", "deg");
		field(out, "colour", "char", null);
		field(out, "fovId", "char", null);
		out.append("   <DATA><TABLEDATA>\n");
		for (Placement p : positions)
		{
			row(out, num(p.ra), num(p.dec), num(p.angle), p.colour.name().toLowerCase(), p.fovId);
		}
		out.append("   </TABLEDATA></DATA>\n  </TABLE>\n");
		out.append(" </RESOURCE>\n</VOTABLE>\n");
	}

	private static void field(StringBuffer out, String name, String type, String unit)
	{
		out.append("   <FIELD name=\"").append(name).append("\" datatype=\"").append(type).append('"');
		if ("char".equals(type)) out.append(" arraysize=\"*\"");
		if (unit != null) out.append(" unit=\"").append(unit).append('"');
		out.append("/>\n");
	}

	private static void row(StringBuffer out, String... cells)
	{
		out.append("    <TR>");
		for (String c : cells) out.append("<TD>").append(esc(c)).append("</TD>");
		out.append("</TR>\n");
	}

	/** An empty cell for a value a shape does not have. */
	private static String num(double v)
	{
		return Double.isNaN(v) ? "" : Double.toString(v);
	}

	private static String esc(String s)
	{
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
