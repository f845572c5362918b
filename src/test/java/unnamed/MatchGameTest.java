package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: a match-game round. Each test enters it as the fly game's event 707 does (a won fly level takes about a
 * minute of flying, too long here), plays it with keys and leaves it for the fly game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchGameTest
{
	static MatchGameScreen game;

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		Game.start();
		Game.waitFor("sound question", () -> MainMenuScreen.instance.state == 112);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("main menu", () -> MainMenuScreen.instance.state == 114 && GameCore.uiManager.isEnabled());
	}

	static Object field(String name)
	{
		try
		{
			java.lang.reflect.Field f = MatchGameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Enters the match game with FlyGameScreen's arguments for event 707 and starts the round (710). */
	static void enter(int chapter, int level) throws Exception
	{
		Game.betweenFrames(() -> GameCore.switchScreen(CityScreen.matchGameState, 0, new int[] { chapter, level }));
		game = CityScreen.matchGameState;
		Game.waitFor("curtains open, start dialog", () -> game.state == 210 && Game.formId() == game.startMenuHandle);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("play", () -> game.state == 200);
	}

	/** 5 readies the thrower; 5 again, in a frame where the swinging gauge shows min to min + 19, throws. */
	static void throwAt(int min) throws Exception
	{
		int n = game.throwCount;
		Game.waitFor("thrower at rest", () -> game.ball.speedY == 0 && game.actor.spriteId == game.standAnim);
		Game.digit(5);
		boolean[] pressed = { false };
		Game.waitFor("gauge at " + min, () -> {
			Game.betweenFrames(() -> {
				if (game.actor.spriteId == game.aimAnim && (Integer) field("gaugeValue") >= min && (Integer) field("gaugeValue") < min + 20)
				{
					GameCore.canvas.keyPressed(Canvas.KEY_NUM5);
					pressed[0] = true;
				}
			});
			return pressed[0];
		});
		Game.sleep(80);
		GameCore.canvas.keyReleased(Canvas.KEY_NUM5);
		Game.waitFor("throw " + (n + 1), () -> game.throwCount == n + 1);
	}

	/** Keeps the targets of item n's lane on the item (on) or half a screen away until the item is down. */
	static void steerTargets(int n, boolean on) throws Exception
	{
		Game.waitFor("item " + n + " down", () -> {
			Game.betweenFrames(() -> {
				for (Actor t : game.lanedTargets)
				{
					if (t.y == game.fallingLanes[n])
					{
						t.x = game.fallingItems[n].x + (on ? 0 : Screen.mapPixelWidth / 2);
					}
				}
			});
			return !game.fallingItems[n].visible;
		});
	}

	@Test
	public void aRoundOfTenThrowsIsTalliedAddedToTheTotalAndGoesBackToTheFlyGame() throws Exception
	{
		int total = CityScreen.progress.getTotalScore();
		enter(0, 101);
		int[] colours = new int[3];
		for (int i = 0; i < 3; i++)
		{
			Sprite s = GameCore.gobInstance.getGobFrame(86 + i, 0);
			Image img = Image.createImage(s.width, s.height);
			s.draw(img.getGraphics(), -s.offsetX, -s.offsetY, 0);
			img.getRGB(colours, i, 1, s.width / 2, s.height / 2, 1, 1);
		}
		assertTrue("palettes 16400-16402 give three target colours", colours[0] != colours[1]
				&& colours[1] != colours[2] && colours[0] != colours[2]);

		int[] lanes = { game.laneBottom, game.laneMid, game.laneTop };
		for (int i = 0; i < 10; i++)
		{
			throwAt(new int[] { 0, 40, 68 }[i % 3]);
			assertEquals("the gauge picks throw " + i + "'s lane", lanes[i % 3], game.fallingLanes[i]);
		}
		Game.waitFor("curtains close, results", () -> game.state == 207);
		int[] stats = (int[]) field("stats");
		int good = stats[1], bad = 10 - good;
		assertArrayEquals(new int[] { 10, good, bad, good * 10, good * 1000 }, stats);
		assertEquals(good * 1000, game.score);
		assertEquals(7 * good - 10 * bad, game.morale);

		Game.waitFor("tally", () -> (Integer) field("statIndex") == 5);
		Game.press(Game.SOFT_RIGHT);
		assertTrue("pause menu", GameCore.instance.isPaused());
		Game.action(Canvas.FIRE);
		assertTrue("Continue keeps the results", !GameCore.instance.isPaused() && Game.screen() == game
				&& game.state == 207);
		Game.digit(5);
		Game.waitFor("back in the fly game", () -> Game.screen() == CityScreen.flyGameState);
		assertArrayEquals(new int[] { 0, 102 }, (int[]) Game.screen().nextParam);
		assertEquals(total + game.score, CityScreen.progress.getTotalScore());
	}

	@Test
	public void hitCostsMoraleLandingScoresMoraleMinus100EndsTheRoundAndStage103LeadsToTheNextChapter()
			throws Exception
	{
		int total = CityScreen.progress.getTotalScore();
		enter(0, 103);
		throwAt(0);
		steerTargets(0, true);
		assertEquals(-10, game.morale);
		assertEquals(0, game.score);
		throwAt(0);
		steerTargets(1, false);
		assertEquals(-3, game.morale);
		assertEquals(1000, game.score);
		throwAt(40); // the middle lane, whose targets come after the bottom lane's in the array
		boolean[] placed = { false };
		Game.waitFor("item 2 near its lane", () -> {
			Game.betweenFrames(() -> {
				Actor item = game.fallingItems[2];
				if (item.y - game.fallingLanes[2] < FixedMath.fromInt(40))
				{
					// placed: the item just above its lane (it lands in the next frame) and the lane's targets on it
					item.y = game.fallingLanes[2] + 1;
					for (Actor t : game.lanedTargets)
					{
						if (t.y == game.fallingLanes[2])
						{
							t.x = item.x;
						}
					}
					placed[0] = true;
				}
			});
			return placed[0];
		});
		Game.waitFor("item 2 down", () -> !game.fallingItems[2].visible);
		assertEquals("a hit", -13, game.morale);
		assertEquals(1000, game.score);

		Game.betweenFrames(() -> game.morale = -95);
		throwAt(0);
		steerTargets(3, true);
		Game.waitFor("round over at morale -105", () -> game.state == 207);
		assertEquals(4, ((int[]) field("stats"))[0]);
		Game.waitFor("tally", () -> (Integer) field("statIndex") == 5);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("back in the fly game", () -> Game.screen() == CityScreen.flyGameState);
		assertArrayEquals(new int[] { 1, 201 }, (int[]) Game.screen().nextParam);
		assertEquals(1, CityScreen.progress.getChapter());
		assertEquals(0, CityScreen.progress.getCurrentLevel());
		assertEquals(total + 1000, CityScreen.progress.getTotalScore());
	}
}
