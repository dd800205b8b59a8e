/*
 * Plays a timed logo sequence and loads game resources, driven by a phase state machine advanced
 * once per update. Phase 2 waits 2 s, then startFade enters phase 1, which counts fadeTicks up to
 * fadeDuration and then jumps to nextPhase. Phase 3 swaps in the next image and fades back in.
 * Phase 4 runs one loading step per update, and phase 5 waits until 4 s after phase 3 before
 * switching to the main menu. render clears to the background color, draws the image and, during a
 * fade, overlays a translucent black rectangle.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.Resource;
import mojo.Figure;
import mojo.Graphics;
import mojo.Sprite;
import mojo.Matrix;
import mojo.GameActivity;
import mojo.ResourcePack;
import mojo.Screen;

public final class SplashScreen extends Screen {
	private int tick;

	private int phase;

	private Sprite image;

	private int fadeStart, fadeEnd, fadeTicks = 1, fadeDuration;

	private int background;

	private int countdown;

	private int startTime;

	private int loadStep;

	private Matrix imageTransform = new Matrix();

	private int nextPhase;

	@Override
	public final void start() {
		phase = 2;
		loadBackground(16, 0, -1);
		startTime = (int) GameActivity.currentTime();
	}

	@Override
	public final void stop() {
		if (image != null) {
			image.release();
			image = null;
		}
	}

	/**
	 * Releases any previous image first. Scales and offsets are 16.16 fixed point, so 1 << 16
	 * means scale 1.
	 */
	private void loadBackground(final int id, final int mode, final int bg) {
		if (image != null) {
			image.release();
			image = null;
		}
		background = bg;
		image = ImageBank.load(id);
		if (image != null) {
			int offx, offy;
			int scalex, scaley;

			final int w = image.getWidth(), h = image.getHeight();
			switch (mode) {
			case 0:
				scalex = 1 << 16;
				scaley = 1 << 16;
				// Mode 0 keeps the image unscaled and centered: an 800 px screen with a 400 px
				// image gives offx 200.
				offx = (GameApp.width - w) / 2;
				offy = (GameApp.height - h) / 2;
				break;
			case 1:
				scalex = (GameApp.width << 16) / w;
				scaley = (GameApp.height << 16) / h;
				offx = offy = 0;
				break;
			case 2:
				// Mode 2 fits the height and takes scalex as the scaled width in pixels. With an
				// 800x480 screen and a 400x240 image, scaley is 2.0 and the width is 800 >= 800,
				// so the scale stays uniform with offx 0. A narrower result stretches the width to
				// fill the screen instead.
				scaley = (GameApp.height << 16) / h;
				scalex = (scaley * w) >> 16;
				if (scalex >= GameApp.width) {
					offx = (GameApp.width - scalex) / 2;
					offy = 0;
					scalex = scaley;
				} else {
					scalex = (GameApp.width << 16) / w;
					offx = 0;
					offy = 0;
				}
				break;
			default:
				scalex = 1 << 16;
				scaley = 1 << 16;
				offx = 0;
				offy = 0;
			}

			imageTransform.setScale(scalex, scaley);
			imageTransform.setTranslation(offx << 16, offy << 16);
		}
	}

	@Override
	public final void update() {
		final int time = (int) GameActivity.currentTime() - startTime;
		boolean done;
		switch (phase) {
		case 1:
			fadeTicks++;
			if (fadeTicks > fadeDuration) {
				phase = nextPhase;
				// Running the next phase within the same update means no frame is spent idle when
				// the fade ends.
				update();
			}
			break;

		// Wait before the first fade.
		case 2:
			if (time > 2000) {
				startFade(0, 255, 10, 3);
			}
			break;

		// Show the next logo.
		case 3:
			countdown++;
			// countdown starts at 0, so the first pass loads image 17 in mode 2 on a background of
			// 0 and fades into phase 4.
			if (countdown > 0) {
				loadBackground(17, 2, 0);
				startFade(255, 0, 10, 4);
			} else {
				loadBackground(16 + countdown, 0, -1);
				startFade(255, 0, 10, 2);
			}
			fadeTicks++;
			// Resetting startTime makes phase 5's 4000 ms wait count from here rather than from
			// start.
			startTime = (int) GameActivity.currentTime();
			break;

		case 4:
			done = false;
			// Each call does one step, so the screen keeps rendering between the slow loads; step
			// 5 only signals completion.
			switch (loadStep) {
			case 0:
				ResourcePack.get("font").load();
				++loadStep;
				break;
			case 1:
				ImageBank.preload();
				++loadStep;
				break;
			case 2:
				ResourcePack.get("figure").load();
				++loadStep;
				break;
			case 3:
				Figure.init();
				++loadStep;
				break;
			case 4:
				Resource.load("game");
				++loadStep;
				break;
			case 5:
				done = true;
				break;
			}

			if (done) {
				GameApp.loadState();
				phase = 5;
			}
			break;

		case 5:
			if (time > 4000) {
				phase = 0;
				GameApp.instance.setScreen(new MainMenuScreen2());
			}
			break;
		}
		tick++;
	}

	@Override
	public final void render() {
		Graphics.instance.clear(background);

		if (image != null && !image.isEmpty()) {
			image.draw(imageTransform);
		}

		if (phase == 1) {
			Graphics g = GameActivity.getGraphics();
			int w = App.width;
			int h = App.height;

			int opacity = RandomUtil.lerpScaled(fadeStart, fadeEnd, fadeTicks, fadeDuration);
			// Shifting the opacity into the top byte gives a black color with that alpha.
			g.setColor(opacity << 24);
			g.fillRect(0, 0, w, h);
		}
	}

	private void startFade(int start, int end, int ticks, int next) {
		phase = 1;
		fadeStart = start;
		fadeEnd = end;
		fadeTicks = 0;
		fadeDuration = 10;
		nextPhase = next;
	}
}
