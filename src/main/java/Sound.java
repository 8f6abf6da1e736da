import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player: MIDI tracks loaded once and played one at a time through the
 * Mobile Media API. Track ids are indices into a shared list; -1 stands for a track that could
 * not be loaded and is ignored by play. No method throws, so a device without sound, or a
 * missing file, only means silence.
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
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return -1;
            }
            Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            try {
                // Some devices hold only one prefetched player; start() prefetches again.
                player.prefetch();
            } catch (Exception e) { }
            players.addElement(player);
            return players.size() - 1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Stops the current track and starts track id from its beginning: n == 0 loops it forever,
     * n == 1 plays it once (a larger n plays it n times). An id below 0 or unknown does nothing.
     */
    public static synchronized void play(int id, int n) {
        if (id < 0 || id >= players.size()) {
            return;
        }
        stop();
        try {
            Player player = (Player) players.elementAt(id);
            current = player;
            try {
                player.setLoopCount(n <= 0 ? -1 : n);
            } catch (Exception e) { }
            try {
                player.setMediaTime(0);
            } catch (Exception e) { }
            player.start();
        } catch (Throwable t) { }
    }

    /**
     * Stops the current track, if any.
     */
    public static synchronized void stop() {
        if (current == null) {
            return;
        }
        try {
            current.stop();
        } catch (Throwable t) { }
    }

    /**
     * Stops the current track and releases its resources; the track stays loaded and can be
     * played again.
     */
    public static synchronized void reset() {
        if (current == null) {
            return;
        }
        stop();
        try {
            current.deallocate();
        } catch (Throwable t) { }
        current = null;
    }
}
