package app.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A sound of the game: the MIDI resource NAME.mid played through MMAPI.
 */
public class SoundClip {

	private String name;

	private int type;

	private Player player;

	/**
	 * Loads a clip of the given type (1 music, 0 effect); a clip that can't be loaded stays silent.
	 */
	public static final SoundClip load(String p_name, int p_type) {
		SoundClip clip = new SoundClip();
		clip.name = p_name;
		clip.type = p_type;
		try {
			clip.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clip;
	}

	private void open() throws Exception {
		player = Manager.createPlayer(new Object().getClass().getResourceAsStream(name + ".mid"), "audio/midi");
		player.realize();
	}

	public final int getType() {
		return type;
	}

	/**
	 * Plays the clip once or looped; a player released or closed at the end of its media is opened again.
	 */
	public final void play(boolean p_loop) throws Exception {
		if (player == null || player.getState() == Player.CLOSED) {
			open();
		}
		player.setLoopCount(p_loop ? -1 : 1);
		player.start();
	}

	public final boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	public final void stop() throws MediaException {
		if (player != null) {
			player.stop();
		}
	}

	public final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
