/*
 * Decodes one answer byte as a logic value.
 */
import java.nio.ByteBuffer;

// A logic value, 0 or 1.
public class EXOVariableLogic extends EXOVariable {
	public EXOVariableLogic(int ln, int addr, int offset, int seg, char dataClass, String variableID) {
		super(ln, addr, offset, seg, dataClass, variableID, 'L', 1);
	}

	/**
	 * Any nonzero byte counts as 1, so 0x01 and 0xFF compare equal.
	 */
	protected Object decode(ByteBuffer data) {
		return Integer.valueOf(data.get() != 0 ? 1 : 0);
	}
}
