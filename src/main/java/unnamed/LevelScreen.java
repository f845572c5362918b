/*
 * Runs one level of a side-scrolling game. isReady loads assets one step per call, then initStage
 * builds the Stage, player and level actors one step per update while in mode 106. onModeEnter
 * shows chained dialog tasks before, after and between levels. In play mode, update advances the
 * stage, passes terrain actors to collision resolution, moves the fixed-point progress meter and
 * power-up timers, and switches to a result mode on failure. applyScoreEvent, onAction,
 * updateMultiplier and the HUD drawing all read and write the same progress, bonus, multiplier,
 * timer and slot fields.
 */
package unnamed;

import com.norlania.hancock.HancockMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Throughout this class an actor's x field works as a height: screen y is computed as screenHeight
 * minus the whole-pixel value of x relative to the camera's x. worldX is the horizontal position.
 * Every placement and drawing method below depends on this convention.
 */
public final class LevelScreen
extends BaseScreen implements Updatable {
    /**
     * Gates the debug key shortcuts at the end of update (keys 17 to 23). Pressing key 25 turns it
     * off again, and nothing in this class turns it on.
     */
    public boolean inputEnabled = false;
    /**
     * Fixed-point one half. applyChapterBonus multiplies frameDelta by it, so levels 201 and 202
     * gain half of each frame's delta as progress.
     */
    private static final int bonusScale = FixedMath.HALF;
    /**
     * Fixed-point ten. Score event 876, raised by every non-demo player shot in spawnBubble,
     * subtracts it from progress unless the shield is up.
     */
    private static final int penaltyAmount = FixedMath.TEN;
    /**
     * Chooses how regenerateSegments refills the six Segment groups: 0 swaps in empty vectors, 1
     * reloads all items of the matching segments entry, and 2 loads one randomly chosen variant.
     * update calls regenerateSegments only while this is nonzero, and initStage resets it to 0.
     */
    private int segmentMode = 0;
    /**
     * Zero-based chapter index. It indexes textIds, scoreThresholds and the layout arrays in
     * initChapterLayout, which have three rows, so values outside 0 to 2 throw there.
     */
    public int chapter = 0;
    /**
     * Encodes chapter and level as (chapter + 1) * 100 + level number. For example, 101 is the
     * first level of chapter 0 and 302 is the second level of chapter 2. currentLevelIndex,
     * levelTitle, drawHud, isScoreEnough and handleCommand 705 all decode it this way.
     */
    private int levelId = 101;
    /**
     * Fixed-point progress meter drawn as the HUD bar. updateMultiplier clamps it at 140, update
     * fails the level below -100, and isScoreEnough compares its whole value against
     * scoreThresholds.
     */
    private int progress;
    /**
     * Integer bonus points. Each gain is multiplied by comboMultiplier and speedMultiplier at the
     * moment it is earned. Winning a level feeds this into raiseCellValue.
     */
    private int bonusScore;
    /**
     * Stored value of the current level's cell, read on entering mode 101 before this run's bonus
     * is raised into it. Only the results summary uses it.
     */
    private int parScore;
    /**
     * Ranges from 1 to 3 and is recomputed from progress each play frame in updateMultiplier. It
     * scales bonusScore gains and the "x" figure in the HUD.
     */
    private int comboMultiplier = 1;
    public int bonus = 0;
    /**
     * Fixed-point points added, in whole units, to bonusScore for the HUD score display.
     * resetCounters zeroes it.
     */
    private int pendingScore;
    /**
     * lastSample, prevSample and oldestSample hold the drawn bar value of the last three drawHud
     * calls, newest first. drawHud compares them to detect an evenly stepping bar.
     */
    private int lastSample;
    private int prevSample;
    private int oldestSample = 0;
    /**
     * Set by drawHud on the frame it snaps the bar. The following drawHud call consumes it and
     * clears the sample history.
     */
    private boolean resetPending = false;
    /**
     * Each of these three timers holds the remaining fixed-point time of one power. onAction or a
     * debug key sets it to the matching duration, and updateMultiplier subtracts frameDelta each
     * play frame. Zero means the power is inactive and its slot is freed.
     */
    public int boostTimer = 0;
    public int shieldTimer = 0;
    public int magnetTimer = 0;
    /**
     * Three HUD slots, each holding a power id (72 boost, 73 shield, 74 magnet) or 0 for empty.
     * drawPowerupSlots claims the first slot that is empty or already holds the id.
     * updateMultiplier frees a slot when its timer expires and clears duplicates.
     */
    public int[] powerSlots;
    /**
     * Pixel x of each slot's icon. drawPowerupSlots recomputes it whenever it draws the slot.
     */
    public int[] powerSlotX;
    /**
     * Per chapter and per level, the minimum whole progress needed to pass. drawHud also uses it
     * to place the marker on the bar. Filled in setup step 7.
     */
    public int[][] scoreThresholds;
    public static final int boostDuration = FixedMath.toFixed(15);
    public static final int shieldDuration = FixedMath.TWENTY;
    public static final int magnetDuration = FixedMath.toFixed(15);
    /**
     * Multiplier applied to every progress change in applyScoreEvent and applyChapterBonus.
     * resetCounters sets it to 1.
     */
    private int scaleFactor = 1;
    /**
     * While true, the penalty branches of applyScoreEvent leave scoreDelta at 0. It is cleared
     * once shieldTimer runs out.
     */
    private boolean shieldActive = false;
    /**
     * 2 while the boost from onAction 72 lasts, otherwise 1. It scales bonus gains and the HUD
     * multiplier text.
     */
    public int speedMultiplier = 1;
    /**
     * Squared screen distance from the player to the closest attacking, on-screen ranged item
     * found since the last clearNearby. Integer.MAX_VALUE means none has been found yet.
     */
    public int nearestDistSq = Integer.MAX_VALUE;
    /**
     * Attacking on-screen ranged items that are not the nearest one. drawItems marks these while
     * the player holds a projectile.
     */
    public Vector nearbyItems;
    /**
     * Off-screen ranged items plus every target. drawItems draws edge indicators for them.
     */
    public Vector offscreenItems;
    /**
     * The closest attacking on-screen ranged item. Its actorId is copied into player.hudItemId.
     */
    public FlyGameActor nearestItem;
    public Stage stage;
    public Player player;
    /**
     * Indexed by the group id byte that fillSegment receives (4 to 6 and 10 to 12). initStage
     * allocates 20 entries.
     */
    public Segment[] segments;
    private Sprite hudSprite;
    public Vector allSprites;
    public Vector dynamicSprites;
    public Vector collidables;
    /**
     * Left edge and fixed-point width of the last launch zone reported to onPlayerMoved.
     * spawnBubble positions use them.
     */
    public int launchX;
    public int launchWidth;
    /**
     * The most recently constructed screen. Methods here and elsewhere reach the player and
     * chapter through it, so only one live LevelScreen is expected.
     */
    public static LevelScreen instance;
    /**
     * Ids of scheduled dialog tasks; 0 means none was scheduled. Most show methods cancel the
     * previous task with the same id before scheduling a new one.
     */
    public short introTaskId = 0;
    public short sceneTaskId = 0;
    public short levelTaskId = 0;
    public short demoTimeTaskId = 0;
    public short afterGameTaskId = 0;
    public short resultTaskId = 0;
    public short endTaskId = 0;
    public short gameCompleteTaskId = 0;
    public short scoreTaskId = 0;
    /**
     * Passed to the timer's setEnabled before the first resume in demo mode. handleCommand 54 then
     * clears it, so later resumes pass false.
     */
    public boolean hudDirty = true;
    /**
     * Set on entering mode 101 and read by showChapterEndDialog and showLevelResults to choose
     * which follow-up command a dialog offers.
     */
    public boolean nextLevelLocked = false;
    public boolean firstTimeWin = false;
    public boolean gameFinished = false;
    public boolean finalReplayed = false;
    public boolean pausedFlag = false;
    /**
     * String ids per chapter. Slot index * 3 holds the title of level index, slot 9 the chapter
     * end text and slot 10 the chapter intro text.
     */
    public int[][] textIds;
    /**
     * Animation handles fetched in setup step 5. drawBackdropLayers draws them each frame.
     */
    public int hillsAnimId;
    public int cloudsAnimId;
    /**
     * Actor whose x copies the camera target's x every play frame. addStartPanel adds it to group
     * 2.
     */
    public GameActor playerTarget;
    public boolean demoMode = false;
    /**
     * Raw level bytes loaded at load step 13. Setup step 2 decodes them into levelSegments and
     * then drops them.
     */
    public byte[] levelData;
    /**
     * Per-chapter layout values picked by initChapterLayout. topY also anchors the background
     * bands and the chapter 1 camera height.
     */
    public int forwardSpeed;
    public int floorY;
    public int topY;
    public int ceilingY;
    public boolean hasTargets;
    /**
     * Highest segment index used by the level data plus two. It sizes every Segment group and
     * bounds the random variant in regenerateSegments.
     */
    public int segmentCount;
    /**
     * Current step of initStage. Entering mode 106 resets it to 0.
     */
    public int setupStep = 0;
    /**
     * Decoded level data, alive only between setup steps 2 and 6.
     */
    public LevelData levelSegments;

    /**
     * Registers this object as the static instance, sets the inherited loadingSteps to 14 and
     * allocates the three power slots and their x positions.
     */
    public LevelScreen(Draw draw) {
        super(draw);
        instance = this;
        this.loadingSteps = 14;
        this.powerSlots = new int[3];
        this.powerSlotX = new int[3];
    }

    /**
     * Zero-based level within the chapter; for example, levelId 102 gives 102 % 100 - 1 = 1. Level
     * numbers are assumed to run from 1 to 99.
     */
    private int currentLevelIndex() {
        return this.levelId % 100 - 1;
    }

    /**
     * Resets the spawn-table entry for assetId, loads the graphics and effects that asset needs,
     * builds its actor templates and registers each one under assetId. An unknown id leaves the
     * entry reset and empty. Callers in isReady may request the same id again in a later step.
     */
    private static void addLevelItems(short assetId) {
        Resources.spawnTable.reset(assetId);
        Vector items = new Vector(4);
        // Case 4002 loads two animation and effect pairs because it creates two different ranged
        // templates. Case 11 creates the four power-up templates 71 to 74, the same numbers
        // onAction handles.
        switch (assetId) {
            case 10: {
                items.addElement(FlyGameActor.createEnemyBlast((short)52));
                break;
            }
            case 11: {
                Resources.gfx.setAnim(41);
                Resources.effects.apply(10243);
                items.addElement(FlyGameActor.createPowerup((short)71, (short)80));
                items.addElement(FlyGameActor.createPowerup((short)73, (short)81));
                items.addElement(FlyGameActor.createPowerup((short)72, (short)82));
                items.addElement(FlyGameActor.createPowerup((short)74, (short)83));
                break;
            }
            case 1001: {
                Resources.gfx.setAnim(65);
                items.addElement(FlyGameActor.createGuard((short)201, (short)20));
                items.addElement(FlyGameActor.createGuard((short)205, (short)30));
                items.addElement(FlyGameActor.createGuard((short)206, (short)40));
                items.addElement(FlyGameActor.createGuard((short)207, (short)50));
                items.addElement(FlyGameActor.createGuard((short)208, (short)51));
                items.addElement(FlyGameActor.createGuard((short)209, (short)52));
                break;
            }
            case 1011: {
                Resources.gfx.setAnim(45);
                Resources.effects.apply(18433);
                items.addElement(FlyGameActor.createGuard((short)210, (short)10));
                break;
            }
            case 1012: {
                Resources.gfx.setAnim(46);
                items.addElement(FlyGameActor.createGuard((short)211, (short)10));
                break;
            }
            case 2001: {
                Resources.gfx.setAnim(58);
                Resources.effects.apply(15363);
                items.addElement(FlyGameActor.createProjectileOwned((short)11, (short)10));
                break;
            }
            case 2002: {
                Resources.gfx.setAnim(43);
                Resources.effects.apply(15360);
                items.addElement(FlyGameActor.createProjectileOwned((short)10, (short)10));
                break;
            }
            case 3001: {
                Resources.gfx.setAnim(55);
                items.addElement(FlyGameActor.createMelee((short)120, (short)10));
                break;
            }
            case 3002: {
                Resources.gfx.setAnim(55);
                items.addElement(FlyGameActor.createMelee((short)121, (short)10));
                break;
            }
            case 3003: {
                Resources.gfx.setAnim(56);
                items.addElement(FlyGameActor.createMelee((short)122, (short)10));
                break;
            }
            case 3010: {
                Resources.gfx.setAnim(50);
                items.addElement(FlyGameActor.createMelee((short)101, (short)10));
                items.addElement(FlyGameActor.createMelee((short)102, (short)11));
                break;
            }
            case 3110: {
                Resources.gfx.setAnim(59);
                Resources.audio.play(20480);
                items.addElement(FlyGameActor.createMelee((short)105, (short)10));
                break;
            }
            case 3111: {
                Resources.gfx.setAnim(63);
                Resources.effects.apply(12288);
                items.addElement(FlyGameActor.createMelee((short)114, (short)10));
                break;
            }
            case 3112: {
                items.addElement(FlyGameActor.createMelee((short)130, (short)10));
                break;
            }
            case 3113: {
                Resources.gfx.setAnim(70);
                items.addElement(FlyGameActor.createMelee((short)111, (short)10));
                break;
            }
            case 3114: {
                Resources.gfx.setAnim(72);
                items.addElement(FlyGameActor.createMelee((short)112, (short)10));
                break;
            }
            case 3115: {
                Resources.gfx.setAnim(71);
                items.addElement(FlyGameActor.createMelee((short)110, (short)10));
                break;
            }
            case 4001: {
                Resources.gfx.setAnim(44);
                Resources.effects.apply(19456);
                items.addElement(FlyGameActor.createRanged((short)37, (short)12));
                items.addElement(FlyGameActor.createRanged((short)36, (short)13));
                break;
            }
            case 4002: {
                Resources.gfx.setAnim(39);
                Resources.effects.apply(15362);
                items.addElement(FlyGameActor.createRanged((short)30, (short)10));
                Resources.gfx.setAnim(51);
                Resources.effects.apply(15361);
                items.addElement(FlyGameActor.createRanged((short)32, (short)11));
                break;
            }
            case 4003: {
                Resources.gfx.setAnim(40);
                Resources.effects.apply(20482);
                items.addElement(FlyGameActor.createRanged((short)33, (short)10));
                break;
            }
            case 4004: {
                Resources.gfx.setAnim(47);
                Resources.effects.apply(14336);
                items.addElement(FlyGameActor.createRanged((short)34, (short)10));
                break;
            }
            case 4005: {
                items.addElement(FlyGameActor.createRanged((short)40, (short)10));
                break;
            }
            case 5001: {
                Resources.gfx.setAnim(60);
                items.addElement(FlyGameActor.createMelee((short)108, (short)10));
                items.addElement(FlyGameActor.createGuard((short)213, (short)11));
                items.addElement(FlyGameActor.createGuard((short)216, (short)12));
                break;
            }
            case 5002: {
                Resources.gfx.setAnim(61);
                items.addElement(FlyGameActor.createMelee((short)106, (short)10));
                items.addElement(FlyGameActor.createGuard((short)212, (short)11));
                items.addElement(FlyGameActor.createGuard((short)215, (short)12));
                break;
            }
            case 5003: {
                Resources.gfx.setAnim(62);
                items.addElement(FlyGameActor.createMelee((short)107, (short)10));
                items.addElement(FlyGameActor.createGuard((short)214, (short)11));
                items.addElement(FlyGameActor.createGuard((short)217, (short)12));
                break;
            }
            default: {
                break;
            }
        }
        // Registers the templates in the order they were created above.
        int i = 0;
        while (i < items.size()) {
            GameActor item = (GameActor)items.elementAt(i);
            Resources.spawnTable.add(item, assetId);
            ++i;
        }
    }

    /**
     * Only chapter 1 gets extra actors: two spawners built with the current levelId and opposite
     * boolean flags, placed on groups 8 and 7. Other chapters add nothing.
     */
    private void addChapterSprites() {
        switch (this.chapter) {
            case 1: {
                FlyGameActor sprite = FlyGameActor.createSpawner((short)666, this.levelId, true);
                this.stage.addActor(sprite, (byte)8);
                FlyGameActor sprite2 = FlyGameActor.createSpawner((short)665, this.levelId, false);
                this.stage.addActor(sprite2, (byte)7);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows this screen's dialog immediately after the base layout is built.
     */
    public final void buildLayout() {
        super.buildLayout();
        showDialog(this, true);
    }

    /**
     * Called repeatedly while loading. Each call runs the step selected by loadStep, increments it
     * and returns false. Steps 3, 4 and 8 to 12 do nothing but still take one call. Step 15 resets
     * the engine level and returns true without incrementing, so the loader needs at least 16
     * calls. Step 13 must run before initStage step 2, which decodes levelData.
     */
    public final boolean isReady() {
        switch (this.loadStep) {
            case 0: {
                // Assets every level needs regardless of chapter, including the enemy blast (10)
                // and power-up (11) templates.
                Resources.gfx.setAnim(42);
                Resources.gfx.setAnim(54);
                Resources.gfx.setAnim(52);
                Resources.gfx.setAnim(53);
                Resources.gfx.setAnim(34);
                Resources.effects.apply(10242);
                Resources.gfx.setAnim(74);
                Resources.effects.apply(10240);
                LevelScreen.addLevelItems((short)10);
                LevelScreen.addLevelItems((short)11);
                Resources.gfx.setAnim(38);
                Resources.effects.apply(10241);
                break;
            }
            // Chapter-specific background graphics, split over steps 1 and 2. A chapter outside 0
            // to 2 loads none of them.
            case 1: {
                switch (this.chapter) {
                    case 0: {
                        Resources.gfx.setAnim(8);
                        Resources.gfx.setAnim(3);
                        Resources.gfx.setAnim(4);
                        break;
                    }
                    case 1: {
                        Resources.gfx.setAnim(2);
                        Resources.gfx.setAnim(19);
                        Resources.gfx.setAnim(16);
                        break;
                    }
                    case 2: {
                        Resources.gfx.setAnim(8);
                        Resources.gfx.setAnim(10);
                        Resources.gfx.setAnim(11);
                        Resources.gfx.setAnim(12);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.chapter) {
                    case 0: {
                        Resources.gfx.setAnim(5);
                        Resources.gfx.setAnim(6);
                        Resources.gfx.setAnim(7);
                        break;
                    }
                    case 1: {
                        Resources.gfx.setAnim(15);
                        Resources.gfx.setAnim(17);
                        Resources.gfx.setAnim(61);
                        Resources.gfx.setAnim(62);
                        Resources.gfx.setAnim(60);
                        Resources.gfx.setAnim(43);
                        Resources.gfx.setAnim(63);
                        Resources.gfx.setAnim(18);
                        break;
                    }
                    case 2: {
                        Resources.gfx.setAnim(9);
                        Resources.gfx.setAnim(13);
                        Resources.gfx.setAnim(14);
                        Resources.gfx.setAnim(7);
                        // Spawn table 102 must be loaded before addStartPanel creates its anchors.
                        // Chapter 2 loads it here and chapter 0 loads it in step 6.
                        Resources.spawnTable.load((short)101);
                        Resources.spawnTable.load((short)102);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Ranged and projectile templates shared by every level.
            case 5: {
                LevelScreen.addLevelItems((short)4001);
                LevelScreen.addLevelItems((short)2002);
                break;
            }
            // Enemy templates per chapter. Chapters 0 and 2 request the same set; only chapter 0
            // also loads spawn tables 102 and 301.
            case 6: {
                switch (this.chapter) {
                    case 0: {
                        LevelScreen.addLevelItems((short)4002);
                        LevelScreen.addLevelItems((short)4003);
                        LevelScreen.addLevelItems((short)4004);
                        LevelScreen.addLevelItems((short)3010);
                        LevelScreen.addLevelItems((short)1011);
                        LevelScreen.addLevelItems((short)1012);
                        LevelScreen.addLevelItems((short)2001);
                        LevelScreen.addLevelItems((short)1001);
                        Resources.spawnTable.load((short)102);
                        Resources.spawnTable.load((short)301);
                        break;
                    }
                    case 1: {
                        Resources.spawnTable.load((short)201);
                        Resources.spawnTable.load((short)202);
                        LevelScreen.addLevelItems((short)3112);
                        LevelScreen.addLevelItems((short)5002);
                        LevelScreen.addLevelItems((short)5003);
                        LevelScreen.addLevelItems((short)5001);
                        LevelScreen.addLevelItems((short)3111);
                        LevelScreen.addLevelItems((short)4005);
                        break;
                    }
                    case 2: {
                        LevelScreen.addLevelItems((short)4002);
                        LevelScreen.addLevelItems((short)4003);
                        LevelScreen.addLevelItems((short)4004);
                        LevelScreen.addLevelItems((short)3010);
                        LevelScreen.addLevelItems((short)1011);
                        LevelScreen.addLevelItems((short)1012);
                        LevelScreen.addLevelItems((short)2001);
                        LevelScreen.addLevelItems((short)1001);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Extra templates for specific levels only. Level 202 and any unknown id add none
            // here.
            case 7: {
                switch (this.levelId) {
                    case 101: {
                        LevelScreen.addLevelItems((short)5001);
                        break;
                    }
                    case 102: {
                        LevelScreen.addLevelItems((short)3001);
                        LevelScreen.addLevelItems((short)5001);
                        break;
                    }
                    case 201: {
                        LevelScreen.addLevelItems((short)1001);
                        break;
                    }
                    case 301: {
                        LevelScreen.addLevelItems((short)5001);
                        LevelScreen.addLevelItems((short)3110);
                        LevelScreen.addLevelItems((short)3001);
                        break;
                    }
                    case 302: {
                        LevelScreen.addLevelItems((short)3002);
                        LevelScreen.addLevelItems((short)3003);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Picks the data block for levelId. An unknown id leaves levelData null, so initStage
            // skips decoding and maxSegmentIndex falls back to 100.
            case 13: {
                this.levelData = null;
                switch (this.levelId) {
                    case 101: {
                        this.levelData = engine.loadData(11268);
                        break;
                    }
                    case 102: {
                        this.levelData = engine.loadData(11269);
                        break;
                    }
                    case 201: {
                        this.levelData = engine.loadData(12293);
                        break;
                    }
                    case 202: {
                        this.levelData = engine.loadData(12294);
                        break;
                    }
                    case 301: {
                        this.levelData = engine.loadData(13316);
                        break;
                    }
                    case 302: {
                        this.levelData = engine.loadData(13317);
                        break;
                    }
                    default: {
                        new StringBuffer().append("----------- NO LEVEL DATA FOR chapter: ").append(this.chapter).append(" level: ").append(this.levelId).toString();
                        break;
                    }
                }
                break;
            }
            case 14: {
                // Demo runs skip raising the game flag.
                if (this.demoMode) break;
                Resources.gameFlags.raise(5120);
                break;
            }
            case 15: {
                engine.resetLevel(null);
                return true;
            }
            default: {
                break;
            }
        }
        ++this.loadStep;
        return false;
    }

    /**
     * Parses the raw bytes loaded in step 13 into entries whose actor fields setup step 6 adds to
     * the stage.
     */
    private LevelData decodeLevelData() {
        return LevelData.parse(this.levelData);
    }

    /**
     * Converts the largest actor worldX to whole pixels and shifts right by 9, which divides by
     * the 512-pixel segment width. For example, a maximum of 1300 px gives segment 2. Entries with
     * no actor are skipped, no entries gives 0, and a null level gives 100.
     */
    private static int maxSegmentIndex(LevelData level) {
        if (level == null) {
            return 100;
        }
        Vector entries = level.entries;
        int maxX = 0;
        int i = 0;
        while (i < entries.size()) {
            GameActor actor;
            if ((actor = (GameActor)((LevelData)entries.elementAt(i)).actor) != null && actor.worldX > maxX) {
                maxX = actor.worldX;
            }
            ++i;
        }
        int segment = FixedMath.toInt(maxX) >> 9;
        new StringBuffer().append("============ MAX X            : ").append(FixedMath.toInt(maxX)).toString();
        new StringBuffer().append("============ MAX LEVEL segment: ").append(segment).toString();
        return segment;
    }

    /**
     * Adds each non-null entry actor on the layer it carries. The stage groups must already exist,
     * which setup step 4 guarantees.
     */
    private void addSegmentSprites(LevelData level) {
        Vector entries = level.entries;
        int i = 0;
        while (i < entries.size()) {
            GameActor actor;
            if ((actor = (GameActor)((LevelData)entries.elementAt(i)).actor) != null) {
                this.stage.addActor(actor, actor.layer);
            }
            ++i;
        }
    }

    /**
     * On mode 1 with result code 0, resultData is an int array of chapter then levelId. This is
     * the same shape handleCommand 705 and 707 pass to other screens. Opening the screen this way
     * always leaves demo mode.
     */
    private void restoreState() {
        switch (this.resultCode) {
            case 0: {
                this.demoMode = false;
                int[] data = (int[])this.resultData;
                this.chapter = data[0];
                this.levelId = data[1];
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Index of the level within the chapter; for example, levelId 302 in chapter 2 gives 302 - 301
     * = 1, read from slot 1 * 3 = 3.
     */
    private String levelTitle() {
        int index = this.levelId - ((this.chapter + 1) * 100 + 1);
        return engine.getString(this.textIds[this.chapter][index * 3]);
    }

    private String chapterEndText() {
        return engine.getString(this.textIds[this.chapter][9]);
    }

    private String chapterIntroText() {
        return engine.getString(this.textIds[this.chapter][10]);
    }

    /**
     * Cancels any earlier demo-time dialog and schedules a new one whose title joins string 246,
     * the demo time and string 242. Arg 54 resumes play through handleCommand, and command 708
     * pauses.
     */
    private void showDemoTimeDialog() {
        if (this.demoTimeTaskId > 0) {
            Resources.tasks.cancel(this.demoTimeTaskId);
        }
        Task task = new Task(this);
        this.demoTimeTaskId = Resources.tasks.schedule(task);
        Dialog title = CityPatrolScreen.createTitleLabel(new StringBuffer(String.valueOf(engine.getString(246))).append(" ").append(HancockMIDlet.demoTime).append(" ").append(engine.getString(242)).toString());
        title.selectable = true;
        task.setOption(6, 212);
        task.setArg(54, null);
        task.setCommand(708, null);
        task.setOption(8, title);
        task.autoClose = false;
        task.addDialog(title);
        task.showDialog(title);
    }

    /**
     * When demo time is set, it first passes hudDirty to the timer. In demo mode the dialog's arg
     * is 55, which chains into showDemoTimeDialog; otherwise it is 54, which starts play directly.
     */
    private void showLevelDialog() {
        if (HancockMIDlet.demoTime > 0) {
            Resources.timer.setEnabled(this.hudDirty);
        }
        if (this.levelTaskId > 0) {
            Resources.tasks.cancel(this.levelTaskId);
        }
        Task task = new Task(this);
        this.levelTaskId = Resources.tasks.schedule(task);
        Dialog title = CityPatrolScreen.createTitleLabel(this.levelTitle());
        title.selectable = true;
        task.setOption(6, 212);
        if (HancockMIDlet.demoMode) {
            task.setArg(55, null);
        } else {
            task.setArg(54, null);
        }
        task.setCommand(708, null);
        task.setOption(8, title);
        task.autoClose = false;
        task.addDialog(title);
        task.showDialog(title);
    }

    /**
     * Schedules the level dialog first and hands its task id to this task under key 1. Other
     * dialog chains in this class are linked the same way. The order matters because levelTaskId
     * is only valid after showLevelDialog.
     */
    private void showChapterIntroDialog() {
        Resources.tasks.cancel(this.introTaskId);
        Task task = new Task(this);
        this.introTaskId = Resources.tasks.schedule(task);
        Dialog title = CityPatrolScreen.createTitleLabel(this.chapterIntroText());
        title.selectable = true;
        task.setOption(6, 212);
        this.showLevelDialog();
        task.setArg(1, new Integer(this.levelTaskId));
        task.setCommand(708, null);
        task.setOption(8, title);
        task.autoClose = false;
        task.addDialog(title);
        task.showDialog(title);
    }

    /**
     * Its arg 700 carries 88, and handleCommand 700 opens the menu screen with that same 88.
     */
    private void showScoreDialog() {
        Resources.tasks.cancel(this.scoreTaskId);
        Task task = new Task(this);
        this.scoreTaskId = Resources.tasks.schedule(task);
        Dialog title = CityPatrolScreen.uiInstance.createTextLabel(130);
        title.selectable = true;
        task.setOption(6, 1);
        task.setArg(700, new Integer(88));
        task.setOption(8, title);
        task.autoClose = false;
        task.addDialog(title);
        task.showDialog(title);
    }

    /**
     * When findRankForScore returns a negative rank the dialog offers command 702. Otherwise it
     * chains the score dialog through key 1.
     */
    private void showGameCompleteDialog() {
        if (this.gameCompleteTaskId > 0) {
            Resources.tasks.cancel(this.gameCompleteTaskId);
        }
        Task task = new Task(this);
        this.gameCompleteTaskId = Resources.tasks.schedule(task);
        if (CityPatrolScreen.dataInstance.findRankForScore() < 0) {
            task.setArg(702, null);
        } else {
            this.showScoreDialog();
            task.setArg(1, new Integer(this.scoreTaskId));
        }
        Dialog title = CityPatrolScreen.uiInstance.createTextLabel(201);
        title.selectable = true;
        task.setOption(6, 1);
        task.autoClose = false;
        task.addDialog(title);
        task.showDialog(title);
    }

    /**
     * Follow-up choice, in priority order: a first-time win chains the game-complete dialog, a
     * locked next level offers 707, a finished game offers 702, and anything else offers 705,
     * which opens the next level.
     */
    private void showChapterEndDialog() {
        if (this.endTaskId > 0) {
            Resources.tasks.cancel(this.endTaskId);
        }
        Task task = new Task(this);
        this.endTaskId = Resources.tasks.schedule(task);
        task.setOption(6, 1);
        if (this.firstTimeWin) {
            this.showGameCompleteDialog();
            task.setArg(1, new Integer(this.gameCompleteTaskId));
        } else if (this.nextLevelLocked) {
            task.setArg(707, null);
        } else {
            if (this.gameFinished) {
                task.setArg(702, null);
            } else {
                task.setArg(705, null);
            }
        }
        task.autoClose = false;
        Dialog title = CityPatrolScreen.createTitleLabel(this.chapterEndText());
        title.selectable = true;
        task.addDialog(title);
        task.showDialog(title);
    }

    /**
     * Shows the result panel. hasNext is true when entering mode 101 (win) and false for mode 102
     * (fail). Only prLevel, prPoints and prScore are added to the task; prScore is the dialog
     * shown, then packed and laid out.
     */
    private void showLevelResults(boolean hasNext) {
        if (this.resultTaskId > 0) {
            Resources.tasks.cancel(this.resultTaskId);
        }
        Task task = new Task(this);
        this.resultTaskId = Resources.tasks.schedule(task);
        Dialog root = Dialog.create();
        Dialog rootDialog = Dialog.create();
        Dialog gameOverTitle = CityPatrolScreen.uiInstance.createTextLabel(107);
        gameOverTitle.setPadding(FixedMath.HALF, FixedMath.THREE_QUARTERS);
        gameOverTitle.visible = false;
        rootDialog.setPadding(FixedMath.HALF, FixedMath.divide(3, 100));
        rootDialog.setSize(FixedMath.divide(9, 10), FixedMath.divide(87, 100));
        rootDialog.visible = true;
        rootDialog.selectable = true;
        rootDialog.setAlign(17);
        task.addDialog(rootDialog);
        Dialog prLevel;
        if (hasNext) {
            // Level number within the chapter; for example, levelId 102 in chapter 0 gives 2. It
            // fills string 105 together with the one-based chapter number.
            int levelNo = this.levelId - (this.chapter + 1) * 100;
            String[] argList = new String[]{String.valueOf(levelNo), String.valueOf(this.chapter + 1)};
            String template = Resources.formatString(argList, 105);
            prLevel = CityPatrolScreen.createTitleLabel(template);
        } else {
            prLevel = CityPatrolScreen.uiInstance.createTextLabel(104);
        }
        // Summary arguments: par, bonus, total score and bonus.
        String[] argList = new String[]{String.valueOf(this.parScore), String.valueOf(this.bonusScore), String.valueOf(CityPatrolScreen.computeTotalScore()), String.valueOf(this.bonus)};
        String template = Resources.formatString(argList, 197);
        Dialog prScore = CityPatrolScreen.createTitleLabel(template);
        prLevel.setAlign(17);
        prLevel.setPosition(Rand.screenWidth >> 1, rootDialog.posY);
        prLevel.visible = false;
        // The big centre figure is progress in whole units.
        Dialog prPoints = Dialog.fromText(String.valueOf(FixedMath.toInt(this.progress)));
        prPoints.fontSize = 54;
        prPoints.setAlign(3);
        prPoints.setPosition(Rand.screenWidth >> 1, prLevel.posY + prLevel.height());
        prPoints.visible = false;
        new StringBuffer().append("prPoints.getHeight() = ").append(prPoints.height()).toString();
        prScore.setAlign(17);
        // prScore starts below prLevel, pushed down by half of prPoints' height.
        int sub = prPoints.height() >> 1;
        new StringBuffer().append("prPoints.getHeight() = ").append(prPoints.height()).toString();
        prScore.setPosition(Rand.screenWidth >> 1, prLevel.posY + prLevel.height() + sub);
        // Fills the root dialog's height minus the title and a Rand.toUnit(10) margin.
        prScore.setPixelSize(Rand.screenWidth, rootDialog.height() - prLevel.height() - Rand.toUnit(10));
        prScore.reflow();
        int columnWidth = FixedMath.toInt(FixedMath.multiply((long)Rand.unitSize, (long)FixedMath.divide(5, 12)));
        short rowHeight = Resources.gfx.frameOf(CityPatrolScreen.iconSprite).frameHeight;
        Dialog bonusIcon = Dialog.fromIcon(106);
        Dialog bonusLabel = Dialog.fromText(String.valueOf(this.bonusScore));
        bonusIcon.setPosition(0, rowHeight / 2);
        bonusIcon.setAlign(6);
        bonusLabel.setPosition(2 * columnWidth, rowHeight / 2);
        bonusLabel.setAlign(10);
        Dialog totalScoreIcon = Dialog.fromIcon(103);
        Dialog totalScoreLabel = Dialog.fromText(String.valueOf(CityPatrolScreen.computeTotalScore()));
        totalScoreIcon.setPosition(0, rowHeight / 2);
        totalScoreIcon.setAlign(6);
        totalScoreLabel.setPosition(2 * columnWidth, rowHeight / 2);
        totalScoreLabel.setAlign(10);
        // On a win, the second level of a chapter (index 1) chains the chapter end dialog; other
        // levels offer 707 when the next level is locked, otherwise 705. A failure uses option 12
        // and arg 52 instead.
        if (hasNext) {
            if (this.currentLevelIndex() == 1) {
                this.showChapterEndDialog();
                task.setArg(1, new Integer(this.endTaskId));
                task.setOption(6, 212);
            } else {
                if (this.nextLevelLocked) {
                    task.setArg(707, null);
                } else {
                    task.setArg(705, null);
                }
                task.setOption(6, 212);
            }
        } else {
            task.setOption(12, 212);
            task.setArg(52, null);
        }
        task.setCommand(708, null);
        root.setPixelSize(300, 160);
        root.selectable = false;
        root.visible = false;
        root.setPadding(FixedMath.HALF, FixedMath.THREE_QUARTERS);
        root.setAlign(33);
        root.setGap(-5);
        task.addDialog(prLevel);
        task.addDialog(prPoints);
        task.addDialog(prScore);
        task.showDialog(prScore);
        prScore.pack();
        prScore.layout();
    }

    /**
     * Three chapters by eleven slots; the slot meanings are listed at the field.
     */
    private void initTextTable() {
        this.textIds = new int[3][11];
        this.textIds[0][0] = 116;
        this.textIds[0][1] = 108;
        this.textIds[0][2] = 109;
        this.textIds[0][3] = 113;
        this.textIds[0][4] = 110;
        this.textIds[0][5] = 111;
        this.textIds[0][6] = 115;
        this.textIds[0][7] = 112;
        this.textIds[0][8] = 114;
        this.textIds[0][9] = 128;
        this.textIds[0][10] = 117;
        this.textIds[1][0] = 120;
        this.textIds[1][1] = 108;
        this.textIds[1][2] = 109;
        this.textIds[1][3] = 121;
        this.textIds[1][4] = 0;
        this.textIds[1][5] = 0;
        this.textIds[1][6] = 122;
        this.textIds[1][7] = 0;
        this.textIds[1][8] = 0;
        this.textIds[1][9] = 119;
        this.textIds[1][10] = 118;
        this.textIds[2][0] = 125;
        this.textIds[2][1] = 108;
        this.textIds[2][2] = 109;
        this.textIds[2][3] = 126;
        this.textIds[2][4] = 0;
        this.textIds[2][5] = 0;
        this.textIds[2][6] = 127;
        this.textIds[2][7] = 0;
        this.textIds[2][8] = 0;
        this.textIds[2][9] = 123;
        this.textIds[2][10] = 124;
    }

    /**
     * Enters mode 106. onModeEnter resets setupStep there, and update then rebuilds the stage
     * through initStage from step 0.
     */
    public final void exitToMenu() {
        this.setMode(106);
    }

    /**
     * One step per update while in mode 106, in the same counter style as isReady. Step 4 must
     * follow step 3 because the Segment groups are sized by segmentCount. Steps 5 to 7 need the
     * stage that step 4 creates. Step 8 returns true without advancing.
     */
    private boolean initStage() {
        switch (this.setupStep) {
            case 0: {
                super.exitToMenu();
                if (!this.demoMode) {
                    Resources.gameFlags.reset();
                }
                break;
            }
            case 1: {
                // Drops the old containers before allocating new ones. On a rebuild, nothing from
                // the previous level survives into the new one.
                this.segments = null;
                this.playerTarget = null;
                this.segmentMode = 0;
                this.segments = new Segment[20];
                this.playerTarget = new GameActor();
                Resources.effects.clear();
                this.allSprites = null;
                this.dynamicSprites = null;
                this.collidables = null;
                this.nearbyItems = null;
                this.offscreenItems = null;
                this.allSprites = new Vector(50);
                this.dynamicSprites = new Vector(8);
                this.collidables = new Vector(8);
                this.nearbyItems = new Vector(4);
                this.offscreenItems = new Vector(4);
                this.initTextTable();
                break;
            }
            case 2: {
                this.levelSegments = null;
                // levelData is null when load step 13 found no data for this level; levelSegments
                // then stays null.
                if (this.levelData != null) {
                    this.levelSegments = this.decodeLevelData();
                    this.levelData = null;
                }
                break;
            }
            case 3: {
                // For example, a highest segment index of 2 gives 4; with no level data it gives
                // 102.
                this.segmentCount = LevelScreen.maxSegmentIndex(this.levelSegments) + 2;
                break;
            }
            case 4: {
                // The stage must be built before step 5: addBackgroundTiles clears group 3 and
                // addStartPanel fills group 2.
                this.initChapterLayout();
                this.resetCounters();
                this.resetSlots();
                this.buildStageSegments();
                break;
            }
            case 5: {
                LevelScreen.addBackgroundTiles(this.chapter, this.stage);
                this.addStartPanel(this.chapter);
                this.loadBackdropAnims();
                this.createPlayer();
                break;
            }
            case 6: {
                if (this.levelSegments != null) {
                    this.addSegmentSprites(this.levelSegments);
                    this.levelSegments = null;
                }
                break;
            }
            case 7: {
                this.addChapterSprites();
                this.initScoreThresholds();
                break;
            }
            case 8: {
                // A non-demo run moves on to mode 104, which shows the intro or level dialog. A
                // demo run stays in mode 106.
                if (!this.demoMode) {
                    this.setMode(104);
                }
                return true;
            }
            default: {
                break;
            }
        }
        ++this.setupStep;
        return false;
    }

    /**
     * Both handles come from the same effect entry 38/10241, using value indices 2 and 3.
     */
    private void loadBackdropAnims() {
        this.hillsAnimId = Resources.effects.getValue((short)38, 10241, 2);
        this.cloudsAnimId = Resources.effects.getValue((short)38, 10241, 3);
    }

    public final void onBack() {
        Resources.popScreen(this);
    }

    /**
     * Drops every level reference and zeroes most dialog task ids, so the next entry must go
     * through loading and setup again.
     */
    public final boolean reset() {
        super.reset();
        this.setMode(0);
        this.levelSegments = null;
        this.playerTarget = null;
        this.allSprites = null;
        this.dynamicSprites = null;
        this.collidables = null;
        this.nearbyItems = null;
        this.offscreenItems = null;
        this.levelData = null;
        this.segments = null;
        this.sceneTaskId = 0;
        this.levelTaskId = 0;
        this.afterGameTaskId = 0;
        this.resultTaskId = 0;
        this.endTaskId = 0;
        this.introTaskId = 0;
        this.gameCompleteTaskId = 0;
        this.stage = null;
        this.player = null;
        this.nextLevelLocked = false;
        return true;
    }

    /**
     * Puts the player at a fixed height (100 in demo, 280 otherwise, 250 in chapter 1, through
     * Rand.toWidth). The camera's left edge is placed half a player width before the player's
     * worldX. In chapter 1 the camera height comes from topY; otherwise it follows the player's
     * height less half the margin.
     */
    private void updateCamera() {
        int playerRow = this.demoMode ? 100 : 280;
        if (instance.chapter == 1) {
            playerRow = 250;
        }
        ((GameActor)this.player).x = Rand.toWidth(playerRow);
        this.stage.cameraTarget.worldX = this.player.worldX - FixedMath.toFixed(this.player.width / 2);
        if (instance.chapter == 1) {
            ((GameActor)this.stage.cameraTarget).x = instance.topY - Rand.margin;
        } else {
            ((GameActor)this.stage.cameraTarget).x = ((GameActor)this.player).x - (Rand.margin >> 1);
        }
        ((GameActor)this.playerTarget).x = ((GameActor)this.stage.cameraTarget).x;
    }

    /**
     * Uses the main screen's current stage column. If it is not the last column of this chapter,
     * the next level is locked unless it has been cleared. At the last column, it is locked unless
     * the first level of the next chapter is cleared. Chapter 2's last level never reports locked.
     */
    private boolean isNextLevelLocked() {
        if (CityPatrolScreen.mainInstance.stage != CityPatrolScreen.mainInstance.getColumnCount(this.chapter) - 1) {
            if (CityPatrolScreen.mainInstance.isCleared(this.chapter, this.currentLevelIndex() + 1)) {
                return false;
            }
            return true;
        }
        if (this.chapter != 2) {
            if (CityPatrolScreen.mainInstance.isCleared(this.chapter + 1, 0)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs once on each mode change. Result modes build their dialog and activate it. Mode 104
     * shows the intro dialog for a chapter's first level and the level dialog otherwise, then
     * places the camera.
     */
    public final void onModeEnter() {
        switch (this.mode) {
            case 1: {
                this.restoreState();
                return;
            }
            case 101: {
                this.gameFinished = false;
                // Reads the par before raiseCellValue below changes that cell, so the results show
                // the stored value from before this run.
                this.parScore = CityPatrolScreen.mainInstance.getCellValue(this.chapter, this.currentLevelIndex());
                this.firstTimeWin = false;
                this.finalReplayed = false;
                int chapterIndex = CityPatrolScreen.mainInstance.level;
                int maxLevels = CityPatrolScreen.mainInstance.getColumnCount(chapterIndex);
                // The final-level replay check runs before visitCell records this visit.
                if (CityPatrolScreen.mainInstance.isFinalVisited() && this.chapter == 2 && this.currentLevelIndex() == maxLevels - 1) {
                    this.finalReplayed = true;
                    this.firstTimeWin = false;
                    this.gameFinished = true;
                } else {
                    this.nextLevelLocked = this.isNextLevelLocked();
                }
                CityPatrolScreen.mainInstance.raiseCellValue(CityPatrolScreen.mainInstance.level, CityPatrolScreen.mainInstance.stage, this.bonusScore);
                CityPatrolScreen.mainInstance.visitCell(CityPatrolScreen.mainInstance.level, CityPatrolScreen.mainInstance.stage);
                int lastLevel = CityPatrolScreen.mainInstance.getColumnCount(chapterIndex);
                // Beating the last level of chapter 2 for the first time marks both firstTimeWin
                // and gameFinished, which sends showChapterEndDialog into the game-complete chain.
                if (CityPatrolScreen.mainInstance.stage == lastLevel - 1 && chapterIndex == 2) {
                    if (!this.finalReplayed) {
                        this.firstTimeWin = true;
                        this.gameFinished = true;
                    } else {
                        this.firstTimeWin = false;
                    }
                }
                this.showLevelResults(true);
                Resources.tasks.setActive(this.resultTaskId);
                Resources.tasks.runAll();
                return;
            }
            case 102: {
                this.showLevelResults(false);
                Resources.tasks.setActive(this.resultTaskId);
                Resources.tasks.runAll();
                break;
            }
            case 103: {
                Resources.tasks.setActive(this.afterGameTaskId);
                Resources.tasks.runAll();
                return;
            }
            case 104: {
                // Refills the demo countdown only at the first stage of the first level, in
                // milliseconds.
                if (CityPatrolScreen.mainInstance.stage == 0 && CityPatrolScreen.mainInstance.level == 0) {
                    Resources.timer.remainingMs = HancockMIDlet.demoTime * 1000;
                }
                if (!this.demoMode) {
                    int levelIndex = this.currentLevelIndex();
                    if (levelIndex == 0) {
                        this.showChapterIntroDialog();
                        Resources.tasks.setActive(this.introTaskId);
                    } else {
                        this.showLevelDialog();
                        Resources.tasks.setActive(this.levelTaskId);
                    }
                }
                Resources.tasks.runAll();
                this.updateCamera();
                return;
            }
            case 106: {
                this.setupStep = 0;
                return;
            }
            case 108: {
                Resources.tasks.setActive(this.menuTaskId);
                Resources.tasks.runAll();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Leaving play resets the stage position. Leaving mode 104 drops every scheduled dialog task.
     */
    public final void onModeExit() {
        switch (this.mode) {
            case 100: {
                this.stage.setPosition(0, 0);
                return;
            }
            case 104: {
                Resources.tasks.clearAll();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles contact reports between the player and an anchor. Reports from any anchor other than
     * the current target are ignored. After the touch bookkeeping, at most one transition runs,
     * checked in order: start drag, end drag, start hold, end hold, start pull, end pull. A report
     * with no touch clears the target.
     */
    public final void onPlayerMoved(Anchor anchor, boolean touching, boolean moving, GameActor holdZone, GameActor dragZone, GameActor launchZone) {
        if (this.player.target != null && anchor != this.player.target) {
            return;
        }
        // Remembers the latest launch zone so the end of a pull can place its target past the
        // zone's right edge.
        if (launchZone != null) {
            this.launchX = launchZone.worldX;
            this.launchWidth = FixedMath.toFixed(launchZone.width);
        }
        if (!touching && this.player.touching) {
            this.player.target = null;
        } else if (touching && !this.player.touching) {
            this.player.target = anchor;
        }
        // A drag can start only when the player is not holding or pulling. dragX is the anchor
        // height plus the zone offset, less half the zone's height.
        if (!this.player.dragging && dragZone != null && !this.player.holding && !this.player.pulling) {
            this.player.dragging = true;
            this.player.dragX = anchor.x + dragZone.x - FixedMath.toFixed(dragZone.height >> 1);
            this.player.setState((short)103);
            return;
        }
        if (this.player.dragging && dragZone == null) {
            this.player.dragging = false;
            this.player.setState((short)101);
            return;
        }
        if (!this.player.holding && holdZone != null) {
            this.player.holding = true;
            ((GameActor)this.player).x = anchor.x + holdZone.x;
            // While holding, snaps the player forward to the anchor only if the anchor plus
            // Rand.toHeight(12) is still left of the camera's right edge.
            if (this.player.worldX < anchor.worldX && anchor.worldX + Rand.toHeight(12) < this.stage.cameraTarget.worldX + Rand.screenWidth) {
                this.player.worldX = anchor.worldX;
            }
            this.player.setMotion((short)1);
            return;
        }
        if (this.player.holding && holdZone == null) {
            this.player.holding = false;
            // In state 2 the player's motion is left unchanged when the hold ends.
            if (this.player.stateId != 2) {
                this.player.setMotion((short)0);
                return;
            }
        } else {
            // Starting a pull sets the player's projectile actor to state 103 and spawns the
            // player's bubble. The offset is 20 units in state 1 and 30 otherwise.
            if (touching && !this.player.pulling && moving && !this.player.dragging) {
                ((GameActor)this.player).mirrored = false;
                this.player.pulling = true;
                if (this.player.hasProjectile) {
                    this.stage.getActor(this.player.projectileId).setState((short)103);
                }
                int xOffset;
                if (this.player.stateId != 1) {
                    xOffset = Rand.toWidth(30);
                } else {
                    xOffset = Rand.toWidth(20);
                }
                this.spawnBubble(anchor, xOffset, 0, true, this.launchX);
                this.player.setState((short)102);
                return;
            }
            if (this.player.pulling && !moving) {
                ((GameActor)this.player).mirrored = true;
                this.player.pulling = false;
                this.player.setState((short)101);
                // Releasing a pull places a target at the anchor's worldX plus the launch zone's x
                // and width.
                this.spawnBubble(anchor, Rand.toWidth(27), 0, false, anchor.worldX + this.launchX + this.launchWidth);
                return;
            }
            if (!touching) {
                this.player.touching = false;
                this.player.target = null;
            }
        }
    }

    /**
     * With playerShot true it charges score event 876 (skipped in demo), then builds a bubble just
     * below the player at worldX and attaches it to the anchor, except in chapter 1. With
     * playerShot false it puts a mirrored target at the player's height on layer 6.
     */
    private void spawnBubble(Anchor source, int xOffset, int frameIndex, boolean playerShot, int worldX) {
        this.stage.setPosition(500, 7);
        if (playerShot) {
            if (!this.demoMode) {
                this.applyScoreEvent(876, true);
            }
            GameActor bubble = new GameActor(new Sprite((short)38, frameIndex));
            bubble.worldX = worldX;
            bubble.x = ((GameActor)this.player).x - xOffset;
            if (instance.chapter != 1) {
                source.addBubble(bubble);
                return;
            }
        } else {
            GameActor target = FlyGameActor.createTarget();
            target.worldX = worldX;
            target.x = ((GameActor)this.player).x;
            target.mirrored = true;
            this.stage.addActor(target, (byte)6);
        }
    }

    /**
     * Appends every item of the group to the segment without checking for items already present.
     */
    private static void addAllSprites(SpriteGroup group, Segment segment) {
        Vector items = group.items;
        int i = 0;
        while (i < items.size()) {
            segment.addItem((GameActor)items.elementAt(i));
            ++i;
        }
    }

    /**
     * Mode 100 is one play frame. The demo countdown can end it through mode 110, which returns
     * early and so skips key handling. Mode 106 runs one setup step per call. Pause keys 29, 4 and
     * 15 are ignored while tasks are paused or in demo.
     */
    public final void update() {
        super.update();
        switch (this.mode) {
            case 100: {
                if (HancockMIDlet.demoMode && HancockMIDlet.demoTime > 0 && !this.demoMode && Resources.timer.checkTimer(this.elapsed)) {
                    this.setMode(110);
                    return;
                }
                this.stage.update(this.elapsed, this.frameDelta);
                ((GameActor)this.playerTarget).x = ((GameActor)this.stage.cameraTarget).x;
                // Collisions are resolved before the bonus and multiplier, so this frame's hits
                // already affect the multiplier chosen below.
                this.collectCollidables();
                if (!this.demoMode) {
                    this.applyChapterBonus();
                    this.updateMultiplier();
                }
                // Falling below -100 clamps progress to exactly -100 and ends the level as a
                // failure in mode 102.
                if (!this.demoMode && this.progress < -FixedMath.toFixed(100)) {
                    this.progress = -FixedMath.toFixed(100);
                    this.setMode(102);
                    return;
                }
                if (this.segmentMode != 0) {
                    this.regenerateSegments();
                }
                break;
            }
            case 106: {
                this.initStage();
                break;
            }
            case 110: {
                return;
            }
            default: {
                break;
            }
        }
        if (!this.demoMode && (engine.isKeyPressed((byte)29) || engine.isKeyPressed((byte)4) || engine.isKeyPressed((byte)15)) && !Resources.tasks.paused) {
            this.pauseGame();
        }
        if (!this.demoMode && this.inputEnabled) {
            if (engine.isKeyPressed((byte)17)) {
                this.setMode(101);
                return;
            }
            if (engine.isKeyPressed((byte)18)) {
                this.setMode(102);
                return;
            }
            if (engine.isKeyPressed((byte)19)) {
                // Debug shortcut for the magnet, matching onAction 74. Each press halves
                // player.power again; for example, ONE becomes a half and then a quarter, until
                // the timer runs out.
                this.magnetTimer = magnetDuration;
                instance.player.power = FixedMath.multiply((long)instance.player.power, (long)FixedMath.HALF);
                return;
            }
            if (engine.isKeyPressed((byte)20)) {
                this.shieldTimer = shieldDuration;
                this.shieldActive = true;
                return;
            }
            if (engine.isKeyPressed((byte)21)) {
                this.progress += FixedMath.toFixed(50);
                return;
            }
            if (engine.isKeyPressed((byte)22)) {
                this.onBack();
                return;
            }
            if (engine.isKeyPressed((byte)23)) {
                // Toggles player.power between 0 and fixed-point one. Any other value is left
                // alone. In play, updateMultiplier sets power back to ONE every frame while no
                // magnet is running.
                if (this.player.power == FixedMath.toFixed(1)) {
                    this.player.power = 0;
                    return;
                }
                if (this.player.power == 0) {
                    this.player.power = FixedMath.toFixed(1);
                    return;
                }
            } else if (engine.isKeyPressed((byte)25)) {
                this.inputEnabled = false;
            }
        }
    }

    /**
     * Both layers are drawn at the camera height plus fixed offsets, so they move vertically with
     * the camera. Frames advance by elapsed only after drawing, so this frame shows the previous
     * frame's pose.
     */
    private void drawBackdropLayers(Graphics g) {
        Animation hills = Resources.effects.getAnimation(this.hillsAnimId);
        Animation clouds = Resources.effects.getAnimation(this.cloudsAnimId);
        clouds.draw(g, Rand.screenWidth >> 1, Rand.toUnit(0) + FixedMath.toInt(((GameActor)this.stage.cameraTarget).x), 0);
        hills.draw(g, Rand.screenWidth >> 2, Rand.toUnit(10) + FixedMath.toInt(((GameActor)this.stage.cameraTarget).x), 0);
        hills.draw(g, (Rand.screenWidth >> 1) + (Rand.screenWidth >> 2), Rand.toUnit(100) + FixedMath.toInt(((GameActor)this.stage.cameraTarget).x), 0);
        clouds.draw(g, Rand.toHeight(200), Rand.toUnit(-120) + FixedMath.toInt(((GameActor)this.stage.cameraTarget).x), 0);
        hills.setFrame(this.elapsed);
        clouds.setFrame(this.elapsed);
    }

    /**
     * Mode 109 only blanks the screen. The gameplay modes clear the nearby lists before drawing,
     * so they must be refilled by collectNearby before drawItems can show anything.
     */
    public final void paintMode(Graphics g) {
        super.paintMode(g);
        if (this.mode == 109) {
            g.setColor(0);
            g.fillRect(0, 0, Rand.screenWidth, Rand.screenHeight);
            return;
        }
        switch (this.mode) {
            case 0:
            case 100:
            case 101:
            case 102:
            case 104:
            case 110: {
                if (!this.demoMode) {
                    this.clearNearby();
                }
                this.drawBackground(g);
                this.drawBackdropLayers(g);
                this.stage.render(g, engine);
                if (!this.demoMode) {
                    this.drawHud(g);
                    this.drawPowerupSlots(g);
                    this.drawItems(this.nearbyItems, this.offscreenItems, g);
                    SpriteFrame hudFrame = Resources.gfx.frameOf(this.hudSprite);
                    g.setColor(16777215);
                    // Shows the combined multiplier; for example, combo 3 during a boost prints
                    // "x6".
                    String multText = new StringBuffer().append("x").append(this.comboMultiplier * this.speedMultiplier).toString();
                    engine.drawText(g, multText, FixedMath.toInt(Rand.toUnitsX(6)), hudFrame.frameHeight / 2 + FixedMath.toInt(Rand.toWidth(0)) - 3, 0);
                }
                break;
            }
            case 106: {
                this.drawLoader(g);
                break;
            }
            default: {
                break;
            }
        }
        // The pause icon appears only in live play and only when no overlay is up.
        if (!this.demoMode && this.mode == 100 && !Resources.overlay.active) {
            SpriteFrame pauseIcon = Resources.gfx.frameOf(30, 3);
            pauseIcon.draw(g, Rand.screenWidth - (pauseIcon.frameWidth >> 1) - 1, Rand.screenHeight - pauseIcon.frameHeight - 1, 0);
        }
    }

    /**
     * Picks per-chapter values by index. The speed and floor arrays have five entries and the
     * limit arrays have three, so chapter must be 0 to 2.
     */
    private void initChapterLayout() {
        int[] forwardSpeeds = new int[]{Rand.toUnitsX(100), Rand.toUnitsX(100), Rand.toUnitsX(100), Rand.toUnitsX(100), Rand.toUnitsX(100)};
        int[] floorYs = new int[]{4 * Rand.unitScale, 4 * Rand.unitScale - Rand.toWidth(10), 4 * Rand.unitScale, 4 * Rand.unitScale, 4 * Rand.unitScale};
        int[] topLimits = new int[]{Rand.toWidth(655), 20 * Rand.unitScale + Rand.toWidth(0), Rand.toWidth(655)};
        int[] midLimits = new int[]{Rand.toWidth(585), 20 * Rand.unitScale, Rand.toWidth(585)};
        int[] ceilingLimits = new int[]{Rand.toWidth(580), 20 * Rand.unitScale - Rand.toWidth(50), Rand.toWidth(580)};
        this.forwardSpeed = forwardSpeeds[this.chapter];
        this.floorY = floorYs[this.chapter];
        this.topY = topLimits[this.chapter];
        this.ceilingY = ceilingLimits[this.chapter];
        this.hasTargets = true;
    }

    /**
     * Starts the level with no progress, no bonus and both multipliers at 1.
     */
    private void resetCounters() {
        this.comboMultiplier = 1;
        this.scaleFactor = 1;
        this.progress = 0;
        this.bonusScore = 0;
        this.pendingScore = 0;
        this.bonus = 0;
        this.shieldActive = false;
        this.speedMultiplier = 1;
    }

    /**
     * Recreates the HUD sprite, empties all three slots and stops all three timers.
     */
    private void resetSlots() {
        this.hudSprite = new Sprite((short)42, 0);
        int i = 0;
        while (i < this.powerSlots.length) {
            this.powerSlots[i] = 0;
            this.powerSlotX[i] = 0;
            ++i;
        }
        this.boostTimer = 0;
        this.shieldTimer = 0;
        this.magnetTimer = 0;
    }

    /**
     * Draws the HUD frame, score, demo clock, progress bar and pass marker. It also writes
     * progress and the sample history, so it changes game state as well as showing it. The bar
     * grows from the centre of the HUD frame: green to the right when positive, red to the left
     * when below -4.
     */
    private void drawHud(Graphics g) {
        SpriteFrame hudFrame = Resources.gfx.frameOf(this.hudSprite);
        // The displayed score is bonusScore plus whole pendingScore, right-aligned inside the
        // frame minus a Rand.toUnitsX(15) margin.
        int shownScore = this.bonusScore + FixedMath.toInt(this.pendingScore);
        int scoreX = hudFrame.frameWidth - FixedMath.toInt(Rand.toUnitsX(15)) - engine.measureText(Integer.toString(shownScore));
        int scoreY = hudFrame.frameHeight - FixedMath.toInt(Rand.toWidth(18)) - 2;
        hudFrame.draw(g, 0, 0, 0);
        g.setColor(16777215);
        engine.drawText(g, Integer.toString(shownScore), scoreX, scoreY, 20);
        if (HancockMIDlet.demoMode) {
            // Formats remaining time as m:ss; for example, 125000 ms gives 2 minutes and 5
            // seconds, shown as 2:05.
            int minutes = Resources.timer.remainingMs / 60000;
            int seconds = Resources.timer.remainingMs / 1000 - minutes * 60;
            StringBuffer buffer = new StringBuffer();
            buffer.append(minutes);
            buffer.append(":");
            if (seconds < 10) {
                buffer.append("0");
            }
            buffer.append(seconds);
            String timeText = buffer.toString();
            Font font = Font.getFont(64, 0, 16);
            int timeWidth = font.stringWidth(timeText);
            engine.drawText(g, timeText, Rand.screenWidth - timeWidth - (timeWidth >> 1), scoreY, 20);
        }
        int progressPx = FixedMath.toInt(this.progress);
        int barHeight = FixedMath.toInt(Rand.toWidth(8));
        int barY = 4 + FixedMath.toInt(Rand.toWidth(2));
        // On the call after a snap, both the drawn value and progress become the negated middle
        // sample, and the history is cleared.
        if (this.resetPending) {
            this.oldestSample = -this.prevSample;
            progressPx = this.oldestSample;
            this.progress = FixedMath.toFixed(this.oldestSample);
            this.resetPending = false;
            this.lastSample = 0;
            this.prevSample = 0;
            this.oldestSample = 0;
        }
        // Shifts the history one place and records this call's bar value as the newest sample.
        this.oldestSample = this.prevSample;
        this.prevSample = this.lastSample;
        this.lastSample = progressPx;
        // Three equally spaced samples in a row: snap the bar to the oldest one
        if (this.oldestSample - this.prevSample == this.prevSample - this.lastSample && this.oldestSample - this.prevSample != 0) {
            progressPx = this.oldestSample;
            this.progress = FixedMath.toFixed(this.oldestSample);
            this.resetPending = true;
        }
        int progressWidth;
        // Bar length is the pixel value scaled to 54 units; for example, 50 gives
        // Rand.toHeight(27). Values of 100 and above are capped at 54.
        if (progressPx >= 100) {
            progressWidth = Rand.toHeight(Math.abs(54));
        } else {
            progressWidth = Rand.toHeight(Math.abs(progressPx * 54 / 100));
        }
        if (progressPx > 0) {
            g.setColor(65280);
            Draw.fillRect(g, hudFrame.frameWidth / 2 + 1, barY, progressWidth, barHeight);
        }
        if (progressPx < 0) {
            g.setColor(16711680);
            if (progressPx < -4 || progressPx > 4) {
                Draw.fillRect(g, hudFrame.frameWidth / 2 - 1 - progressWidth, barY, progressWidth, barHeight);
            }
        }
        Sprite markerSprite = new Sprite((short)42, 1);
        SpriteFrame marker = Resources.gfx.frameOf(markerSprite);
        // The marker sits at the level's pass threshold on the same 54-unit scale; for example, a
        // threshold of 50 is drawn 27 units right of centre.
        int threshold = this.scoreThresholds[this.chapter][this.levelId - (1 + (this.chapter + 1) * 100)];
        int markerX = threshold * Rand.toHeight(54) / 100;
        int markerY = barY + FixedMath.toInt(Rand.toWidth(1)) - 1 + FixedMath.toInt(Rand.toWidth(1)) - 1;
        marker.draw(g, hudFrame.frameWidth / 2 + 1 + markerX, markerY, 0);
    }

    /**
     * Puts a counter actor carrying the points at the given worldX and height on group 16.
     */
    public final void addScoreSpark(int points, int worldX, int worldY) {
        FlyGameActor spark = FlyGameActor.createCounter((short)300);
        GameActor actor = spark;
        spark.moveTo(worldX, worldY);
        actor.scoreValue = points;
        this.stage.addActor(actor, (byte)16);
    }

    /**
     * Looks up a progress change and a bonus for eventId. Many ids match the first argument given
     * to the FlyGameActor factories in addLevelItems. Progress changes by scaleFactor times the
     * delta, and bonusScore by both multipliers times the bonus. For example, event 36 at combo 3
     * with a boost adds 2500 * 6 = 15000. Returns the fixed-point progress delta, which is 0 when
     * the shield blocked a penalty or the id is unknown.
     */
    public final int applyScoreEvent(int eventId, boolean playerShot) {
        int scoreDelta = 0;
        int bonusDelta = 0;
        switch (eventId) {
            case 2: {
                scoreDelta = FixedMath.toFixed(5);
                this.addScoreSpark(scoreDelta, this.player.worldX, ((GameActor)this.player).x);
                break;
            }
            case 30: {
                bonusDelta = 1000;
                scoreDelta = FixedMath.toFixed(10);
                break;
            }
            case 32: {
                scoreDelta = FixedMath.toFixed(8);
                bonusDelta = 2000;
                break;
            }
            case 33: {
                bonusDelta = 1200;
                scoreDelta = FixedMath.toFixed(10);
                break;
            }
            case 34: {
                // Id 34 rewards a player shot but penalises anything else unless the shield is up.
                if (playerShot) {
                    scoreDelta = FixedMath.toFixed(8);
                    bonusDelta = 2000;
                    break;
                }
                if (this.shieldActive) break;
                scoreDelta = -FixedMath.toFixed(6);
                break;
            }
            case 36: 
            case 37: 
            case 40: {
                bonusDelta = 2500;
                scoreDelta = FixedMath.toFixed(12);
                break;
            }
            case 101: 
            case 102: 
            case 130: {
                if (this.shieldActive) break;
                scoreDelta = -FixedMath.toFixed(3);
                break;
            }
            case 103: {
                if (this.shieldActive) break;
                scoreDelta = -FixedMath.toFixed(4);
                break;
            }
            case 106: 
            case 107: 
            case 108: 
            case 109: {
                if (this.shieldActive) break;
                scoreDelta = -FixedMath.toFixed(6);
                break;
            }
            case 120: 
            case 121: {
                if (this.shieldActive) break;
                scoreDelta = FixedMath.toFixed(-6);
                break;
            }
            case 122: {
                if (this.shieldActive) break;
                scoreDelta = -FixedMath.toFixed(5);
                break;
            }
            case 876: {
                if (this.shieldActive) break;
                scoreDelta = -LevelScreen.penaltyAmount;
                this.addScoreSpark(scoreDelta, this.player.worldX, ((GameActor)this.player).x);
                break;
            }
            default: {
                break;
            }
        }
        // Progress and bonus are both applied here, after the switch, so a blocked penalty still
        // adds its bonus (always 0 for those ids).
        this.progress += this.scaleFactor * scoreDelta;
        this.bonusScore += this.comboMultiplier * this.speedMultiplier * bonusDelta;
        return scoreDelta;
    }

    // Shifts the world back by one 512-unit segment and refills the segment groups
    private void regenerateSegments() {
        // Runs only once the camera has reached segment 2, that is whole pixels 1024 to 1535. The
        // camera and groups 7 to 9 then move back 512 px, so coordinates stay within three
        // segments. Groups 7 to 9 are the ones buildStageSegments creates as terrainC to terrainE.
        if (FixedMath.toInt(this.stage.cameraTarget.worldX) >> 9 == 2) {
            int segmentStepSize = FixedMath.toFixed(512);
            SpriteGroup terrainA = (SpriteGroup)this.stage.getGroup(7);
            SpriteGroup terrainB = (SpriteGroup)this.stage.getGroup(8);
            SpriteGroup terrainC = (SpriteGroup)this.stage.getGroup(9);
            Segment segA = (Segment)this.stage.getGroup(4);
            Segment segB = (Segment)this.stage.getGroup(5);
            Segment segC = (Segment)this.stage.getGroup(6);
            Segment segD = (Segment)this.stage.getGroup(10);
            Segment segE = (Segment)this.stage.getGroup(11);
            Segment segF = (Segment)this.stage.getGroup(12);
            this.stage.cameraTarget.worldX -= segmentStepSize;
            terrainA.shiftAll(-segmentStepSize);
            terrainB.shiftAll(-segmentStepSize);
            terrainC.shiftAll(-segmentStepSize);
            switch (this.segmentMode) {
                case 0: {
                    segA.swapItems(new Vector(6));
                    segB.swapItems(new Vector(6));
                    segC.swapItems(new Vector(6));
                    segD.swapItems(new Vector(6));
                    segE.swapItems(new Vector(6));
                    segF.swapItems(new Vector(6));
                    return;
                }
                case 1: {
                    this.fillSegment(segA, (byte)4, 0);
                    this.fillSegment(segB, (byte)5, 0);
                    this.fillSegment(segC, (byte)6, 0);
                    this.fillSegment(segD, (byte)10, 0);
                    this.fillSegment(segE, (byte)11, 0);
                    this.fillSegment(segF, (byte)12, 0);
                    return;
                }
                case 2: {
                    // One variant is shared by all six groups, so their content stays from the
                    // same slice of the level.
                    int variant = Math.abs(Rand.random.nextInt()) % this.segmentCount;
                    this.fillSegment(segA, (byte)4, variant);
                    this.fillSegment(segB, (byte)5, variant);
                    this.fillSegment(segC, (byte)6, variant);
                    this.fillSegment(segD, (byte)10, variant);
                    this.fillSegment(segE, (byte)11, variant);
                    this.fillSegment(segF, (byte)12, variant);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Only meant for segmentMode 1 (all items of segments[segmentId]) or 2 (items from one
     * variant). It swaps the new items into the group, removes the old items from the stage and
     * adds the new ones. Each new item is moved three segments (1536 px) ahead, placing it just
     * past the shifted camera.
     */
    private void fillSegment(Segment segment, byte segmentId, int variant) {
        Vector newItems;
        switch (this.segmentMode) {
            case 1: {
                newItems = this.segments[segmentId].getAll();
                break;
            }
            case 2: {
                newItems = this.segments[segmentId].getFrom((short)variant);
                break;
            }
            default: {
                newItems = null;
                new StringBuffer().append("INVALID segment addition mode: ").append(this.segmentMode).toString();
                break;
            }
        }
        Vector oldItems = segment.swapItems(newItems);
        int segmentStepSize = FixedMath.toFixed(512);
        int i = 0;
        while (i < oldItems.size()) {
            GameActor actor = (GameActor)oldItems.elementAt(i);
            this.stage.removeActor(actor);
            ++i;
        }
        i = 0;
        while (i < newItems.size()) {
            GameActor sprite = (GameActor)newItems.elementAt(i);
            this.stage.addActor(sprite);
            // Tags each item with the group it now belongs to.
            sprite.segmentId = segmentId;
            sprite.moveTo(sprite.worldX + 3 * segmentStepSize, sprite.x);
            ++i;
        }
    }

    /**
     * Rebuilds allSprites from the items of groups 7, 8 and 9, in that order, every play frame and
     * passes it to GameActor.resolveCollisions. It then appends every item of those three groups
     * to each of the six Segment groups.
     */
    private void collectCollidables() {
        SpriteGroup terrainA = (SpriteGroup)this.stage.getGroup(7);
        SpriteGroup terrainB = (SpriteGroup)this.stage.getGroup(8);
        SpriteGroup terrainC = (SpriteGroup)this.stage.getGroup(9);
        Segment segA = (Segment)this.stage.getGroup(4);
        Segment segB = (Segment)this.stage.getGroup(5);
        Segment segC = (Segment)this.stage.getGroup(6);
        Segment segD = (Segment)this.stage.getGroup(10);
        Segment segE = (Segment)this.stage.getGroup(11);
        Segment segF = (Segment)this.stage.getGroup(12);
        this.allSprites.removeAllElements();
        Vector itemsA = terrainA.items;
        Vector itemsB = terrainB.items;
        Vector itemsC = terrainC.items;
        int countA = itemsA.size();
        int countB = itemsB.size();
        int countC = itemsC.size();
        int i = 0;
        while (i < countA) {
            this.allSprites.addElement(itemsA.elementAt(i));
            ++i;
        }
        i = 0;
        while (i < countB) {
            this.allSprites.addElement(itemsB.elementAt(i));
            ++i;
        }
        i = 0;
        while (i < countC) {
            this.allSprites.addElement(itemsC.elementAt(i));
            ++i;
        }
        GameActor.resolveCollisions(this.allSprites, this.dynamicSprites, this.collidables);
        LevelScreen.addAllSprites(terrainA, segA);
        LevelScreen.addAllSprites(terrainA, segB);
        LevelScreen.addAllSprites(terrainA, segC);
        LevelScreen.addAllSprites(terrainA, segD);
        LevelScreen.addAllSprites(terrainA, segE);
        LevelScreen.addAllSprites(terrainA, segF);
        LevelScreen.addAllSprites(terrainB, segA);
        LevelScreen.addAllSprites(terrainB, segB);
        LevelScreen.addAllSprites(terrainB, segC);
        LevelScreen.addAllSprites(terrainB, segD);
        LevelScreen.addAllSprites(terrainB, segE);
        LevelScreen.addAllSprites(terrainB, segF);
        LevelScreen.addAllSprites(terrainC, segA);
        LevelScreen.addAllSprites(terrainC, segB);
        LevelScreen.addAllSprites(terrainC, segC);
        LevelScreen.addAllSprites(terrainC, segD);
        LevelScreen.addAllSprites(terrainC, segE);
        LevelScreen.addAllSprites(terrainC, segF);
    }

    /**
     * Only levels 201 and 202 drift upward: each frame adds scaleFactor times half of frameDelta
     * to progress.
     */
    private void applyChapterBonus() {
        switch (this.levelId) {
            case 201: 
            case 202: {
                this.progress += this.scaleFactor * FixedMath.multiply((long)this.frameDelta, (long)bonusScale);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets comboMultiplier from whole progress: 1 up to 100, 2 from 101 to 120, and 3 above 120;
     * for example, 130 gives 3. It clamps progress at 140, then counts the three timers down. Each
     * expired timer undoes its effect and frees the first slot holding its id.
     */
    private void updateMultiplier() {
        int progressInt;
        if ((progressInt = FixedMath.toInt(this.progress)) <= 100) {
            this.comboMultiplier = 1;
        }
        if (progressInt > 100) {
            this.comboMultiplier = 2;
        }
        if (progressInt > 120) {
            this.comboMultiplier = 3;
        }
        if (progressInt >= 140) {
            this.progress = FixedMath.toFixed(140);
        }
        if (this.boostTimer > 0) {
            this.boostTimer -= this.frameDelta;
        }
        if (this.shieldTimer > 0) {
            this.shieldTimer -= this.frameDelta;
        }
        if (this.magnetTimer > 0) {
            this.magnetTimer -= this.frameDelta;
        }
        if (this.boostTimer <= 0) {
            this.boostTimer = 0;
            this.speedMultiplier = 1;
            int i = 0;
            while (i < this.powerSlots.length) {
                if (this.powerSlots[i] == 72) {
                    this.powerSlots[i] = 0;
                    break;
                }
                ++i;
            }
        }
        if (this.shieldTimer <= 0) {
            this.shieldTimer = 0;
            this.shieldActive = false;
            int i = 0;
            while (i < this.powerSlots.length) {
                if (this.powerSlots[i] == 73) {
                    this.powerSlots[i] = 0;
                    break;
                }
                ++i;
            }
        }
        if (this.magnetTimer <= 0) {
            this.magnetTimer = 0;
            // Runs every frame while no magnet is active, which keeps player.power at ONE.
            instance.player.power = FixedMath.ONE;
            int i = 0;
            while (i < this.powerSlots.length) {
                if (this.powerSlots[i] == 74) {
                    this.powerSlots[i] = 0;
                    break;
                }
                ++i;
            }
        }
        // Keeps only the first copy of each power id; for example, slots 72, 72, 0 become 72, 0,
        // 0.
        int i = 0;
        while (i < this.powerSlots.length) {
            int j = 0;
            while (j < this.powerSlots.length) {
                if (this.powerSlots[i] != 0 && i != j && this.powerSlots[i] == this.powerSlots[j]) {
                    this.powerSlots[j] = 0;
                }
                ++j;
            }
            ++i;
        }
    }

    /**
     * Applies a collected power-up. 71 adds 15000 times both multipliers (for example, 30000 at
     * combo 2 without boost). 72 doubles speedMultiplier for boostDuration. 73 raises the shield.
     * 74 halves player.power until the magnet timer expires.
     */
    public final void onAction(int action) {
        switch (action) {
            case 71: {
                this.bonusScore += this.comboMultiplier * this.speedMultiplier * 15000;
                return;
            }
            case 72: {
                this.boostTimer = boostDuration;
                this.speedMultiplier = 2;
                return;
            }
            case 73: {
                this.shieldTimer = shieldDuration;
                this.shieldActive = true;
                return;
            }
            case 74: {
                this.magnetTimer = magnetDuration;
                instance.player.power = FixedMath.multiply((long)instance.player.power, (long)FixedMath.HALF);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws active powers in a fixed order (magnet, boost, shield). Each claims the first slot
     * that is empty or already holds its id, records its x as 5 + i * (icon width + 2), and draws
     * a black frame, a green bar and the icon. Slot assignment therefore happens while painting.
     */
    private void drawPowerupSlots(Graphics g) {
        SpriteFrame hudFrame = Resources.gfx.frameOf(this.hudSprite);
        int i = 0;
        int width = 0;
        if (this.magnetTimer > 0) {
            SpriteFrame magnetFrame;
            Sprite magnetIcon = new Sprite((short)41, 5);
            width = (magnetFrame = Resources.gfx.frameOf(magnetIcon)).frameWidth;
            int barX = 5;
            int barY = hudFrame.frameHeight + 5;
            // Bar length is the icon width times the fraction of time left; for example, half the
            // magnet time on a 20-pixel icon gives 10 pixels.
            int progressWidth = FixedMath.multiply((long)FixedMath.toFixed(width), (long)FixedMath.divideLong(this.magnetTimer, magnetDuration));
            i = 0;
            while (i < this.powerSlots.length) {
                if (this.powerSlots[i] == 0 || this.powerSlots[i] == 74) {
                    this.powerSlots[i] = 74;
                    this.powerSlotX[i] = barX + i * (width + 2);
                    g.setColor(0);
                    Draw.fillRect(g, this.powerSlotX[i] - 1, barY - 4, width + 1, 4);
                    g.setColor(65280);
                    Draw.fillRect(g, this.powerSlotX[i], barY - 3, FixedMath.toInt(progressWidth), 2);
                    magnetFrame.draw(g, this.powerSlotX[i], barY, 0);
                    break;
                }
                ++i;
            }
        }
        if (this.boostTimer > 0) {
            SpriteFrame boostFrame;
            Sprite boostIcon = new Sprite((short)41, 7);
            width = (boostFrame = Resources.gfx.frameOf(boostIcon)).frameWidth;
            int progressWidth = FixedMath.multiply((long)FixedMath.toFixed(width), (long)FixedMath.divideLong(this.boostTimer, boostDuration));
            int barX = 5;
            int barY = hudFrame.frameHeight + 5;
            i = 0;
            while (i < this.powerSlots.length) {
                if (this.powerSlots[i] == 0 || this.powerSlots[i] == 72) {
                    this.powerSlots[i] = 72;
                    this.powerSlotX[i] = barX + i * (width + 2);
                    g.setColor(0);
                    Draw.fillRect(g, this.powerSlotX[i] - 1, barY - 4, width + 1, 4);
                    g.setColor(65280);
                    Draw.fillRect(g, this.powerSlotX[i], barY - 3, FixedMath.toInt(progressWidth), 2);
                    boostFrame.draw(g, this.powerSlotX[i], barY, 0);
                    break;
                }
                ++i;
            }
        }
        if (this.shieldTimer > 0) {
            SpriteFrame slowFrame;
            Sprite slowIcon = new Sprite((short)41, 6);
            width = (slowFrame = Resources.gfx.frameOf(slowIcon)).frameWidth;
            int progressWidth = FixedMath.multiply((long)FixedMath.toFixed(width), (long)FixedMath.divideLong(this.shieldTimer, shieldDuration));
            int barX = 5;
            int barY = hudFrame.frameHeight + 5;
            i = 0;
            while (i < this.powerSlots.length) {
                if (this.powerSlots[i] == 0 || this.powerSlots[i] == 73) {
                    this.powerSlots[i] = 73;
                    this.powerSlotX[i] = barX + i * (width + 2);
                    g.setColor(0);
                    Draw.fillRect(g, this.powerSlotX[i] - 1, barY - 4, width + 1, 4);
                    g.setColor(65280);
                    Draw.fillRect(g, this.powerSlotX[i], barY - 3, FixedMath.toInt(progressWidth), 2);
                    slowFrame.draw(g, this.powerSlotX[i], barY, 0);
                    return;
                }
                ++i;
            }
        }
    }

    /**
     * Creates the stage and its groups under fixed ids used across this class: 2 start panel, 3
     * background tiles, 4 to 6 and 10 to 12 Segment groups, 7 to 9 terrain, and 16 score sparks.
     * Each Segment is sized by segmentCount, so setup step 3 must run first.
     */
    private void buildStageSegments() {
        SpriteGroup terrainA = new SpriteGroup();
        terrainA.ordered = false;
        SpriteGroup terrainB = new SpriteGroup();
        Segment segA = new Segment(this.segmentCount);
        Segment segB = new Segment(this.segmentCount);
        Segment segC = new Segment(this.segmentCount);
        SpriteGroup terrainC = new SpriteGroup();
        SpriteGroup terrainD = new SpriteGroup();
        SpriteGroup terrainE = new SpriteGroup();
        Segment segD = new Segment(this.segmentCount);
        Segment segE = new Segment(this.segmentCount);
        Segment segF = new Segment(this.segmentCount);
        SpriteGroup hudGroup = new SpriteGroup();
        hudGroup.ordered = false;
        terrainA.repeat = true;
        terrainA.scrolls = true;
        terrainA.spacing = 2;
        this.stage = new Stage(500, 17);
        this.stage.autoSort = false;
        this.stage.addGroup(terrainA, 2);
        this.stage.addGroup(terrainB, 3);
        this.stage.addGroup(segA, 4);
        this.stage.addGroup(segB, 5);
        this.stage.addGroup(segC, 6);
        this.stage.addGroup(terrainC, 7);
        this.stage.addGroup(terrainD, 8);
        this.stage.addGroup(terrainE, 9);
        this.stage.addGroup(segD, 10);
        this.stage.addGroup(segE, 11);
        this.stage.addGroup(segF, 12);
        this.stage.addGroup(hudGroup, 16);
    }

    /**
     * Lays five copies of the chapter's tile side by side on group 3, each at a spacing of one
     * frame width and raised by one frame height. totalWidth becomes five frame widths; for
     * example, 48-pixel tiles give 240. A chapter outside 0 to 2 gets no tiles.
     */
    private static void addBackgroundTiles(int chapter, Stage stage) {
        Sprite tileSprite = null;
        switch (chapter) {
            case 0: {
                tileSprite = new Sprite((short)8, 0);
                break;
            }
            case 1: {
                tileSprite = new Sprite((short)15, 0);
                break;
            }
            case 2: {
                tileSprite = new Sprite((short)8, 0);
                break;
            }
            default: {
                break;
            }
        }
        if (tileSprite == null) {
            return;
        }
        SpriteFrame frame = Resources.gfx.frameOf(tileSprite);
        int spacing = FixedMath.toFixed(frame.frameWidth);
        int yOffset = FixedMath.toFixed(frame.frameHeight);
        SpriteGroup group = (SpriteGroup)stage.getGroup(3);
        group.clear();
        group.repeat = true;
        group.scrolls = true;
        group.totalWidth = 0;
        int i = 0;
        while (i < 5) {
            GameActor tile = new GameActor(tileSprite);
            tile.worldX = spacing * i;
            tile.x = yOffset;
            group.totalWidth += frame.frameWidth;
            stage.addActor(tile, (byte)3);
            ++i;
        }
    }

    /**
     * Whole-progress pass marks per chapter and level index. Chapter 0's first level passes even
     * at -50.
     */
    private void initScoreThresholds() {
        this.scoreThresholds = new int[3][2];
        this.scoreThresholds[0][0] = -50;
        this.scoreThresholds[0][1] = 20;
        this.scoreThresholds[1][0] = 40;
        this.scoreThresholds[1][1] = 50;
        this.scoreThresholds[2][0] = 70;
        this.scoreThresholds[2][1] = 80;
    }

    /**
     * Chapters 0 and 2 get two anchors from spawn table 102, offset by 18 horizontally. Group 2's
     * width covers both anchors plus 120. playerTarget joins group 2 directly through the group
     * rather than the stage. Chapter 1 gets no start panel.
     */
    private void addStartPanel(int chapter) {
        switch (chapter) {
            case 0: 
            case 2: {
                Anchor anchorA = (Anchor)Resources.spawnTable.create((short)102, (short)51);
                GameActor actorA = anchorA;
                anchorA.setOffset(0, 6);
                Anchor anchorB = (Anchor)Resources.spawnTable.create((short)102, (short)51);
                GameActor actorB = anchorB;
                anchorB.setOffset(18, 6);
                this.stage.addActor(actorA, (byte)2);
                this.stage.addActor(actorB, (byte)2);
                SpriteGroup terrain = (SpriteGroup)this.stage.getGroup(2);
                terrain.totalWidth = (short)(actorA.width + actorB.width + 120);
                terrain.add(this.playerTarget);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fills horizontal colour bands downward from baseY. baseY is the screen bottom minus topY
     * relative to the camera height, so the sky scrolls vertically with the camera. It then draws
     * three pillars, each a dark outer rectangle with a lighter inner one starting 2 px lower and
     * 2 px shorter.
     */
    private void drawBackground(Graphics g) {
        int baseY = Rand.screenHeight - FixedMath.toInt(this.topY - ((GameActor)this.stage.cameraTarget).x);
        g.setColor(8632812);
        int firstBandHeight = Rand.toUnit(80);
        Draw.fillRect(g, 0, baseY, Rand.screenWidth, firstBandHeight);
        g.setColor(9290227);
        int y = baseY + firstBandHeight;
        int bandHeight = Rand.toUnit(64);
        Draw.fillRect(g, 0, y, Rand.screenWidth, bandHeight);
        g.setColor(9947642);
        y += bandHeight;
        Draw.fillRect(g, 0, y, Rand.screenWidth, bandHeight);
        g.setColor(9947642);
        y += bandHeight;
        Draw.fillRect(g, 0, y, Rand.screenWidth, bandHeight);
        g.setColor(10473467);
        y += bandHeight;
        Draw.fillRect(g, 0, y, Rand.screenWidth, bandHeight);
        g.setColor(11131388);
        y += bandHeight;
        int sixthBandHeight = Rand.toUnit(44);
        Draw.fillRect(g, 0, y, Rand.screenWidth, sixthBandHeight);
        g.setColor(11258337);
        y += sixthBandHeight;
        int seventhBandHeight = Rand.toUnit(60);
        Draw.fillRect(g, 0, y, Rand.screenWidth, seventhBandHeight);
        g.setColor(11321294);
        y += seventhBandHeight;
        int lastBandHalfHeight = Rand.toUnit(90);
        Draw.fillRect(g, 0, y, Rand.screenWidth, lastBandHalfHeight * 2);
        int pillarBase = Rand.screenHeight - FixedMath.toInt(this.topY - ((GameActor)this.stage.cameraTarget).x);
        g.setColor(7117773);
        int pillar1Top = Rand.toUnit(125);
        int pillar1Height = Rand.toUnit(255);
        Draw.fillRect(g, 2, pillarBase + pillar1Top, Rand.toHeight(64), pillar1Height);
        g.setColor(8760790);
        Draw.fillRect(g, Rand.toHeight(20), pillarBase + 2 + pillar1Top, Rand.toHeight(46), pillar1Height - 2);
        g.setColor(7117773);
        int pillar2Top = Rand.toUnit(137);
        int pillar2X = Rand.toHeight(160);
        int pillar2Height = Rand.toUnit(243);
        Draw.fillRect(g, pillar2X, pillarBase + pillar2Top, Rand.toHeight(80), pillar2Height);
        g.setColor(8760790);
        Draw.fillRect(g, Rand.toHeight(180), pillarBase + 2 + pillar2Top, Rand.toHeight(60), pillar2Height - 2);
        g.setColor(7117773);
        int pillar3Top = Rand.toUnit(62);
        int pillar3X = Rand.toHeight(76);
        int pillar3Height = Rand.toUnit(318);
        Draw.fillRect(g, pillar3X, pillarBase + pillar3Top, Rand.toHeight(84), pillar3Height);
        g.setColor(9352154);
        Draw.fillRect(g, Rand.toHeight(100), pillarBase + 2 + pillar3Top, Rand.toHeight(60), pillar3Height - 2);
    }

    /**
     * Binds the player to the camera target and sets its motion and state before reading the
     * sprite frame. The provisional 130 by 10 size is then replaced by that frame's size. The
     * player goes on group 9 in chapter 1 and group 8 otherwise.
     */
    private void createPlayer() {
        this.player = new Player(this.stage.cameraTarget);
        this.player.width = 130;
        this.player.height = 10;
        this.player.setMotion((short)0);
        this.player.setState((short)101);
        SpriteFrame frame = Resources.gfx.frameOf(this.player.spriteId);
        this.player.width = frame.frameWidth;
        this.player.height = frame.frameHeight;
        switch (this.chapter) {
            case 1: {
                this.stage.addActor(this.player, (byte)9);
                return;
            }
            default: {
                this.stage.addActor(this.player, (byte)8);
                return;
            }
        }
    }

    /**
     * Compares whole progress against the level's threshold; for example, level 102 needs 20, so
     * progress 25 passes.
     */
    private boolean isScoreEnough() {
        if (FixedMath.toInt(this.progress) >= this.scoreThresholds[this.chapter][this.levelId - (1 + (this.chapter + 1) * 100)]) {
            return true;
        }
        return false;
    }

    /**
     * In demo mode with no demo time left, it enters mode 110 and starts the timer instead of
     * judging the level.
     */
    public final void finishLevel() {
        if (HancockMIDlet.demoMode && HancockMIDlet.demoTime == 0) {
            this.setMode(110);
            Resources.timer.start();
            return;
        }
        if (this.isScoreEnough()) {
            this.setMode(101);
            return;
        }
        this.setMode(102);
    }

    /**
     * The base class sees every command first. Codes 700, 702 and 704 open the menu screen with
     * different arguments, 707 opens the help screen, 708 pauses, and 709 blanks the screen before
     * passing command 52 to the base class.
     */
    public final void handleCommand(int commandId, Object data) {
        super.handleCommand(commandId, data);
        switch (commandId) {
            case 54: {
                this.setMode(100);
                if (HancockMIDlet.demoMode && HancockMIDlet.demoTime > 0) {
                    Resources.timer.setEnabled(this.hudDirty);
                    this.hudDirty = false;
                    return;
                }
                break;
            }
            case 55: {
                this.showDemoTimeDialog();
                Resources.tasks.setActive(this.demoTimeTaskId);
                return;
            }
            case 700: {
                Resources.openScreen(MenuScreen.instance, 88, null);
                return;
            }
            case 701: {
                return;
            }
            case 702: {
                Resources.openScreen(MenuScreen.instance, 888, null);
                return;
            }
            case 704: {
                Resources.openScreen(MenuScreen.instance, 0, null);
                return;
            }
            case 705: {
                // Moves to the next level and wraps after the second level of a chapter. For
                // example, levelId 101 gives chapter 0, level 102, and 102 gives chapter 1, level
                // 201. Chapter 2's last level wraps to chapter 0.
                int nextLevel = this.levelId % 100 - 1;
                int nextChapter = this.chapter;
                if (++nextLevel > 1) {
                    nextLevel = 0;
                    nextChapter++;
                    nextChapter %= 3;
                }
                int[] levelData = new int[]{nextChapter, nextLevel + 1 + (nextChapter + 1) * 100};
                CityPatrolScreen.mainInstance.setPosition(nextChapter, nextLevel);
                Resources.openScreen(CityPatrolScreen.optionsScreen, 0, levelData);
                break;
            }
            case 707: {
                Resources.openScreen(CityPatrolScreen.helpScreen, 0, new int[]{this.chapter, this.levelId});
                return;
            }
            case 708: {
                this.pauseGame();
                return;
            }
            case 709: {
                if (HancockMIDlet.demoMode) {
                    Resources.timer.remainingMs = HancockMIDlet.demoTime * 1000;
                }
                this.setMode(109);
                super.handleCommand(52, null);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sorts spawns for the indicator overlay. Ranged items are tested against the camera's width
     * and height as a viewport starting at 0. Attacking on-screen ones compete for nearestItem,
     * and the displaced nearest goes into nearbyItems. Off-screen ones and every target go into
     * offscreenItems.
     */
    public final void collectNearby(Vector spawns) {
        GameActor cam = this.stage.cameraTarget;
        int viewRight = 0 + cam.width;
        int viewBottom = 0 + cam.height;
        int i = 0;
        while (i < spawns.size()) {
            FlyGameActor item = (FlyGameActor)spawns.elementAt(i);
            if (item.isRanged()) {
                SpriteFrame frame = Resources.gfx.frameOf(item.spriteId);
                int itemX = FixedMath.toInt(item.worldX - cam.worldX);
                int itemY = Rand.screenHeight - FixedMath.toInt(item.x - cam.x) - frame.frameHeight;
                int itemLeft = itemX + frame.frameX;
                int itemTop = itemY + frame.frameY;
                int itemRight = itemX + item.width;
                int itemBottom = itemTop + item.height;
                int playerY = Rand.screenHeight - FixedMath.toInt(((GameActor)instance.player).x - cam.x);
                int playerX = FixedMath.toInt(instance.player.worldX - cam.worldX);
                boolean onscreen = itemRight > 0 && viewRight > itemLeft && itemBottom > 0 && viewBottom > itemTop;
                if (onscreen && item.isAttacking()) {
                    // Squared pixel distance; for example, offsets of 30 and 40 give 2500.
                    int distSq = (itemX - playerX) * (itemX - playerX) + (itemY - playerY) * (itemY - playerY);
                    if (distSq < this.nearestDistSq) {
                        if (this.nearestItem != null) {
                            this.nearbyItems.addElement(this.nearestItem);
                        }
                        this.nearestDistSq = distSq;
                        this.nearestItem = item;
                        instance.player.hudItemId = this.nearestItem.actorId;
                    } else {
                        this.nearbyItems.addElement(item);
                    }
                } else if (!onscreen) {
                    this.offscreenItems.addElement(item);
                }
            }
            if (item.isTarget()) {
                this.offscreenItems.addElement(item);
            }
            ++i;
        }
    }

    /**
     * Resets the overlay state before each gameplay paint: no nearest item, an infinite best
     * distance and an empty HUD item id.
     */
    private void clearNearby() {
        this.nearestDistSq = Integer.MAX_VALUE;
        this.nearbyItems.removeAllElements();
        this.nearestItem = null;
        instance.player.hudItemId = 0;
        this.offscreenItems.removeAllElements();
    }

    /**
     * For off-screen items right of the viewport, draws an icon at the right edge: at the top, at
     * the item's height, or at the bottom. Non-targets also get an edge arrow. Ranged items within
     * the screen width but above or below get an arrow at that edge. Nearby markers are drawn only
     * while the player holds a projectile.
     */
    private void drawItems(Vector nearbyItems, Vector offscreenItems, Graphics g) {
        int i = 0;
        while (i < offscreenItems.size()) {
            FlyGameActor item = (FlyGameActor)offscreenItems.elementAt(i);
            SpriteFrame frame = Resources.gfx.frameOf(item.spriteId);
            int itemX = FixedMath.toInt(item.worldX - this.stage.cameraTarget.worldX);
            int itemY = Rand.screenHeight - FixedMath.toInt(item.x - ((GameActor)this.stage.cameraTarget).x);
            int itemLeft = itemX;
            if (frame != null) {
                itemLeft += frame.frameX;
            }
            int itemTop = itemY - item.height;
            if (this.stage.cameraTarget.width < itemLeft) {
                SpriteFrame itemIcon;
                switch (item.kind) {
                    case 30: 
                    case 32: 
                    case 33: {
                        itemIcon = Resources.gfx.frameOf(38, 13);
                        break;
                    }
                    case 34: {
                        itemIcon = Resources.gfx.frameOf(38, 21);
                        break;
                    }
                    case 36: 
                    case 37: {
                        itemIcon = Resources.gfx.frameOf(38, 12);
                        break;
                    }
                    case 40: {
                        itemIcon = Resources.gfx.frameOf(38, 12);
                        break;
                    }
                    default: {
                        itemIcon = Resources.gfx.frameOf(38, 13);
                        break;
                    }
                }
                // Targets always use a distinct icon, whatever their kind.
                if (item.isTarget()) {
                    itemIcon = Resources.gfx.frameOf(38, 8);
                }
                if (itemTop < 0) {
                    if (item.isTarget()) {
                        itemIcon.draw(g, Rand.screenWidth - (itemIcon.frameWidth >> 1) + 2, itemIcon.frameHeight >> 1, 0);
                    } else {
                        SpriteFrame edgeArrow = Resources.gfx.frameOf(38, 14);
                        edgeArrow.draw(g, Rand.screenWidth, 0, 0);
                        itemIcon.draw(g, Rand.screenWidth - edgeArrow.frameWidth - (itemIcon.frameWidth >> 1) + 2, itemIcon.frameHeight >> 1, 0);
                    }
                }
                if (itemTop > 0 && itemTop < Rand.screenHeight) {
                    if (item.isTarget()) {
                        itemIcon.draw(g, Rand.screenWidth - (itemIcon.frameWidth >> 1) + 1, itemTop, 0);
                    } else {
                        SpriteFrame edgeArrow = Resources.gfx.frameOf(38, 15);
                        edgeArrow.draw(g, Rand.screenWidth, itemTop + frame.frameHeight, 0);
                        itemIcon.draw(g, Rand.screenWidth - edgeArrow.frameWidth - (itemIcon.frameWidth >> 1) + 1, itemTop + frame.frameHeight, 0);
                    }
                }
                if (Rand.screenHeight < itemTop) {
                    if (item.isTarget()) {
                        itemIcon.draw(g, Rand.screenWidth - (itemIcon.frameWidth >> 1) + 2, Rand.screenHeight - (itemIcon.frameHeight >> 1), 0);
                    } else {
                        SpriteFrame edgeArrow = Resources.gfx.frameOf(38, 16);
                        edgeArrow.draw(g, Rand.screenWidth, Rand.screenHeight, 0);
                        itemIcon.draw(g, Rand.screenWidth - edgeArrow.frameWidth - (itemIcon.frameWidth >> 1) + 2, Rand.screenHeight - (itemIcon.frameHeight >> 1), 0);
                    }
                }
            }
            if (item.isRanged()) {
                SpriteFrame itemIcon;
                switch (item.kind) {
                    case 30: 
                    case 32: 
                    case 33: {
                        itemIcon = Resources.gfx.frameOf(38, 13);
                        break;
                    }
                    case 34: {
                        itemIcon = Resources.gfx.frameOf(38, 21);
                        break;
                    }
                    case 36: 
                    case 37: 
                    case 40: {
                        itemIcon = Resources.gfx.frameOf(38, 12);
                        break;
                    }
                    default: {
                        itemIcon = Resources.gfx.frameOf(38, 13);
                        break;
                    }
                }
                if (itemX < Rand.screenWidth) {
                    if (itemTop > Rand.screenHeight) {
                        SpriteFrame edgeArrow = Resources.gfx.frameOf(38, 17);
                        edgeArrow.draw(g, itemX, Rand.screenHeight, 0);
                        itemIcon.draw(g, itemX, Rand.screenHeight - edgeArrow.frameHeight - (itemIcon.frameHeight >> 1), 0);
                    }
                    if (itemTop < 0) {
                        SpriteFrame edgeArrow = Resources.gfx.frameOf(38, 17);
                        edgeArrow.draw(g, itemX, 0, 2);
                        itemIcon.draw(g, itemX, edgeArrow.frameHeight + (itemIcon.frameHeight >> 1), 2);
                    }
                }
            }
            ++i;
        }
        if (!instance.player.hasProjectile) {
            return;
        }
        i = 0;
        while (i < nearbyItems.size()) {
            GameActor item;
            // Nearby items other than the nearest get one marker frame; the nearest, if still
            // attacking, gets a different one.
            if ((item = (FlyGameActor)nearbyItems.elementAt(i)) != this.nearestItem) {
                SpriteFrame frame = Resources.gfx.frameOf(item.spriteId);
                int itemX = FixedMath.toInt(item.worldX - this.stage.cameraTarget.worldX);
                int itemY = Rand.screenHeight - (FixedMath.toInt(item.x - ((GameActor)this.stage.cameraTarget).x) + frame.frameHeight / 2);
                Resources.gfx.frameOf(38, 19).draw(g, itemX, itemY, 0);
            }
            ++i;
        }
        if (this.nearestItem != null && this.nearestItem.isAttacking()) {
            SpriteFrame frame = Resources.gfx.frameOf(this.nearestItem.spriteId);
            int itemX = FixedMath.toInt(this.nearestItem.worldX - this.stage.cameraTarget.worldX);
            int itemY = Rand.screenHeight - (FixedMath.toInt(((GameActor)this.nearestItem).x - ((GameActor)this.stage.cameraTarget).x) + frame.frameHeight / 2);
            Resources.gfx.frameOf(38, 18).draw(g, itemX, itemY, 0);
        }
    }
}
