package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends the engine Actor and overrides its position, paint, collision, state, add and update
 * hooks. x, y and the speeds are fixed-point values converted with FixedMath.fromInt and getInt,
 * while hudX, hudY, width and height are whole pixels.
 */
public class FlyGameActor extends Actor {
    /**
     * Base muzzle speed of boss shots: fireAimed multiplies it by FixedMath.ONE, and the ring and
     * sweep patterns multiply it by Screen.columnToX(2).
     */
    public static final int SHOT_SPEED = FixedMath.fromInt( 100 );
    /**
     * Milliseconds left until the next boss shot; it is refilled with 1800 after ring and aimed
     * shots and with 500 between the shots of an angle sweep.
     */
    public int actionTimer = 0;
    /**
     * lifeTimer and flipTimer drive flare 130 after a hit: it lives 800 ms and toggles visible
     * every 100 ms.
     */
    public int lifeTimer = 0;
    public int flipTimer = 0;
    /**
     * Delay in milliseconds that a chain-boss segment spends in state 206 before it heads on
     * screen. It only counts down in 206, so a segment sent to 206 after the segment ahead of it
     * falls still has the full 1500.
     */
    public int launchTimer = 1500;
    /**
     * Length in milliseconds of the ring-firing phases 0 and 2 of the bobbing boss. It counts down
     * only in those phases and starts at 0, so the very first phase 0 ends after one frame.
     */
    private int cycleTimer = 0;
    /**
     * Animation handle allocated for every boss; drawBoss paints it once stage is above 0.
     */
    private short effectSprite;
    /**
     * Step within the current boss firing pattern (0–3); firePattern wraps it back to 0 once it
     * passes 3, and advanceStage resets it.
     */
    private byte phase = 0;
    /**
     * Degree index into FixedMath.SIN_TABLE and COS_TABLE for the sweeping boss shots. firePattern
     * sets each sweep's start angle, and the fire methods step it by 10.
     */
    private short angle = 0;
    /**
     * Degree index for the vertical bob; updateBob keeps it in 0–359.
     */
    private short bobAngle = 0;
    public static final int SCROLL_SPEED = Screen.columnToX( 100 );

    public short typeFlags = 0; // bitmask of actor kinds
    /**
     * Variant within the kind; the init methods switch on it to pick gobs, animations, speeds and
     * start states.
     */
    public short actorId;
    /**
     * When false, paint skips the base sprite. Bosses then draw a shaking copy in drawBoss, and
     * flares 105–112 draw one in drawFlare while broken.
     */
    public boolean paintBase = true;
    public short linkedActor = -1; // group of the paired actor
    /**
     * Millisecond timer shared by several kinds: banner hold (5000), flare recovery (1000), shield
     * life (5000), turret death (750), popup life (2000) and the bobbing boss's entry wait (5000).
     */
    public short countdown;

    /**
     * Milliseconds that flare 114 has charged toward handing out a projectile; charging stops at
     * 3000.
     */
    private short spawnCounter;
    /**
     * blinkTimer and blinkOffset make the pick-up marker hop: every 250 ms the offset toggles
     * between 0 and 3 pixels.
     */
    private short blinkTimer;
    private byte blinkOffset;
    private Vector children; // groups of the actors spawned by this one
    private short[][] spawnTable; // rows of: actor id, weight, type flags
    /**
     * After setSpawnPattern this holds the last running total in spawnTable, which bounds the
     * random draw in spawnFromPattern.
     */
    private int spawnWeightTotal = 0;
    /**
     * Row count of spawnTable, and also the most children a spawner keeps alive at once.
     */
    private byte spawnCount = 0;
    /**
     * Copied to each spawned child's active flag.
     */
    private boolean childrenActive = true;
    /**
     * Milliseconds since the last spawn attempt.
     */
    private short spawnTimer = 0;
    /**
     * Where the first child appears: x is relative to the root actor, y is absolute.
     */
    private int spawnOffsetX = 0;
    private int spawnOffsetY = 0;
    /**
     * Velocity given to each spawned child.
     */
    private int spawnSpeedX = 0;
    private int spawnSpeedY = 0;
    /**
     * Fixed-point gap between queued children; spawnJitter bounds a random extra gap in whole
     * units.
     */
    private int spawnSpacing;
    private int spawnJitter;

    /**
     * Text id of the banner's second line, chosen by actorId in initBossBar.
     */
    public short labelTextId;
    /**
     * Banner's top-left corner in screen pixels; hudX slides while hudY stays fixed.
     */
    public short hudX;
    public short hudY;

    /**
     * Hits taken in the boss's vulnerable state; the third hit ends the fight.
     */
    public byte stage = 0;
    /**
     * Set once a chain boss has spawned its trailing segments; the segments get it preset so they
     * spawn nothing.
     */
    public boolean launched = false;
    /**
     * Cruise speed and extra catch-up speed of the chain boss in state 202.
     */
    public int baseSpeed = Screen.columnToX( 100 );
    public int boostSpeed = Screen.columnToX( 200 );
    /**
     * xFarThreshold (column 110) is the larger bound and xNearThreshold (column 10) the smaller
     * one. updateChainBoss relies on that order.
     */
    public short xFarThreshold = (short)FixedMath.getInt( Screen.columnToX( 110 ) );
    public short xNearThreshold = (short)FixedMath.getInt( Screen.columnToX( 10 ) );
    public short xEnd = (short)FixedMath.getInt( Screen.columnToX( 130 ) );
    /**
     * These read xEnd, xFarThreshold and xNearThreshold, so they must stay below those fields,
     * because Java runs field initialisers in textual order.
     */
    public int xRange = FixedMath.fromInt( xEnd - xFarThreshold );
    public int xOffset = FixedMath.fromInt( xNearThreshold );
    /**
     * Rest height of the bob. updateBob sets y to baseY plus the sine term, so baseY must be set
     * through setBobBase before bobbing turns on.
     */
    public int baseY;
    /**
     * Peak vertical displacement of the bob: 50 whole units in fixed point.
     */
    public int bobAmplitude = FixedMath.fromInt( 50 );
    /**
     * Turned on when the bobbing boss enters state 212.
     */
    public boolean bobbing = false;
    /**
     * Offset from the boss position at which its new shots appear.
     */
    public int muzzleX;
    public int muzzleY;
    /**
     * mainGob is the normal collision and draw frame, altGob replaces it while a projectile is
     * carried (101), and secondGob is the frame a flare shows after a hit.
     */
    private Point2 mainGob;
    private Point2 altGob;
    /**
     * Animation handles from GameCore.animInstance. A value above 0 means the variant has that
     * animation, and the state handlers then set renderMode 2 and spriteId to play it; release
     * frees them all.
     */
    private short openSprite;
    private short shotSprite;
    private short closeSprite;
    private short fireSprite;
    public Point2 secondGob;
    public short hitSprite;
    /**
     * Patrol centre and half-width used by patrol(), both set through setOrigin.
     */
    private int originX;
    private int rangeX;

    /**
     * Turret animations for each state: idle or open body, death (352), break (353, set to −1 when
     * the variant has none), flash (354) and burst (355); beamEffect is the overlay drawn in 354.
     */
    private short idleSprite;
    private short burstSprite;
    private short deathSprite;
    private short breakSprite;
    private short beamEffect;
    private short flashSprite;
    /**
     * Static body frame; drawTurret draws it and initTurret takes the turret's size from it.
     */
    private Point2 bodyGob;

    /**
     * Leaves typeFlags at 0, the value isNeutral treats as the hero; no init method runs.
     */
    public FlyGameActor() {
        this.index = 315;
    }

    /**
     * Every non-hero kind is built here. typeFlags must be stored before applyType, because
     * applyType switches on it.
     */
    private FlyGameActor( short initTypeFlags, short nType ) {
        this.index = 315;
        typeFlags = initTypeFlags;
        applyType( nType );
    }

    /**
     * Debris plays animation set 74, and updateMotion removes it once getFinished reports the
     * animation done.
     */
    public static FlyGameActor createDebris() {
        FlyGameActor actor = new FlyGameActor( ( short )512, ( short )0 );

        actor.spriteId = GameCore.animInstance.addAnimation( ( short )74, 10240, 0 );
        actor.renderMode = 2;

        actor.gobId = new Point2( ( short )74, 2 );
        actor.setName( "debris" );

        return actor;
    }

    public static FlyGameActor createPortal() {
        FlyGameActor actor = new FlyGameActor( ( short )16384, ( short )0 );

        actor.setName( "portal" );

        return actor;
    }

    /**
     * Only exact typeFlags values reach an init method. Helpers (64) and debris (512) fall to the
     * default, so debris is set up in createDebris and helpers get no setup here.
     */
    private void applyType( short nType ) {
        switch ( typeFlags ) {
        case 1:
            initProjectile( nType );
            break;
        case 4:
            initFlare( nType );
            break;
        case 8:
            initTurret( nType );
            break;
        case 16:
            initPowerup( nType );
            break;
        case 32:
            initBeam( nType );
            break;
        case 128:
            initScorePopup( nType );
            break;
        case 256:
            initFinishLine();
            break;
        case 1024:
            initBoss( nType );
            break;
        case 2048:
            initBossShot( nType );
            break;
        case 4096:
            initSwarm( nType );
            break;
        case 8192:
            initBossBar( nType );
            break;
        case 16384:
            initPortal();
            break;
        default:
            break;
        }
    }

    /**
     * Builds an invisible spawner. childType serves as both its actorId and the pattern id, and
     * spawnArea picks the group; for example createSpawner(665, 201, true) loads the three-row 665
     * table, starts spawning in state 201 and makes its children active.
     */
    public static FlyGameActor createSpawner( short childType, int spawnArea, boolean childrenActive ) {
        FlyGameActor spawner = new FlyGameActor( ( short )4096, childType );
        // spawnSpacing is fixed point, while spawnJitter is a whole-unit bound that
        // spawnFromPattern converts with fromInt after drawing.
        spawner.spawnSpacing = Screen.columnToX( 200 );
        spawner.spawnJitter = Screen.getColumnX( 200 );
        spawner.setState( ( short )0 );
        spawner.setSpawnPattern( spawnArea, childType, childrenActive );

        return spawner;
    }

    /**
     * Spawners are neither drawn nor collidable; children holds the group ids of the live
     * children.
     */
    private void initSwarm( short nActorId ) {
        actorId = nActorId;
        visible = false;
        active = false;
        children = new Vector( 4 );

        renderMode = 11;

        setActorState( ( short )200 );
    }

    /**
     * Works only in state 201, which setSpawnPattern enters. Every 2000 ms it tries one spawn, and
     * on every frame it culls children that fell behind.
     */
    private void updateSwarm( int elapsed, int deltaTime ) {
        switch ( actorState ) {
        case 201:

            // elapsed is the frame time in milliseconds. spawnTimer is a short, and 2000 plus one
            // frame fits in it.
            spawnTimer += elapsed;

            // spawn a new child every 2 seconds
            if ( spawnTimer > 2000 ) {
                spawnTimer = 0;

                spawnFromPattern();
            }

            // drop children that fell far behind the hero
            if ( children.size() != 0 ) {
                // A child counts as gone once its whole-unit x is more than 300 behind the root
                // actor; removing it frees a slot for spawnFromPattern.
                for ( int index = 0; index < children.size(); index++ ) {
                    Actor child = (FlyGameActor)attachment.getActor( ((Integer)children.elementAt( index )).intValue() );
                    if ( FixedMath.getInt( child.x - attachment.rootActor.x ) < -300 ) {
                        attachment.removeActor( child );
                        children.removeElementAt( index );
                    }
                }
            }

            break;
        default:
            break;
        }
    }

    /**
     * Loads a weighted table of child flares for groups 201–203 and then enters 201. Any other
     * group leaves spawnCount at its previous value, which is 0 for a new spawner, so no child
     * spawns.
     */
    public void setSpawnPattern( int groupId, int patternId, boolean childrenActive ) {
        this.childrenActive = childrenActive;

        switch ( groupId ) {
        case 201:
        case 202:
        case 203:
            spawnCount = 3;

            // each row of the table: actor id, weight, type flags
            switch ( patternId ) {
            // Patterns 665 and 667 weight their three rows 2, 1 and 10, and 666 weights them 4, 2
            // and 2; the three differ in ids and start height.
            case 665:
                spawnCount = 3;
                spawnTable = new short[ spawnCount ][ 3 ];
                spawnTable[ 0 ][ 0 ] = 107; spawnTable[ 0 ][ 1 ] = 2; spawnTable[ 0 ][ 2 ] = 4;
                spawnTable[ 1 ][ 0 ] = 106; spawnTable[ 1 ][ 1 ] = 1; spawnTable[ 1 ][ 2 ] = 4;
                spawnTable[ 2 ][ 0 ] = 108; spawnTable[ 2 ][ 1 ] = 10; spawnTable[ 2 ][ 2 ] = 4;
                spawnWeightTotal = 6;
                spawnOffsetX = Screen.columnToX( 300 );
                spawnOffsetY = Screen.rowToY( 80 );
                break;
            case 666:
                spawnOffsetX = Screen.columnToX( 300 );
                spawnOffsetY = Screen.rowToY( 62 );
                spawnWeightTotal = 6;
                spawnTable = new short[ 3 ][ 3 ];
                spawnTable[ 0 ][ 0 ] = 114; spawnTable[ 0 ][ 1 ] = 4; spawnTable[ 0 ][ 2 ] = 4;
                spawnTable[ 1 ][ 0 ] = 106; spawnTable[ 1 ][ 1 ] = 2; spawnTable[ 1 ][ 2 ] = 4;
                spawnTable[ 2 ][ 0 ] = 108; spawnTable[ 2 ][ 1 ] = 2; spawnTable[ 2 ][ 2 ] = 4;
                break;
            case 667:
                spawnOffsetX = Screen.columnToX( 300 );
                spawnOffsetY = Screen.rowToY( 30 );
                spawnWeightTotal = 6;
                spawnTable = new short[ 3 ][ 3 ];
                spawnTable[ 0 ][ 0 ] = 107; spawnTable[ 0 ][ 1 ] = 2; spawnTable[ 0 ][ 2 ] = 4;
                spawnTable[ 1 ][ 0 ] = 106; spawnTable[ 1 ][ 1 ] = 1; spawnTable[ 1 ][ 2 ] = 4;
                spawnTable[ 2 ][ 0 ] = 108; spawnTable[ 2 ][ 1 ] = 10; spawnTable[ 2 ][ 2 ] = 4;
                break;
            default:
                break;
            }

            break;
        default:
            break;
        }

        // Turn the weights into running totals
        for ( int childIndex = 1; childIndex < spawnCount; childIndex++ ) {
            // Weights 2, 1, 10 become 2, 3, 13, and spawnWeightTotal ends at 13; for 666, weights
            // 4, 2, 2 become 4, 6, 8 and the total ends at 8.
            spawnTable[ childIndex ][ 1 ] += spawnTable[ childIndex - 1 ][ 1 ];
            spawnWeightTotal = spawnTable[ childIndex ][ 1 ];
        }

        // Every child flies at columnToX(60) horizontally, with no vertical speed.
        spawnSpeedX = Screen.columnToX( 60 );
        spawnSpeedY = 0;

        setActorState( ( short )201 );
    }

    /**
     * Adds at most one child per call, and only while fewer than spawnCount children are alive.
     */
    public void spawnFromPattern() {
        if ( children.size() < spawnCount ) {
            // nRand falls in 0 to spawnWeightTotal − 1.
            int nRand = Math.abs( Screen.random.nextInt() ) % spawnWeightTotal;

            for ( int index = 0; index < spawnCount; index++ ) {
                // Takes the first row whose running total reaches nRand. With totals 2, 3, 13 and
                // nRand in 0–12, row 0 wins for 0–2, row 1 for 3 and row 2 for 4–12: odds of 3, 1
                // and 9 in 13.
                if ( spawnTable[ index ][ 1 ] >= nRand ) {
                    FlyGameActor child = new FlyGameActor( spawnTable[ index ][ 2 ], spawnTable[ index ][ 0 ] );
                    // Only flare children (flag 4) are expected; they start in the moving state
                    // 253.
                    switch ( spawnTable[ index ][ 2 ] ) {
                    case 4:
                        child.setActorState( ( short )253 );
                        break;
                    default:
                        Log.error( "ERROR! Please look into FlyGameActor.ACTOR_MAKER_makeActor()." );
                        break;
                    }

                    child.speedX = spawnSpeedX;
                    child.speedY = spawnSpeedY;

                    // The first child appears spawnOffsetX ahead of the root actor. Each later one
                    // lines up behind the farthest living child, spaced by spawnSpacing plus a
                    // random jitter.
                    if ( children.size() > 0 ) {
                        int maxX = 0;
                        int spawnSpacingJitter = Math.abs( Screen.random.nextInt() ) % spawnJitter;
                        // place the new child behind the rightmost one
                        for ( int nItem = 0; nItem < children.size(); nItem++ ) {
                            int nChildGroup = ((Integer)children.elementAt( nItem )).intValue();
                            Actor nextChild = attachment.getActor( nChildGroup );
                            if ( nextChild.x > maxX ) {
                                maxX = nextChild.x;
                            }
                        }
                        child.x = maxX + spawnSpacing + FixedMath.fromInt( spawnSpacingJitter );
                    } else {
                        child.x = spawnOffsetX + attachment.rootActor.x;
                    }

                    // y is absolute and is not offset by the root actor.
                    child.y = spawnOffsetY;
                    // Children stay inactive unless the spawner was created with childrenActive set.
                    child.active = childrenActive;

                    attachment.addActor( child, getLayerId() );
                    // children holds group ids boxed as Integer. updateSwarm and the placement loop
                    // above unbox them the same way.
                    children.addElement( new Integer( child.getGroup() ) );
                    return;
                }
            }
            return;
        }
    }

    public static FlyGameActor createHelper() {
        return new FlyGameActor( ( short )64, ( short )0 );
    }

    public static FlyGameActor createProjectile( short nActorId ) {
        return createProjectile( nActorId, ( short )0 );
    }

    public static FlyGameActor createProjectile( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )1, nActorId );
        actor.setState( nState );
        return actor;
    }

    public static FlyGameActor createPowerup( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )16, nActorId );
        actor.setState( nState );
        return actor;
    }

    public static FlyGameActor createBossShotInState( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )2048, nActorId );
        actor.setState( nState );
        return actor;
    }

    public static FlyGameActor createBossShot( short nActorId ) {
        return createBossShotInState( nActorId, ( short )0 );
    }

    public static FlyGameActor createFinishLine( short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )256, ( short )0 );
        actor.setState( nState );
        return actor;
    }

    /**
     * Only id 200 exists, and it uses one frame for all three gobs. A shot waits in 104 until a
     * fire method positions it and sets 105.
     */
    public void initBossShot( short nActorId ) {
        this.actorId = nActorId;
        typeFlags |= 0x800;
        visible = true;
        active = true;
        setActorState( ( short )104 );
        switch ( this.actorId ) {
        case 200:
            mainGob = new Point2( ( short )38, 11 );
            altGob = mainGob;
            secondGob = mainGob;
            setGob( mainGob );
            break;
        default:
            Log.checkCondition( false, "FlyGameActor - creating illegal BOSS PROJECTILE ID: " + this.actorId );
            break;
        }
        if ( gobId == null ) {
            gobId = mainGob;
        }
    }

    /**
     * In 105 the shot flies and is removed once its whole-unit x leaves the span from the root
     * actor's x to mapWidth plus 30 columns. In 106 it removes itself after a hit.
     */
    public void updateBossShot( int elapsed, int deltaTime ) {
        switch ( actorState ) {
        case 105:
            moveByVelocity( deltaTime );
            if ( FixedMath.getInt( x - attachment.rootActor.x ) < 0 ) {
                attachment.removeActor( this );
                break;
            }
            if ( FixedMath.getInt( x - attachment.rootActor.x ) > Screen.mapWidth + Screen.getColumnX( 30 ) ) {
                attachment.removeActor( this );
            }
            break;
        case 106:
            attachment.removeActor( this );
            active = false;
            break;
        default:
            break;
        }
    }

    /**
     * A flying shot that hits the hero awards points and ends, unless the hero is in state 102 or
     * 103; then the shot passes through. Helpers and any actor with actorId 130 absorb it without
     * points, and other actors are ignored.
     */
    public void onCollideBossShot( FlyGameActor nActor ) {
        switch ( actorState ) {
        case 105:
            if ( nActor.isNeutral() ) {
                if ( nActor.actorState != 102 && nActor.actorState != 103 ) {
                    awardPoints( nActor.isNeutral(), 104 );
                    setActorState( ( short )106 );
                    break;
                }
                return;
            }
            if ( ! nActor.isHelper() && nActor.actorId != 130 ) {
                break;
            }
            setActorState( ( short )106 );
            break;
        default:
            break;
        }
    }

    public void onBossShotStateEnter() {}

    public void onBossShotStateExit() {}

    public static FlyGameActor createBossBar( short nActorId ) {
        FlyGameActor actor = new FlyGameActor( ( short )8192, nActorId );
        actor.setState( ( short )0 );
        return actor;
    }

    /**
     * Slides the banner in from the left, holds it, and slides it back out. In 111 it moves right
     * until hudX exceeds 4, in 222 it waits for countdown (5000 ms), and in 333 it moves left
     * until it is hidden at −width, then removes itself.
     */
    private void updateSlideIn( int elapsed, int deltaTime ) {
        switch ( actorState ) {
        case 111:
            hudX += FixedMath.multiplyFixed( speedX, deltaTime );
            if ( hudX > 4 ) {
                setActorState( ( short )222 );
            }
            break;
        case 222:
            countdown -= elapsed;
            if ( countdown < 0 ) {
                setActorState( ( short )333 );
            }
            break;
        case 333:
            hudX += FixedMath.multiplyFixed( speedX, deltaTime );
            if ( hudX <= -width ) {
                attachment.removeActor( this );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs on state entry: +200 to slide in and −200 to slide out. State 222 keeps the old speed,
     * but updateSlideIn does not move the banner in that state.
     */
    private void setSlideSpeed() {
        switch ( actorState ) {
        case 111:
            speedX = 200;
            break;
        case 333:
            speedX = -200;
            break;
        default:
            break;
        }
    }

    /**
     * Draws a black box with a 0xFFFFFF outline. Text 131 goes on the line at one third of the
     * height and the label at two thirds, both centred on the box, and then the gob is drawn at
     * the box's top-left corner.
     */
    private void drawBossBar( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        graphics.setColor( 0 );
        graphics.fillRect( hudX, hudY, width, height );

        graphics.setColor( 16777215 );
        graphics.drawRect( hudX, hudY, width, height );

        int firstLineY = FixedMath.getInt( FixedMath.multiplyFixed( FixedMath.fromInt( height ), FixedMath.THIRD ) );
        canvas.drawString( graphics, GameCore.canvas.getText( 131 ), hudX + ( width >> 1 ), hudY + firstLineY, 3 );
        int secondLineY = FixedMath.getInt( FixedMath.multiplyFixed( FixedMath.fromInt( height ), FixedMath.TWO_THIRDS ) );
        canvas.drawString( graphics, GameCore.canvas.getText( labelTextId ), hudX + ( width >> 1 ), hudY + secondLineY, 3 );

        GameCore.gobInstance.getGob( gobId ).draw( graphics, hudX, hudY, 0 );
    }

    /**
     * Sizes the banner to one and a half times its wider text line and three font lines tall. It
     * parks 10 pixels above the bottom edge, fully off screen to the left, and then starts sliding
     * in.
     */
    public void initBossBar( short nType ) {
        actorId = nType;
        visible = true;
        active = false;
        paintBase = false;
        countdown = 5000;

        // Other ids leave labelTextId at 0, and that text id is then measured and drawn.
        if ( actorId == 1 ) {
            labelTextId = 142;
        } else if ( actorId == 0 ) {
            labelTextId = 133;
        } else if ( actorId == 3 ) {
            labelTextId = 132;
        }

        hudY = 100;
        hudX = 0;
        int firstLineWidth = GameCore.canvas.stringWidth( GameCore.canvas.getText( 131 ) );
        int secondLineWidth = GameCore.canvas.stringWidth( GameCore.canvas.getText( labelTextId ) );

        if ( firstLineWidth > secondLineWidth ) {
            width = ( short )FixedMath.getInt( FixedMath.multiplyFixed( FixedMath.fromInt( firstLineWidth ), FixedMath.ONE_AND_HALF ) );
        } else {
            width = ( short )FixedMath.getInt( FixedMath.multiplyFixed( FixedMath.fromInt( secondLineWidth ), FixedMath.ONE_AND_HALF ) );
        }

        height = (short)( GameCore.canvas.fontHeight() * 3 );
        hudY = (short)( Screen.mapHeight - height - 10 );
        hudX = (short)-width;
        speedX = 0;

        mainGob = new Point2( ( short )38, 8 );

        setActorState( ( short )111 );

        if ( gobId == null ) {
            gobId = mainGob;
        }
    }

    /**
     * Both bosses start inactive. Boss 756 waits off screen in 206 and spawns its chain when
     * added; boss 757 is drawn with paintMode 2 and waits in 210 before approaching.
     */
    public void initBoss( short nActorId ) {
        this.actorId = nActorId;
        typeFlags |= 0x400;
        visible = true;
        active = false;
        paintBase = true;

        effectSprite = GameCore.animInstance.addAnimation( ( short )69, 10244, 0 );

        switch ( nActorId ) {
        case 756:
            speedX = Screen.columnToX( 30 );
            speedY = 0;
            launched = false;
            mainGob = new Point2( ( short )48, 0 );
            setActorState( ( short )206 );
            setMuzzle( Screen.columnToX( 5 ), Screen.rowToY( 25 ) );
            break;
        case 757:
            speedX = Screen.columnToX( 30 );
            speedY = 0;
            launched = false;
            mainGob = new Point2( ( short )55, 0 );
            paintMode = 2;
            setMuzzle( FixedMath.fromInt( 15 ), FixedMath.fromInt( 25 ) );
            setActorState( ( short )210 );
            break;
        default:
            break;
        }
        if ( gobId == null ) {
            gobId = mainGob;
        }
    }

    private void spawnChildren() {
        switch ( actorId ) {
        case 756:
            // Runs from onAdded, and the launched flag makes it happen only once. Both new
            // segments are created with launched set, so adding them spawns nothing more. The
            // chain runs from this boss to the first segment to the second, each placed its width
            // plus SPACING to the right.
            if ( ! launched ) {
                launched = true;
                FlyGameActor actor = createSpecial( ( short )756 );
                actor.x = x + FixedMath.fromInt( width ) + FixedMath.SPACING;
                actor.y = y;
                actor.launched = true;
                attachment.addActor( actor, ( byte )9 );
                linkedActor = actor.getGroup();
                actor.setActorState( ( short )205 );

                FlyGameActor actor2 = createSpecial( ( short )756 );
                actor2.x = actor.x + FixedMath.fromInt( actor.width ) + FixedMath.SPACING;
                actor2.y = actor.y;
                actor2.launched = true;
                attachment.addActor( actor2, ( byte )9 );
                actor.linkedActor = actor2.getGroup();
                actor2.setActorState( ( short )205 );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Fires straight at the player. The offset is divided by its length, so the shot speed is the
     * same at any distance, and then the boss's own velocity is added; an offset of (30, 40) gives
     * distance 50, so the shot gets 0.6 and 0.8 of its speed on x and y.
     */
    public void fireAimed() {
        Actor actor = createBossShot( ( short )200 );
        attachment.addActor( actor, ( byte )9 );
        actor.x = x + muzzleX;
        actor.y = y + muzzleY;
        int dx = FixedMath.getInt( FlyGameScreen.instance.player.x - actor.x );
        int dy = FixedMath.getInt( FlyGameScreen.instance.player.y - actor.y );
        int distance = FixedMath.intSqrt( dx * dx + dy * dy );
        int nX = FixedMath.fromInt( dx );
        int nY = FixedMath.fromInt( dy );
        int nR = FixedMath.fromInt( distance );
        int shotSpeed = FixedMath.multiplyFixed( SHOT_SPEED, FixedMath.ONE );
        actor.speedX = FixedMath.multiplyFixed( shotSpeed, FixedMath.divideFixed( nX, nR ) );
        actor.speedY = FixedMath.multiplyFixed( shotSpeed, FixedMath.divideFixed( nY, nR ) );
        actor.speedX += speedX;
        actor.speedY += speedY;
        actor.setActorState( ( short )105 );
    }

    /**
     * Fires one shot whose direction comes from angle, not from the player: x speed is always
     * negative and y speed always positive. angle drops 10 per shot, and phase advances once it
     * falls below 0, so a sweep that starts at 90 fires ten shots, at 90 down to 0.
     */
    public void fireSpread() {
        Actor actor = createBossShot( ( short )200 );
        attachment.addActor( actor, ( byte )9 );
        actor.x = x + muzzleX;
        actor.y = y + muzzleY;
        int dx = FixedMath.getInt( FlyGameScreen.instance.player.x - actor.x );
        int dy = FixedMath.getInt( FlyGameScreen.instance.player.y - actor.y );
        int distance = FixedMath.intSqrt( dx * dx + dy * dy );
        FixedMath.fromInt( dx );
        FixedMath.fromInt( dy );
        FixedMath.fromInt( distance );
        int shotSpeed = FixedMath.multiplyFixed( SHOT_SPEED, Screen.columnToX( 2 ) );
        actor.speedX = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.COS_TABLE[angle] ) );
        actor.speedY = Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.SIN_TABLE[angle] ) );
        actor.speedX += speedX;
        actor.speedY += speedY;
        actor.setActorState( ( short )105 );
        angle -= 10;
        if ( angle < 0 ) {
            phase++;
        }
    }

    /**
     * Fires a mirrored pair at the same angle, one with positive and one with negative y speed,
     * both with negative x speed. angle climbs by 10 and phase advances once it passes 90, so a
     * sweep from 0 fires ten pairs.
     */
    public void fireDoubleSpread() {
        Actor actor = createBossShot( ( short )200 );
        attachment.addActor( actor, ( byte )9 );
        actor.x = x + muzzleX;
        actor.y = y + muzzleY;
        int shotSpeed = FixedMath.multiplyFixed( SHOT_SPEED, Screen.columnToX( 2 ) );
        actor.speedX = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.COS_TABLE[angle] ) );
        actor.speedY = Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.SIN_TABLE[angle] ) );
        actor.speedX += speedX;
        actor.speedY += speedY;
        actor.setActorState( ( short )105 );
        Actor actor2 = createBossShot( ( short )200 );
        attachment.addActor( actor2, ( byte )9 );
        actor2.x = x + muzzleX;
        actor2.y = y + muzzleY;
        actor2.speedX = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.COS_TABLE[angle] ) );
        actor2.speedY = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.SIN_TABLE[angle] ) );
        actor2.speedX += speedX;
        actor2.speedY += speedY;
        actor2.setActorState( ( short )105 );
        angle += 10;
        if ( angle > 90 ) {
            phase++;
        }
    }

    /**
     * Fires the same mirrored pair as fireDoubleSpread, but the sweep runs downward from 90 and
     * ends when angle drops below 0.
     */
    public void fireAlternating() {
        Actor actor = createBossShot( ( short )200 );
        attachment.addActor( actor, ( byte )9 );
        actor.x = x + muzzleX;
        actor.y = y + muzzleY;
        int shotSpeed = FixedMath.multiplyFixed( SHOT_SPEED, Screen.columnToX( 2 ) );
        actor.speedX = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.COS_TABLE[angle] ) );
        actor.speedY = Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.SIN_TABLE[angle] ) );
        actor.speedX += speedX;
        actor.speedY += speedY;
        actor.setActorState( ( short )105 );
        Actor actor2 = createBossShot( ( short )200 );
        attachment.addActor( actor2, ( byte )9 );
        actor2.x = x + muzzleX;
        actor2.y = y + muzzleY;
        actor2.speedX = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.COS_TABLE[angle] ) );
        actor2.speedY = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.SIN_TABLE[angle] ) );
        actor2.speedX += speedX;
        actor2.speedY += speedY;
        actor2.setActorState( ( short )105 );
        angle -= 10;
        if ( angle < 0 ) {
            phase++;
        }
    }

    /**
     * Fires a single shot with both speeds negative. The sweep runs from 270 down to 180, and
     * phase advances once angle drops below 180.
     */
    public void fireRotating() {
        Actor actor = createBossShot( ( short )200 );
        attachment.addActor( actor, ( byte )9 );
        actor.x = x + muzzleX;
        actor.y = y + muzzleY;
        int dx = FixedMath.getInt( FlyGameScreen.instance.player.x - actor.x );
        int dy = FixedMath.getInt( FlyGameScreen.instance.player.y - actor.y );
        int distance = FixedMath.intSqrt( dx * dx + dy * dy );
        FixedMath.fromInt( dx );
        FixedMath.fromInt( dy );
        FixedMath.fromInt( distance );
        int shotSpeed = FixedMath.multiplyFixed( SHOT_SPEED, Screen.columnToX( 2 ) );
        actor.speedX = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.COS_TABLE[angle] ) );
        actor.speedY = -Math.abs( FixedMath.multiplyFixed( shotSpeed, FixedMath.SIN_TABLE[angle] ) );
        actor.speedX += speedX;
        actor.speedY += speedY;
        actor.setActorState( ( short )105 );
        angle -= 10;
        if ( angle < 180 ) {
            phase++;
        }
    }

    /**
     * Aims at the player like fireAimed, but at SHOT_SPEED scaled by Screen.columnToX(2), the
     * speed the sweep patterns use.
     */
    public void fireRing() {
        Actor actor = createBossShot( ( short )200 );
        attachment.addActor( actor, ( byte )9 );
        actor.x = x + muzzleX;
        actor.y = y + muzzleY;
        int dx = FixedMath.getInt( FlyGameScreen.instance.player.x - actor.x );
        int dy = FixedMath.getInt( FlyGameScreen.instance.player.y - actor.y );
        int distance = FixedMath.intSqrt( dx * dx + dy * dy );
        int nX = FixedMath.fromInt( dx );
        int nY = FixedMath.fromInt( dy );
        int nR = FixedMath.fromInt( distance );
        int shotSpeed = FixedMath.multiplyFixed( SHOT_SPEED, Screen.columnToX( 2 ) );
        actor.speedX = FixedMath.multiplyFixed( shotSpeed, FixedMath.divideFixed( nX, nR ) );
        actor.speedY = FixedMath.multiplyFixed( shotSpeed, FixedMath.divideFixed( nY, nR ) );
        actor.speedX += speedX;
        actor.speedY += speedY;
        actor.setActorState( ( short )105 );
    }

    /**
     * Boss 756 always fires aimed shots, and boss 757 runs its stage-based patterns.
     */
    public void fire( int elapsed ) {
        switch ( actorId ) {
        case 756:
            fireAimed();
            break;
        case 757:
            firePattern( elapsed );
            break;
        default:
            break;
        }
    }

    // stage selects the pattern set, phase steps through it
    private void firePattern( int elapsed ) {
        if ( stage == 0 ) {
            actionTimer -= elapsed;
            if ( actionTimer <= 0 ) {
                fireRing();
                actionTimer = 1800;
            }
        } else if ( stage == 1 ) {
            // Trace for stage 1: cycleTimer is 0 on first entry, so phase 0 ends after one frame
            // and sets angle to 90. Phase 1 fires a spread every 500 ms for ten shots, then phase
            // 2 fires rings every 1800 ms for the 10000 ms just loaded. Phase 3 starts from 270
            // for ten rotating shots, and then phase wraps to 0 for another 10000 ms of rings.
            if ( phase == 0 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireRing();
                    actionTimer = 1800;
                }
                cycleTimer -= elapsed;
                if ( cycleTimer < 0 ) {
                    phase++;
                    cycleTimer = 10000;
                    angle = 90;
                }
            } else if ( phase == 1 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireSpread();
                    actionTimer = 500;
                }
            } else if ( phase == 2 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireRing();
                    actionTimer = 1800;
                }
                cycleTimer -= elapsed;
                if ( cycleTimer < 0 ) {
                    phase++;
                    cycleTimer = 10000;
                    angle = 270;
                }
            } else if ( phase == 3 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireRotating();
                    actionTimer = 500;
                }
            }
        } else if ( stage == 2 ) {
            // Stage 2 keeps the same ring, sweep, ring, sweep rhythm, using fireAlternating from
            // 90 and fireDoubleSpread from 0.
            if ( phase == 0 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireRing();
                    actionTimer = 1800;
                }
                cycleTimer -= elapsed;
                if ( cycleTimer < 0 ) {
                    phase++;
                    cycleTimer = 10000;
                    angle = 90;
                }
            } else if ( phase == 1 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireAlternating();
                    actionTimer = 500;
                }
            } else if ( phase == 2 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireRing();
                    actionTimer = 1800;
                }
                cycleTimer -= elapsed;
                if ( cycleTimer < 0 ) {
                    phase++;
                    cycleTimer = 10000;
                    angle = 0;
                }
            } else if ( phase == 3 ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fireDoubleSpread();
                    actionTimer = 500;
                }
            }
        }
        // Each sweep method raises phase past 3 on its last shot, and this wrap restarts the
        // cycle.
        if ( phase > 3 ) {
            phase = 0;
        }
    }

    // keeps the linked segments trailing behind this one
    private void dragLinked() {
        if ( linkedActor > 0 ) {
            FlyGameActor linked = (FlyGameActor)attachment.getActor( linkedActor );
            if ( linked.actorState == 205 ) {
                // Each trailing segment sits 250 whole units to the right of the actor dragging
                // it. The recursion walks down the chain and stops at a segment not in 205 or at
                // one with no link (linkedActor starts at −1).
                linked.x = x + FixedMath.fromInt( 250 );
                linked.dragLinked();
            }
        }
    }

    /**
     * For the bobbing boss only the third hit changes state: it sends the boss to 216 to fly off.
     * Resetting phase starts the next stage's pattern at phase 0; cycleTimer is kept.
     */
    private void advanceStage() {
        stage++;
        if ( stage != 1 && stage != 2 && stage == 3 ) {
            setActorState( ( short )216 );
        }
        phase = 0;
    }

    /**
     * Hits 1 and 2 switch the chain segment to frames 1 and 2 of gob 48. Hit 3 moves it to 203,
     * which hands the fight to the next segment.
     */
    private void advanceBossStage() {
        stage++;
        if ( stage == 1 ) {
            mainGob = new Point2( ( short )48, 1 );
        } else if ( stage == 2 ) {
            mainGob = new Point2( ( short )48, 2 );
        } else if ( stage == 3 ) {
            setActorState( ( short )203 );
        }
        gobId = mainGob;
    }

    /**
     * dragLinked runs before this actor moves, so the segments are placed from this actor's x at
     * the start of the frame.
     */
    private void updateChainBoss( int elapsed, int deltaTime ) {
        dragLinked();
        advanceSprite( elapsed );
        moveByVelocity( deltaTime );
        // Whole-unit x relative to the root actor; comparing it with mapWidth tells whether the
        // segment has reached the right edge of the view.
        int locX = FixedMath.getInt( x - attachment.rootActor.x );
        switch ( actorState ) {
        // In 201 speedX is 0 (set on entry), so the segment waits until the view reaches it and
        // then starts the chase.
        case 201:
            if ( locX < Screen.mapWidth ) {
                setActorState( ( short )202 );
            }
            break;
        case 202: {
            int playerOffset = FixedMath.getInt( x - FlyGameScreen.instance.player.x );
            int playerOffsetFixed = x - FlyGameScreen.instance.player.x;
            // Keeps the boss's offset from the player between xNearThreshold and xFarThreshold.
            // Inside that band it moves at baseSpeed. Closer than xNearThreshold, it speeds up
            // linearly from baseSpeed at the bound to baseSpeed + boostSpeed at offset 0. Farther
            // than xFarThreshold, it slows from baseSpeed at that bound to 0 at xEnd. An offset
            // exactly on a bound leaves speedX unchanged.
            if ( playerOffset < xFarThreshold && playerOffset > xNearThreshold ) {
                speedX = baseSpeed;
            } else if ( playerOffset < xNearThreshold ) {
                speedX = FixedMath.multiplyFixed( FixedMath.divideFixed( xOffset - playerOffsetFixed, xOffset ), boostSpeed ) + baseSpeed;
            } else if ( playerOffset > xFarThreshold ) {
                speedX = FixedMath.multiplyFixed( FixedMath.divideFixed( FixedMath.fromInt( xEnd ) - playerOffsetFixed, xRange ), baseSpeed );
            }
            // Sets a floor of 40 whole units on speedX. Past xEnd the slow-down ratio turns
            // negative, and this floor keeps the boss moving forward.
            if ( speedX < FixedMath.fromInt( 40 ) ) {
                speedX = FixedMath.fromInt( 40 );
            }
            // Fires every 1800 ms while chasing.
            actionTimer -= elapsed;
            if ( actionTimer <= 0 ) {
                fire( elapsed );
                actionTimer = 1800;
            }
            break;
        }
        // After the last segment falls it retreats. Once its x is more than half its gob width
        // left of the view, the level is completed.
        case 204:
            if ( locX < 0 - ( GameCore.gobInstance.getGob( gobId ).width >> 1 ) ) {
                paintBase = true;
                FlyGameScreen.instance.completeLevel();
            }
            break;
        // dragLinked sets the x of trailing segments each frame; once they are on screen they fire
        // every 1800 ms.
        case 205:
            if ( locX < Screen.mapWidth ) {
                actionTimer -= elapsed;
                if ( actionTimer <= 0 ) {
                    fire( elapsed );
                    actionTimer = 1800;
                }
            }
            break;
        case 206:
            // Each segment waits its own launchTimer (1500 ms) before going to 201. Meanwhile,
            // while it is more than xNearThreshold past the right edge, it matches the player's
            // speed so it stays off screen.
            launchTimer -= elapsed;
            if ( launchTimer < 0 ) {
                setActorState( ( short )201 );
                break;
            }
            if ( locX > Screen.mapWidth + xNearThreshold ) {
                speedX = FlyGameScreen.instance.player.getSpeed();
            }
            break;
        default:
            break;
        }
    }

    public void setMuzzle( int nX, int nY ) {
        muzzleX = nX;
        muzzleY = nY;
    }

    public void setBobBase( int nY ) {
        baseY = nY;
    }

    public void updateBob( int elapsed, int deltaTime ) {
        if ( bobbing ) {
            y = baseY + FixedMath.multiplyFixed( FixedMath.SIN_TABLE[bobAngle], bobAmplitude );
            // The angle advances by elapsed / 8 degrees: a 40 ms frame adds 5, so one full bob
            // takes 2880 ms. A single subtraction keeps the index within 0–359 only while one step
            // adds less than 360, that is, for frames under 2880 ms.
            bobAngle += ( elapsed >> 3 );
            if ( bobAngle >= 360 ) {
                bobAngle -= 360;
            }
        }
    }

    /**
     * The bobbing boss rides along at the player's speed for 5000 ms in 210. In 211 it moves at
     * columnToX(50) until its x is left of column 112, and in 212 it matches the player's speed
     * and fires, dropping back to 211 if it drifts past column 121. The bob is skipped in 216 so
     * that speedY can carry the boss away.
     */
    public void updateBobbingBoss( int elapsed, int deltaTime ) {
        advanceSprite( elapsed );
        moveByVelocity( deltaTime );

        if ( actorState != 216 ) {
            updateBob( elapsed, deltaTime );
        }

        int locX = FixedMath.getInt( x - attachment.rootActor.x );
        int locY = FixedMath.getInt( y - attachment.rootActor.y );
        switch ( actorState ) {
        case 210:
            countdown -= elapsed;
            speedX = FlyGameScreen.instance.player.getSpeed();
            if ( countdown < 0 ) {
                setActorState( ( short )211 );
            }
            break;
        case 211:
            if ( locX < Screen.getColumnX( 112 ) ) {
                setActorState( ( short )212 );
            }
            break;
        case 212:
            speedX = FlyGameScreen.instance.player.getSpeed();
            actionTimer -= elapsed;
            fire( elapsed );
            if ( locX > Screen.getColumnX( 121 ) ) {
                setActorState( ( short )211 );
            }
            break;
        case 216: {
            Sprite gob = GameCore.gobInstance.getGob( gobId );
            // The boss leaves 216 for 215, which completes the level, once its view x or y is more
            // than half its gob size below 0.
            if ( locX >= 0 - ( gob.width >> 1 ) && locY >= 0 - ( gob.height >> 1 ) ) {
                break;
            }
            setActorState( ( short )215 );
            break;
        }
        default:
            break;
        }
    }

    public void updateBoss( int elapsed, int deltaTime ) {
        switch ( actorId ) {
        case 756:
            updateChainBoss( elapsed, deltaTime );
            break;
        case 757:
            updateBobbingBoss( elapsed, deltaTime );
            break;
        default:
            break;
        }
    }

    /**
     * A chain segment can be hit only in 202 and the bobbing boss only in 212; in other states a
     * projectile has no effect here.
     */
    public void onCollideBoss( FlyGameActor nActor ) {
        switch ( actorState ) {
        case 202:
            // Only a projectile already in 103 counts as a hit. A flying projectile switches to
            // 103 in its own handler when it touches an isBoss actor.
            if ( nActor.isProjectile() && nActor.actorState == 103 ) {
                advanceBossStage();
            }
            break;
        case 212:
            if ( nActor.isProjectile() && nActor.actorState == 103 ) {
                advanceStage();
            }
            break;
        default:
            break;
        }
    }

    private void drawShaking( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        // nextInt() % 3 gives −2 to 2, because Java's remainder keeps the sign of a negative
        // dividend.
        int shakeX = nX + Screen.random.nextInt() % 3;
        int shakeY = nY + Screen.random.nextInt() % 3;
        Sprite sprite = GameCore.gobInstance.getGob( gobId );
        if ( actorId == 757 ) {
            sprite.draw( graphics, shakeX, shakeY, 2 );
        } else {
            sprite.draw( graphics, shakeX, shakeY, 0 );
        }
    }

    private void drawBoss( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        // When paintBase is false, paint skipped the base sprite, so the boss draws it here with a
        // jitter.
        if ( ! paintBase ) {
            drawShaking( graphics, canvas, nX, nY );
        }
        // From the first hit on, the boss's effect animation is painted at a per-boss offset, and
        // spriteId is switched to it.
        if ( stage > 0 ) {
            spriteId = effectSprite;
            Sprite2 animation = GameCore.animInstance.getAnimation( effectSprite );
            if ( actorId == 756 ) {
                animation.paint( graphics, nX + FixedMath.getInt( Screen.columnToX( 35 ) ), nY - FixedMath.getInt( Screen.rowToY( 10 ) ), 0 );
            }
            if ( actorId == 757 ) {
                animation.paint( graphics, nX + FixedMath.getInt( Screen.columnToX( 40 ) ), nY - FixedMath.getInt( Screen.rowToY( 25 ) ), 0 );
            }
        }
    }

    public void onBossStateEnter() {
        switch ( actorState ) {
        // 200 only passes through to 201.
        case 200:
            active = false;
            setActorState( ( short )201 );
            paintBase = true;
            break;
        case 201:
            active = false;
            speedX = 0;
            break;
        case 202:
            paintBase = true;
            active = true;
            speedX = FixedMath.multiplyFixed( FlyGameScreen.instance.player.getSpeed(), FixedMath.CHASE_RATIO );
            break;
        // In 203 the segment stops and goes inactive. If it leads another segment, that segment is
        // sent to 206 and makes its own launch, approach and chase; only the last segment, which
        // has no link, awards points and retreats through 204.
        case 203:
            speedX = -FixedMath.multiplyFixed( FlyGameScreen.instance.player.getSpeed(), 0L );
            if ( linkedActor > 0 ) {
                ((FlyGameActor)attachment.getActor( linkedActor )).setActorState( ( short )206 );
            } else {
                awardPoints( false, 102 );
                setActorState( ( short )204 );
            }
            active = false;
            break;
        // paintBase false makes drawBoss draw the shaking copy during the retreat.
        case 204:
            speedX = FixedMath.multiplyFixed( FlyGameScreen.instance.player.getSpeed(), FixedMath.TWO_THIRDS );
            paintBase = false;
            break;
        case 205:
            paintBase = true;
            active = false;
            break;
        // While waiting in 206 the segment follows at RETREAT_RATIO of the player's speed.
        case 206:
            speedX = FixedMath.multiplyFixed( FlyGameScreen.instance.player.getSpeed(), FixedMath.RETREAT_RATIO );
            active = false;
            break;
        case 210:
            countdown = 5000;
            active = false;
            break;
        case 211:
            speedX = Screen.columnToX( 50 );
            break;
        case 212:
            active = true;
            bobbing = true;
            break;
        case 215:
            paintBase = true;
            FlyGameScreen.instance.completeLevel();
            break;
        // The boss flies off with the player's speedX scaled by TWO_THIRDS and a speedY of −30
        // whole units, and awards points once on entry.
        case 216:
            speedX = FixedMath.multiplyFixed( FlyGameScreen.instance.player.speedX, FixedMath.TWO_THIRDS );
            speedY = -FixedMath.fromInt( 30 );
            paintBase = false;
            awardPoints( false, 103 );
            break;
        default:
            break;
        }
    }

    public void onBossStateExit() {}

    /**
     * Every static create method works the same way: construct with the kind's flag so its init
     * method runs, then call setState with the requested state.
     */
    public static FlyGameActor createSpecialInState( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )1024, nActorId );
        actor.setState( nState );
        return actor;
    }

    public static FlyGameActor createSpecial( short nActorId ) {
        return createSpecialInState( nActorId, ( short )0 );
    }

    public static FlyGameActor createFlare( short nActorId ) {
        return createFlareInState( nActorId, ( short )0 );
    }

    public static FlyGameActor createFlareInState( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )4, nActorId );
        actor.setState( nState );
        return actor;
    }

    public static FlyGameActor createTurretInState( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )8, nActorId );
        actor.setState( nState );
        return actor;
    }

    public static FlyGameActor createScorePopup( short nActorId ) {
        return new FlyGameActor( ( short )128, nActorId );
    }

    public static FlyGameActor createBeamInState( short nActorId, short nState ) {
        FlyGameActor actor = new FlyGameActor( ( short )32, nActorId );
        actor.setState( nState );
        return actor;
    }

    /**
     * isHelper and isNeutral test typeFlags for equality, while the other tests check a single
     * bit.
     */
    public boolean isHelper() {
        if ( typeFlags == 64 ) {
            return true;
        }
        return false;
    }

    public boolean isProjectile() {
        if ( ( typeFlags & 1 ) != 0 ) {
            return true;
        }
        return false;
    }

    public boolean isPortal() {
        if ( ( typeFlags & 0x4000 ) != 0 ) {
            return true;
        }
        return false;
    }

    public boolean isBoss() {
        if ( ( typeFlags & 0x400 ) != 0 ) {
            return true;
        }
        return false;
    }

    public boolean isBossShot() {
        if ( ( typeFlags & 0x800 ) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * typeFlags 0 marks the hero, the only kind built by the public constructor.
     */
    public boolean isNeutral() {
        if ( typeFlags == 0 ) {
            return true;
        }
        return false;
    }

    public boolean isTurret() {
        if ( ( typeFlags & 8 ) != 0 ) {
            return true;
        }
        return false;
    }

    public boolean isFlare() {
        if ( ( typeFlags & 4 ) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Turret 30 takes a placement as its patrol centre, so it patrols columnToX(40) either side of
     * where it is put. setTilePosition scales tile coordinates by TILE_SIZE first.
     */
    public void setPosition( int nX, int nY ) {
        switch ( actorId ) {
        case 30:
            setOrigin( nX, nY, Screen.columnToX( 40 ) );
            break;
        default:
            super.setPosition( nX, nY );
            break;
        }
    }

    public void setTilePosition( int gX, int gY ) {
        switch ( actorId ) {
        case 30:
            setOrigin( gX * Screen.TILE_SIZE, gY * Screen.TILE_SIZE, Screen.columnToX( 40 ) );
            break;
        default:
            super.setTilePosition( gX, gY );
            break;
        }
    }

    public void paint( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        if ( paintBase ) {
            super.paint( graphics, canvas, nX, nY );
        }
        // Kinds 0 and 512 are painted exactly once whatever paintBase is: above when it is true,
        // here when it is false.
        switch ( typeFlags ) {
        case 0:
        case 512:
            if ( ! paintBase ) {
                super.paint( graphics, canvas, nX, nY );
            }
            break;
        // A projectile draws the pick-up marker only while it waits in 100.
        case 1:
            if ( actorState == 100 ) {
                drawBlink( graphics, canvas, nX, nY );
            }
            break;
        case 4:
            drawFlare( graphics, canvas, nX, nY );
            break;
        case 8:
            drawTurret( graphics, canvas, nX, nY );
            break;
        case 32:
            drawTargetLock( graphics, canvas, nX, nY );
            break;
        case 128:
            drawScore( graphics, canvas, nX, nY );
            break;
        case 1024:
            drawBoss( graphics, canvas, nX, nY );
            break;
        case 8192:
            drawBossBar( graphics, canvas, nX, nY );
            break;
        default:
            break;
        }
    }

    /**
     * The cast requires every colliding actor to be a FlyGameActor. The init methods OR in the
     * same bit the constructor already stored, so typeFlags keeps the exact value these switches
     * match.
     */
    public void onCollide( Actor actor ) {
        FlyGameActor nActor = (FlyGameActor)actor;
        switch ( typeFlags ) {
        case 1:
            onCollideProjectile( nActor );
            break;
        case 4:
            onCollideFlare( nActor );
            break;
        case 8:
            onCollideTurret( nActor );
            break;
        case 16:
            onCollidePowerup( nActor );
            break;
        case 256:
            onCollideFinishLine( nActor );
            break;
        case 1024:
            onCollideBoss( nActor );
            break;
        case 2048:
            onCollideBossShot( nActor );
            break;
        case 16384:
            onCollidePortal( nActor );
            break;
        default:
            break;
        }
    }

    /**
     * The projectile handler serves both entry and exit, and the boss banner only sets its slide
     * speed on entry.
     */
    public void onStateEnter() {
        switch ( typeFlags ) {
        case 1:
            updateProjectileState();
            break;
        case 4:
            onFlareStateEnter();
            break;
        case 8:
            onTurretStateEnter();
            break;
        case 1024:
            onBossStateEnter();
            break;
        case 2048:
            onBossShotStateEnter();
            break;
        case 8192:
            setSlideSpeed();
            break;
        default:
            break;
        }
    }

    public void onStateExit() {
        switch ( typeFlags ) {
        case 1:
            updateProjectileState();
            break;
        case 30:
            onTurretStateExit();
            break;
        case 1024:
            onBossStateExit();
            break;
        case 2048:
            onBossShotStateExit();
            break;
        default:
            break;
        }
    }

    /**
     * Frees every animation handle a kind may have allocated. Fields a kind never set keep their
     * default 0, and breakSprite may be −1.
     */
    public void release() {
        super.release();

        GameCore.animInstance.removeAnimation( burstSprite );
        GameCore.animInstance.removeAnimation( flashSprite );
        GameCore.animInstance.removeAnimation( shotSprite );
        GameCore.animInstance.removeAnimation( deathSprite );
        GameCore.animInstance.removeAnimation( closeSprite );
        GameCore.animInstance.removeAnimation( breakSprite );
        GameCore.animInstance.removeAnimation( openSprite );
        GameCore.animInstance.removeAnimation( beamEffect );
        GameCore.animInstance.removeAnimation( idleSprite );
        GameCore.animInstance.removeAnimation( hitSprite );
        GameCore.animInstance.removeAnimation( fireSprite );
        GameCore.animInstance.removeAnimation( effectSprite );
    }

    private void startMoving() {
        switch ( actorId ) {
        case 104:
        case 120:
        case 121:
        case 122:
            attachment.moveActorToLayer( this, ( byte )7 );
            setActorState( ( short )253 );
            break;
        default:
            break;
        }
    }

    /**
     * Runs once the actor is in attachment, so group ids exist. Actor id 130 moves to layer 8,
     * beams spawn their flares, the finish line sizes itself, and the chain boss spawns its
     * segments.
     */
    public void onAdded() {
        if ( actorId == 130 ) {
            attachment.moveActorToLayerById( getGroup(), ( byte )8 );
        }

        switch ( typeFlags ) {
        case 32:
            onBeamAdded();
            break;
        case 256:
            sizeFinishLine();
            break;
        case 1024:
            spawnChildren();
            break;
        default:
            break;
        }
    }

    public void updateMotion( int elapsed, int deltaTime ) {
        // Flares 104 and 120–122 change to layer 7 and start moving (253) on the first update
        // where onScreen is set and wasOnScreen is not.
        if ( onScreen && ! wasOnScreen ) {
            startMoving();
        }

        switch ( typeFlags ) {
        case 0:
            super.updateMotion( elapsed, deltaTime );
            break;
        case 1:
            updateProjectile( elapsed, deltaTime );
            break;
        case 4:
            updateFlare( elapsed, deltaTime );
            break;
        case 8:
            updateTurret( elapsed, deltaTime );
            break;
        case 128:
            updateScorePopup( elapsed, deltaTime );
            break;
        // Debris removes itself once its animation finishes.
        case 512:
            advanceSprite( elapsed );
            if ( getFinished() ) {
                attachment.removeActor( this );
            }
            break;
        case 1024:
            updateBoss( elapsed, deltaTime );
            break;
        case 2048:
            updateBossShot( elapsed, deltaTime );
            break;
        case 4096:
            updateSwarm( elapsed, deltaTime );
            break;
        case 8192:
            updateSlideIn( elapsed, deltaTime );
            break;
        case 16384:
            updatePortal( elapsed, deltaTime );
            break;
        default:
            break;
        }
    }

    /**
     * Builds a fresh actor of the same kind and id; position, state and timers come from the init
     * method, not from this actor.
     */
    public Actor copy( short setId, short tag ) {
        return new FlyGameActor( typeFlags, actorId );
    }

    /**
     * Projectiles start in 100, waiting to be picked up. Id 10 plays animation 43, and id 11 also
     * gets a close animation that is used when it is thrown.
     */
    private void initProjectile( short nActorId ) {
        typeFlags |= 1;
        this.actorId = nActorId;
        setActorState( ( short )100 );
        switch ( this.actorId ) {
        case 10:
            mainGob = new Point2( ( short )43, 0 );
            altGob = new Point2( ( short )43, 0 );
            fireSprite = GameCore.animInstance.addAnimation( ( short )43, 15360, 1 );
            setGob( mainGob );
            break;
        case 11:
            mainGob = new Point2( ( short )58, 0 );
            altGob = mainGob;
            fireSprite = GameCore.animInstance.addAnimation( ( short )58, 15363, 1 );
            closeSprite = GameCore.animInstance.addAnimation( ( short )58, 15363, 0 );
            setGob( mainGob );
            break;
        default:
            Log.checkCondition( false, "FlyGameActor - creating illegal PROJECTILE of ID: " + this.actorId );
            break;
        }

        if ( gobId == null ) {
            gobId = mainGob;
        }
    }

    /**
     * Entry actions: 100 is the visible pick-up, and 101 is carried (hidden, inactive, swapped to
     * altGob). 102 is thrown (frame 1 of gob 43, layer 9, close animation when present), and 103
     * explodes in place with the fire animation.
     */
    private void updateProjectileState() {
        switch ( actorState ) {
        case 100:
            visible = true;
            active = true;
            break;
        case 101:
            active = false;
            visible = false;
            gobId = altGob;
            if ( shotSprite > 0 ) {
                renderMode = 2;
                spriteId = shotSprite;
            }
            break;
        case 102:
            mainGob = new Point2( ( short )43, 1 );
            active = true;
            visible = true;
            attachment.moveActorToLayer( this, ( byte )9 );
            gobId = mainGob;
            if ( closeSprite > 0 ) {
                renderMode = 2;
                spriteId = closeSprite;
            }
            break;
        case 103:
            active = false;
            visible = true;
            speedX = 0;
            speedY = 0;
            if ( fireSprite > 0 ) {
                renderMode = 2;
                spriteId = fireSprite;
            }
            break;
        default:
            break;
        }
    }

    private void drawBlink( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        GameCore.gobInstance.getGobFrame( 38, 20 ).draw( graphics, nX, nY - blinkOffset, 0 );
    }

    /**
     * In 100 the marker blinks. In 102 the projectile flies until it reaches the floor height or
     * passes the right side of the map, and in 103 it waits for the explosion animation to end and
     * then removes itself.
     */
    private void updateProjectile( int elapsed, int deltaTime ) {
        switch ( actorState ) {
        case 100:
            if ( blinkTimer > 0 ) {
                blinkTimer -= elapsed;
                break;
            }
            if ( blinkOffset == 3 ) {
                blinkOffset = 0;
            } else {
                blinkOffset = 3;
            }
            blinkTimer = 250;
            break;
        case 102: {
            advanceSprite( elapsed );
            moveByVelocity( deltaTime );
            int floorY;
            // In chapter 1 the floor test uses getFloorY minus 50 rows.
            if ( FlyGameScreen.instance.getChapter() != 1 ) {
                floorY = FlyGameScreen.instance.getFloorY();
            } else {
                floorY = FlyGameScreen.instance.getFloorY() - Screen.rowToY( 50 );
            }
            // y at or below floorY ends the flight with an explosion.
            if ( y <= floorY ) {
                setActorState( ( short )103 );
            }
            // Also removes the projectile once x exceeds the root actor's x by more than
            // Screen.mapPixelWidth.
            if ( x - attachment.rootActor.x > Screen.mapPixelWidth ) {
                attachment.removeActor( this );
            }
            break;
        }
        case 103:
            advanceSprite( elapsed );
            if ( getFinished() ) {
                attachment.removeActor( this );
            }
            break;
        default:
            break;
        }
    }

    private void onCollideProjectile( FlyGameActor nActor ) {
        switch ( actorState ) {
        case 100:
            if ( nActor.isNeutral() ) {
                // An actor with typeFlags 0 is treated as the hero, and this cast requires every
                // such actor to be a Hero.
                Hero hero = (Hero)nActor;
                // A hero already carrying a projectile leaves this one where it is. Otherwise the
                // two link to each other by group id, and the projectile rides along hidden in
                // 101.
                if ( ! hero.projectileOut ) {
                    hero.attachProjectile( getGroup() );
                    linkedActor = hero.getGroup();
                    setActorState( ( short )101 );
                    attachment.moveActorToLayer( this, ( byte )9 );
                }
            }
            break;
        case 102:
            // A flying projectile explodes (103) on turrets, flares, helpers and isBoss actors,
            // except flare 114 and, for projectile 11, turrets 36, 37 and 40.
            if ( ! nActor.isTurret() && ! nActor.isFlare() && ! nActor.isHelper() && ! nActor.isBoss() ) {
                break;
            }
            if ( nActor.isFlare() && nActor.actorId == 114 ) {
                return;
            }
            if ( nActor.isTurret() && actorId == 11 && ( nActor.actorId == 37 || nActor.actorId == 36 || nActor.actorId == 40 ) ) {
                return;
            }
            setActorState( ( short )103 );
            break;
        default:
            break;
        }
    }

    /**
     * Points come from FlyGameScreen.computePoints for this actor's id and the neutral flag. A
     * zero result shows nothing; any other result shows a popup at this actor's position.
     */
    public void awardPoints( boolean neutral, int reason ) {
        int points = FlyGameScreen.instance.computePoints( actorId, neutral );
        if ( points != 0 ) {
            FlyGameScreen.instance.spawnPopup( points, x, y );
        }
    }

    /**
     * Flares start in 250, except 103, which begins patrolling in 253 with a fire animation.
     * mainGob is the intact frame and secondGob the frame shown after a hit.
     */
    private void initFlare( short nActorId ) {
        this.actorId = nActorId;
        typeFlags |= 4;
        visible = true;
        active = true;
        setActorState( ( short )250 );
        switch ( this.actorId ) {
        case 101:
            mainGob = new Point2( ( short )50, 0 );
            secondGob = new Point2( ( short )50, 1 );
            break;
        case 102:
            mainGob = new Point2( ( short )50, 2 );
            secondGob = new Point2( ( short )50, 3 );
            break;
        case 103:
            speedX = Screen.columnToX( 30 );
            speedY = 0;
            fireSprite = GameCore.animInstance.addAnimation( ( short )45, 18433, 3 );
            mainGob = new Point2( ( short )45, 1 );
            setActorState( ( short )253 );
            break;
        case 104:
            mainGob = new Point2( ( short )46, 0 );
            secondGob = new Point2( ( short )46, 0 );
            break;
        case 105:
            mainGob = new Point2( ( short )59, 0 );
            secondGob = new Point2( ( short )59, 0 );
            openSprite = GameCore.animInstance.addAnimation( ( short )59, 20480, 0 );
            hitSprite = GameCore.animInstance.addAnimation( ( short )59, 20480, 0 );
            break;
        case 106:
            mainGob = new Point2( ( short )61, 0 );
            secondGob = new Point2( ( short )61, 0 );
            break;
        case 107:
            mainGob = new Point2( ( short )62, 0 );
            secondGob = new Point2( ( short )62, 0 );
            break;
        case 108:
            mainGob = new Point2( ( short )60, 0 );
            secondGob = new Point2( ( short )60, 0 );
            break;
        case 110:
            mainGob = new Point2( ( short )71, 0 );
            secondGob = new Point2( ( short )71, 0 );
            break;
        case 111:
            mainGob = new Point2( ( short )70, 0 );
            secondGob = new Point2( ( short )70, 0 );
            break;
        case 112:
            mainGob = new Point2( ( short )72, 0 );
            secondGob = new Point2( ( short )72, 0 );
            break;
        case 114:
            mainGob = new Point2( ( short )63, 0 );
            secondGob = new Point2( ( short )38, 20 );
            break;
        case 120:
            mainGob = new Point2( ( short )55, 0 );
            secondGob = new Point2( ( short )55, 0 );
            break;
        case 121:
            mainGob = new Point2( ( short )55, 0 );
            secondGob = new Point2( ( short )55, 0 );
            break;
        case 122:
            mainGob = new Point2( ( short )56, 0 );
            secondGob = new Point2( ( short )56, 1 );
            break;
        case 130:
            mainGob = new Point2( ( short )19, 0 );
            secondGob = new Point2( ( short )19, 1 );
            break;
        default:
            break;
        }
        // Only flare 105 has an open animation. Every other id must have set mainGob above, and
        // ids with no case leave it null.
        if ( openSprite > 0 ) {
            renderMode = 2;
            spriteId = openSprite;
            gobId = mainGob;
        } else {
            Log.checkCondition( mainGob != null, "COLLISON GOB-ID must not be bull, fly game acotr ID: " + this.actorId );
            setGob( mainGob );
        }
    }

    /**
     * Flare 114 always draws the blinking marker above its gob. Flare 103 draws a line to its beam
     * while patrolling, and flares 105–112 draw a shaken copy while broken in 252.
     */
    private void drawFlare( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        if ( actorId == 114 ) {
            Sprite sprite = GameCore.gobInstance.getGob( gobId );
            GameCore.gobInstance.getGobFrame( 38, 20 ).draw( graphics, nX + sprite.width / 4, nY - sprite.height - blinkOffset, 0 );
        }
        switch ( actorId ) {
        case 103:
            if ( actorState == 253 ) {
                // linkedActor is set by onBeamAdded when beam 210 creates this flare.
                Actor linked = (FlyGameActor)attachment.getActor( linkedActor );
                int targetX = FixedMath.getInt( linked.x - attachment.rootActor.x );
                // Screen y is mapHeight minus the world offset, so world y and screen y run in
                // opposite directions.
                int targetY = Screen.mapHeight - FixedMath.getInt( linked.y - attachment.rootActor.y );
                graphics.setColor( 0 );
                GameCanvas.drawLine( graphics, nX - 2, nY, targetX, targetY );
            }
            break;
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
            if ( actorState == 252 ) {
                int shakeX = nX + Screen.random.nextInt() % 3;
                int shakeY = nY + Screen.random.nextInt() % 2;
                if ( renderMode == 2 ) {
                    GameCore.animInstance.getAnimation( spriteId ).paint( graphics, shakeX, shakeY, 0 );
                    break;
                }
                GameCore.gobInstance.getGob( gobId ).draw( graphics, shakeX, shakeY, 0 );
            }
            break;
        default:
            break;
        }
    }

    private void onCollideFlare( FlyGameActor nActor ) {
        // Flares ignore other flares, turrets and debris (512), and the test below ignores boss
        // shots and isBoss actors.
        if ( typeFlags == 4 && nActor.typeFlags == 4 ) {
            return;
        }
        if ( typeFlags == 4 && nActor.typeFlags == 8 ) {
            return;
        }
        if ( typeFlags == 4 && nActor.typeFlags == 512 ) {
            return;
        }
        if ( ! nActor.isBossShot() && ! nActor.isBoss() ) {
            // Hero contact in an active state (250, 253 or 255): flare 104 becomes the shield, and
            // flare 114 may hand over a projectile but stays. The rest break with a screen shake
            // and award points, except in 255, where a flare that has already recovered gives no
            // points.
            if ( nActor.isNeutral() ) {
                switch ( actorState ) {
                case 250:
                case 253:
                case 255:
                    if ( actorId == 104 ) {
                        setActorState( ( short )254 );
                        return;
                    }
                    if ( ! FlyGameScreen.instance.player.projectileOut ) {
                        FlyGameActor projectile;
                        switch ( actorId ) {
                        case 114:
                            // Flare 114 gives a projectile only after 3000 ms of charge. The
                            // projectile is placed at the player, linked both ways and parked in
                            // 101, just as if the hero had picked it up.
                            if ( spawnCounter >= 3000 ) {
                                projectile = createProjectile( ( short )10 );
                                spawnCounter = 0;
                                break;
                            }
                            return;
                        default:
                            projectile = null;
                            break;
                        }
                        if ( projectile != null ) {
                            projectile.x = FlyGameScreen.instance.player.x;
                            projectile.y = FlyGameScreen.instance.player.y;
                            attachment.addActor( projectile, FlyGameScreen.instance.player.getLayerId() );
                            projectile.active = false;
                            projectile.linkedActor = FlyGameScreen.instance.player.getGroup();
                            FlyGameScreen.instance.player.attachProjectile( projectile.getGroup() );
                            projectile.setActorState( ( short )101 );
                        }
                    }
                    if ( actorId == 114 ) {
                        return;
                    }
                    attachment.shake( 500, 5 );
                    if ( actorState != 255 ) {
                        awardPoints( nActor.isNeutral(), 3 );
                    }
                    setActorState( ( short )251 );
                    setActorState( ( short )251 );
                    break;
                default:
                    break;
                }
            } else {
                // Contact with a non-hero: a helper ends flare 104's shield, and points are given
                // while the player has a projectile out. Flares 114, 120 and 121 survive; the rest
                // break and award more points.
                if ( actorId == 104 && nActor.isHelper() ) {
                    countdown = 0;
                    active = false;
                    FlyGameScreen.instance.player.mirrored = false;
                }
                if ( FlyGameScreen.instance.player.projectileOut && actorState != 255 ) {
                    awardPoints( nActor.isNeutral(), 4 );
                }
                if ( actorId == 114 || actorId == 120 || actorId == 121 ) {
                    return;
                }
                setActorState( ( short )251 );
                awardPoints( nActor.isNeutral(), 5 );
            }
            return;
        }
    }

    private void onFlareStateEnter() {
        switch ( actorState ) {
        case 250:
            active = true;
            paintBase = true;
            break;
        // 251 breaks the flare. Flares 105–112 and 114 will recover after 1000 ms, and 120–122
        // tumble away diagonally. A flare with a fire animation plays it first, and updateFlare
        // moves on when it ends; the others go straight to 252.
        case 251:
            active = false;
            switch ( actorId ) {
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 114:
                countdown = 1000;
                paintBase = false;
                break;
            case 120:
            case 121:
            case 122:
                setVelocity( -SCROLL_SPEED, SCROLL_SPEED );
                break;
            default:
                break;
            }
            if ( fireSprite > 0 ) {
                renderMode = 2;
                spriteId = fireSprite;
                break;
            }
            setActorState( ( short )252 );
            break;
        // 252 shows the hit: flare 130 bounces and blinks for 800 ms, and a hit animation or
        // secondGob is shown when present. A flare with neither is removed.
        case 252:
            if ( actorId == 130 ) {
                speedX = FixedMath.BOUNCE_X;
                speedY = -FixedMath.BOUNCE_Y;
                lifeTimer = 800;
                flipTimer = 100;
            }
            if ( hitSprite > 0 ) {
                renderMode = 2;
                spriteId = hitSprite;
                break;
            }
            if ( secondGob != null ) {
                setGob( secondGob );
                break;
            }
            attachment.removeActor( this );
            break;
        // 253 sets the travel velocity: 104 moves vertically at rowToY(20), and 120–122 scroll
        // left at SCROLL_SPEED.
        case 253:
            switch ( actorId ) {
            case 104:
                setVelocity( 0, Screen.rowToY( 20 ) );
                return;
            case 120:
            case 121:
            case 122:
                setVelocity( -SCROLL_SPEED, 0 );
                return;
            default:
                return;
            }
        case 254:
            // 254 turns flare 104 into a shield on layer 9 for 5000 ms.
            countdown = 5000;
            active = false;
            attachment.moveActorToLayer( this, ( byte )9 );
            break;
        case 255:
            // 255 is the recovered flare, collidable and drawn again.
            active = true;
            paintBase = true;
            break;
        default:
            break;
        }
    }

    /**
     * Runs per-id upkeep first, then the state timers, then the off-screen removal of flares
     * 120–122.
     */
    private void updateFlare( int elapsed, int deltaTime ) {
        advanceSprite( elapsed );
        switch ( actorId ) {
        case 104:
            // In 253 the state switch below moves this flare, so it is not moved twice in one frame.
            if ( actorState != 253 ) {
                moveByVelocity( deltaTime );
            }
            // The falling flare is removed once y exceeds getTopY.
            if ( y > FlyGameScreen.instance.getTopY() ) {
                attachment.removeActor( this );
                return;
            }
            break;
        case 114:
            // Flare 114 charges toward a projectile and blinks its marker on the same 250 ms cycle
            // as a waiting projectile.
            if ( spawnCounter < 3000 ) {
                spawnCounter += elapsed;
            }
            if ( blinkTimer > 0 ) {
                blinkTimer -= elapsed;
                break;
            }
            if ( blinkOffset == 3 ) {
                blinkOffset = 0;
            } else {
                blinkOffset = 3;
            }
            blinkTimer = 250;
            break;
        default:
            break;
        }

        switch ( actorState ) {
        // 251 lasts as long as the fire animation.
        case 251:
            if ( getFinished() ) {
                setActorState( ( short )252 );
            }
            break;
        case 252:
            switch ( actorId ) {
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 114:
                // Broken flares recover into 255 after the 1000 ms countdown.
                countdown -= elapsed;
                if ( countdown <= 0 ) {
                    setActorState( ( short )255 );
                }
                break;
            // Flare 130's bounce: it moves with its bounce velocity, flips visibility every 100 ms
            // and is removed after 800 ms.
            case 130:
                lifeTimer -= elapsed;
                flipTimer -= elapsed;
                moveByVelocity( deltaTime );
                if ( flipTimer < 0 ) {
                    visible = ! visible;
                    flipTimer = 100;
                }
                if ( lifeTimer < 0 ) {
                    attachment.removeActorById( getGroup() );
                    lifeTimer = 0;
                    flipTimer = 0;
                }
                break;
            default:
                break;
            }
            break;
        case 253:
            // Moving flares: 103 patrols its span and the others fly with their velocity; a
            // finished animation sends the flare to 252.
            switch ( actorId ) {
            case 103:
                patrol( deltaTime );
                break;
            default:
                FixedMath.getInt( x - attachment.rootActor.x );
                moveByVelocity( deltaTime );
                break;
            }
            if ( getFinished() ) {
                setActorState( ( short )252 );
            }
            break;
        case 254:
            countdown -= elapsed;
            // The shield follows the player and sets mirrored every frame, then clears it when it
            // removes itself after 5000 ms.
            x = FlyGameScreen.instance.player.x;
            y = FlyGameScreen.instance.player.y;
            FlyGameScreen.instance.player.mirrored = true;
            if ( countdown <= 0 ) {
                FlyGameScreen.instance.player.mirrored = false;
                attachment.removeActor( this );
            }
            break;
        case 255:
            moveByVelocity( deltaTime );
            break;
        default:
            break;
        }

        switch ( actorId ) {
        case 120:
        case 121:
        case 122:
            if ( actorState != 253 ) {
                moveByVelocity( deltaTime );
            }
            // Removed once y exceeds getTopY or x falls behind the hero's x.
            if ( y <= FlyGameScreen.instance.getTopY() && x >= attachment.rootActor.x ) {
                break;
            }
            attachment.removeActor( this );
            break;
        default:
            break;
        }
    }

    /**
     * Sets the patrol centre and half range, and places the actor at the centre.
     */
    public void setOrigin( int originX, int y, int rangeX ) {
        this.originX = originX;
        this.rangeX = rangeX;
        x = originX;
        this.y = y;
    }

    /**
     * Turrets start in 350, showing the open animation, except turret 30, which patrols from the
     * start in 351. Ids 36, 37 and 40 share frames of gob 44 and have a break animation.
     */
    private void initTurret( short nActorId ) {
        this.actorId = nActorId;
        visible = true;
        active = true;
        typeFlags |= 8;
        setActorState( ( short )350 );
        switch ( this.actorId ) {
        case 30:
            speedX = Screen.columnToX( 30 );
            speedY = 0;
            bodyGob = new Point2( ( short )39, 0 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )39, 15362, 0 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )39, 15362, 1 );
            breakSprite = -1;
            flashSprite = GameCore.animInstance.addAnimation( ( short )39, 15362, 2 );
            beamEffect = GameCore.animInstance.addAnimation( ( short )38, 10241, 1 );
            setOrigin( x, y, Screen.columnToX( 40 ) );
            setActorState( ( short )351 );
            break;
        case 32:
            bodyGob = new Point2( ( short )39, 0 );
            openSprite = GameCore.animInstance.addAnimation( ( short )51, 15361, 0 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )51, 15361, 0 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )39, 15362, 1 );
            breakSprite = -1;
            flashSprite = GameCore.animInstance.addAnimation( ( short )51, 15361, 1 );
            beamEffect = GameCore.animInstance.addAnimation( ( short )38, 10241, 1 );
            setActorState( ( short )350 );
            break;
        case 33:
            bodyGob = new Point2( ( short )39, 0 );
            openSprite = GameCore.animInstance.addAnimation( ( short )40, 20482, 0 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )40, 20482, 0 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )39, 15362, 1 );
            breakSprite = -1;
            flashSprite = GameCore.animInstance.addAnimation( ( short )40, 20482, 1 );
            beamEffect = GameCore.animInstance.addAnimation( ( short )38, 10241, 1 );
            setActorState( ( short )350 );
            break;
        case 34:
            bodyGob = new Point2( ( short )47, 3 );
            openSprite = GameCore.animInstance.addAnimation( ( short )47, 14336, 0 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )47, 14336, 0 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )47, 14336, 1 );
            breakSprite = -1;
            burstSprite = GameCore.animInstance.addAnimation( ( short )47, 14336, 0 );
            flashSprite = GameCore.animInstance.addAnimation( ( short )47, 14336, 2 );
            beamEffect = GameCore.animInstance.addAnimation( ( short )38, 10241, 1 );
            setActorState( ( short )350 );
            break;
        case 36:
            bodyGob = new Point2( ( short )44, 9 );
            openSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 0 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 0 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 0 );
            breakSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 1 );
            flashSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 0 );
            setActorState( ( short )350 );
            break;
        case 37:
            bodyGob = new Point2( ( short )44, 9 );
            openSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 2 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 2 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 2 );
            breakSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 1 );
            flashSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 2 );
            setActorState( ( short )350 );
            break;
        case 40:
            bodyGob = new Point2( ( short )44, 9 );
            openSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 3 );
            idleSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 3 );
            deathSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 3 );
            breakSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 4 );
            flashSprite = GameCore.animInstance.addAnimation( ( short )44, 19456, 3 );
            setActorState( ( short )350 );
            break;
        default:
            break;
        }
        // The size comes from the body gob, using hitHeight for the height.
        if ( gobId == null ) {
            gobId = bodyGob;
            width = GameCore.gobInstance.getGob( gobId ).width;
            height = GameCore.gobInstance.getGob( gobId ).hitHeight;
        }
    }

    /**
     * 352 leads to 354 after 750 ms, and 353 leads to 354 when the break animation ends; 350 and
     * 355 only play their animation.
     */
    private void updateTurret( int elapsed, int deltaTime ) {
        advanceSprite( elapsed );
        switch ( actorState ) {
        case 350:
        case 355:
            break;
        case 351:
            patrol( deltaTime );
            break;
        case 352:
            countdown -= elapsed;
            if ( countdown <= 0 ) {
                setActorState( ( short )354 );
            }
            break;
        case 353:
            if ( getFinished() ) {
                setActorState( ( short )354 );
            }
            break;
        case 354:
            if ( beamEffect != 0 ) {
                Sprite2 animation = GameCore.animInstance.getAnimation( beamEffect );
                if ( animation != null ) {
                    animation.isPlaying( elapsed );
                }
            }
            break;
        default:
            Log.error( "Action Actor tick - in illegal state: " + actorState );
            break;
        }
    }

    // moves back and forth within rangeX of originX
    private void patrol( int deltaTime ) {
        // Bounces between originX − rangeX and originX + rangeX, clamping to the bound on each
        // turn; an origin of 100 and a range of 40 give 60 to 140. paintMode is 2 while moving toward
        // smaller x.
        x += FixedMath.multiplyFixed( deltaTime, speedX );
        int minX = originX - rangeX;
        int maxX = originX + rangeX;
        if ( speedX > 0 && x > maxX ) {
            x = maxX;
            speedX *= -1;
            paintMode = 2;
        } else if ( speedX < 0 && x < minX ) {
            x = minX;
            speedX *= -1;
            paintMode = 0;
        }
    }

    /**
     * Entry actions. 353 falls straight through to 354 when the variant has no break animation
     * (breakSprite −1), and 355 also flashes the screen with 0xFFFFFF.
     */
    private void onTurretStateEnter() {
        switch ( actorState ) {
        case 350:
            renderMode = 2;
            spriteId = openSprite;
            break;
        case 351:
            renderMode = 2;
            spriteId = idleSprite;
            break;
        case 352:
            active = false;
            spriteId = deathSprite;
            countdown = 750;
            break;
        case 353:
            active = false;
            if ( breakSprite > 0 ) {
                spriteId = breakSprite;
                break;
            }
            setActorState( ( short )354 );
            break;
        case 354:
            active = false;
            if ( flashSprite > 0 ) {
                spriteId = flashSprite;
            }
            break;
        case 355:
            active = false;
            spriteId = burstSprite;
            attachment.flash( 16777215, 100 );
            break;
        default:
            break;
        }
    }

    private void onTurretStateExit() {}

    /**
     * Turrets react only in 350 or 351. The hero, unless in state 102, bursts turret 34 (355) and
     * sends the rest to the death state 352, but cannot hurt 36, 37 or 40. Any projectile not
     * being carried breaks a turret into 353; 36, 37 and 40 break only to projectile 10, which
     * also explodes.
     */
    private void onCollideTurret( FlyGameActor nActor ) {
        if ( nActor.isBossShot() ) {
            return;
        }
        if ( nActor.isFlare() ) {
            return;
        }
        if ( isVulnerable() ) {
            if ( nActor.isNeutral() && nActor.actorState != 102 ) {
                Hero hero = (Hero)nActor;
                if ( actorId == 34 ) {
                    setActorState( ( short )355 );
                    awardPoints( nActor.isNeutral(), 666 );
                } else if ( actorId != 37 && actorId != 36 && actorId != 40 ) {
                    awardPoints( nActor.isNeutral(), 0 );
                    setActorState( ( short )352 );
                }
            } else if ( nActor.isProjectile() ) {
                if ( nActor.actorState == 101 ) {
                    return;
                }
                if ( actorId != 36 && actorId != 37 && actorId != 40 ) {
                    setActorState( ( short )353 );
                    awardPoints( nActor.isNeutral(), 1 );
                } else if ( nActor.actorId == 10 ) {
                    setActorState( ( short )353 );
                    awardPoints( nActor.isNeutral(), 2 );
                    nActor.setActorState( ( short )103 );
                }
            }
        }
    }

    /**
     * Turret 30 draws its beam effect with paintMode, and 32–34 draw theirs 8 pixels to the right
     * with mode 2. The body gob is hidden in 353 and 354.
     */
    private void drawTurret( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        switch ( actorId ) {
        case 30:
            if ( actorState == 354 ) {
                Sprite2 animation = GameCore.animInstance.getAnimation( beamEffect );
                if ( animation != null ) {
                    animation.paint( graphics, nX, nY, paintMode );
                }
            }
            break;
        case 32:
        case 33:
        case 34:
            if ( actorState == 354 ) {
                GameCore.animInstance.getAnimation( beamEffect ).paint( graphics, nX + 8, nY, 2 );
            }
            break;
        default:
            break;
        }
        if ( actorState != 354 && actorState != 353 ) {
            GameCore.gobInstance.getGob( bodyGob ).draw( graphics, nX, nY, 0 );
        }
    }

    /**
     * The popup drifts at its velocity for 2000 ms and then removes itself.
     */
    private void updateScorePopup( int elapsed, int deltaTime ) {
        advanceSprite( elapsed );
        moveByVelocity( deltaTime );
        countdown -= elapsed;
        if ( countdown <= 0 ) {
            attachment.removeActor( this );
        }
    }

    /**
     * outlineColor holds the score in fixed point. A negative score is drawn with font set 52 and
     * its minus sign, any other with font set 53 and a leading '+'; font set 31 is restored
     * afterwards.
     */
    private void drawScore( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        if ( outlineColor < 0 ) {
            canvas.setFont( GameCore.gobInstance.getGobSet( 52 ) );
            canvas.drawString( graphics, String.valueOf( FixedMath.getInt( outlineColor ) ), nX, nY, 3 );
        } else {
            canvas.setFont( GameCore.gobInstance.getGobSet( 53 ) );
            canvas.drawString( graphics, "+" + String.valueOf( FixedMath.getInt( outlineColor ) ), nX, nY, 3 );
        }
        canvas.setFont( GameCore.gobInstance.getGobSet( 31 ) );
    }

    private void initScorePopup( short nActorId ) {
        switch ( nActorId ) {
        case 300:
            this.actorId = nActorId;
            typeFlags |= 0x80;
            visible = true;
            active = false;
            countdown = 2000;
            // actorState is written directly rather than through setActorState, so no state-enter hook
            // runs, and the popup ends in state 1.
            actorState = 100;
            renderMode = 11;
            actorState = 1;
            speedX = 0;
            speedY = Screen.columnToX( 60 );
            break;
        default:
            break;
        }
    }

    /**
     * Powerups 71–74 use frames 3, 0, 1 and 2 of gob 41.
     */
    private void initPowerup( short nActorId ) {
        this.actorId = nActorId;
        typeFlags |= 0x10;
        visible = true;
        active = true;
        switch ( this.actorId ) {
        case 71:
            mainGob = new Point2( ( short )41, 3 );
            break;
        case 72:
            mainGob = new Point2( ( short )41, 0 );
            break;
        case 73:
            mainGob = new Point2( ( short )41, 1 );
            break;
        case 74:
            mainGob = new Point2( ( short )41, 2 );
            break;
        default:
            Log.checkCondition( false, "FlyGameActor - trying to creat illegal POWERUP of ID: " + this.actorId );
            break;
        }
        if ( openSprite > 0 ) {
            renderMode = 2;
            spriteId = openSprite;
        } else {
            setGob( mainGob );
        }
    }

    /**
     * Only the hero collects a powerup: it removes itself and reports its actorId to the screen.
     */
    private void onCollidePowerup( FlyGameActor nActor ) {
        if ( ! nActor.isNeutral() ) {
            return;
        }
        attachment.removeActorById( getGroup() );
        FlyGameScreen.instance.collectPowerup( actorId );
    }

    /**
     * Only an open (350) or patrolling (351) turret can be hurt.
     */
    public boolean isVulnerable() {
        if ( actorState != 350 && actorState != 351 ) {
            return false;
        }
        return true;
    }

    /**
     * Beam 210 spawns patrolling flare 103 beside itself, and the two link to each other so either
     * can find the other. Beam 211 spawns the dropping flare 104, offset by the height of gob 46
     * frame 1.
     */
    private void onBeamAdded() {
        switch ( actorId ) {
        case 210: {
            Log.debug( "++=====================================================================TEEEEEEEEEEEERRRRRRRRRRRRRRRRRRRRRRRRRRAAAAAAAAAAAAAAAZZZZZZZZZZZZZZZZZZZZzz" );
            FlyGameActor flare = createFlare( ( short )103 );
            attachment.addActor( flare, ( byte )7 );
            flare.setOrigin( x + FixedMath.SPACING, y + FixedMath.SPACING, FixedMath.fromInt( 50 ) );
            flare.linkedActor = getGroup();
            linkedActor = flare.getGroup();
            break;
        }
        case 211: {
            Actor flare = createFlare( ( short )104 );
            attachment.addActor( flare, ( byte )7 );
            flare.x = x;
            mainGob = new Point2( ( short )46, 1 );
            flare.y = y + FixedMath.fromInt( GameCore.gobInstance.getGob( mainGob ).height );
            break;
        }
        default:
            break;
        }
    }

    /**
     * Beams are static and inactive, and the id picks the gob.
     */
    private void initBeam( short nActorId ) {
        this.actorId = nActorId;
        typeFlags |= 0x20;
        visible = true;
        active = false;
        switch ( nActorId ) {
        case 201:
            setGob( new Point2( ( short )65, 0 ) );
            break;
        case 205:
            setGob( new Point2( ( short )65, 2 ) );
            break;
        case 206:
            setGob( new Point2( ( short )65, 1 ) );
            break;
        case 207:
            setGob( new Point2( ( short )65, 4 ) );
            break;
        case 208:
            setGob( new Point2( ( short )65, 5 ) );
            break;
        case 209:
            setGob( new Point2( ( short )65, 6 ) );
            break;
        case 210:
            setGob( new Point2( ( short )45, 0 ) );
            break;
        case 211:
            setGob( new Point2( ( short )46, 1 ) );
            break;
        case 212:
            setGob( new Point2( ( short )61, 0 ) );
            break;
        case 213:
            setGob( new Point2( ( short )60, 0 ) );
            break;
        case 214:
            setGob( new Point2( ( short )62, 0 ) );
            break;
        case 215:
            setGob( new Point2( ( short )61, 0 ) );
            break;
        case 216:
            setGob( new Point2( ( short )60, 0 ) );
            break;
        case 217:
            setGob( new Point2( ( short )62, 0 ) );
            break;
        default:
            break;
        }
    }

    /**
     * Draws the tether from beam 210 to its flare while the flare patrols; the target is shifted
     * by 4 units before the screen-y flip.
     */
    private void drawTargetLock( Graphics graphics, GameCanvas canvas, int nX, int nY ) {
        if ( actorId == 210 && attachment.getActor( linkedActor ) != null ) {
            Actor linked = (FlyGameActor)attachment.getActor( linkedActor );
            if ( linked.actorState == 253 ) {
                int targetX = FixedMath.getInt( linked.x - attachment.rootActor.x );
                int targetY = Screen.mapHeight - FixedMath.getInt( linked.y - attachment.rootActor.y + FixedMath.fromInt( 4 ) );
                graphics.setColor( 0 );
                GameCanvas.drawLine( graphics, nX, nY, targetX, targetY );
            }
        }
    }

    private void initPortal() {
        Point2 portalGob = new Point2( ( short )38, 1 );
        typeFlags |= 0x4000;
        visible = true;
        active = true;
        paintBase = true;
        idleSprite = GameCore.animInstance.addAnimation( ( short )38, 10241, 0 );
        spriteId = idleSprite;
        renderMode = 2;
        mainGob = new Point2( ( short )38, 1 );
        if ( gobId == null ) {
            gobId = portalGob;
        }
    }

    /**
     * Hero contact raises the screen's hitCount and removes the portal.
     */
    private void onCollidePortal( FlyGameActor nActor ) {
        if ( nActor.isNeutral() ) {
            FlyGameScreen.instance.hitCount++;
            FlyGameScreen.instance.computePoints( 2, true );
            attachment.removeActorById( getGroup() );
        }
    }

    private void updatePortal( int elapsed, int deltaTime ) {
        advanceSprite( elapsed );
    }

    /**
     * The finish line is an invisible but collidable strip drawn with renderMode 3.
     */
    private void initFinishLine() {
        active = true;
        visible = false;
        renderMode = 3;
    }

    /**
     * Only the hero reaches the goal.
     */
    private void onCollideFinishLine( FlyGameActor nActor ) {
        if ( nActor.isNeutral() ) {
            FlyGameScreen.instance.reachGoal();
        }
    }

    private void sizeFinishLine() {
        width = 50;
        if ( FlyGameScreen.instance != null ) {
            // When added, the line becomes 50 wide and as tall as getTopY, or 80 when no
            // FlyGameScreen exists. y is set to that height.
            height = (short)FixedMath.getInt( FlyGameScreen.instance.getTopY() );
        } else {
            height = 80;
        }
        y = FixedMath.fromInt( height );
    }
}
