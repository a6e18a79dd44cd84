// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private Vector children = new Vector();

	public Group() {
	}

	public void addChild(Node child) {
		children.addElement(child);
	}

	public void removeChild(Node child) {
		children.removeElement(child);
	}

	/** Depth first, children in the order they were added. */
	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++) {
			found = ((Object3D)children.elementAt(i)).find(userID);
		}
		return found;
	}
}
