package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Effects and music, played through javax.microedition.media from the WAV resources named after
 * them ("/hitcue.wav"). One effect and one music track sound at a time. A sound the host cannot
 * play, for example on a machine without an audio device, is skipped and the game goes on.
 */
public final class SoundPlayer {
	private static MIDlet midlet;
	private static String[] effects;
	private static String[] tracks;
	private static boolean enabled;
	/** Music track last asked for, or -1 before any; a stop leaves it set. */
	private static int track = -1;
	private static Player effectPlayer;
	private static Player musicPlayer;

	public SoundPlayer(MIDlet midlet) {
		SoundPlayer.midlet = midlet;
	}

	/**
	 * Keeps the first effectCount effect names and musicCount music names; each sound is read from
	 * its resource when it plays.
	 */
	public static void loadSounds(String[] effectNames, int effectCount, String[] musicNames, int musicCount) {
		effects = new String[effectCount];
		System.arraycopy(effectNames, 0, effects, 0, effectCount);
		tracks = new String[musicCount];
		System.arraycopy(musicNames, 0, tracks, 0, musicCount);
	}

	/** Turns all sound on or off; off takes effect from the next play. */
	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/** Whether sound is on: the canvas and the options start the music only then. */
	public static boolean isPlaying() {
		return enabled;
	}

	/** Whether music was asked for, so that turning sound back on restarts it. */
	public static boolean isLooping() {
		return track >= 0;
	}

	/** Plays effect index once, cutting off the effect before it. */
	public static void play(int index) {
		if (!enabled) {
			return;
		}
		if (effectPlayer != null) {
			effectPlayer.close();
		}
		effectPlayer = start(effects[index], false);
	}

	/** Loops music track index until a stop. */
	public static void playMusic(int index) {
		track = index;
		if (!enabled) {
			return;
		}
		if (musicPlayer != null) {
			musicPlayer.close();
		}
		musicPlayer = start(tracks[index], true);
	}

	/** Stops the effect and the music. */
	public static void stopAll() {
		if (effectPlayer != null) {
			effectPlayer.close();
			effectPlayer = null;
		}
		if (musicPlayer != null) {
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/**
	 * Returns the started player, or null when the sound cannot be played. Besides IOException
	 * and MediaException the host may throw unchecked exceptions when it has no audio line.
	 */
	private static Player start(String name, boolean loop) {
		try {
			InputStream in = midlet.getClass().getResourceAsStream("/" + name + ".wav");
			Player player = Manager.createPlayer(in, "audio/x-wav");
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
			return player;
		} catch (Exception e) {
			return null;
		}
	}
}
