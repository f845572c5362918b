package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: loading, the two splash screens, the sound question, the intro, the main menu, in the device's language. */
public class StartTest
{
	@Test
	public void startShowsSplashesAsksForSoundAndReachesTheMainMenu() throws Exception
	{
		Game.start("DefaultLanguage: Portugese");
		Game.waitFor("first splash", () -> Game.screen() == MainMenuScreen.instance && Game.screen().state == 110);
		final MainMenuScreen menu = MainMenuScreen.instance;
		Game.waitFor("second splash", () -> menu.state == 111);
		Game.waitFor("sound question", () -> menu.state == 112);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("main menu", () -> menu.state == 114 && Game.formId() == menu.mainMenuViewId);
		assertEquals("sound on after Yes", 1, GameCore.audioInstance.getAudioMode());
		assertTrue("the player is on", GameCore.canvas.audioOn);
		assertEquals("Portuguese texts", 5, GameCore.settingsInstance.getLanguageIndex());

		// the loading bar an eighth done shows its first eighth, from its left edge
		final Image shot = Image.createImage(Screen.mapWidth, Screen.mapHeight);
		Game.betweenFrames(() -> ((CityScreen) GameCore.instance).drawLoading(shot.getGraphics(), GameCore.canvas, menu, 1, 8));
		int w = GameCore.gobInstance.getGob(CityScreen.loaderBar).width, left = Screen.mapWidth / 2 - w / 2;
		int[] row = new int[Screen.mapWidth];
		shot.getRGB(row, 0, Screen.mapWidth, 0, Screen.mapHeight / 2 + 20, Screen.mapWidth, 1);
		assertTrue("bar from its left edge", (row[left + 1] & 0xffffff) != 0 && (row[left + w / 8 - 2] & 0xffffff) != 0);
		assertEquals("no more", 0, row[left + w / 8 + 2] & 0xffffff);
	}
}
