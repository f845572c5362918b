/*
 * Connects the platform canvas to GameCore. runFrame runs processFrame and then GameCore.update,
 * and paintFrame hands drawing to GameCore.paint. handleCommand turns command codes into audio and
 * pause actions, then passes every code to the superclass. drawText shifts text vertically by its
 * anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends GameCanvas
{
	public MainCanvas(MIDlet m)
	{
		super(m);
		// initialize the screen properties
		Screen.initLayout(this);

		// initialize the sprites to prepare the methods for use
		Sprite2.setRenderer(this);
	}

	public void handleCommand(int command)
	{
		if (command == 0)
		{
			GameCore.audioInstance.createAudioPlayer();
		}
		else if (command == 1)
		{
	    	// Clearing this flag first means resumeGame will not restart audio after this pause.
	    	GameCore.audioInstance.enableBackgroundMusic = false;
	    	GameCore.instance.pauseGame();
	    	GameCore.audioInstance.pauseAudio();
		}
		else if (command == 5)
		{
	    	GameCore.audioInstance.enableBackgroundMusic = true;
	    	// While the game is paused, audio is left for resumeGame to restart.
	    	if (GameCore.instance.isPaused() == false)
	    	{
    			GameCore.audioInstance.resumeAudio();
	    	}
		}
		else if (command == 3)
		{
    		GameCore.instance.saveOnTimedExpiry();
		}
		super.handleCommand(command);
	}

	public void runFrame()
	{
		// perform additional task before updating the underlying program
		processFrame();
		
		GameCore.instance.update();
	}

	public void paintFrame(Graphics g)
	{
		GameCore.instance.paint(g);
	}

	public void drawText(Graphics g, char[] text, int offset, int len, int x,
			int y, int anchor)
	{
		// fix text
		if ((anchor & Graphics.BASELINE) != 0)
		{
			y++;
		}
		else if ((anchor & Graphics.TOP) != 0)
		{
			y -= 3;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y += 3;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			// VCENTER is replaced by TOP and y moves up 6 pixels, so the superclass gets a
			// top-anchored call.
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
			y -= 6;
		}
		super.drawText(g, text, offset, len, x, y, anchor);
	}
}
