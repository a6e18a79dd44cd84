// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/** Nothing is drawn, so placements are not kept. */
public abstract class Transformable extends Object3D {
	Transformable() {
	}

	public void setTranslation(float tx, float ty, float tz) {
	}

	public void setTransform(Transform transform) {
	}
}
