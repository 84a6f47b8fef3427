/*
 * Decodes four answer bytes as a little-endian float.
 */
import java.nio.ByteBuffer;

// A real, a float.
public class EXOVariableReal extends EXOVariable {
	/**
	 * Size 4 moves a multi-peek's read position past this value.
	 */
	public EXOVariableReal(int ln, int addr, int offset, int seg, char dataClass, String variableID) {
		super(ln, addr, offset, seg, dataClass, variableID, 'R', 4);
	}

	protected Object decode(ByteBuffer data) {
		return Float.valueOf(data.getFloat());
	}
}
