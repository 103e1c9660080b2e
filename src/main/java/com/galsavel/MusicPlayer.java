/*
 * Plays bundled sound tracks by index, with one Player slot per name in Resources.soundNames.
 * initPlayers preloads every slot unless Resources.fullCanvas is set, in which case run loads each
 * track when it is played. Each play request starts a thread whose run stops the current track
 * under the shared lock, then prefetches, loops and starts the chosen slot's player as
 * currentPlayer. setEnabled gates both play and run.
 */
package com.galsavel;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable
{

    protected static Player players[] = new Player[Resources.soundNames.length];
    protected static Player currentPlayer;
    /**
     * Starts false, so nothing plays until setEnabled(true) is called.
     */
    protected static boolean enabled;
    protected static Object lock = new Object();
    protected int index;
    protected int loops;

    public static void setEnabled(boolean e)
    {
        enabled = e;
        if(!enabled && currentPlayer != null)
            stop();
    }

    public static void initPlayers()
    {
        if(Resources.fullCanvas)
            return;
        for(int i = 0; i < Resources.soundNames.length; i++)
            loadPlayer(i);

    }

    private static boolean loadPlayer(int i)
    {
        try
        {
            try
            {
                // MIDI is tried first; if creating that player throws, WAV and then MP3 are tried,
                // each read from "/" + name + extension.
                players[i] = Manager.createPlayer(players.getClass().getResourceAsStream((new StringBuffer()).append("/").append(Resources.soundNames[i]).append(".mid").toString()), "audio/midi");
            }
            catch(Exception midiError)
            {
                try
                {
                    players[i] = Manager.createPlayer(players.getClass().getResourceAsStream((new StringBuffer()).append("/").append(Resources.soundNames[i]).append(".wav").toString()), "audio/x-wav");
                }
                catch(Exception wavError)
                {
                    players[i] = Manager.createPlayer(players.getClass().getResourceAsStream((new StringBuffer()).append("/").append(Resources.soundNames[i]).append(".mp3").toString()), "audio/mpeg");
                }
            }
            // If realize or the last fallback throws, the slot is cleared and false is returned so
            // callers can skip the track.
            players[i].realize();
        }
        catch(Exception loadError)
        {
            players[i] = null;
            return false;
        }
        return true;
    }

    public static void play(int index, int loops, boolean force)
    {
        if(!enabled)
            return;
        // A request for the track already playing is ignored unless force is true.
        if(currentPlayer != null && currentPlayer == players[index] && !force)
            return;
        (new Thread(new MusicPlayer(index, loops, false))).start();
    }

    public static void stop()
    {
        // Taking lock here also works when called from run, which already holds it, because Java
        // monitors are reentrant.
        synchronized(lock)
        {
            if(currentPlayer == null)
                return;
            // Each cleanup call is guarded on its own, so a failing stop still lets deallocate run
            // and currentPlayer be cleared.
            try
            {
                currentPlayer.stop();
            }
            catch(Exception ignored) { }
            try
            {
                currentPlayer.deallocate();
            }
            catch(Exception ignored) { }
            currentPlayer = null;
        }
    }

    private MusicPlayer(int index, int loops, boolean force)
    {
        this.index = index;
        this.loops = loops;
    }

    public final void run()
    {
        if(!enabled)
            return;
        // Threads started by play() share lock, so stopping, loading and starting never
        // interleave and only one track plays at a time.
        synchronized(lock)
        {
            stop();
            // With noMusic nothing is preloaded; the slot's player is closed and the track
            // reloaded on each play.
            if(Resources.fullCanvas)
            {
                if(players[index] != null)
                    players[index].close();
                players[index] = null;
            }
            // A track that still cannot be loaded ends this thread with nothing playing.
            if(players[index] == null && !loadPlayer(index))
                return;
            try
            {
                currentPlayer = players[index];
                currentPlayer.prefetch();
                currentPlayer.setLoopCount(loops);
                currentPlayer.start();
            }
            catch(Exception e)
            {
                // Clearing currentPlayer after a failed start means a later play of this track is
                // not ignored as already playing.
                currentPlayer.deallocate();
                currentPlayer = null;
            }
        }
       
    }
}
