/*
 * Audio contract: switching sound, loading sounds into channels, releasing, queuing, stopping and
 * per-channel volume.
 */
package unnamed;

public interface SoundDriver {

	void setAudioOn(boolean on);

	void loadSound(int channel, int soundId, int loopCount, int priority);

	void releaseChannel(int channel);

	void stopPlayback(int unused);

	void queueChannel(int unused, int channel);

	void setChannelVolume(int channelIndex, int volume);
}
