/*
 * Runs the menus as one shared controller. Forms are kept in a Scene used as a slot table; one
 * form is current and one may be an overlay. Each update moves the current form, then routes
 * input: pending pointer input goes first to the overlay, then to the current form, and otherwise
 * a key code is sent. onEvent records each event in eventType, eventCount and eventData for other
 * code to poll, then acts on it. saveEvent and restoreEvent keep one spare copy. getInstance must
 * first be called with the canvas used for painting and input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuSystem implements MenuListener
{
	private boolean inputLocked = false;
	private boolean active = true;
	
	/**
	 * Created on the first getInstance call; the canvas passed on that call is kept, and canvases
	 * passed on later calls are ignored.
	 */
	private static MenuSystem instance = null;
	
	private GameCanvas canvas;

	/**
	 * A Scene with 30 slots and no layers. addScreen returns the slot index that showScreen and
	 * the show-screen and overlay events take.
	 */
	public Scene screens;
	
	public MenuForm currentScreen;
	/**
	 * Painted by paintBackground in place of the pause text. It gets first claim on pending
	 * pointer input, but receives keys only while the game is paused.
	 */
	public MenuForm overlayScreen;
	
	/**
	 * The last event passed to onEvent. eventCount restarts at 0 on each new event and rises only
	 * through incrementEventCount.
	 */
	public int eventType      = MENU_EVENT_NONE;
	public int eventCount     = 0;
	public Object eventData;

	public int savedEventType  = MENU_EVENT_NONE;
	public int savedEventCount = 0;
	public Object savedEventData ;
	
	/**
	 * Cleared by clearEvent together with the current event.
	 */
	public int pendingIndex;
	public Object pendingData;
	
	public static MenuSystem getInstance( GameCanvas canvas )
	{
		if( MenuSystem.instance == null )
		{
			MenuSystem.instance = new MenuSystem();
			MenuSystem.instance.canvas = canvas;
			MenuSystem.instance.active = true;
		}
		
		return MenuSystem.instance;
	}
	
	private MenuSystem()
	{
		// Screens are added with no layer id, so Scene skips its layer handling for them.
		this.screens = new Scene( 30, 0 );
	}
	
	public short addScreen( MenuForm screen )
	{
		return this.screens.addActor( screen );
	}
	
	public void removeScreen( short group )
	{
		this.screens.removeActorById( group );
	}
	
	public void clearScreens()
	{
		this.screens.clearActors();
	}
	
	/**
	 * An empty slot yields null here, which paintBackground treats as no overlay and so draws the
	 * pause and continue text.
	 */
	public void setOverlayScreenById( int actorIndex )
	{
		this.overlayScreen = ( MenuForm ) this.screens.getActor( actorIndex );
	}
	
	public void setOverlayScreen( MenuForm screen )
	{
		this.overlayScreen = screen;
	}
	
	public void setEnabled( boolean flag )
	{
		this.active = flag;
	}
	
	public boolean isEnabled()
	{
		return this.active;
	}
	
	public void onKeyPressed( int key, MenuForm screen )
	{
	}
	
	public void onEvent( int type, Object data )
	{
		// A NONE event returns early, so it never overwrites the recorded event.
		if( type == MENU_EVENT_NONE )
		{
			return;
		}
		
		Log.debug( "MenuSystem EVENT: " + type );
		
		// The event is recorded before it is handled, so code that reads getEventType from within
		// a handler, such as during fireShow, already sees it.
		this.eventType  = type;
		this.eventCount = 0;
		this.eventData  = data;
		
		if( type == MENU_EVENT_SHOW_SCREEN )
		{
			// The show-screen and overlay events need an Integer slot index as data; any other
			// type throws ClassCastException from the cast.
			this.showScreen( ( ( Integer ) data).intValue() );
		}
		else if( type == MENU_EVENT_RESUME_GAME )
		{
			GameCore.instance.resumeGame();
		}
		else if( type == MENU_EVENT_SET_OVERLAY_SCREEN )
		{
			this.setOverlayScreenById( ( ( Integer ) data).intValue() );
		}
		else if( type == MENU_EVENT_UNLOCK_INPUT )
		{
			this.unlockInput();
		}
		else if( type == MENU_EVENT_QUIT_GAME )
		{
			GameCore.instance.exitGame();
		}
		else if( type == MENU_EVENT_SCROLL_TO_TOP )
		{
			( ( Widget ) data ).scrollToTop();
		}
		else if( type == MENU_EVENT_PLAY_GAME )
		{
			// Play-game goes one of two ways: with a timer running it shows the demo-ended state,
			// otherwise it stops all sounds and exits.
			if( GameCore.dataInstance.getHasTimer() )
			{
				GameCore.dataInstance.showDemoEnded();
			}
			else
			{
				GameCore.audioInstance.stopAllSounds();
				GameCore.instance.exitGame();
			}
		}
		else
		{
			//Do nothing
		}
	}
	
	/**
	 * The current form keeps moving even when the menu is disabled; setEnabled(false) skips only
	 * input dispatch.
	 */
	public void update( int time, int dt )
	{
		if( this.currentScreen != null )
		{
			this.currentScreen.updateMotion( time, dt );
		}
		
		if( !this.active )
		{
			return;
		}
		
		this.dispatchInput();
	}
	
	public void paint( Graphics g )
	{
		if( this.currentScreen != null )
		{
			this.currentScreen.paint( g, this.canvas );
		}
	}
	
	public void paintBackground( Graphics g )
	{
	    // The tile is repeated from the top-left corner; Screen gives how many copies cover the
	    // width and the height.
	    Sprite tile = GameCore.gobInstance.getGobFrame( 30, 0 );
	    
	    if( tile != null )
	    {
	        // Repeat along X and Y
	        int cellsAcross = Screen.cellsAcross( tile.width );
	        int cellsDown   = Screen.cellsDown( tile.height );

	        int x;
	        int y = 0;

	        for( int j = 0; j < cellsDown; j++ )
	        {
	            x = 0;

	            for( int i = 0; i < cellsAcross; i++ )
	            {
	                tile.draw( g, x, y, 0 );
	                x += tile.width;
	            }

	            y += tile.height;
	        }
	    }
	    
	    // Without an overlay, the pause and continue texts are drawn 10 pixels above and 10 pixels
	    // below the screen centre, on a black fill.
	    if( this.overlayScreen != null )
	    {
	    	this.overlayScreen.paint( g, this.canvas );
	    }
	    else
	    {
	    	g.setColor( 0 );
	    	g.fillRect( 0, 0, Screen.mapWidth, Screen.mapHeight );
	    	
	    	g.setColor( 0xFFFFFF );
	    	
			// Text
			this.canvas.drawString(
				g, GameCore.instance.getPauseText(),
				Screen.mapWidth >> 1, ( Screen.mapHeight >> 1 ) - 10, 
				Graphics.HCENTER|Graphics.VCENTER
			);

			// Text
			this.canvas.drawString(
				g, GameCore.instance.getContinueText(),
				Screen.mapWidth >> 1, ( Screen.mapHeight >> 1 ) + 10, 
				Graphics.HCENTER|Graphics.VCENTER
			);
	    }
	}
	
	//EVENT STUFF BELOW
	
	public int getCurrentFormId()
	{
		// Needs a current screen; before any screen is shown, currentScreen is null and this
		// throws.
		return this.currentScreen.getGroup();
	}
	
	public MenuForm getCurrentForm()
	{
		return this.currentScreen;
	}
	
	public void incrementEventCount()
	{
		this.eventCount++;
	}
	
	public int getEventType()
	{
		return this.eventType;
	}
	
	public Object getLastEventParam()
	{
		return this.eventData;
	}
		
	public int getEventCount()
	{
		return this.eventCount;
	}
	
	/**
	 * Leaves the saved copy from saveEvent untouched.
	 */
	public void clearEvent()
	{
		this.eventType  = MENU_EVENT_NONE;
		this.eventCount = 0;
		this.eventData  = null;
		this.pendingIndex = 0;
		this.pendingData = null;
	}
	
	/**
	 * Only sets the flag reported by isInputLocked. The unlock-input event clears it.
	 */
	public void lockInput()
	{
		this.inputLocked = true;
	}
	
	public void unlockInput()
	{
		this.inputLocked = false;
	}
	
	public boolean isInputLocked()
	{
		return this.inputLocked;
	}
	
	// KEY EVENTS BELOW
	
	private void dispatchInput()
	{
		// When handleUpdate returns true, the pending input is treated as used, and no key is read
		// this update. The current form is skipped while the game is paused.
		if( this.overlayScreen != null &&
			this.canvas.hasPendingInput() &&
			this.overlayScreen.handleUpdate() )
		{
			//Pending click dispatched on menu, abort this function
			return;
		}
		else if(
			this.currentScreen != null &&
			!GameCore.instance.isPaused() &&
			this.canvas.hasPendingInput() &&
			this.currentScreen.handleUpdate() )
		{
			//Pending click dispatched on menu, abort this function
			return;
		}
		
		// The code pairs are checked in a fixed order, and the first pair that is down wins. Each
		// pair collapses to its first code: if 24 is down, the key sent is 6. If 6 and 1 are both
		// down, only 6 is sent. With none down, nothing is sent.
		int key = 0;
		
		if( this.canvas.isKeyDown( ( byte ) 6 ) ||
			this.canvas.isKeyDown( ( byte ) 24 ) )
		{
			key = 6;
		}
		else if( this.canvas.isKeyDown( ( byte ) 1 ) ||
			this.canvas.isKeyDown( ( byte ) 18 ) )
		{
			key = 1;
		}
		else if( this.canvas.isKeyDown( ( byte ) 27 ) )
		{
			key = 27;
		}
		else if( this.canvas.isKeyDown( ( byte ) 29 ) )
		{
			key = 29;
		}
		else if( this.canvas.isKeyDown( ( byte ) 4 ) ||
			this.canvas.isKeyDown( ( byte ) 15 ) )
		{
			key = 4;
		}
		else if( this.canvas.isKeyDown( ( byte ) 8 ) ||
			this.canvas.isKeyDown( ( byte ) 21 ) )
		{
			key = 8;
		}
		else if( this.canvas.isKeyDown( ( byte ) 2 ) ||
				this.canvas.isKeyDown( ( byte ) 20 ) )
		{
			key = 2;
		}
		else if( this.canvas.isKeyDown( ( byte ) 5 ) ||
				this.canvas.isKeyDown( ( byte ) 22 ) )
		{
			key = 5;
		}
		else
		{
			return;
		}
		
		// A key goes to the overlay only when an overlay is set and the game is paused. Otherwise
		// it goes to the current form, even if an overlay is set.
		if( this.overlayScreen != null &&
				GameCore.instance.isPaused() )
		{
			this.overlayScreen.keyPressed( key );
		}
		else if( this.currentScreen != null )
		{
			this.currentScreen.keyPressed( key );
		}
	}
	
	/**
	 * The index must name a filled slot; an empty slot gives null, and setCurrentScreen then
	 * throws at fireShow.
	 */
	public void showScreen( int screenIndex )
	{
		MenuForm screen = (MenuForm ) this.screens.getActor( screenIndex );
		
		Log.logWithValue( "Changing screen to: " + screenIndex, 2 );
		
		this.setCurrentScreen( screen );	
	}
	
	/**
	 * Passing the screen that is already current hides it and then shows it again.
	 */
	public void setCurrentScreen( MenuForm screen )
	{
		// The old screen gets fireHide before the new one gets fireShow. The new one becomes
		// current only after both calls.
		if( this.currentScreen != null )
		{
			this.currentScreen.fireHide();
		}
		
		screen.fireShow();
		
		this.currentScreen = screen;
	}	
	
	/**
	 * Holds only one level: a second save overwrites the first.
	 */
	public void saveEvent()
	{
		this.savedEventType  = this.eventType;
		this.savedEventCount = this.eventCount;
		this.savedEventData  = this.eventData;
	}
	
	/**
	 * The saved copy is cleared after use, so a second restore with no save in between sets the
	 * NONE event.
	 */
	public void restoreEvent()
	{
		this.eventType  = this.savedEventType;
		this.eventCount = this.savedEventCount;
		this.eventData  = this.savedEventData;
		
		this.savedEventType  = MENU_EVENT_NONE;
		this.savedEventCount = 0;
		this.savedEventData  = null;
	}
	
	public final static int MENU_EVENT_NONE        =  0;
	public final static int MENU_EVENT_SHOW_SCREEN =  1;
	
	public final static int MENU_EVENT_RESUME_GAME         =  3;
	public final static int MENU_EVENT_SET_OVERLAY_SCREEN =  4;
	public final static int MENU_EVENT_UNLOCK_INPUT =  5;
	public final static int MENU_EVENT_SCROLL_TO_TOP =  8;
	public final static int MENU_EVENT_PLAY_GAME 			= 100;
	public final static int MENU_EVENT_QUIT_GAME        =  7;

}
