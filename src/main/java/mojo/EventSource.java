package mojo;

/**
 * An object that others listen to: dispatch calls onEvent(event, this, data) on every listener.
 */
public class EventSource extends Element {

	/** The listeners; replaced, never changed in place, so a listener may leave during dispatch. */
	private Element[] listeners = new Element[0];

	/** Adds listener unless it is already there. */
	public void addListener(Element listener) {
		for (Element l : listeners) {
			if (l == listener) {
				return;
			}
		}
		Element[] grown = new Element[listeners.length + 1];
		System.arraycopy(listeners, 0, grown, 0, listeners.length);
		grown[listeners.length] = listener;
		listeners = grown;
	}

	/** Removes listener if it is there. */
	public void removeListener(Element listener) {
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) {
				Element[] shrunk = new Element[listeners.length - 1];
				System.arraycopy(listeners, 0, shrunk, 0, i);
				System.arraycopy(listeners, i + 1, shrunk, i, shrunk.length - i);
				listeners = shrunk;
				return;
			}
		}
	}

	/** Makes listener the only listener; null leaves none. */
	public void setListener(Element listener) {
		listeners = listener == null ? new Element[0] : new Element[] {listener};
	}

	/** Tells every listener of the event. */
	public void dispatch(int event, Object data) {
		for (Element l : listeners) {
			l.onEvent(event, this, data);
		}
	}

	/** Same as dispatch. */
	public void fireEvent(int event, Object data) {
		dispatch(event, data);
	}
}
