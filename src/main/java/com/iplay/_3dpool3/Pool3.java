package com.iplay._3dpool3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PoolCanvas;

/**
 * The MIDlet: it makes the one canvas, shows it and runs its thread. The canvas ends the program
 * through quit() after the black frame of canvas state 9.
 */
public final class Pool3 extends MIDlet {
	public static PoolCanvas instance;

	protected void startApp() {
		// instance is set before the canvas is shown, since the canvas thread's first frame
		// passes it to ControlPanel.
		if (instance == null) {
			instance = new PoolCanvas(this);
		}
		Display.getDisplay(this).setCurrent(instance);
		instance.startThread();
	}

	/**
	 * pauseRequested makes the game open its pause menu, and the splash and timed screens restart
	 * their clocks, when the thread runs again.
	 */
	protected void pauseApp() {
		PoolCanvas.pauseRequested = true;
		PoolCanvas.stopThread();
	}

	/**
	 * A request the MIDlet may refuse becomes the game's own exit request: the splash ends the
	 * program and the main menu asks first (ControlPanel.tick consumes exiting).
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (!unconditional) {
			PoolCanvas.exiting = true;
			throw new MIDletStateChangeException();
		}
		PoolCanvas.stopThread();
	}

	public void quit() {
		PoolCanvas.stopThread();
		notifyDestroyed();
	}
}
