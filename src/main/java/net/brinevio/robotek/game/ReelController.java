/*
 * Drives a three-reel slot panel drawn over the battle. The state field steps it through: 0
 * hidden, 1 sliding in, 3 waiting for a spin, 4 spinning, 5 stopping, 2 sliding out. start slides
 * the panel in from the left or right edge, and spin sets reel target speeds. releaseSpin or
 * stopAt then plans each reel's landing, and update lands the left, centre and right reels in turn
 * before returning to state 3. Reel positions are 16.16 fixed point in symbol units, and
 * getReelSymbol reads each result. Buttons on the shared ButtonBar sit over parts of figure 23 and
 * are enabled only while a local player waits to spin.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.Figure;
import mojo.FixedMath;
import mojo.Graphics;
import mojo.Matrix;
import mojo.Bounds;

public final class ReelController {
	private ButtonBar buttons;
	private Matrix camera = new Matrix();
	private Matrix cellMatrix = new Matrix();
	private PlayerState player;
	private int state, phase, stage;
	/**
	 * Camera limits come from figure 23's first frame. minX puts its left edge at x 0 and maxX its
	 * right edge at the screen width. minY hides the panel above the screen, and maxY rests its
	 * top at y 0.
	 */
	private int minY, maxY, minX, maxX;
	/**
	 * targetValue is what spin gets. It feeds RandomUtil.chance, and when negative it keeps the
	 * centre reel off the left reel's symbol. stopTimer counts the pause after the right reel
	 * lands.
	 */
	private int targetValue, stopTimer;
	private int screenWidth;
	private int startFrame,offsetX,offsetY,barWidth,boxHeight,centerX,centerY,labelX,labelY;
	private Figure reelFigure, cellFigure, indicatorFigure;

	/**
	 * The array aliases the three cursors as indexes 0, 1 and 2.
	 */
	private RingCursor[] reels = new RingCursor[3];
	private RingCursor reelLeft = new RingCursor();
	private RingCursor reelCenter = new RingCursor();
	private RingCursor reelRight = new RingCursor();

	/** Side: 0 - left, 1 - right */
	private int side;

	/** Rigged mode: use control value to set spin target */
	private boolean rigged;

	public final void init(ButtonBar buttons) {
		this.buttons = buttons;
		screenWidth = App.screenWidth;
		reels[0] = reelLeft;
		reels[1] = reelCenter;
		reels[2] = reelRight;
		cellFigure = Figure.get(22);
		reelFigure = Figure.get(23);

		Bounds bounds = reelFigure.frameBounds(0);
		int x1 = bounds.x, y1 = bounds.y;
		int x2 = bounds.x + bounds.width, y2 = bounds.y + bounds.height;

		minX = 0 - x1;
		maxX = (screenWidth + 0 << 16) - x2;
		minY = 0 - y2;
		maxY = 0 - y1;

		reelLeft.position = 0;
		reelCenter.position = 0;
		reelRight.position = 0;
		reelLeft.speed = 0;
		reelCenter.speed = 0;
		reelRight.speed = 0;
		reelLeft.targetSpeed = 0;
		reelCenter.targetSpeed = 0;
		reelRight.targetSpeed = 0;
		applyPhase(0);

		bounds = reelFigure.partBounds(0, 1);
		labelX = bounds.x + bounds.width / 2;
		labelY = bounds.y + bounds.height / 2;
		bounds = reelFigure.partBounds(0, 10);
		centerX = bounds.x + bounds.width / 2;
		centerY = bounds.y + bounds.height / 2;
		// The add binds before the shift, so this is (bounds.x + 4 << 16) >> 16, and the clip
		// starts 4 pixels right of part 10.
		offsetX = bounds.x + 262144 >> 16;
		offsetY = bounds.y >> 16;
		boxHeight = bounds.height >> 16;
		bounds = reelFigure.partBounds(0, 12);
		int boxWidth = (bounds.width + bounds.x);
		// barWidth runs from the clip's left edge to the right edge of part 12, in pixels.
		barWidth = (boxWidth >> 16) - offsetX;

		// With state 0 and the camera at minY, the panel starts hidden above the screen.
		camera.setTranslation(minX, minY);
		state = 0;
		layoutButtons();
		updateIndicator();
	}

	private void layoutButtons() {
		int x = camera.c;
		int y = camera.f;
		placeButton(10, x, y, reelFigure.partBounds(0, 2), 0);
		placeButton(11, x, y, reelFigure.partBounds(0, 5), 5);
		placeButton(12, x, y, reelFigure.partBounds(0, 7), 5);
		placeButton(13, x, y, reelFigure.partBounds(0, 9), 5);
		placeButton(14, x, y, reelFigure.partBounds(0, 10), 0);
		placeButton(15, x, y, reelFigure.partBounds(0, 11), 0);
		placeButton(16, x, y, reelFigure.partBounds(0, 12), 0);
	}

	private void placeButton(int id, int x, int y, Bounds part, int margin) {
		// The add happens before the shift, so the rect is in whole pixels. margin grows each
		// side, so a 40-pixel part with margin 5 becomes 50.
		int rx = part.x + x >> 16;
		int ry = part.y + y >> 16;
		int rw = part.width >> 16;
		int rh = part.height >> 16;
		buttons.upsert(id, rx - margin, ry - margin, rw + margin * 2, rh + margin * 2);
	}

	private void setButtonsVisible(boolean visible) {
		if (visible) layoutButtons();
		buttons.setEnabled(10, visible);
		buttons.setEnabled(11, visible);
		buttons.setEnabled(12, visible);
		buttons.setEnabled(13, visible);
		buttons.setEnabled(14, visible);
		buttons.setEnabled(15, visible);
		buttons.setEnabled(16, visible);
	}

	public final int getPhase() { return phase; }

	public final void setPhase(int v) {
		if (phase != v) applyPhase(phase = v);
	}

	private void applyPhase(int v) {
		int base = 0;
		switch (phase = v) {
			// Each table cycles base, base+1, base+2. Phase 1 uses symbols 0 to 2 and phase 2 uses
			// 3 to 5. Phase 0 uses 6 to 8 on side 0 and 9 to 11 on side 1. Any other phase keeps
			// base 0.
			case 0: base = side == 0 ? 6 : 9; break;
			case 1: base = 0; break;
			case 2: base = 3; break;
		}
		for (int i = 0; i < reelLeft.table.length; i++) {
			reelLeft.table[i] = base + (i % 3);
		}
		for (int i = 0; i < reelCenter.table.length; i++) {
			reelCenter.table[i] = base + (i % 3);
		}
		for (int i = 0; i < reelRight.table.length; i++) {
			reelRight.table[i] = base + (i % 3);
		}
		// The reels start one symbol apart, so at rest the three reels show base, base+1 and
		// base+2.
		reelLeft.position = 0;
		reelCenter.position = 0x10000;
		reelRight.position = 0x10000 * 2;
	}

	public final RingCursor getReel(int index) { return reels[index]; }

	public final int getReelSymbol(int index) {
		RingCursor reel = reels[index];
		// The integer part of position picks the symbol shown at rest.
		return reel.table[(reel.position >> 16) % reel.table.length];
	}

	public final boolean isActive() {
		return state != 3;
	}

	public final boolean isSettled() {
		// True only in state 4 once the right reel has reached its target speed.
		return state == 4 & reelRight.speed == reelRight.targetSpeed;
	}

	public final void setSide(int v) { side = v; }

	public final boolean isSpinning() {
		return state == 1 || state == 2;
	}

	public final void update() {
		switch (state) {
			case 1: {
				int t = camera.f;
				// Moves toward maxY by at most 32 pixels per frame. The clamp makes the last step
				// land exactly on maxY, so the equality check fires.
				camera.f += RandomUtil.clamp(maxY - t, -32 * 0x10000, 32 * 0x10000);
				if (camera.f == maxY) {
					state = 3;
					// The buttons and the waiting caption appear only for a player that is neither
					// AI-controlled nor remote.
					if (!player.aiControlled && !player.remote) {
						setButtonsVisible(true);
						updateIndicator();
					}
				}
				break;
			}
			case 2: {
				int t = camera.f;
				camera.f += RandomUtil.clamp(minY - t, -32 * 0x10000, 32 * 0x10000);
				if (camera.f == minY) {
					// Back at minY the panel is hidden, and render skips it.
					state = 0;
				}
				break;
			}
			case 4: {
				advance(reelLeft); advance(reelCenter); advance(reelRight);
				break;
			}
			case 5: {
				switch (stage) {
				// In stage 0 the centre and right reels coast at constant speed while the left one
				// eases into its stop. Each later stage lets one fewer reel coast. startFrame
				// marks the first landing for the blinking markers.
				case 0:
					reelRight.position += reelRight.speed;
					reelCenter.position += reelCenter.speed;
					if (stepReel(reelLeft)) {
						ScreenUtil.playRandomSound(440, 3);
						++stage;
						startFrame = BattleScreen.frameCount;
					}
					break;
				case 1:
					reelRight.position += reelRight.speed;
					if (stepReel(reelCenter)) {
						// Sound 455 is the loop started in spin. It ends when the centre reel
						// lands.
						ScreenUtil.stopSound(455); ScreenUtil.playRandomSound(440, 3);
						++stage;
					}
					break;
				case 2:
					if (stepReel(reelRight)) {
						// stopTimer counts from 30 down to -1, so 31 updates pass before state 3
						// returns.
						ScreenUtil.playRandomSound(440, 3); stopTimer = 30;
						++stage;
					}
					break;
				case 3:
					if (--stopTimer < 0) {
						state = 3;
						BattleScreen.instance.clearMessage();
					}
					break;
				}
				break;
			}
		}
	}

	public final void start(PlayerState player) {
		// Ignored while waiting in state 3. Otherwise the camera snaps to the chosen side at minY,
		// the tables are rebuilt for the current phase, and the slide-in restarts.
		if (state != 3) {
			camera.setTranslation(side == 0 ? minX : maxX, minY);
			state = 1;
			this.player = player;
			stage = 0;
			applyPhase(phase);
			updateIndicator();
		}
	}

	public final void retreat() {
		state = 2;
		setButtonsVisible(false);
		updateIndicator();
	}

	public final void spin(int v) {
		if (state == 3) {
			// The left reel aims at 5461, about 1/12 symbol per frame. The others get varied
			// targets from nextWithinPercent around 13107 and 16384.
			reelLeft.targetSpeed = 5461;
			reelCenter.targetSpeed = RandomUtil.nextWithinPercent(13107, 20);
			reelRight.targetSpeed = RandomUtil.nextWithinPercent(16384, 10);
			state = 4;
			targetValue = v;
			// Decided once per spin from v. When set, planStop uses findSlot to put the centre and
			// right reels on the left reel's slotAt value.
			rigged = RandomUtil.chance(targetValue);
			ScreenUtil.loopSound(455); ScreenUtil.playRandomSound(453, 2);
			setButtonsVisible(false);
			updateIndicator();
		}
	}

	/**
	 * Speed moves toward targetSpeed by at most 2048 (1/32 symbol) per frame, so reaching 5461 takes 3
	 * frames. Position moves by the speed from before the change.
	 */
	private static void advance(RingCursor reel) {
		int speed = reel.speed;
		int dy = RandomUtil.clamp(reel.targetSpeed - speed, -2048, 2048);
		reel.position += speed;
		reel.speed += dy;
	}

	public final void releaseSpin() {
		if (state == 4) {
			state = 5;
			stage = 0;
			updateIndicator();

			// Stop the left reel on the next whole symbol
			RingCursor reel = reelLeft;
			int position = reel.position;
			int speed = reel.speed;
			// The left reel stops on the next whole symbol. framesLeft is the frames needed to get
			// there at the current speed, rounded up.
			int target = FixedMath.ceilFixed(position);
			// From position 0x18000 at speed 5461 the target is 0x20000. The gap of 32768 over
			// 5461 is about 6.0004, which rounds up to 7 frames.
			int inertia = FixedMath.ceilFixed(FixedMath.fixedDiv(target - position, speed)) >> 16;
			reel.framesLeft = inertia;
			reel.stopPosition = target;
			// target now holds slotAt of the left reel's stop, which planStop compares against or
			// passes to findSlot.
			target = reel.slotAt(reel.stopPosition);

			// Plan the other reels after the left one
			planStop(reelCenter, 1, target, inertia);
			// Frames add up, because the right reel keeps coasting through both the left and
			// centre landings, as update's stages 0 and 1 move it at constant speed.
			inertia += reelCenter.framesLeft;
			planStop(reelRight, 2, target, inertia);
		}
	}

	public final void stopAt(int leftSymbol, int centerSymbol, int rightSymbol) {
		if (state == 4) {
			state = 5;
			stage = 0;
			updateIndicator();
			// Same staging as releaseSpin, but each reel is sent to a given symbol. A reel with
			// speed 0 keeps its earlier plan.
			retarget(reelLeft, leftSymbol, 0);
			int inertia = reelLeft.framesLeft;
			retarget(reelCenter, centerSymbol, inertia);
			inertia += reelCenter.framesLeft;
			retarget(reelRight, rightSymbol, inertia);
		}
	}

	/**
	 * Predicts where the reel rests: it coasts for inertia frames, then slows by 1024 per frame
	 * over extra frames. At speed 13107, extra is 12 and the slowdown covers 157284 - 73728 =
	 * 83556, about 1.27 symbols. framesLeft then counts frames to the chosen cursor at the current
	 * speed, plus extra.
	 */
	private void planStop(RingCursor reel, int index, int target, int inertia) {
		// Predict where the reel comes to rest, then pick the stopping position
		int speed = reel.speed;
		int extra = speed / 1024;
		int rest = reel.position + (speed * inertia) + (extra * speed) - (extra * 1024 * extra / 2);
		int cursor = FixedMath.roundFixed(rest);
		cursor += RandomUtil.nextInt(1) << 16;
		if (rigged) {
			cursor = reel.findSlot(target, cursor);
		} else
		if (index == 1 && targetValue < 0) {
			cursor = FixedMath.roundFixed(rest);
			if (target == reel.slotAt(cursor)) {
				cursor += 0x10000;
			}
		}
		int dx = cursor - rest;
		inertia = (FixedMath.ceilFixed(FixedMath.fixedDiv(dx, speed)) >> 16) + extra;
		reel.framesLeft = inertia;
		reel.stopPosition = cursor;
	}

	private static void retarget(RingCursor reel, int target, int inertia) {
		int speed = reel.speed;
		if (speed != 0) {
			int extra = speed / 1024;
			int rest = reel.position + (speed * inertia) + (extra * speed) - (extra * 1024 * extra / 2);
			int cursor = reel.findSlot(target, FixedMath.roundFixed(rest));
			int dx = cursor - rest;
			inertia = (FixedMath.ceilFixed(FixedMath.fixedDiv(dx, speed)) >> 16) + extra;
			reel.framesLeft = inertia;
			reel.stopPosition = cursor;
		}
	}

	/**
	 * Returns true on the frame the reel lands. It then snaps exactly to stopPosition so rounding leaves
	 * no fraction.
	 */
	private static boolean stepReel(RingCursor reel) {
		boolean stop = false;
		int inertia = reel.framesLeft;
		if (inertia <= 0) {
			reel.position = reel.stopPosition;
			reel.speed = 0;
			stop = true;
		} else {
			reel.framesLeft--;
			int position = reel.position;
			int speed = reel.speed;
			// gap is how far the stop lies past where constant speed would reach in inertia
			// frames. With stop 0x20000 from 0x18000 at speed 5461 over 7 frames, gap = 32768 -
			// 38227 = -5459, and speed changes by -10918 / 49 = -222 to 5239.
			int gap = reel.stopPosition - position - speed * inertia;
			speed += (gap * 2) / (inertia * inertia);
			reel.position += speed;
			reel.speed = speed;
		}

		return stop;
	}

	public final void render() {
		if (state != 0) {
			int x = camera.c;
			int y = camera.f;
			// Landing markers use cell part 12 + phase, past the symbol parts 0 to 11 that
			// applyPhase fills the tables with.
			int marker = (phase + 12);

			// Machine backdrop
			Figure backdrop = Figure.get(25 + phase);
			backdrop.drawFrame(0, camera);

			// Reel window
			Graphics g = Graphics.current;
			// The clip keeps the scrolling symbols inside the reel window. The pixel offsets are
			// added to the camera's whole-pixel position.
			g.setClip((x >> 16) + offsetX, (y >> 16) + offsetY, barWidth, boxHeight);
			int firstColumnX = x + centerX;
			int columnY = y + centerY;
			int columnX = firstColumnX;
			drawSymbols(columnX, columnY, reelLeft.table, reelLeft.position);
			// The columns are 0x63 = 99 pixels apart, in 16.16 fixed point.
			columnX += 0x630000;
			drawSymbols(columnX, columnY, reelCenter.table, reelCenter.position);
			columnX += 0x630000;
			drawSymbols(columnX, columnY, reelRight.table, reelRight.position);
			g.resetClip();

			// Machine frame
			Figure frame = Figure.get(24);
			frame.drawFrame(0, camera);
			// Phases 0 to 2 draw parts 5, 7 and 9, the same parts layoutButtons places buttons 11
			// to 13 over.
			int boxY = phase * 2 + 5;
			reelFigure.drawPart(0, boxY, camera);

			// Reel state indicators
			boolean showState = (BattleScreen.frameCount - startFrame & 8) != 0;
			if (showState) {
				for (int j = 0; j < stage; j++) {
					cellMatrix.setTranslation(firstColumnX + (0x630000 * j), columnY);
					cellFigure.drawPart(0, marker, cellMatrix);
				}
			}

			// Caption
			int h = indicatorFigure.lastFrame(0);
			// The caption loops from frame 0 to its last frame on the battle's frame counter.
			int i = BattleScreen.frameCount % (h + 1);
			int tx = labelX + camera.c;
			int ty = labelY + camera.f;
			Matrix matrix = ScreenUtil.layerOne;
			matrix.setTranslation(tx, ty);
			indicatorFigure.drawFrame(i, matrix);
		}
	}

	/**
	 * Symbols are 88 pixels tall. The fraction of position scrolls the current symbol up with the next
	 * one below it. For example, position 0x18000 shows table[1] and table[2] shifted up 44 pixels.
	 * The second is skipped when the reel sits exactly on a symbol.
	 */
	private void drawSymbols(int columnX, int columnY, int[] table, int position) {
		int slot = position >> 16;
		int offset = position & 0xffff;
		int sym1 = table[slot % table.length];
		int sym2 = table[(slot + 1) % table.length];
		// The 16-bit fraction times 88 gives a 16.16 pixel offset, because a whole symbol is 88 <<
		// 16.
		int y = columnY - (offset * 88);
		cellMatrix.setTranslation(columnX, y);
		cellFigure.drawPart(0, sym1, cellMatrix);
		if (offset > 0) {
			cellMatrix.setTranslation(columnX, 88 * 0x10000 + y);
			cellFigure.drawPart(0, sym2, cellMatrix);
		}
	}

	/**
	 * Figure 18 is the default caption. For no player, or a local human one, state 3 shows 19 and
	 * state 4 shows 20. The caption changes only when this method is called.
	 */
	private void updateIndicator() {
		indicatorFigure = Figure.get(18);
		if (player == null || (!player.remote && !player.aiControlled))
		switch (state) {
			case 3: indicatorFigure = Figure.get(19); break;
			case 4: indicatorFigure = Figure.get(20); break;
		}
	}
}
