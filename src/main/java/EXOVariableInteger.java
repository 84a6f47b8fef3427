/*
 * Decodes two answer bytes as a signed 16-bit integer.
 */
import java.nio.ByteBuffer;

// An integer, 16 bits.
public class EXOVariableInteger extends EXOVariable {
	public EXOVariableInteger(int ln, int addr, int offset, int seg, char dataClass, String variableID) {
		super(ln, addr, offset, seg, dataClass, variableID, 'I', 2);
	}

	/**
	 * Little-endian and signed: bytes 0x2E, 0xFB give 0xFB2E, which is -1234.
	 */
	protected Object decode(ByteBuffer data) {
		return Integer.valueOf(data.getShort());
	}
}
