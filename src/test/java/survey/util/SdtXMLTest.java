/*
 * Round-trips a survey through the XML writer and reader, and a target list through the text
 * writer and reader. It checks that the survey id, area rows, pawprint positions and angles, tile
 * centres and auxiliary stars survive. The German default locale is set only around the XML write
 * and is restored in a finally block.
 */
package survey.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import survey.catalog.ComparableEntry;
import survey.catalog.MagnitudeEntry;

public class SdtXMLTest {

    /**
     * Builds a pawprint at (x, y) rotated 90 degrees, with a guide star offset by +0.1 and -0.2
     * degrees, so the second pawprint's star is expected at 150.6, -30.2.
     */
    private static SurveyPointing pawprint(double x, double y, String id, SurveyPointing tile) {
        SurveyPointing p = new SurveyPointing(x, y, id);
        p.a = 90;
        p.tileCenter = tile;
        MagnitudeEntry star = new MagnitudeEntry();
        star.x = x + 0.1;
        star.y = y - 0.2;
        star.mag = 12.5;
        star.info = "star-" + id;
        star.detectorID = "AG_A";
        p.setAuxiliaryPosition("GUIDE", 0, star);
        return p;
    }

    @Test
    public void writesAndReadsASurvey() throws Exception {
        // A single area row in the column order of SdtXML.ATTRIBUTES_AREA: a circle whose angle is
        // given as "0".
        DefaultTableModel areas = new DefaultTableModel(new Object[][] {
            {"Circle", "10:00:00.000", "-30:00:00.00", "1.5", "0.0", "0", "FK5 (J2000)", Boolean.FALSE}},
            SdtXML.ATTRIBUTES_AREA);
        SurveyPointing tile = new SurveyPointing(150, -30, "0_0");
        Vector<SurveyPointing> pointings = new Vector<SurveyPointing>();
        pointings.add(pawprint(149.5, -30, "0_0:0", tile));
        pointings.add(pawprint(150.5, -30, "0_0:1", tile));
        SdtXML out = new SdtXML();
        out.setSurveyID("test");
        out.setSurveyAreas(areas);
        // Two pointings per tile, matching the two pawprints written.
        out.setPointingsPerTile(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Locale locale = Locale.getDefault();
        try {
            // a decimal comma locale still writes numbers that read back
            Locale.setDefault(Locale.GERMANY);
            out.write(new PrintStream(bytes), pointings, new Hashtable());
        } finally {
            Locale.setDefault(locale);
        }

        SdtXML in = new SdtXML();
        Vector<SurveyPointing> read = new Vector<SurveyPointing>();
        // read fills the given vector and sets the reader's survey id and areas.
        in.read(new ByteArrayInputStream(bytes.toByteArray()), read, new Hashtable());
        assertEquals("test", in.getSurveyID());
        Object[] area = in.getSurveyAreas()[0];
        assertEquals("Circle", area[SdtXML.ATTRIBUTE_INDEX_AREA_TYPE]);
        assertEquals("10:00:00.000", area[SdtXML.ATTRIBUTE_INDEX_AREA_X]);
        assertEquals("1.5", area[SdtXML.ATTRIBUTE_INDEX_AREA_WIDTH]);
        // The angle is rewritten with four decimals, so "0" comes back as 0.0000, while RA and
        // width keep their text.
        assertEquals("0.0000", area[SdtXML.ATTRIBUTE_INDEX_AREA_ANGLE]);
        assertEquals(Boolean.FALSE, area[SdtXML.ATTRIBUTE_INDEX_AREA_EXCLUDE]);
        assertEquals(2, read.size());
        // The second pawprint is checked, so order must survive. Its tile centre is rebuilt with
        // the tile's position and id.
        SurveyPointing p = read.get(1);
        assertEquals("0_0:1", p.info);
        assertEquals(150.5, p.x, 1e-4);
        assertEquals(-30, p.y, 1e-4);
        assertEquals(90, p.a, 1e-4);
        assertEquals(150, p.tileCenter.x, 1e-4);
        assertEquals("0_0", p.tileCenter.info);
        // No area number was set on the pawprints, and 0 is read back.
        assertEquals(0, p.getSurveyAreaNumber());
        ComparableEntry star = (ComparableEntry) p.getAuxiliaryPositions("GUIDE").iterator().next();
        assertEquals(150.6, star.x, 1e-9);
        assertEquals(-30.2, star.y, 1e-9);
        assertEquals(12.5, star.mag, 1e-9);
        assertEquals("star-0_0:1", star.info);
        assertEquals("AG_A", star.detectorID);
    }

    @Test
    public void targetListKeepsSexagesimalPositions() throws Exception {
        // the text target list writes positions as HMS and DMS; they must read back unchanged
        SurveyPointing p = new SurveyPointing(359.99999, -0.25, "0_0:0");
        // The auxiliary position's RA -0.5 is expected back as 359.5, and its Dec -0.0001 must
        // keep its sign through the DMS text.
        p.setAuxiliaryPosition(SdtIO.getAuxiliaryType(), 0, new Position(-0.5, -0.0001, "g"));
        Vector<SurveyPointing> pointings = new Vector<SurveyPointing>();
        pointings.add(p);
        SdtIO io = new SdtIO();
        io.setSurveyID("x");
        // A one-line circle definition: centre, radius and coordinate system.
        io.setAreaDefinitionString("150 -30 1.5 FK5");
        io.setPointingsPerTile(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        io.write(new PrintStream(bytes), pointings, null);
        Vector<SurveyPointing> read = new Vector<SurveyPointing>();
        // blank lines before and after the positions are passed over
        String text = bytes.toString().replace("\n\n", "\n\n\n") + "\n";
        new SdtIO().read(new ByteArrayInputStream(text.getBytes()), read, null);
        assertEquals(1, read.size());
        SurveyPointing r = read.get(0);
        assertEquals(1, r.getAuxiliaryPositions(SdtIO.getAuxiliaryType()).size());
        // RA 359.99999, just short of 24 h, and Dec -0.25, negative with zero degrees, are edge
        // cases of HMS and DMS text.
        assertEquals(359.99999, r.x, 1e-5);
        assertEquals(-0.25, r.y, 1e-6);
        Position g = (Position) r.getAuxiliaryPositions(SdtIO.getAuxiliaryType()).iterator().next();
        assertEquals(359.5, g.x, 1e-6);
        assertEquals(-0.0001, g.y, 1e-6);
    }
}
