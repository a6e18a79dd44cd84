// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Loader {
	private Loader() {
	}

	/**
	 * A .png resource becomes an Image2D. Any other name is a scene file, which is not written:
	 * it gives a World whose first child is the mesh with user ID 13 that every scene of the game
	 * holds, so that the table's own mesh is found before a room mesh added to it later. The
	 * World makes the other objects when they are first asked for.
	 */
	public static Object3D[] load(String name) throws IOException {
		if (name.endsWith(".png")) {
			return new Object3D[] { new Image2D(99, Image.createImage(name)) };
		}
		World world = new World();
		world.find(13);
		return new Object3D[] { world };
	}
}
