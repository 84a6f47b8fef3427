import java.nio.ByteBuffer;
import java.nio.charset.Charset;

// A text variable, in the OEM code page of the language.
public class EXOVariableString extends EXOVariable {
	public EXOVariableString(int ln, int addr, int offset, int seg, char dataClass, String variableID) {
		super(ln, addr, offset, seg, dataClass, variableID, '$', 0);
	}

	protected Object decode(ByteBuffer data) {
		return Charset.forName(EXOWebSys.getOEMCodePage("")).decode(data).toString();
	}
}
