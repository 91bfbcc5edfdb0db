/*
 * Extends the inherited survey area display with two public property-name keys for detector width
 * and height, and changes none of its drawing behaviour.
 */
package survey.vst;

import java.io.IOException;

import survey.vista.VistaSurveyAreaDisplay;

public class VstSurveyAreaDisplay extends VistaSurveyAreaDisplay
{
	////////////////////////////////////////////////////////////////////////
	////////////// PUBLIC CONSTANT SURVEY DISPLAY PROPERTIES ///////////////

	public static final String PROPERTY_DETECTOR_WIDTH = "DETECTOR_WIDTH";
	public static final String PROPERTY_DETECTOR_HEIGHT = "DETECTOR_HEIGHT";


	/**
	 * The empty body adds no set-up of its own, but the declared IOException still forces callers
	 * to handle it.
	 */
	public VstSurveyAreaDisplay() throws IOException
	{
	}
}
