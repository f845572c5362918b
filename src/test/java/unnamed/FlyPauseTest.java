package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.norlania.hancock.HancockMIDlet;

/** Job 9: the fly game's pause menu (right soft key in a level): continue, sound, restart, main menu, quit. */
public class FlyPauseTest
{
	/** Starts the MIDlet, answers the sound question with Yes and waits for the main menu. */
	static void toMainMenu() throws Exception
	{
		Game.start();
		Game.waitFor("menu screen", () -> MainMenuScreen.instance != null);
		Game.waitFor("sound question", () -> MainMenuScreen.instance.state == 112);
		Game.press(Game.SOFT_LEFT);
		MenuJobsTest.waitForMainMenu();
	}

	/** From the main menu: Play, the level's chapter, the level named by text levelText; returns at its start. */
	static FlyGameScreen play(int levelText) throws Exception
	{
		final MainMenuScreen menu = MainMenuScreen.instance;
		MenuJobsTest.waitForMainMenu();
		Game.choose(21);
		Game.waitFor("chapters", () -> Game.formId() != menu.mainMenuViewId);
		if (Game.formId() == menu.continueViewId)
		{
			Game.choose(6); // Continue the saved game
			Game.waitFor("chapters", () -> Game.formId() != menu.continueViewId);
		}
		for (int i = (levelText - 42) / 3; i > 0; i--)
		{
			Game.action(Canvas.DOWN);
		}
		Game.action(Canvas.FIRE);
		Game.waitFor("levels", () -> Game.formId() == menu.levelMenuViewId);
		Game.choose(levelText);
		final FlyGameScreen fly = FlyGameScreen.instance;
		Game.waitFor("level start", () -> Game.screen() == fly && fly.state == 104);
		return fly;
	}

	/** Continues the start dialogs (and a first intro) until the level runs. */
	static void toPlay(FlyGameScreen fly) throws Exception
	{
		for (int i = 0; i < 8; i++)
		{
			Game.sleep(200);
			if (fly.state == 100 && !fly.introPending)
			{
				return;
			}
			Game.press(Game.SOFT_LEFT);
		}
		fail("level does not run, state " + fly.state);
	}

	/** Moves the pause menu's list (the overlay) to the item showing text textId. */
	static void focus(int textId)
	{
		Widget list = (Widget) GameCore.uiManager.overlayScreen.commands.elementAt(0);
		for (int i = 0; i < 8 && list.focusedChild.itemId != textId; i++)
		{
			Game.action(Canvas.DOWN);
		}
		assertEquals(textId, list.focusedChild.itemId);
	}

	static MenuForm overlay(int id)
	{
		return (MenuForm) GameCore.uiManager.screens.getActor(id);
	}

	static void pause(FlyGameScreen fly) throws Exception
	{
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor("pause menu", () -> GameCore.instance.isPaused()
				&& GameCore.uiManager.overlayScreen == overlay(fly.pauseMenuId));
	}

	@Test
	public void pauseMenuContinuesTogglesSoundRestartsLeavesAndQuits() throws Exception
	{
		toMainMenu();
		final FlyGameScreen fly = play(42);
		toPlay(fly);
		pause(fly);
		assertEquals("Continue Restart Sound: on Main menu Quit game Game paused ",
				MenuJobsTest.shown(GameCore.uiManager.overlayScreen));
		focus(12);
		Game.action(Canvas.DOWN);
		Game.action(Canvas.FIRE);
		assertEquals("Sound: off", 0, GameCore.audioInstance.getAudioMode());
		focus(6);
		Game.action(Canvas.FIRE);
		Game.waitFor("playing again", () -> !GameCore.instance.isPaused() && fly.state == 100);

		pause(fly);
		focus(12);
		Game.action(Canvas.FIRE);
		assertSame(overlay(fly.restartDialogId), GameCore.uiManager.overlayScreen);
		assertEquals("Restart this level? ", MenuJobsTest.shown(GameCore.uiManager.overlayScreen));
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("level reloaded", () -> fly.state == 106);
		Game.waitFor("level restarts", () -> fly.state == 104 && !GameCore.instance.isPaused());
		assertEquals(101, FlyGameScreen.getLevel());

		pause(fly);
		focus(9);
		Game.action(Canvas.FIRE);
		assertEquals("Do you really want to quit the game? ", MenuJobsTest.shown(GameCore.uiManager.overlayScreen));
		Game.press(Game.SOFT_RIGHT);
		assertSame("No goes back", overlay(fly.pauseMenuId), GameCore.uiManager.overlayScreen);
		focus(97);
		Game.action(Canvas.FIRE);
		assertTrue(MenuJobsTest.shown(GameCore.uiManager.overlayScreen).startsWith("Quit to the main menu?"));
		Game.press(Game.SOFT_LEFT);
		MenuJobsTest.waitForMainMenu();

		play(42);
		pause(fly);
		focus(9);
		Game.action(Canvas.FIRE);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HancockMIDlet));
	}
}
