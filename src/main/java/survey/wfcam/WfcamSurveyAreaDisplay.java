package survey.wfcam;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import survey.area.SurveyAreaDisplay;
import survey.util.AnglePoint2D;
import survey.util.AreaDefinition;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

public class WfcamSurveyAreaDisplay extends SurveyAreaDisplay
{
	////////////////////////////// DETECTOR CONSTANTS //////////////////////

	// Size of WFCAM detectors in arcseconds
	public final static double DETECTOR_SIZE = 819.2;

	// Offset of detector centres from the field centre in arcseconds
	public final static double DETECTOR_OFFSET = 794.624;


	// geodesic rectangles for drawing
	private Rectangle2D.Double _geodesicDetectorRectDeg =
		new Rectangle2D.Double();
	private Rectangle2D.Double _geodesicPositionRectDeg =
		new Rectangle2D.Double();


	public void setAreaDefinition(AreaDefinition areaDef)
	{
		super.setAreaDefinition(areaDef);

		// The position square spans twice the centre offset, so its corners lie on the four
		// detector centres: 794.624 / 3600 * 2 = 0.4415 degrees per side.
		_geodesicPositionRectDeg.width = DETECTOR_OFFSET / 3600.0 * 2.0;
		_geodesicPositionRectDeg.height = _geodesicPositionRectDeg.width;
		// One detector side in degrees: 819.2 / 3600 = 0.2276.
		_geodesicDetectorRectDeg.width = DETECTOR_SIZE / 3600.0;
		_geodesicDetectorRectDeg.height = _geodesicDetectorRectDeg.width;
	}


	//////////////////////////////// Java Graphics methods /////////////////

	/** Draw the graphics components that belong to this class. */
	public void paint(Graphics g)
	{
		super.paint(g);

		SurveyPointing pointing = null;
		Point2D.Double[]corners = null;
		// Reused for every pointing in both loops, so each field is overwritten before use.
		AnglePoint2D da = new AnglePoint2D(); // pointing angle: deg

		// draw observed points
		if (_pointings != null)
		{
			g.setColor(Color.black);
			((Graphics2D) g).setTransform(_noTransform);

			for (int i = 0; i < _pointings.size(); i++)
			{
				pointing = (SurveyPointing) _pointings.get(i);
				da.x = pointing.x;
				da.y = pointing.y;
				da.a = pointing.a;
				RaDecUtil.convertAngle(da, 0, _displayCoordSys);

				// The square lies in the pointing's own frame, centred at (0, 0), which
				// getTransformedArcsecsPolygon turns onto the sky at the pointing (moving corners
				// past the azimuthal split by 360 degrees).
				_geodesicPositionRectDeg.x = 0.0;
				_geodesicPositionRectDeg.y = 0.0;
				corners = RaDecUtil.geodesicRectangleToCoords(_geodesicPositionRectDeg);

				// Each corner of the position square becomes the centre of one of the four
				// detectors.
				for (int j = 0; j < 4; j++)
				{
					_geodesicDetectorRectDeg.x = corners[j].x;
					_geodesicDetectorRectDeg.y = corners[j].y;
					g.drawPolygon(getTransformedArcsecsPolygon(_geodesicDetectorRectDeg, da));
				}
			}
		}

		// draw pattern points
		if (_patternPointings != null)
		{
			g.setColor(Color.pink);
			((Graphics2D) g).setTransform(_noTransform);

			for (int i = 0; i < _patternPointings.size(); i++)
			{
				pointing = (SurveyPointing) _patternPointings.get(i);
				da.x = pointing.x;
				da.y = pointing.y;
				da.a = pointing.a;
				RaDecUtil.convertAngle(da, 0, _displayCoordSys);

				_geodesicPositionRectDeg.x = 0.0;
				_geodesicPositionRectDeg.y = 0.0;

				corners = RaDecUtil.geodesicRectangleToCoords(_geodesicPositionRectDeg);

				for (int j = 0; j < 4; j++)
				{
					_geodesicDetectorRectDeg.x = corners[j].x;
					_geodesicDetectorRectDeg.y = corners[j].y;
					g.drawPolygon(getTransformedArcsecsPolygon(_geodesicDetectorRectDeg, da));
				}
			}
		}

		// Painted last so the grid lies over the detector outlines.
		drawCoordGrid(g);
	}
}
