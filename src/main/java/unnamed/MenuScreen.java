package unnamed;

import com.norlania.hancock.HancockMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen implements ScreenListener {
	public static MenuScreen instance;
	
	private static boolean fastLoad = false;

	public short mainItemId, currentLevel;
	public short saveItemId, continueItemId, resultItemId, gameItemId;
	public short scoreItemId, replayItemId, backItemId;
	public Image backgroundImage;

	private int textIndex;
	private char[] password = { };

	public MenuScreen self;
	public short levelDialogId;

	public boolean brighten = true;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_LARGE);
	public int fadeLevel = 0;
	public String labelText = "";
	private short dialogId;
	private short exitItemId, helpItemId;

	public MenuScreen(GameApp app) {
		super(app);
		instance = this;
		self = this;
	}

	public final void exitToMenu() {
		super.exitToMenu();
		Game.audio.stop();
		buildMenu();
		self.buildSideMenus();
		if (fastLoad)
			setMode(114);
		else
			setMode(110);
		handleResult();
	}

	private void handleResult() {
		switch (resultCode) {
		case 88:
			Game.navigator.select(backItemId);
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

	public final void onModeEnter() {
		Menu scoreMenuNext;
		switch (mode) {
		case 110:
			timeMark = 2000;
			break;
		case 111:
			timeMark = 2000;
			break;
		case 112:
			short item = currentLevel;
			if (Game.proMode && HancockMIDlet.defaultLanguage.equals("PEFIGS")) {
				scoreMenuNext = buildLanguageMenu(false, true, false);
				Game.navigator.show(scoreMenuNext);
			} else {
				scoreMenuNext = buildOptionMenu(item);
				Game.navigator.show(scoreMenuNext);
			}
			Game.navigator.refresh();
			break;
		case 114:
			if (resultCode == 1) {
				self.handleAction(3001);
			} else {
				Game.navigator.select(currentLevel);
			}
			Game.navigator.refresh();
			break;
		default:
			break;
		}
	}

	public final void onModeExit() {
		switch (mode) {
		case 112:
			Game.screens.switchTo(32);
			break;
		default:
			break;
		}
	}

	public final void paintMode(Graphics g) {
		super.paintMode(g);
		switch (mode) {
		case 110:
			fillAndDraw(g, Game.screens.getImage(32, 0), 0);
			labelText = Util.getString(246);
			font.stringWidth(labelText);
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

	private static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Screen.width, Screen.height);
	}

	private static void fillAndDraw(Graphics g, Drawable drawable, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, Screen.width, Screen.height);
		drawable.draw(g, Screen.width >> 1, Screen.height >> 1, 0);
	}

	public final boolean isReady() {
		new StringBuffer("LOAD RESOURCE PIECE: ").append(this)
				.append(" loader: ").append(scrollPos).toString();

		if (fastLoad) {
			scrollStep = 4;
		}
		switch (scrollPos) {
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
			Game.screens.loadResource(33);
			Util.clearLoader(null);
			return true;
		default:
			break;
		}
		scrollPos++;
		return false;
	}

	public final boolean reset() {
		super.reset();
		backgroundImage = null;
		return true;
	}

	private Menu buildSaveDialog(boolean mainMenu) {
		Menu saveMenu;
		MenuItem titleLabel;
		if (saveItemId > 0) {
			Game.navigator.removeItem(saveItemId);
		}
		saveMenu = new Menu(this);
		String copyrightInfo;
		copyrightInfo = Game.getText(new String[] { HancockMIDlet.supportMail,
			HancockMIDlet.instance.getVersion() }, 68);
		titleLabel = UiFactory.createTitleLabel(copyrightInfo);
		if (mainMenu) {
			saveMenu.setLayout(1, 10);
			saveMenu.setParam(168, new Boolean(mainMenu));
		} else {
			saveMenu.setLayout(6, 1);
			saveMenu.setCommand(168, new Boolean(mainMenu));
		}
		saveMenu.setAction(160, null);
		titleLabel.setAnchor(MathUtil.HALF, MathUtil.divide(55, 100));
		saveMenu.addItem(titleLabel);
		saveMenu.setFocusItem(titleLabel);
		UiFactory.builder.showPanelFull(saveMenu, 27, 0);
		return saveMenu;
	}

	private Menu buildScoreMenu(boolean mainMenu, String[] names, int[] scores) {
		MenuItem scoreMenuRow;
		MenuItem[] nameItems;
		MenuItem[] itemsArray1;

		Menu scoreMenu = new Menu(this);
		if (!mainMenu) {
			Game.navigator.removeItem(saveItemId);
			Menu saveDialog = buildSaveDialog(false);
			saveItemId = Game.navigator.addMenu(saveDialog);
			scoreMenu.setLayout(6, 1);
			scoreMenu.setCommand(1, new Integer(saveItemId));
		} else {
			scoreMenu.setLayout(1, 10);
			scoreMenu.setParam(168, new Boolean(true));
		}

		scoreMenuRow = MenuItem.createGroup();

		int offset = MathUtil.toInt(MathUtil.multiply(Screen.unit,
				MathUtil.divide(5, 12)));

		nameItems = new MenuItem[scores.length];
		MenuItem[] scoreItems = new MenuItem[scores.length];
		itemsArray1 = new MenuItem[scores.length];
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
			itemsArray1[i] = MenuItem.createRow();
			itemsArray1[i].appendItem(nameItems[i]);
			itemsArray1[i].appendItem(scoreItems[i]);
			scoreMenuRow.addChild(itemsArray1[i]);
		}
		scoreMenuRow.setSpacing(-5);
		scoreMenuRow.addChild(MenuItem.SEPARATOR);
		scoreMenu.setFocusItem(scoreMenuRow);
		scoreMenu.addItem(scoreMenuRow);
		scoreMenuRow.setAlign(0x21);
		scoreMenuRow.setAnchor(MathUtil.HALF, MathUtil.divide(10, 10));
		scoreMenuRow.setPadding(MathUtil.NINE_TENTHS, MathUtil.divide(8, 9));
		scoreMenuRow.visible = false;
		scoreMenuRow.layout();
		scoreMenuRow.measure();
		UiFactory.builder.showPanelFull(scoreMenu, 26, 0);
		return scoreMenu;
	}

	private void buildMenu() {
		MenuItem systemLabel;
		Menu chooseStartPoint = new Menu(this);
		Game.navigator.addMenu(chooseStartPoint);
		Menu mainMenu = new Menu(this);
		this.mainItemId = Game.navigator.addMenu(mainMenu);
		Menu mainOptionsMenu = new Menu(this);
		this.currentLevel = Game.navigator.addMenu(mainOptionsMenu);
		Menu levelDialog = new Menu(this);
		this.resultItemId = Game.navigator.addMenu(levelDialog);
		Menu dialog = new Menu(this);
		this.saveItemId = Game.navigator.addMenu(dialog);

		Menu statusMenu = new Menu(this);
		Game.navigator.addMenu(statusMenu);

		Menu continueMenu = UiFactory.builder.buildLoadScreen(0x1F5, true);
		continueItemId = Game.navigator.addMenu(continueMenu);

		short selectLevel = 25;

		Menu levelMap = UiFactory.builder.buildScreenFull(this, 3, 7, null, 4, 1,
				new Integer(this.currentLevel), selectLevel, true);
		this.gameItemId = Game.navigator.addMenu(levelMap);
		Menu result = new Menu(this);
		this.scoreItemId = Game.navigator.addMenu(result);

		Menu replayMenu = new Menu(this);
		this.replayItemId = Game.navigator.addMenu(replayMenu);
		Menu advSettings = new Menu(this);
		Game.navigator.addMenu(advSettings);

		Menu backfromInfo = new Menu(this);
		this.backItemId = Game.navigator.addMenu(backfromInfo);

		levelDialog.setLayout(1, 10);
		levelDialog.setParam(1, new Integer(currentLevel));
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
		MenuItem all = MenuItem.createRow();
		MenuItem allRow2 = MenuItem.createRow();
		MenuItem allRow3 = MenuItem.createRow();
		MenuItem allRow4 = MenuItem.createRow();
		MenuItem allRow5 = MenuItem.createRow();
		MenuItem.createRow();
		all.appendItem(name1);
		all.appendItem(score1);
		allRow2.appendItem(name2);
		allRow2.appendItem(score2);
		allRow3.appendItem(name3);
		allRow3.appendItem(score3);
		allRow4.appendItem(name4);
		allRow4.appendItem(score4);
		allRow5.appendItem(name5);
		allRow5.appendItem(score5);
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
		MenuItem wynikTabela;
		wynikTabela = MenuItem.createGroup();
		wynikTabela.addChild(all);
		wynikTabela.addChild(allRow2);
		wynikTabela.addChild(allRow3);
		wynikTabela.addChild(allRow4);
		wynikTabela.addChild(allRow5);
		wynikTabela.setSpacing(-5);

		UiFactory.builder.showPanelSound(levelDialog, 26,
				wynikTabela, false);
		wynikTabela.setSize(Screen.width, Screen.height);

		MenuItem startItem = MenuItem.createIcon(245);
		MenuItem loadItem = null;
		if (HancockMIDlet.demoMode) {
			loadItem = MenuItem.createIcon(244);
		} else {
			loadItem = MenuItem.createIcon(21);
		}
		MenuItem saveItem = MenuItem.createIcon(26);
		MenuItem highscoresItem = MenuItem.createIcon(23);
		systemLabel = MenuItem.createIcon(27);
		MenuItem creditsItem;
		creditsItem = MenuItem.createIcon(28);
		MenuItem exitItem = MenuItem.createIcon(7);
		if (HancockMIDlet.demoMode) {
			startItem.setAction((short) 76, null);
			loadItem.setAction((short) 106, new int[] { 0, 101 });
		} else {
			loadItem.setAction((short) 200, null);
		}
		saveItem.setAction((short) 165, new Boolean(true));
		highscoresItem.setAction((short) 1,
				new Integer(continueItemId));
		systemLabel.setAction((short) 166, null);
		creditsItem.setAction((short) 172, null);
		exitItem.setAction((short) 1,
				new Integer(gameItemId));

		MenuItem bottomMenu;
		bottomMenu = MenuItem.createGroup();
		bottomMenu.setSpacing(3);
		if (HancockMIDlet.demoMode) {
			bottomMenu.addChild(startItem);
		}
		bottomMenu.addChild(loadItem);
		bottomMenu.addChild(saveItem);
		if (HancockMIDlet.moreGamesUrl.length() > 0) {
			MenuItem button = MenuItem.createIcon(241); // more games
			button.setAction((short) 250, null);
			bottomMenu.addChild(button);
		}
		bottomMenu.addChild(highscoresItem);
		bottomMenu.addChild(creditsItem);
		bottomMenu.addChild(systemLabel);
		bottomMenu.addChild(exitItem);

		UiFactory.builder.showPanelSound(mainOptionsMenu, 97,
				bottomMenu, true);
		mainOptionsMenu.setLayout(5, 7);
		mainOptionsMenu.setParam(1, new Integer(gameItemId));
		bottomMenu.setPadding(MathUtil.HALF, MathUtil.divide(45, 100));
		bottomMenu.setAnchor(MathUtil.HALF, MathUtil.divide(75, 100));
		mainOptionsMenu.setOption(161, null);

		backfromInfo.setLayout(6, 1);
		backfromInfo.setAction(160, null);
		backfromInfo.setCommand(240, UiFactory.buildScoreEntry(backfromInfo, true, false));
		MenuItem level;
		level = MenuItem.createGroup();

		MenuItem item = MenuItem.createLabel("Chapter1 Lev1");
		MenuItem item2 = MenuItem.createLabel("Chapter1 Lev2");
		MenuItem item3 = MenuItem.createLabel("Chapter1 Lev3");
		MenuItem item4 = MenuItem.createLabel("Chapter2 Lev1");
		MenuItem item5 = MenuItem.createLabel("Chapter3 Lev1");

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
		chooseStartPoint.setParam(1, new Integer(currentLevel));
		chooseStartPoint.setAction(160, null);
		chooseStartPoint.addItem(level);
		UiFactory.builder.showPanel(chooseStartPoint, 97, level);

		String copyrightInfo;
		copyrightInfo = Game.getText(new String[] { HancockMIDlet.supportMail,
			HancockMIDlet.instance.getVersion() }, 68);
		systemLabel = UiFactory.createTitleLabel(copyrightInfo);
		dialog.setLayout(1, 10);
		dialog.setParam(1, new Integer(currentLevel));
		dialog.setOption(8, systemLabel);
		dialog.setAction(160, null);
		dialog.addItem(systemLabel);
		dialog.setFocusItem(systemLabel);
		UiFactory.builder.showMessage(dialog, 27);

		mainMenu.visible = false;
		mainMenu.scrollable = true;
		mainMenu.setCommand(1, new Integer(currentLevel));
		mainMenu.setAction(101, null);
		level = MenuItem.createIcon(75);
		level.setAnchor(MathUtil.HALF, MathUtil.TWO_THIRDS);
		mainMenu.addItem(level);

		result.setLayout(6, 10);
		result.setCommand(201, null);
		result.setParam(1, new Integer(currentLevel));
		MenuItem goToMainMenuItem = UiFactory.builder.createTextLabel(36);
		result.addItem(goToMainMenuItem);
		result.setFocusItem(goToMainMenuItem);
		goToMainMenuItem.focusable = true;
		goToMainMenuItem.visible = true;
		replayMenu.setLayout(5, 10);
		replayMenu.setParam(1, new Integer(currentLevel));
		MenuItem replayItem = MenuItem.createIcon(6);
		MenuItem goToNewGameItem = MenuItem.createIcon(37);
		replayItem.setAction((short) 600, null);
		goToNewGameItem.setAction((short) 1, new Integer(scoreItemId));

		MenuItem row;
		row = MenuItem.createGroup();
		row.addChild(replayItem);
		row.addChild(goToNewGameItem);

		UiFactory.builder.showPanel(replayMenu, 21, row);
		row.setPadding(MathUtil.HALF, MathUtil.divide(45, 100));
		row.setAnchor(MathUtil.HALF, MathUtil.divide(75, 100));
	}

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

	private void checkPassword() {
		char c;
		if (textIndex < password.length) {
			if (Game.navigator.currentItem() == saveItemId
					&& Util.isPressed((byte) (c = password[textIndex]))) {
				if (++textIndex == password.length) {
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
				res = buildOptionMenu(currentLevel);
				Game.navigator.show(res);
			} else {
				returnToMain();
			}
			break;
		default:
			break;
		}
	}

	private void refreshDialog() {
		if (self.dialogId > 0) {
			Game.navigator.removeItem(self.dialogId);
		}
		Menu levelDialog = UiFactory.buildLevelList(instance, 1,
				new Integer(this.currentLevel));
		self.dialogId = Game.navigator.addMenu(levelDialog);

		Game.navigator.select(self.dialogId);
	}

	public final void onBack() {
		mode = 114;
		Game.navigator.select(currentLevel);
	}

	public final void returnToMenu() {
		setMode(114);
		Game.navigator.select(currentLevel);
	}

	public final void returnToMain() {
		setMode(114);
		Game.navigator.select(continueItemId);
	}

	public final void handleCommand(int commandId, Object option) {
		Menu levelMap;
		Menu resultMenu;
		Game.navigator.sendCommand(commandId, option);
		super.handleCommand(commandId, option);
		switch (commandId) {
		case 73:
			Menu loadScreenMenu;

			loadScreenMenu = UiFactory.builder.buildScreenFull(this, 3,
					74, null, 4, 1, new Integer(continueItemId), 58, true);
			levelMap = loadScreenMenu;
			Game.navigator.show(levelMap);
			break;
		case 74:
			Game.sfx.resumeTrack();
			Game.navigator.select(continueItemId);
			break;
		case 101:
			mode = 114;
			Game.screens.switchTo(32);
			break;
		case 102:
			Boolean music;
			int returnItemId;

			Object[] optionsArray = (Object[]) option;
			music = ((Boolean) optionsArray[0]);
			returnItemId = ((Integer) optionsArray[1]).intValue();
			if (music.booleanValue()) {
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
			int languageId = ((Integer) option).intValue();
			Game.sfx.playTrack((byte) languageId);
			buildMenu();
			Game.sfx.stopTrack();
			levelMap = buildOptionMenu(mainItemId);
			Game.navigator.show(levelMap);
			break;
		case 104:
			BaseScreen newScreen = (BaseScreen) option;
			Game.pushScreen(newScreen);
			break;
		case 106:
			int[] chapterAndLevel = (int[]) option;
			int chapter = chapterAndLevel[0];
			int level = chapterAndLevel[1];
			int zforw = level % 100;

			UiFactory.mainInstance.setPosition(chapter, zforw - 1);
			new StringBuffer("Entered EVENT_START_FLYGAME, chapter: ")
					.append(chapter).append("  level: ").append(level)
					.toString();
			Game.startScreen(UiFactory.optionsScreen, 0, option);
			break;
		case 130:
			Menu secondLevelMenu = buildOptionMenu(continueItemId);
			Game.navigator.show(secondLevelMenu);
			break;
		case 160:
			textIndex = 0;
			break;
		case 161:
			fastLoad = true;
			break;
		case 165:
			Game.navigator.removeItem(resultItemId);
			resultMenu = buildScoreMenu(true, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			resultItemId = Game.navigator.addMenu(resultMenu);
			Game.navigator.select(resultItemId);
			break;
		case 166:
			Game.navigator.removeItem(saveItemId);
			Menu saveDialog = buildSaveDialog(true);
			saveItemId = Game.navigator.addMenu(saveDialog);
			Game.navigator.select(saveItemId);
			break;
		case 168:
			setMode(114);
			break;
		case 169:
			Game.navigator.sendCommand(8, option);
			break;
		case 170:
			boolean result = ((Boolean) option).booleanValue();
			if (result) {
				resultMenu = buildScoreMenu(true, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			} else {
				resultMenu = buildScoreMenu(true, UiFactory.dataInstance.levelScoreNames[0], UiFactory.dataInstance.levelScoreValues[0]);
			}
			Game.navigator.show(resultMenu);
			break;
		case 172:
			Object[] creditsData = new Object[3];
			creditsData[0] = new Integer(0);
			creditsData[1] = new Boolean(false);
			creditsData[2] = new Integer(currentLevel);
			super.handleCommand(72, creditsData);
			break;
		case 200:
			if (UiFactory.mainInstance.newGame) {
				Game.navigator.select(replayItemId);
				break;
			}
			UiFactory.mainInstance.startNewGame();
			self.onRefresh();
			break;
		case 201:
			UiFactory.mainInstance.startNewGame();
			self.onRefresh();
			break;
		case 202:
			self.handleAction(3001);
			break;
		case 220:
			chapterAndLevel = (int[]) option;
			chapter = chapterAndLevel[0];
			level = chapterAndLevel[1];
			UiFactory.mainInstance.setPosition(chapter, level);
			break;

		case 240:
			MenuItem mItem = (MenuItem) option;
			new StringBuffer("Nowy wpis!!! ").append(mItem.recordText)
					.toString();
			int slot = UiFactory.dataInstance.addHighScore(mItem.recordText);
			new StringBuffer(
					"HancockMain.HiScores.saveResultMainHighScore(mItem.highscoreRecord): ")
					.append(slot).toString();
			Game.navigator.removeItem(resultItemId);
			resultMenu = buildScoreMenu(false, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			resultItemId = Game.navigator.addMenu(resultMenu);
			Game.navigator.select(resultItemId);
			break;
		case 241:
			resultMenu = buildScoreMenu(false, UiFactory.dataInstance.highScoreNames, UiFactory.dataInstance.highScoreValues);
			Game.navigator.show(resultMenu);
			break;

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
				showStartDialog();
			}
			break;
		case 251:
			checkMoreGamesUrl();
			break;
		case 600:
			refreshDialog();
			break;
		case 601:
			int cellId = ((Integer) option).intValue();
			if (self.levelDialogId > 0) {
				Game.navigator.removeItem(self.levelDialogId);
			}

			Menu levelDialog = UiFactory.buildCellList(this, cellId);
			self.levelDialogId = Game.navigator.addMenu(levelDialog);

			Game.navigator.select(self.levelDialogId);
			break;
		case 602:
			Game.navigator.select(self.helpItemId);
			break;
		case 603:
			Game.navigator.select(self.exitItemId);
			break;
		default:
			break;
		}
		self.handleAction(commandId);
	}

	private Menu buildOptionMenu(int menuItemId) {
		Menu optionsMenu;
		Object[] optionsArray;
		Object[] disabledArray;
		Boolean isChecked;
		Boolean notChecked;
		Integer returnMenuItemId;
		isChecked = new Boolean(true);
		notChecked = new Boolean(false);
		returnMenuItemId = new Integer(menuItemId);

		optionsArray = new Object[2];
		optionsArray[0] = isChecked;
		optionsArray[1] = returnMenuItemId;

		short textId = 69;

		disabledArray = new Object[2];

		disabledArray[0] = notChecked;
		disabledArray[1] = returnMenuItemId;

		optionsMenu = UiFactory.builder.buildScreenFull(this, 3, 102,
				optionsArray, 4, 102, disabledArray, textId, false);
		optionsMenu.setAction(101, null);
		return optionsMenu;
	}

	public final Menu buildLanguageMenu(boolean ingame, boolean style, boolean sub) {
		Menu languageMenu = new Menu(this);
		int callerScreenID = 131;
		if (ingame) {
			callerScreenID = 103;
		}

		MenuItem englishLabel = MenuItem.createLabel("English");
		englishLabel.setAction((short) callerScreenID, new Integer(0));

		MenuItem frenchLabel = MenuItem.createLabel("Fran\u00e7ais");
		frenchLabel.setAction((short) callerScreenID, new Integer(1));

		MenuItem germanLabel = MenuItem.createLabel("Deutsch");
		germanLabel.setAction((short) callerScreenID, new Integer(3));

		MenuItem italianLabel = MenuItem.createLabel("Italiano");
		italianLabel.setAction((short) callerScreenID, new Integer(2));

		MenuItem spanishLabel = MenuItem.createLabel("Espa\u00f1ol");
		spanishLabel.setAction((short) callerScreenID, new Integer(4));

		MenuItem portugueseLabel = MenuItem.createLabel("Portugu\u00eas");
		portugueseLabel.setAction((short) callerScreenID, new Integer(5));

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

	private void showStartDialog() {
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
			showStartDialog();
		}
	}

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

	private void handleAction(int commandId) {
		switch (commandId) {
		case 3001:
			int levelId = UiFactory.mainInstance.level;
			MenuScreen owner = MenuScreen.instance;
			new Integer(currentLevel);
			Menu levelDialog = UiFactory.buildCellList(owner, levelId);
			this.levelDialogId = Game.navigator.addMenu(levelDialog);

			Game.navigator.select(this.levelDialogId);
			break;
		default:
			break;
		}
	}

	private void onRefresh() {
		refreshDialog();
	}
	
	private void buildSideMenus() {
		Menu refresh = new Menu(instance);
		Game.navigator.addMenu(refresh);
		// levels dialog
		Menu cellDialog = UiFactory.buildLevelList(instance, 1, new Integer(this.currentLevel));
		this.dialogId = Game.navigator.addMenu(cellDialog);

		Menu levelDialog = UiFactory.buildCellList(instance, 0);
		this.levelDialogId = Game.navigator.addMenu(levelDialog);
		Menu restartMenu = new Menu(instance);
		this.exitItemId = Game.navigator.addMenu(restartMenu);
		Menu helpMenu = new Menu(instance);
		this.helpItemId = Game.navigator.addMenu(helpMenu);
		MenuItem refreshLabel = UiFactory.builder.createTextLabel(211);
		refreshLabel.visible = true;
		refresh.setLayout(6, 1);
		refresh.setCommand(600, null);
		refresh.addItem(refreshLabel);
		refresh.setFocusItem(refreshLabel);

		MenuItem restartLabel = UiFactory.builder.createTextLabel(198);
		restartMenu.addItem(restartLabel);
		restartMenu.setLayout(6, 1);
		restartMenu.setCommand(1, new Integer(dialogId));
		UiFactory.builder.showPanel(restartMenu, 195, restartLabel);

		MenuItem helpLabel = UiFactory.builder.createTextLabel(199);
		helpMenu.addItem(helpLabel);
		helpMenu.setLayout(6, 1);
		helpMenu.setCommand(1, new Integer(levelDialogId));
		UiFactory.builder.showPanel(helpMenu, 196, helpLabel);
	}

}
