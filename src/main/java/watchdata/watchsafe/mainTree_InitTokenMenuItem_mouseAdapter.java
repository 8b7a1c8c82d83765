package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the format token menu item to mainTree.
 */
class mainTree_InitTokenMenuItem_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_InitTokenMenuItem_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.InitTokenMenuItem_mousePressed(e);
    }
}
