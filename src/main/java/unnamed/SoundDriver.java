package unnamed;

/**
 * Sound operations that callers use without depending on a concrete player.
 */
public interface SoundDriver {

	void setMuted(boolean flag);

	void playNote(int note, int l, int velocity, int key);

	void selectTrack(int trackId);

	void setTempo(int tempo);

	void setPitch(int pitch, int value);

	void setChannelVolume(int channelIndex, int volume);
}
