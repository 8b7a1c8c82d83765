package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the Refresh menu item to WatchSAFE.
 */
class WatchSAFE_updateMenuItem_mouseAdapter extends MouseAdapter {
    WatchSAFE adaptee;

    WatchSAFE_updateMenuItem_mouseAdapter(WatchSAFE adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.updateMenuItem_mousePressed(e);
    }
}
