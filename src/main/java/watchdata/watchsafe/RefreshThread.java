package watchdata.watchsafe;

/**
 * Automatic refresh of the slot tree. WatchSAFE keeps a field of this type, but nothing creates or
 * starts one.
 */
public class RefreshThread extends Thread {
}
