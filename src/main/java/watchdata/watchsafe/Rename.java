/*
 * Shows a dialog where the user types a new token label, checks it, and then either writes it to
 * the token through a PKCS#11 session or just keeps it for the caller. All checks live in OnOK,
 * which runs from the OK button adapter or from Enter in keyTyped; Cancel and Escape only dispose
 * the dialog. The label's length is counted in GB2312 bytes against a maximum read from the
 * resource manager, and those same bytes, carried as an ISO-8859-1 string, become the attribute
 * value. IsSuccessed and GetNewLabel report the outcome once OnOK has run.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import watchdata.pkcs.pkcs11.wrapper.Function;

public class Rename extends JDialog implements LanguageChangeListener, KeyListener
{
    private static String m_title = null;
    /**
     * Shared charset for the byte-length check in OnOK; Charset.forName throws during class
     * initialisation if the runtime does not support it.
     */
    private static final Charset GB2312 = Charset.forName("gb2312");
    /**
     * Becomes true only after setAttributeValues returns without an exception, so it stays false
     * on the token-less path.
     */
    private boolean m_bIsSuccessed = false;
    /**
     * Holds the label as typed, not the re-encoded form sent to the token. It is null until a
     * write succeeds or, without a token, until a valid label is entered.
     */
    private String m_strNewLabel = null;
    public String GetNewLabel()
	{
		return m_strNewLabel;
	}
    JPanel  mainpanel    = new JPanel();
    JPanel  tippanel     = new JPanel();
    JLabel  jLabelRename = new JLabel("", JLabel.LEFT);
    JTextField LabelText = new JTextField();                                // 令牌新名称
    /**
     * Shows the range hint built from three resource strings; the middle one is the same maximum
     * that OnOK parses as a number.
     */
    JLabel  jLabelrange  = new JLabel("", JLabel.LEFT);
    JButton OKButton     = new JButton();
    JButton CancelButton = new JButton();
    /**
     * Null selects the validate-only branch in OnOK; the first constructor sets it.
     */
    P11Token     m_p11token             = null;                             // 待改名称的令牌
    /**
     * Singleton source of every displayed text and of the numeric maximum label length.
     */
    private ResourceManager rm = ResourceManager.getInstance();

    /***************************************************************************
     * 函数：IsSuccessed
     * 描述：该函数用于判断令牌改名操作是否成功
     * 参数：无
     * 返回值：
     * 1、true： 令牌改名操作成功
     * 2、false：令牌改名操作不成功
     **************************************************************************/
    public boolean IsSuccessed()
    {
		return m_bIsSuccessed;
	}
    /**
     * 资源国际化改变，界面显示需要改变的内容
     * 
     * @return 无
     */
    public void updateResource()
	{
        // Sets the same texts jbInit sets, so a language change relabels an open dialog without
        // touching what the user has typed.
        jLabelRename.setText(rm.getString("label.inputlabel")); 
		StringBuffer msg = new StringBuffer();
        msg.append(rm.getString("label.labelrange"));
        msg.append(rm.getString("label.maxlen"));
        msg.append(rm.getString("label.labelrangetip"));
        jLabelrange.setText(msg.toString());
		OKButton.setText(rm.getString("btn.ok"));                           // 确定
        CancelButton.setText(rm.getString("btn.cancel"));                   // 取消
	}
    /**
     * 按下回车键执行确定，取消操作
     */
    public void keyTyped
    (KeyEvent e)
    {
        char cKey = e.getKeyChar();
        // Enter while Cancel has focus closes the dialog; Enter in the text field or on OK runs
        // the same checks as clicking OK.
        if(cKey == '\n')
        {
            if (CancelButton.isFocusOwner())
            {
                dispose();
            }
            else
            {
                OnOK();
            }
        }
        else if(cKey==KeyEvent.VK_ESCAPE)
        {
        	// Escape closes the dialog without writing anything.
        	dispose();
        }

    }

    /**
     * Only typed characters are handled, so pressed and released events are ignored.
     */
    public void keyPressed(KeyEvent e){}
    public void keyReleased(KeyEvent e){}

    /***************************************************************************
     * 函数：Rename
     * 描述：该构造函数用于创建修改令牌名称对话框
     * 参数：
     * 1、p11token ： 需要修改名称的令牌
     * 2、frame    ： 创建对话框依赖的主窗口
     * 返回值：无
     *
     * 成员变量说明：
     * 1、LabelText ： 令牌新名称
     * 2、m_p11token：需要修改名称的令牌
     *
     **************************************************************************/
    Rename(P11Token p11token, Frame frame)
    {
        super(frame);
        try
        {
            // The token is kept for OnOK; an exception while reading its info is printed and
            // construction goes on.
            m_p11token = p11token;
            Function.CharArraryToString( p11token.getTokenInfo().label );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // The dialog is built even when the token could not be read; the write then reports it.
        try
        {
            this.setTitle(rm.getString("title.changelabel"));
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Without a token, OK only validates the label. A valid label is stored for GetNewLabel and
     * closes the dialog.
     */
    Rename(Frame frame, String title, boolean modal)
    {
        // Title and modality come from the caller here, while the token constructor takes its
        // title from resources.
        super(frame, title, modal);
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets texts, wires listeners and places every control at absolute coordinates from
     * SwingConstants; each constructor calls it once.
     */
    private void jbInit()throws Exception
    {
        setResizable(false);
        // setSize has not run yet, so the size is still zero and this first centering puts the
        // dialog's corner at the screen centre; show recentres it with the real size.
        Dimension dialogSize = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height;
        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        
        jLabelRename.setText(rm.getString("label.inputlabel"));
        StringBuffer msg = new StringBuffer();
        msg.append(rm.getString("label.labelrange"));
        msg.append(rm.getString("label.maxlen"));
        msg.append(rm.getString("label.labelrangetip"));
        jLabelrange.setText(msg.toString());
        OKButton.setText(rm.getString("btn.ok"));                           // 确定
        CancelButton.setText(rm.getString("btn.cancel"));                   // 取消

        // One key listener on all three focusable controls lets Enter and Escape work wherever
        // focus is.
        CancelButton.addActionListener(new Rename_CancelButton_actionAdapter(this));
        OKButton.addActionListener(new Rename_OKButton_actionAdapter(this));
	OKButton.addKeyListener(this);
        CancelButton.addKeyListener(this);
        LabelText.addKeyListener(this);

        // With a null layout every setBounds below is absolute and nothing resizes with the
        // dialog.
        mainpanel.setLayout(null);
        jLabelRename.setBounds(SwingConstants.SWING_RENAME_X, SwingConstants.SWING_RENAME_Y, SwingConstants.SWING_RENAME_LABEL_LENGTH, SwingConstants.SWING_RENAME_LABEL_HEIGHT);
        mainpanel.add(jLabelRename);
        // The field starts right after the label, at x 20 + 180 = 200, and ends at 370.
        LabelText.setBounds(SwingConstants.SWING_RENAME_X + SwingConstants.SWING_RENAME_LABEL_LENGTH, SwingConstants.SWING_RENAME_Y , SwingConstants.SWING_RENAME_INPUT_LENGTH, SwingConstants.SWING_RENAME_INPUT_HEIGHT);
        mainpanel.add(LabelText);
        
        OKButton.setBounds(SwingConstants.SWING_RENAME_X, 65, SwingConstants.SWING_BUTTON_LENGTH, SwingConstants.SWING_BUTTON_HEIGHT);
        mainpanel.add(OKButton);
        // Cancel sits at x 20 + 180 + 70 = 270 and ends at 370, level with the field's right edge;
        // OK spans 20 to 120 on the same row.
        CancelButton.setBounds(SwingConstants.SWING_RENAME_X + SwingConstants.SWING_RENAME_LABEL_LENGTH + 70, 65, SwingConstants.SWING_BUTTON_LENGTH, SwingConstants.SWING_BUTTON_HEIGHT);
        mainpanel.add(CancelButton);

        setSize(SwingConstants.SWING_RENAME_DIALOG_LENGTH, SwingConstants.SWING_RENAME_DIALOG_HEIGHT);
        getContentPane().add(mainpanel);
    }

    public void show()
    {
        // Recentres with the final size on every show; for example a 390×150 dialog on a 1920×1080
        // screen goes to (765, 465). Clamping to the screen keeps the offsets from going negative.
        Dimension dialogSize = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height;
        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        super.show();
    }

    public void repaint()
    {
        // Every repaint request also blanks the input, which OnOK's range-error path calls before
        // refocusing.
        LabelText.setText("");
        super.repaint();
    }

    public void CancelButton_actionPerformed(ActionEvent e)
    {

        // Closes without changing m_bIsSuccessed or m_strNewLabel.
        dispose();
    }
    /**
     * Checks run in order: byte length, then any colon, then all spaces. The first failure shows
     * an error, clears and refocuses the field, and leaves the dialog open.
     */
    private void OnOK()
    {
        String label;
        label = LabelText.getText();
        boolean bIsAllBlank = true;	                                        //判断用户是否输入的都是空格
        // The maximum must parse as an integer, or NumberFormatException leaves OnOK. If it were
        // 32, eleven Chinese characters (22 GB2312 bytes) would pass and seventeen (34 bytes)
        // would fail.
        long lMaxLabelLen = Integer.valueOf(rm.getString("label.maxlen")).intValue();
        // Length is counted in GB2312 bytes, the form written to the token, not in characters. An
        // empty field fails here, so the loop below only sees non-empty text.
        if (label.getBytes(GB2312).length < 1 || label.getBytes(GB2312).length > lMaxLabelLen)
        {
            StringBuffer msg = new StringBuffer();
            msg.append(rm.getString("err.labelrange"));
            msg.append(rm.getString("label.maxlen"));
            msg.append(rm.getString("label.labelrangetip"));
            JOptionPane.showMessageDialog(this,
                                          msg.toString(),
                                          rm.getString("title.changelabel"),
                                          JOptionPane.ERROR_MESSAGE);
            repaint();
            LabelText.setText(null);
            LabelText.setFocusable(true);
            LabelText.requestFocus();
        }
        else
        {
            // A colon rejects at once. Otherwise the flag stays true only when every character is
            // a space, so "   " is refused as empty while " a " passes with its spaces kept.
            for (int i = 0;i < label.length();i++)
            {
                char c = label.charAt(i);
                if (c == ':')
                {
                    JOptionPane.showMessageDialog(this,
                                          rm.getString("err.label"),
                                          rm.getString("title.changelabel"),
                                          JOptionPane.ERROR_MESSAGE);
                    LabelText.setText(null);
                    LabelText.setFocusable(true);
                    LabelText.requestFocus();
                    return;
                }
                else if (c == ' ')
                {
                    bIsAllBlank = bIsAllBlank & true;
                }
                else
                	bIsAllBlank = false;
            }            
            if(bIsAllBlank == true)
            {
                JOptionPane.showMessageDialog(this,
                                              rm.getString("err.labelempty"),
                                              rm.getString("title.changelabel"),
                                              JOptionPane.ERROR_MESSAGE);
                LabelText.setText(null);
                LabelText.setFocusable(true);
                LabelText.requestFocus();
            }
            else
            {
                if(m_p11token != null)      //如果不是为了得到新令牌的名称，则执行改名程序
                {
                    P11Session session=m_p11token.getP11Session();    
                    String strname=null;
                    try
                    {
                        // Decoding the GB2312 bytes as ISO-8859-1 maps each byte to one char, so
                        // getBytes(ISO_8859_1) below returns exactly those bytes. For example,
                        // "中A" becomes three chars and three bytes.
                        strname = new String(label.getBytes("gb2312") , "ISO-8859-1");

                    }catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    if(session != null)
                    {
                        // A three-entry template: the first entry carries no value, the second the
                        // label bytes, and the third their count as a boxed int.
                        CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[3];
                        pTemplate[0] = new CK_ATTRIBUTE();
                        pTemplate[1] = new CK_ATTRIBUTE();
                        pTemplate[2] = new CK_ATTRIBUTE();

                        pTemplate[0].type = new Long( 0x8000001EL);
                        pTemplate[1].type = new Long( 0x8000001FL);
                        pTemplate[2].type = new Long( 0x80000020L);
                        pTemplate[0].pValue = null;
                        pTemplate[1].pValue = strname.getBytes(StandardCharsets.ISO_8859_1);
                        pTemplate[2].pValue = strname.getBytes(StandardCharsets.ISO_8859_1).length;

                        try
                        {
                            // The label and success flag are recorded only if the call returns. On
                            // an exception an error is shown instead, and the dialog closes in
                            // both cases.
                            session.setAttributeValues( pTemplate );
                            m_strNewLabel = label;
                            m_bIsSuccessed = true;

                            JOptionPane.showMessageDialog(this,
                                                          rm.getString("msg.rename.ok"),
                                                          rm.getString("title.Rename"),
                                                          JOptionPane.INFORMATION_MESSAGE);
                        }
                        catch(Exception ex)
                        {
                            JOptionPane.showMessageDialog(this,
                                                          rm.getString("err.changelabel"),
                                                          rm.getString("title.Rename"),
                                                          JOptionPane.ERROR_MESSAGE);
                                ex.printStackTrace();
                        }

                        dispose();
                    }
                }
                else
                {
                    // Without a token, the checked label is kept exactly as typed and nothing is
                    // written.
                    m_strNewLabel = label;
                    dispose();
                }
            }
        }
    }
     public void OKButton_actionPerformed(ActionEvent e)
    {
        OnOK();
    }
}

/**
 * Forwards OK clicks to the dialog, which runs OnOK.
 */
class Rename_OKButton_actionAdapter implements java.awt.event.ActionListener {
    Rename adaptee;

    Rename_OKButton_actionAdapter(Rename adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.OKButton_actionPerformed(e);
    }
}

/**
 * Forwards Cancel clicks to the dialog, which only disposes it.
 */
class Rename_CancelButton_actionAdapter implements java.awt.event.ActionListener {
    Rename adaptee;

    Rename_CancelButton_actionAdapter(Rename adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.CancelButton_actionPerformed(e);
    }
}
