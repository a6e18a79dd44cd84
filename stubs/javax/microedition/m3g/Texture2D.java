// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/** Nothing is drawn, so the image is not kept. */
public class Texture2D extends Transformable {
	public Texture2D(Image2D image) {
	}

	public void setImage(Image2D image) {
	}
}
