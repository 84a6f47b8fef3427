/*
 * Exercises EXOWebSys's static helpers with no controller: the cookie store, controller time and
 * date text, word-to-boolean parsing, byte dumps, and the system applet printing its version in
 * debug mode.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import netscape.javascript.JSObject;

// Cookies, controller times and dates, small helpers, the system applet's start
class HelpersTest {
	@Test
	void cookies() throws Exception {
		// The store is static, so it is emptied first to make the listings below exact.
		JSObject.clearCookies();
		EXOWebSys.setCookie(null, "other", "1");
		EXOWebSys.setCookie(null, "127.0.0.1.password", "admin");
		// A negative limit expires the cookie at once, so it never appears in the listing, which
		// keeps the order of setting joined by "; ".
		EXOWebSys.setCookieWithTimeLimit(null, "gone", "x", -1);
		assertEquals("other=1; 127.0.0.1.password=admin", EXOWebSys.getAllCookies(null));
		assertEquals("admin", EXOWebSys.getCookie(null, "127.0.0.1.password"));
		EXOWebSys.deleteCookie(null, "127.0.0.1.password");
		assertEquals("other=1", EXOWebSys.getAllCookies(null));

		// the temporary password cookie, of the controller the applets connected to (none here)
		EXOWebSys.setCookieWithTimeLimit(null, ".temppassword", "guest", 5);
		assertEquals("guest", EXOWebSys.getTempPassCookie());
		assertTrue(EXOWebSys.bTempPassUsed);
		EXOWebSys.deleteCookie(null, ".temppassword");
		// After the deletion this writes the cookie back with guest.
		EXOWebSys.processTempPassCookie(false);
		assertEquals("guest", EXOWebSys.getCookie(null, ".temppassword"));
	}

	@Test
	void controllerTimesAndDates() {
		assertEquals("24:00", EXOWebSys.ControllerTimeToStringTime("24", false));
		// The part after a dot is read as minutes, 7.5 giving 07:50; 13:30 in 12-hour form gives
		// 1:30 PM, and three parts give empty text.
		assertEquals("07:50", EXOWebSys.ControllerTimeToStringTime("7.5", false));
		assertEquals("1:30 PM", EXOWebSys.ControllerTimeToStringTime("13:30", true));
		assertEquals("", EXOWebSys.ControllerTimeToStringTime("1:2:3", false));
		// Month comes first, by dash or dot: 2-15 is 15 Feb, 2.5 is 5 Feb, and day 0 gives empty
		// text.
		assertEquals("15 Feb", EXOWebSys.ControllerDateToStringDate("2-15"));
		assertEquals("5 Feb", EXOWebSys.ControllerDateToStringDate("2.5"));
		assertEquals("", EXOWebSys.ControllerDateToStringDate("1-0"));
	}

	@Test
	void stringsAndBytes() {
		assertEquals(1, EXOWebSys.StringToIntBool("On"));
		assertEquals(0, EXOWebSys.StringToIntBool("false"));
		// Unrecognised words give -1 here but true from StringToBoolean.
		assertEquals(-1, EXOWebSys.StringToIntBool("maybe"));
		assertFalse(EXOWebSys.StringToBoolean("No"));
		assertTrue(EXOWebSys.StringToBoolean("maybe"));
		assertEquals("1 ff ", EXOWebSys.byteToString(new byte[] {1, (byte) 255}, 2, 16));
		assertEquals("1 255 ", EXOWebSys.byteToString(new byte[] {1, (byte) 255}, 2, 10));
	}

	@Test
	void systemAppletStarts() throws Exception {
		TestSupport.captureLog();
		// Debug mode is on only for this load, so the version line is printed and later tests run
		// without it.
		EXOWebSys.setDebugMode(true);
		assertTrue(AppletHost.load("EXOWebSys", TestSupport.PAGE, Map.of()) instanceof EXOWebSys);
		EXOWebSys.setDebugMode(false);
		assertTrue(TestSupport.log().contains("Init EXOSysApplet version: 1.0-1-15"));
	}
}
