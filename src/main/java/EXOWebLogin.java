/*
 * Logs a browser page in to a controller through the shared EXOWebSys layer and reports the result
 * to the page's JavaScript. init reads the applet parameters, derives the controller host and
 * cookie names, handles a logout request from the page, connects to EXOWebSys and builds a hidden
 * password panel. It then tries, in order, an existing session, a remember-me cookie, a
 * time-limited cookie and a reconnect, and shows the panel only if none of them succeeded. The
 * login paths report the resulting level to the page's OnLogin function, and manual logins come
 * through actionPerformed into LogIn. In debug mode the automatic logins are skipped, and a login
 * with an empty password instead starts test reads of fixed variables, whose results arrive in
 * OnDataChange.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.border.Border;

import netscape.javascript.JSObject;

/**
 * Implements EXOWebSysCallback so the one-shot and advise reads started in tryCommunication report
 * back through OnDataChange, and ActionListener for the login button and the Enter key in the
 * password field.
 */
public class EXOWebLogin extends JApplet implements ActionListener, EXOWebSysCallback {
    
    // ################################### Variables ################################
    private static final long serialVersionUID = 1L;
    
    /**
     * Caller name passed as the first argument to each EXOWebSys logging and login call made here.
     */
    private String mName = "EXOWebLogin";
    
    /**
     * Keys into the system text files; each is turned into a string and looked up with
     * getLanguageMsg for the label, button and checkbox texts.
     */
    public static int intTitleLblLogin = 102;
    public static int intTitleBtnLogin = 103;
    public static int intTitleCbRememberMe = 104;
    
    /**
     * Resource path resolved relative to this class by getClass().getResource in createMainPanel.
     */
    private static String iconLoginPath = "images/Log In (32x32).png";
    
    /**
     * Widths for the password field and login button in the layout; the long one is used once any
     * looked-up text is longer than 16 characters.
     */
    private static final int intButtonWidthLong = 158;
    private static final int intButtonWidthShort = 128;
    
    /**
     * Static, so a switch to the long width made by one createMainPanel call stays in effect for
     * later instances loaded by the same class loader.
     */
    private static int intButtonWidthToUse = intButtonWidthShort;
    
    // ################################### Controls ###############################
    // Panels
    public JPanel mPanel = null;
    
    // Checkbox
    public JCheckBox cbAutoLogin = null;
    
    // Labels
    private JLabel lblTop;
    private JLabel lblPass;
    // Text
    private JPasswordField tbPass;
    // Others:
    private JButton btnLogIn;
    private ImageIcon iconLogin;
    private JLabel lblIcon;
    
    // Controller IP, used to get the WebSys applet:
    private String ControllerIP = "";
    
    // Debug Mode:
    private boolean debugMode = false;
    /**
     * Applet parameters read in init, where an empty string means not given. DebugIP replaces the
     * controller host, and DebugPLA with DebugELA, both required, set the EXOline address after
     * connecting.
     */
    private String inpara_DebugIP = "";
    private String inpara_DebugPLA = "";
    private String inpara_DebugELA = "";
    
    /**
     * Built in getControllerIP as the controller host followed by a fixed EXOWebSys suffix, so
     * each controller host gets its own pair of cookies; null until getControllerIP has run.
     */
    private String cookie_Password_FullName;
    private String cookie_TempPassword_FullName;
    
    // ################################### Methods ################################
    public void init() {
        try {
            // Declaration
            // ------------------------
            boolean loggedIn = false;
            // Set when the page asks for a logout or when debug mode is on; either way it turns
            // off every automatic login attempt below.
            boolean loggedOut = false;
            
            // First, get the parameters and set the debug mode:
            // --------------------------------------------------
            String s = getParameter("DebugMode");
            // Only the text yes, in any case, turns debug mode on; the flag is also handed to
            // EXOWebSys.
            if (s != null && s.equalsIgnoreCase("yes")) {
                debugMode = true;
                EXOWebSys.setDebugMode(this.debugMode);
            }
            s = getParameter("DebugIP");
            if (s != null) {
                this.inpara_DebugIP = s;
            }
            s = getParameter("DebugPLA");
            if (s != null) {
                this.inpara_DebugPLA = s;
            }
            s = getParameter("DebugELA");
            if (s != null) {
                this.inpara_DebugELA = s;
            }
            
            // Second, get the IP of the Controller:
            // --------------------------------------------------
            getControllerIP();
            
            // Third, check for Logout, if the debug-mode is on, we finish here:
            if (debugMode) {
                // Need to connect in this case to actually be able to log in later!
                ConnectToSysApplet(loggedOut);
                // In debug mode the connect above runs with loggedOut still false; the flag is
                // then set, so the second connect below runs as logged out and the automatic
                // logins are skipped.
                loggedOut = true;
            } else {
                // Check for the logout-state:
                if (checkLogOut()) {
                    // OK, user wants to log out:
                    loggedOut = true;
                }
            }
            
            // Fourth, connect to the master applet:
            ConnectToSysApplet(loggedOut);
            
            // Fifth, create form which is needed to manually log in:
            createMainPanel();
            
            // In debug mode no automatic login is tried:
            if (!this.debugMode && !loggedOut) {
                
                // Sixth, check if we have a webSys-Session:
                loggedIn = checkSessionLogin();
                
                // Seventh, check if we have a remember-me cookie:
                if (!loggedIn) {
                    // Runs only when no session was found; the remember-me cookie comes before the
                    // time-limited one.
                    loggedIn = checkAutoLogin();
                }
                
                // Eighth, check if we have a temporary timed cookie:
                if (!loggedIn) {
                    loggedIn = checkTempPassLogin();
                    
                    // The reconnect is only tried when the temporary cookie login failed and
                    // bTempPassUsed is set, which LogIn does after a login with remember-me
                    // unticked.
                    if (!loggedIn && EXOWebSys.bTempPassUsed) {
                        // Ask for a re-connect:
                        int retVal = EXOWebSys.ReconnectToController();
                        EXOWebSys.LogMessage(mName, "Tried reconnect, retVal: " + retVal);
                        // Return values 1 through 5 count as a successful reconnect and are sent
                        // to OnLogin as the level; any other value leaves loggedIn false, so the
                        // panel is shown.
                        if (retVal == 1 || retVal == 2 || retVal == 3 || retVal == 4 || retVal == 5) {
                            // Re-connect successfull:
                            loggedIn = true;
                            
                            try {
                                // Publish the loggedIn-event on this applet;
                                // Send an integer through the function!
                                JSObject jso = JSObject.getWindow(this);
                                if (jso != null) {
                                    jso.call("OnLogin", new Integer[] {Integer.valueOf(retVal) });
                                    
                                    // Document login-level:
                                    EXOWebSys.LogMessage(mName, "Logged in with temp-cookie at level: " + retVal);
                                    
                                }
                            } catch (Exception ex) {
                                EXOWebSys.LogMessage(mName, "Error calling OnLogin function! Error: " + ex.getMessage());
                                // If OnLogin can't be called, the login counts as failed, so the
                                // manual panel is still shown.
                                loggedIn = false;
                            }
                        }
                        
                    }
                }
            }
            
            // Ninth, if nothing works, show the login panel:
            // --------------------------------------------------
            if (!loggedIn) {
                // Logged in with Login-Control:
                showLoginControls();
            }
        } catch (Exception e) {
            // Application exception:
            EXOWebSys.LogMessage(mName, "Can not load login applet! Error: " + e.getMessage());
        }
    }
    
    /**
     * Makes the panel built by createMainPanel visible, then lays it out and adds it to the
     * content pane; createMainPanel must have run first, or mPanel is null.
     */
    public void showLoginControls() {
        // Now we can show the controls:
        mPanel.setVisible(true);
        layOutControls();
    }
    
    /**
     * Reads this controller's remember-me cookie and logs in with its value. Returns true only
     * when the login gives a level other than 0 and the OnLogin call does not throw. OnLogin is
     * called even for level 0, so the page also hears of a failed cookie login.
     */
    public boolean checkAutoLogin() {
        // Declaration
        // ------------------------
        boolean ok = true;
        int okLevel = 0;
        
        // Check for username in cookie:
        String strCookiePassword = EXOWebSys.getCookie(this, cookie_Password_FullName);
        
        // An empty cookie value means no stored password; false is returned and init moves on to
        // the next check.
        if (strCookiePassword.length() > 0) {
            // Login if not already done:
            okLevel = EXOWebSys.LogIn(mName, strCookiePassword);
            if (okLevel == 0) {
                
                // The stored password is not valid any more:
                
                ok = false;
                EXOWebSys.LogMessageDebug(mName, "Could not log in with cookie: " + cookie_Password_FullName);
            }
            
            try {
                // Publish the loggedIn-event on this applet;
                // Send an integer through the function!
                JSObject jso = JSObject.getWindow(this);
                if (jso != null) {
                    jso.call("OnLogin", new Integer[] {Integer.valueOf(okLevel) });
                    
                    // Document login-level:
                    EXOWebSys.LogMessageDebug(mName, "Logged in with cookie at level: " + okLevel);
                    
                }
            } catch (Exception ex) {
                EXOWebSys.LogMessage(mName, "Error calling OnLogin function! Error: " + ex.getMessage());
                ok = false;
            }
        } else {
            EXOWebSys.LogMessageDebug(mName, "Did not find cookie: " + cookie_Password_FullName);
            ok = false;
        }
        return ok;
    }
    
    /**
     * Same steps as checkAutoLogin, but the password comes from the time-limited cookie returned
     * by EXOWebSys.getTempPassCookie, which LogIn writes when remember-me is unticked.
     */
    public boolean checkTempPassLogin() {
        // Declaration
        // ------------------------
        boolean ok = true;
        int okLevel = 0;
        
        // Check for username in cookie:
        String strCookiePassword = EXOWebSys.getTempPassCookie();
        
        if (strCookiePassword.length() > 0) {
            // Login if not already done:
            okLevel = EXOWebSys.LogIn(mName, strCookiePassword);
            if (okLevel == 0) {
                
                // The stored password is not valid any more:
                ok = false;
            }
            
            try {
                // Publish the loggedIn-event on this applet;
                // Send an integer through the function!
                JSObject jso = JSObject.getWindow(this);
                if (jso != null) {
                    jso.call("OnLogin", new Integer[] {Integer.valueOf(okLevel) });
                    
                    // Document login-level:
                    EXOWebSys.LogMessageDebug(mName, "Logged in with temp-cookie at level: " + okLevel);
                    
                }
            } catch (Exception ex) {
                EXOWebSys.LogMessage(mName, "Error calling OnLogin function! Error: " + ex.getMessage());
                ok = false;
            }
        } else {
            EXOWebSys.LogMessageDebug(mName, "Did not find cookie: " + cookie_Password_FullName);
            ok = false;
        }
        return ok;
    }
    
    /**
     * Asks EXOWebSys whether a session is already logged in and, if so, reports its stored level
     * to OnLogin. When there is no window object ok stays true without notifying the page; only a
     * failing OnLogin call turns the result to false.
     */
    public boolean checkSessionLogin() {
        // Declaration
        // --------------------------
        boolean ok = false;
        int level = 0;
        
        ok = EXOWebSys.checkLoggedIn(mName);
        
        if (ok) {
            // Login at current information:
            level = EXOWebSys.getLoggedIn_Level();
            
            EXOWebSys.LogMessageDebug(mName, "Logged in with current session at level: " + level);
            
            JSObject jso = JSObject.getWindow(this);
            if (jso != null) {
                // Send an integer through the function!
                try {
                    jso.call("OnLogin", new Integer[] {Integer.valueOf(level) });
                } catch (Exception ex) {
                    EXOWebSys.LogMessage(mName, "Error calling OnLogin function! Error: " + ex.getMessage());
                    ok = false;
                }
            }
        }
        
        return ok;
    }
    
    /**
     * Kept as the name init uses; all the work is in getLogout.
     */
    public boolean checkLogOut() {
        return getLogout();
    }
    
    /**
     * Evaluates the page's getLogout() script function and treats a result of exactly 1 as a
     * logout request, logging out and deleting both password cookies before returning true. Any
     * other number, a non-numeric result or a script error returns false, with errors only logged.
     */
    public boolean getLogout() {
        // Check for the WebSystemLogout via the HTML-Page:
        // -----------------------------------------
        // Get Callback from the JavaScript object:
        boolean ok = false;
        
        JSObject jso = JSObject.getWindow(this);
        if (jso != null) {
            try {
                // String.valueOf turns a null script result into the text null, which then fails
                // parseInt and ends in the catch, giving false.
                String val = String.valueOf(jso.eval("getLogout();"));
                int intVal = Integer.parseInt(val);
                
                if (intVal == 1) {
                    // We got a "Logout" status from the page, call the logout method:
                    LogOut();
                    ok = true;
                }
            } catch (Exception ex) {
                EXOWebSys.LogMessage(mName, "Exception in getLogout1 function! Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return ok;
    }
    
    /**
     * Handles a manual login from the button or the Enter key. It reconnects first if the
     * connection was lost, then logs in with the entered password, shows an error box on failure,
     * stores the password in a cookie on success and reports the level to OnLogin.
     */
    public void LogIn() {
        // Declaration
        // -----------------------
        int okLevel = 0;
        
        // Reconnect if neccessary:
        if (!EXOWebSys.mEXOline.checkConnection()) {
            // Only the lost-connection code leads to a reconnect; any other failed check leaves
            // the connection as it is and goes on to the login.
            int errCode = EXOWebSys.mEXOline.getComAnsw(false)[0];
            if (errCode == EXOWebSys.err_ConnectionLost) {
                EXOWebSys.LogMessageDebug(mName, " - Connection timed-out, reconnect to: " + ControllerIP + " - ");
                // Reconnects with loggedOut true before the password is sent.
                ConnectToSysApplet(true);
            }
        }
        
        // Try to login with entered password:
        // ------------------------------
        String pass = String.valueOf(tbPass.getPassword());
        
        // Debug-Mode: For debugging, no need to have a password!
        if (this.debugMode && (pass.isEmpty() || pass.equalsIgnoreCase(""))) {
            // Debug mode with an empty password skips the login call and starts the test reads;
            // OnLogin is not called on this path.
            tryCommunication();
        } else {
            // Try log-in on normal mode
            okLevel = EXOWebSys.LogIn(mName, pass);
            
            String tempText = "";
            
            if (okLevel == 0) {
                // Log-In Error, print out a message.
                String msgTitle = btnLogIn.getText();
                String msg = "";
                // The extended answer of the failed login tells a wrong password apart from other
                // errors; only other errors are written to the log with their console text.
                int errCode = EXOWebSys.mEXOline.getExtendedComAnsw()[0];
                if (errCode == EXOWebSys.err_EXOreal_WrongPassword) {
                    // Password not correct:
                    msg = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles, String.valueOf(EXOWebSys.intMsgLoginErrorPassword));
                } else {
                    // Display generic error:
                    msg = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles, String.valueOf(EXOWebSys.intMsgLoginError));
                    String cErr = EXOWebSys.getConsoleErrorText(errCode);
                    EXOWebSys.LogMessage(mName, "Could not login, error: " + cErr);
                }
                
                EXOWebSys.ShowErrorMsgBox(msg, msgTitle, EXOWebSys.MsgBox_OK);
                // After a failed login the connection is opened again as logged out before the
                // user can retry.
                ConnectToSysApplet(true);
            } else {
                // Check for debug-mode first!
                if (!this.debugMode) {
                    // Delete old cookie password (if existent), login ok!
                    EXOWebSys.deleteCookie(this, cookie_Password_FullName);
                    // Both old cookies are removed before at most one new one is written, so after
                    // a successful login outside debug mode only the cookie matching the checkbox
                    // remains.
                    EXOWebSys.deleteCookie(this, cookie_TempPassword_FullName);
                    EXOWebSys.bTempPassUsed = false;
                    
                    // With remember-me ticked the password goes into the permanent cookie read by
                    // checkAutoLogin; otherwise it goes into the time-limited cookie read by
                    // checkTempPassLogin, and bTempPassUsed is set so a later init can try a
                    // reconnect.
                    if (cbAutoLogin.isSelected()) {
                        EXOWebSys.setCookie(this, cookie_Password_FullName, pass);
                        tempText = "Cookie: " + cookie_Password_FullName + " saved.";
                    } else {
                        EXOWebSys.bTempPassUsed = true;
                        // Keep the password only for a limited time:
                        EXOWebSys.setCookieWithTimeLimit(this, cookie_TempPassword_FullName, pass, 5);
                    }
                } else {
                    tryCommunication();
                }
            }
            
            // Outside debug mode OnLogin is called even after a failed login, with level 0; the
            // success line is logged only for a level above 0.
            if (!this.debugMode) {
                try {
                    // Publish the loggedIn-event on this applet;
                    // Send an integer through the function!
                    JSObject jso = JSObject.getWindow(this);
                    if (jso != null) {
                        jso.call("OnLogin", new Integer[] {Integer.valueOf(okLevel) });
                        
                        // Document login-level:
                        if (okLevel > 0) {
                            // Log message:
                            EXOWebSys.LogMessage(mName, "Logged in at level: " + okLevel + ". " + tempText);
                        }
                    }
                } catch (Exception ex) {
                    EXOWebSys.LogMessage(mName, "Error calling OnLogin function! Error: " + ex.getMessage());
                }
            }
        }
    }
    
    /**
     * Ends the login in EXOWebSys and deletes both password cookies that checkAutoLogin,
     * checkTempPassLogin and LogIn work with.
     */
    public void LogOut() {
        // Try to logout:
        EXOWebSys.LogOut(mName);
        
        // Delete cookie:
        EXOWebSys.deleteCookie(this, cookie_Password_FullName);
        EXOWebSys.deleteCookie(this, cookie_TempPassword_FullName);
    }
    
    /**
     * Debug test of controller communication: reads one variable directly, then reads seven
     * variables once through a one-shot collection, and finally registers the same seven for
     * advise and starts polling. The last two steps report through OnDataChange with key 2 for
     * one-shot and key 3 for advise.
     */
    public void tryCommunication() {
        // Test Directly
        Object val = EXOWebSys.mEXOline.RV("V,200,13,L");
        if (val != null) {
            EXOWebSys.LogMessage(mName, "Try encrypted communication, read: " + String.valueOf(val));
        }
        
        // OneShot
        Object mCollectionHandle = EXOWebSys.createOneShotCollection(this.hashCode());
        
        // + + + + + + + + + +
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 0, "V,200,13,L", mName); // Visible Var
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 1, "V,200,14,L", mName); // Visible Var
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 2, "V,200,15,L", mName); // Visible Var
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 3, "V,201,21,R", mName); // Visible Var
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 4, "V,201,18,R", mName); // Visible Var
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 5, "B,46,13,L", mName); // Visible Var
        EXOWebSys.addVariableOneShot(mCollectionHandle, this, 2, 0, 6, "T,52,$", mName); // Visible Var
        
        // The collection must be built before it is printed and read; it is deleted right after
        // the single read, while the advise entries below are added without a collection handle.
        EXOWebSys.buildOneShotCommands(mCollectionHandle);
        EXOWebSys.PrintVariableListsOneShot(mCollectionHandle);
        // A failed one-shot read is only logged; the advise registration below still runs.
        if (!EXOWebSys.fireReadOneShot(mCollectionHandle, true)) {
            EXOWebSys.LogMessageDebug(mName, "Can not read visible/system variables!");
        }
        //... End of initial read ...
        EXOWebSys.deleteOneShotCollection(mCollectionHandle);
        
        // ADVISE
        // + + + + + + + + + +
        EXOWebSys.addVariableAdvise(this, 3, 0, 0, "V,200,13,L", mName); // Visible Var
        EXOWebSys.addVariableAdvise(this, 3, 0, 1, "V,200,14,L", mName); // Visible Var
        EXOWebSys.addVariableAdvise(this, 3, 0, 2, "V,200,15,L", mName); // Visible Var
        EXOWebSys.addVariableAdvise(this, 3, 0, 3, "V,201,21,R", mName); // Visible Var
        EXOWebSys.addVariableAdvise(this, 3, 0, 4, "V,201,18,R", mName); // Visible Var
        EXOWebSys.addVariableAdvise(this, 3, 0, 5, "B,46,13,L", mName); // Visible Var
        EXOWebSys.addVariableAdvise(this, 3, 0, 6, "T,52,$", mName); // Visible Var
        // Advise commands are built from all entries added above before the poll thread starts
        // delivering changes with key 3.
        EXOWebSys.buildAdviseCommands();
        EXOWebSys.startPollThread();
    }
    
    /**
     * Arranges the panel with GroupLayout: the heading spans the top, the password label and icon
     * form a left column, and the password field, checkbox and button form a right column whose
     * width follows intButtonWidthToUse. It then adds the panel to the content pane and is called
     * from showLoginControls.
     */
    public void layOutControls() {
        // Containers:
        Container contentPane = getContentPane();
        
        // Main-Panel-Layout:
        GroupLayout mPanelLayout = new GroupLayout(mPanel);
        mPanel.setLayout(mPanelLayout);
        
        // Add horizontal groups
        mPanelLayout.setHorizontalGroup(mPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblTop, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                .addGroup(mPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblPass)
                .addComponent(lblIcon, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(btnLogIn, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, intButtonWidthToUse, Short.MAX_VALUE)
                .addComponent(tbPass, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, intButtonWidthToUse, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.LEADING, mPanelLayout.createSequentialGroup()
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbAutoLogin)))
                .addGap(83, 83, 83))
                );
        
        // Add vertical groups
        mPanelLayout.setVerticalGroup(mPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mPanelLayout.createSequentialGroup()
                .addComponent(lblTop, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addGap(25, 25, 25)
                .addGroup(mPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblPass)
                .addComponent(tbPass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mPanelLayout.createSequentialGroup()
                .addComponent(cbAutoLogin)
                .addGap(9, 9, 9)
                .addComponent(btnLogIn))
                .addComponent(lblIcon, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                .addGap(287, 287, 287))
                );
        
        // Add panels to applet:
        mPanel.setBackground(Color.white);
        // The white background set just above replaces the one createMainPanel gave mPanel, so
        // both the panel and the applet area end up white.
        contentPane.add(mPanel);
        contentPane.setBackground(Color.white);
        
    }
    
    /**
     * Creates the panel and all controls, hidden and not yet laid out, with texts from the system
     * text files. Each looked-up text longer than 16 characters switches to the long width; for
     * example a 17-character button text gives a width of 158 instead of 128.
     */
    public void createMainPanel() {
        // Declaration
        // -------------------------
        Border myBorder = BorderFactory.createLineBorder(Common.ColorReginLineOuter);
        Font f = new Font("Verdana", Font.PLAIN, 11);
        
        // Main-Panel-Layout:
        mPanel = new JPanel();
        mPanel.setBackground(Common.ColorReginBG_UnusedSpace);
        mPanel.setBorder(myBorder);
        mPanel.setFont(f);
        
        // Top Label:
        lblTop = new JLabel();
        // The heading shows the login button text with a leading space, and that space counts
        // toward the 16-character check.
        String text = " " + EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles, String.valueOf(intTitleBtnLogin));
        if (text.length() > 16) {
            intButtonWidthToUse = intButtonWidthLong;
        }
        lblTop.setText(text);
        lblTop.setBackground(Common.ColorReginBG_Headings);
        lblTop.setOpaque(true);
        lblTop.setFont(f);
        myBorder = BorderFactory.createEmptyBorder(-1, -1, 1, -1);
        lblTop.setBorder(myBorder);
        
        // Border for the pass-field and button:
        Border out = BorderFactory.createLineBorder(Common.ColorReginLine_ButtonOuter);
        Border in = BorderFactory.createLineBorder(Common.ColorReginLine_White);
        // The button border is built from the outside in: a dark line, a white line, then padding
        // of 5 on top, left and bottom and none on the right.
        Border bOut = BorderFactory.createCompoundBorder(out, in);
        Border bIn = BorderFactory.createEmptyBorder(5, 5, 5, 0);
        // Enabled border used for real login button:
        Border btnEnabledBorder = BorderFactory.createCompoundBorder(bOut, bIn);
        
        // Password-field:
        tbPass = new JPasswordField(8);
        tbPass.setFont(f);
        tbPass.setBorder(BorderFactory.createLineBorder(Common.ColorReginLine_ButtonOuter));
        // Pressing Enter in the field fires actionPerformed, which logs in just like the button.
        tbPass.addActionListener(this);
        
        // Password label:
        lblPass = new JLabel();
        text = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles, String.valueOf(intTitleLblLogin));
        if (text.length() > 16) {
            intButtonWidthToUse = intButtonWidthLong;
        }
        lblPass.setText(text);
        lblPass.setLabelFor(tbPass);
        lblPass.setFont(f);
        
        // Icon:
        URL iconLoginURL = getClass().getResource(iconLoginPath);
        // getResource returns null when the image is not found next to this class.
        iconLogin = new ImageIcon(iconLoginURL);
        lblIcon = new JLabel(iconLogin);
        
        // Log In Button:
        text = EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles, String.valueOf(intTitleBtnLogin));
        if (text.length() > 16) {
            intButtonWidthToUse = intButtonWidthLong;
        }
        btnLogIn = new JButton(text);
        btnLogIn.setBackground(Common.ColorReginBG_Headings);
        btnLogIn.setCursor(Common.Cursor_Hand);
        btnLogIn.addActionListener(this);
        
        btnLogIn.setBorder(btnEnabledBorder);
        btnLogIn.setFont(f);
        
        // Saved password automatically:
        cbAutoLogin = new JCheckBox();
        cbAutoLogin.setMargin(new Insets(-1, -1, 0, 0));
        cbAutoLogin.setText(EXOWebSys.getLanguageMsg(EXOWebSys.conf_SysTextFiles, String.valueOf(intTitleCbRememberMe)));
        cbAutoLogin.setBackground(Common.ColorReginBG_UnusedSpace);
        // Starts unticked on every load, so the password goes into the time-limited cookie unless
        // the user ticks it.
        cbAutoLogin.setSelected(false);
        cbAutoLogin.setCursor(Common.Cursor_Hand);
        cbAutoLogin.setFont(f);
        // This listener is registered, but actionPerformed acts only on the button and the
        // password field, so ticking the box takes effect only at the next login.
        cbAutoLogin.addActionListener(this);
        
        // Hide the Login-Controls until the automatic logins have been checked:
        mPanel.setVisible(false);
        
    }
    
    /**
     * Both sources lead to the same LogIn call; events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        // Buttons
        // --------------------------------
        if (e.getSource() == btnLogIn) {
            // Log in with the entered password:
            LogIn();
        }
        // PasswordField
        // -----------------------------------
        else if (e.getSource() == tbPass) {
            LogIn();
        }
        
    }
    // ======================================================================================
    
    public synchronized void ConnectToSysApplet(boolean loggedOut) {
        
        // Declaration
        // -----------------
        String LangExtension = getLocale().getLanguage();
        boolean EXOWebSysRunning = false;
        int i = 0;
        
        // Connects EXOWebSys to the controller in startup mode using the browser locale's language
        // code, applies the debug EXOline address if both parts were given, then waits for
        // EXOWebSys to report that startup is done.
        try {
            // Connect in "startup" mode:
            EXOWebSys.ConnectToController(this, ControllerIP, LangExtension, loggedOut, true);
            
            // Debug-Mode: use the EXOline-address given by parameters
            // --------------------------------------------------------------
            if (!this.inpara_DebugPLA.isEmpty() && !this.inpara_DebugELA.isEmpty()) {
                
                // A non-numeric value throws here and ends the method in the catch, which also
                // skips the wait below.
                int pla = Integer.parseInt(this.inpara_DebugPLA);
                int ela = Integer.parseInt(this.inpara_DebugELA);
                // Set the EXOline-address to use.
                EXOWebSys.mEXOline.setEXOlineAddress(pla, ela);
            
            }
            
            // Wait until the startup is done:
            do {
                // Checks every 10 ms; after 2001 rounds, a little over 20 seconds, it logs a
                // time-out and returns normally without throwing.
                EXOWebSysRunning = EXOWebSys.getStartupDone();
                Thread.sleep(10);
                
                i++;
                
                if (i > 2000) {
                    EXOWebSys.LogMessage(mName, "ERROR connecting to controller! Time-out fired!");
                    break;
                }
            } while (!EXOWebSysRunning);
        } catch (Exception e) {
            EXOWebSys.LogMessage(mName, e.getMessage());
        }
        
    }
    
    /**
     * Picks the controller host: the page URL's host if it has one, otherwise the local machine's
     * address, with the DebugIP parameter overriding both. It then builds the two cookie names
     * from the result, so it must run before any cookie is read, written or deleted.
     */
    public synchronized void getControllerIP() {
        URL url = getDocumentBase();
        
        // The query string is only logged, not used.
        String mQuery = url.getQuery();
        if (mQuery != null) {
            EXOWebSys.LogMessageDebug(mName, "getIP() Query-Param in URL: " + mQuery);
        }
        
        // Get Maschine-Name from URL:
        String hostURL = url.getHost();
        EXOWebSys.LogMessageDebug(mName, "getIP() Host in URL: " + hostURL);
        
        // Get IP of local machine:
        String inetHostName;
        String inetHostAddr = "";
        
        try {
            // The local lookup runs even when the URL has a host; if it fails, inetHostAddr stays
            // empty.
            InetAddress localHost = InetAddress.getLocalHost();
            
            // Get IP and attached name:
            inetHostName = localHost.getHostName();
            EXOWebSys.LogMessageDebug(mName, "getIP() localHostName in InetAddr: " + inetHostName);
            
            inetHostAddr = localHost.getHostAddress();
            EXOWebSys.LogMessageDebug(mName, "getIP() localHostAddress: " + inetHostAddr);
        }
        
        catch (UnknownHostException e) {
            e.printStackTrace();
            EXOWebSys.LogMessage(mName, "Error getting ControllerIP, error: " + e.getMessage());
        }
        
        // Return the host (URL) if given:
        if (hostURL != null && !hostURL.isEmpty()) {
            // A page opened from a file has an empty host, so the local address is used instead.
            ControllerIP = hostURL;
        } else {
            ControllerIP = inetHostAddr;
        }
        
        // Overwrite the IP by possible "debug" parameter:
        if (!this.inpara_DebugIP.isEmpty()) {
            ControllerIP = this.inpara_DebugIP;
        }
        
        EXOWebSys.LogMessageDebug(mName, "getControllerIP() returns: " + ControllerIP);
        
        cookie_Password_FullName = ControllerIP + EXOWebSys.cookiePara_Password;
        cookie_TempPassword_FullName = ControllerIP + EXOWebSys.cookiePara_TempPassword;
        
    }
    
    // Callback from the EXO system (OneShot/Advise)
    // ==============================================================
    public synchronized void OnDataChange(int callbackKEY, Object obj) {
        // Declaration
        // -------------
        String text = "";
        
        // Retrieving VariableAdviser, catching null occurrences!
        // ----------------
        EXOVariableAdviser eva = (EXOVariableAdviser)obj;
        
        // Does Data-Set Exist?
        // -------------------
        if (eva != null) {
            // Callback for the reads started in tryCommunication, with key 2 for one-shot and 3
            // for advise; a null obj is ignored. A non-zero intError on the owner marks a failed
            // read, which is logged only for key 2.
            if (eva.getOwner().intError != 0) {
                // Logg Error:
                if (callbackKEY == 2) {
                    text = "Can not read the system-variable '" + eva.getOwner().getVariableID() + "'. " + EXOWebSys.getConsoleErrorText(eva.getOwner().intError) + ".";
                    EXOWebSys.LogMessage(mName, text);
                }
                
            } else {
                // Build List-Items
                // ------------------
                Object newVal = eva.getOwner().getValue();
                
                // Build Log-String
                // -----------------
                if (newVal != null) {
                    // A null value is logged for neither key, and keys other than 2 and 3 log
                    // nothing.
                    if (callbackKEY == 2) {
                        // Logg data we just read.
                        EXOWebSys.LogMessage(mName, "Try encrypted OneShot communication, '" + eva.getOwner().getVariableID() + "' read: " + String.valueOf(newVal));
                    }
                    if (callbackKEY == 3) {
                        // Logg data we just read
                        EXOWebSys.LogMessage(mName, "Try encrypted Advise communication, '" + eva.getOwner().getVariableID() + "' read: " + String.valueOf(newVal));
                    }
                }
            }
        }
    }
}
