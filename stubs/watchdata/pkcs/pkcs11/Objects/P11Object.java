/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): an object on the token, by its handle.
 */
package watchdata.pkcs.pkcs11.Objects;

public class P11Object {
    private final long handle;

    public P11Object(long handle) {
        this.handle = handle;
    }

    public long getObjectHandle() {
        return handle;
    }
}
