import java.util.ArrayList;
import java.util.Arrays;

//
// A built command frame with the variables its answer holds. Types: 'G' a whole segment,
// 'M' a multi-peek (the values in order), else one cell or one text.
// Packages of the same command bytes are equal, so one command is queued once.
//
public class EXOCommandPackage {
	char type;
	byte command;
	byte[] frame;
	int length;
	private ArrayList vars = new ArrayList();

	public EXOCommandPackage(char type, byte command, byte[] frame, int length) {
		this.type = type;
		this.command = command;
		this.frame = frame;
		this.length = length;
	}

	public void addEXOVariable(EXOVariable var) {
		vars.add(var);
	}

	public int getNoOfVars() {
		return vars.size();
	}

	public EXOVariable getEXOVarAtPos(int pos) {
		return (EXOVariable) vars.get(pos);
	}

	public String toString() {
		return "type: " + type + ", command: " + command + ", variables: " + vars.size() + ", frame: " + EXOWebSys.byteToString(frame, length, 16);
	}

	// spreads an answer over the variables and calls the advisers of each that changed (of all when
	// forceUpdate); a failed read (retVal null) gives each the error code at answer[0]
	public void checkDataChanged(Object retVal, byte[] answer, boolean forceUpdate) {
		byte[] data = (byte[]) retVal;
		int pos = 0;
		for (Object o : vars) {
			EXOVariable var = (EXOVariable) o;
			boolean changed;
			if (data == null) {
				changed = var.update(null, 0, answer[0]);
			} else if (type == 'G') {
				// a V cell takes 4 bytes of a segment, a B segment is addressed by byte
				changed = var.update(data, var.dataClass == 'V' ? var.offset * 4 : var.offset, 0);
			} else {
				changed = var.update(data, pos, 0);
				pos += var.size;
			}
			if (changed || forceUpdate) {
				var.callAdvisers();
			}
		}
	}

	public boolean equals(Object obj) {
		return obj instanceof EXOCommandPackage && Arrays.equals(frame, 0, length, ((EXOCommandPackage) obj).frame, 0, ((EXOCommandPackage) obj).length);
	}

	public int hashCode() {
		return Arrays.hashCode(Arrays.copyOf(frame, length));
	}
}
