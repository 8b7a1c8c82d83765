/*
 * Collects a new user PIN twice in a dialog, checks it against length bounds and content rules
 * read from the shared ResourceManager, and on success passes it to the token's session through
 * initpin. A caller hands over a token with unlockpin, which stores it and shows the dialog. The
 * OK button, or Enter on any registered component other than Cancel, then runs OnOK. OnOK either
 * reports an error and keeps the dialog open, or calls the session and disposes. While the user
 * types, keyReleased enforces the maximum length and shows a strength tip for the new PIN, and two
 * small adapters route button clicks back into the dialog.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;

/**
 * Both password fields and both buttons register this dialog as their key listener, so the key
 * handlers check which component has focus before acting.
 */
public class UnlockPIN extends JDialog implements LanguageChangeListener,KeyListener{
    String m_title = null;
    /**
     * Set by unlockpin and dereferenced by OnOK once validation passes, so unlockpin has to store
     * a token before the dialog accepts input.
     */
    P11Token m_p11token = null;
    JPanel mainpanel = new JPanel();
	/**
	 * Reset to true at the start of each OnOK and cleared when any PIN character is an ASCII digit
	 * or letter; if it is still true after the scan, the PIN is rejected for having no
	 * alphanumeric character.
	 */
	boolean m_specialchall = true;
    GridLayout gridlayout = new GridLayout(4, 2, 30, 20);
    JLabel jLabelNewPin = new JLabel(SystemLocale.getDlgUserNewPin(),JLabel.LEFT);
    JPasswordField NewPassword = new JPasswordField();
    JLabel jLabelConfirmPin = new JLabel(SystemLocale.getDlgUserConfirmPin(),JLabel.LEFT);
    JPasswordField rePassword = new JPasswordField();
    JLabel jLabelPinRange = new JLabel(SystemLocale.getDlgPinRange(),JLabel.LEFT);
    JLabel jLabelPinLength= new JLabel(SystemLocale.getDlgPinLength(),JLabel.LEFT);
    JButton OKButton = new JButton();
    JButton CancelButton = new JButton();
    JLabel jLabelPinTip = new JLabel(" ",JLabel.LEFT);
    /**
     * Shared source for every label, message and the pin.minlen, pin.maxlen and init.pin settings
     * this dialog reads.
     */
    private ResourceManager rm = ResourceManager.getInstance();
	/**
	 * Called back after language changes, since the constructor registers this dialog with rm; it
	 * re-reads every visible text and the title, and keeps m_title in step for the message boxes
	 * shown by OnOK.
	 */
	public void updateResource() {
    	jLabelNewPin.setText(rm.getString("label.newpin"));
    	jLabelConfirmPin.setText(rm.getString("label.confirmusrpin"));
		    
    			
    	// The bounds are compared as strings: with pin.minlen and pin.maxlen both "8" the hint
    	// shows the single length 8, while "6" and "16" give a range written as 6-16 between the
    	// label.pinrange and label.labelrangetip texts.
    	if(rm.getString("pin.minlen").equals(rm.getString("pin.maxlen")))
    	{
    		jLabelPinLength.setText(new StringBuilder("<html>").append(rm.getString("label.pinlength")).append(" ")
    			.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen"))
    			.append(rm.getString("label.labelrangetip")).append("</html>").toString());
    	}
    	else{
    		jLabelPinLength.setText(new StringBuilder("<html>").append(rm.getString("label.pinlength")).append(" ")
    			.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen")).append("-")
    			.append(rm.getString("pin.maxlen")).append(rm.getString("label.labelrangetip")).append("</html>").toString());
    	}
		        
    	
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
		m_title =rm.getString("title.unlock");
		setTitle(rm.getString("title.unlock"));
	}
  /**
   * Enter and Escape are read from the typed character, so they work in the fields and on the
   * buttons alike; Escape closes without touching the token.
   */
  public void keyTyped(KeyEvent e)
  	{
	  	char ch = e.getKeyChar();
	                if (ch == KeyEvent.VK_ENTER) {
	                	
	                	// Enter while Cancel has focus acts as Cancel; otherwise it submits
	                	// exactly as the OK button does.
	                	if(CancelButton.isFocusOwner())
	                	{
	                		dispose();
	                		return;
	                	}
	                        OnOK();
	                        return;
	                } else if (ch == KeyEvent.VK_ESCAPE) {
	                        dispose();
	                        return;
	                }
	              

	}
  public void keyPressed(KeyEvent e)
  	{
	}
	
  /**
   * Runs after each key release in any registered component: it enforces the maximum PIN length on
   * the focused field, then rates the new PIN's character classes and updates the tip label.
   */
  public void keyReleased(KeyEvent e) {
  		Boolean bHasDigit = false;  
             Boolean bHasLetter = false;  	
             Boolean bHasSpecial = false;
             char ch = e.getKeyChar();
             // pin.maxlen must hold a decimal integer, or the Integer constructor throws
             // NumberFormatException on every key release.
             long lMaxPinLen =(new Integer(rm.getString("pin.maxlen"))).intValue();
             //ignore non-printable keys while the focused pin is still below the maximum length
             if ((((ch != KeyEvent.VK_BACK_SPACE) && (ch < 0x20)) || (ch > 0x7E))
            	 	&& ((NewPassword.getPassword().length <lMaxPinLen)&&NewPassword.isFocusOwner()
            	 			||(rePassword.getPassword().length <lMaxPinLen)&&(rePassword.isFocusOwner())))
             {
            	 // Skips only control characters other than backspace and characters beyond ASCII
            	 // tilde, and only while the focused field is still under the maximum. Ordinary
            	 // keys, keys on an over-long field and keys on the buttons go on to the checks
            	 // below.
            	 return;
             }
            	 // A field holding more than pin.maxlen characters is emptied, refocused and its
            	 // tip cleared, then the same length hint as the label is shown as an error; with
            	 // a maximum of 16, the seventeenth character triggers this.
            	 if((NewPassword.getPassword().length  >lMaxPinLen)&&(NewPassword.isFocusOwner()))
                 {
                 			e.setKeyChar((char) 0x0c);
                            NewPassword.setText(null);
                            NewPassword.requestFocus();
                            jLabelPinTip.setText("");
                            	if(rm.getString("pin.minlen").equals(rm.getString("pin.maxlen")))
                                    JOptionPane.showMessageDialog(this,new StringBuilder(String.valueOf(rm.getString("label.pinlength"))).append(" ")
									.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen"))
									.append(rm.getString("label.labelrangetip")).toString(),
									rm.getString("label.pinlength") ,
									JOptionPane.ERROR_MESSAGE);
                                else
									JOptionPane.showMessageDialog(this,new StringBuilder(String.valueOf(rm.getString("label.pinlength"))).append(" ")
									.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen")).append("-")
									.append(rm.getString("pin.maxlen")).append(rm.getString("label.labelrangetip")).toString(),
									rm.getString("label.pinlength") ,
									JOptionPane.ERROR_MESSAGE);

                 }
                 else if((rePassword.getPassword().length  >lMaxPinLen)&&(rePassword.isFocusOwner()))
                 {
	                 	 	e.setKeyChar((char) 0x0c);
                            rePassword.setText(null);
                            rePassword.requestFocus();
                            jLabelPinTip.setText("");
                            	if(rm.getString("pin.minlen").equals(rm.getString("pin.maxlen")))
                                    JOptionPane.showMessageDialog(this,new StringBuilder(String.valueOf(rm.getString("label.pinlength"))).append(" ")
									.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen"))
									.append(rm.getString("label.labelrangetip")).toString(),
									rm.getString("label.pinlength") ,
									JOptionPane.ERROR_MESSAGE);
                                else
									JOptionPane.showMessageDialog(this,new StringBuilder(String.valueOf(rm.getString("label.pinlength"))).append(" ")
									.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen")).append("-")
									.append(rm.getString("pin.maxlen")).append(rm.getString("label.labelrangetip")).toString(),
									rm.getString("label.pinlength") ,
									JOptionPane.ERROR_MESSAGE);

                 }

            //judge the password is strong 
        String strpwd = String.valueOf(NewPassword.getPassword());  
            // Each character is tested against ASCII ranges: 0x30–0x39 are digits, and 0x41–0x5A
            // and 0x61–0x7A are letters; the ranges are disjoint, so one character sets at most
            // one flag.
            char[] cstrpwd = strpwd.toCharArray();  
            for (int i=0;i<strpwd.length();i++){  
                    if ((cstrpwd[i]>=(char) 0x30) && (cstrpwd[i]<=(char) 0x39)) bHasDigit= true;  
                    
                 if(((cstrpwd[i]>=(char) 0x41) && (cstrpwd[i]<=(char) 0x5A)) || ((cstrpwd[i]>=(char) 0x61) && (cstrpwd[i]<=(char) 0x7A))) bHasLetter = true;  
                    
                    // The special class is every printable ASCII character that is neither digit
                    // nor letter, space included; characters outside 0x20–0x7E set no flag.
                    if(((cstrpwd[i]>=(char) 0x20) && (cstrpwd[i]<=(char) 0x2F)) || ((cstrpwd[i]>=(char) 0x3A) && (cstrpwd[i]<=(char) 0x40)) || ((cstrpwd[i]>=(char) 0x5B) && (cstrpwd[i]<=(char) 0x60)) || ((cstrpwd[i]>=(char) 0x7B) && (cstrpwd[i]<=(char) 0x7E))) bHasSpecial = true;  
                    
                }



    
    // The tip only changes while the new PIN field has focus, so typing in the confirm field
    // leaves the last rating in place.
    if(NewPassword.isFocusOwner())
    {
                       
                // The rating counts the classes present: all three give tips.password3, any two
                // give tips.password2, none gives an empty tip and one gives tips.password1; for
                // example "ab12" has letters and digits and shows tips.password2.
                if(bHasDigit && bHasLetter && bHasSpecial)
                jLabelPinTip.setText(new StringBuilder("<html>").append(rm.getString("tips.password3")).append("</html>").toString());
                
                else if((bHasDigit && bHasLetter) || (bHasDigit && bHasSpecial) || (bHasLetter && bHasSpecial))
                jLabelPinTip.setText(new StringBuilder("<html>").append(rm.getString("tips.password2")).append("</html>").toString());
                
                else if((!bHasDigit) && (!bHasLetter) && (!bHasSpecial))
                jLabelPinTip.setText("<html></html>");
                
                else
                jLabelPinTip.setText(new StringBuilder("<html>").append(rm.getString("tips.password1")).append("</html>").toString());
    }

          

    }

    /**
     * Registers with rm before building the components so language changes reach this dialog; an
     * exception from jbInit is only printed and construction continues.
     */
    public UnlockPIN(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        rm.addListener(this);
		m_title = rm.getString("title.unlock");
		setTitle(m_title);
        try {
                jbInit();
        } catch (Exception ex) {
                ex.printStackTrace();
        }
    }

    /**
     * Creates a modal dialog without an owner frame; the title still comes from rm in the main
     * constructor.
     */
    public UnlockPIN() {
        this(null, null, true);
    }

    /**
     * Lays the dialog out with absolute bounds on contentPanel, fills the texts from rm and wires
     * the listeners; the key listener goes on both fields and both buttons so Enter and Escape
     * work wherever focus is.
     */
    private void jbInit() throws Exception {
        setResizable(false);
        mainpanel.setLayout(gridlayout);
        gridlayout.setHgap(5);

        CancelButton.addActionListener(new UnlockPIN_CancelButton_actionAdapter(this));
        OKButton.addActionListener(new UnlockPIN_OKButton_actionAdapter(this));
        getContentPane().add(mainpanel);
        NewPassword.enableInputMethods(true);
        rePassword.enableInputMethods(true);
        NewPassword.setMinimumSize(new Dimension(120, 22));
        NewPassword.setPreferredSize(new Dimension(120, 22));
        rePassword.setMinimumSize(new Dimension(120, 22));
        rePassword.setPreferredSize(new Dimension(120, 22));
        NewPassword.addKeyListener(this);
        rePassword.addKeyListener(this);
        	
    	
    	jLabelNewPin.setText(rm.getString("label.newpin"));
    	jLabelConfirmPin.setText(rm.getString("label.confirmusrpin"));
		    	
    	if(rm.getString("pin.minlen").equals(rm.getString("pin.maxlen")))
    	{
    		jLabelPinLength.setText(new StringBuilder("<html>").append(rm.getString("label.pinlength")).append(" ")
    			.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen"))
    			.append(rm.getString("label.labelrangetip")).append("</html>").toString());
    	}
    	else{
    		jLabelPinLength.setText(new StringBuilder("<html>").append(rm.getString("label.pinlength")).append(" ")
    			.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen")).append("-")
    			.append(rm.getString("pin.maxlen")).append(rm.getString("label.labelrangetip")).append("</html>").toString());
    	}

		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));

		OKButton.addKeyListener(this);
		CancelButton.addKeyListener(this);
        JPanel contentPanel=new JPanel();
        
        contentPanel.setLayout(null);
        
        // Rows are stacked down from the base Y: if it were 10, the new PIN row sits at 10, the
        // confirm row at 40, the length hint at 65, the tip at 90 and the buttons at 115.
        int row_y=SwingConstants.SWING_UNLOCKPIN_Y;
        
        jLabelNewPin.setBounds(SwingConstants.SWING_UNLOCKPIN_X, row_y, SwingConstants.SWING_UNLOCKPIN_LABEL_LENGTH, SwingConstants.SWING_UNLOCKPIN_LABEL_HEIGHT);
        contentPanel.add(jLabelNewPin);
        NewPassword.setBounds(130, row_y, SwingConstants.SWING_UNLOCKPIN_INPUT_LENGTH, SwingConstants.SWING_UNLOCKPIN_INPUT_HEIGHT);
        contentPanel.add(NewPassword);
        int dialogHeight =200;
        int  dialogWidth =350;
        setSize(dialogWidth,dialogHeight);
		row_y+=30;
        jLabelConfirmPin.setBounds(SwingConstants.SWING_UNLOCKPIN_X, row_y, SwingConstants.SWING_UNLOCKPIN_LABEL_LENGTH,SwingConstants.SWING_UNLOCKPIN_LABEL_HEIGHT);
        contentPanel.add(jLabelConfirmPin);
        int repassword_x = 130;
        rePassword.setBounds(repassword_x, row_y, SwingConstants.SWING_UNLOCKPIN_INPUT_LENGTH, SwingConstants.SWING_UNLOCKPIN_INPUT_HEIGHT);
        contentPanel.add(rePassword);
		row_y+=25;      
		int default_label_length=320;
        jLabelPinLength.setBounds(SwingConstants.SWING_UNLOCKPIN_X, row_y, default_label_length, 40);
		jLabelPinLength.setVerticalAlignment(AbstractButton.TOP); 
        contentPanel.add(jLabelPinLength);
        
        
        int jLabelPinTip_y = row_y+20+5;       
		
        jLabelPinTip.setBounds(SwingConstants.SWING_UNLOCKPIN_X, jLabelPinTip_y, default_label_length, 40);
		jLabelPinTip.setVerticalAlignment(AbstractButton.TOP);
        contentPanel.add(jLabelPinTip);
        
        
        int button_y =row_y+40+10;       
        OKButton.setBounds(20, button_y, 100, 25);        
        contentPanel.add(OKButton);
        // Cancel starts 70 pixels right of the field column, at x 200, while OK sits at x 20.
        int button_x =repassword_x+70;
        CancelButton.setBounds(button_x, button_y, 100, 25);
        contentPanel.add(CancelButton);
		 getContentPane().add(contentPanel);	
		
		// Goes through the overridden repaint below, so the fields start empty with focus on the
		// new PIN field.
		repaint();

    }

    /**
     * Besides repainting, every call clears both password fields and moves focus to the new PIN
     * field; OnOK uses this to reset input after a mismatch.
     */
    public void repaint() {
		NewPassword.setText("");
        rePassword.setText("");
        NewPassword.requestFocus();
        super.repaint();
    }

    /**
     * Stores the token for OnOK and shows the dialog; for a modal dialog show returns only after
     * the dialog closes, and the method then returns true.
     */
    public boolean unlockpin(P11Token p11token){
        
        P11Session session = p11token.getP11Session();
        session.isSoLogin();
        m_p11token = p11token;
        show();
        return true;
    }
    
	/**
	 * Centers the dialog on the screen, capping the size used in the calculation at the screen
	 * size; a 350×200 dialog on a 1920×1080 screen is placed at 785, 440.
	 */
	public void show() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();

		if (frameSize.height > screenSize.height)
			frameSize.height = screenSize.height;
		if (frameSize.width > screenSize.width)
			frameSize.width = screenSize.width;
		setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);

		super.show();
	}
    void CancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Validates in a fixed order and stops at the first failure: length of the new PIN, length of
     * the confirmation, equality, the init.pin value, then the all-special check. Only a PIN
     * passing all five reaches initpin, after which the dialog closes whatever the session
     * reports.
     */
    private void OnOK() {
        char[] userPin = NewPassword.getPassword();
        char[] rePin = rePassword.getPassword();
        
         jLabelPinTip.setText("");
         
        boolean bOK = false;
        
		m_specialchall = true;

        // Both bounds must be decimal integers in the resources; the checks below are inclusive,
        // so with 6 and 16 a PIN of 6 or 16 characters passes.
        long lMaxPinLen =(new Integer(rm.getString("pin.maxlen"))).intValue();
         long lMinPinLen =(new Integer(rm.getString("pin.minlen"))).intValue();
         
        // A bad new PIN clears both fields and focuses the first; a bad confirmation clears only
        // the second field and keeps the new PIN.
        if ((userPin.length < lMinPinLen) || (userPin.length > lMaxPinLen)) {
				NewPassword.setText(null);
                rePassword.setText(null);
                NewPassword.requestFocus();
        } else {
                if ((rePin.length < lMinPinLen) || (rePin.length > lMaxPinLen)) {
                        rePassword.setText(null);
                        rePassword.requestFocus();
                } else {
                        bOK = true;
                }
        }

        if (!bOK) {
				if(rm.getString("pin.minlen").equals(rm.getString("pin.maxlen")))
                            JOptionPane.showMessageDialog(this,new StringBuilder(String.valueOf(rm.getString("label.pinlength"))).append(" ")
                                                            .append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen"))
                                                            .append(rm.getString("label.labelrangetip")).toString(),
                                                            rm.getString("label.pinlength") ,
                                                            JOptionPane.ERROR_MESSAGE);	
					else
							JOptionPane.showMessageDialog(this,new StringBuilder(String.valueOf(rm.getString("label.pinlength"))).append(" ")
											.append(rm.getString("label.pinrange")).append(rm.getString("pin.minlen")).append("-")
											.append(rm.getString("pin.maxlen")).append(rm.getString("label.labelrangetip")).toString(),
											rm.getString("label.pinlength") ,
											JOptionPane.ERROR_MESSAGE);
                return ;
        }

        // Arrays.equals compares the two character arrays element by element; on a mismatch,
        // repaint clears both fields after the error is shown.
        if (!Arrays.equals(userPin, rePin)) {
                String msg = rm.getString("err.pinnotequa");
                JOptionPane.showMessageDialog( this,msg,m_title,JOptionPane.ERROR_MESSAGE);
                repaint();
                return;
        }

        		// Any single digit or ASCII letter clears m_specialchall, so "!!!!!!" is rejected
        		// below while "!!!!!a" passes this check.
        		for (int i = 0; i < userPin.length; i++) {
					if (((userPin[i] >= '0') && (userPin[i] <= '9')) ||
						((userPin[i] >= 'A') && (userPin[i] <= 'Z')) ||
						((userPin[i] >= 'a') && (userPin[i] <= 'z')))
				{
					m_specialchall = false;	
				}
	}
	String strPINerror = null;
	strPINerror = rm.getString("warning.pintype");
	// A PIN equal to the init.pin resource is refused with the same warning.pintype message as the
	// all-special case.
	if (Arrays.equals(userPin,(rm.getString("init.pin").toCharArray())))
	{
			JOptionPane.showMessageDialog( this,
						strPINerror,
						m_title,
						JOptionPane.ERROR_MESSAGE);
			NewPassword.setText(null);
			rePassword.setText(null);
			NewPassword.setFocusable(true);
			NewPassword.requestFocus();
			return;
	}

	if (m_specialchall)
			{
				JOptionPane.showMessageDialog( this,
						strPINerror,
						m_title,
						JOptionPane.ERROR_MESSAGE);
						NewPassword.setText(null);
						rePassword.setText(null);
						NewPassword.setFocusable(true);
						NewPassword.requestFocus();
						return;
					}

        // initpin receives the confirmed PIN; its boolean result only selects between the
        // err.unlockpin and msg.unlock.ok messages.
        P11Session session = m_p11token.getP11Session();
        if (!session.initpin(userPin)) {
                String msg = rm.getString("err.unlockpin");

                JOptionPane.showMessageDialog( this,msg,m_title,JOptionPane.ERROR_MESSAGE);
                
        } else {
                String msg = rm.getString("msg.unlock.ok");
                JOptionPane.showMessageDialog(this,msg,m_title, JOptionPane.INFORMATION_MESSAGE);
        }

        // Reached after both session outcomes, so a failed initpin also closes the dialog;
        // validation failures return earlier and keep it open.
        dispose();
    }

    void OKButton_actionPerformed(ActionEvent e) {
        OnOK();
    }

}

/**
 * Forwards OK clicks to OKButton_actionPerformed, which runs the same OnOK path as Enter.
 */
class UnlockPIN_OKButton_actionAdapter implements java.awt.event.ActionListener {
    UnlockPIN adaptee;

    UnlockPIN_OKButton_actionAdapter(UnlockPIN adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.OKButton_actionPerformed(e);
    }
}

/**
 * Forwards Cancel clicks to CancelButton_actionPerformed, which disposes the dialog without
 * contacting the token.
 */
class UnlockPIN_CancelButton_actionAdapter implements java.awt.event.ActionListener {
    UnlockPIN adaptee;

    UnlockPIN_CancelButton_actionAdapter(UnlockPIN adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.CancelButton_actionPerformed(e);
    }
}
