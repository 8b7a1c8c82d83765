/*
 * Shows a slot's description and manufacturer, trimmed of padding blanks, as two rows under the
 * given headings.
 */
package watchdata.watchsafe;

import watchdata.pkcs.pkcs11.wrapper.CK_SLOT_INFO;

/**
 * What a slot says of itself.
 */
public class slotInfoTable extends InfoTable {
	private static final long serialVersionUID = 1L;

	public slotInfoTable(CK_SLOT_INFO info, String strType, String strValue) {
		super(strType, strValue);
		setRows(new Object[][] {
				{ "info.description", text(info.slotDescription) },
				{ "info.manufacturer", text(info.manufacturerID) } });
	}
}
