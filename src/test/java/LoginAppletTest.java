/*
 * Loads the login applet again and again in a fixed order, because each load starts from the
 * cookies and log-in the one before left: wrong password, log-in with Enter, reload from the
 * session, the logout link, then Remember me. JSObject.loginLevel holds the level the applet last
 * reported to the page.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import netscape.javascript.JSObject;

// The login applet as the page loads it, one load after the other
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginAppletTest extends ControllerTest {
	/**
	 * Cookie names are the controller address followed by the kind of password they keep.
	 */
	static final String PASSWORD_COOKIE = "127.0.0.1.password";
	static final String TEMP_COOKIE = "127.0.0.1.temppassword";

	@BeforeAll
	static void start() throws Exception {
		controller = TestSupport.startController();
	}

	static EXOWebLogin open() throws Exception {
		// -1 means the applet reported no level during this load, as the first test expects.
		JSObject.loginLevel = -1;
		return (EXOWebLogin) AppletHost.load("EXOWebLogin", TestSupport.PAGE, Map.of());
	}

	static void type(EXOWebLogin applet, String password) {
		TestSupport.find(applet.mPanel, JPasswordField.class).setText(password);
	}

	@Test
	@Order(1)
	void opensThePanelWithTheControllersTexts() throws Exception {
		EXOWebLogin applet = open();
		assertTrue(applet.mPanel.isVisible());
		assertEquals("Log in", TestSupport.find(applet.mPanel, JButton.class).getText());
		assertEquals("Remember me", applet.cbAutoLogin.getText());
		// The panel's labels, in component order, are expected to be the title, the password
		// caption and a 32-pixel-wide icon.
		JLabel[] labels = {null, null, null};
		for (int i = 0, n = 0; i < applet.mPanel.getComponentCount(); i++) {
			if (applet.mPanel.getComponent(i) instanceof JLabel) {
				labels[n++] = (JLabel) applet.mPanel.getComponent(i);
			}
		}
		assertEquals(" Log in", labels[0].getText());
		assertEquals("Password:", labels[1].getText());
		assertEquals(32, labels[2].getIcon().getIconWidth());
		assertEquals(-1, JSObject.loginLevel);
	}

	@Test
	@Order(2)
	void wrongPasswordShowsTheErrorBoxAndReconnects() throws Exception {
		EXOWebLogin applet = open();
		type(applet, "wrong");
		// The answerer starts before the click, so the box shown during it is found and answered
		// with OK.
		CompletableFuture<JOptionPane> box = TestSupport.answerDialog(JOptionPane.OK_OPTION);
		TestSupport.find(applet.mPanel, JButton.class).doClick();
		assertEquals("The password is wrong.", box.get().getMessage());
		assertEquals(0, JSObject.loginLevel);
		assertTrue(EXOWebSys.mEXOline.checkConnection());
	}

	@Test
	@Order(3)
	void logInByHandWithEnterKeepsATemporaryCookie() throws Exception {
		EXOWebLogin applet = open();
		type(applet, "operator");
		// postActionEvent fires the field's action as Enter would, without a click.
		TestSupport.find(applet.mPanel, JPasswordField.class).postActionEvent();
		assertEquals(2, JSObject.loginLevel);
		// Without Remember me only the temporary cookie is kept; getCookie answers empty text for
		// the missing one.
		assertEquals("operator", EXOWebSys.getCookie(applet, TEMP_COOKIE));
		assertEquals("", EXOWebSys.getCookie(applet, PASSWORD_COOKIE));
	}

	@Test
	@Order(4)
	void reloadLogsInFromTheSession() throws Exception {
		// No password is typed: the level comes from the previous test's log-in, and the panel
		// stays hidden.
		EXOWebLogin applet = open();
		assertEquals(2, JSObject.loginLevel);
		assertFalse(applet.mPanel.isVisible());
	}

	@Test
	@Order(5)
	void logoutLinkLogsOutAndDeletesTheCookies() throws Exception {
		// Set only while this load runs, as the page's logout link would, and cleared so later
		// loads log in normally.
		JSObject.logout = 1;
		EXOWebLogin applet = open();
		JSObject.logout = 0;
		assertTrue(applet.mPanel.isVisible());
		assertFalse(EXOWebSys.checkLoggedIn("EXOWebLogin"));
		assertEquals("", EXOWebSys.getAllCookies(applet));
	}

	@Test
	@Order(6)
	void rememberMeKeepsThePasswordCookie() throws Exception {
		EXOWebLogin applet = open();
		// Ticked before the click, so the admin password goes to the lasting cookie and the
		// temporary one stays empty.
		applet.cbAutoLogin.setSelected(true);
		type(applet, "admin");
		TestSupport.find(applet.mPanel, JButton.class).doClick();
		assertEquals(4, JSObject.loginLevel);
		assertEquals("admin", EXOWebSys.getCookie(applet, PASSWORD_COOKIE));
		assertEquals("", EXOWebSys.getCookie(applet, TEMP_COOKIE));
	}
}
