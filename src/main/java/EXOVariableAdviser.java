//
// One applet's advise of a variable: calls its callback with its key when the variable is read or
// changes. It equals its own callback, so removeAdvises finds the advisers of an applet.
//
public class EXOVariableAdviser {
	private EXOVariable owner;
	private EXOWebSysCallback callback;
	private int callbackKEY;
	private int x;
	private int y;
	private String objName;

	public EXOVariableAdviser(EXOVariable owner, EXOWebSysCallback callback, int callbackKEY, int x, int y, String objName) {
		this.owner = owner;
		this.callback = callback;
		this.callbackKEY = callbackKEY;
		this.x = x;
		this.y = y;
		this.objName = objName;
	}

	public EXOVariable getOwner() {
		return owner;
	}

	public String getInfo(String prefix, String suffix) {
		return prefix + objName + " (key: " + callbackKEY + ", x: " + x + ", y: " + y + ")" + suffix;
	}

	void fire() {
		callback.OnDataChange(callbackKEY, this);
	}

	public boolean equals(Object obj) {
		return obj == this || obj == callback;
	}

	public int hashCode() {
		return callback.hashCode();
	}
}
