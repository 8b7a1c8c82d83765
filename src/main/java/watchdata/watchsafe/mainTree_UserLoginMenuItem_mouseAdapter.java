package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards a mouse press on the user login menu item to mainTree.
 */
class mainTree_UserLoginMenuItem_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_UserLoginMenuItem_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.UserLoginMenuItem_mousePressed(e);
    }
}
