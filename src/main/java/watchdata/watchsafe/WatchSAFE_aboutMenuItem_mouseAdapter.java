package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the About menu item to WatchSAFE.
 */
class WatchSAFE_aboutMenuItem_mouseAdapter extends MouseAdapter {
    WatchSAFE adaptee;

    WatchSAFE_aboutMenuItem_mouseAdapter(WatchSAFE adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.aboutMenuItem_mousePressed(e);
    }
}
