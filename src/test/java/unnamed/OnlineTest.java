package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emu.frame;
import static unnamed.Emu.halt;
import static unnamed.Emu.load;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12 through ControlPanel as the canvas drives it in menu 1: the script enters a screen, the
 * left soft key (bit 64) runs the screen's command, and the catalog's answer queues the screen that
 * the next frame enters. The canvas loop is stopped meanwhile.
 */
public class OnlineTest {
	private static Graphics g;

	@BeforeClass
	public static void mainMenuOnline() throws Exception {
		// The descriptor sets OPERATORCOMMUNITY, so ControlPanel builds its catalog.
		Emu.start("--propertiesjad", "Pool3.jad");
		Emu.waitFor("a menu", () -> PoolCanvas.state == 4, 20000);
		halt();
		g = Image.createImage(240, 320).getGraphics();
		load(1);
	}

	/** Enters a screen as the script's goto does; the repaint finds the highlighted item. */
	private static void enter(int screen) {
		ControlPanel.setState(screen);
		ControlPanel.paint(g);
	}

	@Test
	public void aSentScoreComesBackInTheHighScoreTable() {
		PoolCanvas.prizeTotal = 987654;
		enter(22);
		frame(64);                  // command 47 sends prizeTotal
		frame(0);
		assertEquals(27, ControlPanel.menuState);   // the catalog's message
		enter(10);
		frame(64);                  // command 41 asks for the list
		frame(0);
		assertEquals(31, ControlPanel.menuState);
		assertEquals(987654, ControlPanel.scriptVars[200]);
		assertEquals(1, ControlPanel.scriptVars[0]);  // row 0 shown
	}

	@Test
	public void aPurchaseEndsUnpaid() {
		enter(24);
		frame(64);                  // command 43 buys the first product
		frame(0);
		assertEquals(29, ControlPanel.menuState);
		assertEquals(8, ControlPanel.scriptVars[0]);  // statusMessageIndex 9: the unpaid message
		assertEquals(0, ControlPanel.unlockState);
	}
}
