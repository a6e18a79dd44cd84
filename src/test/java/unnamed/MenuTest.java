package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.frame;
import static unnamed.Emu.halt;
import static unnamed.Emu.load;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The menu files (tools/menus.py) run through ControlPanel the way the canvas drives it: tick with
 * key bits (1 left, 2 right, 4 up, 8 down, 16 fire, 32 right soft, 64 left soft), then paint. The
 * canvas loop is stopped while a test drives ControlPanel, and the start-up menu is put back after.
 */
public class MenuTest {
	@Before
	public void stopCanvas() throws InterruptedException {
		Emu.start();
		Emu.waitFor("a menu", () -> PoolCanvas.state == 4, 20000);
		halt();
	}

	@After
	public void restartCanvas() throws InterruptedException {
		halt();
		if (PoolCanvas.state != 4 || ControlPanel.menuId != 2) {
			load(2);
			PoolCanvas.nextState = 4;
			PoolCanvas.setState(4);
		}
		Pool3.instance.startThread();
	}

	private static void down(int n) {
		for (int i = 0; i < n; i++) {
			frame(8);
		}
	}

	/** Draws one state from scratch into an image and returns the pixel at (x, y). */
	private static int pixel(int state, int x, int y) {
		Image img = Image.createImage(240, 320);
		ControlPanel.setState(state);
		ControlPanel.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void everyMenuLoadsAndDrawsEachState() {
		// menu 1 state 27 and menu 2 state 3 show a message or name a callback must give first
		int[] states = {0, 32, 9, 15};
		int[] skip = {0, 27, 3, -1};
		for (int menu = 1; menu <= 3; menu++) {
			load(menu);
			for (int s = 0; s < states[menu]; s++) {
				if (s != skip[menu]) {
					pixel(s, 0, 0);
				}
			}
		}
		// no catalog address and online on: main menu variant 1, its first item highlighted
		load(1);
		assertEquals(1, ControlPanel.menuState);
		assertEquals(0, ControlPanel.getCursorIndex());
		// menu 3 starts on no dialog; a dialog draws its box and leaves the game's picture around it
		load(3);
		assertEquals(15, ControlPanel.menuState);
		assertNotEquals(pixel(11, 12, 62), pixel(11, 5, 5));
	}

	@Test
	public void startUpFlowReachesTheMainMenu() {
		load(2);
		if (ControlPanel.menuState == 0) {
			frame(16);              // English
			assertEquals(1, ControlPanel.menuState);
			assertEquals(0, ControlPanel.language);
		}
		assertEquals(1, ControlPanel.menuState);
		frame(16);                  // sound as it is; without a catalog, on to the splash
		assertEquals(2, PoolCanvas.state);
		assertTrue(PoolCanvas.logoText.length > 1);
		Pool3.instance.startThread();
		Emu.press(Emu.FIRE);        // skip the logos
		Emu.waitFor("the main menu", () -> PoolCanvas.state == 4 && ControlPanel.menuId == 1, 20000);
		assertEquals(1, ControlPanel.menuState);
		assertEquals(0, PoolCanvas.loadError);
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		ControlPanel.language = 0;  // as the start-up menu leaves it
		load(1);
		down(5);                    // Options
		frame(64);
		assertEquals(6, ControlPanel.menuState);
		int sound = PoolCanvas.optionFlags & 1;
		int guide = PoolCanvas.optionFlags & 2;
		frame(2);                   // sound toggles
		frame(8);
		frame(2);                   // aim guide toggles
		down(2);
		frame(64);                  // Language
		assertEquals(7, ControlPanel.menuState);
		frame(2);                   // English -> French
		frame(64);
		assertEquals(6, ControlPanel.menuState);
		assertEquals(1, ControlPanel.language);
		frame(32);                  // back to the main menu: saved on leaving
		assertEquals(1, ControlPanel.menuState);
		assertEquals(sound ^ 1, PoolCanvas.optionFlags & 1);
		assertEquals(guide ^ 2, PoolCanvas.optionFlags & 2);

		RecordStore rs = RecordStore.openRecordStore("RMS_NAME", false);
		byte[] rec = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		assertEquals(PoolCanvas.optionFlags, rec[3]);
		assertEquals(1, rec[27]);

		// read back: the options screen shows the saved values
		down(5);
		frame(64);
		assertEquals(sound ^ 1, ControlPanel.scriptVars[0]);
		assertEquals((guide ^ 2) >> 1, ControlPanel.scriptVars[3]);
		assertEquals(1, ControlPanel.scriptVars[2]);
		down(3);
		frame(64);
		frame(1);                   // French -> English again
		frame(64);
		frame(32);
		assertEquals(0, ControlPanel.language);
	}

	@Test
	public void quickMatchStartsTheGame() {
		load(1);
		frame(8);                   // Quick match
		frame(64);
		assertEquals(15, ControlPanel.menuState);
		frame(2);                   // opponent: a friend
		frame(8);
		frame(2);                   // US 8-ball
		frame(8);
		frame(2);
		frame(2);                   // the third table
		frame(8);
		frame(16);                  // Start (fire acts as right here)
		assertEquals(5, PoolCanvas.state);
		assertEquals(1, ControlPanel.subMode);
		assertEquals(0, ControlPanel.stageType);
		assertEquals(1, ControlPanel.stageLevel);
		assertEquals(2, PoolCanvas.tableNumber);
	}
}
