package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import java.util.Arrays;
import mojo.GameActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game from MainActivity: the splash leads to the title menu, which shows its entries and
 * icons (MenuJobsTest follows the entries and the back key from there).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	private stubs.StubMain stubs;
	private GameDriver game;

	@Before
	public void start() throws Exception {
		stubs = new stubs.StubMain(0, 0, 0);
		stubs.apply();
		game = GameDriver.atTitle();
	}

	@After
	public void stop() {
		game.close();
		stubs.stop();
	}

	@Test
	public void titleMenuShowsItsEntriesAndIcons() throws Exception {
		assertEquals(Arrays.asList("START", "SCORES", "OPTIONS", "ABOUT", "HELP"), game.texts());
		for (int id : new int[] {1, 2, 3, 4, 6, 5, 8}) {
			assertNotNull("widget " + id, game.component(id));
		}
		// The account button (id 8) shows image 7 as it is; the friends icon (id 5) image 39 tinted.
		assertIcon(((Container) game.component(8)).getChild(0), "img/7.png", 0xFF);
		assertIcon(((Container) game.component(5)).getChild(0), "img/39.png", 176);
	}

	/**
	 * Pixels of the image widget on screen match the image file's drawn at tint / 255 opacity over
	 * the background just left of the widget.
	 */
	private void assertIcon(Component widget, String file, int tint) throws Exception {
		Bitmap image;
		try (InputStream in = GameActivity.context.getAssets().open(file)) {
			image = BitmapFactory.decodeStream(in);
		}
		assertEquals(image.getWidth(), widget.width);
		int[][] points = {{image.getWidth() / 2, 6}, {6, image.getHeight() / 2}, {image.getWidth() - 7, image.getHeight() - 7}};
		for (int[] p : points) {
			int want = image.getPixel(p[0], p[1]);
			assertEquals("opaque texel", 0xFF, want >>> 24);
			int got = game.pixel(widget.offsetX + p[0], widget.offsetY + p[1]);
			int back = game.pixel(widget.offsetX - 3, widget.offsetY + p[1]);
			for (int shift = 0; shift < 24; shift += 8) {
				int w = ((want >>> shift & 0xFF) * tint + (back >>> shift & 0xFF) * (255 - tint)) / 255;
				assertTrue(file + " at " + p[0] + "," + p[1] + ": " + Integer.toHexString(got) + " for " + Integer.toHexString(want),
						Math.abs(w - (got >>> shift & 0xFF)) <= 4);
			}
		}
	}
}
