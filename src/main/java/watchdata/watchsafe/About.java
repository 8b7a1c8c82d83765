/*
 * Builds the modal About dialog over the main window: a centred label with the logo and the
 * program's title, and an OK button below it that disposes the dialog. Texts are read from the
 * string bundle once, while the dialog is built, so they keep the language that was in force then.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help menu's modal About box: the logo, the program's title and OK.
 */
public class About extends JDialog {
	private static final long serialVersionUID = 1L;

	private ResourceManager rm = ResourceManager.getInstance();
	JButton OKButton = new JButton();

	public About(WatchSAFE ws) {
		super(ws, true);
		setTitle(rm.getString("menu.about"));
		setResizable(false);
		JLabel jLabelTitle = new JLabel(rm.getString("title.Main"),
				new ImageIcon(About.class.getResource("/res/logo.jpg")), JLabel.CENTER);
		OKButton.setText(rm.getString("btn.ok"));
		OKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(OKButton);
		getContentPane().add(jLabelTitle, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// pack sizes the dialog to its label and button before it is centred, because
		// setLocationRelativeTo uses the current size.
		pack();
		setLocationRelativeTo(ws);
	}
}
