/*
 * Runs a throwing minigame as a state machine driven by update, paint and onEnter. States 208 and
 * 209 open and close a black curtain, 210 shows the start form, 200 is play, and 207 counts up the
 * round's statistics before finishStage hands chapter and level on to CityScreen.flyGameState.
 * During play a fire press moves throwPhase from a ready animation to a bouncing power gauge whose
 * level picks one of three lanes; the ball is then thrown and a falling item is spawned toward
 * that lane. checkCollisions settles each item when it reaches its lane: meeting one of nine
 * scrolling targets costs morale, and landing clear scores points. isReady must finish loading
 * before showMainMenu builds the scene and the arrays that the other methods share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchGameScreen extends GameState implements MenuListener {
	/**
	 * Only 2 makes update call updateGame and makes showMainMenu build the actors; 1 only adds a
	 * throw count and combo line to drawHud.
	 */
	public int gameMode = 2;

	public int score;

	/**
	 * showMainMenu resets this to 0. Each target hit takes 10 and each clear landing adds 7. At
	 * -100 or below, play in state 200 closes the curtain, so from 0 ten target hits end the
	 * round.
	 */
	public int morale;

	public int combo = 1;

	public boolean spareFlag = false;

	/**
	 * Number of items released so far, used as the slot index into fallingXs and fallingLanes; it
	 * stops rising at ballCount.
	 */
	public int spawnIndex;

	public short aimAnim;

	public short throwAnim;

	public short standAnim;

	public short readyAnim;

	public short ballAnim;

	public short spareBallAnim;

	public boolean finished = false;

	public int targetFrameOffset = 0;

	public int len = 150;

	public int spareDistance = FixedMath.fromInt(400);

	/**
	 * Player column 0..2; updateGame snaps the actor to x = (lane + 1) quarters of mapPixelWidth
	 * when it reaches that point.
	 */
	public int lane;

	public int laneMax = 50;

	public int throwCount = 0;

	public static MatchGameScreen instance;

	public boolean hit;

	/**
	 * 0, 1 and 2 pick the top, middle and bottom lane; 3 means no lane chosen and leaves
	 * aimMarker.y unchanged.
	 */
	public int aimLane = 3;

	/**
	 * True from the release press until throwAnim finishes; while it is set and throwTimer exceeds
	 * throwDelay, the launch block in updateGame runs every frame.
	 */
	public boolean inMotion = false;

	public int defaultThrowDelay = FixedMath.HALF + FixedMath.QUARTER;

	public int elapsedTime = 0;

	public int throwDelay = FixedMath.HALF + FixedMath.QUARTER;

	public int throwTimer = 0;

	/**
	 * Throws allowed per round, and also the length of every per-item array.
	 */
	public int ballCount;

	public String introText;

	/**
	 * Five round counters: [0] items released, [1] items that landed with no target hit, [2] and
	 * [3] derived on entering state 207, [4] the sum of hitPoints over clear landings. Their order
	 * matches statLabels and the rows of the result panel.
	 */
	private int[] stats;

	/**
	 * Row that is counting up in state 207; rows below it are shown in full, and it never goes
	 * past stats.length.
	 */
	private int statIndex;

	private int statCounter;

	private String[] statLabels;

	public Sprite[] captionSprites;

	public Sprite[] panelSprites;

	public Image background;

	/**
	 * 0 idle, 101 ready animation playing, 1 aiming with the gauge, 2 released until throwAnim
	 * finishes and updateAnimations returns it to 0.
	 */
	private int throwPhase;

	public Sprite gaugeSprite;

	private int gaugeX;

	private int gaugeY;

	private int gaugeWidth;

	private int gaugeHeight;

	private int gaugeFill;

	private int gaugeStep;

	/**
	 * Gauge level 0..100. It bounces between the ends, and at release 2 - gaugeValue / 34 becomes
	 * aimLane.
	 */
	private int gaugeValue;

	private int gaugeDir;

	private int frameCount;

	private int popupX;

	private int popupY;

	/**
	 * Starts at 30 and drops by 2 on each drawHud call, so a popup shows for 15 paints.
	 */
	private int popupTimer;

	private String popupText;

	/**
	 * Thickness in pixels of the left/right and top/bottom curtain bars, 0..104; at 104 opposite
	 * bars meet across the 208-pixel screen.
	 */
	private int curtainWidth;

	private int curtainHeight;

	private int curtainSpeedX;

	private int curtainSpeedY;

	public Sprite[] popupFont;

	public Sprite[] hudFont;

	public Scene spriteLayers;

	public Actor actor;

	public ParallaxLayer backLayer;

	public ParallaxLayer midLayer;

	public ParallaxLayer frontLayer;

	public Actor aimMarker;

	public Sprite spareFrameA;

	public Sprite spareFrameB;

	public Sprite hitbox;

	public Sprite targetHitbox;

	public Sprite spareFrameC;

	/**
	 * Nine scrolling targets: 0..2 on laneBottom, 3..5 on laneMid and 6..8 on laneTop;
	 * separateTargets relies on this grouping in threes.
	 */
	public Actor[] lanedTargets;

	/**
	 * A 3x3 table whose index is frame * 3 + variant. Frame 0, 1 or 2 serves the bottom, middle or
	 * top lane, and variant 0..2 picks gob set 86, 87 or 88; for example, index 4 is (87, 1).
	 */
	public Point2[] targetDefs;

	public Actor[] splashActors;

	public Actor[] hitActors;

	/**
	 * One slot per throw, filled in order; checkCollisions stops at the first empty slot.
	 */
	public Actor[] fallingItems;

	public Actor floorLeft;

	public Actor floorRight;

	public Actor ball;

	public Actor ballShadow;

	public int hudTop = 80;

	public int bonusCount = 0;

	public int idleTime = 0;

	public int spareInt8 = FixedMath.fromInt(3);

	public short[] splashAnims;

	public short[] hitAnims;

	public short[] fallingImages;

	/**
	 * Fixed-point lane y each item falls to, indexed like fallingXs.
	 */
	public int[] fallingLanes;

	public int[] fallingXs;

	public int gameSpeed = FixedMath.ONE_EIGHTY;

	public int laneTop;

	public int laneMid;

	public int laneBottom;

	public int selectedOption = 0;

	public int spareInt14 = 0;

	public int chapter;

	public int level;

	public short startMenuHandle;

	public short resultsMenuHandle;

	/**
	 * Points per clear landing, added to stats[4]; its text width also centres the popup.
	 */
	public Integer hitPoints = new Integer(1000);

	public int gaugeTimer;

	/**
	 * Stores itself as the static instance, so MatchGameScreen.instance is the most recently
	 * constructed screen.
	 */
	public MatchGameScreen(GameCanvas graphicsEngine) {
		super(graphicsEngine);
		instance = this;
		loadingSteps = 5;
	}

	public void buildMainMenu() {
		super.buildMainMenu();
		buildMenus(this, false);
	}

	private void readParams() {
		// Expects an int array holding the chapter and then the level. finishStage passes the same
		// pair on.
		int[] params = (int[]) nextParam;
		chapter = params[0];
		level = params[1];
	}

	/**
	 * Handles the softkeys of the start and results forms. 710 unlocks the input locked on
	 * entering 210 and starts play, and 711 opens the pause menu. 712 acts like the fire key in
	 * state 207: it reveals the counting row at once or, when all rows are shown, finishes the
	 * stage.
	 */
	public void onEvent(int command, Object data) {
		super.onEvent(command, data);
		switch (command) {
		case 710:
			GameCore.uiManager.unlockInput();
			setState(200);
			break;
		case 711:
			showPauseMenu();
			break;
		case 712:
			if (statIndex != stats.length) {
				statIndex++;
				statCounter = 0;
				break;
			}
			finishStage();
			break;
		default:
			break;
		}

	}

	/**
	 * Rebuilds the start form on each entry to state 210. A positive handle means an earlier form
	 * exists, and it is removed first so forms do not pile up in uiManager.
	 */
	private void createStartMenu() {

		if (startMenuHandle > 0) {
			GameCore.uiManager.removeScreen(startMenuHandle);
		}
		MenuForm form = new MenuForm(this);

		startMenuHandle = GameCore.uiManager.addScreen(form);

		Widget mn = CityScreen.menuFactory.createResourceLabel(216);
		mn.setFilled(true);

		form.setSoftkeyLabels(6, 212);
		form.setLeftCommand(710, null);
		form.setRightCommand(711, null);
		form.setShowCommand(8, mn);

		form.setBlockFire(false);
		form.addItem(mn);
		form.addCommand(mn);
	}

	/**
	 * Loads one group of resources per call and returns false until the last step. At step 6 the
	 * loadingStep is not advanced, so later calls repeat only that step. Steps 4 and 5 must run before
	 * showMainMenu, which writes into stats and statLabels.
	 */
	public boolean isReady() {

		switch (loadingStep) {
		case 0:
			GameCore.gobInstance.loadGobSet(80);
			display.loadResource(16384);
			break;
		case 1:
			// These three palettes recolour gob sets 86, 87 and 88, which later serve as the three
			// target variants in targetDefs and as the hit animation groups.
			byte palette86[] = display.loadLevelData(16400);
			byte palette87[] = display.loadLevelData(16401);
			byte palette88[] = display.loadLevelData(16402);
			GameCore.gobInstance.loadGobSet(85);
			GameCore.gobInstance.loadGobSetWithPalette(86, palette86);
			GameCore.gobInstance.loadGobSetWithPalette(88, palette88);
			GameCore.gobInstance.loadGobSetWithPalette(87, palette87);

			break;
		case 2:
			GameCore.gobInstance.loadGobSet(89);
			GameCore.gobInstance.loadGobSet(90);
			break;
		case 3:
			display.loadResource(31744);
			hudFont = GameCore.gobInstance.getGobSet(31);
			popupFont = display.getSprites(10249);
			captionSprites = new Sprite[1];
			captionSprites[0] = GameCore.gobInstance.getGobSet(30)[10];
			panelSprites = display.getSprites(4096);
			break;

		case 4:

			gaugeSprite = display.getSprites(31745)[0];
			// resetAll sets both arrays back to null, so this step must run again after a reset.
			statLabels = new String[5];
			stats = new int[5];

			display.loadResource(16387);
			display.loadResource(16386);
			break;
		case 5:
			background = display.loadImage(31746);
			break;
		case 6:

			display.loadResource(16385);

			GameCore.audioInstance.loadSound(31748);
			return true;
		default:
			break;
		}
		loadingStep++;
		return false;
	}

	public void onEnter() {
		switch (state) {
		case 1:
			readParams();
			break;
		case 201:
			GameCore.uiManager.lockInput();
			break;
		case 207:
			// Integer percentage, 0 when nothing was thrown. For example, 10 released and 7 clear
			// gives stats[3] = 70 and stats[2] = 3.
			stats[3] = stats[0] > 0 ? stats[1] * 100 / stats[0] : 0;
			stats[2] = stats[0] - stats[1];
			statIndex = 0;
			statCounter = 0;

			display.setFont(hudFont);

			MenuForm menuForm = new MenuForm(this);
			resultsMenuHandle = GameCore.uiManager.addScreen(menuForm);
			menuForm.setSoftkeyLabels(6, 212);
			menuForm.setLeftCommand(712, null);
			menuForm.setRightCommand(711, null);

			GameCore.uiManager.showScreen(resultsMenuHandle);
			// While this state keeps input locked, the pause keys in update are ignored, and only
			// the 711 softkey opens the pause menu.
			GameCore.uiManager.lockInput();
			break;
		case 208:

			// At 104 the bars cover the whole screen. update shrinks them by 5 per frame and
			// reaches 0 after 21 frames (104 / 5 rounded up), then moves to 210.
			curtainWidth = 104;
			curtainHeight = 104;
			curtainSpeedX = 5;
			curtainSpeedY = 5;
			throwPhase = 0;
			break;
		case 209:
			// From 0 the bars grow by 5 per frame until both reach 104 after 21 frames, then
			// update moves to 207.
			curtainWidth = 0;
			curtainHeight = 0;
			curtainSpeedX = 5;
			curtainSpeedY = 5;

			break;
		case 210:
			createStartMenu();
			GameCore.uiManager.showScreen(startMenuHandle);
			GameCore.uiManager.lockInput();
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 200:
		case 210:
			drawBackground(g);

			spriteLayers.paint(g, display);

			drawHud(g);
			drawGauge(g);
			break;
		case 201:
			drawBackground(g);
			spriteLayers.paint(g, display);
			drawHud(g);

			drawResultPanel(g, 10);

			break;
		case 202:
		case 207:

			drawResultPanel(g, 10);
			break;
		case 208:
			drawBackground(g);

			spriteLayers.paint(g, display);

			drawHud(g);
			drawGauge(g);

			// Intro text band
			int textY = 104;
			g.setClip(0, 0, 208, 208);
			g.setColor(0);
			g.fillRect(0, textY - (display.fontHeight() >> 1), 208,
					display.fontHeight() << 1);

			// Shift binds after minus, so x is (208 - width) >> 1, which centres the text; a width
			// of 100 gives x 54.
			display.drawString(g, introText, 208 - display.stringWidth(introText) >> 1, textY, 0);
			drawCurtains(g);
			break;
		case 209:
			drawBackground(g);
			spriteLayers.paint(g, display);
			drawHud(g);

			drawGauge(g);

			drawCurtains(g);
			break;
		default:
			break;
		}

		// drawGauge, drawCurtains and the intro band narrow the clip, so it is widened again
		// before the corner icon is drawn.
		g.setClip(0, 0, Screen.mapWidth, Screen.mapHeight);

		if (state != 1 && state != 207 && !GameCore.instance.isPaused()) {
			Sprite icon = GameCore.gobInstance.getGobFrame(30, 4);
			// Half of the icon lies past the right edge, because x is mapWidth minus half its
			// width minus 1.
			icon.draw(g,
					Screen.mapWidth - (icon.width >> 1)
							- 1, Screen.mapHeight
							- icon.height - 1, 0);
		}

	}

	private void drawBackground(Graphics g) {
		g.drawImage(background, 0, 0, 20);

	}

	/**
	 * Also advances the score popup, because drawPopup moves it and counts it down each time it is
	 * drawn.
	 */
	public void drawHud(Graphics g) {

		if (gameMode == 1) {
			display.drawString(g,
					new StringBuffer(String.valueOf(display
							.getText(224)))
							.append(throwCount).append("/")
							.append(ballCount - 1).toString(), 0, 0, 20);

			display.drawString(g, new StringBuffer(" x ").append(combo)
					.toString(), FixedMath
							.getInt(Screen.mapPixelWidth) - 3, 20, 24);
		}

		display.setFont(hudFont);
		display.drawString(g, display.getText(225), 16, 4, 0);

		// Right-aligns released/allowed, such as 3/10, so that it ends at x 192.
		display.drawString(
				g,
				new StringBuffer(String.valueOf(Integer.toString(stats[0]))).append("/").append(Integer.toString(ballCount)).toString(),

				192 - display.stringWidth(new StringBuffer(String.valueOf(Integer.toString(stats[0]))).append("/").append(Integer.toString(ballCount)).toString()), 4, 0);

		drawPopup(g);
	}

	private void finishStage() {

		// Each chapter has three levels. For level 101 or 102 the level just advances. At level 103
		// the chapter goes up and the level restarts at chapter*100+101, so chapter 2 gives 301. The
		// value passed to setLevel is the level index starting at 0.
		if ((level % 100) - 1 != 2) {

			level += 1;
		} else {
			chapter += 1;
			level = chapter * 100 + 101;
		}
		CityScreen.progress.setLevel(chapter, (level % 100) - 1);
		CityScreen.progress.addScore(score);

		GameCore.switchScreen(CityScreen.flyGameState, 0, new int[] {

		chapter, level });

	}

	public void update() {
		super.update();

		Log.logWithValue("_state: " + state, 2);
		frameCount++;
		switch (state) {
		case 200:
			spriteLayers.update(frameTime, frameTimeFixed);

			if (morale <= -100) {
				setState(209);
				return;
			}

			if (gameMode == 2) {
				updateGame();
			}

			break;
		case 207:
			// Counts the current row up by a per-row step each frame; the points row uses 200 so
			// large totals finish quickly, and 7000 points take 35 frames. A row whose value is 0
			// still takes one frame before moving on.
			if (statIndex < stats.length && statCounter <= stats[statIndex]) {

				switch (statIndex) {
				case 0:
					statCounter += 1;
					break;
				case 1:
					statCounter += 1;
					break;
				case 2:
					statCounter += 1;
					break;
				case 3:
					statCounter += 2;
					break;
				case 4:
					statCounter += 200;
					break;
				default:
					break;
				}
				if (statCounter >= stats[statIndex]) {
					statCounter = 0;
					statIndex++;
				}
			}

			// Fire skips the rest of the current count, or finishes the stage once every row is
			// shown, the same as command 712.
			if (display.justPressed((byte) 21) || display.justPressed((byte) 8)) {
				display.clearKeys();
				if (statIndex != stats.length) {
					statIndex++;
					statCounter = 0;
				} else {
					finishStage();
				}

			}
			break;
		case 201:
			// Results menu
			if (display.isKeyPressed((byte) 23)) {

				showMainMenu();

				// showMainMenu sets morale to 0, so it has to run before this assignment to 100.
				morale = 100;
				setState(202);
			}
			if (display.isKeyPressed((byte) 24)) {
				showMainMenu();
				selectedOption = 1;
			}
			if (display.isKeyPressed((byte) 25)) {
				showMainMenu();
				defaultThrowDelay = FixedMath.HALF + FixedMath.QUARTER;

				throwDelay = defaultThrowDelay;
				selectedOption = 0;
			}
			if (display.isKeyPressed((byte) 16)) {
				showMainMenu();
				selectedOption = 3;

				defaultThrowDelay = FixedMath.HALF + FixedMath.HALF;

				throwDelay = defaultThrowDelay;
			}
			if (display.isKeyPressed((byte) 22)) {
				showMainMenu();
				selectedOption = 4;
			}
			if (display.isKeyPressed((byte) 21)) {

				showMainMenu();
				defaultThrowDelay = FixedMath.HALF + FixedMath.QUARTER;
				throwDelay = defaultThrowDelay;
				selectedOption = 5;
			}
			break;
		case 202:

			// Any input rebuilds the round, which starts again in state 208.
			if (display.hasPendingInput()) {

				showMainMenu();

			}

			break;
		case 208:

			spriteLayers.update(frameTime, frameTimeFixed);

			if ((curtainWidth > 0)) {

				curtainWidth -= curtainSpeedX;
				// Clamping to 0 lets the equality test below pass even though 104 is not a
				// multiple of 5.
				curtainWidth = (curtainWidth < 0) ? 0 : curtainWidth;
			}

			if ((curtainHeight > 0)) {

				curtainHeight -= curtainSpeedY;
				curtainHeight = (curtainHeight < 0) ? 0 : curtainHeight;
			}
			Log.logWithValue("effectX" + curtainWidth, 2);
			Log.logWithValue("effectY" + curtainHeight, 2);
			if ((curtainWidth == 0) && (curtainHeight == 0)) {

				setState(210);
			}

			break;
		case 209:
			if (curtainWidth < 104) {
				curtainWidth += curtainSpeedX;
				curtainWidth = (curtainWidth > 104) ? 104 : curtainWidth;
			}
			if (curtainHeight < 104) {
				curtainHeight += curtainSpeedY;

				curtainHeight = (curtainHeight > 104) ? 104 : curtainHeight;
			}

			if ((curtainWidth == 104) && (curtainHeight == 104)) {

				setState(207);
			}

			break;
		default:
			break;
		}
		// Pause keys act only while input is unlocked; entering 201, 207 or 210 locks it.
		if ((display.isKeyPressed((byte) 29) || display.isKeyPressed((byte) 4) || display
				.isKeyPressed((byte) 15))
				&& !GameCore.uiManager.isInputLocked()) {
			showPauseMenu();
		}
	}

	/**
	 * Runs one play frame. Release handling comes before the launch check, then the gauge and aim
	 * marker, animations, collisions, target motion and separation, and finally the player is
	 * snapped to its column.
	 */
	public void updateGame() {
		aimMarker.x = actor.x;

		// Column centres lie at one, two and three quarters of mapPixelWidth.
		int quarterX = Screen.mapPixelWidth / 4;
		int halfX = Screen.mapPixelWidth / 2;
		int threeQuarterX = (Screen.mapPixelWidth / 4
				+ Screen.mapPixelWidth / 2);
		int laneX = lane * Screen.mapPixelWidth / 4;
		int bottomY = laneBottom;
		int midY = laneMid;
		int topY = laneTop;

		elapsedTime += frameTimeFixed;
		throwTimer += frameTimeFixed;

		if (actor.speedX == 0) {

		}

		// Splash and hit actors are hidden once the splash animation finishes. The round ends when
		// the splash in the last slot, from the ballCount-th throw, finishes; setState(209) does
		// not return, so the rest of this frame still runs.
		for (int i = 0; i < fallingItems.length; i++) {

			if (splashActors[i] != null && splashActors[i].getFinished()) {
				splashActors[i].visible = false;
				if (hitActors[i] != null) {

					hitActors[i].visible = false;
				}

			}

			if (splashActors[(fallingItems.length - 1)] != null
					&& splashActors[(fallingItems.length - 1)]
							.getFinished()) {
				setState(209);
			}

		}

		// Fire counts only while the ball is at rest and throws remain; updateAnimations zeroes
		// the ball's speed once it has left the top.
		if ((display.justPressed((byte) 1) || display.justPressed((byte) 8) || display
				.justPressed((byte) 21))
				&& ball.speedY == 0 && throwCount < ballCount) {
			// The first press starts the ready animation. Presses during phase 101 are ignored
			// until updateAnimations moves to phase 1.
			if (throwPhase == 0) {
				throwPhase = 101;
				actor.spriteId = readyAnim;
				actor.resetSprite();
				return;
			}

			if (throwPhase == 101) {

				return;
			}

			// This is indexed by spawnIndex, while spawnFallingItem fills the first null slot. The
			// two stay equal because slots are filled in order and only showMainMenu clears them.
			fallingXs[spawnIndex] = actor.x;

			// Gauge level picks the target lane
			aimLane = 2 - gaugeValue / 34;

			// Gauge 0..33 gives aimLane 2 (bottom), 34..67 gives 1 (middle) and 68..100 gives 0
			// (top); for example, 50 / 34 = 1 gives aimLane 1.
			inMotion = true;

			aimMarker.visible = false;
			elapsedTime = 0;
			// Setting the timer to the delay means the launch check below passes on the next
			// frame, once frameTimeFixed has been added again.
			throwTimer = throwDelay;

			// Phase 2 stops updateGauge and drawGauge, and the gauge is emptied so the next aim
			// starts from 0 with step 4.
			throwPhase = 2;

			gaugeValue = 0;
			gaugeStep = 4;
			gaugeDir = 1;

			gaugeFill = 0;

			// The shadow restarts from y 0 when it is at rest and rises toward the player's y.
			if (ballShadow.speedY == 0) {
				ballShadow.y = 0;
			}
			if (ballShadow.y < actor.y) {
				ballShadow.speedY = FixedMath.ONE_THIRTY_FIVE;
				ballShadow.actorState = 1;
			}

		}
		// Places the shadow exactly at the player's y so the last step cannot overshoot.
		if (ballShadow.y >= actor.y) {
			ballShadow.speedY = 0;
			ballShadow.y = actor.y;
			ballShadow.actorState = 0;
		}

		// Runs every frame until throwAnim finishes. spawnFallingItem creates an item only when a
		// slot is free and the actor reports its animation finished.
		if (throwTimer > throwDelay && (inMotion == true)) {
			aimMarker.visible = false;

			actor.paintMode = 0;
			ball.unlockFrame();
			ball.speedY = FixedMath.THREE_SIXTY;
			ball.actorState = 1;
			actor.spriteId = throwAnim;

			spawnFallingItem();

			actor.x = ball.x;
			// Derives the column from the ball: at half of mapPixelWidth this gives 2 - 1 = 1, and
			// at three quarters 3 - 1 = 2.
			lane = ball.x
					/ (Screen.mapPixelWidth / 4) - 1;
		}

		updateGauge();

		// aimLane 3 matches no case and leaves the marker where it was.
		switch (aimLane) {
		case 0:
			aimMarker.y = topY;
			break;
		case 1:
			aimMarker.y = midY;
			break;
		case 2:
			aimMarker.y = bottomY;
			break;
		default:
			break;
		}
		updateAnimations();
		checkCollisions();
		updateTargets();
		separateTargets();

		// Stops the player when it reaches its column, at or left of a quarter for 0, within
		// TWENTY of the centre for 1, and at or right of three quarters for 2.
		switch (lane) {
		case 0:
			if (actor.x <= quarterX) {
				actor.x = (Screen.mapPixelWidth / 4
						+ lane * Screen.mapPixelWidth / 4);
				actor.speedX = 0;

			}

			break;
		case 1:
			if ((actor.x > halfX - FixedMath.TWENTY && actor.x < halfX
					+ FixedMath.TWENTY)) {
				actor.x = Screen.mapPixelWidth / 4 + lane
						* Screen.mapPixelWidth / 4;

				actor.speedX = 0;

			}
			break;
		case 2:
			if (actor.x >= threeQuarterX) {
				actor.x = (Screen.mapPixelWidth / 4 + lane
						* Screen.mapPixelWidth / 4);
				actor.speedX = 0;

			}
			break;
		default:
			break;
		}

	}

	/**
	 * Moves each visible target along its lane and wraps it when it leaves the screen. The lane's
	 * y sets the speed and the targetDefs row, so targets must sit exactly on laneTop, laneMid or
	 * laneBottom. Hidden targets are skipped here and shown again by separateTargets.
	 */
	public void updateTargets() {

		for (int i = 0; i < 9; i++) {
			lanedTargets[i].actorState = 1;
			if (lanedTargets[i].visible) {
				if (lanedTargets[i].y == laneTop) {
					targetFrameOffset = 6; // offset
					lanedTargets[i].speedX = -FixedMath
							.fromInt(30); // speed
				}
				if (lanedTargets[i].y == laneMid) {
					targetFrameOffset = 3; // offset
					lanedTargets[i].paintMode = 2;
					lanedTargets[i].speedX = FixedMath.MID_SPEED;
				}
				if (lanedTargets[i].y == laneBottom) {
					targetFrameOffset = 0; // offset
					lanedTargets[i].speedX = -FixedMath
							.fromInt(60); // speed
				}

				// The target width must be at least 2, because width and width >> 1 are used as
				// divisors here and below.
				int gap = Math.abs(Screen.random.nextInt()
						% lanedTargets[i].width) << 2;

				// Left-moving targets wrap once their right edge plus a random gap is left of x 0;
				// they reappear just past the right edge with a new random variant from the same
				// row.
				if (lanedTargets[i].x + FixedMath
						.fromInt(lanedTargets[i].width)
						+ FixedMath.fromInt(gap) < 0) {
					int variant = Math.abs(Screen.random.nextInt() % 3);

					lanedTargets[i].outlineColor = variant;

					lanedTargets[i].gobId = targetDefs[(variant + targetFrameOffset)];

					lanedTargets[i].x = (Screen.mapPixelWidth + FixedMath
							.fromInt(Math.abs(Screen.random
									.nextInt() % (lanedTargets[i].width >> 1))));
				}

				int spacing = (lanedTargets[i].width >> 1)
						+ (Math.abs(Screen.random.nextInt() % (lanedTargets[i].width >> 1)));

				// Only middle-lane targets (paintMode 2) move right; they wrap from past the right
				// edge to one width left of 0.
				if (lanedTargets[i].x

						- FixedMath.fromInt(lanedTargets[i].width) > Screen.mapPixelWidth) {
					if (lanedTargets[i].paintMode == 2) {
						int variant = Math.abs(Screen.random.nextInt() % 3);
						lanedTargets[i].outlineColor = variant;

						lanedTargets[i].gobId = (targetDefs[(variant + targetFrameOffset)]);
						lanedTargets[i].x = (0 - FixedMath
								.fromInt(lanedTargets[i].width));
					}
				}
			}
		}

	}

	/**
	 * Within each lane's group of three, a target whose x falls inside another's span is pushed
	 * just past that target's right edge, plus a gap of mapWidth/16 on the middle lane or
	 * mapWidth/3 elsewhere (13 or 69 pixels on a 208 map). Any pair found apart makes the target
	 * visible, which brings back targets hidden by a hit. The bottom three start at one x and are
	 * spread out on the first frame.
	 */
	public void separateTargets() {

		for (int group = 0; group < 3; group++) {

			int startingIndex = group * 3;
			int endingIndex = 3 + group * 3;

			for (int current = startingIndex; current < endingIndex; current++) {
				for (int other = startingIndex; other < endingIndex; other++) {

					if (other != current) {

						if ((lanedTargets[current].x >= lanedTargets[other].x)
								&& (lanedTargets[current].x <= lanedTargets[other].x
										+ FixedMath
												.fromInt(lanedTargets[other].width))) {

							if (lanedTargets[current].y == laneMid) {

								lanedTargets[current].x = lanedTargets[other].x
										+ FixedMath
												.fromInt(lanedTargets[other].width)
										+ FixedMath.fromInt(Screen.mapWidth >> 4);
							} else {
								lanedTargets[current].x = lanedTargets[other].x
										+ FixedMath
												.fromInt(lanedTargets[other].width)
										+ FixedMath.fromInt(Screen.mapWidth / 3);
							}

						} else {
							lanedTargets[current].visible = true;
						}

					}

				}

			}
		}
	}

	/**
	 * For each released item, picks the item and target collision frames by the item's lane, then
	 * tests all nine targets. A hit needs pixel overlap, the same lane and a visible item. An item
	 * that reaches its lane y without a hit scores 1000, adds 7 morale and counts in stats[1] and
	 * stats[4].
	 */
	public void checkCollisions() {

		// Stops at the first empty slot; slots fill in order, so every released item is covered.
		for (int item = 0; item < fallingItems.length && fallingItems[item] != null; item++) {

			if (fallingLanes[item] == laneTop) {

				hitbox = GameCore.gobInstance.getGobFrame(89, 5);
				targetHitbox = GameCore.gobInstance.getGobFrame(86, 2);
			}
			if (fallingLanes[item] == laneMid) {
				hitbox = GameCore.gobInstance.getGobFrame(89, 3);
				targetHitbox = GameCore.gobInstance.getGobFrame(86, 1);
			}
			if (fallingLanes[item] == laneBottom) {
				hitbox = GameCore.gobInstance.getGobFrame(89, 1);
				targetHitbox = GameCore.gobInstance.getGobFrame(86, 0);
			}

			int fallingItemX = FixedMath.getInt(fallingItems[item].x);
			int fallingItemY = FixedMath.getInt(fallingItems[item].y);
			int target;

			for (target = 0; target < 9; target++) {

				int targetX = FixedMath.getInt(lanedTargets[target].x);
				int targetY = FixedMath.getInt(lanedTargets[target].y);

				hit = hitbox.collidesWith(fallingItemX, fallingItemY,
						1, targetHitbox, targetX, targetY, 1);

				// Comparing y works because targets only change x, and a hit target is put back
				// with y set to the same lane.
				if (hit
						&& (fallingLanes[item] == lanedTargets[target].y)
						&& fallingItems[item].visible) {

					fallingItems[item].speedY = 0;
					fallingItems[item].visible = false;
					fallingItems[item].setPosition(0, Screen.mapPixelHeight);
					lanedTargets[target].visible = false;
					lanedTargets[target].speedX = 0;

					// outlineColor holds the variant 0..2, which maps to gob sets 86..88, the same
					// sets that targetDefs uses.
					short groupId = (short) lanedTargets[target].outlineColor;

					switch (groupId) {
					case 0:
						groupId = 86;
						break;

					case 1:
						groupId = 87;
						break;
					case 2:
						groupId = 88;
						break;
					default:
						break;
					}

					if (lanedTargets[target].y == laneTop) {
						splashAnims[item] = GameCore.animInstance.addAnimation((short) 90, 16386, 1);
						hitAnims[item] = GameCore.animInstance.addAnimation(
								groupId, 16385, 2);
					}

					if (lanedTargets[target].y == laneMid) {
						splashAnims[item] = GameCore.animInstance.addAnimation((short) 90, 16386, 2);
						hitAnims[item] = GameCore.animInstance.addAnimation(
								groupId, 16385, 1);
					}
					if (lanedTargets[target].y == laneBottom) {
						splashAnims[item] = GameCore.animInstance.addAnimation((short) 90, 16386, 0);
						hitAnims[item] = GameCore.animInstance.addAnimation(
								groupId, 16385, 0);
					}

					hitActors[item] = new Actor(
							hitAnims[item]);
					hitActors[item].x = lanedTargets[target].x;
					hitActors[item].y = lanedTargets[target].y;

					spriteLayers.addActor(hitActors[item],
							(byte) 1);

					splashActors[item] = new Actor(splashAnims[item]);
					splashActors[item].x = fallingXs[item];
					splashActors[item].y = fallingLanes[item];

					spriteLayers.addActor(splashActors[item], (byte) 1);
					// Parks the hidden target one width past the right edge until separateTargets
					// shows it again.
					lanedTargets[target].setPosition(Screen.mapPixelWidth + FixedMath.fromInt(lanedTargets[target].width), fallingLanes[item]);

					morale -= 10;

					// Landing is decided only at the last target, index 8, once no target has hit.
					// y above the lane means the item is still falling, since items start at
					// mapPixelHeight with negative speedY.
					break;
				} else if (fallingItems[item].y > fallingLanes[item] || target < 8) {
					// still falling, or more targets to test before the item lands
				} else {

					fallingItems[item].speedY = 0;
					fallingItems[item].visible = false;

					if (fallingLanes[item] == laneTop) {
						splashAnims[item] = GameCore.animInstance.addAnimation((short) 90, 16386, 1);
					}
					if (fallingLanes[item] == laneMid) {
						splashAnims[item] = GameCore.animInstance.addAnimation((short) 90, 16386, 2);
					}
					if (fallingLanes[item] == laneBottom) {
						splashAnims[item] = GameCore.animInstance.addAnimation((short) 90, 16386, 0);
					}

					splashActors[item] = new Actor(splashAnims[item]);
					splashActors[item].x = fallingXs[item];
					splashActors[item].y = fallingLanes[item];
					spriteLayers.addActor(splashActors[item], (byte) 1);

					// The item is stopped and parked. The landing test compares this y with the
					// lane, so it is not scored again while its y stays above the lane.
					fallingItems[item].setPosition(Screen.mapPixelWidth, Screen.mapPixelHeight);

					score += 1000;

					morale += 7;

					stats[1] += 1;
					stats[4] += hitPoints.intValue();

					// Centres the popup on the item by subtracting half the text width; 208 minus
					// the splash's pixel y minus a font height turns the scene y into a screen row
					// counted from the top.
					showPopup(fallingItemX
							- (display.stringWidth((hitPoints.toString())) >> 1), 208
							- FixedMath.getInt(splashActors[item].y)
							- display.fontHeight(), 1000);
					break;

				}

			}

		}

	}

	/**
	 * Fills the first free slot with an item aimed at aimLane, starting at mapPixelHeight and
	 * moving with negative speedY toward its lane. If no slot is free or the actor's animation is
	 * not finished, nothing happens. After a spawn, aimLane goes back to 3 and throwCount and
	 * stats[0] each rise by one.
	 */
	public void spawnFallingItem() {
		for (int i = 0; i < fallingItems.length; i++) {
			if ((fallingItems[i] == null)) {
				if (actor.getFinished()) {

					switch (aimLane) {
					case 0:
						fallingImages[i] = GameCore.animInstance.addAnimation((short) 89, 16387, 0);
						fallingLanes[spawnIndex] = laneTop;
						break;
					case 1:
						fallingImages[i] = GameCore.animInstance.addAnimation((short) 89, 16387, 1);
						fallingLanes[spawnIndex] = laneMid;
						break;

					case 2:
						fallingImages[i] = GameCore.animInstance.addAnimation((short) 89, 16387, 3);
						fallingLanes[spawnIndex] = laneBottom;
						break;
					default:
						fallingImages[i] = GameCore.animInstance.addAnimation((short) 89, 16387, 3);
						break;
					}

					fallingItems[i] = new Actor(fallingImages[i]);
					fallingItems[i].x = fallingXs[spawnIndex];
					// spawnIndex stops at ballCount; the throwCount < ballCount check in
					// updateGame prevents any release beyond it.
					if (spawnIndex < ballCount) {

						spawnIndex += 1;
					}
					fallingItems[i].y = Screen.mapPixelHeight;
					fallingItems[i].speedY = -FixedMath.TWO_TWENTY_FIVE;

					spriteLayers.addActor(fallingItems[i], (byte) 2);

					throwCount++;

					stats[0] += 1;

					aimLane = 3;

					break;

				}

			}

		}

	}

	/**
	 * When the ready animation ends, switches to aiming and returns at once, so the other checks
	 * wait a frame.
	 */
	public void updateAnimations() {

		if ((actor.spriteId == readyAnim)
				&& actor.getFinished()) {
			throwPhase = 1;
			actor.spriteId = aimAnim;
			return;

		}

		// Ends a throw: phase 0, inMotion false and throwTimer 0 stop the launch block, and the
		// next fire press works once the ball is at rest.
		if ((actor.spriteId == throwAnim)
				&& actor.getFinished()) {
			lane = 1;
			GameCore.animInstance.getAnimation(throwAnim).resetFrame();

			throwTimer = 0;

			inMotion = false;
			throwPhase = 0;
			actor.spriteId = standAnim;
		}

		// Once the ball has flown past mapPixelHeight it returns to the player, and its zero
		// speedY re-enables the fire check. spawnIndex 0 means nothing has been thrown yet, so
		// there is no slot spawnIndex - 1 to touch.
		if (ball.y > Screen.mapPixelHeight && spawnIndex != 0) {
			fallingItems[spawnIndex - 1].actorState = 1;

			GameCore.animInstance.getAnimation(ballAnim).resetFrame();

			ball.speedY = 0;
			ball.x = ballShadow.x;
			ball.y = actor.y;
			ball.setFrame(0);

			actor.spriteId = standAnim;
		}

	}

	/**
	 * Releases the images, fonts and sprites loaded by isReady and nulls stats and statLabels,
	 * which only step 4 of isReady recreates; returns true.
	 */
	public boolean resetAll() {
		super.resetAll();

		background = null;

		spareFrameA = null;
		spareFrameB = null;
		hitbox = null;
		targetHitbox = null;
		spareFrameC = null;
		popupFont = null;
		hudFont = null;
		panelSprites = null;
		captionSprites = null;
		gaugeSprite = null;
		statLabels = null;

		stats = null;

		return true;
	}

	/**
	 * Rebuilds a whole round: resets the gauge, stats, score, morale and throw count, creates a
	 * new Scene with three parallax layers and, for gameMode 2, the player, ball, shadow, floor,
	 * nine targets and per-throw arrays. setState(208) is called midway, and the rest of the setup
	 * still runs in the same call.
	 */
	public void showMainMenu() {
		super.showMainMenu();

		introText = display.getText(223);

		GameCore.audioInstance.stopMusic();
		throwPhase = 0;
		gaugeValue = 0;
		gaugeStep = 4;
		gaugeDir = 1;
		if (gaugeSprite == null) {
			gaugeHeight = 120;
			gaugeWidth = 16;
		} else {
			gaugeHeight = gaugeSprite.height;
			gaugeWidth = gaugeSprite.width;
		}
		// The gauge sits 4 pixels from the right and 26 from the bottom of the 208-pixel Screen. A
		// 120-pixel gauge starts at y 62.
		gaugeX = 208 - gaugeWidth - 4;
		gaugeY = 208 - gaugeHeight - 26;

		gaugeFill = 0;

		statLabels[0] = display.getText(226);
		statLabels[1] = display.getText(219);
		statLabels[2] = display.getText(218);
		statLabels[3] = display.getText(220);
		statLabels[4] = display.getText(221);

		stats[0] = 0;
		stats[1] = 0;

		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;

		// Actors go on layer 2 (player, ball, shadow, items), layer 1 (targets, splash and hit
		// actors) or layer 0 (floor).
		spriteLayers = new Scene(500, 10);

		spriteLayers.setClearBackground(false);

		score = 0;
		morale = 0;

		throwCount = 0;

		lane = 1;
		spareInt8 = FixedMath.fromInt(3);

		setState(208);

		frontLayer = new ParallaxLayer();
		backLayer = new ParallaxLayer();
		midLayer = new ParallaxLayer();

		backLayer.setCulling(false);
		midLayer.setCulling(false);
		frontLayer.setCulling(false);

		spriteLayers.setLayer(backLayer, 0);
		spriteLayers.setLayer(midLayer, 1);
		spriteLayers.setLayer(frontLayer, 2);

		Point2 playerFrame = new Point2((short) 80, 0);

		Sprite playerSprite = GameCore.gobInstance.getGob(playerFrame);

		switch (gameMode) {
		case 2:

			aimLane = 3;
			ballCount = 10;
			fallingItems = new Actor[ballCount];
			fallingLanes = new int[ballCount];

			aimAnim = GameCore.animInstance.addAnimation((short) 80, 16384, 0);
			standAnim = GameCore.animInstance.addAnimation((short) 80, 16384, 2);

			actor = new Actor(standAnim);

			// Player y is twice its sprite height in fixed-point; the ball rests at this y and the
			// shadow rises to it.
			actor.y = FixedMath.fromInt(2 * playerSprite.height);

			actor.x = Screen.mapPixelWidth / 2;

			actor.width = playerSprite.width;
			actor.height = playerSprite.height;

			spriteLayers.addActor(actor, (byte) 2);

			lanedTargets = new Actor[9];

			fallingItems = new Actor[ballCount];
			fallingLanes = new int[ballCount];
			fallingXs = new int[ballCount];
			fallingImages = new short[ballCount];

			splashActors = new Actor[ballCount];
			splashAnims = new short[ballCount];
			hitActors = new Actor[ballCount];
			hitAnims = new short[ballCount];

			short targetSets[] = { 86, 87, 88 };

			targetDefs = new Point2[9];
			targetDefs[0] = new Point2(targetSets[0], 0);
			targetDefs[1] = new Point2(targetSets[1], 0);
			targetDefs[2] = new Point2(targetSets[2], 0);

			targetDefs[3] = new Point2(targetSets[0], 1);
			targetDefs[4] = new Point2(targetSets[1], 1);
			targetDefs[5] = new Point2(targetSets[2], 1);

			targetDefs[6] = new Point2(targetSets[0], 2);
			targetDefs[7] = new Point2(targetSets[1], 2);
			targetDefs[8] = new Point2(targetSets[2], 2);

			// Lane y values are fixed fractions of mapHeight; with mapHeight 208 they are 178, 153
			// and 113 pixels for top, middle and bottom. The products stay within int range while
			// mapHeight is at most 2498.
			laneTop = FixedMath
					.fromInt((Screen.mapHeight * 859375) / 1000000);

			laneMid = FixedMath.fromInt((Screen.mapHeight * 74) / 100);

			laneBottom = FixedMath
					.fromInt((Screen.mapHeight * 546865) / 1000000);

			// Each target gets a random variant. The bottom three share x = a quarter of
			// mapPixelWidth plus half of mapWidth, the middle ones are spaced by quarter widths
			// with random jitter, and the top ones by thirds.
			for (int i = 0; i < 9; i++) {

				int variant = Math.abs(Screen.random.nextInt() % 3);

				if (i >= 0 && i < 3) {
					lanedTargets[i] = new Actor(targetDefs[variant]);
					lanedTargets[i].outlineColor = variant;

					lanedTargets[i].y = (laneBottom);

					lanedTargets[i].x = (Screen.mapPixelWidth / 4 + FixedMath
							.fromInt((Screen.mapWidth >> 1)));

				}
				if (i >= 3 && i < 6) {
					lanedTargets[i] = new Actor(targetDefs[variant + 3]);

					lanedTargets[i].y = (laneMid);
					lanedTargets[i].outlineColor = variant;

					lanedTargets[i].x = (Screen.mapPixelWidth / 3 + (i % 3)
							* FixedMath
									.fromInt((Screen.mapWidth >> 2)) + FixedMath.fromInt(Math
							.abs((Screen.random.nextInt() % (Screen.mapWidth >> 2)))));

				}
				if (i >= 6 && i < 9) {
					lanedTargets[i] = new Actor(targetDefs[variant + 6]);
					lanedTargets[i].outlineColor = variant;

					lanedTargets[i].y = (laneTop);

					lanedTargets[i].x = (Screen.mapPixelWidth / 4 + (i % 3)
							* FixedMath.fromInt((Screen.mapWidth / 3)));

				}

			}
			// Each target is set to actor state 205 and added to layer 1, from index 8 down to 0.
			for (int i = 8; i >= 0; i--) {
				short targetState = 205;

				lanedTargets[i].setActorState(targetState);

				spriteLayers.addActor(lanedTargets[i], (byte) 1);

			}
			Point2 shadowFrame = new Point2((short) 89, 6);

			spareBallAnim = GameCore.animInstance.addAnimation((short) 89, 16387, 2);
			ballAnim = GameCore.animInstance.addAnimation((short) 89, 16387, 2);
			throwAnim = GameCore.animInstance.addAnimation((short) 80, 16384, 1);
			readyAnim = GameCore.animInstance.addAnimation((short) 80, 16384, 3);

			ball = new Actor(ballAnim);
			ballShadow = new Actor(shadowFrame);

			ball.x = Screen.mapPixelWidth / 2;
			ball.y = actor.y;
			ball.visible = true;
			ball.setFrame(0);

			ballShadow.x = Screen.mapPixelWidth / 2;
			ballShadow.y = 0;
			spriteLayers.addActor(ballShadow, (byte) 2);

			spriteLayers.addActor(ball, (byte) 2);

			short ground = GameCore.animInstance
					.addAnimation((short) 85, 31744, 0);

			// Two copies of the ground animation sit side by side at y mapPixelHeight, at x 0 and
			// half of mapPixelWidth.
			floorLeft = new Actor(ground);

			floorLeft.x = FixedMath.fromInt(0);
			floorLeft.y = Screen.mapPixelHeight;
			floorLeft.visible = true;

			spriteLayers.addActor(floorLeft,
					(byte) 0);

			floorRight = new Actor(ground);

			floorRight.x = (Screen.mapPixelWidth >> 1);
			floorRight.y = Screen.mapPixelHeight;
			floorRight.visible = true;
			spriteLayers.addActor(floorRight,
					(byte) 0);

			aimMarker = new Actor(standAnim);

			spawnIndex = 0;

			break;
		default:
			break;
		}
	}

	/**
	 * Row r sits at titleY + (r + 1) * (fontHeight + 8), so a font height of 12 puts row 0 at
	 * titleY + 20. Labels are drawn for all five rows, values only for finished rows, and the
	 * counting row shows statCounter starting where the final value starts, so it grows toward x
	 * 192.
	 */
	private void drawResultPanel(Graphics g, int top) {
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		panelSprites[2].draw(g, 208 - panelSprites[2].width >> 1,
				top, 0);

		// The header is drawn at y = top, so the title sits top pixels below the header's bottom;
		// with top 10 that is 10 pixels.
		int titleY = panelSprites[2].height + (top << 1);

		int bottomPanelY = 208 - display.fontHeight()
				- panelSprites[0].height;
		panelSprites[0].draw(g, 208 - panelSprites[0].width >> 1,
				bottomPanelY, 0);

		int bottomPanelY2 = 208 - display.fontHeight()
				- panelSprites[1].height;
		panelSprites[1].draw(g, 208 - panelSprites[1].width >> 1,
				bottomPanelY2, 0);

		int captionX = 208 - captionSprites[0].width >> 1;
		int captionY = titleY
				+ (display.fontHeight() >> 1)
				- (captionSprites[0].height >> 1); // center of the caption

		String title = display.getText(222);

		display.drawString(g, title,
				208 - display.stringWidth(title) >> 1, titleY, 0);

		int rowY = titleY;

		for (int row = 0; row < stats.length; row++) {
			rowY += display.fontHeight() + 8;
			display.drawString(g, statLabels[row], 16, rowY, 0);

		}

		rowY = titleY;

		for (int row = 0; row < statIndex; row++) {
			rowY += display.fontHeight() + 8;

			if (row == 3) {
				display.drawString(
						g,
						new StringBuffer(
								String.valueOf(Integer.toString(stats[row])))
								.append("%").toString(),
						192 - display.stringWidth(new StringBuffer(String.valueOf(
								Integer.toString(stats[row]))).append("%")
								.toString()), rowY, 0);
			} else {

				display.drawString(g, Integer.toString(stats[row]),
						192 - display.stringWidth(Integer.toString(stats[row])), rowY, 0);
			}
		}

		// After the last row only the prompt is shown at the bottom; fire or command 712 then
		// finishes the stage.
		if (statIndex < stats.length) {
			rowY = titleY + (statIndex + 1) * (display.fontHeight() + 8);

			display.drawString(g, statLabels[statIndex], 16, rowY, 0);
			display.drawString(g, Integer.toString(statCounter),
					(192 - display.stringWidth(Integer.toString(stats[statIndex]))),
					rowY, 0);
		} else {
			String prompt = display.getText(213);

			display.drawString(g, prompt,
					208 - display.stringWidth(prompt) >> 1,
					208 - display.fontHeight(), 0);

		}
	}

	/**
	 * Four black bars grow inward from the edges of the 208-pixel square; 104 on both axes covers
	 * it fully and 0 draws nothing.
	 */
	private void drawCurtains(Graphics g) {

		// Curtain effect
		g.setClip(0, 0, 208, 208);
		g.setColor(0);

		// LEFT
		g.fillRect(0, 0, curtainWidth, 208);
		// RIGHT
		g.fillRect(208 - curtainWidth, 0, curtainWidth, 208);
		// TOP AND BOTTOM
		g.fillRect(0, 0, 208, curtainHeight);
		g.fillRect(0, 208 - curtainHeight, 208,
				curtainHeight);

	}

	/**
	 * Only one popup exists, so a new call replaces any popup that is still showing.
	 */
	private void showPopup(int x, int y, int pts) {
		popupX = x;
		popupY = y;
		popupText = Integer.toString(pts);

		popupTimer = 30;
	}

	/**
	 * Rises 2 pixels on each draw, 30 pixels over its 15 draws.
	 */
	private void drawPopup(Graphics g) {

		if (popupTimer > 0) {
			display.setFont(popupFont);
			display
					.drawString(g, popupText, popupX, popupY, 0);

			popupTimer -= 2;
			popupY -= 2;
		}
	}

	/**
	 * Shown only while aiming. The full bar is drawn, from the sprite or as a red-to-green
	 * gradient without one, then black covers the top gaugeHeight - gaugeFill pixels so the level
	 * rises from the bottom. Grey lines at one and two thirds mark where aimLane changes; with
	 * height 120 they are 40 and 80 pixels down, matching the fill for values 68 and 34.
	 */
	private void drawGauge(Graphics g) {

		if (throwPhase == 1) {
			g.setClip(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
			if (gaugeSprite == null) {
				display
						.fillGradient(
								g,
								gaugeX,
								gaugeY,
								gaugeWidth,
								gaugeHeight,
								0xff0000,
								0xff00);
			} else {
				gaugeSprite.draw(g, gaugeX, gaugeY, 0);

			}
			g.setColor(0);
			g.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight - gaugeFill);
			g.drawRect(gaugeX, gaugeY, gaugeWidth - 1, gaugeHeight - 1);

			g.setClip(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
			g.setColor(0x666666);

			g.drawLine(gaugeX, gaugeY + gaugeHeight / 3, gaugeX + gaugeWidth, gaugeY + gaugeHeight / 3);

			g.drawLine(gaugeX, gaugeY + gaugeHeight - gaugeHeight / 3, gaugeX + gaugeWidth, gaugeY + gaugeHeight
					- gaugeHeight / 3);

		}
	}

	/**
	 * Steps the gauge when gaugeTimer passes QUARTER >> 3. Going up, the step grows by one per
	 * tick to 8; going down it shrinks to the floor of 4. From 0 the values run 4, 9, 15, 22, then
	 * +8 each up to 102, clamped to 100; down they run 92, 85, 79, 74, then -4 each.
	 */
	private void updateGauge() {
		if (throwPhase == 1) {

			gaugeTimer += frameTimeFixed;

			if (gaugeTimer > (FixedMath.QUARTER >> 3)) {
				gaugeTimer = 0;
				gaugeValue += gaugeStep * gaugeDir;

				if (gaugeDir > 0) {
					gaugeStep += 1;
					if (gaugeStep > 8) {
						gaugeStep = 8;
					}
				}
				if (gaugeDir < 0) {
					gaugeStep -= 1;
					if (gaugeStep > 8) {
						gaugeStep = -8;
					}

				}

				gaugeStep = (gaugeStep < 4) ? 4 : gaugeStep;

			}

			if (gaugeValue >= 100) {
				gaugeValue = 100;
				gaugeDir = -1;
			} else if (gaugeValue <= 0) {
				gaugeValue = 0;
				gaugeDir = 1;

			}

			// Fill in pixels is proportional to the level; a value of 50 on a 120-pixel gauge
			// fills 60.
			gaugeFill = (gaugeValue * gaugeHeight) / 100;
		}
	}
}
