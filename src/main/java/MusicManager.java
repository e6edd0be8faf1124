/*
 * Keeps one SoundPlayer at a time and switches tracks by closing it and building a new one,
 * applying a volume of 0 to 5 scaled to 0 to 100. start must run first, since it sets trackCount,
 * and playTrack rejects any index while trackCount is 0.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicManager {

	private SoundPlayer current;	// player of the current track

	private int trackCount = 0;
	int volume = 0;	// volume level, 0 to 5
	int currentTrack = 0;	// index of the last played track

	private String[] tracks = new String[]{"/music/city.mid", "/music/main.mid",
		"/music/battle.mid", "/music/hit.wav"
	};	// music and sound files

	public final void start() {
		trackCount = tracks.length;
		current = new SoundPlayer(tracks[0], true);
	}

	public final void playTrack(int index) {
		if (volume <= 0) {
			return;	// Volume 0 is mute
		}
		if (index >= trackCount || index < 0) {
			return;
		}
		if (this.current != null) {
			this.current.close();
		}
		this.current = null;
		this.current = new SoundPlayer(tracks[index], true);
		if (this.current != null) {
			SoundPlayer p = this.current;
			if (!p.loop && p.player != null && p.player.getState() == Player.PREFETCHED) {
				try {
					p.player.setMediaTime(-1L);
				} catch (MediaException e) {
					System.out.println(e);
				}
			}
			if (p.player != null) {
				try {
					p.player.start();
					// Searching again after start replaces volumeControl only when a VolumeControl
					// turns up; otherwise the one found by the constructor stays.
					Control[] controls = p.player.getControls();
					for (int i = 0; controls != null && i < controls.length; i++) {
						if (controls[i] instanceof VolumeControl) {
							p.volumeControl = (VolumeControl) controls[i];
						}
					}
				} catch (MediaException e) {
					System.out.println(e);
				}
			}
			this.current.setVolume(volume * 20);
			currentTrack = index;
		}
	}

	public final void stop() {
		if (current != null) {
			current.close();
		}
	}

	public final void changeVolume(int delta) {
		volume += delta;
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 5) {
			volume = 5;
		}
		// Any nonzero level rebuilds and restarts the current track from its beginning, so raising
		// the volume from 2 to 3 replays it at 60.
		if (volume > 0) {
			playTrack(currentTrack);
		} else if (volume == 0) {
			stop();
		} else if (current != null) {
			current.setVolume(volume * 20);
		}
	}
}
