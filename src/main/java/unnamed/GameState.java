/*
 * Abstract base for a screen state, driven each frame by update and paint. State 1 is the loading
 * phase: update waits until the game is unpaused and isReady holds, marks it started, and on the
 * next update switches to state 0 and shows the main menu. The menu builders register MenuForms
 * with GameCore.uiManager and keep the returned screen ids in fields, which later event handling,
 * showPagedMenu and showPauseMenu look up. A builder must therefore run before those ids are used.
 * onEvent is the MenuListener entry point for those menus, and it acts through the shared GameCore
 * singletons.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameState implements MenuListener {

	public GameCanvas display;
	/**
	 * Static, so a single message is shared by every state.
	 */
	public static String errorMsg = "";
	public int nextState;
	public Object nextParam;
	/**
	 * Marks that loading has finished; restart clears it.
	 */
	private boolean started;
	public int state;
	public int frameTime;
	public int frameTimeFixed;
	public long startTime;
	/**
	 * loadingStep and loadingSteps are passed to drawLoading as the loading progress.
	 */
	public int loadingStep = 0;
	public int loadingSteps = 1;
	public long lastSwitchTime;
	public Widget soundChoice;
	public Widget languageButton;
	public int pauseMenuId;
	public int infoMenuId;
	public int quitToMenuDialogId;
	public int quitGameDialogId;
	public int waitMenuId;
	public int restartDialogId;
	public boolean transitioning;

	/**
	 * Sets a frame interval of 10 and a key repeat delay of 300 on the shared canvas each time a
	 * state is constructed.
	 */
	public GameState(GameCanvas display) {
		this.display = display;
		this.startTime = System.currentTimeMillis();
		this.display.setFrameInterval(10);
		this.display.setKeyRepeatDelay(300);
	}

	/**
	 * Puts the state back into loading (state 1) at step 0, so the next update waits for isReady
	 * again.
	 */
	public boolean restart() {
		this.loadingStep = 0;
		this.started = false;
		setState(1);
		return true;
	}

	/**
	 * Drops any pending next state and resets every shared subsystem, including all registered
	 * screens.
	 */
	public boolean resetAll() {
		this.nextState = -1;
		this.nextParam = null;
		GameCore.uiManager.clearScreens();
		GameCore.audioInstance.stopAllSounds();
		GameCore.gobInstance.resetGobs();
		GameCore.animInstance.resetAnimations();
		GameCore.gameElements.clearActorSets();
		return true;
	}

	public void setNext(int state, Object param) {
		this.nextState = state;
		this.nextParam = param;
	}

	/**
	 * onLeave runs while the old state is still stored, and onEnter runs after the new one is set.
	 */
	public void setState(int newState) {
		onLeave();
		this.state = newState;
		onEnter();
	}

	public void onLeave() {
	}

	public void onEnter() {
	}

	/**
	 * clearScreens invalidates every previously stored screen id before both main menus are
	 * rebuilt. Music is started only if it is not already playing.
	 */
	public void showMainMenu() {
		this.display.bindFont(null);
		GameCore.uiManager.clearScreens();
		buildMainMenu();
		GameCore.instance.buildMainMenu();
		if (!GameCore.audioInstance.isMusicPlaying()) {
			GameCore.audioInstance.startMusic();
		}
	}

	/**
	 * Submenus are registered before the buttons that name their ids. Each submenu returns to
	 * pauseMenuId. The restart button is only added when withRestart is set, and otherwise
	 * restartDialogId keeps its earlier value.
	 */
	public void buildMenus(MenuListener listener, boolean withRestart) {
		// The pause menu is registered first so that its id can serve as the return target of
		// every dialog built below.
		MenuForm pauseMenu = new MenuForm(listener);
		this.pauseMenuId = GameCore.uiManager.addScreen(pauseMenu);
		MenuForm quitToMenuDialog = CityScreen.menuFactory.buildMenu(listener, 3, 6, null,
				4, 4, new Integer(this.pauseMenuId), 24,
				true);
		this.quitToMenuDialogId = GameCore.uiManager.addScreen(quitToMenuDialog);
		MenuForm quitGameDialog = CityScreen.menuFactory.buildMenu(listener, 3, 7, null,
				4, 4, new Integer(this.pauseMenuId), 25, true);
		this.quitGameDialogId = GameCore.uiManager.addScreen(quitGameDialog);
		if (withRestart) {
			MenuForm restartDialog = CityScreen.menuFactory.buildMenu(listener, 3, 709, null,
					4, 4, new Integer(this.pauseMenuId), 214, true);
			this.restartDialogId = GameCore.uiManager.addScreen(restartDialog);
		}
		Widget title = Widget.createScrollList();
		Widget logo = Widget.createImage((short) 30, 10);
		Widget tagLine = Widget.createLabel(74);
		// Created even when withRestart is false; it is only added to the list when restart is
		// wanted.
		Widget restartButton = Widget.createLabel(12);
		restartButton.setEvent((short) 4, new Integer(this.restartDialogId));
		Widget soundToggle = GameCore.instance.createSoundChoice();
		soundToggle.setChangeEvent((short) 60);
		Widget mainMenuButton = Widget.createLabel(97);
		mainMenuButton.setEvent((short) 4, new Integer(this.quitToMenuDialogId));
		Widget quitButton = Widget.createLabel(9);
		quitButton.setEvent((short) 4, new Integer(this.quitGameDialogId));
		tagLine.setVisible(false);
		Widget continueButton = Widget.createLabel(6);
		continueButton.setEvent((short) 3, null);
		Widget label = Widget.createLabel(28);
		Integer defaultIndex = new Integer(0);
		Boolean autoLeft = new Boolean(true);
		// Parameters read by event 72 in showPagedMenu, in the order {Integer, Boolean, MenuForm}.
		Object[] params = { defaultIndex, autoLeft, pauseMenu };
		label.setEvent((short) 72, params);
		Widget startBox = CityScreen.menuFactory.createMenuList(false, true);
		startBox.setSizeRes(FixedMath.ONE,
				FixedMath.HALF);
		startBox.add(continueButton);
		if (withRestart) {
			startBox.add(restartButton);
		}
		startBox.add(soundToggle);
		startBox.add(mainMenuButton);
		startBox.add(quitButton);
		continueButton.setSelected(true);
		startBox.setBorder(7);
		startBox.fitHeight();
		startBox.computeVisible();
		startBox.layoutChildren();
		pauseMenu.setBackCommand(3, null);
		pauseMenu.setBlockFire(false);
		pauseMenu.setSoftkeyLabels(5, 1);
		// Places the tag line above the list by its height plus a quarter. With a content height
		// of 16, y = startBox y - 16 - 4 = startBox y - 20, and the logo then sits 8 below the tag
		// line's y.
		tagLine.moveTo(Screen.mapWidth >> 1, startBox.getAbsY()
				- tagLine.getContentHeight() - (tagLine.getContentHeight()
				>> 2));
		logo.moveTo(tagLine.getX(),
				tagLine.getY() + (tagLine.getContentHeight() >> 1));
		logo.applyAnchor(3);
		// Starting at x = -1 with width mapWidth + 2 makes the panel overhang one pixel on each
		// side. With a list height of 100 and a tag line height of 16, the height is 100 + 32 + 4
		// = 136.
		title.moveTo(-1, tagLine.getAbsY()
				- (tagLine.getContentHeight() >> 1));
		title.setSize(Screen.mapWidth + 2,
				startBox.getContentHeight() + tagLine.getContentHeight() * 2
						+ (tagLine.getContentHeight() >> 2));
		title.setVisible(true);
		title.setFilled(true);
		title.applyAnchor(20);
		pauseMenu.addItem(title);
		pauseMenu.addItem(startBox);
		pauseMenu.addItem(logo);
		pauseMenu.addItem(tagLine);
		// Only startBox is a command, so the form's key handling reaches the buttons through it.
		pauseMenu.addCommand(startBox);
	}

	public void buildPauseMenu(boolean gameScreen) {
		// The non-game variant stores its screen in infoMenuId; the game variant stores it in
		// pauseMenuId.
		if (!gameScreen) {
			MenuForm pauseMenu = new MenuForm(this);
			this.infoMenuId = GameCore.uiManager.addScreen(pauseMenu);
			Widget text = CityScreen.menuFactory.createLabel(GameCore.instance
					.getPauseText()
					+ "\n" + GameCore.instance.getContinueText());
			text.setFilled(true);
			pauseMenu.setSoftkeysVisible(false);
			pauseMenu.setLeftCommand(3, null);
			pauseMenu.setAutoLeft(true);
			pauseMenu.setBlockFire(false);
			pauseMenu.addItem(text);
			pauseMenu.setBackCommand(3, null);
		} else {
			MenuForm pauseMenu = new MenuForm(this);
			pauseMenu.setName("MAIN MENU PAUSE SCREEN");
			this.pauseMenuId = GameCore.uiManager.addScreen(pauseMenu);
			pauseMenu.setSoftkeyLabels(1, 1);
			pauseMenu.setLeftCommand(3, null);
			pauseMenu.setSoftkeysVisible(false);
			pauseMenu.setAutoLeft(true);
			Widget info = CityScreen.menuFactory.createResourceLabel(88);
			info.setFilled(true);
			pauseMenu.addItem(info);
			pauseMenu.setBackCommand(3, null);
			// Only the game screen variant publishes its menu to GameCore.instance.overlayMenu.
			GameCore.instance.overlayMenu = pauseMenu;
		}
	}

	/**
	 * Registers the wait, info and pause screens, overwriting waitMenuId, infoMenuId and
	 * pauseMenuId from any earlier build.
	 */
	public void buildMainMenu() {
		MenuForm waitMenu = CityScreen.menuFactory.buildMenu(GameCore.instance, 1,
				0, null, 1, 0, null, 81, true);
		this.waitMenuId = GameCore.uiManager.addScreen(waitMenu);
		waitMenu.setSoftkeysVisible(false);
		MenuForm infoMenu = CityScreen.menuFactory.buildMenu(GameCore.uiManager,
				6, 3, null, 1, 0, null, 74,
				false);
		this.infoMenuId = GameCore.uiManager.addScreen(infoMenu);
		infoMenu.setBackCommand(3, null);
		MenuForm pauseMenu = new MenuForm(this);
		pauseMenu.setName("MAIN MENU PAUSE SCREEN");
		this.pauseMenuId = GameCore.uiManager.addScreen(pauseMenu);
		pauseMenu.setSoftkeyLabels(1, 1);
		pauseMenu.setLeftCommand(3, null);
		pauseMenu.setSoftkeysVisible(false);
		pauseMenu.setAutoLeft(true);
		Widget info2 = CityScreen.menuFactory.createResourceLabel(88);
		info2.setFilled(true);
		pauseMenu.addItem(info2);
		pauseMenu.setBackCommand(3, null);
	}

	public void update() {
		// transitioning is true only for the one update on which loading completes.
		this.transitioning = false;
		switch (this.state) {
		case 1:
			if (!this.started) {
				// While paused, this returns before processEvents, so events wait until play
				// resumes.
				if (GameCore.instance.isPaused()) {
					return;
				}
				if (isReady()) {
					this.started = true;
					this.transitioning = true;
				}
			} else {
				setState(0);
				showMainMenu();
			}
		}
		// Events are polled here only when this state is not GameCore.instance itself.
		if (this != GameCore.instance) {
			processEvents();
		}
	}

	public void processEvents() {
		switch (GameCore.uiManager.getEventType()) {
		case 72:
			showPagedMenu();
			break;
		case 76:
			MainMenuScreen.instance.openStoreUrl();
			GameCore.uiManager.clearEvent();
			break;
		default:
			break;
		}
	}

	public void backToMain() {
		showMainMenu();
	}

	/**
	 * Runs over two updates. At event count 0 it shows the wait screen and bumps the count; at
	 * count 1 it builds the paged menu, shows it, and clears the event.
	 */
	private void showPagedMenu() {
		int step = GameCore.uiManager.getEventCount();
		Object[] params = (Object[]) GameCore.uiManager
				.getLastEventParam();
		int itemId = ((Integer) params[0]).intValue();
		boolean topLevel = ((Boolean) params[1])
				.booleanValue();
		short param = ((Integer) params[2]).shortValue();
		switch (step) {
		case 0:
			if (topLevel) {
				GameCore.uiManager.setOverlayScreenById(this.waitMenuId);
			} else {
				GameCore.uiManager.showScreen(this.waitMenuId);
			}
			GameCore.uiManager.incrementEventCount();
			break;
		case 1:
			MenuForm menu = CityScreen.menuFactory.createPagedMenu(itemId, topLevel,
					param);
			if (!topLevel) {
				GameCore.uiManager.setCurrentScreen(menu);
			} else {
				GameCore.uiManager.setOverlayScreen(menu);
			}
			this.lastSwitchTime = System.currentTimeMillis();
			// Spins the calling thread for 300 ms after the switch before the event is cleared.
			while (System.currentTimeMillis() - this.lastSwitchTime < 300L) {
			}
			GameCore.uiManager.clearEvent();
			break;
		}
	}

	/**
	 * Draws only during loading (state 1); any other state draws nothing here.
	 */
	public void paint(Graphics g) {
		switch (this.state) {
		case 1:
			paintGame(g);
			break;
		}
	}

	public boolean isReady() {
		return true;
	}

	/**
	 * Requires GameCore.instance to be a CityScreen, or the cast throws.
	 */
	public void paintGame(Graphics g) {
		((CityScreen) GameCore.instance).drawLoading(g, this.display, this,
				this.loadingStep, this.loadingSteps);
	}

	public void onKeyPressed(int event, MenuForm source) {
	}

	public void onEvent(int id, Object param) {
		// Every event goes to uiManager first, whether or not a case below handles it.
		GameCore.uiManager.onEvent(id, param);
		switch (id) {
		case 6:
			GameCore.instance.resumeGame();
			GameCore.switchScreen(CityScreen.menuState);
			FlyGameScreen.instance.soundOn = true;
			break;
		case 9:
			MainMenuScreen.instance.enterMainMenu();
			break;
		case 10:
			MainMenuScreen.instance.showOptionsMenu();
			break;
		case 52:
			if (GameCore.instance.isPaused()) {
				GameCore.instance.resumeGame();
			}
			backToMain();
			break;
		case 53:
			GameCore.switchScreen(CityScreen.menuState, 1, null);
			break;
		case 60:
			// Expects an Integer param. An unmatched mode changes no audio, but the game is still
			// saved.
			int audioMode = ((Integer) param).intValue();
			switch (audioMode) {
			case 0:
				GameCore.audioInstance.setAudioMode(0);
				GameCore.audioInstance.stopMusic();
				break;
			case 1:
				GameCore.audioInstance.setAudioMode(1);
				GameCore.audioInstance.startMusic();
				break;
			case 2:
				GameCore.audioInstance.setAudioMode(2);
				GameCore.audioInstance.stopMusic();
				break;
			}
			GameCore.instance.saveGame();
			break;
		case 61:
			audioMode = GameCore.audioInstance.getAudioMode();
			// soundChoice must be set before event 61 arrives.
			this.soundChoice.setComboIndex(audioMode);
			break;
		case 73:
			MenuForm resetDataDialog = CityScreen.menuFactory.buildMenu(this,
					3, 74, null, 4, 1, new Integer(
							MainMenuScreen.instance.optionsViewId), 58,
					true);
			GameCore.uiManager
					.setCurrentScreen(resetDataDialog);
			break;
		case 74:
			GameCore.instance.resetGameData();
			GameCore.uiManager
					.showScreen(MainMenuScreen.instance.optionsViewId);
			break;
		case 75:
			MenuForm languageMenu = MainMenuScreen.instance
					.createLanguageMenu(false, true,
							true);
			GameCore.uiManager.setCurrentScreen(languageMenu);
			break;
		}
	}

	/**
	 * Ignored while loading. Otherwise audio is paused and the screen stored in pauseMenuId is
	 * shown.
	 */
	public void showPauseMenu() {
		if (this.state == 1) {
			return;
		}
		GameCore.audioInstance.pauseAudio();
		GameCore.instance.pauseWithMenu(this.pauseMenuId);
	}

}
