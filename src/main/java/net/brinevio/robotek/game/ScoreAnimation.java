/*
 * Runs a timed overlay fade and a one-shot animation inside BattleScreen. start loads the figure
 * into the animator, clears the overlay color and sets the frame counter to minus the delay. Each
 * onPause call then counts up through the delay and fades the overlay alpha from 0 to 200 over 20
 * frames and back over 50. From frame 20 it plays a sound and advances the animation, and it calls
 * damageSide when the counter reaches 100. onResume queues the overlay while its color is nonzero
 * and the animation once frame reaches 20.
 */
package net.brinevio.robotek.game;

public final class ScoreAnimation extends Actor {
    private BackgroundFill overlay;  // Full-screen fade overlay

    private Animator sprite;   // Animation played from frame 20 on
    private int side;          // First value passed to BattleScreen.damageSide
    private int damage;        // Second value passed to BattleScreen.damageSide
    private int phase;         // 0=FADE_IN, 1=FADE_OUT, 2=DONE
    private int frame;         // Negative = delay, 0-19 = fade in, 20-69 = fade out

    public ScoreAnimation() {
        super();
        this.overlay = new BackgroundFill();
        this.sprite = new Animator();
    }

    /**
     * The fifth argument, not the first, becomes damage. The delay is counted in frames before
     * the fade begins.
     */
    public final void start(int side, int x, int y, int delay, int damage) {
        this.side = side;
        this.damage = damage;
        mojo.Figure figure = mojo.Figure.get(130);
        this.sprite.setFrames(figure);
        this.sprite.setScale(65536, 65536);
        this.sprite.setRotation(0);
        this.sprite.setPosition(x << 16, y << 16);
        this.sprite.setLoopCount(1);
        this.sprite.restart(0);
        // A zero color keeps onResume from queueing the overlay until the fade has produced a
        // nonzero value.
        this.overlay.color = 0x00000000;
        this.phase = 0; // FADE_IN
        // For example, a delay of 5 starts frame at -5, so five onPause calls only count up and
        // fading begins on the sixth.
        this.frame = -delay;
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        onPause();
    }

    @Override
    public final void onPause() {
        if (this.frame < 0) {
            this.frame++;
            return;
        }
        // This check matches only the exact value 100, which is past the end of the fade at frame
        // 70.
        if (this.frame == 100) {
            BattleScreen.instance.damageSide(this.side, this.damage);
        }
        if (this.frame == 20) {
            ScreenUtil.playSound(447);
        }
        if (this.frame >= 20) {
            this.sprite.advance();
            // With a loop count of 1, the animation stops after one pass and the actor then
            // removes itself from the battle screen.
            if (!this.sprite.isRunning()) {
                BattleScreen.instance.removeActor(this);
            }
        }
        int alpha;
        switch (this.phase) {
            case 0: { // FADE_IN (frames 0-19): fade alpha 0→200
                int fadeIn = this.frame;
                alpha = RandomUtil.lerpScaled(0, 200, fadeIn, 20);
                this.overlay.color = AuthDialogListener.packRgb(alpha, 0);
                // The phase changes on frame 20 itself, so the fade-out branch first runs at frame
                // 21 with fadeOut equal to 1.
                if (fadeIn >= 20) {
                    this.phase = 1;
                }
                break;
            }
            case 1: { // FADE_OUT (frames 20-69): fade alpha 200→0
                int fadeOut = this.frame - 20;
                alpha = RandomUtil.lerpScaled(200, 0, fadeOut, 50);
                this.overlay.color = AuthDialogListener.packRgb(alpha, 0);
                // Phase 2 has no case, so from here on the overlay keeps the color set on frame
                // 70.
                if (fadeOut >= 50) {
                    this.phase = 2;
                }
                break;
            }
        }
        this.frame++;
    }

    @Override
    public final void onResume() {
        if (this.overlay.color != 0x00000000) {
            BattleScreen.addTask(this.overlay, 7);
        }
        if (this.frame >= 20) {
            BattleScreen.addTask(this.sprite, 7);
        }
    }
}
