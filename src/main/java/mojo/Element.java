package mojo;

/**
 * The root of the engine's objects: a task the frame loop can run once posted, a comparator for
 * sorting, and a listener that event sources call with onEvent. Every hook does nothing here.
 */
public class Element implements Runnable {

	/** Runs the object as a posted task; see GameActivity.post. */
	public void run() {
	}

	/** Lets go of what the object holds. */
	public void release() {
	}

	/** Orders two objects when this one is used as a comparator; 0 when they are equal. */
	public int compare(Object a, Object b) {
		return 0;
	}

	/**
	 * Called by an event source this object listens to, with the event code, the source and the
	 * event's data. Listeners that name the hook onAction or onMessage get it there.
	 */
	public void onEvent(int event, Object source, Object data) {
		onAction(event, source, data);
		onMessage(event, source, data);
	}

	/** The listener hook under the name some screens give it. */
	public void onAction(int event, Object source, Object data) {
	}

	/** The listener hook under the name some screens give it. */
	public void onMessage(int event, Object source, Object data) {
	}

	/** The text of the current language for key, or key itself when it has no translation. */
	public static String translate(String key) {
		return Localizer.translate(key);
	}
}
