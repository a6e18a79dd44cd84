// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/** Draws nothing: the game's 2-D layer is drawn over an untouched frame. */
public class Graphics3D {
	private static Graphics3D instance;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void releaseTarget() {
	}

	public void clear(Background background) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void render(World world) {
	}

	public void render(Node node, Transform transform) {
	}
}
