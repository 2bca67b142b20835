/*
 * Runs a thread that, while pendingCommand is nonzero and suspended is false, calls the canvas's
 * repeatAction with that command every delay milliseconds, and otherwise spins on yield.
 */
package dalrano;

public class RepaintThread extends Thread
{
  private boolean terminated = false;
  public int delay = 40;
  public volatile int pendingCommand = 0;
  public boolean enabled = false;
  public volatile boolean suspended = false;
  private GameCanvas canvas;

  public RepaintThread(GameCanvas canvas)
  {
    this.canvas = canvas;
    start();
  }

  public void run()
  {
    while (!this.terminated)
    {
      while ((this.pendingCommand == 0) || (this.suspended))
        Thread.yield();
      this.canvas.repeatAction(this.pendingCommand);
      try
      {
        Thread.sleep(this.delay);
      }
      catch (InterruptedException e)
      {
      }
    }
  }
}
