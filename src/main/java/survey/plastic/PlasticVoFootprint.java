package survey.plastic;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import survey.area.SurveyCircle;
import survey.area.SurveyPolygon;
import survey.util.CoordsUtil;
import survey.util.RaDecUtil;
import survey.util.SurveyPointing;

import uk.ac.roe.ukatc.voFootprint.FieldOfView;
import uk.ac.roe.ukatc.voFootprint.Footprint;

/**
 * Collects shapes into one Footprint. Each shape gets its own FieldOfView named ID plus a counter,
 * e.g. SaDT_FOV1, SaDT_FOV2.
 */
public class PlasticVoFootprint
{
	String refFrame;
	String refID;
	StringBuffer output;
	Footprint fp;
	String ID;
	Long IDnum;
	Point2D.Double zeroOffset;

	public PlasticVoFootprint(String frame,
							  String name)
	{
		refFrame = frame;
		refID    = name;

		output = new StringBuffer(16 * 1024);
		fp = new Footprint(refID,refFrame);

		//Generic ID for output (should be used by clients with multiple
		//overlay types (i.e., fields of view in different colors).
		ID = new String("SaDT_FOV");

		IDnum = new Long(0);
		zeroOffset = new Point2D.Double();
		zeroOffset.x = 0;
		zeroOffset.y = 0;
	}

	public PlasticVoFootprint(String frame,
							  String name,
							  String footprintId)
	{
		refFrame = frame;
		refID = name;

		output = new StringBuffer(16 * 1024);
		fp = new Footprint(refID,refFrame);

		//User specified footprintId (should be used by clients with multiple
		//overlay types (i.e., fields of view in different colors).
		ID = footprintId;

		IDnum = new Long(0);

		//All entries in this case are assumed to be absolutely positioned.
		//To achieve this we zero all offsets in the FieldOfView element.
		zeroOffset = new Point2D.Double();
		zeroOffset.x = 0;
		zeroOffset.y = 0;
	}
	/**
	 * Increments before returning, so the first id is 1.
	 */
	private String getIDnum(){IDnum = IDnum + 1; return IDnum.toString();}

	//Width and height units are assumed degrees
	public void AddRectangle(SurveyPolygon poly,
							 Footprint.Colour color)
	{
		//Convert position into FK5 if required.
		Point2D.Double pos = poly.getCenter();
		int coordSys = poly.getCoordSys();
		// FK5 is the output frame, so positions in any other frame are converted first.
		if (RaDecUtil.FK5 != coordSys)
		{
			RaDecUtil.convert(pos,coordSys,RaDecUtil.FK5);
		}
		String tmp = ID + getIDnum();
		FieldOfView fov = fp.addFoV(tmp);

		Point2D.Double dim = new Point2D.Double();
		// Degrees to arcseconds, e.g. 0.5 deg gives 1800.
		dim.x = poly.getWidth() * CoordsUtil.ARCSECONDS_IN_DEGREE;
		dim.y = poly.getHeight() * CoordsUtil.ARCSECONDS_IN_DEGREE;

		// A zero offset centres the shape on the position added below.
		fov.addRectangle(zeroOffset,dim);

		fp.AddPosition(pos,poly.getAngle(),color,tmp);
	}

	//Radius units are assumed degrees
	public void AddCircle(SurveyCircle circle,
						  Footprint.Colour color){
		Point2D.Double pos = circle.getCenter();
		int coordSys = circle.getCoordSys();

		if (RaDecUtil.FK5 != coordSys)
		{
			RaDecUtil.convert(pos,coordSys,RaDecUtil.FK5);
		}

		String tmp = ID + getIDnum();
		FieldOfView fov = fp.addFoV(tmp);
		double radsec = circle.getRadius() * CoordsUtil.ARCSECONDS_IN_DEGREE;
		fov.addCircle(zeroOffset,radsec);

		fp.AddPosition(pos,circle.getAngle(),color,tmp);
	}


	/**
	 * Offset and size are passed through with no unit conversion.
	 */
	public void AddRectangle(Rectangle2D.Double rectangle,
							 SurveyPointing pointing,
							 Footprint.Colour color)
	{
		String tmp = ID + getIDnum();
		FieldOfView fov = fp.addFoV(tmp);

		Point2D.Double dims = new Point2D.Double();
		Point2D.Double offs = new Point2D.Double();

		dims.x = rectangle.width;
		dims.y = rectangle.height;
		offs.x = rectangle.x;
		offs.y = rectangle.y;

		fov.addRectangle(offs,dims);
		fp.AddPosition(pointing.x,
					   pointing.y,
					   pointing.a,
					   color,tmp);
	}

	public String toString()
	{
		// Writes the XML into the emptied output on every call.
		output.setLength(0);
		fp.makeXML(output);

		return output.toString();
	}

}
