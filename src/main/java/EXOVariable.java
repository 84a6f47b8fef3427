import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

//
// A variable of the controller with its advisers. Variables of one segment (class, load number,
// segment) are equal, so EXOWebSys collects them under one key and reads the segment with one command.
//
public abstract class EXOVariable {
	public int ln;
	public int addr;
	public int offset;
	public int seg;
	public char dataClass; // V, B, L or T
	public char dataType; // L, X, I, R or $
	public String variableID;
	public int intError = 0;
	protected int size; // bytes of the value in an answer, 0: the whole answer
	private Object value = null;
	private ArrayList advisers = new ArrayList();

	public EXOVariable(int ln, int addr, int offset, int seg, char dataClass, String variableID, char dataType, int size) {
		this.ln = ln;
		this.addr = addr;
		this.offset = offset;
		this.seg = seg;
		this.dataClass = dataClass;
		this.variableID = variableID;
		this.dataType = dataType;
		this.size = size;
	}

	// the value at the start of data (little-endian)
	protected abstract Object decode(ByteBuffer data);

	public ArrayList getAdvisers() {
		return advisers;
	}

	public EXOVariableAdviser createAdviser(EXOWebSysCallback callback, int callbackKEY, int x, int y, String objName) {
		EXOVariableAdviser eva = new EXOVariableAdviser(this, callback, callbackKEY, x, y, objName);
		advisers.add(eva);
		return eva;
	}

	public String getStrLnSeg() {
		return dataClass + ", ln: " + ln + ", seg: " + seg;
	}

	public String getStrLnOffset() {
		return variableID + ", offset: " + offset;
	}

	// true when a B variable lies whole inside its 120-byte segment
	public boolean checkOffset() {
		return offset + size <= 120;
	}

	public String getVariableID() {
		return variableID;
	}

	public Object getValue() {
		return value;
	}

	// takes the value at data[pos] (or error code err when data is null); true when value or error changed
	boolean update(byte[] data, int pos, int err) {
		Object newValue = value;
		int newError = err;
		if (data != null) {
			try {
				int length = size == 0 ? data.length - pos : size;
				newValue = decode(ByteBuffer.wrap(data, pos, length).slice().order(ByteOrder.LITTLE_ENDIAN));
			} catch (RuntimeException e) {
				newError = EXOWebSys.err_NoLength;
			}
		}
		boolean changed = newError != intError || (newValue == null ? value != null : !newValue.equals(value));
		value = newValue;
		intError = newError;
		return changed;
	}

	void callAdvisers() {
		for (Object eva : advisers.toArray()) {
			((EXOVariableAdviser) eva).fire();
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof EXOVariable)) {
			return false;
		}
		EXOVariable v = (EXOVariable) obj;
		return v.dataClass == dataClass && v.ln == ln && v.seg == seg;
	}

	public int hashCode() {
		return (dataClass * 31 + ln) * 31 + seg;
	}
}
