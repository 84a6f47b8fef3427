/*
 * Serves as the shared static hub through which browser applets reach one controller.
 * ConnectToController opens the EXOline connection once, loads the compressed or plain
 * configuration file and the language texts from the controller's web server, and tries a login
 * from browser cookies. Applets register variables with addVariableAdvise, and buildAdviseCommands
 * turns the shared segmentHashTable into read command packages queued on the PollThreadManager.
 * One-shot reads follow their own sequence keyed by a caller handle: create, add, build, fire,
 * delete. All state lives in static fields, so every caller shares one connection, one login, one
 * variable table and one set of texts, beside helpers for error texts, cookies, time and date
 * text, input checking and dialogs.
 */
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

//
// Main interface-class for WEBEXO to the system.
// Handles the connection to the controller and the log-in.
// Creates, loads and holds the configuration file. Handles the call of "get-values" (by adviser-collection) and return the values to adviser.
//
public class EXOWebSys extends JApplet {
	private static final long serialVersionUID = 1534453708982699936L;
	/**
	 * Header passed to LogMessage and LogMessageDebug by this class's own log lines.
	 */
	public static String mName = "EXOSystemApplet";
	/**
	 * Printed by init and by the start-up message in ConnectToController.
	 */
	static final String VERSION = "1.0-1-15";
	//variables and object used during startup:
	public static String cookiePara_Password = ".password";
	/**
	 * These suffixes are appended to ControllerIP to form the cookie names, so each controller
	 * address has its own pair of password cookies.
	 */
	public static String cookiePara_TempPassword = ".temppassword";
	/**
	 * Full cookie names built from ControllerIP plus the suffixes above; they stay empty until
	 * getTempPassCookie or processTempPassCookie fills them.
	 */
	public static String cookie_PassCookie_FullName = "";
	public static String cookie_TempPassCookie_FullName = "";
	/**
	 * Set by getTempPassCookie when the temporary-password cookie exists; while true,
	 * processTempPassCookie renews that cookie and LogOut deletes it.
	 */
	public static boolean bTempPassUsed = false;
	/**
	 * Applet whose browser document is used for every cookie read and write made for the login;
	 * replaced on each ConnectToController call that reaches the cookie code.
	 */
	public static JApplet TempCookieApplet = null;
	/**
	 * Re-entry guard: processTempPassCookie may call LogIn, and a successful LogIn calls
	 * processTempPassCookie(false) again, which this flag turns into a no-op.
	 */
	public static boolean processingTempPassCookieAlready = false;
	/**
	 * Base name of the system text file, without language extension; ReadConfigFile may replace it
	 * with the SysTextFiles parameter.
	 */
	public static String conf_SysTextFiles = "WebSysTexts";
	/**
	 * While false, LogMessageDebug prints nothing and the PrintVariableLists methods return at
	 * once.
	 */
	public static boolean conf_DebugMode = false;
	/**
	 * Read from NoOfTries in the Communication section; set back to 3 when that section exists but
	 * lacks the parameter.
	 */
	public static int conf_NoOfRetries = 3;
	/**
	 * Overwritten only when the Access Control section holds AutoLogOutTimeOut; otherwise it keeps
	 * 30.
	 */
	public static int conf_AutoLogOutTimeOut = 30; // in minutes
	/**
	 * Language code set once by setLanguageExtension; getLanguageFileWithExtension uses it only at
	 * exactly two characters, and getOEMCodePage uses it for an empty language argument.
	 */
	public static String strLanguageExtension = "";
	/**
	 * Style codes accepted by the Show...MsgBox methods: 0 gives a plain message dialog, 1 an
	 * OK/Cancel and 2 a Yes/No confirmation.
	 */
	public static int MsgBox_OK = 0;
	public static int MsgBox_OK_CANCEL = 1;
	public static int MsgBox_Yes_No = 2;
	/**
	 * Icon paths are resolved with Class.getResource, relative to this class's package.
	 */
	public static String MsgBox_InformationIcon32 = "images/Information (32x32).png";
	public static String MsgBox_WarningIcon32 = "images/Warning (32x32).png";
	public static String MsgBox_ErrorIcon32 = "images/Error (32x32).png";
	public static int intMsgLoginErrorPassword = 100;
	public static int intMsgAccessDeniedErr = 101;
	public static int intMsgLoginError = 105; //general login-error:
	public static int intMsgChangeErr = 200;
	public static int intMsgValueErr = 210;
	public static int intMsgDateErr = 211;
	public static int intMsgTimeErr = 212;
	public static int intMsgUnitErr = 213;
	public static int intMsgNumericalErr = 214;
	public static int intMsgAlarmCommandErr = 215;
	public static int intMsgInvalidValueText = 300;
	public static int intMsgErrorText = 301;
	public static int intMsgWrongTypeText = 302;
	/**
	 * Error codes found in the first byte of the extended answer; setupErrorMap gives most of them
	 * a console text, and this class itself stores 38, 85 and 86 through setExtendedComAnswError
	 * during login.
	 */
	public final static int err_EXOreal_WrongType = 1; //received data is of wrong data type
	public final static int err_EXOreal_IllegalTextLN = 2; //illegal load number of text variable
	public final static int err_EXOreal_IllegalDPacLN = 3; //illegal load number of DPac
	public final static int err_EXOreal_IllegalTaskLN = 4; //illegal load number of Task
	public final static int err_EXOreal_DPacNotExists = 5; //no DPac with the current load number or DPac segment NOT loaded
	public final static int err_EXOreal_DPacAlreadyExists = 6; //DPac with the current load number already exists
	public final static int err_EXOreal_DPacNotExists2 = 7; //no DPac with the current load number
	public final static int err_EXOreal_DPacUsedByTask = 8; //1 or several Task(s) uses data in this DPac 
	public final static int err_EXOreal_TaskNotExists = 9; //no Task with the current load number or Task NOT loaded
	public final static int err_EXOreal_TaskAlreadyExists = 10; //Task with the current load number already exists
	public final static int err_EXOreal_WrongLoadingOrder = 11; //Task can't be loaded because no corresponding DPac(s) exist
	public final static int err_EXOreal_TaskAlreadyInstalled = 12; //Task already installed 
	public final static int err_EXOreal_TaskIsRunning = 13; //Task is running 
	public final static int err_EXOreal_TaskAlreadyRunning = 14; //Task already running
	public final static int err_EXOreal_TaskNotRunning = 15; //Task is not running
	public final static int err_EXOreal_TaskNotInstalled = 16; //Task is not installed
	public final static int err_EXOreal_StepTNotAllowed = 17; //a Task containing StepT cannot be started directly (must be installed first)
	public final static int err_EXOreal_TextVarAlreadyExists = 18; //Text variable with the current load number already exists
	public final static int err_EXOreal_TextVarNotExists = 19; //no Text variable with the current load number or its Text segment NOT loaded
	public final static int err_EXOreal_MemFull = 20; //No space left (all memory blocks used)
	public final static int err_EXOreal_TextVarEmpty = 21; //Text variable is empty
	public final static int err_EXOreal_TextTooLong = 22; //text string is too long
	public final static int err_EXOreal_IllegalAccessLevel = 23; //illegal access level
	public final static int err_EXOreal_IllegalAccessLevel2 = 24; //illegal access level 
	public final static int err_EXOreal_IllegalParamValue = 25; //illegal parameter value
	public final static int err_EXOreal_WrongPassword = 26; //wrong password code or syntax
	public final static int err_EXOreal_ReservedCode_1 = 27; //Reservad code
	public final static int err_EXOreal_AccessDenied = 28; //access denied to that command 
	public final static int err_EXOreal_MaxLengthTooLarge = 29; //maximum length is too large 
	public final static int err_EXOreal_InternalHWError = 30; //internal hardware error
	public final static int err_EXOreal_ReservedCode_2 = 31; //Reservad code
	public final static int err_EXOreal_ProcTaskUsedByOtherTask  = 32; //procedure Task used by one or several other Task(s)
	public final static int err_EXOreal_TextVarMemFull = 33; //Text variable memory full
	public final static int err_EXOreal_TaskNotInStepMode  = 34; //Task is not working in step mode
	public final static int err_EXOreal_DPacSegmentIsEmpty  = 35; //DPac segment is empty 
	public final static int err_EXOreal_ReservedCode_3 = 36; //Reservad code
	public final static int err_EXOreal_IllegalCellNr = 37; //illegal index on variable group pointed at by hp or ip
	public final static int err_EXOreal_IllegalCommand = 38; //reserved command
	public final static int err_EXOreal_IllegalMsgLength = 39; //message length is outside allowed length for a command
	public final static int err_WrongFormat = 64; //wrong format in answer
	public final static int err_WrongCheckSum = 65; //wrong check sum in answer	
	public final static int err_NoLength = 66; //wrong length in answer	
	public final static int err_SetLogicOutOfBounds = 71; //set logic was out of bounds. 
	public final static int err_SetIndexOutOfBounds = 72; //set index was out of bounds. 
	public final static int err_SetIntegerOutOfBounds = 73; //set integer was out of bounds. 
	public final static int err_SetRealOutOfBounds = 80; //set real was out of bounds. 
	public final static int err_SetStringOutOfBounds = 81; //set string was out of bounds. 
	public final static int err_IncorrectTimeRead = 82; //time read from controller was out of bounds
	public final static int err_IncorrectDateRead = 83; //date read from controller was out of bounds 
	public final static int err_AlarmCommandRead = 84; //alarm command not read correctly
	public final static int err_NotEnoughEncryptionSupport = 85; //controller does not support the needed encryption features
	public final static int err_SetEncryptionFeature = 86; //could not set encryption-level
	public final static int err_ConnectionTimeOut2 = 87; //connection with controller is lost, time out 2 
	public final static int err_ConnectionLost = 89; //connection with controller is lost (no answer)
	public final static int err_NoEoM2 = 206; //Received empty message (no EoM found) 
	//	variables used elsewhere:
	private static Hashtable consoleErrorMap = null; //initialized in setupErrorMap()
	/**
	 * Maps an EXOVariable key to a LinkedList of the EXOVariables that matched it under equals;
	 * each listed variable carries its own advisers, and buildAdviseCommands turns each list into
	 * one or more command packages.
	 */
	private static Hashtable segmentHashTable = new Hashtable(); //a collection of all variables
	/**
	 * Maps a text file base name, or its .en default name, to the loaded EXOTextLanguageFile;
	 * entries are never removed, so each file is fetched at most once per session.
	 */
	private static Hashtable TextMacroFiles = new Hashtable(); //recive when language-file is read
	/**
	 * Maps a caller handle to a Hashtable shaped like segmentHashTable while variables are being
	 * added, and to an ArrayList of command packages once buildOneShotCommands has run.
	 */
	private static Hashtable oneShotHashTable = new Hashtable(); //a collection of all oneShot-collections
	/**
	 * Maps a lower-case language code to a charset name; getOEMCodePage gives Cp858 for codes not
	 * listed.
	 */
	private static Hashtable OEMCodePageHashTable = new Hashtable(); // each language will have it's own oem code page. Enables showing oem-characters correct in control 
	/**
	 * Created once by createPollThread; buildAdviseCommands uses it without a null test, so that
	 * method needs createPollThread first.
	 */
	private static PollThreadManager myPollThreadManager = null;
	/**
	 * Null until the first ConnectToController; this null test is what separates first start-up
	 * from later calls.
	 */
	public static EXOline mEXOline = null;
	/**
	 * Login state: level 0 means not logged in, and the password is kept so ReconnectToController
	 * and the cookie logic can log in again.
	 */
	private static int LoggedIn_Level = 0;
	private static String LoggedIn_ClientName = "";
	private static String LoggedIn_Password = "";
	private static String ControllerIP ="";
	private static EXOAppletConf myConf; 
	/**
	 * Holds the result of the static ReadConfigFile run during start-up, which is true whenever a
	 * configuration object exists.
	 */
	private static boolean bStartupDone = false;



	// - - ************************************************************************ - -//
	// -  - INIT (STARTUP and INIT of the connection to the CONTROLLER)              - -//
	// - - ************************************************************************ - -//
	public void init() {
		// Only logs; the connection is made by the static ConnectToController, which the applets
		// must call themselves.
		LogMessageDebug(mName,"Init EXOSysApplet version: " + VERSION);
	}

	/**
	 * On the first call, sets language, error texts and code pages, opens the EXOline connection,
	 * reads configuration and texts, creates the poll thread manager and, unless isLoginApplet,
	 * tries a login from cookies. Later calls either reconnect after a log-out (loggedOut true) or
	 * only hand the cookie work to the new applet and renew the temporary-password cookie.
	 */
	public static void ConnectToController(JApplet app, String strIP, String strLanguage, boolean loggedOut, boolean isLoginApplet) {
		if (mEXOline == null) {
			// Must run before ReadConfigFile, which names the language file with this extension.
			setLanguageExtension(strLanguage); // save for later use (around the table)
			setupErrorMap();
			setupOEMCodePage();
			ControllerIP = strIP;

			LogMessage(mName," - Starting EXOSystemApplet, version: '" + VERSION + "', " + "Language: '" + strLanguage + "', Controller Address: '" + ControllerIP + "' -");

			mEXOline = new EXOline(strIP);
			// The compressed file is tried first; only when its ReadConfigFile reports failure is
			// a new object built for the plain file, whose result is not checked here.
			String strFile = "http://" + ControllerIP + "/WebSys.ac.gz";

			myConf = EXOWebSys.getConfig(strFile);
			if (!myConf.ReadConfigFile()) {
				strFile = "http://" + ControllerIP + "/WebSys.ac";
				myConf = EXOWebSys.getConfig(strFile);
				myConf.ReadConfigFile();
			}

			// This is the static ReadConfigFile of this class, not the configuration object's: it
			// copies parameters out of myConf into the conf_ fields and loads the language file.
			bStartupDone = ReadConfigFile();
			createPollThread(); // will create only if not existes...

			//check for temp password cookie:
			int okLevel = 0;
			// Stored before the cookie calls, since they all read and write cookies through this
			// applet.
			TempCookieApplet = app;
			if (!isLoginApplet) {
				getTempPassCookie(); // gets global LoggedIn_Password:
				// With true, a found temporary password is also used for a login. When only a
				// .password cookie exists, bTempPassUsed is false, this call does nothing, and the
				// block below does the login.
				processTempPassCookie(bTempPassUsed);
				if (!bTempPassUsed && LoggedIn_Password != "" ) { // .password cookie only
					LogMessageDebug(mName,"ConnectToController: Trying login with last real password.");
					LogMessage(mName,"ConnectToController: Trying login with last real password...");
					// Returns the access level; 0 means the login failed and the reason sits in
					// the first byte of the extended answer.
					okLevel = LogIn(mName,LoggedIn_Password);
					if (okLevel == 0) {
						int errCode = mEXOline.getExtendedComAnsw()[0]; 
						String cErr;
						// A wrong password logs the localized message 100; any other code logs the
						// console text for that code.
						if (errCode == err_EXOreal_WrongPassword) {
							cErr = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgLoginErrorPassword));
							LogMessage(mName,cErr);
						} else {
							cErr = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgLoginError));
							cErr = EXOWebSys.getConsoleErrorText(errCode);
							LogMessage(mName,"ConnectToController: Could not login, error: " + cErr);
						}
					}
				}
			}

		} else {
			if (loggedOut) {
				//used when did a log-out and page is reloaded...
				LogMessage(mName," - Did a log out (or connection timed-out), reconnect to: " + ControllerIP + " - ");
				ReconnectToController();
			} else {
				LogMessage(mName," - Already connected to: " + ControllerIP + " - ");
				// An applet loaded into an existing session takes over cookie handling; false
				// renews the cookie lifetime without a new login.
				TempCookieApplet = app;
				processTempPassCookie(false);
			}
		}
	}
	/**
	 * Re-opens the link and, only when the connection requires encryption and a password is
	 * remembered, logs in again with the saved name and password. Returns that login level, or 10
	 * when no login was tried.
	 */
	public static synchronized int ReconnectToController() {
		int retVal = 10; 
		EXOWebSys.LogMessageDebug(mName," - Reconnecting to: " + ControllerIP + " - ");
		mEXOline.ReConnect();
		if (mEXOline.bShouldUseEncryption && LoggedIn_Password != "") { 
			//encryption should be used and user was logged in. Try to login with last password...
			retVal = EXOWebSys.LogIn(LoggedIn_ClientName, LoggedIn_Password);
		}
		return retVal;
	}

	/**
	 * A second call keeps the existing manager rather than creating another one.
	 */
	public static synchronized void createPollThread() {
		if (myPollThreadManager == null) {
			myPollThreadManager = new PollThreadManager();
		}
	}

	/**
	 * The start, stop and hold wrappers do nothing until createPollThread has created the manager.
	 */
	public static synchronized void startPollThread() {
		if (myPollThreadManager != null) {
			myPollThreadManager.StartPollThread();
		}
	}

	public static synchronized void stopPollThread() {
		if (myPollThreadManager != null) {
			myPollThreadManager.StopPollThread();
		}
	}

	public static synchronized void holdPollThread(boolean hold) { // pause or resume
		if (myPollThreadManager != null) {
			myPollThreadManager.holdPollThread(hold);
		}
	}

	public synchronized static void setDebugMode(boolean DebugMode) {
		conf_DebugMode = DebugMode;
	}

	/**
	 * Rebuilds the code-to-text table from scratch on each call. Codes without an entry, such as
	 * 87, get the generic text from getConsoleErrorText.
	 */
	public synchronized static void setupErrorMap() {
		if (consoleErrorMap == null) {
			consoleErrorMap = new Hashtable<Integer, String>();
		} else {
			consoleErrorMap.clear();
		}
		consoleErrorMap.put(new Integer(err_EXOreal_WrongType),"Wrong data type!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalTextLN),"Illegal Text variable load number!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalDPacLN),  "Illegal DPac load number!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalTaskLN), "Illegal Task load number!");
		consoleErrorMap.put(new Integer(err_EXOreal_DPacNotExists), "The DPac (or DPac segment) does not exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_DPacAlreadyExists), "The DPac already exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_DPacNotExists2), "The DPac does not exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_DPacUsedByTask), "The DPac is used by Task(s)!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskNotExists), "The Task does not exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskAlreadyExists), "The Task already exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_WrongLoadingOrder), "Wrong loading order!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskAlreadyInstalled), "The Task is already installed!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskIsRunning), "The Task is running!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskAlreadyRunning), "The Task is already running!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskNotRunning), "The Task is not running!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskNotInstalled), "The Task is not installed!");
		consoleErrorMap.put(new Integer(err_EXOreal_StepTNotAllowed), "StepT is not allowed!");
		consoleErrorMap.put(new Integer(err_EXOreal_TextVarAlreadyExists), "The Text variable already exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_TextVarNotExists), "The Text variable does not exist!");
		consoleErrorMap.put(new Integer(err_EXOreal_MemFull), "The memory of the controller is full!");
		consoleErrorMap.put(new Integer(err_EXOreal_TextVarEmpty), "(The Text variable is empty)");
		consoleErrorMap.put(new Integer(err_EXOreal_TextTooLong), "The text string is too long! Truncated!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalAccessLevel), "Illegal access level!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalAccessLevel2), "Illegal access level");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalParamValue), "Illegal parameter value!");
		consoleErrorMap.put(new Integer(err_EXOreal_WrongPassword), "Wrong password!");
		consoleErrorMap.put(new Integer(err_EXOreal_ReservedCode_1), "Reserved error code (0x1B)");
		consoleErrorMap.put(new Integer(err_EXOreal_AccessDenied), "Access Denied!");
		consoleErrorMap.put(new Integer(err_EXOreal_MaxLengthTooLarge), "The maximum length is too large!");
		consoleErrorMap.put(new Integer(err_EXOreal_InternalHWError), "Internal error on hardware device!");
		consoleErrorMap.put(new Integer(err_EXOreal_ReservedCode_2), "Reserved error code (0x1F)");
		consoleErrorMap.put(new Integer(err_EXOreal_ProcTaskUsedByOtherTask), "The procedure Task is used by other Task(s)");
		consoleErrorMap.put(new Integer(err_EXOreal_TextVarMemFull), "The Text variable memory is full!");
		consoleErrorMap.put(new Integer(err_EXOreal_TaskNotInStepMode), "The Task is not in step mode!");
		consoleErrorMap.put(new Integer(err_EXOreal_DPacSegmentIsEmpty), "(The DPac segment is empty)");
		consoleErrorMap.put(new Integer(err_EXOreal_ReservedCode_3), "Reserved error code (0x24)");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalCellNr), "Illegal cell number!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalCommand), "Illegal command!");
		consoleErrorMap.put(new Integer(err_EXOreal_IllegalMsgLength), "Illegal message length!");
		consoleErrorMap.put(new Integer(err_NoEoM2), "Illegal message format, no EoM found!");
		consoleErrorMap.put(new Integer(err_WrongFormat), "Wrong format in answer!");
		consoleErrorMap.put(new Integer(err_WrongCheckSum), "Wrong check-sum in answer!");
		consoleErrorMap.put(new Integer(err_NoLength), "Wrong length in answer!");
		consoleErrorMap.put(new Integer(err_SetLogicOutOfBounds), "Value must be 0 or 1.");		//value to send was not of correct bounds
		consoleErrorMap.put(new Integer(err_SetIndexOutOfBounds), "Value must be between 0 - 255.");		//value to send was not of correct bounds 
		consoleErrorMap.put(new Integer(err_SetIntegerOutOfBounds), "Value must between 0 - 32767.");		//value to send was not of correct bounds 
		consoleErrorMap.put(new Integer(err_SetRealOutOfBounds), "Value must between 0 - +Inf.");		//value to send was not of correct bounds 
		consoleErrorMap.put(new Integer(err_SetStringOutOfBounds), "Not a valid string"); //value to send was not of correct bounds
		consoleErrorMap.put(new Integer(err_IncorrectTimeRead), "Incorrect time read!");
		consoleErrorMap.put(new Integer(err_IncorrectDateRead), "Incorrect date read!");
		consoleErrorMap.put(new Integer(err_AlarmCommandRead), "Variable doesn't exists or didn't change to 255 before time-out!");
		consoleErrorMap.put(new Integer(err_NotEnoughEncryptionSupport), "The Controller does not support necessary encryption features!");
		consoleErrorMap.put(new Integer(err_SetEncryptionFeature), "Could not set necessary encryption features!");
		consoleErrorMap.put(new Integer(err_ConnectionLost), "Connection Lost!?"); 
	}

	/**
	 * Languages that share a DOS code page map to the same charset name; getOEMCodePage gives
	 * Cp858 to any language not listed.
	 */
	public synchronized static void setupOEMCodePage() {
		if (OEMCodePageHashTable == null) {
			OEMCodePageHashTable = new Hashtable<String, String>();
		} 
		//insert codepages:
		OEMCodePageHashTable.put("az","Cp866");
		OEMCodePageHashTable.put("be","Cp866");
		OEMCodePageHashTable.put("bg","Cp866");
		OEMCodePageHashTable.put("mk","Cp866");
		OEMCodePageHashTable.put("ky","Cp866");
		OEMCodePageHashTable.put("ru","Cp866");
		OEMCodePageHashTable.put("tt","Cp866");
		OEMCodePageHashTable.put("uk","Cp866");
		OEMCodePageHashTable.put("uz","Cp866");
		OEMCodePageHashTable.put("tr","Cp857");
		OEMCodePageHashTable.put("sr","Cp855");
		OEMCodePageHashTable.put("hr","Cp852");
		OEMCodePageHashTable.put("cs","Cp852");
		OEMCodePageHashTable.put("hu","Cp852");
		OEMCodePageHashTable.put("pl","Cp852");
		OEMCodePageHashTable.put("sk","Cp852");
		OEMCodePageHashTable.put("sl","Cp852");
		OEMCodePageHashTable.put("et","Cp775");
		OEMCodePageHashTable.put("lt","Cp775");
		OEMCodePageHashTable.put("lv","Cp775");
		OEMCodePageHashTable.put("el","Cp737");
		// DEFAULT = Cp858
	}

	/**
	 * The int key is autoboxed for the lookup. Example: 26 gives "Wrong password!", while 87,
	 * which has no entry, gives "Error: 87".
	 */
	public synchronized static String getConsoleErrorText(int errorCode) {
		String strErr = "Error: " + errorCode;
		if (consoleErrorMap.containsKey(errorCode)) {
			strErr = String.valueOf(consoleErrorMap.get(errorCode));
		}
		return strErr;
	}

	public static boolean getStartupDone() {
		return bStartupDone;
	}

	public static boolean getDebugMode() {
		return conf_DebugMode;
	}

	/**
	 * Copies settings from the loaded myConf into the static conf_ fields, calling reset() before
	 * each section lookup, and then loads the system text file. Returns false only when no
	 * configuration object exists. A non-numeric NoOfTries or AutoLogOutTimeOut throws
	 * NumberFormatException out of this method.
	 */
	public static boolean ReadConfigFile() {
		if (myConf == null) {
			LogMessage(mName,"ReadConfigFile() AppletConfig not received, can not read file!");
			return false;
		}
		myConf.reset();
		if (myConf.getSectionByName("Web System")) {
			String para = myConf.getParaByName("SysTextFiles");

			if (para != null) {
				// A missing parameter restores the default name; a missing section leaves the
				// field as it was.
				conf_SysTextFiles = para;
			} else {
				conf_SysTextFiles = "WebSysTexts";	
			}
		}

		myConf.reset();
		myConf.getSectionByName("Web System");
		myConf.reset();

		if (myConf.getSectionByName("Communication")) {
			String para = myConf.getParaByName("NoOfTries");
			if (para != null) {
				conf_NoOfRetries = Integer.parseInt(para);
			} else {
				conf_NoOfRetries = 3;
			}
		}

		myConf.reset();
		if (myConf.getSectionByName("Access Control")) {
			String para = myConf.getParaByName("AutoLogOutTimeOut");
			if (para != null) {
				conf_AutoLogOutTimeOut = Integer.parseInt(para);			
			}
		}

		// read the system text language file
		ReadLanguageFile(conf_SysTextFiles);

		// True even when the language file itself could not be read.
		return true;
	}

	/**
	 * Takes the host part of the page URL as the controller address and turns debug mode on when
	 * the whole query string is "Debug" in any case. The local host lookup only feeds debug logs
	 * and the branch used when the URL has no host.
	 */
	public synchronized static String getControllerIP_NOT_USED(URL entireURL) { // ALWAYS "Internet Name" or "IP"
		String mQuery = entireURL.getQuery();

		if (mQuery != null && mQuery.compareToIgnoreCase("Debug") == 0) {
			conf_DebugMode = true;
			LogMessageDebug(mName,"getControllerIP() Query-Param in URL: " + mQuery);
		}

		String hostURL = entireURL.getHost(); // should be "Internet Name" or "IP"
		LogMessageDebug(mName,"getIP() Host in URL: " + hostURL);
		String inetHostName = "";
		String inetHostAddr = "";			
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			inetHostName = localHost.getHostName();
			LogMessageDebug(mName,"getIP() localHostName in InetAddr: " + inetHostName);
			inetHostAddr = localHost.getHostAddress();
			LogMessageDebug(mName,"getIP() localHostAddress: " + inetHostAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			LogMessage(mName, "Error getting ControllerIP, error: " + e.getMessage());
		}

		if (hostURL != "" && hostURL != null) {
			ControllerIP = hostURL;
		} else {
			ControllerIP = inetHostAddr;
			ControllerIP = "192.168.0.115";
		}
		return ControllerIP;
	}

	/**
	 * When the name contains a dot, its last three characters are treated as a dot plus a
	 * two-letter code and cut off before ".en" is added: "WebSysTexts.sv" gives "WebSysTexts.en",
	 * and "WebSysTexts" also gives "WebSysTexts.en".
	 */
	public static String getDefaultTextMacroFileName(String FileName) {
		String s;
		if (FileName.indexOf(".") != -1) {
			s = FileName.substring(0,FileName.length()-3); //remove extension	
		} else {
			s = FileName;	
		}

		s += ".en"; //default is English
		return s;
	}

	/**
	 * The session language is used only at exactly two characters, otherwise English. Example:
	 * base "WebSysTexts" with "de" gives "WebSysTexts.de".
	 */
	public static String getLanguageFileWithExtension(String FileName) {
		if (strLanguageExtension != "" && strLanguageExtension.length() == 2) {
			FileName +=  "." + strLanguageExtension;
		} else {
			FileName +=  ".en"; //default is English
		}
		return FileName;
	}

	/**
	 * Loads the file in the session language and, once, the English default file, both from the
	 * controller's web server. The session-language object is cached under the base name even if
	 * reading failed, so it is requested only once and getLanguageMsg falls back to the default;
	 * the default is cached only when it loaded. Returns whether the session-language read
	 * succeeded, and false when it was already cached.
	 */
	public static boolean ReadLanguageFile(String FileName) {
		boolean ok = false;

		String HTTPFileName = "http://"+ ControllerIP + "/" + getLanguageFileWithExtension(FileName);

		//adding a defult language for textmacro-file:
		String defFileName = getDefaultTextMacroFileName(FileName);
		String HTTPDefaultFileName = "http://"+ ControllerIP + "/" + defFileName;

		if (!TextMacroFiles.containsKey(FileName)) {
			EXOTextLanguageFile lang = new EXOTextLanguageFile(HTTPFileName);
			ok = lang.ReadLanguageFile();
			TextMacroFiles.put(FileName, lang); //without a file of this language, getLanguageMsg takes the default one
			//read default language file:
			if (!TextMacroFiles.containsKey(defFileName)) {
				EXOTextLanguageFile lang2 = new EXOTextLanguageFile(HTTPDefaultFileName);
				if (lang2.ReadLanguageFile()) {
					TextMacroFiles.put(defFileName, lang2);
				}

			}

		}
		return ok;
	}

	/**
	 * Takes effect only while no extension is set, so the first applet to connect fixes the
	 * language for the rest of the session.
	 */
	public static void setLanguageExtension(String extension) {
		if (EXOWebSys.strLanguageExtension == "") {
			strLanguageExtension = extension;
		}
	}

	/**
	 * Replaces each %Msg(code)% with that code's text from the given file. Positions are searched
	 * in the unchanged input while replacements go into retVal, so index i stays valid;
	 * String.replace swaps every copy of the same macro at once. Example: "Temp %Msg(12)%" becomes
	 * "Temp " plus the text of message 12, or "Temp 12" if the code is unknown.
	 */
	public static String ReplaceTextMacro(String TextMacroFile, String Macro) {
		String retVal = Macro; //default no change
		String tempMacro = Macro;	
		boolean more = true;
		int i = 0;
		while (more) {
			int start = tempMacro.indexOf("%Msg(", i);
			if (start != -1) {
				int end = tempMacro.indexOf(")%", start);
				if (end != -1) {
					String replaceMacro = tempMacro.substring(start,end + 2); //("xxxxxxx")
					String replaceMacroCode = tempMacro.substring(start + 5,end); //xxxxxxx
					String replaceWith = EXOWebSys.getLanguageMsg(TextMacroFile, replaceMacroCode); //yyyyyyyy (from correct language-file)
					retVal = retVal.replace(replaceMacro,replaceWith);
					i = end + 2;
				} else {
					more = false; //no closing ")%"
				}
			} else {
				more = false; //done
			}
		}		
		return retVal;
	}

	/**
	 * Returns codeNr unchanged when the file is not loaded or neither it nor its .en default holds
	 * the code. A hit is detected by the value differing from codeNr, ignoring case. Example: a
	 * stored value "\"Ready\"" is returned as Ready.
	 */
	public static String getLanguageMsg(String filename, String codeNr) {
		String retVal = codeNr; //default (not found) value

		if (TextMacroFiles.containsKey(filename)) {
			EXOTextLanguageFile et = (EXOTextLanguageFile) TextMacroFiles.get(filename);
			retVal = et.getValue(codeNr);
			if (retVal.equalsIgnoreCase(codeNr)) {
				//not found, try default language for this filename:
				String defFilename = getDefaultTextMacroFileName(filename);
				if (TextMacroFiles.containsKey(defFilename)) {
					EXOTextLanguageFile et2 = (EXOTextLanguageFile) TextMacroFiles.get(defFilename);
					retVal = et2.getValue(codeNr);
				}
			}			
			// The length test keeps a lone quote character from being treated as an empty quoted
			// string.
			if (retVal.startsWith("\"") && retVal.endsWith("\"") && retVal.length() > 1) {
				retVal = retVal.substring(1, retVal.length() - 1);
			}
		}
		return retVal;
	}

	/**
	 * Removes every adviser equal to toremove from every polled variable, drops variables left
	 * without advisers and lists left empty, and then rebuilds the poll queue. keys() and
	 * elements() are walked side by side, so each list is paired with its key by position.
	 */
	public synchronized static void removeAdvises(EXOWebSysCallback toremove) {
		Enumeration elements = segmentHashTable.elements(); //collections of adPackages
		Enumeration keys = segmentHashTable.keys(); //collections of EXOVariables (hashtable keys)
		//remove references for the application:
		EXOWebSys.LogMessageDebug(mName,"Removing references for id: " + toremove.toString());
		while(elements.hasMoreElements()) {
			LinkedList llist = (LinkedList) elements.nextElement();
			Object key = keys.nextElement(); // access the key
			ListIterator iterator = llist.listIterator();
			while(iterator.hasNext()) // Loop through collection of optional variables 
			{
				EXOVariable et = (EXOVariable) iterator.next();
				ArrayList advisers = et.getAdvisers();
				// A variable without an adviser list is dropped outright.
				if (advisers == null) {
					EXOWebSys.LogMessageDebug(mName, "adviser is null!");
					iterator.remove();
				} else {
					Iterator advIt = advisers.iterator();
					while (advIt.hasNext())
					{
						EXOVariableAdviser eva = (EXOVariableAdviser) advIt.next();
						if (eva.equals(toremove)) {
							//remove this adviser from array
							advIt.remove();
						}
					}
					
					if (advisers.size() == 0) {
						//remove this variable obj
						iterator.remove();
					}
				}
			}
			// Once the key of an empty list is removed, buildAdviseCommands no longer sees that
			// segment at all.
			if (llist.size() == 0) {
				segmentHashTable.remove(key);
			}
		}
		// The queue has to be rebuilt because its packages were made from the old lists.
		buildAdviseCommands();
	}

	public synchronized static boolean addVariableAdvise(EXOWebSysCallback callbackID, int callbackKEY, int x, int y, String variableidentifier, String objName) {
		String[] list = null; //the configuration-entries from controller
		list = variableidentifier.split(",");
		if (list.length == 3 || list.length == 2) { // Datatype and LN
			// Only the first two fields are read in this form. The load number is parsed without a
			// catch, so a non-numeric value throws NumberFormatException to the caller.
			if (list[0].compareToIgnoreCase("T") == 0) {
				int ln = 0;

				list[0] = list[0].trim();
				list[1] = list[1].trim();
				ln = Integer.valueOf(list[1]);
				// Text variables use 0 for address, offset and segment.
				EXOVariable var = new EXOVariableString(ln, 0, 0, 0, 'T', variableidentifier);

				if (segmentHashTable != null) {
					// The EXOVariable just built serves as the key, so later variables equal to it
					// land in the same list.
					if (!segmentHashTable.containsKey(var)) {
						segmentHashTable.put(var, new LinkedList());
					}

					LinkedList l = (LinkedList) segmentHashTable.get(var);
					EXOVariable existingVar = null;
					Iterator iterator = l.iterator();
					boolean bFound = false;
					while(iterator.hasNext()) {// Find existing adviser (if it exists)
						existingVar = (EXOVariable)iterator.next();
						if (existingVar.variableID.equalsIgnoreCase(variableidentifier)) {
							bFound = true;
							break;
						}
					}

					if (bFound) {
						//variable exist in list. Add the adviser:
						existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
						return true;
					}

					//create variable and adviser and put in list
					l.add(var);
					var.createAdviser(callbackID, callbackKEY, x, y, objName);
					return true;
				}
				else {
					System.out.println("Unregistered applet tried to register a variable for polling.");
				}
				return true;
			}
			else
			{
				LogMessage(mName,"Wrong variable-referens '"+variableidentifier+"' in configuration!");
				return false;
			}
		}
		else if (list.length == 4)
		{
			list[0] = list[0].trim();
			list[1] = list[1].trim();
			list[2] = list[2].trim();
			list[3] = list[3].trim();

			if (list[0].compareToIgnoreCase("V") == 0)
			{
				int ln = 0;
				int addr = 0;
				int seg = 0;
				int offset = 0;

				try {
					ln = new Integer(list[1]).intValue();
					addr = new Integer(list[2]).intValue();
					// A "V" cell address is split into 60-cell segments: address 130 gives segment
					// 2 and offset 10. For this class buildAdviseCommands sends segment and
					// offset, not the raw address.
					seg = addr / 60;
					offset = addr % 60;
				}
				catch (NumberFormatException e)
				{
					System.out.println("Wrong configuration property. An invalid loadnumber or cellnumber was found.");
					return false;
				}

				EXOVariable var;
				if (list[3].compareToIgnoreCase("L") == 0)
					var = new EXOVariableLogic(ln, addr, offset, seg, 'V', variableidentifier);
				else if (list[3].compareToIgnoreCase("X") == 0)
					var = new EXOVariableIndex(ln, addr, offset, seg, 'V', variableidentifier);
				else if (list[3].compareToIgnoreCase("I") == 0)
					var = new EXOVariableInteger(ln, addr, offset, seg, 'V', variableidentifier);
				else if (list[3].compareToIgnoreCase("R") == 0)
					var = new EXOVariableReal(ln, addr, offset, seg, 'V', variableidentifier);
				else
				{
					System.out.println("Unknown datatype for polling.");
					return false;
				}

				//assup objName is correct object-name when configuring. will not validate if correct object.

				if (segmentHashTable != null)
				{
					if(!segmentHashTable.containsKey(var))
					{
						//adviseHashTable not contain current advisePackage. Add package to List
						segmentHashTable.put(var, new LinkedList());
					}

					LinkedList l = (LinkedList) segmentHashTable.get(var);
					Iterator iterator = l.iterator();

					EXOVariable existingVar = null;
					boolean bFound = false;
					while(iterator.hasNext()) // Find existing adviser (if it exists)
					{
						existingVar = (EXOVariable)iterator.next();
						if (existingVar.variableID.equalsIgnoreCase(variableidentifier)) {
							bFound = true;
							break;
						}
					}
					if (bFound)
					{
						//variable exist in list. Add the adviser:
						existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
						return true;
					}
					//create variable and adviser and put in list
					l.add(var);
					var.createAdviser(callbackID, callbackKEY, x, y, objName);
					return true;
				}
				else
				{
					System.out.println("Unregistered applet tried to register a variable for polling.");
				}
				return false;
			}
			else if (list[0].compareToIgnoreCase("B") == 0) {
				int ln = 0;
				int addr = 0;
				int seg = 0;
				int offset = 0;

				try {
					ln = new Integer(list[1]).intValue();
					addr = new Integer(list[2]).intValue();
					// "B" cells use 120-cell segments instead: address 250 gives segment 2 and
					// offset 10.
					seg = addr / 120;
					offset = addr % 120;
				}
				catch (NumberFormatException e)
				{
					System.out.println("Wrong configuration property. An invalid loadnumber or cellnumber was found.");
					return false;
				}

				EXOVariable var;
				if (list[3].compareToIgnoreCase("L") == 0)
					var = new EXOVariableLogic(ln, addr, offset, seg, 'B', variableidentifier);
				else if (list[3].compareToIgnoreCase("X") == 0)
					var = new EXOVariableIndex(ln, addr, offset, seg, 'B', variableidentifier);
				else if (list[3].compareToIgnoreCase("I") == 0)
					var = new EXOVariableInteger(ln, addr, offset, seg, 'B', variableidentifier);
				else if (list[3].compareToIgnoreCase("R") == 0)
					var = new EXOVariableReal(ln, addr, offset, seg, 'B', variableidentifier);
				else
				{
					System.out.println("Unknown datatype for polling.");
					return false;
				}

				//assup objName is correct object-name when configuring. will not validate if correct object.
				if (segmentHashTable != null) {
					if(!segmentHashTable.containsKey(var))
					{
						//adviseHashTable not contain current advisePackage. Add package to List
						segmentHashTable.put(var, new LinkedList());
					}

					LinkedList l = (LinkedList) segmentHashTable.get(var);
					Iterator iterator = l.iterator();

					EXOVariable existingVar = null;
					boolean bFound = false;
					while(iterator.hasNext()) // Find existing adviser (if it exists)
					{
						existingVar = (EXOVariable)iterator.next();
						if (existingVar.variableID.equalsIgnoreCase(variableidentifier))
						{
							bFound = true;
							break;
						}
					}

					if (bFound) {
						//variable exist in list. Add the adviser:
						existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
						return true;
					}

					//create variable and adviser and put in list
					l.add(var);
					var.createAdviser(callbackID, callbackKEY, x, y, objName);
					return true;
				}
				else {
					System.out.println("Unregistered applet tried to register a variable for polling.");
				}
				return false;
			}
			else if (list[0].compareToIgnoreCase("L") == 0)
			{
				int ln = 0;
				int addr = 0;

				try {
					ln = new Integer(list[1]).intValue();
					addr = new Integer(list[2]).intValue();
				}
				catch (NumberFormatException e)
				{
					System.out.println("Wrong configuration property. An invalid loadnumber or cellnumber was found.");
					return false;
				}

				EXOVariable var;
				// "L" variables keep the full address with zero segment and offset;
				// buildAdviseCommands sends only the load number and an address byte for them.
				if (list[3].compareToIgnoreCase("L") == 0)
					var = new EXOVariableLogic(ln, addr, 0, 0, 'L', variableidentifier);
				else if (list[3].compareToIgnoreCase("X") == 0)
					var = new EXOVariableIndex(ln, addr, 0, 0, 'L', variableidentifier);
				else if (list[3].compareToIgnoreCase("I") == 0)
					var = new EXOVariableInteger(ln, addr, 0, 0, 'L', variableidentifier);
				else if (list[3].compareToIgnoreCase("R") == 0)
					var = new EXOVariableReal(ln, addr, 0, 0, 'L', variableidentifier);
				else
				{
					System.out.println("Unknown datatype for polling.");
					return false;
				}

				//assup objName is correct object-name when configuring. will not validate if correct object.
				if (segmentHashTable != null) {
					if(!segmentHashTable.containsKey(var)) {
						//adviseHashTable not contain current advisePackage. Add package to List
						segmentHashTable.put(var, new LinkedList());
					}

					LinkedList l = (LinkedList) segmentHashTable.get(var);
					Iterator iterator = l.iterator();

					EXOVariable existingVar = null;
					boolean bFound = false;
					while(iterator.hasNext())  {// Find existing adviser (if it exists)
						existingVar = (EXOVariable)iterator.next();
						if (existingVar.variableID.equalsIgnoreCase(variableidentifier)) {
							bFound = true;
							break;
						}
					}

					if (bFound) {
						//variable exist in list. Add the adviser:
						existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
						return true;
					}

					//create variable and adviser and put in list
					l.add(var);
					var.createAdviser(callbackID, callbackKEY, x, y, objName);
					return true;
				} else {
					System.out.println("Unregistered applet tried to register a variable for polling.");
				}
				return false;
			}
			else
			{
				LogMessage(mName,"Wrong variable-referens '"+variableidentifier+"' in configuration!");
				return false;
			}
		}
		else
		{
			LogMessage(mName,"Wrong variable-referens '"+variableidentifier+"' in configuration!");
			return false;
		}
	}

	/**
	 * Same parsing and grouping as addVariableAdvise, but into the Hashtable that
	 * createOneShotCollection stored for Handle, and with no result. Call it after
	 * createOneShotCollection and before buildOneShotCommands: an unknown handle makes it do
	 * nothing, and after the build the entry is an ArrayList, which the cast at the top rejects
	 * with ClassCastException.
	 */
	public synchronized static void addVariableOneShot(Object Handle,EXOWebSysCallback callbackID, int callbackKEY, int x, int y, String variableidentifier, String objName) {
		Hashtable segHashOneShot = (Hashtable) oneShotHashTable.get(Handle);

		if (segHashOneShot != null) {
			String[] list = null; //the configuration-entries from controller
			list = variableidentifier.split(",");
			if (list.length == 3 || list.length == 2)  {// Datatype and LN
				if (list[0].compareToIgnoreCase("T") == 0) {
					int ln = 0;
					list[0] = list[0].trim();
					list[1] = list[1].trim();
					ln = Integer.valueOf(list[1]);

					EXOVariable var = new EXOVariableString(ln, 0, 0, 0, 'T', variableidentifier); 

					//assup objName is correct object-name when configuring. will not validate if correct object.
					if (segHashOneShot != null) {
						if(!segHashOneShot.containsKey(var))
						{
							segHashOneShot.put(var, new LinkedList());
						}

						LinkedList l = (LinkedList) segHashOneShot.get(var);
						EXOVariable existingVar = null;
						Iterator iterator = l.iterator();
						boolean bFound = false;

						while(iterator.hasNext())
						{
							// Find existing adviser (if it exists)
							existingVar = (EXOVariable)iterator.next();
							if (existingVar.variableID.equalsIgnoreCase(variableidentifier))
							{
								bFound = true;
								break;
							}
						}

						if (bFound) {
							//variable exist in list. Add the adviser:
							existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
							return;
						}

						//create variable and adviser and put in list
						l.add(var);
						var.createAdviser(callbackID, callbackKEY, x, y, objName);
						return;
					} else {
						System.out.println("Unregistered applet tried to register a variable for polling.");
					}
					return;
				} else {
					LogMessage(mName,"Wrong variable-referens '" + variableidentifier + "' in configuration!");
				}
			} else if (list.length == 4) {
				list[0] = list[0].trim();
				list[1] = list[1].trim();
				list[2] = list[2].trim();
				list[3] = list[3].trim();

				if (list[0].compareToIgnoreCase("V") == 0) {
					int ln = 0;
					int addr = 0;
					int seg = 0;
					int offset = 0;

					try {
						ln = new Integer(list[1]).intValue();
						addr = new Integer(list[2]).intValue();
						// Same 60-cell split as for polled variables: address 75 gives segment 1
						// and offset 15.
						seg = addr / 60;
						offset = addr % 60;
					}
					catch (NumberFormatException e)
					{
						System.out.println("Wrong configuration property. An invalid loadnumber or cellnumber was found.");
						return;
					}

					EXOVariable var;
					if (list[3].compareToIgnoreCase("L") == 0)
						var = new EXOVariableLogic(ln,addr,offset,seg,'V',variableidentifier);
					else if (list[3].compareToIgnoreCase("X") == 0)
						var = new EXOVariableIndex(ln,addr,offset,seg,'V',variableidentifier);
					else if (list[3].compareToIgnoreCase("I") == 0)
						var = new EXOVariableInteger(ln,addr,offset,seg,'V',variableidentifier);
					else if (list[3].compareToIgnoreCase("R") == 0)
						var = new EXOVariableReal(ln,addr,offset,seg,'V',variableidentifier);
					else {
						System.out.println("Unknown datatype for polling.");
						return;
					}

					//assup objName is correct object-name when configuring. will not validate if correct object.
					if (segHashOneShot != null) {
						if(!segHashOneShot.containsKey(var))
						{
							segHashOneShot.put(var, new LinkedList());
						}

						LinkedList l = (LinkedList) segHashOneShot.get(var);
						Iterator iterator = l.iterator();

						EXOVariable existingVar = null;

						boolean bFound = false;

						while(iterator.hasNext())
						{
							// Find existing adviser (if it exists)
							existingVar = (EXOVariable)iterator.next();
							if (existingVar.variableID.equalsIgnoreCase(variableidentifier))
							{
								bFound = true;
								break;
							}
						}

						if (bFound)
						{
							//variable exist in list. Add the adviser:
							existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
							return;
						}

						//create variable and adviser and put in list
						l.add(var);
						var.createAdviser(callbackID, callbackKEY, x, y, objName);
						return;
					}
					else
					{
						System.out.println("Unregistered applet tried to register a variable for polling.");
					}
					return;
				} else if (list[0].compareToIgnoreCase("B") == 0) {
					int ln = 0;
					int addr = 0;
					int seg = 0;
					int offset = 0;

					try {
						ln = new Integer(list[1]).intValue();
						addr = new Integer(list[2]).intValue();
						// Same 120-cell split: address 121 gives segment 1 and offset 1.
						seg = addr / 120;
						offset = addr % 120;
					} catch (NumberFormatException e) {
						System.out.println("Wrong configuration property. An invalid loadnumber or cellnumber was found.");
						return;
					}

					EXOVariable var;
					if (list[3].compareToIgnoreCase("L") == 0) {
						var = new EXOVariableLogic(ln,addr,offset,seg,'B',variableidentifier);
					} else if (list[3].compareToIgnoreCase("X") == 0) {
						var = new EXOVariableIndex(ln,addr,offset,seg,'B',variableidentifier);
					}
					else if (list[3].compareToIgnoreCase("I") == 0) {
						var = new EXOVariableInteger(ln,addr,offset,seg,'B',variableidentifier);
					}
					else if (list[3].compareToIgnoreCase("R") == 0) {
						var = new EXOVariableReal(ln,addr,offset,seg,'B',variableidentifier);
					}
					else {
						System.out.println("Unknown datatype for polling.");
						return;
					}

					//assup objName is correct object-name when configuring. will not validate if correct object
					if (segHashOneShot != null) {
						if(!segHashOneShot.containsKey(var)) {
							segHashOneShot.put(var, new LinkedList());
						}

						LinkedList l = (LinkedList) segHashOneShot.get(var);
						Iterator iterator = l.iterator();

						EXOVariable existingVar = null;
						boolean bFound = false;
						while(iterator.hasNext()) {
							// Find existing adviser (if it exists)
							existingVar = (EXOVariable)iterator.next();
							if (existingVar.variableID.equalsIgnoreCase(variableidentifier)) {
								bFound = true;
								break;
							}
						}

						if (bFound)
						{
							//variable exist in list. Add the adviser:
							existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
							return;
						}


						//create variable and adviser and put in list
						l.add(var);
						var.createAdviser(callbackID, callbackKEY, x, y, objName);
						return;
					}
					else
					{
						System.out.println("Unregistered applet tried to register a variable for polling.");
					}
					return;
				} else if (list[0].compareToIgnoreCase("L") == 0) {
					int ln = 0;
					int addr = 0;

					try {
						ln = new Integer(list[1]).intValue();
						addr = new Integer(list[2]).intValue();
					} catch (NumberFormatException e) {
						System.out.println("Wrong configuration property. An invalid loadnumber or cellnumber was found.");
						return;
					}

					EXOVariable var;
					if (list[3].compareToIgnoreCase("L") == 0)
						var = new EXOVariableLogic(ln,addr,0,0,'L',variableidentifier);
					else if (list[3].compareToIgnoreCase("X") == 0)
						var = new EXOVariableIndex(ln,addr,0,0,'L',variableidentifier);
					else if (list[3].compareToIgnoreCase("I") == 0)
						var = new EXOVariableInteger(ln,addr,0,0,'L',variableidentifier);
					else if (list[3].compareToIgnoreCase("R") == 0)
						var = new EXOVariableReal(ln,addr,0,0,'L',variableidentifier);
					else
					{
						System.out.println("Unknown datatype for polling.");
						return;
					}

					//assup objName is correct object-name when configuring. will not validate if correct object.
					if (segHashOneShot != null)
					{
						if(!segHashOneShot.containsKey(var))
						{
							segHashOneShot.put(var, new LinkedList());
						}

						LinkedList l = (LinkedList) segHashOneShot.get(var);
						Iterator iterator = l.iterator();

						EXOVariable existingVar = null;
						boolean bFound = false;

						while(iterator.hasNext())
						{
							// Find existing adviser (if it exists)
							existingVar = (EXOVariable)iterator.next();
							if (existingVar.variableID.equalsIgnoreCase(variableidentifier))
							{
								bFound = true;
								break;
							}
						}

						if (bFound)
						{
							//variable exist in list. Add the adviser:
							existingVar.createAdviser(callbackID, callbackKEY, x, y, objName);
							return;
						}

						//create variable and adviser and put in list
						l.add(var);
						var.createAdviser(callbackID, callbackKEY, x, y, objName);
						return;
					}
					else
					{
						System.out.println("Unregistered applet tried to register a variable for polling.");
					}
					return;
				}
				else
				{
					LogMessage(mName,"Wrong variable-referens '"+variableidentifier+"' in configuration!");
				}
			}
			else
			{
				LogMessage(mName,"Wrong variable-referens '"+variableidentifier+"' in configuration!");
			}
		}
	}
	/**
	 * Debug dump of segmentHashTable: one header per key, then each variable and its advisers.
	 * Keys and elements are enumerated in step, so each header matches its list.
	 */
	public static void PrintVariableLists() {
		if (getDebugMode()) {
			Enumeration e = segmentHashTable.keys();
			Enumeration elements = segmentHashTable.elements();
			int hInt = 0;
			if (!elements.hasMoreElements()) {
				LogMessage(mName,"segmentHashTable is empty.");
			}
			while(elements.hasMoreElements()) {
				EXOVariable var1 = (EXOVariable)e.nextElement();
				LogMessage(mName,"--- Hashtable [" + hInt + "] (" + var1.getStrLnSeg() + ") ---");
				LinkedList llist = (LinkedList) elements.nextElement();
				ListIterator iterator = llist.listIterator();
				int lInt = 0;
				while(iterator.hasNext())
				{
					EXOVariable et = (EXOVariable) iterator.next();
					LogMessage(mName,"     LinkedList [" + lInt + "] (" + et.getStrLnOffset() + ")");
					ArrayList advisers = et.getAdvisers();
					// Needs every listed variable to have an adviser list; removeAdvises drops
					// those that lack one.
					int nr = advisers.size();
					for (int i=0;i<nr;i++) {
						EXOVariableAdviser eva = (EXOVariableAdviser) advisers.get(i);
						LogMessage(mName,"        Adviser [" + i + "]: " + eva.getInfo("",""));			
					}
					lInt++;
				}
				hInt++;
			}		
		}
	}

	/**
	 * Prints only once buildOneShotCommands has replaced the handle's table with an ArrayList of
	 * packages; before that it prints nothing. Any exception during the dump is swallowed.
	 */
	public static void PrintVariableListsOneShot(Object Handle)	{
		if (getDebugMode()) {
			try	{
				if (oneShotHashTable.get(Handle) instanceof ArrayList) {
					ArrayList OneShotArray = (ArrayList) oneShotHashTable.get(Handle);
					if (OneShotArray != null) {
						int size = OneShotArray.size();
						EXOCommandPackage ecp;
						for (int i=0;i<size;i++) {
							ecp = (EXOCommandPackage) OneShotArray.get(i);
							LogMessage(mName,"--- OneShotArray[" + Handle + "] (" + ecp.toString() + ") ---");
							int nrVars = ecp.getNoOfVars();
							for (int ii=0;ii<nrVars;ii++) {
								EXOVariable et = ecp.getEXOVarAtPos(ii);
								LogMessage(mName,"     Var [" + ii + "] (" + et.getStrLnOffset() + ")");
								ArrayList advisers = et.getAdvisers();
								int nr = advisers.size();
								for (int iii=0;iii<nr;iii++) {
									EXOVariableAdviser eva = (EXOVariableAdviser) advisers.get(iii);
									LogMessage(mName,"        Adviser [" + iii + "]: " + eva.getInfo("",""));			
								}

							}
						}
					}

				} 
			} catch(Exception e) {
			}
		}

	}

	///////////////////////////////////////////////////////////////////////////////////////
	//buildAdviseCommands: build commands to be fired
	///////////////////////////////////////////////////////////////////////////////////////
	public synchronized static void buildAdviseCommands()
	{
		//The queue is built anew from the advised variables, so removed ones are polled no more
		myPollThreadManager.RemoveAllFromQueue();
		//Check if EXOCommandPackage already exists in pool

		Enumeration elements = segmentHashTable.elements();
		// Each list becomes packages by class. A "V" list of more than 15 becomes one
		// whole-segment read, while shorter "V" lists give five-byte entries packed later into
		// multi-peek commands. A "B" list of 4 or more becomes one segment read plus single reads
		// for variables failing checkOffset. Shorter "B" lists, and every "T" and "L" variable,
		// get one package per variable.
		EXOVariable et;
		// MulCmds collects the ten-byte scratch arrays, and MulCmdsVars finds each array's
		// variable again by the array's identity hash code, so the lookup must use the same array
		// object.
		ArrayList MulCmds = new ArrayList();
		Hashtable MulCmdsVars = new Hashtable();
		byte[] rawData;
		int length = 0;
		int dataPos = 0;
		byte[] data2;
		byte theCommand = 0;
		int x;
		int nr;
		int MulCmdIndex;

		while(elements.hasMoreElements()) {
			LinkedList llist = (LinkedList) elements.nextElement();
			ListIterator iterator = llist.listIterator();
			while(iterator.hasNext())
			{
				et = (EXOVariable) iterator.next();
				if (et.dataClass == 'V') // Logic, Index, Int, or Real
				{

					// Example: a list of 16 "V" variables yields one command-16 package carrying
					// all 16, while a list of 15 gives 15 multi-peek entries.
					if(llist.size() > 15) 
					{
						//add all EXOVariables in linked list
						rawData = new byte[256];
						theCommand = 16; // DwnLoad Segment all Elements Multiple
						// Command bytes start at index 3 and the length counts from there:
						// command, load number and segment make length 3.
						rawData[3] = 16;
						rawData[4] = (byte) et.ln;
						rawData[5] = (byte) et.seg;

						//get length and rawData
						length = 3;
						// BuildCommandByte returns the framed array and GetCommandByteLength is
						// read straight after it; every package in this method follows that
						// pairing.
						rawData = mEXOline.BuildCommandByte(rawData, length);
						EXOCommandPackage ecp = new EXOCommandPackage('G', theCommand, rawData, mEXOline.GetCommandByteLength());

						for (int x2=0;x2<llist.size();x2++)
						{
							et = (EXOVariable) llist.get(x2);
							ecp.addEXOVariable(et);
						}
						if (!myPollThreadManager.existsInQueue(ecp)) {
							myPollThreadManager.AddToQueue(ecp);
						}
						// Leaves only this list's inner loop, since the first variable seen
						// already covered the whole list; the outer loop moves on to the next
						// segment.
						break; // Exit while-loop
					}
					else {
						// Scratch entry that is never sent itself: bytes 4 to 8 hold a fixed 0x04,
						// the read command for the data type, the load number, the segment and the
						// offset, and are copied into a multi-peek command below.
						rawData = new byte[10];
						rawData[4] = 0x04;
						// Each data type has its own read command byte, kept both in theCommand
						// and in the entry.
						if (et.dataType == 'L') 
						{
							theCommand = -77;
							rawData[5] = -77;  //Cmd							
						}
						else if (et.dataType == 'I')
						{
							theCommand = -75;
							rawData[5] = -75;  //Cmd							
						}
						else if (et.dataType == 'R')
						{
							theCommand = -74;
							rawData[5] = -74;  //Cmd							
						}
						else if (et.dataType == 'X')
						{
							theCommand = 52;
							rawData[5] = 52;  //Cmd							
						}

						rawData[6] = (byte)et.ln;
						rawData[7] = (byte)et.seg;
						rawData[8] = (byte)et.offset;

						MulCmds.add(rawData);
						MulCmdsVars.put(rawData.hashCode(), et);
					}
				}
				else if (et.dataClass == 'B')
				{

					// "B" lists switch to a whole-segment read from 4 variables upward, a lower
					// threshold than the 15 used for "V".
					if(llist.size() >= 4) 
					{
						//add all EXOVariables in linked list
						rawData = new byte[256];
						theCommand = 16; // DwnLoad Segment all Elements Multiple
						rawData[3] = 16;
						rawData[4] = (byte) et.ln;
						rawData[5] = (byte) et.seg;

						//get length and rawData
						length = 3;
						rawData = mEXOline.BuildCommandByte(rawData, length);

						EXOCommandPackage ecp = new EXOCommandPackage('G', theCommand, rawData, mEXOline.GetCommandByteLength());

						for (int x2=0; x2 < llist.size();x2++)
						{
							et = (EXOVariable) llist.get(x2);
							// Variables for which checkOffset fails are left out of the segment
							// package and read on their own with a per-variable command.
							if (et.checkOffset()) {
								ecp.addEXOVariable(et);
							} else {
								//variable exceeds segment limit. create package with single peeks
								LogMessageDebug(mName,"Variable exceeds segment limit, read with single peek (ln: " + et.ln + ", segment: " + et.seg + ", offset: " + et.offset + ")");
								byte[] rawData2 = new byte[256];
								if (et.dataType == 'L') 
								{
									theCommand = -68;
									rawData2[3] = -68;  //Cmd							
								}
								else if (et.dataType == 'I')
								{
									theCommand = 62;
									rawData2[3] = 62;  //Cmd							
								}
								else if (et.dataType == 'R')
								{
									theCommand = -65;
									rawData2[3] = -65;  //Cmd							
								}
								else if (et.dataType == 'X')
								{
									theCommand = 61;
									rawData2[3] = 61;  //Cmd							
								}

								// The single read carries the load number and the full cell
								// address, low byte first: address 300 gives bytes 44 and 1.
								// Length 4 covers command, load number and both address bytes.
								rawData2[4] = (byte)et.ln;
								rawData2[5] = (byte)et.addr;
								rawData2[6] = (byte)(et.addr >> 8);

								length = 4;
								rawData2 = mEXOline.BuildCommandByte(rawData2, length);
								EXOCommandPackage ecp2 = new EXOCommandPackage(et.dataType, theCommand, rawData2, mEXOline.GetCommandByteLength());
								ecp2.addEXOVariable(et);

								// Queued only when existsInQueue reports no matching package.
								if (!myPollThreadManager.existsInQueue(ecp2)) {
									myPollThreadManager.AddToQueue(ecp2);
								}
							}
						}
						if (!myPollThreadManager.existsInQueue(ecp)) {
							myPollThreadManager.AddToQueue(ecp);
						}
						break; // Exit while-loop
					}
					else {
						rawData = new byte[256];
						if (et.dataType == 'L') 
						{
							theCommand = -68;
							rawData[3] = -68;  //Cmd							
						}
						else if (et.dataType == 'I')
						{
							theCommand = 62;
							rawData[3] = 62;  //Cmd							
						}
						else if (et.dataType == 'R')
						{
							theCommand = -65;
							rawData[3] = -65;  //Cmd							
						}
						else if (et.dataType == 'X')
						{
							theCommand = 61;
							rawData[3] = 61;  //Cmd							
						}

						rawData[4] = (byte)et.ln;
						rawData[5] = (byte)et.addr;
						rawData[6] = (byte)(et.addr >> 8);

						length = 4;
						rawData = mEXOline.BuildCommandByte(rawData, length);
						EXOCommandPackage ecp = new EXOCommandPackage(et.dataType, theCommand, rawData, mEXOline.GetCommandByteLength());
						ecp.addEXOVariable(et);

						if (!myPollThreadManager.existsInQueue(ecp)) {
							myPollThreadManager.AddToQueue(ecp);
						}

					}
				}
				else if (et.dataClass == 'T')
				{
					// Text variables are always read one at a time: command plus load number,
					// length 2.
					rawData = new byte[256];
					theCommand = -118;
					rawData[3] = -118;  //Cmd
					rawData[4] = (byte)et.ln;

					length = 2;
					rawData = mEXOline.BuildCommandByte(rawData, length);

					EXOCommandPackage ecp = new EXOCommandPackage(et.dataType, theCommand, rawData, mEXOline.GetCommandByteLength());

					ecp.addEXOVariable(et);

					if (!myPollThreadManager.existsInQueue(ecp)) {
						myPollThreadManager.AddToQueue(ecp);
					}
				}
				else if (et.dataClass == 'L') // Logic, Index, Int, or Real
				{
					// "L" class reads carry the load number and the address cast to one byte;
					// length 3 covers command, load number and address.
					rawData = new byte[256];
					if (et.dataType == 'L') 
					{
						theCommand = -85;
						rawData[3] = -85;  // Cmd							
					}
					else if (et.dataType == 'I')
					{
						theCommand = -83;
						rawData[3] = -83;  // Cmd							
					}
					else if (et.dataType == 'R')
					{
						theCommand = -82;
						rawData[3] = -82;  //Cmd							
					}
					else if (et.dataType == 'X')
					{
						theCommand = 44;
						rawData[3] = 44;  // Cmd							
					}

					rawData[4] = (byte)et.ln;
					rawData[5] = (byte)et.addr;

					length = 3;
					rawData = mEXOline.BuildCommandByte(rawData, length);
					EXOCommandPackage ecp = new EXOCommandPackage(et.dataType, theCommand, rawData, mEXOline.GetCommandByteLength());
					ecp.addEXOVariable(et);

					if (!myPollThreadManager.existsInQueue(ecp)) {
						myPollThreadManager.AddToQueue(ecp);
					}					
				}
			} // End: while(iterator.hasNext())
		} // End: while(elements.hasMoreElements())

		// Example: 37 collected entries give three multi-peek packages of 15, 15 and 7 entries,
		// and exactly 15 entries give one.
		if (!MulCmds.isEmpty()) {
			//Add all entries in MultiCommand to pool
			try {
				MulCmdIndex = 0;
				boolean more = true;
				int NoOfCmdsLeft = MulCmds.size();
				while (more) {
					if (NoOfCmdsLeft > 15) {
						nr = 15;
					}
					else {
						nr = NoOfCmdsLeft;
						more = false;
					}

					rawData = new byte[256];
					theCommand = -56; //DwnPeekMul
					rawData[3] = -56;  //Cmd

					ArrayList tempVars = new ArrayList();
					//Multi command structure: <LN1><LN1Cell><LN1CellAddrLB><LN1CellAddrHB><LN1DataType>

					for (int i=0;i<nr;i++)
					{
						// Entry i occupies bytes 5i+4 to 5i+8, right after the command byte at 3:
						// entry 0 uses bytes 4 to 8 and entry 1 uses 9 to 13.
						dataPos = (4*i) + 4 + i;
						data2 = (byte[]) MulCmds.get(MulCmdIndex++);
						rawData[dataPos++] = data2[4];
						rawData[dataPos++] = data2[5];
						rawData[dataPos++] = data2[6];
						rawData[dataPos++] = data2[7];
						rawData[dataPos] = data2[8];
						et = (EXOVariable) MulCmdsVars.get(data2.hashCode());
						tempVars.add(et);
					}
					// One command byte plus five per entry: 15 entries give length 76.
					length = 1 + (nr*5);
					rawData = mEXOline.BuildCommandByte(rawData, length);

					EXOCommandPackage ecp = new EXOCommandPackage('M', theCommand, rawData, mEXOline.GetCommandByteLength());
					for (x=0;x<tempVars.size();x++)
					{
						et = (EXOVariable) tempVars.get(x);
						ecp.addEXOVariable(et);
					}

					if (!myPollThreadManager.existsInQueue(ecp)) {
						myPollThreadManager.AddToQueue(ecp);
					}
					NoOfCmdsLeft = NoOfCmdsLeft - nr;
				}

			} catch (Exception e) {
				// An exception ends the packing loop: packages built before it stay queued and the
				// rest are not queued.
				LogMessageDebug(mName,"Exception in BuildAdviseCommands: " + e.getMessage());
			}
		}
	}

	/**
	 * Renders the first len bytes as unsigned numbers, each followed by a space: bytes {-1, 10}
	 * give "255 10 " in base 10 and "ff a " in base 16. Any other base gives an empty string.
	 */
	public static String byteToString(byte[] data, int len, int base) {
		String result = "";
		int x;

		if (base == 10) {
			for (x = 0; x < len; x++)
			{
				result = result + (0xFF & data[x]) + " ";
			}
		} 
		else if (base == 16) {
			for (x = 0; x < len; x++)
			{
				result = result + Integer.toHexString(0xFF & data[x]) + " ";
			}
		}
		return result;
	}


	///////////////////////////////////////////////////////////////////////////////////////
	//createOneShotCollection: create a collection for one-shot-variables
	///////////////////////////////////////////////////////////////////////////////////////
	public synchronized static Object createOneShotCollection(Object Handle) {
		// Starts an empty variable table for Handle, replacing any earlier entry, and returns the
		// handle unchanged for use with addVariableOneShot, buildOneShotCommands and
		// fireReadOneShot.
		Hashtable segHash = new Hashtable();

		oneShotHashTable.put(Handle,segHash);
		return Handle;
	}

	/**
	 * After removal, addVariableOneShot and buildOneShotCommands do nothing for this handle and
	 * fireReadOneShot returns true without sending.
	 */
	public synchronized static void deleteOneShotCollection(Object Handle) {
		//remove existing one-shot-collection
		if (oneShotHashTable.containsKey(Handle)) {
			oneShotHashTable.remove(Handle);
		}
	}

	/**
	 * Builds the same kinds of packages as buildAdviseCommands from the handle's table, but
	 * collects them in a list instead of the poll queue. At the end that list replaces the table
	 * under Handle. An unknown handle or an empty table leaves the entry as it is.
	 */
	public synchronized static void buildOneShotCommands(Object Handle) {
		int nr;
		ArrayList MulCmds = new ArrayList();
		Hashtable MulCmdsVars = new Hashtable();
		Hashtable segHashOneShot = (Hashtable) oneShotHashTable.get(Handle);
		ArrayList thisOneShotArray;
		byte[] rawData;
		byte[] data2;
		int dataPos;
		byte theCommand = 0;
		int length;
		int MulCmdIndex;
		int x;
		EXOVariable et;

		if (segHashOneShot != null) {
			thisOneShotArray = new ArrayList();
			Enumeration elements = segHashOneShot.elements();

			if(!elements.hasMoreElements()) {
				LogMessageDebug(mName,"segHashOneShot-Hashtable is empty.");
				// Returning here keeps the empty Hashtable, so fireReadOneShot later finds no
				// ArrayList and sends nothing.
				return;
			}

			while(elements.hasMoreElements()) {
				LinkedList llist = (LinkedList) elements.nextElement();
				ListIterator iterator = llist.listIterator();
				while(iterator.hasNext())
				{
					et = (EXOVariable) iterator.next();
					if (et.dataClass == 'V') // Logic, Index, Int, or Real
					{
						// Same threshold as the polled path: more than 15 "V" variables in one
						// list are read with one segment command.
						if(llist.size() > 15) 							{
							//add all EXOVariables in linked list
							rawData = new byte[256];
							theCommand = 16; // DwnLoad Segment all Elements Multiple
							rawData[3] = 16;
							rawData[4] = (byte) et.ln;
							rawData[5] = (byte) et.seg;

							//get length and rawData
							length = 3;
							rawData = mEXOline.BuildCommandByte(rawData, length);

							EXOCommandPackage ecp = new EXOCommandPackage('G', theCommand, rawData, mEXOline.GetCommandByteLength());
							for (int x2=0; x2 < llist.size();x2++)
							{
								et = (EXOVariable) llist.get(x2);
								ecp.addEXOVariable(et);
							}
							//add current EXOCommandPackage and EXOVariable entry to eventhash-corresponding EXOCommandPackage-entry:
							thisOneShotArray.add(ecp);
							LogMessageDebug(mName,"OneShot-Package (" + ecp.toString() + ") added to queue (" + thisOneShotArray.size() + " items in queue)");
							break; // Exit while-loop
						}
						else {
							rawData = new byte[10];
							rawData[4] = 0x04;

							if (et.dataType == 'L') 
							{
								theCommand = -77;
								rawData[5] = -77;  //Cmd							
							}
							else if (et.dataType == 'I')
							{
								theCommand = -75;
								rawData[5] = -75;  //Cmd							
							}
							else if (et.dataType == 'R')
							{
								theCommand = -74;
								rawData[5] = -74;  //Cmd							
							}
							else if (et.dataType == 'X')
							{
								theCommand = 52;
								rawData[5] = 52;  //Cmd							
							}

							rawData[6] = (byte)et.ln;
							rawData[7] = (byte)et.seg;
							rawData[8] = (byte)et.offset;

							MulCmds.add(rawData);
							MulCmdsVars.put(rawData.hashCode(), et);
						}
					}
					else if (et.dataClass == 'B')
					{
						// From 4 "B" variables upward the list is read by segment, as in
						// buildAdviseCommands.
						if(llist.size() >= 4) {
							//add all EXOVariables in linked list
							rawData = new byte[256];
							theCommand = 16; // DwnLoad Segment all Elements Multiple
							rawData[3] = 16;
							rawData[4] = (byte) et.ln;
							rawData[5] = (byte) et.seg;

							//get length and rawData
							length = 3;
							rawData = mEXOline.BuildCommandByte(rawData, length);

							EXOCommandPackage ecp = new EXOCommandPackage('G', theCommand, rawData, mEXOline.GetCommandByteLength());
							for (int x2=0; x2 < llist.size();x2++)
							{
								et = (EXOVariable) llist.get(x2);
								if (et.checkOffset()) {
									ecp.addEXOVariable(et);
								} else {
									//variable exceeds segment limit. create package with single peeks
									LogMessageDebug(mName,"Variable exceeds segment limit, read with single peek (ln: " + et.ln + ", segment: " + et.seg + ", offset: " + et.offset + ")");
									byte[] rawData2 = new byte[256];
									if (et.dataType == 'L') 
									{
										theCommand = -68;
										rawData2[3] = -68;  //Cmd							
									}
									else if (et.dataType == 'I')
									{
										theCommand = 62;
										rawData2[3] = 62;  //Cmd							
									}
									else if (et.dataType == 'R')
									{
										theCommand = -65;
										rawData2[3] = -65;  //Cmd							
									}
									else if (et.dataType == 'X')
									{
										theCommand = 61;
										rawData2[3] = 61;  //Cmd							
									}

									rawData2[4] = (byte)et.ln;
									rawData2[5] = (byte)et.addr;
									rawData2[6] = (byte)(et.addr >> 8);

									length = 4;
									rawData2 = mEXOline.BuildCommandByte(rawData2, length);
									EXOCommandPackage ecp2 = new EXOCommandPackage(et.dataType, theCommand, rawData2, mEXOline.GetCommandByteLength());
									ecp2.addEXOVariable(et);
									// The single read for a variable failing checkOffset is listed
									// ahead of the segment package it was left out of.
									thisOneShotArray.add(ecp2);
								}

							}
							//add current EXOCommandPackage and EXOVariable entry to eventhash-corresponding EXOCommandPackage-entry:
							thisOneShotArray.add(ecp);
							LogMessageDebug(mName,"OneShot-Package (" + ecp.toString() + ") added to queue (" + thisOneShotArray.size() + " items in queue)");
							break; // Exit while-loop
						}
						else {
							rawData = new byte[256];
							if (et.dataType == 'L') 
							{
								theCommand = -68;
								rawData[3] = -68;  //Cmd							
							}
							else if (et.dataType == 'I')
							{
								theCommand = 62;
								rawData[3] = 62;  //Cmd							
							}
							else if (et.dataType == 'R')
							{
								theCommand = -65;
								rawData[3] = -65;  //Cmd							
							}
							else if (et.dataType == 'X')
							{
								theCommand = 61;
								rawData[3] = 61;  //Cmd							
							}

							rawData[4] = (byte)et.ln;
							rawData[5] = (byte)et.addr;
							rawData[6] = (byte)(et.addr >> 8);

							length = 4;
							rawData = mEXOline.BuildCommandByte(rawData, length);
							EXOCommandPackage ecp = new EXOCommandPackage(et.dataType, theCommand, rawData, mEXOline.GetCommandByteLength());
							ecp.addEXOVariable(et);
							//add current EXOCommandPackage and EXOVariable entry to eventhash-corresponding EXOCommandPackage-entry:
							thisOneShotArray.add(ecp);
							LogMessageDebug(mName,"OneShot-Package (" + ecp.toString() + ") added to queue (" + thisOneShotArray.size() + " items in queue)");
						}

					}
					else if (et.dataClass == 'T')
					{
						rawData = new byte[256];
						theCommand = -118;
						rawData[3] = -118;  //Cmd
						rawData[4] = (byte)et.ln;

						length = 2;
						rawData = mEXOline.BuildCommandByte(rawData, length);

						EXOCommandPackage ecp = new EXOCommandPackage(et.dataType, theCommand, rawData, mEXOline.GetCommandByteLength());
						ecp.addEXOVariable(et);
						//add current EXOCommandPackage and EXOVariable entry to eventhash-corresponding EXOCommandPackage-entry:
						thisOneShotArray.add(ecp);
						LogMessageDebug(mName,"OneShot-Package (" + ecp.toString() + ") added to queue (" + thisOneShotArray.size() + " items in queue)");
					}
					else if (et.dataClass == 'L') // Logic, Index, Int, or Real
					{
						rawData = new byte[256];

						if (et.dataType == 'L') 
						{
							theCommand = -85;
							rawData[3] = -85;  // Cmd							
						}
						else if (et.dataType == 'I')
						{
							theCommand = -83;
							rawData[3] = -83;  // Cmd							
						}
						else if (et.dataType == 'R')
						{
							theCommand = -82;
							rawData[3] = -82;  //Cmd							
						}
						else if (et.dataType == 'X')
						{
							theCommand = 44;
							rawData[3] = 44;  // Cmd							
						}

						rawData[4] = (byte)et.ln;
						rawData[5] = (byte)et.addr;

						length = 3;
						rawData = mEXOline.BuildCommandByte(rawData, length);
						EXOCommandPackage ecp = new EXOCommandPackage(et.dataType, theCommand, rawData, mEXOline.GetCommandByteLength());

						ecp.addEXOVariable(et);
						//add current EXOCommandPackage and EXOVariable entry to eventhash-corresponding EXOCommandPackage-entry:
						thisOneShotArray.add(ecp);
						LogMessageDebug(mName,"OneShot-Package (" + ecp.toString() + ") added to queue (" + thisOneShotArray.size() + " items in queue)");
					}
				} // End: while(iterator.hasNext())
			} // End: while(elements.hasMoreElements())

			// Entries are packed up to 15 per multi-peek command as in buildAdviseCommands; the
			// finished list then replaces the table under Handle, so the handle can be fired but
			// no longer added to.
			if (!MulCmds.isEmpty()) {
				try {
					//Add multiall to array

					MulCmdIndex = 0;

					boolean more = true;
					int NoOfCmdsLeft = MulCmds.size();
					while (more) {
						if (NoOfCmdsLeft > 15) {
							nr = 15;
						} else {
							nr = NoOfCmdsLeft;
							more = false;
						}

						rawData = new byte[256];
						theCommand = -56; //DwnPeekMul
						rawData[3] = -56;  //Cmd

						ArrayList tempVars = new ArrayList();
						//Multi command structure: <LN1><LN1Cell><LN1CellAddrLB><LN1CellAddrHB><LN1DataType>
						for (int i=0;i<nr;i++)
						{
							dataPos = (4*i) + 4 + i;
							data2 = (byte[]) MulCmds.get(MulCmdIndex++);
							rawData[dataPos++] = data2[4];
							rawData[dataPos++] = data2[5];
							rawData[dataPos++] = data2[6];
							rawData[dataPos++] = data2[7];
							rawData[dataPos] = data2[8];
							et = (EXOVariable) MulCmdsVars.get(data2.hashCode());
							tempVars.add(et);
						}
						length = 1 + (nr*5);
						rawData = mEXOline.BuildCommandByte(rawData, length);

						EXOCommandPackage ecp = new EXOCommandPackage('M', theCommand, rawData, mEXOline.GetCommandByteLength());
						for (x=0;x<tempVars.size();x++) {
							et = (EXOVariable) tempVars.get(x);
							ecp.addEXOVariable(et);
						}
						//add current EXOCommandPackage and EXOVariable entry to eventhash-corresponding EXOCommandPackage-entry:
						thisOneShotArray.add(ecp);
						NoOfCmdsLeft = NoOfCmdsLeft - nr;
						LogMessageDebug(mName,"OneShot-Package (" + ecp.toString() + ") added to queue (" + thisOneShotArray.size() + " items in queue)");
					}

				} catch (Exception e) {
					LogMessage(mName,"Exception in BuildOneShotCommands: " + e.getMessage());
				}
			}
			//add to hashtable:
			oneShotHashTable.put(Handle, thisOneShotArray);
		}
	}

	/**
	 * Sends each built package in order, fetches its answer and hands both, with forceUpdate, to
	 * the package's checkDataChanged. Returns false if any send returned null or an exception
	 * occurred, otherwise true, including when the handle has no built list. The list is cleared
	 * afterwards, so firing again sends nothing until the handle is created and built anew.
	 */
	public synchronized static boolean fireReadOneShot(Object Handle, boolean forceUpdate)
	{
		boolean ok = true;
		try {
			if (oneShotHashTable.get(Handle) instanceof ArrayList) {
				ArrayList OneShotArray = (ArrayList) oneShotHashTable.get(Handle);
				if (OneShotArray != null) {
					Object retVal;
					EXOCommandPackage ecp;
					byte[] answer;
					int size;
					size = OneShotArray.size();
					for (int i=0;i<size;i++) {
						ecp = (EXOCommandPackage) OneShotArray.get(i);
						retVal = mEXOline.SendReadCommandByte(ecp, false);
						// The answer is fetched straight after each send, so it belongs to that
						// package.
						answer = mEXOline.getComAnsw(false);
						ecp.checkDataChanged(retVal,answer, forceUpdate);
						if (retVal == null) {
							ok = false;
						}
					}
					OneShotArray.clear();
					OneShotArray = null;
				}
			} 
		} catch(Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Only builds the object; the file is read later by the object's ReadConfigFile.
	 */
	public static EXOAppletConf getConfig(String configfile) {
		EXOAppletConf conf = new EXOAppletConf(configfile);
		return conf;
	}

	/**
	 * Writes name=strKey into the page's document.cookie through the JSObject bridge, with an
	 * expiry 80 years ahead written with Date.toString. Any exception is silently ignored.
	 */
	public static void setCookie(JApplet app, String name, String strKey) {
		try {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, 80);
			String mCookie = name + "=" + strKey;
			String expires = "; expires=" + c.getTime().toString();
			mCookie += expires; 

			JSObject myBrowser = JSObject.getWindow(app);
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			myDocument.setMember("cookie", mCookie);
			LogMessageDebug(mName,"setCookie: " + name);			
		} catch (Exception e) {

		}
	}

	/**
	 * Like setCookie but expiring the given minutes from now, and skipped for an empty value or
	 * zero minutes; exceptions from the script bridge are not caught here.
	 */
	public static void setCookieWithTimeLimit(JApplet app, String name, String strKey, int minutes) {
		if (strKey != "" && minutes != 0) {
			
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, minutes);
			String mCookie = name + "=" + strKey;
			String expires = "; expires=" + c.getTime().toString();
			mCookie += expires; 

			JSObject myBrowser = JSObject.getWindow(app);
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			myDocument.setMember("cookie", mCookie);
			LogMessageDebug(mName,"setCookieWithTimeLimit: " + name + expires);			
		}
	}

	/**
	 * Finds "name=" in the full cookie string and returns the text up to the next ";" or the end:
	 * with cookies "a=1; b=2" and name "b" the result is "2". Returns an empty string when the
	 * cookie is absent or cookies cannot be read.
	 */
	public static String getCookie(JApplet app, String name) {
		String myCookie = EXOWebSys.getAllCookies(app);
		String search = name + "=";
		if (myCookie.length() > 0) {
			int offset = myCookie.indexOf(search);
			if (offset != -1) {
				offset += search.length();
				// set index of beginning of value
				int end = myCookie.indexOf(";", offset);
				// set index of end of cookie value
				if (end == -1)
					end = myCookie.length();
				return myCookie.substring(offset, end);
			}
		}
		return "";
	}

	/**
	 * Returns an empty string, never null, when cookies are empty, missing, or the script bridge
	 * throws.
	 */
	public static String getAllCookies(JApplet app) {
		try {
			JSObject myBrowser = JSObject.getWindow(app);
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			String myCookie = (String)myDocument.getMember("cookie");
			LogMessageDebug(mName,"getAllCookies(): " + (myCookie == null ? 0 : myCookie.length()) + " characters read");
			if (myCookie != null && myCookie.length() > 0) {
				return myCookie;
			}
		}
		catch (Exception e) {
			LogMessageDebug(mName,"Error, can not read cookies. Error: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Overwrites the cookie with an empty value dated one month back, which makes the browser
	 * discard it; nothing is written when the name is not found. The re-read at the end logs the
	 * new cookie length in debug mode.
	 */
	public static void deleteCookie(JApplet app, String name) {
		boolean bFound = false;
		String myCookie = EXOWebSys.getAllCookies(app);
		String search = name + "=";
		if (myCookie.length() > 0) {
			int offset = myCookie.indexOf(search);
			if (offset != -1) {
				bFound = true;
			} else {
				LogMessageDebug(mName,"Did not find cookie: " + name);
			}
		}

		if (bFound) {
			String newCookie = name + "=";
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, -1);

			String expires = "; expires=" + c.getTime().toString();
			newCookie += expires; 
			JSObject myBrowser = JSObject.getWindow(app);
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			myDocument.setMember("cookie", newCookie);
			LogMessageDebug(mName,"Deleted cookie: " + name);
			myCookie = EXOWebSys.getAllCookies(app);
		}
	}

	/**
	 * Grants a level from four fixed password strings, levels 1 to 4, without contacting the
	 * controller. Any other password gives 0 and leaves the stored password as it was.
	 */
	public static int LogIn_Simulation(String ClientName, String password) {
		LoggedIn_Level = 0;
		LoggedIn_ClientName = "";
		if (password.equals("guest")) {
			LoggedIn_Level = 1;
		} else if (password.equals("operator")) {
			LoggedIn_Level = 2;
		} else if (password.equals("service")) {
			LoggedIn_Level = 3;
		} else if (password.equals("admin")) {
			LoggedIn_Level = 4; // complete access!!
		}

		if (LoggedIn_Level > 0) {
			LoggedIn_ClientName = ClientName;
			LoggedIn_Password = password;
		}

		return LoggedIn_Level;
	}

	/**
	 * Clears level and name, activates the encrypted session with the password, then asks the
	 * controller for the active level. Returns that level, or 0 on any failure, with the reason
	 * left in the first byte of the extended answer. On success it stores name and password and
	 * renews the temporary-password cookie.
	 */
	public static int LogIn(String ClientName, String password) {
		LoggedIn_Level = 0;
		LoggedIn_ClientName = "";

		if (Encryption_Activate(password)) {
			LoggedIn_Level = Encryption_GetActiveLevel();
			// -1 means the level query itself failed, which counts as not logged in.
			if (LoggedIn_Level == -1) {
				byte[] b = mEXOline.getExtendedComAnsw();
				String msg = EXOWebSys.getConsoleErrorText(b[0]);
				LogMessageDebug(mName,"Can not log in and read login-level: " + msg);
				LoggedIn_Level = 0;
			} else {
				LogMessageDebug(mName,"Client: " + ClientName + " logged in at level: " + LoggedIn_Level + ".");
			}

		} else {
			byte[] b = mEXOline.getExtendedComAnsw();
			String msg = EXOWebSys.getConsoleErrorText(b[0]);
			LogMessage(mName,"Can not log in: " + msg);			
		}

		// A failed login clears level and name but keeps the previous LoggedIn_Password.
		if (LoggedIn_Level > 0) {
			LoggedIn_ClientName = ClientName;
			LoggedIn_Password = password;
			//update tempPassCookie already used setting:
			processTempPassCookie(false);
		}
		return LoggedIn_Level;
	}

	/**
	 * Runs the login handshake: a capability query, a switch to optional encryption, then a
	 * challenge of four random bytes p sent together with c. Each byte of c is the matching byte
	 * of p passed twice through the cipher built from the password. Encryption is marked on only
	 * when the controller answers with code 0 and a four-byte answer. The local failures store 85,
	 * 86 or 38 as the extended error.
	 */
	private static boolean Encryption_Activate(String password) {
		boolean ok = true;
		Random r = new Random();
		byte p [] = new byte[4];
		byte c [] = new byte[4];
		r.nextBytes(p);
		EXOWebSys.mEXOline.network.CreateSapphire(password);
		EXOWebSys.mEXOline.network.bEncryptionON = false;	//make sure to reset encryption flag... (to run session as "not-encrypted" command) 
		int retVal = EXOWebSys.mEXOline.sendExtendedCommand(new byte[2], 2, false); // "are you there?" supported level:
		// A non-zero result here returns false without storing a local error code.
		if (retVal != 0) return false;
		byte[] answ = EXOWebSys.mEXOline.getExtendedComAnsw(); // msb is '0'
		// Capabilities are little-endian: answer bytes 0x1C and 0x00 give 0x001C, which has 0x10,
		// 0x08 and 0x04 set and passes. The bit test only touches the low byte, which comes
		// straight from answ[0] even when that byte is negative.
		int capsVal =  (answ[1]<<8) + answ[0];		
		if ((capsVal & 0x10) > 0 && (capsVal & 0x08) > 0 && (capsVal & 0x04) > 0) {
			//All encryption levels seems to be supported (not just "object protection") 
			// Try to use optional encryption:
			mEXOline.bShouldUseEncryption = true; // temp value...
			retVal = EXOWebSys.mEXOline.sendExtendedCommand(new byte[]{1,0,1,0},4,false); // "use optional encryption"
			// Both -1 and 1 fail; only -1 records a local error code.
			if (retVal == -1) {
				EXOWebSys.mEXOline.setExtendedComAnswError(err_SetEncryptionFeature);
				return false; 
			}
			if (retVal == 1) {
				return false; // change of encryption level failed!
			}
			// log on with encryption:
			c[0] = EXOWebSys.mEXOline.network.getSapphire().encipher(p[0]);
			c[1] = EXOWebSys.mEXOline.network.getSapphire().encipher(p[1]);
			c[2] = EXOWebSys.mEXOline.network.getSapphire().encipher(p[2]);
			c[3] = EXOWebSys.mEXOline.network.getSapphire().encipher(p[3]);
			c[0] = EXOWebSys.mEXOline.network.getSapphire().encipher(c[0]);
			c[1] = EXOWebSys.mEXOline.network.getSapphire().encipher(c[1]);
			c[2] = EXOWebSys.mEXOline.network.getSapphire().encipher(c[2]);
			c[3] = EXOWebSys.mEXOline.network.getSapphire().encipher(c[3]);

			// Subcommand 3 carries p and then c, ten bytes in all; this is the only send here with
			// the last argument true.
			retVal = EXOWebSys.mEXOline.sendExtendedCommand(new byte[]{3,0,p[0],p[1],p[2],p[3],c[0],c[1],c[2],c[3]},10,true);
			if (retVal == -1) {
				return false;
			}
			int l = EXOWebSys.mEXOline.getExtendedComAnswLength();
			if (retVal == 0 && l == 4) { 
				EXOWebSys.mEXOline.network.bEncryptionON = true;
				ok = true;
			} else if (retVal == 1 && l == 1) {
				// connection acknowledged, but log in failed
				ok = false;
			} else { 
				// connection acknowledged, but log in failed due to other error
				ok = false;
				EXOWebSys.mEXOline.setExtendedComAnswError(err_EXOreal_IllegalCommand);
			}
		} else {
			EXOWebSys.mEXOline.setExtendedComAnswError(err_NotEnoughEncryptionSupport);
			return false; // encryption level not supported
		}
		return ok;
	}

	private static int Encryption_GetActiveLevel() {
		int level = -1;
		// Subcommand 4 answers with the active access level in its first byte; -1 stays when the
		// query fails.
		int retVal = EXOWebSys.mEXOline.sendExtendedCommand(new byte[]{4,0},2,false); // subcommand 4
		if (retVal == 0) {
			level = EXOWebSys.mEXOline.getExtendedComAnsw()[0];
		}
		return level;
	}

	/**
	 * Clears the login locally and switches the connection back to unencrypted traffic; no command
	 * is sent to the controller. The temporary-password cookie is deleted only when one was in
	 * use.
	 */
	public static void LogOut(String ClientName) {
		LoggedIn_Level = 0;
		LoggedIn_ClientName = "";
		LoggedIn_Password = "";
		if (mEXOline != null) {
			mEXOline.network.bEncryptionON = false; //reset to unencrypted communication
		}
		if (bTempPassUsed) {
			//delete cookie
			deleteCookie(TempCookieApplet, cookie_TempPassCookie_FullName);
			bTempPassUsed = false;
		}
	}

	//checkLoggedIn: for checking if client is allready logged in
	public static boolean checkLoggedIn(String ClientName) {
		// Needs a non-empty stored name equal to ClientName ignoring case, and a positive level.
		if (LoggedIn_ClientName != "" && LoggedIn_ClientName.equalsIgnoreCase(ClientName) && LoggedIn_Level > 0) {
			return true;
		}
		return false;
	}

	//getLoggedIn_Level: get the loggin-level (known from when the log-in (exoline) was made
	public static int getLoggedIn_Level() {
		return LoggedIn_Level;
	}

	//getLoggedIn_ClientName: get the loggin-client-name (known from when the log-in (exoline) was made
	public static String getLoggedIn_ClientName() {
		return LoggedIn_ClientName;
	}

	//getLoggedIn_Password: get the loggin-password (known from when the log-in (exoline) was made
	public static String getLoggedIn_Password() {
		return LoggedIn_Password;
	}

	/**
	 * Rebuilds both cookie names from ControllerIP and loads a remembered password into
	 * LoggedIn_Password, preferring the temporary cookie over the .password one; bTempPassUsed is
	 * set only for the temporary one. Needs TempCookieApplet to be set first. Returns the password
	 * taken, or an empty string when no cookie was found.
	 */
	public static String getTempPassCookie() {
		String pass = "";
		// get temppassword cookie

		bTempPassUsed = false;

		cookie_TempPassCookie_FullName = ControllerIP + cookiePara_TempPassword;
		cookie_PassCookie_FullName = ControllerIP + cookiePara_Password;

		String strCookiePassword = EXOWebSys.getCookie(TempCookieApplet, cookie_TempPassCookie_FullName);
		if (strCookiePassword != "") {
			//a temp password is entered. Is it used?
			bTempPassUsed = true;
			if (strCookiePassword != LoggedIn_Password) {
				LoggedIn_Password = strCookiePassword;
				pass = LoggedIn_Password;
			}
		} else {
			strCookiePassword = EXOWebSys.getCookie(TempCookieApplet, cookie_PassCookie_FullName);
			if (strCookiePassword != "") {
				LoggedIn_Password = strCookiePassword;
				pass = LoggedIn_Password;
			} else {
				LogMessageDebug(mName,"getTempPassCookie... No one found!");
			}
		}

		return pass;
	}

	/**
	 * When a temporary password is in use, renews its cookie for 5 minutes with the current
	 * password and, if doNewLogIn, logs in with it. The guard flag stops the LogIn call, which
	 * ends in processTempPassCookie(false), from running this body a second time.
	 */
	public static void processTempPassCookie(boolean doNewLogIn) {
		if (!processingTempPassCookieAlready) {
			processingTempPassCookieAlready = true;

			if (bTempPassUsed) {// .temporarypassword entered
				cookie_TempPassCookie_FullName = ControllerIP + cookiePara_TempPassword;
				cookie_PassCookie_FullName = ControllerIP + cookiePara_Password;
				if (LoggedIn_Password != "") {
					// Each call moves the expiry 5 minutes ahead, so the temporary password lapses
					// only after 5 minutes without a connect or login.
					setCookieWithTimeLimit(TempCookieApplet,cookie_TempPassCookie_FullName, LoggedIn_Password, 5);
				}
				if (doNewLogIn && LoggedIn_Password != "") {
					LogMessageDebug(mName,"processTempPassCookie: Trying login with last temp password...");
					int okLevel = LogIn(mName,LoggedIn_Password);
					if (okLevel == 0) {
						int errCode = mEXOline.getExtendedComAnsw()[0]; 
						String cErr;
						if (errCode == err_EXOreal_WrongPassword) {
							cErr = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgLoginErrorPassword));
							LogMessage(mName,cErr);
						} else {
							cErr = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgLoginError));
							cErr = EXOWebSys.getConsoleErrorText(errCode);
							LogMessage(mName,"processTempPassCookie: Could not login, error: " + cErr);
						}
					}
				}
			}

			processingTempPassCookieAlready = false;
		}
	}

	/**
	 * An empty language means the session language. Example: "RU" is lowered to "ru" and gives
	 * Cp866, while "fr" is not listed and gives Cp858.
	 */
	public static String getOEMCodePage(String language) {
		String charset = "Cp858"; 

		if (language == "") {
			language = strLanguageExtension;
		}
		String key = language.toLowerCase();
		if (OEMCodePageHashTable.containsKey(key)) {
			charset = String.valueOf(OEMCodePageHashTable.get(key));
		}

		return charset;
	}

	/**
	 * Three-way parse, ignoring case: 0 for NO, FALSE, 0 and OFF, 1 for YES, TRUE, 1 and ON, and
	 * -1 for anything else, such as "maybe" or an empty string.
	 */
	public static int StringToIntBool(String str) {
		if (str.equalsIgnoreCase("NO") || str.equalsIgnoreCase("FALSE") || str.equalsIgnoreCase("0") || str.equalsIgnoreCase("OFF")) {
			return 0;
		} else
			if (str.equalsIgnoreCase("YES") || str.equalsIgnoreCase("TRUE")|| str.equalsIgnoreCase("1") || str.equalsIgnoreCase("ON")) {
				return 1;
			} else {
				return -1;
			}
	}

	/**
	 * Only the four false words give false; every other string, including an empty one, gives
	 * true.
	 */
	public synchronized static boolean StringToBoolean(String str) {
		if (str.equalsIgnoreCase("NO") || str.equalsIgnoreCase("FALSE") || str.equalsIgnoreCase("0") || str.equalsIgnoreCase("Off")) {
			return false;
		}
		return true;
	}

	/**
	 * Printed whenever the message is neither null nor empty, while LogMessageDebug prints only in
	 * debug mode.
	 */
	public static void LogMessage(String mHeader, String msg) {
		if (msg != null && msg != "") {
			System.out.println(mHeader + ": " + msg);
		}
	}

	public static void LogMessageDebug(String mHeader, String msg) {
		if (getDebugMode()) {
			System.out.println(mHeader + ": " + msg);
		}
	}

	/**
	 * Turns a controller time such as "7", "7.3" or "24" into short time text. One field means
	 * whole hours. With show_AM_PM false a Swedish short format gives 24-hour text such as
	 * "07:30"; otherwise the default locale's short format is used. More than two fields or
	 * non-numbers give an empty string.
	 */
	public static String ControllerTimeToStringTime(String strTime, boolean show_AM_PM) {
		String retVal = "";
		try {
			Calendar cal = Calendar.getInstance();
			boolean show24 = false;

			String s = strTime;
			s = s.replace(",", ":");
			s = s.replace(".", ":");
			s = s.replace(";", ":");
			s = s.replace("-", ":");
			String [] list = s.split(":");
			if (list.length == 1) {
				String hh = list[0];
				if (hh.length() == 1) {
					// add extra "0"
					hh = "0" + hh;
				}
				String mm = "00";

				int HH = Integer.parseInt(hh);
				int MM = Integer.parseInt(mm);
				// Calendar is lenient, so hour 24 rolls over to 00 of the next day; the flag
				// restores it in the text, turning "00:00" into "24:00" in the 24-hour format.
				if (HH == 24) { // 24:00 valid, and used in controller...
				show24 = true;
				}
				cal.set(Calendar.HOUR_OF_DAY, HH);
				cal.set(Calendar.MINUTE, MM);
			} else if (list.length == 2) {
				String hh = list[0];
				if (hh.length() == 1) {
					// add extra "0"
					hh = "0" + hh;
				}
				String mm = list[1];
				if (mm.length() == 1) {
					// add extra "0"
					mm = mm + "0";
				}
				int HH = Integer.parseInt(hh);
				int MM = Integer.parseInt(mm);
				if (HH == 24) { // 24:00 valid, and used in controller...
				show24 = true;
				}
				cal.set(Calendar.HOUR_OF_DAY, HH);
				cal.set(Calendar.MINUTE, MM);
			} else {
				return "";		
			}
			Date now = cal.getTime();
			DateFormat timeFormat;
			if (show_AM_PM) {
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			} else {
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("sv")); // 24-hour format
			}
			s = timeFormat.format(now);
			if (show24) {
				retVal = s.replace("00:", "24:");
			} else {
				retVal = s;		
			}
		}
		catch (Exception e) {
			return "";
		}
		return retVal;
	}

	/**
	 * Formats a month-day pair, split at , . : ; / or space, as "day shortMonth" in the default
	 * locale: "5-14" gives "14 May" in English. A single "3" as day gives 30, so "5.3" gives "30
	 * May", and "0" gives an empty string. A month outside 1 to 12 leaves the month text empty.
	 */
	public static String ControllerDateToStringDate(String strDate) {
		String retVal = "";
		try {
			String s = strDate;
			s = s.replace(",", "-");
			s = s.replace(".", "-");
			s = s.replace(":", "-");
			s = s.replace(";", "-");
			s = s.replace("/", "-");
			s = s.replace(" ", "-");

			String [] list = s.split("-");
			if (list.length != 2) {
				return "";
			}
			String mm = list[0]; 
			String dd = list[1]; 

			if (dd.length() == 1) {
				//single digit day: 4-9 is the day itself, 1-3 is taken as the tens digit
				int tempDD = Integer.parseInt(dd);
				if (tempDD > 3) {
				// add extra "0"
				dd = "0" + dd;
				} else {
				dd += "0";
				}
			}

			int MM = Integer.parseInt(mm) -1;
			int DD = Integer.parseInt(dd);
			String month ="";

			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] months = dfs.getShortMonths();
			if (MM >=0 && MM <=11 ) {
				month = months[MM];
			}
			if (DD <= 0 || DD >= 32) { // return "" if '0' or '32'
			return "";
			}

			s = DD + " " + month;
			retVal = s; 
		}
		catch (Exception e) {
			return "";
		}
		return retVal;
	}

	/**
	 * Checks user input by type: 2 numeric with optional unit and min/max, 16 time as hours and
	 * minutes, 17 date as day and month; any other type returns null. A rejected entry shows an
	 * OK/Cancel error dialog: OK gives null, Cancel gives "CANCEL EDITING", and closing the dialog
	 * gives null. Accepted entries return a Float or Integer, a Double HH.MM, or a
	 * locale-formatted MM.DD string.
	 */
	public static Object CheckValue(int type, Object value, float max, float min, String unit, int format, String msgBoxTitle) {
		Object retVal = null;

		int userResponse = -1;

		String strValue = String.valueOf(value);

		switch (type) {
		case 2: {
			try {
				float f2;

				String msg = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgValueErr));
				// -1 marks an unbounded limit, both in this message and in the range checks below.
				if (min != -1) {
					msg = msg.replace("@1", String.valueOf(min));
				} else {
					msg = msg.replace("@1", "-8");
				}
				if (max != -1) {
					msg = msg.replace("@2", String.valueOf(max));
				} else {
					msg = msg.replace("@2", "+8");
				}

				strValue = strValue.trim(); //remove whitespace
				while (strValue.startsWith(" ")) {
					strValue = strValue.substring(1);
				}

				//value may come with unit as string, for example 12.345 kg/m:
				//check for unit:
				if (unit != null && unit != "") {
					// Example: "12.5 kg" with unit "kg" is cut to "12.5 " at the unit's last
					// position; "12.5 KG" passes the second-token test, which ignores case, and
					// gives "12.5"; "12.5 m" aborts with the unit message.
					int pos = strValue.lastIndexOf(unit); //unit is at end of normal string
					if (pos != -1) {
						strValue = strValue.substring(0, pos);
					} else {
						String[] temps = strValue.split(" ");
						if (temps.length > 1) {
							if (unit.equalsIgnoreCase(temps[1])) {							
								//that's OK, just take the value (getting rid of the unit):
								strValue = temps[0];
							} else {
								//other unit than expected. If so cancel editing:
								String msgUnit = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgUnitErr));
								msgUnit = msgUnit.replace("@1", unit);
								LogMessageDebug(mName, "CheckValue: Wrong unit!!");
								userResponse = EXOWebSys.ShowErrorMsgBox(msgUnit,msgBoxTitle,MsgBox_OK_CANCEL);
								retVal = null;
								break; // exits the switch
							}
						}
					}
				}

				strValue = strValue.replace(" ", ""); // remove all spaces
				String ss = ""; //"filtered" 
				int ln = strValue.length();
				// Also drops other Unicode space characters, such as no-break spaces, that the
				// plain replace missed.
				for (int i=0;i<ln;i++) {
					Character c = new Character(strValue.charAt(i));
					if (!Character.isSpaceChar(c)) {
						ss += c;
					}
				}
				strValue = ss;
				strValue = strValue.replace(",", "."); // decimal comma to point

				f2 = Float.parseFloat(strValue);

				if (f2 < min && min != -1) {
					LogMessageDebug(mName, "CheckValue: value out of range (MinValue)!");
					userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
					retVal = null;
				} else if (f2 > max && max != -1) {
					LogMessageDebug(mName, "CheckValue: value out of range (MaxValue)!");
					userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
					retVal = null;
				} else {
					// A format above 0 keeps the fraction; otherwise the value is cut toward zero:
					// 12.7 gives 12 and -3.9 gives -3.
					if (format > 0) {
						retVal = new Float(f2);
					} else {
						retVal = new Integer(new Float(f2).intValue());
					}
				}
			} catch (Exception e) {
				LogMessageDebug(mName, "CheckValue: not a correct numerical value! Exception: " + e.getMessage());
				userResponse = EXOWebSys.ShowErrorMsgBox(EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgNumericalErr)),msgBoxTitle,MsgBox_OK_CANCEL);
				retVal = null;
			}
			break;
		}
		case 16: {
			String msg = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgTimeErr)); // valid up to 24:00
			msg = msg.replace("@1", "00:00"); 
			msg = msg.replace("@2", "24:00");
			try {
				double dd;

				strValue = strValue.trim();
				while (strValue.startsWith(" ")) {
					strValue = strValue.substring(1);
				}
				strValue = strValue.replace(",", ":");
				strValue = strValue.replace(".", ":");
				strValue = strValue.replace(";", ":");
				strValue = strValue.replace("-", ":");
				strValue = strValue.replace("-", ":");
				strValue = strValue.replace(" ", ":"); // backup...

				// Splits at the first separator only: "7:30" gives 7 and 30, while "7:30:15"
				// leaves "30:15", which fails to parse and reaches the catch.
				String [] str = strValue.split(":",2);
				if (str.length == 2) {
					str[0] = str[0].trim();
					str[0] = str[0].replace(" ", ""); // remove all spaces
					str[1] = str[1].trim();
					str[1] = str[1].replace(" ", ""); // remove all spaces
					int HH = Integer.parseInt(str[0]);
					int MM = Integer.parseInt(str[1]);
					// Accepts 0:00 to 24:00, with hour 24 allowed only with 00 minutes.
					if (HH <= 24 && HH >= 0 && MM <= 59 && MM >= 0 && (!(HH == 24 && MM > 0))) { 
						if (str[1].length() != 2) { 
							// minutes must have two digits
							LogMessage(mName,"CheckValue: wrong time-format!");				
							userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
							retVal = null;
						} else {
							// time as HH.MM
							dd = HH + (MM / 100.0);
							retVal = new Double(dd);
						} 
					} else {
						LogMessage(mName,"CheckValue: wrong time-format!");				
						userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
						retVal = null;
					}
				} else {
					LogMessage(mName,"CheckValue: wrong time-format!");				
					userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
					retVal = null;
				} 	
			} catch (Exception e) {
				LogMessage(mName,"CheckValue: not a correct time value! Exception: " + e.getMessage());
				userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
				retVal = null;
			}
			break;
		} 
		case 17: {
			String msg = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles,String.valueOf(EXOWebSys.intMsgDateErr)); // returned as MM.DD
			msg = msg.replace("@1", "1 jan"); 
			msg = msg.replace("@2", "31 dec");
			try {
				Calendar cal = Calendar.getInstance();
				double dd;

				strValue = strValue.trim();
				while (strValue.startsWith(" ")) {
					strValue = strValue.substring(1);
				}

				// Every separator becomes a space, so "15.3", "15/mar" and "15-mar" all split into
				// two fields.
				strValue = strValue.replace(",", " ");
				strValue = strValue.replace(".", " ");
				strValue = strValue.replace(";", " ");
				strValue = strValue.replace(":", " ");
				strValue = strValue.replace("/", " ");
				strValue = strValue.replace("-", " ");

				String [] str = strValue.split(" ",2);
				// A single field such as "15mar" is split by counting digits: 2 digits and 3
				// letters give "15" and "mar", the first dayLength characters being taken as the
				// day.
				if (str.length == 1) {
					str[0] = str[0].trim();
					str[0] = str[0].replace(" ", ""); // remove all spaces
					int dayLength = 0;
					int monthLength = 0;
					for (int i=0;i<strValue.length();i++) {
						char a; 
						a = strValue.charAt(i);
						if (Character.isDigit(a)) {
							dayLength += 1;
						} else {
							monthLength += 1;
						}
					}
					// split day digits from month text
					if (dayLength > 0 && monthLength > 0) {
						str = new String[2];
						str[0] = strValue.substring(0,dayLength);
						str[1] = strValue.substring(dayLength);
					}
				}
				if (str.length == 2) {
					char a; 
					str[0] = str[0].trim();
					str[0] = str[0].replace(" ", ""); // remove all spaces
					str[1] = str[1].trim();
					str[1] = str[1].replace(" ", ""); // remove all spaces
					int DD = Integer.parseInt(str[0]);
					int MM = 0; 
					String mm = str[1];
					DateFormatSymbols dfs = new DateFormatSymbols();
					String[] months = dfs.getShortMonths();
					String[] monthsLong = dfs.getMonths();

					for (int i=0;i<12;i++) {
						// Month text matches a short or full month name of the default locale
						// ignoring case, or a case-sensitive prefix of the full name; text
						// starting with a digit is parsed as the month number instead.
						if (mm.equalsIgnoreCase(months[i]) || mm.equalsIgnoreCase(monthsLong[i]) ||  monthsLong[i].startsWith(mm)) {
							MM = i + 1; 
							break;
						} else {
							a = mm.charAt(0);
							if (Character.isDigit(a)) {
								MM = Integer.parseInt(mm);
								break;
							}
						}
					}

					//final check of entry:
					cal.set(Calendar.YEAR, 2008); // any leap-year...
					cal.set(Calendar.MONTH, MM-1);
					// Checking against a leap year lets 29 February through, while 30 February
					// fails against a maximum of 29.
					int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (DD <= 31 && DD >= 1 && MM >= 1 && MM <= 12 && DD <= maxDays) { 
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMinimumFractionDigits(2);
						nf.setMaximumFractionDigits(2);
						nf.setRoundingMode(RoundingMode.HALF_UP);
						// Result is month plus day as hundredths, printed with exactly two
						// decimals in the default locale: 15 March gives 3.15, or 3,15 where a
						// comma is the decimal mark, and 1 October gives 10.01.
						dd = MM + DD / 100.0;
						String s = nf.format(dd);
						retVal = s;
					} else {
						LogMessage(mName,"CheckValue: wrong date-format!");				
						userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
						retVal = null;
					} 	
				} else {
					LogMessage(mName,"CheckValue: wrong date-format!");				
					userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
					retVal = null;
				} 	
			} catch (Exception e) {
				LogMessage(mName,"CheckValue: not a correct date value! Exception: " + e.getMessage());
				userResponse = EXOWebSys.ShowErrorMsgBox(msg,msgBoxTitle,MsgBox_OK_CANCEL);
				retVal = null;
			}
			break;
		}
		default: {
		}
		} // end switch

		// JOptionPane.OK_OPTION is 0 and CANCEL_OPTION is 2; -1, from no dialog or a closed one,
		// keeps the value set above.
		if (userResponse == JOptionPane.OK_OPTION) {
			retVal = null;
		} else if (userResponse == JOptionPane.CANCEL_OPTION) {
			retVal = "CANCEL EDITING";
		}

		return retVal;
	}

	/**
	 * Shows a modal warning dialog with no parent. Style 0 is a plain message and returns -1,
	 * styles 1 and 2 return the JOptionPane choice, and other styles show nothing. An empty title
	 * becomes "Site Console". Any exception, including one while loading the icon, is logged and
	 * gives -1.
	 */
	public static int ShowWarningMsgBox(String text,String title,int style) {
		int retVal = -1;
		String msgBoxTitle = title;
		if (msgBoxTitle == "") {
			msgBoxTitle = "Site Console";
		}
		try {
			URL imageURL = EXOWebSys.class.getResource(EXOWebSys.MsgBox_WarningIcon32);
			ImageIcon icon = new ImageIcon(imageURL);

			if (style == MsgBox_OK) {
				JOptionPane.showMessageDialog(null,text,msgBoxTitle,JOptionPane.WARNING_MESSAGE,icon); //never parent-window...
			} else if (style == MsgBox_OK_CANCEL) {
				retVal = JOptionPane.showConfirmDialog(null,text,msgBoxTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,icon); //never parent-window...
			} else if (style == MsgBox_Yes_No) {
				retVal = JOptionPane.showConfirmDialog(null,text,msgBoxTitle,JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,icon); //never parent-window...
			}
		} catch (Exception e) {
			LogMessage(mName,"Error in ShowWarningMsgBox!");
		}
		return retVal;
	}

	/**
	 * Same as ShowWarningMsgBox with the error icon and message type; CheckValue uses style 1 to
	 * tell OK from Cancel.
	 */
	public static int ShowErrorMsgBox(String text,String title,int style) {
		int retVal = -1;
		String msgBoxTitle = title;
		if (msgBoxTitle == "") {
			msgBoxTitle = "Site Console";
		}
		try {
			URL imageURL = EXOWebSys.class.getResource(EXOWebSys.MsgBox_ErrorIcon32);
			ImageIcon icon = new ImageIcon(imageURL);

			if (style == MsgBox_OK) {
				JOptionPane.showMessageDialog(null,text,msgBoxTitle,JOptionPane.ERROR_MESSAGE,icon); //never parent-window...
			} else if (style == MsgBox_OK_CANCEL) {
				retVal = JOptionPane.showConfirmDialog(null,text,msgBoxTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.ERROR_MESSAGE,icon); //never parent-window...
			} else if (style == MsgBox_Yes_No) {
				retVal = JOptionPane.showConfirmDialog(null,text,msgBoxTitle,JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE,icon); //never parent-window...
			}
		} catch (Exception e) {
			LogMessage(mName,"Error in ShowErrorMsgBox!");
		}
		return retVal;
	}

	/**
	 * Same as ShowWarningMsgBox with the information icon and message type.
	 */
	public static int ShowInformationMsgBox(String text,String title,int style) {
		int retVal = -1;
		String msgBoxTitle = title;
		if (msgBoxTitle == "") {
			msgBoxTitle = "Site Console";
		}
		try {
			URL imageURL = EXOWebSys.class.getResource(EXOWebSys.MsgBox_InformationIcon32);
			ImageIcon icon = new ImageIcon(imageURL);

			if (style == MsgBox_OK) {
				JOptionPane.showMessageDialog(null,text,msgBoxTitle,JOptionPane.INFORMATION_MESSAGE,icon); //never parent-window...
			} else if (style == MsgBox_OK_CANCEL) {
				retVal = JOptionPane.showConfirmDialog(null,text,msgBoxTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE,icon); //never parent-window...
			} else if (style == MsgBox_Yes_No) {
				retVal = JOptionPane.showConfirmDialog(null,text,msgBoxTitle,JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,icon); //never parent-window...
			}
		} catch (Exception e) {
			LogMessage(mName,"Error in ShowInformationMsgBox!");
		}
		return retVal;
	}

	/**
	 * Shows a one-button error dialog with its own icon file and returns -1 in every case, so no
	 * user choice can be read from it.
	 */
	public static int ShowIconMsgBox(String text, String title) {
		int retVal = -1;
		String msgBoxTitle = title;
		if (msgBoxTitle == "") {
			msgBoxTitle = "Site Console";
		}
		try {
			//Create Icon
			URL imageURL = EXOWebSys.class.getResource("images/Error.png");
			ImageIcon imgIcon = new ImageIcon(imageURL);

			JOptionPane.showMessageDialog(null,text,msgBoxTitle,JOptionPane.ERROR_MESSAGE,imgIcon); //never parent-window...
		} catch (Exception e) {
			LogMessage(mName,"Error in ShowIconMsgBox!");
		}
		return retVal;
	}
}
