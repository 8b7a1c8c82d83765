/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): what a slot says of itself.
 */
package watchdata.pkcs.pkcs11.wrapper;

public class CK_SLOT_INFO {
    public char[] slotDescription;
    public char[] manufacturerID;
    /** CKF_TOKEN_PRESENT (1) while the slot holds a token. */
    public long flags;
}
