/*
 * Stands in for the browser's window object of the Java plug-in: no JDK has it
 * (the JDK's own jdk.jsobject module is left out with --limit-modules java.se).
 * One window, one document; the document keeps the page's cookies as a browser does, and, where
 * keepCookiesIn names a file, keeps those with an expiry there across restarts.
 */
package netscape.javascript;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class JSObject {
	/** What the page's getLogout() answers (0 or 1). */
	public static int logout = 0;
	/** The level of the last OnLogin call, -1 before any. */
	public static int loginLevel = -1;

	private static final JSObject window = new JSObject(), document = new JSObject();
	/** name -> value and name -> expiry (ms, Long.MAX_VALUE = as long as the JVM), in the order first set. */
	private static final Map<String, String> values = new LinkedHashMap<>();
	private static final Map<String, Long> expiries = new LinkedHashMap<>();

	private static Path jar = null;

	private JSObject() {
	}

	/** Keeps the cookies that have an expiry in a file, a line "name, value, expiry (ms)" each, tab-separated. */
	public static synchronized void keepCookiesIn(Path file) throws IOException {
		jar = file;
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file)) {
				String[] f = line.split("\t");
				values.put(f[0], f[1]);
				expiries.put(f[0], Long.valueOf(f[2]));
			}
		}
	}

	@SuppressWarnings("removal")
	public static JSObject getWindow(java.applet.Applet applet) {
		return window;
	}

	public static synchronized void clearCookies() {
		values.clear();
		expiries.clear();
	}

	public Object getMember(String name) {
		if (this == window && name.equals("document"))
			return document;
		if (this == document && name.equals("cookie"))
			return cookies();
		return null;
	}

	public void setMember(String name, Object value) {
		if (this == document && name.equals("cookie"))
			setCookie(String.valueOf(value));
	}

	public Object eval(String script) {
		return script.equals("getLogout();") ? Integer.valueOf(logout) : null;
	}

	public Object call(String function, Object[] args) {
		if (function.equals("OnLogin")) {
			System.out.println("OnLogin(" + args[0] + ")");
			loginLevel = ((Number) args[0]).intValue();
		}
		return null;
	}

	private static synchronized String cookies() {
		long now = System.currentTimeMillis();
		expiries.entrySet().removeIf(e -> e.getValue() <= now);
		values.keySet().retainAll(expiries.keySet());
		StringJoiner j = new StringJoiner("; ");
		values.forEach((n, v) -> j.add(n + "=" + v));
		return j.toString();
	}

	/** "name=value; attr=...; expires=<Date.toString()>": the first pair is the cookie, the rest attributes. */
	private static synchronized void setCookie(String s) {
		String[] parts = s.split(";");
		int eq = parts[0].indexOf('=');
		if (eq < 0)
			return;
		String name = parts[0].substring(0, eq).trim(), value = parts[0].substring(eq + 1).trim();
		long expiry = Long.MAX_VALUE;
		for (int i = 1; i < parts.length; i++) {
			String a = parts[i].trim();
			if (a.regionMatches(true, 0, "expires=", 0, 8)) {
				try {
					expiry = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(a.substring(8).trim()).getTime();
				} catch (ParseException e) {
					// a browser ignores an expires it can't read
				}
			}
		}
		if (expiry <= System.currentTimeMillis()) {
			values.remove(name);
			expiries.remove(name);
		} else {
			values.put(name, value);
			expiries.put(name, expiry);
		}
		if (jar != null) {
			StringBuilder b = new StringBuilder();
			values.forEach((n, v) -> b.append(expiries.get(n) == Long.MAX_VALUE ? "" : n + "\t" + v + "\t" + expiries.get(n) + "\n"));
			try {
				Files.writeString(jar, b);
			} catch (IOException e) {
				System.err.println("Can not keep the cookies in " + jar + ": " + e.getMessage());
			}
		}
	}
}
