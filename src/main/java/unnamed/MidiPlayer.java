/*
 * Wraps one MMAPI Player for a MIDI resource. The constructor loads, realizes, sets the loop count
 * and prefetches, and play, rewind and setVolume silently ignore failures, so a failed load makes
 * them do nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	public Player player;
	
	public MidiPlayer(String filename, int loopCount) {
		try {
			
			// Class.getResourceAsStream resolves a name without a leading '/' relative to the
			// String class's package.
			InputStream is = "0".getClass().getResourceAsStream(filename);
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			// Under MMAPI -1 loops forever.
			player.setLoopCount(loopCount);
			player.prefetch();
		
		} catch (Exception e) {
		}
	}
	
	public void play() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}
	 
	public void rewind() {
		try {
			// The player is stopped first so that seeking to 0 leaves it paused at the start.
			if (player.getState() == Player.STARTED)
				player.stop();
			player.setMediaTime(0L);
		} catch (Exception e) {
		}
	}
	
	public void setVolume(int vol) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
		} catch (Exception e) {
		}
	}
	
	public void close() {
		try {
			if (player.getState() == Player.STARTED)
				player.stop();
			// Resources are released before close, and player is set to null afterwards.
			player.deallocate();
			player.close();
			player = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
