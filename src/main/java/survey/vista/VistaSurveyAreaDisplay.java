package survey.vista;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import survey.area.SurveyAreaDisplay;
import survey.util.AnglePoint2D;
import survey.util.RaDecUtil;
import survey.util.SurveyDefCfg;
import survey.util.SurveyPointing;

/**
 * The survey area plot with the detectors of every pawprint drawn, or with draw pawprints off,
 * the outline of every tile. The detector size and where the detectors sit in a pawprint are
 * read from sadt.cfg.
 */
public class VistaSurveyAreaDisplay extends SurveyAreaDisplay
{
	////////////////////////////////////////////////////////////////////////
	////////////// PUBLIC CONSTANT SURVEY DISPLAY PROPERTIES ///////////////

	/** Size of a single detector in arcsec. */
	public static final String PROPERTY_DETECTOR_WIDTH = "DETECTOR_WIDTH";
	public static final String PROPERTY_DETECTOR_HEIGHT = "DETECTOR_HEIGHT";

	/** Offsets of the detector centres from the pawprint centre in arcsec, one per detector. */
	public static final String PROPERTY_DETECTOR_OFFSETS_X = "DETECTOR_OFFSETS_X";
	public static final String PROPERTY_DETECTOR_OFFSETS_Y = "DETECTOR_OFFSETS_Y";

	/** Detector size in arcsec (the Preferences rotation changes them). */
	public static double _detectorWidth;
	public static double _detectorHeight;

	/** Detector centre offsets in arcsec (the Preferences rotation turns them in place). */
	public static double[] _detectorOffsetsX;
	public static double[] _detectorOffsetsY;

	/** Per-tile attributes: attribute name to a list with one value per tile. */
	private Hashtable _tileTable = new Hashtable();

	// reused for every detector drawn
	private Rectangle2D.Double _geodesicDetectorRectDeg = new Rectangle2D.Double();
	private AnglePoint2D _da = new AnglePoint2D();


	public VistaSurveyAreaDisplay() throws IOException
	{
		_detectorWidth = Double.parseDouble(SurveyDefCfg.getProperty(PROPERTY_DETECTOR_WIDTH));
		_detectorHeight = Double.parseDouble(SurveyDefCfg.getProperty(PROPERTY_DETECTOR_HEIGHT));
		_detectorOffsetsX = VistaTiles.readCfgValues(PROPERTY_DETECTOR_OFFSETS_X);
		_detectorOffsetsY = VistaTiles.readCfgValues(PROPERTY_DETECTOR_OFFSETS_Y);
	}


	public Hashtable getTileTable()
	{
		return _tileTable;
	}

	public void setTileTable(Hashtable tileTable)
	{
		_tileTable = tileTable;
	}


	//////////////////////////////// Java Graphics methods /////////////////

	/** Draw the graphics components that belong to this class. */
	public void paint(Graphics g)
	{
		super.paint(g);

		((Graphics2D) g).setTransform(_noTransform);

		// observed pawprints in black, the pattern being searched in pink
		g.setColor(Color.black);
		drawPointings(g, _pointings);
		g.setColor(Color.pink);
		drawPointings(g, _patternPointings);

		// Painted last so the grid lies over the detector outlines.
		drawCoordGrid(g);
	}

	private void drawPointings(Graphics g, Vector pointings)
	{
		if (pointings == null)
			return;
		if (_drawPawprints)
		{
			for (int i = 0; i < pointings.size(); i++)
			{
				SurveyPointing p = (SurveyPointing) pointings.get(i);
				for (int j = 0; j < _detectorOffsetsX.length; j++)
					drawBox(g, p, _detectorOffsetsX[j], _detectorOffsetsY[j],
					        _detectorWidth, _detectorHeight);
			}
		}
		else
		{
			drawTiles(g, pointings);
		}
	}

	/**
	 * Draws the outline of each tile: consecutive groups of the pawprints per tile, around the
	 * centre of their tile, sized by the tile pattern in use.
	 */
	private void drawTiles(Graphics g, Vector pointings)
	{
		VistaTiles tiles = VistaTiles.getCurrentInstance();
		if (tiles == null)
			return;
		double minX = tiles.getMinOffsetsX(), maxX = tiles.getMaxOffsetsX();
		double minY = tiles.getMinOffsetsY(), maxY = tiles.getMaxOffsetsY();
		double width = maxX - minX + tiles.getDetectorGroupWidth();
		double height = maxY - minY + tiles.getDetectorGroupHeight();
		int perTile = Math.max(_pointingsPerTile, 1);

		for (int i = 0; i < pointings.size(); i += perTile)
		{
			SurveyPointing first = (SurveyPointing) pointings.get(i);
			SurveyPointing center = null;
			for (int j = i; j < Math.min(i + perTile, pointings.size()) && center == null; j++)
				center = ((SurveyPointing) pointings.get(j)).tileCenter;
			if (center == null)
				center = new SurveyPointing(first.x, first.y);
			SurveyPointing c = new SurveyPointing(center.x, center.y);
			c.a = first.a;
			drawBox(g, c, (maxX + minX) / 2., (maxY + minY) / 2., width, height);
		}
	}

	/**
	 * Draws a box of the given size (arcsec) whose centre lies at the given offset (arcsec) from
	 * the pointing, turned with the pointing's angle about the pointing. The box is given in the
	 * pointing's own frame, which getTransformedArcsecsPolygon turns onto the sky at the pointing
	 * (moving corners past the azimuthal split by 360 degrees).
	 */
	private void drawBox(Graphics g, SurveyPointing pointing, double offsetX, double offsetY,
	                     double width, double height)
	{
		_da.x = pointing.x;
		_da.y = pointing.y;
		_da.a = pointing.a;
		RaDecUtil.convertAngle(_da, 0, _displayCoordSys);

		_geodesicDetectorRectDeg.x = offsetX / 3600.0;
		_geodesicDetectorRectDeg.y = offsetY / 3600.0;
		_geodesicDetectorRectDeg.width = width / 3600.0;
		_geodesicDetectorRectDeg.height = height / 3600.0;

		g.drawPolygon(getTransformedArcsecsPolygon(_geodesicDetectorRectDeg, _da));
	}
}
