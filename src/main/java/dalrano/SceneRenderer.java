/*
 * Draws the scrolling background of a level: on levels whose mode is 1 a vertically repeating tile
 * with two columns of lane sprites, otherwise four stacked image layers that scroll horizontally
 * at different speeds. The constructor reads the current level's mode once and loads only that
 * scene's assets, while render reads the mode again on each call, so the other scene's images are
 * not loaded if the mode changes. scrollOffset drives both scenes and baseY places the lane
 * sprites; reset returns both to their starting values.
 */
package dalrano;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneRenderer
{
  private Image tileImage = null;
  private Image[] frameImages = null;
  private SpriteFrames laneSprite = null;
  public static int created = 0;
  public int pendingShift = 0;
  public int pendingFrame = 0;
  public int lastTick = 0;
  public int shiftX = 0;
  public int cursor = 0;
  public int elapsedTicks = 0;
  public int scrollOffset = 0;
  public int baseY = 10;
  private byte[][] laneData = null;
  private int[] laneIndex = null;
  public int maxTime;

  public SceneRenderer()
  {
    created = 0;
    if (GameScreen.levelModes[GameScreen.currentLevel] == 1)
      loadLanes();
    else
      loadFrames();
  }

  public final void reset()
  {
    this.elapsedTicks = 0;
    this.scrollOffset = 0;
    this.baseY = 10;
    this.maxTime = 1000000000;
  }

  private final void loadLanes()
  {
    this.laneData = new byte[2][8];
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 4; j++)
      {
        // random value from 0 to 3, repeated in the second half of the lane
        byte lane = (byte)((InduMIDlet.random.nextInt() >>> 1) % 99 / 25);
        this.laneData[i][j] = lane;
        this.laneData[i][(j + 4)] = lane;
      }
    // The fourth lane frame is 36 pixels wide, the others 24.
    byte[] widths = { 24, 24, 24, 36 };
    this.laneSprite = new SpriteFrames("p", 4, 0, 0, 4, 24, 72, true, widths);
    try
    {
      this.tileImage = Image.createImage("/dalrano/png/s.png");
    }
    catch (IOException e)
    {
      this.tileImage = null;
    }
  }

  private final void loadFrames()
  {
    this.frameImages = new Image[4];
    try
    {
      for (int i = 0; i < 4; i++)
        this.frameImages[i] = Image.createImage(new StringBuffer().append("/dalrano/png/f").append(i).append(".png").toString());
    }
    catch (IOException e)
    {
      this.frameImages = null;
    }
  }

  public final void render(Graphics graphics)
  {
    if (GameScreen.levelModes[GameScreen.currentLevel] == 1)
      drawTiles(graphics);
    else
      drawFrames(graphics);
  }

  private final void drawFrames(Graphics graphics)
  {
    int skyColor = 11200767;
    int top = 60;
    int height = 85;
    int bottom = 145;
    // Layer 0 starts at the sky top, layer 1 sits right under it, layer 3 ends at the bottom edge
    // 145 and layer 2 sits right above layer 3.
    int[] rowY = { top, top + this.frameImages[0].getHeight(), bottom - this.frameImages[3].getHeight() - this.frameImages[2].getHeight(), bottom - this.frameImages[3].getHeight() };
    int[] widths = { this.frameImages[0].getWidth(), this.frameImages[1].getWidth(), this.frameImages[2].getWidth(), this.frameImages[3].getWidth() };
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(skyColor);
    graphics.fillRect(0, top, 176, height);
    // each layer scrolls slower by its divisor
    int[] divisors = { 64, 40, 4, 1 };
    for (int i = 0; i < 4; i++)
    {
      int divisor = divisors[i];
      // With an image 176 wide, divisor 4 and scrollOffset 1000, 1000 % 704 is 296 and 296 / 4 is
      // 74, so the layer starts at x -74; a second copy is drawn one image width to its right.
      int offsetX = -(this.scrollOffset % (this.frameImages[i].getWidth() * divisor)) / divisor;
      graphics.drawImage(this.frameImages[i], offsetX, rowY[i], Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.frameImages[i], offsetX + widths[i], rowY[i], Graphics.TOP | Graphics.LEFT);
    }
  }

  private final void drawTiles(Graphics graphics)
  {
    int tileHeight = this.tileImage.getHeight();
    // Two rows beyond what fits on the screen cover the row drawn above the top and the partial
    // row at the bottom.
    int rows = 208 / tileHeight + 2;
    // Shift binds after the subtraction, so this is (176 - width) / 2, centering the tile.
    int tileX = 176 - this.tileImage.getWidth() >> 1;
    int color = 11184810;
    int reach = this.laneSprite.frameHeight - 60;
    graphics.setColor(color);
    graphics.fillRect(0, 0, 176, 208);
    // Unary minus binds first, so this is the scroll offset modulo the tile height: with height 32
    // and scrollOffset 70, -70 / 32 is -2, times 32 is -64, plus 70 gives 6.
    int tileOffset = -this.scrollOffset / tileHeight * tileHeight + this.scrollOffset;
    for (int i = 0; i < rows; )
    {
      graphics.drawImage(this.tileImage, tileX, tileHeight * (i - 1) + tileOffset, Graphics.TOP | Graphics.LEFT);
      i++;
    }
    for (int i = 0; i < 8; i++)
    {
      // Rows are 60 pixels apart, and row 5 sits at baseY with rows 0 to 4 above it.
      int laneY = (i - 5) * 60 + this.baseY;
      // Rows whose sprite and reach end above the screen, or that start below its bottom, are not
      // drawn.
      if ((laneY + this.laneSprite.frameHeight + reach <= -1) || (laneY >= 208))
        continue;
      byte leftLane = this.laneData[0][i];
      this.laneSprite.draw(graphics, leftLane, 0, laneY, 0, 0);
      byte rightLane = this.laneData[1][i];
      // The right column is drawn at the screen's right edge, x 176, with different draw arguments
      // from the left column.
      this.laneSprite.draw(graphics, rightLane, 176, laneY, -1, 32);
    }
  }
}
