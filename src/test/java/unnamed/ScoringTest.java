package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the fly game's score, in level 102 (target 20): the points each kind of object gives or costs
 * (FlyGameScreen.computePoints, as the collisions call it) and the cap at 140, the loss below -100 (held at -100),
 * and the target at the finish line (reachGoal, as the finish line calls it).
 */
public class ScoringTest
{
	static FlyGameScreen fly;

	/** Scores the kinds between two frames, then plays on past the intros they bring up. */
	static void score(final int... kinds) throws Exception
	{
		Game.betweenFrames(() -> {
			for (int kind : kinds)
			{
				fly.computePoints(kind, true);
			}
		});
		FlyPauseTest.toPlay(fly);
	}

	/** Ends the level at the finish line between two frames; returns the state it ends in. */
	static int finish() throws Exception
	{
		Game.betweenFrames(() -> fly.reachGoal());
		return fly.state;
	}

	/** From the lost dialog: Restart (left soft key) and play. */
	static void retry() throws Exception
	{
		Game.waitFor("lost dialog", () -> Game.formId() == fly.scoreDialogId && GameCore.uiManager.isEnabled());
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("restarted", () -> fly.state == 104);
		FlyPauseTest.toPlay(fly);
	}

	@Test
	public void pointsPerKindCapLossBelowMinus100AndTarget() throws Exception
	{
		FlyPauseTest.toMainMenu();
		CityScreen.progress.startNewGame(); // a saved game with 101 won: Play continues it
		CityScreen.progress.markCompleted(0, 0);
		fly = FlyPauseTest.play(43);
		FlyLevelTest.fly = fly;
		FlyPauseTest.toPlay(fly);
		assertEquals(0, FlyLevelTest.points());

		// kind, whether the hero's own contact or shot, points
		int[][] table = { { 2, 1, 5 }, { 30, 1, 10 }, { 32, 1, 8 }, { 33, 1, 10 }, { 34, 1, 8 }, { 34, 0, -6 },
				{ 36, 0, 12 }, { 101, 1, -3 }, { 103, 1, -4 }, { 106, 0, -6 }, { 120, 1, -6 }, { 122, 1, -5 },
				{ 200, 1, -10 }, { 200, 0, 0 }, { 876, 1, -10 }, { 756, 0, 200 } };
		FlyLevelTest.steerTo(350); // clear of every object of the level
		for (final int[] row : table)
		{
			final int[] got = new int[3];
			Game.betweenFrames(() -> {
				try
				{
					got[0] = FlyLevelTest.points();
					got[1] = FixedMath.getInt(fly.computePoints(row[0], row[1] == 1));
					got[2] = FlyLevelTest.points();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			assertEquals("kind " + row[0], row[2], got[1]);
			assertEquals("kind " + row[0], got[0] + row[2], got[2]);
			FlyPauseTest.toPlay(fly);
		}
		assertEquals("capped", 140, FlyLevelTest.points());

		// exactly -100 plays on; below it the level is lost and the score held at -100
		score(876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876,
				876, 876, 876, 876);
		assertEquals(-100, FlyLevelTest.points());
		Game.sleep(200);
		assertEquals(100, fly.state);
		Game.betweenFrames(() -> fly.computePoints(106, false));
		Game.waitFor("lost", () -> fly.state == 102);
		assertEquals(-100, FlyLevelTest.points());

		// at the finish line: 18 points are short of 102's target 20, 20 meet it
		retry();
		score(30, 32);
		assertEquals(102, finish());
		retry();
		score(30, 30);
		assertEquals(20, fly.levelTargets[0][1]);
		assertEquals(101, finish());
	}
}
