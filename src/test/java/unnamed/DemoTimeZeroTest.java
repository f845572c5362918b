package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.norlania.hancock.HancockMIDlet;

/** Job 15's rule: a non-positive (or missing) DemoTime turns demo mode off; the game runs untimed. */
public class DemoTimeZeroTest
{
	@Test
	public void demoTimeZeroTurnsTheDemoOff() throws Exception
	{
		Game.start("DemoMode: On", "DemoTime: 0", "DemoUrl: http://localhost/buy");
		Game.waitFor("loaded", () -> MainMenuScreen.instance != null && Game.screen() == MainMenuScreen.instance);
		assertFalse(HancockMIDlet.demoMode);
		assertFalse(GameCore.dataInstance.getHasTimer());
	}
}
