// Stand-in for the sign-in screen of an operator's online community service, which can't be had here.
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the player's name in a TextBox and answers ControlPanel.onCatalogResult with it, or
 * with null when the player cancels; then the canvas is shown again.
 */
public final class Scene implements CommandListener {
	private PoolCanvas canvas;
	private ControlPanel listener;
	private TextBox box;

	public Scene(PoolCanvas canvas, boolean unused) {
		this.canvas = canvas;
	}

	public void load(PoolCanvas canvas, ControlPanel listener) {
		this.canvas = canvas;
		this.listener = listener;
		box = new TextBox("Name", null, 12, TextField.ANY);
		box.addCommand(new Command("OK", Command.OK, 1));
		box.addCommand(new Command("Cancel", Command.CANCEL, 1));
		box.setCommandListener(this);
		Display.getDisplay(PoolCanvas.app).setCurrent(box);
	}

	/**
	 * The answer comes before the canvas is shown again: showing it restarts the scene while
	 * ControlPanel still waits for one (updateScene).
	 */
	public void commandAction(Command command, Displayable displayable) {
		listener.onCatalogResult(command.getCommandType() == Command.OK ? box.getString() : null);
		Display.getDisplay(PoolCanvas.app).setCurrent(canvas);
	}
}
