package mojo;

/**
 * A text prompt shown by the platform. When one of its buttons is pressed its listeners get
 * onEvent(code, prompt, text) on the frame loop: 0 for OK, 1 for cancel.
 */
public abstract class Prompt extends EventSource {
	/** The text entered when OK was pressed. */
	protected String result;

	/** The entered text. */
	public String getText() {
		return result;
	}
}
