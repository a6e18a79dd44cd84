// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
	int userID;

	Object3D() {
	}

	/** This object if it has the user ID; Group also searches its children. */
	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	/**
	 * A shallow copy: a copied Mesh has its own appearance slot and rendering flag but shares the
	 * Appearance, as in M3G. Only a Mesh is copied.
	 */
	public Object3D duplicate() {
		try {
			return (Object3D)clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
