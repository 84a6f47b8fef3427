/*
 * Colours and a hand cursor shared as constants, so the applets' controls draw headings, outer
 * lines, buttons and unused space alike.
 */
import java.awt.Color;
import java.awt.Cursor;

//
// Colours and cursors shared by the applets' controls.
//
public class Common {
	public static final Color ColorReginLineOuter = new Color(127, 157, 185);
	public static final Color ColorReginBG_UnusedSpace = new Color(245, 245, 245);
	public static final Color ColorReginBG_Headings = new Color(214, 223, 236);
	public static final Color ColorReginLine_ButtonOuter = new Color(112, 112, 112);
	public static final Color ColorReginLine_White = Color.white;
	/**
	 * Fetched once when the class loads, then reused by every control that shows it.
	 */
	public static final Cursor Cursor_Hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
}
