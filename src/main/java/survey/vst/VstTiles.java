/*
 * Supplies the inherited tiling code with a camera name, a detector count and the parameter names
 * for CCD width and height, all as fixed constants returned by protected getters.
 */
package survey.vst;

import survey.vista.VistaTiles;

public class VstTiles extends VistaTiles
{
	private final static int _numberOfDetectors = 32;

	/**
	 * These are the names of the size parameters to look up, not the sizes themselves.
	 */
	private final static String CCD_SIZE_X = "CCD.SIZE.X";
	private final static String CCD_SIZE_Y = "CCD.SIZE.Y";
	private final static String CAMERA_NAME = "OCAM";


	protected String getCameraName()
	{
		return CAMERA_NAME;
	}


	protected int getNumberOfDetectors()
	{
		return _numberOfDetectors;
	}


	protected String getCcdSizeXParameterName()
	{
		return CCD_SIZE_X;
	}


	protected String getCcdSizeYParameterName()
	{
		return CCD_SIZE_Y;
	}
}
