// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public PolygonMode() {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}

	public void setCulling(int mode) {
	}

	public void setShading(int mode) {
	}

	public void setWinding(int mode) {
	}
}
