/*
 * Runs the game's front end: a timed splash sequence, a staged resource loader, and the set of
 * menus (main list, high scores, about, options, exit confirmation, new game or continue, score
 * entry, chapter and level pickers) that it registers with Game.navigator by numeric id.
 * exitToMenu rebuilds every menu through buildMenu and then buildSideMenus and picks the starting
 * mode. update advances the splash timers and key checks each frame, and paintMode draws the
 * current mode. Menu items raise command ids that arrive in handleCommand, which rebuilds, shows
 * or selects menus and starts levels. The stored menu ids, mode and fastLoad are shared state that
 * these paths read and replace.
 */
package unnamed;

import com.norlania.hancock.HancockMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the listener for every menu it builds, so item actions and menu commands created here
 * come back to handleCommand on this object.
 */
public final class MenuScreen extends BaseScreen implements ScreenListener {
	/**
	 * Set by the constructor to the most recently built screen; the chapter and level dialogs are
	 * built with it as their listener.
	 */
	public static MenuScreen instance;
	
	/**
	 * Static, so it outlives a single screen object. Once command 161 sets it, later menu entries
	 * skip the splash modes, and isReady skips one resource load.
	 */
	private static boolean fastLoad = false;

	/**
	 * Navigator ids returned by addMenu. Each is replaced whenever its menu is rebuilt, so always
	 * read the field rather than caching the value.
	 */
	public short loadingItemId, mainMenuItemId;
	public short aboutItemId, optionsItemId, highscoresItemId, exitConfirmItemId;
	public short newGameItemId, continueItemId, scoreInputItemId;
	public Image backgroundImage;

	/**
	 * Count of password keys matched so far, in order. Command 160 resets it to zero, and
	 * checkPassword advances it.
	 */
	private int passwordIndex;
	private char[] password = { };

	public MenuScreen self;
	public short levelDialogId;

	/**
	 * Direction of the label pulse in the splash modes. It flips when fadeLevel reaches 250 or
	 * falls back to 0.
	 */
	public boolean brighten = true;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_LARGE);
	/**
	 * Grey level used for the pulsing label. It moves in steps of 10 from 0, so the exact equality
	 * tests against 250 and 0 are reached.
	 */
	public int fadeLevel = 0;
	/**
	 * Filled while painting mode 110 and reused unchanged by mode 111, so the first splash mode
	 * must be painted before the second.
	 */
	public String labelText = "";
	private short chapterDialogId;
	private short chapterLockedItemId, levelLockedItemId;

	/**
	 * Registers this object both as the static instance and as self before any menu is built.
	 */
	public MenuScreen(GameApp app) {
		super(app);
		instance = this;
		self = this;
	}

	/**
	 * Clears the navigator's view of the old audio and menus, rebuilds them all, then starts
	 * either the splash sequence or the interactive mode 114 directly when fastLoad is set.
	 */
	public final void exitToMenu() {
		super.exitToMenu();
		Game.audio.stop();
		buildMenu();
		// Must run after buildMenu, because the chapter dialog and the locked-content menus take
		// their return targets from mainMenuItemId.
		self.buildSideMenus();
		if (fastLoad)
			setMode(114);
		else
			setMode(110);
		// Runs after the menus exist, because both of its cases select or show menus by their new
		// ids.
		handleResult();
	}

	/**
	 * Reacts to resultCode from the previous screen. 88 jumps to the score-entry menu; 888 shows a
	 * freshly built high-score table that returns to the about dialog. Any other code leaves the
	 * menu selection unchanged.
	 */
	private void handleResult() {
		switch (resultCode) {
		case 88:
			Game.navigator.select(scoreInputItemId);
			return;
		case 888:
			Menu scoreMenu = buildScoreMenu(false, UiFactory.dataInstance.highScoreNames,
					UiFactory.dataInstance.highScoreValues);
			Game.navigator.show(scoreMenu);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the mode just entered. The two splash modes each get a 2000 ms countdown, which
	 * update spends. Mode 112 shows the language chooser or the sound question. Mode 114 either
	 * opens the level list or selects the main menu.
	 */
	public final void onModeEnter() {
		Menu menu;
		switch (mode) {
		case 110:
			timeMark = 2000;
			break;
		case 111:
			timeMark = 2000;
			break;
		case 112:
			short returnItemId = mainMenuItemId;
			// The language list appears only when both conditions hold; otherwise the player gets
			// the yes/no sound question, which returns to the main menu.
			if (Game.proMode && HancockMIDlet.defaultLanguage.equals("PEFIGS")) {
				menu = buildLanguageMenu(false, true, false);
				Game.navigator.show(menu);
			} else {
				menu = buildSoundMenu(returnItemId);
				Game.navigator.show(menu);
			}
			Game.navigator.refresh();
			break;
		case 114:
			// A resultCode of 1 goes straight to the level picker for the current level through
			// handleAction; any other value lands on the main menu.
			if (resultCode == 1) {
				self.handleAction(3001);
			} else {
				Game.navigator.select(mainMenuItemId);
			}
			Game.navigator.refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaving mode 112 switches the screen set to entry 32, after the sound or language question
	 * has been answered.
	 */
	public final void onModeExit() {
		switch (mode) {
		case 112:
			Game.screens.switchTo(32);
			break;
		default:
			break;
		}
	}

	/**
	 * The base class paints first, then each mode draws over it. Modes 110 and 111 show frames 0
	 * and 1 of image resource 32. Modes 112 and 114 clear to black. Mode 122 draws backgroundImage
	 * over black.
	 */
	public final void paintMode(Graphics g) {
		super.paintMode(g);
		switch (mode) {
		case 110:
			fillAndDraw(g, Game.screens.getImage(32, 0), 0);
			labelText = Util.getString(246);
			// The width is computed and then discarded; only labelText is used below.
			font.stringWidth(labelText);
			// The label pulses only in demo mode. Going up, 25 frames of +10 reach 250, and
			// another 25 frames of -10 bring it back to 0, so a full cycle lasts 50 painted
			// frames.
			if (HancockMIDlet.demoMode) {
				// pulse the label between black and light grey
				if (brighten) {
					fadeLevel += 10;
					if (fadeLevel == 0xFA) {
						brighten = false;
					}
				} else {
					fadeLevel -= 10;
					if (fadeLevel == 0) {
						brighten = true;
					}
				}
				g.setColor(fadeLevel, fadeLevel, fadeLevel);
				// The label is centred horizontally, with its top an eighth of the screen height
				// above the bottom edge. For example, a 320-pixel-high screen gives y = 280.
				g.drawString(labelText, Screen.width >> 1, Screen.height
						- (Screen.height >> 3),
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 111:
			fillAndDraw(g, Game.screens.getImage(32, 1), 0);
			if (HancockMIDlet.demoMode) {
				if (brighten) {
					fadeLevel += 10;
					if (fadeLevel == 0xFA) {
						brighten = false;
					}
				} else {
					fadeLevel -= 10;
					if (fadeLevel == 0) {
						brighten = true;
					}
				}
				g.setColor(fadeLevel, fadeLevel, fadeLevel);
				g.drawString(labelText, Screen.width >> 1, Screen.height
						- (Screen.height >> 3),
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 112:
			clearScreen(g);
			break;
		case 114:
			clearScreen(g);
			break;
		case 122:
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the whole screen with colour 0, which is black in Graphics' 0xRRGGBB form.
	 */
	private static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Screen.width, Screen.height);
	}

	/**
	 * Fills the screen with the given colour, then draws the drawable at the screen centre with
	 * anchor 0.
	 */
	private static void fillAndDraw(Graphics g, Drawable drawable, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, Screen.width, Screen.height);
		drawable.draw(g, Screen.width >> 1, Screen.height >> 1, 0);
	}

	/**
	 * Loads one piece per call and returns true only on the call that finishes step 4. Each
	 * earlier call runs its step and increments loadingStep, so a caller must keep polling. A step
	 * with no case, such as 0, only advances the counter.
	 */
	public final boolean isReady() {
		new StringBuffer("LOAD RESOURCE PIECE: ").append(this)
				.append(" loader: ").append(loadingStep).toString();

		// With fastLoad, loadingSteps is pinned to 4 and step 2 skips resource 32, which holds the
		// splash images that fast entry never shows.
		if (fastLoad) {
			loadingSteps = 4;
		}
		switch (loadingStep) {
		case 1:
			backgroundImage = Util.loadImage(62464);
			Game.screens.loadResource(38);
			break;
		case 2:
			if (!fastLoad) {
				Game.screens.loadResource(32);
			}
			break;
		case 3:
			Game.audio.playMusic(0x1401);
			break;
		case 4:
			// The last step clears the loader before reporting completion, so nothing after this
			// depends on it.
			Game.screens.loadResource(33);
			Util.clearLoader(null);
			return true;
		default:
			break;
		}
		loadingStep++;
		return false;
	}

	/**
	 * Drops the background image; step 1 of isReady loads it again before mode 122 can draw it.
	 */
	public final boolean reset() {
		super.reset();
		backgroundImage = null;
		return true;
	}

	/**
	 * Replaces any earlier about dialog rather than stacking a second one. An id of 0 means
	 * nothing is registered. The text is template 68 filled with the support address and the
	 * application version.
	 */
	private Menu buildAboutDialog(boolean mainMenu) {
		Menu aboutMenu;
		MenuItem titleLabel;
		if (aboutItemId > 0) {
			Game.navigator.removeItem(aboutItemId);
		}
		aboutMenu = new Menu(this);
		String aboutText;
		aboutText = Game.getText(new String[] { HancockMIDlet.supportMail,
			HancockMIDlet.instance.getVersion() }, 68);
		titleLabel = UiFactory.createTitleLabel(aboutText);
		// The main-menu variant passes 168 as a param, while the other variant sets command 168.
		// Command 168 returns the screen to mode 114.
		if (mainMenu) {
			aboutMenu.setLayout(1, 10);
			aboutMenu.setParam(168, new Boolean(mainMenu));
		} else {
			aboutMenu.setLayout(6, 1);
			aboutMenu.setCommand(168, new Boolean(mainMenu));
		}
		aboutMenu.setAction(160, null);
		titleLabel.setAnchor(MathUtil.HALF, MathUtil.divide(55, 100));
		aboutMenu.addItem(titleLabel);
		aboutMenu.setFocusItem(titleLabel);
		UiFactory.builder.showPanelFull(aboutMenu, 27, 0);
		return aboutMenu;
	}

	/**
	 * Builds a table with one row per entry in scores, so names must be at least as long as
	 * scores. When mainMenu is false, the about dialog is rebuilt first so this menu's command 1
	 * can point back to its fresh id.
	 */
	private Menu buildScoreMenu(boolean mainMenu, String[] names, int[] scores) {
		MenuItem scoreList;
		MenuItem[] nameItems;
		MenuItem[] rowItems;

		Menu scoreMenu = new Menu(this);
		if (!mainMenu) {
			Game.navigator.removeItem(aboutItemId);
			Menu aboutDialog = buildAboutDialog(false);
			aboutItemId = Game.navigator.addMenu(aboutDialog);
			scoreMenu.setLayout(6, 1);
			scoreMenu.setCommand(1, new Integer(aboutItemId));
		} else {
			scoreMenu.setLayout(1, 10);
			scoreMenu.setParam(168, new Boolean(true));
		}

		scoreList = MenuItem.createGroup();

		// The offset is five twelfths of Screen.unit, worked out with MathUtil and converted by
		// toInt. Names shift left by it and scores shift right, which pulls the two columns apart.
		int offset = MathUtil.toInt(MathUtil.multiply(Screen.unit,
				MathUtil.divide(5, 12)));

		nameItems = new MenuItem[scores.length];
		MenuItem[] scoreItems = new MenuItem[scores.length];
		rowItems = new MenuItem[scores.length];
		for (int i = 0; i < scores.length; i++) {
			nameItems[i] = MenuItem.createLabel(names[i]);
			nameItems[i].focusable = false;
			nameItems[i].visible = true;
			nameItems[i].setOffset(-offset, 0);
			nameItems[i].setAlign(Graphics.LEFT | Graphics.VCENTER);
			scoreItems[i] = MenuItem.createLabel(String.valueOf(scores[i]));
			scoreItems[i].focusable = false;
			scoreItems[i].visible = true;
			scoreItems[i].setAlign(Graphics.RIGHT | Graphics.VCENTER);
			scoreItems[i].setOffset(offset, 0);
			rowItems[i] = MenuItem.createRow();
			rowItems[i].appendItem(nameItems[i]);
			rowItems[i].appendItem(scoreItems[i]);
			scoreList.addChild(rowItems[i]);
		}
		// The negative spacing packs the rows tighter than their natural height. The separator
		// closes the list.
		scoreList.setSpacing(-5);
		scoreList.addChild(MenuItem.SEPARATOR);
		scoreMenu.setFocusItem(scoreList);
		scoreMenu.addItem(scoreList);
		scoreList.setAlign(0x21);
		scoreList.setAnchor(MathUtil.HALF, MathUtil.divide(10, 10));
		scoreList.setPadding(MathUtil.NINE_TENTHS, MathUtil.divide(8, 9));
		// The group is marked invisible here, after layout and measure have been set up, and
		// showPanelFull then presents the menu.
		scoreList.visible = false;
		scoreList.layout();
		scoreList.measure();
		UiFactory.builder.showPanelFull(scoreMenu, 26, 0);
		return scoreMenu;
	}

	/**
	 * Creates every menu shell and registers it to get its id before filling any of them. Later
	 * wiring, such as exit and options actions or return params, needs ids that are only known
	 * after addMenu. Every call registers new menus; old ones are not removed here.
	 */
	private void buildMenu() {
		MenuItem aboutLabel;
		Menu chooseStartPoint = new Menu(this);
		Game.navigator.addMenu(chooseStartPoint);
		Menu loadingMenu = new Menu(this);
		this.loadingItemId = Game.navigator.addMenu(loadingMenu);
		Menu mainMenu = new Menu(this);
		this.mainMenuItemId = Game.navigator.addMenu(mainMenu);
		Menu highscoresMenu = new Menu(this);
		this.highscoresItemId = Game.navigator.addMenu(highscoresMenu);
		Menu aboutMenu = new Menu(this);
		this.aboutItemId = Game.navigator.addMenu(aboutMenu);

		Menu statusMenu = new Menu(this);
		Game.navigator.addMenu(statusMenu);

		Menu optionsMenu = UiFactory.builder.buildLoadScreen(0x1F5, true);
		optionsItemId = Game.navigator.addMenu(optionsMenu);

		short exitQuestionId = 25;

		Menu exitConfirmMenu = UiFactory.builder.buildScreenFull(this, 3, 7, null, 4, 1,
				new Integer(this.mainMenuItemId), exitQuestionId, true);
		this.exitConfirmItemId = Game.navigator.addMenu(exitConfirmMenu);
		Menu newGameMenu = new Menu(this);
		this.newGameItemId = Game.navigator.addMenu(newGameMenu);

		Menu continueMenu = new Menu(this);
		this.continueItemId = Game.navigator.addMenu(continueMenu);
		Menu advSettings = new Menu(this);
		Game.navigator.addMenu(advSettings);

		Menu scoreInputMenu = new Menu(this);
		this.scoreInputItemId = Game.navigator.addMenu(scoreInputMenu);

		// The static high-score table reads the first five stored entries, so both arrays must
		// hold at least five. Only the top three rows are visible.
		highscoresMenu.setLayout(1, 10);
		highscoresMenu.setParam(1, new Integer(mainMenuItemId));
		// This element represents a table cell
		MenuItem name1 = MenuItem
				.createLabel(UiFactory.dataInstance.highScoreNames[0]);
		// This element represents a table cell
		MenuItem score1 = MenuItem
				.createLabel(String
						.valueOf(UiFactory.dataInstance.highScoreValues[0]));
		// This element represents a table cell
		MenuItem name2 = MenuItem
				.createLabel(UiFactory.dataInstance.highScoreNames[1]);
		// This element represents a table cell
		MenuItem score2 = MenuItem
				.createLabel(String
						.valueOf(UiFactory.dataInstance.highScoreValues[1]));
		// This element represents a table cell
		MenuItem name3 = MenuItem
				.createLabel(UiFactory.dataInstance.highScoreNames[2]);
		// This element represents a table cell
		MenuItem score3 = MenuItem
				.createLabel(String
						.valueOf(UiFactory.dataInstance.highScoreValues[2]));
		// This element represents a table cell
		MenuItem name4 = MenuItem
				.createLabel(UiFactory.dataInstance.highScoreNames[3]);
		// This element represents a table cell
		MenuItem score4 = MenuItem
				.createLabel(String
						.valueOf(UiFactory.dataInstance.highScoreValues[3]));
		// This element represents a table cell
		MenuItem name5 = MenuItem
				.createLabel(UiFactory.dataInstance.highScoreNames[4]);
		// This element represents a table cell
		MenuItem score5 = MenuItem
				.createLabel(String
						.valueOf(UiFactory.dataInstance.highScoreValues[4]));

		name1.focusable = false;
		name1.visible = true;
		score1.focusable = false;
		score1.visible = true;
		name2.focusable = false;
		name2.visible = true;
		score2.focusable = false;
		score2.visible = true;
		name3.focusable = false;
		name3.visible = true;
		score3.focusable = false;
		score3.visible = true;
		name4.visible = false;
		score4.visible = false;
		name5.visible = false;
		score5.visible = false;
		// This element represents rows in a dialog table
		MenuItem row1 = MenuItem.createRow();
		MenuItem row2 = MenuItem.createRow();
		MenuItem row3 = MenuItem.createRow();
		MenuItem row4 = MenuItem.createRow();
		MenuItem row5 = MenuItem.createRow();
		MenuItem.createRow();
		row1.appendItem(name1);
		row1.appendItem(score1);
		row2.appendItem(name2);
		row2.appendItem(score2);
		row3.appendItem(name3);
		row3.appendItem(score3);
		row4.appendItem(name4);
		row4.appendItem(score4);
		row5.appendItem(name5);
		row5.appendItem(score5);
		int offset;

		offset = MathUtil.toInt(MathUtil.multiply(Screen.unit,
				MathUtil.divide(5, 12)));
		name1.setOffset(-offset, 0);
		name1.setAlign(Graphics.LEFT | Graphics.VCENTER);
		score1.setAlign(Graphics.RIGHT | Graphics.VCENTER);
		score1.setOffset(offset, 0);
		name2.setOffset(-offset, 0);
		name2.setAlign(Graphics.LEFT | Graphics.VCENTER);
		score2.setAlign(Graphics.RIGHT | Graphics.VCENTER);
		score2.setOffset(offset, 0);
		name3.setOffset(-offset, 0);
		name3.setAlign(Graphics.LEFT | Graphics.VCENTER);
		score3.setAlign(Graphics.RIGHT | Graphics.VCENTER);
		score3.setOffset(offset, 0);
		name4.setOffset(-offset, 0);
		name4.setAlign(Graphics.LEFT | Graphics.VCENTER);
		score4.setAlign(Graphics.RIGHT | Graphics.VCENTER);
		score4.setOffset(offset, 0);
		name5.setOffset(-offset, 0);
		name5.setAlign(Graphics.LEFT | Graphics.VCENTER);
		score5.setAlign(Graphics.RIGHT | Graphics.VCENTER);
		score5.setOffset(offset, 0);
		MenuItem scoreTable;
		scoreTable = MenuItem.createGroup();
		scoreTable.addChild(row1);
		scoreTable.addChild(row2);
		scoreTable.addChild(row3);
		scoreTable.addChild(row4);
		scoreTable.addChild(row5);
		scoreTable.setSpacing(-5);

		// The table is handed to the panel before its size is set to the full screen.
		UiFactory.builder.showPanelSound(highscoresMenu, 26,
				scoreTable, false);
		scoreTable.setSize(Screen.width, Screen.height);

		MenuItem demoItem = MenuItem.createIcon(245);
		MenuItem playItem;
		// In demo mode, play starts chapter 0 level 1 directly through command 106, and an extra
		// demo entry goes at the top. Otherwise play raises command 200, which decides between the
		// continue menu and a new game.
		if (HancockMIDlet.demoMode) {
			playItem = MenuItem.createIcon(244);
		} else {
			playItem = MenuItem.createIcon(21);
		}
		MenuItem highscoresItem = MenuItem.createIcon(26);
		MenuItem optionsItem = MenuItem.createIcon(23);
		aboutLabel = MenuItem.createIcon(27);
		MenuItem helpItem;
		helpItem = MenuItem.createIcon(28);
		MenuItem exitItem = MenuItem.createIcon(7);
		if (HancockMIDlet.demoMode) {
			demoItem.setAction((short) 76, null);
			playItem.setAction((short) 106, new int[] { 0, 101 });
		} else {
			playItem.setAction((short) 200, null);
		}
		highscoresItem.setAction((short) 165, new Boolean(true));
		optionsItem.setAction((short) 1,
				new Integer(optionsItemId));
		aboutLabel.setAction((short) 166, null);
		helpItem.setAction((short) 172, null);
		exitItem.setAction((short) 1,
				new Integer(exitConfirmItemId));

		MenuItem mainList;
		mainList = MenuItem.createGroup();
		mainList.setSpacing(3);
		if (HancockMIDlet.demoMode) {
			mainList.addChild(demoItem);
		}
		mainList.addChild(playItem);
		mainList.addChild(highscoresItem);
		// The more-games entry appears only when a URL string is configured. Commands 250 and 251
		// later treat a one-character value differently from a longer one.
		if (HancockMIDlet.moreGamesUrl.length() > 0) {
			MenuItem moreGamesItem = MenuItem.createIcon(241); // more games
			moreGamesItem.setAction((short) 250, null);
			mainList.addChild(moreGamesItem);
		}
		mainList.addChild(optionsItem);
		mainList.addChild(helpItem);
		mainList.addChild(aboutLabel);
		mainList.addChild(exitItem);

		UiFactory.builder.showPanelSound(mainMenu, 97,
				mainList, true);
		mainMenu.setLayout(5, 7);
		mainMenu.setParam(1, new Integer(exitConfirmItemId));
		mainList.setPadding(MathUtil.HALF, MathUtil.divide(45, 100));
		mainList.setAnchor(MathUtil.HALF, MathUtil.divide(75, 100));
		// Option 161 on the main menu corresponds to the command that turns on fastLoad.
		mainMenu.setOption(161, null);

		scoreInputMenu.setLayout(6, 1);
		scoreInputMenu.setAction(160, null);
		// Score entry raises command 240 with the edited item, which stores the record and
		// rebuilds the high-score menu.
		scoreInputMenu.setCommand(240, UiFactory.buildScoreEntry(scoreInputMenu, true, false));
		MenuItem level;
		level = MenuItem.createGroup();

		MenuItem item = MenuItem.createLabel("Chapter1 Lev1");
		MenuItem item2 = MenuItem.createLabel("Chapter1 Lev2");
		MenuItem item3 = MenuItem.createLabel("Chapter1 Lev3");
		MenuItem item4 = MenuItem.createLabel("Chapter2 Lev1");
		MenuItem item5 = MenuItem.createLabel("Chapter3 Lev1");

		// Each start point passes {chapter, level code}. Command 106 keeps only the code modulo
		// 100, so 101, 201 and 301 all become level 1 of their chapter.
		item.setAction((short) 106, new int[] { 0, 101 });
		item2.setAction((short) 106, new int[] { 0, 102 });
		item3.setAction((short) 106, new int[] { 0, 103 });
		item4.setAction((short) 106, new int[] { 1, 0x00C9 });
		item5.setAction((short) 106, new int[] { 2, 0x012D });

		level.addChild(item);
		level.addChild(item2);
		level.addChild(item3);
		level.addChild(item4);
		level.addChild(item5);
		chooseStartPoint.setLayout(5, 10);
		chooseStartPoint.setParam(1, new Integer(mainMenuItemId));
		chooseStartPoint.setAction(160, null);
		chooseStartPoint.addItem(level);
		UiFactory.builder.showPanel(chooseStartPoint, 97, level);

		String aboutText;
		aboutText = Game.getText(new String[] { HancockMIDlet.supportMail,
			HancockMIDlet.instance.getVersion() }, 68);
		// aboutLabel is reused. It was the main-menu icon above, and now it holds the about text
		// built from template 68, the same text that buildAboutDialog uses.
		aboutLabel = UiFactory.createTitleLabel(aboutText);
		aboutMenu.setLayout(1, 10);
		aboutMenu.setParam(1, new Integer(mainMenuItemId));
		aboutMenu.setOption(8, aboutLabel);
		aboutMenu.setAction(160, null);
		aboutMenu.addItem(aboutLabel);
		aboutMenu.setFocusItem(aboutLabel);
		UiFactory.builder.showMessage(aboutMenu, 27);

		loadingMenu.visible = false;
		loadingMenu.scrollable = true;
		loadingMenu.setCommand(1, new Integer(mainMenuItemId));
		loadingMenu.setAction(101, null);
		// level is reused for the loading screen's single icon, placed at half width and two
		// thirds of the height.
		level = MenuItem.createIcon(75);
		level.setAnchor(MathUtil.HALF, MathUtil.TWO_THIRDS);
		loadingMenu.addItem(level);

		newGameMenu.setLayout(6, 10);
		// The new-game menu's command 201 starts a new game and opens the chapter picker. Its
		// param sends the player back to the main menu.
		newGameMenu.setCommand(201, null);
		newGameMenu.setParam(1, new Integer(mainMenuItemId));
		MenuItem newGameLabel = UiFactory.builder.createTextLabel(36);
		newGameMenu.addItem(newGameLabel);
		newGameMenu.setFocusItem(newGameLabel);
		newGameLabel.focusable = true;
		newGameLabel.visible = true;
		continueMenu.setLayout(5, 10);
		continueMenu.setParam(1, new Integer(mainMenuItemId));
		MenuItem continueItem = MenuItem.createIcon(6);
		MenuItem newGameItem = MenuItem.createIcon(37);
		// Continue raises 600, which opens the chapter picker, while new game navigates to
		// newGameMenu, where confirming raises 201.
		continueItem.setAction((short) 600, null);
		newGameItem.setAction((short) 1, new Integer(newGameItemId));

		MenuItem continueList;
		continueList = MenuItem.createGroup();
		continueList.addChild(continueItem);
		continueList.addChild(newGameItem);

		UiFactory.builder.showPanel(continueMenu, 21, continueList);
		continueList.setPadding(MathUtil.HALF, MathUtil.divide(45, 100));
		continueList.setAnchor(MathUtil.HALF, MathUtil.divide(75, 100));
	}

	/**
	 * The base update runs first; if it reports a change, nothing else runs this frame. Otherwise
	 * key 4 triggers an sfx pulse in the listed modes, the splash timers count down, and mode 114
	 * polls the password.
	 */
	public final void update() {
		super.update();
		if (super.changed) {
			return;
		}
		switch (mode) {
		case 1:
		case 110:
		case 111:
		case 112:
			if (!fastLoad && Util.isPressed((byte) 4)) {
				Game.sfx.pulse();
			}
			break;
		default:
			break;
		}
		switch (mode) {
		case 110:
			// Each splash mode subtracts the frame time from its 2000 ms budget and moves on once
			// the budget is spent. For example, at 50 ms per frame that is 40 frames for each of
			// modes 110 and 111.
			timeMark -= frameMillis;
			if (timeMark <= 0) {
				setMode(111);
			}
			break;
		case 111:
			timeMark -= frameMillis;
			if (timeMark <= 0) {
				setMode(112);
			}
			break;
		case 114:
			checkPassword();
			break;
		default:
			break;
		}
		switch (Game.navigator.currentId) {
		case 131:
			handleMenuAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Matches the password one key per press, and only while the about menu is the current item.
	 * Leaving that menu does not reset progress; command 160 does. The last match turns on input
	 * and marks cells.
	 */
	private void checkPassword() {
		char c;
		if (passwordIndex < password.length) {
			if (Game.navigator.currentItem() == aboutItemId
					&& Util.isPressed((byte) (c = password[passwordIndex]))) {
				if (++passwordIndex == password.length) {
					GameState.instance.inputEnabled = true;
					new StringBuffer("Roger, password entered, do the magic.")
							.append(GameState.instance.inputEnabled)
							.toString();
					UiFactory.mainInstance.markCells();
				}
			}
		}
		switch (Game.navigator.currentId) {
		case 131:
			handleMenuAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the navigator's pending action. Type 0 plays a track and swaps in a dialog built from
	 * the navigator. Type 1 plays a track, wipes and rebuilds all menus, then returns to the sound
	 * question in mode 112 or to the options menu otherwise.
	 */
	private void handleMenuAction() {
		Menu res;
		int actionData;
		long delayTime;

		switch (Game.navigator.actionType) {
		case 0:
			actionData = ((Integer) Game.navigator.actionData).intValue();
			Game.sfx.playTrack((byte) actionData);
			res = UiFactory.builder.buildDialog(Game.navigator);
			Game.navigator.show(res);
			Game.navigator.close();
			break;
		case 1:
			actionData = ((Integer) Game.navigator.actionData).intValue();
			Game.sfx.playTrack((byte) actionData);
			// After clear, every stored id is stale until buildMenu and buildSideMenus run again,
			// so nothing may select a menu between these calls.
			Game.navigator.clear();
			super.loadResources();
			showInfo(true);
			buildMenu();
			
			self.buildSideMenus();
			
			Game.sfx.stopTrack();
			// short busy-wait before showing the rebuilt menus
			delayTime = 700;
			timeMark = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeMark < delayTime) {
			}
			if (mode == 112) {
				res = buildSoundMenu(mainMenuItemId);
				Game.navigator.show(res);
			} else {
				showOptionsMenu();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the previous chapter dialog (an id of 0 means none), builds a new one that returns to
	 * the main menu, and selects it.
	 */
	private void showChapterMenu() {
		if (self.chapterDialogId > 0) {
			Game.navigator.removeItem(self.chapterDialogId);
		}
		Menu chapterDialog = UiFactory.buildLevelList(instance, 1,
				new Integer(this.mainMenuItemId));
		self.chapterDialogId = Game.navigator.addMenu(chapterDialog);

		Game.navigator.select(self.chapterDialogId);
	}

	/**
	 * Assigns mode directly rather than through setMode, then shows the main menu.
	 */
	public final void onBack() {
		mode = 114;
		Game.navigator.select(mainMenuItemId);
	}

	public final void returnToMenu() {
		setMode(114);
		Game.navigator.select(mainMenuItemId);
	}

	/**
	 * Enters the interactive mode and shows the options menu. handleMenuAction uses it after
	 * rebuilding outside mode 112.
	 */
	public final void showOptionsMenu() {
		setMode(114);
		Game.navigator.select(optionsItemId);
	}

	/**
	 * Forwards every command to the navigator and the base class before handling it here, and
	 * always ends with handleAction. That is why 202 and any raw 3001 reach the level picker.
	 */
	public final void handleCommand(int commandId, Object option) {
		Menu menu;
		Menu resultMenu;
		Game.navigator.sendCommand(commandId, option);
		super.handleCommand(commandId, option);
		switch (commandId) {
		case 73:
			Menu resetQuestion;

			resetQuestion = UiFactory.builder.buildScreenFull(this, 3,
					74, null, 4, 1, new Integer(optionsItemId), 58, true);
			Game.navigator.show(resetQuestion);
			break;
		case 74:
			Game.sfx.resumeTrack();
			Game.navigator.select(optionsItemId);
			break;
		case 101:
			mode = 114;
			Game.screens.switchTo(32);
			break;
		case 102:
			Boolean music;
			int returnItemId;

			// The option is the {Boolean music, Integer returnItemId} pair from buildSoundMenu.
			Object[] optionsArray = (Object[]) option;
			music = ((Boolean) optionsArray[0]);
			returnItemId = ((Integer) optionsArray[1]).intValue();
			if (music.booleanValue()) {
				// Choosing music uses the stored start level as the volume, raised to 1 when it is
				// 0, so a yes answer never leaves sound silent. A no answer sets volume 0. A
				// negative return id stays on the current menu.
				int volumeLevel = Game.settings.startLevel;
				if (volumeLevel == 0) {
					volumeLevel = 1;
				}
				Game.audio.setVolume(volumeLevel);
				Game.audio.stop();
			} else {
				Game.audio.setVolume(0);
			}
			Game.audio.stop();
			Game.sfx.stopTrack();
			if (returnItemId >= 0) {
				Game.navigator.select(returnItemId);
			}
			break;
		case 103:
			// The language index picks a track byte before the menus are rebuilt. The result is
			// the sound question, which returns to the loading menu.
			int languageId = ((Integer) option).intValue();
			Game.sfx.playTrack((byte) languageId);
			buildMenu();
			Game.sfx.stopTrack();
			menu = buildSoundMenu(loadingItemId);
			Game.navigator.show(menu);
			break;
		case 104:
			BaseScreen newScreen = (BaseScreen) option;
			Game.pushScreen(newScreen);
			break;
		case 106:
			int[] chapterAndLevel = (int[]) option;
			int chapter = chapterAndLevel[0];
			int level = chapterAndLevel[1];
			// Level codes carry the level number in their last two digits. For example, {1, 201}
			// gives 201 % 100 = 1 and calls setPosition(1, 0), because the position is zero-based.
			int levelNumber = level % 100;

			UiFactory.mainInstance.setPosition(chapter, levelNumber - 1);
			new StringBuffer("Entered EVENT_START_FLYGAME, chapter: ")
					.append(chapter).append("  level: ").append(level)
					.toString();
			Game.startScreen(UiFactory.optionsScreen, 0, option);
			break;
		case 130:
			Menu soundMenu = buildSoundMenu(optionsItemId);
			Game.navigator.show(soundMenu);
			break;
		// Several menus raise 160 as their action, so opening them restarts password matching from
		// the first key.
		case 160:
			passwordIndex = 0;
			break;
		case 161:
			fastLoad = true;
			break;
		case 165:
			// The old high-score menu is removed before the rebuilt one is added, so
			// highscoresItemId always names the newest copy.
			Game.navigator.removeItem(highscoresItemId);
			resultMenu = buildScoreMenu(true, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			highscoresItemId = Game.navigator.addMenu(resultMenu);
			Game.navigator.select(highscoresItemId);
			break;
		case 166:
			Game.navigator.removeItem(aboutItemId);
			Menu aboutDialog = buildAboutDialog(true);
			aboutItemId = Game.navigator.addMenu(aboutDialog);
			Game.navigator.select(aboutItemId);
			break;
		case 168:
			setMode(114);
			break;
		case 169:
			Game.navigator.sendCommand(8, option);
			break;
		case 170:
			// True shows the overall table; false shows the first level's table.
			boolean result = ((Boolean) option).booleanValue();
			if (result) {
				resultMenu = buildScoreMenu(true, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			} else {
				resultMenu = buildScoreMenu(true, UiFactory.dataInstance.levelScoreNames[0], UiFactory.dataInstance.levelScoreValues[0]);
			}
			Game.navigator.show(resultMenu);
			break;
		case 172:
			// Raises base command 72 with {0, false, main menu id}.
			Object[] helpArgs = new Object[3];
			helpArgs[0] = new Integer(0);
			helpArgs[1] = new Boolean(false);
			helpArgs[2] = new Integer(mainMenuItemId);
			super.handleCommand(72, helpArgs);
			break;
		case 200:
			// When the flag is set, the player chooses between continue and new game. Otherwise a
			// new game starts immediately and the chapter picker opens.
			if (UiFactory.mainInstance.newGame) {
				Game.navigator.select(continueItemId);
				break;
			}
			UiFactory.mainInstance.startNewGame();
			self.refreshChapterMenu();
			break;
		case 201:
			UiFactory.mainInstance.startNewGame();
			self.refreshChapterMenu();
			break;
		case 202:
			self.handleAction(3001);
			break;
		case 220:
			// Unlike 106, this passes the level value to setPosition unchanged.
			chapterAndLevel = (int[]) option;
			chapter = chapterAndLevel[0];
			level = chapterAndLevel[1];
			UiFactory.mainInstance.setPosition(chapter, level);
			break;

		case 240:
			MenuItem mItem = (MenuItem) option;
			new StringBuffer("Nowy wpis!!! ").append(mItem.recordText)
					.toString();
			// Stores the entered text as a high score, then rebuilds the table in its non-main
			// form, so its back command leads to a fresh about dialog.
			int slot = UiFactory.dataInstance.addHighScore(mItem.recordText);
			new StringBuffer(
					"HancockMain.HiScores.saveResultMainHighScore(mItem.highscoreRecord): ")
					.append(slot).toString();
			Game.navigator.removeItem(highscoresItemId);
			resultMenu = buildScoreMenu(false, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			highscoresItemId = Game.navigator.addMenu(resultMenu);
			Game.navigator.select(highscoresItemId);
			break;
		case 241:
			resultMenu = buildScoreMenu(false, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			Game.navigator.show(resultMenu);
			break;

		// Does the same as checkMoreGamesUrl. A URL longer than one character is checked against
		// the resources, and a miss flashes the error. A single character switches to mode 122 and
		// shows the exit prompt. An empty string does nothing.
		case 250:
			if (HancockMIDlet.moreGamesUrl.length() > 1) {
				if (!Game.resources.hasResource(HancockMIDlet.moreGamesUrl)) {
					Game.sfx.showError();
					Game.sfx.hideError();
				}
				break;
			}
			if (HancockMIDlet.moreGamesUrl.length() == 1) {
				setMode(122);
				showExitPrompt();
			}
			break;
		case 251:
			checkMoreGamesUrl();
			break;
		case 600:
			showChapterMenu();
			break;
		case 601:
			// Replaces the previous level dialog with one for the chosen chapter and selects it.
			int chapterIndex = ((Integer) option).intValue();
			if (self.levelDialogId > 0) {
				Game.navigator.removeItem(self.levelDialogId);
			}

			Menu levelDialog = UiFactory.buildCellList(this, chapterIndex);
			self.levelDialogId = Game.navigator.addMenu(levelDialog);

			Game.navigator.select(self.levelDialogId);
			break;
		case 602:
			Game.navigator.select(self.levelLockedItemId);
			break;
		case 603:
			Game.navigator.select(self.chapterLockedItemId);
			break;
		default:
			break;
		}
		self.handleAction(commandId);
	}

	/**
	 * Builds the yes/no sound question using text 69. Both answers raise command 102 and differ
	 * only in the Boolean, and both carry the same return item id.
	 */
	private Menu buildSoundMenu(int returnItemId) {
		Menu soundMenu;
		Object[] yesArgs;
		Object[] noArgs;
		Boolean yes;
		Boolean no;
		Integer returnItem;
		yes = new Boolean(true);
		no = new Boolean(false);
		returnItem = new Integer(returnItemId);

		yesArgs = new Object[2];
		yesArgs[0] = yes;
		yesArgs[1] = returnItem;

		short textId = 69;

		noArgs = new Object[2];

		noArgs[0] = no;
		noArgs[1] = returnItem;

		soundMenu = UiFactory.builder.buildScreenFull(this, 3, 102,
				yesArgs, 4, 102, noArgs, textId, false);
		soundMenu.setAction(101, null);
		return soundMenu;
	}

	/**
	 * ingame changes the event the entries raise from 131 to 103 and focuses the fifth entry.
	 * style picks the styled panel over the title panel, and sub picks layout (5, 10) with param
	 * 10 over layout (5, 1).
	 */
	public final Menu buildLanguageMenu(boolean ingame, boolean style, boolean sub) {
		Menu languageMenu = new Menu(this);
		int eventId = 131;
		if (ingame) {
			eventId = 103;
		}

		MenuItem englishLabel = MenuItem.createLabel("English");
		// Each language sends a fixed index, and the indices do not follow list order: English 0,
		// French 1, German 3, Italian 2, Spanish 4, Portuguese 5.
		englishLabel.setAction((short) eventId, new Integer(0));

		MenuItem frenchLabel = MenuItem.createLabel("Fran\u00e7ais");
		frenchLabel.setAction((short) eventId, new Integer(1));

		MenuItem germanLabel = MenuItem.createLabel("Deutsch");
		germanLabel.setAction((short) eventId, new Integer(3));

		MenuItem italianLabel = MenuItem.createLabel("Italiano");
		italianLabel.setAction((short) eventId, new Integer(2));

		MenuItem spanishLabel = MenuItem.createLabel("Espa\u00f1ol");
		spanishLabel.setAction((short) eventId, new Integer(4));

		MenuItem portugueseLabel = MenuItem.createLabel("Portugu\u00eas");
		portugueseLabel.setAction((short) eventId, new Integer(5));

		MenuItem table;
		if (!ingame) {
			table = UiFactory.buildTextLabel(false, true);
		} else {
			table = MenuItem.createGroup();
			UiFactory.layoutPanel(table, false);
		}
		
		table.addChild(englishLabel);
		table.addChild(frenchLabel);
		table.addChild(germanLabel);
		table.addChild(italianLabel);
		table.addChild(spanishLabel);
		table.addChild(portugueseLabel);
		if (ingame) {
			table.setFocusIndex(4);
			table.select();
		}
		if (sub) {
			languageMenu.setLayout(5, 10);
			languageMenu.setParam(10, null);
		} else {
			languageMenu.setLayout(5, 1);
		}
		languageMenu.addItem(table);
		languageMenu.setFocusItem(table);
		if (style) {
			UiFactory.builder.showPanelStyled(languageMenu, 29, table, true, true);
		} else {
			UiFactory.showTitlePanel(languageMenu, table);
			languageMenu.setFocusItem(table);
		}
		table.setAnchor(MathUtil.HALF, MathUtil.divide(75, 100));
		return languageMenu;
	}

	/**
	 * Builds an empty dialog with param 9 and shows it at once. Mode 122 paints the background
	 * behind it.
	 */
	private void showExitPrompt() {
		Menu dialog = new Menu(this);
		dialog.setParam(9, null);
		dialog.setLayout(1, 10);
		Game.navigator.show(dialog);
		Game.navigator.refresh();
	}

	private void checkMoreGamesUrl() {
		if (HancockMIDlet.moreGamesUrl.length() > 1) {
			if (!(Game.resources
					.hasResource(HancockMIDlet.moreGamesUrl))) {
				Game.sfx.showError();
				Game.sfx.hideError();
				return;
			}
		} else if (HancockMIDlet.moreGamesUrl.length() == 1) {
			setMode(122);
			showExitPrompt();
		}
	}

	/**
	 * A configured demo URL is checked against the resources, and a miss flashes the error. With
	 * no URL, a dialog shows text 243 with command 9.
	 */
	public final void checkDemoUrl() {
		if (HancockMIDlet.demoUrl.length() > 0) {
			if (!Game.resources
					.hasResource(HancockMIDlet.demoUrl)) {
				Game.sfx.showError();
				Game.sfx.hideError();
				return;
			}
		} else {
			Menu dialog = new Menu(this);

			MenuItem label = UiFactory.builder.createTextLabel(243);
			dialog.setCommand(9, null);
			dialog.setLayout(97, 1);
			dialog.addItem(label);
			dialog.setFocusItem(label);
			Game.navigator.show(dialog);
		}
	}

	/**
	 * Only 3001 does anything. It registers a level list for the main instance's current level and
	 * selects it. Every other id passed from handleCommand falls through.
	 */
	private void handleAction(int commandId) {
		switch (commandId) {
		case 3001:
			int levelId = UiFactory.mainInstance.level;
			MenuScreen owner = MenuScreen.instance;
			new Integer(mainMenuItemId);
			Menu levelDialog = UiFactory.buildCellList(owner, levelId);
			this.levelDialogId = Game.navigator.addMenu(levelDialog);

			Game.navigator.select(this.levelDialogId);
			break;
		default:
			break;
		}
	}

	private void refreshChapterMenu() {
		showChapterMenu();
	}
	
	/**
	 * Builds the chapter and level pickers and the two locked-content notices. It must follow
	 * buildMenu, which sets mainMenuItemId. The two picker ids are stored before the locked menus
	 * are built, because their command 1 returns to those pickers.
	 */
	private void buildSideMenus() {
		Menu infoMenu = new Menu(instance);
		Game.navigator.addMenu(infoMenu);
		// chapters dialog
		Menu chapterDialog = UiFactory.buildLevelList(instance, 1, new Integer(this.mainMenuItemId));
		this.chapterDialogId = Game.navigator.addMenu(chapterDialog);

		Menu levelDialog = UiFactory.buildCellList(instance, 0);
		this.levelDialogId = Game.navigator.addMenu(levelDialog);
		Menu chapterLockedMenu = new Menu(instance);
		this.chapterLockedItemId = Game.navigator.addMenu(chapterLockedMenu);
		Menu levelLockedMenu = new Menu(instance);
		this.levelLockedItemId = Game.navigator.addMenu(levelLockedMenu);
		MenuItem infoLabel = UiFactory.builder.createTextLabel(211);
		infoLabel.visible = true;
		infoMenu.setLayout(6, 1);
		// The info menu's command 600 opens a fresh chapter picker through showChapterMenu.
		infoMenu.setCommand(600, null);
		infoMenu.addItem(infoLabel);
		infoMenu.setFocusItem(infoLabel);

		MenuItem chapterLockedLabel = UiFactory.builder.createTextLabel(198);
		chapterLockedMenu.addItem(chapterLockedLabel);
		chapterLockedMenu.setLayout(6, 1);
		// Commands 603 and 602 select these notices. Dismissing one goes back to the chapter or
		// level picker that was registered just above.
		chapterLockedMenu.setCommand(1, new Integer(chapterDialogId));
		UiFactory.builder.showPanel(chapterLockedMenu, 195, chapterLockedLabel);

		MenuItem levelLockedLabel = UiFactory.builder.createTextLabel(199);
		levelLockedMenu.addItem(levelLockedLabel);
		levelLockedMenu.setLayout(6, 1);
		levelLockedMenu.setCommand(1, new Integer(levelDialogId));
		UiFactory.builder.showPanel(levelLockedMenu, 196, levelLockedLabel);
	}

}
