package watchdata.watchsafe;

/**
 * A lock that is not reentrant and that any thread may release, so an action can hold it across
 * its modal dialogs and another part can let it go.
 */
public class Mutex {
	private boolean m_bLocked = false;

	public synchronized void acquire() throws InterruptedException {
		while (m_bLocked) {
			wait();
		}
		m_bLocked = true;
	}

	public synchronized void release() {
		m_bLocked = false;
		notifyAll();
	}
}
