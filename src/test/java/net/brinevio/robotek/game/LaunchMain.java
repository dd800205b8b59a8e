package net.brinevio.robotek.game;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Plain main that starts the game under Robolectric by running AppLauncher through JUnit. */
public final class LaunchMain {
	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("app.script", args[0]);
		}
		Result r = JUnitCore.runClasses(AppLauncher.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
