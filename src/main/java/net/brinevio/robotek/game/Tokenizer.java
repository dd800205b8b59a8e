/*
 * Splits a string into runs of characters not in the delimiter set and hands them out one at a
 * time. Consecutive delimiters never produce empty tokens.
 */
package net.brinevio.robotek.game;

/**
 * Lightweight string tokenizer that splits a string on a set of delimiter characters.
 */
public final class Tokenizer {
	private int pos;
	private String input;
	private String delims;
	private int length;

	public Tokenizer(String input, String delims) {
		this.length = input.length();
		this.pos = 0;
		this.input = input;
		this.delims = delims;
	}

	public final String nextToken() {
		while (true) {
			// Skips leading delimiters. For "a,,b" with "," the calls return a, then b, then null.
			if (pos >= length || delims.indexOf(input.charAt(pos)) < 0) {
				break;
			}
			pos++;
		}
		String token;
		if (pos >= length) {
			token = null;
		} else {
			// Tokenize.
			int start = pos;
			while (true) {
				if (pos >= length || delims.indexOf(input.charAt(pos)) >= 0) {
					break;
				}
				pos++;
			}
			token = input.substring(start, pos);
		}
		return token;
	}

	public final int countTokens() {
		// Works on a local copy, so counting leaves the cursor unchanged and counts only tokens
		// not yet returned.
		int pos = this.pos;
		int count = 0;
		while (pos < length) {
			while (pos < length && delims.indexOf(input.charAt(pos)) >= 0) {
				pos++;
			}
			if (pos >= length) {
				break;
			}
			while (pos < length && delims.indexOf(input.charAt(pos)) < 0) {
				pos++;
			}
			count++;
		}

		return count;
	}
}
