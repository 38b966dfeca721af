package app.golf;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private static SoundPlayer instance;
	private static Player player;
	public static byte[][] clips;
	public static String[] mimeTypes;
	private static int currentIndex;

	private SoundPlayer() {
		clips = new byte[6][]; // Initialize with fixed size of 6
		mimeTypes = new String[6]; // Initialize with fixed size of 6
		currentIndex = -1;
	}

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public final void play(int index) {
		if (index < 0 || index >= 6) {
			return;
		}

		// Skipping a restart only while the same clip is still playing lets a repeated request
		// leave it running; currentIndex is only set after a successful start, so player is
		// non-null here.
		if (index == currentIndex && player.getState() == Player.STARTED) {
			return;
		}

		// The previous player is stopped and closed before a new one is built, so only one Player
		// is held at a time.
		stop();

		ByteArrayInputStream inputStream = null;
		// A slot with no loaded bytes plays nothing, and stop has already silenced the old clip.
		if (clips[index] != null) {
			try {
				inputStream = new ByteArrayInputStream(clips[index]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				player = Manager.createPlayer(inputStream, mimeTypes[index]);
				player.realize();
				player.start();
				currentIndex = index;
			} catch (Exception ex) {
				// On a failed create, realize or start the player is closed and dropped, and
				// currentIndex stays -1, so the next call retries.
				stop();
				ex.printStackTrace();
			}
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Cleared even when stop or close threw, so a broken player is never reused.
		player = null;
		currentIndex = -1;
	}

	public static void loadClip(String path, int position) {
		// The path must contain a dot; with none, lastIndexOf gives -1 and substring throws.
		// "intro.MID" gives ".mid".
		String extension = path.substring(path.lastIndexOf('.')).toLowerCase();
		// The MIME type is recorded for every extension, e.g. ".wav" gives "audio/wav", even when
		// the bytes are not loaded.
		mimeTypes[position] = extension.equals(".mid") ? "audio/midi" : "audio/" + extension.substring(1);

		// Only these formats are kept in memory for playback
		if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
			clips[position] = ResourceLoader.getInstance().loadBytes(path);
		}
	}
}
