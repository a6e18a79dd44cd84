package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	/** Job 1: the MIDlet starts, the canvas loads its tables and sounds, and the start-up menu shows. */
	@Test
	public void startsIntoTheStartUpMenu() {
		Emu.start();
		Emu.waitFor("the start-up menu", () -> PoolCanvas.state == 4 && ControlPanel.menuId == 2, 20000);
		assertNotNull(PoolCanvas.board);
		assertEquals(0, PoolCanvas.frameTime);
	}
}
