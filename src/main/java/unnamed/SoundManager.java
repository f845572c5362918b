/*
 * Plays sounds one channel at a time. loadSound fills a channel slot and stores its loop count and
 * priority, queueChannel chooses the pending channel by priority, and run stops whatever is
 * playing and starts the pending one. Whether audio is on is read from the owner GameCanvas fields
 * audioOn, pendingAudioOn and audioPending. Methods that change state synchronize on the instance.
 * After shutdown, every channel is released, loadSound does nothing and isAudioOn reports false.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one channel at a time: queueChannel queues a channel and run starts it. A channel holds either
 * a com.nokia.mid.sound Sound (format 7) or an MMAPI Player.
 */
public class SoundManager implements SoundDriver, Runnable
{
  private GameCanvas owner;
  private int channelCount;
  /**
   * Volatile so that isAudioOn, which is not synchronized, sees a shutdown made on another thread.
   */
  private volatile boolean stopped;
  /**
   * Channel index, or -1 for none; playingChannel uses the same convention.
   */
  private int pendingChannel;
  private int playingChannel;
  private int[] loopCounts;
  private int[] priorities;
  private int defaultVolume = 100;
  private int lastRequested = -1;
  private int lastStarted = -1;
  private Sound[] sounds;
  private Sound currentSound;
  private Player[] players;
  private Player currentPlayer;
  
  public synchronized void shutdown()
  {
    if (!this.stopped)
    {
      this.stopped = true;
      releaseChannel(-1);
    }
  }
  
  public boolean isAudioOn()
  {
    this.owner.refreshAudio(false);
    // While the owner has a change pending, the pending value answers instead of audioOn.
    return (!this.stopped) && (this.owner.audioPending ? this.owner.pendingAudioOn : this.owner.audioOn);
  }
  
  public void setAudioOn(boolean on)
  {
    if (isAudioOn() == on) {
      return;
    }
    if (this.owner.audioPending)
    {
      this.owner.pendingAudioOn = on;
      return;
    }
    // Stops any sound before storing the new state, then refreshAudio(true) applies it.
    stopPlayback(-1);
    if (this.owner.audioPending) {
      this.owner.pendingAudioOn = on;
    } else {
      this.owner.audioOn = on;
    }
    this.owner.refreshAudio(true);
  }
  
  public String getMimeType(byte format)
  {
    // Any other format, including 0, 5 and 6, is treated as MIDI.
    return format == 1 ? "audio/x-wav" : 
      format == 2 ? "audio/mpeg" : 
      format == 3 ? "audio/amr" : 
      format == 4 ? "audio/aac" : 
      format == 7 ? "application/vnd.nokia.ringing-tone" : 
      format == 8 ? "audio/x-tone-seq" : 
      "audio/midi";
  }
  
  public synchronized void run()
  {
    // Needs owner.audioOn itself as well, so a pending switch to on does not start sound yet.
    if ((isAudioOn() != true) || (!this.owner.audioOn)) {
      return;
    }
    // Read before stopPlayback, because stopPlayback resets pendingChannel to -1.
    int channel = this.pendingChannel;
    if (channel < 0) {
      return;
    }
    if (this.playingChannel >= 0) {
      stopPlayback(0);
    }
    this.pendingChannel = -1;
    
    Player player = this.players[channel];
    if (player != null)
    {
      try
      {
        // A failed prefetch or start abandons the start with playingChannel left at -1; failures
        // to rewind or set loops are ignored.
        player.prefetch();
      }
      catch (Throwable t)
      {
        return;
      }
      try
      {
        player.setMediaTime(0L);
      }
      catch (Throwable t) {}
      try
      {
        player.setLoopCount(this.loopCounts[channel]);
      }
      catch (Throwable t) {}
      try
      {
        player.start();
      }
      catch (Throwable t)
      {
        return;
      }
      this.currentPlayer = player;
    }
    else
    {
      Sound sound = this.sounds[channel];
      if (sound != null)
      {
        int loops = this.loopCounts[channel];
        // -1 is passed to Sound.play as 0, the Nokia Sound API's value for endless repeat.
        sound.play(loops == -1 ? 0 : loops);
      }
      this.currentSound = sound;
    }
    // Set even if the slot had no sound, so a later stop has nothing to halt.
    this.playingChannel = channel;
  }
  
  /**
   * Releases whatever the slot held before loading. The low 10 bits of soundId index soundTypes. Load
   * failures are ignored.
   */
  public synchronized void loadSound(int channel, int soundId, int loopCount, int priority)
  {
    if (this.stopped) {
      return;
    }
    if ((this.sounds[channel] != null) || (this.players[channel] != null)) {
      releaseChannel(channel);
    }
    this.loopCounts[channel] = loopCount;
    this.priorities[channel] = priority;
    
    byte[] soundData = null;
    try
    {
      soundData = this.owner.loadSoundData(soundId);
      // soundId 0x405 reads soundTypes[5].
      if (this.owner.soundTypes[(soundId & 0x3FF)] == 7)
      {
        this.sounds[channel] = new Sound(soundData, 1);
      }
      else
      {
        this.players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData), getMimeType(this.owner.soundTypes[(soundId & 0x3FF)]));
        // If realize or prefetch fails, the slot keeps an unprepared player; run prefetches again
        // before starting.
        this.players[channel].realize();
        this.players[channel].prefetch();
      }
    }
    catch (Throwable t) {}
  }
  
  public synchronized void releaseChannel(int channel)
  {
    // -1 releases every channel, from 0 to channelCount - 1.
    if (channel == -1)
    {
      for (int i = 0; i < this.channelCount; i++) {
        releaseChannel(i);
      }
      return;
    }
    if ((this.playingChannel == channel) || (this.pendingChannel == channel)) {
      // Stopping first also clears both markers, so run cannot start a released slot.
      stopPlayback(0);
    }
    if (this.players[channel] != null)
    {
      this.players[channel].close();
      this.players[channel] = null;
    }
    if (this.sounds[channel] != null)
    {
      this.sounds[channel].release();
      this.sounds[channel] = null;
    }
  }
  
  // Queues the channel unless a higher-priority one is queued or still playing
  public synchronized void queueChannel(int unused, int channel)
  {
    if ((isAudioOn() != true) || (!this.owner.audioOn)) {
      return;
    }
    if ((this.sounds[channel] == null) && (this.players[channel] == null)) {
      return;
    }
    // Equal priority replaces the queued channel: queued 3 with new 3 is replaced, while queued 3
    // with new 2 is refused.
    if ((this.pendingChannel >= 0) && 
      (this.priorities[this.pendingChannel] > this.priorities[channel])) {
      return;
    }
    int playing = this.playingChannel;
    if (playing >= 0)
    {
      Player player = this.currentPlayer;
      // A finished player no longer blocks lower priorities.
      if ((player != null) && 
        (player.getState() == Player.STARTED) && 
        (this.priorities[playing] > this.priorities[channel])) {
        return;
      }
      Sound sound = this.currentSound;
      if ((sound != null) && 
        (sound.getState() == Sound.SOUND_PLAYING) && 
        (this.priorities[playing] > this.priorities[channel])) {
        return;
      }
    }
    this.pendingChannel = channel;
  }
  
  public synchronized void stopPlayback(int unused)
  {
    if (this.currentPlayer != null)
    {
      try
      {
        if (this.currentPlayer.getState() == Player.STARTED) {
          this.currentPlayer.stop();
        }
      } catch (Throwable t) {}
      this.currentPlayer = null;
    }
    if (this.currentSound != null)
    {
      try
      {
        if (this.currentSound.getState() == Sound.SOUND_PLAYING) {
          this.currentSound.stop();
        }
      } catch (Throwable t) {}
      this.currentSound = null;
    }
    // Also drops the queued channel, so a stop cancels a start that has not yet run.
    this.pendingChannel = -1;
    this.playingChannel = -1;
  }
  
  public synchronized void setChannelVolume(int channel, int volume) {}
  
  /**
   * Channels are 0..channelCount-1; other indices throw ArrayIndexOutOfBoundsException. The
   * constructor registers itself as the owner's soundManager.
   */
  public SoundManager(GameCanvas owner, int channelCount)
  {
    this.owner = owner;
    this.pendingChannel = -1;
    this.playingChannel = -1;
    this.channelCount = channelCount;
    this.loopCounts = new int[channelCount];
    this.priorities = new int[channelCount];
    this.sounds = new Sound[channelCount];
    this.players = new Player[channelCount];
    this.owner.soundManager = this;
  }
}
