package unnamed;

import static org.junit.Assert.assertEquals;

import com.iplay._3dpool3.Pool3;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test harness: starts Pool3 once per test JVM under MicroEmulator's headless host (record store in
 * memory), with the system class loader so that tests see the same PoolCanvas and ControlPanel
 * statics as the running game.
 */
final class Emu {
	// Key codes of MicroEmulator's default device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	private static boolean started;
	private static Graphics g;

	private Emu() {
	}

	/** Starts the game; extra arguments such as --propertiesjad Pool3.jad go after the MIDlet. */
	static synchronized PoolCanvas start(String... extra) {
		if (!started) {
			started = true;
			String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "com.iplay._3dpool3.Pool3"};
			String[] all = new String[args.length + extra.length];
			System.arraycopy(args, 0, all, 0, args.length);
			System.arraycopy(extra, 0, all, args.length, extra.length);
			Headless.main(all);
		}
		waitFor("the canvas", () -> Pool3.instance != null, 10000);
		return Pool3.instance;
	}

	/** Waits for the condition, or fails the test after ms milliseconds. */
	static void waitFor(String what, Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Presses and releases a key, giving the 50 ms frame loop time to see it. */
	static void press(int code) {
		Pool3.instance.keyPressed(code);
		sleep(120);
		Pool3.instance.keyReleased(code);
		sleep(80);
	}

	/** Draws the current screen the way the host does, into an off-screen image. */
	static Image screen() {
		Image img = Image.createImage(240, 320);
		Pool3.instance.paint(img.getGraphics());
		return img;
	}

	/** Stops the canvas loop and waits for its last frame, so that a test can drive ControlPanel. */
	static void halt() throws InterruptedException {
		Thread loop = PoolCanvas.gameThread;
		PoolCanvas.stopThread();
		if (loop != null) {
			loop.join();
		}
	}

	/** Loads a menu as the canvas transition does, and reports whether a phase failed. */
	static void load(int menu) {
		if (g == null) {
			g = Image.createImage(240, 320).getGraphics();
		}
		ControlPanel.unloadAll();
		PoolCanvas.loadError = 0;
		for (int phase = 1; phase <= 3; phase++) {
			ControlPanel.loadMenu(menu, phase, -1);
		}
		assertEquals("loadError after loading menu " + menu, 0, PoolCanvas.loadError);
		ControlPanel.paint(g);
	}

	/** One frame of the halted loop: the keys, then a repaint while the canvas shows the menu. */
	static void frame(int keys) {
		ControlPanel.tick(keys);
		if (PoolCanvas.state == 4) {
			ControlPanel.paint(g);
		}
	}

	/** A private static field of PoolCanvas. */
	static Object get(String name) {
		try {
			Field f = PoolCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a private static field of PoolCanvas. */
	static void set(String name, Object value) {
		try {
			Field f = PoolCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
