/*
 * Passes mouse presses on the component it listens to on to mainTree.setSOPinMenuItem_mousePressed
 * of the tree it holds.
 */
package watchdata.watchsafe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class mainTree_setSOPinMenuItem_mouseAdapter extends MouseAdapter {
    mainTree adaptee;

    mainTree_setSOPinMenuItem_mouseAdapter(mainTree adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee.setSOPinMenuItem_mousePressed(e);
    }
}
