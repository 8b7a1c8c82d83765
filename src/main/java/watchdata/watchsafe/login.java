/*
 * Shows a PIN dialog that logs a user or a security officer in to a PKCS#11 token and then reports
 * how the attempt ended. A caller builds the dialog and calls Login with the token and the login
 * type. Login sets the title and loads the length limits from ResourceManager, then shows the
 * dialog. The OK button or Enter runs OnOK, which checks the length, calls P11Session.login and
 * turns the returned code into a message and a pair of flags. Key listeners on the field and on
 * both buttons filter typed characters, clear input that grows too long and close the dialog on
 * Escape. After the dialog closes, the caller reads IsLogined, GetSession, GetSO and IsPresented,
 * and updateResource relabels the dialog when the language changes.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;

/**
 * The class is its own KeyListener, so the same three handlers serve the password field and both
 * buttons. m_userType chooses between the user prompt and limits and the SO ones, and the SO ones
 * come from the puk resource keys.
 */
public class login extends JDialog implements LanguageChangeListener, KeyListener {
    P11Token m_p11token = null;             // token to log in to
    /**
     * Set by the constructor and again by Login. jbInit reads the constructor's value to pick the
     * field width and the length label, and Login later changes the title, the prompt and the
     * limits.
     */
    boolean m_userType = false;             // true: user login, false: SO login
    private ResourceManager rm = ResourceManager.getInstance();
    /**
     * Both limits start as the user PIN values parsed at construction, and Login replaces them
     * with the puk limits for an SO login. keyReleased and OnOK compare the field length against
     * whichever pair is current. Field initializers run before the constructor's try block, so a
     * non-numeric resource value throws out of the constructor.
     */
    private long m_lMaxLen = Integer.valueOf(rm.getString("pin.maxlen")).intValue();//for PIN length range
    private long m_lMinLen = Integer.valueOf(rm.getString("pin.minlen")).intValue();//for PIN length range
    private char[] savechar = new char[100];
    private char lastchar = 0;
    private int m_counterchar = 0;
    /**
     * Stays true unless OnOK reaches the must-change branch or the rv 48 branch, which set it
     * false together with m_bIsLogined.
     */
    private boolean m_bIsPresented = true;
    /**
     * Set true only on a successful login in OnOK. keyTyped checks it so that Enter cannot start a
     * second login.
     */
    private boolean m_bIsLogined = false;
    /**
     * Holds the SO PIN as a String after a successful SO login. It stays null for user logins and
     * for failures, and GetSO returns it.
     */
    private String m_strpwd = null;

    public boolean IsPresented() {
        return m_bIsPresented;
    }

    public String GetSO() {
        return m_strpwd;
    }

    public boolean IsLogined() {
        return m_bIsLogined;
    }

    /**
     * The session on which login succeeded. It stays null until then, and GetSession returns it.
     */
    private P11Session m_sessionlogined;

    public P11Session GetSession() {
        return m_sessionlogined;
    }


    /**
     * Enter closes the dialog when Cancel has focus; otherwise it runs OnOK, unless a login
     * already succeeded. Escape closes the dialog, and any other character goes through the filter
     * below before the field inserts it.
     */
    public void keyTyped(KeyEvent arg0) {
        char ch = arg0.getKeyChar();

        if (ch == KeyEvent.VK_ENTER) {
            if (CancelButton.isFocusOwner()) {
                this.dispose();
            } else {
                if (!m_bIsLogined) {
                    OnOK();
                }
            }
            return;
        }
        if (ch == KeyEvent.VK_ESCAPE) {
            this.dispose();
            return;
        }
        // Only printable ASCII may be typed; anything else is dropped before the field inserts it.
        if ((ch != KeyEvent.VK_BACK_SPACE) && ((ch < 0x20) || (ch > 0x7E))) {
            // Backspace is exempt from the check above so that deleting still works. 0x0C is the
            // same replacement character that keyReleased writes.
            arg0.setKeyChar((char) 0xc);
        }
    }

    public void keyPressed(KeyEvent arg0) {
    }

    /**
     * Runs after every key released in the field or on either button. It rebuilds the localized
     * length message for the current login type and reports a key char of 0. When the focused
     * field holds more than m_lMaxLen characters, it empties the field. Example with pin.maxlen
     * 16: releasing the 17th character leaves 17 characters, so the field is emptied, refocused
     * and the range error is shown.
     */
    public void keyReleased(KeyEvent arg0) {
        boolean bHasDigit = false;
        boolean bHasLetter = false;
        boolean bHasSpecial = false;

        char ch = arg0.getKeyChar();


        String strCode = null;
        String strTitle = null;
        String strErrorMsg = null;


        // SO logins use the puk.* limits and labels, and user logins use the pin.* ones. When min
        // and max are equal a single number is shown; otherwise a range is shown, so min 6 and max
        // 16 put 6-16 between the range label and the tip.
        if (!m_userType) {
            strCode = rm.getString("err.pukcode");
            strErrorMsg = rm.getString("label.puklength");
            strErrorMsg += " ";
            if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
                strErrorMsg += rm.getString("label.pinrangeso");
                strErrorMsg += rm.getString("puk.minlen");
                strErrorMsg += rm.getString("label.labelrangetip");
            } else {
                strErrorMsg += rm.getString("label.pinrangeso");
                strErrorMsg += rm.getString("puk.minlen");
                strErrorMsg += "-";
                strErrorMsg += rm.getString("puk.maxlen");
                strErrorMsg += rm.getString("label.labelrangetip");
            }
            strTitle = rm.getString("label.puklength");
        } else {
            strErrorMsg = rm.getString("label.pinlength");
            strErrorMsg += " ";
            if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
                strErrorMsg += rm.getString("label.pinrange");
                strErrorMsg += rm.getString("pin.minlen");
                strErrorMsg += rm.getString("label.labelrangetip");
            } else {
                strErrorMsg += rm.getString("label.pinrange");
                strErrorMsg += rm.getString("pin.minlen");
                strErrorMsg += "-";
                strErrorMsg += rm.getString("pin.maxlen");
                strErrorMsg += rm.getString("label.labelrangetip");
            }
            strTitle = rm.getString("label.pinlength");
            strCode = rm.getString("err.pincode");
        }


        // A key char of exactly 0 shows the strCode error chosen above for the current login type.
        if (ch == 0) {
            JOptionPane.showMessageDialog(this, strCode,
                    rm.getString("title.errmsg"), JOptionPane.ERROR_MESSAGE);
        }

        String strpwd = String.valueOf(PasswordField.getPassword());
        // Backspace, printable ASCII and an over-long field fall through to the checks below. Any
        // other key released in the focused field is blanked, and focus goes back to the field
        // before the handler returns early.
        if ((ch == KeyEvent.VK_BACK_SPACE) || ((ch >= 0x20) && (ch <= 0x7E))
                || (strpwd.length() > m_lMaxLen)) {
        } else if (PasswordField.isFocusOwner()) {
            arg0.setKeyChar((char) 0xc);
            PasswordField.setFocusable(true);
            PasswordField.requestFocus();
            return;
        }

        char[] cstrpwd = strpwd.toCharArray();
        for (int i = 0; i < strpwd.length(); i++) {
            if ((cstrpwd[i] >= 0x30) && (cstrpwd[i] <= 0x39)) {
                bHasDigit = true;
            }
            if (((cstrpwd[i] >= 0x41) && (cstrpwd[i] <= 0x5a))
                    || ((cstrpwd[i] >= 0x61) && (cstrpwd[i] <= 0x7a))) {
                bHasLetter = true;
            }
            if (((cstrpwd[i] >= 0x20) && (cstrpwd[i] <= 0x2f))
                    || ((cstrpwd[i] >= 0x3A) && (cstrpwd[i] <= 0x40))
                    || ((cstrpwd[i] >= 0x5B) && (cstrpwd[i] <= 0x60))
                    || ((cstrpwd[i] >= 0x7B) && (cstrpwd[i] <= 0x7E))) {
                bHasSpecial = true;
            }
        }

        // Over-long input is discarded whole, and the message repeats the allowed range for the
        // current login type. Nothing happens if another component has focus.
        if ((strpwd.length() > m_lMaxLen)) {
            if (PasswordField.isFocusOwner()) {
                arg0.setKeyChar((char) 0x000C);
                PasswordField.setText(null);
                PasswordField.requestFocus();
                if (!m_userType) {
                    if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
                        JOptionPane.showMessageDialog(this, rm.getString("label.puklength")
                                + " "
                                + rm.getString("label.pinrangeso")
                                + rm.getString("puk.minlen")
                                + rm.getString("label.labelrangetip"), rm.getString("label.puklength"),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(this, rm.getString("label.puklength")
                                + " "
                                + rm.getString("label.pinrangeso")
                                + rm.getString("puk.minlen")
                                + "-"
                                + rm.getString("puk.maxlen")
                                + rm.getString("label.labelrangetip"), rm.getString("label.puklength"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
                        JOptionPane.showMessageDialog(this,
                                rm.getString("label.pinlength")
                                        + " "
                                        + rm.getString("label.pinrange")
                                        + rm.getString("pin.minlen")
                                        + rm.getString("label.labelrangetip"), rm.getString("label.pinlength"),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(this,
                                rm.getString("label.pinlength")
                                        + " "
                                        + rm.getString("label.pinrange")
                                        + rm.getString("pin.minlen")
                                        + "-"
                                        + rm.getString("pin.maxlen")
                                        + rm.getString("label.labelrangetip"), rm.getString("label.pinlength"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            return;
        }
    }

    /**
     * Called by ResourceManager after a language change, because the constructor registers this
     * dialog with addListener. It rebuilds every visible text the same way jbInit does, with the
     * PIN prompt that Login chose.
     */
    public void updateResource() {
        jLabelInputPin.setText(rm.getString(m_userType ? "label.inputpin" : "label.inputsopin"));
        // m_userType here is the value last set by Login or the constructor, so the length text
        // matches the type the dialog was last prepared for.
        if (!m_userType) {
            if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
                jLabelPinLength.setText("<html>" + rm.getString("label.puklength") +
                        " " + rm.getString("label.pinrangeso") +
                        rm.getString("puk.minlen") + rm.getString("label.labelrangetip") + "</html>");

            } else {
                jLabelPinLength.setText("<html>" + rm.getString("label.puklength") +
                        " " + rm.getString("label.pinrangeso") +
                        rm.getString("puk.minlen") + "-"
                        + rm.getString("puk.maxlen") + rm.getString("label.labelrangetip") + "</html>");
            }

        } else {
            if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
                jLabelPinLength.setText("<html>" + rm.getString("label.pinlength") +
                        " " + rm.getString("label.pinrange") +
                        rm.getString("pin.minlen") + rm.getString("label.labelrangetip") + "</html>");
            } else {
                jLabelPinLength.setText("<html>" + rm.getString("label.pinlength") +
                        " " + rm.getString("label.pinrange") +
                        rm.getString("pin.minlen") + "-"
                        + rm.getString("pin.maxlen") + rm.getString("label.labelrangetip") + "</html>");
            }
        }
        OKButton.setText(rm.getString("btn.ok"));
        CancelButton.setText(rm.getString("btn.cancel"));
    }

    ;

    /**
     * Interface fields are implicitly static and final. SO and User are therefore read from
     * SystemLocale once, when the interface is first initialized, and do not follow later language
     * changes.
     */
    public interface TITLE {
        String SO = SystemLocale.getMenuSOLogin();
        String User = SystemLocale.getMenuUserLogin();
        String UNKNOW = "Login";
    }

    ;

    JPanel panel1 = new JPanel();
    GridLayout gridlayout = new GridLayout(3, 2, 30, 20);
    JPanel jPanel1 = new JPanel();
    JLabel jLabelInputPin = new JLabel(SystemLocale.getDlgInputPin(), JLabel.LEFT);
    /**
     * Created in jbInit with a column count that depends on the login type, so it is null until
     * jbInit runs.
     */
    JPasswordField PasswordField = null;
    JButton OKButton = new JButton();
    JButton CancelButton = new JButton();

    JLabel jLabelPinLength = new JLabel(SystemLocale.getDlgPinLength(), JLabel.LEFT);
    JLabel jLabelPinRange = new JLabel(SystemLocale.getDlgPinRange(), JLabel.LEFT);
    JLabel jLabeltab = new JLabel(" ", JLabel.LEFT);
    /**
     * OnOK clears it at the start of each attempt. Its bounds overlap the lower part of
     * jLabelPinLength.
     */
    JLabel jLabelPinTip = new JLabel(" ", JLabel.LEFT);

    /**
     * Builds a modal dialog with no owner frame.
     */
    public login(String title, boolean who) {
        this(null, title, true, who);
    }

    ;

    /**
     * Registers with ResourceManager first. It then stores the login type before jbInit, because
     * jbInit reads m_userType to choose the field width and the labels. An exception from jbInit
     * is only printed, which leaves a partly built dialog.
     */
    public login(JFrame frame, String title, boolean modal, boolean who) {
        super(frame, title, modal);
        rm.addListener(this);
        try {
            m_userType = who;  // Set starting option
            setSize(440, 160);

            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    ;

    /**
     * Component initialization.
     */
    private void jbInit() throws Exception {
        setResizable(false);

        Image img = new ImageIcon(login.class.getResource("/res/logo.jpg"))
                .getImage();
        setIconImage(img);

        // Always starts with the user prompt; Login switches it to the SO prompt for an SO login.
        jLabelInputPin.setText(rm.getString("label.inputpin"));
        if (!m_userType) {
            if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
                jLabelPinLength.setText("<html>" + rm.getString("label.puklength") +
                        " " + rm.getString("label.pinrangeso") +
                        rm.getString("puk.minlen") + rm.getString("label.labelrangetip") + "</html>");
            } else {
                jLabelPinLength.setText("<html>" + rm.getString("label.puklength") +
                        " " + rm.getString("label.pinrangeso") +
                        rm.getString("puk.minlen") + "-"
                        + rm.getString("puk.maxlen") + rm.getString("label.labelrangetip") + "</html>");
            }

            // The SO field gets 8 columns and the user field 13, but the null layout below sizes
            // both through setBounds.
            PasswordField = new JPasswordField(8);
        } else {
            PasswordField = new JPasswordField(13);

            if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
                jLabelPinLength.setText("<html>" + rm.getString("label.pinlength") +
                        " " + rm.getString("label.pinrange") +
                        rm.getString("pin.minlen") + rm.getString("label.labelrangetip") + "</html>");
            } else {
                jLabelPinLength.setText("<html>" + rm.getString("label.pinlength") +
                        " " + rm.getString("label.pinrange") +
                        rm.getString("pin.minlen") + "-"
                        + rm.getString("pin.maxlen") + rm.getString("label.labelrangetip") + "</html>");
            }
        }
        PasswordField.enableInputMethods(true);
        PasswordField.setMinimumSize(new Dimension(100, 22));
        PasswordField.setPreferredSize(new Dimension(100, 22));
        // The same listener goes on the field and on both buttons, so Enter and Escape work
        // whichever of them has focus.
        PasswordField.addKeyListener(this);
        OKButton.setText(rm.getString("btn.ok"));
        OKButton.addActionListener(new login_OKButton_actionAdapter(this));
        OKButton.addKeyListener(this);
        CancelButton.addKeyListener(this);
        CancelButton.setText(rm.getString("btn.cancel"));
        CancelButton.addActionListener(new login_CancelButton_actionAdapter(this));

        JPanel panelLayout = new JPanel();
        panelLayout.setLayout(null);

        int labelX = 20;

        jLabelInputPin.setBounds(labelX, 25, 180, 20);
        panelLayout.add(jLabelInputPin);

        int fieldX = 200;
        // The width is fieldX + 10, which is 210, so the field spans x 200 to 410 of the 440-wide
        // dialog.
        PasswordField.setBounds(fieldX, 25, fieldX + 10, 20);
        panelLayout.add(PasswordField);

        int labelLength = 450;
        jLabelPinLength.setBounds(labelX, 55, labelLength, 40);
        jLabelPinLength.setVerticalAlignment(JLabel.TOP);
        panelLayout.add(jLabelPinLength);

        jLabelPinTip.setBounds(labelX, 65, labelLength, 40);
        jLabelPinTip.setVerticalAlignment(JLabel.TOP);
        panelLayout.add(jLabelPinTip);

        OKButton.setBounds(labelX, 95, 100, 25);
        panelLayout.add(OKButton);

        // Cancel starts at x 310, below the right part of the field; OK sits at x 20 on the same
        // row.
        int buttonX = fieldX + 110;
        CancelButton.setBounds(buttonX, 95, 100, 25);
        panelLayout.add(CancelButton);

        this.getContentPane().add(panelLayout);

    }

    private void clean() {
        PasswordField.setText(null);
    }

    /**
     * Centers the dialog and stores the token and the type. It sets the title, and the prompt for
     * an SO login, and loads the matching length limits before calling show(). It always returns
     * true, so the caller learns the result from IsLogined, GetSession and GetSO. When the dialog
     * is modal, show() blocks until something disposes it.
     */
    public boolean Login(P11Token p11token, boolean userType) {
        // Get screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Get frame size
        Dimension frameSize = this.getSize();

        // Clamping keeps the centering offsets from going negative when the dialog is larger than
        // the screen.
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }

        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }

        // Set location
        this.setLocation(((screenSize.width - frameSize.width) / 2),
                ((screenSize.height - frameSize.height) / 2));

        m_p11token = p11token;
        m_userType = userType;
        long lMaxLen = 0;
        long lMinLen = 0;
        if (m_userType) {
            this.setTitle(rm.getString("title.loginusr"));
            // The limits are parsed again because this type may differ from the one given to the
            // constructor. A non-numeric value throws NumberFormatException.
            lMaxLen = Integer.valueOf(rm.getString("pin.maxlen")).intValue();
            lMinLen = Integer.valueOf(rm.getString("pin.minlen")).intValue();
            m_lMaxLen = lMaxLen;
            m_lMinLen = lMinLen;


        } else if (!m_userType) {
            this.jLabelInputPin.setText(rm.getString("label.inputsopin"));
            this.setTitle(rm.getString("title.loginso"));
            lMaxLen = Integer.valueOf(rm.getString("puk.maxlen")).intValue();
            lMinLen = Integer.valueOf(rm.getString("puk.minlen")).intValue();
            m_lMaxLen = lMaxLen;
            m_lMinLen = lMinLen;

        }

        this.show();

        return true;
    }

    /* (non-Javadoc)
     * @see java.awt.Window#show()
     */
    public void show() {
        // Get screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Get frame size
        Dimension frameSize = this.getSize();
        // Centering again on every show keeps a reshown dialog centered. A 440x160 dialog on a
        // 1920x1080 screen lands at (740, 460).
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        // Set location
        this.setLocation(((screenSize.width - frameSize.width) / 2),
                ((screenSize.height - frameSize.height) / 2));
        // For a modal dialog this call returns only after dispose, which is how Login waits for
        // the outcome.
        super.show();
    }

    /**
     * Closes the dialog without a login attempt, leaving m_bIsLogined false and m_bIsPresented
     * true.
     */
    void CancelButton_actionPerformed(ActionEvent e) {
        this.dispose();
    }

    /**
     * Checks the PIN length, logs in on the token's session and maps the return code rv to one of
     * five outcomes. A failed length check and the retry-count outcome keep the dialog open; the
     * other outcomes dispose it.
     */
    private void OnOK() {
        char[] passw = null;
        StringBuffer msg = new StringBuffer();
        String strTitle = null;
        long rv = 7L;

        passw = PasswordField.getPassword();
        // Clears the tip left by any earlier attempt.
        jLabelPinTip.setText("");

        //check SO PIN length 
        if (! m_userType) {
            // Example with puk.minlen and puk.maxlen both 8: a 6-character entry fails and the
            // message shows the single number 8. The field is then cleared and refocused so the
            // user can try again in the same dialog.
            if ((passw.length < m_lMinLen) || (passw.length > m_lMaxLen)) {
                msg.append(rm.getString("label.puklength"));
                msg.append(" ");
                msg.append(rm.getString("label.pinrangeso"));

                if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
                    msg.append(rm.getString("puk.minlen"));
                } else {
                    msg.append(rm.getString("puk.minlen") + "-" + rm.getString("puk.maxlen"));
                }
                msg.append(rm.getString("label.labelrangetip"));
                strTitle = rm.getString("label.puklength");
                PasswordField.setText(null);
                PasswordField.setFocusable(true);
                PasswordField.requestFocus();
                JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            //check user PIN length
        } else if (((passw.length < m_lMinLen) || (passw.length > m_lMaxLen))) {
            // The user check mirrors the SO one but uses the pin.* limits and labels.
            msg.append(rm.getString("label.pinlength"));
            msg.append(" ");
            msg.append(rm.getString("label.pinrange"));

            if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
                msg.append(rm.getString("pin.minlen"));
            } else {
                msg.append(rm.getString("pin.minlen") + "-" + rm.getString("pin.maxlen"));
            }
            msg.append(rm.getString("label.labelrangetip"));
            strTitle = rm.getString("label.pinlength");

            PasswordField.setText(null);
            PasswordField.setFocusable(true);
            PasswordField.requestFocus();
            JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String strError = null;
        String strOK = null;
        if (m_userType) {
            strTitle = rm.getString("title.loginusr");
            strOK = rm.getString("msg.usrlogin.ok");
            strError = rm.getString("err.loginusr");
        } else if (!m_userType) {
            strOK = rm.getString("msg.sologin.ok");
            strError = rm.getString("err.loginso");
            strTitle = rm.getString("title.loginso");
        } else {
            strError = rm.getString("err.login");
            strOK = rm.getString("msg.login.ok");
            strTitle = rm.getString("title.login");
        }

        // If an SO login is already active on the token, it is logged out first through the
        // token's session. Login is then called on the session the token returns.
        if (m_p11token.isSoLogin()) {
            m_p11token.getP11Session().logout();
        }
        P11Session session = m_p11token.getP11Session();
        // The branches below test rv in order. The order matters because the exact value
        // 0x60000000 would also pass the masked retry test.
        rv = session.login(m_userType, passw);

        Long highBitsMask = new Long(0xFFFFFFF0L);
        Long pinTriesCode = new Long(0x60000000L);
        Long maskedRv = new Long(0);
        Long mustChangeCode = new Long(0x80000009L);

        // Keeps everything but the low four bits. For example, rv 0x60000003 gives 0x60000000,
        // which takes the retry branch with 3 tries left.
        maskedRv = highBitsMask & rv;


        // rv equal to 0x60000000, with a zero low nibble, or equal to 164 is reported as locked
        // and closes the dialog. compareTo boxes rv into a Long for the comparison.
        if (pinTriesCode.compareTo(rv) == 0 || (rv == 164L)) {

            if (m_userType) {
                msg.append(rm.getString("err.pinlocked"));
            } else {
                msg.append(rm.getString("err.puklocked"));
            }


            JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
                    JOptionPane.ERROR_MESSAGE);
            this.dispose();

        } else if (pinTriesCode.compareTo(maskedRv) == 0) {
            // The message is the login error followed by the count, placed between err.retrytimes1
            // and err.retrytimes2. The dialog stays open for another try.
            msg.append(strError);
            // low nibble holds the remaining retry count
            long tryTimes = (rv & 0x0000000f);
            msg.append(rm.getString("err.retrytimes1"));
            msg.append(tryTimes);

            msg.append(rm.getString("err.retrytimes2"));


            JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
                    JOptionPane.ERROR_MESSAGE);

            // Prepare for reprompt
            PasswordField.setText(null);
            PasswordField.setFocusable(true);
            PasswordField.requestFocus();

        } else if (mustChangeCode.compareTo(rv) == 0 || (rv == 163L)) {
            //prompt user that PIN must be changed firstly to log in 
            if (m_userType) {
                msg.append(rm.getString("warning.userpintobechanged"));
            } else {
                msg.append(rm.getString("warning.sopintobechanged"));
            }
            JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
                    JOptionPane.ERROR_MESSAGE);
            this.dispose();
            // With both flags false, the caller can tell this outcome from a cancel, which leaves
            // m_bIsPresented true.
            m_bIsPresented = false;
            m_bIsLogined = false;
        } else if (rv == 48L) {
            // Code 48 shows only the general login error for the type. It closes the dialog with
            // the same flags as the must-change case.
            JOptionPane.showMessageDialog(this, strError, strTitle,
                    JOptionPane.ERROR_MESSAGE);
            this.dispose();
            m_bIsPresented = false;
            m_bIsLogined = false;
        } else {
            // Any code not matched above takes this path. It keeps the SO PIN for GetSO and stores
            // the session, then sets m_bIsLogined, which also stops keyTyped from calling OnOK
            // again.
            if (!m_userType) {
                m_strpwd = new String(passw);
            }
            m_sessionlogined = session;
            m_bIsLogined = true;
            msg.append(strOK);
            JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
                    JOptionPane.INFORMATION_MESSAGE);   
            this.dispose();            
        }
    }

    /**
     * Runs the same OnOK path as Enter in keyTyped, but without the m_bIsLogined check.
     */
    void OKButton_actionPerformed(ActionEvent e) {
        OnOK();
    }

}

/**
 * Sends OK button clicks to the OKButton_actionPerformed method of the dialog it was created with.
 */
class login_OKButton_actionAdapter implements java.awt.event.ActionListener {
    login adaptee;

    login_OKButton_actionAdapter(login adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.OKButton_actionPerformed(e);
    }
}

/**
 * Sends Cancel button clicks to CancelButton_actionPerformed, which disposes the dialog.
 */
class login_CancelButton_actionAdapter implements java.awt.event.ActionListener {
    login adaptee;

    login_CancelButton_actionAdapter(login adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.CancelButton_actionPerformed(e);
    }
}
