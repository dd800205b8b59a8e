package mojo;

/**
 * The static face of the running game: time, array and string helpers, and the queue of tasks that
 * the frame loop runs.
 */
public final class GameActivity {
	/** Tasks posted for the next frame, run in order at its start. */
	private static final java.util.ArrayList<Runnable> posted = new java.util.ArrayList<Runnable>();

	private GameActivity() {
	}

	public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static String newString(char[] chars, int offset, int count) {
		return new String(chars, offset, count);
	}

	public static int hash(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The current time in milliseconds. */
	public static long time() {
		return System.currentTimeMillis();
	}

	/** Queues a task for the start of the next frame; safe from any thread. */
	public static void post(Runnable task) {
		synchronized (posted) {
			posted.add(task);
		}
	}

	/** Runs the tasks posted before this call; called by the frame loop. */
	public static void runPosted() {
		Runnable[] tasks;
		synchronized (posted) {
			tasks = posted.toArray(new Runnable[posted.size()]);
			posted.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}
}
