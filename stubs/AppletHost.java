/*
 * Stands in for the browser's part in loading an applet - not a browser.
 * Usage: AppletHost <applet class> <page address> [name=value ...]
 * Loads the applet as the page would, shows it in a window, then reads commands from standard input:
 *   reload  stop and destroy the applet, load the page again in the same JVM (static state and cookies stay)
 *   logout  what the page's logout link does: getLogout() answers 1 while the page reloads
 *   quit    exit
 * Cookies with an expiry are kept in target/browser-cookies.txt, as a browser keeps them across restarts.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

@SuppressWarnings("removal")
public class AppletHost {
	private static JFrame frame;
	private static Applet applet;

	/** Creates the applet, gives it its stub, calls init() and start(); answers the applet. */
	public static Applet load(String className, String pageAddress, Map<String, String> params) throws Exception {
		Applet a = Class.forName(className).asSubclass(Applet.class).getDeclaredConstructor().newInstance();
		URL page = new URL(pageAddress);
		Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // HTML parameter names ignore case
		p.putAll(params);
		a.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return page; }
			public String getParameter(String name) { return p.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		a.init();
		a.start();
		return a;
	}

	private static void show(String className, String pageAddress, Map<String, String> params) throws Exception {
		if (applet != null) {
			applet.stop();
			applet.destroy();
			frame.remove(applet);
		}
		applet = load(className, pageAddress, params);
		frame.add(applet);
		frame.revalidate();
		frame.repaint();
		frame.setVisible(true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: AppletHost <applet class> <page address> [name=value ...]");
			System.exit(2);
		}
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
		}
		JSObject.keepCookiesIn(Path.of("target", "browser-cookies.txt"));
		frame = new JFrame(args[0]);
		frame.setSize(300, 200);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		show(args[0], args[1], params);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				switch (line.trim()) {
				case "reload" -> show(args[0], args[1], params);
				case "logout" -> {
					JSObject.logout = 1;
					try {
						show(args[0], args[1], params);
					} finally {
						JSObject.logout = 0;
					}
				}
				case "quit" -> System.exit(0);
				case "" -> { }
				default -> System.err.println("Commands: reload, logout, quit");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
