package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the update menu item to mainTree.
 */
class mainTree_UpdateMenuItem_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_UpdateMenuItem_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.UpdateMenuItem_mousePressed(e);
    }
}
