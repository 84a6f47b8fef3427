/*
 * Connects once in English, then checks texts read from the controller's language files,
 * CheckValue's parsing and range checks for numbers, times and dates, and the answers of message
 * boxes. Each rejected value shows a box, which TestSupport.answerDialog finds and answers from
 * another thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Texts from the controller's files, checks of typed values and message boxes
class TextsTest extends ControllerTest {

	@BeforeAll
	static void connect() throws Exception {
		controller = TestSupport.connect("en");
	}

	// the value CheckValue answers after a message box answered with answer, and the box's text
	static Object check(int type, String value, String unit, int answer, String text) throws Exception {
		// Started before CheckValue because the box appears during the call; the future yields the
		// pane so its text and icon can be checked.
		CompletableFuture<JOptionPane> box = TestSupport.answerDialog(answer);
		Object result = EXOWebSys.CheckValue(type, value, 100, 0, unit, 1, "title");
		assertEquals(text, box.get().getMessage());
		assertNotNull(box.get().getIcon());
		return result;
	}

	@Test
	void textsAndMacros() {
		assertEquals("Remember me", EXOWebSys.getLanguageMsg("WebSysTexts", "104"));
		// An unknown key answers the key itself; %Msg(n)% macros are replaced by text n of the
		// same file.
		assertEquals("999", EXOWebSys.getLanguageMsg("WebSysTexts", "999"));
		assertEquals("Error: Log in", EXOWebSys.ReplaceTextMacro("WebSysTexts", "%Msg(301)%: %Msg(103)%"));
		// A known error code gives its text, an unknown one Error: and the code.
		assertEquals("Wrong password!", EXOWebSys.getConsoleErrorText(26));
		assertEquals("Error: 120", EXOWebSys.getConsoleErrorText(120));
	}

	@Test
	void numbers() throws Exception {
		// A leading space, a decimal comma and the expected unit are accepted, giving 12.5 as a
		// Float; with the next call's arguments 12.5 comes back as the integer 12.
		assertEquals(12.5f, EXOWebSys.CheckValue(2, " 12,5 kg", 100, 0, "kg", 1, "title"));
		assertEquals(12, EXOWebSys.CheckValue(2, "12.5", 100, -1, "", 0, "title"));
		assertNull(check(2, "120", "", JOptionPane.OK_OPTION, "The value must lie between 0.0 and 100.0."));
		// A rejected value answers null after OK, and the text CANCEL EDITING after Cancel.
		assertEquals("CANCEL EDITING", check(2, "-3", "", JOptionPane.CANCEL_OPTION, "The value must lie between 0.0 and 100.0."));
		assertNull(check(2, "12 m", "kg", JOptionPane.OK_OPTION, "The unit must be kg."));
		assertNull(check(2, "twelve", "", JOptionPane.OK_OPTION, "Not a number."));
	}

	@Test
	void times() throws Exception {
		// 24:00 is the highest time and comes back as 24.0; 7.05 keeps its dot form.
		assertEquals(24.0, EXOWebSys.CheckValue(16, "24:00", 0, 0, "", 0, "title"));
		assertEquals(7.05, EXOWebSys.CheckValue(16, "7.05", 0, 0, "", 0, "title"));
		String text = "The time must lie between 00:00 and 24:00.";
		assertNull(check(16, "24:01", "", JOptionPane.OK_OPTION, text));
		// Single-digit minutes after a colon are refused.
		assertNull(check(16, "7:5", "", JOptionPane.OK_OPTION, text));
	}

	@Test
	void dates() throws Exception {
		// Dates come back as month.day text, with the month name written with or without a space.
		assertEquals("2.05", EXOWebSys.CheckValue(17, "5 feb", 0, 0, "", 0, "title"));
		assertEquals("12.31", EXOWebSys.CheckValue(17, "31december", 0, 0, "", 0, "title"));
		String text = "The date must lie between 1 jan and 31 dec.";
		assertNull(check(17, "0 jan", "", JOptionPane.OK_OPTION, text));
		// 30 feb is refused though 30 is a day of other months, so the day is checked against its
		// month.
		assertNull(check(17, "30 feb", "", JOptionPane.OK_OPTION, text));
	}

	@Test
	void messageBoxesAnswerWithTheButtonPressed() throws Exception {
		CompletableFuture<JOptionPane> box = TestSupport.answerDialog(JOptionPane.NO_OPTION);
		// Each box call answers the button pressed, NO or CANCEL here.
		assertEquals(JOptionPane.NO_OPTION, EXOWebSys.ShowWarningMsgBox("warning", "", EXOWebSys.MsgBox_Yes_No));
		assertNotNull(box.get().getIcon());
		box = TestSupport.answerDialog(JOptionPane.CANCEL_OPTION);
		assertEquals(JOptionPane.CANCEL_OPTION, EXOWebSys.ShowInformationMsgBox("information", "", EXOWebSys.MsgBox_OK_CANCEL));
		assertNotNull(box.get().getIcon());
		box = TestSupport.answerDialog(JOptionPane.OK_OPTION);
		EXOWebSys.ShowIconMsgBox("icon", "");
		assertEquals("icon", box.get().getMessage());
		assertNotNull(box.get().getIcon());
	}
}
