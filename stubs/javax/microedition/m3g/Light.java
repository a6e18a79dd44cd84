// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

public class Light extends Node {
	Light() {
	}

	public void setMode(int mode) {
	}

	public void setColor(int rgb) {
	}

	public void setIntensity(float intensity) {
	}
}
