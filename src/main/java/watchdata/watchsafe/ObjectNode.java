package watchdata.watchsafe;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the slot tree or the certificate tree. Its name says which kind it is, and its user
 * object is the text the tree shows.
 */
public class ObjectNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	public interface ObjectName {
		String SLOT_LIST = "SlotList";
		String SLOT_ITEM = "SlotItem";
		String X509_CERT = "X509Cert";
		String SUB_CERT = "SubCertificate";
	}

	private String m_strObjectNodeName = null;

	public ObjectNode(String strObjectNodeName, String strText) {
		super(strText);
		m_strObjectNodeName = strObjectNodeName;
	}

	public String getObjectNodeName() {
		return m_strObjectNodeName;
	}
}
