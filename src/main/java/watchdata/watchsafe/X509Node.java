package watchdata.watchsafe;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;

import watchdata.pkcs.pkcs11.Objects.P11PrivateKey;
import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;

/**
 * A certificate in the certificate tree, shown by its subject's common name. It is either a
 * certificate object on the token or a certificate kept as binary data under a UUID. The
 * constructors take the private key that goes with it (or null), and the first the handle of its
 * public key; the node needs neither.
 */
public class X509Node extends ObjectNode {
	private static final long serialVersionUID = 1L;

	private X509PublicKeyCertificate m_x509PublicKeyCertificate = null;
	private X509Certificate m_x509Certificate = null;
	private boolean m_bIsPfx = false;
	private String m_strUUID = null;

	public X509Node(X509PublicKeyCertificate x509, P11PrivateKey priKey, long hPubKey) {
		super(ObjectNode.ObjectName.X509_CERT, GetSubjectName(x509));
		m_x509PublicKeyCertificate = x509;
	}

	public X509Node(X509PublicKeyCertificate x509, P11PrivateKey priKey, boolean bIsPfx) {
		super(ObjectNode.ObjectName.X509_CERT, GetSubjectName(x509));
		m_x509PublicKeyCertificate = x509;
		m_bIsPfx = bIsPfx;
	}

	public X509Node(X509Certificate x509, P11PrivateKey priKey, String strUUID, String strSubject) {
		super(ObjectNode.ObjectName.X509_CERT, strSubject);
		m_x509Certificate = x509;
		m_strUUID = strUUID;
	}

	/** The subject's common names, or the whole subject when it has none. */
	private static String GetSubjectName(X509PublicKeyCertificate x509) {
		x509.getX509Structure();
		Vector cn = x509.x.getSubject().getValues(X509Name.CN);
		if (cn.isEmpty()) {
			return x509.x.getSubject().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cn.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(cn.get(i));
		}
		return sb.toString();
	}

	/** True for a certificate kept as binary data rather than as a certificate object. */
	public boolean IsBinDataCert() {
		return m_strUUID != null;
	}

	public String getCertUUIDToString() {
		return m_strUUID;
	}

	/** True when the node was built as a PFX certificate. */
	public boolean IsPfx() {
		return m_bIsPfx;
	}

	public X509PublicKeyCertificate getX509PublicKeyCertificate() {
		return m_x509PublicKeyCertificate;
	}

	/** The certificate as a JDK certificate, parsed from the token object's value; null if it cannot be. */
	public X509Certificate getX509Certificate() {
		if (m_x509Certificate == null && m_x509PublicKeyCertificate != null) {
			try {
				m_x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(m_x509PublicKeyCertificate.getValue().getByteArrayValue()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return m_x509Certificate;
	}
}
