/*
 * Presents a modal dialog for editing survey tiling settings: X and Y tile overlap, maximum
 * jitter, backtrack step and tile orientation. The OK, Apply and Cancel buttons are handed to a
 * JOptionPane as its option components, and that option pane becomes the dialog's content pane.
 * Every click on those buttons goes to the single ActionListener given to the constructor. The
 * dialog neither parses nor checks values itself. The caller pushes numbers in through the set
 * methods, flagging bad ones to turn a field red, and reads raw text back through the get methods.
 */
package survey.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConfigurationGUI extends JDialog {
    //----------data members----------
  	private JOptionPane optionPane;
    /**
     * Package-private, like the three buttons below, so classes in the same package can reach them
     * directly; setupMainPanel fills this panel before the constructor wraps it in the option
     * pane.
     */
    JPanel mainPanel = new JPanel();
    /**
     * The label text is set in setupMainPanel and no action command is set, so a listener reading
     * getActionCommand sees the label text "OK", "Apply" or "Cancel".
     */
    JButton okButton = new JButton();
    JButton applyButton = new JButton();
    JButton cancelButton = new JButton();

    /**
     * Each field is sized for ten columns; the matching set method switches its background between
     * red and white to mark invalid input.
     */
    private JTextField jitterField = new JTextField(10);
    private JTextField xOverlapField = new JTextField(10);
    private JTextField yOverlapField = new JTextField(10);
    private JTextField backtrackField = new JTextField(10);
    /**
     * Offers only the four right-angle orientations as Integer items, and the first item, 0, is
     * selected until another is chosen.
     */
    private JComboBox tileOrientationComboBox = new JComboBox(new Integer[] { new Integer(0), new Integer(90),
    		new Integer(180), new Integer(270)});

    //----------constructors----------
    public ConfigurationGUI(ActionListener li, String title) {
    	// Create a modal dialog.
		super((Frame) null, title, true);

    	// Any exception while building the panel is only printed, so construction carries on and
    	// the dialog may show a partly filled panel.
    	try {
			setupMainPanel();
    	}
    	catch(Exception e) {e.printStackTrace(); }

        // The buttons are passed as ready-made components, so JOptionPane shows them in place of
        // its own YES/NO/CANCEL buttons and adds no closing behaviour to them; hiding or disposing
        // of the dialog is left to the listener.
        Object[] options = {okButton, applyButton, cancelButton};

        // PLAIN_MESSAGE with a null icon shows no message icon; the OK button is passed as the
        // initial value.
        optionPane = new JOptionPane(mainPanel,
									 JOptionPane.PLAIN_MESSAGE,
									 JOptionPane.YES_NO_CANCEL_OPTION,
									 null,
									 options,
									 options[0]);

        //Make this dialog display it.
	setContentPane(optionPane);

        setLocation(100, 100);
        // Runs after the content pane is set, so the dialog is sized to the preferred size of the
        // finished layout.
        pack();

    	// One listener serves all three buttons, so it has to tell them apart, for example by
    	// event source or action command.
    	okButton.addActionListener(li);
    	applyButton.addActionListener(li);
    	cancelButton.addActionListener(li);

    }

    //----------methods----------
    private void setupMainPanel() throws Exception {
        BorderLayout borderLayout1 = new BorderLayout();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        JPanel centrePanel = new JPanel();
        JTextArea jitterDescription = new JTextArea();
        JLabel jitterLabel = new JLabel();
        JTextArea xOverlapDescription = new JTextArea();
        JLabel xOverlapLabel = new JLabel();
        JLabel yOverlapLabel = new JLabel();
        JTextArea backtrackDescription = new JTextArea();
        JLabel backtrackLabel = new JLabel();
        JTextArea orientationDescription = new JTextArea();
        JLabel orientationLabel = new JLabel();

        // Copies the text field's colour and font so the combo box matches the fields around it.
        tileOrientationComboBox.setBackground(jitterField.getBackground());
        tileOrientationComboBox.setFont(jitterField.getFont());

        mainPanel.setLayout(borderLayout1);
        okButton.setText("OK");
        applyButton.setText("Apply");
        cancelButton.setText("Cancel");

        // A four-column grid: description areas span all four columns, labels sit in column 0 with
        // no stretch, and input fields carry weightx 1.0 so any extra width goes to them.
        centrePanel.setLayout(gridBagLayout1);

        // Description areas are read-only and word-wrapped on a grey background, so they read as
        // help text rather than inputs.
        xOverlapDescription.setBackground(new Color(204, 204, 204));
        xOverlapDescription.setEditable(false);
        xOverlapDescription.setText("Arcsec to overlap adjacent Tiles by. Y = 0 => 1x areas completely overlap => 2x edges coverage.");
        xOverlapDescription.setLineWrap(true);
        xOverlapDescription.setWrapStyleWord(true);
        xOverlapLabel.setLabelFor(xOverlapField);
        xOverlapLabel.setText(">=2x sampled X overlap.");
        yOverlapLabel.setLabelFor(yOverlapField);
        yOverlapLabel.setText(">=2x sampled Y overlap.");

        jitterDescription.setBackground(new Color(204, 204, 204));
        jitterDescription.setEditable(false);
        jitterDescription.setText("Maximum Jitter amplitude +/- (i.e. 0 to max/min) for the Jitters to be set in P2PP OBs.");
        jitterDescription.setLineWrap(true);
        jitterDescription.setWrapStyleWord(true);
        jitterLabel.setLabelFor(jitterField);
        jitterLabel.setText("Maximum Jitter (0-peak) amplitude (arcsec)");

        orientationDescription.setBackground(new Color(204, 204, 204));
        orientationDescription.setEditable(false);
        orientationDescription.setText("Tile Y axis orientation (degrees):");
        orientationDescription.setLineWrap(true);
        orientationDescription.setWrapStyleWord(true);
        orientationLabel.setLabelFor(tileOrientationComboBox);
        orientationLabel.setText("Tile Orientation:");

        backtrackDescription.setBackground(new Color(204, 204, 204));
        backtrackDescription.setEditable(false);
        backtrackDescription.setText("Backtrack step if not enough guide/aO stars found (arcseconds):");
        backtrackDescription.setLineWrap(true);
        backtrackDescription.setWrapStyleWord(true);
        backtrackLabel.setLabelFor(backtrackField);
        backtrackLabel.setText("Backtrack Step:");

        mainPanel.add(centrePanel, BorderLayout.CENTER);

        // Rows 0 and 1 hold the overlap text and the X and Y fields side by side; only the cell
        // ending each row gets the right inset of 11.
        centrePanel.add(xOverlapDescription, 	new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));
        centrePanel.add(xOverlapLabel, 			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 11, 0, 0), 0, 0));
        centrePanel.add(xOverlapField, 			new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 0), 0, 0));
        centrePanel.add(yOverlapLabel, 			new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 0), 0, 0));
        centrePanel.add(yOverlapField,			new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));

        centrePanel.add(jitterDescription, 		new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));
        centrePanel.add(jitterLabel, 			new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 11, 0, 0), 0, 0));
        centrePanel.add(jitterField,		 	new GridBagConstraints(1, 3, 3, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));

        // Row 4 is left empty; GridBagLayout gives an empty row no height, so no gap appears
        // between the jitter and orientation blocks.
        centrePanel.add(orientationDescription, 	new GridBagConstraints(0, 5, 4, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));
        centrePanel.add(orientationLabel, 		new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 11, 0, 0), 0, 0));
        centrePanel.add(tileOrientationComboBox, new GridBagConstraints(1, 6, 3, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));

        centrePanel.add(backtrackDescription, 	new GridBagConstraints(0, 7, 4, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));
        centrePanel.add(backtrackLabel, 	 	new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 11, 0, 0), 0, 0));
        centrePanel.add(backtrackField,		 	new GridBagConstraints(1, 8, 3, 1, 1.0, 0.0
            		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(11, 11, 0, 11), 0, 0));
   }


    /**
     * Invalid input only turns the field red and keeps its current text, so the rejected entry
     * stays visible; valid input turns the field white and shows String.valueOf(value), e.g. 2.5
     * becomes "2.5".
     */
    public void setJitterField(double value, boolean invalid) {
        if(invalid) jitterField.setBackground(java.awt.Color.red);
    	else { jitterField.setBackground(java.awt.Color.white); jitterField.setText(String.valueOf(value)); }
    }
    /**
     * Returns the raw text without parsing; converting it is left to the caller, which can pass
     * invalid=true to setJitterField to flag it.
     */
    public String getJitterField() {
    	return jitterField.getText();
    }

    /**
     * Follows the same red/white rule as setJitterField.
     */
    public void setBacktrackField(double value, boolean invalid) {
        if(invalid) backtrackField.setBackground(java.awt.Color.red);
    	else { backtrackField.setBackground(java.awt.Color.white); backtrackField.setText(String.valueOf(value)); }
    }
    public String getBacktrackField() {
    	return backtrackField.getText();
    }

    /**
     * Boxes the value and selects it; a value other than 0, 90, 180 or 270 is not in the
     * uneditable list, so JComboBox leaves the current selection unchanged.
     */
    public void setSelectedTileOrientation(int value) {
    	tileOrientationComboBox.setSelectedItem(new Integer(value));
    }

    /**
     * The cast holds because every item in the list is an Integer.
     */
    public Integer getSelectedTileOrientation() {
    	return (Integer) tileOrientationComboBox.getSelectedItem();
    }

    /**
     * Follows the same rule as setJitterField; the X and Y overlap fields are flagged
     * independently.
     */
    public void setXOverlapField(double value, boolean invalid) {
        if(invalid) xOverlapField.setBackground(java.awt.Color.red);
    	else { xOverlapField.setBackground(java.awt.Color.white); xOverlapField.setText(String.valueOf(value)); }
    }
    public String getXOverlapField() {
    	return xOverlapField.getText();
    }

    public void setYOverlapField(double value, boolean invalid) {
        if(invalid) yOverlapField.setBackground(java.awt.Color.red);
    	else { yOverlapField.setBackground(java.awt.Color.white); yOverlapField.setText(String.valueOf(value)); }
    }
    public String getYOverlapField() {
    	return yOverlapField.getText();
    }

}
