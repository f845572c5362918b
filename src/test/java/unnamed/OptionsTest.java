/*
 * Drives the running game through its options: the first-run language list and sound question,
 * changing the language from the options screen, sound off and on, resetting progress after a
 * yes/no question, and exit after confirmation. Every test shares the one MIDlet started in
 * start() and the main menu screen saved there. The first three tests each finish back on the main
 * menu, which the next test starts from. Name-ascending order makes the first-run test run first
 * and the quit test, which ends the MIDlet, run last.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.norlania.hancock.HancockMIDlet;

/**
 * Job 2 (options: language list on a PEFIGS first run, sound on/off, reset after its confirmation) and job 14
 * (exit after its confirmation, last by name: it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
	static MainMenuScreen menu;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start("DefaultLanguage: PEFIGS");
		Game.waitFor("menu screen", () -> MainMenuScreen.instance != null);
		menu = MainMenuScreen.instance;
	}

	/** Picks a language (0 English .. 5 Portuguese) in the language list on screen. */
	static void pickLanguage(int language) throws Exception
	{
		// Waits for the six-entry list so the key presses below cannot land on an earlier form.
		Game.waitFor("language list", () -> languages().children.size() == 6 && languages().focusedChild.eventId == 131);
		// Six DOWN presses at most: the loop stops once the focused entry carries the wanted
		// index, and the bound stops it even if that entry never gets focus.
		for (int i = 0; i < 6 && !languages().focusedChild.eventData.equals(new Integer(language)); i++)
		{
			Game.action(Canvas.DOWN);
		}
		Game.action(Canvas.FIRE);
		// FIRE alone does not prove the choice was stored, so this waits for the settings to
		// report the chosen index.
		Game.waitFor("language " + language, () -> GameCore.settingsInstance.getLanguageIndex() == language);
	}

	static Widget languages()
	{
		return (Widget) GameCore.uiManager.getCurrentForm().commands.elementAt(0);
	}

	@Test
	public void firstRunAsksForTheLanguageThenForSoundInIt() throws Exception
	{
		Game.waitFor("first-run question", () -> menu.state == 112);
		assertTrue("no saved record yet", GameCore.debugMode);
		pickLanguage(3);
		// Index 3 switches the texts to German, so the sound question is matched in German.
		Game.waitFor("sound question in German", () -> MenuJobsTest.shown().contains("Ton einschalten? "));
		Game.press(Game.SOFT_LEFT);
		MenuJobsTest.waitForMainMenu();
		assertTrue(MenuJobsTest.shown().contains("Hauptmenü "));
	}

	@Test
	public void optionsLanguageChangesTheTexts() throws Exception
	{
		Game.choose(23);
		Game.waitFor("options", () -> Game.formId() == menu.optionsViewId);
		Game.choose(29);
		pickLanguage(1);
		Game.waitFor("options again", () -> Game.formId() == menu.optionsViewId);
		Game.press(Game.SOFT_RIGHT);
		MenuJobsTest.waitForMainMenu();
		assertTrue(MenuJobsTest.shown().contains("Menu principal "));
	}

	@Test
	public void optionsSoundOnOffAndResetAfterConfirmation() throws Exception
	{
		Game.choose(23);
		Game.waitFor("options", () -> Game.formId() == menu.optionsViewId);
		// FIRE sets the audio mode to 0 and RIGHT then sets it back to 1, so sound is on again
		// when the test goes on.
		Game.action(Canvas.FIRE);
		Game.waitFor("sound off", () -> GameCore.audioInstance.getAudioMode() == 0);
		Game.action(Canvas.RIGHT);
		Game.waitFor("sound on", () -> GameCore.audioInstance.getAudioMode() == 1);
		// A score of 5000 lets the test tell the answers apart: after No it is still 5000, after
		// Yes it is 0.
		CityScreen.progress.recordScore(0, 0, 5000);
		Game.choose(30);
		Game.waitFor("reset question", () -> MenuJobsTest.shown().contains(GameCore.canvas.getText(58)));
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor("options after No", () -> Game.formId() == menu.optionsViewId);
		assertEquals(5000, CityScreen.progress.getScore(0, 0));
		Game.choose(30);
		Game.waitFor("reset question", () -> MenuJobsTest.shown().contains(GameCore.canvas.getText(58)));
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("options after Yes", () -> Game.formId() == menu.optionsViewId);
		assertEquals(0, CityScreen.progress.getScore(0, 0));
		Game.press(Game.SOFT_RIGHT);
		MenuJobsTest.waitForMainMenu();
	}

	@Test
	public void quitAfterConfirmationEndsTheMidlet() throws Exception
	{
		Game.choose(7);
		Game.waitFor("exit question", () -> MenuJobsTest.shown().contains(GameCore.canvas.getText(25)));
		Game.press(Game.SOFT_LEFT);
		// The MIDlet counts as ended once the bridge no longer holds a HancockMIDlet.
		Game.waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HancockMIDlet));
	}
}
