/*
 * Asks for a file path in a modal dialog, either typed into a text field or filled in from a file
 * chooser. The constructor registers the dialog for language changes and lays it out. getPath then
 * shows the dialog, blocks until OK or Cancel disposes it, and returns the path those handlers
 * stored. The button texts follow language changes through updateResource; the label keeps the
 * text passed in.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for a file's path, typed or chosen with a file chooser. getPath shows it
 * and gives the path, or null when it was cancelled or left empty.
 */
public class GetFile extends JDialog implements LanguageChangeListener {
	private static final long serialVersionUID = 1L;

	JPanel mainpanel = new JPanel();
	JLabel jLabelPath = new JLabel("", JLabel.LEFT);
	JTextField PathText = new JTextField();
	JButton ChooseButton = new JButton("...");
	JButton OKButton = new JButton();
	JButton CancelButton = new JButton();
	/**
	 * Only the OK and Cancel handlers set this. Closing the dialog with the window's close box
	 * leaves the previous value, which starts as null.
	 */
	private String m_strPath = null;
	private ResourceManager rm = ResourceManager.getInstance();

	public GetFile(Frame frame, String title, String label) {
		super(frame, title, true);
		rm.addListener(this);
		jLabelPath.setText(label);
		jbInit();
	}

	public void updateResource() {
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
	}

	private void jbInit() {
		setResizable(false);
		// updateResource runs before the layout so that the buttons carry the current language's
		// texts from the start.
		updateResource();
		// With a null layout, every component is placed by setBounds from the SwingConstants
		// sizes, and some positions are computed from other sizes.
		mainpanel.setLayout(null);
		int x = SwingConstants.SWING_GETFILE_X;
		int y = SwingConstants.SWING_GETFILE_Y;
		jLabelPath.setBounds(x, y, SwingConstants.SWING_GETFILE_LABEL_LENGTH, SwingConstants.SWING_GETFILE_LABEL_HEIGHT);
		mainpanel.add(jLabelPath);
		// The text field row sits 25 pixels below the label, and the button row 30 pixels below
		// that.
		y += 25;
		PathText.setBounds(x, y, SwingConstants.SWING_GETFILE_INPUT_LENGTH, SwingConstants.SWING_GETFILE_INPUT_HEIGHT);
		mainpanel.add(PathText);
		ChooseButton.setBounds(x + SwingConstants.SWING_GETFILE_INPUT_LENGTH + 5, y,
				SwingConstants.SWING_GETFILE_CHOOSE_BUTTON_LENGTH, SwingConstants.SWING_GETFILE_CHOOSE_BUTTON_HEIGHT);
		mainpanel.add(ChooseButton);
		y += 30;
		OKButton.setBounds(x, y, SwingConstants.SWING_BUTTON_LENGTH, SwingConstants.SWING_BUTTON_HEIGHT);
		mainpanel.add(OKButton);
		// Cancel's right edge lines up with the chooser button's right edge: x + input length + 5
		// + chooser length, minus the button's own length.
		CancelButton.setBounds(x + SwingConstants.SWING_GETFILE_INPUT_LENGTH + SwingConstants.SWING_GETFILE_CHOOSE_BUTTON_LENGTH
				+ 5 - SwingConstants.SWING_BUTTON_LENGTH, y, SwingConstants.SWING_BUTTON_LENGTH, SwingConstants.SWING_BUTTON_HEIGHT);
		mainpanel.add(CancelButton);

		ChooseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Only an approved choice replaces the typed text; cancelling the chooser leaves
				// the field unchanged.
				if (chooser.showDialog(GetFile.this, rm.getString("btn.ok")) == JFileChooser.APPROVE_OPTION) {
					PathText.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		OKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty field counts as no path, so the caller gets null both for Cancel and
				// for OK on an empty field. Text made only of blanks is returned as typed.
				m_strPath = PathText.getText().length() == 0 ? null : PathText.getText();
				dispose();
			}
		});
		CancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_strPath = null;
				dispose();
			}
		});
		// Pressing Enter in the dialog triggers OK through the default button.
		getRootPane().setDefaultButton(OKButton);
		setSize(SwingConstants.SWING_GETFILE_DIALOG_LENGTH, SwingConstants.SWING_GETFILE_DIALOG_HEIGHT);
		getContentPane().add(mainpanel);
		setLocationRelativeTo(getOwner());
	}

	public String getPath() {
		// The dialog is modal, so setVisible blocks until a handler disposes it, and only then is
		// m_strPath read.
		setVisible(true);
		return m_strPath;
	}
}
