package watchdata.watchsafe;

/**
 * A group of certificates in the certificate tree.
 */
public class subCertificateNode extends ObjectNode {
	private static final long serialVersionUID = 1L;

	public subCertificateNode(String strName) {
		super(ObjectNode.ObjectName.SUB_CERT, strName);
	}
}
