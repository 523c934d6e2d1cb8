package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music player. Tracks are MIDI files "bgm<slot>.mid" in the /r4 archive: slot 0 is the title
 * music, 1..5 the worlds, 8 the death jingle. Only one track plays at a time. stop() silences
 * the track but keeps it as the current one, so a resume can play it again; reset() frees the
 * tracks but keeps the current slot, so music that was on before a loading screen counts as playing.
 */
public class SoundManager
{
  private static final int SLOT_COUNT = 9;
  private static SoundManager instance;
  private Player[] players = new Player[SLOT_COUNT];
  private int current = -1;
  private int volume = 60;

  private SoundManager() {}

  public static SoundManager getInstance()
  {
    if (instance == null)
    {
      instance = new SoundManager();
    }
    return instance;
  }

  /** Creates and prefetches the player for a slot unless it is already there. */
  public void load(int slot)
  {
    if (slot < 0 || slot >= SLOT_COUNT || players[slot] != null)
    {
      return;
    }
    MediaResource res = new ResourceArchive("/r4", false).loadResource("bgm" + slot + ".mid");
    if (res == null)
    {
      return;
    }
    Player p = res.toPlayer();
    if (p == null)
    {
      return;
    }
    try
    {
      p.realize();
      p.prefetch();
    }
    catch (Exception e)
    {
      ErrorLog.logError(e);
    }
    players[slot] = p;
  }

  /** Before a level: keeps the title music and the death jingle, frees the rest. */
  public void preload()
  {
    for (int i = 1; i < SLOT_COUNT; i++)
    {
      if (i != 8 && i != current)
      {
        release(i);
      }
    }
    if (Config.keyMode)
    {
      load(8);
    }
  }

  public void preloadLevel(int world, int level)
  {
    load(mapTrack(world, level));
  }

  public byte mapTrack(int world, int level)
  {
    if (world < 1 || world > 5)
    {
      return 0;
    }
    return (byte) world;
  }

  /** Slot of the current track, or -1. */
  public int findSlot()
  {
    return current;
  }

  /** loops is the number of plays; -1 repeats forever. Does nothing if that slot already plays. */
  public void play(int slot, int loops)
  {
    if (!Config.keyMode || slot < 0 || slot >= SLOT_COUNT)
    {
      return;
    }
    if (slot == current && players[slot] != null && players[slot].getState() == Player.STARTED)
    {
      return;
    }
    stop();
    current = slot;
    load(slot);
    Player p = players[slot];
    if (p == null)
    {
      return;
    }
    try
    {
      p.setLoopCount(loops);
      p.setMediaTime(0);
      applyVolume(p);
      p.start();
    }
    catch (Exception e)
    {
      ErrorLog.logError(e);
    }
  }

  public void stop()
  {
    if (current >= 0 && players[current] != null)
    {
      try
      {
        players[current].stop();
      }
      catch (Exception e)
      {
        ErrorLog.logError(e);
      }
    }
  }

  /** True while a track is current, also when stop() has silenced it. */
  public boolean isPlaying()
  {
    return current >= 0;
  }

  /** percent is 0..100. */
  public void setVolume(int percent)
  {
    volume = percent;
    if (current >= 0 && players[current] != null)
    {
      applyVolume(players[current]);
    }
  }

  private void applyVolume(Player p)
  {
    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
    if (vc != null)
    {
      vc.setLevel(volume);
    }
  }

  /** Stops and frees every track; isPlaying() still tells whether music was on. */
  public void reset()
  {
    stop();
    for (int i = 0; i < SLOT_COUNT; i++)
    {
      release(i);
    }
  }

  private void release(int slot)
  {
    if (players[slot] != null)
    {
      players[slot].close();
      players[slot] = null;
    }
  }
}
