package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the fly game's actors, in level 103: the flare 104 that beam 211 drops falls at its own speed. The hero
 * is placed near the beam through the game's own members, as FlyLevelTest places it before the finish line.
 */
public class FlyActorsTest
{
	@Test
	public void theFlareBeam211DropsFallsAtItsSpeed() throws Exception
	{
		FlyPauseTest.toMainMenu();
		CityScreen.progress.startNewGame(); // a saved game with 101 and 102 won: Play continues it
		CityScreen.progress.markCompleted(0, 0);
		CityScreen.progress.markCompleted(0, 1);
		final FlyGameScreen fly = FlyPauseTest.play(44);
		FlyLevelTest.fly = fly;
		FlyPauseTest.toPlay(fly);
		final Hero hero = fly.player;

		// placed: the hero before beam 211, at the height of the flare it dropped, which starts falling on screen
		final FlyGameActor beam = FlyLevelTest.find(32, 211, -1);
		Game.betweenFrames(() -> {
			int dx = beam.x - FixedMath.fromInt(150) - hero.x;
			int dy = beam.y - FixedMath.fromInt(40) - hero.y;
			hero.setPosition(hero.x + dx, hero.y + dy);
			fly.stage.rootActor.x += dx;
			fly.stage.rootActor.y += dy;
		});
		FlyLevelTest.playUntil("the flare falls", () -> FlyLevelTest.find(4, 104, 253) != null);
		final FlyGameActor flare = FlyLevelTest.find(4, 104, 253);
		// two looks between frames with exactly one frame between them (its delta is the time between the frames)
		final long[] at = new long[2];
		final int[] y = new int[2];
		final int[] fall = new int[1];
		final boolean[] playing = new boolean[1];
		Game.waitFor("one frame", () -> {
			Game.betweenFrames(() -> {
				at[0] = GameCore.instance.startTime;
				y[0] = flare.y;
				playing[0] = fly.state == 100 && !fly.introPending && flare.actorState == 253;
			});
			Game.sleep(5);
			Game.betweenFrames(() -> {
				at[1] = GameCore.instance.startTime;
				y[1] = flare.y;
				fall[0] = FixedMath.multiplyFixed(fly.frameTimeFixed, flare.speedY);
			});
			return playing[0] && at[1] - at[0] == GameCore.instance.frameTime && flare.actorState == 253;
		});
		assertEquals("fallen once at its speed in the frame", fall[0], y[1] - y[0]);
	}
}
