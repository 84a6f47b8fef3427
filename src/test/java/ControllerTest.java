import org.junit.jupiter.api.AfterAll;

// A test class that runs against the controller stand-in, stopped after its tests
abstract class ControllerTest {
	static ControllerStub controller;

	@AfterAll
	static void stopController() {
		EXOWebSys.stopPollThread();
		controller.stop();
	}
}
