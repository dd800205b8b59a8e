package mojo;

/**
 * Debug hooks that the collection classes call on their read paths; they do nothing in a release build.
 */
public final class o {
	private o() {
	}

	public static void a() {
	}

	public static void b() {
	}
}
