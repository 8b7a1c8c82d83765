/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): the token in a slot, with the one
 * session the application works through.
 */
package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

public class P11Token {
    private final P11Module module;
    private final long slotID;
    private final P11Session session;

    P11Token(P11Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
        this.session = new P11Session(module.getP11Instance(), module.getP11Instance().C_OpenSession(slotID));
    }

    /** Read from the token on every call. */
    public CK_TOKEN_INFO getTokenInfo() {
        return module.getP11Instance().C_GetTokenInfo(slotID);
    }

    public P11Session getP11Session() {
        return session;
    }

    public boolean isUserLogin() {
        return session.isUserLogin();
    }

    public boolean isSoLogin() {
        return session.isSoLogin();
    }

    /** 0 when the SO is logged in, 1 the user, -1 nobody. */
    public long whoLogin() {
        return module.getP11Instance().whoLogin();
    }

    public P11Module getP11Module() {
        return module;
    }

    public long getSlotID() {
        return slotID;
    }

    /** The label without the blanks that pad it to 32 characters. */
    public static String LabelToString(char[] label) {
        int n = label.length;
        while (n > 0 && (label[n - 1] == ' ' || label[n - 1] == 0)) {
            n--;
        }
        return new String(label, 0, n);
    }
}
