package watchdata.watchsafe;

import watchdata.pkcs.pkcs11.P11Slot;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.Function;

/**
 * A slot in the slot tree, shown by its description and, when it holds a token, the token's label.
 */
public class slotNode extends ObjectNode {
	private static final long serialVersionUID = 1L;

	private P11Slot m_p11slot = null;

	public slotNode(P11Slot p11slot) {
		super(ObjectNode.ObjectName.SLOT_ITEM, Function.CharArraryToString(p11slot.getSlotInfo().slotDescription).trim()
				+ (p11slot.isPresent() ? " - " + P11Token.LabelToString(p11slot.getP11Token().getTokenInfo().label) : ""));
		m_p11slot = p11slot;
	}

	public P11Slot getP11Slot() {
		return m_p11slot;
	}
}
