package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse click on the slot tree to mainTree.
 */
class mainTree_this_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_this_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.this_mouseClicked(e);
    }
}
