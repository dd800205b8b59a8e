/*
 * A battle shot that travels from its owner toward the center of the target's head rect and
 * applies knockback when it arrives. readFrom loads the data for each shot type, copyFrom carries
 * that data into a copy, and launch works out the flight length and the per-frame step. onPause
 * then runs once per frame: it waits out spawnDelay, starts the visuals and sound on the frame the
 * delay reaches zero, and advances the shot until frames runs out. At that point it deals damage,
 * grants experience and removes itself. A positive speed makes a moving shot, while a zero or
 * negative speed makes a beam stretched between both points, whose duration comes from the size of
 * the speed.
 */
package net.brinevio.robotek.game;

import mojo.FixedMath;
import mojo.Bounds;
import mojo.Resource;
import mojo.StringTable;

public final class Projectile extends Actor
{
    /**
     * Shared template that copy passes to pool along with this instance.
     */
    private static Projectile prototype = new Projectile();;
    /**
     * Draws the shot's figure; onResume queues it only once the shot is in flight.
     */
    private Animator painter = new Animator();
    private Robot owner;
    Robot target;
    private int shooterKind;
    private int level;
    private int knockback;
    /**
     * Reset to 0 in launch; at impact the stage experience is granted only while it is still 0.
     */
    int hits;
    /**
     * Remaining flight frames, set by launch and decreased once per in-flight frame.
     */
    private int frames;
    private SpriteEffect2 flashA, flashB;
    private Clock trail;
    /**
     * Ids read by readFrom and copied by copyFrom; an id of -1 means that effect is not created.
     */
    private int spriteId, effectId, secondaryEffectId, fallbackEffectId;
    /**
     * A positive speed is a per-frame distance; a non-positive speed encodes a beam duration
     * instead.
     */
    private int speed, scale;
    
    private int currentX, currentY;
    private int stepX, stepY;
    /**
     * Frames to wait before spawning; the value goes negative once the shot is in flight.
     */
    int spawnDelay;
    
    @Override
    public final void readFrom(StringTable t)
    {
        spriteId = t.readInt();
        effectId = t.readInt();

        // read impact effects; the second one is optional
        secondaryEffectId = t.readInt();
        // Without the optional value, the fallback equals the secondary effect.
        fallbackEffectId = secondaryEffectId;
        if (t.hasOptional())
            fallbackEffectId = t.readInt();

        // Example of the scaling below: speed 8192 with speedScale 2048 becomes 16384; the long
        // cast keeps the product from overflowing int.
        speed = t.readInt();
        scale = t.readInt();

        // scale positive speeds to the game speed
        if (speed > 0)
            speed = (int) ((long) speed * GameApp.speedScale / 1024L);
    }
    
    /** checks whenever projectile is homing or not */
    public final boolean isHoming()
    {
        // Any speed that is zero or below is treated as a beam.
        return speed > 0;
    }
    
    public final int getEndFrame()
    {
        // Frame on which the shot lands, counted from launch; it matches the value launch
        // returned.
        return spawnDelay + frames;
    }
    
    /**
     * Returns step + frames, the frame on which the shot ends. The origin is the corner of the
     * owner's rect.
     */
    public final int launch(int type, int level, Robot from, Robot to, int knockback, int step)
    {
        this.shooterKind = type;
        this.level = level;
        owner = from;
        target = to;
        this.hits = 0;
        spawnDelay = step;
        this.knockback = knockback;
        
        Bounds rect = from.getRect();
        int fromX = rect.x;
        int fromY = rect.y;
        
        rect = to.getHeadRect();
        int toX = rect.x + rect.width / 2;
        int toY = rect.y + rect.height / 2;
        painter.setFigure(spriteId);
        painter.setStep(1);
        if (speed <= 0)
        {
            // -speed >> 16 turns the stored value into whole frames, so a speed of -131072 gives 2
            // frames.
            frames = (-speed) >> 16;
            return step + frames;
        }
        toX -= fromX;
        toY -= fromY;
        // The unit direction (each offset divided by dist) times speed gives the per-frame step,
        // and dist over speed gives the frame count; for example, dist 10.0 and speed 2.0 give 5
        // frames.
        int dist = FixedMath.hypot(toX, toY);
        stepX = FixedMath.fixedMul(speed, FixedMath.fixedDiv(toX, dist));
        stepY = FixedMath.fixedMul(speed, FixedMath.fixedDiv(toY, dist));
        frames = FixedMath.fixedDiv(dist, speed) >> 16;

        return step + frames;
    }
    
    @Override
    public final void onEnter()
    {
        super.onEnter();
        // Restarts the animation at frame 0 so each time the shot enters it plays from the
        // beginning.
        painter.reset(0);
    }
    
    @Override
    public final void onPause()
    {
        // Called once per frame. The shot waits while spawnDelay is positive, spawns on the frame it
        // reads 0, and moves while spawnDelay is negative.
        if (spawnDelay-- == 0) {
            // calculate endpoints
            Bounds rect = this.owner.getRect();
            // The endpoints are read again at spawn, so the visuals start from where the robots
            // are now rather than where they were at launch.
            int fromX = rect.x;
            int fromY = rect.y;
            
            rect = this.target.getHeadRect();
            int toX = rect.x + rect.width / 2;
            int toY = rect.y + rect.height / 2;
            if (speed > 0) {
                currentX = fromX;
                currentY = fromY;
                // Turns the figure to face along the step computed in launch.
                int angle = FixedMath.atan2(stepY, stepX);
                painter.setScale(65536, 65536);
                painter.setRotation(angle);
                painter.setPosition(fromX, fromY);

                // The returned sound clock is dropped for moving shots; only beams keep it.
                selectEffect();
                if (effectId != -1) {
                    SpriteEffect2.create(effectId, currentX, currentY, 7, RandomUtil.nextInt(411776));
                }
            } else {
                currentX = fromX;
                currentY = fromY;
                // For beams, stepX and stepY are reused to hold the target point, which the
                // target-side flash below uses.
                stepX = toX;
                stepY = toY;
                toX -= fromX;
                toY -= fromY;
                // Beam length divided by 256 becomes the horizontal scale, so the figure stretches
                // toward the target.
                int len = FixedMath.hypot(toX, toY) / 256;
                int angle = FixedMath.atan2(toY, toX);

                painter.setScale(len, this.scale);
                painter.setRotation(angle);
                painter.setPosition(fromX, fromY);

                // Kept so that the impact branch can reset it.
                this.trail = selectEffect();
                
                // Effect shown on the beam's target: 133 for zero knockback, 182 for negative and
                // 0 for positive; the impact branch cancels it.
                int effect = knockback == 0 ? 133 : knockback < 0 ? 182 : 0;
                if (!target.isDead()) {
                    target.queueEffect(effect);
                }
                // add effect at the shooter
                flashA = null;
                flashB = null;
                if (effectId != -1) {
                    flashA = SpriteEffect2.create(effectId, currentX, currentY, 7, 0);
                    flashA.getAnimation().setScale(scale);
                }
                // add target location effect
                if (secondaryEffectId != -1) {
                    flashB = SpriteEffect2.create(secondaryEffectId, stepX, stepY, 7, 0);
                    flashB.getAnimation().setScale(scale);
                }
            }
        } else if (spawnDelay < 0) {
            // Moving shots add the precomputed step; beams only animate in place.
            if (speed > 0) {
                painter.advance();
                currentX += stepX;
                currentY += stepY;
                painter.setPosition(currentX, currentY);
            } else {
                painter.advance();
            }
            frames--;
            
            // check impact
            if (frames <= 0) {
                if (!target.isDead()) {
                    // Negative knockback makes the target start an attack before taking the
                    // damage. Zero knockback deals no damage; homing shots then only show a text
                    // effect for kind 2 or 6.
                    if (knockback < 0) {
                        target.startAttack();
                        target.takeDamage(-knockback);
                    } else if (knockback > 0) {
                        target.takeDamage(knockback);
                    } else if (speed > 0) {
                        if (target.kind == 2) {
                            TextEntry entry = TextEntry.getById(2);
                            BattleScreen.instance.spawnText(currentX, currentY, entry.label, entry.color, 20);
                        }
                        if (target.kind == 6) {
                            TextEntry entry = TextEntry.getById(6);
                            BattleScreen.instance.spawnText(currentX, currentY, entry.label, entry.color, 20);
                        }
                    }
                }
                // Positive knockback against an idle target gives ten experience per point, so a
                // knockback of 3 gives 30.
                if (target.isIdle()) {
                    if (knockback > 0)
                        owner.addXp(knockback * 10);
                }
                
                // Stage-based experience comes only from a shot that has not yet hit and whose
                // target is flagged and not idle.
                if ((hits == 0) && target.flag) {
                    if (!target.isIdle()) {
                        owner.addXp(GameTables.hitXp[target.stage]);
                    }
                }
                if (speed > 0) {
                    // Zero-knockback shots use the fallback impact effect, which equals the
                    // secondary one unless the table supplied its own.
                    int impactEffectId = secondaryEffectId;
                    if (knockback == 0)
                        impactEffectId = fallbackEffectId;
                    if (impactEffectId != -1) {
                        SpriteEffect2.create(impactEffectId, currentX, currentY, 7, RandomUtil.nextInt(205888));
                    }
                } else {
                    // A beam ends by resetting its sound clock, cancelling the effect queued on
                    // the target and removing both endpoint flashes.
                    trail.reset();
                    if (!target.isDead())
                        target.cancelEffect();
                    if (flashA != null)
                        BattleScreen.instance.removeActor(flashA);
                    if (flashB != null)
                        BattleScreen.instance.removeActor(flashB);
                    flashA = null;
                    flashB = null;
                }
                // Both kinds of shot remove themselves on their impact frame.
                BattleScreen.instance.removeActor(this);
            }
        }
    }
    
    private Clock selectEffect() {
        Clock clock;
        // Chooses the sound from the shooter kind; any kind without a case gets no sound and
        // returns null.
        switch (shooterKind) {
        case 1:
            clock = ScreenUtil.playRandomSound(417, 3);
            break;

        case 2:
            clock = ScreenUtil.playRandomSound(426, 3);
            break;
        
        case 3:
            clock = ScreenUtil.playRandomSound(420, 2);
            break;
            
        case 7:
            clock = ScreenUtil.playRandomSound(424, 2);
            break;

        case 8:
            // Kind 8 switches to a single fixed sound from level 2 up.
            if (level >= 2) {
                clock = ScreenUtil.playSound(422);
            } else {
                clock = ScreenUtil.playRandomSound(420, 2);
            }
            break;

        case 9:
            clock = ScreenUtil.playRandomSound(423, 1);
            break;
            
        default:
            clock = null;
        }

        return clock;
    }
    
    @Override
    public final void onResume() {
        if (spawnDelay < 0) {
            // Only in-flight shots queue their painter with BattleScreen, so a shot that is still
            // waiting adds nothing.
            BattleScreen.addTask(painter, 7);
        }
    }
    
    @Override
    public final Resource newInstance()
    {
        return new Projectile();
    }
    
    @Override
    public final Resource copy()
    {
        return pool(prototype, this);
    }
        
    @Override
    protected final void copyFrom(Resource unit)
    {
        // Copies only the data read by readFrom; launch sets the flight state.
        Projectile other = (Projectile) unit;
        spriteId = other.spriteId;
        effectId = other.effectId;
        secondaryEffectId = other.secondaryEffectId;
        fallbackEffectId = other.fallbackEffectId;
        speed = other.speed;
        scale = other.scale;
        
        super.copyFrom(other);
    }
}
