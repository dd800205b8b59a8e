package mojo;

/**
 * The language the game's text is shown in.
 */
public final class Locale {

	private Locale() {
	}

	/** The code of the current language, e.g. "en"; set when the string tables load. */
	public static String language() {
		return Localizer.language;
	}
}
