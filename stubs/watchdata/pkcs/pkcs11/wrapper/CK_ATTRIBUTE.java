/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): one attribute of a template, its type
 * and its value (Long, Boolean, Integer or byte[]; null where the token has none).
 */
package watchdata.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE {
    public long type;
    public Object pValue;
}
