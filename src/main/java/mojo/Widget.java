package mojo;

import net.brinevio.robotek.game.Container;

/**
 * A field of a screen's form: a source of events (fireEvent) and a listener of its own parts,
 * attached to a screen and built into one of its containers.
 */
public class Widget extends EventSource {
	/** Whether the field may be edited. */
	protected boolean editable;

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** Attaches the field to owner and builds it into container. */
	public void attachTo(Screen owner, Container container) {
		enter(owner, container);
	}

	/** Builds the field for owner into container; nothing here. */
	protected void enter(Screen owner, Container container) {
	}
}
