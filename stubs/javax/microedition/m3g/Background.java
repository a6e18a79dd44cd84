// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

public class Background extends Object3D {
	public Background() {
	}

	public void setColor(int argb) {
	}

	public void setColorClearEnable(boolean enable) {
	}

	public void setDepthClearEnable(boolean enable) {
	}
}
