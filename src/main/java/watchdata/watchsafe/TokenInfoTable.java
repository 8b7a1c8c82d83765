package watchdata.watchsafe;

import java.awt.Container;

import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * What a token says of itself: label, maker, model, serial number and memory.
 */
public class TokenInfoTable extends InfoTable {
	private static final long serialVersionUID = 1L;

	public TokenInfoTable(CK_TOKEN_INFO info, String strType, String strValue) {
		super(strType, strValue);
		setRows(new Object[][] {
				{ "info.label", P11Token.LabelToString(info.label) },
				{ "info.manufacturer", text(info.manufacturerID) },
				{ "info.model", text(info.model) },
				{ "info.serial", text(info.serialNumber) },
				{ "info.totalmemory", Long.toString(info.ulTotalPublicMemory) },
				{ "info.freememory", Long.toString(info.ulFreePublicMemory) } });
	}

	/**
	 * Takes the header out of the scroll pane that showed the table, which keeps it after the table
	 * itself is removed.
	 */
	public void RemoveColumnHeader() {
		Container parent = getTableHeader().getParent();
		if (parent != null) {
			parent.remove(getTableHeader());
			parent.repaint();
		}
	}
}
