package net.brinevio.robotek.game;

/**
 * This actor fades a full-screen overlay and plays a figure animation. At frame 100 it calls
 * BattleScreen.damageSide with the two stored values.
 */
public final class ScoreAnimation extends Actor {
    private BackgroundFill label;  // Full-screen fade overlay

    private Animator sprite;   // Animation played from frame 20 on
    private int originX;       // First value passed to BattleScreen.damageSide
    private int originY;       // Second value passed to BattleScreen.damageSide
    private int phase;         // 0=FADE_IN, 1=FADE_OUT, 2=DONE
    private int timer2;        // Negative = delay, 0-19 = fade in, 20-69 = fade out

    public ScoreAnimation() {
        super();
        this.label = new BackgroundFill();
        this.sprite = new Animator();
    }

    /**
     * The fifth argument, not the first, becomes originY. The delay is counted in frames before
     * the fade begins.
     */
    public final void start(int originX, int x, int y, int delay, int originY) {
        this.originX = originX;
        this.originY = originY;
        mojo.Figure figure = mojo.Figure.get(130);
        this.sprite.setFrames(figure);
        this.sprite.setScale(65536, 65536);
        this.sprite.setRotation(0);
        this.sprite.setPosition(x << 16, y << 16);
        this.sprite.setLoopCount(1);
        this.sprite.restart(0);
        this.label.color = 0x00000000;
        this.phase = 0; // FADE_IN
        this.timer2 = -delay;
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        // Running one update on enter means the first frame is already processed when the actor
        // appears.
        onPause();
    }

    @Override
    public final void onPause() {
        if (this.timer2 < 0) {
            this.timer2++;
            return;
        }
        // This fires once, at frame 100, after both fades ended at frame 70.
        if (this.timer2 == 100) {
            BattleScreen.instance.damageSide(this.originX, this.originY);
        }
        if (this.timer2 == 20) {
            ScreenUtil.playSound(447);
        }
        if (this.timer2 >= 20) {
            this.sprite.advance();
            if (!this.sprite.isFinished()) {
                BattleScreen.instance.removeSprite(this);
            }
        }
        int alpha;
        switch (this.phase) {
            case 0: { // FADE_IN (frames 0-19): fade alpha 0→200
                int fadeIn = this.timer2;
                // Alpha peaks at 200, so the overlay never becomes fully opaque.
                alpha = RandomUtil.lerpScaled(0, 200, fadeIn, 20);
                this.label.color = AuthDialogListener.packRgb(alpha, 0);
                if (fadeIn >= 20) {
                    this.phase = 1;
                }
                break;
            }
            case 1: { // FADE_OUT (frames 20-69): fade alpha 200→0
                int fadeOut = this.timer2 - 20;
                alpha = RandomUtil.lerpScaled(200, 0, fadeOut, 50);
                this.label.color = AuthDialogListener.packRgb(alpha, 0);
                if (fadeOut >= 50) {
                    this.phase = 2;
                }
                break;
            }
        }
        this.timer2++;
    }

    @Override
    public final void onResume() {
        // A fully transparent overlay is not queued for drawing.
        if (this.label.color != 0x00000000) {
            BattleScreen.addTask(this.label, 7);
        }
        if (this.timer2 >= 20) {
            BattleScreen.addTask(this.sprite, 7);
        }
    }
}
