package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: loading, the two splash screens, the sound question, the intro, the main menu. */
public class StartTest
{
	@Test
	public void startShowsSplashesAsksForSoundAndReachesTheMainMenu() throws Exception
	{
		Game.start();
		Game.waitFor("first splash", () -> Game.screen() == MainMenuScreen.instance && Game.screen().state == 110);
		final MainMenuScreen menu = MainMenuScreen.instance;
		Game.waitFor("second splash", () -> menu.state == 111);
		Game.waitFor("sound question", () -> menu.state == 112);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("main menu", () -> menu.state == 114 && Game.formId() == menu.mainMenuViewId);
		assertEquals("sound on after Yes", 1, GameCore.audioInstance.getAudioMode());
	}
}
