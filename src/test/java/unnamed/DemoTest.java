package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.norlania.hancock.HancockMIDlet;

/**
 * Job 15 and GameCore's timed mode: the demo items on the main menu, the demo level's clock running down while the
 * player flies (held while a dialog is up), the end-of-demo dialog once at zero, Buy requesting DemoUrl and ending
 * the MIDlet. Nothing is skipped: the test plays out the whole demo time (10 s here, to keep the test short), only
 * dismissing the level's dialogs.
 */
public class DemoTest
{
	@Test(timeout = 60000)
	public void demoPlaysOutItsTimeThenOffersToBuy() throws Exception
	{
		final StringBuffer requests = new StringBuffer();
		Message.addListener((level, title, text, t) -> requests.append(text));
		Game.start("DemoMode: On", "DemoTime: 10", "DemoLevel: 1", "DemoUrl: http://localhost/buy");
		Game.waitFor("menu screen", () -> MainMenuScreen.instance != null);
		final MainMenuScreen menu = MainMenuScreen.instance;
		Game.waitFor("sound question", () -> menu.state == 112);
		Game.press(Game.SOFT_RIGHT);
		MenuJobsTest.waitForMainMenu();
		Widget list = (Widget) GameCore.uiManager.getCurrentForm().commands.elementAt(0);
		assertEquals("Buy full game first", 245, ((Widget) list.children.elementAt(0)).itemId);
		assertEquals("then Play demo", 244, ((Widget) list.children.elementAt(1)).itemId);
		Game.choose(244);
		final FlyGameScreen fly = FlyGameScreen.instance;
		Game.waitFor("demo level", () -> Game.screen() == fly && fly.state == 104);
		assertEquals(10000, GameCore.dataInstance.remainingTime);
		while (fly.state != 110)
		{
			if (fly.state == 104 || fly.state == 107)
			{
				int held = GameCore.dataInstance.remainingTime;
				Game.sleep(300);
				assertEquals("held by the dialog", held, GameCore.dataInstance.remainingTime);
				Game.press(Game.SOFT_LEFT);
			}
			Game.sleep(50);
		}
		final MenuForm end = GameCore.uiManager.getCurrentForm();
		assertTrue(MenuJobsTest.shown(end).startsWith(GameCore.canvas.getText(90))); // Time is up!
		assertEquals(92, end.leftLabelId); // Buy
		assertEquals(0, GameCore.dataInstance.remainingTime);
		Game.sleep(500);
		assertFalse("expires once", GameCore.dataInstance.isTimedOut(1000));
		assertSame(end, GameCore.uiManager.getCurrentForm());
		assertEquals(110, fly.state);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HancockMIDlet));
		Game.waitFor("URL requested", () -> requests.indexOf("http://localhost/buy") >= 0);
	}
}
