/*
 * Asks for a password in a modal dialog and records whether it was confirmed. One listener serves
 * OK, Cancel and Enter in the password field: it stores whether the event came from OK or the
 * field, then disposes the dialog. getpassword shows the dialog, blocks until it is disposed, and
 * returns the typed characters only when they were confirmed. The label and button texts follow
 * language changes through updateResource.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog that asks for a password. getpassword shows it and gives the characters typed, or
 * null when it was cancelled; IsOK tells whether OK closed it.
 */
public class GetPassword extends JDialog implements LanguageChangeListener {
	private static final long serialVersionUID = 1L;

	JPanel mainpanel = new JPanel();
	JLabel jLabelPassword = new JLabel("", JLabel.LEFT);
	JPasswordField PasswordField = new JPasswordField();
	JButton OKButton = new JButton();
	JButton CancelButton = new JButton();
	/**
	 * This becomes true on a close from OK or the password field, and false on Cancel. Closing
	 * with the window's close box keeps the previous value.
	 */
	private boolean m_bOK = false;
	private ResourceManager rm = ResourceManager.getInstance();

	public GetPassword(Frame frame, String title) {
		super(frame, title, true);
		rm.addListener(this);
		jbInit();
	}

	public void updateResource() {
		jLabelPassword.setText(rm.getString("label.password"));
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
	}

	private void jbInit() {
		setResizable(false);
		updateResource();
		mainpanel.setLayout(null);
		int x = SwingConstants.SWING_GETPWD_X;
		int y = SwingConstants.SWING_GETPWD_Y;
		jLabelPassword.setBounds(x, y, SwingConstants.SWING_GETPWD_LABEL_LENGTH, SwingConstants.SWING_GETPWD_LABEL_HEIGHT);
		mainpanel.add(jLabelPassword);
		PasswordField.setBounds(x + SwingConstants.SWING_GETPWD_LABEL_LENGTH, y, SwingConstants.SWING_GETPWD_INPUT_LENGTH,
				SwingConstants.SWING_GETPWD_INPUT_HEIGHT);
		mainpanel.add(PasswordField);
		y += 40;
		OKButton.setBounds(x, y, SwingConstants.SWING_BUTTON_LENGTH, SwingConstants.SWING_BUTTON_HEIGHT);
		mainpanel.add(OKButton);
		// Cancel ends where the password field ends: x + label length + input length.
		CancelButton.setBounds(x + SwingConstants.SWING_GETPWD_LABEL_LENGTH + SwingConstants.SWING_GETPWD_INPUT_LENGTH
				- SwingConstants.SWING_BUTTON_LENGTH, y, SwingConstants.SWING_BUTTON_LENGTH, SwingConstants.SWING_BUTTON_HEIGHT);
		mainpanel.add(CancelButton);

		ActionListener close = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter in the password field fires an action event on the field, so it confirms
				// just as OK does.
				m_bOK = (e.getSource() == OKButton || e.getSource() == PasswordField);
				dispose();
			}
		};
		OKButton.addActionListener(close);
		PasswordField.addActionListener(close);
		CancelButton.addActionListener(close);
		setSize(SwingConstants.SWING_GETPWD_DIALOG_LENGTH, SwingConstants.SWING_GETPWD_DIALOG_HEIGHT);
		getContentPane().add(mainpanel);
		setLocationRelativeTo(getOwner());
	}

	public char[] getpassword() {
		setVisible(true);
		// After Cancel this is null, even if characters were typed.
		return m_bOK ? PasswordField.getPassword() : null;
	}

	/**
	 * This reports the outcome of the last close without showing the dialog, so it has meaning
	 * only after getpassword has returned.
	 */
	public boolean IsOK() {
		return m_bOK;
	}
}
