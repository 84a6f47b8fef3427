//
// Stand-in for the controller (a device): serves its web folder on 127.0.0.1:80 and answers EXOline on
// 127.0.0.1:26486 from a memory that a data file sets. Not the real controller.
//
// Start: java --limit-modules java.se,jdk.httpserver -cp target/classes ControllerStub <data file> <web folder>
// then type "id=value" lines (as in the data file, e.g. V,200,13,L=0) to change the memory while it runs.
//
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ControllerStub {
	static final int HTTP_PORT = 80;
	static final Charset CP858 = Charset.forName("Cp858");

	// a data package: V 4 bytes a cell, B bytes by address, L 4 bytes an address
	static class DPac {
		char cls;
		byte[] mem = new byte[0];

		DPac(char cls) {
			this.cls = cls;
		}
	}

	private final Map<Integer, DPac> dpacs = new HashMap<>();
	private final Map<Integer, String> texts = new HashMap<>();
	private final Map<Integer, String> passwords = new HashMap<>(); // by level 1-4
	private final Set<EXOlineNetwork> links = new HashSet<>();
	private boolean bStopped = false;
	private Path web;
	private HttpServer http;
	private ServerSocket exoline;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: ControllerStub <data file> <web folder>");
			System.exit(2);
		}
		ControllerStub c = start(args[0], args[1]);
		System.out.println("Controller stand-in: web on http://127.0.0.1:" + HTTP_PORT + "/, EXOline on 127.0.0.1:"
				+ EXOlineNetwork.PORT + "; type id=value lines to change its memory");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				c.set(line);
			} catch (IllegalArgumentException e) {
				System.err.println(e.getMessage());
			}
		}
		Thread.currentThread().join(); // no more input (started in the background): serve on until killed
	}

	public static ControllerStub start(String dataFile, String webFolder) throws IOException {
		ControllerStub c = new ControllerStub();
		int n = 0;
		for (String line : Files.readAllLines(Path.of(dataFile))) {
			n++;
			try {
				c.set(line);
			} catch (IllegalArgumentException e) {
				throw new IOException(dataFile + ":" + n + ": " + e.getMessage());
			}
		}
		c.web = Path.of(webFolder).toAbsolutePath().normalize();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			c.exoline = new ServerSocket();
			c.exoline.setReuseAddress(true);
			c.exoline.bind(new InetSocketAddress(loopback, EXOlineNetwork.PORT));
			c.http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
		} catch (IOException e) {
			c.stop();
			throw e;
		}
		c.http.createContext("/", c::serveFile);
		Thread t = daemon(c.http::start); // started from a daemon thread, its dispatcher is a daemon too
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		daemon(c::accept);
		return c;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		try {
			if (exoline != null) {
				exoline.close();
			}
		} catch (IOException e) {
		}
		synchronized (links) {
			bStopped = true;
			for (EXOlineNetwork net : links) {
				net.close();
			}
			links.clear();
		}
	}

	// one line of the data file: id=value; blank lines and # comments do nothing
	public synchronized void set(String line) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		int eq = line.indexOf('=');
		if (eq < 0) {
			throw new IllegalArgumentException("not id=value: " + line);
		}
		String[] id = line.substring(0, eq).trim().split(",");
		String value = line.substring(eq + 1).trim();
		try {
			if (id.length == 1 && id[0].matches("Password[1-4]")) {
				passwords.put(id[0].charAt(8) - '0', value);
			} else if (id[0].equals("T") && (id.length == 2 || id.length == 3 && id[2].equals("$"))) {
				texts.put(loadNumber(id[1]), value);
			} else if (id.length == 4 && id[0].matches("[VBL]") && id[3].matches("[LXIR]")) {
				setValue(id[0].charAt(0), loadNumber(id[1]), Integer.parseInt(id[2]), id[3].charAt(0), value);
			} else {
				throw new IllegalArgumentException("unknown id: " + line);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad number: " + line);
		}
	}

	private static int loadNumber(String s) {
		int ln = Integer.parseInt(s);
		if (ln < 0 || ln > 255) {
			throw new IllegalArgumentException("load number out of 0-255: " + s);
		}
		return ln;
	}

	private void setValue(char cls, int ln, int addr, char type, String value) {
		long n = type == 'R' ? 0 : Long.parseLong(value);
		boolean bInRange = type == 'L' ? n == 0 || n == 1 : type == 'X' ? n >= 0 && n <= 255 : type != 'I' || n == (short) n;
		if (!bInRange || addr < 0 || addr > 65535) {
			throw new IllegalArgumentException("out of range: " + cls + "," + ln + "," + addr + "," + type + "=" + value);
		}
		ByteBuffer v = ByteBuffer.allocate(type == 'R' ? 4 : type == 'I' ? 2 : 1).order(ByteOrder.LITTLE_ENDIAN);
		if (type == 'R') {
			v.putInt(Float.floatToIntBits(Float.parseFloat(value)));
		} else if (type == 'I') {
			v.putShort((short) n);
		} else {
			v.put((byte) n);
		}
		DPac d = dpacs.computeIfAbsent(ln, k -> new DPac(cls));
		if (d.cls != cls) {
			throw new IllegalArgumentException("DPac " + ln + " is a " + d.cls + " DPac");
		}
		// V grows by segments of 60 cells, B by segments of 120 bytes, L as needed
		int pos = cls == 'B' ? addr : addr * 4;
		int seg = cls == 'V' ? 240 : cls == 'B' ? 120 : 4;
		int end = (pos + (cls == 'B' ? v.capacity() : 4) + seg - 1) / seg * seg;
		if (d.mem.length < end) {
			d.mem = Arrays.copyOf(d.mem, end);
		}
		System.arraycopy(v.array(), 0, d.mem, pos, v.capacity());
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void serveFile(HttpExchange x) throws IOException {
		Path f = web.resolve(x.getRequestURI().getPath().substring(1)).normalize();
		boolean bFound = f.startsWith(web) && Files.isRegularFile(f);
		byte[] b = bFound ? Files.readAllBytes(f) : "not found".getBytes(StandardCharsets.US_ASCII);
		x.sendResponseHeaders(bFound ? 200 : 404, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private void accept() {
		while (true) {
			Socket s;
			try {
				s = exoline.accept();
			} catch (IOException e) {
				return; // stopped
			}
			try {
				EXOlineNetwork net = new EXOlineNetwork(s);
				synchronized (links) {
					if (bStopped) {
						net.close();
						return;
					}
					links.add(net);
				}
				daemon(new Link(net)::run);
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	private static byte[] status(int code) {
		return new byte[] {(byte) code};
	}

	private static void write(EXOlineNetwork net, byte[] answer) throws IOException {
		byte[] f = EXOlineNetwork.frame(EXOlineNetwork.ANSWER, answer, answer.length);
		net.write(f, f.length);
	}

	private synchronized String password(int level) {
		return passwords.get(level);
	}

	// size bytes at pos of DPac ln of class cls, that must hold end bytes; err_EXOreal_DPacNotExists when it does not
	private byte[] value(int ln, char cls, int pos, int size, int end) {
		DPac d = dpacs.get(ln);
		if (d == null || d.cls != cls || end > d.mem.length) {
			return status(EXOWebSys.err_EXOreal_DPacNotExists);
		}
		byte[] a = new byte[size + 1];
		System.arraycopy(d.mem, pos, a, 1, size);
		return a;
	}

	// the answer to a command that reads the memory
	private synchronized byte[] read(byte[] p) {
		int cmd = p[2];
		int size;
		switch (cmd) {
		case 16: // segment
			if (p.length < 5) {
				return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			}
			DPac d = dpacs.get(p[3] & 0xFF);
			size = d == null ? 0 : d.cls == 'V' ? 240 : d.cls == 'B' ? 120 : 0;
			if (size == 0) {
				return status(EXOWebSys.err_EXOreal_DPacNotExists);
			}
			int pos = (p[4] & 0xFF) * size;
			return value(p[3] & 0xFF, d.cls, pos, size, pos + size);
		case -56: // multi-peek of V cells
			if (p.length < 8 || (p.length - 3) % 5 != 0) {
				return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0);
			int code = 0;
			for (int i = 3; i < p.length; i += 5) {
				size = p[i + 1] == -77 || p[i + 1] == 52 ? 1 : p[i + 1] == -75 ? 2 : p[i + 1] == -74 ? 4 : 0;
				if (p[i] != 4 || size == 0) {
					return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
				}
				int cell = (p[i + 3] & 0xFF) * 60 + (p[i + 4] & 0xFF);
				byte[] v = value(p[i + 2] & 0xFF, 'V', cell * 4, size, cell * 4 + 4);
				if (v.length == 1) {
					code = v[0];
				}
				out.write(v, 1, v.length - 1);
			}
			return code != 0 ? status(code) : out.toByteArray();
		case -68: case 62: case -65: case 61: // B DPac value at a byte address
			if (p.length < 6) {
				return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			}
			size = cmd == -68 || cmd == 61 ? 1 : cmd == 62 ? 2 : 4;
			int addr = (p[4] & 0xFF) | (p[5] & 0xFF) << 8;
			return value(p[3] & 0xFF, 'B', addr, size, addr + size);
		case -85: case -83: case -82: case 44: // L cell
			if (p.length < 5) {
				return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			}
			size = cmd == -85 || cmd == 44 ? 1 : cmd == -83 ? 2 : 4;
			return value(p[3] & 0xFF, 'L', (p[4] & 0xFF) * 4, size, (p[4] & 0xFF) * 4 + 4);
		case -118: // text
			if (p.length < 4) {
				return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			}
			String t = texts.get(p[3] & 0xFF);
			if (t == null) {
				return status(EXOWebSys.err_EXOreal_TextVarNotExists);
			}
			byte[] b = t.getBytes(CP858);
			byte[] a = new byte[b.length + 1];
			System.arraycopy(b, 0, a, 1, b.length);
			return a;
		default:
			return status(EXOWebSys.err_EXOreal_IllegalCommand);
		}
	}

	// one accepted EXOline link; starts unencrypted and logged off
	class Link {
		EXOlineNetwork net;
		int level = 0;

		Link(EXOlineNetwork net) {
			this.net = net;
		}

		void run() {
			try {
				for (byte[] p; (p = net.read(EXOlineNetwork.COMMAND)) != null;) {
					byte[] a = p.length < 3 ? status(EXOWebSys.err_EXOreal_IllegalMsgLength) : p[2] == EXOline.CMD_EXTENDED ? extended(p) : read(p);
					if (a != null) {
						write(net, a);
					}
				}
			} catch (IOException e) {
			}
			net.close(); // closed, or out of step with the frames
			synchronized (links) {
				links.remove(net);
			}
		}

		// answers the answer, or null when it has written it itself
		byte[] extended(byte[] p) throws IOException {
			if (p.length < 4) {
				return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			}
			switch (p[3]) {
			case 0: // are you there? capabilities 4, 8 and 16
				return new byte[] {0, 0x1C, 0};
			case 1: // use optional encryption
				return p.length >= 7 && p[4] == 0 && p[5] == 1 && p[6] == 0 ? status(0) : status(EXOWebSys.err_EXOreal_IllegalMsgLength);
			case 3: // log on: the one whose password enciphers p twice into c
				if (p.length < 13) {
					return status(EXOWebSys.err_EXOreal_IllegalMsgLength);
				}
				byte[] pw = Arrays.copyOfRange(p, 5, 9);
				byte[] c = Arrays.copyOfRange(p, 9, 13);
				for (int l = 1; l <= 4; l++) {
					String s = password(l);
					// tried on a Sapphire of its own, so a failed log-on leaves the link's as it was
					if (s == null || !Arrays.equals(twice(new Sapphire(s.getBytes(StandardCharsets.ISO_8859_1)), pw), c)) {
						continue;
					}
					net.CreateSapphire(s);
					Sapphire sa = net.getSapphire();
					twice(sa, pw);
					byte[] a = {0, 0, 0, 0, 0};
					for (int i = 0; i < 4; i++) {
						a[i + 1] = sa.encipher(pw[i]);
					}
					level = l;
					net.bEncryptionON = false;
					write(net, a);
					net.bEncryptionON = true;
					return null;
				}
				return status(EXOWebSys.err_EXOreal_WrongPassword);
			case 4: // level logged on
				return new byte[] {0, (byte) level};
			default:
				return status(EXOWebSys.err_EXOreal_IllegalCommand);
			}
		}

		byte[] twice(Sapphire s, byte[] pw) {
			byte[] d = new byte[4];
			for (int i = 0; i < 4; i++) {
				d[i] = s.encipher(pw[i]);
			}
			for (int i = 0; i < 4; i++) {
				d[i] = s.encipher(d[i]);
			}
			return d;
		}
	}
}
