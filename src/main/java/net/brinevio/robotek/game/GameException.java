package net.brinevio.robotek.game;

/**
 * A failed sign-in: the web sign-in ended without a valid access token.
 */
public final class GameException extends Exception {
	public GameException(String message) {
		super(message);
	}
}
