package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.iplay._3dpool3.Pool3;

import org.junit.Test;

public class StartTest {
	/** Job 1: the MIDlet starts, the canvas loads its tables and sounds, and the start-up menu shows. */
	@Test
	public void startsIntoTheStartUpMenu() {
		Emu.start();
		Emu.waitFor("the start-up menu", () -> PoolCanvas.state == 4 && ControlPanel.menuId == 2, 20000);
		assertNotNull(PoolCanvas.board);
		assertEquals(0, PoolCanvas.loadError);
	}

	/** A key pressed before the first frame has built the key map (null until then) is no flag. */
	@Test
	public void aKeyBeforeTheFirstFrameIsIgnored() {
		Emu.start();
		Emu.waitFor("the start-up menu", () -> PoolCanvas.state == 4, 20000);
		Object keyMap = Emu.get("keyMap");
		Emu.set("keyMap", null);
		try {
			Pool3.instance.keyPressed(Emu.FIRE);
		} finally {
			Emu.set("keyMap", keyMap);
		}
		assertEquals(0, PoolCanvas.keyState);
	}
}
