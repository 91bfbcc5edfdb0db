/*
 * Contract for exporting pointings to a named file: the caller hands over GUI parts for feedback,
 * then calls export; getGuiText supplies text for the GUI.
 */
package survey.util;

import java.awt.Component;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JProgressBar;

public interface SurveyExporter{
    public void setGuiComponents(Component parentComp, JProgressBar progressBar);
    public void export(String filename, AreaDefinition simulationArea, Vector pointings, int block, Hashtable tileAttributes)  throws IOException ;
    public String getGuiText();
}
