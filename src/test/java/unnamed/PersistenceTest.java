package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 17: what GameCore.saveGame wrote (on each change) is what loadGame reads back into a reset state; a second
 * MIDlet start in one JVM gets a fresh in-memory record store (and MenuSystem keeps the first canvas), so the
 * restart is checked through the record itself.
 */
public class PersistenceTest
{
	@Test
	public void progressScoresMedalsSoundAndLanguageSurviveARestart() throws Exception
	{
		Game.start();
		Game.waitFor("menu screen", () -> MainMenuScreen.instance != null);
		Game.waitFor("sound question", () -> MainMenuScreen.instance.state == 112);
		GameCore.instance.setLanguage((byte) 4);
		CityScreen.progress.startNewGame();
		CityScreen.progress.setLevel(1, 0);
		CityScreen.progress.markCompleted(0, 2);
		CityScreen.progress.recordScore(0, 2, 7000);
		CityScreen.achievements.incrementCounter(3);
		assertTrue(CityScreen.achievements.tryClaim(3));
		assertEquals(2, CityScreen.scoreScreen.addHighScore("ABC"));
		Game.press(Game.SOFT_RIGHT);
		// the phone takes the focus: the game stands still (no demo flight saving behind the menu)
		GameCore.canvas.hideNotify();
		Game.waitFor("sound off, paused", () -> GameCore.audioInstance.getAudioMode() == 0 && GameCore.instance.isPaused());
		byte[] saved = GameCore.canvas.readRecord(0);

		GameCore.instance.resetGameData();
		GameCore.instance.setLanguage((byte) 0);
		GameCore.audioInstance.setAudioMode(1);
		GameCore.canvas.writeRecord(0, saved);
		assertFalse("a record was found", GameCore.instance.loadGame());

		assertEquals(0, GameCore.audioInstance.getAudioMode());
		assertEquals(4, GameCore.settingsInstance.getLanguageIndex());
		assertTrue(CityScreen.progress.hasProgress());
		assertEquals(1, CityScreen.progress.getChapter());
		assertTrue(CityScreen.progress.isAvailable(1, 0));
		assertEquals(7000, CityScreen.progress.getScore(0, 2));
		assertEquals(1, CityScreen.counters[3]);
		assertTrue(CityScreen.claimed[3][0] && !CityScreen.claimed[3][1]);
		assertEquals("ABC", CityScreen.scoreScreen.highScoreNames[2]);
		assertEquals(7000, CityScreen.scoreScreen.highScores[2]);
		// every field is read back in the order it was written: saving again gives the same bytes
		GameCore.instance.saveGame();
		assertArrayEquals(saved, GameCore.canvas.readRecord(0));
	}
}
