/*
 * Shows a modal confirmation owned by the main tree's frame: OK closes it and then calls
 * initTokenAction on the tree, while Cancel only closes it. The constructors build and display the
 * dialog themselves. The first-show flag picks which title and message text appear, both at start
 * and on each language refresh.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WarningDialog extends JDialog implements LanguageChangeListener {
	private static final long serialVersionUID = 1L;
	
	private JLabel questionLabel = new JLabel("",JLabel.LEFT);
	
	private JLabel contentFirst = new JLabel("",JLabel.LEFT);
	
	private JLabel contentSecond = new JLabel("",JLabel.LEFT);
	
	private mainTree mMainTree = null;
	
	JPanel mainpanel = new JPanel();
	
	private JButton OKButton = new JButton();
	
	private JButton CancelButton = new JButton();
	
	private boolean m_bSuccessed = false;
	
	public boolean Successed(){		
		return m_bSuccessed;
	}
	private boolean m_bFirstShow = true;
	
	private ResourceManager rm = ResourceManager.getInstance();
    /**
     * Re-reads the title, body text and button labels from rm; the flag chooses between the first
     * and second variants, so the text matches how the dialog was created.
     */
    public void updateResource() {
		if(m_bFirstShow)
		{
	    	setTitle(rm.getString("warning.dialog.titlefirst"));
			contentFirst.setText(new StringBuilder("<html>").append(rm.getString("warning.dialog.content.firstinfo")).append("</html>").toString());
		}
		else{
			setTitle(rm.getString("warning.dialog.titlesecond"));
			contentFirst.setText(new StringBuilder("<html>").append(rm.getString("warning.dialog.content.secondtinfo")).append("</html>").toString());
		}
		OKButton.setText(rm.getString("warning.dialog.btn.ok"));
		CancelButton.setText(rm.getString("warning.dialog.btn.cancel"));
	}
	
	
	/**
	 * Assigns m_bFirstShow before jbInit, because jbInit calls updateResource, which reads the
	 * flag. It ends with setVisible(true); the dialog is modal, so the constructor returns only
	 * after the user closes it, and an exception in jbInit skips showing it.
	 */
	public WarningDialog(mainTree mMainTree,boolean bFirstShow)  {
		super(mMainTree.getMainFrame());
		this.mMainTree = mMainTree;
		m_bFirstShow = bFirstShow;
		setModal(true);
    	
		if(bFirstShow) {
    		setTitle(rm.getString("warning.dialog.titlefirst"));
    	} else {
    		setTitle(rm.getString("warning.dialog.titlesecond"));
    	}
        rm.addListener(this);
		try{
			jbInit();
		}catch (Exception e){
		    e.printStackTrace();
	        return;
		}
		setVisible(true);
	}
	
	
	/**
	 * Behaves like the two-argument form with the first-show texts, since m_bFirstShow keeps its
	 * default of true.
	 */
	public WarningDialog(mainTree mMainTree)  {
		super(mMainTree.getMainFrame());
		this.mMainTree = mMainTree;
		setModal(true);
    	setTitle(rm.getString("warning.dialog.titlefirst"));
        rm.addListener(this);
		try{
			jbInit();
		}catch (Exception e){
		    e.printStackTrace();
	        return;
		}
		setVisible(true);
	}


	/**
	 * Centers the dialog on screen, capping the size used at the screen size; the 480×160 size set
	 * in jbInit lands at 720, 460 on a 1920×1080 screen.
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

	private void closeWindows() {
		this.dispose();
	}

	/**
	 * Places every component at fixed pixel bounds in a 480×160 window; the texts come from
	 * updateResource before layout, and the button labels are then set again from rm.
	 */
	private void jbInit() throws Exception {
				
		setResizable(false);
		updateResource();
		mainpanel.setLayout(null);
		
		questionLabel.setBounds(20,10,440,10);
		
		mainpanel.add(questionLabel);
		
		contentFirst.setBounds(30,20,440,40);
		contentFirst.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		mainpanel.add(contentFirst);
		
		contentSecond.setBounds(30,50,440,10);
		contentSecond.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		mainpanel.add(contentSecond);
		
		OKButton.setText(rm.getString("warning.dialog.btn.ok"));
		CancelButton.setText(rm.getString("warning.dialog.btn.cancel"));
				
		OKButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Disposes the dialog first and only then starts initTokenAction on the tree, so
				// the action runs after this dialog is gone.
				closeWindows();

				mMainTree.initTokenAction();
				
			}
		});
		OKButton.setBounds(355,80,100,20);
		OKButton.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		mainpanel.add(OKButton);
		
		CancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindows();
			}
		});		
		CancelButton.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		CancelButton.setBounds(30,80,100,20);
		mainpanel.add(CancelButton);
		
		setSize(480,160);
		getContentPane().add(mainpanel);
	}
}
