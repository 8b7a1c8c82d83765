package watchdata.watchsafe;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

/**
 * A read-only table of two columns, a field's name and its value, under the two headings given.
 */
class InfoTable extends JTable {
	private static final long serialVersionUID = 1L;

	protected ResourceManager rm = ResourceManager.getInstance();

	private String[] m_columns = null;

	InfoTable(String strType, String strValue) {
		m_columns = new String[] { strType, strValue };
	}

	/** Each row is the key of the field's name in the string bundle and the field's value. */
	protected void setRows(Object[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			rows[i][0] = rm.getString((String) rows[i][0]);
		}
		setModel(new DefaultTableModel(rows, m_columns) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
	}

	/** A character field of the module, without the blanks that pad it. */
	protected static String text(char[] value) {
		return value == null ? "" : new String(value).trim();
	}
}
