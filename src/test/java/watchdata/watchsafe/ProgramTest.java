package watchdata.watchsafe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import watchdata.pkcs.pkcs11.P11Token;

/** Each test starts from a factory token and closes the program's windows when it ends. */
public abstract class ProgramTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    protected WatchSAFE ws;

    @Before
    public void factory() throws Exception {
        Driver.factoryToken();
    }

    @After
    public void close() throws Exception {
        Driver.closeAll();
    }

    /** The token in slot 0, as the program's module holds it. */
    protected P11Token token() {
        return ws.m_p11module.getSlotList().getSlotArrary()[0].getP11Token();
    }
}
