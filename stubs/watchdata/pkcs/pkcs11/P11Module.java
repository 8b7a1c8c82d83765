/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): a loaded module and its slots. The
 * path names the module file, which the in-process stand-in (wrapper.PKCS11) does not need.
 */
package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.CK_INFO;
import watchdata.pkcs.pkcs11.wrapper.PKCS11;

public class P11Module {
    private final PKCS11 pkcs11 = new PKCS11();
    private P11SlotList slotList;

    public P11Module(String path) {
        updateslots();
    }

    public PKCS11 getP11Instance() {
        return pkcs11;
    }

    public CK_INFO getModuleInfo() {
        return pkcs11.C_GetInfo();
    }

    public P11SlotList getSlotList() {
        return slotList;
    }

    /** Reads the slots again, each with its token and a new session. */
    public void updateslots() {
        long[] ids = pkcs11.C_GetSlotList(false);
        P11Slot[] slots = new P11Slot[ids.length];
        for (int i = 0; i < ids.length; i++) {
            slots[i] = new P11Slot(this, ids[i]);
        }
        slotList = new P11SlotList(slots);
    }
}
