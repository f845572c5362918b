/*
 * Runs one flying level as a GameState. isReady loads graphics, animations, actor templates and
 * the raw level bytes, one step per call. advanceLoading, which update calls while in state 106,
 * parses those bytes and builds the Scene, its layers, the player and the special actors. In state
 * 100, update moves the stage, gathers collisions, ticks power-up timers and, in segment mode,
 * recycles 512-pixel segments; paint draws the sky bands, scenery, stage and HUD. points
 * (fixed-point) decides win or loss against levelTargets, and bonusScore (a plain int) is the
 * recorded score. onEnter builds the result dialogs through uiManager, each chained to the next by
 * its stored screen id, and onEvent carries out their commands.
 */
package unnamed;

import com.norlania.hancock.HancockMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FlyGameScreen
    extends GameState implements MenuListener {
  /**
   * When this is true outside demo mode, update reads keys 17 to 25 each frame and acts on the
   * first one pressed. The keys force a win or loss, apply the magnet or shield, add 50 points,
   * leave, toggle speed or claim achievements; key 25 turns this off again.
   */
  public boolean inputEnabled;
  /**
   * Starts true at load step 7, and computePoints clears it on any negative score change. On
   * entering the won state it decides whether achievement 3 gets a point.
   */
  private boolean noHitThisRun;
  /**
   * A fixed-point rate that accumulateTime multiplies by frameTimeFixed on levels 201 and 202.
   */
  private static final int pointsPerSecond = FixedMath.HALF;
  private static final int maxLives = FixedMath.FIVE;
  /**
   * A fixed-point amount taken from points, when no shield is up, each time computePoints handles
   * actor id 876. spawnShot requests that id for each player shot outside demo mode.
   */
  private static final int penaltyAmount = FixedMath.TEN;
  /**
   * Chooses how segments are filled: in mode 1 each layer takes its next stored segment in order,
   * in mode 2 a copy of a chosen stored segment, and in mode 0 regenerateSegments advances the
   * layers with empty segments. advanceLoading resets it to 0 and sets 1 for demo mode and levels
   * 203 and 303; update recycles segments only when it is not 0.
   */
  private int segmentMode;

  private int chapter;
  /**
   * level packs the chapter and the level index as (chapter + 1) × 100 + index + 1, so 203 is the
   * third level (index 2) of chapter 1. getLevelIndex, getLevelTitle, drawHud, isLevelGoalReached
   * and onEvent(705) all rely on this form.
   */
  private int level;

  /**
   * A fixed-point progress value. updatePowerupTimers clamps it at 140 and derives scoreMultiplier
   * from it, and update ends the run as lost when it falls under −100. The HUD bar shows it, and
   * reachGoal compares its whole part with levelTargets.
   */
  private int points;
  /**
   * A plain integer score that computePoints and power-up 71 raise, scaled by scoreMultiplier ×
   * speedFactor. It is shown on the HUD and recorded as the level score on a win.
   */
  private int bonusScore;
  /**
   * The stored score of this level before this run's score is recorded; the score dialog shows it.
   */
  private int previousBestScore;
  /**
   * Either 1, 2 or 3, recomputed each frame by updatePowerupTimers from whole points: up to 100
   * gives 1, 101 to 120 gives 2, and above 120 gives 3.
   */
  private int scoreMultiplier;
  /**
   * Shown in the score summary and reset to 0 at each load by resetRunState.
   */
  public int hitCount;
  /**
   * A fixed-point value added to bonusScore when the HUD draws the score; it is reset to 0 at each
   * load.
   */
  private int displayOffset;
  /**
   * Remaining fixed-point durations of the speed boost, shield and magnet. updatePowerupTimers
   * lowers each by frameTimeFixed and ends the effect at zero, and drawPowerupSlots draws each one
   * as a bar of remaining time over full duration.
   */
  public int speedBoostTimer;
  public int shieldTimer;
  public int magnetTimer;
  /**
   * Three HUD slots, each holding a power-up id (72, 73 or 74) or 0 for empty. drawPowerupSlots
   * fills them and records each slot's pixel x in powerupSlotX; updatePowerupTimers empties them.
   */
  public int[] powerupSlots;
  public int[] powerupSlotX;
  /**
   * levelTargets[chapter][level index] is the lowest number of whole points that wins; it is
   * created at load step 7.
   */
  public int[][] levelTargets;
  /**
   * Full durations in fixed-point. They are also the denominators of the HUD timer bars.
   */
  public static final int speedBoostDuration = FixedMath.fromInt(15);
  public static final int shieldDuration = FixedMath.TWENTY;
  public static final int magnetDuration = FixedMath.fromInt(15);
  /**
   * Multiplies every scoreDelta and the time-based points before they are added to points.
   */
  private int pointFactor;
  /**
   * While this is true, computePoints skips its hit penalties. Power-up 73 or key 20 sets it, and
   * it is cleared when shieldTimer runs out.
   */
  private boolean shieldActive;
  /**
   * Equals 2 while the speed boost runs and 1 otherwise; it multiplies bonus points and the
   * multiplier shown on the HUD.
   */
  public int speedFactor;
  /**
   * Squared screen distance of nearestTarget from the player. clearVisibleItems resets it to
   * Integer.MAX_VALUE, so the first visible vulnerable turret of a frame becomes nearest.
   */
  public int nearestDistSq;
  /**
   * Per-frame lists filled by updateVisibleItems. nearbyObjects holds visible vulnerable turrets
   * other than the nearest, and farObjects holds turrets outside the view plus portals;
   * drawItemIndicators draws from both.
   */
  public Vector nearbyObjects;
  public Vector farObjects;
  /**
   * The closest visible vulnerable turret this frame; its group becomes the player's targetId.
   */
  public FlyGameActor nearestTarget;
  public Scene stage;
  public Hero player;
  /**
   * Indexed by layer id. Only entries 4, 5, 6, 10, 11 and 12 are filled, by buildSegmentsFromTree,
   * each with the level's stored segments for that layer; addSegmentObjects draws from them.
   */
  public FlyGameLayer[] segments;
  /**
   * Frame of the HUD panel. Its width and height place the score text, the bar and the power-up
   * slots.
   */
  private Point2 hudSprite;
  /**
   * Reused each frame by collectCollidables: collidables gathers the actors of layers 7 to 9, and
   * collidableA and collidableB are passed with it to Actor.resolveCollisions.
   */
  public Vector collidables;
  public Vector collidableA;
  public Vector collidableB;
  /**
   * Set from the launch actor in handleDragInput. launchX is in world units and launchWidth is its
   * pixel width in fixed-point; together they give the x where debris is spawned.
   */
  public int launchX;
  public int launchWidth;
  /**
   * The most recently constructed screen. getLevel and several methods here read it, so it must be
   * set before they run.
   */
  public static FlyGameScreen instance;

  /**
   * Screen ids returned by uiManager.addScreen, where 0 means no screen. Each show method removes
   * the screen with its stored id before adding a fresh one. Chained dialogs pass these ids to
   * setLeftCommand, so the target dialog is built before the dialog that points at it.
   */
  public short chapterIntroDialogId = 0;
  public short winDialogId = 0;
  public short startDialogId = 0;
  public short pauseDialogId = 0;
  public short afterGameDialogId = 0;
  public short scoreDialogId = 0;
  public short unusedDialogId = 0;
  public short chapterEndDialogId = 0;
  public short endSummaryDialogId = 0;
  public short menuDialogId = 0;
  public short nextMissionDialogId = 0;
  public short noHitDialogId = 0;
  public short heroUnlockedDialogId = 0;
  public short hintDialogId = 0;

  /**
   * Passed to updateTimedMode. onEvent(54) sets it false after the first start in a timed demo, so
   * later starts pass false.
   */
  public boolean soundOn = true;
  /**
   * Result of isNextLevelLocked on a win. When it is true, the score and chapter-end dialogs offer
   * 707 instead of 705.
   */
  public boolean nextLevelLocked = false;
  /**
   * Outcome flags set in onEnter(101): won; chapterDone for the last level of a row; firstTimeWin
   * and gameFinished for finishing chapter 2 the first time; bossCleared when the final-chapter
   * case was taken.
   */
  public boolean won = false;
  public boolean chapterDone = false;
  public boolean firstTimeWin = false;
  public boolean gameFinished = false;
  public boolean reservedFlagH = false;
  public boolean bossCleared = false;
  /**
   * introShown is set whenever an intro is shown. introPending makes update switch to state 107 on
   * the next frame until onLeave(107) clears it.
   */
  public boolean introShown = false;
  public boolean introPending = false;
  public int reservedInt = 0;

  /**
   * Eleven text ids per chapter: entries 0, 3 and 6 hold the level titles (index × 3), entry 9 the
   * chapter-end text and entry 10 the chapter intro.
   */
  public int[][] textIds;
  /**
   * Animation handles from loadSceneryAnims, painted by drawScenery.
   */
  public int sceneryAnimA;
  public int sceneryAnimB;
  /**
   * Owner of the panel layer (layer 2). Its y is copied from the camera y each frame and on
   * placement, so the panel follows the camera vertically.
   */
  public Actor panelCamera;
  public boolean demoMode = false;
  /**
   * Raw level bytes, loaded at isReady step 13 and dropped once advanceLoading has parsed them
   * into levelTree.
   */
  public byte[] levelData;
  /**
   * Chapter-specific values from initChapterLayout, in fixed-point world units where y grows
   * upwards.
   */
  private int forwardSpeed;
  private int floorY;
  private int topY;
  private int midY;
  private int ceilingY;
  /**
   * False only on level 303.
   */
  private boolean showCounter;
  /**
   * Number of 512-pixel segments: the highest segment index that holds an actor plus 2, or 102
   * when there is no level tree.
   */
  public int segmentCount;
  /**
   * The next step of advanceLoading. onEnter(106) resets it to 0, so a new load starts from the
   * beginning.
   */
  public int loadStep;
  /**
   * The parsed level; it exists only between load steps 2 and 6.
   */
  public Chunk levelTree;

  /**
   * Sets loadingSteps for the superclass loader and fills in the run defaults; level 101 is
   * chapter 0, index 0. instance is set here, so the last screen built is the one getLevel reads.
   */
  public FlyGameScreen(GameCanvas display) {
    super(display);
    loadStep       = 0;
    inputEnabled   = false;
    noHitThisRun   = true;
    segmentMode    = 0;
    chapter        = 0;
    level          = 101;
    scoreMultiplier= 1;
    hitCount       = 0;
    speedBoostTimer= 0;
    shieldTimer    = 0;
    magnetTimer    = 0;
    pointFactor    = 1;
    shieldActive   = false;
    speedFactor    = 1;
    nearestDistSq  = Integer.MAX_VALUE;
    instance = this;
    loadingSteps = 14;
    powerupSlots = new int[3];
    powerupSlotX = new int[3];
  }

  /**
   * Index of the level within its chapter; for example, 203 % 100 − 1 = 2.
   */
  private int getLevelIndex() {
    return level % 100 - 1;
  }

  /**
   * Creates an empty actor set for groupId and registers every created actor in it as a template.
   * An unknown id leaves the set empty.
   */
  public static void addStageObjects(short groupId) {
    GameCore.gameElements.createEmptyActorSet(groupId);
    Vector actors = new Vector(4);
    switch (groupId) {
      case 10:
        actors.addElement(FlyGameActor.createFinishLine((short) 52));
        break;
      case 11:
        GameCore.gobInstance.loadGobSet(41);
        GameCore.animInstance.loadAnimationTable(10243);
        actors.addElement(FlyGameActor.createPowerup((short) 71, (short) 80));
        actors.addElement(FlyGameActor.createPowerup((short) 73, (short) 81));
        actors.addElement(FlyGameActor.createPowerup((short) 72, (short) 82));
        actors.addElement(FlyGameActor.createPowerup((short) 74, (short) 83));
        break;
      case 1001:
        GameCore.gobInstance.loadGobSet(65);
        actors.addElement(FlyGameActor.createBeamInState((short) 201, (short) 20));
        actors.addElement(FlyGameActor.createBeamInState((short) 205, (short) 30));
        actors.addElement(FlyGameActor.createBeamInState((short) 206, (short) 40));
        actors.addElement(FlyGameActor.createBeamInState((short) 207, (short) 50));
        actors.addElement(FlyGameActor.createBeamInState((short) 208, (short) 51));
        actors.addElement(FlyGameActor.createBeamInState((short) 209, (short) 52));
        break;
      case 1011:
        GameCore.gobInstance.loadGobSet(45);
        GameCore.animInstance.loadAnimationTable(18433);
        actors.addElement(FlyGameActor.createBeamInState((short) 210, (short) 10));
        break;
      case 1012:
        GameCore.gobInstance.loadGobSet(46);
        GameCore.animInstance.loadAnimationTable(18432);
        actors.addElement(FlyGameActor.createBeamInState((short) 211, (short) 10));
        break;
      case 2001:
        GameCore.gobInstance.loadGobSet(58);
        GameCore.animInstance.loadAnimationTable(15363);
        actors.addElement(FlyGameActor.createProjectile((short) 11, (short) 10));
        break;
      case 2002:
        GameCore.gobInstance.loadGobSet(43);
        GameCore.animInstance.loadAnimationTable(15360);
        actors.addElement(FlyGameActor.createProjectile((short) 10, (short) 10));
        break;
      case 3001:
        GameCore.gobInstance.loadGobSet(55);
        actors.addElement(FlyGameActor.createFlareInState((short) 120, (short) 10));
        break;
      case 3002:
        GameCore.gobInstance.loadGobSet(55);
        actors.addElement(FlyGameActor.createFlareInState((short) 121, (short) 10));
        break;
      case 3003:
        GameCore.gobInstance.loadGobSet(56);
        actors.addElement(FlyGameActor.createFlareInState((short) 122, (short) 10));
        break;
      case 3010:
        GameCore.gobInstance.loadGobSet(50);
        GameCore.animInstance.loadAnimationTable(22528);
        actors.addElement(FlyGameActor.createFlareInState((short) 101, (short) 10));
        actors.addElement(FlyGameActor.createFlareInState((short) 102, (short) 11));
        break;
      case 3110:
        GameCore.gobInstance.loadGobSet(59);
        GameCore.canvas.loadResource(20480);
        actors.addElement(FlyGameActor.createFlareInState((short) 105, (short) 10));
        break;
      case 3111:
        GameCore.gobInstance.loadGobSet(63);
        GameCore.animInstance.loadAnimationTable(12288);
        actors.addElement(FlyGameActor.createFlareInState((short) 114, (short) 10));
        break;
      case 3112:
        actors.addElement(FlyGameActor.createFlareInState((short) 130, (short) 10));
        break;
      case 3113:
        GameCore.gobInstance.loadGobSet(70);
        actors.addElement(FlyGameActor.createFlareInState((short) 111, (short) 10));
        break;
      case 3114:
        GameCore.gobInstance.loadGobSet(72);
        actors.addElement(FlyGameActor.createFlareInState((short) 112, (short) 10));
        break;
      case 3115:
        GameCore.gobInstance.loadGobSet(71);
        actors.addElement(FlyGameActor.createFlareInState((short) 110, (short) 10));
        break;
      case 4001:
        GameCore.gobInstance.loadGobSet(44);
        GameCore.animInstance.loadAnimationTable(19456);
        actors.addElement(FlyGameActor.createTurretInState((short) 37, (short) 12));
        actors.addElement(FlyGameActor.createTurretInState((short) 36, (short) 13));
        break;
      case 4002:
        GameCore.gobInstance.loadGobSet(39);
        GameCore.animInstance.loadAnimationTable(15362);
        actors.addElement(FlyGameActor.createTurretInState((short) 30, (short) 10));
        GameCore.gobInstance.loadGobSet(51);
        GameCore.animInstance.loadAnimationTable(15361);
        actors.addElement(FlyGameActor.createTurretInState((short) 32, (short) 11));
        break;
      case 4003:
        GameCore.gobInstance.loadGobSet(40);
        GameCore.animInstance.loadAnimationTable(20482);
        actors.addElement(FlyGameActor.createTurretInState((short) 33, (short) 10));
        break;
      case 4004:
        GameCore.gobInstance.loadGobSet(47);
        GameCore.animInstance.loadAnimationTable(14336);
        actors.addElement(FlyGameActor.createTurretInState((short) 34, (short) 10));
        break;
      case 4005:
        actors.addElement(FlyGameActor.createTurretInState((short) 40, (short) 10));
        break;
      case 5001:
        GameCore.gobInstance.loadGobSet(60);
        GameCore.animInstance.loadAnimationTable(20481);
        actors.addElement(FlyGameActor.createFlareInState((short) 108, (short) 10));
        actors.addElement(FlyGameActor.createBeamInState((short) 213, (short) 11));
        actors.addElement(FlyGameActor.createBeamInState((short) 216, (short) 12));
        break;
      case 5002:
        GameCore.gobInstance.loadGobSet(61);
        actors.addElement(FlyGameActor.createFlareInState((short) 106, (short) 10));
        actors.addElement(FlyGameActor.createBeamInState((short) 212, (short) 11));
        actors.addElement(FlyGameActor.createBeamInState((short) 215, (short) 12));
        break;
      case 5003:
        GameCore.gobInstance.loadGobSet(62);
        actors.addElement(FlyGameActor.createFlareInState((short) 107, (short) 10));
        actors.addElement(FlyGameActor.createBeamInState((short) 214, (short) 11));
        actors.addElement(FlyGameActor.createBeamInState((short) 217, (short) 12));
        break;
      default:
        break;
    }
    for (int i = 0; i < actors.size(); i++) {
      Actor a = (Actor) actors.elementAt(i);
      GameCore.gameElements.registerTemplate(a, groupId);
    }
  }

  /**
   * Levels 203 and 303 get one special actor each on layer 9, and chapter 1 adds two spawners on
   * layers 8 and 7. Positions come from Screen.rowToY for both x and y, so they are fixed-point
   * values.
   */
  private void addBossObjects() {
    switch (level) {
      case 203:
        FlyGameActor highwayBoss = FlyGameActor.createSpecial((short) 756);
        highwayBoss.setName("boss-highway");
        highwayBoss.setPosition(Screen.rowToY(400), Screen.rowToY(30));
        highwayBoss.setMuzzle(Screen.rowToY(5), Screen.rowToY(53));
        stage.addActor(highwayBoss, (byte) 9);
        break;
      case 303:
        FlyGameActor heliBoss = FlyGameActor.createSpecial((short) 757);
        heliBoss.setName("boss-heli");
        heliBoss.setPosition(Screen.rowToY(400), Screen.rowToY(250));
        heliBoss.setBobBase(Screen.rowToY(250));
        heliBoss.setMuzzle(Screen.rowToY(125), Screen.rowToY(75));
        stage.addActor(heliBoss, (byte) 9);
        break;
      default:
        break;
    }
    switch (chapter) {
      case 1:
        FlyGameActor r2 = FlyGameActor.createSpawner((short) 666, level, true);
        stage.addActor(r2, (byte) 8);
        FlyGameActor l2 = FlyGameActor.createSpawner((short) 665, level, false);
        stage.addActor(l2, (byte) 7);
        break;
      default:
        break;
    }
  }

  public void setDemoMode(boolean demoMode) {
    this.demoMode = demoMode;
  }

  /**
   * Static, and it reads through instance, so it throws NullPointerException when no screen has
   * been constructed.
   */
  public static int getLevel() {
    return instance.level;
  }

  public int getChapter(){
    return chapter;
  }
  public int getForwardSpeed(){
    return forwardSpeed;
  }
  public int getFloorY(){
    return floorY;
  }
  public int getTopY(){
    return topY;
  }
  public int getMidY(){
    return midY;
  }
  public int getCeilingY(){
    return ceilingY;
  }
  public int getHitCount(){
    return hitCount;
  }
  public boolean isShowCounter(){
    return showCounter;
  }

  /**
   * In demo mode no menus are built.
   */
  public void buildMainMenu() {
    if (demoMode) return;
    super.buildMainMenu();
    buildMenus(this, true);
  }

  public boolean isPrepared() {
    return isReady();
  }

  /**
   * Does one loading step per call and advances loadingStep after it. Steps with no case still use up a
   * call. Step 15 calls bindFont and returns true without advancing, so any later call repeats
   * that step.
   */
  public boolean isReady() {
    switch (loadingStep) {

    // Step 0 loads resources shared by every level and registers groups 10 and 11 as templates.
    case 0:
      GameCore.gobInstance.loadGobSet(42);
      GameCore.gobInstance.loadGobSet(54);
      GameCore.gobInstance.loadGobSet(52);
      GameCore.gobInstance.loadGobSet(53);
      GameCore.gobInstance.loadGobSet(34);
      GameCore.animInstance.loadAnimationTable(10242);
      GameCore.gobInstance.loadGobSet(74);
      GameCore.animInstance.loadAnimationTable(10240);
      addStageObjects((short) 10);
      addStageObjects((short) 11);
      GameCore.gobInstance.loadGobSet(38);
      GameCore.animInstance.loadAnimationTable(10241);
      break;
    // Steps 1 and 2 load chapter resources; a chapter outside 0 to 2 loads nothing here.
    case 1:
      switch (chapter) {
        case 0:
          GameCore.gobInstance.loadGobSet(8);
          GameCore.gobInstance.loadGobSet(3);
          GameCore.gobInstance.loadGobSet(4);
          break;
        case 1:
          GameCore.gobInstance.loadGobSet(2);
          GameCore.gobInstance.loadGobSet(19);
          GameCore.gobInstance.loadGobSet(16);
          GameCore.animInstance.loadAnimationTable(11264);
          break;
        case 2:
          GameCore.gobInstance.loadGobSet(8);
          GameCore.gobInstance.loadGobSet(10);
          GameCore.gobInstance.loadGobSet(11);
          GameCore.gobInstance.loadGobSet(12);
          break;
        default:
          break;
      }
      break;
    case 2:
      switch (chapter) {
        case 0:
          GameCore.gobInstance.loadGobSet(5);
          GameCore.gobInstance.loadGobSet(6);
          GameCore.gobInstance.loadGobSet(7);
          break;
        case 1:
          GameCore.gobInstance.loadGobSet(15);
          GameCore.gobInstance.loadGobSet(17);
          GameCore.gobInstance.loadGobSet(61);
          GameCore.gobInstance.loadGobSet(62);
          GameCore.gobInstance.loadGobSet(60);
          GameCore.gobInstance.loadGobSet(43);
          GameCore.gobInstance.loadGobSet(63);
          GameCore.gobInstance.loadGobSet(18);
          break;
        case 2:
          GameCore.gobInstance.loadGobSet(9);
          GameCore.gobInstance.loadGobSet(13);
          GameCore.gobInstance.loadGobSet(14);
          GameCore.gobInstance.loadGobSet(7);
          GameCore.gameElements.loadActorSet((short) 101);
          GameCore.gameElements.loadActorSet((short) 102);
          break;
        default:
          break;
      }
      break;
    // Step 3 runs only for levels 203 and 303, the two levels that get a special actor from
    // addBossObjects.
    case 3:
      switch (level) {
        case 203:
          GameCore.gobInstance.loadGobSet(48);
          GameCore.gobInstance.loadGobSet(69);
          GameCore.animInstance.loadAnimationTable(10244);
          break;
        case 303:
          GameCore.gobInstance.loadGobSet(55);
          GameCore.gobInstance.loadGobSet(69);
          GameCore.animInstance.loadAnimationTable(10244);
          break;
        default:
          break;
      }
      break;
    // Step 5 registers groups 4001 and 2002 for every level.
    case 5:
      addStageObjects((short) 4001);
      addStageObjects((short) 2002);
      break;
    // Step 6 registers the chapter's template groups. Chapters 0 and 2 register the same eight
    // groups, and chapter 0 also loads actor sets 102 and 301.
    case 6:
      switch (chapter) {
        case 0:
          addStageObjects((short) 4002);
          addStageObjects((short) 4003);
          addStageObjects((short) 4004);
          addStageObjects((short) 3010);
          addStageObjects((short) 1011);
          addStageObjects((short) 1012);
          addStageObjects((short) 2001);
          addStageObjects((short) 1001);
          GameCore.gameElements.loadActorSet((short)102);
          GameCore.gameElements.loadActorSet((short)301);
          break;
        case 1:
          GameCore.gameElements.loadActorSet((short)201);
          GameCore.gameElements.loadActorSet((short)202);
          GameCore.gameElements.loadActorSet((short)203);
          addStageObjects((short) 3112);
          addStageObjects((short) 5002);
          addStageObjects((short) 5003);
          addStageObjects((short) 5001);
          addStageObjects((short) 3111);
          addStageObjects((short) 4005);
          break;
        case 2:
          addStageObjects((short) 4002);
          addStageObjects((short) 4003);
          addStageObjects((short) 4004);
          addStageObjects((short) 3010);
          addStageObjects((short) 1011);
          addStageObjects((short) 1012);
          addStageObjects((short) 2001);
          addStageObjects((short) 1001);
          break;
        default:
          break;
      }
      break;
    // Step 7 adds groups needed by particular levels; level 202 gets none.
    case 7:
      switch (level) {
        case 101:
          addStageObjects((short) 5001);
          break;
        case 102:
          addStageObjects((short) 3001);
          addStageObjects((short) 5001);
          break;
        case 103:
          addStageObjects((short) 5002);
          break;
        case 201:
          addStageObjects((short) 1001);
          break;
        case 301:
          addStageObjects((short) 5001);
          addStageObjects((short) 3110);
          addStageObjects((short) 3001);
          break;
        case 302:
          addStageObjects((short) 3002);
          addStageObjects((short) 3003);
          break;
        case 303:
          addStageObjects((short) 5002);
          addStageObjects((short) 5001);
          break;
        default:
          break;
      }
      break;
    case 13:
      // levelData is reset first so that an unknown level leaves it null; load step 2 then builds
      // no tree, and step 6 places nothing.
      levelData = null;
      // Demo mode loads its own level data, whatever level is set.
      if (demoMode) {
        levelData = display.loadLevelData(10245);
        break;
      }
      switch (level) {
        case 101:
          levelData = display.loadLevelData(11268);
          break;
        case 102:
          levelData = display.loadLevelData(11269);
          break;
        case 103:
          levelData = display.loadLevelData(11270);
          break;
        case 201:
          levelData = display.loadLevelData(12293);
          break;
        case 202:
          levelData = display.loadLevelData(12294);
          break;
        case 203:
          levelData = display.loadLevelData(12289);
          break;
        case 301:
          levelData = display.loadLevelData(13316);
          break;
        case 302:
          levelData = display.loadLevelData(13317);
          break;
        case 303:
          levelData = display.loadLevelData(13318);
          break;
        default:
          Log.error("----------- NO LEVEL DATA FOR chapter: " + chapter +
                    " level: " + level);
          break;
      }
      break;
    case 14:
      // Step 14 loads a sound only outside demo mode.
      if (!demoMode) {
        GameCore.audioInstance.loadSound(5120);
      }
      break;
    case 15:
      display.bindFont(null);
      return true;
    default:
      break;
    }
    ++loadingStep;
    return false;
  }

  private Chunk buildLevelTree() {
    return Chunk.parse(levelData);
  }

  /**
   * Finds the largest x among the tree's direct children and turns it into a segment index by
   * shifting the whole pixel value right by 9, which divides by 512. For example, an actor at 1300
   * px gives 1300 >> 9 = 2. Because maxX starts at 0, an empty tree or one with only negative x
   * also gives 0, while a null tree gives 100.
   */
  private int computeMaxSegment(Chunk root) {
    if (root == null) return 100;

    Vector children = root.getChildren();
    int maxX = 0;

    for (int i = 0; i < children.size(); ++i) {
      Actor obj = (Actor) ((Chunk) children.elementAt(i)).getValue();

      if (obj != null && obj.x > maxX) {
        maxX = obj.x;
      }
    }

    int maxSegment = FixedMath.getInt(maxX) >> 9;
    Log.debug("============ MAX X            : " + FixedMath.getInt(maxX));
    Log.debug("============ MAX LEVEL segment: " + maxSegment);
    return maxSegment;
  }

  /**
   * Used for levels without segment streaming: every actor of the tree goes onto the stage once,
   * on the layer named by its kind.
   */
  private void placeTreeObjects(Chunk root) {
    Vector children = root.getChildren();
    for (int i = 0; i < children.size(); ++i) {
      Actor obj = (Actor) ((Chunk) children.elementAt(i)).getValue();
      if (obj != null) {
        stage.addActor(obj, obj.kind);
      }
    }
  }

  /**
   * Builds six FlyGameLayer stores with segmentCount, keyed by layer id, and puts each actor in
   * the store its kind names; a kind other than 4, 5, 6, 10, 11 or 12 would hit a null entry. It
   * then replaces the stage's segment layers with layers built with 3 and fills them three times,
   * the first time from segment 0. Both callers set segmentMode to 1 first, and in that mode
   * addSegmentObjects takes each store's next segment instead of segIndex.
   */
  private void buildSegmentsFromTree(Chunk root) {
    segments[4] = new FlyGameLayer(segmentCount);
    segments[5] = new FlyGameLayer(segmentCount);
    segments[6] = new FlyGameLayer(segmentCount);
    segments[10] = new FlyGameLayer(segmentCount);
    segments[11] = new FlyGameLayer(segmentCount);
    segments[12] = new FlyGameLayer(segmentCount);
    Vector children = root.getChildren();
    for (int i = 0; i < children.size(); ++i) {
      Actor obj = (Actor) ((Chunk) children.elementAt(i)).getValue();
      if (obj != null) {
        segments[obj.kind].addActor(obj);
      }
    }

    FlyGameLayer segA = new FlyGameLayer(3);
    FlyGameLayer segB = new FlyGameLayer(3);
    FlyGameLayer segC = new FlyGameLayer(3);
    FlyGameLayer segD = new FlyGameLayer(3);
    FlyGameLayer segE = new FlyGameLayer(3);
    FlyGameLayer segF = new FlyGameLayer(3);
    stage.setLayer(segA, 4);
    stage.setLayer(segB, 5);
    stage.setLayer(segC, 6);
    stage.setLayer(segD, 10);
    stage.setLayer(segE, 11);
    stage.setLayer(segF, 12);
    for (int i = 0; i < 3; ++i) {
      int segIndex = Math.abs(Screen.random.nextInt()) % segmentCount;
      if (i == 0) {
        segIndex = 0;
      }
      addSegmentObjects(segA, (byte) 4, segIndex);
      addSegmentObjects(segB, (byte) 5, segIndex);
      addSegmentObjects(segC, (byte) 6, segIndex);
      addSegmentObjects(segD, (byte) 10, segIndex);
      addSegmentObjects(segE, (byte) 11, segIndex);
      addSegmentObjects(segF, (byte) 12, segIndex);
    }
  }

  /**
   * Queues eventId as the next state, with no parameter, through setNext.
   */
  public void sendEvent(int eventId) {
    setNext(eventId, null);
  }

  /**
   * Reads the pending state set by the switch that brought this screen in. State 0 carries
   * int[]{chapter, level}, as onEvent(705) builds it; state 1 starts the demo on level 101.
   */
  private void restoreSavedState() {
    switch(nextState) {
      case 0: {
        setDemoMode(false);
        int[] lvl = (int[]) nextParam;
        chapter = lvl[0];
        level = lvl[1];
        break;
      }
      case 1:{
        setDemoMode(true);
        chapter = 0;
        level = 101;
        break;
      }
      default:
        break;
    }
  }

  /**
   * The level index is level − ((chapter + 1) × 100 + 1), and the title is entry index × 3 of
   * textIds. For example, level 302 in chapter 2 gives 302 − 301 = 1, which reads entry 3.
   */
  private String getLevelTitle() {
    int lvl = level - ( (chapter + 1) * 100 + 1);
    return display.getText(textIds[chapter][lvl * 3]);
  }

  private String getChapterEndText() {
    return display.getText(textIds[chapter][9]);
  }
  private String getChapterIntroText() {
    return display.getText(textIds[chapter][10]);
  }

  /**
   * The label text is text 246, the demo time and text 242, joined with spaces. Left command 54
   * resumes play and right command 708 opens the pause menu, both through onEvent.
   */
  private void showPauseDialog() {
    if (pauseDialogId > 0){
      GameCore.uiManager.removeScreen(pauseDialogId);
    }
    MenuForm d = new MenuForm(this);
    pauseDialogId = GameCore.uiManager.addScreen(d);

    Widget prTitle = CityScreen.menuFactory.createLabel(
            display.getText(246) +
            " " + HancockMIDlet.demoTime + " " +
            display.getText(242));
    prTitle.setFilled(true);
    d.setSoftkeyLabels(6, 212);
    d.setLeftCommand(54, null);
    d.setRightCommand(708, null);
    d.setShowCommand(8, prTitle);
    d.setBlockFire(false);
    d.addItem(prTitle);
    d.addCommand(prTitle);
  }

  /**
   * In a timed demo, timed mode is updated before the dialog is built. In the demo build the left
   * command is 55, which opens the pause dialog, instead of 54, which starts play.
   */
  private void showStartDialog() {
    if (HancockMIDlet.demoTime > 0) {
      GameCore.dataInstance.updateTimedMode(soundOn);
    }
    if (startDialogId > 0) {
      GameCore.uiManager.removeScreen(startDialogId);
    }
    MenuForm d = new MenuForm(this);
    startDialogId = GameCore.uiManager.addScreen(d);
    Widget prTitle = CityScreen.menuFactory.createLabel(getLevelTitle());
    prTitle.setFilled(true);
    d.setSoftkeyLabels(6, 212);
    if (HancockMIDlet.demoMode) {
      d.setLeftCommand(55, null);
    } else {
      d.setLeftCommand(54, null);
    }
    d.setRightCommand(708, null);
    d.setShowCommand(8, prTitle);
    d.setBlockFire(false);
    d.addItem(prTitle);
    d.addCommand(prTitle);
  }

  /**
   * The start dialog is built inside this method so that startDialogId already holds its new id
   * when the left command points at it.
   */
  private void showChapterIntroDialog() {
    GameCore.uiManager.removeScreen(chapterIntroDialogId);
    MenuForm d = new MenuForm(this);
    chapterIntroDialogId = GameCore.uiManager.addScreen(d);

    Widget prTitle = CityScreen.menuFactory.createLabel(getChapterIntroText());
    prTitle.setFilled(true);
    d.setSoftkeyLabels(6, 212);
    showStartDialog();
    d.setLeftCommand(1, new Integer(startDialogId));
    d.setRightCommand(708, null);
    d.setShowCommand(8, prTitle);
    d.setBlockFire(false);
    d.addItem(prTitle);
    d.addCommand(prTitle);
  }

  /**
   * Left command 700 switches to the main menu with state 88.
   */
  private void showNextMissionDialog() {
    if (nextMissionDialogId > 0) {
      GameCore.uiManager.removeScreen(nextMissionDialogId);
    }
    MenuForm d = new MenuForm(this);
    nextMissionDialogId = GameCore.uiManager.addScreen(d);

    Widget prTitle = CityScreen.menuFactory.createResourceLabel(130);
    prTitle.setFilled(true);
    d.setSoftkeyLabels(6, 1);
    d.setLeftCommand(700, new Integer(88));
    d.setShowCommand(8, prTitle);
    d.setBlockFire(false);
    d.addItem(prTitle);
    d.addCommand(prTitle);
  }

  /**
   * Each intro is shown at most once, because the tracker marks it done after showing it. Setting
   * introPending makes update switch to state 107 on the next frame. onLeave(107) clears the
   * flag again.
   */
  public void triggerCharacterIntro(int introId) {
    if (!demoMode && !CityScreen.introTracker.isUnlocked(introId)) {
      introPending = true;
      introShown = true;
      showCharacterIntro(introId);
      CityScreen.introTracker.unlockFlag(introId);
    }
  }

  /**
   * introTextIds[code][0] holds the title text and [1] the body text. Every code passed in needs
   * an image branch below, because prImgB is positioned unconditionally further down.
   */
  private void showCharacterIntro(int introId) {
    if (hintDialogId > 0) {
      GameCore.uiManager.removeScreen(hintDialogId);
    }
    MenuForm d = new MenuForm(this);
    hintDialogId = GameCore.uiManager.addScreen(d);
    Widget prMain = Widget.createScrollList();
    // The scroll list is the backdrop panel, centred on the screen and sized to 90% × 70% of it.
    prMain.moveTo(Screen.mapWidth >> 1, Screen.mapHeight >> 1);
    prMain.setSizeRes(FixedMath.ratio(90, 100),
                      FixedMath.ratio(70, 100));
    prMain.setVisible(true);
    prMain.setFilled(true);
    prMain.applyAnchor(3);
    Widget prIntroTitle = CityScreen.menuFactory.createResourceLabel(
        CityScreen.introTextIds[introId][0]);
    prIntroTitle.setVisible(false);
    d.setSoftkeyLabels(6, 212);

    d.setLeftCommand(703, null);
    d.setRightCommand(708, null);

    Widget prImgB = null;

    int lineStart = 0;
    Widget nMain = CityScreen.menuFactory.createResourceLabel(
        CityScreen.introTextIds[introId][1]);
    nMain.setVisible(false);
    // fitHeight lays out the body text, and its child count is then taken as the number of lines.
    nMain.fitHeight();
    int numMainLines = nMain.getChildCount();
    // a single line is shown as a plain label instead
    if (numMainLines == 1) {
      nMain = Widget.createLabel(CityScreen.introTextIds[introId][1]);
      nMain.setVisible(false);
    }

    if (introId == 3) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 4) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 46, 18432, 0), (short) 46, 0);
    }
    else if (introId == 5) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 45, 18433, 4), (short) 39, 2);
    }
    else if (introId == 7) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 41, 10243, 3), (short) 41, 2);
    }
    else if (introId == 8) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 41, 10243, 1), (short) 41, 2);
    }
    else if (introId == 6) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 41, 10243, 2), (short) 41, 2);
    }
    else if (introId == 0) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 43, 15360, 2), (short) 43, 0);
    }
    else if (introId == 2) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 51, 15361, 2), (short) 51, 0);
    }
    else if (introId == 1) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 39, 15362, 3), (short) 39, 2);
    }
    else if (introId == 9) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 40, 20482, 2), (short) 40, 0);
    }
    else if (introId == 10) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 47, 14336, 4), (short) 47, 0);
    }
    else if (introId == 11) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 41, 10243, 0), (short) 41, 2);
    }
    else if (introId == 12) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 60, 20481, 0), (short) 60, 0);
    }
    else if (introId == 14) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 15) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 13) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 16) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 44, 19456, 5), (short) 44, 0);
    }
    else if (introId == 17) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 63, 12288, 0), (short) 63, 0);
    }
    else if (introId == 19) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 47, 14336, 4), (short) 47, 0);
    }
    else if (introId == 20) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 23) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 24) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    else if (introId == 25) {
      prImgB = Widget.createImageAt(GameCore.animInstance.addAnimation((short) 38, 10241, 2), (short) 38, 8);
    }
    d.addItem(prMain);
    d.addItem(prIntroTitle);
    d.addItem(prImgB);
    d.addItem(nMain);

    d.addCommand(prIntroTitle);

    nMain.applyAnchor(3);
    // The body is centred horizontally and placed 40% of the panel's content height below the
    // panel top. For example, a panel at y 40 with content height 200 puts it at 40 + 80 = 120.
    nMain.moveTo(Screen.mapWidth >> 1,
               ( (prMain.getAbsY() + FixedMath.getInt(
        FixedMath.multiplyFixed(FixedMath.fromInt(prMain.getContentHeight()),
                                FixedMath.ratio(40, 100))))));

    int offsetX = lineStart;
    // The image sits between the panel top and the body, at panel y + half the body y + 6. With
    // panel y 40 and body y 120, that is 40 + 60 + 6 = 106.
    prImgB.applyAnchor(3);
    prImgB.moveTo( ( (Screen.mapWidth >> 1) + offsetX),
               ( (prMain.getAbsY() + (nMain.getAbsY() >> 1) + 3) + 3));

    prIntroTitle.setSizeRes(FixedMath.ratio(85, 100),
                            FixedMath.ratio(35, 100));
    prIntroTitle.computeVisible();
    prIntroTitle.applyAnchor(17);
    Sprite hGob = GameCore.gobInstance.getGob(CityScreen.checkboxChecked);

    // A one-line body puts the title just below it. A longer body lifts the title two checkbox
    // heights above the body's bottom.
    if (numMainLines == 1) {
      GameCore.gobInstance.getGob(CityScreen.checkboxUnchecked);
      prIntroTitle.moveTo(Screen.mapWidth >> 1,
               (nMain.getAbsY() + nMain.getContentHeight()));
    }
    else {
      prIntroTitle.moveTo(Screen.mapWidth >> 1,
               ( (nMain.getAbsY() + (nMain.getContentHeight() - (hGob.height *
        2) ))));
    }
  }

  /**
   * If the score has no rank, left command 702 returns to the main menu. Otherwise the
   * next-mission dialog is built first and chained.
   */
  private void showHeroUnlockedDialog() {
    if (heroUnlockedDialogId > 0) {
      GameCore.uiManager.removeScreen(heroUnlockedDialogId);
    }
    MenuForm d = new MenuForm(this);
    heroUnlockedDialogId = GameCore.uiManager.addScreen(d);
    if (CityScreen.scoreScreen.getRankOfScore() < 0) {
      d.setLeftCommand(702, null);
    }
    else {
      showNextMissionDialog();
      d.setLeftCommand(1, new Integer(nextMissionDialogId));
    }
    d.setSoftkeyLabels(6, 1);
    d.setBlockFire(false);
    Widget prImpText = CityScreen.menuFactory.createResourceLabel(134);
    prImpText.setFilled(true);
    d.addItem(prImpText);
    d.addCommand(prImpText);
  }

  /**
   * unlockAchievement(2) adds an achievement point every time this dialog is built. A true result
   * means it was just unlocked, and then the hero-unlocked dialog comes next.
   */
  private void showEndGameDialog() {
    if (endSummaryDialogId > 0) {
      GameCore.uiManager.removeScreen(endSummaryDialogId);
    }
    MenuForm d = new MenuForm(this);
    endSummaryDialogId = GameCore.uiManager.addScreen(d);
    if (unlockAchievement(2)) {
      showHeroUnlockedDialog();
      d.setLeftCommand(1, new Integer(heroUnlockedDialogId));
    }
    else if (CityScreen.scoreScreen.getRankOfScore() < 0) {
      Log.logWithValue(
          "Nie ma wpisu!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", 2);
      d.setLeftCommand(702, null);
    }
    else {
      showNextMissionDialog();
      d.setLeftCommand(1, new Integer(nextMissionDialogId));
    }

    Widget prImpText = CityScreen.menuFactory.createResourceLabel(201);
    prImpText.setFilled(true);
    d.setSoftkeyLabels(6, 1);
    d.setBlockFire(false);
    d.addItem(prImpText);
    d.addCommand(prImpText);
  }

  /**
   * The score dialog is built first, with the same statsOnly value, so its id exists when the left
   * command points to it.
   */
  private void showNoHitDialog(boolean statsOnly) {
    if (noHitDialogId > 0) {
      GameCore.uiManager.removeScreen(noHitDialogId);
    }
    MenuForm d = new MenuForm(this);
    noHitDialogId = GameCore.uiManager.addScreen(d);
    showScoreDialog(statsOnly);
    d.setSoftkeyLabels(6, 1);
    d.setLeftCommand(1, new Integer(scoreDialogId));
    d.setBlockFire(false);
    Widget prImpText = CityScreen.menuFactory.createResourceLabel(135);
    prImpText.setFilled(true);
    d.addItem(prImpText);
    d.addCommand(prImpText);
  }

  /**
   * A first full finish chains to the end summary. Otherwise the left command is 707 when the next
   * level is locked, 705 when the game is not finished, and 702 (main menu) once it is finished.
   */
  private void showChapterEndDialog() {
    if (chapterEndDialogId > 0) {
      GameCore.uiManager.removeScreen(chapterEndDialogId);
    }
    MenuForm d = new MenuForm(this);
    chapterEndDialogId = GameCore.uiManager.addScreen(d);
    d.setSoftkeyLabels(6, 1);
    if (firstTimeWin) {
      Log.logWithValue(
          "[MSG] Game ended for the first time init end game screen", 7);
      showEndGameDialog();
      d.setLeftCommand(1, new Integer(endSummaryDialogId));
    }
    else {
      Log.logWithValue("[MSG] Game ended before init next mission", 7);
      if (nextLevelLocked) {
        d.setLeftCommand(707, null);
      }
      else if (!gameFinished) {
        d.setLeftCommand(705, null);
      }
      else {
        d.setLeftCommand(702, null);
      }
    }
    d.setBlockFire(false);
    Widget prImpText = CityScreen.menuFactory.createLabel(getChapterEndText());
    prImpText.setFilled(true);
    d.addItem(prImpText);
    d.addCommand(prImpText);
  }

  /**
   * statsOnly is true after a win and false after a loss. A win titles the dialog with text 105,
   * formatted with the level number and the chapter number, and a loss uses text 104. For example,
   * level 302 in chapter 2 gives levelNo 302 − 300 = 2 and chapter number 3.
   */
  private void showScoreDialog(boolean statsOnly) {
    if (scoreDialogId > 0) {
      GameCore.uiManager.removeScreen(scoreDialogId);
    }
    MenuForm d = new MenuForm(this);
    scoreDialogId = GameCore.uiManager.addScreen(d);
    Widget prMain = Widget.createScrollList();
    Widget prScore = Widget.createScrollList();

    Widget prGameOver = CityScreen.menuFactory.createResourceLabel(107);
    prGameOver.placeAt(FixedMath.HALF, FixedMath.THREE_QUARTERS);
    prGameOver.setVisible(false);

    prScore.placeAt(FixedMath.HALF, FixedMath.ratio(3, 100));
    prScore.setSizeRes(FixedMath.ratio(9, 10),
                       FixedMath.ratio(87, 100));

    prScore.setVisible(true);
    prScore.setFilled(true);
    prScore.applyAnchor(17);
    d.addItem(prScore);

    Widget resultLabel;
    if (statsOnly) {
      int levelNo = level - (chapter + 1) * 100;
      String temp = GameCore.formatText(new String[] {
                                          String.valueOf(levelNo),
                                          String.valueOf(chapter + 1)},
                                        105);
      resultLabel = CityScreen.menuFactory.createLabel(temp);
    }
    else {
      resultLabel = CityScreen.menuFactory.createResourceLabel(104);
    }

    // Text 197 is formatted with the previous best, this run's bonus score, the total score and
    // the hit count, in that order.
    String temp =
        GameCore.formatText(new String[] {
                             String.valueOf(previousBestScore),
                             String.valueOf(bonusScore),
                             String.valueOf(CityScreen.scoreScreen.getTotalScore()),
                             String.valueOf(getHitCount())}, 197);

    Widget prSummary = CityScreen.menuFactory.createLabel(temp);
    resultLabel.applyAnchor(17);
    resultLabel.moveTo(Screen.mapWidth >> 1, prScore.getAbsY());
    resultLabel.setVisible(false);

    // The whole points of this run, drawn in font 54 just below the title.
    Widget prPoints = Widget.createTextLabel(String.valueOf(FixedMath.getInt(
        points)));

    prPoints.setFont((short) 54);

    prPoints.applyAnchor(3);
    prPoints.moveTo(Screen.mapWidth >> 1,
               (resultLabel.getAbsY() + resultLabel.getContentHeight()));
    prPoints.setVisible(false);
    Log.logWithValue("prPoints.getHeight() = " +
                                        prPoints.getContentHeight(), 2);
    prSummary.applyAnchor(17);

    int lowerHeight = prPoints.getContentHeight() >> 1;
    Log.logWithValue("prPoints.getHeight() = " +
                                        prPoints.getContentHeight(), 2);
    // The summary starts below the title, half the points height further down. It is given the
    // score panel height minus the title height and ten rows.
    prSummary.moveTo(Screen.mapWidth >> 1, (resultLabel.getAbsY() +
        resultLabel.getContentHeight() + lowerHeight));
    prSummary.setSize(Screen.mapWidth,
              prScore.getContentHeight() - resultLabel.getContentHeight() -
        Screen.getRowY(10));
    prSummary.computeVisible();
    int colW = FixedMath.getInt(FixedMath.multiplyFixed(Screen.mapPixelWidth,
        FixedMath.ratio(5, 12)));
    Sprite checkbox = GameCore.gobInstance.getGob(CityScreen.checkboxUnchecked);
    int optDy = checkbox.height / 2;

    Widget bonusLabel = Widget.createLabel(106);
    Widget bonusValue = Widget.createTextLabel(String.valueOf(bonusScore));
    bonusLabel.moveTo(0, optDy);
    bonusLabel.applyAnchor(6);
    bonusValue.moveTo(colW * 2, optDy);
    bonusValue.applyAnchor(10);

    Widget totalLabel = Widget.createLabel(103);
    Widget totalValue = Widget.createTextLabel(String.valueOf(
        CityScreen.scoreScreen.getTotalScore()));
    totalLabel.moveTo(0, optDy);
    totalLabel.applyAnchor(6);
    totalValue.moveTo(colW * 2, optDy);
    totalValue.applyAnchor(10);

    if (statsOnly) {
      // The third level of a chapter chains to the chapter-end dialog. Other levels offer either
      // the match game (707) or the next mission (705), depending on nextLevelLocked.
      if (getLevelIndex() == 2) {
        showChapterEndDialog();
        d.setLeftCommand(1, new Integer(chapterEndDialogId));
        d.setSoftkeyLabels(6, 212);
      }
      else {
        if (nextLevelLocked) {
          d.setLeftCommand(707, null);
        }
        else {
          d.setLeftCommand(705, null);
        }
        d.setSoftkeyLabels(6, 212);
      }
    }
    else {
      // After a loss, the dialog shows softkey label 12 and left command 52, which only the
      // superclass's onEvent handles.
      d.setSoftkeyLabels(12, 212);
      d.setLeftCommand(52, null);
    }
    d.setRightCommand(708, null);
    prMain.setSize(300, 160);
    prMain.setFilled(false);
    prMain.setVisible(false);
    prMain.placeAt(FixedMath.HALF, FixedMath.THREE_QUARTERS);
    prMain.applyAnchor(33);
    prMain.setSpacing(-8);

    d.addItem(resultLabel);
    d.addItem(prPoints);
    d.addItem(prSummary);
    d.addCommand(prSummary);
    prSummary.moveUp();
    prSummary.moveDown();
  }

  /**
   * Chapters 1 and 2 hold 0 at entries 4, 5, 7 and 8. getLevelTitle does not reach these for level
   * indexes 0 to 2, since it reads entries 0, 3 and 6.
   */
  private void initTextTable() {
    textIds = new int[3][11];
    textIds[0][0] = 116;
    textIds[0][1] = 108;
    textIds[0][2] = 109;
    textIds[0][3] = 113;
    textIds[0][4] = 110;
    textIds[0][5] = 111;
    textIds[0][6] = 115;
    textIds[0][7] = 112;
    textIds[0][8] = 114;
    textIds[0][9] = 128;
    textIds[0][10] = 117;

    textIds[1][0] = 120;
    textIds[1][1] = 108;
    textIds[1][2] = 109;
    textIds[1][3] = 121;
    textIds[1][4] = 0;
    textIds[1][5] = 0;
    textIds[1][6] = 122;
    textIds[1][7] = 0;
    textIds[1][8] = 0;
    textIds[1][9] = 119;
    textIds[1][10] = 118;

    textIds[2][0] = 125;
    textIds[2][1] = 108;
    textIds[2][2] = 109;
    textIds[2][3] = 126;
    textIds[2][4] = 0;
    textIds[2][5] = 0;
    textIds[2][6] = 127;
    textIds[2][7] = 0;
    textIds[2][8] = 0;
    textIds[2][9] = 123;
    textIds[2][10] = 124;
  }

  /**
   * Both lead to state 106, whose onEnter case resets loadStep and in which update runs
   * advanceLoading again from step 0.
   */
  public void restartGame() {
    showMainMenu();
  }

  public void showMainMenu() {
    setState(106);
  }

  /**
   * Builds the level one step per call from update in state 106, advancing loadStep after each
   * step. It needs levelData from isReady step 13 and, for the start panel, actor set 102, which
   * isReady loads for chapters 0 and 2.
   */
  public boolean advanceLoading() {
    switch (loadStep) {
      case 0:
        // Step 0 calls the superclass showMainMenu and starts the music outside demo mode.
        super.showMainMenu();
        if (!demoMode) {
          GameCore.audioInstance.startMusic();
        }
        break;

      case 1:
        // Step 1 drops the previous level's objects and allocates fresh containers; segments has
        // 20 entries, so layer ids up to 19 can index it.
        segments = null;
        panelCamera = null;
        segmentMode = 0;
        segments = new FlyGameLayer[20];
        panelCamera = new Actor();
        GameCore.animInstance.clearAnimations();
        collidables = null;
        collidableA = null;
        collidableB = null;
        nearbyObjects = null;
        farObjects = null;
        collidables = new Vector(50);
        collidableA = new Vector(8);
        collidableB = new Vector(8);
        nearbyObjects = new Vector(4);
        farObjects = new Vector(4);
        this.initTextTable();
        break;

      case 2:
        // Step 2 parses the raw bytes into the tree and frees them; with no bytes, the tree stays
        // null.
        levelTree = null;
        if (levelData != null) {
          levelTree = buildLevelTree();
          levelData = null;
        }
        break;

      case 3:
        // Step 3: for example, a farthest actor at 1300 px gives segment 2, so segmentCount is 4;
        // with no tree it is 100 + 2 = 102.
        segmentCount = computeMaxSegment(levelTree) + 2;
        break;

      case 4:
        // Step 4: initScene runs once segmentCount is known, since it builds the segment layers
        // with it.
        initChapterLayout();
        resetRunState();
        initPowerups();
        initScene();
        break;

      case 5:
        // Step 5 needs the stage from step 4, and addStartPanel needs panelCamera from step 1. The
        // player is created last, onto layer 8 or 9.
        addBackgroundObjects(chapter, stage);
        addStartPanel(chapter);
        loadSceneryAnims();
        createPlayer();
        break;

      case 6:
        // Step 6: demo mode and levels 203 and 303 stream the level in 512-pixel segments, while
        // other levels place every actor at once. The tree is dropped afterwards.
        if (levelTree != null) {
          if (demoMode) {
            segmentMode = 1;
            buildSegmentsFromTree(levelTree);
          }
          else {
            switch (level) {
              case 203:
                segmentMode = 1;
                buildSegmentsFromTree(levelTree);
                break;
              case 303:
                segmentMode = 1;
                buildSegmentsFromTree(levelTree);
                break;
              default:
                placeTreeObjects(levelTree);
                break;
            }
          }
          levelTree = null;
        }
        break;

      case 7:
        // Step 7 must run before the play state is drawn, because drawHud indexes levelTargets,
        // which is created here.
        addBossObjects();
        initTargetScores();
        noHitThisRun = true;
        introPending = false;
        break;

      case 8:
        // Step 8 enters state 104 outside demo mode and returns true without advancing, so any
        // further call repeats it.
        if (!demoMode) {
          setState(104);
        }
        return true;
      default:
        break;
    }
    ++loadStep;
    return false;
  }

  private void loadSceneryAnims() {
    sceneryAnimA = GameCore.animInstance.addAnimation((short) 38, 10241, 3);

    sceneryAnimB = GameCore.animInstance.addAnimation((short) 38, 10241, 4);
  }

  public void resetGame() {
    resetAll();
  }
  public void backToMain() {
    GameCore.switchScreen(this);
  }

  /**
   * Returns to state 0 and drops the per-level objects and most dialog ids, so the next load
   * starts from new objects; nextLevelLocked is reset too.
   */
  public boolean resetAll() {
    super.resetAll();
    setState(0);

    levelTree = null;
    panelCamera = null;
    collidables = null;
    collidableA = null;
    collidableB = null;
    nearbyObjects = null;
    farObjects = null;
    levelData = null;
    segments = null;
    winDialogId = 0;
    startDialogId = 0;
    afterGameDialogId = 0;
    scoreDialogId = 0;
    unusedDialogId = 0;
    chapterEndDialogId = 0;
    noHitDialogId = 0;
    heroUnlockedDialogId = 0;
    chapterIntroDialogId = 0;
    hintDialogId = 0;
    endSummaryDialogId = 0;
    stage = null;
    player = null;
    nextLevelLocked = false;
    return true;
  }

  /**
   * Places the player and the camera. The row is 280, or floorY + 40 in demo mode, and always 250
   * in chapter 1. The camera starts half a player width left of the player.
   * In chapter 1 its y is pinned under topY; elsewhere it centres the player vertically.
   */
  private void placePlayerAndCamera() {
    int newPlayerY;
    if (demoMode) {
      newPlayerY = FixedMath.getInt(getFloorY()) + 40;
    }
    else {
      newPlayerY = 280;
    }
    if (instance.getChapter() == 1) {
      newPlayerY = 250;
    }
    player.y = Screen.rowToY(newPlayerY);
    stage.rootActor.x = player.x - FixedMath.fromInt(player.width / 2);
    if (instance.getChapter() == 1) {
      stage.rootActor.y =
          instance.getTopY() - Screen.mapPixelHeight;
    }
    else {
      stage.rootActor.y = player.y - (Screen.mapPixelHeight >> 1);
    }
    // panelCamera follows the camera y. The top panel layer is owned by panelCamera in
    // addStartPanel.
    this.panelCamera.y = stage.rootActor.y;
  }

  /**
   * This is true when the next level in this chapter is still locked. On the last level of a row,
   * it checks the first level of the next chapter instead. After chapter 2 there is no next level.
   */
  private boolean isNextLevelLocked() {
    if (CityScreen.progress.getCurrentLevel() != CityScreen.progress.getRowLength(chapter) - 1) {
      return !CityScreen.progress.isAvailable(chapter, getLevelIndex() + 1);
    }
    if (chapter != 2) {
      return !CityScreen.progress.isAvailable(chapter + 1, 0);
    }
    return false;
  }

  public void onEnter() {
    switch (state) {

      // State 1 reads the level requested by whatever switched to this screen.
      case 1:
        restoreSavedState();
        break;
      case 101:{
        Log.logWithValue("FlyGame entered state: STATE_Won", 2);
        gameFinished = false;

        // The best score is read before this run's score is recorded and the level is marked
        // completed below. So it is the best score as it was stored on entry.
        previousBestScore = CityScreen.progress.getScore(chapter, getLevelIndex());
        boolean noHitWin = false;
        if (noHitThisRun) {
          // unlockAchievement adds a point on every no-hit win, but it returns true only on the
          // unlock itself. Only then is the no-hit dialog shown in front of the score
          // dialog.
          noHitWin = unlockAchievement(3);
        }
        firstTimeWin = false;
        won = true;
        bossCleared = false;
        chapterDone = false;
        int chapterIndex = CityScreen.progress.getChapter();
        int chapterMaxLevel = CityScreen.progress.getRowLength(chapterIndex);
        // Finishing the last level of chapter 2 in the final chapter sets the finished flags and
        // skips isNextLevelLocked. In that case nextLevelLocked keeps whatever value it had before.
        if (CityScreen.progress.isFinalChapter() && chapter == 2 &&
            getLevelIndex() == chapterMaxLevel - 1) {
          bossCleared = true;
          firstTimeWin = false;
          gameFinished = true;
        }
        else {
          // nextLevelLocked receives the result of isNextLevelLocked() as it is. When it is true,
          // the end dialogs offer command 707 (the match game); when it is false, they offer 705
          // (the next mission).
          nextLevelLocked = isNextLevelLocked();
        }
        // The score and completion go to the level that progress holds as current, not to this
        // screen's chapter and level fields.
        CityScreen.progress.recordScore(
            CityScreen.progress.getChapter(), CityScreen.progress.getCurrentLevel(),
                                  bonusScore);

        CityScreen.progress.markCompleted(CityScreen.progress.getChapter(),
            CityScreen.progress.getCurrentLevel());
        // Read again after markCompleted; the current level in progress decides chapterDone.
        chapterMaxLevel = CityScreen.progress.getRowLength(chapterIndex);
        if (CityScreen.progress.getCurrentLevel() == chapterMaxLevel - 1) {
          chapterDone = true;
          if (chapterIndex == 2) {
            if (!bossCleared) {
              Log.logWithValue("FlyGame finnished for the first time", 7);
              firstTimeWin = true;
              gameFinished = true;
            }
            else {
              firstTimeWin = false;
            }
          }
        }
        else {
          chapterDone = false;
        }
        // Only the no-hit win that unlocks the achievement shows the no-hit dialog, which chains
        // to the score dialog; other wins show the score dialog directly.
        if (noHitWin) {
          showNoHitDialog(true);
          GameCore.uiManager.showScreen(noHitDialogId);
        }
        else {
          showScoreDialog(true);
          GameCore.uiManager.showScreen(scoreDialogId);
        }
        GameCore.uiManager.lockInput();
        break;
      }
      case 102:{
        Log.logWithValue("FlyGame entered state: STATE_Lost", 2);
        won = false;
        chapterDone = false;
        // A loss shows the score dialog with statsOnly false, which offers command 52.
        showScoreDialog(false);
        GameCore.uiManager.showScreen(scoreDialogId);
        GameCore.uiManager.lockInput();
        break;
      }
      case 103:{
        Log.logWithValue("FlyGame entered state: STATE_AfterGame", 2);
        GameCore.uiManager.showScreen(afterGameDialogId);
        GameCore.uiManager.lockInput();
        break;
      }
      case 104:{
        Log.logWithValue("FlyGame entered state: STATE_BeforeGame", 2);
        // Starting the first level of the first chapter refills remainingTime to demoTime × 1000,
        // the unit that drawHud splits into minutes and seconds.
        if (CityScreen.progress.getCurrentLevel() == 0 &&
            CityScreen.progress.getChapter() == 0) {
          GameCore.dataInstance.remainingTime = HancockMIDlet.demoTime * 1000;
        }
        if (!demoMode) {
          // The first level of a chapter opens the chapter intro dialog, which opens the start
          // dialog itself and chains to it. Later levels open only the start dialog.
          if (getLevelIndex() == 0) {
            showChapterIntroDialog();
            GameCore.uiManager.showScreen(chapterIntroDialogId);
          }
          else {
            showStartDialog();
            GameCore.uiManager.showScreen(startDialogId);
          }
        }
        GameCore.uiManager.lockInput();
        // The player and camera are placed again on every entry to the before-game state.
        placePlayerAndCamera();
        break;
      }
      case 106:{
        // Resetting loadStep makes update's calls to advanceLoading start again at step 0.
        loadStep = 0;
        break;
      }
      case 107:{
        Log.logWithValue("FlyGame entered state: STATE_Tutorial", 2);
        GameCore.uiManager.showScreen(hintDialogId);
        GameCore.uiManager.lockInput();
        break;
      }
      case 108:{
        // pauseMenuId comes from the superclass.
        GameCore.uiManager.showScreen(pauseMenuId);
        GameCore.uiManager.lockInput();
        break;
      }
      default:
        break;
    }
  }

  public void onLeave() {
    switch (state) {

      // Leaving play calls shake(0, 0) on the stage; spawnShot starts shakes with shake(500, 7).
      case 100:{
        stage.shake(0, 0);
        break;
      }
      case 104:{
        // Undoes the lockInput done on entering state 104.
        GameCore.uiManager.unlockInput();
        break;
      }
      case 107:{
        introPending = false;
        break;
      }
      default:
        break;
    }
  }

  /**
   * Called with one building's contact results; once the player has a target, other buildings are
   * ignored. Only the first matching branch of the chain below runs, so at most one of grab,
   * release, snap, unsnap, shoot, return or tracking reset happens per call. A shot hides the
   * player and marks it thrown until doShoot goes false; then the player reappears and debris is
   * spawned past the launch object.
   */
  public void handleDragInput(BuildingActor bldg, boolean isInShootZone, boolean doShoot, Actor collider, Actor dragObj, Actor launchObj) {
    if (player.target != null && bldg != player.target) {
      return;
    }

    if (launchObj != null) {
      launchX = launchObj.x;
      launchWidth = FixedMath.fromInt(launchObj.width);
    }

    // Leaving the shoot zone while tracking clears the target, and entering it while not tracking
    // sets it.
    if (!isInShootZone && player.tracking) {
      player.target = null;
    }
    else if (isInShootZone && !player.tracking) {
      player.target = bldg;
    }

    if (!player.grabbed && dragObj != null && !player.snapped && !player.thrown) {
      player.grabbed = true;
      // grabY is the building y plus the grab object's y, less half its pixel height in
      // fixed-point.
      player.grabY = bldg.y + dragObj.y - FixedMath.fromInt(dragObj.height >> 1);
      player.setActorState((short) 103);
    } else if (player.grabbed && dragObj == null) {
      player.grabbed = false;
      player.setActorState((short) 101);
    } else if (!player.snapped && collider != null) {
      player.snapped = true;
      player.y = bldg.y + collider.y;
      // The player is pulled to the building's left edge only if it was left of it and the
      // building x plus 12 columns still lies inside the view's right edge.
      if (player.x < bldg.x && bldg.x + Screen.columnToX(12) < stage.rootActor.x + Screen.mapPixelWidth) {
        player.x = bldg.x;
      }
      player.setMode((short) 1, 7);
    } else if (player.snapped && collider == null) {
      player.snapped = false;
      if (player.mode != 2) {
        player.setMode((short) 0, 8);
      }
    } else if (isInShootZone && !player.thrown && doShoot && !player.grabbed) {
      player.visible = false;
      player.thrown = true;
      // An outstanding projectile is switched to state 103 first.
      if (player.projectileOut) {
        stage.getActor(player.projectileId).setActorState((short) 103);
      }
      int shotFrame = 0;
      int baseX = -Screen.columnToX(10);
      int shootY;
      if (player.mode != 1) {
        shootY = Screen.rowToY(30);
      } else {
        shootY = Screen.rowToY(20);
      }
      spawnShot(bldg, baseX, shootY, shotFrame, true, launchX);
      player.setActorState((short) 102);
    } else if (player.thrown && !doShoot) {
      player.visible = true;
      player.thrown = false;
      player.setActorState((short) 101);
      // Debris starts at the building x plus the launch object's x and width.
      spawnShot(bldg, Screen.columnToX(46), Screen.rowToY(27), 0, false, bldg.x + launchX + launchWidth);
    } else if (!isInShootZone) {
      player.tracking = false;
      player.target = null;
    }
  }

  /**
   * Every call shakes the stage. Outside demo mode, a player shot costs penaltyAmount through
   * computePoints(876), and the shot sprite becomes a child of the building except in chapter 1.
   * On level 303 its y becomes (player.y − y) − bldg.y + y = player.y − bldg.y, the player height
   * relative to the building. The other branch puts debris on layer 6 at the player's height.
   */
  private void spawnShot(BuildingActor bldg, int baseX, int y, int frame, boolean playerTurret, int startX) {
    stage.shake(500, 7);
    if (playerTurret) {
      if (!demoMode) {
        computePoints(876, true);
      }

      Actor shot = new Actor(new Point2((short) 38, frame));
      shot.x = startX;
      shot.y = player.y - y;

      if (instance.getChapter() != 1) {
        if (instance.getChapter() == 2 && getLevel() == 303) {
          shot.y = shot.y - bldg.y + y;
        }
        bldg.addChild(shot);
      }
    } else {
      Actor debris = FlyGameActor.createDebris();
      debris.x = startX;
      debris.y = player.y;
      debris.visible = true;
      stage.addActor(debris, (byte) 6);
    }
  }

  /**
   * Tests every actor of an actor layer against the segment layer.
   */
  private void checkLayerCollisions(ParallaxLayer layer, FlyGameLayer segLayer) {
    Vector actors = layer.getActors();
    for (int i = 0; i < actors.size(); ++i) {
      segLayer.checkCollisions( (Actor) actors.elementAt(i));
    }
  }

  /**
   * Adds a point on every call and returns true only when tryClaim succeeds. Achievement 2 then
   * claims all achievements and shows no popup; any other id puts a popup actor, built from the
   * id, on layer 16.
   */
  public boolean unlockAchievement(int achievementId) {
    CityScreen.achievements.incrementCounter(achievementId);
    Log.logWithValue("Achievement point added...", 2);
    if (CityScreen.achievements.tryClaim(achievementId)) {
      if (achievementId == 2) {
        CityScreen.achievements.claimAll();
        Log.logWithValue("Achievement HERO unlocked!", 2);
        return true;
      }
      FlyGameActor a = FlyGameActor.createBossBar((short) achievementId);
      a.setName("achievements popup");
      stage.addActor(a, (byte) 16);
      return true;
    }
    return false;
  }

  /**
   * Stores both frame deltas: frameTime feeds stage updates, scenery and the demo timeout, and
   * frameTimeFixed feeds the fixed-point timers and time points.
   */
  public void setFrameTime(int timeDelta, int frameDelta) {
    frameTime = timeDelta;
    frameTimeFixed = frameDelta;
  }

  /**
   * Runs every play frame outside demo mode. On level 101, intro 19 comes first, then intro 20
   * while the player's whole x is in segment 2 (1024 to 1535 px) and intro 23 in segment 5 (2560
   * to 3071 px); triggerCharacterIntro shows each of them at most once.
   */
  private void triggerLevelIntros() {
    if (level == 101) {
      triggerCharacterIntro(19);
      if (FixedMath.getInt(player.x) >> 9 == 2) {
        triggerCharacterIntro(20);
      }
      else if (FixedMath.getInt(player.x) >> 9 == 5) {
        triggerCharacterIntro(23);
      }
    }
    else if (level == 203) {
      triggerCharacterIntro(24);
    }
    else if (level == 303) {
      triggerCharacterIntro(25);
    }
  }

  public void update() {
    super.update();
    // A pending intro switches to state 107 before the state switch below runs.
    if (introPending && !demoMode) {
      setState(107);
    }
    switch (state) {
      case 100: {
        // In a timed demo run, timing out switches to state 110 and ends the frame before the
        // pause and debug keys are read.
        if (HancockMIDlet.demoMode && HancockMIDlet.demoTime > 0 && !demoMode
            && GameCore.dataInstance.isTimedOut(frameTime)) {
          setState(110);
          return;
        }

        stage.update(frameTime, frameTimeFixed);
        // panelCamera copies the camera y after the stage has moved, so the panel layer moves with
        // it.
        panelCamera.y = stage.rootActor.y;
        this.collectCollidables();
        if (!demoMode) {
          triggerLevelIntros();
          accumulateTime();
          updatePowerupTimers();
        }

        // Falling under −100 whole points clamps points to exactly −100 and ends the run as lost.
        if (!demoMode && points < -FixedMath.fromInt(100)) {
          points = -FixedMath.fromInt(100);
          setState(102);
          return;
        }

        if (segmentMode != 0) {
          regenerateSegments();
        }
        break;
      }
      case 106: {
        advanceLoading();
        break;
      }
      // State 110 ends the frame early and skips the pause and debug keys.
      case 110:
        return;
      default:
        break;
    }

    // Keys 29, 4 and 15 open the pause menu unless a dialog has locked input.
    if (!demoMode && (display.isKeyPressed((byte) 29) ||
        display.isKeyPressed((byte) 4) ||
        display.isKeyPressed((byte) 15)) &&
        !GameCore.uiManager.isInputLocked()) {
      showPauseMenu();
    }

    if (!demoMode && inputEnabled) {
      if (display.isKeyPressed((byte) 17)) {
        setState(101);
      }
      else if (display.isKeyPressed((byte) 18)) {
        setState(102);
      }
      else if (display.isKeyPressed((byte) 19)) {
        // Each press halves speedMultiplier again, so repeated presses compound: 1.0 becomes 0.5,
        // then 0.25. Only the expiry in updatePowerupTimers sets it back to 1.0.
        magnetTimer = magnetDuration;
        instance.player.speedMultiplier = FixedMath.
            multiplyFixed(instance.player.speedMultiplier, FixedMath.HALF);
      }
      else if (display.isKeyPressed((byte) 20)) {
        shieldTimer = shieldDuration;
        shieldActive = true;
      }
      else if (display.isKeyPressed((byte) 21)) {
        points += FixedMath.fromInt(50);
      }
      else if (display.isKeyPressed((byte) 22)) {
        backToMain();
      }
      else if (display.isKeyPressed((byte) 23)) {
        // This toggles only between exactly 1.0 and 0. Any other value, such as speedMultiplier
        // halved by the magnet, is left as it is.
        if (player.speedMultiplier == FixedMath.fromInt(1)) {
          player.speedMultiplier = 0;
        }
        else if (player.speedMultiplier == 0) {
          player.speedMultiplier = FixedMath.fromInt(1);
        }
      }
      else if (display.isKeyPressed((byte) 24)) {
        this.unlockAchievement(1);
        this.unlockAchievement(3);
        this.unlockAchievement(0);
        this.unlockAchievement(2);
      }
      else if (display.isKeyPressed((byte) 25)) {
        inputEnabled = false;
      }
    }
  }

  /**
   * Both scenery animations are painted at four fixed screen points whose y includes the camera y,
   * so they move with the camera vertically but not horizontally.
   */
  private void drawScenery(Graphics g) {
    Sprite2 spr = GameCore.animInstance.getAnimation(sceneryAnimA);
    Sprite2 spr2 = GameCore.animInstance.getAnimation(sceneryAnimB);
    spr2.paint(g, Screen.mapWidth >> 1, Screen.getRowY(0) + FixedMath.getInt(stage.rootActor.y), 0);
    spr.paint(g, Screen.mapWidth >> 2, Screen.getRowY(10) + FixedMath.getInt(stage.rootActor.y), 0);
    spr.paint(g, (Screen.mapWidth >> 1) + (Screen.mapWidth >> 2), Screen.getRowY(100) + FixedMath.getInt(stage.rootActor.y), 0);
    spr2.paint(g, Screen.getColumnX(200), Screen.getRowY( -120) + FixedMath.getInt(stage.rootActor.y), 0);
    spr.isPlaying(frameTime);
    spr2.isPlaying(frameTime);
  }

  public void paint(Graphics graphics) {
    super.paint(graphics);

    // State 109 paints only black.
    if (state == 109) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
      return;
    }

    switch (state) {
      case 0:
      case 100:
      case 101:
      case 102:
      case 104:
      case 107:
      case 110: {
        if (!demoMode) {
          // The visible-item lists and nearestTarget are reset before the stage paints, and
          // drawItemIndicators reads them afterwards.
          clearVisibleItems();
        }
        drawBackdropLayers(graphics);
        drawScenery(graphics);
        stage.paint(graphics, display);

        // In demo mode the camera is placed on the player again after every paint.
        if (demoMode) {
          placePlayerAndCamera();
        }
        if (!demoMode) {
          drawHud(graphics);
          drawPowerupSlots(graphics, 0, 0);
          drawItemIndicators(nearbyObjects, farObjects, graphics, display);
          // The multiplier shown is scoreMultiplier × speedFactor; for example, 3 × 2 is drawn as
          // x6.
          int multiplier = scoreMultiplier * speedFactor;
          Sprite scoreHud = GameCore.gobInstance.getGob(hudSprite);
          graphics.setColor(16777215);
          display.drawString(graphics, String.valueOf(new StringBuffer("x").append(multiplier).toString()),
              FixedMath.getInt(Screen.columnToX(6)),
              (scoreHud.height / 2) + FixedMath.getInt(Screen.rowToY(0)) -
              0, 0);
        }
        break;
      }
      case 106: {
        paintGame(graphics);
        break;
      }
      default:
        break;
    }
    // During live, unpaused play, frame 4 of gob 30 is drawn in the bottom-right corner.
    if (!demoMode && state == 100 &&
        !GameCore.instance.isPaused()) {
      Sprite spr = GameCore.gobInstance.getGobFrame(30, 4);
      spr.draw(graphics, Screen.mapWidth - (spr.width >> 1) - 1,
               Screen.mapHeight - spr.height - 1, 0);
    }
  }

  /**
   * The arrays are indexed by chapter, which must be 0 to 2. y grows upwards: the hero stays
   * between floorY and ceilingY, and topY is the top of the world. Level 303 overrides topY, midY
   * and ceilingY and hides the counter.
   */
  private void initChapterLayout() {
    final int[] forwardSpeeds = {
        Screen.columnToX(100),
        Screen.columnToX(100),
        Screen.columnToX(100), Screen.columnToX(100), Screen.columnToX(100)
    };
    final int[] floorYs = {
        4 * Screen.TILE_SIZE, 4 * Screen.TILE_SIZE -
                               Screen.rowToY(10), 4 * Screen.TILE_SIZE, 4 *
        Screen.TILE_SIZE, 4 * Screen.TILE_SIZE};

    final int OFFSET_Y = 65;
    final int[] topYs = {
        Screen.rowToY(630 + OFFSET_Y),
        20 * Screen.TILE_SIZE + Screen.rowToY(15 + 0),
        Screen.rowToY(630 + OFFSET_Y)};
    final int[] midYs = {
        Screen.rowToY(560 + OFFSET_Y),
        20 * Screen.TILE_SIZE, Screen.rowToY(560 + OFFSET_Y)};
    final int[] ceilingYs = {
        Screen.rowToY(555 + OFFSET_Y),
        20 * Screen.TILE_SIZE - Screen.rowToY(50), Screen.rowToY(555 + OFFSET_Y)};

    forwardSpeed = forwardSpeeds[chapter];
    floorY = floorYs[chapter];
    topY = topYs[chapter];
    midY = midYs[chapter];
    ceilingY = ceilingYs[chapter];
    // Level 303's values replace the chapter 2 values after those have been read.
    if (level == 303) {
      topY = Screen.rowToY(430);
      midY = Screen.rowToY(380);
      ceilingY = Screen.rowToY(370);
      showCounter = false;
    }
    else {
      showCounter = true;
    }
  }

  /**
   * Called at load step 4, so every load starts with base multipliers, zero scores and no shield.
   */
  private void resetRunState() {
    scoreMultiplier = 1;
    pointFactor = 1;
    points = 0;
    bonusScore = 0;
    displayOffset = 0;
    hitCount = 0;
    shieldActive = false;
    speedFactor = 1;
  }

  /**
   * Empties all three slots and stops every timer; the HUD frame is frame 0 of gob 42.
   */
  private void initPowerups() {
    hudSprite = new Point2((short) 42, 0);

    for (int i = 0; i < powerupSlots.length; ++i) {
      powerupSlots[i] = 0;
      powerupSlotX[i] = 0;
    }
    speedBoostTimer = 0;
    shieldTimer = 0;
    magnetTimer = 0;
  }

  /**
   * The score text is right-aligned: its x is the HUD width less 15 columns less the text width,
   * so its right edge stays put as digits are added.
   */
  private void drawHud(Graphics g) {
    Sprite spr = GameCore.gobInstance.getGob(hudSprite);

    int shownScore = bonusScore + FixedMath.getInt(displayOffset);
    int textX = spr.width - FixedMath.getInt(Screen.columnToX(15)) -
             display.stringWidth(Integer.toString(shownScore));
    int textY = spr.height - FixedMath.getInt(Screen.rowToY(18)) - 0;

    spr.draw(g, 0, 0, 0);
    g.setColor(16777215);

    display.drawString(g, Integer.toString(shownScore), textX, textY,
                     Graphics.TOP | Graphics.LEFT);

    if (HancockMIDlet.demoMode) {
      // remainingTime is split into m:ss. For example, 125000 gives 2 minutes and 125 − 120 = 5
      // seconds, drawn as 2:05.
      int minutes = GameCore.dataInstance.remainingTime / 60000;
      int seconds = GameCore.dataInstance.remainingTime / 1000 - minutes * 60;
      StringBuffer sb = new StringBuffer();
      sb.append(minutes);
      sb.append(":");
      if (seconds < 10) {
        sb.append("0");
      }
      sb.append(seconds);

      String timeText = sb.toString();
      int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).stringWidth(timeText);
      display.drawString(g, timeText, Screen.mapWidth - width - (width >> 1),
          textY, Graphics.TOP | Graphics.LEFT);
    }

    // The bar grows from the HUD centre, to the right in green for positive whole points and to
    // the left in red for negative ones. Its length is points × 54 / 100 columns, with 100 or more
    // treated as 100; for example, 50 or −50 points give getColumnX(27).
    int signedPoints = FixedMath.getInt(points);
    int barMax = 54;
    int barHeight = FixedMath.getInt(Screen.rowToY(8));
    int barY = 4 + FixedMath.getInt(Screen.rowToY(2));
    int actualBarWidth;
    // bar length is capped at 40 pixels
    if (signedPoints >= 100) {
      actualBarWidth = Screen.getColumnX(Math.abs(100 * barMax / 100));
      if (actualBarWidth > 40) {
        actualBarWidth = 40;
      }
    }
    else {
      actualBarWidth = Screen.getColumnX(Math.abs(signedPoints * barMax / 100));
      if (actualBarWidth > 40) {
        actualBarWidth = 40;
      }
    }

    // Zero points draw no bar.
    if (signedPoints > 0) {
      g.setColor(0x00ff00);
      GameCanvas.drawBar(g, spr.width / 2 + 1, barY,
                                    actualBarWidth, barHeight);
    }
    if (signedPoints < 0) {
      g.setColor(16711680);
      GameCanvas.drawBar(g, spr.width / 2 - 1 - actualBarWidth,
                                    barY, actualBarWidth, barHeight);
    }

    // The target marker sits target × getColumnX(54) / 100 px right of the centre, so level 101's
    // target of −50 places it left of centre. For example, a target of 30 with getColumnX(54) = 54
    // gives 1620 / 100 = 16.
    Point2 markerGob = new Point2((short) 42, 1);
    Sprite marker = GameCore.gobInstance.getGob(markerGob);
    int markerX = levelTargets[chapter][level - (1 + (chapter + 1) * 100)] *
        Screen.getColumnX(barMax) / 100;
    int markerY = barY + FixedMath.getInt(Screen.rowToY(1)) - 1 +
        FixedMath.getInt(Screen.rowToY(1)) - 1;
    marker.draw(g, spr.width / 2 + 1 + markerX, markerY, 0);
  }

  /**
   * The amount reaches the popup through its outlineColor field, and the popup goes on layer 16.
   */
  public void spawnPopup(int amount, int px, int py) {
    FlyGameActor a = FlyGameActor.createScorePopup((short) 300);
    a.setPosition(px, py);
    a.outlineColor = amount;
    stage.addActor(a, (byte) 16);
  }

  /**
   * In demo mode this does nothing and returns 0. scoreDelta is fixed-point and goes into points
   * scaled by pointFactor. bonusDelta is a plain integer and goes into bonusScore scaled by
   * scoreMultiplier × speedFactor. For example, id 36 with ×2 and speed 2 adds 12.0 points and
   * 2·2·2500 = 10000 bonus. The return value is scoreDelta before it is scaled.
   */
  public int computePoints(int actorId, boolean playerShot) {
    if (demoMode) return 0;

    int scoreDelta = 0;
    int bonusDelta = 0;
    switch (actorId) {
      case 2:
        scoreDelta = FixedMath.fromInt(5);
        spawnPopup(scoreDelta, player.x, player.y);
        break;
      case 30:
        bonusDelta = 1000;
        scoreDelta = FixedMath.fromInt(10);
        unlockAchievement(1);
        triggerCharacterIntro(1);
        break;
      case 32:
        scoreDelta = FixedMath.fromInt(8);
        bonusDelta = 2000;
        triggerCharacterIntro(2);
        break;
      case 33:
        bonusDelta = 1200;
        scoreDelta = FixedMath.fromInt(10);
        unlockAchievement(1);
        triggerCharacterIntro(9);
        break;
      case 34:
        // Actor 34 rewards a player shot; any other contact with it costs 6 unless a shield is up.
        if (playerShot) {
          scoreDelta = FixedMath.fromInt(8);
          bonusDelta = 2000;
        } else if (!shieldActive) {
          scoreDelta = -FixedMath.fromInt(6);
        }
        triggerCharacterIntro(10);
        break;
      case 36:
      case 37:
      case 40:
        bonusDelta = 2500;
        scoreDelta = FixedMath.fromInt(12);
        unlockAchievement(0);
        triggerCharacterIntro(16);
        break;
      case 101:
      case 102:
      case 130:
        if (!shieldActive) {
          scoreDelta = -FixedMath.fromInt(3);
        }
        // Actor 130 triggers intro 14, and actors 101 and 102 trigger intro 15.
        if (actorId != 101 && actorId != 102) {
          triggerCharacterIntro(14);
          break;
        }
        triggerCharacterIntro(15);
        break;
      case 103:
        if (!shieldActive) {
          scoreDelta = -FixedMath.fromInt(4);
        }
        triggerCharacterIntro(5);
        break;
      case 106:
      case 107:
      case 108:
      case 109:
        if (!shieldActive) {
          scoreDelta = -FixedMath.fromInt(6);
        }
        triggerCharacterIntro(12);
        break;
      case 120:
      case 121:
        if (!shieldActive) {
          scoreDelta = FixedMath.fromInt( -6);
        }
        instance.triggerCharacterIntro(13);
        break;
      case 122:
        if (!shieldActive) {
          scoreDelta = -FixedMath.fromInt(5);
        }
        break;
      // Actor 200 costs 10 only when playerShot is true and no shield is up.
      case 200:
        if (playerShot && !shieldActive) {
          scoreDelta = -FixedMath.fromInt(10);
        }
        break;
      case 756:
      case 757:
        scoreDelta = FixedMath.fromInt(200);
        break;
      case 876:
        if (!shieldActive) {
          scoreDelta = -FlyGameScreen.penaltyAmount;
          spawnPopup(scoreDelta, player.x, player.y);
        }
        triggerCharacterIntro(3);
        break;
      default:
        break;
    }
    // Any negative change ends the no-hit run.
    if (scoreDelta < 0) {
      noHitThisRun = false;
    }

    points += pointFactor * scoreDelta;
    bonusScore += scoreMultiplier * speedFactor * bonusDelta;

    return scoreDelta;
  }

  /**
   * Runs each play frame when segmentMode is not 0. The camera and the three actor layers move
   * back 512 px together, which keeps their positions relative to each other; afterwards the
   * camera is in segment 1, so 1100 px becomes 588 px.
   */
  private void regenerateSegments() {
    // when the camera reaches segment 2 the world is shifted back by one segment
    if (FixedMath.getInt(stage.rootActor.x) >> 9 == 2) {
      int segmentSpan = FixedMath.fromInt(512);
      ParallaxLayer actorLayerA = (ParallaxLayer) stage.getLayer(7);
      ParallaxLayer actorLayerB = (ParallaxLayer) stage.getLayer(8);
      ParallaxLayer actorLayerC = (ParallaxLayer) stage.getLayer(9);
      FlyGameLayer segA = (FlyGameLayer) stage.getLayer(4);
      FlyGameLayer segB = (FlyGameLayer) stage.getLayer(5);
      FlyGameLayer segC = (FlyGameLayer) stage.getLayer(6);
      FlyGameLayer segD = (FlyGameLayer) stage.getLayer(10);
      FlyGameLayer segE = (FlyGameLayer) stage.getLayer(11);
      FlyGameLayer segF = (FlyGameLayer) stage.getLayer(12);
      stage.rootActor.x -= segmentSpan;
      actorLayerA.shiftActors( -segmentSpan);
      actorLayerB.shiftActors( -segmentSpan);
      actorLayerC.shiftActors( -segmentSpan);
      switch (segmentMode) {
        // Mode 0 advances each segment layer with an empty segment; modes 1 and 2 load the next
        // stored segment, or a random copy, through addSegmentObjects.
        case 0: {
          segA.advanceSegments(new Vector(6));
          segB.advanceSegments(new Vector(6));
          segC.advanceSegments(new Vector(6));
          segD.advanceSegments(new Vector(6));
          segE.advanceSegments(new Vector(6));
          segF.advanceSegments(new Vector(6));
          break;
        }
        case 1: {
          addSegmentObjects(segA, (byte) 4, 0);
          addSegmentObjects(segB, (byte) 5, 0);
          addSegmentObjects(segC, (byte) 6, 0);
          addSegmentObjects(segD, (byte) 10, 0);
          addSegmentObjects(segE, (byte) 11, 0);
          addSegmentObjects(segF, (byte) 12, 0);
          break;
        }
        case 2: {
          // One random index from 0 to segmentCount − 1 picks the same stored segment for all six
          // layers.
          int newSegmentIndex = Math.abs(Screen.random.nextInt()) %
              segmentCount;
          addSegmentObjects(segA, (byte) 4, newSegmentIndex);
          addSegmentObjects(segB, (byte) 5, newSegmentIndex);
          addSegmentObjects(segC, (byte) 6, newSegmentIndex);
          addSegmentObjects(segD, (byte) 10, newSegmentIndex);
          addSegmentObjects(segE, (byte) 11, newSegmentIndex);
          addSegmentObjects(segF, (byte) 12, newSegmentIndex);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Mode 1 takes each store's next segment in order and ignores segIndex; mode 2 takes a copy of
   * segment segIndex.
   */
  private void addSegmentObjects(FlyGameLayer segLayer, byte layerId, int segIndex) {
    Vector segment;
    switch (segmentMode) {
      case 1: {
        segment = segments[layerId].getNextSegment();
        break;
      }
      case 2: {
        segment = segments[layerId].getSegmentCopy( (short) segIndex);
        break;
      }
      default: {
        segment = null;
        Log.error("INVALID segment addition mode: " + segmentMode);
        break;
      }
    }

    // Actors that the layer drops when it advances are also removed from the stage, so stage and
    // layer hold the same actors.
    Vector discarded = segLayer.advanceSegments(segment);

    int segmentSpan = FixedMath.fromInt(512);
    for (int i = 0; i < discarded.size(); ++i) {
      Actor a = (Actor) discarded.elementAt(i);
      stage.removeActor(a);
    }

    // New actors are given the layer id and moved right by three segment
    // widths (3 × 512 = 1536 px), so they land after the three segments already live. For example,
    // an actor at x 100 px becomes 1636 px.
    for (int i = 0; i < segment.size(); ++i) {
      Actor a = (Actor) segment.elementAt(i);
      stage.addActor(a);
      a.setLayerId(layerId);
      a.setPosition(a.x + segmentSpan * 3, a.y);
    }
  }

  /**
   * Called every play frame. The actors of layers 7 to 9 are merged and resolved against each
   * other, then each of those three layers is checked against all six segment layers, 18 layer
   * pairs in all.
   */
  private void collectCollidables() {
    ParallaxLayer actorLayerA = (ParallaxLayer) stage.getLayer(7);
    ParallaxLayer actorLayerB = (ParallaxLayer) stage.getLayer(8);
    ParallaxLayer actorLayerC = (ParallaxLayer) stage.getLayer(9);
    FlyGameLayer segA = (FlyGameLayer) stage.getLayer(4);
    FlyGameLayer segB = (FlyGameLayer) stage.getLayer(5);
    FlyGameLayer segC = (FlyGameLayer) stage.getLayer(6);
    FlyGameLayer segD = (FlyGameLayer) stage.getLayer(10);
    FlyGameLayer segE = (FlyGameLayer) stage.getLayer(11);
    FlyGameLayer segF = (FlyGameLayer) stage.getLayer(12);
    collidables.removeAllElements();
    Vector set0 = actorLayerA.getActors();
    Vector set1 = actorLayerB.getActors();
    Vector set2 = actorLayerC.getActors();
    int size0 = set0.size();
    int size1 = set1.size();
    int size2 = set2.size();
    for (int i = 0; i < size0; ++i) {
      collidables.addElement(set0.elementAt(i));
    }
    for (int i = 0; i < size1; ++i) {
      collidables.addElement(set1.elementAt(i));
    }
    for (int i = 0; i < size2; ++i) {
      collidables.addElement(set2.elementAt(i));
    }
    Actor.resolveCollisions(collidables, collidableA, collidableB);
    checkLayerCollisions(actorLayerA, segA);
    checkLayerCollisions(actorLayerA, segB);
    checkLayerCollisions(actorLayerA, segC);
    checkLayerCollisions(actorLayerA, segD);
    checkLayerCollisions(actorLayerA, segE);
    checkLayerCollisions(actorLayerA, segF);
    checkLayerCollisions(actorLayerB, segA);
    checkLayerCollisions(actorLayerB, segB);
    checkLayerCollisions(actorLayerB, segC);
    checkLayerCollisions(actorLayerB, segD);
    checkLayerCollisions(actorLayerB, segE);
    checkLayerCollisions(actorLayerB, segF);
    checkLayerCollisions(actorLayerC, segA);
    checkLayerCollisions(actorLayerC, segB);
    checkLayerCollisions(actorLayerC, segC);
    checkLayerCollisions(actorLayerC, segD);
    checkLayerCollisions(actorLayerC, segE);
    checkLayerCollisions(actorLayerC, segF);
  }

  /**
   * On levels 201 and 202, points grow every frame by pointFactor × frameTimeFixed × 0.5. For example,
   * a frameTimeFixed of 2.0 adds 1.0.
   */
  private void accumulateTime() {
    if (demoMode) return;
    switch (level) {
      case 201: // fall through
      case 202:
        points += pointFactor * FixedMath.multiplyFixed(frameTimeFixed, pointsPerSecond);
        break;
      default:
        break;
    }
  }

  private void updatePowerupTimers() {
    // The thresholds use whole points: 100 gives ×1, 110 gives ×2 and 121 gives ×3. Reaching 140
    // or more sets points back to exactly 140.
    int score = FixedMath.getInt(points);
    if (score <= 100) { scoreMultiplier = 1; }
    if (score > 100) { scoreMultiplier = 2; }
    if (score > 120) { scoreMultiplier = 3; }
    if (score >= 140) {
      points = FixedMath.fromInt(140);
    }
    // The timers count down by frameTimeFixed each frame, so frameTimeFixed must be in the same
    // fixed-point units as the durations.
    if (speedBoostTimer > 0) speedBoostTimer -= frameTimeFixed;
    if (shieldTimer > 0) shieldTimer -= frameTimeFixed;
    if (magnetTimer > 0) magnetTimer -= frameTimeFixed;

    // A timer that runs out (zero or below) ends its effect and frees the first slot showing that
    // power-up.
    if (speedBoostTimer <= 0) {
      speedBoostTimer = 0;
      speedFactor = 1;
      for (int i = 0; i < powerupSlots.length; ++i) {
        if (powerupSlots[i] == 72) {
          powerupSlots[i] = 0;
          break;
        }
      }
    }

    if (shieldTimer <= 0) {
      shieldTimer = 0;
      shieldActive = false;
      for (int i = 0; i < powerupSlots.length; ++i) {
        if (powerupSlots[i] == 73) {
          powerupSlots[i] = 0;
          break;
        }
      }
    }

    if (magnetTimer <= 0) {
      magnetTimer = 0;
      instance.player.speedMultiplier = FixedMath.ONE;
      for (int i = 0; i < powerupSlots.length; ++i) {
        if (powerupSlots[i] == 74) {
          powerupSlots[i] = 0;
          break;
        }
      }
    }

    // Duplicate ids are cleared and the lowest slot is kept, so 72, 73, 72 becomes 72, 73, 0.
    for (int i = 0; i < powerupSlots.length; ++i) {
      for (int j = 0; j < powerupSlots.length; ++j) {
        if (powerupSlots[i] != 0 && i != j && powerupSlots[i] == powerupSlots[j]) {
          powerupSlots[j] = 0;
        }
      }
    }
  }

  /**
   * Id 71 is an instant bonus scaled by both factors: with ×2 and speed 2 it gives 2·2·15000 =
   * 60000. Ids 72 to 74 restart their timer on every pickup. Id 74 halves speedMultiplier again on
   * each pickup.
   */
  public void collectPowerup(int actorId) {
    switch (actorId) {
      case 71:
        bonusScore += scoreMultiplier * speedFactor * 15000;
        break;
      case 72:
        speedBoostTimer = speedBoostDuration;
        speedFactor = 2;
        break;
      case 73:
        shieldTimer = shieldDuration;
        shieldActive = true;
        break;
      case 74:
        magnetTimer = magnetDuration;
        instance.player.speedMultiplier = FixedMath.multiplyFixed(instance.player.speedMultiplier, FixedMath.HALF);
        break;
      default:
        break;
    }
  }

  /**
   * Painting also assigns slots. Each running timer, in the order magnet, speed, shield, takes the
   * first slot that is empty or already holds its id, so with all three started at once the slots
   * become 74, 72, 73. Slot x is 5 + index × (sprite width + 2). A green bar over a black frame
   * shows the remaining share of the sprite width; for example, half the shield left on a 20 px
   * icon gives 10 px.
   */
  private void drawPowerupSlots(Graphics g, int px, int py) {
    Sprite hud = GameCore.gobInstance.getGob(hudSprite);

    int startX = 5;
    int slotY = hud.height + 5;

    if (magnetTimer > 0) {
      Point2 gob = new Point2((short) 41, 5);
      Sprite spr = GameCore.gobInstance.getGob(gob);
      slotY = hud.height + 5;
      int barWidth = FixedMath.multiplyFixed(FixedMath.fromInt(spr.width),
                                       FixedMath.divideFixed(magnetTimer,
          magnetDuration));
      for (int i = 0; i < powerupSlots.length; ++i) {
        if (powerupSlots[i] == 0 || powerupSlots[i] == 74) {
          powerupSlots[i] = 74;
          powerupSlotX[i] = startX + i * (spr.width + 2);
          g.setColor(0);
          GameCanvas.drawBar(g, powerupSlotX[i] - 1, slotY - 4,
                                       spr.width + 1, 2 * 2);
          g.setColor(0x00ff00);
          GameCanvas.drawBar(g, powerupSlotX[i], slotY - 3,
                                       FixedMath.getInt(barWidth), 2);
          spr.draw(g, powerupSlotX[i], slotY, 0);
          break;
        }
      }
    }
    if (speedBoostTimer > 0) {
      Point2 gob = new Point2((short) 41, 7);
      Sprite spr = GameCore.gobInstance.getGob(gob);
      int barWidth = FixedMath.multiplyFixed(FixedMath.fromInt(spr.width),
                                       FixedMath.divideFixed(
          speedBoostTimer, speedBoostDuration));
      slotY = hud.height + 5;
      for (int i = 0; i < powerupSlots.length; ++i) {
        if (powerupSlots[i] == 0 || powerupSlots[i] == 72) {
          powerupSlots[i] = 72;
          powerupSlotX[i] = startX + i * (spr.width + 2);
          g.setColor(0);
          GameCanvas.drawBar(g, powerupSlotX[i] - 1, slotY - 4,
                                       spr.width + 1, 2 * 2);
          g.setColor(0x00ff00);
          GameCanvas.drawBar(g, powerupSlotX[i], slotY - 3,
                                       FixedMath.getInt(barWidth), 2);
          spr.draw(g, powerupSlotX[i], slotY, 0);
          break;
        }
      }
    }

    if (shieldTimer > 0) {
      Point2 gob = new Point2((short) 41, 6);
      Sprite spr = GameCore.gobInstance.getGob(gob);
      int barWidth = FixedMath.multiplyFixed(FixedMath.fromInt(spr.width),
                                       FixedMath.divideFixed(shieldTimer,
          shieldDuration));
      slotY = hud.height + 5;
      for (int i = 0; i < powerupSlots.length; ++i) {
        if (powerupSlots[i] == 0 || powerupSlots[i] == 73) {
          powerupSlots[i] = 73;
          powerupSlotX[i] = startX + i * (spr.width + 2);
          g.setColor(0);
          GameCanvas.drawBar(g, powerupSlotX[i] - 1, slotY - 4,
                                       spr.width + 1, 2 * 2);
          g.setColor(0x00ff00);
          GameCanvas.drawBar(g, powerupSlotX[i], slotY - 3,
                                       FixedMath.getInt(barWidth), 2);
          spr.draw(g, powerupSlotX[i], slotY, 0);
          break;
        }
      }
    }
  }

  /**
   * Layer ids: 2 is the start panel, 3 the background tiles, 4 to 6 and 10 to 12 the segment
   * layers, 7 to 9 the actor layers and 16 the popups. The panel layer wraps and scrolls with
   * shift 2. Culling is turned off for the panel and popup layers, and for the actor layers on
   * levels 203 and 303.
   */
  private void initScene() {
    ParallaxLayer panelLayer = new ParallaxLayer();
    panelLayer.setCulling(false);
    ParallaxLayer tileLayer = new ParallaxLayer();
    FlyGameLayer segA = new FlyGameLayer(segmentCount);
    FlyGameLayer segB = new FlyGameLayer(segmentCount);
    FlyGameLayer segC = new FlyGameLayer(segmentCount);
    ParallaxLayer actorLayerA = new ParallaxLayer();
    ParallaxLayer actorLayerB = new ParallaxLayer();
    ParallaxLayer actorLayerC = new ParallaxLayer();
    FlyGameLayer segD = new FlyGameLayer(segmentCount);
    FlyGameLayer segE = new FlyGameLayer(segmentCount);
    FlyGameLayer segF = new FlyGameLayer(segmentCount);
    ParallaxLayer popupLayer = new ParallaxLayer();
    popupLayer.setCulling(false);
    actorLayerA.setPaused(true);
    actorLayerB.setPaused(true);
    actorLayerC.setPaused(true);
    panelLayer.setVisible(true);
    panelLayer.setPaused(false);
    panelLayer.wrapping = true;
    panelLayer.scrolling = true;
    panelLayer.scrollShift = 2;
    if (getLevel() == 303 || getLevel() == 203) {
      actorLayerA.setCulling(false);
      actorLayerB.setCulling(false);
      actorLayerC.setCulling(false);
    }
    stage = new Scene(500, 17);
    stage.setClearBackground(false);
    stage.setLayer(panelLayer, 2);
    stage.setLayer(tileLayer, 3);
    stage.setLayer(segA, 4);
    stage.setLayer(segB, 5);
    stage.setLayer(segC, 6);
    stage.setLayer(actorLayerA, 7);
    stage.setLayer(actorLayerB, 8);
    stage.setLayer(actorLayerC, 9);
    stage.setLayer(segD, 10);
    stage.setLayer(segE, 11);
    stage.setLayer(segF, 12);
    stage.setLayer(popupLayer, 16);
  }

  /**
   * Five copies of the chapter's tile sprite are laid side by side from x 0, one tile height up. x
   * is fixed-point while wrapWidth sums pixel widths, so a 100 px tile gives x 0 to 400 px and
   * wrapWidth 500. Level 303 and unknown chapters get no tiles.
   */
  private void addBackgroundObjects(int chapter, Scene scene) {
    if (level == 303) {
      return;
    }
    Point2 idBackgroundParallax = null;
    switch (chapter) {
      case 0:
        idBackgroundParallax = new Point2((short) 8, 0);
        break;
      case 1:
        idBackgroundParallax = new Point2((short) 15, 0);
        break;
      case 2:
        idBackgroundParallax = new Point2((short) 8, 0);
        break;
      default:
        break;
    }
    if (idBackgroundParallax == null) {
      return;
    }
    Sprite spr = GameCore.gobInstance.getGob(idBackgroundParallax);
    int tileWidth = FixedMath.fromInt(spr.width);

    int tileHeight = FixedMath.fromInt(spr.height);
    ParallaxLayer tileLayer = (ParallaxLayer) scene.getLayer(3);
    tileLayer.clear();
    tileLayer.setVisible(true);
    tileLayer.setPaused(false);
    tileLayer.wrapping = true;
    tileLayer.wrapWidth = 0;
    for (int i = 0; i < 5; ++i) {
      Actor a = new Actor(idBackgroundParallax);
      a.x = tileWidth * i;
      a.y = tileHeight;
      tileLayer.wrapWidth += spr.width;
      scene.addActor(a, (byte) 3);
    }
  }

  /**
   * The targets are whole points compared in isLevelGoalReached; the first level's −50 can be met
   * even after net losses.
   */
  private void initTargetScores() {
    levelTargets = new int[3][3];

    levelTargets[0][0] = -50; // level101
    levelTargets[0][1] = 20;
    levelTargets[0][2] = 30;
    levelTargets[1][0] = 40; // level201
    levelTargets[1][1] = 50;
    levelTargets[1][2] = 60;
    levelTargets[2][0] = 70; // level301
    levelTargets[2][1] = 80; // level302
    levelTargets[2][2] = 100; // level303
  }

  /**
   * Two tables are placed at tile columns 0 and 18. The wrap width is their two widths + 180, and
   * the layer follows panelCamera. Chapter 1 and level 303 get no panel.
   */
  private void addStartPanel(int chapter) {
    BuildingActor leftPanel;
    BuildingActor rightPanel;
    ParallaxLayer panelLayer;

    switch (chapter) {
      case 0:
      case 2:
        if (level == 303) {
          return;
        }
        leftPanel = (BuildingActor) GameCore.gameElements.
            createInstance((short) 102, (short) 51);
        leftPanel.setTilePosition(0, 6);
        rightPanel = (BuildingActor) GameCore.gameElements.
            createInstance((short) 102, (short) 51);
        rightPanel.setTilePosition(18, 6);
        stage.addActor(leftPanel, (byte) 2);

        stage.addActor(rightPanel, (byte) 2);
        panelLayer = (ParallaxLayer) stage.getLayer(2);
        panelLayer.wrapWidth = (short) (leftPanel.width + rightPanel.width +
                                      180);
        panelLayer.setOwner(panelCamera);
        break;
      default:
        break;
    }
  }

  /**
   * Colour bands are stacked downwards from topY, relative to the camera y. Each band starts
   * where the previous one ended.
   */
  private void drawBackdropLayers(Graphics g) {
    // skyTopY is where topY appears on screen: the screen height less the whole distance from the
    // camera y up to topY.
    int skyTopY = Screen.mapHeight - FixedMath.getInt(
        getTopY()
        - stage.rootActor.y);
    int py = skyTopY;
    g.setColor(8632812);
    int dyNormal = Screen.getRowY(80);
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dyNormal);
    g.setColor(9290227);
    py += dyNormal;

    int dy = Screen.getRowY(64);
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy);
    g.setColor(9947642);
    py += dy;
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy);
    g.setColor(9947642);
    py += dy;
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy);
    g.setColor(10473467);
    py += dy;
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy);

    g.setColor(11131388);
    py += dy;
    dy = Screen.getRowY(44);
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy);

    g.setColor(11258337);
    py += dy;
    dy = Screen.getRowY(60);
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy);

    g.setColor(11321294);
    py += dy;
    dy = Screen.getRowY(90);
    // The last band is drawn at twice its row height.
    GameCanvas.drawBar(g, 0, py, Screen.mapWidth, dy * 2);

    // Three pairs of bars follow, all measured from the same skyTopY. In each pair, the second,
    // narrower bar starts inset lower and ends inset shorter.
    skyTopY = Screen.mapHeight - FixedMath.getInt(
        getTopY()
        - stage.rootActor.y);
    int inset = 2;
    py = skyTopY;

    g.setColor(7117773);
    dyNormal = Screen.getRowY(125);
    dy = Screen.getRowY(255);
    GameCanvas.drawBar(g, inset, py + dyNormal, Screen.getColumnX(64), dy);
    g.setColor(8760790);
    GameCanvas.drawBar(g, Screen.getColumnX(20), py + inset + dyNormal,
                                 Screen.getColumnX(46), dy - inset);
    g.setColor(7117773);
    dyNormal = Screen.getRowY(137);
    dy = Screen.getRowY(243);
    GameCanvas.drawBar(g, Screen.getColumnX(160), py + dyNormal,
                                 Screen.getColumnX(80), dy);
    g.setColor(8760790);
    GameCanvas.drawBar(g, Screen.getColumnX(180), py + inset + dyNormal,
                                 Screen.getColumnX(60), dy - inset);
    g.setColor(7117773);
    dyNormal = Screen.getRowY(62);
    dy = Screen.getRowY(318);

    GameCanvas.drawBar(g, Screen.getColumnX(76), py + dyNormal,
                                 Screen.getColumnX(84), dy);
    g.setColor(9352154);
    GameCanvas.drawBar(g, Screen.getColumnX(100), py + inset + dyNormal,
                                 Screen.getColumnX(60), dy - inset);
  }

  /**
   * The provisional 130 × 10 size is in place while setMode and setActorState run, and afterwards
   * the size is taken from the player's sprite. In chapter 1 the player goes on layer 9, the layer
   * addBossObjects uses for special actors; elsewhere it goes on layer 8.
   */
  private void createPlayer() {
    player = new Hero(stage.rootActor);
    if (demoMode) {
      player.setInputEnabled(false);
    }
    player.width = 130;
    player.height = 10;
    player.setMode((short) 0, 10);
    player.setActorState( (short) 101);
    Sprite spr = GameCore.gobInstance.getGob(player.gobId);
    player.width = spr.width;
    player.height = spr.height;
    switch (chapter) {
      case 1:
        stage.addActor(player, (byte) 9);
        break;
      default:
        stage.addActor(player, (byte) 8);
        break;
    }
  }

  /**
   * Compares whole points with the level's target. For example, level 302 in chapter 2 reads index
   * 302 − 301 = 1, a target of 80.
   */
  private boolean isLevelGoalReached() {
    if (FixedMath.getInt(points) >=
        levelTargets[chapter][level - (1 + (chapter + 1) * 100)]) {
      return true;
    }
    else {
      return false;
    }
  }

  public void completeLevel() {
    setState(101);
  }

  /**
   * A timed demo with demoTime 0 ends in state 110 with the demo-ended message; otherwise the
   * target decides between a win (101) and a loss (102).
   */
  public void reachGoal() {
    if (HancockMIDlet.demoMode && HancockMIDlet.demoTime == 0) {
      setState(110);
      GameCore.dataInstance.showDemoEnded();
      return;
    }
    if (isLevelGoalReached()) {
      setState(101);
    }
    else {
      setState(102);
    }
  }

  public void onEvent(int eventId, Object source) {
    // The superclass sees every event first.
    super.onEvent(eventId, source);
    switch (eventId) {
      case 54:
        // Event 54 starts play; in a timed demo it also updates timed mode and clears soundOn.
        setState(100);
        if (HancockMIDlet.demoMode && HancockMIDlet.demoTime > 0) {
          GameCore.dataInstance.updateTimedMode(soundOn);
          soundOn = false;
        }
        break;
      case 55:
        showPauseDialog();
        GameCore.uiManager.showScreen(pauseDialogId);
        break;
      case 700:
        GameCore.switchScreen(MainMenuScreen.instance, 88, null);
        break;
      case 702:
        GameCore.switchScreen(MainMenuScreen.instance, 888, null);
        break;
      case 703:
        setState(100);
        GameCore.uiManager.unlockInput();
        break;
      case 704:
        GameCore.switchScreen(MainMenuScreen.instance, 0, null);
        break;
      case 705: {
        Log.warn("----- NEW MISSION: ");
        // The level index steps forward, and past the third level it wraps to the next chapter
        // modulo 3. For example, 303 gives index 3, so it becomes index 0 of chapter (2 + 1) % 3 =
        // 0, which is level 101; 102 gives 103.
        int levelIndex = (level % 100 - 1);
        int nextChapter = chapter;
        if (++levelIndex > 2) {
          levelIndex = 0;
          ++nextChapter;
          nextChapter %= 3;
        }
        int[] param = new int[] {
            nextChapter,
            (levelIndex + 1 + (nextChapter + 1) * 100)};

        // progress is moved to the new level before this screen is entered again with state 0 and
        // param, which restoreSavedState reads.
        CityScreen.progress.setLevel(nextChapter, levelIndex);
        GameCore.switchScreen(CityScreen.flyGameState,
                              0,
                              param);
        break;
      }
      case 707:
        GameCore.switchScreen(CityScreen.matchGameState, 0,
                              new int[] {chapter, level});
        break;
      case 708:
        showPauseMenu();
        break;
      case 709: {
        // Event 709 refills the demo clock, blanks the screen with state 109 and passes event 52
        // to the superclass.
        if (HancockMIDlet.demoMode) {
          GameCore.dataInstance.remainingTime =
              HancockMIDlet.demoTime * 1000;
        }
        setState(109);
        super.onEvent(52, null);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Screen coordinates flip y: screen y = screen height − (world y − camera y), here minus the
   * sprite height, and a turret is inside when its box overlaps the camera actor's width and
   * height. Inside, vulnerable turrets compete to be nearest by squared distance; for example, dx
   * 30 and dy 40 give 2500, and a displaced nearest moves to nearbyObjects. Inside turrets that
   * are not vulnerable go to neither list, outside ones go to farObjects, and portals always go to
   * farObjects.
   */
  public void updateVisibleItems(Vector currentObjects) {
    Actor rootActor = stage.rootActor;
    int areaW = 0 + rootActor.width;
    int areaH = 0 + rootActor.height;
    for (int i = 0; i < currentObjects.size(); ++i) {
      FlyGameActor currentObject = (FlyGameActor) currentObjects.elementAt(i);

      if (currentObject.isTurret()) {
        Sprite spr = GameCore.gobInstance.getGob(currentObject.gobId);
        int x0 = FixedMath.getInt(currentObject.x -
                                                  rootActor.x);
        int y0 = Screen.mapHeight - FixedMath.getInt(
            currentObject.y - rootActor.y) - spr.height;
        int left = x0 + spr.offsetX;
        int top = y0 + spr.offsetY;
        int x1 = x0 + currentObject.width;
        int y1 = top + currentObject.height;
        int playerScreenY = Screen.mapHeight - FixedMath.getInt(instance.player.y - rootActor.y);
        int playerScreenX = FixedMath.getInt(instance.player.x - rootActor.x);
        boolean inside = false;
        if (x1 > 0 && areaW > left && y1 > 0 && areaH > top) {
          inside = true;
        }
        if (inside && currentObject.isVulnerable()) {
          int dx = x0 - playerScreenX;
          int dy = y0 - playerScreenY;
          int distSq = (dx * dx) + (dy * dy);
          if (distSq < nearestDistSq) {
            if (nearestTarget != null) {
              nearbyObjects.addElement(nearestTarget);
            }
            nearestDistSq = distSq;
            nearestTarget = currentObject;
            instance.player.targetId = nearestTarget.getGroup();
          }
          else {
            nearbyObjects.addElement(currentObject);
          }
        }
        else if (!inside) {
          farObjects.addElement(currentObject);
        }
      }
      if (currentObject.isPortal()) {
        farObjects.addElement(currentObject);
      }
    }
  }

  /**
   * Resets the per-frame target search; the player's targetId stays 0 until a new nearest turret
   * is found.
   */
  public void clearVisibleItems() {
    nearestDistSq = Integer.MAX_VALUE;
    nearbyObjects.removeAllElements();
    nearestTarget = null;
    instance.player.targetId = 0;
    farObjects.removeAllElements();
  }

  /**
   * Far objects right of the camera width get an icon at the right screen edge, chosen by actorId,
   * or the portal icon for portals. The icon goes at the top when the object's top is above the
   * screen, at its own height when inside, and at the bottom when below. A top exactly at 0 or at
   * the screen height matches none of these cases.
   */
  private void drawItemIndicators(Vector nearby, Vector far,
                                  Graphics g,
                                  GameCanvas viewer) {
    for (int i = 0; i < far.size(); ++i) {
      FlyGameActor a = (FlyGameActor) far.elementAt(i);
      Sprite barrierSpr = GameCore.gobInstance.getGob(a.gobId);
      int outX = FixedMath.getInt(a.x - stage.rootActor.x);
      int outY = Screen.mapHeight - FixedMath.getInt(a.y - stage.rootActor.y);
      int originX = outX;
      int originY = outY;
      if (barrierSpr != null) {
        originX += barrierSpr.offsetX;
        originY += barrierSpr.offsetY;
      }
      int yHigh = outY - a.height;
      int playerDown = FixedMath.getInt(Screen.mapPixelHeight - instance.player.y);
      FixedMath.getInt(Screen.mapPixelWidth);

      if (stage.rootActor.width < originX) {
        Sprite icon;
        switch (a.actorId) {
          case 30:
          case 32:
          case 33:
            icon = GameCore.gobInstance.getGobFrame(38, 13);
            break;
          case 34:
            icon = GameCore.gobInstance.getGobFrame(38, 21);
            break;
          case 36:
          case 37:
            icon = GameCore.gobInstance.getGobFrame(38, 12);
            break;
          case 40:
            icon = GameCore.gobInstance.getGobFrame(38, 12);
            break;
          default:
            icon = GameCore.gobInstance.getGobFrame(38, 13);
            break;
        }
        if (a.isPortal()) {
          icon = GameCore.gobInstance.getGobFrame(38, 6);
        }
        if (yHigh < 0) {
          outY = yHigh + (playerDown - yHigh) / 2;
          if (a.isPortal()) {
            icon.draw(g, Screen.mapWidth - (icon.width >> 1) + 2,
                      icon.height >> 1, 0);
          }
          else {
            Sprite whiteSpr = GameCore.gobInstance.getGobFrame(38, 14);
            whiteSpr.draw(g, Screen.mapWidth, 0, 0);
            icon.draw(g,
                      Screen.mapWidth -
                      whiteSpr.width - (icon.width >> 1) + 2,
                      icon.height >> 1, 0);
          }
        }

        if (yHigh > 0 && yHigh < Screen.mapHeight) {
          outY = yHigh;
          if (a.isPortal()) {
            icon.draw(g, Screen.mapWidth - (icon.width >> 1) + 1, outY, 0);
          }
          else {
            Sprite whiteSpr = GameCore.gobInstance.getGobFrame(38, 15);
            whiteSpr.draw(g, Screen.mapWidth, outY + barrierSpr.height, 0);
            icon.draw(g,
                      Screen.mapWidth - whiteSpr.width - (icon.width >> 1) + 1,
                      outY + barrierSpr.height, 0);
          }
        }

        if (Screen.mapHeight < yHigh) {
          outY = playerDown + (yHigh - playerDown) / 2;
          if (a.isPortal()) {
            icon.draw(g, Screen.mapWidth - (icon.width >> 1) + 2,
                      Screen.mapHeight - (icon.height >> 1), 0);
          }
          else {
            Sprite whiteSpr = GameCore.gobInstance.getGobFrame(38, 16);
            whiteSpr.draw(g, Screen.mapWidth, Screen.mapHeight, 0);
            icon.draw(g,
                      Screen.mapWidth -
                      whiteSpr.width - (icon.width >> 1) + 2,
                      Screen.mapHeight -
                      (icon.height >> 1), 0);
          }
        }
      }

      // Turrets whose x is left of the screen's right edge, but whose top is above or below the
      // screen, get an arrow and an icon at their own x on that edge.
      if (a.isTurret()) {
        Sprite icon;
        switch (a.actorId) {
          case 30:
          case 32:
          case 33:
            icon = GameCore.gobInstance.getGobFrame(38, 13);
            break;
          case 34:
            icon = GameCore.gobInstance.getGobFrame(38, 21);
            break;
          case 36:
          case 37:
          case 40:
            icon = GameCore.gobInstance.getGobFrame(38, 12);
            break;
          default:
            icon = GameCore.gobInstance.getGobFrame(38, 13);
            break;
        }

        if (outX < Screen.mapWidth) {
          if (yHigh > Screen.mapHeight) {
            Sprite whiteSpr = GameCore.gobInstance.getGobFrame(38, 17);

            whiteSpr.draw(g, outX, Screen.mapHeight, 0);
            icon.draw(g,
                      outX, Screen.mapHeight - whiteSpr.height -
                      (icon.height >> 1), 0);
          }
          if (yHigh < 0) {
            Sprite whiteSpr = GameCore.gobInstance.getGobFrame(38, 17);
            whiteSpr.draw(g, outX, 0, 2);
            icon.draw(g, outX, whiteSpr.height + (icon.height >> 1),
                      2);
          }
        }
      }
    }

    // Target marks are drawn only while the player's projectile is out: one mark on every nearby
    // turret except the nearest, and a different mark on the nearest when it is vulnerable.
    if (!instance.player.projectileOut) return;
    GameCore.gobInstance.getGobFrame(38, 19);
    for (int i = 0; i < nearby.size(); ++i) {
      FlyGameActor a = (FlyGameActor) nearby.elementAt(i);
      if (a == nearestTarget) {
        continue;
      }
      Sprite spr = GameCore.gobInstance.getGob(a.gobId);
      int outX = FixedMath.getInt(a.x - stage.rootActor.x);
      int outY = Screen.mapHeight - (FixedMath.getInt(a.y -
          stage.rootActor.y) +
          spr.height / 2);
      Sprite bullet = GameCore.gobInstance.getGobFrame(38, 19);
      bullet.draw(g, outX, outY, 0);
    }

    if (nearestTarget != null && nearestTarget.isVulnerable()) {
      Sprite spr = GameCore.gobInstance.getGob(nearestTarget.gobId);
      int outX = FixedMath.getInt(nearestTarget.x -
                                                  stage.rootActor.x);
      int outY =
          Screen.mapHeight -
          (FixedMath.getInt(nearestTarget.y - stage.rootActor.y) +
           spr.height / 2);
      Sprite white = GameCore.gobInstance.getGobFrame(38, 18);
      white.draw(g, outX, outY, 0);
    }
  }
}
