package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.iplay._3dpool3.Pool3;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8 and the in-game menu through the running canvas: each test starts a quick match from the
 * main menu the way ControlPanel's quick-match command does, then plays it with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
	private static final int UK = 0, US = 1, NINE_BALL = 2, VS_CPU = 0, TWO_PLAYERS = 1;

	private static int[] cueBall() {
		int[] ball = ((int[][]) Emu.get("balls"))[0];
		return new int[] {ball[0], ball[1]};
	}

	private static void waitForState(final int wanted, long ms) {
		Emu.waitFor("game state " + wanted, () -> PoolCanvas.state == 6 && PoolCanvas.gameState == wanted, ms);
	}

	private static void hold(int code, long ms) {
		Pool3.instance.keyPressed(code);
		Emu.sleep(ms);
		Pool3.instance.keyReleased(code);
		Emu.sleep(80);
	}

	/** In the open game menu, down to the entry with this id (buildMenu's), and fire. */
	private static void choose(int entry) {
		waitForState(16, 3000);
		int[] entries = (int[]) Emu.get("menuEntries");
		for (int i = (Integer) Emu.get("menuCount"); i > 0 && entries[ControlPanel.getCursorIndex()] != entry; i--) {
			Emu.press(Emu.DOWN);
		}
		assertEquals("the menu entry", entry, entries[ControlPanel.getCursorIndex()]);
		Emu.press(Emu.FIRE);
	}

	private static void waitForTheMainMenu() {
		Emu.waitFor("the main menu", () -> PoolCanvas.state == 4 && ControlPanel.menuId == 1, 20000);
	}

	/** In the open pause menu, its quit entry (5), which leads to the main menu. */
	private static void quitFromTheMenu() {
		choose(5);
		waitForTheMainMenu();
	}

	/** Debug code #99 (#98): the frame ends with player 0 (1) to play; the end-of-frame menu opens. */
	private static void endTheFrame(int toPlay) {
		Emu.press('#');
		Emu.press('9');
		Emu.press(toPlay == 0 ? '9' : '8');
		waitForState(16, 20000);
		assertNotEquals("the frame is over", 0, PoolCanvas.gameResult);
	}

	/**
	 * Through the start-up menus to the main menu (a game left by an earlier test is quit as the
	 * phone's pause does it), then into a quick match as handleCommand 3 starts it.
	 */
	private static void startQuickMatch(int players, int rules) {
		Emu.start();
		if (PoolCanvas.state == 6) {
			PoolCanvas.pauseRequested = true;
			quitFromTheMenu();
		}
		long end = System.currentTimeMillis() + 30000;
		while (!(PoolCanvas.state == 4 && ControlPanel.menuId == 1)) {
			assertTrue("main menu reached", System.currentTimeMillis() < end);
			if (PoolCanvas.state == 4 || PoolCanvas.state == 2) {
				Emu.press(Emu.FIRE);
			}
			Emu.sleep(200);
		}
		ControlPanel.subMode = players;
		ControlPanel.stageType = 0;
		ControlPanel.stageLevel = rules;
		PoolCanvas.tableNumber = 0;
		ControlPanel.startMatch();
		// the frame opens with the dialog that says who breaks
		waitForState(26, 20000);
	}

	/** From the break's dialog to the aim of the breaker, who places the cue ball first. */
	private static void toAim() {
		Emu.press(Emu.FIRE);
		waitForState(11, 3000);
		Emu.press(Emu.FIRE);
		waitForState(3, 3000);
	}

	/** Aiming, spin panel, power panel (held down for more, up for less), shot. */
	private static void shoot(int powerKey, long ms) {
		Emu.press(Emu.FIRE);
		waitForState(4, 3000);
		Emu.press(Emu.FIRE);
		waitForState(5, 3000);
		hold(powerKey, ms);
		Emu.press(Emu.FIRE);
		waitForState(12, 3000);
	}

	/** A weak shot the other way from the rack: it reaches no ball, an illegal break. */
	private static void missTheRack() {
		for (int i = 0; i < 4; i++) {
			// key '1' turns the aim by 45 degrees
			Emu.press('1');
		}
		shoot(Emu.UP, 2500);
	}

	@Test
	public void a_shotFromTheAimMovesTheCueBallAndEndsTheTurn() {
		startQuickMatch(TWO_PLAYERS, UK);
		toAim();
		int[] start = cueBall();
		shoot(Emu.DOWN, 1500);
		Emu.waitFor("the cue ball to move", () -> cueBall()[0] != start[0] || cueBall()[1] != start[1], 3000);
		// the balls stop, updateTurn decides, and a turn waits for its player again
		Emu.waitFor("the next turn", () -> PoolCanvas.gameState == 1 || PoolCanvas.gameState == 3
				|| PoolCanvas.gameState == 11 || PoolCanvas.gameState == 27, 60000);
	}

	@Test
	public void b_aFoulGivesTheOtherSideTheCueBallInHand() {
		startQuickMatch(TWO_PLAYERS, NINE_BALL);
		toAim();
		int shooter = PoolCanvas.currentPlayer;
		missTheRack();
		// 14 (illegal break) counts down, then the other player is asked to the table
		waitForState(1, 20000);
		assertEquals(shooter ^ 1, PoolCanvas.currentPlayer);
		Emu.press(Emu.FIRE);
		waitForState(11, 3000);
		int[] before = cueBall();
		hold(Emu.RIGHT, 300);
		assertNotEquals("the cue ball moves with the arrows", before[0], cueBall()[0]);
		Emu.press(Emu.FIRE);
		waitForState(3, 3000);
	}

	@Test
	public void c_theCpuTakesItsTurn() {
		startQuickMatch(VS_CPU, UK);
		if (PoolCanvas.currentPlayer == 0) {
			// the player's illegal break hands the break to the CPU
			toAim();
			missTheRack();
		} else {
			Emu.press(Emu.FIRE);
		}
		// no key from here on: the CPU places the cue ball in the D, aims and shoots
		Emu.waitFor("the CPU's shot", () -> PoolCanvas.gameState == 12 && PoolCanvas.currentPlayer == 1, 30000);
		int[] start = cueBall();
		Emu.waitFor("the CPU's cue ball to move", () -> cueBall()[1] != start[1] || cueBall()[0] != start[0], 3000);
	}

	@Test
	public void d_thePauseMenuQuitsToTheMainMenu() {
		startQuickMatch(TWO_PLAYERS, UK);
		toAim();
		Emu.press(Emu.LEFT_SOFT);
		quitFromTheMenu();
	}

	@Test
	public void e_theEndOfAFramePlaysAgainOrLeadsBackToTheMainMenu() {
		startQuickMatch(TWO_PLAYERS, UK);
		endTheFrame(0);
		// "Play again" (30) racks the balls anew, opened by the dialog that says who breaks
		choose(30);
		waitForState(26, 20000);
		endTheFrame(0);
		// "Main menu" (7)
		choose(7);
		waitForTheMainMenu();
		assertFalse(PoolCanvas.pauseRequested);
	}

	@Test
	public void f_afterAnIllegalBreakTheRightKeyRacksAgain() {
		startQuickMatch(TWO_PLAYERS, US);
		toAim();
		int[] start = cueBall();
		int shooter = PoolCanvas.currentPlayer;
		missTheRack();
		// US 8-ball: the other player is asked, fire plays on as the balls lie, the right key re-racks
		waitForState(28, 20000);
		Emu.press(Emu.RIGHT_SOFT);
		waitForState(1, 3000);
		assertEquals(shooter ^ 1, PoolCanvas.currentPlayer);
		Emu.press(Emu.FIRE);
		// the new rack is broken with the cue ball in hand, back at its place
		waitForState(11, 3000);
		assertArrayEquals(start, cueBall());
	}

	@Test
	public void g_onTheBlackThePlayerCallsAPocket() {
		startQuickMatch(TWO_PLAYERS, UK);
		for (int result = 48; result <= 49; result++) {
			// only the black is left, 18 units out from pocket 0 towards the middle, and the cue
			// ball 30 units behind it on that line
			int[][] balls = (int[][]) Emu.get("balls");
			short[] pockets = (short[]) Emu.get("pocketPositions");
			double len = Math.hypot(pockets[0], pockets[1]);
			for (int k = 1; k < 16; k++) {
				if (balls[k][17] == 255) {
					balls[k][0] = (int) ((pockets[0] * (1 - 18 / len)) * 65536);
					balls[k][1] = (int) ((pockets[1] * (1 - 18 / len)) * 65536);
				} else {
					balls[k][21] = 0;
				}
			}
			balls[0][0] = (int) ((pockets[0] * (1 - 48 / len)) * 65536);
			balls[0][1] = (int) ((pockets[1] * (1 - 48 / len)) * 65536);
			Emu.set("ballGroups", new int[] {0, 1});
			Emu.press(Emu.FIRE);
			waitForState(11, 3000);
			Emu.press(Emu.FIRE);
			// the breaker, on the black, calls pocket 0 (fire), or steps on to pocket 1
			waitForState(7, 3000);
			assertEquals(0, (int) (Integer) Emu.get("calledPocket"));
			if (result == 49) {
				Emu.press(Emu.RIGHT);
				assertEquals(1, (int) (Integer) Emu.get("calledPocket"));
			}
			Emu.press(Emu.FIRE);
			waitForState(3, 3000);
			Emu.set("angle", ResourceLoader.atan2(-pockets[0] << 8, pockets[1] << 8) & 4095);
			shoot(Emu.UP, 1000);
			// the black drops in pocket 0, the frame is won, and the call is judged
			waitForState(result, 20000);
			Emu.press(Emu.FIRE);
			choose(30);
			waitForState(26, 20000);
		}
	}

	@Test
	public void h_theStatisticsCountTheShooterShotsAndMisses() {
		startQuickMatch(TWO_PLAYERS, UK);
		toAim();
		int shooter = PoolCanvas.currentPlayer;
		missTheRack();
		waitForState(1, 20000);
		endTheFrame(shooter);
		choose(1);
		waitForState(25, 3000);
		// Shots, Scoring shots, Misses: one shot that potted nothing
		assertEquals(1, ControlPanel.gameVars[109]);
		assertEquals(0, ControlPanel.gameVars[110]);
		assertEquals(1, ControlPanel.gameVars[111]);
	}
}
