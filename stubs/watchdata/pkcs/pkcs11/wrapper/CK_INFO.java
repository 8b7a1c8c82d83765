/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): what the module says of itself.
 */
package watchdata.pkcs.pkcs11.wrapper;

public class CK_INFO {
    public char[] manufacturerID;
    public char[] libraryDescription;
}
