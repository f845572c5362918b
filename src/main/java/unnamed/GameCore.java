package unnamed;

import com.norlania.hancock.HancockMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameCore extends GameState
{
	public static GameCanvas canvas;			// stores the pointer to the display handler
	public static MenuSystem uiManager;				// manages menus and interaction through it
	public static boolean debugMode;

	private String[] strLoading;
	private String[] strPause;
	private String[] strPressContinue;
	
	private int[] languageIdxTable;

	public static GameCore instance = null;
	
	private boolean isPaused = false;			// true if game is paused
	public GameState screen = null;			// state handler for the main screens of the game
	public boolean usePauseMenu = false; // pause with overlayMenu (the pause menu), or else with the info screen
	public boolean bool_isLoading = false;
	public boolean commonGobsLoaded;
	public int dialogMenuIndex;

	public MenuForm overlayMenu;	// menu SCREEN representing pause menu
	public MenuForm dialogMenu;
	
	public static ActorLibrary gameElements;

	public static GameCore gobInstance;

	// image/animation performance identifiers
	private int[] gobIdxMapping;			// table that maps the logical ID to the real Display identifier
	public final int numGobSets = 100;
	public Sprite[][] gobSetList;		// sprite frame lists holding individual frames of GOBs in it, works as libraries/sets
	public Sprite[][] persistentGobSets;		// same but to load lists of frames that won't change (and will be kept in memory permanently)

	public static GameCore settingsInstance;
	private byte languageIndex = 0;
	private int saveVersion = 1;
	
	public static GameCore animInstance;
	private Sprite2[] animations;
	private short animCount;
	
	public static GameCore audioInstance;
	public SoundDriver soundNotePlayer;				// interface for how sound and music are produced
	private int soundChannels;								// how many audio channels do we support at once

	private int audioMode = 0;
	public boolean musicEnabled = false;
	public boolean enableBackgroundMusic = true;	// defines if we want background music sound to be playing or not

	public static GameCore dataInstance;
	public int remainingTime;
	public boolean hasTimer;

	/**
	 * Constructor for the GameCore class.  GameCore serves as a finite state machine for the main application cycle
	 * of this game.
	 */
	public GameCore (GameCanvas d)
	{
		super(d);
		
		instance = this;
		GameCore.canvas = d;								// recall the display controller

		uiManager = MenuSystem.getInstance(canvas);	// initialize menu system

		gameElements = new ActorLibrary();
		
		this.loadingSteps = 5;

		GameCore.dataInstance = this;

		// register commonly used instances, so we may access them globally
		settingsInstance = this;
		animInstance = this;
		gobInstance = this;
		audioInstance = this;
		
		// init systems
		gameElements.initActorSets();
		settingsInstance.initLanguage();
		gobInstance.initGobTables();
		animInstance.initAnimations();
		audioInstance.initAudioChannels();
		
		// offsets of the languages in the resource file
		languageIdxTable = new int[] {50*1024, 51*1024, 52*1024, 53*1024, 54*1024, 55*1024, 56*1024, 57*1024, 58*1024, 59*1024};

		// These tables have 6 entries while languageIdxTable has 10, so the text getters need a
		// language index of 0..5.
		strLoading = new String[] {"LOADING", "CHARGEMENT", "CARICAMENTO", "WIRD GELADEN", "CARGANDO", "CARREGANDO"};
		strPause = new String[] {"PAUSE", "paÅ‚zencja", "I poo", "G poo", "S poo", "P poo"};
		strPressContinue = new String[] {"press any key to continue", "Ä‡paj to gÄ™sto", "I tyfytyfy", "G tyfytyfy", "S tyfytyfy", "P tyfytyfy"};

		// set state to paint the first screen
		state = 12;
	}
	
	//
	// Event handler of the state machine
	//
	public void onEvent(int eventId, Object detail)
	{
		super.onEvent(eventId, detail);
		switch (eventId)
		{
		default:
			break;
		}
	}

	//
	// Implement application behavior by processing user interactions
	//
	public void processEvents()
	{
		Log.warn("MAIN tick events");
		super.processEvents();
		switch(uiManager.getEventType())
		{
		case 51:
			processUiCommand();
			break;
		}
	}

	private void processUiCommand()
	{
		// The event count moves through two steps: 0 builds and shows the menu and advances the
		// count, 1 opens the demo URL and clears the event.
		switch(uiManager.getEventCount()) 
		{
		case 0:
        {
			// get menu factory
			MenuForm menu = CityScreen.menuFactory.createMenu(uiManager);
			// set as current screen
			uiManager.setCurrentScreen(menu);
			uiManager.incrementEventCount();
			break;
        }
		
		case 1:
        {
        	GameCore.dataInstance.openDemoUrl();
        	uiManager.clearEvent();
        	break;
        }
        }
	}
	
	//
	// Update core logic for the specific screens and state transition events
	//
	public void update()
	{
		super.update();
		
		long currentTimeMillis = System.currentTimeMillis();
		// Frame delta is clamped to 1..300 ms, so a long stall (or frames skipped by the early
		// returns below, which do not refresh startTime) advances logic by at most 300 ms.
		this.frameTime = (int) (currentTimeMillis - startTime);
		if (this.frameTime > 300)
		{
			this.frameTime = 300;
		}		
		else if (this.frameTime < 1)
		{
			this.frameTime = 1;
		}
		// save number of milliseconds elapsed from the last game loop (this)
		this.frameTimeFixed = FixedMath.multiplyFixed(FixedMath.fromInt(this.frameTime), FixedMath.THOUSANDTH);
		
		if (screen != null)
		{
			screen.frameTime = this.frameTime;
			screen.frameTimeFixed = this.frameTimeFixed;
		}
				
		// if paused the state will be taken care of by paused menu
		if (isPaused)
		{
    		// State 13 is reached while paused only during the initial load, so the game unpauses
    		// itself once the canvas reports loaded data.
    		if ((state == 13) && (canvas.isLoaded()))
    		{
    			resumeGame();
    		}
    		uiManager.update(this.frameTime, this.frameTimeFixed);
			return;
		}
		
		if (transitioning)
		{
			return;
		}
		
		// check used state
		switch (state)
		{
		case 0:
		{
			// The lock is sampled before the screen update so that the menu is ticked only if it
			// was locked both before and after it; a popup opened during this screen update waits
			// until the next frame.
			boolean lockedBefore = uiManager.isInputLocked();
			
			if (screen != null)
			{
				screen.update();
			}
			
			// update menu system if locked (e.g. in the Popup mode)
			if ((uiManager.isInputLocked())&&(lockedBefore))
			{
				uiManager.update(this.frameTime, this.frameTimeFixed);
			}
			break;
		}
		case 13:
		{
			// Reached once after state 12 has painted a blank frame, so loading starts only after
			// something is on screen.
			prepareCore();
			Log.debug("CORE loaded");
			restart();
			break;
		}
		}
		this.startTime = currentTimeMillis;
	}

	//
	// Paint current screen and paused screen
	//
	public void paint(Graphics graphics)		// MAIN CANVAS graphics
	{
		super.paint(graphics);
		switch(state)
		{
		case -666:
		{
			graphics.setColor(0xff);
			graphics.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
			graphics.setColor(0xFFFF00);
			canvas.drawString(graphics, "MAIN CANVAS ERROR", 5, 5, 0);
			break;
		}
		case 0:
		{
			if (this.screen != null)
			{
				screen.paint(graphics);
			}
			if (uiManager.isInputLocked())
			{
				uiManager.paint(graphics);
			}
			break;
		}
		case 1:
			break;
		case 12:
		{
			drawBlankScreen(graphics);
			
			Log.debug("THE FIRST screen painted");
            // go to the next single shot state 
			setState(13);
			break;
		}
		default:
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
			break;
		}
		}
		
		if (isPaused)
		{
			// Painted after the state content so the pause background covers it.
			uiManager.paintBackground(graphics);
			return;
		}
	}	

	public Widget createSoundChoice() 
	{
		return null;
	}

	/**
	 * Switch to a new screen.
	 * 
	 * @param gameState
	 */
	public static void switchScreen(GameState gameState) 
	{
		switchScreen(gameState, -1, null);
	}
	
	/**
	 * Switch the current screen to the new one.
	 * 
	 * @param gameState
	 */
	public static void switchScreen(GameState gameState, int eventId, Object detail) 
	{
		// The old screen is reset before being replaced so it releases its state before the new
		// one restarts.
		uiManager.unlockInput();
		if (instance.screen != null)
		{
			instance.screen.resetAll();
		}
		instance.screen = gameState;
		gameState.setNext(eventId, detail);
		if (gameState != null)
		{
			gameState.restart();
		}
	}
	
	public void showMainMenu()
	{
		buildMainMenu();
	}
	
	public void buildMainMenu()
	{
		// The base menu must be built first, since the pause menu is then fetched by pauseMenuId
		// from menus.screens.
		super.buildMainMenu();
		this.overlayMenu = (MenuForm)uiManager.screens.getActor(pauseMenuId);
        this.dialogMenu = CityScreen.menuFactory.buildMenu(uiManager, 6, 3, null, 7, 7, null, 95, true);
        
        dialogMenuIndex = uiManager.addScreen(dialogMenu);
	}
	
	public void setLanguage(byte lang)
	{
		Log.debug("LOADED LANGUAGE: " + lang);
		
		// get the language translation data (each language has its own memory offset to the read location)
		int readpos = languageIdxTable[lang];
		
		canvas.setLanguageOffset(readpos);

		settingsInstance.setLanguageIndex(lang);

		Widget.loadChoices();
	}
	
	public String getLoadingText()
	{
		return (strLoading[settingsInstance.getLanguageIndex()]);
	}	

	public String getPauseText()
	{
		return(strPause[settingsInstance.getLanguageIndex()]);
	}
	
	public String getContinueText()
	{
		return(strPressContinue[settingsInstance.getLanguageIndex()]);
	}
	
	public boolean loadTrigTables()
	{
		try
		{
			DataInputStream table = canvas.openStream(2049);
			
			for (int i = 0; i < 360; i++)	// read sine table for 360 degrees in the full circle
			{
				FixedMath.SIN_TABLE[i] = table.readInt();			
			}
			table.close();

			// create cosine table as rotated sinus table
			int rotatedIdx;
			for (int i = 0; i < 360; i++)
			{
				// rotate the degree to simulate cosine behavior and store it
				rotatedIdx = ((i + 90) % 360);
				FixedMath.COS_TABLE[i] = FixedMath.SIN_TABLE[rotatedIdx];
			}
		}
		catch (IOException ioe)
		{
			return false;
		}
		return true;
	}
	
	private void prepareCore()
	{
	}

	private void drawBlankScreen(Graphics g)
	{
		// clear the back buffer
		g.setColor(0);
		g.fillRect(0, 0, Screen.mapWidth, Screen.mapHeight);
	}	
	
	/**
	 * Leave / Exit the game
	 */
	public void exitGame ()
	{
		canvas.exitWith(3);
	}

	/**
	 * Pause the game by setting the flag to true
	 */
	public void pauseGame ()
	{
		Log.warn("::: PAUSE application");
		
		// if paused already with the pause menu, there's nothing to do
		if (isPaused() && usePauseMenu)
		{
			return;
		}
		
		isPaused = true;
		// The current event is saved before the overlay takes input, so resumeGame can restore it.
		uiManager.saveEvent();
		if (usePauseMenu)
		{
			uiManager.setOverlayScreen(overlayMenu);
		}
		else
		{
			uiManager.setOverlayScreenById(infoMenuId);
		}
	}
	
	public void pauseWithMenu(int menuIdx)
	{
		isPaused = true;
		uiManager.saveEvent();
		uiManager.setOverlayScreenById(menuIdx);
	}
	
	/**
	 * Resume the game by setting the flag to false
	 */
	public void resumeGame ()
	{
		isPaused = false;
		uiManager.setOverlayScreen(null);
		uiManager.restoreEvent();
		// Audio is resumed only if background music is allowed; MainCanvas clears that flag for
		// system interrupts.
		if (audioInstance.isAutoPlay())
		{
			audioInstance.resumeAudio();
		}
	}

	/**
	 * Checks if the game has already been paused
	 * 
	 * @return true if the game is paused, otherwise false
	 */
	public boolean isPaused ()
	{
		return (isPaused);
	}
	
	/**
	 * Resets game data and saves it
	 */
	public void resetGameData()
	{
		// reset data
		CityScreen.progress.resetProgress();
		CityScreen.introTracker.clearUnlocked();
		CityScreen.achievements.resetThresholds();
		CityScreen.scoreScreen.resetHighScores();
		
		saveGame();
		
		Log.debug("game data reseted");	
	}

	// saves game
	public void saveOnTimedExpiry()
	{
		if (dataInstance.getHasTimer())
		{
			saveGame();
		}
	}

	public void saveGame()
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(100);
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		try
		{
			settingsInstance.writeSettings(dataOut);
			
			// write whole gamestates
			CityScreen.progress.writeState(dataOut);
			CityScreen.progress.writeScores(dataOut);
			CityScreen.progress.writeAvailable(dataOut);
			CityScreen.progress.writeVisited(dataOut);
			CityScreen.introTracker.writeUnlocked(dataOut);
			CityScreen.achievements.writeCounters(dataOut);
			CityScreen.scoreScreen.writeHighScores(dataOut);
			
		}
		catch (IOException ioe)
		{
			Log.debug("(!!)ERROR - failed to save adventure data into persistent storage");
		}
		byte[] data = byteOut.toByteArray();
		// A failed store pauses the game and replaces the overlay with the dialog menu.
		boolean failed = !canvas.writeRecord(0, data);
		if (failed)
		{
			// saving failed
			pauseGame();
			uiManager.setOverlayScreen(dialogMenu);
		}
		try
		{
			dataOut.close();
		}
		catch (IOException ioe)
		{
			Log.debug("(!!)WARNING - failed to closed a stream after saving adventure data into persistent storage");
		}
	}	
	
	public boolean loadGame()
	{
		byte[] newdata = canvas.readRecord(0);
		if (newdata == null)
		{
			// True means no saved record exists; false is returned once a record has been read,
			// even if reading stopped early on an IOException.
			return true;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(newdata);
		DataInputStream dis = new DataInputStream(bais);
		try
		{
			settingsInstance.readSettings(dis);

			CityScreen.progress.readState(dis);
			CityScreen.progress.readScores(dis);
			CityScreen.progress.readAvailable(dis);
			CityScreen.progress.readVisited(dis);
			CityScreen.introTracker.readUnlocked(dis);
			CityScreen.achievements.readCounters(dis);
			CityScreen.scoreScreen.readHighScores(dis);
		}
		catch (IOException ioe)
		{
		}
		try				// close stream (if needed)
		{
			dis.close();
		}
		catch (IOException ioe)
		{
		}
		Log.warn("LOADED DATA");
		return false;
	}
	
	// replaces $N markers in the text with the given parameters
	public static String formatText(String[] strParams, int strID)
	{
		// Replaces each "$N" with strParams[N], N being one digit, e.g. "Left $0" with {"1:05"}
		// gives "Left 1:05". An index past the array becomes a space.
		// get the text for the widget with given language translation
		String strTemp = canvas.getText(strID);
		int idx = 0;
		StringBuffer buff = new StringBuffer();
		
		while (idx < strTemp.length())
		{
			idx = strTemp.indexOf("$");
			if (idx < 0)
			{
				break;
			}
			if (idx < strTemp.length() - 1)
			{
				buff.append(strTemp.substring(0, idx));
				String number = strTemp.substring(idx + 1, idx + 2);
				int index = GameCanvas.parseInt(number, 0);
				if (index < strParams.length)
				{
					buff.append(strParams[index]);
				}
				else
				{
					buff.append(" ");
					Log.error("There's no element with such index in parameter array!");
				}
				
				// Skips the "$" and its digit, then searches the rest of the text from the start.
				strTemp = strTemp.substring(idx + 2, strTemp.length());
				idx = 0;
			}
		}
		buff.append(strTemp);
		
		return buff.toString();
	}
	
	/*
	 * Initialize gob tables
	 */
	private void initGobTables()
	{
		// Logical set IDs range over 0..99; unmapped entries keep file index 0.
		gobSetList = new Sprite[numGobSets][];
		persistentGobSets = new Sprite[numGobSets][];
		
		gobIdxMapping = new int[numGobSets];
		gobIdxMapping[2] = 12296;
		gobIdxMapping[3] = 14340;
		gobIdxMapping[4] = 14337;
		gobIdxMapping[5] = 14338;
		gobIdxMapping[6] = 14339;
		gobIdxMapping[7] = 11278;
		gobIdxMapping[8] = 9216;
		gobIdxMapping[9] = 11277;
		gobIdxMapping[10] = 11271;
		gobIdxMapping[11] = 11272;
		gobIdxMapping[12] = 11273;
		gobIdxMapping[13] = 11274;
		gobIdxMapping[14] = 11275;
		gobIdxMapping[15] = 12298;
		gobIdxMapping[16] = 12297;
		gobIdxMapping[17] = 12300;
		gobIdxMapping[18] = 12302;
		gobIdxMapping[19] = 12301;
		gobIdxMapping[30] = 2050;
		gobIdxMapping[31] = 2051;
		gobIdxMapping[32] = 3072;
		gobIdxMapping[33] = 4096;
		gobIdxMapping[35] = 30720;
		gobIdxMapping[38] = 10248;
		gobIdxMapping[39] = 15367;
		gobIdxMapping[40] = 20486;
		gobIdxMapping[41] = 10252;
		gobIdxMapping[42] = 10251;
		gobIdxMapping[43] = 15364;
		gobIdxMapping[44] = 19457;
		gobIdxMapping[45] = 18435;
		gobIdxMapping[46] = 18434;
		gobIdxMapping[47] = 14341;
		gobIdxMapping[48] = 21504;
		gobIdxMapping[50] = 22529;
		gobIdxMapping[51] = 15366;
		gobIdxMapping[52] = 10253;
		gobIdxMapping[53] = 10249;
		gobIdxMapping[54] = 10246;
		gobIdxMapping[55] = 16390;
		gobIdxMapping[56] = 17409;
		gobIdxMapping[58] = 15368;
		gobIdxMapping[59] = 20484;
		gobIdxMapping[60] = 23554;
		gobIdxMapping[61] = 23552;
		gobIdxMapping[62] = 23553;
		gobIdxMapping[63] = 12295;
		gobIdxMapping[74] = 10247;
		gobIdxMapping[65] = 25600;
		gobIdxMapping[34] = 10250;
		gobIdxMapping[69] = 10254;
		gobIdxMapping[71] = 20483;
		gobIdxMapping[70] = 20485;
		gobIdxMapping[72] = 20487;
		gobIdxMapping[80] = 16389;
		gobIdxMapping[85] = 16388;
		gobIdxMapping[86] = 16391;
		// Logical sets 86, 87 and 88 load the same file.
		gobIdxMapping[87] = 16391;
		gobIdxMapping[88] = 16391;
		gobIdxMapping[89] = 16393;
		gobIdxMapping[90] = 16392;
	}

	public void loadGobSet(int index)
	{
		int fileIndex = gobIdxMapping[index];
		Log.debug("loadng gob set: " + fileIndex);
		Sprite[] frames = instance.canvas.getSprites(fileIndex);
		gobSetList[index] = frames;
	}

	public void loadGobSetWithPalette(int index, byte[] newPalette)
	{
		int fileIndex = gobIdxMapping[index];
		Log.debug("loadng gob set: " + fileIndex + " + PALETTE");
		Sprite[] frames = instance.canvas.loadFramesWithPalette(fileIndex, newPalette);
		gobSetList[index] = frames;
	}
	
	//
	// Load persistent (frame-based) gob - loaded frames of sprites are permanent and we will use them every now and then
	//
	public void loadPersistentGobSet(int index)
	{
		int fileIndex = gobIdxMapping[index];
		Log.debug("loadng persistent gob set: " + fileIndex);
		Sprite[] frames = instance.canvas.getSprites(fileIndex);
		persistentGobSets[index] = frames;
	}

	// unloads all the gob resources
	public void resetGobs()
	{
		for (int i = 0; i < gobSetList.length; i++)
		{
			// Only normal sets are dropped; persistent sets stay loaded.
			gobSetList[i] = null;
		}
	}

	public void unloadSprites(int index)
	{
		gobSetList[index] = null;
	}	

	// get gob by its Point2D identifier
	public Sprite getGob(Point2 iPoint2)
	{
		return (getGobFrame(iPoint2.x, iPoint2.y));
	}

	public Sprite getGobFrame(int iSet, int iIndex)
	{
		// A persistent set wins over a normal set with the same ID; null is returned if neither is
		// loaded, and iIndex is not range-checked.
		Sprite[] set = persistentGobSets[iSet];		// first check if we have not a persistent frame list loaded
		if (set == null)
		{
			set = gobSetList[iSet];					// if not then select normal image list
		}
		if (set == null)
		{
			return (null);
		}

		// get the gob by its index
		return (set[iIndex]);
	}

	public Sprite[] getGobSet(int iSet)
	{
		Sprite[] set = persistentGobSets[iSet];		// first check if we have not a persistent frame list loaded
		if (set == null)
		{
			set = gobSetList[iSet];					// if not then select normal image list
		}
		return (set);
	}
	
	private void initLanguage()
	{
		int langIdx = 0;
		// Any language name not matched here falls back to index 0.
		if (HancockMIDlet.defaultLanguage.equals("French"))
		{
			langIdx = 1;
		}
		else if (HancockMIDlet.defaultLanguage.equals("Italian"))
		{
			langIdx = 2;
		}
		else if (HancockMIDlet.defaultLanguage.equals("German"))
		{
			langIdx = 3;
		}
		else if (HancockMIDlet.defaultLanguage.equals("Spanish"))
		{
			langIdx = 4;
		}
		else if (HancockMIDlet.defaultLanguage.equals("Portugese"))
		{
			langIdx = 5;
		}
		languageIndex = (byte)langIdx;
	}
	
    ////////////////////////////////////////////////////////////////////////////////////
    // global data - read access methods
    ////////////////////////////////////////////////////////////////////////////////////

	public int getSaveVersion()
	{
		return (saveVersion);
	}
	
    public byte getLanguageIndex()
    {
    	return (languageIndex);
    }
  
    ////////////////////////////////////////////////////////////////////////////////////
    // global data - write access methods
    ////////////////////////////////////////////////////////////////////////////////////
    
    public void setLanguageIndex(byte newLanguageIndex)
    {
    	languageIndex = newLanguageIndex;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
    // global data - storage tools
    ////////////////////////////////////////////////////////////////////////////////////

	private void readSettings(DataInputStream dataIn) throws IOException
    {
		languageIndex = (byte)dataIn.readInt();
		audioMode = dataIn.readInt();
    }
    
    public void writeSettings(DataOutputStream dataOut) throws IOException
    {
		dataOut.writeInt(languageIndex);
		dataOut.writeInt(audioInstance.audioMode);	// save audio mode as global settings
    }

    ////////////////////////////////////////////////
    ////////////////////////////////////////////////
    private void initAnimations()
    {
    	animCount = 0;
        // Slots 1..300 are used; slot 0 is left empty so that 0 is never a valid animation ID.
        animations = new Sprite2[301];
        canvas.allocateSlots(301);
    }

	public void loadAnimationTable(int resId)
	{
		canvas.loadResource(resId);
	}

    public short addAnimation(short imageRef, int animRes, int seq)
    {
        // Returns the lowest free slot, or -1 once all 300 are taken.
        for (short id = 1; id <= 300; id++)
        {
            if (animations[id] == null)
            {
                animations[id] = new Sprite2(id, imageRef, (short)animRes, (short)seq);
                animCount++;
                return id;
            }
        }
        return -1;
    }    
	
    public short cloneAnimation(short srcId)
    {
    	// srcId must name a live animation; getAnimation returns null otherwise.
    	Sprite2 source = getAnimation(srcId);
    	return (addAnimation(source.imageRef, source.animRes, source.sequence));
    }
    
    public Sprite2 getAnimation(int id)
    {
		Log.checkCondition(id > 0, "AnimGob.getAnimGob - animId MUST be larger than zero.");
        if (id <= 300 && id > 0)
        {
        	if (animations[id] == null)
        	{
        		Log.error("Returned NULL even though the identifier was valid !!!" + id);
        	}
            return animations[id];
        }
        else
        {
        	Log.error("Animation gob index out of bounds " + id);
        	return null;
        }
    }    
    
    public boolean removeAnimation(int id)
    {
        if (id > 0 && id < animations.length && animations[id] != null)
        {
            // first release frames in the animation
        	animations[id].releaseFrames();
            animations[id] = null;
            animCount--;
            return true;
        }        
        return false;
    }
    
    public void resetAnimations()
    {
    	// release frames first
    	clearAnimations();
    	canvas.releaseAll();
    }
    
    public void clearAnimations()
    {
        for (int idx = 0; idx <= 300; idx++)
        {
            removeAnimation(idx);
        }
        // Reallocates the array and resets animCount to 0.
        initAnimations();		// reset counters		
    }
    
    public void createAudioPlayer()
    {
		soundNotePlayer = new SoundManager(canvas, 11);
    }
    
    private void initAudioChannels()
    {
		soundChannels = 1;
    }
    
    //
    // Set audio mode
    //
    public void setAudioMode(int newMode)
    {
    	Log.debug("=== AUDIO MODE CHANGED TO: " + newMode);
    	audioMode = newMode;
    	
    	// Any mode other than 0 turns the player on.
    	soundNotePlayer.setAudioOn(newMode != 0);
    }
    
    public int getAudioMode()
    {
    	return(audioMode);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // sounds and audio
    ///////////////////////////////////////////////////////////////////////////////////
    public void loadSound(int soundId)
    { 
    	soundNotePlayer.loadSound(0, soundId, -1, 0);
    }
    
    public void stopAllSounds()
    {
    	stopMusic();
    	stopChannel();
    	int ch;
    	for (ch = 0; ch < soundChannels; ch++)
    	{
    		// Every channel in use is released once, then the count returns to a single channel.
    		soundNotePlayer.releaseChannel(ch);
    	}
    	soundChannels = 1;
    }
    
    //
    // extract autoplay sound state
    //
    public final boolean isAutoPlay()
    {
    	return(enableBackgroundMusic);
    }
    
    //
    // Start background music audio
    //
    public void startMusic()
    {
    	// if the mode is music playing, then we start it
    	if (audioMode == 1)
    	{
			this.musicEnabled = true;
			soundNotePlayer.setChannelVolume(0, 100);
    		soundNotePlayer.queueChannel(0, 0);
    	}
    }

    //
    // Stop music
    //
    public void stopMusic()
    {
    	if (musicEnabled)
    	{
    		soundNotePlayer.stopPlayback(0);
    		musicEnabled = false;
    	}
    }

    //
    // Check if music is playing
    //
    public boolean isMusicPlaying()
    {
    	return(musicEnabled);
    }
    
    //
    // Stop the sound on the music channel
    //
    public void stopChannel()
    {
    	soundNotePlayer.stopPlayback(0);
    }
    
    
	public void pauseAudio()
	{
		// Mode 1 stops music, mode 2 stops the channel, any other mode does nothing.
		if (audioMode == 1)
		{
			stopMusic();
		}
		else
		{
			if (audioMode == 2)
			{
				stopChannel();
			}
		}
	}

	public void resumeAudio()
	{
    	if (audioMode == 1)
    	{
    		if (musicEnabled == false)
    		{
    			startMusic();
    		}
    	}
	}	

	// Start the music if the audio mode says so, else stop it
	public void applySettings()
	{
		if (audioMode == 1)
		{
			resumeAudio();
		}
		else
		{
			stopMusic();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// module data
	///////////////////////////////////////////////////////////////////////////////////

	public boolean updateTimedMode(boolean enableTimed)
	{
		hasTimer = HancockMIDlet.demoMode;			// always set timed according to device property value
        if (enableTimed)
        {
            // demoTime is in seconds, e.g. 120 gives 120000 ms.
            remainingTime = HancockMIDlet.demoTime * 1000;
        }
        
        // after we have time initialized properly
        if ((hasTimer)&&(remainingTime <= 0))
        {
        	return (true);
        }
        return (false);
	}
	
	public boolean getHasTimer()
	{
		return (hasTimer);
	}
	
	public boolean isTimedOut(int timeoutMs)
	{
		boolean expired = false;
        // Counting stops once the time reaches 0, so expiry, the end dialog and the save happen
        // only once.
        if ((hasTimer) && (remainingTime > 0))
        {
            remainingTime -= timeoutMs;

            if (remainingTime <= 0) 
            {
                // Clamped to 0 before showDemoEnded, which then shows text 90 instead of a time.
                remainingTime = 0;
                expired = true;
                showDemoEnded();
                saveGame();
            }
        }
        return (expired);
	}
	
	public void showDemoEnded()
	{
		// STOP all sound play and open the dialog at the end of the execution
		audioInstance.stopAllSounds();
		
        String strTime = "";
        if (remainingTime <= 0)
        {
        	strTime = canvas.getText(90);
        }
        else
        {
            // E.g. 125000 ms gives 2 minutes and 5 seconds, formatted as "2:05".
            int minus = (int)(remainingTime / 60000);
            int seconds = (int)(remainingTime / 1000 - (minus * 60));
            StringBuffer buffer = new StringBuffer();
            buffer.append(minus);
            buffer.append(":");
            if (seconds < 10)
            {
            	buffer.append("0");
            }
            buffer.append(seconds);
            strTime = formatText(new String[] { buffer.toString()}, 91);
        }
        
        String upsell = "";
        if (HancockMIDlet.demoUrl.length() > 0)
        {
            upsell = formatText(new String[] {strTime}, 247);
        }
        else
        {
        	upsell = formatText(new String[] {strTime}, 248);
        }
        
        // select proper menu form
        MenuForm menu = new MenuForm(GameCore.instance);
        menu.setRightCommand(6, null);
        
        // select proper softkeys depending on the flags set to execute
        if (HancockMIDlet.demoUrl.length() > 0)
        {
        	menu.setLeftCommand(76, null);
        	menu.setSoftkeyLabels(92, 97);		// first one is left, second is right
        	menu.setRightCommand(6, null);
        }
        else
        {
        	menu.setSoftkeyLabels(1, 97);		// first one is left, second is right
        }
        
		Widget widget = CityScreen.menuFactory.createLabel(upsell);
		widget.setFilled(true);
		menu.addItem(widget);
		menu.addCommand(widget);
		uiManager.setCurrentScreen(menu);
        // Input is locked so the dialog stays in front until a command is chosen.
        uiManager.lockInput();
	}
	
	//
    // Open demo URL and exit app
    //
    public void openDemoUrl()
    {
        Log.warn("demo url: " + HancockMIDlet.demoUrl);
        // The URL is requested before exiting because the app is closed right after.
        canvas.platformRequest(HancockMIDlet.demoUrl);
        instance.exitGame();
    }
	
}
