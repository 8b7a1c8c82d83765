package watchdata.watchsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One short test a job, each through the program's own windows, buttons and menus. */
public class JobsTest {
    private WatchSAFE ws;

    @Before
    public void factory() throws Exception {
        Driver.factoryToken();
    }

    @After
    public void close() throws Exception {
        Driver.closeAll();
    }

    @Test
    public void startShowsSlotTreeAndLibraryInfo() throws Exception {
        ws = Driver.start(false);
        assertEquals(3, (int) Driver.on(() -> ws.m_mainTree.getRowCount()));
        assertEquals("Slot 0 - Security Token", Driver.on(() -> ws.m_mainTree.getPathForRow(1).getLastPathComponent().toString()));
        assertEquals("Slot 1", Driver.on(() -> ws.m_mainTree.getPathForRow(2).getLastPathComponent().toString()));
        assertEquals("Token stand-in", Driver.on(() -> ((javax.swing.JTable) ws.subScrollPane1.getViewport().getView()).getValueAt(0, 1)));
    }
}
