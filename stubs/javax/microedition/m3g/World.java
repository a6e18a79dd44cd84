// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/**
 * Made only by Loader, for a scene file that is not written: asked for a user ID it does not hold,
 * it makes the object and keeps it as a child, a Light for ID 2 (the game's light) and a Mesh
 * for any other ID (table, room, bottle and cushion tops).
 */
public class World extends Group {
	World() {
	}

	public void setActiveCamera(Camera camera) {
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		if (found == null) {
			Node node = userID == 2 ? (Node)new Light() : new Mesh();
			node.userID = userID;
			addChild(node);
			found = node;
		}
		return found;
	}
}
