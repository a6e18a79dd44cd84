// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/** Nothing is drawn, so the pixels are not kept. */
public class Image2D extends Object3D {
	/** image is a javax.microedition.lcdui.Image; format 99 is RGB. */
	public Image2D(int format, Object image) {
	}
}
