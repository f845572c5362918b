/*
 * Coordinates a game's shared state and menus through one object. The constructor stores that
 * object in five static aliases, builds the level grid, medal, high-score and intro-text tables,
 * and then creates three game states. isReady loads assets in stages, and drawLoading paints a
 * progress bar while that runs. Each saved table has a write/read pair that must use the same
 * field order; the reads and writes happen inside saveGame and loadGame. Most methods that change
 * progress, scores, medals or flags call markChanged, which saves right away. The rest of the
 * class builds MenuForm screens out of Widget parts placed with fixed-point screen fractions.
 */
package unnamed;

import com.norlania.hancock.HancockMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every static alias below is assigned in the constructor, so building a second instance rebinds
 * all of them to the newer object.
 */
public class CityScreen extends GameCore {

    /**
     * The constructor creates all three states after the tables below are set up.
     */
    public static GameState menuState;
    public static GameState flyGameState;
    public static MatchGameScreen matchGameState;

    /**
     * The sprite handles are null until isReady step 0 creates them; drawLoading checks loaderIcon
     * and loaderBar for null for that reason. Each handle pairs a gob set number (30 or 33) with
     * an index in that set.
     */
    public static Point2 loaderIcon;
    public static Point2 arrowDown;
    public static Point2 arrowUp;
    public static Point2 arrowLeftSprite;
    public static Point2 arrowRightSprite;
    public static Point2 loaderBar;
    public static Point2 checkboxUnchecked;
    public static Point2 checkboxChecked;
    public static Point2 panelSprite;
    public static Point2 titleSprite;
    public static Point2 closeSprite;
    public static Point2 helpSprite;

    /**
     * Holds 26 flags, one per row of introTextIds; any index outside 0..25 throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean[] unlockedFlags;
    /**
     * Holds 26 rows of two text ids each, filled by initLetters.
     */
    public static int[][] introTextIds;

    public static CityScreen introTracker;
    public static CityScreen progress;
    /**
     * Saved by writeState and reported by hasProgress. startNewGame sets it to true and
     * resetProgress sets it to false.
     */
    private boolean gameStarted = false;
    private boolean roundOver = false;
    /**
     * Holds the result of dataInstance.updateTimedMode from loader step 2. showMainMenu reads it
     * to choose between saving and restarting the menu state.
     */
    private boolean ready;
    /**
     * Both fields are set by setLevel. Only chapter is saved (by writeState); level is not.
     */
    private int chapter;
    private int level;
    /**
     * Both grids are indexed [chapter][level] with each index 0..2. available gates which levels
     * can be picked, and visited records completion.
     */
    private boolean[][] visited;
    private boolean[][] available;
    private int[][] levelTextIds;
    /**
     * Holds 4 rows of 3. Rows 0..2 store each level's best score. Cell [3][0] collects addScore
     * amounts, and getTotalScore sums all 12 cells.
     */
    private int[][] scores;
    public static CityScreen achievements;
    /**
     * The medal tables are indexed [counter id 0..3][tier 0..2]. A tier can be claimed once its
     * counter reaches that tier's threshold.
     */
    public static int[][] thresholds;
    public static int[] counters;
    public static boolean[][] claimed;
    public static CityScreen scoreScreen;
    /**
     * Holds five slots that addHighScore keeps in descending order, provided they start sorted as
     * resetHighScores leaves them.
     */
    public int[] highScores;
    public String[] highScoreNames;
    private int scoreIndex;
    /**
     * Holds three tables of five entries each, filled by resetHistory.
     */
    public int[][] historyScores;
    public String[][] historyNames;
    public static CityScreen menuFactory;
    /**
     * Set by createPagedMenu to the number of help pages (7); used for the wrap-around arithmetic.
     */
    private byte paneCount;

    /**
     * The aliases must be assigned before the init calls, because those calls go through the
     * aliases; on a first construction the aliases would otherwise still be null. The game states
     * are created last, once the progress, medal and score tables exist.
     */
    public CityScreen(GameCanvas p_canvas) {
        super(p_canvas);
        progress = this;
        achievements = this;
        scoreScreen = this;
        menuFactory = this;
        introTracker = this;
        progress.initGrid();
        achievements.initThresholds();
        scoreScreen.initHighScores();
        introTracker.initLetters();
        menuState = new MainMenuScreen(p_canvas);
        flyGameState = new FlyGameScreen(p_canvas);
        matchGameState = new MatchGameScreen(p_canvas);
    }

    /**
     * Only state 1 builds the pause menu (with false). Every other state does nothing here.
     */
    public void onEnter() {
        switch (state) {
        case 1:
            super.buildPauseMenu(false);
            break;
        default:
            break;
        }
    }

    /**
     * The base class handles the event first. Event 800 (used by createPagedMenu as a right
     * command) returns to the main menu. Every other event is left to the base class.
     */
    public void onEvent(int p_event, Object p_data) {
        super.onEvent(p_event, p_data);
        switch (p_event) {
        case 500:
            // For event 500, p_data must be an Integer, or the cast throws; createOptionsMenu
            // supplies one. Only 501 acts, and other values are ignored.
            switch (((Integer) p_data).intValue()) {
            case 501:
                Log.logWithValue("OPTIONS_EXIT_TO_MAINMENU", 2);
                uiManager.showScreen(MainMenuScreen.instance.mainMenuViewId);
                break;
            }
            break;
        default:
            break;
        case 800:
            MainMenuScreen.instance.enterMainMenu();
            break;
        }
    }

    /**
     * Staged loader, called repeatedly. Each call runs one step, advances loadingStep and returns
     * false. Step 4 only advances. Step 5 returns true without advancing, so once there it keeps
     * returning true.
     */
    public boolean isReady() {
        switch (loadingStep) {
        case 0:
            // Step 0 keeps the loadGame result in debugMode, and step 1 calls loadGame again. The
            // sprite handles are created before set 31's sprites become the canvas font.
            debugMode = loadGame();
            gobInstance.loadPersistentGobSet(30);
            titleSprite = new Point2((short) 33, 2);
            helpSprite = new Point2((short) 33, 0);
            closeSprite = new Point2((short) 33, 1);
            loaderIcon = new Point2((short) 30, 1);
            loaderBar = new Point2((short) 30, 10);
            panelSprite = new Point2((short) 30, 10);
            arrowUp = new Point2((short) 30, 4);
            arrowDown = new Point2((short) 30, 7);
            arrowLeftSprite = new Point2((short) 30, 2);
            arrowRightSprite = new Point2((short) 30, 3);
            checkboxChecked = new Point2((short) 30, 8);
            checkboxUnchecked = new Point2((short) 30, 9);
            gobInstance.loadPersistentGobSet(31);
            Sprite gobs[] = gobInstance.getGobSet(31);
            canvas.setFontSprites(gobs);
            // Setting this lets drawLoading start drawing the loading text, which needs the font
            // sprites just bound.
            commonGobsLoaded = true;
            Log.debug("COMMON GOBS LOADED");
            break;

        case 1:
            debugMode = loadGame();
            // When loadGame returns true, the high scores and every history table are reset to
            // their default values.
            if (debugMode) {
                scoreScreen.resetHighScores();
                scoreScreen.resetHistory();
            }
            break;

        case 2:
            setLanguage(settingsInstance.getLanguageIndex());
            usePauseMenu = true;
            buildPauseMenu(true);
            // The language and pause menu are set up in this step before ready is computed.
            ready = dataInstance.updateTimedMode(debugMode);
            break;

        case 3:
            loadTrigTables();
            break;

        default:
            break;

        case 5:
            // Step 5 unbinds the font and reports that loading is done. It returns before the step
            // counter is incremented.
            canvas.bindFont(null);
            return true;
        }
        loadingStep++;
        return false;
    }

    /**
     * If ready is true, the game is saved through dataInstance. Otherwise the menu state is
     * restarted. Both paths then switch to menuState and set state 0.
     */
    public void showMainMenu() {
        super.showMainMenu();
        int i = 1;
        if (ready) {
            dataInstance.saveGame();
        } else {
            menuState.restart();
            if (i == 0) {
                setState(-666);
                Log.debug("(!!)ERROR - Menu failed to start.");
                return;
            }
        }
        switchScreen(menuState);
        setState(0);
    }

    /**
     * Builds a two-entry combo (text ids 85 and 86) that sends change event 60. The current audio
     * mode is used as the starting index, so it must be 0 or 1.
     */
    public Widget createSoundChoice() {
        short menuEntries[] = { 85, 86 };
        Widget groupWidget = Widget.createCombo(menuEntries);
        groupWidget.setChangeEvent((short) 60);
        groupWidget.setComboIndex(audioInstance.getAudioMode());
        return groupWidget;
    }

    /**
     * Clears the screen to black. It draws the icon 20 pixels above the vertical centre and the
     * bar 20 pixels below it. loaderMax must be nonzero, or the integer division throws
     * ArithmeticException.
     */
    public void drawLoading(Graphics g, GameCanvas p_canvas, GameState state, int loader, int loaderMax) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
        int plotX = Screen.mapWidth >> 1;
        int plotIconY = (Screen.mapHeight >> 1) - 20;
        int plotY = (Screen.mapHeight >> 1) + 20;
        if (loaderIcon != null)
            gobInstance.getGob(loaderIcon).draw(g, plotX, plotIconY, 0);
        if (loaderBar != null) {
            Sprite gob = gobInstance.getGob(loaderBar);
            // The clip shows only the left part of the bar sprite. Example: a sprite 100 wide with
            // loader 3 and loaderMax 5 gives 300 / 5 = 60 visible pixels.
            int barWidth = (gob.width * loader) / loaderMax;
            Log.warn(new StringBuffer("paint loader, loader: ").append(loader).append("  max: ").append(loaderMax)
                    .toString());
            plotX = Screen.mapWidth >> 1;
            g.setClip(plotX - gob.width / 2, 0, barWidth, Screen.mapHeight);
            gob.draw(g, plotX - gob.width / 2, (plotY - gob.height / 2) + 1, 0);
        }
        g.setColor(0xffff00);
        // The clip goes back to the full screen so the text drawn next is not cut to the bar
        // width.
        g.setClip(0, 0, Screen.mapWidth, Screen.mapHeight);
        // The text is centred over the bar (anchor 3) only once the font sprites from step 0
        // exist.
        if (commonGobsLoaded) {
            g.setColor(0xffffff);
            String s = instance.getLoadingText();
            if (s != null)
                p_canvas.drawString(g, s, plotX, plotY, 3);
        }
    }

    /**
     * Fills all 26 rows, 0 through 25, with two text ids each; row 13 is filled after row 17, but
     * no row is skipped. unlockedFlags is sized to match.
     */
    public void initLetters() {
        unlockedFlags = new boolean[26];
        introTextIds = new int[26][2];
        introTextIds[0][0] = 143;
        introTextIds[0][1] = 176;
        introTextIds[1][0] = 144;
        introTextIds[1][1] = 177;
        introTextIds[2][0] = 145;
        introTextIds[2][1] = 178;
        introTextIds[3][0] = 146;
        introTextIds[3][1] = 179;
        introTextIds[4][0] = 148;
        introTextIds[4][1] = 180;
        introTextIds[5][0] = 158;
        introTextIds[5][1] = 181;
        introTextIds[6][0] = 159;
        introTextIds[6][1] = 182;
        introTextIds[7][0] = 160;
        introTextIds[7][1] = 183;
        introTextIds[8][0] = 168;
        introTextIds[8][1] = 194;
        introTextIds[9][0] = 154;
        introTextIds[9][1] = 184;
        introTextIds[10][0] = 147;
        introTextIds[10][1] = 185;
        introTextIds[11][0] = 157;
        introTextIds[11][1] = 193;
        introTextIds[12][0] = 153;
        introTextIds[12][1] = 186;
        introTextIds[14][0] = 155;
        introTextIds[14][1] = 192;
        introTextIds[15][0] = 149;
        introTextIds[15][1] = 187;
        introTextIds[16][0] = 152;
        introTextIds[16][1] = 190;
        introTextIds[17][0] = 150;
        introTextIds[17][1] = 188;
        introTextIds[13][0] = 151;
        introTextIds[13][1] = 189;
        introTextIds[18][0] = 156;
        introTextIds[18][1] = 191;
        introTextIds[19][0] = 161;
        introTextIds[19][1] = 170;
        introTextIds[20][0] = 162;
        introTextIds[20][1] = 171;
        introTextIds[21][0] = 163;
        introTextIds[21][1] = 172;
        introTextIds[22][0] = 164;
        introTextIds[22][1] = 173;
        introTextIds[23][0] = 165;
        introTextIds[23][1] = 169;
        introTextIds[24][0] = 166;
        introTextIds[24][1] = 174;
        introTextIds[25][0] = 167;
        introTextIds[25][1] = 175;
    }

    /**
     * Saves right away through markChanged. p_flag must be 0..25.
     */
    public void unlockFlag(int p_flag) {
        unlockedFlags[p_flag] = true;
        markChanged();
    }

    public boolean isUnlocked(int p_flag) {
        return unlockedFlags[p_flag];
    }

    /**
     * Writes 26 booleans in index order, and readUnlocked reads the same 26 back. Changing the
     * array size breaks stores written with the old size.
     */
    public void writeUnlocked(DataOutputStream os) throws IOException {
        for (int i = 0; i < unlockedFlags.length; i++)
            os.writeBoolean(unlockedFlags[i]);

    }

    public void readUnlocked(DataInputStream is) throws IOException {
        for (int i = 0; i < unlockedFlags.length; i++)
            unlockedFlags[i] = is.readBoolean();

    }

    /**
     * Unlike unlockFlag, this does not call markChanged, so nothing is saved here.
     */
    public void clearUnlocked() {
        for (int i = 0; i < unlockedFlags.length; i++)
            unlockedFlags[i] = false;

    }

    /**
     * Everything is available and visited except the final cell, so (2, 2) can still be visited.
     */
    public void unlockAll() {
        // Covers all nine cells without calling markChanged, so the change is not saved here.
        for (int y = 0; y < 3; y++) {
            Log.logWithValue((new StringBuffer()).append("Pupcia!: ").append(y).toString(), 2);
            for (int x = 0; x < 3; x++) {
                Log.logWithValue((new StringBuffer()).append("Dupcia!: ").append(y).toString(), 2);
                available[y][x] = true;
                visited[y][x] = true;
            }

        }

        visited[2][2] = false;
    }

    /**
     * Each level's text id is 42 + 3 × chapter + level; for example, (1, 2) gives 47. scores gets
     * one more row than the grids to hold the addScore bucket.
     */
    private void initGrid() {
        visited = new boolean[3][3];
        available = new boolean[3][3];
        scores = new int[4][3];
        levelTextIds = new int[3][3];
        levelTextIds[0][0] = 42;
        levelTextIds[0][1] = 43;
        levelTextIds[0][2] = 44;
        levelTextIds[1][0] = 45;
        levelTextIds[1][1] = 46;
        levelTextIds[1][2] = 47;
        levelTextIds[2][0] = 48;
        levelTextIds[2][1] = 49;
        levelTextIds[2][2] = 50;
    }

    /**
     * Writes 9 booleans in row-major order. readAvailable reads them in the same order, and
     * writeVisited and readVisited follow the same layout.
     */
    public void writeAvailable(DataOutputStream os) throws IOException {
        for (int i = 0; i < available.length; i++) {
            for (int j = 0; j < available[i].length; j++)
                os.writeBoolean(available[i][j]);

        }

    }

    /**
     * Must read in the same row-major order that writeAvailable uses, or cells land in the wrong
     * slots.
     */
    public void readAvailable(DataInputStream is) throws IOException {
        for (int i = 0; i < available.length; i++) {
            for (int j = 0; j < available[i].length; j++)
                available[i][j] = is.readBoolean();

        }

    }

    /**
     * Clears the whole grid but sets (0, 0) available, so the first cell is always available. It
     * also resets the high scores and the scores.
     */
    public void resetProgress() {
        gameStarted = false;
        chapter = 0;
        for (int i = 0; i < available.length; i++) {
            for (int j = 0; j < available[i].length; j++) {
                available[i][j] = false;
                visited[i][j] = false;
            }

        }

        // Without this no cell would be available after a reset, because only markCompleted
        // makes later cells available.
        available[0][0] = true;
        // resetHighScores does not save by itself. clearScores runs last and calls markChanged, so
        // the game is saved once, after every reset above.
        scoreScreen.resetHighScores();
        clearScores();
    }

    /**
     * Both indexes must be 0..2, or the array access throws.
     */
    public boolean isAvailable(int p_chapter, int p_level) {
        return available[p_chapter][p_level];
    }

    public void writeVisited(DataOutputStream os) throws IOException {
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++)
                os.writeBoolean(visited[i][j]);

        }

    }

    /**
     * Reads nine booleans in the same row-major order that writeVisited writes them.
     */
    public void readVisited(DataInputStream is) throws IOException {
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++)
                visited[i][j] = is.readBoolean();

        }

    }

    /**
     * Cells are walked in row-major order: visiting (chapter, level) makes the next cell
     * available. The last column moves to column 0 of the following row. Example: visiting
     * (0, 2) makes (1, 0) available. Both indexes must be 0..2.
     */
    public void markCompleted(int p_chapter, int p_level) {
        // The final cell (2, 2) has no successor, so it only sets visited, saves and returns.
        if (p_level == 2 && p_chapter == 2) {
            visited[p_chapter][p_level] = true;
            markChanged();
            return;
        }
        // A last column in chapter 0 or 1 opens the first level of the next chapter. Any other
        // level opens the next level in the same chapter.
        if (p_level == 2) {
            visited[p_chapter][p_level] = true;
            available[p_chapter + 1][0] = true;
        } else {
            visited[p_chapter][p_level] = true;
            available[p_chapter][p_level + 1] = true;
        }
        markChanged();
    }

    /**
     * Writes all 12 ints row-major, including row 3, so readScores must read exactly 12 ints.
     */
    public void writeScores(DataOutputStream os) throws IOException {
        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < scores[i].length; j++)
                os.writeInt(scores[i][j]);

        }

    }

    public void readScores(DataInputStream is) throws IOException {
        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < scores[i].length; j++)
                scores[i][j] = is.readInt();

        }

    }

    public int getScore(int p_chapter, int p_level) {
        return scores[p_chapter][p_level];
    }

    /**
     * Keeps only the best score, and saves only when it improves. Example: with 500 stored, a new
     * 400, or an equal 500, leaves the cell unchanged and nothing is saved.
     */
    public void recordScore(int p_chapter, int p_level, int p_score) {
        if (getScore(p_chapter, p_level) < p_score) {
            scores[p_chapter][p_level] = p_score;
            markChanged();
        }
    }

    /**
     * Adds to the [3][0] bucket without saving. getTotalScore includes this bucket.
     */
    public void addScore(int p_value) {
        scores[3][0] += p_value;
    }

    /**
     * Zeroes every cell, including the addScore bucket, then saves.
     */
    public void clearScores() {
        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < scores[i].length; j++)
                scores[i][j] = 0;

        }

        markChanged();
    }

    // Progress, scores and medals are saved as soon as they change.
    private void markChanged() {
        saveGame();
    }

    public boolean hasProgress() {
        return gameStarted;
    }

    /**
     * chapter is stored as a short. Values outside -32768..32767 do not survive the round trip, and
     * readShort sign-extends.
     */
    public void writeState(DataOutputStream os) throws IOException {
        os.writeBoolean(gameStarted);
        os.writeShort(chapter);
    }

    /**
     * Must read the fields in the order writeState writes them: a boolean, then a short.
     */
    public void readState(DataInputStream is) throws IOException {
        gameStarted = is.readBoolean();
        chapter = is.readShort();
    }

    public int getChapter() {
        return chapter;
    }

    /**
     * Becomes true only when markCompleted visits (2, 2). unlockAll leaves that cell unvisited, so
     * this stays false after it.
     */
    public boolean isFinalChapter() {
        return visited[2][2];
    }

    /**
     * Counts only chapters 0 and 1 whose last level has been visited, so the result is 0..2.
     * createChapterListForm uses it as the highest open chapter index. Example: visited[0][2] true
     * and visited[1][2] false gives 1, which opens chapters 0 and 1.
     */
    public int countCompletedRows() {
        int count = 0;
        for (int i = 0; i < 2; i++)
            if (visited[i][2])
                count++;

        return count;
    }

    public int getCurrentLevel() {
        return level;
    }

    /**
     * Every row is 3 long, from initGrid. index must be 0..2.
     */
    public int getRowLength(int index) {
        return visited[index].length;
    }

    public int getLevelTextId(int p_chapter, int p_level) {
        return levelTextIds[p_chapter][p_level];
    }

    /**
     * Unlike resetProgress, this sets gameStarted to true, clears roundOver and keeps the high
     * scores.
     */
    public void startNewGame() {
        gameStarted = true;
        chapter = 0;
        roundOver = false;
        for (int i = 0; i < available.length; i++) {
            for (int j = 0; j < available[i].length; j++) {
                available[i][j] = false;
                visited[i][j] = false;
            }

        }

        available[0][0] = true;
        // clearScores also calls markChanged, so the fresh game is saved.
        clearScores();
    }

    /**
     * Only stores the position; nothing is saved here. chapter reaches storage on the next
     * writeState.
     */
    public void setLevel(int p_chapter, int p_level) {
        level = p_level;
        chapter = p_chapter;
    }

    /**
     * Counters 0 and 1 use tiers 10, 25 and 40, and counter 3 uses tiers 1, 3 and 5. Counter 2 has
     * tiers 1, 0 and 0, so tryClaim(2) can claim tiers 1 and 2 even while the counter is 0.
     */
    private void initThresholds() {
        thresholds = new int[4][3];
        claimed = new boolean[4][3];
        counters = new int[4];
        thresholds[3][0] = 1;
        thresholds[3][1] = 3;
        thresholds[3][2] = 5;
        thresholds[0][0] = 10;
        thresholds[0][1] = 25;
        thresholds[0][2] = 40;
        thresholds[1][0] = 10;
        thresholds[1][1] = 25;
        thresholds[1][2] = 40;
        thresholds[2][0] = 1;
        thresholds[2][1] = 0;
        thresholds[2][2] = 0;
    }

    /**
     * Increments without saving or claiming; tryClaim must be called to award a tier. p_id must be
     * 0..3.
     */
    public void incrementCounter(int p_id) {
        counters[p_id]++;
    }

    /**
     * Claims all three tiers of counter 2, calling markChanged on each pass, so the game is saved
     * three times.
     */
    public void claimAll() {
        for (int i = 0; i < 3; i++) {
            claimed[2][i] = true;
            markChanged();
        }

    }

    /**
     * Claims at most one tier per call: the lowest unclaimed tier whose threshold is met. Example:
     * with counters[0] at 30, the first call claims tier 0 (10), the second claims tier 1 (25),
     * and the third returns false because 40 is not reached.
     */
    public boolean tryClaim(int p_id) {
        for (int j = 0; j < 3; j++)
            if (!claimed[p_id][j] && counters[p_id] >= thresholds[p_id][j]) {
                claimed[p_id][j] = true;
                markChanged();
                return true;
            }

        return false;
    }

    /**
     * For each of the 4 ids it writes the counter int followed by its 3 claim booleans.
     * readCounters reads them back in the same interleaved order.
     */
    public void writeCounters(DataOutputStream os) throws IOException {
        for (int i = 0; i < claimed.length; i++) {
            os.writeInt(counters[i]);
            for (int j = 0; j < claimed[i].length; j++)
                os.writeBoolean(claimed[i][j]);

        }

    }

    public void readCounters(DataInputStream is) throws IOException {
        for (int i = 0; i < claimed.length; i++) {
            counters[i] = is.readInt();
            for (int j = 0; j < claimed[i].length; j++)
                claimed[i][j] = is.readBoolean();

        }

    }

    /**
     * Reallocates all three medal arrays, so every counter returns to 0 and every claim to false.
     * Nothing is saved here.
     */
    public void resetThresholds() {
        initThresholds();
    }

    /**
     * The name arrays start as null entries. resetHighScores or readHighScores must run before
     * writeHighScores, because DataOutputStream.writeUTF throws NullPointerException on null.
     */
    private void initHighScores() {
        highScores = new int[5];
        highScoreNames = new String[5];
        historyScores = new int[3][5];
        historyNames = new String[3][5];
        scoreIndex = 0;
    }

    /**
     * Sums all 4 × 3 cells through the progress alias, which is this object, so the addScore
     * bucket counts too.
     */
    public int getTotalScore() {
        int totalScore = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++)
                totalScore += progress.getScore(i, j);

        }
        return totalScore;
    }

    /**
     * Returns the first slot whose stored score is strictly lower than the total, or -1. A total
     * equal to a stored score does not take that score's slot.
     */
    public int getRankOfScore() {
        for (int i = 0; i < highScores.length; i++)
            if (getTotalScore() > highScores[i])
                return i;

        return -1;
    }

    /**
     * Each of the three tables gets 10000, 8000, 6000, 4000 and 2000 in slots 0 to 4, all with the
     * same name.
     */
    public void resetHistory() {
        for (int i = 0; i < historyScores.length; i++) {
            for (int j = 0; j < historyScores[i].length; j++) {
                historyScores[i][j] = 10000 - j * 2000;
                historyNames[i][j] = "City patrol";
            }

        }

    }

    /**
     * Finds the first slot beaten by the total, shifts that slot and the ones below it down one
     * place, and drops the last entry. Example: with 10000, 8000, 6000, 4000, 2000 and a total of
     * 7000, i is 2. Slots 3 and 4 become 6000 and 4000, slot 2 becomes 7000, 2000 is dropped, and
     * the method saves and returns 2.
     */
    public int addHighScore(String name) {
        for (int i = 0; i < highScores.length; i++)
            if (getTotalScore() > highScores[i]) {
                for (int j = highScores.length - 2; j >= i; j--) {
                    highScores[j + 1] = highScores[j];
                    highScoreNames[j + 1] = highScoreNames[j];
                }

                highScores[i] = getTotalScore();
                highScoreNames[i] = name;
                markChanged();
                return i;
            }

        return -1;
    }

    /**
     * Writes each slot as an int followed by a UTF string. readHighScores reads the same pairs in
     * the same order.
     */
    public void writeHighScores(DataOutputStream os) throws IOException {
        for (int i = 0; i < highScores.length; i++) {
            os.writeInt(highScores[i]);
            os.writeUTF(highScoreNames[i]);
        }

    }

    public void readHighScores(DataInputStream is) throws IOException {
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = is.readInt();
            highScoreNames[i] = is.readUTF();
        }

    }

    /**
     * Sets descending defaults from 10000 down in steps of 2000, without saving.
     */
    public void resetHighScores() {
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 10000 - i * 2000;
            highScoreNames[i] = "XYZ";
        }

    }

    /**
     * setupMenu and setupList only fill in defaults (asCommand true, then atBottom false) before
     * calling setupAnimatedList.
     */
    public void setupMenu(MenuForm menu, int resId, Widget widget) {
        setupList(menu, resId, widget, true);
    }

    public void setupList(MenuForm menu, int resId, Widget widget, boolean asCommand) {
        setupAnimatedList(menu, resId, widget, asCommand, false);
    }

    /**
     * The row is added first, then styled, and the title bar is added last, so title widgets come
     * after the list in the form's item order.
     */
    public void setupAnimatedList(MenuForm menu, int resId, Widget widget, boolean asCommand, boolean atBottom) {
        addWidgetRow(menu, null, widget, asCommand, atBottom);
        styleList(widget, atBottom);
        setupTitle(menu, resId);
    }

    /**
     * Adds no backing panel, no title bar and no command; callers that need the widget to be a
     * command add it themselves.
     */
    public void setupPlainList(MenuForm menu, int resId, Widget widget) {
        styleList(widget, false);
        menu.addItem(widget);
    }

    /**
     * When atBottom is false, a backing panel goes in at index 0. It runs 5 pixels past each screen
     * edge and is 52% of the screen high.
     */
    private void addWidgetRow(MenuForm menu, Widget header, Widget widget, boolean asCommand, boolean atBottom) {
        if (!atBottom) {
            Widget panelWidget = Widget.createScrollList();
            panelWidget.moveTo(-5, 0);
            panelWidget.setSizeRes(FixedMath.ONE, FixedMath.ratio(0x34, 100));
            panelWidget.setWidth(Screen.mapWidth + 10);
            panelWidget.setFilled(true);
            menu.insertItem(panelWidget, 0);
        }
        if (header != null) {
            header.applyAnchor(3);
            header.placeAt(FixedMath.HALF, FixedMath.FIFTH);
        }
        // header is optional: with null, only widget is added.
        if (header != null)
            menu.addItem(header);
        menu.addItem(widget);
        if (asCommand)
            menu.addCommand(widget);
    }

    /**
     * The top style places the widget at 3/12 of the screen height with a height of 2/8, while the
     * bottom style places it at 7/10 with a height of 4/9; both use 9/10 of the width. Visibility
     * and child layout are recomputed after the size is set.
     */
    public void styleList(Widget widget, boolean atBottom) {
        if (atBottom) {
            widget.applyAnchor(0x21);
            widget.placeAt(FixedMath.HALF, FixedMath.ratio(7, 10));
            widget.setSizeRes(FixedMath.NINE_TENTHS, FixedMath.ratio(4, 9));
            widget.setFilled(false);
        } else {
            widget.applyAnchor(0x11);
            widget.placeAt(FixedMath.HALF, FixedMath.ratio(3, 12));
            widget.setSizeRes(FixedMath.NINE_TENTHS, FixedMath.ratio(2, 8));
            widget.setFilled(false);
        }
        widget.computeVisible();
        widget.layoutChildren();
    }

    /**
     * The choice widget starts hidden at half the screen height. The optional panel and label sit
     * at 3/25 of the height, and the title (text 206) sits at 30%. Items are added in the order
     * frame, panel, icon, title, selection. The returned selection widget is also the form's
     * command.
     */
    public Widget createInputField(MenuForm menu, boolean p_withPanel, boolean p_withFrame) {
        Widget selectionWidget = Widget.createChoice();
        selectionWidget.applyAnchor(3);
        selectionWidget.placeAt(FixedMath.HALF, FixedMath.ratio(50, 100));
        selectionWidget.setVisible(false);
        selectionWidget.setFilled(true);
        Widget panelWidget = null;
        Widget iconWidget = null;
        if (p_withPanel) {
            panelWidget = Widget.createSprite(panelSprite);
            panelWidget.applyAnchor(3);
            panelWidget.placeAt(FixedMath.HALF, FixedMath.ratio(3, 25));
            iconWidget = Widget.createLabel(26);
            iconWidget.applyAnchor(3);
            iconWidget.placeAt(FixedMath.HALF, FixedMath.ratio(3, 25));
            iconWidget.setVisible(false);
            iconWidget.setFilled(false);
        }
        Widget titleWidget = menuFactory.createResourceLabel(206);
        titleWidget.applyAnchor(3);
        titleWidget.placeAt(FixedMath.HALF, FixedMath.ratio(30, 100));
        titleWidget.setVisible(false);
        titleWidget.setFilled(false);
        if (p_withFrame) {
            Widget frameWidget = Widget.createScrollList();
            // The frame's width is half plus a quarter of the screen (for example, 120 + 60 = 180
            // on a 240-wide screen). Its height is the choice height plus twice the title height,
            // and its top is half a title height above the title's position.
            frameWidget.moveTo(Screen.mapWidth >> 1, titleWidget.getAbsY() - (titleWidget.getContentHeight() >> 1));
            frameWidget.setSize((Screen.mapWidth >> 1) + (Screen.mapWidth >> 2),
                    selectionWidget.getContentHeight() + (titleWidget.getContentHeight() << 1));
            frameWidget.setVisible(true);
            frameWidget.setFilled(true);
            frameWidget.applyAnchor(17);
            menu.addItem(frameWidget);
        }
        if (p_withPanel) {
            menu.addItem(panelWidget);
            menu.addItem(iconWidget);
        }
        menu.addItem(titleWidget);
        menu.addCommand(selectionWidget);
        menu.addItem(selectionWidget);
        return selectionWidget;
    }

    public void setupTitle(MenuForm menu, int resId) {
        // Adds a title bar with no softkey icons and no arrows.
        addTitleBar(menu, canvas.getText(resId), false, 0);
    }

    public void setupForm(MenuForm menu, int resId, boolean p_withSoftkeys, int p_arrows) {
        addTitleBar(menu, canvas.getText(resId), p_withSoftkeys, p_arrows);
    }

    // p_arrows: 1 = left arrow, 2 = right arrow, 3 = both
    public void addTitleBar(MenuForm menu, String p_title, boolean p_withSoftkeys, int p_arrows) {
        // The title text is placed directly below the bottom edge of the title sprite, and the
        // panel is centred on that text.
        int offset = 0;
        Widget leftArrow = null;
        Widget rightArrow = null;
        Widget titleBar = Widget.createSprite(titleSprite);
        titleBar.applyAnchor(17);
        titleBar.placeAt(FixedMath.HALF, FixedMath.ratio(3, 80));
        Widget titleBarText = Widget.createTextLabel(p_title);
        titleBarText.applyAnchor(17);
        titleBarText.moveTo(Screen.mapWidth >> 1, titleBar.getAbsY() + titleBar.getContentHeight() + offset);
        titleBarText.setVisible(false);
        titleBarText.setFilled(false);
        Log.logWithValue(new StringBuffer("titleBarText.getAnchY() = ").append(titleBarText.getAbsY()).toString(), 2);
        Log.logWithValue(new StringBuffer("titleBarText.getHeight() >> 1 = ").append(titleBarText.getContentHeight() >> 1)
                .toString(), 2);
        Widget panelWidget = Widget.createSprite(panelSprite);
        panelWidget.applyAnchor(3);
        panelWidget.moveTo(Screen.mapWidth >> 1, titleBarText.getAbsY() + (titleBarText.getContentHeight() >> 1));
        // Arrows sit 8 pixels outside the text's left and right edges at its vertical centre.
        // Example: text at x 50 and 100 wide puts the left arrow at 42 and the right arrow at 158.
        // Any p_arrows value other than 1, 2 or 3 adds no arrows.
        int margin = 8;
        int leftX = titleBarText.getAbsX() - margin;
        int rightX = titleBarText.getAbsX() + titleBarText.getContentWidth() + margin;
        int arrowY = titleBarText.getAbsY() + (titleBarText.getContentHeight() >> 1);
        if (p_arrows == 1) {
            leftArrow = Widget.createSprite(arrowLeftSprite);
            leftArrow.moveTo(leftX, arrowY);
        } else if (p_arrows == 2) {
            rightArrow = Widget.createSprite(arrowRightSprite);
            rightArrow.moveTo(rightX, arrowY);
        } else if (p_arrows == 3) {
            leftArrow = Widget.createSprite(arrowLeftSprite);
            rightArrow = Widget.createSprite(arrowRightSprite);
            leftArrow.moveTo(leftX, arrowY);
            rightArrow.moveTo(rightX, arrowY);
        }
        menu.addItem(panelWidget);
        if (leftArrow != null)
            menu.addItem(leftArrow);
        if (rightArrow != null)
            menu.addItem(rightArrow);
        menu.addItem(titleBarText);
        menu.addItem(titleBar);
        // The help and close sprites both sit at bottom centre above the softkey bar. They are
        // inserted at indexes 0 and 1, so they come before every other item in the form.
        if (p_withSoftkeys) {
            Widget helpWidget = Widget.createSprite(helpSprite);
            helpWidget.applyAnchor(33);
            helpWidget.moveTo(Screen.mapWidth >> 1, Screen.mapHeight - menu.getSoftkeyBarHeight());
            Widget closeWidget = Widget.createSprite(closeSprite);
            closeWidget.applyAnchor(33);
            closeWidget.moveTo(Screen.mapWidth >> 1, Screen.mapHeight - menu.getSoftkeyBarHeight());
            menu.insertItem(helpWidget, 0);
            menu.insertItem(closeWidget, 1);
        }
    }

    /**
     * When p_plain is true, the list is not switched to navigate mode.
     */
    public Widget createMenuList(boolean p_filled, boolean p_plain) {
        Widget containerWidget = Widget.createScrollList();
        containerWidget.applyAnchor(3);
        containerWidget.setFilled(p_plain);
        containerWidget.placeAt(FixedMath.HALF, FixedMath.HALF);
        containerWidget.setSizeRes(FixedMath.NINE_TENTHS, FixedMath.TWO_THIRDS);
        containerWidget.setFilled(p_filled);
        if (!p_plain)
            containerWidget.setMode(Widget.MODE_NAVIGATE);
        return containerWidget;
    }

    /**
     * Builds a string-mode form (text 81) with icon 1 on both softkeys and event 0 on both
     * commands, then hides the softkeys.
     */
    public MenuForm createMenu(MenuListener p_listener) {
        MenuForm menu = buildMenu(p_listener, 1, 0, null, 1, 0, null, 81, true);
        menu.setSoftkeysVisible(false);
        return menu;
    }

    /**
     * With p_isString true, the item is a styled text label built from the resource. Otherwise a
     * label goes inside a navigable holder that is 9/10 of the screen wide and twice the label's
     * content height. In both cases the item is also the form's command.
     */
    public MenuForm buildMenu(MenuListener p_listener, int p_leftIcon, int p_leftEvent, Object p_leftData,
            int p_centerIcon, int p_centerEvent, Object p_centerData, int p_itemResource, boolean p_isString) {
        MenuForm menuForm = new MenuForm(p_listener);
        menuForm.setSoftkeyLabels(p_leftIcon, p_centerIcon);
        menuForm.setLeftCommand(p_leftEvent, p_leftData);
        menuForm.setRightCommand(p_centerEvent, p_centerData);
        if (p_isString) {
            Widget labelWidget = createResourceLabel(p_itemResource);
            labelWidget.setFilled(true);
            menuForm.addItem(labelWidget);
            menuForm.addCommand(labelWidget);
        } else {
            Widget dialogWidget = Widget.createLabel(p_itemResource);
            Widget dialogHolder = Widget.createScrollList();
            dialogHolder.applyAnchor(3);
            dialogHolder.setMode(Widget.MODE_NAVIGATE);
            dialogHolder.setFilled(false);
            dialogHolder.placeAt(FixedMath.HALF, FixedMath.HALF);
            dialogHolder.setWidthRes(FixedMath.NINE_TENTHS);
            dialogHolder.setHeight((short) (dialogWidget.getContentHeight() * 2));
            dialogHolder.add(dialogWidget);
            menuForm.addItem(dialogHolder);
            menuForm.addCommand(dialogHolder);
        }
        return menuForm;
    }

    public MenuForm createOptionsMenu(int p_dataIndex, boolean p_withTitle) {
        // The sound combo is kept in soundChoice, so later code can read the chosen mode from it.
        soundChoice = GameCore.instance.createSoundChoice();
        // languageButton is created only for this language, and each later use is under the same
        // test.
        if (HancockMIDlet.defaultLanguage.equals("PEFIGS"))
            languageButton = Widget.createLabel(29);
        Widget langWidget = Widget.createLabel(30);
        langWidget.setEvent((short) 73, null);
        if (HancockMIDlet.defaultLanguage.equals("PEFIGS"))
            languageButton.setEvent((short) 75, null);
        // List order is the sound combo, then the optional language button, then langWidget (event
        // 73).
        Widget menuWidget = Widget.createScrollList();
        menuWidget.add(soundChoice);
        if (HancockMIDlet.defaultLanguage.equals("PEFIGS"))
            menuWidget.add(languageButton);
        menuWidget.add(langWidget);
        MenuForm menuForm = new MenuForm(GameCore.instance);
        menuForm.setSoftkeyLabels(5, 10);
        // The right command sends event 500 with p_dataIndex wrapped in an Integer; onEvent
        // unwraps that value and acts only on 501.
        menuForm.setRightCommand(500, new Integer(p_dataIndex));
        menuForm.setShowCommand(61, null);
        // With a title, setupMenu makes the list the command. The plain path does not, so the list
        // is added as a command here.
        if (p_withTitle)
            menuFactory.setupMenu(menuForm, 23, menuWidget);
        else {
            menuFactory.setupPlainList(menuForm, 23, menuWidget);
            menuForm.addCommand(menuWidget);
        }
        return menuForm;
    }

    public Widget createResourceLabel(int p_resourceId) {
        return createLabel(GameCore.canvas.getText(p_resourceId));
    }

    /**
     * The text is laid out after styling, so the widget's size is known first. The scroll arrows
     * are offset by the y position of screen row 18.
     */
    public Widget createLabel(String p_text) {
        Widget textWidget = Widget.createStringText(p_text);
        styleLabel(textWidget);
        textWidget.layoutText();
        textWidget.setScrollArrowOffset(Screen.getRowY(18));
        return textWidget;
    }

    public void styleLabel(Widget textWidget) {
        textWidget.setMode(Widget.MODE_NAVIGATE);
        textWidget.applyAnchor(3);
        textWidget.placeAt(FixedMath.HALF, FixedMath.HALF);
        textWidget.setSizeRes(FixedMath.NINE_TENTHS, FixedMath.ratio(7, 12));
        textWidget.setFilled(false);
    }

    public MenuForm createChapterForm(MenuListener p_listener, int p_index, Object p_selected, int p_chapter) {
        MenuForm menuForm = new MenuForm(p_listener);
        Widget listWidget = Widget.createScrollList();
        int rowLength = progress.getRowLength(p_chapter);
        // An available level sends event 106 with {chapter, (chapter + 1) × 100 + level + 1}; for
        // example, chapter 1, level 2 gives {1, 203}. A locked level shows its name after a "~ "
        // prefix and sends event 602.
        for (int i = 0; i < rowLength; i++)
            if (progress.isAvailable(p_chapter, i)) {
                Widget labelWidget = Widget.createLabel(progress.getLevelTextId(p_chapter, i));
                listWidget.add(labelWidget);
                labelWidget.setEvent((short) 106, new int[] { p_chapter, (p_chapter + 1) * 100 + i + 1 });
            } else {
                int textId = progress.getLevelTextId(p_chapter, i);
                String label = GameCore.canvas.getText(textId);
                Widget labelWidget = Widget.createTextLabel((new StringBuffer()).append("~ ").append(label).toString());
                listWidget.add(labelWidget);
                labelWidget.setEvent((short) 602, null);
            }

        menuFactory.setupList(menuForm, 196, listWidget, true);
        menuForm.setSoftkeyLabels(5, 10);
        menuForm.setRightCommand(600, null);
        return menuForm;
    }

    public MenuForm createChapterListForm(MenuListener p_listener, int p_centerEvent, Object p_centerData) {
        MenuForm menuForm = new MenuForm(p_listener);
        Widget listWidget = Widget.createScrollList();
        // Chapters up to countCompletedRows are open and send event 601 with their 0-based index.
        // Later chapters get a "~ " prefix and send event 603. Labels use text 200 formatted with
        // the 1-based chapter number.
        int rowIndex = progress.countCompletedRows();
        progress.getRowLength(rowIndex);
        for (int i = 0; i < 3; i++)
            if (i <= rowIndex) {
                String s = GameCore.formatText(new String[] { String.valueOf(i + 1) }, 200);
                StringBuffer buffer = new StringBuffer();
                buffer.append(s);
                Widget labelWidget = Widget.createTextLabel(buffer.toString());
                listWidget.add(labelWidget);
                labelWidget.setEvent((short) 601, new Integer(i));
            } else {
                String s = GameCore.formatText(new String[] { String.valueOf(i + 1) }, 200);
                StringBuffer buffer = new StringBuffer();
                buffer.append("~ ");
                buffer.append(s);
                Widget labelWidget = Widget.createTextLabel(buffer.toString());
                listWidget.add(labelWidget);
                labelWidget.setEvent((short) 603, null);
            }

        menuFactory.setupList(menuForm, 195, listWidget, true);
        menuForm.setSoftkeyLabels(5, 10);
        menuForm.setRightCommand(p_centerEvent, p_centerData);
        return menuForm;
    }

    /**
     * p_paneIndex selects one of seven page text ids. A p_choice of 0 makes the right command
     * event 5. A nonzero p_choice makes it event 4 carrying that choice when p_openOnly is true,
     * and event 800 (back to the main menu through onEvent) otherwise.
     */
    public MenuForm createPagedMenu(int p_paneIndex, boolean p_openOnly, short p_choice) {
        int pages[] = { 0x3c, 0x3d, 0x3e, 0x40, 0x41, 0x42, 0x43 };
        paneCount = (byte) pages.length;
        int textId = pages[p_paneIndex];
        MenuForm menuForm = new MenuForm(GameCore.instance);
        menuForm.setSoftkeyLabels(1, 10);
        if (p_choice != 0) {
            if (p_openOnly) {
                menuForm.setRightCommand(4, new Integer(p_choice));
            } else {
                menuForm.setRightCommand(800, null);
            }
        } else {
            menuForm.setRightCommand(5, null);
        }
        // Left and right wrap around the seven pages. Adding paneCount before subtracting keeps the
        // modulo non-negative. Example: pane 0 gives previous 6 and next 1, and pane 6 gives next
        // 0. p_paneIndex must be 0..6.
        int nextIndex = (p_paneIndex + 1) % paneCount;
        int prevIndex = (p_paneIndex + paneCount - 1) % paneCount;
        Integer nextPane = new Integer(nextIndex);
        Integer prevPane = new Integer(prevIndex);
        Boolean openOnly = new Boolean(p_openOnly);
        // Both arrows send event 72 with {pane, openOnly, choice}, so the handler has what it
        // needs to build the neighbouring page with the same settings.
        menuForm.setLeftArrowCommand((short) 72, new Object[] { prevPane, openOnly, new Integer(p_choice) });
        menuForm.setRightArrowCommand((short) 72, new Object[] { nextPane, openOnly, new Integer(p_choice) });
        Widget widget;
        // Page 0x40 is built from twelve text lines, seven in the first group and five in the
        // second, each ending in a newline, and combined through text template 64. Every other
        // page is a single resource label.
        if (textId == 0x40 || textId == 63) {
            StringBuffer row1 = new StringBuffer();
            StringBuffer row2 = new StringBuffer();
            row1.append((new StringBuffer()).append(canvas.getText(0xf0)).append("\n").toString());
            row1.append((new StringBuffer()).append(canvas.getText(0xe5)).append("\n").toString());
            row1.append((new StringBuffer()).append(canvas.getText(0xe8)).append("\n").toString());
            row1.append((new StringBuffer()).append(canvas.getText(0xe7)).append("\n").toString());
            row1.append((new StringBuffer()).append(canvas.getText(230)).append("\n").toString());
            row1.append((new StringBuffer()).append(canvas.getText(0xe9)).append("\n").toString());
            row1.append((new StringBuffer()).append(canvas.getText(0xea)).append("\n").toString());
            row2.append((new StringBuffer()).append(canvas.getText(0xeb)).append("\n").toString());
            row2.append((new StringBuffer()).append(canvas.getText(0xec)).append("\n").toString());
            row2.append((new StringBuffer()).append(canvas.getText(0xed)).append("\n").toString());
            row2.append((new StringBuffer()).append(canvas.getText(0xee)).append("\n").toString());
            row2.append((new StringBuffer()).append(canvas.getText(0xef)).append("\n").toString());
            String text = GameCore.formatText(new String[] { row1.toString(), row2.toString() }, 64);
            widget = menuFactory.createLabel(text);
        } else {
            widget = menuFactory.createResourceLabel(textId);
        }
        widget.placeAt(FixedMath.HALF, FixedMath.ratio(55, 100));
        menuForm.addItem(widget);
        menuForm.addCommand(widget);
        widget.handleKey(6);
        widget.handleKey(1);
        // The title is text 28 followed by the page position; for example, pane 2 gives " 3/7". It
        // is added with softkey icons and both arrows.
        StringBuffer titleBuffer = new StringBuffer();
        titleBuffer.append(GameCore.canvas.getText(28));
        titleBuffer.append((new StringBuffer()).append(" ").append(p_paneIndex + 1).append("/").append(paneCount).toString());
        menuFactory.addTitleBar(menuForm, titleBuffer.toString(), true, 3);
        return menuForm;
    }
}
