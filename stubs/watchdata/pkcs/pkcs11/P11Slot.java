/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): one slot. An empty slot still hands
 * out a token object, whose session handle is -1.
 */
package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.CK_SLOT_INFO;

public class P11Slot {
    private final P11Module module;
    private final long slotID;
    private final P11Token token;

    P11Slot(P11Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
        this.token = new P11Token(module, slotID);
    }

    public boolean isPresent() {
        return module.getP11Instance().isTokenPresent(slotID);
    }

    public P11Token getP11Token() {
        return token;
    }

    public CK_SLOT_INFO getSlotInfo() {
        return module.getP11Instance().C_GetSlotInfo(slotID);
    }

    public P11Module getP11Module() {
        return module;
    }
}
