package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator (headless, in this JVM, on the system class loader so the test
 * sees the game's own objects), feeds keys through the canvas and waits on the game's state. Each test class runs
 * in a JVM of its own (see the pom), so it starts the MIDlet once.
 */
public class Game
{
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	/** Starts the MIDlet with these JAD lines (e.g. "DemoMode: On") and waits for its canvas and game. */
	public static void start(String... jadLines) throws Exception
	{
		File jad = File.createTempFile("hancock", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Version: 2.3.4\n");
		for (String line : jadLines)
		{
			w.write(line + "\n");
		}
		w.close();
		final String[] args = { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
				"--appclassloader", "system", "--propertiesjad", jad.getPath(), "com.norlania.hancock.HancockMIDlet" };
		Thread t = new Thread(() -> Headless.main(args));
		t.setDaemon(true);
		t.start();
		waitFor("the game starts", () -> GameCore.instance != null && GameCore.canvas != null);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the condition and the end of the frame that met it, failing with what was awaited. */
	public static void waitFor(String what, Condition c) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			try
			{
				if (c.holds())
				{
					betweenFrames(() -> {}); // the frame that met c has ended
					return;
				}
			}
			catch (NullPointerException e)
			{
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for: " + what);
			}
			Thread.sleep(10);
		}
	}

	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Presses and releases a raw key code, holding it for a few frames. */
	public static void press(int keyCode)
	{
		GameCore.canvas.keyPressed(keyCode);
		sleep(80);
		GameCore.canvas.keyReleased(keyCode);
		sleep(80);
	}

	/** Presses a game action (Canvas.UP, Canvas.FIRE, ...). */
	public static void action(int gameAction)
	{
		press(GameCore.canvas.getKeyCode(gameAction));
	}

	public static void digit(int n)
	{
		press(Canvas.KEY_NUM0 + n);
	}

	/** Moves the current form's list down to the item labelled with text textId (Widget.itemId) and fires it. */
	public static void choose(int textId)
	{
		Widget list = (Widget) GameCore.uiManager.getCurrentForm().commands.elementAt(0);
		for (int i = 0; i < 12 && list.focusedChild.itemId != textId; i++)
		{
			action(Canvas.DOWN);
		}
		if (list.focusedChild.itemId != textId)
		{
			throw new AssertionError("no menu item with text " + textId);
		}
		action(Canvas.FIRE);
	}

	/** Runs r on this thread between two frames of the game loop (holding the canvas's frame lock). */
	public static void betweenFrames(Runnable r) throws Exception
	{
		java.lang.reflect.Field lock = GameCanvas.class.getDeclaredField("frameLock");
		lock.setAccessible(true);
		synchronized (lock.get(GameCore.canvas))
		{
			r.run();
		}
	}

	public static GameState screen()
	{
		return GameCore.instance.screen;
	}

	public static int formId()
	{
		return GameCore.uiManager.getCurrentFormId();
	}
}
