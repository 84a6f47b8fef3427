import java.io.IOException;
import java.util.Arrays;

//
// EXOline: builds the command frames, sends them to the controller and keeps its answers.
// One EXOline is shared by the poll thread and the applets: a command and its answer go as one.
//
public class EXOline {
	public static final byte CMD_EXTENDED = 0x7F; // data[0] of an extended command is its subcommand

	public EXOlineNetwork network;
	public boolean bShouldUseEncryption = false;
	private byte pla = 0;
	private byte ela = 0;
	private int commandByteLength = 0;
	private int lastError = 0;
	private byte[] comAnsw = {0};
	private byte[] extendedComAnsw = {0};
	private int extendedComAnswLength = 0;

	public EXOline(String host) {
		network = new EXOlineNetwork(host);
		ReConnect();
	}

	public void setEXOlineAddress(int pla, int ela) {
		this.pla = (byte) pla;
		this.ela = (byte) ela;
	}

	// frames the command at rawData[3] and its arguments; length counts both
	public byte[] BuildCommandByte(byte[] rawData, int length) {
		byte[] frame = buildFrame(rawData, length);
		commandByteLength = frame.length;
		return frame;
	}

	public int GetCommandByteLength() {
		return commandByteLength;
	}

	private byte[] buildFrame(byte[] rawData, int length) {
		byte[] payload = new byte[length + 2];
		payload[0] = pla;
		payload[1] = ela;
		System.arraycopy(rawData, 3, payload, 2, length);
		return EXOlineNetwork.frame(EXOlineNetwork.COMMAND, payload, payload.length);
	}

	// sends a frame and answers the answer's payload, or null with lastError set. A poll makes one try
	// on the open link (the poll thread reconnects by itself); other sends make conf_NoOfRetries tries
	// and open the link when it is closed.
	private synchronized byte[] transfer(byte[] frame, int length, boolean bPoll) {
		int tries = bPoll ? 1 : Math.max(1, EXOWebSys.conf_NoOfRetries);
		lastError = EXOWebSys.err_ConnectionLost;
		for (int i = 0; i < tries; i++) {
			try {
				if (!network.isOpen()) {
					if (bPoll) {
						break;
					}
					network.open();
				}
				network.write(frame, length);
				byte[] answer = network.read(EXOlineNetwork.ANSWER);
				if (answer != null) {
					return answer;
				}
				lastError = network.frameError;
			} catch (IOException e) {
				network.close();
				lastError = EXOWebSys.err_ConnectionLost;
			}
		}
		return null;
	}

	// answers the read data, or null when the read failed (its error code at [0] of getComAnsw)
	public synchronized Object SendReadCommandByte(EXOCommandPackage ecp, boolean bPoll) {
		byte[] answer = transfer(ecp.frame, ecp.length, bPoll);
		if (answer == null) {
			comAnsw = new byte[] {(byte) lastError};
		} else if (answer[0] != 0) {
			comAnsw = new byte[] {answer[0]};
		} else {
			comAnsw = Arrays.copyOfRange(answer, 1, answer.length);
			return comAnsw;
		}
		return null;
	}

	public byte[] getComAnsw(boolean bCopy) {
		return bCopy ? comAnsw.clone() : comAnsw;
	}

	// 0: answered, 1: answered with an error code, -1: no answer. bDecipherAnswer: the answer's data
	// comes enciphered by the session's Sapphire (the answer to a log-on).
	public synchronized int sendExtendedCommand(byte[] data, int length, boolean bDecipherAnswer) {
		byte[] rawData = new byte[length + 4];
		rawData[3] = CMD_EXTENDED;
		System.arraycopy(data, 0, rawData, 4, length);
		byte[] frame = buildFrame(rawData, length + 1);
		byte[] answer = transfer(frame, frame.length, false);
		if (answer == null) {
			setExtendedComAnswError(lastError);
			return -1;
		}
		if (answer[0] != 0) {
			setExtendedComAnswError(answer[0]);
			return 1;
		}
		extendedComAnswLength = answer.length - 1;
		extendedComAnsw = Arrays.copyOfRange(answer, 1, Math.max(answer.length, 2));
		if (bDecipherAnswer) {
			for (int i = 0; i < extendedComAnswLength; i++) {
				extendedComAnsw[i] = network.getSapphire().decipher(extendedComAnsw[i]);
			}
		}
		return 0;
	}

	public byte[] getExtendedComAnsw() {
		return extendedComAnsw;
	}

	public int getExtendedComAnswLength() {
		return extendedComAnswLength;
	}

	public void setExtendedComAnswError(int code) {
		extendedComAnsw = new byte[] {(byte) code};
		extendedComAnswLength = 1;
	}

	// asks "are you there?"; with no answer error 89 stands at [0] of both answers
	public synchronized boolean checkConnection() {
		if (sendExtendedCommand(new byte[2], 2, false) != -1) {
			return true;
		}
		setExtendedComAnswError(EXOWebSys.err_ConnectionLost);
		comAnsw = new byte[] {EXOWebSys.err_ConnectionLost};
		return false;
	}

	// a new link starts unencrypted and logged off
	public synchronized void ReConnect() {
		network.bEncryptionON = false;
		try {
			network.open();
		} catch (IOException e) {
			EXOWebSys.LogMessage(EXOWebSys.mName, "Can not connect to " + network.getHost() + ": " + e.getMessage());
		}
	}

	// reads one variable, named as in EXOWebSys.addVariableAdvise ("V,200,13,L"); null when it can not
	public Object RV(String variableID) {
		Object[] value = new Object[1];
		Object handle = EXOWebSys.createOneShotCollection(new Object());
		EXOWebSys.addVariableOneShot(handle, (key, obj) -> {
			EXOVariable var = ((EXOVariableAdviser) obj).getOwner();
			value[0] = var.intError == 0 ? var.getValue() : null;
		}, 0, 0, 0, variableID, "EXOline");
		EXOWebSys.buildOneShotCommands(handle);
		EXOWebSys.fireReadOneShot(handle, true);
		EXOWebSys.deleteOneShotCollection(handle);
		return value[0];
	}
}
