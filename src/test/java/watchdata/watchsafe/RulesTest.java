/*
 * Checks the input rules and error messages behind the jobs: PIN and label checks, login answers,
 * import duplicates, limits and grouping, failed writes, and expiry warnings at start. Refused
 * input is driven through refused, which types each value into the matching enabled field, presses
 * OK, closes the expected message and asserts the dialog is still open. Some tests write token
 * objects directly through a PKCS#11 session, using certObject, object and leaveFree, to set up
 * states that the program's own buttons cannot make. Each case also checks that the token is left
 * unchanged, by reading the label, counting certificates or logging in with the old PIN.
 */
package watchdata.watchsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.Test;

import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import watchdata.pkcs.pkcs11.wrapper.Function;
import watchdata.pkcs.pkcs11.wrapper.PKCS11;

/** The rules and error answers the jobs rest on, each driven through the program's own windows. */
public class RulesTest extends ProgramTest {
    private static final String LENGTH = "User PIN length: 6-16 characters";
    private static final String PINTYPE = "The new PIN may not be the factory PIN and must contain a letter or a digit.";
    private static final String RANGE = "The label must be 1-32 characters";
    private static final String BLANK = "A label may not be blank.";
    private static final String COLON = "A label may not contain a colon.";
    /**
     * 33 characters, one more than a label may hold.
     */
    private static final String LONG = "abcdefghijklmnopqrstuvwxyz0123456";

    private String label() {
        return P11Token.LabelToString(token().getTokenInfo().label);
    }

    /** Fills the dialog's fields, presses OK, expects this message and the dialog still open. */
    private static void refused(JDialog d, String message, String... values) throws Exception {
        // Field i gets values[i]; with no values the fields keep what the caller typed, and only
        // OK is pressed.
        for (int i = 0; i < values.length; i++) {
            Driver.type(d, i, values[i]);
        }
        Driver.press(d, "OK");
        Driver.ok(message);
        assertTrue(message, Driver.on(d::isShowing));
    }

    private int certCount() throws Exception {
        return Driver.on(() -> ws.m_mainTree.m_certTree.GetVX509().size());
    }

    /** The group node that the certificate with this CN sits under in the certificate tree. */
    private String group(String cn) throws Exception {
        return Driver.on(() -> {
            JTree t = ws.m_mainTree.m_certTree;
            for (int i = 0; i < t.getRowCount(); i++) {
                TreePath p = t.getPathForRow(i);
                if (cn.equals(p.getLastPathComponent().toString())) {
                    // Returns the parent node's name, the group the row sits under; null if no row
                    // shows this CN.
                    return p.getParentPath().getLastPathComponent().toString();
                }
            }
            return null;
        });
    }

    /** A bare X.509 certificate object, made as ImportCert's certificate template. */
    private static void certObject(P11Session s, X509Certificate c) throws Exception {
        // Attribute types paired with their values, in the same shape as ImportCert's certificate
        // template; the serial goes in as two's-complement bytes and the value as DER.
        object(s, new Object[][] { { 0L, 1L }, { 1L, true }, { 128L, 0L }, { 258L, c.getSerialNumber().toByteArray() },
                { 17L, c.getEncoded() } });
    }

    /** An object with these attribute types and values; its handle. */
    private static long object(P11Session s, Object[][] attrs) throws Exception {
        CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[attrs.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = new CK_ATTRIBUTE();
            t[i].type = (Long) attrs[i][0];
            t[i].pValue = attrs[i][1];
        }
        // A handle of 0 means no object was made, so the test stops here rather than later.
        long handle = s.createObject(t);
        assertTrue(handle != 0);
        return handle;
    }

    /** A data object that fills the token's memory until this many bytes are left free; its handle. */
    private long leaveFree(long free) throws Exception {
        // Example: with 32768 bytes free and free = 5200, fill = 32768 - 5200 - 4 = 27564 bytes of
        // data.
        long fill = token().getTokenInfo().ulFreePublicMemory - free - 4;
        return object(token().getP11Session(), new Object[][] { { 0L, 0L }, { 17L, new byte[(int) fill] } });
    }

    @Test
    public void loginAnswers() throws Exception {
        ws = Driver.start();
        Driver.slot(ws);
        Driver.press(ws, "User Login");
        JDialog d = Driver.dialog("User Login");
        // The first wrong PIN reports nine tries left, and the dialog stays open for another try.
        refused(d, "Wrong user PIN. Tries left: 9.", "wrong1");
        Driver.type(d, 0, "123456");
        // The key event is dropped, so the field still holds 123456, which the program answers as
        // the factory PIN.
        Driver.key(d, 0, '\u00e9'); // only printable ASCII may be typed
        Driver.press(d, "OK");
        Driver.ok("The user PIN is still the factory PIN; change it before logging in.");
        assertFalse(Driver.on(d::isShowing));
        assertFalse(token().isUserLogin());
        assertTrue(Driver.on(() -> ws.userLoginBtn.isEnabled() && !ws.logoutBtn.isEnabled()));
        // Nine more wrong logins straight through the session, on top of the one made in the
        // dialog.
        for (int i = 0; i < 9; i++) {
            token().getP11Session().login(true, "wrong1".toCharArray());
        }
        for (String pin : new String[] { "wrong1", "123456" }) { // last try used up, then already locked
            Driver.press(ws, "User Login");
            d = Driver.dialog("User Login");
            Driver.type(d, 0, pin);
            Driver.press(d, "OK");
            Driver.ok("The user PIN is locked.");
            assertFalse(Driver.on(d::isShowing));
            assertFalse(token().isUserLogin());
        }
    }

    @Test
    public void pinRules() throws Exception {
        ws = Driver.userLoggedIn();
        Driver.press(ws, "Change PIN");
        JDialog d = Driver.dialog("Change User PIN");
        // Each case is a message, a new PIN and its confirmation: five characters is too short, a
        // mismatch, digits only and symbols only.
        String[][] cases = { { LENGTH, "abc12", "abc12" }, { "The new PINs do not match.", "xyz789", "xyz788" },
                { PINTYPE, "123456", "123456" }, { PINTYPE, "!@#$%^", "!@#$%^" } };
        for (String[] c : cases) {
            refused(d, c[0], Driver.NEW_PIN, c[1], c[2]);
            // No message box may remain open after each refusal.
            assertNull(Driver.box(null));
            // The PIN on the token is still NEW_PIN after every refused change.
            assertEquals(c[1], 0, token().getP11Session().login(true, Driver.NEW_PIN.toCharArray()));
        }
        Driver.type(d, 0, Driver.NEW_PIN);
        Driver.type(d, 1, "abcde");
        Driver.key(d, 1, '\u00e9'); // dropped, so the new PIN stays one short
        // setText bypasses the key filter, so the confirmation holds six characters while the new
        // PIN, filtered, holds five.
        Driver.type(d, 2, "abcde\u00e9");
        refused(d, LENGTH);
        assertEquals(0, token().getP11Session().login(true, Driver.NEW_PIN.toCharArray()));
        Driver.press(d, "Cancel");
        assertEquals(0, token().getP11Session().login(true, Driver.NEW_PIN.toCharArray()));
    }

    @Test
    public void labelRules() throws Exception {
        ws = Driver.userLoggedIn();
        Driver.press(ws, "Rename Token");
        JDialog d = Driver.dialog("Rename Token");
        // Empty and 33-character labels fail the length rule, spaces only the blank rule, and a
        // colon its own rule.
        String[][] cases = { { RANGE, "" }, { BLANK, "   " }, { COLON, "a:b" }, { RANGE, LONG } };
        for (String[] c : cases) {
            refused(d, c[0], c[1]);
            assertEquals("Security Token", label());
        }
        Driver.press(d, "Cancel");
        Driver.press(ws, "Logout");
        d = Driver.formatDialog(ws);
        // The same cases must be refused by the format dialog too, with the label left unchanged.
        for (String[] c : cases) {
            refused(d, c[0], c[1]);
            Driver.idle();
            assertEquals("Security Token", label());
        }
        Driver.type(d, 0, "");
        // Enter on an empty label acts as OK and is refused with the length message.
        Driver.key(d, 0, '\n');
        Driver.ok(RANGE);
        Driver.key(d, 0, (char) 27); // Escape still closes after a refused Enter
        assertFalse(Driver.on(d::isShowing));
        assertEquals("Security Token", label());
        // The user PIN still logs in, so the refused format changed nothing on the token.
        assertEquals(0, token().getP11Session().login(true, Driver.NEW_PIN.toCharArray()));
    }

    @Test
    public void importRules() throws Exception {
        ws = Driver.userLoggedIn();
        File cer = Certs.cer(dir.getRoot(), "Dup", 365);
        Driver.imported(ws, cer, null);
        // The same file a second time is refused as a duplicate, and the count stays at 1.
        Driver.importFile(ws, cer, null);
        Driver.ok("The certificate is already on the token.");
        Driver.idle();
        assertNull(Driver.box(null));
        assertEquals(1, certCount());

        Driver.imported(ws, Certs.p7b(dir.newFolder(), "C1", "C2", "C3"), null);
        assertEquals(4, certCount());
        Driver.slot(ws);
        for (String cn : new String[] { "C1", "C2", "C3" }) {
            // Certificates from a .p7b have no key pair on the token, so each sits under Other.
            assertEquals("Other", group(cn));
        }

        // A wrong PFX password ends with the failure message and nothing written.
        Driver.importFile(ws, Certs.pfx(dir.getRoot(), "Pat"), "wrong");
        Driver.ok("The certificate could not be imported.");
        assertEquals(4, certCount());

        File txt = new File(dir.getRoot(), "cert.txt");
        Files.copy(Certs.cer(dir.newFolder(), "Txt", 365).toPath(), txt.toPath());
        // A .cer with a .txt name shows no message and adds nothing.
        Driver.importFile(ws, txt, null);
        Driver.idle();
        assertNull(Driver.box(null));
        assertEquals(4, certCount());

        String[] cns = new String[11];
        for (int i = 0; i < cns.length; i++) {
            cns[i] = "F" + i;
        }
        // Eleven more make fifteen certificates, so the sixteenth is refused with the limit
        // message.
        Driver.imported(ws, Certs.p7b(dir.newFolder(), cns), null); // 4 + 11: exactly at the limit
        assertEquals(15, certCount());
        Driver.importFile(ws, Certs.cer(dir.getRoot(), "Sixteen", 365), null);
        Driver.ok("The token can hold at most 15 certificates.");
        Driver.idle();
        assertNull(Driver.box(null));
        assertEquals(15, certCount());
    }

    @Test
    public void certificateGrouping() throws Exception {
        ws = Driver.userLoggedIn();
        Driver.imported(ws, Certs.pfx(dir.getRoot(), "Pat"), Certs.PFX_PASSWORD);
        Driver.imported(ws, Certs.cer(dir.getRoot(), "Carl", 365), null);
        // Written directly, without going through the program, so this certificate has no key and
        // no ID.
        certObject(token().getP11Session(), Certs.cert("Bare", Certs.rsa(), 365));
        KeyPair kp = Certs.rsa();
        byte[] modulus = Function.unsignedBigIntergerToByteArray(((RSAPublicKey) kp.getPublic()).getModulus());
        // A public key whose modulus matches kp and a private key, both with ID K1, so that a
        // certificate for kp is matched to them when imported.
        object(token().getP11Session(), new Object[][] { { 0L, 2L }, { 256L, 0L }, { 288L, modulus }, { 258L, "K1".getBytes() } });
        object(token().getP11Session(), new Object[][] { { 0L, 3L }, { 258L, "K1".getBytes() } });
        File kay = new File(dir.getRoot(), "Kay.cer");
        Certs.write(kay, Certs.cert("Kay", kp, 365).getEncoded());
        Driver.imported(ws, kay, null); // only the certificate is written, with the key pair's ID
        Driver.slot(ws);
        // Kay and Pat, whose keys are on the token, go under Certificates; Carl and Bare, with no
        // key, go under Other.
        assertEquals("Certificates", group("Kay"));
        assertEquals("Certificates", group("Pat"));
        assertEquals("Other", group("Carl"));
        assertEquals("Other", group("Bare"));
    }

    @Test
    public void failedWritesAreReported() throws Exception {
        ws = Driver.userLoggedIn();
        // Uses up memory so that a PFX's keys still fit but its certificate, with a 2000-character
        // name, does not.
        long filler = leaveFree(5200); // room for the keys, not for a certificate with a long name
        Driver.importFile(ws, Certs.pfx(dir.getRoot(), new String(new char[2000]).replace('\0', 'x')), Certs.PFX_PASSWORD);
        Driver.ok("Do not remove the token");
        Driver.ok("The certificate could not be imported.");
        assertEquals(0, certCount());

        // Frees the filler through the library, then leaves 5200 bytes again for a six-certificate
        // chain that cannot all fit.
        new PKCS11().C_DestroyObject(0, filler);
        leaveFree(5200); // room for some of the chain only
        Driver.importFile(ws, Certs.p7b(dir.getRoot(), "P1", "P2", "P3", "P4", "P5", "P6"), null);
        Driver.ok("Do not remove the token");
        Driver.ok("The certificate could not be imported.");
    }

    @Test
    public void chainPartlyOnTokenNearLimit() throws Exception {
        ws = Driver.userLoggedIn();
        X509Certificate[] ten = new X509Certificate[10];
        for (int i = 0; i < ten.length; i++) {
            ten[i] = Certs.cert("T" + i, Certs.rsa(), 365);
        }
        Driver.imported(ws, Certs.p7b(dir.newFolder(), ten), null);
        X509Certificate[] six = { ten[0], ten[1], Certs.cert("N0", Certs.rsa(), 365), Certs.cert("N1", Certs.rsa(), 365),
                Certs.cert("N2", Certs.rsa(), 365), Certs.cert("N3", Certs.rsa(), 365) };
        // Two of the six are already on the token, so only four are written: 10 - 2 + 6 = 14.
        Driver.importFile(ws, Certs.p7b(dir.newFolder(), six), null); // 10 - 2 + 6 = 14, within 15
        // The test expects four warnings, matching the four certificates not yet on the token.
        for (int i = 0; i < 4; i++) {
            Driver.ok("Do not remove the token");
        }
        Driver.ok("The certificate has been imported.");
        assertEquals(14, certCount());
    }

    @Test
    public void expiryWarning() throws Exception {
        Driver.pinChanged();
        P11Session s = new P11Module("").getSlotList().getSlotArrary()[0].getP11Token().getP11Session();
        assertEquals(0, s.login(true, Driver.NEW_PIN.toCharArray()));
        // Made through a separate session before the program starts: one expired five days ago,
        // one due in 9.5 days, one in 200.
        certObject(s, Certs.cert("Old", Certs.rsa(), -5));
        certObject(s, Certs.cert("Soon", Certs.rsa(), 9.5));
        certObject(s, Certs.cert("Later", Certs.rsa(), 200));
        s.logout();
        Thread main = new Thread(() -> WatchSAFE.main(new String[0]));
        main.start();
        Driver.ok("About digital certificate Old has expired.");
        // The 9.5-day certificate is reported as 10 days left.
        Driver.ok("About digital certificate Soon 10 day(s) left before it expires.");
        main.join(10000);
        assertFalse(main.isAlive());
        // A certificate with 200 days left brings no warning, and no message box remains open.
        assertNull(Driver.showing("About digital certificate Later"));
        assertNull(Driver.box(null));
    }
}
