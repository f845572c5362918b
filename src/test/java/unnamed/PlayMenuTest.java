package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: Play as a new game and continued, chapter and level select, the locked-chapter and locked-level messages. */
public class PlayMenuTest
{
	static String text(int id)
	{
		return GameCore.canvas.getText(id).replaceAll("\\s+", " ");
	}

	/** Waits until the current form is ready for keys and shows the given text (wrapped lines joined). */
	static void waitShows(final String what) throws Exception
	{
		Game.waitFor(what, () -> GameCore.uiManager.isEnabled() && MenuJobsTest.shown().replaceAll("\\s+", " ").contains(what));
	}

	@Test
	public void newGameContinueChapterAndLevelSelectWithLockedMessages() throws Exception
	{
		Game.start();
		Game.waitFor("sound question", () -> MainMenuScreen.instance != null && MainMenuScreen.instance.state == 112);
		Game.press(Game.SOFT_LEFT);
		MenuJobsTest.waitForMainMenu();
		CityScreen progress = CityScreen.progress;
		assertFalse("no saved game yet", progress.hasProgress());

		// Play with no saved game starts one and opens the chapter select: chapters 2 and 3 locked
		Game.choose(21);
		waitShows(text(195));
		assertTrue(progress.hasProgress());
		String chapter2 = "~ " + GameCore.formatText(new String[] { "2" }, 200);
		assertTrue(MenuJobsTest.shown().contains(chapter2));
		assertTrue(MenuJobsTest.shown().contains("~ " + GameCore.formatText(new String[] { "3" }, 200)));
		Game.action(Canvas.DOWN);
		Game.action(Canvas.FIRE);
		waitShows(text(198));
		Game.press(Game.SOFT_LEFT);
		waitShows(chapter2);

		// Chapter 1: only its first level is open; a locked one tells so and Continue returns to the list
		Game.action(Canvas.UP);
		Game.action(Canvas.FIRE);
		waitShows(text(196));
		assertTrue(MenuJobsTest.shown().contains(text(42)));
		assertTrue(MenuJobsTest.shown().contains("~ " + text(43)));
		Game.action(Canvas.DOWN);
		Game.action(Canvas.FIRE);
		waitShows(text(199));
		Game.press(Game.SOFT_LEFT);
		waitShows("~ " + text(43));

		// Back twice to the main menu; with level 101 won (marked as the fly game does), Play offers
		// Continue, which keeps the progress: Downtown is open
		Game.press(Game.SOFT_RIGHT);
		waitShows(chapter2);
		Game.press(Game.SOFT_RIGHT);
		MenuJobsTest.waitForMainMenu();
		progress.markCompleted(0, 0);
		Game.choose(21);
		waitShows(text(37));
		Game.choose(6);
		waitShows(chapter2);
		Game.action(Canvas.FIRE);
		waitShows(text(196));
		assertFalse(MenuJobsTest.shown().contains("~ " + text(43)));
		assertTrue(MenuJobsTest.shown().contains("~ " + text(44)));

		// New game asks first, then starts over
		Game.press(Game.SOFT_RIGHT);
		waitShows(chapter2);
		Game.press(Game.SOFT_RIGHT);
		MenuJobsTest.waitForMainMenu();
		Game.choose(21);
		waitShows(text(37));
		Game.choose(37);
		waitShows(text(36));
		Game.press(Game.SOFT_LEFT);
		waitShows(chapter2);
		assertFalse("new game clears the progress", progress.isAvailable(0, 1));

		// Chapter 1, First Flight: the fly game loads level 101 and shows its start dialog
		Game.action(Canvas.FIRE);
		waitShows(text(196));
		Game.choose(42);
		Game.waitFor("fly game level 101", () -> Game.screen() == FlyGameScreen.instance && FlyGameScreen.instance.state == 104);
		assertEquals(101, FlyGameScreen.getLevel());
	}
}
