/*
 * Shows a modal dialog that collects a token label for initialising a PKCS#11 token, then hands
 * the work to a background thread. The constructor reads the token's current label into the text
 * field and builds a fixed-position layout in jbInit. The SO PIN arrives prefilled in a disabled
 * field, and the two retry-count spinners are disabled too. Enter and the OK button both lead to
 * OnOK, which checks the PIN length against the puk.minlen and puk.maxlen resources, rejects bad
 * labels, then starts processThread and closes. keyTyped also filters label keystrokes as they are
 * typed, and updateResource re-reads every visible string from the shared ResourceManager when the
 * language changes.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import watchdata.pkcs.pkcs11.P11Token;

/**
 * Listens to keys on the SO field, the label field and both buttons, so Enter and Escape work
 * wherever focus sits in the dialog.
 */
public class InitToken extends javax.swing.JDialog implements LanguageChangeListener, java.awt.event.KeyListener {

    /**
     * Evaluated once when the class loads. Only the three-argument constructor uses it, and the
     * title is then replaced from the resource bundle anyway.
     */
    private static String m_title = SystemLocale.getMenuInitToken();
    private boolean m_initsuccess = false;
    /**
     * Set only while keyTyped is running OnOK, so an Enter that arrives during one of OnOK's
     * message boxes is ignored instead of starting a second validation.
     */
    private boolean m_bRuning = false;
    private Mutex m_mutex = null;

    public void SetMutex(Mutex mutex) {
        m_mutex = mutex;
    }
    P11Token m_p11token = null;
    JPanel mainpanel = new JPanel();
    JLabel jLabelSoPin = new JLabel("So", JLabel.LEFT);
    JLabel jLabel1 = new JLabel("", JLabel.RIGHT);
    JLabel jLabelDefaultUsrPin = new JLabel("defautusrpin", JLabel.LEFT);
    JLabel jLabel3 = new JLabel("", JLabel.RIGHT);
    JLabel jLabelDefaultSoPin = new JLabel("", JLabel.LEFT);
    JLabel jLabelInputLabel = new JLabel(SystemLocale.getDlgLabel(), JLabel.LEFT);
    JLabel jLabelPukLength = new JLabel(SystemLocale.getDlgPinLength(), JLabel.LEFT);
    JLabel jLabel6 = new JLabel(SystemLocale.getDlgPinRange(), JLabel.LEFT);
    JPasswordField SOPassword = new JPasswordField();
    JTextField LabelText = new JTextField();
    javax.swing.JButton OKButton = new javax.swing.JButton();
    javax.swing.JButton CancelButton = new javax.swing.JButton();
    /**
     * SO PIN supplied by the caller. jbInit copies it into the disabled password field, and that
     * field is what OnOK reads.
     */
    private String m_strSO = null;
    private boolean m_bSuccessed = false;

    public boolean IsSuccessed() {
        return m_bSuccessed;
    }
    /**
     * Stays null until jbInit creates the titled border, which is why updateResource checks it
     * before casting.
     */
    private javax.swing.border.Border titled = null;
    private JLabel uPCounterLabel = new JLabel("", JLabel.LEFT);
    private JLabel pukErrorCounter = new JLabel("", JLabel.LEFT);
    private JLabel labelNotice = new JLabel("", JLabel.LEFT);
    private ResourceManager rm = ResourceManager.getInstance();

    /**
     * Called on a language change; it sets the same texts as jbInit, so the two must stay in step
     * when a key is added. Lengths are compared as strings: with puk.minlen "8" and puk.maxlen "8"
     * the hint shows one number, while "6" and "16" produce "6-16".
     */
    public void updateResource() {
        uPCounterLabel.setText(rm.getString("init.userPinCounter"));
        pukErrorCounter.setText(rm.getString("init.pukErrorCounter"));
        labelNotice.setText(rm.getString("init.tokenLabel"));

        jLabelSoPin.setText(rm.getString("label.sopin"));
        jLabelDefaultSoPin.setText(rm.getString("label.defaultsopin"));
        jLabelDefaultUsrPin.setText(rm.getString("label.defaultusrpin"));
        jLabelInputLabel.setText(rm.getString("label.inputlabel"));

        if (rm.getString("puk.minlen").equals(
                rm.getString("puk.maxlen"))) {
            jLabelPukLength.setText(rm.getString("label.puklength")
                    + " "
                    + rm.getString("label.pinrangeso")
                    + rm.getString("puk.minlen")
                    + rm.getString("label.labelrangetip"));
        } else {
            jLabelPukLength.setText(rm.getString("label.puklength")
                    + " "
                    + rm.getString("label.pinrangeso")
                    + rm.getString("puk.minlen")
                    + "-"
                    + rm.getString("puk.maxlen")
                    + rm.getString("label.labelrangetip"));
        }

        OKButton.setText(rm.getString("btn.ok"));
        CancelButton.setText(rm.getString("btn.cancel"));
        setTitle(rm.getString("title.inittoken"));
        if (titled != null) {
            ((javax.swing.border.TitledBorder) titled).setTitle(rm.getString("init.title"));
        }
    }

    public void keyTyped(java.awt.event.KeyEvent event) {
        char ch = event.getKeyChar();

        // Enter on the Cancel button closes the dialog like Cancel does; anywhere else it runs the
        // same checks as the OK button.
        if (false == m_bRuning && '\n' == ch) {
            if (true == CancelButton.isFocusOwner()) {
                dispose();
                return;
            }
            m_bRuning = true;
            OnOK();
            // Cleared again once OnOK returns, so Enter and Escape work after a rejected entry.
            m_bRuning = false;
            return;
        } else if (true == m_bRuning && '\n' == ch) {
            return;
        } else if (false == m_bRuning && java.awt.event.KeyEvent.VK_ESCAPE == ch) {
            dispose();
            return;
        }

        // Replacing the typed character with form feed makes the text field drop it, because
        // Swing's default typing action inserts no control characters. Here a space typed into an
        // empty label is refused.
        if (0 == LabelText.getText().getBytes().length && ' ' == ch) {
            event.setKeyChar('\f');
            JOptionPane.showMessageDialog(this, rm.getString("err.labelcodeother"), rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Integer.valueOf throws NumberFormatException if label.maxlen is not a decimal number,
        // and nothing here catches it.
        long lMaxLabelLen = Integer.valueOf(rm.getString("label.maxlen")).intValue();
        // A colon is refused while there is still room for it; once the label is full, the next
        // check refuses every key anyway.
        if (':' == ch && lMaxLabelLen > LabelText.getText().length() && LabelText.isFocusOwner()) {
            event.setKeyChar('\f');
            JOptionPane.showMessageDialog(this, rm.getString("err.label"), rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // At or past label.maxlen characters, every further typed character is swallowed and the
        // length message is shown.
        if ((LabelText.getText().length() >= lMaxLabelLen) && LabelText.isFocusOwner()) {
            event.setKeyChar('\f');
            String msg = rm.getString("err.labelrange") + rm.getString("label.maxlen")
                 + rm.getString("label.labelrangetip");
            JOptionPane.showMessageDialog(this, msg,
                    rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void keyPressed(java.awt.event.KeyEvent event) {
    }

    public void keyReleased(java.awt.event.KeyEvent event) {
    }
    private java.awt.Frame m_ws = null;

    /**
     * Both steps are wrapped, so a failure to read the label leaves the field at its default and
     * the dialog still opens.
     */
    public InitToken(java.awt.Frame frame, String title, boolean modal, P11Token p11token, String strSO) {
        super(frame, title, modal);
        try {
            m_ws = frame;
            setTitle(rm.getString("title.inittoken"));
            String newlabel = P11Token.LabelToString(p11token.getTokenInfo().label);
            String strname = null;
            // In a Chinese locale, the label's chars are turned back into raw bytes, one per char
            // (ISO-8859-1), and decoded as GB2312, so a label held as raw GB2312 bytes shows as
            // Chinese. OnOK applies the reverse mapping. If the encoding is unavailable, strname
            // stays null and the field is left empty.
            if (Locale.getDefault().getLanguage().compareTo("zh") == 0) {
                try {
                    strname = new String(newlabel.getBytes("ISO-8859-1"), "gb2312");
                } catch (java.io.UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            } else {
                strname = newlabel;
            }
            LabelText.setText(strname);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The dialog is built even when the token could not be read; OnOK then reports it.
        try {
            m_p11token = p11token;
            m_strSO = strSO;
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the dialog at once. Because the dialog is modal, show() blocks until dispose, so the
     * caller resumes only after the dialog has closed.
     */
    public InitToken(java.awt.Frame frame, P11Token p11token, String strSO) {
        this(frame, m_title, true, p11token, strSO);
        show();
    }

    /**
     * Absolute layout: the label column is at x 20 and the input column at x 270. Rows are 30
     * pixels apart (20 high plus a 10 gap), giving y 25, 55, 85 and 115 for the four rows.
     */
    private void jbInit() throws Exception {
        setResizable(false);
        uPCounterLabel.setText(rm.getString("init.userPinCounter"));
        pukErrorCounter.setText(rm.getString("init.pukErrorCounter"));
        labelNotice.setText(rm.getString("init.tokenLabel"));

        jLabelSoPin.setText(rm.getString("label.sopin"));
        jLabelInputLabel.setText(rm.getString("label.inputlabel"));
        jLabelDefaultSoPin.setText(rm.getString("label.defaultsopin"));
        jLabelDefaultUsrPin.setText(rm.getString("label.defaultusrpin"));
        if (rm.getString("puk.minlen").equals(
                rm.getString("puk.maxlen"))) {
            jLabelPukLength.setText(rm.getString("label.puklength")
                    + " "
                    + rm.getString("label.pinrangeso")
                    + rm.getString("puk.minlen")
                    + rm.getString("label.labelrangetip"));
        } else {
            jLabelPukLength.setText(rm.getString("label.puklength")
                    + " "
                    + rm.getString("label.pinrangeso")
                    + rm.getString("puk.minlen")
                    + "-"
                    + rm.getString("puk.maxlen")
                    + rm.getString("label.labelrangetip"));
        }
        OKButton.setText(rm.getString("btn.ok"));
        CancelButton.setText(rm.getString("btn.cancel"));
        CancelButton.addActionListener(new watchdata.watchsafe.InitToken_CancelButton_actionAdapter(this));
        OKButton.addActionListener(new watchdata.watchsafe.InitToken_OKButton_actionAdapter(this));
        OKButton.addKeyListener(this);
        CancelButton.addKeyListener(this);
        SOPassword.setText(m_strSO);
        SOPassword.setMaximumSize(new Dimension(10, 10));
        SOPassword.setMinimumSize(new Dimension(10, 5));
        SOPassword.addKeyListener(this);

        SOPassword.setEnabled(false);
        SOPassword.setVisible(true);

        LabelText.addKeyListener(this);

        mainpanel.setLayout(null);
        int labelX = 20;
        int labelY = 25;
//uPCounterLabel
        uPCounterLabel.setBounds(labelX, labelY, 250, 20);
        mainpanel.add(uPCounterLabel);
//UPCounterTxt
        JSpinner uPCounterSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 10, 1));
        uPCounterSpinner.setEnabled(false);
        uPCounterSpinner.setVisible(true);
        uPCounterSpinner.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        ((JSpinner.DefaultEditor) uPCounterSpinner.getEditor()).getTextField().setDisabledTextColor(SwingConstants.SWING_INITTOKEN_SPINNER_FONT_COLOR);
        int inputX = labelX + 250;
        uPCounterSpinner.setBounds(inputX, labelY, 100, 20);
        mainpanel.add(uPCounterSpinner);

//下一行
        labelY = labelY + 20 + 10;
        jLabelSoPin.setBounds(labelX, labelY, 250, 20);
        mainpanel.add(jLabelSoPin);
//SOPASSWORD
        SOPassword.setBounds(inputX, labelY, 100, 20);
        SOPassword.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        mainpanel.add(SOPassword);
//下一行
        labelY = labelY + 20 + 10;
        pukErrorCounter.setBounds(labelX, labelY, 250, 20);
        mainpanel.add(pukErrorCounter);
    
//SOErrorCounter
        JSpinner pukErrorCounterSpinner = new JSpinner(new SpinnerNumberModel(15, 1, 15, 1));
        pukErrorCounterSpinner.setEnabled(false);
        pukErrorCounterSpinner.setVisible(true);
        pukErrorCounterSpinner.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        pukErrorCounterSpinner.setBackground(Color.BLACK);
        pukErrorCounterSpinner.setBounds(inputX, labelY, 100, 20);

        ((JSpinner.DefaultEditor) pukErrorCounterSpinner.getEditor()).getTextField().setDisabledTextColor(SwingConstants.SWING_INITTOKEN_SPINNER_FONT_COLOR);
        mainpanel.add(pukErrorCounterSpinner);

//下一行
        labelY = labelY + 20 + 10;
        jLabelInputLabel.setBounds(labelX, labelY, 250, 20);
        mainpanel.add(jLabelInputLabel);

        LabelText.setBounds(inputX, labelY, 100, 20);
        mainpanel.add(LabelText);

        javax.swing.border.Border etched = javax.swing.BorderFactory.createEtchedBorder();
        titled = javax.swing.BorderFactory.createTitledBorder(etched, rm.getString("init.title"));

        mainpanel.setBorder(titled);
        // The upper panel fills the first 170 pixels; buttonPanel starts at y 170 inside the 400
        // by 320 dialog.
        mainpanel.setBounds(0, 0, 390, 170);
        int dialogSize = 320;

        this.setSize(400, dialogSize);
        this.setLayout(null);
        this.getContentPane().add(mainpanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(null);
        buttonPanel.setBounds(0, 170, 400, 130);

        // These offsets work out to x 2 and y 0. The two default-PIN lines take y 0 and 20, the
        // notice y 40, and the buttons y 85 (40 + 20 + 25).
        int newLabelX = -10 + 12;
        int newLabelY = -5 + 5;

        jLabelDefaultUsrPin.setBounds(newLabelX, newLabelY, 300, 20);
        buttonPanel.add(jLabelDefaultUsrPin);
        newLabelY += 20;

        jLabelDefaultSoPin.setBounds(newLabelX, newLabelY, 300, 20);
        buttonPanel.add(jLabelDefaultSoPin);
        newLabelY += 20;

        labelNotice.setBounds(newLabelX, newLabelY, 400 - 10, 40);
        labelNotice.setVerticalAlignment(JLabel.TOP);

        buttonPanel.add(labelNotice);
        int buttonX = 75;

        int buttonY = newLabelY + 20 + 25;
        OKButton.setBounds(buttonX, buttonY, 100, 25);
        buttonPanel.add(OKButton);

        // Cancel sits 50 pixels to the right of OK's 100-pixel width, at x 225.
        buttonX = buttonX + 100 + 50;
        CancelButton.setBounds(buttonX, buttonY, 100, 25);
        buttonPanel.add(CancelButton);

        this.getContentPane().add(buttonPanel);
    }

    /**
     * Centres the dialog, first clamping its size to the screen so the offsets are never negative.
     * A 400 by 320 dialog on a 1920 by 1080 screen goes to (760, 380).
     */
    public void show() {
//屏幕尺寸
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
//强制居中
        setLocation((screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);
        super.show();
    }

    public void repaint() {
        super.repaint();
    }

    void CancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Each failed check shows a message and returns with the dialog still open; only a missing
     * token closes it without starting work.
     */
    private void OnOK() {
        char[] soPin = SOPassword.getPassword();
        String label = LabelText.getText();
        long lMaxLen = Integer.valueOf(rm.getString("puk.maxlen")).intValue();
        long lMinLen = Integer.valueOf(rm.getString("puk.minlen")).intValue();

        // Length is counted in chars of the password field, inclusive at both ends.
        if (soPin.length < lMinLen || soPin.length > lMaxLen) {
            if (rm.getString("puk.minlen").equals(
                    rm.getString("puk.maxlen"))) {
                JOptionPane.showMessageDialog(this, rm.getString("label.puklength")
                        + " "
                        + rm.getString("label.pinrangeso")
                        + rm.getString("puk.minlen")
                        + rm.getString("label.labelrangetip"),
                        rm.getString("label.puklength"), JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, rm.getString("label.puklength")
                        + " "
                        + rm.getString("label.pinrangeso")
                        + rm.getString("puk.minlen")
                        + "-"
                        + rm.getString("puk.maxlen")
                        + rm.getString("label.labelrangetip"),
                        rm.getString("label.puklength"), JOptionPane.ERROR_MESSAGE);
            }
            // Clears the field, which held the caller's SO PIN, and moves focus there.
            SOPassword.setText(null);
            SOPassword.setFocusable(true);
            SOPassword.requestFocus();
            return;
        }

        // The 32-character upper bound is fixed here, while the message quotes label.maxlen.
        if (0 >= label.length() || label.length() > 32) {
            String msg = rm.getString("err.labelrange")
                    + rm.getString("label.maxlen") + rm.getString("label.labelrangetip");
            JOptionPane.showMessageDialog(this, msg,
                    rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
            this.repaint();
            return;
        }
        int i;
        char ch;
        boolean bIsAllBlank = true;
        // The loop rejects any colon, then decides blankness. A space at index 0 ends the loop
        // with bIsAllBlank still true, so " ab" is refused as empty, while "a b" clears the flag
        // on its first character.
        for (i = 0; i < label.length(); i++) {
            ch = label.charAt(i);
            if (':' == ch) {
                JOptionPane.showMessageDialog(this, rm.getString("err.label"), rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
                LabelText.setText(null);
                LabelText.setFocusable(true);
                LabelText.requestFocus();
                return;
            }
            if (0 == i && bIsAllBlank && ' ' == ch) {
                break;
            }
            if (bIsAllBlank && ' ' == ch) {
                bIsAllBlank &= true;
                continue;
            } else {
                bIsAllBlank = false;//是否全都是空格
            }
        }
        if (bIsAllBlank) {
            JOptionPane.showMessageDialog(this, rm.getString("err.labelempty"), rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
            LabelText.setText(null);
            LabelText.setFocusable(true);
            LabelText.requestFocus();
            return;
        }

        // A null token passed to the constructor is reported here; the dialog closes and no thread
        // is started.
        if (null == m_p11token) {
            String msg = rm.getString("err.unknowtoken");
            JOptionPane.showMessageDialog(this, msg, rm.getString("title.inittoken"), JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        String strname = null;
        try {
            // This reverses the constructor's mapping: the label is encoded as GB2312 and each
            // byte becomes one char, in every locale. If the charset is missing, strname stays
            // null and is passed on as null.
            strname = new String(label.getBytes("gb2312"), "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        // The frame is cast to WatchSAFE, so a dialog opened over any other frame throws
        // ClassCastException here. The PIN chars go to the thread as they are.
        processThread initth = new processThread((WatchSAFE) m_ws, m_p11token, soPin, strname); //使用进程类
        initth.start();
        // Disposed right after start, so the dialog closes without waiting for the initialisation
        // to finish.
        dispose();
    }

    void OKButton_actionPerformed(ActionEvent e) {
        OnOK();
    }
}

/**
 * Forwards OK button clicks to the dialog's package-private handler, which runs the same OnOK as
 * Enter.
 */
class InitToken_OKButton_actionAdapter implements java.awt.event.ActionListener {
    InitToken adaptee;

    InitToken_OKButton_actionAdapter(InitToken adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.OKButton_actionPerformed(e);
    }
}

/**
 * Forwards Cancel clicks; Cancel only disposes the dialog, and nothing is started.
 */
class InitToken_CancelButton_actionAdapter implements java.awt.event.ActionListener {
    InitToken adaptee;

    InitToken_CancelButton_actionAdapter(InitToken adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.CancelButton_actionPerformed(e);
    }
}
