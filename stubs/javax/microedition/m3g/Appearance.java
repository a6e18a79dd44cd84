// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/** One texture unit is enough for the game. */
public class Appearance extends Object3D {
	private Texture2D texture = new Texture2D(new Image2D(99, null));

	Appearance() {
	}

	public Texture2D getTexture(int index) {
		return texture;
	}

	public void setTexture(int index, Texture2D texture) {
		this.texture = texture;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
	}
}
