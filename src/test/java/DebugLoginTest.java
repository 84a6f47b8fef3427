/*
 * Loads the login applet with debug parameters, presses its button with the password field left
 * empty, and checks the captured standard output for the reads and the advise that follow.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The login applet's debug test with an empty password, its parameters
class DebugLoginTest extends ControllerTest {

	@BeforeAll
	static void start() throws Exception {
		// Started before the controller and the applet, so everything they print lands in log().
		TestSupport.captureLog();
		controller = TestSupport.startController();
	}

	@Test
	void emptyPasswordReadsAndAdvisesTheTestVariables() throws Exception {
		EXOWebLogin applet = (EXOWebLogin) AppletHost.load("EXOWebLogin", "http://controller.invalid/index.html",
				Map.of("DebugMode", "yes", "DebugIP", "127.0.0.1", "DebugPLA", "1", "DebugELA", "2"));
		assertTrue(applet.mPanel.isVisible());
		TestSupport.find(applet.mPanel, JButton.class).doClick();
		String log = TestSupport.log();
		assertTrue(log.contains("EXOWebLogin: Try encrypted communication, read: 1"), log);
		assertTrue(log.contains("Try encrypted OneShot communication, 'V,201,18,R' read: 18.25"));
		assertTrue(log.contains("Try encrypted OneShot communication, 'B,46,13,L' read: 1"));
		// Polled rather than asserted, as this line may be printed after doClick returns; waitFor
		// gives up after 1500 tries 10 ms apart.
		TestSupport.waitFor("advise", () -> TestSupport.log().contains("Try encrypted Advise communication, 'T,52,$' read: Outdoor temperature"));
	}
}
