package mojo;

/**
 * Debug hooks that the collection classes call on their read paths; they do nothing in a release build.
 */
public final class DebugHooks {
	private DebugHooks() {
	}

	public static void beforeScan() {
	}

	public static void beforeGet() {
	}
}
