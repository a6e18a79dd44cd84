package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The data files of tools/gamedata.py, read and played by the game's own code: the angle tables,
 * the four tables and the fifteen trick shots; and the arithmetic, aim and drawing rules that play
 * rests on. The canvas thread is stopped at the start-up menu, so the test thread alone runs the
 * game's loaders and physics.
 */
public class GameDataTest {
	private static int num(String name) {
		return ((Number) Emu.get(name)).intValue();
	}

	/** A private static method of PoolCanvas, found by name and argument count. */
	private static Object call(String name, Object... args) {
		try {
			for (Method m : PoolCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			throw new AssertionError(name, e);
		}
		throw new AssertionError("no method " + name);
	}

	private static boolean booted;

	private static void boot() {
		if (booted) {
			return;
		}
		booted = true;
		Emu.start();
		Emu.waitFor("the start-up menu", () -> PoolCanvas.state == 4 && ControlPanel.menuId == 2, 20000);
		PoolCanvas.stopThread();
		Emu.sleep(200);
	}

	/** Loads the game that the fields name in the 13 stages that canvas state 5 takes. */
	private static void loadGame(String what) {
		PoolCanvas.loadError = 0;
		for (int stage = 0; stage < 13; stage++) {
			call("loadScreenAssets", stage);
		}
		assertEquals(what + " loads", 0, PoolCanvas.loadError);
	}

	/** Clears the table but for the cue ball at (x, y), at rest. */
	private static int[][] cueBallAlone(int x, int y) {
		int[][] balls = (int[][]) Emu.get("balls");
		for (int[] ball : balls) {
			Arrays.fill(ball, 0);
		}
		balls[0][0] = x << 16;
		balls[0][1] = y << 16;
		balls[0][17] = 254;
		balls[0][21] = 1;
		return balls;
	}

	/** Runs the physics, one step per frame as state 12 does, until every ball has stopped. */
	private static void roll() {
		for (int steps = 0; num("anyMoving") != 0; steps++) {
			assertTrue("the balls stop", steps < 2000);
			call("simulateStep");
		}
	}

	/** The cue ball alone at (x, y), struck towards angle (4096 per turn) as strikeCueBall does. */
	private static void strike(int x, int y, int angle, int power) {
		cueBallAlone(x, y);
		Emu.set("angle", angle);
		PoolCanvas.shotPower = power;
		Emu.set("firstHitBall", -1);
		Emu.set("pottedCount", 0);
		Emu.set("dataLength", 0);
		Emu.set("backFrame", -1);
		Emu.set("anyMoving", 1);
		Emu.set("breakShot", true);
		call("launchBall", -angle & 4095, 2, true);
		roll();
	}

	@Test
	public void atan2AndTheSineTableMatchMath() {
		boot();
		int[] sin = ResourceLoader.loadSinTable();
		for (int k = 0; k < 512; k++) {
			assertEquals("sin " + k, 65536 * Math.sin(k * Math.PI / 256), sin[k], 1.0);
		}
		Random random = new Random(6);
		for (int i = 0; i < 20000; i++) {
			int dx = random.nextInt(2001) - 1000;
			int dy = random.nextInt(2001) - 1000;
			if (dx == 0 && dy == 0) {
				continue;
			}
			// 4096 per turn, the first argument being the sine part
			int a = ResourceLoader.atan2(dx, dy);
			double err = Math.IEEEremainder(a - Math.atan2(dx, dy) * 2048 / Math.PI, 4096);
			assertTrue("atan2(" + dx + ", " + dy + ") = " + a, Math.abs(err) <= 12);
			// callers aim with atan2(-dx, dy), and the shot goes along (sin -A, cos -A)
			int aim = ResourceLoader.atan2(-dx, dy);
			double len = Math.hypot(dx, dy);
			assertEquals(dx / len, (Integer) call("sampleSine", -aim & 4095) / 65536.0, 0.02);
			assertEquals(dy / len, (Integer) call("sampleCosine", -aim & 4095) / 65536.0, 0.02);
		}
	}

	/** The integer square root behind every length: the floor, also where Newton's steps swing. */
	@Test
	public void isqrtIsTheFloorOfTheSquareRoot() {
		assertEquals(1, ResourceLoader.isqrt(3));
		assertEquals(2, ResourceLoader.isqrt(8));
		assertEquals(3, ResourceLoader.isqrt(9));
		assertEquals(46340, ResourceLoader.isqrt(Integer.MAX_VALUE));
	}

	/** The CPU's aim error: 4 steps for a roll within 10 past its accuracy, 8 for one beyond. */
	@Test
	public void theCpuMissesFurtherTheFurtherItsRollIsPastItsAccuracy() {
		boot();
		PoolCanvas.tableNumber = 0;
		loadGame("a game on table 0");
		int[][] balls = cueBallAlone(0, -100);
		balls[1][1] = 100 << 16;
		balls[1][17] = 1;
		balls[1][21] = 1;
		Emu.set("rackIntact", false);
		Emu.set("targetGroup", -1);
		// accuracy thresholds (2, 3) of 100 never miss, of 0 nearly always; no random cost (7)
		call("chooseShot", new int[] {10, 4, 100, 100, 0, 1, 1, 1, 12});
		int aim = num("bestAim");
		PoolCanvas.random = new Random(1);
		Set<Integer> errors = new TreeSet<>();
		for (int i = 0; i < 100; i++) {
			call("chooseShot", new int[] {10, 4, 0, 0, 0, 1, 1, 1, 12});
			errors.add(Math.abs((num("bestAim") - aim + 2048 & 4095) - 2048));
		}
		errors.remove(0);           // a roll of 0 is not past the threshold
		assertEquals("[4, 8]", errors.toString());
	}

	/** The camera above a point, looking down, puts it in the middle of the screen. */
	@Test
	public void theCameraProjectsThePointBelowItToTheMiddle() {
		boot();
		PoolCanvas.tableNumber = 0;
		loadGame("a game on table 0");
		Emu.set("focalLength", 321f);
		call("setupCamera", 0, 0, 50, 80, 642);
		int[] point = new int[3];
		// one unit along x and y is half a pixel right and up at this depth
		call("projectPoint", 51, 81, 0, point);
		assertEquals(642, point[2]);
		assertEquals(120, point[0]);
		assertEquals(159, point[1]);
	}

	/** The top view's cue is a band two pixels wide, its three lines parallel. */
	@Test
	public void theTopViewCueIsAParallelBand() {
		boot();
		int[][] balls = (int[][]) Emu.get("balls");
		balls[0][18] = 100;
		balls[0][19] = 50;
		balls[0][20] = 10;
		Emu.set("cameraPreset", 0);
		Image img = Image.createImage(240, 320);
		// angle 0 points down the screen: from (105, 65) for 150 pixels
		call("drawCueStick", img.getGraphics(), 0);
		int[] row = new int[3];
		img.getRGB(row, 0, 3, 104, 216, 3, 1);
		assertEquals("[16777215, 10057506, 16777215]", Arrays.toString(new int[] {row[0] & 0xFFFFFF,
				row[1] & 0xFFFFFF, row[2] & 0xFFFFFF}));
	}

	/** Before a language is chosen (-1) the HUD is the English one, as the menu texts are. */
	@Test
	public void theHudLoadsWhenNoLanguageIsChosen() {
		boot();
		Emu.set("hudImage", null);
		call("loadLanguageImages", -1, true);
		assertTrue(Emu.get("hudImage") != null);
	}

	@Test
	public void onEveryTableABallDropsInEachPocketAndComesBackFromEachCushion() {
		boot();
		call("loadScreenAssets", 1);
		call("loadScreenAssets", 2);
		for (int t = 0; t < 4; t++) {
			PoolCanvas.loadError = 0;
			call("loadTables", t, true);
			assertEquals("table " + t + " loads", 0, PoolCanvas.loadError);
			assertEquals("walls of table " + t, new int[] {6, 8, 10, 6}[t], num("wallCount"));
			short[] pockets = (short[]) Emu.get("pocketPositions");
			int[][] cameras = (int[][]) Emu.get("cameraPresets");
			int[][] balls = (int[][]) Emu.get("balls");
			for (int j = 0; j < pockets.length / 2; j++) {
				// 60 units out from the pocket, on the line its camera looks along
				int px = pockets[2 * j], py = pockets[2 * j + 1];
				int x = px + 4 * (cameras[9 + j][2] - px), y = py + 4 * (cameras[9 + j][3] - py);
				strike(x, y, ResourceLoader.atan2(x - px, py - y), 20);
				String where = "table " + t + " pocket " + j;
				assertEquals(where, 1, num("pottedCount"));
				assertEquals(where, 254, ((int[]) Emu.get("pottedKinds"))[0]);
				assertEquals(where + "'s camera", 9 + j, num("cameraPreset"));
			}
			short[] walls = (short[]) Emu.get("cushionEdges");
			int[] normals = (int[]) Emu.get("wallLines");
			for (int w = 0; w < walls.length; w += 4) {
				// 40 units in from the middle of the wall, straight at it
				int nx = normals[w + 2], ny = normals[w + 3];
				int mx = (walls[w] + walls[w + 2]) / 2, my = (walls[w + 1] + walls[w + 3]) / 2;
				strike(mx - 40 * nx / 65536, my - 40 * ny / 65536, ResourceLoader.atan2(-nx, ny), 5);
				String where = "table " + t + " wall " + w / 4;
				assertEquals(where + ": on the table", 1, balls[0][21]);
				assertEquals(where + ": reached the cushion", 1, balls[0][24]);
				long side = (long) ((balls[0][0] >> 16) - mx) * nx + (long) ((balls[0][1] >> 16) - my) * ny;
				assertTrue(where + ": back on the cloth side", side < 0);
			}
		}
	}

	@Test
	public void everyChallengeLoadsAndItsStoredSolutionPassesIt() {
		boot();
		for (int k = 0; k < 15; k++) {
			// as the trick-shot menu starts challenge k, and the canvas loads it in 13 frames
			PoolCanvas.controlMode = 1;
			PoolCanvas.gameMode = 4;
			PoolCanvas.challengeIndex = k;
			ControlPanel.stageType = 1;
			ControlPanel.currentItem = k;
			loadGame("challenge " + k);
			// "Show solution" of the pause menu: the stored shot (levelConfig) with attemptMode 1
			call("startTurn", false);
			PoolCanvas.attemptMode = 1;
			call("loadSolutionShot");
			call("strikeCueBall");
			roll();
			call("updateTurn");
			assertEquals("challenge " + k + " passed by its solution", 41, PoolCanvas.gameState);
		}
	}
}
