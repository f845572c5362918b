package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.norlania.hancock.HancockMIDlet;

/** Job 15's rule: a DemoTime above 120 s is cut to 120 s (the demo stays on). */
public class DemoTimeCapTest
{
	@Test
	public void demoTimeAbove120IsCapped() throws Exception
	{
		Game.start("DemoMode: On", "DemoTime: 300", "DemoUrl: http://localhost/buy");
		Game.waitFor("timed mode set", () -> GameCore.dataInstance.remainingTime > 0);
		assertTrue(HancockMIDlet.demoMode);
		assertEquals(120000, GameCore.dataInstance.remainingTime);
	}
}
