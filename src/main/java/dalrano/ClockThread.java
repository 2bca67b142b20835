/*
 * Runs as a background thread that repaints the canvas on each pass of its loop and keeps a
 * minutes-and-seconds clock, counting up or down by adding the tick interval to a millisecond
 * accumulator. While paused it spins on yield without repainting. Counting down on a level whose
 * mode is 1 sets GameScreen.state to 2 and deactivates the clock once the time reaches zero,
 * unless GameScreen.subState is 13.
 */
package dalrano;

import com.nokia.mid.ui.FullCanvas;

public class ClockThread extends Thread
{
  private FullCanvas canvas;
  public boolean running;
  public boolean paused;
  public boolean countUp;
  private int tickInterval;
  public boolean active;
  public int minutes = 0;
  public int seconds = 0;
  public int msAccum = 0;

  public ClockThread(FullCanvas canvas, int tickInterval)
  {
    this.canvas = canvas;
    this.tickInterval = tickInterval;
    this.active = true;
    this.running = true;
    this.paused = false;
    this.countUp = true;
    // The thread starts only after every field above is set, so its first loop pass reads
    // initialized state.
    start();
  }

  public void setTime(int minutes, int seconds, boolean countUp)
  {
    this.msAccum = 0;
    this.seconds = seconds;
    this.minutes = minutes;
    this.countUp = countUp;
  }

  public void setInterval(int tickInterval)
  {
    this.tickInterval = tickInterval;
  }

  public void run()
  {
    while (this.running)
    {
      while (this.paused)
        Thread.yield();
      this.canvas.repaint();
      if (this.active)
      {
        if (!this.countUp)
        {
          this.msAccum += this.tickInterval;
          // The test is strictly greater than 1000, so at an 80 ms interval a second passes after
          // 13 ticks (1040 ms), leaving 40 ms in the accumulator.
          if (this.msAccum > 1000)
          {
            this.msAccum -= 1000;
            this.seconds -= 1;
            if (this.seconds < 0)
            {
              this.seconds += 60;
              this.minutes -= 1;
            }
          }
          // countdown reached zero
          if ((GameScreen.levelModes[GameScreen.currentLevel] == 1) && (GameScreen.subState != 13) && (this.minutes < 1) && (this.seconds < 1))
          {
            GameScreen.state = 2;
            this.active = false;
          }
        }
        else
        {
          this.msAccum += this.tickInterval;
          if (this.msAccum > 1000)
          {
            this.msAccum -= 1000;
            this.seconds += 1;
            if (this.seconds > 59)
            {
              this.seconds -= 60;
              this.minutes += 1;
            }
          }
        }
      }
      try
      {
        Thread.sleep(this.tickInterval);
      }
      catch (InterruptedException e)
      {
      }
    }
  }
}
