/*
 * Plays bundled MIDI and AMR clips through MMAPI players created once by the constructor and kept
 * in static fields, so the static play methods need a SoundManager to be constructed first. Tracks
 * are numbered with the MIDI files first and the AMR files after them; playTrack routes a number
 * to playMidi or playAmr, and 100 stops what is playing. Each start first stops the player
 * recorded in currentMidi, currentAmr and midiPlaying. Nothing plays while OptionsStore.sound is
 * false.
 */
package dalrano;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class SoundManager
{
  private static String[] midiNames;
  public static byte midiCount;
  private static int amrCount;
  private static int trackCount;
  private static String pathPrefix;
  private static String[] amrNames;
  private static byte currentAmr = 0;
  private static byte currentMidi = 0;
  private static boolean midiPlaying;
  public static Player[] midiPlayers;
  private static Player[] amrPlayers;
  public static boolean playing = false;
  private static boolean[] loopFlags;

  public SoundManager(String[] midiFiles, String[] amrFiles, boolean[] flags, String path)
  {
    midiNames = midiFiles;
    amrNames = amrFiles;
    loopFlags = flags;
    pathPrefix = path;
    midiCount = (byte)midiNames.length;
    amrCount = amrNames.length;
    midiPlayers = new Player[midiCount];
    amrPlayers = new Player[amrCount];
    trackCount = midiCount + amrCount;
    try
    {
      // Each player is realized and prefetched up front; if one fails, the loop stops and later
      // players of that kind stay null, so calls on them throw into the callers' catch blocks.
      for (int i = 0; i < midiPlayers.length; i++)
      {
        String fileName = new StringBuffer().append(pathPrefix).append(midiNames[i]).append(".mid").toString();
        midiPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
        midiPlayers[i].realize();
        midiPlayers[i].prefetch();
      }
      currentMidi = 0;
    }
    catch (MediaException e)
    {
    }
    catch (Exception e)
    {
    }
    try
    {
      for (int j = 0; j < amrPlayers.length; j++)
      {
        String fileName = new StringBuffer().append(pathPrefix).append(amrNames[j]).append(".amr").toString();
        amrPlayers[j] = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/amr");
        amrPlayers[j].realize();
        amrPlayers[j].prefetch();
      }
      currentAmr = 0;
    }
    catch (MediaException e)
    {
    }
    catch (Exception e)
    {
    }
  }

  public static final void playTrack(byte track, int loop)
  {
    // Any other track outside 0 to trackCount - 1 is ignored: with 3 MIDI and 2 AMR files, track 4
    // plays AMR clip 1 and track 5 does nothing.
    if (track == 100)
    {
      stopAll();
    }
    else if ((track > -1) && (track < trackCount) && (OptionsStore.sound))
    {
      try
      {
        // MIDI tracks come first, AMR tracks follow
        if (track < midiCount)
          playMidi(track, loop);
        else
          playAmr((byte)(track - midiCount));
      }
      catch (Exception e)
      {
      }
    }
  }

  public static final void playOnce(byte track)
  {
    // A loop value of 1 makes a MIDI track play once; AMR clips ignore it.
    playTrack(track, 1);
  }

  public static final void playAmr(byte index)
  {
    if (OptionsStore.sound)
    {
      try
      {
        // A clip whose loop flag is false does not interrupt an AMR clip that is still playing.
        if ((!loopFlags[index]) && (amrPlayers[currentAmr].getState() == Player.STARTED))
          return;
        // Both the current MIDI and AMR players are stopped before the new clip restarts from its
        // beginning.
        stopAll();
        amrPlayers[index].setMediaTime(0L);
        amrPlayers[index].start();
        currentAmr = index;
        // midiPlaying is false after an AMR start and true after a MIDI start; playMidi reads it to
        // choose which player to stop.
        midiPlaying = false;
      }
      catch (Exception e)
      {
      }
    }
  }

  public static final void playMidi(byte index, int loop)
  {
    int loopCount = 1;
    // Loop value 0 means a count of -1, which MMAPI treats as looping without end; any other value
    // plays once.
    if (loop == 0)
      loopCount = -1;
    if (OptionsStore.sound)
      try
      {
        try
        {
          // A still-playing AMR clip from the last start is stopped; otherwise the current MIDI
          // player is stopped, so only one of the two is stopped.
          if ((!midiPlaying) && (amrPlayers[currentAmr].getState() == Player.STARTED))
            amrPlayers[currentAmr].stop();
          else
            midiPlayers[currentMidi].stop();
          midiPlayers[index].setMediaTime(0L);
          midiPlayers[index].setLoopCount(loopCount);
          midiPlayers[index].start();
          // Only a MIDI start sets playing; stopAll clears it.
          playing = true;
          currentMidi = index;
          midiPlaying = true;
        }
        catch (MediaException e)
        {
        }
        catch (Exception e)
        {
        }
      }
      finally
      {
      }
  }

  /**
   * Each stop has its own try block, so a failure stopping one player still lets the other stop
   * and playing be cleared.
   */
  public static final void stopAll()
  {
    try
    {
      midiPlayers[currentMidi].stop();
    }
    catch (Exception e)
    {
    }
    try
    {
      amrPlayers[currentAmr].stop();
    }
    catch (Exception e)
    {
    }
    playing = false;
  }
}
