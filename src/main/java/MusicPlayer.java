/*
 * Plays MIDI tracks through one shared instance whose constructor starts a background thread.
 * Tracks 0 to 12 are indexed into players, and 13 means no track. Scenes preload sets of players
 * with loadSceneTracks. requestTrack posts a number in requestedTrack and run starts it on the
 * thread, so these fields are shared between callers and that thread.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
    public static MusicPlayer instance = new MusicPlayer();
    private int playingTrack;
    private int requestedTrack;
    private int lastTrack;
    private Thread thread;
    private Player[] players;

    /**
     * Each scene number loads a fixed set and other numbers load nothing. Loaded tracks are kept,
     * so sets can overlap, as track 10 does.
     */
    public final void loadSceneTracks(int scene) {
        if (scene == 1) {
            loadTrack(0);
            loadTrack(1);
            loadTrack(2);
            loadTrack(10);
        } else if (scene == 2) {
            loadTrack(12);
            loadTrack(11);
            loadTrack(10);
        } else if (scene == 3) {
            loadTrack(6);
            loadTrack(8);
            loadTrack(7);
            loadTrack(9);
            loadTrack(5);
        } else if (scene == 4) {
            loadTrack(4);
            loadTrack(10);
        } else if (scene == 5) {
            loadTrack(3);
            loadTrack(10);
        }
    }

    public MusicPlayer() {
        // All three start at the 13 sentinel, so the first request for any track is accepted.
        playingTrack = 13;
        requestedTrack = 13;
        lastTrack = 13;
        players = new Player[13];
        thread = new Thread(this);
        thread.start();
    }

    public final void loadTrack(int track) {
        try {
            // Loading happens once per track. Only track 0 loops forever, and a missing file
            // leaves its slot null, which run and requestTrack check.
            if (players[track] != null)
                return;
            DataInputStream stream;
            if ((stream = Assets.instance.openResource(new StringBuffer().append(
                    "snd/").append(track).append(".mid").toString())) != null) {
                players[track] = Manager.createPlayer(stream, "audio/midi");
                players[track].realize();
                players[track].prefetch();
                if (track == 0)
                    players[track].setLoopCount(-1);
                players[track].getControl("VolumeControl");
            }
            Assets.instance.close(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void releaseAll() {
        try {
            // Closes every loaded player, so loadTrack must run again before those tracks can
            // sound.
            for (int track = 0; track < 13; track++) {
                if (players[track] != null) {
                    players[track].close();
                    players[track] = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playingTrack = 13;
        requestedTrack = 13;
    }

    /**
     * Loops without end, yielding while idle. A request is taken only when it is below
     * playingTrack. playingTrack is set back to 13 after every pass, while lastTrack keeps the
     * started track for stopTrack and requestTrack.
     */
    public final void run() {
        do {
            try {
                // playingTrack is 13 at the start of every pass, so any pending request from 0 to
                // 12 is taken on the next pass.
                if (requestedTrack < playingTrack) {
                    playingTrack = requestedTrack;
                    lastTrack = playingTrack;
                    requestedTrack = 13;
                    if (players[playingTrack] != null)
                        players[playingTrack].start();
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            playingTrack = 13;
        } while (true);
    }

    /**
     * Without force, a request is dropped while a track counts as playing. allowSame also accepts
     * the same track number. The last started player, if loaded, is stopped before the new request
     * is posted, since run sets playingTrack back to 13 while a track plays on.
     */
    public final void requestTrack(int track, boolean force, boolean allowSame) {
        if (MainMIDlet.soundEnabled) {
            if (!force && playingTrack != 13)
                return;
            // With playingTrack at 13, a track from 0 to 12 is accepted under either rule.
            boolean accept = false;
            if (allowSame) {
                if (track <= playingTrack)
                    accept = true;
            } else if (track < playingTrack) {
                accept = true;
            }
            if (accept) {
                if (lastTrack < 13 && players[lastTrack] != null)
                    try {
                        players[lastTrack].stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                requestedTrack = track;
            }
        }
    }

    /**
     * Clearing requestedTrack also drops a request the thread has not started yet.
     */
    public final void stopTrack() {
        try {
            if (lastTrack < 13)
                players[lastTrack].stop();
        } catch (Exception e) {
        }
        playingTrack = 13;
        requestedTrack = 13;
    }
}
