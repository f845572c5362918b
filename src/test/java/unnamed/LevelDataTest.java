package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the chunk trees: every shipped level parses, with the actor sets and groups the game loads for it, into
 * the objects it places; every building set into template/building pairs; unknown chunk ids as Chunk reads them.
 */
public class LevelDataTest
{
	// chapter, level, resource, placements, buildings
	static final int[][] LEVELS = { { 0, 101, 11268, 20, 5 }, { 0, 102, 11269, 21, 6 }, { 0, 103, 11270, 27, 7 },
			{ 1, 201, 12293, 24, 7 }, { 1, 202, 12294, 26, 7 }, { 1, 203, 12289, 11, 4 }, { 2, 301, 13316, 36, 8 },
			{ 2, 302, 13317, 38, 8 }, { 2, 303, 13318, 11, 2 } };

	// actor sets loaded per chapter: set, resource, buildings
	static final int[][][] SETS = { { { 102, 11266, 1 }, { 301, 13313, 4 } },
			{ { 201, 12290, 2 }, { 202, 12291, 1 }, { 203, 12292, 1 } }, { { 101, 11265, 6 }, { 102, 11266, 1 } } };

	static void checkLevel(int[] l)
	{
		Chunk root = Chunk.parse(GameCore.canvas.loadLevelData(l[2]));
		assertEquals(-205, root.getChunkId());
		assertEquals("placements of " + l[1], l[3], root.getChildren().size());
		int buildings = 0, lines = 0;
		for (int i = 0; i < l[3]; i++)
		{
			Chunk c = (Chunk) root.getChildren().elementAt(i);
			assertEquals(10, c.getChunkId());
			Actor a = (Actor) c.getValue();
			assertNotNull("level " + l[1] + " placement " + i, a);
			assertTrue("layer " + a.kind, "4 5 6 10 11 12".indexOf(String.valueOf(a.kind)) >= 0);
			if (a instanceof BuildingActor)
			{
				buildings++;
				assertNotNull(((BuildingActor) a).source);
			}
			else if (((FlyGameActor) a).typeFlags == 256)
			{
				lines++;
			}
		}
		assertEquals("buildings of " + l[1], l[4], buildings);
		assertEquals("finish lines of " + l[1], l[1] == 203 || l[1] == 303 ? 0 : 1, lines);
	}

	static void checkSet(int chapter, int[] s)
	{
		Chunk root = Chunk.parse(GameCore.canvas.loadLevelData(s[1]));
		assertEquals("set " + s[0], 2 * s[2], root.getChildren().size());
		for (int n = 1; n <= s[2]; n++)
		{
			ActorGroup template = (ActorGroup) ((Chunk) root.getChildren().elementAt(2 * n - 2)).getValue();
			BuildingActor building = (BuildingActor) ((Chunk) root.getChildren().elementAt(2 * n - 1)).getValue();
			assertEquals(n, template.getState());
			assertEquals(50 + n, building.getState());
			assertEquals(s[0], building.actorSetId);
			assertEquals(n, building.buildingTag);
			assertEquals(template.width, building.width);
			for (int i = 0; chapter == 1 && i < template.getExtraActors().size(); i++)
			{
				// the spawners' cars (up to 60 px) pass under every box: none below 72 px (row 3 + 3)
				Actor box = (Actor) template.getExtraActors().elementAt(i);
				assertTrue("set " + s[0] + " box " + i, FixedMath.getInt(box.y) - box.height >= 36);
			}
		}
	}

	@Test
	public void everyLevelAndActorSetParsesWithWhatTheGameLoadsForIt() throws Exception
	{
		FlyPauseTest.toMainMenu();
		final FlyGameScreen fly = FlyGameScreen.instance;
		for (final int[] l : LEVELS)
		{
			Game.betweenFrames(() -> {
				CityScreen.progress.setLevel(l[0], l[1] % 100 - 1);
				GameCore.switchScreen(CityScreen.flyGameState, 0, new int[] { l[0], l[1] });
			});
			Game.waitFor("level " + l[1], () -> Game.screen() == fly && FlyGameScreen.getLevel() == l[1] && fly.state == 104);
			Game.betweenFrames(() -> {
				checkLevel(l);
				for (int[] s : l[1] % 100 == 1 ? SETS[l[0]] : new int[0][])
				{
					checkSet(l[0], s);
				}
			});
		}
		for (int id : new int[] { 11267, 13314, 13315 }) // sets 103, 302, 303: never loaded, empty
		{
			assertEquals(0, Chunk.parse(GameCore.canvas.loadLevelData(id)).getChildren().size());
		}
	}

	@Test
	public void unknownChunkIdsAreSkippedInAContainerAndAbortInsideAnEntity() throws Exception
	{
		// container: id 99 is unknown and reads no payload, the short chunk after it is read
		Chunk root = Chunk.parse(new byte[] { -1, 51, 0, 99, 0, 4, 0, 7 });
		assertEquals(1, root.getChildren().size());
		assertEquals(new Short((short) 7), ((Chunk) root.getChildren().elementAt(0)).getValue());
		// entity (class 1, group 0, one child, no data) whose child has id 9: the parse stops there,
		// the entity is never built and the chunk after it is not read
		root = Chunk.parse(new byte[] { -1, 51, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 0, 4, 0, 7 });
		assertEquals(1, root.getChildren().size());
		assertNull(((Chunk) root.getChildren().elementAt(0)).getValue());
		// an unknown root id gives no tree
		assertNull(Chunk.parse(new byte[] { 0, 99, 0, 4, 0, 7 }));
	}
}
