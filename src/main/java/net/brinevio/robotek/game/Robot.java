/*
 * A battle unit loaded from the data table. readFrom and copyFrom fill its fixed look: figures,
 * frame lists, loot and effect ids, and projectile. onEnter, placeAt and the state field drive its
 * life on the board. Each onPause call runs one tick of a state machine for idle, hurt, attack,
 * cooldown, dying, growing in and shrinking out. onResume queues the sprite and any stage overlay
 * for drawing. takeDamage, heal, addXp and flushXp float text over the body, and through
 * updateLevel they swap stats from BattleScreen.unitTile when the stage changes.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.Figure;
import mojo.Bounds;
import mojo.StringTable;
import mojo.TextBuilder;
import mojo.NumberFormat;

public final class Robot extends Actor {
    /**
     * Overlay figures indexed by tier * 3 + stage - 1, giving room for two tiers of three stages
     * each.
     */
    private static final int[] ANIM_FRAMES = {28, 29, 30, 144, 145, 146};
    /**
     * Blank instance that copy passes to duplicate.
     */
    private static Robot TEMPLATE = new Robot();
    /**
     * isIdle tests 0, isSpawning tests 6 and isMobile tests 1 to 3. Kinds 0 and 6 never start
     * attacking.
     */
    byte kind;
    byte tier;
    int xp;
    int spare;
    Projectile projectileTemplate;
    private int spriteId;
    private short[] idleFrames;
    private short[] hurtFrames;
    private short[] attackFrames;
    private int idleAnim;
    private int deathAnim;
    private int lootItem;
    private int effectId;
    private int bodyFrame;
    private int headFrame;
    Robot template;
    Cell cell;
    int plane;
    int hp;
    int cycle;
    int timer3;
    int scale;
    /**
     * Handled by onPause: 1 ready, 2 hurt, 3 attack loop (set by prepare), 4 cooldown, 5 dead, 6
     * growing in (set by placeAt), 7 shrinking out (set by remove).
     */
    private int state;
    private int posX;
    private int posY;
    /**
     * Sprite size in 16.16, where 65536 is full size. placeAt starts it at 2048.
     */
    private int zoom;
    /**
     * Ticks that placeAt waits before growing. While it is positive, onResume draws nothing.
     */
    private int growDelay;
    private boolean hasOverlay;
    /**
     * Experience gathered by addXp, then shown and added by flushXp.
     */
    private int pendingXp;
    /**
     * Effect id flashed over the head by onPause, where -1 means none.
     */
    private int pendingEffect;
    private int endTick;
    boolean attacking;
    boolean flag;
    private SpriteEffect2 effect;
    private int nextFlashTick;
    private Animator sprite = new Animator();
    /**
     * Drawn only while hasOverlay is set, which updateLevel does for mobile units past stage 0.
     */
    private Animator overlay = new Animator();
    UnitInfo stats;
    int level;
    int stage;
    /** Round state used by BattleScreen: damage queued this exchange, bonus damage per hit. */
    int pendingDamage;
    int defenseBonus;
    /** Set when the queued damage will destroy it; disabled units sit out until reset. */
    boolean doomed;
    boolean disabled;
    /** Key of BattleScreen.compare. */
    int sortKey;
    /** Round in which a card spawned it. */
    int spawnRound;

    @Override
    public final void readFrom(StringTable st) {
        this.kind = (byte) st.readByte();
        this.tier = (byte) st.readByte();
        this.spriteId = st.readInt();
        this.idleFrames = st.readShortArray();
        this.hurtFrames = st.readShortArray();
        this.attackFrames = st.readShortArray();
        this.idleAnim = st.readInt();
        this.deathAnim = st.readInt();
        this.lootItem = st.readInt();
        this.effectId = st.readInt();
        this.bodyFrame = st.readInt();
        this.headFrame = st.readInt();
        this.projectileTemplate = (Projectile) st.readObject();
    }

    public final boolean isIdle() {
        return this.kind == (byte) 0;
    }

    // true for kinds 1, 2 and 3
    private boolean isMobile() {
        // Shift binds tighter than &, so this tests bit kind of the mask 14 (binary 1110).
        return (1 << this.kind & 14) != 0;
    }

    public final boolean isSpawning() {
        return this.kind == (byte) 6;
    }

    public final void reset() {
        this.attacking = false;
        this.nextFlashTick = -1;
        this.pendingEffect = -1;
        this.growDelay = 0;
        this.zoom = 65536;
        this.sprite.setSize(this.scale * 65536, 65536);
        this.state = 1;
        refreshAnim();
    }

    /**
     * Switches to the attack loop with a random attack figure, only when not already attacking and
     * the attack list is non-empty. reset first clears effects and restores full size.
     */
    public final void prepare() {
        if (!this.attacking && this.attackFrames != null && this.attackFrames.length != 0) {
            reset();
            this.state = 3;
            Figure anim = Figure.get(pickFrame(this.attackFrames));
            this.sprite.setFrames(anim);
            this.sprite.restart(0);
        }
    }

    /**
     * While attacking, the look stays on the idle animation with effect 182 queued. Otherwise it
     * goes back to the base figure, touching the sprite only if another figure is loaded, so a
     * running base loop is not restarted.
     */
    private void refreshAnim() {
        if (this.attacking) {
            queueEffect(182);
            return;
        }
        Figure frames = this.sprite.getFigure();
        Figure baseFrames = Figure.get(this.spriteId);
        if (frames != baseFrames) {
            this.sprite.setFrames(baseFrames);
            this.sprite.setRange(0, baseFrames.boxY(0), 1, false);
        }
    }

    /**
     * Restarts only when the figure index really changes, so repeated calls with the same index
     * leave the animation playing.
     */
    private void setAnim(int index) {
        Figure frames = this.sprite.getFigure();
        if (frames.index != index) {
            this.sprite.setFigure(index);
            this.sprite.restart(0);
        }
    }

    /**
     * Claims the cell by pointing its link here, then starts state 6 at zoom 2048 with an 18-tick
     * delay. Only spawning units loop their sprite. Mobile kinds play a random sound and effect
     * 185, and spawning units play sound 431.
     */
    public final void placeAt(Cell cell, int scale) {
        int loop = 1;
        cell.link = this;
        this.posX = cell.posX;
        this.posY = cell.posY;
        this.cell = cell;
        this.scale = scale;
        this.state = 6;
        this.zoom = 2048;
        this.growDelay = 18;
        this.sprite.setSize(scale * this.zoom, this.zoom);
        this.sprite.setPosition(this.posX, this.posY);
        if (!isSpawning()) {
            loop = 0;
        }
        this.sprite.setLoop(loop);
        if (isMobile()) {
            ScreenUtil.playRandomSound(457, 2);
            SpriteEffect2.create(185, this.posX, this.posY, 7, 0);
        } else if (isSpawning()) {
            ScreenUtil.playSound(431);
        }
    }

    /**
     * Frees the cell and starts the shrink in state 7, which onPause ends back in state 1 at zoom
     * 2048.
     */
    public final void remove() {
        this.state = 7;
        this.cell.link = null;
        ScreenUtil.playRandomSound(457, 2);
        Animator ani = SpriteEffect2.create(185, this.posX, this.posY, 7, 0).getAnimation();
        ani.playSequence(0, true);
    }

    public final boolean isReady() {
        return this.state == 1;
    }

    /**
     * Mirrors the part's horizontal centre about posX by scale and keeps its width. For x 10,
     * width 20 and scale -1, hw is 10 and x becomes posX - 30. That box is centred at posX - 20,
     * the mirror of posX + 20.
     */
    private Bounds computeRect(int anim, int frame) {
        Figure animFrames = Figure.get(anim);
        int partIndex = animFrames.findPart(frame);
        Bounds rect = animFrames.transformPart(this.sprite.getCurrent(), partIndex);
        int hw = rect.width / 2;
        rect.x = this.posX + ((rect.x + hw) * this.scale) - hw;
        rect.y += this.posY;
        return rect;
    }

    /**
     * Unlike computeRect, this uses translatePart and multiplies only the left edge by scale, with
     * no centring.
     */
    public final Bounds getRect() {
        Figure animFrames = Figure.get(this.spriteId);
        int partIndex = animFrames.findPart(this.bodyFrame);
        Bounds rect = animFrames.translatePart(this.sprite.getCurrent(), partIndex);
        rect.x = this.posX + this.scale * rect.x;
        rect.y += this.posY;
        return rect;
    }

    public final Bounds getBodyRect() {
        return computeRect(this.spriteId, this.bodyFrame);
    }

    public final Bounds getHeadRect() {
        return computeRect(this.spriteId, this.headFrame);
    }

    public final boolean isDead() {
        return this.state == 5;
    }

    /**
     * The first call sets attacking, queues effect 182 and plays a sound. Later calls do nothing
     * until onEnter or takeDamage clears attacking.
     */
    public final void startAttack() {
        if (!this.attacking && this.kind != (byte) 0 && this.kind != (byte) 6) {
            this.attacking = true;
            queueEffect(182);
            ScreenUtil.playRandomSound(451, 2);
        }
    }

    /**
     * Spawning units ignore effects. Queuing the same effect again keeps its flash timing, while a
     * new one schedules its first flash within RandomUtil.nextInt(4) frames. Either way the idle
     * animation is set.
     */
    public final void queueEffect(int effect) {
        if (this.kind != (byte) 6) {
            if (this.pendingEffect != effect) {
                this.pendingEffect = effect;
                this.nextFlashTick = BattleScreen.frameCount + RandomUtil.nextInt(4);
            }
            setAnim(this.idleAnim);
        }
    }

    public final void cancelEffect() {
        if (this.pendingEffect != -1) {
            this.pendingEffect = -1;
            refreshAnim();
        }
    }

    /**
     * Holds the unit in state 4 until BattleScreen.frameCount passes endTick. Effect 132 over the
     * head marks the wait.
     */
    public final void startCooldown(int duration) {
        this.state = 4;
        setAnim(this.idleAnim);
        this.endTick = BattleScreen.frameCount + duration;
        this.effect = spawnEffect(132, 0);
        // The effect repeats until onPause removes it when the cooldown ends.
        this.effect.getAnimation().setLoop(1);
    }

    /**
     * The text starts from the centre of the body rect, and floatMessage does the same for a plain
     * String.
     */
    public final Projectile2 floatText(TextBuilder txt, int color) {
        Bounds bodyRect = getBodyRect();
        int x = bodyRect.x + (bodyRect.width / 2);
        int y = bodyRect.y + (bodyRect.height / 2);
        return BattleScreen.instance.spawnText(x, y, txt, color, 20);
    }

    public final Projectile2 floatMessage(String msg, int color) {
        Bounds bodyRect = getBodyRect();
        int x = bodyRect.x + (bodyRect.width / 2);
        int y = bodyRect.y + (bodyRect.height / 2);
        return BattleScreen.instance.spawnText(x, y, msg, color, 20);
    }

    /**
     * hp holds current hit points; stats.health is the cap. A dead robot ignores hits. Returns
     * true only on the killing hit.
     */
    public final boolean takeDamage(int damage) {
        if (this.state == 5) {
            return false;
        }
        // hp never goes below 0. Zero or negative damage still counts as a hit: it shows no text
        // and, while hp stays above 0, plays the hurt animation.
        this.hp = Math.max(0, this.hp - damage);
        if (damage > 0) {
            TextBuilder dmgText = ScreenUtil.buffer;
            dmgText.clear();
            dmgText.append("-");
            NumberFormat.appendInt(dmgText, damage);
            dmgText.append(" HP");
            floatText(dmgText, 16711680);
        }
        if (this.hp > 0) {
            this.state = 2;
            setAnim(pickFrame(this.hurtFrames));
            if (isSpawning()) {
                ScreenUtil.playSound(430);
                return false;
            }
            ScreenUtil.playRandomSound(435, 5);
            return false;
        }
        this.state = 5;
        // The cell is freed at once while the death figure plays out, and onPause state 5 removes
        // the actor when the figure stops.
        this.cell.link = null;
        if (isSpawning()) {
            ScreenUtil.playSound(429);
        } else {
            ScreenUtil.playRandomSound(413, 3);
        }
        this.attacking = false;
        cancelEffect();
        this.sprite.setFigure(this.deathAnim);
        this.sprite.restart(0);
        if (this.lootItem != -1) {
            spawnEffect(this.lootItem, RandomUtil.nextInt(411776));
        }
        // Idle and mobile kinds each report the loss to BattleScreen through a different callback.
        if (isIdle()) {
            BattleScreen.instance.onUnitDestroyed(this);
        }
        if (isMobile()) {
            BattleScreen.instance.onMobileUnitDestroyed(this);
        }
        this.hasOverlay = false;
        this.attacking = false;
        return true;
    }

    /**
     * Centres the effect on the head rect and sizes its animation by effectId on both axes.
     */
    public final SpriteEffect2 spawnEffect(int effect, int flags) {
        Bounds head = getHeadRect();
        SpriteEffect2 fx = SpriteEffect2.create(effect, head.x + (head.width / 2), head.y + (head.height / 2), 7, flags);
        fx.getAnimation().setSize(this.effectId, this.effectId);
        return fx;
    }

    /**
     * Each shot is a fresh copy of projectileTemplate, launched with this unit's kind and added to
     * BattleScreen.
     */
    public final Projectile fireAt(Robot target, int power, int flags) {
        Projectile projectile = (Projectile) this.projectileTemplate.copy();
        projectile.launch(this.kind, 0, this, target, power, flags);
        BattleScreen.instance.addActor(projectile);
        return projectile;
    }

    /**
     * Stage is the count of thresholds from index 1 up that the total reaches. For example, with
     * thresholds {0, 100, 300}, level 0 and xp 150, the stage is 1. A stage change refills hp
     * to the new stats.health.
     */
    public final boolean updateLevel(boolean showEffect) {
        int[] thresholds = GameTables.stageXp;
        // level offsets the base. onEnter sets it to 0, so xpTotal is xp plus thresholds[0].
        int xpTotal = this.xp + thresholds[this.level];
        int newStage = 1;
        while (newStage < thresholds.length && xpTotal >= thresholds[newStage]) {
            newStage++;
        }
        // The loop stops one past the last threshold reached, so this steps back one. Any xp below
        // thresholds[1] gives stage 0.
        newStage--;
        if (newStage == this.stage) {
            return false;
        }
        this.stage = newStage;
        this.stats = BattleScreen.instance.unitTile(this.tier, this.kind, this.stage);
        this.hp = this.stats.health;
        boolean showOverlay = newStage > 0 && isMobile();
        this.hasOverlay = showOverlay;
        if (this.hasOverlay) {
            this.overlay.setLoop(1);
            // With tier 1 and stage 2 the index is 4, which is figure 145.
            this.overlay.setFigure(ANIM_FRAMES[(this.tier * 3) + (newStage - 1)]);
            this.overlay.restart(0);
        }
        if (showEffect) {
            spawnEffect(116, 0);
            ScreenUtil.playSound(444);
        }
        return true;
    }

    /**
     * Caps at stats.health: hp 90, cap 100 and amount 25 heal 10. If nothing is gained no text
     * shows, but effect 148 and the sound still play.
     */
    public final void heal(int amount) {
        int healed = Math.min(this.hp + amount, this.stats.health) - this.hp;
        if (healed > 0) {
            this.hp += healed;
            TextBuilder healText = ScreenUtil.buffer;
            healText.clear();
            healText.append("+");
            NumberFormat.appendInt(healText, healed);
            healText.append(" HP");
            floatText(healText, 65280).advanceScroll(1);
        }
        spawnEffect(148, 0);
        ScreenUtil.playSound(450);
    }

    /**
     * Idle kinds gain nothing. The amount is added plus cost percent of it, with integer division,
     * so cost 50 and amount 20 queue 10 + 20 = 30.
     */
    public final void addXp(int amount) {
        if (!isIdle()) {
            int unitCost = this.stats.cost;
            this.pendingXp += (unitCost * amount) / 100;
            this.pendingXp += amount;
        }
    }

    /**
     * A dead unit leaves its pending xp unused. Otherwise the total floats as text, joins xp and
     * may raise the stage through updateLevel, with its effect.
     */
    public final void flushXp() {
        if (this.state == 5) {
            return;
        }
        int xp = this.pendingXp;
        if (xp != 0) {
            this.pendingXp = 0;
            TextBuilder txt = ScreenUtil.buffer;
            txt.clear();
            txt.append("+");
            NumberFormat.appendInt(txt, xp);
            txt.append(" XP");
            floatText(txt, 13168895);
            this.xp += xp;
            updateLevel(true);
        }
    }

    /**
     * Swaps in another robot resource's look, leaving kind, tier, stats, projectile and all
     * runtime state unchanged.
     */
    public final void restoreFrom(int entityId) {
        Robot source = (Robot) Resource.get(entityId);
        this.spriteId = source.spriteId;
        this.idleFrames = source.idleFrames;
        this.hurtFrames = source.hurtFrames;
        this.attackFrames = source.attackFrames;
        this.idleAnim = source.idleAnim;
        this.deathAnim = source.deathAnim;
        this.lootItem = source.lootItem;
        this.effectId = source.effectId;
        this.bodyFrame = source.bodyFrame;
        this.headFrame = source.headFrame;
        refreshAnim();
    }

    /**
     * Resets progress to stage 0 and refills hp from the stage-0 stats before reset picks the
     * animation. BattleScreen.instance must exist.
     */
    @Override
    public final void onEnter() {
        super.onEnter();
        this.attacking = false;
        this.hasOverlay = false;
        this.flag = false;
        this.nextFlashTick = -1;
        this.pendingEffect = -1;
        this.level = 0;
        this.stage = 0;
        this.xp = 0;
        this.pendingXp = 0;
        this.timer3 = 0;
        this.cycle = 0;
        this.stats = BattleScreen.instance.unitTile(this.tier, this.kind, this.stage);
        this.hp = this.stats.health;
        reset();
    }

    @Override
    public final void onPause() {
        // Flashes pendingEffect near the head centre, jittered by up to a quarter of the head
        // rect's width and height, then waits RandomUtil.nextInRange(20, 30) frames.
        if (this.pendingEffect > 0 && BattleScreen.frameCount > this.nextFlashTick) {
            Bounds glow = getHeadRect();
            int sx = (glow.width / 2) / 2;
            int sy = (glow.height / 2) / 2;
            SpriteEffect2.create(this.pendingEffect, (RandomUtil.nextInRange(-sx, sx) + glow.x) + (glow.width / 2), (RandomUtil.nextInRange(-sy, sy) + glow.y) + (glow.height / 2), 7, RandomUtil.nextInt(411776));
            this.nextFlashTick = BattleScreen.frameCount + RandomUtil.nextInRange(20, 30);
        }
        switch (this.state) {
            case 1:
                // When the current loop ends, picks the base figure, or a random idle variant when
                // RandomUtil.chance(20) hits.
                if (!this.sprite.isRunning()) {
                    int animId = this.spriteId;
                    if (RandomUtil.chance(20)) {
                        animId = pickFrame(this.idleFrames);
                    }
                    Figure frames = Figure.get(animId);
                    this.sprite.setFrames(frames);
                    this.sprite.setRange(0, frames.boxY(0), 1, false);
                }
                this.sprite.advance();
                this.overlay.advance();
                return;
            case 2:
                // The hurt animation plays once, then the unit returns to state 1 and the look
                // that refreshAnim picks.
                this.sprite.advance();
                if (!this.sprite.isRunning()) {
                    this.state = 1;
                    refreshAnim();
                    return;
                }
                return;
            case 3:
                if (!this.sprite.isRunning()) {
                    Figure frames = Figure.get(pickFrame(this.attackFrames));
                    this.sprite.setFrames(frames);
                    this.sprite.restart(0);
                }
                this.sprite.advance();
                this.overlay.advance();
                return;
            // Once the cooldown expires, this removes the cooldown effect and spawns the lootItem
            // effect at the head.
            case 4:
                this.sprite.advance();
                if (BattleScreen.frameCount > this.endTick) {
                    this.state = 1;
                    refreshAnim();
                    BattleScreen.instance.removeActor(this.effect);
                    spawnEffect(this.lootItem, 0);
                    ScreenUtil.playSound(446);
                    return;
                }
                return;
            case 5:
                this.sprite.advance();
                if (!this.sprite.isRunning()) {
                    BattleScreen.instance.removeActor(this);
                    return;
                }
                return;
            case 6:
                // The growth test uses the old value, so growth starts after 18 waiting ticks from
                // placeAt. From 2048, ten steps of 6553 reach 67578, which is clamped to 65536.
                int i = this.growDelay;
                this.growDelay = i - 1;
                if (i <= 0) {
                    this.zoom += 6553;
                    if (this.zoom >= 65536) {
                        this.zoom = 65536;
                        this.state = 1;
                    }
                    this.sprite.setSize(this.scale * this.zoom, this.zoom);
                    return;
                }
                return;
            case 7:
                // From 65536, the tenth step of 6553 reaches 6, which is clamped to 2048, and the
                // unit returns to state 1 at that small size.
                this.zoom -= 6553;
                if (this.zoom <= 2048) {
                    this.zoom = 2048;
                    this.state = 1;
                }
                this.sprite.setSize(this.scale * this.zoom, this.zoom);
                return;
            default:
                return;
        }
    }

    /**
     * Draw order is the cell kind plus one. The overlay is centred on the body part of the current
     * figure and is skipped while growing in.
     */
    @Override
    public final void onResume() {
        if (this.growDelay <= 0) {
            int baseOrder = this.cell.kind + 1;
            if (this.state != 6 && this.hasOverlay) {
                Bounds rect = computeRect(this.sprite.getFigure().index, this.bodyFrame);
                this.overlay.setPosition(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
                BattleScreen.addTask(this.overlay, baseOrder);
            }
            BattleScreen.addTask(this.sprite, baseOrder);
        }
    }

    /**
     * Draws at once through drawNow, instead of queuing as onResume does.
     */
    public final void stopSprite() {
        this.sprite.drawNow();
    }

    private static int pickFrame(short[] frames) {
        return frames[RandomUtil.nextInt(frames.length - 1)];
    }

    @Override
    public final Resource newInstance() {
        return new Robot();
    }

    @Override
    public final Resource copy() {
        return duplicate(TEMPLATE, this);
    }

    /**
     * Copies only the loaded definition. The frame arrays and the projectile template are shared
     * by reference, and runtime state is left for onEnter.
     */
    @Override
    protected final void copyFrom(Resource other) {
        Robot src = (Robot) other;
        this.kind = src.kind;
        this.tier = src.tier;
        this.spriteId = src.spriteId;
        this.idleFrames = src.idleFrames;
        this.hurtFrames = src.hurtFrames;
        this.attackFrames = src.attackFrames;
        this.idleAnim = src.idleAnim;
        this.deathAnim = src.deathAnim;
        this.lootItem = src.lootItem;
        this.effectId = src.effectId;
        this.bodyFrame = src.bodyFrame;
        this.headFrame = src.headFrame;
        this.projectileTemplate = src.projectileTemplate;
        super.copyFrom(src);
    }
}
