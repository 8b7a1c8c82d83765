/*
 * Root node of the slot tree. Its text is the library's description, and its children are one
 * slotNode for each slot in the module's slot list.
 */
package watchdata.watchsafe;

import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Slot;
import watchdata.pkcs.pkcs11.wrapper.Function;

/**
 * Root of the slot tree: the library, with one slotNode for each of its slots.
 */
public class slotListNode extends ObjectNode {
	private static final long serialVersionUID = 1L;

	private P11Module m_p11module = null;

	public slotListNode(P11Module p11module) {
		// The node's text starts as null; UpdateData sets it.
		super(ObjectNode.ObjectName.SLOT_LIST, null);
		UpdateData(p11module);
	}

	public P11Module getP11Module() {
		return m_p11module;
	}

	public void UpdateData(P11Module p11module) {
		m_p11module = p11module;
		// Old children are dropped first, so calling UpdateData again replaces the slots rather
		// than adding duplicates.
		removeAllChildren();
		setUserObject(Function.CharArraryToString(p11module.getModuleInfo().libraryDescription).trim());
		P11Slot[] slots = p11module.getSlotList().getSlotArrary();
		for (int i = 0; i < slots.length; i++) {
			add(new slotNode(slots[i]));
		}
	}

	public void finalize() {
		removeAllChildren();
	}
}
