/*
 * Connects EXOWebSys once, in English, to the controller started from stubs/controller.txt, then
 * drives its static EXOline link through log-in at each level, a wrong password, exact byte round
 * trips, and a lost and regained connection. The tests share that one link and its log-in state,
 * since the connection is made only in @BeforeAll.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import netscape.javascript.JSObject;

// The link to the controller and the log-in calls
class EXOlineTest extends ControllerTest {

	@BeforeAll
	static void connect() throws Exception {
		TestSupport.captureLog();
		controller = TestSupport.connect("en");
	}

	@Test
	void logInAtEachLevelReadsBeforeAndAfter() {
		assertEquals(1, EXOWebSys.mEXOline.RV("V,200,13,L"));
		String[] passwords = {"guest", "operator", "service", "admin"};
		for (int level = 1; level <= 4; level++) {
			// LogIn answers the level whose password matched, 1 to 4 in the array's order; after
			// each log-in the link is encrypted and the same read must still succeed.
			assertEquals(level, EXOWebSys.LogIn("page", passwords[level - 1]));
			assertTrue(EXOWebSys.mEXOline.network.bEncryptionON);
			assertEquals(21.5f, EXOWebSys.mEXOline.RV("V,201,21,R"));
		}
		assertTrue(EXOWebSys.checkLoggedIn("page"));
		assertEquals("admin", EXOWebSys.getLoggedIn_Password());

		EXOWebSys.LogOut("page");
		assertFalse(EXOWebSys.checkLoggedIn("page"));
		assertEquals(1, EXOWebSys.mEXOline.RV("V,200,13,L"));
		// After LogOut a logged-off read works again, and the simulated log-in reports the
		// operator's level 2 under its own page name.
		assertEquals(2, EXOWebSys.LogIn_Simulation("sim", "operator"));
		assertTrue(EXOWebSys.checkLoggedIn("sim"));
	}

	@Test
	void wrongPasswordAnswersZeroWithError26() {
		assertEquals(0, EXOWebSys.LogIn("page", "wrong"));
		assertEquals(EXOWebSys.err_EXOreal_WrongPassword, EXOWebSys.mEXOline.getExtendedComAnsw()[0]);
		assertFalse(EXOWebSys.checkLoggedIn("page"));
	}

	@Test
	void framesCarryEveryByteValue() {
		// The float is built from raw bits so that these exact four bytes are set, and
		// assertEquals compares them exactly after the trip through the frames.
		float f = Float.intBitsToFloat(0x3E3C3D3E);
		controller.set("L,5,4,R=" + f);
		controller.set("L,5,3,I=" + 0x3D3C);
		assertEquals(f, EXOWebSys.mEXOline.RV("L,5,4,R"));
		assertEquals(0x3D3C, EXOWebSys.mEXOline.RV("L,5,3,I"));
	}

	@Test
	void lostConnectionIsLoggedAndThePollThreadLogsInAgain() throws Exception {
		assertEquals(2, EXOWebSys.LogIn("page", "operator"));
		TestSupport.Calls calls = new TestSupport.Calls();
		EXOWebSys.addVariableAdvise(calls, 3, 0, 0, "V,200,15,L", "test");
		EXOWebSys.buildAdviseCommands();
		EXOWebSys.startPollThread();
		TestSupport.waitFor("first value", () -> calls.has("V,200,15,L=1"));

		// the temporary cookie is renewed by the poll thread
		EXOWebSys.bTempPassUsed = true;
		TestSupport.waitFor("temporary cookie", () -> EXOWebSys.getCookie(null, "127.0.0.1.temppassword").equals("operator"));
		EXOWebSys.bTempPassUsed = false;

		// Stopping closes the listening socket and every open link, so the next poll fails.
		controller.stop();
		TestSupport.waitFor("error 89", () -> calls.has("V,200,15,L=error 89"));
		TestSupport.waitFor("message", () -> TestSupport.log().contains("Connection lost with the controller 127.0.0.1"));
		assertFalse(EXOWebSys.mEXOline.checkConnection());
		assertEquals(EXOWebSys.err_ConnectionLost, EXOWebSys.mEXOline.getComAnsw(false)[0]);

		// Cleared so the next wait can only match a value read after reconnecting.
		calls.calls.clear();
		controller = TestSupport.startController();
		TestSupport.waitFor("reconnect", () -> calls.has("V,200,15,L=1"));
		assertTrue(TestSupport.log().contains("Successfully reconnected to 127.0.0.1"));
		// No LogIn is called after the restart, so encryption and level 2 show the poll thread
		// logged in again by itself.
		assertTrue(EXOWebSys.mEXOline.network.bEncryptionON);
		assertEquals(2, EXOWebSys.getLoggedIn_Level());
		// The cookie store is static and shared by every test class, so this test's cookies are
		// dropped.
		JSObject.clearCookies();
	}
}
