/*
 * Shows a certificate's subject, issuer, serial number and validity dates in a two-column table,
 * read from a Bouncy Castle certificate structure. One constructor takes the structure from a
 * token certificate object. The other parses a JDK certificate's DER encoding into the structure.
 * Both hand the structure to UpdateData.
 */
package watchdata.watchsafe;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;

/**
 * A certificate's details: subject, issuer, serial number and validity.
 */
public class X509Table extends InfoTable {
	private static final long serialVersionUID = 1L;

	public X509Table(X509PublicKeyCertificate x509, WatchSAFE ws, String strType, String strValue) {
		super(strType, strValue);
		// This is called before x509.x is read; its return value is not used.
		x509.getX509Structure();
		UpdateData(x509.x);
	}

	public X509Table(X509Certificate x509, WatchSAFE ws, String strType, String strValue) {
		super(strType, strValue);
		try {
			// If the encoding cannot be parsed, the exception is printed and the table is left
			// with no rows.
			UpdateData(new X509CertificateStructure((ASN1Sequence) new ASN1InputStream(x509.getEncoded()).readObject()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void UpdateData(X509CertificateStructure x) {
		// The serial number is shown in upper-case hexadecimal, so 255 appears as FF.
		setRows(new Object[][] {
				{ "info.subject", x.getSubject().toString() },
				{ "info.issuer", x.getIssuer().toString() },
				{ "info.serialnumber", x.getSerialNumber().getValue().toString(16).toUpperCase() },
				{ "info.notbefore", x.getStartDate().getDate().toString() },
				{ "info.notafter", x.getEndDate().getDate().toString() } });
	}
}
