/*
 * Plays one MIDI resource through a single MMAPI Player held in the player field. load opens the
 * class path resource into streams[trackType], then creates, realizes and prefetches the player
 * with its loop count. play (reached through run when the object is started as a thread) and
 * playFrom start it, stopPlayback stops it, and release deallocates, closes and clears it. Each
 * method except load returns at once when player is null, and media and IO exceptions are
 * swallowed.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer extends Thread {

    final static int    LOOP_ONCE = 1;

    InputStream[]       streams = null;

    Player              player = null;

    Thread              playThread;

    int                 startMillis = -1;

    boolean             looping;
    boolean             playing;

    boolean             firstPlay = true;

    public MidiPlayer() {
        // One slot only, so load accepts trackType 0; any other index throws
        // ArrayIndexOutOfBoundsException, which load does not catch.
        streams = new InputStream[1];
    }

    void release() {
        if (player == null)
            return;

        player.deallocate();
        player.close();
        player = null;

        System.gc();
    }

    void load(String name, boolean isPrecache, boolean loop, int trackType) {
        try {
            streams[trackType] = getClass().getResourceAsStream(name);
            if (isPrecache)
                player = Manager.createPlayer(streams[trackType], "audio/midi");
            else
                player = Manager.createPlayer(streams[trackType], "audio/midi");
            player.realize();

            // A loop count of -1 repeats until stopped; LOOP_ONCE plays a single time.
            if (loop)
                player.setLoopCount(-1);
            else
                player.setLoopCount(LOOP_ONCE);

            // pre-fetch the data and cache it for later playing
            // lowers latency at runtime
            player.prefetch();
        } catch (MediaException me) {
        } catch (IOException ioe) {
        }
    }

    private void play(boolean loop) {
        if (player == null) {
            return;
        }

        try {
            // firstPlay lets only the first looping play force endless looping; later calls keep
            // the player's current loop count.
            if (loop && firstPlay) {

                player.setLoopCount(-1);
                firstPlay = false;
            }

            player.start();
        } catch (MediaException e) {
        }
    }

    public void run() {
        play(looping);
    }

    void playFrom(int millis) {
        if (player == null) {
            return;
        } else if (player.getState() != Player.STARTED) {
            looping = true;
            // millis is only recorded here; stopPlayback resets startMillis to -1.
            startMillis = millis;

            try {
                player.start();
            } catch (MediaException e) {
            }

            playing = true;

            if (player.getState() != Player.STARTED) {
                // One more start; a player that still refuses stays stopped.
                try {
                    player.start();
                } catch (MediaException e) {
                }
            }	// try to play again
        }
    }

    void stopPlayback(int alive) {
        startMillis = -1; // reset

        if (player == null) {
            return;
        }

        try {
            player.stop();
            playing = false;
        } catch (MediaException e) {
        }
    }
}
