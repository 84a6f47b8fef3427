//
// Implemented by an applet that advises or reads variables through EXOWebSys.
// obj is the EXOVariableAdviser whose variable was read or changed.
//
public interface EXOWebSysCallback {
	void OnDataChange(int callbackKEY, Object obj);
}
