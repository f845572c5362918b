/*
 * Drives the player actor each update: updateMotion reads keys into held and tapped flags and lets
 * handleTriggers advance the animation, carry or throw a projectile and end a dash. Unless
 * handleTriggers switched mode and returned true, updateMotion then runs updateMovement, which
 * applies knockback, moves the hero by actorState and mode, and scrolls the camera. Sprite handles
 * are registered in initialize. The active handles point at a default set, or at one of two
 * alternate sets picked in attachProjectile by the carried projectile's actorId, and go back to
 * the default set when the projectile is dropped or thrown. countdown and phase are shared by
 * updateInput, updateMovement and handleTriggers: a first up or down tap opens a 500 ms window, a
 * matching second tap starts a dash, and the dash counts down from 1000 ms. onCollide reacts to
 * index-315 actors with knockback, projectile drops and character intros, and paintCustom picks
 * the dash sprite at draw time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player actor. actorState selects the outer behaviour (101, 102, 103) and mode selects the mode
 * inside it (0, 1, 2). Positions and speeds are FixedMath values.
 */
public class Hero extends FlyGameActor {

    public BuildingActor target;
    public boolean wallLocked = false;
    public boolean held = false;
    public boolean hurt = false;
    public boolean dead = false;
    public boolean landed = false;
    public boolean tracking = false;
    public boolean grabbed = false;
    public boolean snapped = false;
    public boolean thrown = false;
    public boolean wallReleased = false;
    public int dashAngle;
    public boolean inputEnabled = true;
    public final static int MAX_TIME = 15 * FixedMath.TEN;
    /**
     * knockbackTime is a fixed-point fraction that starts at ONE when a boss shot hits and falls
     * by deltaTime * friction each update. knockbackX and knockbackY are the full-strength push,
     * which applyKnockback scales by that fraction.
     */
    public int knockbackTime = 0;
    public int knockbackX = 0;
    public int knockbackY = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int hitStun = 0;
    /**
     * Decay rate for knockback: knockbackTime and the knockback velocity each shrink by deltaTime
     * times this value per update.
     */
    public int friction = FixedMath.fromInt(1);
    public short mode;
    /**
     * Target y that moveToGrabY pulls the hero toward in state 103, mode 0.
     */
    public int grabY;
    /**
     * 800 marks an upward tap or dash and 801 a downward one. The first tap in updateInput sets
     * it; setMode then uses it to pick the dash direction, and handleTriggers uses it to pick the
     * end condition.
     */
    public int phase;
    /**
     * Attachment id of the actor a throw aims at. 0 means no target, so throwProjectile falls back
     * to fixed speeds.
     */
    public int targetId;
    /**
     * Fixed-point factor in getSpeed and getBaseSpeed. When it is not ONE, scrollCamera adds extra
     * steering terms.
     */
    public int speedMultiplier;
    /**
     * In milliseconds, compared against countdown while a dash runs.
     */
    private final int dashReleaseLimit = 750;
    /**
     * getSpeed applies this factor but getBaseSpeed does not, so steering in scrollCamera ignores
     * it.
     */
    private int speedScale;
    /**
     * When set, updateInput swaps up with down and left with right in mode 0, and left with right
     * in mode 1. Dash input and state 103 input are read unswapped.
     */
    public boolean mirrored = false;
    /**
     * True while a projectile is carried; projectileId then holds its attachment id, and
     * handleTriggers moves the projectile with the hero every update.
     */
    public boolean projectileOut = false;
    public int projectileId;
    /**
     * Magnitude of an aimed throw; throwProjectile splits it along the unit vector toward the
     * target.
     */
    public static final int THROW_SPEED = Screen.columnToX(300);
    /**
     * Pressed flags reflect keys held this update, and Tapped flags are true only on the update a
     * key goes down. updateInput fills them according to actorState and mode.
     */
    public boolean jumpPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean attackPressed;
    public boolean upTapped;
    public boolean downTapped;
    public boolean leftTapped;
    public boolean rightTapped;
    /**
     * Active sprite handles: each holds one of the handles below, and the update code sets
     * spriteId from them. attachProjectile points them at an alternate set, and handleTriggers and
     * onCollide point them back at the Init set.
     */
    public short primarySprite;
    public short attackSprite;
    public short landSprite;
    public short restSprite;
    public short climbSprite;
    public short crouchSprite;
    public short climbAltSprite;
    public short slideSprite;
    public short fallSprite;
    /**
     * Sprite shown before a throw animation began. handleTriggers restores it when the throw
     * animation finishes, unless it is 0.
     */
    public short lastSpriteId;
    public short holdSprite;
    public short throwSprite;
    public short throwAltSprite;
    public short moveUpSprite;
    public short moveDownSprite;
    public short moveLeftSprite;
    public short moveRightSprite;
    /**
     * Handle of the most recent effect actor spawned in state 102. effectStep and lastEffectStep
     * hold the current and last spawned distance step, so the same step does not spawn twice in a
     * row.
     */
    public short effectSpriteId;
    public int lastEffectStep = 0;
    public int effectStep;
    /**
     * This alt-prefixed set is chosen when the carried projectile has actorId 11.
     */
    public short altPrimarySprite;
    public short altAttackSprite;
    public short altLandSprite;
    public short altFallSprite;
    public short altRestSprite;
    public short altCrouchSprite;
    public short altSlideSprite;
    public short altMoveUpSprite;
    public short altMoveDownSprite;
    public short altMoveLeftSprite;
    public short altMoveRightSprite;
    /**
     * Handles fixed in initialize. The Init fields form the default set. The Alt-suffixed fields,
     * with the climbPair fields as climb sprites, form the set for a projectile with actorId 10.
     * climbB and climbC are the climb sprites of the actorId 11 set.
     */
    public short primaryInitSprite;
    public short primaryAltSprite;
    public short attackInitSprite;
    public short attackAltSprite;
    public short landInitSprite;
    public short landAltSprite;
    public short fallInitSprite;
    public short fallAltSprite;
    public short restAltSprite;
    public short restInitSprite;
    public short crouchAltSprite;
    public short crouchInitSprite;
    public short slideAltSprite;
    public short slideInitSprite;
    public short moveUpAltSprite;
    public short moveUpInitSprite;
    public short moveDownAltSprite;
    public short moveDownInitSprite;
    public short moveLeftAltSprite;
    public short moveLeftInitSprite;
    public short moveRightAltSprite;
    public short moveRightInitSprite;
    public short climbInitSprite;
    public short climbAltInitSprite;
    public short climbPairSprite;
    public short climbPairAltSprite;
    public short climbBSprite;
    public short climbCSprite;
    public short holdInitSprite;
    public short holdAltSprite;
    public short holdAltBSprite;
    public short holdAltCSprite;
    public short throwInitSprite;
    public short throwAltBSprite;
    public short throwAltCSprite;
    public short throwAltDSprite;
    /**
     * Actor whose x and y are the view origin; scrollCamera moves it, and the movement helpers
     * bound x against it.
     */
    public Actor camera;
    public Actor effectActor;
    /**
     * Sign multiplied into getSpeed and getBaseSpeed, so a negative value reverses every speed
     * derived from them.
     */
    public int facing = 1;
    /**
     * Cruise speed supplied by the screen and read in initialize. Walking, forward motion, the
     * dash and the unaimed throws all scale from it.
     */
    public int forwardSpeed;
    /**
     * Vertical speed used by walk while up or down is held.
     */
    private int walkSpeed = FixedMath.fromInt(150);

    /**
     * initialize runs last and sets speedMultiplier again along with the sprites.
     */
    public Hero(Actor camera) {
        index = 111;
        this.camera = camera;
        target = null;
        wallLocked = false;
        held = false;
        hurt = false;
        dead = false;
        landed = false;
        typeFlags = 0;
        renderMode = 11;
        active = true;
        visible = true;
        width = 10;
        height = 10;
        // Starts in state 101, mode 0, so the first update walks. walk then replaces the speedX
        // and speedY set here.
        actorState = 101;
        mode = 0;
        speedMultiplier = FixedMath.ONE;
        speedX = 18 * FixedMath.TEN;
        speedY = 1 * FixedMath.TEN;
        x = 5 * FixedMath.TEN;
        y = FixedMath.fromInt(100);
        initialize();
    }

    public void initialize() {
        speedMultiplier = FixedMath.ONE;
        speedScale = FixedMath.ONE;
        facing = 1;
        // Each handle comes from its own addAnimation call with the same first two arguments; only
        // the third differs. The four hold handles share one third value, and so do the four throw
        // handles.
        restInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 4);
        primaryInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 0);
        climbInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 8);
        climbAltInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 7);
        crouchInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 6);
        slideInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 5);
        attackInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 1);
        landInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 2);
        fallInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 27);
        moveUpInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 31);
        moveDownInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 30);
        moveRightInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 37);
        moveLeftInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 38);
        restAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 13);
        primaryAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 9);
        climbPairSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 17);
        climbPairAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 16);
        crouchAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 15);
        slideAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 14);
        attackAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 10);
        landAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 11);
        fallAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 28);
        moveUpAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 33);
        moveDownAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 32);
        moveRightAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 39);
        moveLeftAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 40);
        climbBSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 26);
        climbCSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 25);
        altRestSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 22);
        altCrouchSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 24);
        altSlideSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 23);
        altPrimarySprite = GameCore.animInstance.addAnimation((short) 34, 10242, 18);
        altAttackSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 19);
        altLandSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 20);
        altFallSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 29);
        altMoveUpSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 35);
        altMoveDownSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 34);
        altMoveRightSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 41);
        altMoveLeftSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 42);
        holdInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 36);
        holdAltSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 36);
        holdAltBSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 36);
        holdAltCSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 36);
        throwInitSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 44);
        throwAltBSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 44);
        throwAltCSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 44);
        throwAltDSprite = GameCore.animInstance.addAnimation((short) 34, 10242, 44);
        climbSprite = climbInitSprite;
        climbAltSprite = climbAltInitSprite;
        restSprite = restInitSprite;
        crouchSprite = crouchInitSprite;
        slideSprite = slideInitSprite;
        primarySprite = primaryInitSprite;
        attackSprite = attackInitSprite;
        landSprite = landInitSprite;
        fallSprite = fallInitSprite;
        moveUpSprite = moveUpInitSprite;
        moveDownSprite = moveDownInitSprite;
        moveLeftSprite = moveLeftInitSprite;
        moveRightSprite = moveRightInitSprite;
        // throwSprite takes the hold handle, the same one holdSprite uses. In mode 0 the throw
        // animation is therefore the hold animation, and the spriteId != holdSprite checks in
        // updateInput keep a mode-0 throw from being replaced by the rest sprite.
        throwSprite = holdInitSprite;
        throwAltSprite = throwInitSprite;
        holdSprite = holdInitSprite;
        setSpriteId(restSprite, 0);
        // getSpeed depends on this value, and nothing else in the class refreshes it.
        forwardSpeed = FlyGameScreen.instance.getForwardSpeed();
    }

    /**
     * caseId is ignored and only spriteId changes, so the numbers callers pass have no effect
     * here.
     */
    private void setSpriteId(short newSpriteId, int caseId) {
        spriteId = newSpriteId;
    }

    /**
     * When false, updateMotion skips updateInput. The input flags then keep their last values and
     * updateActions does not run.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /**
     * The modes are 0 walking, 1 forward motion with attack sprites, 2 dash. Entering a
     * mode sets its sprite, render mode and timers.
     */
    public void setMode(short newMode, int caseId) {
        mode = newMode;
        switch (newMode) {
            case 0:
                // The gobId chosen here is the Sprite that handleTriggers measures to place a
                // carried projectile.
                gobId = new Point2((short) 34, 29);
                renderMode = 11;
                setSpriteId(restSprite, 2);
                break;
            case 1:
                // With speedY at zero, moveHorizontal keeps the hero level in mode 1.
                speedX = getSpeed();
                speedY = 0;
                dashAngle = 0;
                gobId = new Point2((short) 34, 2);
                renderMode = 2;
                setSpriteId(attackSprite, 1);
                // Restarting the attack animation makes handleTriggers wait for one full play
                // before it switches to primarySprite.
                GameCore.animInstance.getAnimation(attackSprite).resetFrame();
                break;
            case 2:
                // The phase picks the dash direction. The integer part of dashAngle (80 or 280)
                // is used later by moveDash as an index into the sine and cosine tables.
                // countdown 1000 is the dash duration, counted down in handleTriggers.
                if (phase == 800) {
                    dashAngle = FixedMath.fromInt(80);
                }
                // Only phase 801 changes gobId; phase 800 keeps the previous one. With any other
                // phase, dashAngle keeps its earlier value.
                if (phase == 801) {
                    gobId = new Point2((short) 34, 37);
                    dashAngle = FixedMath.fromInt(280);
                }
                renderMode = 11;
                // paintCustom draws landSprite during an upward dash, so that animation is
                // restarted here.
                GameCore.animInstance.getAnimation(landSprite).resetFrame();
                countdown = 1000;
                break;
            default:
                break;
        }
    }

    public void onStateExit() {
    }

    public void onStateEnter() {
        switch (actorState) {
            case 102:
                // State 102 is a locked run: dash angle zero, speedX from getSpeed and no vertical
                // speed. In mode 2 the sprite is left unchanged.
                dashAngle = 0;
                speedX = getSpeed();
                speedY = 0;
                switch (mode) {
                    case 0:
                        setSpriteId(restInitSprite, 32);
                        break;
                    case 1:
                        setSpriteId(primaryInitSprite, 33);
                        break;
                    default:
                        break;
                }
                break;
            case 103:
                // Entering state 103 during a dash drops back to mode 0, which also shows the rest
                // sprite.
                if (mode == 2) {
                    setMode((short) 0, 66);
                }
                break;
            default:
                break;
        }
    }

    public void onCollide(Actor actor) {
        FlyGameActor barrier;
        FlyGameActor projectile;
        // Only actors with index 315 have any effect here. For them the steps run in order:
        // boss-shot knockback, a throw flash for some ids, a projectile drop, then a character
        // intro.
        if (actor.getIndex() == 315) {
            barrier = (FlyGameActor) actor;
            if (barrier.isBossShot()) {
                // A boss shot while carrying first puts the projectile in state 103, then throws
                // it, which clears projectileOut and gives the projectile throw speeds.
                if (projectileOut) {
                    attachment.getActor(projectileId).setActorState((short) 103);
                    throwProjectile(projectileId);
                }
                hitStun = 150;
                knockbackTime = FixedMath.ONE;
                // Example: barrier speedX -100 and getSpeed 200 give -100 - 150 = -250, doubled to
                // -500. With barrier speedX 300 the result is 150, doubled to 300; since that is
                // positive it is negated and then reduced further by columnToX(150).
                knockbackX = barrier.speedX - ((3 * getSpeed()) / 4);
                knockbackY = barrier.speedY;
                knockbackX = knockbackX << 1;
                knockbackY = knockbackY << 1;
                if (knockbackX > 0) {
                    knockbackX = -knockbackX;
                    knockbackX -= Screen.columnToX(150);
                }
            }
            switch (barrier.actorId) {
                case 30:
                case 32:
                case 33:
                    // Ids 30, 32 and 33 play the throw animation without throwing, and
                    // handleTriggers restores the saved sprite once it finishes. In mode 2 only
                    // the saved sprite changes.
                    lastSpriteId = spriteId;
                    switch (mode) {
                        case 0:
                            setSpriteId(throwSprite, 3);
                            break;
                        case 1:
                            setSpriteId(throwAltSprite, 4);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Turrets other than actorId 34, and flares other than 114, can take the carried
            // projectile.
            if (projectileOut && ((barrier.isTurret() && barrier.actorId != 34) || (barrier.isFlare() && barrier.actorId != 114))) {
                projectile = (FlyGameActor) attachment.getActor(projectileId);
                // A projectile other than id 10 is released on any qualifying barrier except ids
                // 36, 37 and 40, which release it only when the barrier is a flare. Projectile 10
                // is released on every qualifying barrier, and on ids 36, 37 and 40 it also sends
                // the barrier to state 353 and awards points.
                if (projectile.actorId != 10) {
                    if (barrier.actorId != 36 && barrier.actorId != 37 && barrier.actorId != 40) {
                        projectile.setActorState((short) 103);
                        projectileOut = false;
                    } else if (barrier.isFlare()) {
                        projectile.setActorState((short) 103);
                        projectileOut = false;
                    }
                } else {
                    if (barrier.actorId == 36 || barrier.actorId == 37 || barrier.actorId == 40) {
                        barrier.setActorState((short) 353);
                        barrier.awardPoints(true, 6);
                    }
                    projectile.setActorState((short) 103);
                    projectileOut = false;
                }
                // still carrying the projectile: nothing more to do for this hit
                if (projectileOut) {
                    return;
                }
                // Dropping the projectile swaps the default sprite set back in at once rather than
                // waiting for the next handleTriggers.
                restSprite = restInitSprite;
                crouchSprite = crouchInitSprite;
                slideSprite = slideInitSprite;
                primarySprite = primaryInitSprite;
                attackSprite = attackInitSprite;
                landSprite = landInitSprite;
                fallSprite = fallInitSprite;
                moveUpSprite = moveUpInitSprite;
                moveDownSprite = moveDownInitSprite;
                moveLeftSprite = moveLeftInitSprite;
                moveRightSprite = moveRightInitSprite;
                climbSprite = climbInitSprite;
                climbAltSprite = climbAltInitSprite;
                // In mode 2 the current sprite is kept.
                if (mode != 1) {
                    if (mode == 0) {
                        setSpriteId(restInitSprite, 6);
                    }
                } else {
                    setSpriteId(primaryInitSprite, 5);
                }
            }
            // Character intros are triggered on every contact with this actor type, whether or not a
            // projectile is carried.
            switch (barrier.actorId) {
                case 104:
                    FlyGameScreen.instance.triggerCharacterIntro(4);
                    break;
                case 71:
                    FlyGameScreen.instance.triggerCharacterIntro(7);
                    break;
                case 73:
                    FlyGameScreen.instance.triggerCharacterIntro(8);
                    break;
                case 114:
                    FlyGameScreen.instance.triggerCharacterIntro(17);
                    break;
                case 72:
                    FlyGameScreen.instance.triggerCharacterIntro(11);
                    break;
                case 36:
                case 37:
                case 40:
                    FlyGameScreen.instance.triggerCharacterIntro(16);
                    break;
                case 10:
                case 11:
                    FlyGameScreen.instance.triggerCharacterIntro(0);
                    break;
                case 74:
                    FlyGameScreen.instance.triggerCharacterIntro(6);
                    break;
                default:
                    break;
            }
        }
    }

    private void applyKnockback(int frameMs, int deltaTime) {
        // wallLocked is cleared each time movement runs.
        wallLocked = false;
        // knockbackTime falls linearly and is clamped at 0, and the velocity is the full push
        // scaled by what remains. Example: knockbackX -500 with knockbackTime at half of ONE gives
        // velocityX -250.
        if (knockbackTime > 0) {
            knockbackTime = Math.max(0, knockbackTime - FixedMath.multiplyFixed(deltaTime, friction));
            velocityX = FixedMath.multiplyFixed(knockbackTime, knockbackX);
            velocityY = FixedMath.multiplyFixed(knockbackTime, knockbackY);
        } else {
            velocityX = 0;
            velocityY = 0;
        }
        // Each component then moves one more friction step toward zero, and anything within one
        // unit snaps to 0. Because the velocity is recomputed from knockbackTime at the start of
        // every call, this extra step does not build up across updates.
        if (this.velocityX > FixedMath.fromInt(1)) {
            this.velocityX -= FixedMath.multiplyFixed(deltaTime, friction);
        } else if (this.velocityX < FixedMath.fromInt(-1)) {
            this.velocityX = this.velocityX + FixedMath.multiplyFixed(deltaTime, friction);
        } else {
            velocityX = 0;
        }
        if (this.velocityY > FixedMath.fromInt(1)) {
            this.velocityY -= FixedMath.multiplyFixed(deltaTime, friction);
        } else if (this.velocityY < FixedMath.fromInt(-1)) {
            this.velocityY = this.velocityY + FixedMath.multiplyFixed(deltaTime, friction);
        } else {
            velocityY = 0;
        }
    }

    public void updateMotion(int frameMs, int deltaTime) {
        // Input is read first so that handleTriggers sees this update's attackPressed and
        // jumpPressed.
        if (inputEnabled) {
            updateInput();
        }
        // When handleTriggers changes mode it returns true, and the hero does not move in that
        // update.
        if (!handleTriggers(frameMs, deltaTime)) {
            updateMovement(frameMs, deltaTime);
        }
        // floorY is the lowest allowed y. Reaching it while the counter is shown forces state
        // 1.
        if (y < FlyGameScreen.instance.getFloorY()) {
            y = FlyGameScreen.instance.getFloorY();
            if (FlyGameScreen.instance.isShowCounter()) {
                setMode((short) 1, 0);
            }
        }
        // Cleared every update, so introShown can block a throw in handleTriggers for at
        // most one update after it is set.
        FlyGameScreen.instance.introShown = false;
    }

    public void updateInput() {
        // In state 103 only left and right are read, unmirrored. attackPressed is refreshed only
        // outside state 103, so inside it the flag keeps its earlier value.
        if (actorState == 103) {
            leftPressed = GameCore.canvas.isKeyPressed((byte) 2) || GameCore.canvas.isKeyPressed((byte) 20);
            rightPressed = GameCore.canvas.isKeyPressed((byte) 5) || GameCore.canvas.isKeyPressed((byte) 22);
        } else {
            attackPressed = GameCore.canvas.justPressed((byte) 8) || GameCore.canvas.justPressed((byte) 21);
        }
        if (actorState == 101) {
            // In state 101 y is capped at ceilingY, making ceilingY the highest y allowed;
            // updateMotion clamps the lowest at floorY.
            if (y >= FlyGameScreen.instance.getCeilingY()) {
                y = FlyGameScreen.instance.getCeilingY();
            }
            switch (mode) {
                case 0:
                    // Each direction is read from two key codes and counts as pressed if either is
                    // down.
                    if (!mirrored) {
                        upPressed = GameCore.canvas.isKeyPressed((byte) 1) || GameCore.canvas.isKeyPressed((byte) 18);
                        downPressed = GameCore.canvas.isKeyPressed((byte) 6) || GameCore.canvas.isKeyPressed((byte) 24);
                        leftPressed = GameCore.canvas.isKeyPressed((byte) 2) || GameCore.canvas.isKeyPressed((byte) 20);
                        rightPressed = GameCore.canvas.isKeyPressed((byte) 5) || GameCore.canvas.isKeyPressed((byte) 22);
                        upTapped = GameCore.canvas.justPressed((byte) 1) || GameCore.canvas.justPressed((byte) 18);
                        downTapped = GameCore.canvas.justPressed((byte) 6) || GameCore.canvas.justPressed((byte) 24);
                        leftTapped = GameCore.canvas.justPressed((byte) 2) || GameCore.canvas.justPressed((byte) 20);
                        rightTapped = GameCore.canvas.justPressed((byte) 5) || GameCore.canvas.justPressed((byte) 22);
                    } else {
                        upPressed = GameCore.canvas.isKeyPressed((byte) 6) || GameCore.canvas.isKeyPressed((byte) 24);
                        downPressed = GameCore.canvas.isKeyPressed((byte) 1) || GameCore.canvas.isKeyPressed((byte) 18);
                        leftPressed = GameCore.canvas.isKeyPressed((byte) 5) || GameCore.canvas.isKeyPressed((byte) 22);
                        rightPressed = GameCore.canvas.isKeyPressed((byte) 2) || GameCore.canvas.isKeyPressed((byte) 20);
                        upTapped = GameCore.canvas.justPressed((byte) 6) || GameCore.canvas.justPressed((byte) 24);
                        downTapped = GameCore.canvas.justPressed((byte) 1) || GameCore.canvas.justPressed((byte) 18);
                        leftTapped = GameCore.canvas.justPressed((byte) 5) || GameCore.canvas.justPressed((byte) 22);
                        rightTapped = GameCore.canvas.justPressed((byte) 2) || GameCore.canvas.justPressed((byte) 20);
                    }
                    // The rest sprite wins when no direction is held, or at the ceilingY bound with
                    // no horizontal key. The hold sprite is never replaced this way.
                    if (!downPressed && !leftPressed && !rightPressed && !upPressed && spriteId != holdSprite) {
                        setSpriteId(restSprite, 13);
                        break;
                    }
                    if (y == FlyGameScreen.instance.getCeilingY() && !leftPressed && !rightPressed && spriteId != holdSprite) {
                        setSpriteId(restSprite, 14);
                        break;
                    }
                    if (upTapped) {
                        // a second tap while the first is still pending starts the dash
                        if (countdown > 0 && phase == 800) {
                            setMode((short) 2, 1);
                            break;
                        }
                        setSpriteId(climbAltSprite, 15);
                        // Example: an up tap sets countdown 500 and phase 800. updateMovement
                        // subtracts frameMs on each mode-0 update, so a second up tap 300 ms later
                        // finds countdown 200 and starts an upward dash. A tap 600 ms later only
                        // restarts the window.
                        countdown = 500;
                        phase = 800;
                        GameCore.animInstance.getAnimation(spriteId).resetFrame();
                        break;
                    }
                    if (downTapped) {
                        if (countdown > 0 && phase == 801) {
                            setMode((short) 2, 2);
                            break;
                        }
                        setSpriteId(climbSprite, 16);
                        countdown = 500;
                        // A down tap opens the same 500 ms window with phase 801. An up tap after
                        // a down tap, or the reverse, restarts the window instead of dashing.
                        phase = 801;
                        Sprite2 animation = GameCore.animInstance.getAnimation(spriteId);
                        if (animation != null) {
                            animation.resetFrame();
                        }
                        break;
                    }
                    // Left and right taps only start their sprite; horizontal motion comes from
                    // scrollCamera.
                    if (leftTapped) {
                        setSpriteId(crouchSprite, 17);
                        GameCore.animInstance.getAnimation(spriteId).resetFrame();
                        break;
                    }
                    if (rightTapped) {
                        setSpriteId(slideSprite, 18);
                        GameCore.animInstance.getAnimation(spriteId).resetFrame();
                    }
                    break;
                case 1:
                    // Mode 1 reads held left and right for steering, and only a fresh up press as
                    // jumpPressed; handleTriggers acts on the jump.
                    if (!mirrored) {
                        leftPressed = GameCore.canvas.isKeyPressed((byte) 2) || GameCore.canvas.isKeyPressed((byte) 20);
                        rightPressed = GameCore.canvas.isKeyPressed((byte) 5) || GameCore.canvas.isKeyPressed((byte) 22);
                    } else {
                        leftPressed = GameCore.canvas.isKeyPressed((byte) 5) || GameCore.canvas.isKeyPressed((byte) 22);
                        rightPressed = GameCore.canvas.isKeyPressed((byte) 2) || GameCore.canvas.isKeyPressed((byte) 20);
                    }
                    jumpPressed = GameCore.canvas.justPressed((byte) 1) || GameCore.canvas.justPressed((byte) 18);
                    break;
                case 2:
                    // During a dash only held up and down are read. handleTriggers ends the dash
                    // early when the key for the current phase is released.
                    upPressed = GameCore.canvas.isKeyPressed((byte) 1) || GameCore.canvas.isKeyPressed((byte) 18);
                    downPressed = GameCore.canvas.isKeyPressed((byte) 6) || GameCore.canvas.isKeyPressed((byte) 24);
                    break;
                default:
                    break;
            }
        }
        // Opposing keys resolve to one: up beats down and left beats right.
        if (upPressed && downPressed) {
            downPressed = !upPressed;
        }
        if (leftPressed && rightPressed) {
            rightPressed = !leftPressed;
        }
        updateActions();
    }

    public void updateActions() {
        // Walking sprites change only once the current animation has finished, so tap and throw
        // animations play out first.
        if (actorState == 101 && mode == 0) {
            if (upPressed && getFinished()) {
                setSpriteId(moveUpSprite, 19);
            }
            if (downPressed && getFinished()) {
                setSpriteId(moveDownSprite, 20);
            }
            if (leftPressed && getFinished()) {
                setSpriteId(moveLeftSprite, 21);
            }
            if (rightPressed && getFinished()) {
                setSpriteId(moveRightSprite, 22);
            }
        }
    }

    public void updateMovement(int frameMs, int deltaTime) {
        // Knockback runs first so that walk, moveHorizontal and scrollCamera use this update's
        // velocity.
        applyKnockback(frameMs, deltaTime);
        int stepX = 0;
        if (actorState == 101) {
            switch (mode) {
                case 0:
                    stepX = walk(deltaTime);
                    // countdown is the double-tap window. A value driven below zero is reset to 0
                    // on the next update.
                    if (countdown > 0) {
                        countdown -= frameMs;
                        break;
                    }
                    countdown = 0;
                    break;
                case 1:
                    stepX = moveHorizontal(deltaTime);
                    break;
                case 2:
                    // Clearing left and right stops scrollCamera from steering during a dash.
                    // moveDash moves x and y by the dash vector and sets speedY; moveHorizontal
                    // then moves again by getSpeed plus knockback and by that speedY, and its step
                    // is the one returned.
                    leftPressed = false;
                    rightPressed = false;
                    moveDash(deltaTime);
                    stepX = moveHorizontal(deltaTime);
                    break;
                default:
                    break;
            }
        } else if (actorState == 103 && mode == 0) {
            // In state 103, mode 0, the rest sprite is forced every update.
            setSpriteId(restSprite, 23);
            stepX = moveToGrabY(deltaTime);
        } else if (actorState == 102 || actorState == 103 && mode == 1) {
            stepX = moveLocked(deltaTime);
            if (actorState == 102) {
                // step is the whole-pixel distance x - target.x divided by 48. Each time it
                // changes to a new positive value, an effect actor is added to the target, step *
                // 4 tiles along x and at the hero's height, both measured relative to the target.
                // Example: 100 px gives step 2 and an offset of 8 tiles.
                int step = FixedMath.getInt(x - FlyGameScreen.instance.player.target.x) / 48;
                effectStep = step;
                if (lastEffectStep != effectStep && step > 0) {
                    lastEffectStep = effectStep;
                    effectSpriteId = GameCore.animInstance.addAnimation((short) 74, 10240, 1);
                    effectActor = new Actor(effectSpriteId);
                    effectActor.x = FlyGameScreen.instance.player.target.x + step * 4 * Screen.TILE_SIZE - FlyGameScreen.instance.player.target.x;
                    effectActor.y = y - FlyGameScreen.instance.player.target.y;
                    if (mode == 1) {
                        // In mode 1 the effect is shifted by rowToY(10).
                        effectActor.y = effectActor.y + Screen.rowToY(10);
                    }
                    FlyGameScreen.instance.player.target.addChild(effectActor);
                }
            }
        }
        // The camera scrolls in every state.
        scrollCamera(stepX, deltaTime);
    }

    public boolean handleTriggers(int frameMs, int deltaTime) {
        // The animation advances first, so getFinished below reflects this update.
        advanceSprite(frameMs);
        // A finished throw is rewound for its next use and the saved sprite returns. With
        // lastSpriteId at 0 the throw sprite stays.
        if ((spriteId == throwAltSprite || spriteId == throwSprite) && getFinished()) {
            GameCore.animInstance.getAnimation(spriteId).resetFrame();
            if (lastSpriteId > 0) {
                setSpriteId(lastSpriteId, 24);
            }
        }
        // Without a projectile, every frame restores the default sprite set. The alternate sets
        // chosen in attachProjectile therefore last only while the projectile is carried.
        if (!projectileOut) {
            restSprite = restInitSprite;
            crouchSprite = crouchInitSprite;
            slideSprite = slideInitSprite;
            primarySprite = primaryInitSprite;
            attackSprite = attackInitSprite;
            landSprite = landInitSprite;
            fallSprite = fallInitSprite;
            moveUpSprite = moveUpInitSprite;
            moveDownSprite = moveDownInitSprite;
            moveLeftSprite = moveLeftInitSprite;
            moveRightSprite = moveRightInitSprite;
            climbSprite = climbInitSprite;
            climbAltSprite = climbAltInitSprite;
            switch (mode) {
                case 0:
                    // In mode 0 the rest sprite returns only after no direction is held and the
                    // current animation has ended.
                    if (!downPressed && !leftPressed && !rightPressed && !upPressed && getFinished()) {
                        setSpriteId(restSprite, 25);
                    }
                    break;
                case 1:
                    if (getFinished()) {
                        setSpriteId(primarySprite, 26);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // keep the carried projectile attached to the hero
            FlyGameActor projectile = (FlyGameActor) attachment.getActor(projectileId);
            // A projectile the attachment no longer returns is treated as gone.
            if (projectile == null) {
                projectileOut = false;
            } else if (mode == 1) {
                Sprite gob = GameCore.gobInstance.getGob(gobId);
                projectile.setPosition(x + FixedMath.fromInt(gob.width >> 1), y + FixedMath.fromInt(gob.height >> 1));
            } else if (spriteId != climbAltSprite && spriteId != climbSprite && spriteId != slideSprite && spriteId != restSprite && spriteId != primarySprite && spriteId != landSprite && spriteId != attackSprite) {
                Sprite gob = GameCore.gobInstance.getGob(new Point2((short) 34, 33));
                projectile.setPosition(x + FixedMath.fromInt(gob.width >> 1), y + FixedMath.fromInt(gob.height >> 2));
            } else {
                Sprite gob = GameCore.gobInstance.getGob(gobId);
                projectile.setPosition(x + FixedMath.fromInt(gob.width >> 1) - Screen.columnToX(3), y - FixedMath.fromInt(gob.height >> 2));
            }
        }
        // A jump in mode 1 starts an upward dash. Returning true also skips the throw check and
        // movement for this update.
        if (actorState == 101 && mode == 1 && jumpPressed) {
            phase = 800;
            setMode((short) 2, 3);
            return true;
        }
        if (attackPressed && projectileOut && !FlyGameScreen.instance.introShown) {
            Actor projectile = attachment.getActor(projectileId);
            throwProjectile(projectileId);
            // The projectile gets state 102 after throwProjectile has set its speeds.
            projectile.setActorState((short) 102);
        } else if (attackPressed && !projectileOut) {
            // A throw still playing keeps the sprite saved before it, to be restored when it ends.
            if (spriteId != throwAltSprite && spriteId != throwSprite) {
                lastSpriteId = spriteId;
            }
            switch (mode) {
                case 1:
                    setSpriteId(throwAltSprite, 27);
                    break;
                default:
                    setSpriteId(throwSprite, 28);
                    break;
            }
        }
        if (mode == 1) {
            // In mode 1 the attack animation hands back to primarySprite once it finishes.
            if (spriteId == attackSprite && getFinished()) {
                setSpriteId(primarySprite, 29);
            }
        } else if (mode == 2) {
            countdown -= frameMs;
            // The dash ends when the countdown runs out, when y reaches the lower or upper bound
            // for its phase, or when the key is released after countdown falls below
            // dashReleaseLimit.
            // Starting from 1000, releasing the key ends the dash once 250 ms have
            // passed.
            if (phase == 800
                    && ((!upPressed && countdown < dashReleaseLimit) || y >= FlyGameScreen.instance.getCeilingY() || countdown <= 0)) {
                setSpriteId(climbAltSprite, 30);
                setMode((short) 0, 4);
                countdown = 0;
                return true;
            }
            if (phase == 801
                    && ((!downPressed && countdown < dashReleaseLimit) || y <= FlyGameScreen.instance.getFloorY() || countdown <= 0)) {
                setSpriteId(climbAltSprite, 31);
                setMode((short) 0, 5);
                countdown = 0;
                return true;
            }
        }
        return false;
    }

    private int moveDash(int deltaTime) {
        // Direction comes from the integer part of dashAngle used as a table index, quartered at
        // or past ceilingY. Example: phase 801 gives 280, which becomes 70 at the bound. Any
        // dashAngle value must stay within the table length.
        int angle = FixedMath.getInt(this.dashAngle);
        if (y >= FlyGameScreen.instance.getCeilingY()) {
            angle >>= 2;
        }
        // Each component is 2 * forwardSpeed times the table entry for the angle. Both are stored,
        // so moveHorizontal reuses speedY afterwards.
        speedX = FixedMath.multiplyFixed(2 * forwardSpeed, FixedMath.COS_TABLE[angle]);
        speedY = FixedMath.multiplyFixed(2 * forwardSpeed, FixedMath.SIN_TABLE[angle]);
        int stepX = FixedMath.multiplyFixed(deltaTime, speedX);
        int stepY = FixedMath.multiplyFixed(deltaTime, speedY);
        // x moves only while the hero stays inside a horizontal band relative to the camera. y
        // moves regardless, and stepX is returned even when x was held, so the camera still
        // scrolls.
        if (FixedMath.getInt(x - camera.x) - FixedMath.getInt(Screen.columnToX(17)) >= 12
                && FixedMath.getInt(x - camera.x) < Screen.mapWidth - FixedMath.getInt(Screen.columnToX(35))) {
            x = x + stepX;
        }
        y = y + stepY;
        return stepX;
    }

    /**
     * The knockback velocity adds to the forward speed.
     */
    private int moveHorizontal(int deltaTime) {
        int stepX = FixedMath.multiplyFixed(deltaTime, getSpeed() + velocityX);
        // speedY is 0 after setMode 1, and holds the dash value in mode 2.
        int stepY = FixedMath.multiplyFixed(deltaTime, speedY);
        x = x + stepX;
        y = y + stepY;
        return stepX;
    }

    private int moveLocked(int deltaTime) {
        // No knockback term applies here. x advances only while its distance from camera.x plus
        // columnToX(17) stays within mapWidth - 12 pixels, but stepX is returned either way.
        int stepX = FixedMath.multiplyFixed(deltaTime, getSpeed());
        if (FixedMath.getInt(x - camera.x) + FixedMath.getInt(Screen.columnToX(17))
                <= Screen.mapWidth - 12) {
            x = x + stepX;
        }
        return stepX;
    }

    private int moveToGrabY(int deltaTime) {
        // speedX is refreshed from getSpeed on each update.
        speedX = getSpeed();
        // y is pulled toward grabY at twice the remaining gap each unit of time, so the approach
        // slows as it closes. Example: 10 px away gives speedY -20. Within one unit of grabY,
        // speedY keeps its last value.
        int gap = y - grabY;
        if (FixedMath.getInt(gap) != 0) {
            gap = gap << 1;
            speedY = -gap;
        }
        int stepX = FixedMath.multiplyFixed(deltaTime, speedX);
        int stepY = FixedMath.multiplyFixed(deltaTime, speedY);
        x = x + stepX;
        y = y + stepY;
        return stepX;
    }

    public void paintCustom(Graphics g, GameCanvas canvas, int drawX, int drawY) {
        // During a dash the sprite is chosen at paint time, landSprite for phase 800 and
        // fallSprite for 801, and drawn with paintMode. Other modes draw with mode 0.
        if (mode == 2) {
            if (phase == 800) {
                setSpriteId(landSprite, 7);
            }
            if (phase == 801) {
                setSpriteId(fallSprite, 8);
            }
            GameCore.animInstance.getAnimation(spriteId).paint(g, drawX, drawY, paintMode);
        } else {
            // A spriteId of 0 or less falls back to restSprite before painting.
            if (spriteId <= 0) {
                spriteId = restSprite;
            }
            GameCore.animInstance.getAnimation(spriteId).paint(g, drawX, drawY, 0);
        }
    }

    public void attachProjectile(int id) {
        // Only a pickup while empty-handed records the id and swaps the sprite set. A second call
        // while carrying keeps the first id but still refreshes the sprite for the mode.
        if (!projectileOut) {
            Log.warn(new StringBuffer("{ PROJECTILE } Projectile pickuped!")
                    .append(spriteId).toString());
            projectileOut = true;
            projectileId = id;
            FlyGameActor barrier = (FlyGameActor) attachment.getActor(projectileId);
            // actorId 10 selects the Alt-suffixed set and 11 the alt-prefixed set; any other id
            // keeps the default set.
            switch (barrier.actorId) {
                case 10:
                    restSprite = restAltSprite;
                    crouchSprite = crouchAltSprite;
                    slideSprite = slideAltSprite;
                    primarySprite = primaryAltSprite;
                    attackSprite = attackAltSprite;
                    landSprite = landAltSprite;
                    fallSprite = fallAltSprite;
                    moveUpSprite = moveUpAltSprite;
                    moveDownSprite = moveDownAltSprite;
                    moveLeftSprite = moveLeftAltSprite;
                    moveRightSprite = moveRightAltSprite;
                    climbSprite = climbPairSprite;
                    climbAltSprite = climbPairAltSprite;
                    break;
                case 11:
                    restSprite = altRestSprite;
                    crouchSprite = altCrouchSprite;
                    slideSprite = altSlideSprite;
                    primarySprite = altPrimarySprite;
                    attackSprite = altAttackSprite;
                    landSprite = altLandSprite;
                    fallSprite = altFallSprite;
                    moveUpSprite = altMoveUpSprite;
                    moveDownSprite = altMoveDownSprite;
                    moveRightSprite = altMoveRightSprite;
                    moveLeftSprite = altMoveLeftSprite;
                    climbSprite = climbBSprite;
                    climbAltSprite = climbCSprite;
                    break;
                default:
                    break;
            }
        }
        // In mode 2 the sprite is kept.
        switch (mode) {
            case 1:
                setSpriteId(primarySprite, 10);
                break;
            case 0:
                setSpriteId(restSprite, 9);
                break;
            default:
                break;
        }
    }

    public void throwProjectile(int id) {
        // Cleared first, so the next handleTriggers restores the default sprite set.
        projectileOut = false;
        switch (mode) {
            case 0:
                setSpriteId(throwSprite, 11);
                break;
            case 1:
                setSpriteId(throwAltSprite, 12);
                break;
            default:
                break;
        }
        Actor projectile = attachment.getActor(id);
        Actor targetActor;
        if (targetId != 0) {
            targetActor = attachment.getActor(targetId);
            FlyGameActor targetActorF = (FlyGameActor) targetActor;
        } else {
            targetActor = null;
        }
        // Aimed throw: the vector from the screen's player to the target's vertical centre is
        // scaled to THROW_SPEED. Example: dx 30 and dy 40 give dist 50, so speedX is 0.6 and
        // speedY 0.8 of THROW_SPEED.
        if (this.targetId != 0 && targetActor != null) {
            int targetX = targetActor.x;
            int targetY = targetActor.y + FixedMath.fromInt(targetActor.height / 2);
            int dx = targetX - FlyGameScreen.instance.player.x;
            int dy = targetY - FlyGameScreen.instance.player.y;
            int dxSquared = Math.abs(FixedMath.multiplyFixed(dx, dx));
            int dySquared = Math.abs(FixedMath.multiplyFixed(dy, dy));
            int dist = FixedMath.sqrtFixed(Math.abs(dxSquared + dySquared));
            projectile.speedX = FixedMath.multiplyFixed(THROW_SPEED, FixedMath.divideFixed(dx,
                    dist));
            projectile.speedY = FixedMath.multiplyFixed(THROW_SPEED, FixedMath.divideFixed(dy,
                    dist));
        } else if (actorState == 103 || FlyGameScreen.getLevel() == 303) {
            projectile.speedX = FixedMath.multiplyFixed(forwardSpeed, FixedMath.fromInt(3));
            projectile.speedY = 0;
        } else if (FlyGameScreen.getLevel() == 203) {
            projectile.speedX = FixedMath.multiplyFixed(forwardSpeed, FixedMath.FIVE_QUARTERS);
            projectile.speedY = FixedMath.fromInt(-100);
        } else {
            projectile.speedX = forwardSpeed;
            projectile.speedY = FixedMath.fromInt(-100);
        }
        Log.warn("{ PROJECTILE } Projectile throwed!");
        // Only projectileId is reset; targetId stays for the next throw.
        projectileId = 0;
    }

    /**
     * Speed is facing * speedScale * speedMultiplier * forwardSpeed. With speedMultiplier and
     * speedScale both ONE, as set in initialize, it equals facing * forwardSpeed.
     */
    public int getSpeed() {
        int speed = FixedMath.multiplyFixed(forwardSpeed, speedMultiplier);
        int scaled = FixedMath.multiplyFixed(speedScale, speed);
        return facing * scaled;
    }

    public int getBaseSpeed() {
        // Same as getSpeed without speedScale; scrollCamera uses it for steering.
        int speed = FixedMath.multiplyFixed(forwardSpeed, speedMultiplier);
        return facing * speed;
    }

    private int walk(int deltaTime) {
        int limit = FlyGameScreen.instance.getCeilingY();
        FlyGameScreen.instance.getMidY();
        int floorY = FlyGameScreen.instance.getFloorY();
        // Up drives y toward ceilingY at +walkSpeed, and down drives it toward floorY at
        // -walkSpeed. Each works only while that bound is not reached. The local limit is reused
        // first as the bound and then as the vertical speed.
        if (upPressed && y < limit) {
            limit = walkSpeed;
        } else {
            if (downPressed && y >= floorY) {
                limit = -walkSpeed;
            } else {
                limit = 0;
            }
        }
        speedY = limit;
        speedX = getSpeed();
        // Knockback velocity adds to both walking steps.
        int stepX = FixedMath.multiplyFixed(deltaTime, speedX + velocityX);
        int stepY = FixedMath.multiplyFixed(deltaTime, speedY + velocityY);
        x = x + stepX;
        y = y + stepY;
        return stepX;
    }

    /**
     * The camera advances by the hero's own forward motion, so the hero keeps its screen position
     * unless steered. camera.y centres on the hero and is clamped to [0, topY -
     * mapPixelHeight]. panelCamera moves with the camera.
     */
    private void scrollCamera(int stepX, int deltaTime) {
        // The camera step comes from getSpeed and velocityX, not from stepX, so it matches the
        // step walk and moveHorizontal take. The panel camera moves by the same amount.
        int dx = FixedMath.multiplyFixed(deltaTime, getSpeed() + velocityX);
        camera.x = camera.x + dx;
        // camera.y is recomputed from y on every call and clamped at the end.
        camera.y = y - (Screen.mapPixelHeight >> 1);
        FlyGameScreen.instance.panelCamera.x = FlyGameScreen.instance.panelCamera.x + dx;
        int dist = FixedMath.getInt(x - camera.x);
        // Steering left pulls x back by 1.5 times the base speed, plus extra terms when
        // speedMultiplier is not ONE; at speedMultiplier 0 both extra terms apply. x never goes left
        // of camera.x + columnToX(19). Steering is disabled in state 102.
        if (dist - FixedMath.getInt(Screen.columnToX(19)) >= 12 && leftPressed && actorState != 102) {
            // Example: with a base speed of 100 and deltaTime ONE, x moves back by 150.
            x = x - 3 * FixedMath.multiplyFixed(getBaseSpeed(), deltaTime) / 2;
            if (speedMultiplier == 0) {
                x = x - 3 * FixedMath.multiplyFixed(FixedMath.distance(FixedMath.fromInt(100),
                        speedY), deltaTime) / 4;
            }
            if (speedMultiplier != FixedMath.ONE) {
                x = x - 3 * FixedMath.multiplyFixed(FixedMath.distance(FixedMath.fromInt(100),
                        speedY), deltaTime) / 4;
            }
            if (FixedMath.getInt(x) < FixedMath.getInt(camera.x) + FixedMath.getInt(Screen.columnToX(19))) {
                x = camera.x + Screen.columnToX(19);
            }
        } else if (dist + FixedMath.getInt(Screen.columnToX(19)) <= Screen.mapWidth - 12 && rightPressed && actorState != 102
                && FixedMath.getInt(x + FixedMath.multiplyFixed(getSpeed(), deltaTime))
                        <= FixedMath.getInt(camera.x) + Screen.mapWidth - FixedMath.getInt(Screen.columnToX(17))) {
            // Right steering runs only if left steering did not, the hero is inside the right
            // margin, and the next step stays within mapWidth - columnToX(17) of the camera. It
            // adds the base-speed step, plus 100 per unit of time at speedMultiplier 0, plus the
            // distance term whenever speedMultiplier is not ONE, so at 0 both extras apply. x is
            // then capped at camera.x + mapPixelWidth - columnToX(30).
            x = x + FixedMath.multiplyFixed(getBaseSpeed(), deltaTime);
            if (speedMultiplier == 0) {
                x = x + FixedMath.multiplyFixed(FixedMath.fromInt(100), deltaTime);
            }
            if (speedMultiplier != FixedMath.ONE) {
                x = x + FixedMath.multiplyFixed(FixedMath.distance(FixedMath
                        .fromInt(100), speedY), deltaTime);
            }
            if (FixedMath.getInt(x) > FixedMath.getInt(camera.x + Screen.mapPixelWidth - Screen.columnToX(30))) {
                x = camera.x + Screen.mapPixelWidth - Screen.columnToX(30);
            }
        }
        if (camera.y < 0) {
            camera.y = 0;
        } else if (camera.y > FlyGameScreen.instance.getTopY() - Screen.mapPixelHeight) {
            camera.y = FlyGameScreen.instance.getTopY() - Screen.mapPixelHeight;
        }
    }
}
