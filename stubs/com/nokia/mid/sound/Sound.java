// Stand-in for the phone maker's sound extension, which no registry serves: plays the data it is given
// through javax.microedition.media. Written from its callers only (SoundManager).
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private Player player;

	/** type 1: the data is a ringing tone. */
	public Sound( byte[] data, int type ) throws Exception
	{
		player = Manager.createPlayer( new ByteArrayInputStream( data ), "application/vnd.nokia.ringing-tone" );
		player.realize();
	}

	/** loop 0 plays for ever. */
	public void play( int loop )
	{
		player.setLoopCount( loop == 0 ? -1 : loop );
		try
		{
			player.start();
		}
		catch( MediaException e )
		{
		}
	}

	public void stop() throws Exception
	{
		player.stop();
	}

	public void release()
	{
		player.close();
	}

	public int getState()
	{
		return player.getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
	}
}
