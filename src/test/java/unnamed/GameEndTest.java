package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 12: the last level (303, chapter 3's Final Battle) finished, the game-complete dialogs, the three-letter name
 * entry and the name in the high-score table. Shortcuts: the progress of the eight earlier levels is set through
 * CityScreen.progress as a saved game holds it (900 points each), and the boss fight is ended by the call its actor
 * makes when the boss goes down (FlyGameActor states 204/215: FlyGameScreen.instance.completeLevel()), made between
 * two frames.
 */
public class GameEndTest
{
	@Test
	public void finishingTheLastLevelLeadsToNameEntryAndTheHighScoreTable() throws Exception
	{
		Game.start();
		Game.waitFor("menu screen", () -> MainMenuScreen.instance != null);
		final MainMenuScreen menu = MainMenuScreen.instance;
		Game.waitFor("sound question", () -> menu.state == 112);
		Game.press(Game.SOFT_RIGHT);
		MenuJobsTest.waitForMainMenu();
		CityScreen.progress.startNewGame();
		for (int level = 0; level < 8; level++)
		{
			CityScreen.progress.recordScore(level / 3, level % 3, 900);
			CityScreen.progress.markCompleted(level / 3, level % 3);
		}
		Game.choose(21);
		Game.waitFor("continue or new game", () -> Game.formId() == menu.continueViewId);
		Game.choose(6); // Continue the saved game
		Game.waitFor("chapters", () -> Game.formId() != menu.continueViewId);
		Game.action(Canvas.DOWN);
		Game.action(Canvas.DOWN);
		Game.action(Canvas.FIRE); // Chapter 3
		Game.waitFor("levels", () -> Game.formId() == menu.levelMenuViewId);
		Game.choose(50); // Final Battle
		final FlyGameScreen fly = FlyGameScreen.instance;
		Game.waitFor("level start", () -> Game.screen() == fly && fly.state == 104);
		while (fly.state != 101)
		{
			if (fly.state != 100)
			{
				Game.press(Game.SOFT_LEFT); // the start dialog, the level's hints
			}
			Game.betweenFrames(() -> {
				if (fly.state == 100 && !fly.introPending)
				{
					fly.completeLevel();
				}
			});
		}
		StringBuffer seen = new StringBuffer();
		while (Game.screen() == fly)
		{
			final MenuForm dialog = GameCore.uiManager.getCurrentForm();
			seen.append(MenuJobsTest.shown(dialog));
			Game.press(Game.SOFT_LEFT);
			Game.waitFor("next dialog", () -> GameCore.uiManager.getCurrentForm() != dialog || Game.screen() != fly);
		}
		assertTrue(seen.toString(), seen.indexOf(GameCore.canvas.getText(201)) >= 0 // game complete
				&& seen.indexOf(GameCore.canvas.getText(130)) >= 0); // new high score
		assertTrue("last level marked", CityScreen.progress.isFinalChapter());
		Game.waitFor("name entry", () -> menu.state == 117 && Game.formId() == menu.scoreInputViewId);
		Game.action(Canvas.DOWN); // A wraps round to Z
		Game.action(Canvas.RIGHT);
		Game.action(Canvas.DOWN); // B -> A
		Game.action(Canvas.FIRE);
		Game.waitFor("high scores", () -> Game.formId() == menu.highscoresViewId);
		String table = MenuJobsTest.shown();
		assertTrue(table, table.contains("XYZ 10000 XYZ 8000 ZAC 7200 XYZ 6000 XYZ 4000 "));
		assertTrue("saved", new String(GameCore.canvas.readRecord(0), "ISO-8859-1").contains("ZAC"));
	}
}
