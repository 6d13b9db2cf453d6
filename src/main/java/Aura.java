import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music. Tracks: 0 menu, 1 map and ending, 2 game over, 3 battle; each is the MIDI resource
 * /music/trackN.mid, played in a loop at volume (0..100) while enabled is 1. Starting a track
 * moves the beat's zero, GameCanvas.startTime, to that moment. Where the machine has no sound
 * device the player cannot start and the game goes on silently.
 */
public final class Aura {
    public int enabled;
    public int volume;
    /**
     * The last track started, -1 before any; stop() keeps it so that a pause can play it again.
     */
    public int current;
    private Player player;

    public void init() {
        this.enabled = 1;
        this.volume = 60;
        this.current = -1;
    }

    /**
     * Stops what plays and starts track; a negative track only stops.
     */
    public void play(final int track) {
        this.close();
        this.current = track;
        GameCanvas.startTime = System.currentTimeMillis();
        if (this.enabled != 1 || track < 0) {
            return;
        }
        try {
            final InputStream in = this.getClass().getResourceAsStream("/music/track" + track + ".mid");
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.setLoopCount(-1);
            this.player.realize();
            this.player.prefetch();
            this.applyVolume();
            this.player.start();
        }
        catch (Exception ex) {
            System.out.println("no music: " + ex);
            this.close();
        }
    }

    public void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Frees the player.
     */
    public void close() {
        if (this.player != null) {
            this.stop();
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Sets the playing track's volume.
     */
    public void applyVolume() {
        if (this.player != null) {
            final VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        }
    }
}
