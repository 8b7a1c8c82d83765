/*
 * Shows a modal dialog that changes either the SO PUK or the user PIN on a P11Token, picking the
 * role from the token's login state or from the who flag, depending on the constructor. A
 * constructor fixes the role and the length bounds, builds the fixed-position form in jbInit, then
 * calls show, which centres the window and displays it. The dialog is key listener for its own
 * fields and buttons: keyTyped filters characters and maps Enter and Esc, and keyReleased enforces
 * the maximum length and updates a strength hint. OnOK validates the entries, calls the token
 * session and records the outcome, which callers read through Successed and getSO. The two adapter
 * classes forward button clicks to the dialog, and updateResource relabels it after a language
 * change.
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
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;

/**
 * 修改机主PIN码或维权人PUK码的对话框
 *
 */
public class SetPin extends JDialog implements LanguageChangeListener,
		KeyListener {
	private static final long serialVersionUID = 1L;
	/** p11Token实体 */
	P11Token m_p11token = null;
	/** 操作的用户身份（维权人or机主） */
	boolean m_userType = false;
	/**
	 * Scratch flag for OnOK: it is reset to true on each attempt and cleared once the new PIN
	 * holds a digit or ASCII letter, so true afterwards means it holds neither.
	 */
	boolean m_specialchall = true;
	/** 语言资源配置管理器 */
	private ResourceManager rm = ResourceManager.getInstance();
	/**
	 * Both values are parsed from the user PIN resources while the fields initialise, before any
	 * constructor body runs, so a non-numeric resource throws NumberFormatException outside the
	 * constructors' try blocks; they only seed the m_ bounds, which the constructors replace.
	 */
	long lMaxLen = Integer.valueOf(rm.getString("pin.maxlen")).intValue();
	long lMinLen = Integer.valueOf(rm.getString("pin.minlen")).intValue();

	/** 系统配置的PIN码最大长度 */
	private long m_lMaxLen = lMaxLen;
	/** 系统配置的最小PIN码长度 */
	private long m_lMinLen = lMinLen;
	/**
	 * @return 新设置的维权人密码
	 */
	public String getSO() {
		return m_strSO;
	}

	/**
	 * Filled only when an SO PUK change succeeds; it stays null for user PIN changes, failures and
	 * cancels.
	 */
	private String m_strSO = null;
	/** 是否以默认初始密码作为旧密码（此时不显示旧密码框） */
	private boolean m_bNoChanged = false;
	/**
	 * Set by the constructors from the title resources and reused as the caption of the result and
	 * mismatch boxes OnOK shows.
	 */
	String m_title = null;

	JPanel mainpanel = new JPanel();
	/** pin码长度提示标签 */
	JLabel jLabelPinLength = new JLabel(SystemLocale.getDlgPinLength(),
			SwingConstants.LEFT);
	JLabel jLabelPinRange = new JLabel(SystemLocale.getDlgPinRange(),
			SwingConstants.LEFT);

	/** 当前PIN码 */
	JLabel jLabelOldPin = new JLabel(SystemLocale.getDlgOldPin(), SwingConstants.LEFT);
	/**
	 * When m_bNoChanged is set, this field is filled with init.pin, disabled and kept off the
	 * panel, yet OnOK still reads and length-checks it as the old value.
	 */
	JPasswordField OldPasswordField = new JPasswordField();
	/** 新输入的PIN码 */
	JLabel jLabelNewPin = new JLabel(SystemLocale.getDlgNewPin(), SwingConstants.LEFT);
	JPasswordField NewPasswordField = new JPasswordField();
	JLabel jLabelConfirmPin = new JLabel(SystemLocale.getDlgConfirmPin(),
			SwingConstants.LEFT);
	/**
	 * Confirmation entry; OnOK requires it to equal NewPasswordField character for character.
	 */
	JPasswordField rePasswordField = new JPasswordField();
	/**
	 * Both buttons also get this dialog as key listener in jbInit, so Enter and Esc work while a
	 * button has focus.
	 */
	JButton OKButton = new JButton();
	JButton CancelButton = new JButton();

	/** 新PIN码密码强度提示信息标签 */
	JLabel jLabelPinTip = new JLabel(" ", SwingConstants.LEFT);
	/** 是否修改成功 */
	private boolean m_bSuccessed = false;

	/**
	 * 是否操作成功
	 *
	 * @return true修改成功，false修改失败
	 */
	public boolean Successed() {
		// True only after setPin returned 0 in OnOK; cancel, Esc and every error path leave it
		// false.
		return m_bSuccessed;
	}

	/**
	 * Called back by the resource manager after a language change, since each constructor
	 * registers the dialog as a listener; it rebuilds the same texts as jbInit, PUK texts when
	 * m_userType is false and PIN texts when true. Equal min and max resources show one number,
	 * e.g. 6 and 6 gives 6, while 6 and 16 gives 6-16. The title and the strength hint are left
	 * unchanged.
	 */
	public void updateResource() {
		if (!m_userType) {
			if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.puklength"))
								.append(" ")
								.append(rm.getString("label.pinrangeso"))
								.append(rm.getString("puk.minlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			} else {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.puklength"))
								.append(" ")
								.append(rm.getString("label.pinrangeso"))
								.append(rm.getString("puk.minlen"))
								.append("-")
								.append(rm.getString("puk.maxlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			}
			jLabelOldPin.setText(rm.getString("label.oldpuk"));
			jLabelNewPin.setText(rm.getString("label.newpuk"));
			jLabelConfirmPin.setText(rm.getString("label.confirmsopin"));
		}else{
			if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.pinlength"))
								.append(" ")
								.append(rm.getString("label.pinrange"))
								.append(rm.getString("pin.minlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			} else {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.pinlength"))
								.append(" ")
								.append(rm.getString("label.pinrange"))
								.append(rm.getString("pin.minlen"))
								.append("-")
								.append(rm.getString("pin.maxlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			}
			jLabelOldPin.setText(rm.getString("label.oldpin"));
			jLabelNewPin.setText(rm.getString("label.newpin"));
			jLabelConfirmPin.setText(rm.getString("label.confirmusrpin"));
		}
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
	}
	/**
	 * 密码类型标题
	 */
	public interface TITLE {
		/** 维权人密码标签 */
		public String SO = SystemLocale.getDlgSOPin();
		/** 机主密码标签 */
		public String User = SystemLocale.getDlgUserPin();
		/** 未登录时，使用此名称 */
		public String UNKNOW = "Login";
	}

	/**
	 * 键盘敲击事件
	 *
	 * 若点敲击的是回车键，若焦点在cancel按钮上则关闭当前对话框，否则调用OnOK方法；
	 * 若敲击的是ESC键，则关闭当前对话框；
	 *
	 * @param event
	 */
	public void keyTyped(KeyEvent event) {
		char ch = event.getKeyChar(); // 获取敲击键所对应的字符
		if (ch == KeyEvent.VK_ENTER) // 当敲击的是回车键
		{
			if (this.CancelButton.isFocusOwner()) // cancel按钮获取了焦点
			{
				dispose(); // 关闭当前对话框
				return;
			}
			// Reached for Enter on a password field or on the OK button, so Enter and clicking OK
			// run the same validation.
			OnOK(); // 进行数据校验
			return;
		} else if (ch == KeyEvent.VK_ESCAPE) // 当敲击的是ESC键值时，
		{
			dispose(); // 关闭对话框
			return;
		} else if ((ch != KeyEvent.VK_BACK_SPACE) && (ch < 0x20 || ch > 0x7E)) {
			// Only printable ASCII may be typed; anything else is dropped before the field
			// inserts it.
			event.setKeyChar('\f');
		}
	}

	/**
	 * Required by KeyListener; keyTyped and keyReleased do all the handling.
	 */
	public void keyPressed(KeyEvent event) {
	}

	/**
	 *
	 * 键盘释放事件
	 *
	 * 检查新密码中是否含有数字、字母和其它符号，并据此给出密码强度提示
	 */
	public void keyReleased(KeyEvent event) {
		// Builds the length error text for the current role, returns early for control characters
		// while the focused field is within the maximum, clears the focused field and shows that
		// text once it exceeds m_lMaxLen, and otherwise grades the new PIN by how many of three
		// character classes it contains.
		boolean bHasDigit = false;
		boolean bHasLetter = false;
		boolean bHasSpecial = false;
		char ch = event.getKeyChar(); // 获取敲击键所代表的字符
		String strMsg = null;
		String strTitle = null;
		if (!m_userType) {
			strMsg = rm.getString("label.puklength");
			strMsg += " ";
			if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
				strMsg += rm.getString("label.pinrangeso")
						+ rm.getString("puk.minlen")
						+ rm.getString("label.labelrangetip");
			} else {
				strMsg += rm.getString("label.pinrangeso")
						+ rm.getString("puk.minlen")
						+ "-"
						+ rm.getString("puk.maxlen")
						+ rm.getString("label.labelrangetip");
			}
			strTitle = rm.getString("label.puklength");
		} else {
			strMsg = rm.getString("label.pinlength");
			strMsg += " ";
			if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
				strMsg += rm.getString("label.pinrange")
						+ rm.getString("pin.minlen")
						+ rm.getString("label.labelrangetip");
			} else {
				strMsg += rm.getString("label.pinrange")
						+ rm.getString("pin.minlen")
						+ "-"
						+ rm.getString("pin.maxlen")
						+ rm.getString("label.labelrangetip");
			}
			strTitle = rm.getString("label.pinlength");
		}
		// The grade always comes from the new PIN field, whichever field received the key.
		String strpwd = String.valueOf(this.NewPasswordField.getPassword());

		// Backspace is excluded so deleting a character still regrades the hint; other control
		// characters such as Enter return here while the focused field has not passed the maximum,
		// so they neither regrade nor trigger the overflow reset below.
		if ((ch != KeyEvent.VK_BACK_SPACE) && (ch < 0x20 || ch > 0x7E)
				&& (((OldPasswordField.getPassword().length <= m_lMaxLen) && OldPasswordField
						.isFocusOwner())
				|| ((NewPasswordField.getPassword().length <= m_lMaxLen) && NewPasswordField
						.isFocusOwner())
				|| ((rePasswordField.getPassword().length <= m_lMaxLen) && rePasswordField
						.isFocusOwner()))) // 键入的是非法字符且长度未超出规定
		{
			event.setKeyChar('\f'); // 设置忽略键入的字符
			return;
		}
		char[] cstrpwd = strpwd.toCharArray();
		// Classes cover printable ASCII: digits 0-9, letters A-Z and a-z, and every other
		// printable character, space included, as special, so ab 1 with its space counts all
		// three.
		for (int i = 0; i < strpwd.length(); i++) {
			if (cstrpwd[i] >= '0' && cstrpwd[i] <= '9') {
				bHasDigit = true;
			}
			if ((cstrpwd[i] >= 0x41 && cstrpwd[i] <= 0x5A)
					|| (cstrpwd[i] >= 0x61 && cstrpwd[i] <= 0x7A)) {
				bHasLetter = true;
			}
			if ((cstrpwd[i] >= 0x20 && cstrpwd[i] <= 0x2f)
					|| (cstrpwd[i] >= 0x3a && cstrpwd[i] <= 0x40)
					|| (cstrpwd[i] >= 0x5b && cstrpwd[i] <= 0x60)
					|| (cstrpwd[i] >= 0x7b && cstrpwd[i] <= 0x7e)) {
				bHasSpecial = true;
			}
		}
		// Only the focused field is checked: with a maximum of 16 the 17th character clears that
		// field and shows the length message; the hint is blanked for the new and confirm fields
		// but not for the old one.
		if (OldPasswordField.getPassword().length > m_lMaxLen
				&& this.OldPasswordField.isFocusOwner()) // 页面获取了焦点，且输入超出了最大值
		{
			event.setKeyChar('\f'); // 忽略输入的字符
			this.OldPasswordField.setText(null); // 重置密码框
			this.OldPasswordField.requestFocus(); // 设置密码框获取焦点
			JOptionPane.showMessageDialog(this, strMsg, strTitle,
					JOptionPane.ERROR_MESSAGE);
			return;
		} else if (NewPasswordField.getPassword().length > m_lMaxLen
				&& NewPasswordField.isFocusOwner()) // 页面获取了焦点，且输入超出了最大值
		{
			event.setKeyChar('\f'); // 忽略输入的字符
			this.NewPasswordField.setText(null); // 重置密码框
			this.NewPasswordField.requestFocus(); // 设置密码框获取焦点
			jLabelPinTip.setText("");
			JOptionPane.showMessageDialog(this, strMsg, strTitle,
					JOptionPane.ERROR_MESSAGE);
			return;
		} else if (rePasswordField.getPassword().length > m_lMaxLen
				&& rePasswordField.isFocusOwner()) {
			event.setKeyChar('\f'); // 忽略输入的字符
			this.rePasswordField.setText(null); // 重置密码框
			this.rePasswordField.requestFocus(); // 设置密码框获取焦点
			jLabelPinTip.setText("");
			JOptionPane.showMessageDialog(this, strMsg, strTitle,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Three classes give tips.password3, any two tips.password2, exactly one tips.password1,
		// and an empty field an empty hint; e.g. abc1 has letters and a digit and gets
		// tips.password2.
		if (NewPasswordField.isFocusOwner()) // 在输入新密码标签中
		{
			if (bHasDigit && bHasLetter && bHasSpecial) {
				jLabelPinTip.setText(new StringBuilder().append("<html>")
						.append(rm.getString("tips.password3")).append("</html>")
						.toString());
			} else if ((bHasDigit && bHasLetter)
					|| (bHasDigit && bHasSpecial)
					|| (bHasLetter && bHasSpecial)) {
				jLabelPinTip.setText(new StringBuilder().append("<html>")
						.append(rm.getString("tips.password2")).append("</html>")
						.toString());
			} else if ((bHasDigit == false) && (bHasLetter == false)
					&& (bHasSpecial == false)) {
				jLabelPinTip.setText("<html></html>");
			} else {
				jLabelPinTip.setText(new StringBuilder().append("<html>")
						.append(rm.getString("tips.password1")).append("</html>")
						.toString());
			}

		}

	}

	/**
	 * 应用程序构造方法
	 *
	 * @param title
	 *            对话框的标题
	 * @param modal
	 *            是否为模态对话框
	 * @param p11token
	 *            当前操作的P11Token引用
	 */
	public SetPin(Frame frame, String title, boolean modal, P11Token p11token,
			boolean who) {
		// The listener is registered before the login check, so it is added even when the dialog
		// is disposed without being shown.
		super(frame, title, modal);
		rm.addListener(this); // 添加语言资源监听管理
		// Initialize Parameters
		try {
			m_userType = who;
			m_p11token = p11token;
			/** SO（维权人或机主）PIN码最大长度 */
			long lMaxPinLen = 0;

			/** SO（维权人或机主）PIN码最小长度 */
			long lMinPinLen = 0;

			// The login state, not the who argument, picks PUK or PIN here: 0 selects the SO path
			// and 1 the user path. With any other value the dialog is disposed and not shown.
			if (p11token.whoLogin() == 0L) { // 维权人已登录
				m_title = rm.getString("title.setsopin");

				/** 系统配置维权人PUK码最大长度 */
				lMaxPinLen = Integer.valueOf(rm.getString("puk.maxlen"))
						.intValue();

				/** 系统配置维权人PUK码最小长度 */
				lMinPinLen = Integer.valueOf(rm.getString("puk.minlen"))
						.intValue();
				m_lMaxLen = lMaxPinLen;
				m_lMinLen = lMinPinLen;
				m_userType = false;
			} else if (p11token.whoLogin() == 1L) { // 机主已登录
				m_title = rm.getString("title.setuserpin");

				/** 系统配置机主PIN码最大长度 */
				lMaxPinLen = Integer.valueOf(rm.getString("pin.maxlen"))
						.intValue();

				/** 系统配置机主PIN码最小长度 */
				lMinPinLen = Integer.valueOf(rm.getString("pin.minlen"))
						.intValue();
				m_lMaxLen = lMaxPinLen;
				m_lMinLen = lMinPinLen;
				m_userType = true;
			} else {
				this.dispose();
				return;
			}
			// Replaces the caller's title given to super with the role title.
			this.setTitle(m_title);
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs even when jbInit throws, since the catch only prints the trace; when modal is true,
		// show blocks until dispose, so Successed and getSO hold the result once the constructor
		// returns.
		this.show();
	}

	/**
	 * Always modal and untitled at first; unlike the constructor above, who alone picks PUK
	 * (false) or PIN (true), and bNoChanged makes the old value init.pin from the resources.
	 */
	public SetPin(Frame frame, boolean bNoChanged, P11Token p11token,
			boolean who) {
		super(frame, null, true);
		m_bNoChanged = bNoChanged;
		rm.addListener(this); // 添加语言资源监听管理

		// Initialize Parameters
		try {
			m_userType = who;
			m_p11token = p11token;

			/** SO（维权人或机主）PIN码最大长度 */
			long lMaxPinLen = 0;

			/** SO（维权人或机主）PIN码最小长度 */
			long lMinPinLen = 0;

			if (!m_userType) {
				m_title = rm.getString("title.setsopin");

				/** 系统配置维权人PUK码最大长度 */
				lMaxPinLen = Integer.valueOf(rm.getString("puk.maxlen"))
						.intValue();

				/** 系统配置维权人PUK码最小长度 */
				lMinPinLen = Integer.valueOf(rm.getString("puk.minlen"))
						.intValue();
				m_lMaxLen = lMaxPinLen;
				m_lMinLen = lMinPinLen;
			} else if (m_userType) {
				m_title = rm.getString("title.setuserpin");

				/** 系统配置机主PIN码最大长度 */
				lMaxPinLen = Integer.valueOf(rm.getString("pin.maxlen"))
						.intValue();

				/** 系统配置机主PIN码最小长度 */
				lMinPinLen = Integer.valueOf(rm.getString("pin.minlen"))
						.intValue();
				m_lMaxLen = lMaxPinLen;
				m_lMinLen = lMinPinLen;
			}
			this.setTitle(m_title);
			jbInit();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Blocks until the dialog is disposed, as this dialog is always modal.
		this.show();
	}

	/**
	 * 构造方法
	 *
	 * @param p11token
	 *            当前操作的P11Token引用
	 */
	public SetPin(P11Token p11token, boolean who) {
		// Parentless, untitled, modal form; the role still comes from the token's login state, not
		// from who.
		this((Frame) null, (String) null, true, p11token, who);
	}

	/**
	 * 防止Dialog显示越界
	 */
	public void show() {
		// Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// getSize gives the 380 by 230 set in jbInit; it is clamped to the screen before centring,
		// so on a 1920 by 1080 screen the dialog lands at (770, 425).
		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width)
			frameSize.width = screenSize.width;
		this.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
		super.show();
	}

	/** 对页面控件的初始化操作方法 */
	private void jbInit() throws Exception {
		this.setResizable(false);// 不允许窗体改大小。

		this.setIconImage(new ImageIcon(login.class.getResource("/res/logo.jpg"))
				.getImage()); // 设置当前窗体的图标

		// JPasswordField turns input methods off by default; these calls turn them back on, and
		// keyTyped then screens the characters typed.
		OldPasswordField.enableInputMethods(true);
		NewPasswordField.enableInputMethods(true);
		rePasswordField.enableInputMethods(true);

		// init the password field
		OldPasswordField.setMinimumSize(new Dimension(120, 22));
		NewPasswordField.setPreferredSize(new Dimension(120, 22));
		rePasswordField.setPreferredSize(new Dimension(120, 22));

		// Each field reports keys to this dialog, driving the filtering in keyTyped and the hint
		// in keyReleased.
		OldPasswordField.addKeyListener(this);
		NewPasswordField.addKeyListener(this);
		rePasswordField.addKeyListener(this);

		// The prefilled init.pin becomes the old value OnOK sends to the token.
		if (m_bNoChanged) {
			/** 旧密码框填入默认初始密码 */
			OldPasswordField.setText(rm.getString("init.pin"));
			OldPasswordField.setEnabled(false);
		}
		/** 应用程序确定按钮 */
		OKButton.setText(rm.getString("btn.ok"));
		// The adapters forward clicks to OKButton_actionPerformed and
		// CancelButton_actionPerformed.
		OKButton.addActionListener(new SetPin_OKButton_actionAdapter(this));

		/** 应用程序取消按钮 */
		CancelButton.setText(rm.getString("btn.cancel"));
		CancelButton.addActionListener(new SetPin_CancelButton_actionAdapter(
				this));

		OKButton.addKeyListener(this);
		CancelButton.addKeyListener(this);

		// The same texts are built in updateResource, so both places must change together.
		if (!m_userType) {
			if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.puklength"))
								.append(" ")
								.append(rm.getString("label.pinrangeso"))
								.append(rm.getString("puk.minlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			} else {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.puklength"))
								.append(" ")
								.append(rm.getString("label.pinrangeso"))
								.append(rm.getString("puk.minlen"))
								.append("-")
								.append(rm.getString("puk.maxlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			}
			jLabelOldPin.setText(rm.getString("label.oldpuk"));
			jLabelNewPin.setText(rm.getString("label.newpuk"));
			jLabelConfirmPin.setText(rm.getString("label.confirmsopin"));
		}else{
			if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.pinlength"))
								.append(" ")
								.append(rm.getString("label.pinrange"))
								.append(rm.getString("pin.minlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			} else {
				jLabelPinLength
						.setText(new StringBuilder()
								.append("<html>")
								.append(rm.getString("label.pinlength"))
								.append(" ")
								.append(rm.getString("label.pinrange"))
								.append(rm.getString("pin.minlen"))
								.append("-")
								.append(rm.getString("pin.maxlen"))
								.append(rm.getString("label.labelrangetip"))
								.append("</html>").toString());
			}
			jLabelOldPin.setText(rm.getString("label.oldpin"));
			jLabelNewPin.setText(rm.getString("label.newpin"));
			jLabelConfirmPin.setText(rm.getString("label.confirmusrpin"));
		}

		// set labels
		mainpanel.setLayout(null);
		// With the null layout each component needs explicit bounds; the old row sits at y 25.
		jLabelOldPin.setBounds(20, 25, 150, 20);

		int inputX = 170; // 输入框统一位置

		OldPasswordField.setBounds(inputX, 25, 170, 20);

		// The old row is only added when the old value is typed by hand.
		if (!m_bNoChanged) {
			mainpanel.add(jLabelOldPin);
			mainpanel.add(OldPasswordField);
		}
		// Rows are 30 pixels apart: with the old row the new row is at 25 + 30 = 55 and the
		// confirm row at 85, without it at 30 and 60.
		int labelY = 25 * (m_bNoChanged ? 0 : 1) + 20 + 10;
		jLabelNewPin.setBounds(20, labelY, 150, 20);
		mainpanel.add(jLabelNewPin);
		NewPasswordField.setBounds(inputX, labelY, 170, 20);
		mainpanel.add(NewPasswordField);
		labelY = labelY + 20 + 10;
		jLabelConfirmPin.setBounds(20, labelY, 150, 20);
		mainpanel.add(jLabelConfirmPin);
		rePasswordField.setBounds(inputX, labelY, 170, 20);
		mainpanel.add(rePasswordField);
		labelY = labelY + 20 + 10;

		int labelLength = 320;

		// The length hint sits 30 pixels below the confirm row, at y 115 or 90, and the strength
		// hint 25 pixels lower; both are 40 high and top-aligned so wrapped HTML text fits.
		jLabelPinLength.setBounds(20, labelY, labelLength, 40);
		jLabelPinLength.setVerticalAlignment(SwingConstants.TOP);
		mainpanel.add(jLabelPinLength);

		int labelYT = labelY + 20 + 5;
		jLabelPinTip.setBounds(20, labelYT, labelLength, 40);
		jLabelPinTip.setVerticalAlignment(SwingConstants.TOP);
		mainpanel.add(jLabelPinTip);

		// 按钮坐标
		int buttonY = labelY + 40 + 20 - 15;

		// Buttons sit 45 pixels below the length hint, e.g. y 160 with the old row, with Cancel at
		// x 170 + 70 = 240.
		OKButton.setBounds(20, buttonY, 100, 25);
		mainpanel.add(OKButton);

		int buttonX = inputX + 70;
		CancelButton.setBounds(buttonX, buttonY, 100, 25);
		mainpanel.add(CancelButton);

		// layout the panel
		this.setSize(380, 230);

		// The fixed 380 by 230 size set just before is what show centres.
		this.getContentPane().add(mainpanel);
	}

	/**
	 * CANCEL按钮事件
	 *
	 * @param e
	 */
	void CancelButton_actionPerformed(ActionEvent e) {
		// Closes without touching the token, so Successed stays false.
		dispose(); // 关闭对话框
	}

	/**
	 * OKButton的事件响应方法。
	 *
	 * 若新密码框和重复密码框密码一致且长度符合系统要求，则修改密码； 若修改密码不合法或与重复密码不等，抛出提示信息。
	 */
	private void OnOK() {
		// Validates the three entries, logs the SO in with the old PUK when needed, calls setPin
		// on the token session and turns its return value into a message, logging out and
		// disposing as needed. It returns early with fields cleared when the new and confirm
		// entries differ or, for the user role, when the new PIN equals init.pin or has no digit
		// or letter.
		char[] oldpassw = null;// 旧密码数据
		char[] newpassw = null;// 新密码数据
		char[] repassw = null;// 重复输入新密码数据


		/** 修改密码时p11自接口返回值 */
		long rlv = 7;
		// Reset on each attempt because the loop below only ever clears it.
		m_specialchall = true;
		repassw = this.rePasswordField.getPassword(); // 初始化重复输入密码数据
		newpassw = this.NewPasswordField.getPassword(); // 复制新密码数据
		oldpassw = this.OldPasswordField.getPassword(); // 复制旧密码数据

		/** P11Session */
		P11Session session = this.m_p11token.getP11Session();

		jLabelPinTip.setText("");
		// Each entry outside m_lMinLen to m_lMaxLen is cleared here, and the error box comes from
		// the final else once the range text is built; with bounds 6 to 16, a 4-character new PIN
		// is cleared even if it matches the confirmation.
		if ((repassw.length < m_lMinLen) || (repassw.length > m_lMaxLen)) {
			this.rePasswordField.setText(null);
			this.rePasswordField.requestFocus(true);
		}
		if ((newpassw.length < m_lMinLen) || (newpassw.length > m_lMaxLen)) {
			this.NewPasswordField.setText(null);
			this.NewPasswordField.requestFocus(true);
		}
		if ((oldpassw.length < m_lMinLen) || (oldpassw.length > m_lMaxLen)) {
			this.OldPasswordField.setText(null);
			this.OldPasswordField.requestFocus(true);
		}

		/** 修改密码时的提示信息 */
		StringBuffer msg = new StringBuffer();
		String strTitle = null;
		String strNoEqual = null;
		String strChangeError = null;
		String strPINerror = null;
		// Builds the range text and picks the role's message keys; strPINerror is only used by the
		// user-only checks, so it stays null for the SO role.
		if (!m_userType) {
			msg.append(rm.getString("label.puklength"));
			msg.append(" ");
			msg.append(rm.getString("label.pinrangeso"));
			if (rm.getString("puk.minlen").equals(rm.getString("puk.maxlen"))) {
				msg.append(rm.getString("puk.minlen"));
			} else {
				msg.append(rm.getString("puk.minlen") + "-"
						+ rm.getString("puk.maxlen"));
			}
			msg.append(rm.getString("label.labelrangetip"));

			strTitle = rm.getString("label.puklength");
			strNoEqual = rm.getString("err.puknotequa");
			strChangeError = rm.getString("err.changepuk");
		} else {
			msg.append(rm.getString("label.pinlength"));
			msg.append(" ");
			msg.append(rm.getString("label.pinrange"));
			if (rm.getString("pin.minlen").equals(rm.getString("pin.maxlen"))) {
				msg.append(rm.getString("pin.minlen"));
			} else {
				msg.append(rm.getString("pin.minlen") + "-"
						+ rm.getString("pin.maxlen"));
			}
			msg.append(rm.getString("label.labelrangetip"));

			strTitle = rm.getString("label.pinlength");
			strNoEqual = rm.getString("err.pinnotequa");
			strChangeError = rm.getString("err.changepin");
			strPINerror = rm.getString("warning.pintype");
		}

		if ((repassw.length >= m_lMinLen) && (repassw.length <= m_lMaxLen)
				&& (newpassw.length >= m_lMinLen)
				&& (newpassw.length <= m_lMaxLen)
				&& (oldpassw.length >= m_lMinLen)
				&& (oldpassw.length <= m_lMaxLen)) // 所有密码的长度均在要求的范围内
		{
			if (!Arrays.equals(newpassw, repassw)) // 新密码与重复密码不等
			{
				JOptionPane.showMessageDialog(this, strNoEqual, this.m_title,
						JOptionPane.ERROR_MESSAGE);
				this.rePasswordField.setText(null);
				this.NewPasswordField.setText(null);
				this.NewPasswordField.setFocusable(true);
				this.NewPasswordField.requestFocus();
				return;
			}
			// Any digit or ASCII letter clears m_specialchall, so it stays true only for PINs made
			// solely of other characters, e.g. !@#$%^.
			for (int i = 0; i < newpassw.length; i++) {
				if (((newpassw[i] >= '0') && (newpassw[i] <= '9'))
						|| ((newpassw[i] >= 'A') && (newpassw[i] <= 'Z'))
						|| ((newpassw[i] >= 'a') && (newpassw[i] <= 'z'))) {
					m_specialchall = false;
				}
			}
			if (m_userType) // 若当前用户为机主，
			{
				// 新密码不能等于初始密码
				if (Arrays.equals(newpassw, rm.getString("init.pin")
						.toCharArray())) {
					JOptionPane.showMessageDialog(this, strPINerror,
							this.m_title, JOptionPane.ERROR_MESSAGE);
					this.rePasswordField.setText(null);
					this.NewPasswordField.setText(null);
					this.NewPasswordField.setFocusable(true);
					this.NewPasswordField.requestFocus();
					return;
				}
				// 新密码不能全部由特殊字符组成
				if (m_specialchall == true) {
					JOptionPane.showMessageDialog(this, strPINerror,
							this.m_title, JOptionPane.ERROR_MESSAGE);
					this.rePasswordField.setText(null);
					this.NewPasswordField.setText(null);
					this.NewPasswordField.setFocusable(true);
					this.NewPasswordField.requestFocus();
					return;
				}
			}

			// The range text is dropped so the buffer collects only the result message below.
			msg = null;
			msg = new StringBuffer(); // 清空原有提示信息

			/** 若修改维权人密码且当前用户未登录 */
			if ((!m_userType) && (!session.isSoLogin())) {
				// m_userType is false here, so this is an SO login with the old PUK, done before
				// setPin.
				rlv = session.login(m_userType, oldpassw);
				Long errorMask = new Long(0xFFFFFFF0L);
				Long errorCode = new Long(0x60000000);
				Long maskedCode = new Long(0);
				maskedCode = errorMask & rlv;
				// Login codes: 0x60000000 itself and 0xA4 are shown as locked and close the
				// dialog; 0x60000001 to 0x6000000F report the low four bits as tries left, e.g.
				// 0x60000003 gives 3; any other nonzero code returns without a message.
				if (rlv != 0) {
					if ((errorCode.compareTo(rlv) != 0) && (rlv != 0xA4)) {
						// 低4位为剩余重试次数
						if (errorCode.compareTo(maskedCode) == 0) {
							msg.append(strChangeError);
							long tryTimes = rlv & 0x0f;
							msg.append(rm.getString("err.retrytimes1"));
							msg.append(tryTimes);
							msg.append(rm.getString("err.retrytimes2"));
							this.OldPasswordField.setText(null);
							this.OldPasswordField.setFocusable(true);
							this.OldPasswordField.requestFocus();
							JOptionPane.showMessageDialog(this, msg.toString(),
									this.m_title, JOptionPane.ERROR_MESSAGE);
						}
					} else {
						// PUK已锁定
						msg.append(rm.getString("err.puklocked"));
						JOptionPane.showMessageDialog(this, msg.toString(),
								this.m_title, JOptionPane.ERROR_MESSAGE);
						this.dispose();
					}
					return;
				}
			}

			// The old value passed is the typed or prefilled old entry for either role.
			rlv = session.setPin(oldpassw, newpassw); // 修改密码，并返回修改是否成功
			Long errorMask = new Long(0xFFFFFFF0L);
			Long errorCode = new Long(0x60000000);
			Long maskedCode = new Long(0);
			maskedCode = errorMask & rlv;
			// The user session is logged out only after a failed change, while an SO session is
			// logged out whether the change worked or not.
			if (0 != rlv && m_userType && session.isUserLogin()) // 当前机主已登录
			{
				session.logout();
			}
			if (!m_userType && session.isSoLogin()) // 当前维权人已登录
			{
				session.logout();
			}

			// Same decoding as the login case: 0x60000000 and 0xA4 go to the locked branch,
			// 0x6000000X reports X tries left and keeps the dialog open, 0x30 shows an information
			// box and keeps it open, other nonzero codes close with a general error, and 0 is
			// success.
			if ((errorCode.compareTo(rlv) != 0) && (rlv != 0xA4)) {
				if (errorCode.compareTo(maskedCode) == 0) {
					// 低4位为剩余重试次数
					msg.append(strChangeError);
					long tryTimes = rlv & 0x0f;
					msg.append(rm.getString("err.retrytimes1"));
					msg.append(tryTimes);
					msg.append(rm.getString("err.retrytimes2"));
					this.OldPasswordField.setText(null);
					this.OldPasswordField.setFocusable(true);
					this.OldPasswordField.requestFocus();
					JOptionPane.showMessageDialog(this, msg.toString(),
							this.m_title, JOptionPane.ERROR_MESSAGE);
				} else if (rlv == 0x30) {
					msg.append(rm.getString("err.enterconfirebtn"));
					JOptionPane.showMessageDialog(this, msg.toString(),
							this.m_title, JOptionPane.INFORMATION_MESSAGE);
				} else if (0 != rlv) {
					msg.append(rm.getString("err.setpin"));
					JOptionPane.showMessageDialog(this, msg.toString(),
							this.m_title, JOptionPane.ERROR_MESSAGE);
					m_bSuccessed = false;
					this.dispose();
				} else {
					String strOK = null;
					if (!m_userType) {
						strOK = rm.getString("msg.setpuk.ok");
						// The field still holds the new PUK, so getSO returns it after the dialog
						// closes.
						m_strSO = new String(this.NewPasswordField.getPassword());
					} else {
						strOK = rm.getString("msg.setpin.ok");
					}
					// 修改成功后需要自动login
					if (m_userType && !session.isUserLogin()) {
						// The login result is not checked; success is reported either way.
						session.login(true, newpassw);
					}
					msg.append(strOK);
					JOptionPane.showMessageDialog(this, msg.toString(),
							this.m_title, JOptionPane.INFORMATION_MESSAGE);
					m_bSuccessed = true;
					this.dispose();
				}
			} else {
				// PIN已锁定
				if (!m_bNoChanged) {
					this.OldPasswordField.setText(null);
				}
				msg.append(rm.getString("err.pinlocked"));
				JOptionPane.showMessageDialog(this, msg.toString(),
						this.m_title, JOptionPane.ERROR_MESSAGE);
				this.dispose();
			}
		} else {
			// 判断用户输入的密码是否符合系统要求
			JOptionPane.showMessageDialog(this, msg.toString(), strTitle,
					JOptionPane.ERROR_MESSAGE);
			m_bSuccessed = false;
		}
	}

	/**
	 * OKBUtton按钮事件
	 *
	 * @param e
	 */
	void OKButton_actionPerformed(ActionEvent e) {
		// Same path as Enter in keyTyped.
		OnOK(); // 进行输入校验
	}
}

/**
 * 按钮监听类，实现ActionListener监听接口
 */
class SetPin_OKButton_actionAdapter implements java.awt.event.ActionListener {
	/** 所属对话框 */
	SetPin adaptee;

	/**
	 * 构造方法
	 *
	 * @param adaptee
	 */
	SetPin_OKButton_actionAdapter(SetPin adaptee) {
		// Keeps the dialog so clicks reach its package-private handler.
		this.adaptee = adaptee;
	}

	/**
	 * 实现按钮监听事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Forwards the click so the OK logic stays inside SetPin.
		adaptee.OKButton_actionPerformed(e);
	}
}

/**
 * CancelButton按钮监听类，实现ActionListener监听接口
 *
 */
class SetPin_CancelButton_actionAdapter implements java.awt.event.ActionListener {
	/** 所属对话框 */
	SetPin adaptee;

	/**
	 * 构造方法
	 *
	 * @param adaptee
	 */
	SetPin_CancelButton_actionAdapter(SetPin adaptee) {
		// Keeps the dialog so clicks reach its package-private handler.
		this.adaptee = adaptee;
	}

	/**
	 * 实现监听事件方法
	 */
	public void actionPerformed(ActionEvent e) {
		// Forwards the click, which disposes the dialog without calling the token.
		adaptee.CancelButton_actionPerformed(e);
	}
}
