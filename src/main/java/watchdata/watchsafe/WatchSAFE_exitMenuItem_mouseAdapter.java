package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the Exit menu item to WatchSAFE.
 */
class WatchSAFE_exitMenuItem_mouseAdapter extends MouseAdapter {
    WatchSAFE adaptee;

    WatchSAFE_exitMenuItem_mouseAdapter(WatchSAFE adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.exitMenuItem_mousePressed(e);
    }
}
