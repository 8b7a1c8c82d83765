package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * Token work that runs off the event thread: deleting a certificate with its keys, or initialising
 * a token. The outcome is told to the user on the event thread, which then reloads the
 * certificate tree or, after an initialisation, the whole module.
 */
public class processThread extends Thread {
	private WatchSAFE m_ws = null;
	private X509Node m_x509Node = null;
	private P11Session m_session = null;
	private P11Token m_p11token = null;
	private char[] m_soPin = null;
	private String m_strLabel = null;
	private ResourceManager rm = ResourceManager.getInstance();

	public processThread(WatchSAFE ws, X509Node x509n, P11Session session) {
		m_ws = ws;
		m_x509Node = x509n;
		m_session = session;
	}

	public processThread(WatchSAFE ws, P11Token p11token, char[] soPin, String strLabel) {
		m_ws = ws;
		m_p11token = p11token;
		m_soPin = soPin;
		m_strLabel = strLabel;
	}

	public void run() {
		final boolean bOK = (m_x509Node != null) ? DeleteCert() : InitToken();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Done(bOK);
			}
		});
	}

	/**
	 * Deletes every object that carries the certificate's CKA_ID: the certificate and the private
	 * and public keys imported with it.
	 */
	private boolean DeleteCert() {
		try {
			CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[1];
			pTemplate[0] = new CK_ATTRIBUTE();
			pTemplate[0].type = 258L;
			pTemplate[0].pValue = m_x509Node.getX509PublicKeyCertificate().getId().getByteArrayValue();
			if (!m_session.findObjectsInit(pTemplate)) {
				return false;
			}
			long[] handles = m_session.findObjectsEx(32);
			m_session.findObjectsFinal();
			for (int i = 0; i < handles.length; i++) {
				m_ws.m_p11module.getP11Instance().C_DestroyObject(m_session.getSessionHandle(), handles[i]);
			}
			return handles.length > 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private boolean InitToken() {
		try {
			m_p11token.getP11Module().getP11Instance().C_InitToken(m_p11token.getSlotID(), m_soPin,
					m_strLabel.toCharArray());
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private void Done(boolean bOK) {
		if (m_x509Node != null) {
			JOptionPane.showMessageDialog(m_ws, rm.getString(bOK ? "msg.delcert.ok" : "err.delcert"),
					rm.getString("menu.delcert"), bOK ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
			if (m_ws.m_mainTree != null && m_ws.m_mainTree.m_certTree != null) {
				m_ws.m_mainTree.m_certTree.reload();
			}
		} else {
			JOptionPane.showMessageDialog(m_ws, rm.getString(bOK ? "msg.inittoken.ok" : "err.inittoken"),
					rm.getString("title.inittoken"), bOK ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
			m_ws.SetReloadModule(true);
			m_ws.UpdateUI();
		}
	}
}
