import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player: MIDI tracks loaded once and played one at a time through the
 * Mobile Media API. Track ids are indices into a shared list; -1 stands for a track that could
 * not be loaded and is ignored by play. A device without sound, or a missing file, only means
 * silence.
 */
public class Sound {

    /** Every loaded Player, indexed by track id. */
    private static Vector players = new Vector();

    /** The track last started, or null. */
    private static Player current;

    /**
     * Loads the MIDI resource at path (for example "/bbno.mid") and prepares it for playing.
     * Returns its track id (0 or more), or -1 when the file is missing or cannot be played.
     */
    public int loadSound(String path) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            players.addElement(player);
            return players.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stops the current track and starts track id from its beginning: n == 0 loops it forever,
     * n == 1 plays it once. An id below 0 does nothing.
     */
    public static void play(int id, int n) {
        if (id < 0) {
            return;
        }
        stop();
        current = (Player) players.elementAt(id);
        try {
            current.setLoopCount(n == 0 ? -1 : n);
            current.setMediaTime(0);
            current.start();
        } catch (Exception e) { }
    }

    /**
     * Stops the current track, if any.
     */
    public static void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) { }
        }
    }

    /**
     * Stops the current track and releases its resources; the track stays loaded and can be
     * played again.
     */
    public static void reset() {
        stop();
        if (current != null) {
            current.deallocate();
            current = null;
        }
    }
}
