/*
 * Each test runs one job through the program's own window, buttons, dialogs and popup menus, and
 * then checks the result on the token through the program's module or a fresh session. Most tests
 * begin with Driver.start or Driver.userLoggedIn and keep the frame in ws, which token() reads to
 * reach slot 0. Every Driver call waits for the event thread, so a check that follows sees the
 * state the job left. Message boxes must be closed in the order the program opens them, or
 * Driver.ok times out and the test fails.
 */
package watchdata.watchsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.bouncycastle.asn1.DERInteger;
import org.junit.Test;

import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

/** One short test a job, each through the program's own windows, buttons and menus. */
public class JobsTest extends ProgramTest {
    /**
     * Reads column 1 of the given row of the table shown in the scroll pane, on the event thread,
     * because the table is built there.
     */
    private static Object cell(javax.swing.JScrollPane pane, int row) throws Exception {
        return Driver.on(() -> ((JTable) pane.getViewport().getView()).getValueAt(row, 1));
    }

    /** The user logged in with a certificate imported from a .cer file and shown in the tree. */
    private void loggedInWithCert() throws Exception {
        // A token that is past its first use, with the user logged in, so the import is allowed.
        ws = Driver.userLoggedIn();
        Driver.imported(ws, Certs.cer(dir.getRoot(), "Alice", 365), null);
        // Row 0 is the group node; the tests that follow press row 1, the certificate under it.
        Driver.pressRow(ws.m_mainTree.m_certTree, 0, MouseEvent.BUTTON1);
    }

    @Test
    public void startShowsSlotTreeLibraryInfoAndFirstUsePrompt() throws Exception {
        // Main is started directly rather than through Driver.start, because Driver.start would
        // answer No to the first-use prompt and this test needs Yes.
        Thread main = new Thread(() -> WatchSAFE.main(new String[0]));
        main.start();
        JDialog prompt = Driver.dialog("must be changed before use");
        Driver.press(prompt, "Yes");
        // The first-use dialog has only the new PIN and its confirmation, two fields, unlike
        // Change PIN's three.
        JDialog setPin = Driver.dialog("Change User PIN");
        Driver.type(setPin, 0, Driver.NEW_PIN);
        Driver.type(setPin, 1, Driver.NEW_PIN);
        Driver.press(setPin, "OK");
        Driver.ok("The user PIN has been changed.");
        main.join(10000);
        ws = Driver.frame();
        // Three rows: the root and the two slots, with slot 0 labelled from its token and slot 1
        // left bare.
        assertEquals(3, (int) Driver.on(() -> ws.m_mainTree.getRowCount()));
        assertEquals("Slot 0 - Security Token", Driver.on(() -> ws.m_mainTree.getPathForRow(1).getLastPathComponent().toString()));
        assertEquals("Slot 1", Driver.on(() -> ws.m_mainTree.getPathForRow(2).getLastPathComponent().toString()));
        assertEquals("Token stand-in", cell(ws.infoScrollPane, 0));
        assertTrue(token().isUserLogin());
    }

    @Test
    public void browseShowsTokenThenEmptySlot() throws Exception {
        ws = Driver.start();
        Driver.slot(ws);
        assertEquals("Security Token", cell(ws.detailsScrollPane, 0));
        assertTrue(Driver.on(() -> ws.userLoginBtn.isEnabled() && ws.pukLoginBtn.isEnabled()));
        // Row 2 is the slot with no token, so no certificate tree is built for it.
        Driver.click(ws.m_mainTree, 2, MouseEvent.BUTTON1);
        assertEquals("Slot 1", cell(ws.infoScrollPane, 0));
        assertNull(ws.m_mainTree.m_certTree);
    }

    @Test
    public void userLogin() throws Exception {
        ws = Driver.userLoggedIn();
        assertTrue(token().isUserLogin());
        assertTrue(Driver.on(() -> ws.logoutBtn.isEnabled() && ws.importcertBtn.isEnabled()));
    }

    @Test
    public void adminLogin() throws Exception {
        ws = Driver.start();
        Driver.slot(ws);
        Driver.login(ws, false, Driver.SO_PIN);
        assertTrue(token().isSoLogin());
        // An admin session enables Unlock PIN and leaves Change PIN disabled.
        assertTrue(Driver.on(() -> ws.unlockpinBtn.isEnabled() && !ws.changepinBtn.isEnabled()));
    }

    @Test
    public void logout() throws Exception {
        ws = Driver.userLoggedIn();
        Driver.press(ws, "Logout");
        assertFalse(token().isUserLogin());
        assertTrue(Driver.on(() -> ws.userLoginBtn.isEnabled() && !ws.logoutBtn.isEnabled()));
        // Logs in again so the second logout can go through the token popup menu instead of the
        // button.
        Driver.login(ws, true, Driver.NEW_PIN);
        Driver.click(ws.m_mainTree, 1, MouseEvent.BUTTON3);
        Driver.pressItem(ws.m_mainTree.LogoutMenuItem);
        assertFalse(token().isUserLogin());
        assertTrue(Driver.on(() -> ws.userLoginBtn.isEnabled() && !ws.logoutBtn.isEnabled()));
    }

    @Test
    public void changePin() throws Exception {
        ws = Driver.userLoggedIn();
        Driver.press(ws, "Change PIN");
        JDialog d = Driver.dialog("Change User PIN");
        Driver.type(d, 0, Driver.NEW_PIN);
        Driver.type(d, 1, "xyz789");
        Driver.type(d, 2, "xyz789");
        Driver.press(d, "OK");
        Driver.ok("The user PIN has been changed.");
        // Logging out and back in with xyz789 shows that the token itself holds the new PIN, and
        // not only the dialog's answer.
        token().getP11Session().logout();
        assertEquals(0, token().getP11Session().login(true, "xyz789".toCharArray()));
    }

    @Test
    public void unlockPin() throws Exception {
        Driver.pinChanged();
        // A separate module and session lock the user PIN with ten wrong tries before the program
        // starts.
        P11Session session = new P11Module("").getSlotList().getSlotArrary()[0].getP11Token().getP11Session();
        for (int i = 0; i < 10; i++) {
            session.login(true, "wrong1".toCharArray());
        }
        unlockThenLogin();
    }

    /** Unlock on a token whose user PIN was never changed: the new PIN logs in all the same. */
    @Test
    public void unlockPinNeverChanged() throws Exception {
        // ProgramTest's factory reset runs first, so this token still has its factory user PIN.
        unlockThenLogin();
    }

    /** Admin Login, Unlock PIN to new123, Logout, and User Login with new123. */
    private void unlockThenLogin() throws Exception {
        // The admin login, the unlock and the user login all run on the one started program.
        ws = Driver.start();
        Driver.slot(ws);
        Driver.login(ws, false, Driver.SO_PIN);
        Driver.press(ws, "Unlock PIN");
        JDialog d = Driver.dialog("Unlock User PIN");
        Driver.type(d, 0, "new123");
        Driver.type(d, 1, "new123");
        Driver.press(d, "OK");
        Driver.ok("The user PIN has been unlocked.");
        Driver.press(ws, "Logout");
        Driver.login(ws, true, "new123");
        assertTrue(token().isUserLogin());
    }

    @Test
    public void importAndViewCertificate() throws Exception {
        loggedInWithCert();
        assertEquals("Other", Driver.on(() -> ws.m_mainTree.m_certTree.getPathForRow(0).getLastPathComponent().toString()));
        assertEquals("Alice", Driver.on(() -> ws.m_mainTree.m_certTree.getPathForRow(1).getLastPathComponent().toString()));
        Driver.pressRow(ws.m_mainTree.m_certTree, 1, MouseEvent.BUTTON1);
        assertEquals("CN=Alice", cell(ws.infoScrollPane, 0));
        X509Node node = (X509Node) ws.m_mainTree.m_certTree.getSelectionPath().getLastPathComponent();
        // Reads the attribute of type 130 from the certificate object the import wrote, and
        // compares it with the DER encoding of the certificate's serial number.
        CK_ATTRIBUTE[] serial = { new CK_ATTRIBUTE() };
        serial[0].type = 130L;
        token().getP11Session().getAttributeValue(node.getX509PublicKeyCertificate().getObjectHandle(), serial);
        assertArrayEquals(new DERInteger(node.getX509Certificate().getSerialNumber()).getEncoded(), (byte[]) serial[0].pValue);
    }

    @Test
    public void deleteCertificate() throws Exception {
        loggedInWithCert();
        Driver.pressRow(ws.m_mainTree.m_certTree, 1, MouseEvent.BUTTON1);
        Driver.press(ws, "Delete Cert");
        Driver.ok("The certificate has been deleted.");
        assertEquals(0, ws.m_mainTree.m_certTree.GetVX509().size());
        // Free public memory is back to 32 * 1024 bytes once the single certificate is deleted,
        // the same value formatFromTokenMenu expects of a formatted token.
        assertEquals(32 * 1024, token().getTokenInfo().ulFreePublicMemory);
    }

    @Test
    public void renameToken() throws Exception {
        ws = Driver.userLoggedIn();
        Driver.press(ws, "Rename Token");
        JDialog d = Driver.dialog("Rename Token");
        Driver.type(d, 0, "Work");
        Driver.press(d, "OK");
        Driver.ok("The token has been renamed.");
        // Waits for the slot tree to repaint with the new label before reading row 1.
        Driver.idle();
        assertEquals("Slot 0 - Work", Driver.on(() -> ws.m_mainTree.getPathForRow(1).getLastPathComponent().toString()));
        Driver.slot(ws);
        Driver.press(ws, "Rename Token");
        d = Driver.dialog("Rename Token");
        // The second label is non-ASCII, so the test checks how it is encoded on the token.
        Driver.type(d, 0, "\u4ee4\u724c");
        Driver.press(d, "OK");
        Driver.ok("The token has been renamed.");
        // The label's raw bytes are read back through ISO-8859-1, so each char becomes one byte,
        // and they must equal the GB2312 encoding of the typed text.
        assertArrayEquals("\u4ee4\u724c".getBytes("GB2312"),
                P11Token.LabelToString(token().getTokenInfo().label).getBytes("ISO-8859-1"));
    }

    @Test
    public void refreshReloadsModule() throws Exception {
        ws = Driver.userLoggedIn();
        P11Module before = ws.m_p11module;
        mainTree treeBefore = ws.m_mainTree;
        // The update menu item builds a new module and a new tree, so the old login is gone.
        Driver.pressItem(ws.updateMenuItem);
        assertNotSame(before, ws.m_p11module);
        assertNotSame(treeBefore, ws.m_mainTree);
        assertFalse(token().isUserLogin());
        // With no module left, a second refresh must still load one and rebuild the three-row slot
        // tree.
        Driver.on(() -> ws.m_p11module = null); // as a module that failed to load leaves it
        Driver.pressItem(ws.updateMenuItem);
        assertNotNull(ws.m_p11module);
        assertEquals(3, (int) Driver.on(() -> ws.m_mainTree.getRowCount()));
    }

    @Test
    public void about() throws Exception {
        ws = Driver.start();
        Driver.pressItem(ws.aboutMenuItem);
        JDialog d = Driver.dialog("About");
        Driver.press(d, "OK");
        assertFalse(d.isShowing());
    }

    @Test
    public void changeSoPinFromTokenMenu() throws Exception {
        ws = Driver.start();
        // A right click on the token row opens the token popup menu without any login.
        Driver.click(ws.m_mainTree, 1, MouseEvent.BUTTON3);
        assertTrue(ws.m_mainTree.tokenPopupMenu.isShowing());
        Driver.pressItem(ws.m_mainTree.setSOPinMenuItem);
        JDialog d = Driver.dialog("Change Admin PIN");
        Driver.type(d, 0, Driver.SO_PIN);
        Driver.type(d, 1, "87654321");
        Driver.type(d, 2, "87654321");
        Driver.press(d, "OK");
        Driver.ok("The admin PIN has been changed.");
        // The old admin PIN is now refused with this return code, and the new one logs in with 0.
        assertEquals(0x6000000EL, token().getP11Session().login(false, Driver.SO_PIN.toCharArray()));
        assertEquals(0, token().getP11Session().login(false, "87654321".toCharArray()));
    }

    @Test
    public void exportFromCertificateMenu() throws Exception {
        loggedInWithCert();
        Driver.pressRow(ws.m_mainTree.m_certTree, 1, MouseEvent.BUTTON3);
        assertTrue(ws.m_mainTree.m_certTree.x509PopupMenu.isShowing());
        Driver.pressItem(ws.m_mainTree.m_certTree.exportMenuItem);
        JDialog d = Driver.dialog("Select File");
        File out = new File(dir.getRoot(), "out.cer");
        Driver.type(d, 0, out.getPath());
        Driver.press(d, "OK");
        Driver.ok("The certificate has been exported.");
        // The exported file must hold exactly the DER encoding of the selected certificate.
        byte[] der = ((X509Node) ws.m_mainTree.m_certTree.getSelectionPath().getLastPathComponent()).getX509Certificate().getEncoded();
        assertArrayEquals(der, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void registerFromCertificateMenu() throws Exception {
        // Points user.home at a temporary folder, so registering writes its store there and leaves
        // the real home directory alone.
        System.setProperty("user.home", dir.newFolder("home").getPath());
        loggedInWithCert();
        Driver.pressRow(ws.m_mainTree.m_certTree, 1, MouseEvent.BUTTON3);
        Driver.pressItem(ws.m_mainTree.m_certTree.registerMenuItem);
        Driver.ok("The certificate has been registered.");
        File[] stored = new File(dir.getRoot(), "home/.watchsafe-certstore").listFiles();
        byte[] der = ((X509Node) ws.m_mainTree.m_certTree.getSelectionPath().getLastPathComponent()).getX509Certificate().getEncoded();
        // A single file is written into the store, and it holds the certificate's DER encoding.
        assertEquals(1, stored.length);
        assertArrayEquals(der, Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void deleteFromCertificateMenu() throws Exception {
        loggedInWithCert();
        Driver.pressRow(ws.m_mainTree.m_certTree, 1, MouseEvent.BUTTON3);
        Driver.pressItem(ws.m_mainTree.m_certTree.delX509MenuItem);
        Driver.ok("The certificate has been deleted.");
        assertEquals(0, ws.m_mainTree.m_certTree.GetVX509().size());
    }

    @Test
    public void formatFromTokenMenu() throws Exception {
        loggedInWithCert();
        Driver.slot(ws);
        // Logs out first because Format Token makes the admin log in, which Driver.formatDialog
        // answers.
        Driver.press(ws, "Logout");
        JDialog d = Driver.formatDialog(ws);
        Driver.type(d, 0, "Fresh");
        Driver.press(d, "OK");
        Driver.ok("The token has been formatted.");
        // The formatted token has its factory user PIN again, so the program asks about the
        // first-use change once more.
        Driver.press(Driver.dialog("must be changed before use"), "No");
        assertEquals("Slot 0 - Fresh", Driver.on(() -> ws.m_mainTree.getPathForRow(1).getLastPathComponent().toString()));
        assertEquals(32 * 1024, token().getTokenInfo().ulFreePublicMemory);
        // Formatting leaves both the free memory of an empty token and this flag bit set in the
        // token info.
        assertEquals(0x80000L, token().getTokenInfo().flags & 0x80000L);
    }

    @Test
    public void exitFinalizesModule() throws Exception {
        ws = Driver.start();
        P11Module module = ws.m_p11module;
        int[] status = { -1 };
        // The security manager records the exit status and throws, so System.exit does not end the
        // test JVM; the empty checkPermission lets every other action through.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit");
            }

            public void checkPermission(Permission perm) {
            }
        });
        try {
            Driver.pressItem(ws.exitMenuItem);
        } finally {
            // Removed in finally, so a failing press still leaves later tests without the manager.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        try {
            // Once the module has been finalized, any call into it must throw a PKCS11Exception; a
            // successful call reaches the failing assertion.
            module.getP11Instance().C_GenerateRandom(0, new byte[1]);
            assertTrue("module still initialised", false);
        } catch (PKCS11Exception expected) {
        }
    }
}
