/*
 * Main Swing window for working with PKCS#11 tokens. It loads a native PKCS#11 library picked by
 * operating system, shows the library's info, builds a slot tree and a certificate tree, and
 * offers buttons to log in or out, change or unlock a PIN, import or delete certificates, and
 * rename a token. main builds the frame, shows it and calls UpdateUI, which runs openModule; the
 * refresh menu runs openModule again in reload mode. The button actions act on the slot selected
 * in m_mainTree, and the trees share m_mutex with the actions that hold it around token
 * operations.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;
import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Slot;
import watchdata.pkcs.pkcs11.P11SlotList;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

public class WatchSAFE extends JFrame implements LanguageChangeListener {
	
	private RefreshThread m_autorefreshth = null;  
	/**
	 * Lock shared with the slot and certificate trees through SetMutex; the PIN, unlock and rename
	 * actions acquire it around token work, and closing the window releases it.
	 */
	private Mutex m_mutex = null;

	public Mutex GetMutex() {
		return m_mutex;
	}
	public void SetMutex(Mutex mutex) {
		m_mutex = mutex;
	}

	P11Module m_p11module = null;

	mainTree m_mainTree = null;

	JToolBar mainToolBar = new JToolBar();

	JMenuBar mainMenuBar = new JMenuBar();

	JMenu FileMenu = new JMenu();
	
	JMenu LanguageMenu = new JMenu();
	
	JMenu HelpMenu = new JMenu();

	JLabel statusLabel = new JLabel();

	JSplitPane mainSplitPane = new JSplitPane();

	JSplitPane treeSplitPane = new JSplitPane();
	
	JScrollPane SlotTreeScrollPane = new JScrollPane();

	JScrollPane CertTreeScrollPane = new JScrollPane();

	JSplitPane infoSplitPane = new JSplitPane();

	JScrollPane infoScrollPane = new JScrollPane();

	JScrollPane detailsScrollPane = new JScrollPane();

	JMenu ModuleMenu = new JMenu();

	JMenuItem openModuleMenuItem = new JMenuItem();

	JMenuItem closeModuleMenuItem = new JMenuItem();

	JMenuItem exitMenuItem = new JMenuItem();
	
	JMenuItem updateMenuItem = new JMenuItem();

	
	JPanel loginPanel = new JPanel();
	JButton userLoginBtn = new JButton(" User Login ");
	JButton pukLoginBtn = new JButton("Admin Login");
	JButton logoutBtn = new JButton("   Logout   ");
	
	JPanel btnPanel = new JPanel();
	JButton changepinBtn = new JButton("Change PIN");
	JButton unlockpinBtn = new JButton("Unlock PIN");
	JButton importcertBtn = new JButton("Import Cert");
	JButton deletecertBtn = new JButton("Delete Cert");
	JButton renameBtn = new JButton("Rename Token");
	
	JPanel bigPanel = new JPanel();
	
	LoginAction usrLoginAction = new LoginAction("user");
	LoginAction soLoginAction = new LoginAction("so");
	LogoutAction logoutAction = new LogoutAction();
	SetPinAction setpinAction = new SetPinAction();
	UnlockPinAction unlockpinAction = new UnlockPinAction();
	ImportAction importAction = new ImportAction();
	DeleteAction deleteAction = new DeleteAction();
	RenameAction renameAction = new RenameAction();

	JMenuItem englishMenuItem = new JMenuItem();

	JMenuItem portugueseMenuItem = new JMenuItem();

	JMenuItem zhMenuItem = new JMenuItem();
	
	JMenuItem aboutMenuItem = new JMenuItem();

	/**
	 * Number of slots with a token present, as counted by the last openModule; it is 0 when no
	 * module could be loaded.
	 */
	private long m_lSlotCount = 0;
	
	/**
	 * When true, the next openModule finalizes the current library and loads it again; a
	 * successful reload clears it.
	 */
	private boolean m_bIsReload = false;

	public CertificateTree m_certTree = null;

	private ResourceManager rm = ResourceManager.getInstance();

	public ResourceManager GetResource() {
		return rm;
	}
	
	public void SetReloadModule(boolean bIsReload) {
		m_bIsReload = bIsReload;
	}
	
	/**
	 * Not Swing's updateUI, since Java names are case-sensitive. m_bOpenmodule stops a nested call
	 * while openModule is running, and the finally block clears it even if openModule throws.
	 */
	public void UpdateUI() {
		if(!m_bOpenmodule) {
			m_bOpenmodule = true;
			try {
				openModule(null);
			} finally {
				m_bOpenmodule = false;
			}
		}
	}

	/**
	 * LanguageChangeListener callback; it re-reads the title and the File and Help menu texts from
	 * the resource manager, and leaves all other labels as they are.
	 */
	public void updateResource() {
		setTitle(rm.getString("title.Main"));
		FileMenu.setText(rm.getString("menu.file"));
		exitMenuItem.setText(rm.getString("menu.exit"));
		updateMenuItem.setText(rm.getString("menu.refresh"));
		HelpMenu.setText(rm.getString("menu.help"));
		aboutMenuItem.setText(rm.getString("menu.about"));
	}
	
	/**
	 * Sets the en-US locale, builds the layout and centres the frame; a failure there is printed
	 * and construction goes on.
	 */
	public WatchSAFE() {
		rm.addListener(this);
		
		try {
			URL url = WatchSAFE.class.getResource("/res/logo.jpg");
			ResourceManager.getInstance().changeLang(new Locale("en", "US"));
			
			ImageIcon icon = new ImageIcon(url);
			jbInit();
			setPlace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Created outside the try, so processWindowEvent can release it even when the layout setup
		// threw.
		m_mutex = new Mutex();


		setTitle(rm.getString("title.Main"));

	}
	

	
	private static int iPort = 50000;

	private static JFrame frame = null;

	/**
	 * The frame is made visible before UpdateUI, so the dialogs openModule may raise have a shown
	 * parent.
	 */
	public static void main(String[] args) {
		WatchSAFE ws = new WatchSAFE();
		frame = ws;
		ws.setVisible(true);
		ws.UpdateUI();
	}

	/**
	 * Centres the frame, clamping its size to the screen first. With a 1920x1080 screen and the
	 * 620x450 frame set in jbInit, the location is ((1920-620)/2, (1080-450)/2) = (650, 315). It
	 * relies on jbInit having set the size; before that getSize would be 0x0.
	 */
	private void setPlace() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();

		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}

		setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);

	}

	/**
	 * Builds the fixed 620x450 layout: slot tree above certificate tree on the left, library info
	 * and details on the right, buttons at the bottom. Every token button starts disabled.
	 */
	private void jbInit() throws Exception {
		this.setSize(620, 450);
		this.setResizable(false);
		statusLabel.setText("");
		infoSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		
		infoSplitPane.setPreferredSize(new Dimension(59, 60));
		infoSplitPane.setOneTouchExpandable(true);
		ModuleMenu.setText(SystemLocale.getMenuModule());
		FileMenu.setText(rm.getString("menu.file"));
		exitMenuItem.setText(rm.getString("menu.exit"));
		updateMenuItem.setText(rm.getString("menu.refresh"));
		
		openModuleMenuItem.setText(rm.getString("menu.open"));
		// Menu items react through mouse adapters, and each handler ignores presses other than the
		// left button.
		exitMenuItem.addMouseListener(new WatchSAFE_exitMenuItem_mouseAdapter(
				this));
		updateMenuItem.addMouseListener(new WatchSAFE_updateMenuItem_mouseAdapter(
				this));
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		loginPanel.add(userLoginBtn);
		loginPanel.add(pukLoginBtn);
		loginPanel.add(logoutBtn);
		
		btnPanel.add(changepinBtn);
		btnPanel.add(unlockpinBtn);
		btnPanel.add(importcertBtn);
		btnPanel.add(deletecertBtn);
		btnPanel.add(renameBtn);
		
		// Login and logout buttons form the top row, token management buttons the bottom row.
		bigPanel.setLayout(new BorderLayout());
		bigPanel.add(loginPanel, BorderLayout.NORTH);
		bigPanel.add(btnPanel, BorderLayout.SOUTH);

		userLoginBtn.setEnabled(false);
		pukLoginBtn.setEnabled(false);
		logoutBtn.setEnabled(false);
		changepinBtn.setEnabled(false);
		unlockpinBtn.setEnabled(false);
		importcertBtn.setEnabled(false);
		deletecertBtn.setEnabled(false);
		renameBtn.setEnabled(false);
		
		userLoginBtn.addActionListener(usrLoginAction);
		pukLoginBtn.addActionListener(soLoginAction);
		logoutBtn.addActionListener(logoutAction);
		changepinBtn.addActionListener(setpinAction);
		unlockpinBtn.addActionListener(unlockpinAction);
		importcertBtn.addActionListener(importAction);
		deletecertBtn.addActionListener(deleteAction);
		renameBtn.addActionListener(renameAction);
		
		getContentPane().add(bigPanel, BorderLayout.SOUTH);
		
		treeSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		treeSplitPane.add(SlotTreeScrollPane, JSplitPane.TOP);
		treeSplitPane.add(CertTreeScrollPane, JSplitPane.BOTTOM);
		mainSplitPane.add(treeSplitPane, JSplitPane.LEFT);
		infoSplitPane.add(infoScrollPane, JSplitPane.LEFT);
		infoSplitPane.add(detailsScrollPane, JSplitPane.RIGHT);
		mainSplitPane.add(infoSplitPane, JSplitPane.RIGHT);


		HelpMenu.setText(rm.getString("menu.help"));
		
		aboutMenuItem.setText(rm.getString("menu.about"));
		aboutMenuItem.addMouseListener(new WatchSAFE_aboutMenuItem_mouseAdapter(this));
		
		HelpMenu.add(aboutMenuItem);


		mainMenuBar.add(FileMenu);
		mainMenuBar.add(HelpMenu);
		
		FileMenu.add(updateMenuItem);
		FileMenu.add(exitMenuItem);
		
		this.setJMenuBar(mainMenuBar);

		// A divider at 1000 is below the 450-pixel frame, so the certificate pane starts collapsed
		// until setCertTreePane moves it.
		infoSplitPane.setDividerLocation(300);
		mainSplitPane.setDividerLocation(120);
		treeSplitPane.setDividerLocation(1000);
	}

	/**
	 * The default handling runs first; on closing, the PKCS#11 library is finalized (C_Finalize
	 * takes a null argument), the shared lock is released and the JVM exits.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			try {
				if (m_p11module != null)
					m_p11module.getP11Instance().C_Finalize(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			m_mutex.release();
			System.exit(0);
		}
	}

	/**
	 * Reentrance guard for openModule, set by UpdateUI and the refresh handler for the length of
	 * the call.
	 */
	public boolean m_bOpenmodule = false;
	/**
	 * With a null path, the library path is read from the resource key for Linux, Mac or Windows
	 * by os.name; any other OS returns with nothing changed. It then drops the old slot tree,
	 * loads, updates or reloads the module, counts slots with tokens, shows the library info,
	 * builds a new slot tree, and checks each present token for a pending PIN change and low free
	 * memory before building its certificate tree.
	 */
	void openModule(String path)
	{
		String strOS = null;
		
		if(path == null) {
			strOS = System.getProperty("os.name");
			if(strOS.contains("Linux"))
				path = ResourceManager.getInstance().getString("libpath");
			else if(strOS.contains("Mac"))
				path = ResourceManager.getInstance().getString("libpathMAC");
			else if(strOS.contains("Windows"))
				path = ResourceManager.getInstance().getString("libpathWIN32");
			else
				return;
		}
		
			

		// The old slot tree is discarded before the module is replaced or updated, and a new one
		// is built from the current module further down.
		if (m_mainTree != null) {
			m_mainTree.removeAll();
			m_mainTree.finalize();
			m_mainTree = null;
		}

		// First load: create the module if none exists, otherwise keep it and only refresh its
		// slots. A failure is printed and may leave m_p11module null, which ends the method below.
		if(!m_bIsReload) {
			try {
				if (m_p11module == null) {
					if(path == null) {
						strOS = System.getProperty("os.name");
						if(strOS.contains("Linux"))
							path = ResourceManager.getInstance().getString("libpath");
						else if(strOS.contains("Mac"))
							path = ResourceManager.getInstance().getString("libpathMAC");
						else
							if(strOS.contains("Windows"))
								path = ResourceManager.getInstance().getString("libpathWIN32");
							else
								return;
					}
					m_p11module = new P11Module(path);
				}
				else {
					m_p11module.updateslots();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		else {
			// Reload path: the old module, if one is loaded, is finalized and replaced using the
			// same path.
			try {
				if (m_p11module != null)
					m_p11module.getP11Instance().C_Finalize(null);
				m_p11module = null;
				// If loading throws here, m_p11module stays null and m_bIsReload stays true, so
				// the next openModule tries the reload again.
				m_p11module = new P11Module(path);
				m_bIsReload = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// get slot list
		long lSlots = 0;
		
		if (m_p11module != null) {
			try {
				long[] Slots = null;
				if (m_p11module != null) {
					// Passing true asks PKCS#11 only for slots that hold a token.
					Slots = m_p11module.getP11Instance().C_GetSlotList(true);
				}
				if (Slots != null)
					lSlots = Slots.length;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		m_lSlotCount = lSlots;
		// Without a module there is no library to show and no tree to build.
		if (m_p11module == null)
			return;
		
		libInfoTable libIT = new libInfoTable(m_p11module.getModuleInfo(), ResourceManager.getInstance().getString("field.type"), ResourceManager.getInstance().getString("field.value"));
		setInfoPane(libIT);
		
		m_mainTree = new mainTree(m_p11module, this);
		m_mainTree.SetMutex(m_mutex);
	    // Starts with the first visible row selected.
	    m_mainTree.setSelectionPath(m_mainTree.getPathForRow(0));

	    SlotTreeScrollPane.getViewport().removeAll();
		
	    SlotTreeScrollPane.getViewport().add(m_mainTree);
	    // m_nShowTimes is 0 on the startup call, so the insert-token message appears only when a
	    // later refresh finds no token.
	    if (lSlots == 0 && m_nShowTimes != 0){
			JOptionPane.showMessageDialog(this, rm.getString("msg.inserttoken"), rm.getString("title.errmsg"), JOptionPane.INFORMATION_MESSAGE);
	    }
		else {

			// Each present slot is handled in turn; the certificate tree is rebuilt for every one,
			// so after the loop it belongs to the last present slot.
			if(m_lSlotCount > 0)
			{
				P11SlotList ps  = m_p11module.getSlotList();
				P11Slot[] slots = ps.getSlotArrary();
				for(int i = 0; i < slots.length; i++)
				{
					if(slots[i].isPresent())
					{
						long lflags = slots[i].getP11Token().getTokenInfo().flags;
						// PIN must be changed before first use
						if((lflags & 0x80000L) != 0)
						{
							// m_bSetPin keeps a second PIN prompt from opening while the first is
							// still shown.
							if(m_bSetPin == false) {
								m_bSetPin = true;
					    		int nRel = JOptionPane.showConfirmDialog(this, rm.getString("msg.setpin.warning"), rm.getString("title.Main"), JOptionPane.YES_NO_OPTION);
					    		if(nRel == JOptionPane.YES_OPTION){
					    			new SetPin(this, true, slots[i].getP11Token(), true);
								}
					    		m_bSetPin = false;
							}

						}
						long lFreePublicMemory = slots[i].getP11Token().getTokenInfo().ulFreePublicMemory;
						// Threshold is 5 * 1024 = 5120 bytes of free public memory; a token
						// reporting 4096 shows the message, one reporting 8192 does not.
						if(lFreePublicMemory < 5 * 1024) {
							JOptionPane.showMessageDialog(this, rm.getString("msg.certinvalid"),rm.getString("title.Main"), JOptionPane.INFORMATION_MESSAGE);
						}
						
						if(m_certTree != null) {
							m_certTree.removeAll();
							m_certTree = null;
						}
						if(m_certTree == null) {
							m_certTree = new CertificateTree(slots[i].getP11Token(), this, true);
							m_certTree.SetMutex(m_mutex);
						}						
					}
				}
			
			}
		}
		// Counts openModule calls that got past the module check; the insert-token check above
		// reads it.
		m_nShowTimes++;

	}
	
	private int m_nShowTimes = 0;
	
	private boolean m_bSetPin = false;


	/**
	 * Opens a modal login dialog titled for user (true) or security officer (false). It returns
	 * true only when Login succeeds and the dialog reports a logged-in state; every other outcome
	 * gives false.
	 */
	boolean doLogin_WatchSAFE(boolean who, P11Token p11token) {
		String str;
		if (who == true) {
			str = rm.getString("title.loginusr");
		} else if (who == false)
			str = rm.getString("title.loginso");
		else
			str = "Login";

		login ln = new login(str, who);
		ln.setModal(true);
	
		if (ln.Login(p11token, who)) {
			if (ln.IsLogined() == true) {
				return true;

			} else {
				return false;
			}

		}
		return false;

	}

	/**
	 * A null event is accepted, so this can be called from code as well as from the menu. The
	 * library is finalized before exiting; a failure there is printed and the exit still happens.
	 */
	void exitMenuItem_mousePressed(MouseEvent e) {
		if (e != null && e.getButton() != MouseEvent.BUTTON1)
			return;
		try {
			if (m_p11module != null)
				m_p11module.getP11Instance().C_Finalize(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.exit(0);
	}
	
	/**
	 * All token buttons are disabled because the slot tree and its selection are about to be
	 * rebuilt. m_bIsReload is set even if openModule is already running, so in that case the next
	 * openModule does the reload.
	 */
	void updateMenuItem_mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		
		userLoginBtn.setEnabled(false);
		pukLoginBtn.setEnabled(false);
		logoutBtn.setEnabled(false);
		changepinBtn.setEnabled(false);
		unlockpinBtn.setEnabled(false);
		importcertBtn.setEnabled(false);
		deletecertBtn.setEnabled(false);
		renameBtn.setEnabled(false);
		
		m_bIsReload = true;
		if(!m_bOpenmodule) {
			m_bOpenmodule = true;
			try {
				openModule(null);
			} finally {
				m_bOpenmodule = false;
			}
		}
	}

	
	/**
	 * Opens the About dialog for left-button presses only.
	 */
	void aboutMenuItem_mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1)
			return;

		About about = new About(this);
		about.show();
	}
	
	
	
	/**
	 * Overrides the frame's repaint, so every repaint request on the frame also clears the info,
	 * details and certificate panes and collapses the certificate split before the slot tree and
	 * frame are repainted.
	 */
	public void repaint() {
		if(m_p11module != null) {
			libInfoTable libIT = new libInfoTable(m_p11module.getModuleInfo(), ResourceManager.getInstance().getString("field.type"), ResourceManager.getInstance().getString("field.value"));
			setInfoPane(libIT);
		}
		RemoveInfoPane();
		RemoveDetailsPane();
		RemoveCertTreePane();
		if(m_mainTree != null)
			m_mainTree.repaint();
		super.repaint();
	}


	/**
	 * Replaces whatever the info viewport showed with the given table; the result is always true.
	 */
	public boolean setInfoPane(JTable jt) {
		infoScrollPane.getViewport().removeAll();
		infoScrollPane.getViewport().add(jt);
		return true;
	}

	public boolean RemoveInfoPane() {
		infoScrollPane.getViewport().removeAll();
		infoScrollPane.getViewport().repaint();
		return true;
	}
	
	 /**
	  * Shows the given component in the certificate pane and moves the divider to half the split's
	  * current height, e.g. 150 for a 300-pixel split. It always returns true.
	  */
	 public boolean setCertTreePane(Component jt) {
		 CertTreeScrollPane.getViewport().removeAll();
		 CertTreeScrollPane.getViewport().add(jt);
		 CertTreeScrollPane.getViewport().repaint();
		 CertTreeScrollPane.setVisible(true);
		 treeSplitPane.setDividerLocation(treeSplitPane.getSize().height / 2);
		 return true;
	 }

	 /**
	  * Empties the certificate pane and moves the divider to 1000, past the frame height, to
	  * collapse it again.
	  */
	 public boolean RemoveCertTreePane() {
		 CertTreeScrollPane.getViewport().removeAll();
		 CertTreeScrollPane.getViewport().repaint();
		 treeSplitPane.setDividerLocation(1000);
		 treeSplitPane.repaint();
		return true;
	 }
	
	public boolean setDetailsPane(Component jt) {
		detailsScrollPane.getViewport().removeAll();
		detailsScrollPane.getViewport().add(jt);
		detailsScrollPane.getViewport().repaint();
		return true;
		
	}

	public boolean RemoveDetailsPane() {				
		detailsScrollPane.getViewport().removeAll();
		detailsScrollPane.getViewport().repaint();
		return true;
	}
	
	public boolean RemoveMainPane() {
		SlotTreeScrollPane.getViewport().removeAll();
		SlotTreeScrollPane.getViewport().repaint();
		return true;
	}

	/**
	 * The role strings come from literals in the field initializers, and Java interns literals, so
	 * the reference comparisons below match "user" to user login and "so" to security officer
	 * login.
	 */
	private class LoginAction implements ActionListener {

		private String strRoleType;
		
		public LoginAction(String strType) {
			strRoleType = strType;
		}

		public void actionPerformed(ActionEvent event) {

			if(strRoleType == "user") {
				m_mainTree.doLogin(true);
			}
			else if(strRoleType == "so") {
		    	m_mainTree.doLogin(false);
			}

		}

	}
	
	/**
	 * Acts only when the selected node is a slot with a present token and a user or officer is
	 * logged in. After logout the certificate tree is created or reloaded, and the buttons return
	 * to the state where only the two login buttons work.
	 */
	private class LogoutAction implements ActionListener {

		public LogoutAction() {

		}

		public void actionPerformed(ActionEvent event) {

			ObjectNode  objNode = m_mainTree.getSelectedNode();
			
			if (objNode == null)
				return;
		    if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0)	
		    {
		    	slotNode sn = (slotNode)objNode;
				if(sn.getP11Slot().isPresent())
				{
					P11Token p11token = sn.getP11Slot().getP11Token();
					if(p11token.isUserLogin() || p11token.isSoLogin())
					{
						p11token.getP11Session().logout();
						if(m_mainTree.m_certTree == null) {
							m_mainTree.m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(), m_mainTree.m_WatchSAFE, false);
							m_mainTree.m_certTree.SetMutex(m_mutex);
						}
						else {
							m_mainTree.m_certTree.reload();
						}
						m_mainTree.repaint();
						
						userLoginBtn.setEnabled(true);
						pukLoginBtn.setEnabled(true);
						logoutBtn.setEnabled(false);
						changepinBtn.setEnabled(false);
						unlockpinBtn.setEnabled(false);
						importcertBtn.setEnabled(false);
						deletecertBtn.setEnabled(false);
						renameBtn.setEnabled(false);
					}
				}
			}

		}

	}
	/**
	 * Holds the shared lock while the PIN dialog runs. The dialog is told whether the token still
	 * needs its first PIN change and whether the officer is not logged in. If the change fails,
	 * the session is logged out and the certificate tree is rebuilt or reloaded. The lock is
	 * released at the end of the slot-node branch.
	 */
	private class SetPinAction implements ActionListener {

		public SetPinAction() {

		}

		public void actionPerformed(ActionEvent event) {

			ObjectNode  objNode = m_mainTree.getSelectedNode();
		    
			if (objNode == null)
				return;
		    if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0)	
		    {
		    	try {
					m_mutex.acquire();
				} catch (InterruptedException e1) {					
					e1.printStackTrace();
				}
		    	slotNode sn = (slotNode)objNode;
				if(sn.getP11Slot().isPresent())
				{
					P11Token p11token = sn.getP11Slot().getP11Token();
					
					long lflags = p11token.getTokenInfo().flags;
					boolean bPinChanged = true;
					if((lflags & 0x80000L) != 0)
					{
						bPinChanged = false;
					}
					
					
					p11token.isSoLogin();                                
					SetPin st = new SetPin(null, !bPinChanged, p11token, !p11token.isSoLogin());
					
					if(st.Successed())
					{
						st.dispose();
						m_mainTree.repaint();
					}
					else {
						p11token.getP11Session().logout();
						if(m_mainTree.m_certTree == null) {
							m_mainTree.m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(), m_mainTree.m_WatchSAFE, false);
							m_mainTree.m_certTree.SetMutex(m_mutex);
						}
						else {
							m_mainTree.m_certTree.reload();
						}
						m_mainTree.repaint();
					}
				}
				
				
				m_mutex.release();
				
			}
		}
	}
	/**
	 * Needs an officer session: if none is open, it asks for officer login, unlocks, then logs out
	 * again so the token goes back to its earlier state. If the officer is already logged in, it
	 * unlocks without logging out. The shared lock is held throughout.
	 */
	private class UnlockPinAction implements ActionListener {

		public UnlockPinAction() {

		}

		public void actionPerformed(ActionEvent event) {

			ObjectNode  objNode = m_mainTree.getSelectedNode();
		    
			if (objNode == null)
				return;
		    if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0)	
		    {
		    	try {
					m_mutex.acquire();
				} catch (InterruptedException e1) {					
					e1.printStackTrace();
				}
		    	slotNode sn = (slotNode)objNode;
				if(sn.getP11Slot().isPresent())
				{
					P11Token p11token = sn.getP11Slot().getP11Token();
					if(!p11token.isSoLogin()) {
						String strTitle = rm.getString("title.loginso");
						login ln = new login(strTitle, false);
						
						if (ln.Login(p11token,false) && ln.IsLogined()) {
							UnlockPIN ud = new UnlockPIN();
							ud.unlockpin(p11token);
							p11token.getP11Session().logout();
						}
						else {
								m_mainTree.repaint();
						}
					}
					else {
						UnlockPIN ud = new UnlockPIN();
						ud.unlockpin(p11token);
					}

					
				}							
				m_mutex.release();
			}
		}
	}
	/**
	 * Makes sure a certificate tree exists, then counts its stored objects by type before opening
	 * the import dialog. With a list holding one X509PublicKeyCertificate, one X509Certificate and
	 * one other object, the counts are 1 and 1 and the third is not counted. The tree reloads only
	 * if DownloadCert returns true.
	 */
	private class ImportAction implements ActionListener {

		public ImportAction() {

		}

		public void actionPerformed(ActionEvent event) {

			ObjectNode  objNode = m_mainTree.getSelectedNode();
		    
			if (objNode == null)
				return;
		    if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0)	
		    {
		    	slotNode sn = (slotNode)objNode;
				if(sn.getP11Slot().isPresent())
				{
					P11Token p11token = sn.getP11Slot().getP11Token();															
					
					if(m_mainTree.m_certTree == null) {
						m_mainTree.m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(), m_mainTree.m_WatchSAFE, false);
						m_mainTree.m_certTree.SetMutex(m_mutex);
					}
					

					int nSize = 0;
					if(m_mainTree.m_certTree.GetVX509() != null)
						nSize = m_mainTree.m_certTree.GetVX509().size();


					int nX509PublicCertCount = 0;
					int nX509CertCount = 0;
					
					for(int i=0; i < nSize; i++) {
						if(m_mainTree.m_certTree.GetVX509().get(i) instanceof X509PublicKeyCertificate)
							nX509PublicCertCount++;
						else if(m_mainTree.m_certTree.GetVX509().get(i) instanceof X509Certificate)
							nX509CertCount++;
					}
					
					ImportCert ic = new ImportCert(m_mainTree.m_WatchSAFE, nX509PublicCertCount, nX509CertCount, m_mainTree.m_certTree.GetVX509());
					if(!ic.DownloadCert(p11token)) {
						return;
					}
					if(m_mainTree.m_certTree != null) {
						m_mainTree.m_certTree.reload();
					}
				}
			}
		}
	}
	/**
	 * Takes the last node of the certificate tree selection as the certificate to delete; with no
	 * selection it does nothing. Any exception is printed and reported in an error dialog.
	 */
	private class DeleteAction implements ActionListener {

		public DeleteAction() {

		}

		public void actionPerformed(ActionEvent event) {
			TreePath tp = m_mainTree.m_certTree.getSelectionPath();
			if(tp == null)
				return;
			
			P11Session session = m_mainTree.m_certTree.m_p11token.getP11Session();
			
			Object[] nodes = tp.getPath();
			X509Node x509n = (X509Node) nodes[nodes.length - 1];

			try {
				// Binary-data certificates are handled by setting two vendor-defined attributes on
				// the session, the second carrying the certificate UUID; the others are deleted on
				// a background thread.
				if(x509n.IsBinDataCert()) {
					String strUUID = x509n.getCertUUIDToString();
					
					CK_ATTRIBUTE[] pAttributesTemplates = new CK_ATTRIBUTE[2];
					pAttributesTemplates[0] = new CK_ATTRIBUTE();
					pAttributesTemplates[1] = new CK_ATTRIBUTE();
					
					// vendor-defined attribute types
					pAttributesTemplates[0].type = new Long(2147483690L);
					pAttributesTemplates[1].type = new Long(2147483692L);
					pAttributesTemplates[0].pValue = null;
					// getBytes() with no argument uses the platform's default charset.
					pAttributesTemplates[1].pValue = strUUID.getBytes();

					session.setAttributeValues(pAttributesTemplates);
				}
				else {
					// process thread
					processThread delcertth = new processThread(m_mainTree.m_certTree.m_WatchSAFE, x509n, session);
					
					delcertth.start();
					// The delete button is disabled while the background thread works, so the same
					// delete cannot be started twice.
					deletecertBtn.setEnabled(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(m_mainTree.m_WatchSAFE, rm.getString("err.delcert"),
						rm.getString("menu.delcert"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	/**
	 * Opens a modal rename dialog for the selected present token with the shared lock held. Each
	 * branch releases the lock exactly once.
	 */
	private class RenameAction implements ActionListener {

		public RenameAction() {

		}

		public void actionPerformed(ActionEvent event) {

			ObjectNode  objNode = m_mainTree.getSelectedNode();
			if (objNode == null)
				return;
		    if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0)	
		    {
		    	try {
					m_mutex.acquire();
				} catch (InterruptedException e1) {					
					e1.printStackTrace();
				}
		    	slotNode sn = (slotNode)objNode;
				if(sn.getP11Slot().isPresent())
				{
					P11Token p11token = sn.getP11Slot().getP11Token();
					Rename rn = new Rename(p11token, m_mainTree.m_WatchSAFE);
					rn.setModal(true);
					rn.show();
					if(rn.IsSuccessed()) {
						userLoginBtn.setEnabled(false);
						pukLoginBtn.setEnabled(false);
						logoutBtn.setEnabled(false);
						changepinBtn.setEnabled(false);
						unlockpinBtn.setEnabled(false);
						importcertBtn.setEnabled(false);
						deletecertBtn.setEnabled(false);
						renameBtn.setEnabled(false);
						// On success, the lock is released before the slot tree repaint and
						// UpdateUI rebuild the trees.
						m_mutex.release();
						m_mainTree.repaint();
						m_mainTree.m_WatchSAFE.UpdateUI();
					}
					else {
						m_mutex.release();
					}
				}	
				else {
					m_mutex.release();
				}
			}
		}
	}
}
