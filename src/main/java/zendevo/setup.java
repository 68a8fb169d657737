/*
 * A modal dialog that shows the current connection and chart values for editing and, on OK, sorts
 * what changed into three flags. The constructor keeps the values it was given in the old fields
 * and fills the widgets from them. On OK, actionPerformed compares each widget with its old value:
 * host or port set the net flag, channel or location the display flag, time span or lowpass the
 * small flag. The Get methods for values read the live widgets, so after Cancel they still return
 * the edited values; callers must check the flags first.
 */
package zendevo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatter;

/**
 * Modal setup dialog for the LISS connection and the chart. After OK, GetNetChange,
 * GetDisplayChange and GetSmallChange tell what differs from the values it was opened with.
 * Cancel, or closing the dialog, reports no change.
 */

public class setup extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	public setup(PlotFrame owner, String hostname, int port, String channel, String location, int secondsDuration, boolean useLowpass) {
		// The third argument makes the dialog modal, so a caller's setVisible(true) returns only
		// after OK or Cancel has disposed it.
		super(owner, "Setup", true);

		oldHostname = hostname;
		oldPort = port;
		oldChannel = channel;
		oldLocation = location;
		oldSecondsDuration = secondsDuration;
		oldUseLowpass = useLowpass;

		hostField = new JTextField(hostname, 20);
		// The port spinner allows 0 to 65535 in steps of 1.
		portField = new JSpinner(new SpinnerNumberModel(port, 0, 65535, 1));
		channelField = new JTextField(channel);
		locationField = new JTextField(location);
		// The time span starts at 1 second, and each arrow press moves it by 3600 seconds.
		secondsField = new JSpinner(new SpinnerNumberModel(secondsDuration, 1, Integer.MAX_VALUE, 3600));
		// the number fields refuse text that is not a number in range, and take each valid edit
		for (JSpinner spinner : new JSpinner[] { portField, secondsField }) {
			// The pattern "#" shows plain digits with no grouping separator, so 4000 is shown and
			// typed as 4000.
			spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));
			DefaultFormatter numbersOnly = (DefaultFormatter) ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getFormatter();
			numbersOnly.setAllowsInvalid(false);
			// GetPort and GetSecondsDuration read getValue, so without a commit on each valid
			// edit, text typed just before OK would not reach the value.
			numbersOnly.setCommitsOnValidEdit(true);
		}
		lowpassBox = new JCheckBox("Lowpass", useLowpass);
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		// Zero rows with two columns gives as many rows as needed, a label and its widget on each;
		// the empty label beside the checkbox keeps OK and Cancel together on the last row.
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Host"));
		panel.add(hostField);
		panel.add(new JLabel("Port"));
		panel.add(portField);
		panel.add(new JLabel("Channel"));
		panel.add(channelField);
		panel.add(new JLabel("Location"));
		panel.add(locationField);
		panel.add(new JLabel("Time span (seconds)"));
		panel.add(secondsField);
		panel.add(lowpassBox);
		panel.add(new JLabel());
		panel.add(okButton);
		panel.add(cancelButton);
		setContentPane(panel);
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only OK sets the flags; Cancel skips to dispose, so all three stay false.
		if (e.getSource() == okButton) {
			// Text compares exactly, so for example a trailing space after localhost counts as a
			// new host and sets the net flag.
			bNetChange = !GetHostname().equals(oldHostname) || GetPort() != oldPort;
			bDisplayChange = !GetChannel().equals(oldChannel) || !GetLocation().equals(oldLocation);
			bSmallChange = GetSecondsDuration() != oldSecondsDuration || GetUseLowpass() != oldUseLowpass;
		}
		// Disposing ends the modal wait in the caller for both buttons.
		dispose();
	}

	public boolean GetNetChange() { return bNetChange; }
	public boolean GetDisplayChange() { return bDisplayChange; }
	public boolean GetSmallChange() { return bSmallChange; }

	public String GetHostname() { return hostField.getText(); }
	/**
	 * The cast holds because a SpinnerNumberModel built from int values keeps Integer values.
	 */
	public int GetPort() { return (Integer) portField.getValue(); }
	public String GetChannel() { return channelField.getText(); }
	public String GetLocation() { return locationField.getText(); }
	public int GetSecondsDuration() { return (Integer) secondsField.getValue(); }
	public boolean GetUseLowpass() { return lowpassBox.isSelected(); }

	private final String oldHostname;
	private final int oldPort;
	private final String oldChannel;
	private final String oldLocation;
	private final int oldSecondsDuration;
	private final boolean oldUseLowpass;

	/**
	 * The widgets are package-visible so code in the same package can edit them directly.
	 */
	final JTextField hostField;
	final JSpinner portField;
	final JTextField channelField;
	final JTextField locationField;
	final JSpinner secondsField;
	final JCheckBox lowpassBox;
	final JButton okButton;
	final JButton cancelButton;

	private boolean bNetChange = false;
	private boolean bDisplayChange = false;
	private boolean bSmallChange = false;
}
