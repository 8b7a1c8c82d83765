/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): an X.509 certificate object with its
 * CKA_ID and its DER value.
 */
package watchdata.pkcs.pkcs11.Objects;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class X509PublicKeyCertificate extends P11Certificate {
    private final ByteArrayAttribute id;
    private final ByteArrayAttribute value;
    /** Filled by getX509Structure. */
    public X509CertificateStructure x = null;

    public X509PublicKeyCertificate(long handle, byte[] id, byte[] value) {
        super(handle);
        this.id = new ByteArrayAttribute(id);
        this.value = new ByteArrayAttribute(value);
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }

    /** Parses the DER value into x. */
    public void getX509Structure() {
        x = new X509CertificateStructure(ASN1Sequence.getInstance(value.getByteArrayValue()));
    }
}
