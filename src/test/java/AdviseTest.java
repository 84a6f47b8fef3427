/*
 * Tests one-shot reads of every variable kind, the error a missing load number gives, advise
 * callbacks across poll rounds and after removal, and the OEM code page of a language. They run
 * against the controller stub, connected in English, with the log captured so the debug listings
 * can be checked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Advise and poll, one-shot reads, text variables in the OEM code page
class AdviseTest extends ControllerTest {

	@BeforeAll
	static void connect() throws Exception {
		TestSupport.captureLog();
		controller = TestSupport.connect("en");
	}

	@Test
	void oneShotReadsEveryKindOfVariable() {
		// Non-ASCII letters check that a text variable is decoded in the OEM code page and not as
		// plain ASCII.
		controller.set("T,53=Grüße 25°C");
		TestSupport.Calls calls = new TestSupport.Calls();
		Object handle = EXOWebSys.createOneShotCollection("page");
		String[] ids = {"V,200,13,L", "V,201,18,R", "B,46,13,L", "B,46,14,X", "B,46,15,I", "B,46,118,R", "L,5,3,I", "T,53,$"};
		for (String id : ids) {
			EXOWebSys.addVariableOneShot(handle, calls, 2, 0, 0, id, "test");
		}
		// Seventeen V cells of segment 202, more than the 15 that are read one by one.
		for (int cell = 0; cell <= 16; cell++) {
			EXOWebSys.addVariableOneShot(handle, calls, 2, 0, 0, "V,202," + cell + ",I", "test");
		}
		EXOWebSys.buildOneShotCommands(handle);
		// a segment of more than 15 V cells, or of 4 B variables, is read whole
		EXOWebSys.setDebugMode(true);
		EXOWebSys.PrintVariableListsOneShot(handle);
		EXOWebSys.setDebugMode(false);
		// The 17 cells of segment 202 share one G package.
		assertTrue(TestSupport.log().contains("type: G, command: 16, variables: 17"));
		// B,46 offsets 13, 14 and 15 lie inside the 120-byte segment. Offset 118 with 4 bytes ends
		// past it, so only three share the package.
		assertTrue(TestSupport.log().contains("type: G, command: 16, variables: 3"));
		assertTrue(TestSupport.log().contains("Var [0] (B,46,118,R, offset: 118)")); // the B variable past its segment is read once too
		assertTrue(EXOWebSys.fireReadOneShot(handle, true));
		EXOWebSys.deleteOneShotCollection(handle);

		for (String call : new String[] {"V,200,13,L=1", "V,201,18,R=18.25", "B,46,13,L=1", "B,46,14,X=200", "B,46,15,I=-1234",
				"B,46,118,R=7.25", "L,5,3,I=42", "T,53,$=Grüße 25°C", "V,202,0,I=100", "V,202,16,I=116"}) {
			assertTrue(calls.has(call), call + " in " + calls.calls);
		}
		// 25 is the 8 listed ids plus cells 0 to 16, so each variable calls back exactly once.
		assertEquals(25, calls.calls.size());
	}

	@Test
	void oneShotOfAMissingLoadNumberGivesTheControllersError() {
		TestSupport.Calls calls = new TestSupport.Calls();
		Object handle = EXOWebSys.createOneShotCollection(calls);
		EXOWebSys.addVariableOneShot(handle, calls, 2, 0, 0, "B,47,0,L", "test");
		EXOWebSys.buildOneShotCommands(handle);
		// A failed read returns false, and the adviser still gets one call carrying the
		// controller's error code instead of a value.
		assertFalse(EXOWebSys.fireReadOneShot(handle, false));
		assertEquals(List.of("B,47,0,L=error " + EXOWebSys.err_EXOreal_DPacNotExists), calls.calls);
	}

	@Test
	void adviseCallsBackOnChangeUntilRemoved() throws Exception {
		TestSupport.Calls calls = new TestSupport.Calls();
		EXOWebSys.startPollThread(); // before the advises: the thread waits for them
		Thread.sleep(100);
		for (String id : new String[] {"V,200,14,L", "B,46,20,R", "L,5,4,R", "T,52,$"}) {
			assertTrue(EXOWebSys.addVariableAdvise(calls, 3, 0, 0, id, "test"));
		}
		EXOWebSys.buildAdviseCommands();
		// Waits for at least four calls, one for each advised variable in the first round.
		TestSupport.waitFor("first round", () -> calls.calls.size() >= 4);
		assertTrue(calls.has("V,200,14,L=0") && calls.has("B,46,20,R=3.5") && calls.has("L,5,4,R=1.5")
				&& calls.has("T,52,$=Outdoor temperature"), calls.calls.toString());

		EXOWebSys.setDebugMode(true);
		EXOWebSys.PrintVariableLists();
		EXOWebSys.setDebugMode(false);
		assertTrue(TestSupport.log().contains("Adviser [0]: test (key: 3"));

		calls.calls.clear();
		controller.set("V,200,14,L=1");
		TestSupport.waitFor("change", () -> calls.has("V,200,14,L=1"));
		// Leaves time for later poll rounds. Only a change calls back, so the list must still hold
		// the single call.
		Thread.sleep(200);
		assertEquals(List.of("V,200,14,L=1"), calls.calls);

		EXOWebSys.removeAdvises(calls);
		calls.calls.clear();
		controller.set("V,200,14,L=0");
		// After removeAdvises a changed value must bring no call at all.
		Thread.sleep(300);
		assertEquals(List.of(), calls.calls);

		// advised again, as a page loaded again does: its value and a later change come back once each
		assertTrue(EXOWebSys.addVariableAdvise(calls, 3, 0, 0, "V,200,14,L", "test"));
		EXOWebSys.buildAdviseCommands();
		TestSupport.waitFor("value after advising again", () -> calls.has("V,200,14,L=0"));
		controller.set("V,200,14,L=1");
		TestSupport.waitFor("change after advising again", () -> calls.has("V,200,14,L=1"));
		Thread.sleep(200);
		// The value after advising again and the later change come once each, with no call left
		// over from the removed adviser.
		assertEquals(List.of("V,200,14,L=0", "V,200,14,L=1"), calls.calls);
	}

	@Test
	void oemCodePageOfALanguage() {
		// Language codes of either case are looked up: RU maps to Cp866 and de to Cp858.
		assertEquals("Cp866", EXOWebSys.getOEMCodePage("RU"));
		assertEquals("Cp858", EXOWebSys.getOEMCodePage("de"));
	}
}
