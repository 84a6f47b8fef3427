import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// What the tests share: the controller stand-in, the log, waiting, and answering message boxes.
class TestSupport {
	static final String PAGE = "http://127.0.0.1/index.html";
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static ControllerStub startController() throws IOException {
		return ControllerStub.start("stubs/controller.txt", "src/main/web");
	}

	// connects EXOWebSys as the login applet does
	static ControllerStub connect(String language) throws IOException {
		ControllerStub controller = startController();
		EXOWebSys.ConnectToController(null, "127.0.0.1", language, false, true);
		return controller;
	}

	// from now on, what is printed is kept for log()
	static void captureLog() {
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));
	}

	static String log() {
		synchronized (log) {
			return log.toString();
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	// answers the next message box with value (JOptionPane.OK_OPTION, CANCEL_OPTION, ...)
	static CompletableFuture<JOptionPane> answerDialog(int value) {
		return CompletableFuture.supplyAsync(() -> {
			for (int i = 0; i < 1000; i++) {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((Container) w, JOptionPane.class) : null;
					if (pane != null) {
						sleep(200); // after the box has taken its shown event, which clears its value
						SwingUtilities.invokeLater(() -> pane.setValue(Integer.valueOf(value)));
						return pane;
					}
				}
				sleep(10);
			}
			throw new AssertionError("no message box");
		});
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// an applet of the page: records "id=value", or "id=error N", for each call
	static class Calls implements EXOWebSysCallback {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		public void OnDataChange(int callbackKEY, Object obj) {
			EXOVariable v = ((EXOVariableAdviser) obj).getOwner();
			calls.add(v.getVariableID() + "=" + (v.intError == 0 ? v.getValue() : "error " + v.intError));
		}

		boolean has(String call) {
			return calls.contains(call);
		}
	}
}
