/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): what a token says of itself, read
 * anew on every call.
 */
package watchdata.pkcs.pkcs11.wrapper;

public class CK_TOKEN_INFO {
    /** 32 characters, padded with blanks. */
    public char[] label;
    public char[] manufacturerID;
    public char[] model;
    public char[] serialNumber;
    public long flags;
    public long ulTotalPublicMemory;
    public long ulFreePublicMemory;
}
