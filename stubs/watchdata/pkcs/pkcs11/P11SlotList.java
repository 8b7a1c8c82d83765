/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): the slots of a module.
 */
package watchdata.pkcs.pkcs11;

public class P11SlotList {
    private final P11Slot[] slots;

    P11SlotList(P11Slot[] slots) {
        this.slots = slots;
    }

    public P11Slot[] getSlotArrary() {
        return slots;
    }
}
