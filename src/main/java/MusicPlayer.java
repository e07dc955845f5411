/*
 * Plays one media track at a time from in-memory bytes, with the MIME type picked by a type index.
 * Type 0 makes a silent object that never creates a Player. The static current records which
 * instance is playing. play stops that instance before starting another, unless current has equal
 * or higher priority and is still STARTED. After prefetch, the VolumeControl is taken from the new
 * Player and set either to the caller's level or to a per-type default.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  /**
   * Indexed by type. resetVolume multiplies the entry by volumeScale, so type 1 at scale 1 gets
   * level 20.
   */
  private static final int[] volumeLevels = { 40, 20, 20 };
  private static final String[] mimeTypes = { "audio/amr", "audio/midi", "audio/x-tone-seq" };
  /**
   * Shared by all instances: the track last started. stopCurrent clears it together with
   * volumeControl.
   */
  private static MusicPlayer current = null;
  private static VolumeControl volumeControl = null;
  public static byte volumeScale = 1;
  public Player player = null;
  private int type = 0;
  private byte priority = 0;

  public MusicPlayer()
  {
  }

  public MusicPlayer(byte[] data, int type)
    throws IOException
  {
    load(data, type);
  }

  private void load(byte[] data, int type)
    throws IOException
  {
    // type is stored before createPlayer, so it stays set even when loading fails.
    this.type = type;
    if (this.type == 0)
      return;
    try
    {
      this.player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[type]);
      return;
    }
    catch (MediaException e)
    {
      e.printStackTrace();
    }
    // Reached only when createPlayer threw a MediaException.
    throw new IOException("Music exception");
  }

  public final void play(boolean restart, byte newPriority, int volume)
  {
    if (this.type == 0)
      return;
    if (!GameData.musicOn)
      return;
    if (this.player == null)
      return;
    try
    {
      // A higher or equal priority track that is still playing is not interrupted
      if ((current != null) && (current.priority >= newPriority) && (current.player.getState() == Player.STARTED))
        return;
      this.priority = newPriority;
      // Calling play again on the current track without restart only calls start; the Player is
      // not realized again and the volume is not reset.
      if ((this != current) || (restart))
      {
        // Stopping first keeps at most one Player holding the audio device.
        stopCurrent();
        current = this;
        this.player.realize();
        this.player.prefetch();
        // Blocks until the Player reaches PREFETCHED, so the volume control can be fetched.
        while (this.player.getState() != Player.PREFETCHED)
          Thread.yield();
        volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
        // A positive volume is used as given; zero or less selects the per-type default.
        if (volume > 0)
          setVolume(volume);
        else
          resetVolume();
        this.player.start();
      }
      else
      {
        this.player.start();
      }
    }
    catch (MediaException e)
    {
    }
  }

  public final void stop()
  {
    if (this.type == 0)
      return;
    if (this == current)
      stopCurrent();
  }

  private static void stopCurrent()
  {
    if (current == null)
      return;
    if (current.type == 0)
      return;
    if (current.player != null)
      try
      {
        // The Player is deallocated as well as stopped, so the next play must realize and prefetch
        // it again.
        current.player.stop();
        current.player.deallocate();
        // Spins until the Player leaves STARTED.
        while (current.player.getState() == Player.STARTED)
          Thread.yield();
      }
      catch (MediaException e)
      {
      }
    current = null;
    volumeControl = null;
  }

  private static void resetVolume()
  {
    if (current.type == 0)
      return;
    if ((volumeControl != null) && (current != null))
      volumeControl.setLevel(volumeScale * volumeLevels[current.type]);
  }

  private static void setVolume(int level)
  {
    if (current.type == 0)
      return;
    // The level is passed through unscaled; MMAPI volume levels run from 0 to 100.
    if (volumeControl != null)
      volumeControl.setLevel(level);
  }
}
