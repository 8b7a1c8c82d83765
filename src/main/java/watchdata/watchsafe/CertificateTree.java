/*
 * Shows the certificates held on a PKCS#11 token as a Swing tree and carries out the actions of
 * their context menu. initTree runs a public-key search, a certificate search and, when the user
 * is logged in, a private-key search on the token session. It then files each certificate under
 * one of two group nodes, chosen by whether a private key with the same ID exists and whether
 * IsPfx accepts that key. reload empties those groups and the certificate list before it rebuilds
 * the tree. Mouse presses reach this_mousePressed through an adapter; it fills the WatchSAFE
 * details pane while holding the shared mutex, sets the toolbar buttons and prepares the popup,
 * whose items forward to the register, export and delete handlers.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;
import com.watchdata.util.wdpkcsutil;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

import watchdata.pkcs.pkcs11.Objects.P11Certificate;
import watchdata.pkcs.pkcs11.Objects.P11Object;
import watchdata.pkcs.pkcs11.Objects.P11PrivateKey;
import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;
import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

public class CertificateTree extends JTree implements LanguageChangeListener
{
	/**
	 * Token whose session every search and every action uses; when it is null at construction, no
	 * tree is built.
	 */
	protected P11Token m_p11token=null;
	protected DefaultTreeModel rootTreeModel;
	/**
	 * The same root node is reused by every rebuild; it is hidden with setRootVisible(false), so
	 * its children show as top-level rows.
	 */
	protected DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
	protected WatchSAFE m_WatchSAFE = null;
	/**
	 * Lock held while the details table is built in this_mousePressed; it is used there without a
	 * null check, so SetMutex must be called before a certificate node can be clicked.
	 */
	private Mutex m_mutex=null;
	public void SetMutex(Mutex mutex)
	{
		m_mutex=mutex;
	}
	/**
	 * Shown by a right-click on a certificate node; jbInit adds its items, and each click decides
	 * which items are enabled and listening.
	 */
	JPopupMenu x509PopupMenu = new JPopupMenu();
	
	JMenuItem delX509MenuItem = new JMenuItem();
	JMenuItem exportMenuItem = new JMenuItem();
	JMenuItem registerMenuItem = new JMenuItem();
    
    /**
     * Group nodes are created only when the first certificate falls into them; reload sets them
     * back to null so that initTree attaches fresh ones to the emptied root.
     */
    private subCertificateNode certNode = null;
    private subCertificateNode otherNode = null;
    /**
     * Set when at least one X509PublicKeyCertificate is found; initTree clears it first, but
     * getCertDate never does.
     */
    private boolean m_bHasCert = false;
    /**
     * Counts only the certificates read from the token, because it is taken before any binary-data
     * certificates are appended to m_x509s.
     */
    private int m_nX509PublicCertCount = 0;
    private int m_nX509CertCount = 0;
    public int GetX509PublicCertCount()
    {
    	return m_nX509PublicCertCount;
    }
    public int GetX509CertCount()
    {
    	return m_nX509CertCount;
    }
    public boolean HasCert()
    {
    	return m_bHasCert;
    }
	private ResourceManager rm = ResourceManager.getInstance();
	private CertificateTree_exportMenuItem_mouseAdapter exportMenuItem_mouseAdapter = null;
	private CertificateTree_delX509MenuItem_mouseAdapter delX509MenuItem_mouseAdapter = null;
	private CertificateTree_registerMenuItem_mouseAdapter registerMenuItem_mouseAdapter = null;
	/**
	 * Results of the last search: token certificates as X509PublicKeyCertificate, which initTree
	 * may follow with java X509Certificate entries, so readers must check the type. Each search
	 * replaces the vector, and reload leaves it null until initTree fills it again.
	 */
	private Vector m_x509s = null;
	
	public Vector GetVX509()
	{
		return m_x509s;
	}
	/**
	 * Private keys found while the user is logged in; initTree pairs them with certificates by ID.
	 */
	private Vector m_priKeys = null;
	/**
	 * Called through the ResourceManager listener registered in the constructor, so the three menu
	 * labels follow a language change.
	 */
	public void updateResource() {
		delX509MenuItem.setText(rm.getString("menu.delcert"));
		exportMenuItem.setText(rm.getString("menu.exportcert"));
		registerMenuItem.setText(rm.getString("menu.registercert"));
	}
	
    /**
     * initTree runs before reload, so m_x509s is non-null when reload clears it, even when the
     * session is missing. Exceptions are only printed, and the tree keeps whatever state it had
     * reached.
     */
    public void UpdateData(P11Token p11token,WatchSAFE ws)
    {
    	m_WatchSAFE = ws;
    	m_p11token = p11token;
    	try
    	{
               initTree(p11token);
               reload();
        }
    	catch (Exception e)
        {
               e.printStackTrace();
        }
    }
	/**
	 * When certvalid is true, only getCertDate runs, so no tree model, mouse listener or popup
	 * items are set up. When it is false, the tree and the menu are built. A null token registers
	 * the language listener and nothing more.
	 */
	public CertificateTree(P11Token p11token,WatchSAFE ws,boolean certvalid)
    {
		try
		{
			rm.addListener(this);
			
			m_WatchSAFE = ws;

			m_p11token = p11token;

			if(m_p11token!=null)
			{
				if(certvalid)
				getCertDate(p11token);
				else
				{
					initTree(p11token);
					jbInit();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

    }
	/**
	 * Connects the tree's mouse adapter and fills the popup. The delete listener is attached here
	 * only if the user was logged in at construction time. Export always gets its listener;
	 * register gets its listener later, in this_mousePressed.
	 */
	private void jbInit() throws Exception
	{
		addMouseListener(new CertificateTree_this_mouseAdapter(this));
		
		exportMenuItem_mouseAdapter = new CertificateTree_exportMenuItem_mouseAdapter(this);
		delX509MenuItem_mouseAdapter = new CertificateTree_delX509MenuItem_mouseAdapter(this);
		registerMenuItem_mouseAdapter = new CertificateTree_registerMenuItem_mouseAdapter(this);
		
		delX509MenuItem.setText(rm.getString("menu.delcert"));
		if(m_p11token.isUserLogin())
		delX509MenuItem.addMouseListener(delX509MenuItem_mouseAdapter);

		// Resulting menu order: a separator, then delete, export and register.
		x509PopupMenu.addSeparator();
		x509PopupMenu.add(delX509MenuItem);
		exportMenuItem.setText(rm.getString("menu.exportcert"));
		exportMenuItem.addMouseListener(exportMenuItem_mouseAdapter);
		x509PopupMenu.add(exportMenuItem);
		registerMenuItem.setText(rm.getString("menu.registercert"));
		x509PopupMenu.add(registerMenuItem);
	}
	// A private key whose attribute 2049 ends with "WD" is not treated as PFX.
    private boolean IsPfx(P11Session session,P11PrivateKey key)
    {
    	// Starts as true, so a missing attribute value or a PKCS11Exception while reading it
    	// counts as PFX.
    	boolean bIsPfx = true;
		try
		{	 	 
			CK_ATTRIBUTE	[] pTemplateprikey = new CK_ATTRIBUTE[1];
		 	
			pTemplateprikey[0] = new CK_ATTRIBUTE();
			pTemplateprikey[0].type =  new Long(2049L);
		 
			session.getAttributeValue(key.getObjectHandle(), pTemplateprikey );
			if(pTemplateprikey[0].pValue!=null)
			{
				// The bytes are decoded with the platform default charset before the suffix test.
				String strValue = new String((byte[])pTemplateprikey[0].pValue);
				if(strValue.endsWith("WD"))
					bIsPfx = false;
			}					
		}
		catch (PKCS11Exception e)
		{
	   	}	
    	return bIsPfx;
    }    
    /**
     * Runs the same searches as initTree only to check validity. Each token certificate is parsed
     * and passed to GetEndDate, which may open one dialog per certificate. No tree nodes are
     * added.
     */
    public void getCertDate(P11Token p11token)
	{
			boolean rc = false;
			this.removeAll();
			P11Session session = p11token.getP11Session();
			boolean login = p11token.isUserLogin();
			m_x509s = new Vector();
			m_priKeys = new Vector();
	   

                // With no session, or a session handle of -1, nothing is read and the root stays
                // hidden.
                if(session == null 
                || session.getSessionHandle() == -1L
                )
                { 
                    setRootVisible(false);
                    return;
                }
                
                
				try {
					// Same six-attribute template as initTree's public-key search, except that the
					// first value is 1 instead of 2; the handles found are not kept.
					CK_ATTRIBUTE[] pTemplatepub = new CK_ATTRIBUTE[6];
					pTemplatepub[0] = new CK_ATTRIBUTE();
					pTemplatepub[1] = new CK_ATTRIBUTE();
					pTemplatepub[2] = new CK_ATTRIBUTE();
					pTemplatepub[3] = new CK_ATTRIBUTE();
					pTemplatepub[4] = new CK_ATTRIBUTE();
				 	pTemplatepub[5] = new CK_ATTRIBUTE();
				 	
					pTemplatepub[0].type = new Long(0L);
					pTemplatepub[1].type = new Long(256L);
					pTemplatepub[2].type = new Long(262L);
					pTemplatepub[3].type = new Long(260L);
					pTemplatepub[4].type = new Long(266L);
					pTemplatepub[5].type = new Long(1L);
					
				 	pTemplatepub[0].pValue = new Long(1L);
				 	pTemplatepub[1].pValue = new Long(0L);
					pTemplatepub[2].pValue = new Boolean(Boolean.TRUE.booleanValue());
					pTemplatepub[3].pValue = new Boolean(Boolean.TRUE.booleanValue());
					pTemplatepub[4].pValue = new Boolean(Boolean.TRUE.booleanValue());
					pTemplatepub[5].pValue = new Boolean(Boolean.TRUE.booleanValue());
					
					rc = session.findObjectsInit(pTemplatepub);
					if(rc)
					{
						session.findObjectsEx(32);

						session.findObjectsFinal();	
					}
			    
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
                // Fetches certificates one object at a time until an empty array comes back; only
                // X509PublicKeyCertificate objects are kept.
                rc = session.findObjectsInit(new P11Certificate());
                
                if(!rc)return;            
                
                P11Object[] p11Cert = session.findObjects(1);
                
                while(p11Cert.length>0)
                {
                    P11Object p11object = p11Cert[0];
                    if(p11object instanceof X509PublicKeyCertificate)
                    {
                    	m_x509s.addElement(p11object);
                    	
                    	m_bHasCert = true;
                    }
                    p11Cert = session.findObjects(1);
                }
    			// The search is finalized before the list is used, so the session can start
    			// another findObjectsInit later.
    			session.findObjectsFinal(); 
    			
    			m_nX509PublicCertCount = m_x509s.size();
    			{
    				X509PublicKeyCertificate x = null;

    				// getX509Structure is called before x.x is read and handed to GetEndDate.
    				for(int i=0; i<m_x509s.size(); i++){
    					x = (X509PublicKeyCertificate)m_x509s.get(i);
    					x.getX509Structure();
    					GetEndDate(x.x);
    					
    				}
    			}
			setRootVisible(false);
          
	}
    /**
     * Adds nodes under rootNode from the token contents and installs a new model. It does not
     * clear rootNode or the group fields itself; reload does that before it calls this method.
     */
    public void initTree(P11Token p11token)
    {
    		boolean rc = false;
    		// Container.removeAll removes Swing child components, not tree nodes.
    		this.removeAll();
    		P11Session session = p11token.getP11Session();
    		boolean login = p11token.isUserLogin();
    		m_x509s = new Vector();
    		m_bHasCert = false;

    		m_priKeys = new Vector();
   
   			// Parallel vectors: uuid entry i belongs to certificate i in binDataCerts. Both start
   			// empty here.
   			Vector uuid = new  Vector();
   			Vector binDataCerts = new Vector();

           // Without a usable session, an empty model is installed so the tree shows nothing.
           if(session == null 
           || session.getSessionHandle() == -1L
           )
           {
               rootTreeModel = new DefaultTreeModel(rootNode);
               setModel(rootTreeModel);
               setRootVisible(false);
               return;
           }

				// Up to 32 handles from a single findObjectsEx call; the value stays null if the
				// search cannot start or throws. Handles are later paired with certificates by
				// position.
				long[] p11PubKeyObjectHandle = null;
				try {
					CK_ATTRIBUTE[] pTemplatepub = new CK_ATTRIBUTE[6];
					pTemplatepub[0] = new CK_ATTRIBUTE();
					pTemplatepub[1] = new CK_ATTRIBUTE();
					pTemplatepub[2] = new CK_ATTRIBUTE();
					pTemplatepub[3] = new CK_ATTRIBUTE();
					pTemplatepub[4] = new CK_ATTRIBUTE();
				 	pTemplatepub[5] = new CK_ATTRIBUTE();
				 	
					pTemplatepub[0].type = new Long(0L);
					pTemplatepub[1].type = new Long(256L);
					pTemplatepub[2].type = new Long(262L);
					pTemplatepub[3].type = new Long(260L);
					pTemplatepub[4].type = new Long(266L);
					pTemplatepub[5].type = new Long(1L);
					
				 	// The object-class value differs from the one in getCertDate's template.
				 	pTemplatepub[0].pValue = new Long(2L);
				 	pTemplatepub[1].pValue = new Long(0L);
					pTemplatepub[2].pValue = new Boolean(Boolean.TRUE.booleanValue());
					pTemplatepub[3].pValue = new Boolean(Boolean.TRUE.booleanValue());
					pTemplatepub[4].pValue = new Boolean(Boolean.TRUE.booleanValue());
					pTemplatepub[5].pValue = new Boolean(Boolean.TRUE.booleanValue());
					
					rc = session.findObjectsInit(pTemplatepub);
					if(rc)
					{
						p11PubKeyObjectHandle = session.findObjectsEx(32);

						session.findObjectsFinal();	
					}
			    
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
                rc = session.findObjectsInit(new P11Certificate());
                
                // Returning here skips setModel, so the previous model stays on screen.
                if(!rc)return;            
                
                P11Object[] p11Cert = session.findObjects(1);
                
                while(p11Cert.length>0)
                {
                    P11Object p11object = p11Cert[0];
                    if(p11object instanceof X509PublicKeyCertificate)
                    {
                    	m_x509s.addElement(p11object);
                    	
                    	m_bHasCert = true;
                    }
                    p11Cert = session.findObjects(1);
                }
    			session.findObjectsFinal(); 
    			
    			m_nX509PublicCertCount = m_x509s.size();

                   // A logged-in user sees certificates grouped by their matching private keys;
                   // otherwise every certificate is listed flat under the root.
                   if(login)
                   {
	                    // As with the certificate search, an early return here leaves the old
	                    // model in place.
	                    rc = session.findObjectsInit(new P11PrivateKey());
	                    if(!rc)
	                        return;          
	                        
	                    P11Object[] p11PrivKey = session.findObjects(1);
	                    
	                    while(p11PrivKey.length>0)
	                    {
	                        P11Object p11object = p11PrivKey[0];
	                        if(p11object instanceof P11PrivateKey)
	                        {
                            	m_priKeys.addElement(p11object);
	                        }
                            p11PrivKey = session.findObjects(1);
	                    }
	                    
	    				session.findObjectsFinal(); 
	    				    				    				
                        // For each certificate, the key scan stops at the first key with an equal
                        // ID, so j < size means a match. Example: with 3 keys and a match at j=1,
                        // the node is added and the loop breaks with j=1. With no match, j ends at
                        // 3 and the block below files the certificate without a key.
                        for(int i=0; i<m_x509s.size(); i++)
	                    {                            
	                        X509PublicKeyCertificate x = (X509PublicKeyCertificate)m_x509s.get(i);
	                        int j=0;
	                        for(j=0; j<m_priKeys.size(); j++)
                            {
                            	P11PrivateKey key = (P11PrivateKey)m_priKeys.get(j);
								boolean bIsPfx = false;
                            	// IsPfx is queried for every key compared, not only for the one
                            	// that matches.
                            	bIsPfx = IsPfx(session,key);
	                            	if(key.getId().equals(x.getId()) )
	                            	{
	    	                            if(bIsPfx)
	    	                            {
		    	                            if(certNode==null)
		    	                            {
		    		                            certNode = new subCertificateNode(rm.getString("label.certicate"));
		    		                            rootNode.insert(certNode,rootNode.getChildCount());
		    	                            }
		    		                        X509Node xn = null;
		    		                        // The certificate index i selects a public-key handle.
		    		                        // When there are fewer handles than certificates, the
		    		                        // constructor that takes the PFX flag is used instead.
		    		                        // Example: with 2 handles and 3 certificates,
		    		                        // certificates 0 and 1 get handles and certificate 2
		    		                        // gets the flag.
		    		                        if (p11PubKeyObjectHandle != null && (i < p11PubKeyObjectHandle.length))
		    		                            xn = new X509Node(x, key, p11PubKeyObjectHandle[i]);
		    		                        else
		    		                            xn = new X509Node(x, key, bIsPfx);
		    		                        certNode.insert(xn,certNode.getChildCount());
	    	                            }
	    	                            else
	    	                            {
		    	                            if(otherNode==null)
		    	                            {
		    		                            otherNode = new subCertificateNode(rm.getString("label.other"));
		    		                            rootNode.insert(otherNode,rootNode.getChildCount());
		    	                            }

		    		                        X509Node xn = null;
		    		                        if (p11PubKeyObjectHandle != null && (i < p11PubKeyObjectHandle.length))
		    		                            xn = new X509Node(x, key, p11PubKeyObjectHandle[i]);
		    		                        else
		    		                            xn = new X509Node(x, key, bIsPfx);
		    		                        otherNode.insert(xn,otherNode.getChildCount());    
	    	                            }
		                                break;
		                        }		                        
                            }
	                        
	    					// No key matched, so the certificate goes into the other group with a
	    					// null key and a false flag.
	    					if(j>=m_priKeys.size())
	                        {
	                            if(otherNode==null)
	                            {
		                            otherNode = new subCertificateNode(rm.getString("label.other"));
		                            rootNode.insert(otherNode,rootNode.getChildCount());
	                            }
		                        X509Node xn =  new X509Node(x, null, false);
		                        otherNode.insert(xn,otherNode.getChildCount());    
	                        }
	                    }
                        // Binary-data certificates always go into the other group, which is
                        // created if needed. They are appended to m_x509s after the token
                        // certificates.
                        for(int i=0; i<binDataCerts.size(); i++)
	                    {                            
	                        X509Certificate x = (X509Certificate)binDataCerts.get(i);
	                        String strSubjectCN = GetSubjectCN(x);
	                        X509Node xn = new X509Node(x, null, (String)uuid.get(i), strSubjectCN);
				            if(otherNode!=null)
				                otherNode.insert(xn,otherNode.getChildCount()); 
				            else if(otherNode==null)
				            {
				                otherNode = new subCertificateNode(rm.getString("label.other"));
				                rootNode.insert(otherNode,rootNode.getChildCount());   
				                otherNode.insert(xn,otherNode.getChildCount()); 
				            }
				            else if((certNode!=null)&&(otherNode!=null))  
				            {
				                rootNode.insert(certNode,rootNode.getChildCount());
				            }
	                        m_x509s.addElement(x);
                	}
                }
                else
                {
                    // Not logged in: each token certificate is added directly under the root, with
                    // no key and the flag set to true.
                    for(int i=0; i<m_x509s.size(); i++)
	                {                        	            
	                        X509PublicKeyCertificate x = (X509PublicKeyCertificate)m_x509s.get(i);
	                        X509Node xn = new X509Node(x,null,true);
	                        rootNode.insert(xn,rootNode.getChildCount()); 
	                    }
                    
                    for(int i=0; i<binDataCerts.size(); i++)
		            {                            
			              X509Certificate x = (X509Certificate)binDataCerts.get(i);
			              String strSubjectCN = GetSubjectCN(x);
			              X509Node xn = new X509Node(x, null, (String)uuid.get(i), strSubjectCN);
			              rootNode.insert(xn,rootNode.getChildCount());  
			              m_x509s.addElement(x);
                    }
                    
                }                 	            
          
        // A new model is wrapped around the same rootNode each time, so the tree redraws its
        // current children.
        rootTreeModel = new DefaultTreeModel(rootNode);
        setModel(rootTreeModel);
        setRootVisible(false);
    }
    // Probes the token with a random-number request; on failure the module is reloaded.
    private boolean CheckIsPresentToken()
    {
    	// Returns true without probing when the token or its module is missing, so clicks are
    	// still processed.
    	boolean bIsPresent =true;
    	if(m_p11token ==null) return bIsPresent;
    	if(m_p11token.getP11Module()==null) return bIsPresent;
    	try				
    	{
    		byte[] randomData = new byte[5];
	    	m_p11token.getP11Module().getP11Instance().C_GenerateRandom(m_p11token.getP11Session().getSessionHandle(), randomData);
		}
    	catch (PKCS11Exception ex) 
    	{
    		ex.getErrorCode();
    		// Asks the main window to reload the module and refresh its UI, then reports the token
    		// as absent so the click is dropped.
    		m_WatchSAFE.SetReloadModule(true);
    		m_WatchSAFE.UpdateUI();
    		bIsPresent = false;
    	}									    			
    	return bIsPresent;
    }
    
    
    /**
     * Handles every mouse press on the tree. It returns early on empty space or when the probe
     * fails; otherwise it selects and toggles the row and updates the panes, toolbar and popup.
     */
    void this_mousePressed(MouseEvent e)
    {
        TreePath tp = this.getPathForLocation(e.getX(),e.getY());
        if(tp==null)
        {
            return;
        }
        if(!CheckIsPresentToken())
        {			            	
        	return;
        }

        // The selection is set first, so the menu handlers that read getSelectionPath act on this
        // node.
        setSelectionPath(tp);
        
        if(isExpanded(tp))
        {
        collapsePath(tp);
        }
        else
        {
        expandPath(tp);
        }
        
        Object[] nodes = tp.getPath();
		
        // The last path element is the clicked node; every node in the tree is cast to ObjectNode.
        ObjectNode objNode = (ObjectNode)nodes[nodes.length-1];
        
    	if(m_WatchSAFE!=null)
    	{
    		// Both panes are cleared on every click, so clicking a group header empties the
    		// details area.
    		m_WatchSAFE.RemoveInfoPane();
    		m_WatchSAFE.RemoveDetailsPane();
    	}        

        if(objNode.getObjectNodeName().compareTo(ObjectNode.ObjectName.X509_CERT)==0)
        {
            X509Node x509n = (X509Node)objNode;            
            try
			{
				m_mutex.acquire();
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
            X509Table xt=null;
            // A binary-data certificate is shown from its java X509Certificate, a token
            // certificate from its token object.
            if(x509n.IsBinDataCert())
            {
                xt = new X509Table(x509n.getX509Certificate(),m_WatchSAFE,rm.getString("field.type"),rm.getString("field.value"));		
            }
            else
            {
            	xt = new X509Table(x509n.getX509PublicKeyCertificate(),m_WatchSAFE,rm.getString("field.type"),rm.getString("field.value"));		
            }
            if(m_WatchSAFE!=null)
            	m_WatchSAFE.setInfoPane(xt);            
            
            m_mutex.release();
            
            // The popup as a whole is enabled only while the user is logged in, whatever the item
            // settings below.
            x509PopupMenu.setEnabled(m_p11token.getP11Session().isUserLogin());
            if (e.getButton() == MouseEvent.BUTTON3) 
            {
            	// Nobody logged in: register depends on the kind of certificate, and delete is
            	// always off.
            	if(!m_p11token.getP11Session().isUserLogin()&&!m_p11token.getP11Session().isSoLogin())
            	{
            		// Register is disabled for token certificates whose node reports PFX, and
            		// enabled for binary-data or non-PFX certificates.
            		if(!x509n.IsBinDataCert() && x509n.IsPfx())
            		{
            			registerMenuItem.setEnabled(false);
            			registerMenuItem.removeMouseListener(registerMenuItem_mouseAdapter);
            		}
            		else
            			{
     					registerMenuItem.setEnabled(true);
            			// A listener count of one is taken to mean the adapter is not attached
            			// yet, so repeated right-clicks do not add it twice.
            			if(registerMenuItem.getMouseListeners().length==1)
            			registerMenuItem.addMouseListener(registerMenuItem_mouseAdapter);
            			}
    	    					
    				delX509MenuItem.setEnabled(false);
    				delX509MenuItem.removeMouseListener(delX509MenuItem_mouseAdapter);
            	}
            	else
            	{
            		if(!x509n.IsBinDataCert() && x509n.IsPfx())
            		{
            			registerMenuItem.setEnabled(false);
            			registerMenuItem.removeMouseListener(registerMenuItem_mouseAdapter);
            		}
            		else
            			{
						registerMenuItem.setEnabled(true);
            			if(registerMenuItem.getMouseListeners().length==1)
            			registerMenuItem.addMouseListener(registerMenuItem_mouseAdapter);
            			}
					
            		// An SO login alone keeps delete disabled; only a user login enables it.
            		if(m_p11token.getP11Session().isUserLogin())
            		{
            			delX509MenuItem.setEnabled(true);
            			if(delX509MenuItem.getMouseListeners().length==1)
            					delX509MenuItem.addMouseListener(delX509MenuItem_mouseAdapter);
            		}
            		else
            		{
            			delX509MenuItem.setEnabled(false);
            			delX509MenuItem.removeMouseListener(delX509MenuItem_mouseAdapter);
            		}
            	}
            	x509PopupMenu.show(this, e.getX(), e.getY());
            }
            else if(e.getButton()==MouseEvent.BUTTON1)
            {
            	// Left-click: every toolbar button is turned off, except delete while the user is
            	// logged in.
            	if(m_p11token.getP11Session().isUserLogin())
            	{
            		m_WatchSAFE.userLoginBtn.setEnabled(false);
            		m_WatchSAFE.pukLoginBtn.setEnabled(false);
            		m_WatchSAFE.logoutBtn.setEnabled(false);    
            		m_WatchSAFE.changepinBtn.setEnabled(false);
            		m_WatchSAFE.unlockpinBtn.setEnabled(false);
            		m_WatchSAFE.importcertBtn.setEnabled(false);
            		m_WatchSAFE.deletecertBtn.setEnabled(true);
            		m_WatchSAFE.renameBtn.setEnabled(false);  
            	}
            	else
            	{
            		m_WatchSAFE.userLoginBtn.setEnabled(false);
            		m_WatchSAFE.pukLoginBtn.setEnabled(false);
            		m_WatchSAFE.logoutBtn.setEnabled(false);    
            		m_WatchSAFE.changepinBtn.setEnabled(false);
            		m_WatchSAFE.unlockpinBtn.setEnabled(false);
            		m_WatchSAFE.importcertBtn.setEnabled(false);
            		m_WatchSAFE.deletecertBtn.setEnabled(false);
            		m_WatchSAFE.renameBtn.setEnabled(false);  
            	}
            }
		}
        else
        {
       		// A non-certificate node, such as a group header, turns off all eight buttons.
       		m_WatchSAFE.userLoginBtn.setEnabled(false);
    		m_WatchSAFE.pukLoginBtn.setEnabled(false);
    		m_WatchSAFE.logoutBtn.setEnabled(false);
    		m_WatchSAFE.changepinBtn.setEnabled(false);
    		m_WatchSAFE.unlockpinBtn.setEnabled(false);
    		m_WatchSAFE.importcertBtn.setEnabled(false);
    		m_WatchSAFE.deletecertBtn.setEnabled(false);
    		m_WatchSAFE.renameBtn.setEnabled(false);  
        }
                
	}
	/**
	 * Re-parses the DER encoding with Bouncy Castle and joins every CN value, each with a leading
	 * space; CNs "X" and "Y" give " X Y". A parse failure returns "".
	 */
	private String GetSubjectCN(X509Certificate x509)
	{
        String strSubjectCN = "";	
        X509CertificateStructure x = null;
        try
        {	
        	ByteArrayInputStream bin = new ByteArrayInputStream(x509.getEncoded());	            
	        ASN1InputStream dIn = new ASN1InputStream(bin);                                    
	        ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
	        x = new X509CertificateStructure(seq);
            if(x !=null)
            {
            	Vector v = x.getSubject().getValues(X509Name.CN);
            	strSubjectCN = "";
            	for(int i=0;i<v.size();i++)
                {
            		strSubjectCN += " " + v.get(i).toString();
                }
            }
            else
            {
            	strSubjectCN = "NULL_PTR";
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
		return strSubjectCN;
	}    		
	// Tells the user when the certificate has expired or expires within the next 60 days.
	private void GetEndDate(X509CertificateStructure x509)
	{
        String strSubjectCN = "";	
        try
        {	
        	Date endDate = x509.getEndDate().getDate();
            Vector cnValues = x509.getSubject().getValues(X509Name.CN);
            // Vector.toString yields "[X, Y]"; stripping the first and last characters leaves "X,
            // Y".
            strSubjectCN = cnValues.toString().substring(1, cnValues.toString().length()-1);
            boolean bExpired = endDate.before(new Date());
            if(!bExpired)
            {	            	
            	 Calendar calendar = Calendar.getInstance(); 
            	 calendar.setTime(new Date());
            	 int i=1;
            	 // Each pass resets the calendar to now and adds i days; a lenient Calendar rolls
            	 // past the end of the month. The loop breaks at the first i whose date is not
            	 // before the end date. Example: a certificate ending in 10.5 days passes i=1 to
            	 // 10 and breaks at i=11, so the message shows 11. An end date more than 60 days
            	 // away leaves i at 61, and no dialog is shown.
            	 for(i=1;i<61;i++)
            	 {
            		 calendar.setTime(new Date());
            		 calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)+i);
            		 boolean bEndsLater = endDate.after(calendar.getTime());
            		 if(!bEndsLater)
            			 break;
            	 }
            	 if(i!=61)
	            	 JOptionPane.showMessageDialog(this,
		                     "About digital certificate " + strSubjectCN + " " + i+rm.getString("msg.certtobeexpired"), 
	        	             rm.getString("title.errmsg"),
		                     JOptionPane.INFORMATION_MESSAGE);
            	 // Returning here means a certificate that has not expired never reaches the
            	 // expired message.
            	 return ;
            }
            JOptionPane.showMessageDialog(this,
                    "About digital certificate " + strSubjectCN + " " + rm.getString("msg.certexpired"), 
       	             rm.getString("title.errmsg"),
                    JOptionPane.INFORMATION_MESSAGE);         
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
	}    		
	/**
	 * Clears the group nodes, the certificate list and the root's children, rebuilds with
	 * initTree, then repaints. m_x509s must be non-null on entry.
	 */
	protected void reload()
	{
			if(certNode!=null)
			{
				certNode.removeAllChildren();
				certNode = null;
			}
			if(otherNode!=null)
			{
				otherNode.removeAllChildren();
				otherNode = null;
			}
			m_x509s.removeAllElements();
			m_x509s=null;
			
			rootNode.removeAllChildren();
		
			initTree(m_p11token);

			m_WatchSAFE.repaint();
			this.repaint();
	}
	
		
	/**
	 * Installs the selected node's java X509Certificate through wdpkcsutil.Install, passing the
	 * DER bytes and their length. A node without such a certificate does nothing.
	 */
	void registerMenuItem_mousePressed(MouseEvent e)
	{
        TreePath tp = this.getSelectionPath();
        if(tp==null)
        {
            return;
        }
		
        Object[] nodes = tp.getPath();
        X509Node x509n = (X509Node)nodes[nodes.length-1];
        X509Certificate certObj = x509n.getX509Certificate();
        if(certObj==null)
        {
			    return;
        }
	
		long lrv = 0;
		try {
			byte[] derEncodedCertificate = certObj.getEncoded();
			wdpkcsutil pkcsUtil = new wdpkcsutil();
			lrv = pkcsUtil.Install(derEncodedCertificate,derEncodedCertificate.length);
		} catch (CertificateEncodingException ex) {
			ex.printStackTrace();
		}
		
		// Install returns 0 for success; any other value shows the error dialog.
		if(0 != lrv)
		{
			JOptionPane.showMessageDialog(m_WatchSAFE, rm.getString("err.registercert"),
	       			       	rm.getString("menu.registercert"), 
					JOptionPane.ERROR_MESSAGE);		
		}
		else
		{
			JOptionPane.showMessageDialog(m_WatchSAFE, rm.getString("msg.registercert.ok"),
	       			       	rm.getString("menu.registercert"), 
					JOptionPane.INFORMATION_MESSAGE);		
		}
	}
    
	/**
	 * Writes the raw value bytes of the selected token certificate to a file chosen through
	 * GetFile. A node without a token certificate returns silently.
	 */
	void exportMenuItem_mousePressed(MouseEvent e)
	{
        TreePath tp = this.getSelectionPath();
        if(tp==null)
        {
            return;
        }
		
        Object[] nodes = tp.getPath();
        X509Node x509n = (X509Node)nodes[nodes.length-1];
        X509PublicKeyCertificate certObj = x509n.getX509PublicKeyCertificate();
        if(certObj==null)
        {
			    return;
        }
        
        byte[] derEncodedCertificate = certObj.getValue().getByteArrayValue();
		if (derEncodedCertificate != null) 
		{
    		// The popup is hidden before the file dialog opens.
    		x509PopupMenu.setVisible(false);
			GetFile gf = new GetFile(m_WatchSAFE,"Select File","Save Certificate File");
			String strPath = gf.getPath();
			// A null path, as from a cancelled dialog, is reported with the export error message.
			if(strPath==null)
			{
    			JOptionPane.showMessageDialog(this, rm.getString("err.exportcert"), 
    					rm.getString("menu.exportcert"), JOptionPane.INFORMATION_MESSAGE);

				return;
			}
			// try-with-resources closes the stream even when write or flush throws; that failure
			// is then reported by the catch below.
			try (FileOutputStream fos = new FileOutputStream(strPath)) {
				fos.write(derEncodedCertificate);
				fos.flush();
				fos.close();
						        
		    	JOptionPane.showMessageDialog(m_WatchSAFE, rm.getString("msg.exportcert.ok"),
		       			       	rm.getString("menu.exportcert"), 
				    				   JOptionPane.INFORMATION_MESSAGE);		
			}
			catch (IOException ex) 
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(m_WatchSAFE, rm.getString("err.exportcert"),
											  rm.getString("menu.exportcert"), 
								   JOptionPane.INFORMATION_MESSAGE);
			}
		} 
		else 
		{
       			JOptionPane.showMessageDialog(m_WatchSAFE, rm.getString("err.exportcert"),
       										  rm.getString("menu.exportcert"), 
				    				   JOptionPane.INFORMATION_MESSAGE);		    					
		}
	}

	/**
	 * Only the left button acts. A binary-data certificate is removed by setting two vendor
	 * attributes on the session: the first with a null value, the second with the node's UUID
	 * bytes. A token certificate is handed to a processThread started with the window, the node
	 * and the session, so that work leaves the event thread.
	 */
	void delX509MenuItem_mousePressed(MouseEvent e)
	{
        if (e.getButton() != MouseEvent.BUTTON1)
        {
            return;
        }		
	        
	        x509PopupMenu.setVisible(false);	
	        TreePath tp = this.getSelectionPath();
	        if(tp==null)
	        {
	            return;
	        }	  
	        P11Session session = m_p11token.getP11Session();
	        
	        Object[] nodes = tp.getPath();
	        X509Node x509n = (X509Node)nodes[nodes.length-1];
	        
			try 
			{
	            if(x509n.IsBinDataCert())
	            {
	        		String strUUID = x509n.getCertUUIDToString();
					CK_ATTRIBUTE [] pAttributesTemplates = new CK_ATTRIBUTE[2];		
					pAttributesTemplates[0] = new CK_ATTRIBUTE();
					pAttributesTemplates[1] = new CK_ATTRIBUTE();
					pAttributesTemplates[0].type = new Long(2147483690L);
					pAttributesTemplates[1].type = new Long(2147483692L);
					pAttributesTemplates[0].pValue = null;
					pAttributesTemplates[1].pValue = strUUID.getBytes();			
					session.setAttributeValues(pAttributesTemplates );																
	            }
	            else
	            {
	            	{
	                    processThread delcertth = new processThread(m_WatchSAFE,x509n,session);
	                    delcertth.start();
	            	}
	            }
			} 
			catch (Exception ex)
			{
				// A failure while setting the attributes or starting the thread shows the delete
				// error dialog.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(m_WatchSAFE, rm.getString("err.delcert"),
						rm.getString("menu.delcert"), JOptionPane.ERROR_MESSAGE);
			}
        return;
	}
}

/**
 * Forwards every press on the tree to this_mousePressed.
 */
class CertificateTree_this_mouseAdapter extends java.awt.event.MouseAdapter
{
	CertificateTree adaptee;
	CertificateTree_this_mouseAdapter(CertificateTree adaptee)
	{
		this.adaptee = adaptee;
	}
	
	public void mousePressed(MouseEvent e)
	{
		adaptee.this_mousePressed(e);
	}
}

/**
 * Forwards presses on the export item to exportMenuItem_mousePressed.
 */
class CertificateTree_exportMenuItem_mouseAdapter extends java.awt.event.MouseAdapter
{
	CertificateTree adaptee;
	CertificateTree_exportMenuItem_mouseAdapter(CertificateTree adaptee)
	{
		this.adaptee = adaptee;
	}
	
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		adaptee.exportMenuItem_mousePressed(e);
	}
}

/**
 * Forwards presses on the register item; this_mousePressed adds it to the menu item or removes it.
 */
class CertificateTree_registerMenuItem_mouseAdapter extends java.awt.event.MouseAdapter 
{
	CertificateTree adaptee;
	CertificateTree_registerMenuItem_mouseAdapter(CertificateTree adaptee)
	{
		this.adaptee = adaptee;
	}
	
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		adaptee.registerMenuItem_mousePressed(e);
	}
}
/**
 * Forwards presses on the delete item; jbInit and this_mousePressed add it to the menu item or
 * remove it, depending on login.
 */
class CertificateTree_delX509MenuItem_mouseAdapter extends java.awt.event.MouseAdapter 
{
	CertificateTree adaptee;
	CertificateTree_delX509MenuItem_mouseAdapter(CertificateTree adaptee)
	{
		this.adaptee = adaptee;
	}
	
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		adaptee.delX509MenuItem_mousePressed(e);
	}
}
