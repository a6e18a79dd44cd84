package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.frame;
import static unnamed.Emu.halt;
import static unnamed.Emu.load;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 5, 7, 10, 11 and the trick-shot codes of job 13, with the properties of a descriptor for the
 * US (USDEPLOYED) whose MIDlet-Version has two parts. Each test starts on the main menu (menu 1
 * state 0: Career, Quick match, Practice, Trick shots, Online, More games, Options, Help, About,
 * Exit), drives it with key bits while the canvas loop is stopped (or with keys on the running
 * canvas), and runs the loop where the canvas moves on. Quit ends the program, so it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	@Before
	public void mainMenu() throws InterruptedException {
		Emu.start("--propertiesjad", "src/test/resources/us.jad");
		Emu.waitFor("a menu or a game", () -> PoolCanvas.state == 4 || PoolCanvas.state == 6, 20000);
		halt();
		load(1);
		PoolCanvas.setState(4);
	}

	private static void down(int n) {
		for (int i = 0; i < n; i++) {
			frame(8);
		}
	}

	/** Runs the canvas loop until the game (canvas state 6) is up. */
	private static void play() {
		Pool3.instance.startThread();
		Emu.waitFor("the game", () -> PoolCanvas.state == 6, 20000);
	}

	/** Whether the whole screen, drawn again as showNotify asks, has the font's white in these rows. */
	private static boolean inked(int top, int bottom) {
		ControlPanel.dirtyFrames = 1;
		Image img = Emu.screen();
		int[] rgb = new int[240];
		for (int y = top; y < bottom; y++) {
			img.getRGB(rgb, 0, 240, 0, y, 240, 1);
			for (int p : rgb) {
				if ((p & 0xFFFFFF) == 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void a_practiceStartsAGameInPracticeMode() {
		down(2);
		frame(64);                  // Practice
		assertEquals(16, ControlPanel.menuState);
		down(2);
		frame(16);                  // Start: handleCommand 4
		assertEquals(5, PoolCanvas.state);
		assertEquals(3, ControlPanel.subMode);
		assertEquals(3, ControlPanel.stageType);
		play();
		assertEquals(3, PoolCanvas.gameMode);
		assertEquals("no break: the cue ball in hand", 11, PoolCanvas.gameState);
	}

	@Test
	public void b_careerTakesInitialsTellsTheStoryAndPlaysASlot() {
		frame(64);                  // Career: no saved one, so the initials
		assertEquals(11, ControlPanel.menuState);
		frame(0);                   // command 10 sends the keys to the multi-tap input
		Emu.press('5');             // j, still cycling
		Emu.press(Emu.LEFT);        // deletes it
		assertEquals('_', MultiTapInput.buffer[0]);
		for (char c : "22*".toCharArray()) {    // b, taken before the dash
			Emu.press(c);
		}
		assertEquals("b-_", new String(MultiTapInput.buffer, 0, 3));
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		for (char c : "2234".toCharArray()) {   // b, d, then g
			Emu.press(c);
		}
		Emu.sleep(1100);            // the last letter is taken after a second
		frame(0);
		down(2);
		frame(64);                  // OK: command 12
		assertEquals("bdg", new String(ControlPanel.initials));
		assertEquals(12, ControlPanel.menuState);
		assertEquals("the US story", 49, ControlPanel.scriptVars[206]);
		assertEquals(0, ControlPanel.scriptVars[209]);
		frame(64);                  // command 50: the next page
		assertEquals(12, ControlPanel.menuState);
		assertEquals(1, ControlPanel.scriptVars[209]);
		frame(32);                  // skip to the slot grid
		assertEquals(14, ControlPanel.menuState);
		down(4);                    // the fifth item is slot 1, a match
		frame(0);                   // command 49 describes the highlighted slot: open, "Play"
		assertEquals(39, ControlPanel.softKeyTexts[0]);
		frame(64);                  // Play: handleCommand 1
		assertEquals(1, ControlPanel.selectedSlot);
		assertEquals(99, ControlPanel.currentItem);
		play();
		assertEquals(2, PoolCanvas.controlMode);
		assertEquals("against the CPU", 0, PoolCanvas.gameMode);
		assertEquals("US 8-ball", 1, PoolCanvas.ruleSet);
		assertEquals("the career's opening screen", 51, PoolCanvas.gameState);
	}

	@Test
	public void b_careerTrickSlotShowsItsSolution() {
		frame(64);                  // Career: the one the test before saved goes on
		frame(64);                  // Continue: the slot grid
		assertEquals(14, ControlPanel.menuState);
		frame(64);                  // the first item is slot 0, a trick shot
		play();
		Emu.press(Emu.FIRE);        // the career's opening screen, then the challenge's
		Emu.waitFor("the challenge's introduction", () -> PoolCanvas.gameState == 20, 5000);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the aim", () -> PoolCanvas.gameState == 3, 5000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor("the game menu", () -> PoolCanvas.gameState == 16, 5000);
		Emu.press(Emu.DOWN);        // Continue, Show solution, Quit
		Emu.press(Emu.FIRE);
		// the stored shot passes the challenge, uncounted, and the challenge starts again
		Emu.waitFor("the solution's pass", () -> PoolCanvas.gameState == 41, 30000);
		Emu.waitFor("the aim again", () -> PoolCanvas.gameState == 3, 10000);
		assertEquals(0, PoolCanvas.slotAttempts[0][0]);
	}

	@Test
	public void b_careerWinningTheFinalMovesOnToTheNextCharacter() throws Exception {
		PoolCanvas.slotStates[0][6] = 1;   // character 0's final is open
		frame(64);                  // Career: the one the test before saved goes on
		frame(64);                  // Continue: the slot grid
		assertEquals(14, ControlPanel.menuState);
		down(5);                    // the sixth item is slot 6, the final
		frame(64);
		play();
		Emu.press('#');             // code 99: the final is won
		Emu.press('9');
		Emu.press('9');
		Emu.waitFor("the career's result screen", () -> PoolCanvas.gameState == 51, 20000);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the end-of-frame menu", () -> PoolCanvas.gameState == 16, 5000);
		Emu.press(Emu.FIRE);        // Continue
		Emu.waitFor("the story", () -> PoolCanvas.state == 4 && ControlPanel.menuId == 1, 20000);
		assertEquals(12, ControlPanel.menuState);
		assertEquals(1, ControlPanel.playerChar);
		assertEquals("[1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(PoolCanvas.slotStates[1]));
		// menu 1 saved it on loading: character 1 and its open slots
		RecordStore rs = RecordStore.openRecordStore("RMS_NAME", false);
		byte[] rec = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		assertEquals(1, rec[7]);
		assertEquals(1, rec[28 + 11 + 2]);
		// character 1's story pages (4 to 6), then its grid at 7, where its matches play US 8-ball
		halt();
		for (int page = 4; page <= 6; page++) {
			frame(64);
			assertEquals(12, ControlPanel.menuState);
			assertEquals(page, ControlPanel.scriptVars[209]);
		}
		frame(64);
		assertEquals(14, ControlPanel.menuState);
		down(4);                    // slot 1, a match
		frame(64);
		play();
		assertEquals(1, PoolCanvas.ruleSet);
	}

	@Test
	public void c_helpAndAboutScreensShowAndDraw() {
		down(7);
		frame(64);                  // Help
		assertEquals(20, ControlPanel.menuState);
		assertTrue(inked(36, 190));
		frame(64);                  // the next page
		assertEquals(1, ControlPanel.scriptVars[0]);
		frame(32);                  // back to the main menu
		down(8);
		frame(64);                  // About
		assertEquals(19, ControlPanel.menuState);
		assertEquals(1, ControlPanel.scriptVars[200]);
		assertTrue(inked(36, 190));
	}

	@Test
	public void d_hashAndTwoDigitsStartThatTrickShot() {
		Pool3.instance.startThread();
		Emu.press('#');             // on the main menu: code 13
		Emu.press('1');
		Emu.press('3');
		Emu.waitFor("the game", () -> PoolCanvas.state == 6, 20000);
		assertEquals(4, PoolCanvas.gameMode);
		assertEquals(PoolCanvas.ballNumbers[12], PoolCanvas.challengeIndex);
		assertEquals("the trick shot's opening screen", 51, PoolCanvas.gameState);
	}

	@Test
	public void e_quitEndsTheProgram() {
		frame(32);                  // Exit
		assertEquals(18, ControlPanel.menuState);
		frame(64);                  // Yes: handleCommand 5
		assertEquals(9, PoolCanvas.state);
		Pool3.instance.startThread();
		// the black frame, then Pool3.quit: the loop stops and the emulator drops the MIDlet
		Emu.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(PoolCanvas.app) == null, 5000);
		assertNull(PoolCanvas.gameThread);
	}
}
