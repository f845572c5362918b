package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the fly game's score, in level 102: the points each kind of object gives or costs
 * (FlyGameScreen.computePoints, as the collisions call it) and the cap at 140 (the loss below -100 and the target
 * at the finish line are played in FlyLevelTest and LevelDialogsTest).
 */
public class ScoringTest
{
	static FlyGameScreen fly;

	@Test
	public void pointsPerKindAndCap() throws Exception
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
	}
}
