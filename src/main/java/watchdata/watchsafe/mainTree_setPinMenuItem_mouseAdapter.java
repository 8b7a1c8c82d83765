package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the change PIN menu item to mainTree.
 */
class mainTree_setPinMenuItem_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_setPinMenuItem_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.setPinMenuItem_mousePressed(e);
    }
}
