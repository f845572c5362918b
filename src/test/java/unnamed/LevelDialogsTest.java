/*
 * Checks the dialogs after a fly level ends and the screen each one leads to. The tests run in
 * name order on one MIDlet started once, and b_ goes on from the level 102 start that a_ leaves
 * behind. finish ends the running level with the same call the game makes, then presses through
 * the dialogs while recording their texts.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10: the dialogs after a level. A level is ended by the calls the game makes itself, between two frames:
 * reachGoal() (the finish line: won with points at the level's target, else lost) or completeLevel() (a boss down).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelDialogsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		FlyPauseTest.toMainMenu();
	}

	/** Ends the running level with the given call and continues its dialogs until done holds; returns their texts. */
	static String finish(final FlyGameScreen fly, final boolean goal, Game.Condition done) throws Exception
	{
		FlyPauseTest.toPlay(fly);
		// The level ends between two frames so the call cannot race the game loop.
		Game.betweenFrames(() -> {
			if (goal)
			{
				fly.reachGoal();
			}
			else
			{
				fly.completeLevel();
			}
		});
		StringBuffer seen = new StringBuffer();
		// The loop stops after eight presses; if done still does not hold, the waitFor after it
		// fails after 20 s.
		for (int i = 0; i < 8 && !done.holds(); i++)
		{
			// Each dialog's text is recorded before the press that dismisses it, so the result
			// reads "text | text | " in the order shown.
			seen.append(MenuJobsTest.shown()).append("| ");
			Game.press(Game.SOFT_LEFT);
			Game.sleep(200);
		}
		Game.waitFor("the next screen", done);
		return seen.toString();
	}

	@Test
	public void a_wonFirstTimeOffersTheMatchGameLostRetries() throws Exception
	{
		final FlyGameScreen fly = FlyPauseTest.play(42);
		String seen = finish(fly, true, () -> Game.screen() == CityScreen.matchGameState);
		assertTrue(seen, seen.contains("| Level 1 of chapter 1 completed! "));
		Game.waitFor("match game start dialog", () -> CityScreen.matchGameState.state == 210);

		Game.betweenFrames(() -> GameCore.switchScreen(CityScreen.menuState));
		FlyPauseTest.play(43);
		FlyPauseTest.toPlay(fly);
		// A level with zero points is below its target, so reachGoal takes the lost branch.
		Game.betweenFrames(() -> fly.reachGoal()); // 0 points, target 20
		Game.waitFor("lost", () -> fly.state == 102 && Game.formId() == fly.scoreDialogId);
		assertTrue(MenuJobsTest.shown().startsWith("Level failed! "));
		Game.press(Game.SOFT_LEFT); // Restart
		Game.waitFor("the same level again", () -> fly.state == 104);
		assertEquals(102, FlyGameScreen.getLevel());
	}

	@Test
	public void b_replayGoesToTheNextLevelChapterEndToTheNextChapterLastLevelToTheMenu() throws Exception
	{
		final FlyGameScreen fly = FlyGameScreen.instance;
		Game.betweenFrames(() -> {
			// All nine levels are marked completed, level n as chapter n / 3, index n % 3, so each
			// finish is a replay and skips the first-win path.
			for (int level = 0; level < 9; level++)
			{
				CityScreen.progress.markCompleted(level / 3, level % 3);
			}
		});
		String seen = finish(fly, false, () -> fly.state == 104 && FlyGameScreen.getLevel() == 103);
		assertTrue(seen, seen.contains("Level 2 of chapter 1 completed! "));

		seen = finish(fly, false, () -> fly.state == 104 && FlyGameScreen.getLevel() == 201);
		assertTrue(seen, seen.endsWith("| Chapter 1 complete! People are starting to like their hero. But the gangs are "
				+ "not done yet. | "));

		Game.betweenFrames(() -> {
			// Chapter index 2 with level index 2 matches level 303, which is passed to
			// switchScreen.
			CityScreen.progress.setLevel(2, 2);
			GameCore.switchScreen(CityScreen.flyGameState, 0, new int[] { 2, 303 });
		});
		Game.waitFor("last level", () -> fly.state == 104);
		seen = finish(fly, false, () -> Game.screen() == MainMenuScreen.instance);
		assertTrue(seen, seen.endsWith("| Chapter 3 complete! The helicopter is down and the gangs are beaten. At last the "
				+ "city cheers for its hero. | "));
	}
}
