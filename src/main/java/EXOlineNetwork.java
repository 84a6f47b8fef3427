import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

//
// The TCP link of EXOline: frames in both directions, enciphered while bEncryptionON is set.
// A frame: <start><length low><length high><payload><check sum><END>; the length counts the payload,
// so a payload may hold every byte value. A command's payload is <PLA><ELA><command><arguments>,
// an answer's is <error code, 0 when ok><data>.
//
public class EXOlineNetwork {
	public static final int PORT = 26486; // the EXOline TCP port
	public static final byte COMMAND = 0x3C;
	public static final byte ANSWER = 0x3D;
	public static final byte END = 0x3E;
	static final int CONNECT_TIMEOUT = 3000; // ms
	static final int ANSWER_TIMEOUT = 2000; // ms

	public boolean bEncryptionON = false;
	public int frameError = 0; // error code of the last damaged frame read
	private String host;
	private Socket socket = null;
	private InputStream in;
	private OutputStream out;
	private Sapphire sapphire = null;

	public EXOlineNetwork(String host) {
		this.host = host;
	}

	// the controller's end of a link it accepted
	public EXOlineNetwork(Socket socket) throws IOException {
		this.host = socket.getInetAddress().getHostAddress();
		attach(socket);
	}

	public String getHost() {
		return host;
	}

	public void CreateSapphire(String password) {
		sapphire = new Sapphire(password.getBytes(StandardCharsets.ISO_8859_1));
	}

	public Sapphire getSapphire() {
		return sapphire;
	}

	public boolean isOpen() {
		return socket != null;
	}

	public void open() throws IOException {
		close();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT);
			s.setSoTimeout(ANSWER_TIMEOUT);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		attach(s);
	}

	private void attach(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		in = s.getInputStream();
		out = s.getOutputStream();
		socket = s;
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	public static byte[] frame(byte start, byte[] payload, int length) {
		byte[] f = new byte[length + 5];
		int sum = 0;
		f[0] = start;
		f[1] = (byte) length;
		f[2] = (byte) (length >> 8);
		for (int i = 0; i < length; i++) {
			f[3 + i] = payload[i];
			sum += payload[i];
		}
		f[length + 3] = (byte) sum;
		f[length + 4] = END;
		return f;
	}

	public void write(byte[] frame, int length) throws IOException {
		if (socket == null) {
			throw new IOException("not connected");
		}
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = bEncryptionON ? sapphire.encipher(frame[i]) : frame[i];
		}
		out.write(b);
		out.flush();
	}

	private byte readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("link closed");
		}
		return bEncryptionON ? sapphire.decipher((byte) b) : (byte) b;
	}

	// answers the payload of the next frame, or null with frameError set when the frame is damaged
	public byte[] read(byte start) throws IOException {
		if (socket == null) {
			throw new IOException("not connected");
		}
		if (readByte() != start) {
			frameError = EXOWebSys.err_WrongFormat;
			close(); // out of step with the frames
			return null;
		}
		int length = (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
		if (length == 0) {
			frameError = EXOWebSys.err_NoLength;
			close();
			return null;
		}
		byte[] payload = new byte[length];
		int sum = 0;
		for (int i = 0; i < length; i++) {
			payload[i] = readByte();
			sum += payload[i];
		}
		byte check = readByte();
		if (readByte() != END) {
			frameError = EXOWebSys.err_NoEoM2;
			close();
			return null;
		}
		if (check != (byte) sum) {
			frameError = EXOWebSys.err_WrongCheckSum;
			return null;
		}
		return payload;
	}
}
