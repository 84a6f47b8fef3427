/*
 * Decodes one byte of an answer as an unsigned index.
 */
import java.nio.ByteBuffer;

// An index, 0 to 255.
public class EXOVariableIndex extends EXOVariable {
	public EXOVariableIndex(int ln, int addr, int offset, int seg, char dataClass, String variableID) {
		super(ln, addr, offset, seg, dataClass, variableID, 'X', 1);
	}

	/**
	 * The mask makes the byte unsigned: a stored byte of -56 gives 200.
	 */
	protected Object decode(ByteBuffer data) {
		return Integer.valueOf(data.get() & 0xFF);
	}
}
