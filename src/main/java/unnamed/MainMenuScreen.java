/*
 * Main-menu game state: a splash and sound-setup sequence on first entry, then an intro in which
 * the fly-game scene runs behind a main menu that slides into view, plus stats, highscores, about,
 * language and chapter/level forms. Lifecycle calls (showMainMenu, isReady, onEnter/onLeave,
 * update, paint) branch on the inherited state number, and menu widgets send event ids that
 * onEvent turns into state changes or screen swaps. Form ids returned by the UI manager are kept
 * in fields, so builders that other forms point at must run first. The static preMenuDone flag
 * outlives instances and makes the splash and sound steps happen only once per run.
 */
package unnamed;

import com.norlania.hancock.HancockMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends GameState implements MenuListener {

	/**
	 * Last constructed instance; chapter and level forms are handed this reference as their
	 * listener.
	 */
	public static MainMenuScreen instance;
	/**
	 * Becomes true on event 161, sent when the main menu form is shown; from then on showMainMenu
	 * goes straight to the intro and isReady skips the splash sprites.
	 */
	private static boolean preMenuDone = false;
	/**
	 * Ids handed back by uiManager.addScreen; a value above 0 is taken to mean a form is already
	 * registered, which is why several builders test "> 0" before removing the old one.
	 */
	public short loadingViewId;
	public short levelListViewId;
	public short mainMenuViewId;
	public short aboutViewId;
	public short optionsViewId;
	public short highscoresViewId;
	public short spareViewId;
	public short statsViewId;
	public short exitConfirmViewId;
	public short newGameViewId;
	public short continueViewId;
	public short hintViewId;
	public short scoreInputViewId;
	public Widget currentItem;
	public short selectedIndex = 0;
	/**
	 * X positions of the four stat icons, filled by createStatsView; drawStats indexes it by
	 * selectedIndex, so it must be built before state 116 paints.
	 */
	public int[] slotX;
	public int layoutOffset = -20;
	/**
	 * Ratios of the real map size to a 240x320 reference layout.
	 */
	public int widthScale = FixedMath.ratio(Screen.mapWidth, 240);
	public int heightScale = FixedMath.ratio(Screen.mapHeight, 320);
	/**
	 * Field initializers run in declaration order, so layoutOffset is already -20 here; slot 0
	 * therefore maps reference row 244 to screen rows.
	 */
	public int slot0Y = (Screen.getRowY(264 + layoutOffset));
	public int slot1Y = (Screen.getRowY(254 + layoutOffset));
	public int slot2Y = (Screen.getRowY(269 + layoutOffset));
	public int slot3Y = (Screen.getRowY(251 + layoutOffset));
	public int offsetY = 0;
	public int offsetX = 0;
	public Image backgroundImage;
	public Image splashImage;
	public Image overlayImage;
	/**
	 * Position inside passwordChars; each matching key press on the about screen moves it on, and
	 * event 160 (the about form's hide command) sets it back to 0.
	 */
	private int passwordIndex;
	private char[] passwordChars = {};
	/**
	 * Direction of the demo hint's grey pulse; fadeLevel steps by 10 between 0 and 250, and the
	 * equality tests only turn around because every step lands on a multiple of 10.
	 */
	public boolean fadeUp = true;
	public Font font;
	public int fadeLevel;
	public String hintText;
	public int hintWidth;
	public int maxEntries;
	public int[] entryScores;
	public int[] entryLevels;
	public MainMenuScreen mainScreen;
	private short infoViewId;
	public short levelMenuViewId;
	private short chapterMenuViewId;
	private short chapterLockedViewId;
	private short levelLockedViewId;
	private MainMenuScreen introHandler;
	private FlyGameScreen introScene;
	/**
	 * Intro sub-state: 0 idle, 1 waiting for the scene to be prepared, 2 loading the scene, 3
	 * sliding the menu in, 4 menu in place while the scene keeps running.
	 */
	private int introState;
	/**
	 * Fixed-point 2, the number of elapsed fixed-point time units the menu slide lasts.
	 */
	public final int introSpeed;
	public int introOffset;
	public int introStep;

	/**
	 * Creates the state and records itself as the static instance; mainScreen and introHandler
	 * point back at this object, so every call through them lands on this class's own methods.
	 */
	public MainMenuScreen(GameCanvas display) {
		super(display);
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		this.fadeLevel = 0;
		this.hintText = "";
		this.maxEntries = 10;
		this.entryScores = new int[this.maxEntries];
		this.entryLevels = new int[this.maxEntries];
		this.introState = 0;
		this.introSpeed = FixedMath.fromInt(2);
		instance = this;
		// The loader starts at one step; isReady raises this to 100 once preMenuDone is set.
		this.loadingSteps = 1;
		this.mainScreen = this;
		this.introHandler = this;
		this.introHandler.init();
	}

	/**
	 * Called when this state becomes the shown module: rebuilds every menu form, then chooses the
	 * first state from the module-change action left in nextState. Before preMenuDone the splash
	 * (110) comes first; afterwards 888 opens after-game highscores (118), 88 opens name entry
	 * (119), and anything else starts the intro (113).
	 */
	public void showMainMenu() {
		super.showMainMenu();
		GameCore.audioInstance.applySettings();
		// Menus are rebuilt before any state is set, because the states below show forms by the
		// ids these calls assign.
		buildMenus();
		this.mainScreen.createViews();
		if (preMenuDone) {
			if (nextState == 888) {
				Log.logWithValue("_changeModuleChangeAction == CHANGE_MODULE_EndGameHighscoresScreen", 2);
				setState(118);
			} else if (nextState == 88) {
				Log.logWithValue("_changeModuleChangeAction == CHANGE_MODULE_ScoreImputScreen", 2);
				setState(119);
			} else {
				setState(113);
			}
		} else {
			setState(110);
		}
		logEndGameMessage();
	}

	private void logEndGameMessage() {
		switch (nextState) {
			case 888:
				Log.logWithValue("[MSG] Change to end game highscores screen", 7);
				break;
		}
	}

	/**
	 * Sets up the screen for the current state value: splash timers, the first-run sound or
	 * language question, intro start, menu display, stats selection or after-game score screens.
	 */
	public void onEnter() {
		switch (state) {
			case 110:
				// Countdown in milliseconds, reduced by frameTime in update; 2000 gives each
				// splash picture two seconds.
				lastSwitchTime = 2000L;
				break;
			case 111:
				lastSwitchTime = 2000L;
				break;
			case 112:
				int returnViewId = -1;
				MenuForm menu;
				// Only in debug mode with one particular default language code does first run ask
				// for the language before sound; otherwise the sound question comes first with
				// return id -1, which sends event 102 on to the intro.
				if (GameCore.debugMode && HancockMIDlet.defaultLanguage.equals("PEFIGS")) {
					menu = createLanguageMenu(false, true, false);
					GameCore.uiManager.setCurrentScreen(menu);
				} else {
					menu = createSoundDialog(returnViewId);
					GameCore.uiManager.setCurrentScreen(menu);
				}
				GameCore.uiManager.lockInput();
				break;
			case 113:
				this.introHandler.activateIntro();
				break;
			case 114:
				// nextState 1 opens the level list for the saved chapter through event 3001; any
				// other value shows the main menu form.
				if (nextState == 1) {
					this.mainScreen.handleCustomEvent(3001, null);
				} else {
					GameCore.uiManager.showScreen(this.mainMenuViewId);
				}
				GameCore.uiManager.lockInput();
				break;
			case 116:
				// createItem reads thresholds by selectedIndex, so the index is reset before the
				// first item is built.
				selectedIndex = 0;
				currentItem = createItem(137);
				break;
			case 118:
				Log.logWithValue("STATE_AfterGameHighscores", 2);
				// Shown with fromMenu false, so its left softkey leads to a rebuilt about form.
				GameCore.uiManager.setCurrentScreen(createScoreDialog(false, CityScreen.scoreScreen.highScoreNames, CityScreen.scoreScreen.highScores, true));
				GameCore.uiManager.lockInput();
				break;
			case 119:
				Log.logWithValue("STATE_AfterGameHighscoresImput", 2);
				GameCore.uiManager.showScreen(scoreInputViewId);
				GameCore.uiManager.lockInput();
				// Moves to 117 at once so that, after entry, only the password check runs each
				// frame.
				setState(117);
				break;
		}
	}

	/**
	 * Cleans up when leaving a state: the splash sprite set 32 is no longer needed once the sound
	 * question is gone.
	 */
	public void onLeave() {
		switch (state) {
			case 112:
				GameCore.gobInstance.unloadSprites(32);
				break;
			case 113:
				this.introHandler.deactivateIntro();
				break;
		}
	}

	/**
	 * Draws after the base class according to state; 110 and 111 show splash frames 0 and 1 of set
	 * 32 centred on black, with a pulsing hint in demo mode.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		switch (state) {
			case 112:
				clearScreen(g);
				break;
			case 110:
				drawFullscreenImage(g, GameCore.gobInstance.getGobFrame(32, 0), 0);
				// The hint text and width are worked out only here; state 111 draws the same text,
				// which is still set from state 110.
				this.hintText = display.getText(246);
				this.hintWidth = this.font.stringWidth(this.hintText);
				if (HancockMIDlet.demoMode) {
					if (this.fadeUp) {
						// Rises 10 per frame: 0, 10, ... 250 takes 25 frames, then falls back to 0
						// over 25 more.
						this.fadeLevel += 10;
						if (this.fadeLevel == 250) {
							this.fadeUp = false;
						}
					} else {
						this.fadeLevel -= 10;
						if (this.fadeLevel == 0) {
							this.fadeUp = true;
						}
					}
					g.setColor(this.fadeLevel, this.fadeLevel, this.fadeLevel);
					// Centred horizontally, one eighth above the bottom: with mapHeight 320 the
					// text top sits at 320 - 40 = 280.
					g.drawString(this.hintText, Screen.mapWidth >> 1, Screen.mapHeight - (Screen.mapHeight >> 3), Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 111:
				drawFullscreenImage(g, GameCore.gobInstance.getGobFrame(32, 1), 0);
				if (HancockMIDlet.demoMode) {
					if (this.fadeUp) {
						this.fadeLevel += 10;
						if (this.fadeLevel == 250) {
							this.fadeUp = false;
						}
					} else {
						this.fadeLevel -= 10;
						if (this.fadeLevel == 0) {
							this.fadeUp = true;
						}
					}
					g.setColor(this.fadeLevel, this.fadeLevel, this.fadeLevel);
					g.drawString(this.hintText, Screen.mapWidth >> 1, Screen.mapHeight - (Screen.mapHeight >> 3), Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 113:
				this.introHandler.paintIntro(g);
				break;
			case 114:
				this.introHandler.paintIntro(g);
				break;
			case 116:
				g.setColor(0);
				g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
				drawStats(g, this.display);
				break;
			case 117:
				g.setColor(0);
				g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
				break;
			case 122:
				g.setColor(0);
				g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
				// Splash image behind the exit prompt shown by the more-games path when its URL
				// has length 1.
				g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the stats page: header strip with a centred bar and title, one icon per stat picked by
	 * its highest claimed tier, a marker under the selected stat, a filled panel, the selected
	 * item's text, and a progress bar from the current tier's threshold to the next. Example:
	 * thresholds {10, 50, 100}, tier 0 claimed and counter 30 give range 40, progress 20, a bar
	 * filled to half of width, and the label "20/40".
	 */
	private void drawStats(Graphics g, GameCanvas canvas) {
		Sprite bar = GameCore.gobInstance.getGobFrame(30, 10);
		String title = canvas.getText(39);
		g.setColor(0);
		g.fillRect(0, 0, Screen.mapWidth, 30);
		// mapPixelWidth is in fixed point, so half of it minus half the sprite width is converted
		// back to pixels for a centred x.
		bar.draw(g, FixedMath.getInt((Screen.mapPixelWidth >> 1) - FixedMath.fromInt(bar.width >> 1)), 10, 0);
		canvas.drawString(g, title, FixedMath.getInt(Screen.mapPixelWidth >> 1), 10 - (bar.height >> 1), Graphics.HCENTER | Graphics.TOP);
		Sprite itemImage0 = null;
		Sprite itemImage1 = null;
		Sprite itemImage2 = null;
		Sprite itemImage3 = null;
		Sprite marker = GameCore.gobInstance.getGobFrame(38, 20);
		// Frames 0-3 of set 35 stand for no tier through tier 2 of stat 0; the other stats use
		// their own frame blocks.
		int tier0 = getClaimedTier(0);
		if (tier0 < 0) {
			itemImage0 = GameCore.gobInstance.getGobFrame(35, 0);
		} else if (tier0 == 0) {
			itemImage0 = GameCore.gobInstance.getGobFrame(35, 1);
		} else if (tier0 == 1) {
			itemImage0 = GameCore.gobInstance.getGobFrame(35, 2);
		} else if (tier0 == 2) {
			itemImage0 = GameCore.gobInstance.getGobFrame(35, 3);
		}
		int tier1 = getClaimedTier(1);
		if (tier1 < 0) {
			itemImage1 = GameCore.gobInstance.getGobFrame(35, 4);
		} else if (tier1 == 0) {
			itemImage1 = GameCore.gobInstance.getGobFrame(35, 5);
		} else if (tier1 == 1) {
			itemImage1 = GameCore.gobInstance.getGobFrame(35, 6);
		} else if (tier1 == 2) {
			itemImage1 = GameCore.gobInstance.getGobFrame(35, 7);
		}
		int tier2 = getClaimedTier(2);
		if (tier2 < 0) {
			itemImage2 = GameCore.gobInstance.getGobFrame(35, 12);
		} else if (tier2 == 2) {
			itemImage2 = GameCore.gobInstance.getGobFrame(35, 13);
		}
		int tier3 = getClaimedTier(3);
		if (tier3 < 0) {
			itemImage3 = GameCore.gobInstance.getGobFrame(35, 8);
		} else if (tier3 == 0) {
			itemImage3 = GameCore.gobInstance.getGobFrame(35, 9);
		} else if (tier3 == 1) {
			itemImage3 = GameCore.gobInstance.getGobFrame(35, 10);
		} else if (tier3 == 2) {
			itemImage3 = GameCore.gobInstance.getGobFrame(35, 11);
		}
		itemImage0.draw(g, this.slotX[0], this.slot0Y + this.offsetX, 0);
		itemImage1.draw(g, this.slotX[1], this.slot1Y + this.offsetY, 0);
		itemImage2.draw(g, this.slotX[2], this.slot2Y + this.offsetX, 0);
		itemImage3.draw(g, this.slotX[3], this.slot3Y + this.offsetY, 0);
		// The marker's x follows selectedIndex, so it moves whenever handleNavigation changes the
		// selection.
		marker.draw(g, this.slotX[this.selectedIndex], Screen.getRowY(298 + layoutOffset), 0);
		// A new panel widget is built and laid out on every paint; it is sized at two thirds
		// height for text layout, then set to 35% height for drawing.
		Widget scrollList = Widget.createScrollList();
		scrollList.setWidthRes(FixedMath.NINETEEN_TWENTIETHS);
		scrollList.setSizeRes(FixedMath.NINETEEN_TWENTIETHS, FixedMath.TWO_THIRDS);
		scrollList.applyAnchor(Graphics.HCENTER | Graphics.TOP);
		scrollList.setFilled(true);
		scrollList.moveTo(Screen.mapWidth >> 1, Screen.getRowY(34));
		scrollList.layoutText();
		scrollList.setSizeRes(FixedMath.NINETEEN_TWENTIETHS, FixedMath.ratio(35, 100));
		scrollList.paint(g, canvas);
		currentItem.paint(g, canvas);
		int startX = Screen.getColumnX(15);
		// Bar top at 33% of the pixel height; width and height come from reference columns 151 and
		// 11.
		int startY = FixedMath.getInt(FixedMath.multiplyFixed(Screen.mapPixelHeight, FixedMath.ratio(33, 100)));
		int width = Screen.getColumnX(151);
		int height = Screen.getColumnX(11);
		canvas.drawString(g, GameCore.canvas.getText(136), startX, startY + 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawRect(startX, startY + canvas.fontHeight() + 0, width, height);
		int currentValue = getCounter(this.selectedIndex);
		int nextThreshold = getNextThreshold(this.selectedIndex, getClaimedTier(this.selectedIndex));
		int currentThreshold = getCurrentThreshold(this.selectedIndex, getClaimedTier(this.selectedIndex));
		// Distance between this tier's threshold and the next; getCurrentThreshold returns 0 when
		// no tier is claimed, so the first bar counts up from zero.
		int range = nextThreshold - currentThreshold;
		int progress = currentValue - currentThreshold;
		int fillWidth = FixedMath.getInt(FixedMath.multiplyFixed(FixedMath.divideFixed(FixedMath.fromInt(progress), FixedMath.fromInt(range)), FixedMath.fromInt(width)));
		// At the top tier there is no next threshold, so the bar is drawn full instead of
		// computed.
		if (getClaimedTier(this.selectedIndex) == 2) {
			fillWidth = width - 1;
		}
		g.setColor(7829367);
		g.fillRect(startX + 1, startY + 1 + canvas.fontHeight() + 0, fillWidth, height - 1);
		String rangeText;
		// A negative next threshold means the top tier is reached; a fixed resource text then
		// replaces the "progress/range" label.
		if (nextThreshold < 0) {
			rangeText = canvas.getText(215);
		} else {
			rangeText = new StringBuffer(String.valueOf(progress)).append("/").append(range).toString();
		}
		canvas.drawString(g, rangeText, startX + width + Screen.getColumnX(20), startY + 0 + canvas.fontHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the highest of the three tier indexes marked claimed for the stat, or -1 when none
	 * is; a claimed tier 2 gives 2 even if tier 1 is not set.
	 */
	private int getClaimedTier(int stat) {
		int tier = -1;
		for (int i = 0; i < 3; i++) {
			if (CityScreen.claimed[stat][i]) {
				tier = i;
			}
		}
		return tier;
	}

	private int getCounter(int stat) {
		return CityScreen.counters[stat];
	}

	/**
	 * Threshold of the tier after the given one, or -1 when the given tier is already 2; tier -1
	 * gives the first threshold.
	 */
	private int getNextThreshold(int stat, int tier) {
		if (tier + 1 >= 3) {
			return -1;
		}
		return CityScreen.thresholds[stat][tier + 1];
	}

	/**
	 * Threshold of the given tier, or 0 when no tier (-1) is claimed.
	 */
	private int getCurrentThreshold(int stat, int tier) {
		if (tier < 0) {
			return 0;
		}
		return CityScreen.thresholds[stat][tier];
	}

	/**
	 * Builds the caption widget for stats text ids 137-140, which stand for stats 0-3. Stats 2 and
	 * 3 use the resource text as is; stats 0 and 1 fill the text's placeholder with next minus
	 * current threshold, or with the current threshold when at the top tier. Thresholds are read
	 * by selectedIndex, not by the mapped stat, so callers set selectedIndex first.
	 */
	private Widget createItem(int textId) {
		Widget.createResourceText(textId);
		byte statId = 0;
		switch (textId) {
			case 137:
				statId = 0;
				break;
			case 138:
				statId = 1;
				break;
			case 139:
				statId = 2;
				break;
			case 140:
				statId = 3;
				break;
		}
		Widget listItem;
		if (statId == 2 || statId == 3) {
			listItem = Widget.createResourceText(textId);
		} else {
			int nextThreshold = getNextThreshold(this.selectedIndex, getClaimedTier(this.selectedIndex));
			int currentThreshold = getCurrentThreshold(this.selectedIndex, getClaimedTier(this.selectedIndex));
			if (nextThreshold > 0) {
				String remainingText = String.valueOf(nextThreshold - currentThreshold);
				listItem = Widget.createStringText(GameCore.formatText(new String[] { remainingText }, textId));
			} else {
				String currentText = String.valueOf(currentThreshold);
				listItem = Widget.createStringText(GameCore.formatText(new String[] { currentText }, textId));
			}
		}
		listItem.setWidthRes(FixedMath.NINETEEN_TWENTIETHS);
		listItem.setSizeRes(FixedMath.NINETEEN_TWENTIETHS, FixedMath.TWO_THIRDS);
		listItem.applyAnchor(Graphics.HCENTER | Graphics.TOP);
		listItem.setFilled(false);
		// Same placement and two-step sizing as the panel drawn in drawStats, so the text lands
		// inside it.
		listItem.moveTo(Screen.mapWidth >> 1, Screen.getRowY(34 + 0));
		listItem.layoutText();
		listItem.setSizeRes(FixedMath.NINETEEN_TWENTIETHS, FixedMath.ratio(35, 100));
		return listItem;
	}

	/**
	 * Moves the stats selection with keys 5/22 (forward) and 2/20 (back), wrapping over 0-3, and
	 * rebuilds currentItem for the new stat. Example: forward from 3 gives 4, which wraps to 0,
	 * and item 137 is built.
	 */
	private void handleNavigation() {
		if ((this.display.justPressed((byte) 5)) || (this.display.justPressed((byte) 22))) {
			this.selectedIndex = (short) (this.selectedIndex + 1);
			if (this.selectedIndex >= 4) {
				this.selectedIndex = 0;
			}
			if (this.selectedIndex == 0) {
				currentItem = createItem(137);
			}
			if (this.selectedIndex == 1) {
				currentItem = createItem(138);
			}
			if (this.selectedIndex == 2) {
				currentItem = createItem(139);
			}
			if (this.selectedIndex == 3) {
				currentItem = createItem(140);
			}
		}
		if ((this.display.justPressed((byte) 2)) || (this.display.justPressed((byte) 20))) {
			this.selectedIndex = (short) (this.selectedIndex - 1);
			if (this.selectedIndex < 0) {
				this.selectedIndex = 3;
			}
			if (this.selectedIndex == 0) {
				currentItem = createItem(137);
			}
			if (this.selectedIndex == 1) {
				currentItem = createItem(138);
			}
			if (this.selectedIndex == 2) {
				currentItem = createItem(139);
			}
			if (this.selectedIndex == 3) {
				currentItem = createItem(140);
			}
		}
	}

	private void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
	}

	/**
	 * Clears to the given colour and draws the sprite at screen centre; the sprite's own anchor
	 * decides how centre is used.
	 */
	private void drawFullscreenImage(Graphics g, Sprite image, int color) {
		g.setColor(color);
		g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
		image.draw(g, Screen.mapWidth >> 1, Screen.mapHeight >> 1, 0);
	}

	/**
	 * Loader run one step per call: splash image and stats icons, splash sprites (first run only),
	 * a sound, then menu sprites. Each call that does not finish increments loadingStep and
	 * returns false; step 4 returns true without incrementing.
	 */
	public boolean isReady() {
		Log.warn(new StringBuffer("LOAD RESOURCE PIECE: ").append(this).append(" loader: ").append(this.loadingStep).toString());
		if (preMenuDone) {
			this.loadingSteps = 100;
		}
		switch (this.loadingStep) {
			case 1:
				this.splashImage = this.display.loadImage(62464);
				GameCore.gobInstance.loadGobSet(35);
				break;
			case 2:
				if (!preMenuDone) {
					GameCore.gobInstance.loadGobSet(32);
				}
				break;
			case 3:
				GameCore.audioInstance.loadSound(5121);
				break;
			case 4:
				GameCore.gobInstance.loadGobSet(33);
				this.display.bindFont(null);
				return true;
		}
		this.loadingStep += 1;
		return false;
	}

	/**
	 * Stops the fly game, runs the base reset, closes the intro and drops the three image
	 * references so they can be collected.
	 */
	public boolean resetAll() {
		FlyGameScreen.instance.resetGame();
		Log.logWithValue("MainMenu -> invoked method end() !!!", 2);
		super.resetAll();
		this.introHandler.deactivateIntro();
		this.backgroundImage = null;
		this.splashImage = null;
		this.overlayImage = null;
		return true;
	}

	/**
	 * Sets the four stat icon columns and registers a fresh stats form in place of any earlier
	 * one; the back softkey sends backEventId, which event 230 takes from the menu item (231
	 * returns to the main menu).
	 */
	private void createStatsView(short backEventId) {
		this.slotX = new int[4];
		this.slotX[0] = ((short) Screen.getColumnX(48));
		this.slotX[1] = ((short) Screen.getColumnX(90));
		this.slotX[2] = ((short) Screen.getColumnX(142));
		this.slotX[3] = ((short) Screen.getColumnX(195));
		if (this.statsViewId > 0) {
			GameCore.uiManager.removeScreen(this.statsViewId);
		}
		MenuForm menu = new MenuForm(this);
		this.statsViewId = GameCore.uiManager.addScreen(menu);
		menu.setRightCommand(backEventId, null);
		menu.setSoftkeyLabels(1, 10);
	}

	/**
	 * Builds the about form whose text has the support mail and version filled into resource 68.
	 * Both paths send event 168 carrying fromMenu: true returns to the main menu (114) and false
	 * restarts the intro (113). The hide command 160 resets password entry.
	 */
	private MenuForm createAboutDialog(boolean fromMenu) {
		if (aboutViewId > 0) {
			GameCore.uiManager.removeScreen(this.aboutViewId);
		}
		MenuForm form = new MenuForm(this);
		String formattedText = GameCore.formatText(new String[] { HancockMIDlet.supportMail, HancockMIDlet.instance.getVersion() }, 68);
		Widget textLabel = CityScreen.menuFactory.createLabel(formattedText);
		if (fromMenu) {
			Log.logWithValue("Create About from menu", 7);
			form.setSoftkeyLabels(1, 10);
			form.setRightCommand(168, new Boolean(fromMenu));
		} else {
			Log.logWithValue("Create About from game", 7);
			form.setSoftkeyLabels(6, 1);
			form.setLeftCommand(168, new Boolean(fromMenu));
		}
		form.setHideCommand(160, null);
		textLabel.setFilled(false);
		textLabel.placeAt(FixedMath.HALF, FixedMath.ratio(55, 100));
		form.addItem(textLabel);
		form.addCommand(textLabel);
		CityScreen.menuFactory.setupForm(form, 27, true, 0);
		return form;
	}

	/**
	 * Builds a highscore table with one row per entry of scores; names must be at least as long.
	 * From the menu the right softkey returns to the main menu; otherwise the about form is
	 * rebuilt first and the left softkey opens it. Names sit left-anchored at minus 5/12 of the
	 * screen width and scores right-anchored at plus 5/12, so the columns span 10/12 of the width.
	 */
	private MenuForm createScoreDialog(boolean fromMenu, String[] names, int[] scores, boolean showHighscores) {
		MenuForm form = new MenuForm(this);

		if (!fromMenu) {
			// The about form is rebuilt with fromMenu false so leaving it afterwards goes to the
			// intro instead of the menu.
			GameCore.uiManager.removeScreen(this.aboutViewId);
			MenuForm aboutForm = createAboutDialog(false);
			this.aboutViewId = GameCore.uiManager.addScreen(aboutForm);
			form.setSoftkeyLabels(6, 1);
			form.setLeftCommand(1, new Integer(aboutViewId));
		} else {
			form.setSoftkeyLabels(1, 10);
			form.setRightCommand(168, new Boolean(true));
		}
		Widget scrollList = Widget.createScrollList();
		int width = FixedMath.getInt(FixedMath.multiplyFixed(Screen.mapPixelWidth, FixedMath.ratio(5, 12)));
		Widget[] nameLabels = new Widget[scores.length];
		Widget[] scoreLabels = new Widget[scores.length];
		Widget[] rowLists = new Widget[scores.length];
		for (int i = 0; i < scores.length; i++) {
			nameLabels[i] = Widget.createTextLabel(names[i]);
			nameLabels[i].setVisible(false);
			nameLabels[i].setFilled(true);
			nameLabels[i].moveTo(-width, 0);
			nameLabels[i].applyAnchor(Graphics.LEFT | Graphics.VCENTER);
			scoreLabels[i] = Widget.createTextLabel(String.valueOf(scores[i]));
			scoreLabels[i].setVisible(false);
			scoreLabels[i].setFilled(true);
			scoreLabels[i].applyAnchor(Graphics.RIGHT | Graphics.VCENTER);
			scoreLabels[i].moveTo(width, 0);

			rowLists[i] = Widget.createList();
			rowLists[i].append(nameLabels[i]);
			rowLists[i].append(scoreLabels[i]);

			scrollList.add(rowLists[i]);
		}
		scrollList.setSpacing(-8);
		scrollList.setMode(Widget.MODE_NAVIGATE);
		form.addCommand(scrollList);
		// The show command moves to state 117 so the password check runs; in state 122 it is left
		// off so the splash state stays.
		if (state != 122) {
			form.setShowCommand(167, null);
		}
		form.addItem(scrollList);
		scrollList.applyAnchor(Graphics.BOTTOM | Graphics.HCENTER);
		scrollList.placeAt(FixedMath.HALF, FixedMath.ratio(10, 10));
		scrollList.setSizeRes(FixedMath.THIRD, FixedMath.ratio(8, 9));
		scrollList.setFilled(false);
		scrollList.computeVisible();
		scrollList.layoutChildren();
		CityScreen.menuFactory.setupForm(form, 26, true, 0);
		return form;
	}

	/**
	 * Registers a full new set of menu forms and stores their ids, then fills them. Order matters:
	 * the main menu id exists before the exit confirmation is built, and the options, exit and
	 * new-game ids exist before the items that point at them. Each call adds new forms and
	 * overwrites the stored ids, so it runs again after a language change to rebuild texts.
	 */
	public void buildMenus() {
		MenuForm chapterForm = new MenuForm(this);
		this.levelListViewId = GameCore.uiManager.addScreen(chapterForm);
		MenuForm loadingForm = new MenuForm(this);
		this.loadingViewId = GameCore.uiManager.addScreen(loadingForm);
		MenuForm mainForm = new MenuForm(this);
		this.mainMenuViewId = GameCore.uiManager.addScreen(mainForm);
		MenuForm highscoresForm = new MenuForm(this);
		this.highscoresViewId = GameCore.uiManager.addScreen(highscoresForm);
		MenuForm aboutForm = new MenuForm(this);
		this.aboutViewId = GameCore.uiManager.addScreen(aboutForm);
		MenuForm spareForm = new MenuForm(this);
		this.spareViewId = GameCore.uiManager.addScreen(spareForm);
		MenuForm optionsForm = CityScreen.menuFactory.createOptionsMenu(501, true);
		this.optionsViewId = GameCore.uiManager.addScreen(optionsForm);
		// Confirmation dialog whose "no" path carries the main menu id as the screen to return to.
		MenuForm exitConfirmForm = CityScreen.menuFactory.buildMenu(this, 3, 7, null, 4, 1, new Integer(this.mainMenuViewId), 25, true);
		this.exitConfirmViewId = GameCore.uiManager.addScreen(exitConfirmForm);
		MenuForm newGameForm = new MenuForm(this);
		this.newGameViewId = GameCore.uiManager.addScreen(newGameForm);
		MenuForm continueForm = new MenuForm(this);
		this.continueViewId = GameCore.uiManager.addScreen(continueForm);
		MenuForm hintForm = new MenuForm(this);
		this.hintViewId = GameCore.uiManager.addScreen(hintForm);
		MenuForm scoreInputForm = new MenuForm(this);
		this.scoreInputViewId = GameCore.uiManager.addScreen(scoreInputForm);

		highscoresForm.setSoftkeyLabels(1, 10);
		highscoresForm.setRightCommand(1, new Integer(this.mainMenuViewId));
		// Highscores form from the first five entries of the score tables, so those tables need at
		// least five entries.
		Widget name1 = Widget.createTextLabel(CityScreen.scoreScreen.highScoreNames[0]);
		Widget score1 = Widget.createTextLabel(String.valueOf(CityScreen.scoreScreen.highScores[0]));
		Widget name2 = Widget.createTextLabel(CityScreen.scoreScreen.highScoreNames[1]);
		Widget score2 = Widget.createTextLabel(String.valueOf(CityScreen.scoreScreen.highScores[1]));
		Widget name3 = Widget.createTextLabel(CityScreen.scoreScreen.highScoreNames[2]);
		Widget score3 = Widget.createTextLabel(String.valueOf(CityScreen.scoreScreen.highScores[2]));
		Widget name4 = Widget.createTextLabel(CityScreen.scoreScreen.highScoreNames[3]);
		Widget score4 = Widget.createTextLabel(String.valueOf(CityScreen.scoreScreen.highScores[3]));
		Widget name5 = Widget.createTextLabel(CityScreen.scoreScreen.highScoreNames[4]);
		Widget score5 = Widget.createTextLabel(String.valueOf(CityScreen.scoreScreen.highScores[4]));
		name1.setVisible(false);
		name1.setFilled(true);
		score1.setVisible(false);
		score1.setFilled(true);
		name2.setVisible(false);
		name2.setFilled(true);
		score2.setVisible(false);
		score2.setFilled(true);
		name3.setVisible(false);
		name3.setFilled(true);
		score3.setVisible(false);
		score3.setFilled(true);
		name4.setFilled(false);
		score4.setFilled(false);
		name5.setFilled(false);
		score5.setFilled(false);
		Widget row1 = Widget.createList();
		Widget row2 = Widget.createList();
		Widget row3 = Widget.createList();
		Widget row4 = Widget.createList();
		Widget row5 = Widget.createList();
		Widget.createList();
		row1.append(name1);
		row1.append(score1);
		row2.append(name2);
		row2.append(score2);
		row3.append(name3);
		row3.append(score3);
		row4.append(name4);
		row4.append(score4);
		row5.append(name5);
		row5.append(score5);
		int columnOffset = FixedMath.getInt(FixedMath.multiplyFixed(Screen.mapPixelWidth, FixedMath.ratio(5, 12)));
		name1.moveTo(-columnOffset, 0);
		name1.applyAnchor(Graphics.LEFT | Graphics.VCENTER);
		score1.applyAnchor(Graphics.RIGHT | Graphics.VCENTER);
		score1.moveTo(columnOffset, 0);
		name2.moveTo(-columnOffset, 0);
		name2.applyAnchor(Graphics.LEFT | Graphics.VCENTER);
		score2.applyAnchor(Graphics.RIGHT | Graphics.VCENTER);
		score2.moveTo(columnOffset, 0);
		name3.moveTo(-columnOffset, 0);
		name3.applyAnchor(Graphics.LEFT | Graphics.VCENTER);
		score3.applyAnchor(Graphics.RIGHT | Graphics.VCENTER);
		score3.moveTo(columnOffset, 0);
		name4.moveTo(-columnOffset, 0);
		name4.applyAnchor(Graphics.LEFT | Graphics.VCENTER);
		score4.applyAnchor(Graphics.RIGHT | Graphics.VCENTER);
		score4.moveTo(columnOffset, 0);
		name5.moveTo(-columnOffset, 0);
		name5.applyAnchor(Graphics.LEFT | Graphics.VCENTER);
		score5.applyAnchor(Graphics.RIGHT | Graphics.VCENTER);
		score5.moveTo(columnOffset, 0);
		Widget highscoresList = Widget.createScrollList();
		highscoresList.add(row1);
		highscoresList.add(row2);
		highscoresList.add(row3);
		highscoresList.add(row4);
		highscoresList.add(row5);
		highscoresList.setSpacing(-8);
		CityScreen.menuFactory.setupList(highscoresForm, 26, highscoresList, false);
		// Size is set after setupList so the list covers the whole screen rather than what
		// setupList laid out.
		highscoresList.setSize(Screen.mapWidth, Screen.mapHeight);

		Widget demoItem = Widget.createLabel(245);
		Widget playItem;
		// Demo mode adds an extra item and makes play start chapter 0, level code 101 directly
		// through event 106; the full game sends 200, which picks between continue and new game.
		if (HancockMIDlet.demoMode) {
			playItem = Widget.createLabel(244);
		} else {
			playItem = Widget.createLabel(21);
		}
		Widget statsItem = Widget.createLabel(39);
		Widget highscoresItem = Widget.createLabel(26);
		Widget optionsItem = Widget.createLabel(23);
		Widget aboutItem = Widget.createLabel(27);
		Widget helpItem = Widget.createLabel(28);
		Widget exitItem = Widget.createLabel(7);
		if (HancockMIDlet.demoMode) {
			demoItem.setEvent((short) 76, null);
			int[] demoLevel = new int[2];
			demoLevel[1] = 101;
			playItem.setEvent((short) 106, demoLevel);
		} else {
			playItem.setEvent((short) 200, null);
		}
		statsItem.setEvent((short) 230, new Integer(231));
		highscoresItem.setEvent((short) 165, new Boolean(true));
		optionsItem.setEvent((short) 1, new Integer(this.optionsViewId));
		aboutItem.setEvent((short) 166, null);
		helpItem.setEvent((short) 172, null);
		exitItem.setEvent((short) 1, new Integer(this.exitConfirmViewId));
		Widget mainList = Widget.createScrollList();
		mainList.setSpacing(3);
		if (HancockMIDlet.demoMode) {
			mainList.add(demoItem);
		}
		mainList.add(playItem);
		mainList.add(statsItem);
		mainList.add(highscoresItem);
		// The more-games item appears only when a URL string is configured; event 250 then decides
		// what to do with it.
		if (HancockMIDlet.moreGamesUrl.length() > 0) {
			Widget moreGamesItem = Widget.createLabel(241);
			moreGamesItem.setEvent((short) 250, null);
			mainList.add(moreGamesItem);
		}
		mainList.add(optionsItem);
		mainList.add(helpItem);
		mainList.add(aboutItem);
		mainList.add(exitItem);
		CityScreen.menuFactory.setupList(mainForm, 97, mainList, true);
		mainForm.setSoftkeyLabels(5, 7);
		mainForm.setRightCommand(1, new Integer(this.exitConfirmViewId));
		// Event 161 on show marks preMenuDone, so later returns skip the splash and sound setup.
		mainForm.setShowCommand(161, null);

		scoreInputForm.setSoftkeyLabels(6, 1);
		scoreInputForm.setHideCommand(160, null);
		// The left softkey sends event 240 with the input field widget, whose text becomes the new
		// highscore name.
		scoreInputForm.setLeftCommand(240, CityScreen.menuFactory.createInputField(scoreInputForm, true, false));

		Widget chapterList = Widget.createScrollList();
		Widget chapter1Level1 = Widget.createTextLabel("Chapter1 Lev1");
		Widget chapter1Level2 = Widget.createTextLabel("Chapter1 Lev2");
		Widget chapter1Level3 = Widget.createTextLabel("Chapter1 Lev3");
		Widget chapter2Level1 = Widget.createTextLabel("Chapter2 Lev1");
		Widget chapter2Boss = Widget.createTextLabel("CH2 LVBOSS");
		Widget chapter3Level1 = Widget.createTextLabel("Chapter3 Lev1");
		// Debug chapter list. Each item sends {chapter, level code}; event 106 turns the code into
		// a level index with code % 100 - 1, so 203 becomes index 2.
		int[] level101 = new int[2];
		level101[1] = 101;
		chapter1Level1.setEvent((short) 106, level101);
		int[] level102 = new int[2];
		level102[1] = 102;
		chapter1Level2.setEvent((short) 106, level102);
		int[] level103 = new int[2];
		level103[1] = 103;
		chapter1Level3.setEvent((short) 106, level103);
		chapter2Level1.setEvent((short) 106, new int[] { 1, 201 });
		chapter2Boss.setEvent((short) 106, new int[] { 1, 203 });
		chapter3Level1.setEvent((short) 106, new int[] { 2, 301 });
		chapterList.add(chapter1Level1);
		chapterList.add(chapter1Level2);
		chapterList.add(chapter1Level3);
		chapterList.add(chapter2Level1);
		chapterList.add(chapter2Boss);
		chapterList.add(chapter3Level1);
		chapterForm.setSoftkeyLabels(5, 10);
		chapterForm.setRightCommand(1, new Integer(this.mainMenuViewId));
		chapterForm.setHideCommand(160, null);
		chapterForm.addItem(chapterList);
		CityScreen.menuFactory.setupMenu(chapterForm, 97, chapterList);

		String aboutText = GameCore.formatText(new String[] { HancockMIDlet.supportMail, HancockMIDlet.instance.getVersion() }, 68);
		Widget aboutPanel = CityScreen.menuFactory.createLabel(aboutText);
		aboutForm.setSoftkeyLabels(1, 10);
		aboutForm.setRightCommand(1, new Integer(this.mainMenuViewId));
		aboutForm.setShowCommand(8, aboutPanel);
		aboutForm.setHideCommand(160, null);
		aboutForm.addItem(aboutPanel);
		aboutForm.addCommand(aboutPanel);
		CityScreen.menuFactory.setupTitle(aboutForm, 27);

		// Loading form moves on to the main menu by itself; its hide command 101 sets state 114
		// and unloads the splash sprites.
		loadingForm.setSoftkeysVisible(false);
		loadingForm.setAutoLeft(true);
		loadingForm.setLeftCommand(1, new Integer(this.mainMenuViewId));
		loadingForm.setHideCommand(101, null);
		Widget loadingItem = Widget.createLabel(75);
		loadingItem.placeAt(FixedMath.HALF, FixedMath.TWO_THIRDS);
		loadingForm.addItem(loadingItem);

		newGameForm.setSoftkeyLabels(6, 10);
		newGameForm.setLeftCommand(201, null);
		newGameForm.setRightCommand(1, new Integer(this.mainMenuViewId));
		Widget newGamePanel = CityScreen.menuFactory.createResourceLabel(36);
		newGameForm.addItem(newGamePanel);
		newGameForm.addCommand(newGamePanel);
		newGamePanel.setVisible(true);
		newGamePanel.setFilled(true);

		// Shown by event 200 when saved progress exists: continue opens the chapter list (600),
		// new game asks for confirmation first.
		continueForm.setSoftkeyLabels(5, 10);
		continueForm.setRightCommand(1, new Integer(this.mainMenuViewId));
		Widget continueItem = Widget.createLabel(6);
		Widget newGameItem = Widget.createLabel(37);
		continueItem.setEvent((short) 600, null);
		newGameItem.setEvent((short) 1, new Integer(this.newGameViewId));
		Widget continueList = Widget.createScrollList();
		continueList.add(continueItem);
		continueList.add(newGameItem);
		CityScreen.menuFactory.setupMenu(continueForm, 21, continueList);
	}

	/**
	 * Per-frame logic after the base update, skipped while a transition runs. Splash timers step
	 * 110 to 111 to 112, the intro runs in 113 and 114, the stats selection in 116, and password
	 * entry in 114 and 117. A language-selection event (131) is handled in any state.
	 */
	public void update() {
		super.update();
		if (transitioning) {
			return;
		}
		switch (state) {
			case 1:
			case 110:
			case 111:
			case 112:
				// Until the first menu has been shown, key 4 during splash or sound setup leaves
				// the game.
				if (!preMenuDone && display.isKeyPressed((byte) 4)) {
					GameCore.instance.exitGame();
				}
				break;
		}
		switch (state) {
			case 110:
				// frameTime is taken off the 2000 ms set in onEnter, so each splash lasts about
				// two seconds whatever the frame rate.
				lastSwitchTime -= frameTime;
				if (lastSwitchTime <= 0L) {
					setState(111);
				}
				break;
			case 111:
				lastSwitchTime -= frameTime;
				if (lastSwitchTime <= 0L) {
					setState(112);
				}
				break;
			case 113:
				this.introHandler.updateIntro(frameTime, frameTimeFixed);
				break;
			case 114:
				this.introHandler.updateIntro(frameTime, frameTimeFixed);
				checkPassword();
				break;
			case 116:
				handleNavigation();
				break;
			case 117:
				checkPassword();
				break;
		}
		switch (GameCore.uiManager.getEventType()) {
			case 131:
				handleLanguageSelection();
				break;
		}
	}

	/**
	 * Compares key presses with passwordChars one character at a time while the about form is
	 * current; a wrong key does not reset the position. When the last character matches, fly-game
	 * input is enabled and all progress is unlocked.
	 */
	private void checkPassword() {
		if (passwordIndex < passwordChars.length && GameCore.uiManager.getCurrentFormId() == aboutViewId) {
			char expected = passwordChars[passwordIndex];
			if (display.isKeyPressed((byte) expected)) {
				passwordIndex++;
				if (passwordIndex == passwordChars.length) {
					FlyGameScreen.instance.inputEnabled = true;
					Log.logWithValue(new StringBuffer("Roger, password entered, do the magic.").append(FlyGameScreen.instance.inputEnabled).toString(), 2);
					CityScreen.progress.unlockAll();
				}
			}
		}
		switch (GameCore.uiManager.getEventType()) {
			case 131:
				handleLanguageSelection();
				break;
		}
	}

	/**
	 * Two-step language choice driven by the UI manager's event count. The first choice sets the
	 * language and shows a follow-up menu from the factory; the second sets it again, clears all
	 * screens, rebuilds every menu in the new language, saves, and waits 700 ms. It then shows the
	 * sound question if first-run setup is still on (state 112), otherwise the options form.
	 */
	private void handleLanguageSelection() {
		switch (GameCore.uiManager.getEventCount()) {
			case 0: {
				int language = (Integer) GameCore.uiManager.getLastEventParam();
				GameCore.instance.setLanguage((byte) language);
				MenuForm form = CityScreen.menuFactory.createMenu(GameCore.uiManager);
				GameCore.uiManager.setCurrentScreen(form);
				GameCore.uiManager.incrementEventCount();
				break;
			}
			case 1: {
				int language = (Integer) GameCore.uiManager.getLastEventParam();
				GameCore.instance.setLanguage((byte) language);
				GameCore.uiManager.clearScreens();
				GameCore.uiManager.clearEvent();
				super.buildMainMenu();
				buildPauseMenu(true);
				buildMenus();
				this.mainScreen.createViews();
				GameCore.instance.saveGame();
				// lastSwitchTime is reused here as a wall-clock start time, not as the splash
				// countdown.
				lastSwitchTime = System.currentTimeMillis();
				// busy wait for 700 ms
				while (System.currentTimeMillis() - lastSwitchTime < 700L) {
				}
				if (state == 112) {
					MenuForm form = createSoundDialog(-1);
					GameCore.uiManager.setCurrentScreen(form);
					break;
				}
				showOptionsMenu();
				break;
			}
		}
	}

	/**
	 * Key handling is done in update by polling, so this callback does nothing.
	 */
	public void onKeyPressed(int action, MenuForm form) {
	}

	/**
	 * Replaces any chapter list form with a new one so its lock states reflect current progress,
	 * then shows it.
	 */
	public void showChapterMenu() {
		if (this.mainScreen.chapterMenuViewId > 0) {
			GameCore.uiManager.removeScreen(this.mainScreen.chapterMenuViewId);
		}
		MenuForm form = CityScreen.menuFactory.createChapterListForm(instance, 1, new Integer(mainMenuViewId));
		this.mainScreen.chapterMenuViewId = GameCore.uiManager.addScreen(form);
		GameCore.uiManager.showScreen(this.mainScreen.chapterMenuViewId);
	}

	/**
	 * Sets the state field directly, unlike enterMainMenu, which goes through setState.
	 */
	public void backToMain() {
		state = 114;
		GameCore.uiManager.showScreen(mainMenuViewId);
	}

	public void enterMainMenu() {
		setState(114);
		GameCore.uiManager.showScreen(mainMenuViewId);
	}

	public void showOptionsMenu() {
		setState(114);
		GameCore.uiManager.showScreen(optionsViewId);
	}

	/**
	 * Handles menu events after passing each one to the UI manager and the base class; every event
	 * then also reaches handleCustomEvent, which only acts on 3001.
	 */
	public void onEvent(int eventId, Object args) {
		GameCore.uiManager.onEvent(eventId, args);
		super.onEvent(eventId, args);
		switch (eventId) {
			case 73: {
				// Reset confirmation: "yes" sends 74, which wipes game data, and "no" returns to
				// options.
				MenuForm form = CityScreen.menuFactory.buildMenu(this, 3, 74, null, 4, 1, new Integer(optionsViewId), 58, true);
				GameCore.uiManager.setCurrentScreen(form);
				break;
			}
			case 74:
				GameCore.instance.resetGameData();
				GameCore.uiManager.showScreen(optionsViewId);
				break;
			case 101:
				state = 114;
				GameCore.gobInstance.unloadSprites(32);
				break;
			case 102: {
				Object[] params = (Object[]) args;
				// Sound "on" keeps any non-zero audio mode and turns mode 0 into 1. A return id of
				// -1, set by the first-run dialog, starts the intro instead of showing a form.
				boolean soundOn = (Boolean) params[0];
				int returnViewId = (Integer) params[1];
				if (soundOn) {
					int audioMode = GameCore.audioInstance.getAudioMode();
					if (audioMode == 0) {
						audioMode = 1;
					}
					GameCore.audioInstance.setAudioMode(audioMode);
					GameCore.audioInstance.applySettings();
				} else {
					GameCore.audioInstance.setAudioMode(0);
				}
				GameCore.audioInstance.applySettings();
				GameCore.instance.saveGame();
				if (returnViewId >= 0) {
					GameCore.uiManager.showScreen(returnViewId);
					break;
				}
				setState(113);
				break;
			}
			case 103: {
				int language = (Integer) args;
				GameCore.instance.setLanguage((byte) language);
				buildMenus();
				GameCore.instance.saveGame();
				MenuForm form = createSoundDialog(-1);
				GameCore.uiManager.setCurrentScreen(form);
				break;
			}
			case 104:
				GameCore.switchScreen((GameState) args);
				break;
			case 106: {
				int[] level = (int[]) args;
				// args is {chapter, level code}; the level index stored is code % 100 - 1, and the
				// same array goes on to the fly game.
				CityScreen.progress.setLevel(level[0], level[1] % 100 - 1);
				Log.warn(new StringBuffer("Entered EVENT_START_FLYGAME, chapter: ").append(level[0]).append("  level: ")
						.append(level[1]).toString());
				GameCore.switchScreen(CityScreen.flyGameState, 0, args);
				break;
			}
			case 130: {
				MenuForm form = createSoundDialog(optionsViewId);
				GameCore.uiManager.setCurrentScreen(form);
				break;
			}
			case 160:
				passwordIndex = 0;
				break;
			case 161:
				preMenuDone = true;
				Log.warn("AFTER PRE MAIN MENU");
				break;
			case 165: {
				GameCore.uiManager.removeScreen(highscoresViewId);
				MenuForm form = createScoreDialog(true, CityScreen.scoreScreen.highScoreNames, CityScreen.scoreScreen.highScores, true);
				highscoresViewId = GameCore.uiManager.addScreen(form);
				GameCore.uiManager.showScreen(highscoresViewId);
				break;
			}
			case 166: {
				GameCore.uiManager.removeScreen(aboutViewId);
				MenuForm form = createAboutDialog(true);
				aboutViewId = GameCore.uiManager.addScreen(form);
				GameCore.uiManager.showScreen(aboutViewId);
				setState(117);
				break;
			}
			case 167:
				setState(117);
				break;
			case 168:
				// true comes from the menu-opened about dialog and returns to the menu; false
				// comes from the after-game path and restarts the intro.
				if ((Boolean) args) {
					setState(114);
					break;
				}
				setState(113);
				break;
			case 169:
				GameCore.uiManager.onEvent(8, args);
				setState(117);
				break;
			case 170: {
				boolean mainTable = (Boolean) args;
				MenuForm form;
				if (mainTable) {
					form = createScoreDialog(true, CityScreen.scoreScreen.highScoreNames, CityScreen.scoreScreen.highScores, true);
				} else {
					form = createScoreDialog(true, CityScreen.scoreScreen.historyNames[0], CityScreen.scoreScreen.historyScores[0], false);
				}
				GameCore.uiManager.setCurrentScreen(form);
				break;
			}
			case 172:
				setState(117);
				super.onEvent(72, new Object[] { new Integer(0), new Boolean(false), new Integer(mainMenuViewId) });
				break;
			case 200:
				// With saved progress the continue/new-game choice is offered; otherwise a new
				// game starts and the chapter list opens.
				if (CityScreen.progress.hasProgress()) {
					GameCore.uiManager.showScreen(continueViewId);
					break;
				}
				CityScreen.progress.startNewGame();
				this.mainScreen.refreshChapterMenu();
				break;
			case 201:
				CityScreen.progress.startNewGame();
				this.mainScreen.refreshChapterMenu();
				break;
			case 202:
				this.mainScreen.handleCustomEvent(3001, null);
				break;
			case 220: {
				int[] level = (int[]) args;
				int chapter = level[0];
				int levelIndex = level[1];
				CityScreen.progress.setLevel(chapter, levelIndex);
				break;
			}
			case 230:
				// The item's Integer argument is the back event the stats form will send.
				createStatsView((short) ((Integer) args).intValue());
				setState(116);
				GameCore.uiManager.showScreen(statsViewId);
				break;
			case 231:
				GameCore.uiManager.showScreen(mainMenuViewId);
				setState(114);
				break;
			case 240: {
				Widget entry = (Widget) args;
				Log.logWithValue(new StringBuffer("Nowy wpis!!! ").append(entry.choiceText).toString(), 2);
				// The typed name is stored, then the table is rebuilt in after-game form so the
				// left softkey leads on to the about form.
				int position = CityScreen.scoreScreen.addHighScore(entry.choiceText);
				Log.logWithValue(new StringBuffer("HancockMain.HiScores.saveResultMainHighScore(mItem.highscoreRecord): ")
						.append(position).toString(), 2);
				GameCore.uiManager.removeScreen(highscoresViewId);
				MenuForm form = createScoreDialog(false, CityScreen.scoreScreen.highScoreNames, CityScreen.scoreScreen.highScores, true);
				highscoresViewId = GameCore.uiManager.addScreen(form);
				GameCore.uiManager.showScreen(highscoresViewId);
				setState(117);
				break;
			}
			case 241:
				GameCore.uiManager.setCurrentScreen(createScoreDialog(false, CityScreen.scoreScreen.highScoreNames, CityScreen.scoreScreen.highScores, true));
				break;
			case 250:
				// A URL longer than one character is opened through the platform; if
				// platformRequest returns false, the game pauses game and audio first, and it
				// exits in either case. A one-character value shows the splash with an exit prompt
				// instead.
				if (HancockMIDlet.moreGamesUrl.length() > 1) {
					if (!GameCore.canvas.platformRequest(HancockMIDlet.moreGamesUrl)) {
						GameCore.instance.pauseGame();
						GameCore.instance.pauseAudio();
					}
					GameCore.instance.exitGame();
					break;
				}
				if (HancockMIDlet.moreGamesUrl.length() == 1) {
					setState(122);
					showExitPrompt();
				}
				break;
			case 251:
				openMoreGamesUrl();
				break;
			case 600:
				showChapterMenu();
				break;
			case 601: {
				int chapter = (Integer) args;
				// The previous level form for a chapter is removed before a new one is registered
				// under the same field.
				if (this.mainScreen.levelMenuViewId > 0) {
					GameCore.uiManager.removeScreen(this.mainScreen.levelMenuViewId);
				}
				MenuForm form = CityScreen.menuFactory.createChapterForm(this, 0, null, chapter);
				this.mainScreen.levelMenuViewId = GameCore.uiManager.addScreen(form);
				GameCore.uiManager.showScreen(this.mainScreen.levelMenuViewId);
				break;
			}
			case 602:
				GameCore.uiManager.showScreen(this.mainScreen.levelLockedViewId);
				break;
			case 603:
				GameCore.uiManager.showScreen(this.mainScreen.chapterLockedViewId);
				break;
		}
		this.mainScreen.handleCustomEvent(eventId, args);
	}

	/**
	 * Yes/no sound question; both answers send 102 with {choice, returnViewId}, and hiding it
	 * sends 101, which sets state 114 and unloads the splash sprites.
	 */
	public MenuForm createSoundDialog(int returnViewId) {
		Boolean yes = new Boolean(true);
		Boolean no = new Boolean(false);
		Integer returnView = new Integer(returnViewId);
		Object[] yesArgs = { yes, returnView };
		Object[] noArgs = { no, returnView };
		MenuForm form = CityScreen.menuFactory.buildMenu(this, 3, 102, yesArgs, 4, 102, noArgs, 69, false);
		form.setHideCommand(101, null);
		return form;
	}

	/**
	 * Builds the language list. noPause picks the event: 103 applies the language in one step, and
	 * 131 runs the two-step handling in handleLanguageSelection. Language ids do not follow list
	 * order: German sends 3 and Italian sends 2.
	 */
	public MenuForm createLanguageMenu(boolean noPause, boolean animated, boolean useScrollList) {
		// setState(117) is called for its effects, but state 112 is put back so the first-run flow
		// still sees 112 and later shows the sound question.
		int oldState = this.state;
		setState(117);
		if (oldState == 112) {
			this.state = oldState;
		}
		int itemId;
		if (noPause) {
			itemId = 103;
		} else {
			itemId = 131;
		}
		MenuForm form = new MenuForm(this);

		Widget englishItem = Widget.createTextLabel("English");
		englishItem.setEvent((short) itemId, new Integer(0));

		Widget frenchItem = Widget.createTextLabel("Français");
		frenchItem.setEvent((short) itemId, new Integer(1));

		Widget germanItem = Widget.createTextLabel("Deutsch");
		germanItem.setEvent((short) itemId, new Integer(3));

		Widget italianItem = Widget.createTextLabel("Italiano");
		italianItem.setEvent((short) itemId, new Integer(2));

		Widget spanishItem = Widget.createTextLabel("Español");
		spanishItem.setEvent((short) itemId, new Integer(4));

		Widget portugueseItem = Widget.createTextLabel("Português");
		portugueseItem.setEvent((short) itemId, new Integer(5));

		Widget layout;
		if (!noPause) {
			layout = CityScreen.menuFactory.createMenuList(false, true);
		} else {
			layout = Widget.createScrollList();
			CityScreen.menuFactory.styleList(layout, false);
		}
		layout.add(englishItem);
		layout.add(frenchItem);
		layout.add(germanItem);
		layout.add(italianItem);
		layout.add(spanishItem);
		layout.add(portugueseItem);
		if (noPause) {
			layout.setBorder(7);
			layout.fitHeight();
		}
		if (useScrollList) {
			form.setSoftkeyLabels(5, 10);
			form.setRightCommand(10, null);
		} else {
			form.setSoftkeyLabels(5, 1);
		}
		form.addItem(layout);
		form.addCommand(layout);
		if (animated) {
			CityScreen.menuFactory.setupAnimatedList(form, 29, layout, true, true);
		} else {
			CityScreen.menuFactory.setupPlainList(form, 29, layout);
			// The plain layout path adds the list as a command a second time.
			form.addCommand(layout);
		}
		layout.placeAt(FixedMath.HALF, FixedMath.ratio(75, 100));
		return form;
	}

	/**
	 * Shows a form with only a right command (9) and locks UI input while it is current.
	 */
	public void showExitPrompt() {
		MenuForm form = new MenuForm(this);

		form.setRightCommand(9, null);
		form.setSoftkeyLabels(1, 10);
		GameCore.uiManager.setCurrentScreen(form);
		GameCore.uiManager.lockInput();
	}

	public void openMoreGamesUrl() {
		if (HancockMIDlet.moreGamesUrl.length() > 1) {
			if (!GameCore.canvas.platformRequest(HancockMIDlet.moreGamesUrl)) {
				GameCore.instance.pauseGame();
				GameCore.instance.pauseAudio();
			}
			GameCore.instance.exitGame();
		} else if (HancockMIDlet.moreGamesUrl.length() == 1) {
			setState(122);
			showExitPrompt();
		}
	}

	/**
	 * Opens the demo URL and exits when one is set, pausing first if the platform request returns
	 * false; with no URL it shows a message form instead.
	 */
	public void openStoreUrl() {
		if (HancockMIDlet.demoUrl.length() > 0) {
			if (!GameCore.canvas.platformRequest(HancockMIDlet.demoUrl)) {
				GameCore.instance.pauseGame();
				GameCore.instance.pauseAudio();
			}
			GameCore.instance.exitGame();
		} else {
			MenuForm form = new MenuForm(this);

			Widget closeItem = CityScreen.menuFactory.createResourceLabel(243);
			form.setLeftCommand(9, null);
			form.setSoftkeyLabels(97, 1);
			form.addItem(closeItem);
			form.addCommand(closeItem);
			GameCore.uiManager.setCurrentScreen(form);
		}
	}

	/**
	 * Receives every event from onEvent; 3001 opens the level list of the saved chapter and stores
	 * its id, without removing the form held before.
	 */
	public void handleCustomEvent(int eventId, Object args) {
		switch (eventId) {
			case 3001: {
				int chapter = CityScreen.progress.getChapter();
				MenuForm form = CityScreen.menuFactory.createChapterForm(instance, 1, new Integer(mainMenuViewId), chapter);
				this.levelMenuViewId = GameCore.uiManager.addScreen(form);
				GameCore.uiManager.showScreen(this.levelMenuViewId);
				break;
			}
		}
	}

	public void refreshChapterMenu() {
		showChapterMenu();
	}

	/**
	 * Registers the info, chapter list, level list and two "locked" forms. The locked forms' back
	 * commands use chapterMenuViewId and levelMenuViewId, so those must be assigned before the
	 * locked forms are filled.
	 */
	private void createViews() {
		MenuForm infoForm = new MenuForm(instance);
		this.infoViewId = GameCore.uiManager.addScreen(infoForm);

		MenuForm chapterMenuForm = CityScreen.menuFactory.createChapterListForm(instance, 1, new Integer(mainMenuViewId));
		this.chapterMenuViewId = GameCore.uiManager.addScreen(chapterMenuForm);

		MenuForm playForm = CityScreen.menuFactory.createChapterForm(instance, 0, null, 0);
		this.levelMenuViewId = GameCore.uiManager.addScreen(playForm);

		MenuForm chapterLockedForm = new MenuForm(instance);
		this.chapterLockedViewId = GameCore.uiManager.addScreen(chapterLockedForm);

		MenuForm levelLockedForm = new MenuForm(instance);
		this.levelLockedViewId = GameCore.uiManager.addScreen(levelLockedForm);

		Widget layout = CityScreen.menuFactory.createResourceLabel(211);
		layout.setFilled(true);

		infoForm.setSoftkeyLabels(6, 1);
		infoForm.setLeftCommand(600, null);
		infoForm.addItem(layout);
		infoForm.addCommand(layout);

		layout = CityScreen.menuFactory.createResourceLabel(198);

		chapterLockedForm.addItem(layout);
		chapterLockedForm.setSoftkeyLabels(6, 1);
		// Back from "chapter locked" returns to the chapter list; events 602 and 603 show these
		// forms.
		chapterLockedForm.setLeftCommand(1, new Integer(chapterMenuViewId));
		CityScreen.menuFactory.setupMenu(chapterLockedForm, 195, layout);

		layout = CityScreen.menuFactory.createResourceLabel(199);

		levelLockedForm.addItem(layout);
		levelLockedForm.setSoftkeyLabels(6, 1);
		levelLockedForm.setLeftCommand(1, new Integer(levelMenuViewId));
		CityScreen.menuFactory.setupMenu(levelLockedForm, 196, layout);
	}

	private void init() {
	}

	/**
	 * Starts the intro: enables UI input, takes the fly-game state as background scene, restarts
	 * it and puts the menu offset one scaled double screen height above its place. introStep =
	 * distance / introSpeed, so the offset reaches 0 after 2 fixed-point time units of
	 * elapsedFixed. Example: an offset of -640 in fixed point gives a step of 320 per unit.
	 */
	private void activateIntro() {
		Log.warn("=================== ACTIVED INTRO ====================");

		GameCore.uiManager.unlockInput();

		this.introScene = (FlyGameScreen) CityScreen.flyGameState;

		this.introScene.sendEvent(1);
		this.introScene.restart();

		this.introOffset = (-FixedMath.multiplyFixed(Screen.mapPixelHeight, 2 * FixedMath.SCREEN_SCALE));
		this.introStep = (-FixedMath.divideFixed(this.introOffset, this.introSpeed));

		this.introState = 1;
	}

	private void deactivateIntro() {
		Log.warn("--- starting to deative Intro ---");
		Log.warn("=================== DEACTIVATED INTRO ====================");
	}

	/**
	 * Advances the intro each frame: wait for the scene to be prepared, load it step by step, then
	 * build the menus and slide the main menu down. Sub-state 3 falls into 4 so the scene keeps
	 * updating during and after the slide.
	 */
	private void updateIntro(int elapsed, int elapsedFixed) {
		// The UI is disabled when the slide starts and enabled again only on the first frame after
		// sub-state 4 is reached.
		if ((this.introState == 4) && (!GameCore.uiManager.isEnabled())) {
			GameCore.uiManager.setEnabled(true);
		}
		switch (this.introState) {
			case 1:
				if (this.introScene.isPrepared()) {
					this.introScene.restartGame();
					this.introState = 2;
				}
				break;
			case 2:
				if (this.introScene.advanceLoading()) {
					this.introScene.setState(100);
					this.introState = 3;

					// Menus are built only after the scene has loaded, then shown with the UI
					// disabled and input locked so the slide can't be interrupted by menu input.
					buildMainMenu();
					buildMenus();
					this.mainScreen.createViews();

					GameCore.uiManager.setEnabled(false);
					GameCore.uiManager.showScreen(mainMenuViewId);
					GameCore.uiManager.lockInput();
				}
				break;
			case 3:
				// Keys 8 or 21 end the slide at once; otherwise the offset grows by elapsed time
				// multiplied by the step.
				if ((this.introOffset < 0) && (!this.display.isKeyPressed((byte) 8)) && (!this.display.isKeyPressed((byte) 21))) {
					this.introOffset += FixedMath.multiplyFixed(elapsedFixed, this.introStep);
				} else {

					this.introOffset = 0;
					this.introState = 4;
					// State 114 takes over; it keeps calling updateIntro and adds the password
					// check.
					setState(114);
				}
				// The menu form's offset follows introOffset, converted from fixed point to
				// pixels.
				GameCore.uiManager.getCurrentForm().setOffset(0, FixedMath.getInt(this.introOffset));
				// falls through so the scene keeps running while the menu slides in
			case 4:
				this.introScene.setFrameTime(this.frameTime, this.frameTimeFixed);
				this.introScene.update();
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the background scene in every active intro sub-state; sub-state 0 draws nothing.
	 */
	private void paintIntro(Graphics g) {
		switch (this.introState) {
			case 1:
			case 2:
			case 3:
			case 4:
				this.introScene.paint(g);
				break;
		}
	}
}
