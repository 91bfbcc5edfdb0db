/*
 * Builds a VOTable footprint from three pawprints, then parses the XML with the platform DOM
 * parser. The first TABLE must have one rectangle row per pawprint, carrying the rectangle's size.
 * The second TABLE must have one position row per pawprint, carrying the same pawprint's RA, Dec
 * and angle and the name of its shape. The footprint is serialised twice and the two strings are
 * compared.
 */
package survey.plastic;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import survey.util.SurveyPointing;
import uk.ac.roe.ukatc.voFootprint.Footprint;

public class PlasticVoFootprintTest
{
	/** Job 12's VOTable: one rectangle and one position (with its angle) per pawprint. */
	@Test
	public void oneRectanglePositionPerPawprint() throws Exception
	{
		// Each row is RA, Dec and rotation angle in degrees; the last one sits near RA 360 and has
		// a non-integer angle.
		double[][] pawprints = { { 10.5, -30.25, 0 }, { 11.0, -30.0, 90 }, { 359.5, 2.0, 45.5 } };
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, 4000, 3000);
		PlasticVoFootprint f = new PlasticVoFootprint("J2000.0", "J2000", "SaDT_Tiles");
		for (double[] p : pawprints)
		{
			SurveyPointing sp = new SurveyPointing(p[0], p[1]);
			sp.a = p[2];
			f.AddRectangle(rect, sp, Footprint.Colour.BLUE);
		}

		String xml = f.toString();
		assertEquals(xml, f.toString()); // each call gives the footprint once
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		NodeList tables = doc.getElementsByTagName("TABLE");
		NodeList shapes = ((Element) tables.item(0)).getElementsByTagName("TR");
		NodeList positions = ((Element) tables.item(1)).getElementsByTagName("TR");
		assertEquals(pawprints.length, shapes.getLength());
		assertEquals(pawprints.length, positions.getLength());
		for (int i = 0; i < pawprints.length; i++)
		{
			String[] shape = cells(shapes.item(i));
			String[] pos = cells(positions.item(i));
			// Shape names are the prefix given to the constructor plus a 1-based running number,
			// so the third pawprint's row is SaDT_Tiles3.
			assertEquals("SaDT_Tiles" + (i + 1), shape[0]);
			assertEquals("rectangle", shape[1]);
			assertEquals(4000, Double.parseDouble(shape[4]), 0);
			assertEquals(3000, Double.parseDouble(shape[5]), 0);
			for (int k = 0; k < 3; k++) assertEquals(pawprints[i][k], Double.parseDouble(pos[k]), 0);
			// The fifth position cell names the shape it belongs to, which links the two tables
			// row by row.
			assertEquals(shape[0], pos[4]);
		}
	}

	/**
	 * Returns the text of the row's TD cells in document order.
	 */
	private static String[] cells(org.w3c.dom.Node tr)
	{
		NodeList tds = ((Element) tr).getElementsByTagName("TD");
		String[] s = new String[tds.getLength()];
		for (int i = 0; i < s.length; i++) s[i] = tds.item(i).getTextContent();
		return s;
	}
}
