/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): a certificate object; made with no
 * arguments it is the template that finds every certificate.
 */
package watchdata.pkcs.pkcs11.Objects;

public class P11Certificate extends P11Object {
    public P11Certificate() {
        this(0);
    }

    public P11Certificate(long handle) {
        super(handle);
    }
}
