package survey.plastic;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import survey.app.SurveyDefinitionTool;
import survey.area.PrimitivePattern;
import survey.area.SurveyArea;
import survey.area.SurveyCircle;
import survey.area.SurveyPolygon;
import survey.util.AreaDefinition;
import survey.util.SurveyPointing;

import uk.ac.roe.ukatc.voFootprint.Footprint;

public class PlasticDialog extends JDialog implements ActionListener,
		SimplePlasticEvent {
	private static final long serialVersionUID = 1L;

	private String typedText = null;

	private SurveyDefinitionTool tool;

	private JLabel infoLabel;

	private boolean hub_up;

	private String btnSendAreaTxt = "Send Survey Area";
	private String btnSendTilesTxt = "Send Survey Tiles";

	private String btnCancelTxt = "Cancel";

	private JPanel myPanel = null;

	private JButton cancelButton;

	private JButton sendAreaButton;
	private JButton sendTilesButton;

	private JComboBox appChoice;

	private String[] ComboBoxStart = {"     "};
	private String selectedApp;

	private PlasticMgr pMgr = null;

        // For votable_load
	private String VOTABLE_LOAD = new String("ivo://votech.org/votable/load");

	/*************************************************************************************
	 * PlasticDialog
	 * 
	 * @param topshow
	 *            Top level container dialog
	 * @param pmgr
	 *            PlasticManager
	 * 
	 */

	public PlasticDialog(SurveyDefinitionTool topshow, PlasticMgr pmgr) {

		// Non-modal, so setVisible below returns and the constructor goes on to register with the
		// manager.
		super(topshow, false);

		tool = topshow;

		this.setTitle("Plastic");

		GridBagConstraints gb;

		myPanel = new JPanel(new GridBagLayout());
		this.getContentPane().add(myPanel);
		gb = new GridBagConstraints();

		gb.fill = GridBagConstraints.NONE;
		gb.anchor = GridBagConstraints.CENTER;

		// Hub Info
		gb.gridx = 0;
		gb.gridy = 0;
		gb.gridheight = 1;
		gb.gridwidth = 1;

		infoLabel = new JLabel("No HUB " + "(Searching)");
		myPanel.add(infoLabel, gb);

		gb.gridx = 1;
		gb.gridy = 0;
		gb.gridheight = 1;
		gb.gridwidth = 2;

		appChoice = new JComboBox(ComboBoxStart);
		appChoice.setEnabled(false);

		Dimension tmp = new Dimension();
		tmp.height = infoLabel.getHeight();
		tmp.width = infoLabel.getWidth();
		appChoice.setMinimumSize(tmp);

		appChoice.addActionListener(this);

		myPanel.add(appChoice, gb);

		// Action Buttons
		gb.gridx = 0;
		gb.gridy = 1;
		gb.gridheight = 1;
		gb.gridwidth = 1;

		// from Plastic, we send the survey areas on the first button
		sendAreaButton = new JButton(btnSendAreaTxt);
		sendAreaButton.addActionListener(this);
		// Nothing enables this button in this dialog; a selection enables only the tiles button.
		sendAreaButton.setEnabled(false);

		myPanel.add(sendAreaButton, gb);

		gb.gridx = 1;

		// from Plastic, we send the Tiles on the second button
		sendTilesButton = new JButton(btnSendTilesTxt);
		sendTilesButton.addActionListener(this);
		sendTilesButton.setEnabled(false);

		myPanel.add(sendTilesButton, gb);

		gb.gridx = 2;

		cancelButton = new JButton(btnCancelTxt);
		cancelButton.addActionListener(this);
		cancelButton.setEnabled(true);

		myPanel.add(cancelButton, gb);

		// Lay out and show the dialog, then get the list of applications
                
		pack();
		setLocationRelativeTo(topshow);
		setVisible(true);

		pMgr = pmgr;

		// Save ourself and get the current state
		pMgr.setNotifier(this);

		hub_up = pMgr.isHubAvailable();

		// Otherwise the label keeps saying the hub is being searched for until a HUB_UP event
		// arrives.
		if (hub_up) {
			infoLabel.setText("HUB up");
		}

		findApplications();

	}

	/*************************************************************************************
	 * findApplications() Builds the list of applications registered for
	 * VOTable load messages
	 ************************************************************************************/

	private int findApplications() {

		int appCount = 0;

		// Clearing the list, and adding the first item (which selects it), fires actionPerformed,
		// which updates the buttons from the new selection.
		appChoice.removeAllItems();

		URI mtype;

		try {

			mtype = new URI(VOTABLE_LOAD);

			Vector apps = pMgr.getRegisteredApps(mtype);

			if (apps != null) {
				Iterator cS = apps.iterator();
				while (cS.hasNext()) {
					appChoice.addItem((String) cS.next());
					appCount++;
				}

			}

			// Enabled only when at least one application is registered; it is not disabled again
			// here.
			if (appCount > 0)
				appChoice.setEnabled(true);
		} catch (URISyntaxException e) {
			System.err.println("URISyntaxException");
			e.printStackTrace();
		}

		// Stays 0 when the hub lists no applications or the message type URI cannot be parsed.
		return appCount;

	}

	/*************************************************************************************
	 * actionPerformed Proces the requests from the button's widgets
	 * 
	 * @param evt
	 *            ActionEvent - the object that caused the call
	 * 
	 ************************************************************************************/

	public void actionPerformed(ActionEvent evt) {

		// Fire on an app selection
		if (evt.getSource() == appChoice) {
			// Null when the list is empty, which disables both send buttons.
			selectedApp = (String) ((JComboBox) evt.getSource())
					.getSelectedItem();

			if (selectedApp != null) {
				sendAreaButton.setEnabled(false);
				sendTilesButton.setEnabled(true);
			} else {
				sendAreaButton.setEnabled(false);
				sendTilesButton.setEnabled(false);
			}

		}

		// Send the request
		else if (evt.getSource() == sendAreaButton) {
			// The dialog is hidden after sending, not disposed, so the same instance keeps
			// receiving events.
			SendAreasByPlastic();

			// Clear and hide the request widget
			clearAndHide();

		} else if (evt.getSource() == sendTilesButton) {
			SendTilesByPlastic();

			// Clear and hide the request widget
			clearAndHide();

		} else if (evt.getSource() == cancelButton) {

			// Clear and hide the request widget
			clearAndHide();

		} else {

			// Clear and hide the request widget
			clearAndHide();
		}

	}

	/*************************************************************************************
	 * readTextFile helper to load (and send) a VOTable file
	 * 
	 * @param filename
	 *            the Votable file to read
	 * 
	 * @return VOTable document
	 * 
	 ************************************************************************************/

	public static String readTextFile(String filename) throws IOException {
		// Reads the whole file into memory using the platform default character set.
		StringBuffer textBuffer = new StringBuffer(1024);
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) > -1) {
			String readData = String.valueOf(buf, 0, numRead);
			textBuffer.append(readData);
		}
		reader.close();
		return textBuffer.toString();
	}

	/*************************************************************************************
	 * clearAndHide Hide the widget
	 * 
	 ************************************************************************************/
	public void clearAndHide() {

		setVisible(false);

	}

	/*************************************************************************************
	 * anEvent Catch Plastic Hub start and stop events
	 * 
	 * @param evtype
	 *            PLASTIC event
	 * 
	 ************************************************************************************/
	public EVTYPE anEvent(EVTYPE evtype) {

		if (evtype == SimplePlasticEvent.EVTYPE.HUB_DOWN) {
			infoLabel.setText("No HUB");
			appChoice.removeAllItems();
			hub_up = false;
		} else if (evtype == SimplePlasticEvent.EVTYPE.HUB_UP) {
			infoLabel.setText("HUB up");
			hub_up = true;
			findApplications();
		} else if (evtype == SimplePlasticEvent.EVTYPE.APP_REG) {
			// Registrations are ignored while the hub is reported down.
			if (hub_up) {
				infoLabel.setText("HUB up");
				findApplications();
			}
		} else {
			System.out.println("Unknown Plastic event !");
		}

		// The event is returned unchanged to the caller.
		return evtype;
	}

	/*************************************************************************************
	 * SendAreasByPlastic When the "Send Survey Area" button is hit, we create
	 * a Vo-Table containing all survey areas (included as well as excluded
	 * ones).
	 * 
	 ************************************************************************************/

	public void SendAreasByPlastic() {

		AreaDefinition a = tool.getAreaDefinition();

		if (a == null) {
			System.out.println(" No survey areas defined");
			return;
		}

		PlasticVoFootprint f = new PlasticVoFootprint("J2000.0", "J2000",
				"SaDT_SurveyAreas");

		for (SurveyArea area : a.getIncludedAreas()) {

			try {
				// Exact class match: subclasses and other area types are skipped without error.
				// Included areas are blue and excluded areas red.
				if (area.getClass() == Class.forName("survey.area.SurveyPolygon")) {
					f.AddRectangle((SurveyPolygon) area,
							Footprint.Colour.BLUE);
				} else if (area.getClass() == Class
						.forName("survey.area.SurveyCircle")) {
					f.AddCircle((SurveyCircle) area,
							Footprint.Colour.BLUE);
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		for (SurveyArea area : a.getExcludedAreas()) {

			try {
				if (area.getClass() == Class.forName("survey.area.SurveyPolygon")) {
					f.AddRectangle((SurveyPolygon) area,
							Footprint.Colour.RED);
				} else if (area.getClass() == Class
						.forName("survey.area.SurveyCircle")) {
					f.AddCircle((SurveyCircle) area,
							Footprint.Colour.RED);
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		String vo = f.toString();

		try {

			// generate a message with some data
			Vector msg = new Vector();
			msg.add(vo);

			// send message to a given app
			pMgr.getApp(selectedApp).sendMessage(new URI(VOTABLE_LOAD), msg);

		} catch (URISyntaxException e) {
			System.err.println("URISyntaxException in votable load (sending areas)");
			e.printStackTrace();
		}

	}

	/*************************************************************************************
	 * SendTilesByPlastic When the "Send Survey Tiles" button is hit, we create
	 * a Vo-Table containing all survey tiles .
	 * 
	 ************************************************************************************/

	public void SendTilesByPlastic() {

		Vector pointings = tool.getPointings();

		if ((pointings == null) || (pointings.size() == 0)) {
			System.out.println(" No tiles defined");
			return;
		}

		PrimitivePattern p = tool.getPrimitivePattern();

		PlasticVoFootprint f = new PlasticVoFootprint("J2000.0", "J2000",
				"SaDT_Tiles");

		Iterator tiles = pointings.iterator();
		while (tiles.hasNext()) {
			SurveyPointing tile = (SurveyPointing) tiles.next();
			System.out.println("Pointing " + tile.x + "," + tile.y + "("
					+ tile.a + ")");
			// Every tile gets the same pattern rectangle, placed at that tile's pointing.
			f.AddRectangle(p.getArcsecRectangle(), tile,
					Footprint.Colour.BLUE);
		}

		String vo = f.toString();
		System.out.println("VOTable:");
		System.out.println(vo);

		try {

			// generate a message with some data
			Vector msg = new Vector();
			msg.add(vo);

			// send message to a given app
			pMgr.getApp(selectedApp).sendMessage(new URI(VOTABLE_LOAD), msg);

		} catch (URISyntaxException e) {
			System.err.println("URISyntaxException in votable load (sending tiles)");
			e.printStackTrace();
		}

	}

}
