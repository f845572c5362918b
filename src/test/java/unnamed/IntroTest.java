package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: a character intro pops up on first contact, once, and is kept in the saved flags. */
public class IntroTest
{
	/** The intro flags in the saved record: after settings (8 bytes), state (3), scores (48), completed, visited (9 each). */
	static String saved()
	{
		byte[] record = GameCore.canvas.readRecord(0);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 26; i++)
		{
			b.append(record[77 + i]);
		}
		return b.toString();
	}

	@Test
	public void introShownOnceOnFirstContactAndSavedButNotByTheMenuDemo() throws Exception
	{
		FlyPauseTest.toMainMenu();
		final FlyGameScreen demo = FlyGameScreen.instance;
		Game.waitFor("the demo hero behind the menu grabs a projectile", () -> demo.demoMode && demo.player.projectileOut);
		Game.sleep(300);
		assertEquals("the demo marks no intro", "00000000000000000000000000", saved());

		final FlyGameScreen fly = FlyPauseTest.play(42);
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("welcome intro", () -> fly.state == 107 && Game.formId() == fly.hintDialogId);
		assertTrue(MenuJobsTest.shown().startsWith("Welcome, hero! "));
		assertEquals("00000000000000000001000000", saved());
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("first turret contact", () -> fly.state == 107);
		assertTrue(MenuJobsTest.shown().startsWith("Turret "));
		assertEquals("01000000000000000001000000", saved());
		final int turretX = fly.player.x;

		FlyPauseTest.pause(fly);
		FlyPauseTest.focus(12);
		Game.action(javax.microedition.lcdui.Canvas.FIRE);
		Game.press(Game.SOFT_LEFT); // Restart this level? Yes
		Game.waitFor("level restarts", () -> fly.state == 104);
		FlyPauseTest.toPlay(fly);
		Game.waitFor("past the first turret", () -> fly.player.x > turretX + FixedMath.fromInt(100) || fly.state != 100);
		assertEquals("no intro again", 100, fly.state);
		assertEquals(0, fly.hintDialogId);
	}
}
