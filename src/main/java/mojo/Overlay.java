package mojo;

/**
 * A screen that puts itself over the current one with show and takes itself off with hide; it draws
 * what lies beneath it itself. A tap (a touch released) reaches it as onTap.
 */
public class Overlay extends Screen {

	/** Puts this overlay on top of the screen stack. */
	public void show() {
		App.instance.pushScreen(this);
	}

	/** Takes this overlay off the screen stack. */
	public void hide() {
		App.instance.remove(this);
	}

	/** A touch released at x, y. */
	public void onTap(int x, int y) {
	}

	@Override
	public void handleTouchRelease(int x, int y) {
		super.handleTouchRelease(x, y);
		onTap(x, y);
	}

	/** Entering runs the enter hooks except show, which would put the overlay on again. */
	@Override
	void enterScreen() {
		onStart();
		start();
		enter();
		onShow();
		onEnter();
	}

	/** Leaving runs the leave hooks except hide, which would take the overlay off again. */
	@Override
	void leaveScreen() {
		stop();
		exit();
		onHide();
		onExit();
		onLeave();
		onDestroy();
	}
}
