/*
 * Tests that the login applet logs itself in from a cookie left by the browser. A remember-me
 * password cookie gives level 3, and a temporary one gives level 1. A stale temporary cookie makes
 * the applet reconnect, then leaves level 0 with the login panel shown. The tests run in a fixed
 * order against a controller stub started once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import netscape.javascript.JSObject;

// The login applet logs in by itself from the cookies a browser kept
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoLoginTest extends ControllerTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.captureLog();
		controller = TestSupport.startController();
	}

	// a page loaded anew, with no session of the applet yet
	@BeforeEach
	void newSession() {
		// Logs out and clears the cookies, so no session or cookie carries from one test into the
		// next.
		EXOWebSys.LogOut("EXOWebLogin");
		JSObject.clearCookies();
		// Reset to -1, so any other level must have been set by this test's applet.
		JSObject.loginLevel = -1;
	}

	static EXOWebLogin openWithCookie(String name, String value) throws Exception {
		Calendar c = Calendar.getInstance();
		// Expires a day later, so the browser still offers the cookie.
		c.add(Calendar.DAY_OF_MONTH, 1);
		JSObject document = (JSObject) JSObject.getWindow(null).getMember("document");
		// The cookie name is prefixed with the controller's address, 127.0.0.1.
		document.setMember("cookie", "127.0.0.1." + name + "=" + value + "; expires=" + c.getTime());
		return (EXOWebLogin) AppletHost.load("EXOWebLogin", TestSupport.PAGE, Map.of());
	}

	@Test
	@Order(1)
	void rememberMeCookie() throws Exception {
		EXOWebLogin applet = openWithCookie("password", "service");
		assertEquals(3, JSObject.loginLevel);
		assertFalse(applet.mPanel.isVisible());
	}

	@Test
	@Order(2)
	void temporaryCookie() throws Exception {
		EXOWebLogin applet = openWithCookie("temppassword", "guest");
		assertEquals(1, JSObject.loginLevel);
		assertFalse(applet.mPanel.isVisible());
	}

	@Test
	@Order(3)
	void wrongTemporaryCookieReconnectsThenShowsThePanel() throws Exception {
		EXOWebLogin applet = openWithCookie("temppassword", "stale");
		assertEquals(0, JSObject.loginLevel);
		// The reconnect returning 0 is logged before the applet gives up and shows the panel.
		assertTrue(TestSupport.log().contains("Tried reconnect, retVal: 0"));
		assertTrue(applet.mPanel.isVisible());
	}
}
