/*
 * Shows a PKCS#11 module as a Swing tree, with a slot-list root and slot nodes below it, and
 * drives the main WatchSAFE window from it. A left click on a node fills the window's info,
 * details and certificate panes and sets its toolbar buttons from the token's login state. A right
 * click on a present slot opens a popup whose items are enabled and given listeners according to
 * that same state. The item handlers run token work (login, logout, PIN changes, unlock, rename,
 * initialisation, certificate import) through dialogs, most of them while holding the Mutex shared
 * with WatchSAFE. initSlot rebuilds the model, and m_certTree keeps the selected token's
 * CertificateTree between these calls.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.event.MouseEvent;
import java.security.cert.X509Certificate;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;
import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.Function;
import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Registers itself with the ResourceManager in the constructor, and updateResource re-reads the
 * popup item texts from it.
 */
public class mainTree extends JTree implements LanguageChangeListener {
	/**
	 * Model wrapped around m_sln; initSlot replaces it each time it runs.
	 */
	protected DefaultTreeModel m_rootTreeModel = null;
	/**
	 * Root node of the tree, built from the module passed to initSlot and dropped again on the
	 * next rebuild.
	 */
	protected slotListNode m_sln = null;
	/**
	 * Assigned only as the constructor's last step, so it is still null during the initSlot run
	 * inside the constructor. That is why several methods check it for null before touching the
	 * window's panes.
	 */
	protected WatchSAFE m_WatchSAFE = null;
	
	/**
	 * Module last passed to initSlot; UpdateMenuItem_mousePressed rebuilds the tree from it.
	 */
	protected P11Module m_p11module = null;
	
	public WatchSAFE getMainFrame() {
		return m_WatchSAFE;
	}

	/**
	 * Receives the SO PIN text in initTokenAction, and in setPinMenuItem_mousePressed when the SO
	 * was logged in.
	 */
	private String m_strPUK = null; 
	
	/**
	 * Starts true and is set true again by a root click, then false once a present slot is
	 * clicked. While it is true, clicks on other nodes or on empty slots clear the certificate and
	 * details panes.
	 */
	private boolean m_bTokenClicked = true; 

	/**
	 * Created on the first root click and then updated in place on later ones, rather than
	 * rebuilt.
	 */
	private libInfoTable libInfo = null;
	
	/**
	 * Shared with WatchSAFE and handed to each CertificateTree created here; acquire and release
	 * bracket the token operations.
	 */
	private Mutex m_mutex = null;
	/**
	 * Only later acquires use the new mutex; a CertificateTree already built keeps the one it was
	 * given.
	 */
	public void SetMutex(Mutex mutex){
		m_mutex = mutex;
	}
	
	public libInfoTable GetLibInfoTable() {
		return libInfo;
	}

	/**
	 * Discarded and rebuilt on every click on a present slot, from that slot's token info.
	 */
	private TokenInfoTable tokenInfoTable = null;
	
	public TokenInfoTable GetTokeInfoTable() {
		return tokenInfoTable;
	}
	
	/**
	 * One adapter instance per popup item, so OnRightClick can detach and reattach the same object
	 * as the login state changes.
	 */
	private mainTree_setPinMenuItem_mouseAdapter setPinMenuItem_mouseAdapter = null;
	private mainTree_setSOPinMenuItem_mouseAdapter setSOPinMenuItem_mouseAdapter = null;
	private mainTree_InitTokenMenuItem_mouseAdapter InitTokenMenuItem_mouseAdapter = null;
	private mainTree_UserLoginMenuItem_mouseAdapter UserLoginMenuItem_mouseAdapter = null;
	private mainTree_LogoutMenuItem_mouseAdapter LogoutMenuItem_mouseAdapter = null;
	private mainTree_SOLoginMenuItem_mouseAdapter SOLoginMenuItem_mouseAdapter = null;
	private mainTree_UnlockPinMenuItem_mouseAdapter UnlockPinMenuItem_mouseAdapter = null;
	private mainTree_RenameTokenMenuItem_mouseAdapter RenameTokenMenuItem_mouseAdapter = null;
	private mainTree_ImportCertMenuItem_mouseAdapter ImportCertMenuItem_mouseAdapter = null;
	/**
	 * Filled and ordered by jbInit; OnRightClick enables items and shows it at the mouse position.
	 */
	JPopupMenu tokenPopupMenu = new JPopupMenu();
	JMenuItem ImportCertMenuItem = new JMenuItem();
	JMenuItem UserLoginMenuItem = new JMenuItem();
	JMenuItem LogoutMenuItem = new JMenuItem();
	JMenuItem setPinMenuItem = new JMenuItem();
	JMenuItem setSOPinMenuItem = new JMenuItem();
	JMenuItem UnlockPinMenuItem = new JMenuItem();
	JMenuItem InitTokenMenuItem = new JMenuItem();
	JMenuItem UpdateMenuItem = new JMenuItem();
	JMenuItem RenameTokenMenuItem =new JMenuItem();
	
	private ResourceManager rm = ResourceManager.getInstance();
	
	/**
	 * The certificate view for the currently selected token. Handlers either rebuild it, reload it
	 * or set it to null, and repaint puts it into the window or removes it.
	 */
	public CertificateTree m_certTree = null;
	
	/**
	 * Handles a click on the slot-list root: shows module info, clears the token-related panes and
	 * disables every toolbar button, because no token is selected.
	 */
	private void OnRootClick(ObjectNode objNode){
		
		try {
			// Taking the mutex and releasing it at once holds nothing. It only makes this click
			// wait until any operation holding the mutex has finished.
			m_mutex.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		m_mutex.release();
		
		m_bTokenClicked = true;
		
		slotListNode sln = (slotListNode)objNode;
		// The table is built once with the localized column titles; after that only its data is
		// refreshed from the module info.
		if(libInfo == null) {
			libInfo = new libInfoTable(sln.getP11Module().getModuleInfo(),
					                   rm.getString("field.type"), rm.getString("field.value"));
		}
		else {
			libInfo.UpdateData(sln.getP11Module().getModuleInfo());
		}
		if(m_WatchSAFE != null) {
			m_WatchSAFE.setInfoPane(libInfo);
			m_WatchSAFE.RemoveCertTreePane();
			m_WatchSAFE.RemoveDetailsPane();
			if(tokenInfoTable != null) {
				tokenInfoTable.RemoveColumnHeader();
			}
			m_WatchSAFE.repaint();
		}
		// Leaving a token view drops its certificate tree, so the next slot click builds a new
		// one.
		if(m_certTree != null) {
			m_certTree.removeAll();
			m_certTree = null;
		}
		m_WatchSAFE.userLoginBtn.setEnabled(false);
		m_WatchSAFE.pukLoginBtn.setEnabled(false);
		m_WatchSAFE.logoutBtn.setEnabled(false);
		m_WatchSAFE.changepinBtn.setEnabled(false);
		m_WatchSAFE.unlockpinBtn.setEnabled(false);
		m_WatchSAFE.importcertBtn.setEnabled(false);
		m_WatchSAFE.deletecertBtn.setEnabled(false);	
		m_WatchSAFE.renameBtn.setEnabled(false);
	}
	
	/**
	 * Probes the token behind a slot node and returns false once a probe call fails. OnSlotClick
	 * and OnRightClick both return at once on false.
	 */
	private boolean CheckIsPresentToken(ObjectNode objNode){
		slotNode sn = (slotNode)objNode;
		boolean bIsPresent = true;
		
		// With no slot, module, token or session there is nothing to probe, and the slot counts
		// as present.
		if(sn.getP11Slot() != null && sn.getP11Slot().getP11Module() != null
				&& sn.getP11Slot().getP11Token() != null && sn.getP11Slot().getP11Token().getP11Session() != null){
			try{
				// a failing random call means the token is gone
				byte[] randomData = new byte[5];
				sn.getP11Slot().getP11Module().getP11Instance().C_GenerateRandom(sn.getP11Slot().getP11Token().getP11Session().getSessionHandle(), randomData);
			}
			catch (PKCS11Exception ex) {
				ex.getErrorCode();
				// A failed probe asks the main window to reload the module and refresh its UI,
				// because the tree's slot and token objects no longer match the hardware.
				m_WatchSAFE.SetReloadModule(true);
				m_WatchSAFE.UpdateUI();
				bIsPresent = false;
			}
		}
		
		return bIsPresent;
	}
	
	/**
	 * Handles a left click on a slot. It probes the token, shows slot info, and for a present
	 * token rebuilds the token info table and the certificate tree, then sets the toolbar buttons
	 * from the login state. A slot with no token gets its token panes cleared instead.
	 */
	private void OnSlotClick(ObjectNode objNode){
		slotNode sn = (slotNode)objNode;
		
		if(!CheckIsPresentToken(objNode))
			return;
		
		if(m_WatchSAFE != null) {
				// A new slot info table is built on every click; it is not cached like libInfo.
				slotInfoTable sIT = new slotInfoTable(sn.getP11Slot().getSlotInfo(),
														rm.getString("field.type"), rm.getString("field.value"));
				m_WatchSAFE.setInfoPane(sIT);
				m_WatchSAFE.RemoveDetailsPane();
				if(tokenInfoTable != null) {
					tokenInfoTable.RemoveColumnHeader();
				}
		}
		if(sn.getP11Slot().isPresent()) {
			m_bTokenClicked = false;
			// The mutex stays held from here until the release after the button updates, so the
			// token is not used by another operation while its info and certificates are read.
			try {
				m_mutex.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(tokenInfoTable != null) {
				m_WatchSAFE.RemoveDetailsPane();
				tokenInfoTable.removeAll();
				tokenInfoTable.RemoveColumnHeader();
				tokenInfoTable = null;
			}
			tokenInfoTable = new TokenInfoTable(sn.getP11Slot().getP11Token().getTokenInfo(),
			                                            rm.getString("field.type"), rm.getString("field.value"));
			if(m_WatchSAFE != null) {
				m_WatchSAFE.RemoveDetailsPane();
				m_WatchSAFE.setDetailsPane(tokenInfoTable);
			}

			// A certificate tree is only built when the token has an open session. The existing
			// tree is always discarded first, so a new CertificateTree is created every time.
			if(sn.getP11Slot().getP11Token() != null && sn.getP11Slot().getP11Token().getP11Session() != null) {
                                if(m_certTree != null) {
                                        m_certTree.removeAll();
                                        m_certTree = null;
                                }
                                if(m_certTree == null){
					m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(),m_WatchSAFE, false);
					m_certTree.SetMutex(m_mutex);
				}
				else {
					m_certTree.reload();
				}	
			}
			repaint();
			if(m_WatchSAFE != null) {
				if(m_certTree != null) {
		                        m_WatchSAFE.setCertTreePane(m_certTree);
					// getRowCount is read again on each pass, and it grows as rows expand.
					// Expanding row 0 can therefore reveal rows 1 and 2, and the loop goes on to
					// expand those as well, opening every level.
					for(int i=0; i<m_certTree.getRowCount();i++) 
						m_certTree.expandRow(i);
				}
			}
			// Button sets by state: a logged-in user gets logout, change PIN, import and rename; a
			// logged-in SO gets logout and unlock; with nobody logged in only the two login
			// buttons are enabled. Delete certificate is disabled in all three cases.
			if(sn.getP11Slot().getP11Token().isUserLogin()) {
				m_WatchSAFE.userLoginBtn.setEnabled(false);
				m_WatchSAFE.pukLoginBtn.setEnabled(false);
				m_WatchSAFE.logoutBtn.setEnabled(true);
				m_WatchSAFE.changepinBtn.setEnabled(true);
				m_WatchSAFE.unlockpinBtn.setEnabled(false);
				m_WatchSAFE.importcertBtn.setEnabled(true);
				m_WatchSAFE.deletecertBtn.setEnabled(false);
				m_WatchSAFE.renameBtn.setEnabled(true);
			}
			else if(sn.getP11Slot().getP11Token().isSoLogin()) {
				m_WatchSAFE.userLoginBtn.setEnabled(false);
				m_WatchSAFE.pukLoginBtn.setEnabled(false);
				m_WatchSAFE.logoutBtn.setEnabled(true);
				m_WatchSAFE.changepinBtn.setEnabled(false);
				m_WatchSAFE.unlockpinBtn.setEnabled(true);
				m_WatchSAFE.importcertBtn.setEnabled(false);
				m_WatchSAFE.deletecertBtn.setEnabled(false);
				m_WatchSAFE.renameBtn.setEnabled(false);
			}
			else {
				m_WatchSAFE.userLoginBtn.setEnabled(true);
				m_WatchSAFE.pukLoginBtn.setEnabled(true);
				m_WatchSAFE.logoutBtn.setEnabled(false);
				m_WatchSAFE.changepinBtn.setEnabled(false);
				m_WatchSAFE.unlockpinBtn.setEnabled(false);
				m_WatchSAFE.importcertBtn.setEnabled(false);
				m_WatchSAFE.deletecertBtn.setEnabled(false);	
				m_WatchSAFE.renameBtn.setEnabled(false);
			}
			m_mutex.release();
		}
		else {
			// With no token present, the panes are only cleared when the last click was not on a
			// present slot; the certificate tree is dropped in either case.
			if(m_WatchSAFE != null && m_bTokenClicked) {
				m_WatchSAFE.RemoveCertTreePane();
				m_WatchSAFE.RemoveDetailsPane(); 
				if(tokenInfoTable != null) {
					tokenInfoTable.RemoveColumnHeader();
				}
			}
			if(m_certTree != null) {
                                m_certTree.removeAll();
                                m_certTree = null;
                        }	
		}
	}
	/**
	 * Handles a right click on a slot. It builds the popup's enabled items and their listeners
	 * from the token's login state, then shows the popup where the mouse was pressed.
	 */
	private void OnRightClick(ObjectNode objNode, MouseEvent e){
		slotNode sn = (slotNode)objNode;
		
		if(!CheckIsPresentToken(objNode))
			return;
		
		if(e.getButton() == MouseEvent.BUTTON3){	
			if(sn.getP11Slot().isPresent()){
				// The import handler reads m_certTree without a null check, so a tree is ensured
				// here before the popup can be shown.
				if(m_certTree == null){
					m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(),m_WatchSAFE, false);
					m_certTree.SetMutex(m_mutex);
				}
				// Baseline before branching: every state-dependent item is disabled and detached
				// except the SO PIN item. Each branch then enables only what applies to it.
				this.ImportCertMenuItem.setEnabled(false);
				this.ImportCertMenuItem.removeMouseListener(ImportCertMenuItem_mouseAdapter);
				this.LogoutMenuItem.setEnabled(false);
				this.LogoutMenuItem.removeMouseListener(LogoutMenuItem_mouseAdapter);
				this.LogoutMenuItem.setText(rm.getString("menu.logoutusr"));
				this.UserLoginMenuItem.setEnabled(false);
				this.UserLoginMenuItem.removeMouseListener(UserLoginMenuItem_mouseAdapter);
				this.setPinMenuItem.setEnabled(false);
				this.setPinMenuItem.removeMouseListener(setPinMenuItem_mouseAdapter);
				this.setSOPinMenuItem.setEnabled(true);
				// Reattaches the adapter only when the item has exactly one mouse listener. A
				// count of one is taken to mean the adapter is not attached, so repeated right
				// clicks do not stack copies of it.
				if(this.setSOPinMenuItem.getMouseListeners().length == 1){
					this.setSOPinMenuItem.addMouseListener(setSOPinMenuItem_mouseAdapter);
				}
				
				// A logged-in user gets logout, set PIN and import, and loses the SO PIN, unlock
				// and initialise items.
				if(sn.getP11Slot().getP11Token().isUserLogin()){
					this.LogoutMenuItem.setText(rm.getString("menu.logoutusr"));
					this.setSOPinMenuItem.setEnabled(false);
					this.setSOPinMenuItem.removeMouseListener(setSOPinMenuItem_mouseAdapter);
					this.UnlockPinMenuItem.setEnabled(false);
					this.UnlockPinMenuItem.removeMouseListener(UnlockPinMenuItem_mouseAdapter);
					this.InitTokenMenuItem.setEnabled(false);
					this.InitTokenMenuItem.removeMouseListener(InitTokenMenuItem_mouseAdapter);
					this.LogoutMenuItem.setEnabled(true);
					if(this.LogoutMenuItem.getMouseListeners().length == 1){
						this.LogoutMenuItem.addMouseListener(LogoutMenuItem_mouseAdapter);
					}
					this.setPinMenuItem.setEnabled(true);
					if(this.setPinMenuItem.getMouseListeners().length == 1){
						this.setPinMenuItem.addMouseListener(setPinMenuItem_mouseAdapter);
					}
					this.ImportCertMenuItem.setEnabled(true);
					if(this.ImportCertMenuItem.getMouseListeners().length == 1){
						this.ImportCertMenuItem.addMouseListener(ImportCertMenuItem_mouseAdapter);
					}
				}else if(sn.getP11Slot().getP11Token().isSoLogin()){
					
				}//must not be login user or login SO.
				else{
					this.setSOPinMenuItem.setText(rm.getString("menu.setsopin"));
					this.setSOPinMenuItem.setEnabled(true);
					this.InitTokenMenuItem.setEnabled(true);
					if(InitTokenMenuItem.getMouseListeners().length == 1){
						InitTokenMenuItem.addMouseListener(InitTokenMenuItem_mouseAdapter);
					}
					this.UnlockPinMenuItem.setEnabled(true);
					if(this.UnlockPinMenuItem.getMouseListeners().length == 1){
						this.UnlockPinMenuItem.addMouseListener(UnlockPinMenuItem_mouseAdapter);
					}
					this.setPinMenuItem.setText(rm.getString("menu.setuserpin"));
					this.setPinMenuItem.setEnabled(false);
					if(this.setSOPinMenuItem.getMouseListeners().length == 1){
						this.setSOPinMenuItem.addMouseListener(setSOPinMenuItem_mouseAdapter);
					}
					this.UserLoginMenuItem.setEnabled(true);
					if(this.UserLoginMenuItem.getMouseListeners().length == 1){
						this.UserLoginMenuItem.addMouseListener(UserLoginMenuItem_mouseAdapter);
					}
					this.LogoutMenuItem.setEnabled(false);
					this.LogoutMenuItem.removeMouseListener(LogoutMenuItem_mouseAdapter);
					this.setPinMenuItem.setEnabled(false);
					this.setPinMenuItem.removeMouseListener(setPinMenuItem_mouseAdapter);
					this.ImportCertMenuItem.setEnabled(false);
					this.ImportCertMenuItem.removeMouseListener(ImportCertMenuItem_mouseAdapter);
				}
				// The rename item is not touched by any branch here; its adapter is attached once,
				// in jbInit.
				this.tokenPopupMenu.show(this, e.getX(), e.getY());
			}
		}
	}
	
	@Override
	public void updateResource()
    {
    	ImportCertMenuItem.setText(rm.getString("menu.import"));
		UserLoginMenuItem.setText(rm.getString("menu.usrlogin"));
		LogoutMenuItem.setText(rm.getString("menu.logout"));
		setPinMenuItem.setText(rm.getString("menu.setpin"));
		InitTokenMenuItem.setText(rm.getString("menu.formattoken"));
		UpdateMenuItem.setText(rm.getString("menu.update"));
		RenameTokenMenuItem.setText(rm.getString("menu.rename"));
    }
	/**
	 * Builds the menus and listeners, then fills the tree from the module while holding the mutex
	 * taken from the main window. The window reference itself is stored last.
	 */
	public mainTree(P11Module p11module, WatchSAFE wS) {
		rm.addListener(this);
	    try {
			// The mutex must be taken before initSlot below acquires it. If wS.GetMutex fails, the
			// exception is only printed, and the later acquire then has no mutex to use.
			m_mutex = wS.GetMutex();
	        jbInit();
	        
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    try {
			m_mutex.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	    
	    initSlot(p11module);
	    
	    m_mutex.release();
	    
	    m_WatchSAFE = wS;
	}
	
	@Override
	public void finalize() {
		if(m_sln != null) {
			m_sln.finalize();
		}
		if(m_certTree != null) {
			if(m_WatchSAFE != null) {
				m_WatchSAFE.RemoveCertTreePane();
			}
			m_certTree.removeAll();
			m_certTree = null;
		}
		if(libInfo != null) {
			libInfo.removeAll();
			libInfo = null;
		}
		if(tokenInfoTable != null) {
			tokenInfoTable.RemoveColumnHeader();
			tokenInfoTable.removeAll();
			tokenInfoTable = null;
		}
	}
	
	/**
	 * Rebuilds the tree for the module first, because UpdateData must be called on the new root
	 * node, not the one that was dropped.
	 */
	public void UpdateData(P11Module p11module){
		
		initSlot(p11module);
		m_sln.UpdateData(p11module);
	}
	
	/**
	 * Swaps in a fresh slot-list root for the given module and resets the model, which loses any
	 * selection and expansion.
	 */
	public void initSlot(P11Module p11module){
		
		// removeAll clears child Swing components, not tree nodes. The old root's children are
		// removed separately below.
		this.removeAll();
		// The old model is detached before its root is emptied, so the tree never renders a
		// half-cleared root.
		this.setModel(null);
		m_p11module = p11module;
		if(m_sln != null) {
			m_sln.removeAllChildren();
			m_sln = null;
		}
		
		m_sln = new slotListNode(p11module);
		//root of tree
	    m_rootTreeModel = new DefaultTreeModel(m_sln);
	    
	    // define tree
	    this.setModel(m_rootTreeModel);
	    
        //selection model
        this.selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}
	
	/**
	 * Creates the listeners and builds the popup in this order: user login, logout, set PIN, SO
	 * PIN, rename, unlock with initialise, and import, with separators between the groups. Only
	 * the update and rename items get listeners here; OnRightClick attaches the others.
	 */
	private void jbInit() throws Exception {
		mainTree_this_mouseAdapter thisMouseAdapter = new mainTree_this_mouseAdapter(this);
	    this.addMouseListener(thisMouseAdapter);
	    setPinMenuItem_mouseAdapter = new mainTree_setPinMenuItem_mouseAdapter(this);
	    setSOPinMenuItem_mouseAdapter = new mainTree_setSOPinMenuItem_mouseAdapter(this);
	    InitTokenMenuItem_mouseAdapter = new mainTree_InitTokenMenuItem_mouseAdapter(this);
	    UserLoginMenuItem_mouseAdapter = new mainTree_UserLoginMenuItem_mouseAdapter(this);
	    LogoutMenuItem_mouseAdapter = new mainTree_LogoutMenuItem_mouseAdapter(this);
	    SOLoginMenuItem_mouseAdapter = new mainTree_SOLoginMenuItem_mouseAdapter(this);
	    UnlockPinMenuItem_mouseAdapter = new mainTree_UnlockPinMenuItem_mouseAdapter(this);
	    RenameTokenMenuItem_mouseAdapter = new mainTree_RenameTokenMenuItem_mouseAdapter(this);
	    ImportCertMenuItem_mouseAdapter = new mainTree_ImportCertMenuItem_mouseAdapter(this);
	    //入库
	    ImportCertMenuItem.setText(rm.getString("menu.import"));
	    setPinMenuItem.setEnabled(false);
	    setPinMenuItem.setText(rm.getString("menu.setpin"));
	    UpdateMenuItem.setText(rm.getString("menu.update"));
	    UpdateMenuItem.addMouseListener(new mainTree_UpdateMenuItem_mouseAdapter(this));
	    InitTokenMenuItem.setText(rm.getString("menu.formattoken"));
	    ImportCertMenuItem.setText(SystemLocale.getMenuImportCert());
	    UnlockPinMenuItem.setText(rm.getString("menu.unlock"));
	    UserLoginMenuItem.setText(rm.getString("menu.usrlogin"));
	    LogoutMenuItem.setText(rm.getString("menu.logoutusr"));
	    tokenPopupMenu.add(UserLoginMenuItem);
	    
	    tokenPopupMenu.addSeparator();
	    tokenPopupMenu.add(LogoutMenuItem);
	    
	    tokenPopupMenu.addSeparator();
	    tokenPopupMenu.add(setPinMenuItem);
	    
	    tokenPopupMenu.addSeparator();
	    setSOPinMenuItem.setText(rm.getString("menu.setsopin"));
	    tokenPopupMenu.add(setSOPinMenuItem);
	    
	    tokenPopupMenu.addSeparator();
	    RenameTokenMenuItem.setText(rm.getString("menu.rename"));
	    RenameTokenMenuItem.addMouseListener(RenameTokenMenuItem_mouseAdapter);
	    tokenPopupMenu.add(RenameTokenMenuItem);
	    
	    tokenPopupMenu.addSeparator();
	    tokenPopupMenu.add(UnlockPinMenuItem);
	    tokenPopupMenu.add(InitTokenMenuItem);
	    
	    tokenPopupMenu.addSeparator();
	    // This last setText is the one that stands; it replaces the SystemLocale text set a few
	    // lines above.
	    ImportCertMenuItem.setText(rm.getString("menu.import"));
	    tokenPopupMenu.add(ImportCertMenuItem);
	}
	
	/**
	 * Returns the node at the end of the current selection path, or null when nothing is selected.
	 * Every handler starts from this value.
	 */
	protected ObjectNode getSelectedNode() {
		
		ObjectNode objNode = null;
		Object[] nodes = null;
        TreePath tp = this.getSelectionPath();
        if(tp == null) {
        	return objNode;
        }
        // Sets the same path again, so the selection is unchanged.
        setSelectionPath(tp);
        
        nodes = tp.getPath();
        objNode = (ObjectNode)nodes[nodes.length - 1];
       
        return objNode;
	}
	
	@Override
	public void repaint() {
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			if(m_WatchSAFE != null) {
				m_WatchSAFE.RemoveInfoPane();
			}
			if (m_certTree != null) {
				m_certTree.removeAll();				
			}
		}
		else if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_LIST) == 0) {
			slotListNode sln = (slotListNode)objNode;
			// A new table is built here instead of reusing libInfo, so the root click and repaint
			// show separate table objects.
			libInfoTable lIT = new libInfoTable(sln.getP11Module().getModuleInfo(),
                    rm.getString("field.type"), rm.getString("field.value"));
			if(m_WatchSAFE != null) {
				m_WatchSAFE.setInfoPane(lIT);
			}
			m_certTree = null;
		}
		else if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			slotNode sn = (slotNode)objNode;
			slotInfoTable sIT = new slotInfoTable(sn.getP11Slot().getSlotInfo(),
                    							  rm.getString("field.type"), rm.getString("field.value"));
			if(m_WatchSAFE != null) {
				m_WatchSAFE.setInfoPane(sIT);
			}
		}
		if(m_certTree != null){
		    if(m_WatchSAFE != null) {
				m_WatchSAFE.setCertTreePane(m_certTree);
		    }
			m_certTree.repaint();
		}
		else {
			if(m_WatchSAFE != null) {
				m_WatchSAFE.RemoveCertTreePane();
			}	
		}	
		super.repaint();
	}
	
	/**
	 * Selects the row under the pointer, toggles its expansion and sends the event to a handler by
	 * node type and button. A click on empty space gives a null path, which clears the selection,
	 * so getSelectedNode returns null and the method stops.
	 */
	void this_mouseClicked(MouseEvent e) {
		this.setSelectionPath(this.getPathForLocation(e.getX(), e.getY()));
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			return;
		}

		TreePath tp = this.getPathForLocation(e.getX(), e.getY());
		if(this.isExpanded(tp)) {
			this.collapsePath(tp);
		}
		else {
			this.expandPath(tp);
		}
		// The root is handled for any mouse button. For slots, BUTTON1 goes to OnSlotClick and
		// BUTTON3 to OnRightClick.
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_LIST) == 0) {
			OnRootClick(objNode);
		}
		else if((e.getButton() == MouseEvent.BUTTON1)
			    && objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			OnSlotClick(objNode);
		}
		else if((e.getButton() == MouseEvent.BUTTON3)
                && objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0){
			OnRightClick(objNode,e);
		}else {
			// Any other case, such as a middle click on a slot, clears the certificate and details
			// panes only while m_bTokenClicked is true.
			if(m_WatchSAFE != null && m_bTokenClicked) {
				m_WatchSAFE.RemoveCertTreePane();
				m_WatchSAFE.RemoveDetailsPane();
				if(m_certTree != null) {
	                                m_certTree.removeAll();
	                                m_certTree = null;
	                        }
			}
		}
	}
	

	/**
	 * Logs the user in when who is true, or the SO when it is false, on the selected present slot
	 * through a modal login dialog. After a successful login it rebuilds or reloads the
	 * certificate tree and sets the toolbar buttons.
	 */
	void doLogin(boolean who) {
		
		ObjectNode objNode = getSelectedNode();
		if(objNode == null) {
			return;
		}
		
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				try {
					// The mutex is held while the dialog runs, and both outcomes below release it
					// before the certificate tree is touched.
					m_mutex.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				String title;
				if(who ) {
					title = rm.getString("title.loginusr");
				}
				else if(!who ) {
					title = rm.getString("title.loginso");
				}
				else {
					title = "Login";
				}
				login ln = new login(title, who);
				
				ln.setModal(true);
				// Both the dialog's return value and IsLogined must be true; otherwise nothing
				// changes.
				if(ln.Login(sn.getP11Slot().getP11Token(), who) && ln.IsLogined()) {
					m_mutex.release();
					if(m_certTree == null){
						m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(),m_WatchSAFE, false);
						m_certTree.SetMutex(m_mutex);
					}	
					else {
						m_certTree.reload();
					}
					if(m_WatchSAFE != null) {
						m_WatchSAFE.RemoveCertTreePane();
			                        m_WatchSAFE.setCertTreePane(m_certTree);
					}
					if(sn.getP11Slot().getP11Token().isUserLogin()) {
						m_WatchSAFE.userLoginBtn.setEnabled(false);
						m_WatchSAFE.pukLoginBtn.setEnabled(false);
						m_WatchSAFE.logoutBtn.setEnabled(true);
						m_WatchSAFE.changepinBtn.setEnabled(true);
						m_WatchSAFE.unlockpinBtn.setEnabled(false);
						m_WatchSAFE.importcertBtn.setEnabled(true);
						m_WatchSAFE.deletecertBtn.setEnabled(false);
						m_WatchSAFE.renameBtn.setEnabled(true);
					}
					else if(sn.getP11Slot().getP11Token().isSoLogin()) {
						m_WatchSAFE.userLoginBtn.setEnabled(false);
						m_WatchSAFE.pukLoginBtn.setEnabled(false);
						m_WatchSAFE.logoutBtn.setEnabled(true);
						m_WatchSAFE.changepinBtn.setEnabled(false);
						m_WatchSAFE.unlockpinBtn.setEnabled(true);
						m_WatchSAFE.importcertBtn.setEnabled(false);
						m_WatchSAFE.deletecertBtn.setEnabled(false);
						m_WatchSAFE.renameBtn.setEnabled(false);
					}
					else {
						m_WatchSAFE.userLoginBtn.setEnabled(true);
						m_WatchSAFE.pukLoginBtn.setEnabled(true);
						m_WatchSAFE.logoutBtn.setEnabled(false);
						m_WatchSAFE.changepinBtn.setEnabled(false);
						m_WatchSAFE.unlockpinBtn.setEnabled(false);
						m_WatchSAFE.importcertBtn.setEnabled(false);
						m_WatchSAFE.deletecertBtn.setEnabled(false);
						m_WatchSAFE.renameBtn.setEnabled(false);
						
					}
				}
				else {
					m_mutex.release();
				}
				
			}
		}

	}

	/**
	 * Imports a certificate onto the selected present token. It counts the certificates already
	 * shown, hands them to ImportCert and reloads the tree if the import succeeds. Unlike the
	 * other token handlers, it takes no mutex.
	 */
	void ImportCertMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
		
		tokenPopupMenu.setVisible(false);
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			return;
		}
		
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				P11Token p11token = sn.getP11Slot().getP11Token();
				p11token.getP11Session();
				int nSize = 0;
				// m_certTree is dereferenced without a check; OnRightClick creates it before the
				// popup that leads here is shown.
				if(m_certTree.GetVX509() != null)
				{
					nSize = m_certTree.GetVX509().size();
				}
				int nX509PublicCertCount = 0;
				int nX509CertCount = 0;
				// Counts entries by type. A vector holding two X509PublicKeyCertificate objects
				// and one X509Certificate gives 2 and 1. Entries of any other type are counted in
				// neither.
				for(int i = 0; i < nSize; i++)
				{
					if(m_certTree.GetVX509().get(i) instanceof X509PublicKeyCertificate)
					{
						nX509PublicCertCount++;
					}
					else if(m_certTree.GetVX509().get(i) instanceof X509Certificate)
					{
						nX509CertCount++;	
					}
				}
				ImportCert	ic = new ImportCert(m_WatchSAFE, nX509PublicCertCount, nX509CertCount, m_certTree.GetVX509());
				if(!ic.DownloadCert(p11token))
				{
					return;
				}
				if (m_certTree != null) {
					m_certTree.reload();
				}
			}
		}
	}
	
	/**
	 * Runs a user login, then expands every row of the certificate tree using the
	 * growing-row-count loop described in OnSlotClick.
	 */
	void UserLoginMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
		this.tokenPopupMenu.setVisible(false);
		this.doLogin(true);
		if(m_certTree != null) 
		{
			for(int i=0; i<m_certTree.getRowCount();i++) 
				m_certTree.expandRow(i);
		}
	}
	
	void SOLoginMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
		this.tokenPopupMenu.setVisible(false);
		this.doLogin(false);
	}
	
	/**
	 * Logs out whoever holds the session on the selected present token. It then rebuilds or
	 * reloads the certificate tree, repaints, and sets the buttons to the logged-out set. With
	 * nobody logged in it does nothing.
	 */
	void LogoutMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
		
		this.tokenPopupMenu.setVisible(false);
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			return;
		}
		
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				P11Token p11token = sn.getP11Slot().getP11Token();
				if(p11token.isUserLogin() || p11token.isSoLogin()) {
					p11token.getP11Session().logout();
					
					if(m_certTree == null){
						m_certTree = new CertificateTree(sn.getP11Slot().getP11Token(),m_WatchSAFE, false);
						m_certTree.SetMutex(m_mutex);
					}	
					else {	
						m_certTree.reload();
					}
					this.repaint();
					
					m_WatchSAFE.userLoginBtn.setEnabled(true);
					m_WatchSAFE.pukLoginBtn.setEnabled(true);
					m_WatchSAFE.logoutBtn.setEnabled(false);
					m_WatchSAFE.changepinBtn.setEnabled(false);
					m_WatchSAFE.unlockpinBtn.setEnabled(false);
					m_WatchSAFE.importcertBtn.setEnabled(false);
					m_WatchSAFE.deletecertBtn.setEnabled(false);
					m_WatchSAFE.renameBtn.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the tree from the stored module and selects row 0, the root, so the repaint that
	 * follows shows module info. The mouse button is not checked.
	 */
	void UpdateMenuItem_mousePressed(MouseEvent e) {
		
		this.initSlot(m_p11module);
		this.setSelectionPath(this.getPathForRow(0));
		this.repaint();
	}
	/**
	 * Opens the modal Rename dialog for the selected present token. After a successful rename it
	 * repaints and refreshes the main window.
	 */
	void RenameTokenMenuItem(MouseEvent e){
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
		ObjectNode objNode = getSelectedNode();
		if(objNode == null) {
			return;
		}
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			try {
				// The mutex is acquired before the presence check, so each of the three exits
				// below releases it.
				m_mutex.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				P11Token p11token = sn.getP11Slot().getP11Token();
				Function.CharArraryToString(p11token.getTokenInfo().label);
				this.tokenPopupMenu.setVisible(false);
				Rename rn = new Rename(p11token,m_WatchSAFE);
				rn.setModal(true);
				
				rn.show();
				if(rn.IsSuccessed()) {
					m_mutex.release();
					this.repaint();
					m_WatchSAFE.UpdateUI();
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
	
	/**
	 * Logs in as SO, then runs InitToken on the selected present token with the SO PIN text read
	 * from the "init.sopin" resource. Any session still logged in is then logged out, and success
	 * selects the root row. The mutex is held throughout and released on every path.
	 */
	void initTokenAction(){
			
			this.tokenPopupMenu.setVisible(false);
			ObjectNode objNode = getSelectedNode();
			
			if(objNode == null) {
				return;
			}
	
			if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
				slotNode sn = (slotNode)objNode;
				if(sn.getP11Slot().isPresent()) {
					try {
						m_mutex.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					 
					P11Token p11token = sn.getP11Slot().getP11Token();
					
					login ln = new login(rm.getString("title.loginso"), false);
					
					if(ln.Login(sn.getP11Slot().getP11Token(), false) && ln.IsLogined()) {
						String strSO = rm.getString("init.sopin");
						
						m_strPUK = strSO;
						
						InitToken it = new InitToken(m_WatchSAFE,
								                        p11token, strSO);
						
						// Initialising the token can leave the session logged in, so it is logged
						// out here before the result is checked.
						if(p11token.isUserLogin()||p11token.isSoLogin()){					
							p11token.getP11Session().logout();
						}
						
						if(it.IsSuccessed()){
							this.setSelectionPath(this.getPathForRow(0));
							m_mutex.release();
						}
	
						else{
							m_mutex.release();
						}
					}
					else {
						m_mutex.release();
					}
				}
			}
		}


	/**
	 * Hides the popup and opens a WarningDialog that is given this tree; the initialisation itself
	 * does not start here.
	 */
	void InitTokenMenuItem_mousePressed(MouseEvent e){
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
				
		this.tokenPopupMenu.setVisible(false); 		
		
		new WarningDialog(this);
	}

	
	
	/**
	 * Changes the PIN of whoever is logged in on the selected present token through a SetPin
	 * dialog. When the SO was logged in, the PIN it returns is kept in m_strPUK.
	 */
	void setPinMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}

		this.tokenPopupMenu.setVisible(false);
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			return;
		}
		
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			try {
				m_mutex.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				P11Token p11token = sn.getP11Slot().getP11Token();
				
				long lflags = p11token.getTokenInfo().flags;
				boolean bPinChanged = true;
				// 0x80000 is the PKCS#11 CKF_USER_PIN_TO_BE_CHANGED token flag. For flags 0x80400,
				// the AND gives 0x80000, which is non-zero, so SetPin is told the PIN must be
				// changed.
				if ((lflags & 0x80000L) != 0L) {
					// pin to be changed
					bPinChanged = false;
				}
				
				boolean bSO = p11token.isSoLogin();
				
				// The last argument is true when the SO is not logged in, which selects the user
				// PIN for the change.
				SetPin st = new SetPin(null, !bPinChanged, p11token, !p11token.isSoLogin());
				if(st.Successed()){	
						if(bSO){
							m_strPUK = st.getSO();
						}						
						st.dispose();
						this.repaint();
					}
					
				}
			// The release sits outside the presence check, so the mutex is released whether or not
			// a token is present.
			m_mutex.release();
			}
	}
	
	/**
	 * Sets the SO PIN through SetPin and then logs the session out, whether or not the change
	 * succeeded.
	 */
	void setSOPinMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}
		this.tokenPopupMenu.setVisible(false);
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			return;
		}
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			try {
				m_mutex.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				P11Token p11token = sn.getP11Slot().getP11Token();

				SetPin st = new SetPin(null, false, p11token, false);
				if(st.Successed()){	
						
						st.dispose();
						this.repaint();
					}
					
				p11token.getP11Session().logout();
			}
			m_mutex.release();
		}
		
	}
	
	/**
	 * Unlocks the user PIN on the selected present token. If the SO is not logged in, it logs in
	 * as SO first and logs out afterwards. If the SO is already logged in, it unlocks directly and
	 * leaves that session logged in.
	 */
	void UnlockPinMenuItem_mousePressed(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1){
			return;
		}

		this.tokenPopupMenu.setVisible(false);
		ObjectNode objNode = getSelectedNode();
		
		if(objNode == null) {
			return;
		}
		
		if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.SLOT_ITEM) == 0) {
			
			try {
				m_mutex.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			slotNode sn = (slotNode)objNode;
			if(sn.getP11Slot().isPresent()) {
				P11Token p11token = sn.getP11Slot().getP11Token();
				
				if(!p11token.isSoLogin())	
				{
					String strTitle = rm.getString("title.loginso");
					login ln = new login(strTitle, false);
					
					if(ln.Login(p11token, false) && ln.IsLogined()) {
						UnlockPIN ud = new UnlockPIN();
						ud.unlockpin(p11token);
						p11token.getP11Session().logout();	
					}
					else {
						// After a failed SO login, the error text is looked up but not shown; only
						// a repaint follows.
						rm.getString("err.loginso");
						this.repaint();
					}				
				}
				else 
				{
					UnlockPIN ud = new UnlockPIN();
					ud.unlockpin(p11token);
				}
			}
			// Released for every outcome inside the presence check, and also when no token is
			// present.
			m_mutex.release();
		}
		
	}
}
