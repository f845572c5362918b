/*
 * Central game context for the city patrol game. It keeps a 3×2 progress grid of cleared
 * (unlocked) and visited flags, a 4×2 table of best cell scores, and a five-entry high-score list,
 * and it builds the menus that show them. The constructor stores itself in three static
 * references, so the static menu builders reach this same object. updateState is a step machine
 * that runs one step per call: it loads sprites, checks for a save, enters the scene, then the
 * level, and finally quits. Each save method writes its table in row-major order, so the matching
 * load method must be called in the same order on the same stream.
 */
package unnamed;

import com.norlania.hancock.HancockMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CityPatrolScreen extends GameContext {

	// Screens
	public static BaseScreen menuScreen;
	public static BaseScreen optionsScreen;
	public static GameScreen2 helpScreen;
	// Progress grid
	public boolean newGame = false;
	public int level;
	public int stage;
	/**
	 * Indexed [stage][level], meaning 3 rows by 2 columns; visitCell and markCells set these
	 * flags, and isFinalVisited and countVisited read them.
	 */
	private boolean[][] visited;
	/**
	 * Unlocked cells, with the same shape as visited; resetGame and startNewGame leave only [0][0]
	 * set.
	 */
	private boolean[][] cleared;
	/**
	 * Filled with fixed values in initGrids; buildCellList uses a cell's value as an icon ID when
	 * the cell is cleared and as a text ID when it is locked.
	 */
	private int[][] cellIds;        // maps row/col to icon/text IDs

    // Scores
 	private int[][] cellValues;
 	/**
 	 * addHighScore keeps this list in descending order; resetHighScores fills it with 10000, 8000,
 	 * 6000, 4000, 2000.
 	 */
 	public int[] highScoreValues;
 	public String[] highScoreNames;
 	/**
 	 * Three slots of five entries each, filled by initDefaultScores.
 	 */
 	public int[][] slotScores;
 	public String[][] slotNames;
 	
     /**
      * After the constructor runs, all three statics point to the same instance.
      */
     public static CityPatrolScreen mainInstance;
     public static CityPatrolScreen dataInstance;
     public static CityPatrolScreen uiInstance;
     /**
      * Set by buildHelpScreen to the number of help pages (6); the next and previous page indexes
      * wrap modulo this value.
      */
     private byte buttonCount;
   
 	public static Sprite arrowSprite,
            bonusSprite,
            cityPatrolSprite,
            cursorSprite,
            frameSprite,
            lockSprite,
            loaderFrameSprite,
            loaderSprite,
            logoSprite,
            slotSprite,
            rightButtonSprite,
            leftButtonSprite;
	
    /**
     * The statics are assigned before initGrids and initHighScores, which are called through them,
     * so those calls reach this new object.
     */
    public CityPatrolScreen(Draw draw) {
        super(draw);
        uiInstance = dataInstance = mainInstance = this;
        mainInstance.initGrids();
        dataInstance.initHighScores();

        menuScreen = new MenuScreen(draw);
        optionsScreen = new GameState(draw);
        helpScreen = new GameScreen2(draw);
    }

    /**
     * Back is handled only in mode 1, where it deactivates the context; every other mode ignores
     * it.
     */
    public final void handleBack() {
        switch (mode) {
            case 1:
                setActive(false);
                break;
        }
    }

    /**
     * For command 500, arg must be an Integer, otherwise the cast throws; only the value 501 shows
     * the menu's selected item. Command 800, which buildHelpScreen sets when returning outside a
     * game, refreshes the menu.
     */
    public final void onCommand(int id, Object arg) {
        super.onCommand(id, arg);
        switch (id) {
            case 500:
                switch (((Integer) arg).intValue()) {
                    case 501:
                        screenManager.show(MenuScreen.instance.selectedItem);
                        break;
                }
                break;

            case 800:
                MenuScreen.instance.refresh();
                break;
        }
    }

    /**
     * Each call runs the case for the current step, then advances step and returns false; step 4
     * has no case and only advances, and step 5 quits and returns true.
     */
    public final boolean updateState() {
        switch (step) {
            case 0:
                // Step 0 loads resource groups 30 and 31 and creates every sprite that the menu
                // builders and paintLoader depend on.
                saveExists = checkSaveExists();
                resources.load(30);
                CityPatrolScreen.slotSprite = new Sprite((short) 33, 2);
                CityPatrolScreen.leftButtonSprite = new Sprite((short) 33, 0);
                CityPatrolScreen.rightButtonSprite = new Sprite((short) 33, 1);
                CityPatrolScreen.logoSprite = new Sprite((short) 30, 11);
                CityPatrolScreen.lockSprite = new Sprite((short) 30, 9);
                CityPatrolScreen.loaderFrameSprite = new Sprite((short) 30, 9);
                CityPatrolScreen.arrowSprite = new Sprite((short) 30, 3);
                CityPatrolScreen.bonusSprite = new Sprite((short) 30, 6);
                CityPatrolScreen.cityPatrolSprite = new Sprite((short) 30, 1);
                CityPatrolScreen.loaderSprite = new Sprite((short) 30, 2);
                CityPatrolScreen.cursorSprite = new Sprite((short) 30, 7);
                CityPatrolScreen.frameSprite = new Sprite((short) 30, 8);
                resources.load(31);
                SpriteFrame[] frames = resources.loadFrames(31);
                Util.setFrames(frames);
                // ready lets paintLoader draw the listener's description once the sprites and
                // frames exist.
                ready = true;
                break;

            case 1:
                // Step 1 checks for a save again; when a save is found, it restores the default
                // high scores and the default slot tables.
                saveExists = checkSaveExists();
                if (saveExists) {
                    dataInstance.resetHighScores();
                    dataInstance.initDefaultScores();
                }
                break;

            case 2:
                enterScene(sceneInfo.sceneId);
                inMenu = true;
                setActive(true);
                // continueFlag records whether progress was loaded, and onEnter uses it to choose
                // between starting the menu and saving.
                continueFlag = progress.loadProgress(saveExists);
                break;

            case 3:
                enterLevel();
                break;

            case 5:
                Util.quit(null);
                return true;
        }
        ++step;
        return false;
    }

    /**
     * If no progress was loaded, the menu screen is started fresh; otherwise the loaded progress
     * is saved back. Either way the menu is shown in mode 0.
     */
    public final void onEnter() {
        super.onEnter();
        if (!continueFlag) {
         	menuScreen.start();
        } else {
            progress.saveProgress();
        }
        showScreen(menuScreen);
        setMode(0);
    }

    public final MenuItem createMenu() {
        // Two-entry menu built from text IDs 85 and 86, with a gap of 60 between the entries.
        MenuItem m = MenuItem.create(new short[]{85, 86});
        m.gap = 60;
        m.setFont(fonts.font);
        return m;
    }

    /**
     * Clears to black, centres the logo horizontally, then reveals the loader image from the left
     * in proportion to progress/max. For example, a 100-pixel frame with progress 30 of max 60
     * shows 50 pixels. max must be non-zero, because the width uses integer division.
     */
    public final void paintLoader(Graphics g, Draw draw, int progress, int max) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Screen.width, Screen.height);
    	Sprite sprite = logoSprite;
        int x = Screen.width >> 1;
        int barY = (Screen.height >> 1) - 20;
        int labelY = (Screen.height >> 1) + 20;
        int width;
        
        if (sprite != null) {
            SpriteFrame logo = resources.getFrame(sprite);
            width = logo.frameWidth;
        	x -= (width >> 1);
            logo.draw(g, x, barY, 0);
        }
        if (lockSprite != null) {
            SpriteFrame loader = resources.getFrame(lockSprite);
            width = (loader.frameWidth * progress) / max;
            new StringBuffer("paint loader, loader: ").append(progress).append("  max: ").append(max).toString();
            x = Screen.width >> 1;
            // The clip limits drawing to the revealed part, so the bar grows from left to right as
            // progress rises.
            g.setClip(x - (loader.frameWidth / 2), 0, width, Screen.height);
            loader.draw(g, x - (loader.frameWidth / 2), labelY - (loader.frameHeight / 2) + 1, 0);
        }
        g.setColor(0xffff00);
        // Restoring the full-screen clip keeps the description text below from being cut to the
        // bar width.
        g.setClip(0, 0, Screen.width, Screen.height);
        if (ready) {
            g.setColor(0xffffff);
            String desc = listener.getDescription();
            if (desc != null) {
                draw.drawText(g, desc, x, labelY, 3);
            }
        }
    }

	/**
	 * Marks all six cells cleared and visited, then unmarks [2][1]; afterwards isFinalVisited
	 * returns false and countVisited returns 2.
	 */
	public final void markCells() {
        for (int i = 0; i < 3; i++) {
        	new StringBuffer("Pupcia!: ").append(i).toString();

            for (int j = 0; j < 2; j++) {
            	new StringBuffer("Dupcia!: ").append(i).toString();
                cleared[i][j] = true;
                visited[i][j] = true;
            }
        }
        visited[2][1] = false;
    }

	/**
	 * Allocates the grids; cellValues gets one extra row for the bonus total.
	 */
	private void initGrids() {
        visited = new boolean[3][2];
        cleared = new boolean[3][2];
        cellValues = new int[4][2];
        cellIds = new int[3][2];
        cellIds[0][0] = 42;
        cellIds[0][1] = 43;
        cellIds[1][0] = 45;
        cellIds[1][1] = 46;
        cellIds[2][0] = 48;
        cellIds[2][1] = 49;
	}

	/**
	 * Writes 6 booleans in row-major order; loadCleared reads them back in the same order.
	 */
	public final void saveCleared(DataOutputStream out) throws IOException {
        for (int i = 0; i < cleared.length; i++) {
            for (int j = 0; j < cleared[i].length; j++) {
                out.writeBoolean(cleared[i][j]);
            }
        }
    }

	public final void loadCleared(DataInputStream in) throws IOException {
        for (int i = 0; i < cleared.length; i++) {
            for (int j = 0; j < cleared[i].length; j++) {
                cleared[i][j] = in.readBoolean();
            }
        }
    }

    /**
     * Unlike startNewGame, this sets newGame to false and also restores the default high scores.
     */
    public final void resetGame() {
        newGame = false;
        level = 0;

        for (int i = 0; i < cleared.length; i++) {
            for (int j = 0; j < cleared[i].length; j++) {
                cleared[i][j] = false;
                visited[i][j] = false;
            }
        }
        // Only the first cell stays unlocked, so a reset player starts at stage 0, level 0.
        cleared[0][0] = true;
        dataInstance.resetHighScores();
        clearCellValues();
    }


	/**
	 * x is the row (0–2) and y is the column (0–1); values outside these ranges throw.
	 */
	public final boolean isCleared(int x, int y) {
		return cleared[x][y];
	}
	
    public final void saveVisited(DataOutputStream out) throws IOException {
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++) {
                out.writeBoolean(visited[i][j]);
            }
        }
    }

    public final void loadVisited(DataInputStream in) throws IOException {
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++) {
                visited[i][j] = in.readBoolean();
            }
        }
    }

    /**
     * stage is the row and level the column. The last cell (2,1) is only marked visited. A
     * column-1 cell unlocks the first cell of the next row, and a column-0 cell unlocks column 1
     * of its own row. For example, (0,1) unlocks [1][0], and (1,0) unlocks [1][1].
     */
    public final void visitCell(int stage, int level) {
        if (level == 1 && stage == 2) {
            visited[stage][level] = true;
            markDirty();
            return;
        }
        if (level == 1) {
            visited[stage][level] = true;
            cleared[stage + 1][0] = true;
        } else {
            visited[stage][level] = true;
            cleared[stage][level + 1] = true;
        }
        markDirty();
    }

    /**
     * Writes all eight ints, including the bonus row, so the stream holds 32 bytes.
     */
    public final void saveCellValues(DataOutputStream out) throws IOException {
        for (int i = 0; i < cellValues.length; i++) {
            for (int j = 0; j < cellValues[i].length; j++) {
                out.writeInt(cellValues[i][j]);
            }
        }
    }

    public final void loadCellValues(DataInputStream in) throws IOException {
        for (int i = 0; i < cellValues.length; i++) {
            for (int j = 0; j < cellValues[i].length; j++) {
                cellValues[i][j] = in.readInt();
            }
        }
    }

    public final int getCellValue(int row, int col) {
        return cellValues[row][col];
    }

    /**
     * Keeps the best score: if the stored value is 500, a new 300 leaves it unchanged and a new
     * 700 replaces it. markDirty is called only when the value changes.
     */
    public final void raiseCellValue(int stage, int level, int value) {
        if (getCellValue(stage, level) < value) {
            cellValues[stage][level] = value;
            markDirty();
        }
    }

	/**
	 * Adds to the bonus entry in the extra fourth row, which computeTotalScore includes in the
	 * total.
	 */
	public final void addBonus(int value) {
        cellValues[3][0] += value;
	}
	
    /**
     * Zeroes every entry, including the bonus, and marks the data dirty so the cleared table gets
     * stored.
     */
    private void clearCellValues() {
        for (int i = 0; i < cellValues.length; i++) {
            for (int j = 0; j < cellValues[i].length; j++) {
                cellValues[i][j] = 0;
            }
        }
        markDirty();
    }

    /**
     * The level is written as a short, so it round-trips only for values within the short range.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        out.writeBoolean(newGame);
        out.writeShort(level);
    }

    public final void loadState(DataInputStream in) throws IOException {
        newGame = in.readBoolean();
        level = in.readShort();
    }

	public final boolean isFinalVisited() {
		return visited[2][1];
	}

	/**
	 * Counts how many of rows 0 and 1 have their second column visited, giving 0–2; buildLevelList
	 * unlocks the levels up to this count.
	 */
	private int countVisited() {
        int count = 0;
        for (int i = 0; i < 2; i++) {
            if (visited[i][1]) {
            	++count;
            }
        }
        return count;
	}
    /**
     * Every row is allocated with 2 columns, so this returns 2 for rows 0–2.
     */
    public final int getColumnCount(int row) {
        return visited[row].length;
    }
    private int getCellId(int stage, int level) {
        return cellIds[stage][level];
    }
	
    /**
     * Same clearing as resetGame, but this sets newGame to true and leaves the high scores
     * untouched.
     */
    public final void startNewGame() {
        newGame = true;
        level = 0;
        for (int i = 0; i < cleared.length; i++) {
            for (int j = 0; j < cleared[i].length; j++) {
                cleared[i][j] = false;
                visited[i][j] = false;
            }
        }
        cleared[0][0] = true;

        clearCellValues();
    }
    
	/**
	 * The parameters are applied crosswise: i becomes level and j becomes stage.
	 */
	public final void setPosition(int i, int j) {
		stage = j;
		level = i;
	}
	
	/**
	 * The names start as null; resetHighScores or loadHighScores must fill them before
	 * saveHighScores, because writeUTF throws on null.
	 */
	private void initHighScores() {
        highScoreValues = new int[5];
        highScoreNames = new String[5];
        slotScores = new int[3][5];
        slotNames = new String[3][5];
	}

	/**
	 * Sums all eight cellValues entries of mainInstance, the bonus included, whichever instance
	 * calls it.
	 */
	public static int computeTotalScore() {
    	int total = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
            	total += mainInstance.getCellValue(i, j);
            }
        }
		return total;
	}

	/**
	 * Returns the first index whose entry the total strictly exceeds. With the defaults
	 * 10000…2000, a total of 7000 returns 2, and a total of 2000 returns -1 because ties do not
	 * rank.
	 */
	public final int findRankForScore() {
		for (int i = 0; i < highScoreValues.length; i++) {
			if (computeTotalScore() > highScoreValues[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fills the per-slot score tables with default entries.
	 */
	private void initDefaultScores() {
        // Each slot gets 10000, 8000, 6000, 4000, 2000, all under the same name.
        for (int i = 0; i < slotScores.length; i++) {
            for (int j = 0; j < slotScores[i].length; j++) {
                slotScores[i][j] = 10000 - j * 2000;
                slotNames[i][j] = "City patrol";
            }
        }
	}

	/**
	 * Inserts the total at the first rank it beats, and the last entry falls off. For example,
	 * 7000 into 10000, 8000, 6000, 4000, 2000 gives 10000, 8000, 7000, 6000, 4000 and returns 2.
	 */
	public final int addHighScore(String name) {
		for (int i = 0; i < highScoreValues.length; i++) {
			if (computeTotalScore() > highScoreValues[i]) {
				// The shift runs from the second-to-last entry down to i, so each entry is copied
				// before its own slot is overwritten.
				for (int j = highScoreValues.length - 2; j >= i; j--) {
					highScoreValues[j + 1] = highScoreValues[j];
					highScoreNames[j + 1] = highScoreNames[j];
				}
				highScoreValues[i] = computeTotalScore();
				highScoreNames[i] = name;
				markDirty();
				return i;
			}
		}
		return -1;
	}

	/**
	 * Format per entry: an int score followed by a UTF name; loadHighScores reads five pairs in
	 * the same order.
	 */
	public final void saveHighScores(DataOutputStream out) throws IOException {
        for (int i = 0; i < highScoreValues.length; i++) {
            out.writeInt(highScoreValues[i]);
            out.writeUTF(highScoreNames[i]);
        }
	}

	public final void loadHighScores(DataInputStream in) throws IOException {
        for (int i = 0; i < highScoreValues.length; i++) {
            highScoreValues[i] = in.readInt();
            highScoreNames[i] = in.readUTF();
        }
	}

    public final void resetHighScores() {
        for (int i = 0; i < highScoreValues.length; i++) {
            highScoreValues[i] = 10000 - i * 2000;
            highScoreNames[i] = "XYZ";
        }
    }

	/**
	 * Entry point of the chain showPanel → showPanelSound (sound true) → showPanelFull (visible
	 * true).
	 */
	public final void showPanel(Menu menu, int messageId, MenuItem parentItem) {
		showPanelSound(menu, messageId, parentItem, true);
	}

	public final void showPanelSound(Menu menu, int messageId, MenuItem parentItem, boolean sound) {
		showPanelFull(menu, messageId, parentItem, sound, true);
	}

	/**
	 * The given item is passed as the child, with no parent. sound decides whether the child is
	 * selected, and visible both skips the full-width background strip and picks the bottom
	 * layout.
	 */
	public final void showPanelFull(Menu menu, int messageId, MenuItem parentItem, boolean sound, boolean visible) {
		addPanelParts(menu, null, parentItem, sound, visible);
		layoutPanel(parentItem, visible);
		showMessage(menu, messageId);
	}

	/**
	 * Lays out the item in the top position and adds it without the background strip or the title
	 * bar.
	 */
	public static void showTitlePanel(Menu menu, MenuItem item) {
		layoutPanel(item, false);
		menu.add(item);
	}

	/**
	 * Without bottomLayout, a strip starting at x −5 with a width of Screen.width + 10 overhangs 5
	 * pixels on each side and goes first in the item list.
	 */
	private static void addPanelParts(Menu menu, MenuItem parentItem, MenuItem childItem, boolean selectChild, boolean bottomLayout) {
		MenuItem item;
		if (!bottomLayout) {
			item = MenuItem.createEmpty();
			item.setPosition(-5, 0);
			item.setSize(FixedMath.ONE, FixedMath.divide(52, 100));
			item.setWidth(Screen.width + 10);
			item.selectable = true;
			menu.insert(item, 0);
		}
		if (parentItem != null) {
			parentItem.setAlign(3);
			parentItem.setScale(FixedMath.HALF, FixedMath.FIFTH);
		}
		if (parentItem != null) {
			menu.add(parentItem);
		}
		menu.add(childItem);
		if (selectChild) {
			menu.select(childItem);
		}

	}

	/**
	 * Both layouts use 9/10 of the width and make the item unselectable. Bottom uses align 33, a
	 * vertical position of 7/10 and a height of 4/9; top uses align 17, 3/12 and 2/8. pack runs
	 * before layout.
	 */
	public static void layoutPanel(MenuItem item, boolean bottom) {
		if (bottom) {
			item.setAlign(33);
			item.setScale(FixedMath.HALF, FixedMath.divide(7, 10));
			item.setSize(FixedMath.NINE_TENTHS, FixedMath.divide(4, 9));
			item.selectable = false;
		} else {
			item.setAlign(17);
			item.setScale(FixedMath.HALF, FixedMath.divide(3, 12));
			item.setSize(FixedMath.NINE_TENTHS, FixedMath.divide(2, 8));
			item.selectable = false;
		}
		item.pack();
		item.layout();
	}
	/**
	 * Returns the selected content item. The OK button uses loaderFrameSprite, so step 0 of
	 * updateState must have run first. The header's position and anchor are computed from the
	 * title and content heights before any item is added.
	 */
	public static MenuItem buildDialog(Menu menu, boolean showButtons, boolean showHeader) {
        MenuItem content = MenuItem.createLabel();
        content.setAlign(3);
        content.setScale(FixedMath.HALF, FixedMath.divide(50, 100));
        content.visible = false;
        content.selectable = true;

        MenuItem okButton = null;
        MenuItem cancelButton = null;

        if (showButtons) {
        	okButton = MenuItem.create(loaderFrameSprite);
            okButton.setAlign(3);
            okButton.setScale(FixedMath.HALF, FixedMath.divide(3, 25));
        	cancelButton = MenuItem.createIcon(26);
            cancelButton.setAlign(3);
            cancelButton.setScale(FixedMath.HALF, FixedMath.divide(3, 25));
            cancelButton.visible = false;
            cancelButton.selectable = false;
        }

        MenuItem titleLabel = uiInstance.createTextLabel(206);
        titleLabel.setAlign(3);
        titleLabel.setScale(FixedMath.HALF, FixedMath.divide(30, 100));
        titleLabel.visible = false;
        titleLabel.selectable = false;

        MenuItem dialogItem = null;
        if (showHeader) {
        	dialogItem = MenuItem.createEmpty();
            dialogItem.setPosition(Screen.width >> 1, titleLabel.y - (titleLabel.getHeight() >> 1));
            dialogItem.setAnchor((Screen.width >> 1) + (Screen.width >> 2), content.getHeight() + (titleLabel.getHeight() << 1));
            dialogItem.visible = true;
            dialogItem.selectable = true;
            dialogItem.setAlign(17);
            menu.add(dialogItem);
        }

        if (showButtons) {
        	menu.add(okButton);
            menu.add(cancelButton);
        }
        menu.add(titleLabel);
        menu.select(content);
        menu.add(content);
        
        return content;
    }

	/**
	 * Shows a title bar with no side icons.
	 */
	public final void showMessage(Menu menu, int messageId) {
		buildTitleBar(menu, Util.getString(messageId), 0);
	}

	public final void showMessageWithTime(Menu menu, int messageId, int iconMode) {
		buildTitleBar(menu, Util.getString(messageId), iconMode);
	}
	
    /**
     * arrows 1 adds a left icon, 2 a right icon and 3 both, each placed 8 pixels outside the title
     * text; any other value adds none. The two bottom buttons are inserted at indices 0 and 1,
     * ahead of the other items.
     */
    private static void buildTitleBar(Menu menu, String text, int arrows) {
    	MenuItem leftIcon = null;
    	MenuItem rightIcon = null;
        MenuItem bg = MenuItem.create(slotSprite);
        bg.setAlign(17);
        bg.setScale(FixedMath.HALF, FixedMath.divide(3, 80));
        MenuItem titleText = MenuItem.create(text);
        titleText.setAlign(17);
        titleText.setPosition(Screen.width >> 1, bg.y + bg.getHeight() + 0 - 0);
        titleText.visible = false;
        titleText.selectable = false;
        new StringBuffer("titleBarText.getAnchY() = ").append(titleText.y).toString();
        new StringBuffer("titleBarText.getHeight() >> 1 = ").append(titleText.getHeight() >> 1).toString();
        MenuItem panel = MenuItem.create(loaderFrameSprite);
        panel.setAlign(3);
        panel.setPosition(Screen.width >> 1, titleText.y + (titleText.getHeight() >> 1));
        MenuItem leftButton = MenuItem.create(leftButtonSprite);
        leftButton.setAlign(33);
        leftButton.setPosition(Screen.width >> 1, Screen.height - menu.bottomMargin);
        MenuItem rightButton = MenuItem.create(rightButtonSprite);
        rightButton.setAlign(33);
        rightButton.setPosition(Screen.width >> 1, Screen.height - menu.bottomMargin);
        int leftIconX = titleText.x - 8;
        int rightIconX = titleText.x + titleText.getWidth() + 8;
        
        int iconY = titleText.y + (titleText.getHeight() >> 1);
        if (arrows == 1) {
        	leftIcon = MenuItem.create(cityPatrolSprite);
            leftIcon.setPosition(leftIconX, iconY);
        } else if (arrows == 2) {
        	rightIcon = MenuItem.create(loaderSprite);
            rightIcon.setPosition(rightIconX, iconY);
            
        } else if (arrows == 3) {
        	leftIcon = MenuItem.create(cityPatrolSprite);
        	rightIcon = MenuItem.create(loaderSprite);
            leftIcon.setPosition(leftIconX, iconY);
            rightIcon.setPosition(rightIconX, iconY);
        }
        menu.add(panel);
        if (leftIcon != null) {
        	menu.add(leftIcon);
        }
        if (rightIcon != null) {
        	menu.add(rightIcon);
        }
        menu.add(titleText);
        menu.add(bg);
        menu.insert(leftButton, 0);
        menu.insert(rightButton, 1);
        
    }
    /**
     * selectable is assigned twice, so its final value comes from the selectable parameter;
     * ownStyle only decides whether the default style is applied.
     */
    public static MenuItem buildTextLabel(boolean selectable, boolean ownStyle) {
        MenuItem content = MenuItem.createEmpty();
        content.setAlign(3);
        content.selectable = ownStyle;
        content.setScale(FixedMath.HALF, FixedMath.HALF);
        content.setSize(FixedMath.NINE_TENTHS, FixedMath.TWO_THIRDS);
        content.selectable = selectable;
        if (!ownStyle) {
            content.setStyle(MenuItem.DEFAULT_STYLE);
        }
        return content;
    }

    /**
     * Builds a screen with text 81 and icons 1/1, then disables it.
     */
    public final Menu buildScreen(ScreenListener listener) {
        Menu menu = buildScreenFull(listener, 1, 0, null, 1, 0, null, 81, true);
        menu.enabled = false;
        return menu;
    }

    /**
     * When showText is true, the content is a wrapped selectable heading. Otherwise it is an icon
     * inside an empty container whose line height is twice the icon height.
     */
    public final Menu buildScreenFull(ScreenListener listener, int leftIcon, int leftEvent, Object leftData, int centerIcon, int centerEvent, Object centerData, int textId, boolean showText) {
    	MenuItem listItem;
        Menu menu = new Menu(listener);
        menu.setSize(leftIcon, centerIcon);
        menu.setDefault(leftEvent, leftData);
        menu.setCommand(centerEvent, centerData);
        if (showText) {
        	listItem = createTextLabel(textId);
        	listItem.selectable = true;
            menu.add(listItem);
            menu.select(listItem);
        } else {
            MenuItem listContainer = MenuItem.createIcon(textId);
            listItem = MenuItem.createEmpty();
            listItem.setAlign(3);
            listItem.setStyle(MenuItem.DEFAULT_STYLE);
            listItem.selectable = false;
            listItem.setScale(FixedMath.HALF, FixedMath.HALF);
            listItem.setSpacing(FixedMath.NINE_TENTHS);
            listItem.setLineHeight((short) (listContainer.getHeight() * 2));

            listItem.add(listContainer);
            menu.add(listItem);
            menu.select(listItem);
        }
        return menu;
    }

	/**
	 * The extra icon item exists only when HancockMIDlet.d matches that string. The command
	 * carries commandArg, and onCommand reacts only when it is 501. The size and scale set at the
	 * end override those from layoutPanel.
	 */
	public final Menu buildLoadScreen(int commandArg, boolean framed) {
		Menu menu = null;
		heading = GameContext.listener.getHeading();
        MenuItem panel;
        MenuItem loadItem;
		if (HancockMIDlet.d.equals("PEFIGS")) {
			iconItem = MenuItem.createIcon(29);
		}
		loadItem = MenuItem.createIcon(30);
		loadItem.setAction((short) 73, null);
		if (HancockMIDlet.d.equals("PEFIGS")) {
			iconItem.setAction((short) 75, null);
		}
		panel = MenuItem.createEmpty();
		panel.setTitle(heading);
		if (HancockMIDlet.d.equals("PEFIGS")) {
			panel.add(iconItem);
		}
		panel.add(loadItem);
		menu = new Menu(GameContext.listener);
		menu.setSize(5, 10);
		menu.setCommand(500, new Integer(commandArg));
		menu.setOption(61, null);
		if (framed) {
			uiInstance.showPanel(menu, 23, panel);
		} else {
			showTitlePanel(menu, panel);
			menu.select(panel);
		}
		panel.setSize(FixedMath.HALF, FixedMath.divide(45, 100));
		panel.setScale(FixedMath.HALF, FixedMath.divide(75, 100));
		return menu;
	}

	public final MenuItem createTextLabel(int id) {
		return createTitleLabel(GameContext.texts.getText(id));
	}

	/**
	 * Applies the default label style, wraps the text and sets text 18 as the tooltip.
	 */
	public static MenuItem createTitleLabel(String text) {
		MenuItem label;
		styleLabel(label = MenuItem.createHeading(text));
		label.wrapText();
		label.setTooltip(Screen.getText(18));
		return label;
	}

    private static void styleLabel(MenuItem item) {
        item.setStyle(MenuItem.DEFAULT_STYLE);
        item.setAlign(3);
        item.setScale(FixedMath.HALF, FixedMath.HALF);
        item.setSize(FixedMath.NINE_TENTHS, FixedMath.divide(7, 12));
        item.selectable = false;
    }
	
	/**
	 * Builds one entry per column of the row. A cleared cell shows its icon with action 106 and
	 * the payload {row, (row+1)*100+col+1}, so row 1 column 0 gives {1, 201}. A locked cell shows
	 * "~ " plus its text with action 602.
	 */
	public static Menu buildCellList(ScreenListener listener, int row) {
        Menu menu = new Menu(listener);

        MenuItem listItem = MenuItem.createEmpty();
        for (int col = 0; col < mainInstance.getColumnCount(row); col++) {
        	MenuItem listItem1;
        	if (mainInstance.isCleared(row, col)) {
                listItem1 = MenuItem.createIcon(mainInstance.getCellId(row, col));
                listItem.add(listItem1);
                listItem1.setAction((short) 106, new int[]{row, (row + 1) * 100 + col + 1});
            } else {
            	int cellTextId = mainInstance.getCellId(row, col);
            	String levelText = GameContext.texts.getText(cellTextId);
                listItem1 = MenuItem.create("~ " + levelText);
                listItem.add(listItem1);
                listItem1.setAction((short) 602, null);
            }
        }
        uiInstance.showPanelSound(menu, 196, listItem, true);
        menu.setSize(5, 10);
        menu.setCommand(600, null);
        listItem.setSize(FixedMath.HALF, FixedMath.divide(45, 100));
        listItem.setScale(FixedMath.HALF, FixedMath.divide(75, 100));
        return menu;
	}

    /**
     * Levels up to countVisited are selectable with action 601 and their index. Later levels get a
     * "~ " prefix and action 603. A count of 0 unlocks only level 1, and a count of 2 unlocks all
     * three.
     */
    public static Menu buildLevelList(ScreenListener listener, int cmd, Object arg) {
        Menu menu = new Menu(listener);
        MenuItem listItem = MenuItem.createEmpty();
        int count = mainInstance.countVisited();
        MenuItem listItem1;
        for (int i = 0; i < 3; i++) {
            if (i <= count) {
            	String label = GameContext.formatText(new String[]{String.valueOf(i + 1)}, 200);
                StringBuffer buffer = new StringBuffer();
                buffer.append(label);
                listItem1 = MenuItem.create(buffer.toString());
                listItem.add(listItem1);
                listItem1.setAction((short) 601, new Integer(i));
            } else {
            	String label = GameContext.formatText(new String[]{String.valueOf(i + 1)}, 200);
                StringBuffer buffer = new StringBuffer();
                buffer.append("~ ");
                buffer.append(label);
                listItem1 = MenuItem.create(buffer.toString());
                listItem.add(listItem1);
                listItem1.setAction((short) 603, null);
            }
        }
        uiInstance.showPanelSound(menu, 195, listItem, true);
        menu.setSize(5, 10);
        menu.setCommand(cmd, arg);
        listItem.setSize(FixedMath.HALF, FixedMath.divide(45, 100));
        listItem.setScale(FixedMath.HALF, FixedMath.divide(75, 100));
        return menu;
    }

	/**
	 * page must be 0–5. A non-zero returnId returns with command 4 in a game, or with 800 outside
	 * one; a returnId of 0 uses command 5.
	 */
	public final Menu buildHelpScreen(int page, boolean inGame, short returnId) {
		int[] helpIds = new int[]{60, 61, 62, 64, 65, 66};
		buttonCount = (byte) helpIds.length;
		int textId = helpIds[page];
		Menu menu = new Menu(GameContext.listener);
		menu.setSize(1, 10);
		if (returnId != 0) {
			if (inGame) {
				menu.setCommand(4, new Integer(returnId));
			} else {
				menu.setCommand(800, null);
			}
		} else {
			menu.setCommand(5, null);
		}
		// The page indexes wrap: page 0 has previous 5 and next 1, and page 5 has next 0.
		int next = (page + 1) % buttonCount;
		int previous = (page + buttonCount - 1) % buttonCount;
		Integer nextIndex = new Integer(next);
		Integer previousIndex = new Integer(previous);
		Boolean inGameFlag = new Boolean(inGame);
		// Both actions carry the target page, the in-game flag and returnId, so the next page is
		// built with the same return behaviour.
		menu.setAction((short) 72, new Object[]{previousIndex, inGameFlag, new Integer(returnId)});
		menu.setDefault((short) 72, new Object[]{nextIndex, inGameFlag, new Integer(returnId)});
		MenuItem label;
		// The page with text 64 is formatted as two columns, seven strings on the left and five on
		// the right.
		if (textId != 64 && textId != 63) {
			label = uiInstance.createTextLabel(textId);
		} else {
			// Two-column help text built from string table entries
			StringBuffer leftColumn = new StringBuffer();
			StringBuffer rightColumn = new StringBuffer();
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(240))).append("\n").toString());
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(229))).append("\n").toString());
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(232))).append("\n").toString());
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(231))).append("\n").toString());
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(230))).append("\n").toString());
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(233))).append("\n").toString());
			leftColumn.append(new StringBuffer(String.valueOf(Util.getString(234))).append("\n").toString());
			rightColumn.append(new StringBuffer(String.valueOf(Util.getString(235))).append("\n").toString());
			rightColumn.append(new StringBuffer(String.valueOf(Util.getString(236))).append("\n").toString());
			rightColumn.append(new StringBuffer(String.valueOf(Util.getString(237))).append("\n").toString());
			rightColumn.append(new StringBuffer(String.valueOf(Util.getString(238))).append("\n").toString());
			rightColumn.append(new StringBuffer(String.valueOf(Util.getString(239))).append("\n").toString());
			label = createTitleLabel(
					GameContext.formatText(new String[]{leftColumn.toString(), rightColumn.toString()}, 64));
		}
		label.setScale(FixedMath.HALF, FixedMath.divide(55, 100));
		menu.add(label);
		menu.select(label);
		label.setKeyCode(6);
		label.setKeyCode(1);
		StringBuffer title;
		(title = new StringBuffer()).append(GameContext.texts.getText(28));
		// The title reads text 28 followed by the page number, for example " 3/6" on page 2.
		title.append(new StringBuffer(" ").append(page + 1).append("/").append(buttonCount).toString());
		buildTitleBar(menu, title.toString(), 3);
		return menu;
	}
}
