/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): a call that the module refused, with
 * its CKR_ code.
 */
package watchdata.pkcs.pkcs11.wrapper;

public class PKCS11Exception extends Exception {
    private static final long serialVersionUID = 1L;
    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super("CKR 0x" + Long.toHexString(errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
