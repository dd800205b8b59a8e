package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.brinevio.robotek.game.BaseScreen;
import net.brinevio.robotek.game.ConfirmScreen;
import net.brinevio.robotek.game.Container;
import net.brinevio.robotek.game.GameApp;
import net.brinevio.robotek.game.ImageWidget;
import net.brinevio.robotek.game.UnitInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine under Robolectric with native graphics: figures and sprites put real pixels where
 * their data says, the numbered pack gives back its objects with their fields, the app's screen
 * stack enters and leaves screens at the frame boundary.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private static final int BACKGROUND = 0xFF000000;

	private Bitmap frame;

	@Before
	public void setUp() {
		GameActivity.context = RuntimeEnvironment.getApplication();
		frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void figureFromTheTablesDrawsItsPartsWhereTheyAre() {
		Figure.init();
		// figures.txt: figure 24 is shape 71 (300 x 8, 0xffa0a0a0 rect) centred at 150, 246.
		Figure figure = Figure.get(24);
		Bounds b = figure.getBounds(0);
		assertEquals(300 << 16, b.width);
		assertEquals(8 << 16, b.height);
		Matrix m = new Matrix();
		m.translate(100 << 16, 20 << 16);
		begin();
		figure.drawFrame(0, m);
		// A turned, halved figure through the same matrix path: figure 25 is shape 68 (300 x 250,
		// 0xff384048) centred at 150, 125; mirrored it spans x -300..0 before the move.
		Matrix mirror = new Matrix();
		mirror.translate(700 << 16, 0);
		mirror.scale(-65536 / 2, 65536 / 2);
		Figure.get(25).drawFrame(0, mirror);
		Graphics.end();

		assertEquals(0xFFA0A0A0, frame.getPixel(250, 20 + 246));
		assertEquals(0xFFA0A0A0, frame.getPixel(102, 20 + 243));
		assertEquals(BACKGROUND, frame.getPixel(250, 20 + 238));
		assertEquals(BACKGROUND, frame.getPixel(98, 20 + 246));
		assertEquals(BACKGROUND, frame.getPixel(404, 20 + 246));
		// Mirrored and halved: x 700 - 150 .. 700 - 0, y 0 .. 125.
		assertEquals(0xFF384048, frame.getPixel(560, 60));
		assertEquals(0xFF384048, frame.getPixel(695, 120));
		assertEquals(BACKGROUND, frame.getPixel(545, 60));
		assertEquals(BACKGROUND, frame.getPixel(600, 130));
		// A part on its own: part 0 of the reel machine (figure 23) is the 300 x 40 top bar at 150, 20.
		begin();
		Figure.get(23).drawPart(0, 0, new Matrix());
		Graphics.end();
		assertEquals(0xFF505860, frame.getPixel(10, 10));
		assertEquals(0xFF505860, frame.getPixel(290, 35));
		assertEquals(BACKGROUND, frame.getPixel(150, 45));
		// A later frame's bounds: figure 69's body (part 0, 50 x 40 at 0, -20) turns while its head
		// (30 x 30 at 0, -50) stays, so the frame spans the body as turned in that frame (to within
		// 1/256 pixel: the two sums round apart).
		Figure turning = Figure.get(69);
		for (int f = 3; f <= 12; f += 9) {
			Bounds body = turning.partBounds(f, 0);
			int x = body.x;
			int width = body.width;
			Bounds all = turning.frameBounds(f);
			assertEquals(x, all.x, 256);
			assertEquals(width, all.width, 256);
		}
	}

	@Test
	public void spriteDrawsItsTexelsAtItsAnchor() {
		// A 4 x 2 image: left half red, right half blue, the bottom right texel green.
		Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFFFF0000);
		image.setPixel(2, 0, 0xFF0000FF);
		image.setPixel(3, 0, 0xFF0000FF);
		image.setPixel(2, 1, 0xFF0000FF);
		image.setPixel(3, 1, 0xFF00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		Sprite sprite = GameActivity.decodeImage(png.toByteArray(), 0, png.size());
		assertEquals(4, sprite.getWidth());

		begin();
		// Centred (0x10 | 0x20) on 100, 50: texels at 98..101 x 49..50.
		sprite.drawAnchored(100, 50, 0x30);
		// Bottom right (2 | 8) on 200, 50.
		sprite.drawAnchored(200, 50, 2 | 8);
		// Scaled ten times through a matrix, its centre (setAnchor 0, 0) at 400, 300.
		Sprite big = GameActivity.decodeImage(png.toByteArray(), 0, png.size());
		big.setAnchor(0, 0);
		Matrix m = new Matrix();
		m.translate(400 << 16, 300 << 16);
		m.scale(10 << 16, 10 << 16);
		big.draw(m);
		Graphics.end();

		assertEquals(0xFFFF0000, frame.getPixel(98, 49));
		assertEquals(0xFF0000FF, frame.getPixel(100, 49));
		assertEquals(0xFF00FF00, frame.getPixel(101, 50));
		assertEquals(BACKGROUND, frame.getPixel(102, 50));
		assertEquals(BACKGROUND, frame.getPixel(97, 49));
		assertEquals(0xFFFF0000, frame.getPixel(196, 48));
		assertEquals(0xFF00FF00, frame.getPixel(199, 49));
		assertEquals(BACKGROUND, frame.getPixel(200, 49));
		// 40 x 20 from 380, 290 (filtered, so within a step of the texel).
		assertNear(0xFFFF0000, frame.getPixel(385, 295));
		assertNear(0xFF0000FF, frame.getPixel(405, 295));
		assertNear(0xFF00FF00, frame.getPixel(415, 305));
		assertEquals(BACKGROUND, frame.getPixel(421, 305));
		assertEquals(BACKGROUND, frame.getPixel(385, 288));

		// A sprite of the image's right half, 2 x 2 from texel 2, 0, centred on 300, 50; and the whole
		// image as an image widget that BaseScreen.addImage tints half grey, centred on 500, 50.
		Sprite half = GameActivity.decodeImage(png.toByteArray(), 0, png.size());
		half.init(2, 0, 2, 2, half.getTexture());
		ImageWidget dim = BaseScreen.addImage(new Container(), sprite, 0xFF808080, null);
		dim.setBounds(496, 46, 8, 8);
		begin();
		half.drawAnchored(300, 50, 0x30);
		dim.draw();
		Graphics.end();
		assertEquals(0xFF0000FF, frame.getPixel(299, 49));
		assertEquals(0xFF00FF00, frame.getPixel(300, 50));
		assertEquals(BACKGROUND, frame.getPixel(301, 50));
		assertNear(0xFF800000, frame.getPixel(498, 49));
		assertNear(0xFF000080, frame.getPixel(500, 49));
	}

	@Test
	public void numberedRecordsComeBackWithTheirFields() throws Exception {
		GameActivity.app = new GameApp();
		Resource.load("game");
		// game.txt: @461 ConfirmScreen i32 87 str[ "net.brinevio.robotek.golf" ] ... str "Try Robo Golf" ...
		ConfirmScreen confirm = (ConfirmScreen) Resource.get(461);
		assertEquals(87, field(confirm, "imageId"));
		assertEquals(Arrays.asList("net.brinevio.robotek.golf"), Arrays.asList((String[]) field(confirm, "choices")));
		assertEquals("Try Robo Golf", field(confirm, "title3"));
		// @36 UnitInfo i8 10 str "CARDS" ...
		assertEquals(10, ((UnitInfo) Resource.get(36)).tier);
		// An id without a record is null.
		assertNull(Resource.get(1));
	}

	@Test
	public void screenChangesEnterAndLeaveAtTheFrameBoundary() {
		final List<String> log = new ArrayList<String>();
		App app = new App() {
		};
		LogScreen a = new LogScreen("A", log);
		LogScreen b = new LogScreen("B", log);
		LogScreen dialog = new LogScreen("D", log);
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 800, 480);

		app.pushScreen(a);
		assertTrue(log.isEmpty());
		view.draw(new Canvas(frame));
		assertEquals(Arrays.asList("enter A", "update A", "draw A"), log);

		// Asked for during update: A stays on top for the rest of that frame.
		log.clear();
		a.next = b;
		view.draw(new Canvas(frame));
		assertEquals(Arrays.asList("update A", "draw A"), log);
		log.clear();
		view.draw(new Canvas(frame));
		assertEquals(Arrays.asList("leave A", "enter B", "update B", "draw B"), log);

		// The back key closes B in the frame it is handed over; A is entered again.
		log.clear();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		view.draw(new Canvas(frame));
		assertEquals(Arrays.asList("back B", "leave B", "enter A", "update A", "draw A"), log);
		assertSame(a, app.currentScreen());

		// A dialog is drawn over the screen beneath; returnToScreen takes it off again.
		log.clear();
		app.showDialog(dialog);
		view.draw(new Canvas(frame));
		assertEquals(Arrays.asList("leave A", "enter D", "update D", "draw A", "draw D"), log);
		log.clear();
		app.returnToScreen(a);
		view.draw(new Canvas(frame));
		assertEquals(Arrays.asList("leave D", "enter A", "update A", "draw A"), log);
		assertNotEquals(dialog, app.currentScreen());
	}

	private void begin() {
		Graphics.begin(new Canvas(frame), 800, 480);
	}

	private static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) <= 4);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// Look in the superclass.
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A screen that writes its hooks into a log and asks for next during its update. */
	private static final class LogScreen extends Screen {
		final String name;
		final List<String> log;
		Screen next;

		LogScreen(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		@Override
		public void onEnter() {
			log.add("enter " + name);
		}

		@Override
		public void onLeave() {
			log.add("leave " + name);
		}

		@Override
		public void update() {
			log.add("update " + name);
			if (next != null) {
				App.instance.pushScreen(next);
				next = null;
			}
		}

		@Override
		public void draw() {
			log.add("draw " + name);
		}

		@Override
		protected void onBack() {
			log.add("back " + name);
			super.onBack();
		}
	}
}
