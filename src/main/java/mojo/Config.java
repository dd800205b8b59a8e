package mojo;

/**
 * Build constants: the game's name and version, as the relay's device string gives them.
 */
public final class Config {

	public static String gameName = "Robotek";

	public static String gameVersion = "1.0";

	private Config() {
	}
}
