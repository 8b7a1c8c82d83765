package watchdata.watchsafe;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import watchdata.pkcs.pkcs11.wrapper.PKCS11;

/**
 * Drives the program as a user would: starts it as main does, finds the modal dialog that is
 * showing, fills its fields, presses its buttons and clicks the trees' rows and the menu items.
 */
final class Driver {
    static final String NEW_PIN = "abc123";
    static final String SO_PIN = PKCS11.FACTORY_SO_PIN;

    private Driver() {
    }

    /** Puts the token back to its factory state, with no objects and nobody logged in. */
    static void factoryToken() throws Exception {
        new PKCS11().C_InitToken(0, SO_PIN.toCharArray(), "Security Token".toCharArray());
    }

    /** The state after the first-use change: the user PIN is NEW_PIN and need not be changed. */
    static void pinChanged() {
        new PKCS11().C_SetPIN(0, PKCS11.FACTORY_USER_PIN.toCharArray(), NEW_PIN.toCharArray());
    }

    /** Starts the program as main does, answering No to a first-use prompt. */
    static WatchSAFE start() throws Exception {
        Thread main = new Thread(() -> WatchSAFE.main(new String[0]));
        main.start();
        while (main.isAlive()) {
            JDialog prompt = on(() -> showing("must be changed before use"));
            if (prompt != null) {
                press(prompt, "No");
            }
            main.join(100);
        }
        return frame();
    }

    /** The program's showing main window. */
    static WatchSAFE frame() throws Exception {
        return on(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof WatchSAFE && f.isShowing()) {
                    return (WatchSAFE) f;
                }
            }
            return null;
        });
    }

    /** Selects the token's slot in the slot tree. */
    static void slot(WatchSAFE ws) throws Exception {
        click(ws.m_mainTree, 1, MouseEvent.BUTTON1);
    }

    /** Logs in through the User Login or Admin Login button. */
    static void login(WatchSAFE ws, boolean user, String pin) throws Exception {
        press(ws, user ? "User Login" : "Admin Login");
        answerLogin(user, pin);
    }

    /** Answers the login dialog that shows with this PIN and closes the success message. */
    static void answerLogin(boolean user, String pin) throws Exception {
        JDialog d = dialog(user ? "User Login" : "Admin Login");
        type(d, 0, pin);
        press(d, "OK");
        ok(user ? "User logged in." : "Admin logged in.");
    }

    /** Format Token from the token menu, past its warning and the admin login: the dialog that asks for the label. */
    static JDialog formatDialog(WatchSAFE ws) throws Exception {
        click(ws.m_mainTree, 1, MouseEvent.BUTTON3);
        pressItem(ws.m_mainTree.InitTokenMenuItem);
        press(dialog("Formatting deletes"), "OK");
        answerLogin(false, SO_PIN);
        return dialog("Token label:");
    }

    /** The program started on a token past its first use, the token selected, the user logged in. */
    static WatchSAFE userLoggedIn() throws Exception {
        pinChanged();
        WatchSAFE ws = start();
        slot(ws);
        login(ws, true, NEW_PIN);
        return ws;
    }

    /** Imports a file that the token takes, answering the warning and the success message. */
    static void imported(WatchSAFE ws, java.io.File f, String password) throws Exception {
        importFile(ws, f, password);
        ok("Do not remove the token");
        ok("The certificate has been imported.");
    }

    /** Imports a file through the Import Cert button, with the password a PFX asks for. */
    static void importFile(WatchSAFE ws, java.io.File f, String password) throws Exception {
        press(ws, "Import Cert");
        JDialog d = dialog("Select Certificate File");
        type(d, 0, f.getPath());
        press(d, "OK");
        if (password != null) {
            JDialog p = dialog("Certificate File Password");
            type(p, 0, password);
            press(p, "OK");
        }
    }

    static void closeAll() throws Exception {
        on(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    static <T> T on(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception ex) {
                e.set(ex);
            }
        });
        if (e.get() != null) {
            throw e.get();
        }
        return r.get();
    }

    /** Runs on the event thread without waiting, since it may open a modal dialog. */
    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Waits until the event thread has handled everything posted so far. */
    static void idle() throws Exception {
        Thread.sleep(200);
        on(() -> null);
    }

    /** The showing dialog whose title or text holds this text. */
    static JDialog dialog(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JDialog d = on(() -> showing(text));
            if (d != null) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("no dialog shows \"" + text + "\"");
        return null;
    }

    /** The showing dialog whose title or text holds this text, or null. */
    static JDialog showing(String text) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()
                    && (String.valueOf(((JDialog) w).getTitle()).contains(text) || holds(w, text))) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static boolean holds(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane && String.valueOf(((JOptionPane) child).getMessage()).contains(text)
                    || child instanceof JLabel && String.valueOf(((JLabel) child).getText()).contains(text)
                    || child instanceof Container && holds((Container) child, text)) {
                return true;
            }
        }
        return false;
    }

    /** The message box showing now whose message holds this text (any message box for null), or null. */
    static JDialog box(String text) throws Exception {
        return on(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane p = w instanceof JDialog && w.isShowing() ? pane(w) : null;
                if (p != null && (text == null || String.valueOf(p.getMessage()).contains(text))) {
                    return (JDialog) w;
                }
            }
            return null;
        });
    }

    private static JOptionPane pane(Container c) {
        for (Component child : c.getComponents()) {
            JOptionPane p = child instanceof JOptionPane ? (JOptionPane) child
                    : child instanceof Container ? pane((Container) child) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Waits for the message box that says this and closes it with OK. */
    static void ok(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            JDialog d = box(text);
            if (d != null) {
                press(d, "OK");
                return;
            }
        }
        fail("no message \"" + text + "\"");
    }

    static void press(Container c, String text) throws Exception {
        AbstractButton b = on(() -> find(c, AbstractButton.class, text, 0));
        if (b == null) {
            fail("no button " + text);
        }
        later(b::doClick);
        idle();
    }

    /** Types into the n-th enabled text field of the dialog. */
    static void type(Container c, int n, String text) throws Exception {
        JTextComponent field = on(() -> find(c, JTextComponent.class, null, n));
        on(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Types one character into the n-th enabled text field, as the keyboard delivers it. */
    static void key(Container c, int n, char ch) throws Exception {
        JTextComponent field = on(() -> find(c, JTextComponent.class, null, n));
        later(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, ch)));
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container c, Class<T> type, String text, int n) {
        int[] left = { n };
        return (T) find(c, type, text, left);
    }

    private static Component find(Container c, Class<?> type, String text, int[] left) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing() && child.isEnabled()
                    && (text == null || text.equals(((AbstractButton) child).getText().trim()))
                    && left[0]-- == 0) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A left or right click on a row of the slot tree, which acts on mouseClicked. */
    static void click(JTree tree, int row, int button) throws Exception {
        mouse(tree, row, button, MouseEvent.MOUSE_CLICKED);
    }

    /** A left or right press on a row of the certificate tree, which acts on mousePressed. */
    static void pressRow(JTree tree, int row, int button) throws Exception {
        mouse(tree, row, button, MouseEvent.MOUSE_PRESSED);
    }

    private static void mouse(JTree tree, int row, int button, int id) throws Exception {
        Rectangle r = on(() -> tree.getRowBounds(row));
        later(() -> tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), 0,
                r.x + r.width / 2, r.y + r.height / 2, 1, button == MouseEvent.BUTTON3, button)));
        idle();
    }

    /** A left press on a menu item, which the program's items act on. */
    static void pressItem(Component item) throws Exception {
        later(() -> item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                1, 1, 1, false, MouseEvent.BUTTON1)));
        idle();
    }
}
