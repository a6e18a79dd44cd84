// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/** Made by World with appearance 0 holding a texture, which the game swaps images into. */
public class Mesh extends Node {
	private Appearance appearance = new Appearance();

	Mesh() {
	}

	public Appearance getAppearance(int index) {
		return appearance;
	}

	public void setAppearance(int index, Appearance appearance) {
		this.appearance = appearance;
	}
}
