/*
 * Starts the game as a MIDlet. The first startApp call reads descriptor properties into static
 * settings, builds a MainCanvas with a CityScreen on it, and shows the canvas. Later startApp
 * calls, pauseApp and destroyApp only pass lifecycle changes to that canvas. Demo settings are
 * read only when DemoMode is On, and a missing or non-positive demo time turns demo mode back off.
 */
package com.norlania.hancock;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CityScreen;
import unnamed.GameCanvas;
import unnamed.GameCore;
import unnamed.MainCanvas;

public class HancockMIDlet extends MIDlet
{
	/**
	 * Set at the start of the first startApp, before the properties are read and before the canvas
	 * and game are built.
	 */
	public static HancockMIDlet instance;
	private GameCanvas canvas;
	private GameCore   game;
	
	public static boolean demoMode = false;
	public static int demoTime;
	public static int demoLevel;
	/**
	 * Stays empty unless demo mode is on; a missing DemoUrl is replaced by the empty string, so
	 * this is never left null.
	 */
	public static String demoUrl = "";
	public static String moreGamesUrl = "";
	public static String supportMail = "support@publisher.example";
	public static String defaultLanguage = "English";
	
	private String version;

	public void startApp()
	{
		// canvas is null only on the first call, so a restart after pauseApp resumes the existing
		// canvas instead of building a second one.
		if( canvas == null )
		{
			instance = this;
			loadAppProperties();
			
			// Create canvas
			this.canvas = new MainCanvas( this );

			// Create game
			this.game = new CityScreen( this.canvas );

			Display.getDisplay( this ).setCurrent( this.canvas );
		}
		else
		{
			this.canvas.showNotify();
		}
	}
	
	public void destroyApp( boolean unconditional )
	{
		this.canvas.shutdown( 3 );
	}

	public void pauseApp()
	{
		this.canvas.hideNotify();		
	}
	
	private void loadAppProperties()
	{
		this.version = getAppProperty( "MIDlet-Version" );
		
		String mailProperty = getAppProperty( "SupportMail" );
		
		if( mailProperty != null )
		{
			supportMail = mailProperty;
		}

		String moreGamesProperty = getAppProperty( "MoreGamesUrl" );
		
		if( moreGamesProperty != null )
		{
			moreGamesUrl = moreGamesProperty;
		}
		
		String langProperty = getAppProperty( "DefaultLanguage" );
		
		if( langProperty != null )
		{
			defaultLanguage = langProperty;
		}

		String demoProperty = getAppProperty( "DemoMode" );
		
		// The match is exact and case-sensitive: a value such as on leaves demo mode off.
		if( demoProperty != null && demoProperty.equals( "On" ) )
		{
			demoMode = true;
			
			// applyDemoTime may turn demoMode back off, yet DemoLevel and DemoUrl are still read
			// below.
			applyDemoTime( getAppProperty( "DemoTime" ) );

			demoProperty = getAppProperty( "DemoLevel" );

			if( demoProperty != null )
			{
				demoLevel = GameCanvas.parseInt( demoProperty, 1 );
			}

			demoUrl = getAppProperty( "DemoUrl" );
			
			if( demoUrl == null )
			{
				demoUrl = "";
			}
		}
	}
	
	/**
	 * Example: 45 gives demoTime 45, and 300 is capped to 120. A value of 0, a negative value or a
	 * missing property switches demo mode off and leaves demoTime unchanged.
	 */
	private void applyDemoTime( final String demoPropertyTime )
	{
		int time;
		
		if( demoPropertyTime != null )
		{
			time = GameCanvas.parseInt( demoPropertyTime, 0 );
			
			if( time > 0 )
			{
				if( time > 120 )
				{
					time = 120; //Cap the demo time
				}
				
				demoTime = time;
			}
			else
			{
				demoMode = false;
			}
		}
		else
		{
			demoMode = false;
		}
	}
	
	/**
	 * Falls back to 1.0.0 when the descriptor has no MIDlet-Version, or before startApp has loaded
	 * the properties.
	 */
	public String getVersion()
	{
		if( version != null )
		{
			return version;
		}
		else
		{
			return "1.0.0";
		}
	}
}
