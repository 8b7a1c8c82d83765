/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): a private key object; made with no
 * arguments it is the template that finds every private key.
 */
package watchdata.pkcs.pkcs11.Objects;

public class P11PrivateKey extends P11Object {
    private final ByteArrayAttribute id;

    public P11PrivateKey() {
        this(0, null);
    }

    public P11PrivateKey(long handle, byte[] id) {
        super(handle);
        this.id = new ByteArrayAttribute(id);
    }

    public ByteArrayAttribute getId() {
        return id;
    }
}
