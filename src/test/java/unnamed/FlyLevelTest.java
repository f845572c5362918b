package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 8: level 101 won at its finish line with the target met, level 102 lost below -100 points, level 303 won by
 * beating the boss. Flown with the keys; where timing would make it flaky the test places the hero (or the score)
 * through the game's own members, said at each place; the win/lose rules run in the game.
 */
public class FlyLevelTest
{
	static FlyGameScreen fly;

	static int points() throws Exception
	{
		java.lang.reflect.Field f = FlyGameScreen.class.getDeclaredField("points");
		f.setAccessible(true);
		return FixedMath.getInt(f.getInt(fly));
	}

	/** Plays on, continuing character intros as they come up, until c holds and that frame has ended. */
	static void playUntil(String what, Game.Condition c) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds())
		{
			if (fly.state == 107 && GameCore.uiManager.isEnabled())
			{
				Game.press(Game.SOFT_LEFT);
			}
			assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
			Game.sleep(10);
		}
		Game.betweenFrames(() -> {}); // the frame that met c has ended (a won level is marked as it ends)
	}

	/** Holds Up or Down until the hero flies at height y (px); an intro coming up lets go of the key. */
	static void steerTo(final int y) throws Exception
	{
		int key = GameCore.canvas.getKeyCode(FixedMath.getInt(fly.player.y) < y ? Canvas.UP : Canvas.DOWN);
		do
		{
			playUntil("playing", () -> fly.state == 100 && !fly.introPending);
			GameCore.canvas.keyPressed(key);
			playUntil("height " + y, () -> fly.state != 100 || Math.abs(FixedMath.getInt(fly.player.y) - y) <= 4);
			GameCore.canvas.keyReleased(key);
			Game.sleep(fly.state != 100 ? 600 : 0);
		}
		while (Math.abs(FixedMath.getInt(fly.player.y) - y) > 4);
	}

	static FlyGameActor find(int typeFlags, int actorId, int actorState)
	{
		for (Actor a : fly.stage.actors)
		{
			if (a instanceof FlyGameActor && ((FlyGameActor) a).typeFlags == typeFlags
					&& (actorId < 0 || ((FlyGameActor) a).actorId == actorId) && (actorState < 0 || a.actorState == actorState))
			{
				return (FlyGameActor) a;
			}
		}
		return null;
	}

	/** From a level's result dialog: the pause menu (right soft key), Main menu, Yes. */
	static void toMainMenu() throws Exception
	{
		Game.waitFor("score dialog", () -> {
			final int form = Game.formId();
			if (form != fly.scoreDialogId && GameCore.uiManager.isEnabled())
			{
				Game.press(Game.SOFT_LEFT); // a medal dialog first
				Game.waitFor("next dialog", () -> Game.formId() != form);
			}
			return Game.formId() == fly.scoreDialogId && GameCore.uiManager.isEnabled();
		});
		FlyPauseTest.pause(fly);
		FlyPauseTest.focus(97);
		Game.action(Canvas.FIRE);
		Game.press(Game.SOFT_LEFT);
		MenuJobsTest.waitForMainMenu();
	}

	@Test
	public void levelWonAtTheFinishLevelLostBelowMinus100AndBossBeaten() throws Exception
	{
		FlyPauseTest.toMainMenu();
		fly = FlyPauseTest.play(42);
		FlyPauseTest.toPlay(fly);

		// 101: steer up past the first building, then down to the first tower's height and touch it (+10)
		steerTo(200);
		playUntil("over the building", () -> FixedMath.getInt(fly.player.x) > 460);
		steerTo(168);
		playUntil("tower", () -> points() == 10);
		// placed: the hero just before the finish line (the rest of the flight takes half a minute)
		final FlyGameActor line = find(256, -1, -1);
		Game.betweenFrames(() -> {
			int dx = line.x - FixedMath.fromInt(60) - fly.player.x;
			fly.player.x += dx;
			fly.stage.rootActor.x += dx;
		});
		playUntil("finish line", () -> fly.state == 101 || fly.state == 102);
		assertEquals("won", 101, fly.state);
		assertTrue("target met", points() >= fly.levelTargets[0][0]);
		assertTrue("102 open", CityScreen.progress.isAvailable(0, 1));
		toMainMenu();

		// 102: placed: the score at -100 by ten building crashes counted as the game counts them (an
		// exact -100 is not lost yet); then down to the street, into the first building: lost
		FlyPauseTest.play(43);
		Game.betweenFrames(() -> {
			for (int i = 0; i < 10; i++)
			{
				fly.computePoints(876, true);
			}
		});
		FlyPauseTest.toPlay(fly);
		assertEquals(-100, points());
		assertEquals(100, fly.state);
		steerTo(48);
		playUntil("crash", () -> fly.state == 101 || fly.state == 102);
		assertEquals("lost", 102, fly.state);
		assertEquals("held at -100", -100, points());
		assertFalse("103 still locked", CityScreen.progress.isAvailable(0, 2));
		toMainMenu();

		// 303 (chapters 1 and 2 marked won): take the first projectile; for each of the boss's three hits
		// the hero is placed just before it, at its height (it bobs), and throws; a projectile lost to
		// the boss's shots is replaced by placing the hero on the next one in the level
		CityScreen.progress.unlockAll();
		FlyPauseTest.play(50);
		FlyPauseTest.toPlay(fly);
		steerTo(168);
		playUntil("projectile taken", () -> fly.player.projectileOut);
		final FlyGameActor boss = find(1024, 757, -1);
		for (int throwing = 0; boss.stage < 3; throwing++)
		{
			assertTrue("boss hits after 6 throws: " + boss.stage, throwing < 6);
			if (!fly.player.projectileOut)
			{
				playUntil("projectile in the level", () -> find(1, -1, 100) != null);
				Game.betweenFrames(() -> {
					FlyGameActor p = find(1, -1, 100);
					fly.player.setPosition(p.x, p.y);
				});
				playUntil("projectile taken", () -> fly.player.projectileOut);
			}
			playUntil("boss fights", () -> boss.actorState == 212);
			Game.betweenFrames(() -> fly.player.setPosition(boss.x - FixedMath.fromInt(30), boss.y + FixedMath.fromInt(6)));
			Game.action(Canvas.FIRE);
			playUntil("the throw", () -> !fly.player.projectileOut);
			Game.sleep(300);
		}
		playUntil("boss gone", () -> fly.state == 101 || fly.state == 102);
		assertEquals("won", 101, fly.state);
		assertTrue("last level done", CityScreen.progress.isFinalChapter());
	}
}
