// Stand-in for an operator's online community service (sign-in, high scores, purchases, catalog link), which can't be had here.
package unnamed;

import com.iplay._3dpool3.Pool3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Answers through ControlPanel's callbacks, during the call except for fetch. Sign-in takes the
 * name the player types in Scene; scores are kept in memory for this run, best first, under the
 * signed-in name; a purchase is never paid. The fields are static so that the catalog that
 * ControlPanel rebuilds after a time-out keeps them.
 */
public final class Catalog {
	/** Used for scores sent before anyone signed in during this run. */
	private static String player = "Player";
	private static Vector names = new Vector();
	private static Vector scores = new Vector();

	private MIDlet midlet;

	public Catalog(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Signs in: the name entry answers onCatalogResult, which calls fetch. */
	public void show(ControlPanel listener) {
		new Scene(Pool3.instance, false).load(Pool3.instance, listener);
	}

	/**
	 * Answers after the caller returns, as a network answer would: onCatalogResult queues its
	 * waiting screen after this call, which would replace an answer given during it.
	 */
	public void fetch(final String name, String password, ControlPanel listener) {
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				player = name;
				ControlPanel.setMessage(name);
			}
		});
	}

	public void rate(int score, ControlPanel listener) {
		int i = 0;
		while (i < scores.size() && ((Integer)scores.elementAt(i)).intValue() >= score) {
			i++;
		}
		names.insertElementAt(player, i);
		scores.insertElementAt(new Integer(score), i);
		ControlPanel.setPending("Score " + score + " sent.");
	}

	/**
	 * Sends the kept scores in the form DataTable.load reads: a name, an int, the revision (here
	 * the number of scores), an int, the count, then per entry key, name, value and text.
	 */
	public void list(ControlPanel listener) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF("scores");
			out.writeInt(0);
			out.writeInt(scores.size());
			out.writeInt(0);
			out.writeInt(scores.size());
			for (int i = 0; i < scores.size(); i++) {
				out.writeInt(i);
				out.writeUTF((String)names.elementAt(i));
				out.writeInt(((Integer)scores.elementAt(i)).intValue());
				out.writeUTF("");
			}
			DataTable table = new DataTable();
			table.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			ControlPanel.applyScores(table);
		} catch (IOException e) {
		}
	}

	/** Never paid: no setting or start lets a purchase pass. */
	public void purchase(int slot, ControlPanel listener) {
		ControlPanel.onTrial();
	}

	public void close() {
	}
}
