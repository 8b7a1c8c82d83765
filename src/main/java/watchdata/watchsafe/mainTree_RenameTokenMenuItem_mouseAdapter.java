package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the rename token menu item to mainTree.
 */
class mainTree_RenameTokenMenuItem_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_RenameTokenMenuItem_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.RenameTokenMenuItem(e);
    }
}
