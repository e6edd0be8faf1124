/*
 * Wraps one audio resource in a realized, prefetched player set to loop, and finds its
 * VolumeControl if the player offers one. MusicManager starts it, closes it and sets its volume
 * through it.
 */
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer {

    Player player;
    VolumeControl volumeControl;
    boolean loop = true;

    SoundPlayer(String path, boolean unused) {
        try {
            // The format follows the file suffix: /music/city.mid plays as MIDI and /music/hit.wav
            // as WAV.
            if (path.endsWith("mid")) {
                player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            } else {
                player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
            }
            if (player != null) {
                player.realize();
                player.prefetch();
                if (loop) {
                    // A loop count of -1 repeats without end.
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // MicroEmulator's MIDI player returns null controls, and a failed load leaves player null.
        Control[] controls = player != null ? player.getControls() : null;
        for (int i = 0; controls != null && i < controls.length; i++) {
            if (controls[i] instanceof VolumeControl) {
                volumeControl = (VolumeControl) controls[i];
            }
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
        }
    }

    public final int setVolume(int level) {
        // Without a volume control nothing is set and 0 comes back; otherwise the result is the
        // level the control actually applied.
        if (volumeControl == null) return 0;
        return volumeControl.setLevel(level);
    }
}
