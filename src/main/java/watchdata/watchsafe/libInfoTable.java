/*
 * Shows the manufacturer and description that the PKCS#11 library reports, trimmed of padding
 * blanks, as two rows.
 */
package watchdata.watchsafe;

import watchdata.pkcs.pkcs11.wrapper.CK_INFO;

/**
 * What the PKCS#11 library says of itself.
 */
public class libInfoTable extends InfoTable {
	private static final long serialVersionUID = 1L;

	public libInfoTable(CK_INFO info, String strType, String strValue) {
		super(strType, strValue);
		UpdateData(info);
	}

	/**
	 * Each call replaces the table's model, so the rows can be refreshed from new library
	 * information.
	 */
	public void UpdateData(CK_INFO info) {
		setRows(new Object[][] {
				{ "info.manufacturer", text(info.manufacturerID) },
				{ "info.description", text(info.libraryDescription) } });
	}
}
