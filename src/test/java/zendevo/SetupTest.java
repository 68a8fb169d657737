/*
 * Builds setup dialogs with no owner on fixed values, edits the widgets directly, then clicks OK
 * or Cancel and checks which of the three change flags were set. The dialog is never made visible,
 * so doClick runs actionPerformed and dispose without any modal wait.
 */
package zendevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.function.Consumer;

import javax.swing.JSpinner;

import org.junit.Test;

public class SetupTest {

	/** Opens the dialog on fixed values, applies the edit, then presses OK or Cancel. */
	private static setup answer(Consumer<setup> edit, boolean ok) {
		setup dialog = new setup(null, "localhost", 4000, "BHZ", "00", 3600, false);
		edit.accept(dialog);
		(ok ? dialog.okButton : dialog.cancelButton).doClick();
		return dialog;
	}

	private static void assertChanges(setup dialog, boolean net, boolean display, boolean small) {
		assertEquals(net, dialog.GetNetChange());
		assertEquals(display, dialog.GetDisplayChange());
		assertEquals(small, dialog.GetSmallChange());
	}

	@Test
	public void eachFieldReportsItsKindOfChange() {
		assertChanges(answer(d -> d.hostField.setText("other"), true), true, false, false);
		// Typing into the spinner's text field reaches the value only through the commit on each
		// valid edit; GetPort returning 4001 confirms it did.
		setup port = answer(d -> ((JSpinner.DefaultEditor) d.portField.getEditor()).getTextField().setText("4001"), true);
		assertChanges(port, true, false, false);
		assertEquals(4001, port.GetPort());
		assertChanges(answer(d -> d.channelField.setText("BHN"), true), false, true, false);
		assertChanges(answer(d -> d.locationField.setText("10"), true), false, true, false);
		setup seconds = answer(d -> d.secondsField.setValue(7200), true);
		assertChanges(seconds, false, false, true);
		assertEquals(7200, seconds.GetSecondsDuration());
		assertChanges(answer(d -> d.lowpassBox.setSelected(true), true), false, false, true);
	}

	@Test
	public void cancelOrNoEditReportsNoChange() {
		assertChanges(answer(d -> d.channelField.setText("BHN"), false), false, false, false);
		// OK with no edit leaves every value equal to the old one, so no flag is set.
		assertChanges(answer(d -> { }, true), false, false, false);
	}

	@Test
	public void portThatIsNotANumberIsNotTaken() {
		// The formatter refuses the text 4x00, so the spinner keeps 4000 and OK finds no net
		// change.
		setup dialog = answer(d -> ((JSpinner.DefaultEditor) d.portField.getEditor()).getTextField().setText("4x00"), true);
		assertFalse(dialog.GetNetChange());
		assertEquals(4000, dialog.GetPort());
	}
}
