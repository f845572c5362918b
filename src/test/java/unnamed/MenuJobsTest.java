package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.norlania.hancock.HancockMIDlet;

/**
 * Jobs 3-6, 13, 14 (No), 16 from the main menu. One MIDlet start; every test ends back at the main menu except
 * the last by name (moreGames...), which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
	static MainMenuScreen menu;

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		Game.start("SupportMail: help@example.com", "MoreGamesUrl: http://localhost/more");
		Game.waitFor("menu screen", () -> MainMenuScreen.instance != null);
		menu = MainMenuScreen.instance;
		Game.waitFor("sound question", () -> menu.state == 112);
		Game.press(Game.SOFT_LEFT);
		waitForMainMenu();
	}

	/** Also used by the other menu test classes. */
	static void waitForMainMenu() throws Exception
	{
		final MainMenuScreen menu = MainMenuScreen.instance;
		Game.waitFor("main menu", () -> menu.state == 114 && Game.formId() == menu.mainMenuViewId
				&& GameCore.uiManager.isEnabled() && !GameCore.instance.isPaused());
	}

	static String shown()
	{
		return shown(GameCore.uiManager.getCurrentForm());
	}

	/** The texts a form shows (labels and wrapped lines), each followed by a space. */
	static String shown(MenuForm form)
	{
		StringBuffer b = new StringBuffer();
		Vector items = form.items;
		for (int i = 0; i < items.size(); i++)
		{
			collect((Widget) items.elementAt(i), b);
		}
		return b.toString();
	}

	static void collect(Widget w, StringBuffer b)
	{
		// as Widget.paintText picks it: its own text, else text itemId (0 and 1 are blank), or a part of it
		String t = w.itemId < 0 ? w.text : w.children != null || w.itemId < 2 ? null : GameCore.canvas.getText(w.itemId);
		if (t != null)
		{
			b.append(w.isSubstring ? t.substring(w.rangeStart, w.rangeEnd) : t).append(' ');
		}
		for (int i = 0; w.children != null && i < w.children.size(); i++)
		{
			collect((Widget) w.children.elementAt(i), b);
		}
	}

	@Test
	public void aboutShowsSupportMailAndVersion() throws Exception
	{
		Game.choose(27);
		Game.waitFor("about", () -> Game.formId() == menu.aboutViewId);
		String about = shown();
		assertTrue(about, about.contains("Version 2.3.4 ") && about.contains("help@example.com "));
		Game.press(Game.SOFT_RIGHT);
		waitForMainMenu();
	}

	@Test
	public void exitAsksAndNoReturnsToTheMenu() throws Exception
	{
		Game.choose(7);
		Game.waitFor("exit question", () -> Game.formId() == menu.exitConfirmViewId);
		assertTrue(shown().contains(GameCore.canvas.getText(25)));
		Game.press(Game.SOFT_RIGHT);
		waitForMainMenu();
	}

	@Test
	public void helpTurnsItsSevenPagesBothWaysAndGoesBack() throws Exception
	{
		Game.choose(28);
		waitForPage(1);
		Game.action(Canvas.LEFT);
		waitForPage(7);
		for (int page = 1; page <= 7; page++)
		{
			Game.action(Canvas.RIGHT);
			waitForPage(page);
		}
		Game.press(Game.SOFT_RIGHT);
		waitForMainMenu();
	}

	static void waitForPage(int page) throws Exception
	{
		final String title = GameCore.canvas.getText(28) + " " + page + "/7 ";
		Game.waitFor(title, () -> shown().contains(title));
	}

	/** The table starts with the defaults; a real entry takes the first place it beats, the last row drops out. */
	@Test
	public void highScoresShowDefaultsThenRealEntriesInRank() throws Exception
	{
		assertEquals("XYZ 10000 XYZ 8000 XYZ 6000 XYZ 4000 XYZ 2000 ", openHighScores());
		CityScreen.progress.clearScores();
		CityScreen.progress.recordScore(0, 0, 6000);
		assertEquals("a tie ranks below", 3, CityScreen.scoreScreen.addHighScore("TIE"));
		CityScreen.progress.recordScore(0, 1, 3000);
		assertEquals(1, CityScreen.scoreScreen.addHighScore("NEW"));
		CityScreen.progress.clearScores();
		assertEquals(-1, CityScreen.scoreScreen.addHighScore("LOW"));
		assertEquals("XYZ 10000 NEW 9000 XYZ 8000 XYZ 6000 TIE 6000 ", openHighScores());
	}

	/** Opens the table, reads its rows (name, score) and goes back. */
	static String openHighScores() throws Exception
	{
		Game.choose(26);
		Game.waitFor("high scores", () -> Game.formId() == menu.highscoresViewId);
		StringBuffer b = new StringBuffer();
		collect((Widget) GameCore.uiManager.getCurrentForm().commands.elementAt(0), b);
		Game.press(Game.SOFT_RIGHT);
		waitForMainMenu();
		return b.toString();
	}

	@Test
	public void lostFocusPausesAndAnyKeyResumes() throws Exception
	{
		GameCore.canvas.hideNotify();
		Game.waitFor("paused", () -> GameCore.instance.isPaused());
		assertSame(GameCore.instance.overlayMenu, GameCore.uiManager.overlayScreen);
		assertTrue(shown(GameCore.uiManager.overlayScreen).startsWith("Game paused "));
		GameCore.canvas.showNotify();
		Game.sleep(300);
		assertTrue("waits for a key", GameCore.instance.isPaused());
		Game.digit(3);
		waitForMainMenu();
		assertNull(GameCore.uiManager.overlayScreen);
	}

	@Test
	public void medalsStepLeftAndRightThroughFourAndGoBack() throws Exception
	{
		Game.choose(39);
		Game.waitFor("medals", () -> menu.state == 116);
		assertEquals(0, menu.selectedIndex);
		Game.action(Canvas.RIGHT);
		Game.waitFor("medal 2", () -> menu.selectedIndex == 1);
		Game.action(Canvas.LEFT);
		Game.action(Canvas.LEFT);
		Game.waitFor("medal 4", () -> menu.selectedIndex == 3);
		Game.press(Game.SOFT_RIGHT);
		waitForMainMenu();

		// a resource text wrapped as the medal texts are, here one longer than 127 characters
		Widget text = Widget.createResourceText(60);
		text.setSizeRes(FixedMath.NINETEEN_TWENTIETHS, FixedMath.TWO_THIRDS);
		text.layoutText();
		StringBuffer b = new StringBuffer();
		collect(text, b);
		assertEquals(GameCore.canvas.getText(60).replace('\n', ' ').replace(" ^ ", " ") + " ", b.toString());
	}

	@Test
	public void moreGamesRequestsTheUrlAndEndsTheMidlet() throws Exception
	{
		Game.choose(241);
		Game.waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HancockMIDlet));
		// the headless platform cannot open the URL: platformRequest answered false, so the game paused first
		assertTrue(GameCore.instance.isPaused());
	}
}
