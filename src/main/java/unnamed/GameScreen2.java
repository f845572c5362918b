/*
 * Runs one shooting round on a three-lane field, from step-by-step resource loading through play
 * to an animated results table and the hand-off to the next level. isReady loads assets one step
 * per call, and exitToMenu then rebuilds the stage, actors and counters and enters the
 * opening-curtain mode, after which a start dialog leads into play. During play, update drives
 * updateRound, which moves the player, power bar, shots and obstacles, scores shots that reach
 * their lane, charges blocked ones, and ends the round by closing the curtains. painterMain draws
 * whatever the current mode needs. The results table, command 712 and the skip keys all share
 * statsRow and statsCounter, and the last reveal calls advanceLevel, which passes the score and
 * the next level to another screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen implements Updatable {

    /**
     * Only gameMode 2 builds actors in exitToMenu and runs updateRound; with 1 the HUD shows extra
     * text and no actors are built.
     */
    public int gameMode = 2;
    public int score;
    /**
     * Set to 0 each session. It loses 10 per blocked shot and gains 7 per shot that reaches its
     * lane, and at -100 or below play ends.
     */
    public int health;
    public int multiplier = 1;
    /**
     * Slot of the next throw in shotOrigins and shotTargets. It advances together with the first
     * free slot in shots, so both indices point at the same throw.
     */
    public int throwIndex;
    public short homeSeq;
    public short returnSeq;
    public short playerSeq;
    public short moveSeq;
    public short cursorSeq;
    /**
     * Offset into obstacleSprites for the lane handled last in updateObstacles: 0 far, 3 mid, 6
     * near.
     */
    public int laneOffset = 0;
    /**
     * Column 0, 1 or 2 that the player snaps back to at the end of updateRound. It is set from the
     * ball x at launch.
     */
    public int laneIndex;
    public int shotCount = 0;
    public boolean hitResult;
    /**
     * Lane picked from the power bar: 0 near, 1 mid, 2 far. 3 means none, which leaves the aim
     * ghost on its previous lane.
     */
    public int aimLane = 3;
    /**
     * Set when a shot is fired and cleared when the return animation ends. While it is set,
     * updateRound repeats the launch step each frame.
     */
    public boolean promptLaunch = false;
    public int baseDelay = FixedMath.BASE_DELAY + FixedMath.EXTRA_DELAY;
    public int aimTimer = 0;
    /**
     * The launch fires once launchTimer exceeds this value. Firing presets launchTimer to it, so
     * the launch comes on the following frame.
     */
    public int launchDelay = FixedMath.BASE_DELAY + FixedMath.EXTRA_DELAY;
    public int launchTimer = 0;
    public int ballCount;
    public String readyText;
    /**
     * Per-session results: 0 throws, 1 shots that reached their lane, 2 misses, 3 percent reached,
     * 4 points. Entries 2 and 3 are derived on entering mode 207.
     */
    private int[] stats;
    /**
     * Rows of the results table already revealed. It equals stats.length once all are shown.
     */
    private int statsRow;
    /**
     * Value counting up in the row being revealed.
     */
    private int statsCounter;
    private String[] statsLabels;
    public SpriteFrame[] hintFrames;
    public SpriteFrame[] statsFrames;
    public Image background;
    /**
     * 0 idle, 101 waiting for the wind-up animation, 1 bar shown and oscillating, 2 shot fired.
     */
    private int barState;
    public SpriteFrame barFrame;
    private int barLeft;
    private int barTop;
    private int barWidth;
    private int barHeight;
    /**
     * Filled part of the bar in pixels, derived from barLevel.
     */
    private int barFill;
    private int barDelta;
    /**
     * Shot power from 0 to 100.
     */
    private int barLevel;
    /**
     * +1 while the bar rises, -1 while it falls.
     */
    private int barDir;
    private int frameCount;
    private int floatX;
    private int floatY;
    /**
     * Paint calls left for the floating score; each draw takes 2 off.
     */
    private int floatTimer;
    private String floatText;
    /**
     * Curtain thickness in pixels from the left and right edges. 65 covers the whole 130-pixel
     * width.
     */
    private int effectX;
    private int effectY;
    private int effectStepX;
    private int effectStepY;
    public SpriteFrame[] scoreFont;
    public SpriteFrame[] hudFont;
    public Stage stage;
    public GameActor player;
    public SpriteGroup backLayer;
    public SpriteGroup middleLayer;
    public SpriteGroup frontLayer;
    public GameActor aimGhost;
    public SpriteFrame shotFrame;
    public SpriteFrame targetFrame;
    public GameActor[] obstacles;
    public Sprite[] obstacleSprites;
    public GameActor[] landMarks;
    public GameActor[] hitEffects;
    public GameActor[] shots;
    public GameActor backgroundLeft;
    public GameActor backgroundRight;
    public GameActor ball;
    public GameActor feeder;
    /**
     * Animation sequence ids per throw slot, kept next to the actors built from them.
     */
    public short[] markSeqs;
    public short[] hitSeqs;
    public short[] shotSeqs;
    /**
     * Target lane height per throw, in the same units as laneX.
     */
    public int[] shotTargets;
    /**
     * Player x at the moment each throw was fired. It is used as the shot's start x and as the
     * landmark x.
     */
    public int[] shotOrigins;
    /**
     * Lane heights in fixed-point units, set in exitToMenu. Near has the largest value, so a shot
     * whose laneX falls from fixedHeight reaches it first.
     */
    public int laneNear;
    public int laneMid;
    public int laneFar;
    public int levelGroup;
    public int levelId;
    public short startDialog;
    public short statsDialog;
    /**
     * Added to stats[4] for each shot that reaches its lane. The score field adds a literal 1000
     * instead.
     */
    public Integer pointsPerHit = new Integer(1000);
    /**
     * Frame time gathered between power bar steps.
     */
    public int barTick;

    public GameScreen2(GameApp gameApp)
    {
        super(gameApp);
        this.loadingSteps = 5;
    }

    public final void buildLayout()
    {
        super.buildLayout();
        this.showDialog(this, false);
    }

    /**
     * уровень, переданный предыдущим экраном
     */
    private void handleStoredMessage() {
        // resultData must be an int array with at least two entries, the level group and then the
        // level id. advanceLevel passes on the same layout.
        int levelIndices[] = (int[]) this.resultData;
        levelGroup = levelIndices[0];
        levelId = levelIndices[1];
    }

    public final void handleCommand(int command, Object obj)
    {
        super.handleCommand(command, obj);

        // 710 closes all dialogs and starts play, and 711 leaves the screen. 712 reveals the next
        // results row or, once every row is shown, moves to the next level.
        switch (command)
        {
            case 710:
                Resources.dialogs.closeAll();
                setMode(200);
                return;

            case 711:
                goBack();
                return;

            case 712:
                // Same step as the skip keys in mode 207: each press first completes the table one
                // row at a time.
                if (statsRow != stats.length)
                {
                    statsRow++;
                    statsCounter = 0;
                    return;
                }
                advanceLevel();
                break;

            default:
                break;
        }
    }

    /**
     * диалог перед стартом игры
     */
    private void startSession()
    {
        // Only one start dialog is kept; an earlier one is closed before its id is replaced.
        if (startDialog > 0)
            Resources.dialogs.close(startDialog);

        Task task = new Task(this);
        startDialog = Resources.dialogs.open(task);
        Dialog uiDlg;
        (uiDlg = CityPatrolScreen.uiInstance.createTextLabel(216)).modal = true;
        task.setStyle(6, 212);
        task.setOkCommand(710, null);
        task.setBackCommand(711, null);
        task.setComponent(8, uiDlg);
        // The dialog stays open on selection; command 710 closes all dialogs itself.
        task.closeOnSelect = false;
        task.setBody(uiDlg);
        task.setFocus(uiDlg);
    }

    /**
     * загрузка ресурсов по шагам, true по окончании
     */
    public final boolean isReady()
    {
        // Each call runs one step and advances loadingStep, so the caller polls until step 6
        // returns true without advancing. A fresh screen needs seven calls.
        switch (loadingStep)
        {
            case 0:
                Resources.sprites.load(80);
                this.manager.loadPack(16384);
                break;

            case 1:
            {
                // The three recolor tables are read first because the sprite sets 86 to 88 below
                // are built as recolored copies from them.
                byte palette86[] = this.manager.loadBytes(16400);
                byte palette87[] = this.manager.loadBytes(16401);
                byte palette88[] = this.manager.loadBytes(16402);

                Resources.sprites.load(85);
                Resources.sprites.loadRecolored(86, palette86);
                Resources.sprites.loadRecolored(88, palette88);
                Resources.sprites.loadRecolored(87, palette87);
                break;
            }

            case 2:
                Resources.sprites.load(89);
                Resources.sprites.load(90);
                break;

            case 3:
                this.manager.loadPack(31744);
                hudFont = Resources.sprites.getFrames(31);
                scoreFont = manager.loadFrames(10248);
                hintFrames = new SpriteFrame[1];
                hintFrames[0] = Resources.sprites.getFrames(30)[9];
                statsFrames = manager.loadFrames(4096);
                break;

            case 4:
                // exitToMenu reads barFrame for the bar size and writes into statsLabels and
                // stats, so this step must run before it.
                barFrame = manager.loadFrames(31745)[0];
                statsLabels = new String[5];
                stats = new int[5];
                manager.loadPack(16387);
                manager.loadPack(16386);
                break;

            case 5:
                background = manager.loadImage(31746);
                break;

            case 6:
                this.manager.loadPack(16385);
                Resources.audio.playTrack(31748);
                return true;

            default:
                break;
        }

        loadingStep++;
        return false;
    }

    public final void onModeEnter()
    {
        // Modes 1, 208 and 209 return at once. Only 201, 207 and 210 reach the dialog layout at
        // the end.
        switch (this.mode)
        {
            case 1:
                handleStoredMessage();
                return;

            case 201:
                break;

            case 207:
            {
                // With 10 throws and 7 arrivals, stats[3] is 70 and stats[2] is 3. With zero
                // throws the percentage is 0 rather than a division by zero.
                stats[3] = stats[0] > 0 ? stats[1] * 100 / stats[0] : 0;
                stats[2] = stats[0] - stats[1];
                statsRow = 0;
                statsCounter = 0;
                // The results table draws with the current font, so hudFont is chosen here.
                this.manager.setFont(hudFont);
                Task task = new Task(this);
                statsDialog = Resources.dialogs.open(task);
                task.setStyle(6, 212);
                task.setOkCommand(712, null);
                task.setBackCommand(711, null);
                Resources.dialogs.show(statsDialog);
                break;
            }

            case 208:
                // Curtains start fully closed, 65 pixels from each edge, and update opens them by
                // 3 pixels a frame.
                effectX = 65;
                effectY = 65;
                effectStepX = 3;
                effectStepY = 3;
                // The bar goes back to idle, so the first fire press starts the wind-up.
                barState = 0;
                return;

            case 209:
                // Curtains start open and close over the field before the results.
                effectX = 0;
                effectY = 0;
                effectStepX = 3;
                effectStepY = 3;
                return;

            case 210:
                startSession();
                Resources.dialogs.show(startDialog);
                break;

            default:
                return;
        }
        Resources.dialogs.layout();
    }

    public final void painterMain(Graphics g)
    {
        super.painterMain(g);

        switch (mode)
        {
            // Play and the start dialog show the field, HUD and power bar. The bar itself only
            // appears while barState is 1.
            case 200:
            case 210:
                drawBackground(g);
                this.stage.paint(g, this.manager);
                drawHud(g);
                drawPowerBar(g);
                break;

            case 201:
                drawBackground(g);
                this.stage.paint(g, this.manager);
                drawHud(g);
                // Mode 201 draws the results table over the field.
                drawStatsScreen(g, 10);
                break;

            case 202:
            case 207:
                drawStatsScreen(g, 10);
                break;

            case 208:
            {
                drawBackground(g);
                this.stage.paint(g, this.manager);
                drawHud(g);
                drawPowerBar(g);

                int offset = 0;
                g.setClip(0, 0, 130, 130);
                g.setColor(0);
                // Black band behind the ready text, twice the font height tall, starting half a
                // font height above the middle line.
                g.fillRect(0, 65 - (manager.fontHeight() >> 1), 130, manager.fontHeight() << 1);
                // (130 - width) >> 1 centres the text on the 130-pixel field, because the
                // subtraction binds before the shift.
                manager.drawString(g, readyText, 130 - manager.stringWidth(readyText) >> 1, 65, 0);

                // Curtains are drawn last so they cover everything else on the field.
                drawCurtains(g);
                break;
            }

            case 209:
                drawBackground(g);
                this.stage.paint(g, this.manager);
                drawHud(g);
                drawPowerBar(g);
                drawCurtains(g);
                break;

            default:
                break;
        }

        // Earlier draws narrow the clip to the field or the bar, so the full screen is restored
        // for the corner icon.
        g.setClip(0, 0, Screen.width, Screen.height);

        // значок в правом нижнем углу
        if (mode != 1 && mode != 207 && !Resources.settings.hideSoftKeys)
        {
            SpriteFrame icon = Resources.sprites.getFrame(30, 3);
            icon.draw(g, Screen.width - (icon.frameWidth >> 1) - 1, Screen.height - icon.frameHeight - 1, 0);
        }
    }

    private void drawBackground(Graphics g) {
        // Anchor 20 is TOP | LEFT, which puts the image at the top-left corner.
        g.drawImage(background, 0, 0, 20);
    }

    /**
     * счётчик бросков, множитель и число попыток
     */
    private void drawHud(Graphics g) {
        // Mode 1 shows shots over ballCount - 1 and the multiplier right-aligned 3 pixels from the
        // edge. It draws before the HUD font is set.
        if (gameMode == 1)
        {
            manager.drawString(g, this.manager.getText(224) + this.shotCount + "/" + (ballCount - 1), 0, 0, 20);

            manager.drawString(g, " x " + multiplier, FixedMath.toInt(Screen.fixedWidth) - 3, 20, 24);
        }

        this.manager.setFont(hudFont);
        this.manager.drawString(g, manager.getText(225), 10, 4, 0);

        // Throw count right-aligned to x 120; with 3 throws of 10 it prints "3/10" ending at 120.
        this.manager.drawString(g, Integer.toString(stats[0]) + "/" + Integer.toString(ballCount), 120 - this.manager.stringWidth(Integer.toString(stats[0]) + "/" + Integer.toString(ballCount)) - 0, 4, 0);

        // Drawn last because drawFloatText switches to scoreFont.
        drawFloatText(g);
    }

    /**
     * переход к следующему уровню
     */
    private void advanceLevel() {
        // With levelId 101, 101 % 100 - 1 is 0, so the id becomes 102. With 102 the result is 1,
        // so the group rises; group 1 becomes 2 and levelId becomes 2 * 100 + 101 = 301.
        if (levelId % 100 - 1 != 1)
        {
            levelId++;
        } else
        {
            levelGroup++;
            levelId = levelGroup * 100 + 101;
        }
        // The position index is levelId % 100 - 1, which is 1 for 102 and 0 for 301.
        CityPatrolScreen.mainInstance.setPosition(levelGroup, levelId % 100 - 1);
        CityPatrolScreen.mainInstance.addBonus(score);
        // The int pair has the layout that handleStoredMessage expects in resultData.
        Resources.switchTo(CityPatrolScreen.optionsScreen, 0, new int[] {
            levelGroup, levelId
        });
    }

    /** цикл обновления логики */
    public final void update()
    {
        super.update();
        new StringBuffer("_state: ").append(mode).toString();
        frameCount++;
        switch (mode)
        {
            case 200:
                stage.update(frameTime, frameDelta);

                // Health only gets this low after net losses; for example, 10 blocked balls give 0
                // - 10 * 10 = -100. That closes the curtains, and the results follow.
                if (health <= -100)
                {
                    setMode(209);
                    return;
                }
                // Only gameMode 2 runs the throw logic, although the stage still updates in any
                // game mode.
                if (gameMode == 2)
                    updateRound();
                break;

            case 201:
                // Every key here restarts the session through exitToMenu. Extra settings come
                // after the call, because exitToMenu resets health and the bar but not the delays.
                if (manager.isPressed((byte) 23))
                {
                    exitToMenu();
                    // Set after exitToMenu, which resets health to 0. The setMode(202) that
                    // follows replaces the 208 mode that exitToMenu entered.
                    health = 100;
                    setMode(202);
                }
                if (manager.isPressed((byte) 24))
                {
                    exitToMenu();
                }
                if (manager.isPressed((byte) 25))
                {
                    exitToMenu();
                    // Keys 25 and 21 restore BASE_DELAY + EXTRA_DELAY; key 16 uses BASE_DELAY
                    // twice.
                    baseDelay = FixedMath.BASE_DELAY + FixedMath.EXTRA_DELAY;
                    launchDelay = baseDelay;
                }
                if (manager.isPressed((byte) 16))
                {
                    exitToMenu();
                    baseDelay = FixedMath.BASE_DELAY + FixedMath.BASE_DELAY;
                    launchDelay = baseDelay;
                }
                if (manager.isPressed((byte) 22))
                {
                    exitToMenu();
                }
                if (manager.isPressed((byte) 21))
                {
                    exitToMenu();
                    baseDelay = FixedMath.BASE_DELAY + FixedMath.EXTRA_DELAY;
                    launchDelay = baseDelay;
                }
                break;

            case 202:
                if (manager.anyKeyPressed)
                {
                    exitToMenu();
                }
                break;

            case 207:
                // постепенный вывод строк статистики
                if (statsRow < stats.length && statsCounter <= stats[statsRow])
                {
                    // Each frame counts the current row toward its final value. A zero still takes
                    // one frame, because 0 <= 0 lets the counter step past it.
                    switch (statsRow)
                    {
                        case 0:
                            statsCounter++;
                            break;

                        case 1:
                            statsCounter++;
                            break;

                        case 2:
                            statsCounter++;
                            break;

                        case 3:
                            // Percent counts by 2 and points by 200, so 3000 points take 15 frames
                            // to count up.
                            statsCounter += 2;
                            break;

                        case 4:
                            statsCounter += 200;
                            break;

                        default:
                            break;
                    }
                    if (statsCounter >= stats[statsRow])
                    {
                        statsCounter = 0;
                        statsRow++;
                    }
                }

                // Keys 21 and 8 skip like command 712: they complete the current row, or advance
                // the level once all rows are shown.
                if (!manager.isPressed((byte) 21) && !manager.isPressed((byte) 8))
                {
                    break;
                }

                // Keys are cleared so the same press does not act again on the next frame.
                manager.clearKeys();
                if (statsRow != stats.length)
                {
                    statsRow++;
                    statsCounter = 0;
                    break;
                }

                advanceLevel();
                break;

            case 208:
            {
                stage.update(frameTime, frameDelta);

                // Curtains shrink by 3 pixels a frame and are clamped at 0. From 65 this takes 22
                // frames, and then the start dialog mode begins.
                if (effectX > 0)
                {
                    effectX -= effectStepX;
                    effectX = effectX < 0 ? 0 : effectX;
                }
                if (effectY > 0)
                {
                    effectY -= effectStepY;
                    effectY = effectY < 0 ? 0 : effectY;
                }
                new StringBuffer("effectX").append(effectX).toString();
                new StringBuffer("effectY").append(effectY).toString();

                if (effectX == 0 && effectY == 0)
                {
                    setMode(210);
                }
                break;
            }

            case 209:
                // The stage is not updated while the curtains close. Reaching 65 on both axes
                // opens the results.
                if (effectX < 65)
                {
                    effectX += effectStepX;
                    effectX = effectX > 65 ? 65 : effectX;
                }
                if (effectY < 65)
                {
                    effectY += effectStepY;
                    effectY = effectY > 65 ? 65 : effectY;
                }
                if (effectX == 65 && effectY == 65)
                {
                    setMode(207);
                }
                break;

            default:
                break;
        }

        // These keys leave the screen from any mode, but only while no dialog is active.
        if ((manager.isPressed((byte) 29) || manager.isPressed((byte) 4) || manager.isPressed((byte) 15)) && !Resources.dialogs.active)
            goBack();
    }

    /**
     * один игровой шаг: прицел, бросок, попадания
     */
    private void updateRound()
    {
        // The aim ghost follows the player's x; its lane comes from aimLane further down. quarter,
        // half and threeQuarters are the column centres used for snapping at the end.
        aimGhost.posX = player.posX;
        int quarter = Screen.fixedWidth / 4;
        int half = Screen.fixedWidth / 2;
        int threeQuarters = Screen.fixedWidth / 4 + Screen.fixedWidth / 2;
        int far = this.laneFar;
        int mid = this.laneMid;
        int near = this.laneNear;
        aimTimer += frameDelta;
        launchTimer += frameDelta;

        for (int i = 0; i < shots.length; i++)
        {
            // A finished landmark deactivates itself and the hit effect in the same slot.
            if (landMarks[i] != null && landMarks[i].animationDone)
            {
                landMarks[i].active = false;
                if (hitEffects[i] != null)
                {
                    hitEffects[i].active = false;
                }
            }
            // When the landmark of the last throw slot finishes, the round closes through mode
            // 209.
            if (landMarks[shots.length - 1] != null && landMarks[shots.length - 1].animationDone)
            {
                setMode(209);
            }
        }

        // Firing needs the ball at rest and a throw left. The first press starts the wind-up and
        // returns, and presses are ignored until that animation sets barState to 1. The next press
        // fires with the current bar level.
        if ((manager.isPressed((byte) 1) || manager.isPressed((byte) 8) || manager.isPressed((byte) 21)) && ball.speedY == 0 && shotCount < ballCount)
        {
            if (barState == 0)
            {
                barState = 101;
                player.nextSeq = moveSeq;
                player.applyNextSeq();
                return;
            }
            if (barState == 101)
            {
                return;
            }
            shotOrigins[throwIndex] = player.posX;
            // barLevel 0 to 33 gives lane 2 (far), 34 to 67 gives lane 1 (mid), and 68 to 100
            // gives lane 0 (near). For example, 50 / 34 = 1 gives 2 - 1 = 1.
            aimLane = 2 - barLevel / 34;
            promptLaunch = true;
            aimGhost.active = false;
            aimTimer = 0;
            // launchTimer already holds this frame's delta. Presetting it to launchDelay fails the
            // strict test below on this frame and passes it on the next.
            launchTimer = launchDelay;
            barState = 2;
            barLevel = 0;
            barDelta = 4;
            barDir = 1;
            barFill = 0;
            // A feeder at rest restarts from lane 0 and moves toward the player's lane.
            if (feeder.speedY == 0)
            {
                feeder.laneX = 0;
            }
            if (feeder.laneX < player.laneX)
            {
                feeder.speedY = FixedMath.ARROW_SPEED;
                feeder.layer = 1;
            }
        }
        // Checked every frame: the feeder stops and snaps to the player's lane once it reaches it.
        if (feeder.laneX >= player.laneX)
        {
            feeder.speedY = 0;
            feeder.laneX = player.laneX;
            feeder.layer = 0;
        }
        // This repeats each frame while promptLaunch is set. spawnShot only creates a shot once
        // the player's animation is done, and updatePlayerAnimation clears promptLaunch after the
        // return animation.
        if (launchTimer > launchDelay && promptLaunch)
        {
            aimGhost.active = false;
            player.transform = 0;
            ball.resetAnimation();
            ball.speedY = FixedMath.THROW_SPEED;
            ball.layer = 1;
            player.nextSeq = returnSeq;
            spawnShot();
            player.posX = ball.posX;
            // Column from the ball x: at half width it is 2 - 1 = 1.
            laneIndex = ball.posX / (Screen.fixedWidth / 4) - 1;
        }
        updatePowerBar();
        // aimLane 3 leaves the ghost on its previous lane.
        switch (aimLane)
        {
            case 0:
                aimGhost.laneX = near;
                break;

            case 1:
                aimGhost.laneX = mid;
                break;

            case 2:
                aimGhost.laneX = far;
                break;

            default:
                break;
        }
        // Animation states are handled first. Shots are then tested against this frame's obstacle
        // positions, and after that the obstacles move and are spread apart.
        updatePlayerAnimation();
        checkShots();
        updateObstacles();
        separateObstacles();

        // игрок возвращается к позиции своей дорожки
        switch (laneIndex)
        {
            case 0:
                if (player.posX <= quarter)
                {
                    player.posX = Screen.fixedWidth / 4 + laneIndex * Screen.fixedWidth / 4;
                    player.speedX = 0;
                    return;
                }
                break;

            case 1:
                if (player.posX > half - FixedMath.SNAP_RANGE && player.posX < half + FixedMath.SNAP_RANGE)
                {
                    player.posX = Screen.fixedWidth / 4 + laneIndex * Screen.fixedWidth / 4;
                    player.speedX = 0;
                    return;
                }
                break;

            case 2:
                if (player.posX >= threeQuarters)
                {
                    player.posX = Screen.fixedWidth / 4 + laneIndex * Screen.fixedWidth / 4;
                    player.speedX = 0;
                }
                break;

            default:
                break;
        }
    }

    /**
     * движение препятствий и их перезапуск за краем экрана
     */
    private void updateObstacles()
    {
        // All nine obstacles are set to layer 1 every frame. Only active ones move or respawn.
        for (int i = 0; i < 9; i++)
        {
            obstacles[i].layer = 1;
            if (obstacles[i].active)
            {
                // Lane sets the speed and sprite offset: near gets -30 pixels and far -60 pixels,
                // both converted to fixed point. Mid gets DRIFT_SPEED and transform 2.
                if (obstacles[i].laneX == laneNear)
                {
                    // laneOffset is a shared field, written here before it is used for an obstacle
                    // on one of the three lanes.
                    laneOffset = 6;
                    obstacles[i].speedX = -FixedMath.toFixed(30);
                }
                if (obstacles[i].laneX == laneMid)
                {
                    laneOffset = 3;
                    obstacles[i].transform = 2;
                    obstacles[i].speedX = FixedMath.DRIFT_SPEED;
                }
                if (obstacles[i].laneX == laneFar)
                {
                    laneOffset = 0;
                    obstacles[i].speedX = -FixedMath.toFixed(60);
                }
                // Random extra distance of 0 to 4 * (length - 1) pixels that the obstacle must
                // pass beyond the left edge before it respawns. length must be non-zero here and
                // at least 2 below, where length >> 1 is a divisor.
                int gap = Math.abs(Screen.random.nextInt() % obstacles[i].length) << 2;
                // Respawns beyond the right edge, with a new random variant from the same lane's
                // sprites and up to half its length of extra offset.
                if (obstacles[i].posX + FixedMath.toFixed(obstacles[i].length) + FixedMath.toFixed(gap) < 0)
                {
                    int variant = Math.abs(Screen.random.nextInt() % 3);
                    obstacles[i].index = variant;
                    obstacles[i].sprite = obstacleSprites[variant + laneOffset];
                    obstacles[i].posX = Screen.fixedWidth + FixedMath.toFixed(Math.abs(Screen.random.nextInt() % (obstacles[i].length >> 1)));
                }
                Math.abs(Screen.random.nextInt() % (obstacles[i].length >> 1));
                // Transform 2 is set only for mid-lane obstacles above, so only they wrap from
                // beyond the right edge to just off the left edge.
                if (obstacles[i].posX - FixedMath.toFixed(obstacles[i].length) > Screen.fixedWidth && obstacles[i].transform == 2)
                {
                    int variant = Math.abs(Screen.random.nextInt() % 3);
                    obstacles[i].index = variant;
                    obstacles[i].sprite = obstacleSprites[variant + laneOffset];
                    obstacles[i].posX = 0 - FixedMath.toFixed(obstacles[i].length);
                }
            }
        }
    }

    /**
     * раздвигает перекрывающиеся препятствия одной дорожки
     */
    private void separateObstacles()
    {
        // Obstacles are compared only within index groups of three (0-2 far, 3-5 mid, 6-8 near, as
        // exitToMenu places them).
        for (int row = 0; row < 3; row++)
        {
            int first = 3 * row;
            int end = 3 + 3 * row;
            for (int i = first; i < end; i++)
            {
                for (int j = first; j < end; j++)
                {
                    if (j != i)
                    {
                        // If i's left edge lies inside j's span, i is pushed past j's right end.
                        // The gap is width / 16 on the mid lane and width / 3 on the others, which
                        // on a 130-pixel screen is 8 or 43 pixels.
                        if (obstacles[i].posX >= obstacles[j].posX && obstacles[i].posX <= obstacles[j].posX + FixedMath.toFixed(obstacles[j].length))
                        {
                            if (obstacles[i].laneX == laneMid)
                            {
                                obstacles[i].posX = obstacles[j].posX + FixedMath.toFixed(obstacles[j].length) + FixedMath.toFixed(Screen.width >> 4);
                            } else
                            {
                                obstacles[i].posX = obstacles[j].posX + FixedMath.toFixed(obstacles[j].length) + FixedMath.toFixed(Screen.width / 3);
                            }
                        } else
                        {
                            // Any non-overlapping pair reactivates i. Obstacles knocked out in
                            // checkShots come back this way.
                            obstacles[i].active = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * столкновения бросков с препятствиями и достижение цели
     */
    private void checkShots()
    {
        // Slots fill from index 0 in spawnShot and are never emptied again, so the first empty
        // slot ends the scan.
        for (int i = 0; i < shots.length; i++)
        {
            if (shots[i] == null)
                return;
            // Collision frames are chosen by the shot's target lane. If none matches, the frames
            // from the previous shot stay in use.
            if (shotTargets[i] == laneNear)
            {
                shotFrame = Resources.sprites.getFrame(89, 5);
                targetFrame = Resources.sprites.getFrame(86, 2);
            }
            if (shotTargets[i] == laneMid)
            {
                shotFrame = Resources.sprites.getFrame(89, 3);
                targetFrame = Resources.sprites.getFrame(86, 1);
            }
            if (shotTargets[i] == laneFar)
            {
                shotFrame = Resources.sprites.getFrame(89, 1);
                targetFrame = Resources.sprites.getFrame(86, 0);
            }
            // Collision runs in whole pixels, with laneX serving as the y coordinate.
            int shotX = FixedMath.toInt(shots[i].posX);
            int shotY = FixedMath.toInt(shots[i].laneX);
            int j = 0;
            while (j < 9)
            {
                int obstacleX = FixedMath.toInt(obstacles[j].posX);
                int obstacleY = FixedMath.toInt(obstacles[j].laneX);
                hitResult = shotFrame.collides(shotX, shotY, 1, targetFrame, obstacleX, obstacleY, 1);
                // A block counts only against an obstacle on the shot's target lane, and only
                // while the shot is still active.
                if (hitResult && shotTargets[i] == obstacles[j].laneX && shots[i].active)
                {
                    shots[i].speedY = 0;
                    shots[i].active = false;
                    shots[i].setPosition(0, Screen.fixedHeight);
                    obstacles[j].active = false;
                    obstacles[j].speedX = 0;
                    short spriteId;
                    // Obstacle variants 0, 1 and 2 map to sprite sets 86, 87 and 88, the same
                    // order as targetSets in exitToMenu.
                    switch (spriteId = (short) obstacles[j].index)
                    {
                        case 0:
                            spriteId = 86;
                            break;

                        case 1:
                            spriteId = 87;
                            break;

                        case 2:
                            spriteId = 88;
                            break;

                        default:
                            break;
                    }
                    // Mark and effect variations depend on the lane.
                    if (obstacles[j].laneX == laneNear)
                    {
                        markSeqs[i] = Resources.animations.create((short) 90, 16386, 1);
                        hitSeqs[i] = Resources.animations.create(spriteId, 16385, 2);
                    }
                    if (obstacles[j].laneX == laneMid)
                    {
                        markSeqs[i] = Resources.animations.create((short) 90, 16386, 2);
                        hitSeqs[i] = Resources.animations.create(spriteId, 16385, 1);
                    }
                    if (obstacles[j].laneX == laneFar)
                    {
                        markSeqs[i] = Resources.animations.create((short) 90, 16386, 0);
                        hitSeqs[i] = Resources.animations.create(spriteId, 16385, 0);
                    }
                    hitEffects[i] = new GameActor(hitSeqs[i]);
                    hitEffects[i].posX = obstacles[j].posX;
                    hitEffects[i].laneX = obstacles[j].laneX;
                    stage.add(hitEffects[i], (byte) 1);
                    landMarks[i] = new GameActor(markSeqs[i]);
                    landMarks[i].posX = shotOrigins[i];
                    landMarks[i].laneX = shotTargets[i];
                    stage.add(landMarks[i], (byte) 1);
                    // The obstacle is moved beyond the right edge on the same lane, and
                    // separateObstacles reactivates it later.
                    obstacles[j].setPosition(Screen.fixedWidth + FixedMath.toFixed(obstacles[j].length), shotTargets[i]);
                    // A blocked shot costs 10 health and earns no score.
                    health -= 10;
                    break;
                }
                // The arrival branch only runs at j == 8, after all nine obstacles were checked
                // without a block. It also needs the shot to have reached its target, with laneX
                // no greater than the target.
                if (shots[i].laneX > shotTargets[i] || j < 8)
                {
                    j++;
                    continue;
                }
                // бросок долетел до цели
                shots[i].speedY = 0;
                shots[i].active = false;
                if (shotTargets[i] == laneNear)
                {
                    markSeqs[i] = Resources.animations.create((short) 90, 16386, 1);
                }
                if (shotTargets[i] == laneMid)
                {
                    markSeqs[i] = Resources.animations.create((short) 90, 16386, 2);
                }
                if (shotTargets[i] == laneFar)
                {
                    markSeqs[i] = Resources.animations.create((short) 90, 16386, 0);
                }
                landMarks[i] = new GameActor(markSeqs[i]);
                landMarks[i].posX = shotOrigins[i];
                landMarks[i].laneX = shotTargets[i];
                stage.add(landMarks[i], (byte) 1);
                shots[i].setPosition(Screen.fixedWidth, Screen.fixedHeight);
                // A shot that reaches its lane adds 1000 to score and 7 to health, one arrival,
                // and pointsPerHit points to the table.
                score += 1000;
                health += 7;
                stats[1]++;
                stats[4] += pointsPerHit.intValue();
                // Floating text is centred on the shot by half the width of "1000" and placed one
                // font height above the landmark. The landmark's laneX pixels are flipped into
                // screen y as 130 minus the value.
                showFloatText(shotX - (manager.stringWidth(pointsPerHit.toString()) >> 1), 130 - FixedMath.toInt(landMarks[i].laneX) - manager.fontHeight(), 1000);
                break;
            }
        }
    }

    /**
     * создаёт новый бросок в выбранную дорожку
     */
    private void spawnShot()
    {
        for (int i = 0; i < shots.length; i++)
        {
            // Uses the first empty slot, and only after the player's current animation has
            // finished.
            if (shots[i] == null && player.animationDone)
            {
                switch (aimLane)
                {
                    case 0:
                        shotSeqs[i] = Resources.animations.create((short) 89, 16387, 0);
                        // The target is stored by throwIndex, which equals i because both advance
                        // one slot per spawn.
                        shotTargets[throwIndex] = laneNear;
                        break;

                    case 1:
                        shotSeqs[i] = Resources.animations.create((short) 89, 16387, 1);
                        shotTargets[throwIndex] = laneMid;
                        break;

                    case 2:
                        shotSeqs[i] = Resources.animations.create((short) 89, 16387, 3);
                        shotTargets[throwIndex] = laneFar;
                        break;

                    default:
                        shotSeqs[i] = Resources.animations.create((short) 89, 16387, 3);
                        break;
                }
                shots[i] = new GameActor(shotSeqs[i]);
                shots[i].posX = shotOrigins[throwIndex];
                if (throwIndex < ballCount)
                {
                    throwIndex++;
                }
                // The shot starts at fixedHeight and moves with negative speedY, so its laneX
                // shrinks toward the target.
                shots[i].laneX = Screen.fixedHeight;
                shots[i].speedY = -FixedMath.RISE_SPEED;
                stage.add(shots[i], (byte) 2);
                shotCount++;
                stats[0]++;
                // Reset so the ghost stays where it is until the next fire.
                aimLane = 3;
                return;
            }
        }
    }

    /**
     * Reacts to finished player animations and to the ball passing fixedHeight.
     */
    private void updatePlayerAnimation()
    {
        // When the wind-up finishes, the power bar starts oscillating.
        if (player.nextSeq == moveSeq && player.animationDone)
        {
            barState = 1;
            player.nextSeq = homeSeq;
            return;
        }
        // When the return animation finishes, the player goes back to column 1, the launch state
        // is cleared and the bar is idle, so a new throw can begin.
        if (player.nextSeq == returnSeq && player.animationDone)
        {
            laneIndex = 1;
            Resources.animations.get(returnSeq);
            launchTimer = 0;
            promptLaunch = false;
            barState = 0;
            player.nextSeq = playerSeq;
        }
        // After at least one throw, once the ball's laneX exceeds fixedHeight, the ball is stopped
        // at the feeder x on the player's lane. That passes the speedY check for the next fire.
        if (ball.laneX > Screen.fixedHeight && throwIndex != 0)
        {
            // throwIndex - 1 is the slot of the latest throw.
            shots[throwIndex - 1].layer = 1;
            Resources.animations.get(cursorSeq).restart();
            ball.speedY = 0;
            ball.posX = feeder.posX;
            ball.laneX = player.laneX;
            ball.setFrame(0);
            player.nextSeq = playerSeq;
        }
    }

    /**
     * Drops the assets loaded by isReady. stats and statsLabels become null, and exitToMenu writes
     * into both.
     */
    public final boolean reset()
    {
        super.reset();
        background = null;
        shotFrame = null;
        targetFrame = null;
        scoreFont = null;
        hudFont = null;
        statsFrames = null;
        hintFrames = null;
        barFrame = null;
        statsLabels = null;
        stats = null;
        return true;
    }

    /**
     * Starts a fresh session: it resets the bar, counters and stage, enters mode 208, and builds
     * all actors for gameMode 2.
     */
    public final void exitToMenu()
    {
        super.exitToMenu();
        readyText = manager.getText(223);
        Resources.audio.stopTrack();

        barState = 0;
        barLevel = 0;
        barDelta = 4;
        barDir = 1;

        // Without the bar image a 16 by 120 bar is assumed. The bar sits 4 pixels from the right
        // of the 130-pixel field, for example barLeft = 130 - 16 - 4 = 110.
        if (barFrame == null)
        {
            barHeight = 120;
            barWidth = 16;
        } else
        {
            barHeight = barFrame.frameHeight;
            barWidth = barFrame.frameWidth;
        }
        barLeft = 130 - barWidth - 4;
        barTop = 130 - barHeight - 16;
        barFill = 0;

        // Needs the arrays created in isReady step 4.
        statsLabels[0] = manager.getText(226);
        statsLabels[1] = manager.getText(219);
        statsLabels[2] = manager.getText(218);
        statsLabels[3] = manager.getText(220);
        statsLabels[4] = manager.getText(221);

        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;

        // A new stage each session, so actors from the last session are not carried over.
        stage = new Stage(500, 10);
        stage.clearsBackground = false;
        score = 0;
        health = 0;
        shotCount = 0;
        laneIndex = 1;

        setMode(208);

        frontLayer = new SpriteGroup();
        backLayer = new SpriteGroup();
        middleLayer = new SpriteGroup();
        backLayer.enabled = false;
        middleLayer.enabled = false;
        frontLayer.enabled = false;
        stage.addLayer(backLayer, 0);
        stage.addLayer(middleLayer, 1);
        stage.addLayer(frontLayer, 2);

        // The frame of sprite set 80 gives the player's size: lane 2 * frame height, and length
        // from the frame width.
        Sprite playerSprite = new Sprite((short) 80, 0);
        SpriteFrame spriteframe = Resources.sprites.getSpriteFrame(playerSprite);
        switch (gameMode)
        {
            case 2:
            {
                aimLane = 3;
                // All per-throw arrays below are sized by ballCount, 10 here.
                ballCount = 10;
                shots = new GameActor[ballCount];
                shotTargets = new int[ballCount];

                homeSeq = Resources.animations.create((short) 80, 16384, 0);
                playerSeq = Resources.animations.create((short) 80, 16384, 2);
                player = new GameActor(playerSeq);
                player.laneX = FixedMath.toFixed(2 * spriteframe.frameHeight);
                player.posX = Screen.fixedWidth / 2;
                player.length = spriteframe.frameWidth;
                player.frameWidth = spriteframe.frameHeight;
                stage.add(player, (byte) 2);

                obstacles = new GameActor[9];
                shots = new GameActor[ballCount];
                shotTargets = new int[ballCount];
                shotOrigins = new int[ballCount];
                shotSeqs = new short[ballCount];
                landMarks = new GameActor[ballCount];
                markSeqs = new short[ballCount];
                hitEffects = new GameActor[ballCount];
                hitSeqs = new short[ballCount];
                short targetSets[] = {
                        86, 87, 88
                };

                // Grid of 3 sets by 3 frames at index frame * 3 + set. The far lane uses 0-2, mid
                // 3-5 and near 6-8, matching laneOffset.
                obstacleSprites = new Sprite[9];
                obstacleSprites[0] = new Sprite(targetSets[0], 0);
                obstacleSprites[1] = new Sprite(targetSets[1], 0);
                obstacleSprites[2] = new Sprite(targetSets[2], 0);
                obstacleSprites[3] = new Sprite(targetSets[0], 1);
                obstacleSprites[4] = new Sprite(targetSets[1], 1);
                obstacleSprites[5] = new Sprite(targetSets[2], 1);
                obstacleSprites[6] = new Sprite(targetSets[0], 2);
                obstacleSprites[7] = new Sprite(targetSets[1], 2);
                obstacleSprites[8] = new Sprite(targetSets[2], 2);

                // вертикальные позиции трёх дорожек
                laneNear = FixedMath.toFixed(Screen.height * 859375 / 1000000);
                // Height fractions are computed in int math: with height 130 the three lanes come
                // to 111, 96 and 71 pixels. The products stay within int for heights up to about
                // 2498.
                laneMid = FixedMath.toFixed(Screen.height * 74 / 100);
                laneFar = FixedMath.toFixed(Screen.height * 546865 / 1000000);

                for (int i = 0; i < 9; i++)
                {
                    // Random variant from 0 to 2 for each obstacle.
                    int variant = Math.abs(Screen.random.nextInt() % 3);

                    if (i >= 0 && i < 3)
                    {
                        obstacles[i] = new GameActor(obstacleSprites[variant]);
                        obstacles[i].index = variant;
                        obstacles[i].laneX = laneFar;
                        // All three far obstacles start at the same x, three quarters of the
                        // width, and separateObstacles spreads them apart.
                        obstacles[i].posX = Screen.fixedWidth / 4 + FixedMath.toFixed(Screen.width >> 1);
                    }

                    if (i >= 3 && i < 6)
                    {
                        obstacles[i] = new GameActor(obstacleSprites[variant + 3]);
                        obstacles[i].laneX = laneMid;
                        obstacles[i].index = variant;
                        // Mid obstacles start a third of the width in and a quarter width apart,
                        // plus up to a quarter width of random offset.
                        obstacles[i].posX = Screen.fixedWidth / 3 + i % 3 * FixedMath.toFixed(Screen.width >> 2)
                                + FixedMath.toFixed(Math.abs(Screen.random.nextInt() % (Screen.width >> 2)));
                    }

                    if (i >= 6 && i < 9)
                    {
                        obstacles[i] = new GameActor(obstacleSprites[variant + 6]);
                        obstacles[i].index = variant;
                        obstacles[i].laneX = laneNear;
                        // Near obstacles start at a quarter width and are a third of the width
                        // apart.
                        obstacles[i].posX = Screen.fixedWidth / 4 + i % 3 * FixedMath.toFixed(Screen.width / 3);
                    }
                }

                // Added in reverse index order, tagged 205, on layer 1.
                for (int i = 8; i >= 0; i--)
                {
                    obstacles[i].setTag((short) 205);
                    stage.add(obstacles[i], (byte) 1);
                }

                Sprite feederSprite = new Sprite((short) 89, 6);
                Resources.animations.create((short) 89, 16387, 2);
                cursorSeq = Resources.animations.create((short) 89, 16387, 2);
                returnSeq = Resources.animations.create((short) 80, 16384, 1);
                moveSeq = Resources.animations.create((short) 80, 16384, 3);
                // The ball runs cursorSeq, which updatePlayerAnimation restarts after each throw.
                // It starts at mid x on the player's lane.
                ball = new GameActor(cursorSeq);
                feeder = new GameActor(feederSprite);
                ball.posX = Screen.fixedWidth / 2;
                ball.laneX = player.laneX;
                ball.active = true;
                ball.setFrame(0);
                feeder.posX = Screen.fixedWidth / 2;
                // The feeder starts at lane 0 and updateRound moves it to the player's lane on
                // each fire.
                feeder.laneX = 0;
                stage.add(feeder, (byte) 2);
                stage.add(ball, (byte) 2);

                // One background sequence drives two actors, covering the left and right halves.
                short backgroundSeq = Resources.animations.create((short) 85, 31744, 0);
                backgroundLeft = new GameActor(backgroundSeq);
                backgroundLeft.posX = FixedMath.toFixed(0);
                backgroundLeft.laneX = Screen.fixedHeight;
                backgroundLeft.active = true;
                stage.add(backgroundLeft, (byte) 0);
                backgroundRight = new GameActor(backgroundSeq);
                backgroundRight.posX = Screen.fixedWidth >> 1;
                backgroundRight.laneX = Screen.fixedHeight;
                backgroundRight.active = true;
                stage.add(backgroundRight, (byte) 0);
                aimGhost = new GameActor(playerSeq);
                // Throw slots count from 0 again, matching the fresh arrays.
                throwIndex = 0;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Rows before statsRow show their final value, row statsRow shows statsCounter, and every row
     * shows its label.
     */
    private void drawStatsScreen(Graphics g, int top)
    {
        g.setColor(0);
        g.fillRect(0, 0, 130, 130);

        // The title image is centred, and rows start below it at its height plus twice top.
        statsFrames[2].draw(g, 130 - statsFrames[2].frameWidth >> 1, top, 0);
        int titleY = statsFrames[2].frameHeight + (top << 1);
        int column = 0;
        int rowY = titleY;

        // Both footer images end one font height above the bottom, leaving that line for the
        // prompt.
        int footerY = 130 - manager.fontHeight() - statsFrames[0].frameHeight;
        statsFrames[0].draw(g, 130 - statsFrames[0].frameWidth >> 1, footerY, 0);

        int footerY2 = 130 - manager.fontHeight() - statsFrames[1].frameHeight;
        statsFrames[1].draw(g, 130 - statsFrames[1].frameWidth >> 1, footerY2, 0);

        manager.fontHeight();
        String title = manager.getText(222);
        manager.drawString(g, title, 130 - manager.stringWidth(title) >> 1, rowY, 0);

        int labelY = rowY;
        for (int i = 0; i < stats.length; i++)
        {
            // Rows are fontHeight + 3 apart and drawn 7 pixels above their base. With font height
            // 10, row k sits at rowY + 13 * (k + 1) - 7.
            labelY += manager.fontHeight() + 8 - 5;
            manager.drawString(g, statsLabels[i], 3, labelY - 7, 0);
        }

        int valueY = rowY;
        for (int k = 0; k < statsRow; k++)
        {
            valueY += manager.fontHeight() + 8 - 5;
            // Row 3 is the percentage and gets a "%" suffix.
            if (k == 3)
                manager.drawString(g, (new StringBuffer(String.valueOf(Integer.toString(stats[k])))).append("%").toString(),
                        120 - manager.stringWidth(
                        (new StringBuffer(String.valueOf(Integer.toString(stats[k])))).append("%").toString()),
                        valueY - 7, 0);
            else
                manager.drawString(g, Integer.toString(stats[k]), 120 - manager.stringWidth(Integer.toString(stats[k])),
                        valueY - 7, 0);
        }

        if (statsRow < stats.length)
        {
            int countY = rowY + (statsRow + 1) * (manager.fontHeight() + 8 - 5);
            manager.drawString(g, statsLabels[statsRow], 3, countY - 7, 0);
            // The counter is right-aligned by the width of the final value, so its left edge stays
            // put while it counts up.
            manager.drawString(g, Integer.toString(statsCounter), 120 - manager.stringWidth(Integer.toString(stats[statsRow])),
                    countY - 7, 0);
            return;
        }

        // Once every row is shown, a prompt is centred on the bottom line.
        String prompt = manager.getText(213);
        manager.drawString(g, prompt, 130 - manager.stringWidth(prompt) >> 1,
                130 - manager.fontHeight(), 0);
    }

    /** затемнение краёв экрана при входе и выходе */
    private void drawCurtains(Graphics g)
    {
        // Four black bars, effectX wide at the left and right and effectY tall at the top and
        // bottom. At 65 they meet in the middle of the 130-pixel field.
        g.setClip(0, 0, 130, 130);
        g.setColor(0);
        g.fillRect(0, 0, effectX, 130);
        g.fillRect(130 - effectX, 0, effectX, 130);
        g.fillRect(0, 0, 130, effectY);
        g.fillRect(0, 130 - effectY, 130, effectY);
    }

    private void showFloatText(int x, int y, int points)
    {
        // Replaces any text still showing. 30 at 2 per paint lasts 15 paints.
        floatX = x;
        floatY = y;
        floatText = Integer.toString(points);
        floatTimer = 30;
    }

    private void drawFloatText(Graphics g)
    {
        if (floatTimer > 0)
        {
            manager.setFont(scoreFont);
            manager.drawString(g, floatText, floatX, floatY, 0);
            // Countdown and upward drift happen per paint, not per update, and scoreFont stays set
            // afterward.
            floatTimer -= 2;
            floatY -= 2;
        }
    }

    /** шкала силы броска */
    private void drawPowerBar(Graphics g)
    {
        // The bar is only visible between the end of the wind-up and firing.
        if (barState == 1)
        {
            g.setClip(barLeft, barTop, barWidth, barHeight);
            if (barFrame == null) {
                this.manager.fillGradient(g, barLeft, barTop, barWidth, barHeight, 16711680, 65280);
            } else {
                barFrame.draw(g, barLeft, barTop, 0);
            }
            g.setColor(0);
            // Black covers all but the bottom barFill pixels, so the fill grows upward.
            g.fillRect(barLeft, barTop, barWidth, barHeight - barFill);
            g.drawRect(barLeft, barTop, barWidth - 1, barHeight - 1);

            g.setClip(barLeft, barTop, barWidth, barHeight);
            g.setColor(6710886);
            // Grey lines a third of the height from the top and the bottom, close to barLevel 34
            // and 68 where aimLane changes.
            int third = barHeight / 3;
            g.drawLine(barLeft, barTop + third, barLeft + barWidth, barTop + third);
            g.drawLine(barLeft, barTop + barHeight - third, barLeft + barWidth, barTop + barHeight - third);
        }
    }

    /** колебание шкалы силы между 0 и 100 */
    private void updatePowerBar()
    {
        if (barState == 1)
        {
            // The bar steps only when barTick passes EXTRA_DELAY >> 3.
            barTick += frameDelta;
            if (barTick > FixedMath.EXTRA_DELAY >> 3)
            {
                barTick = 0;
                // Rising from 0, the step grows by 1 per tick up to 8, giving 4, 9, 15, 22, 30,
                // 38. Falling, it shrinks by 1 per tick down to a floor of 4.
                barLevel += barDelta * barDir;
                if (barDir > 0)
                {
                    barDelta++;
                    if (barDelta > 8)
                    {
                        barDelta = 8;
                    }
                }
                if (barDir < 0)
                {
                    barDelta--;
                    if (barDelta > 8)
                    {
                        barDelta = -8;
                    }
                }
                barDelta = barDelta < 4 ? 4 : barDelta;
            }
            // Clamps at 0 and 100 and reverses direction. This check runs every frame, even
            // without a step.
            if (barLevel >= 100)
            {
                barLevel = 100;
                barDir = -1;
            } else if (barLevel <= 0)
            {
                barLevel = 0;
                barDir = 1;
            }
            // Scaled to pixels: barLevel 50 with barHeight 120 gives 60.
            barFill = barLevel * barHeight / 100;
        }
    }
}
