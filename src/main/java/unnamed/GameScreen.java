/*
 * Base for screens that show a loading panel until the screen is ready, then return to the menu
 * layout and route commands and queued messages through the shared GameContext. start puts the
 * screen in mode 1. In that mode, update first waits until the current screen is not busy and
 * isReady holds, then on the following update switches to mode 0 and calls exitToMenu. Menus are
 * registered with GameContext.messages, and the returned ids are kept in the task id fields for
 * later show, hide and showPanel calls. handleCommand posts every command before acting on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen
    implements ScreenListener
{
    public Draw manager;
    
    /**
     * After reset this is -1, meaning no result is held; setParams stores a code and its data
     * together.
     */
    public int resultCode;
    public Object resultData;
    
    /**
     * Set once isReady passes in mode 1, so the next update in that mode leaves the loading panel.
     */
    private boolean started;
    public int mode;
    public int prevMode;
    public int pendingMode;

    public long startTime;

    /**
     * Progress passed to paintLoader as step of steps; start sets the step back to 0.
     */
    public int loadingStep = 0;
    public int loadingSteps = 1;

    /**
     * Start of the blocking 300 ms wait in handleStoredMessage.
     */
    public long timeMark;
    
    public MenuItem leftMenu;
    public MenuItem rightMenu;
    
    /**
     * Ids returned by GameContext.messages.register; each build method overwrites them, so they
     * refer to the menu of that kind registered most recently.
     */
    public int panelTaskId;
    public int backTaskId;
    public int yesTaskId;
    public int noTaskId;
    public int messageTaskId;
    public int helpTaskId;
	
    /**
     * True only during the update in which started becomes true.
     */
    public boolean changed;

    public GameScreen(Draw manager)	
	{
        this.manager = manager;

        startTime = System.currentTimeMillis();

        // Every new screen sets these shared manager values to 10 and 300, replacing whatever an
        // earlier screen left.
        this.manager.frameDelay = 10;
        this.manager.timeout = 300;
	}
    
    public final boolean start()
    {
        loadingStep = 0;
        started = false;
        // mode 1 shows the panel
        setMode(1);

        return true;
    }

    /**
     * Clears any stored result, the shared message queue, game state, keys and sounds, then
     * commits storage; the base version always returns true.
     */
    public boolean reset()
    {
        resultCode = -1;
        resultData = null;
  
        GameContext.messages.clear();
        GameContext.gameState.reset();
        GameContext.keys.clearKeys();
        GameContext.sound.stopAll();
        GameContext.storage.commit();
        
        return true;
    }
    
    public final void setParams(int resultCode, Object resultData)
    {
        this.resultCode = resultCode;
        this.resultData = resultData;
    }
    
    /**
     * onModeExit runs while mode still holds the old value and onModeEnter after it holds the new
     * one, so overrides can react to both sides of a change.
     */
    public final void setMode(int newMode)
    {
        onModeExit();
        
        mode = newMode;
        
        onModeEnter();
    }
    
    public void onModeExit()
    {
    }
    
    public void onModeEnter()
    {
    }
    
	/**
	 * The screen is detached and the message queue cleared before buildLayout, so the ids it
	 * stores come from registrations made after the clear; the game is then resumed unless the
	 * shared state is marked finished.
	 */
	public void exitToMenu()
	{        
        manager.setScreen(null);
        GameContext.messages.clear();
        
        buildLayout();
        GameContext.currentScreen.resetLayout();
        
        if (!((GameContext)GameContext.gameState).finished)
        {
        	GameContext.gameState.resume();
        }
	}

    //----------------------------------------------------------
    // dialog

    public final void showDialog(ScreenListener dialogHandler, boolean saved)
    {
        // The dialog menu is registered first so its id can be given to the yes, no and help
        // sub-screens; help is built only when saved is true, otherwise helpTaskId keeps its
        // earlier value.
        Menu dialogMenu = new Menu(dialogHandler);
        panelTaskId = GameContext.messages.register(dialogMenu);

        Menu subMenu = UiFactory.uiInstance.buildScreenFull(dialogHandler, 3, 6, null, 4, 4, new Integer(panelTaskId), 24, true);
        yesTaskId = GameContext.messages.register(subMenu);

        subMenu = UiFactory.uiInstance.buildScreenFull(dialogHandler, 3, 7, null, 4, 4, new Integer(panelTaskId), 25, true);
        noTaskId = GameContext.messages.register(subMenu);

        if (saved)
        {
            subMenu = UiFactory.uiInstance.buildScreenFull(dialogHandler, 3, 709, null, 4, 4, new Integer(panelTaskId), 214, true);
            helpTaskId = GameContext.messages.register(subMenu);
        }

        MenuItem dialog = MenuItem.createContainer();

        MenuItem icon = MenuItem.createIcon((short)30, 9);

        MenuItem ok = MenuItem.createCommand(74);

        MenuItem helpCommand = MenuItem.createCommand(12);
        helpCommand.setParam((short)4, new Integer(helpTaskId));

        MenuItem text = GameContext.currentScreen.newItem();
        text.timeout = 60;

        MenuItem yes = MenuItem.createCommand(97);
        yes.setParam((short)4, new Integer(yesTaskId));
        MenuItem no = MenuItem.createCommand(9);
        no.setParam((short)4, new Integer(noTaskId));
        
        ok.enabled = false;

        MenuItem close = MenuItem.createCommand(6);
        close.setParam((short)3, null);

        MenuItem remindNow = MenuItem.createCommand(28);
        Integer dialogId = new Integer(0);
        Boolean reminder = new Boolean(true);
        remindNow.setParam((short)72, new Object[] {dialogId, reminder, dialogMenu});

        MenuItem content = UiFactory.createPanel(false, true);
        content.setPadding(FixedMath.ONE, FixedMath.HALF);

        // The help command is placed between close and the text only when saved, matching the help
        // sub-screen registered above.
        content.addChild(close);
        if (saved)
        {
            content.addChild(helpCommand);
        }
        content.addChild(text);
        content.addChild(yes);
        content.addChild(no);

        close.selectable = true;

        // Content must be laid out and packed before ok is placed, because ok is positioned from
        // content.bottom.
        content.setSpacing(4);
        content.layout();

        content.pack();
        content.invalidate();

        dialogMenu.setAction(3, null);
        dialogMenu.animated = false;
        dialogMenu.setSlot(5, 1);

        // With an ok height of 16, ok sits 16 + 4 = 20 above the content bottom, and the icon sits
        // at ok's left edge 8 below its top.
        ok.setPosition(Rand.screenWidth >> 1, content.bottom
                - ok.getHeight() - (ok.getHeight() >> 2));
        icon.setPosition((int)ok.left, ok.top + (ok.getHeight() >> 1));
        icon.setAlign(3);

        // The frame starts at -1 and is two pixels wider than the screen, so it overhangs both
        // edges by one pixel; it is as tall as the content plus 2.25 ok heights, so content 100
        // and ok 16 give 100 + 32 + 4 = 136.
        dialog.setPosition(-1, ok.bottom - (ok.getHeight() >> 1));
        dialog.setLocation(Rand.screenWidth + 2, content.getHeight() + (ok.getHeight() << 1) + (ok.getHeight() >> 2));

        dialog.enabled = true;
        dialog.centered = true;

        dialog.setAlign(20);

        dialogMenu.addItem(dialog);
        dialogMenu.addItem(content);
        dialogMenu.addItem(icon);
        dialogMenu.addItem(ok);
        dialogMenu.setFocus(content);
    }

    public final void buildStatusPanel(boolean showLoader)
    {
        // With false this builds a text panel from the current screen's title and text and stores
        // its id in backTaskId. With true it builds the loader panel, stores its id in panelTaskId
        // and gives it to the current screen as loaderMenu.
        if (!showLoader)
        {
            Menu infoPanel = new Menu(this);
            backTaskId = GameContext.messages.register(infoPanel);
            MenuItem info = UiFactory.createLabel(GameContext.currentScreen.getTitle() + "\n" + GameContext.currentScreen.getText());
            info.centered = true;
            infoPanel.modal = false;
            infoPanel.setSoftKey(3, null);
            infoPanel.focusable = true;
            infoPanel.animated = false;
            infoPanel.addItem(info);
            infoPanel.setAction(3, null);
            return;
        }

        Menu loaderPanel = new Menu(this);
        panelTaskId = GameContext.messages.register(loaderPanel);
        loaderPanel.setSlot(1, 1);
        loaderPanel.setSoftKey(3, null);
        loaderPanel.modal = false;
        loaderPanel.focusable = true;
        MenuItem loader = UiFactory.uiInstance.createTextLabel(88);
        loader.centered = true;
        loaderPanel.addItem(loader);
        loaderPanel.setAction(3, null);
        GameContext.currentScreen.loaderMenu = loaderPanel;
    }

    /**
     * Registers three menus in turn, overwriting messageTaskId, backTaskId and panelTaskId; the
     * loader panel matches the one from buildStatusPanel(true) but is not assigned to loaderMenu.
     */
    public void buildLayout()
    {
        Menu dialogMenu = UiFactory.uiInstance.buildScreenFull(GameContext.currentScreen, 1, 0, null,
                1, 0, null, 81, true);
        messageTaskId = GameContext.messages.register(dialogMenu);
        dialogMenu.modal = false;

        Menu defaultBackMenu = UiFactory.uiInstance.buildScreenFull(GameContext.messages, 6, 3, null,
                1, 0, null, 74, false);
        backTaskId = GameContext.messages.register(defaultBackMenu);
        defaultBackMenu.setAction(3, null);

        Menu loaderPanel = new Menu(this);
        panelTaskId = GameContext.messages.register(loaderPanel);
        loaderPanel.setSlot(1, 1);
        loaderPanel.setSoftKey(3, null);
        loaderPanel.modal = false;
        loaderPanel.focusable = true;
        MenuItem loader = UiFactory.uiInstance.createTextLabel(88);
        loader.centered = true;
        loaderPanel.addItem(loader);
        loaderPanel.setAction(3, null);
    }
	
    public void update()
	{
        changed = false;

        switch(mode)
        {
        case 1:
            // The first update that finds the screen ready only sets started; the switch to mode 0
            // and exitToMenu wait for the next update, so changed is true for exactly one update
            // in between.
            if (started)
            {
                setMode(0);

                exitToMenu();
            }
            else
            {
                // nothing else is processed while the current screen is busy
                if (GameContext.currentScreen.busy)
                {
                    // Returning here also skips processMessages for this update.
                    return;
                }
                if (isReady())
                {
                    started = true;
                    changed = true;
                }
            }
            break;
        }

        if (this != GameContext.currentScreen)
        {
            processMessages();
        }
	}

    public void processMessages()
    {
        // Code 72 carries a stored action in the queue's type and data; code 76 closes the menu
        // screen and moves the queue on.
        switch(GameContext.messages.code)
        {
        case 72:
            handleStoredMessage();
            break;
        case 76:
            MenuScreen.instance.close();
            GameContext.messages.advance();
            break;
        }
    }
    
	public void onBack()
    {
        exitToMenu();
    }
    
    private void handleStoredMessage()
    {
        int action = GameContext.messages.type;
        
        // data must be an Object[] whose first three entries are an Integer, a Boolean and an
        // Integer, or these casts throw.
        Object[] ctx = ((Object[])GameContext.messages.data);
        
        int param = ((Integer)ctx[0]).intValue();
        boolean usageKeys = ((Boolean)ctx[1]).booleanValue();
        short extraText = ((Integer)ctx[2]).shortValue();

        switch(action)
        {
        // Action 0 shows or hides the message menu according to the flag, then flushes the queue.
        case 0:
            if (usageKeys)
            {
                GameContext.messages.show(messageTaskId);
            }
            else
            {
                GameContext.messages.hide(messageTaskId);
            }

            GameContext.messages.flush();
            break;
        case 1:
        {
            Menu menu = UiFactory.uiInstance.buildHelpScreen(param, usageKeys, extraText);
            // When the flag is set, the help screen is held as pendingScreen instead of being
            // queued.
            if (!usageKeys)
            {
                GameContext.messages.enqueue(menu);
            }
            else
            {
                GameContext.messages.pendingScreen = menu;
            }

            // short pause before moving on to the next message
            timeMark = System.currentTimeMillis();
            while(System.currentTimeMillis() - timeMark < 300);

            // advance runs only after the wait loop above, which spins without sleeping and blocks
            // the calling thread for 300 ms.
            GameContext.messages.advance();

            break;
        }
        }
    }

    //----------------------------------------------------------
    // paint

	public void paintMode(Graphics g)
	{
		// Only mode 1 paints here, drawing the loader through the current screen cast to
		// UiFactory.
		switch(mode)
		{
        case 1:
            drawPanel(g);
            break;
		}
	}
    
    public boolean isReady()
    {
        // The base screen is ready at once, so without an override the loading panel lasts two
        // updates once the current screen is not busy.
        return true;
    }

    //----------------------------------------------------------
    // panel
    
    public final void drawPanel(Graphics g)
    {
        ((UiFactory)GameContext.currentScreen).paintLoader(g, manager, loadingStep, loadingSteps);
    }

    //----------------------------------------------------------
    // commands
    
    public void handleCommand(int cmd, Object context)
    {
        // Every command is posted to the message queue before the cases below act on it, including
        // codes that no case handles.
        GameContext.messages.post(cmd, context);

        switch(cmd)
        {
        // Closes the panel, returns to the menu screen and marks the HUD for redraw.
        case 6:
            GameContext.currentScreen.closePanel();
            GameContext.showScreen(UiFactory.menuScreen);
            GameState.instance.hudDirty = true;
            break;
        case 9:
            MenuScreen.instance.previousPage();
            break;
        case 10:
            MenuScreen.instance.nextPage();
            break;
        case 52:
            if (GameContext.currentScreen.busy)
            {
                GameContext.currentScreen.closePanel();
            }

            // onBack falls back to exitToMenu unless a subclass overrides it.
            onBack();
            
            break;
        case 53:
            GameContext.showScreen(UiFactory.menuScreen, 1, null);
            break;
        case 60:
            {
                // context must be an Integer: 0 and 2 set that difficulty and pause, 1 sets it and
                // resumes, and the menu is refreshed for any value, even one outside 0 to 2.
                int result = ((Integer)context).intValue();
                switch(result)
                {
                case 0:
                    GameContext.gameState.setDifficulty(0);
                    GameContext.gameState.pause();
                    break;
                case 1:
                    GameContext.gameState.setDifficulty(1);
                    GameContext.gameState.resume();
                    break;
                case 2:
                    GameContext.gameState.setDifficulty(2);
                    GameContext.gameState.pause();
                    break;
                }

                GameContext.currentScreen.refreshMenu();
            }
            break;
        case 61:
            int itemId = GameContext.gameState.selectedLevel;
            // leftMenu must be assigned before this command arrives, or this call throws.
            leftMenu.setIndex(itemId);
            break;
        case 73:
            {
                // The confirmation screen carries the menu screen's selected index as its
                // parameter.
                Menu menu = UiFactory.uiInstance.buildScreenFull(this, 3, 74, null, 4, 1, new Integer(MenuScreen.instance.selected), 58, true);
                
                GameContext.messages.enqueue(menu);
                break;
            }
        case 74:
            GameContext.currentScreen.closeDialog();
            // Hides the task whose id equals the menu screen's selected index.
            GameContext.messages.hide(MenuScreen.instance.selected);
    
            break;
        case 75:
        {
	        Menu menu = MenuScreen.instance.build(false,  true, true);
                
            GameContext.messages.enqueue(menu);
            break;
        }
        }
    }
    
    public final void goBack()
    {
        // Does nothing while the loading panel is up in mode 1; otherwise it saves the game before
        // showing the panel registered under panelTaskId.
        if (mode == 1)
        {
            return;
        }
        
        GameContext.gameState.save();
        GameContext.currentScreen.showPanel(panelTaskId);
    }
}
