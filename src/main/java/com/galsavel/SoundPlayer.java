/*
 * Plays at most one sound at a time on short-lived background threads, keeping one realized Player
 * per sound index. play only checks the enabled flag and the current player, then starts a thread.
 * That thread's run holds the shared lock while it stops the current player, loads the sound if
 * needed, and then prefetches, loops and starts it. stop and setEnabled(false) release the current
 * player under the same lock. When Resources.fullCanvas is set, nothing is preloaded and every
 * play closes and reloads its player.
 */
package com.galsavel;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
  implements Runnable
{
  /**
   * One slot per entry of Resources.soundNames, same index; a null slot means not yet loaded or
   * failed to load.
   */
  protected static Player[] players = new Player[Resources.soundNames.length];
  protected static Player current;
  protected static boolean enabled;
  /**
   * Shared monitor for stop and run, so stopping one sound and starting the next never interleave
   * between threads.
   */
  protected static Object lock = new Object();
  protected int soundIndex;
  protected int loopCount;
  
  public static final void setEnabled(boolean enabled)
  {
    SoundPlayer.enabled = enabled;
    if ((!SoundPlayer.enabled) && (current != null)) {
      stop();
    }
  }
  
  public static final void preloadAll()
  {
    if (Resources.fullCanvas) {
      return;
    }
    for (int i = 0; i < Resources.soundNames.length; i++) {
      load(i);
    }
  }
  
  /**
   * Tries the MIDI, WAV and MP3 resource in turn; an exception from the last try or from realize
   * lands in the outer catch, which empties the slot and returns false.
   */
  public static final boolean load(int index)
  {
    try
    {
      // try MIDI first, then WAV, then MP3
      try
      {
        players[index] = Manager.createPlayer(players.getClass().getResourceAsStream(new StringBuffer().append("/").append(Resources.soundNames[index]).append(".mid").toString()), "audio/midi");
      }
      catch (Exception e)
      {
        try
        {
          players[index] = Manager.createPlayer(players.getClass().getResourceAsStream(new StringBuffer().append("/").append(Resources.soundNames[index]).append(".wav").toString()), "audio/x-wav");
        }
        catch (Exception e1)
        {
          players[index] = Manager.createPlayer(players.getClass().getResourceAsStream(new StringBuffer().append("/").append(Resources.soundNames[index]).append(".mp3").toString()), "audio/mpeg");
        }
      }
      players[index].realize();
      return true;
    }
    catch (Exception e)
    {
      players[index] = null;
    }
    return false;
  }
  
  public static final void play(int index, int loops, boolean restart)
  {
    if (!enabled) {
      return;
    }
    // With restart false, a request for the sound already playing is ignored; with restart true a
    // thread is started that stops and replays it.
    if ((current != null) && (current == players[index]) && (!restart)) {
      return;
    }
    // Each call starts its own thread; these threads queue on lock, so the one that gets it last
    // is the sound left playing.
    new Thread(new SoundPlayer(index, loops, false)).start();
  }
  
  public static final void stop()
  {
    synchronized (lock)
    {
      if (current == null) {
        return;
      }
      try
      {
        current.stop();
      }
      catch (Exception e) {}
      try
      {
        current.deallocate();
      }
      catch (Exception e) {}
      current = null;
    }
  }
  
  protected SoundPlayer(int soundIndex, int loopCount, boolean flag)
  {
    this.soundIndex = soundIndex;
    this.loopCount = loopCount;
  }
  
  public final void run()
  {
    if (!enabled) {
      return;
    }
    // One thread at a time stops, loads and starts, so sounds never overlap.
    synchronized (lock)
    {
      stop();
      // Closes and discards any cached player so it is loaded fresh.
      if (Resources.fullCanvas) {
        if (players[this.soundIndex] != null) {
          players[this.soundIndex].close();
        }
        players[this.soundIndex] = null;
      }
      if ((players[this.soundIndex] == null) && (!load(this.soundIndex))) {
        return;
      }
      try
      {
        current = players[this.soundIndex];
        current.prefetch();
        current.setLoopCount(this.loopCount);
        current.start();
      }
      catch (Exception e)
      {
        current.deallocate();
        current = null;
      }
    }
  }
}
