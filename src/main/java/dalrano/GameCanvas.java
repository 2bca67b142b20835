/*
 * Dispatches painting and key events by screenState to the menu screen or the game session, and
 * offers static helpers that draw byte-coded text with bitmap fonts. Text is an array of frame
 * indexes into a SpriteFrames font, where 100 is a space and 42 and 43 are marker glyphs that can
 * bounce. drawText measures, wraps and draws such text, drawPage pages it through splitPages, and
 * joinBytes concatenates arrays of it. The canvas owns a ClockThread that repaints it every 80 ms
 * and a RepaintThread that repeats a pending key action through repeatAction.
 */
package dalrano;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenState 0 routes painting and keys to midlet.menuScreen and 1 routes them to
 * midlet.session; other values draw nothing and ignore keys.
 */
public class GameCanvas extends FullCanvas
{
  /**
   * Index of the page drawPage shows; that page starts at line page * linesPerPage.
   */
  public static int page = 0;
  /**
   * Swings between -2 and 2: from 0 with step 1 it goes 1, 2, then the step flips on the next
   * call, giving 1, 0, -1, -2, and back up.
   */
  private static int bounceOffset = 0;
  private static int bounceStep = 1;
  public static boolean bounceEnabled = false;
  /**
   * Flipped on each paint; drawText advances the bounce only while it is true, so the bounce moves
   * only in alternate paints.
   */
  public static boolean tick = true;
  public static boolean blinking = false;
  public static boolean flashing = false;
  /**
   * Pixel widths indexed by glyph code; drawText subtracts one pixel of overlap from each width
   * when it advances.
   */
  private static final byte[] mainFontWidths = { 7, 6, 5, 6, 6, 5, 6, 5, 7, 6, 7, 7, 6, 7, 6, 6, 6, 7, 4, 6, 7, 6, 9, 8, 7, 7, 7, 7, 6, 6, 7, 7, 9, 7, 8, 7, 7, 6, 4, 7, 7, 6, 8, 8, 4, 4, 4, 4, 8, 4, 7, 7, 6, 6, 4, 10, 9, 8, 7 };
  public static final SpriteFrames mainFont = new SpriteFrames("a", 62, 0, 0, 5, 7, 9, false, mainFontWidths);
  public static final SpriteFrames secondFont = new SpriteFrames("a2", 62, 0, 0, 5, 7, 9, false, mainFontWidths);
  public static final byte[] thirdFontWidths = { 9, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 8, 7, 8, 7, 8, 7, 9, 4, 8, 9, 7, 11, 10, 9, 9, 9, 9, 7, 8, 9, 9, 11, 9, 9, 8, 9, 6, 5, 7, 9, 9, 8, 8, 4 };
  public static final SpriteFrames thirdFont = new SpriteFrames("ag", 45, 0, 0, 5, 9, 12, false, thirdFontWidths);
  public ClockThread clock;
  public byte screenState;
  public RepaintThread repaintThread;
  private InduMIDlet midlet;
  public Image backgroundImage = null;

  public GameCanvas(InduMIDlet midlet)
  {
    this.midlet = midlet;
    this.screenState = 0;
    // The clock sleeps 80 ms per loop, so it also repaints the canvas about every 80 ms.
    this.clock = new ClockThread(this, 80);
    this.repaintThread = new RepaintThread(this);
    // Milliseconds between repeated actions while a command is pending.
    this.repaintThread.delay = 30;
    try
    {
      this.repaintThread.start();
    }
    catch (RuntimeException e)
    {
    }
  }

  protected void paint(Graphics graphics)
  {
    tick = !tick;
    switch (this.screenState)
    {
    case 0:
      // Painting resumes the clock, so a clock that was paused restarts as soon as either screen
      // is painted.
      this.clock.paused = false;
      try
      {
        // Runtime errors from the menu are swallowed here, while errors from the session render
        // below reach the caller.
        this.midlet.menuScreen.render(graphics);
      }
      catch (RuntimeException e)
      {
      }
      break;
    case 1:
      this.clock.paused = false;
      this.midlet.session.render(graphics);
    }
  }

  public final void drawIntro(Graphics graphics, int state)
  {
    // Dropping the menu overlay keeps it from being drawn over the intro.
    if ((this.midlet.menuScreen != null) && (this.midlet.menuScreen.overlay != null))
      this.midlet.menuScreen.overlay = null;
    if (this.backgroundImage == null)
      try
      {
        // The image is loaded once and cached; on failure it stays null and loading is tried again
        // on the next call.
        this.backgroundImage = Image.createImage("/dalrano/png/ss2.png");
      }
      catch (IOException e)
      {
        this.backgroundImage = null;
      }
    this.clock.paused = false;
    this.clock.setInterval(80);
    // The color is saved and restored so the caller's drawing color is unchanged after the intro.
    int color = graphics.getColor();
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    // The image is centered at 88, 104, the middle of the 176 by 208 area cleared above.
    graphics.drawImage(this.backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    graphics.setColor(color);
  }

  protected void keyPressed(int keyCode)
  {
    switch (this.screenState)
    {
    case 0:
      this.midlet.menuScreen.onKey(keyCode);
      break;
    case 1:
      try
      {
        this.midlet.session.handleKey(keyCode);
      }
      catch (RuntimeException e)
      {
      }
    }
  }

  public final int mapKey(int keyCode)
  {
    // soft keys map to fixed codes
    if (keyCode == -6)
      return KEY_NUM4;
    if (keyCode == -7)
      return KEY_NUM6;
    // Any other key returns the canvas's game action for that key.
    return getGameAction(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    // Only the game session reacts to key releases; the menu ignores them.
    if (this.screenState == 1)
      this.midlet.session.resetPlayerAction(keyCode);
  }

  public void repeatAction(int keyCode)
  {
    if (this.screenState == 1)
      this.midlet.session.handleAction(keyCode);
  }

  /**
   * Returns the decimal digits of the absolute value, left-padded with zeros to minDigits: for -42
   * and 4 the buffer is 00000000042, its last four chars 0042 give {0, 0, 4, 2}, and the sign is
   * dropped.
   */
  public static final byte[] toDigits(int value, int minDigits)
  {
    String digits = String.valueOf(Math.abs(value));
    int count = Math.max(digits.length(), minDigits);
    char[] chars = new char[count];
    byte[] result = new byte[count];
    StringBuffer buffer = new StringBuffer().append("000000000").append(digits);
    buffer.getChars(buffer.length() - count, buffer.length(), chars, 0);
    for (int j = 0; j < count; j++)
      result[j] = (byte)Character.digit(chars[j], 10);
    return result;
  }

  public static final void drawText(Graphics graphics, byte[] text, int x, int y, byte anchor, SpriteFrames font)
  {
    // The bounce advances on each drawText call made while tick is true, so several texts drawn in
    // one paint each move it one step.
    if ((bounceEnabled) && (tick))
    {
      if (Math.abs(bounceOffset) > 1)
        bounceStep = -bounceStep;
      bounceOffset += bounceStep;
    }
    int length = text.length;
    int lineGap = 3;
    int spaceWidth = 4;
    int width = 0;
    int offsetX = 0;
    int breakAt = -1;
    // One pixel is subtracted per glyph so neighbouring glyphs share a column.
    int overlap = 1;
    int hasMarker = 0;
    // byte 100 is a space
    try
    {
      for (int i = 0; i < length; i++)
      {
        byte ch = text[i];
        // A marker glyph counts toward the width like any other glyph but disables wrapping below.
        if (ch == 42)
        {
          hasMarker = 1;
          width += font.frameWidths[ch] - overlap;
        }
        else
        {
          if (ch == 100)
          {
            width += spaceWidth;
            breakAt = i;
            continue;
          }
          width += font.frameWidths[ch] - overlap;
        }
      }
    }
    catch (RuntimeException e)
    {
      // A glyph code outside the width table ends measuring at that glyph and adds 4 pixels for
      // it.
      width += 4;
    }
    // too wide for the screen: wrap at the first space from the middle on
    if ((width > 176) && (breakAt != -1) && (hasMarker == 0))
    {
      // breakAt already holds the last space of the text; this takes the first space at or after
      // the middle instead, and keeps the last space if none follows the middle.
      for (int i = length >> 1; i < length; i++)
      {
        if (text[i] == 100)
        {
          breakAt = i;
          break;
        }
      }
      byte[] firstLine = new byte[breakAt];
      // The second line starts with the space byte itself, so it draws with a 4-pixel lead.
      byte[] secondLine = new byte[length - breakAt];
      for (byte i = 0; i < breakAt; i++)
        firstLine[i] = text[i];
      for (byte i = 0; i < length - breakAt; i++)
        secondLine[i] = text[(i + breakAt)];
      // Each half sits (frameHeight + 3) / 2 pixels above or below y, and is itself wrapped again
      // if it is still wider than 176.
      drawText(graphics, firstLine, x, y - (font.frameHeight + lineGap >> 1), anchor, font);
      drawText(graphics, secondLine, x, y + (font.frameHeight + lineGap >> 1), anchor, font);
      return;
    }
    // The high nibble of anchor chooses alignment: 0 starts the text at x, 1 centers it on x, 2
    // ends it at x; the low nibble goes to font.draw as flags, so drawTitle's 16 means centered
    // with flags 0.
    byte align = (byte)(anchor >> 4 & 0xF);
    byte flags = (byte)(anchor & 0xF);
    switch (align)
    {
    case 1:
      offsetX = -(width >> 1);
      break;
    case 2:
      offsetX = -width;
    }
    for (int i = 0; i < length; i++)
    {
      byte ch = 0;
      try
      {
        ch = text[i];
      }
      catch (RuntimeException e)
      {
        e.printStackTrace();
      }
      if (ch != 100)
      {
        int bounce = 0;
        // Glyph 43 moves opposite to glyph 42, so a pair framing a text bounces in and out
        // together.
        if ((bounceEnabled) && ((ch == 42) || (ch == 43)))
          if (ch == 43)
            bounce = -bounceOffset;
          else
            bounce = bounceOffset;
        font.draw(graphics, ch, x + offsetX + bounce, y, 0, flags);
        offsetX += font.frameWidths[ch] - overlap;
      }
      else
      {
        offsetX += spaceWidth;
      }
    }
  }

  public static final void drawTitle(Graphics graphics, boolean alternate)
  {
    int textY = 174;
    // Record 33 is the default title and record 32 the alternate, drawn centered at x 88.
    byte[] text = InduMIDlet.texts.getRecord((short)33);
    if (alternate)
      text = InduMIDlet.texts.getRecord((short)32);
    drawText(graphics, text, 88, textY, (byte)16, mainFont);
  }

  /**
   * Draws up to linesPerPage lines of the current page centered on x 88, and returns true when
   * this page has an empty line slot or the next page would start past the last line.
   */
  public static final boolean drawPage(Graphics graphics, byte[] text, int top, int linesPerPage, int lineLength, int lineHeight, byte anchor, SpriteFrames font)
  {
    boolean lastPage = false;
    byte[][] pageLines = splitPages(text, lineLength);
    for (int i = 0; i < linesPerPage; )
    {
      if (page * linesPerPage + i < pageLines.length)
      {
        byte[] line = pageLines[(i + page * linesPerPage)];
        try
        {
          drawText(graphics, line, 88, top + i * lineHeight, anchor, font);
        }
        catch (RuntimeException e)
        {
        }
      }
      else
      {
        lastPage = true;
      }
      i++;
    }
    if ((page + 1) * linesPerPage >= pageLines.length)
      lastPage = true;
    return lastPage;
  }

  public static final byte[][] splitPages(byte[] text, int lineLength)
  {
    int separator = 100;
    int length = text.length;
    int[] breaks = new int[length / lineLength + 5];
    int count = 0;
    int pos = lineLength;
    // each line ends after the last space within lineLength bytes
    while (pos < length)
    {
      while (text[pos] != separator)
        pos--;
      breaks[count] = (pos + 1);
      pos++;
      count++;
      pos = breaks[(count - 1)] + lineLength;
      if (pos > length - 1)
      {
        breaks[count] = length;
        count++;
      }
    }
    // a text no longer than one line is that line alone
    if (count == 0)
      breaks[count++] = length;
    byte[][] lines = new byte[count][];
    lines[0] = copyRange(text, 0, breaks[0]);
    for (pos = 1; pos < count; )
    {
      lines[pos] = copyRange(text, breaks[(pos - 1)], breaks[pos]);
      pos++;
    }
    return lines;
  }

  /**
   * Copies the half-open range from up to but not including to; equal bounds give an empty array.
   */
  public static final byte[] copyRange(byte[] source, int from, int to)
  {
    byte[] result = new byte[to - from];
    int out = 0;
    for (int j = from; j < to; )
    {
      result[out] = source[j];
      out++;
      j++;
    }
    return result;
  }

  /**
   * Concatenates first and second; with wrap the result is framed as 43, space, first, second,
   * space, 42, the two markers that bounce in opposite directions in drawText.
   */
  public static final byte[] joinBytes(byte[] first, byte[] second, boolean wrap)
  {
    byte[] suffix = { 100, 42 };
    byte[] prefix = { 43, 100 };
    byte[] space = { 100 };
    byte firstLength = (byte)first.length;
    byte secondLength = (byte)second.length;
    byte[] result = new byte[firstLength + secondLength];
    for (int k = 0; k < firstLength; )
    {
      result[k] = first[k];
      k++;
    }
    for (int k = 0; k < secondLength; )
    {
      result[(k + firstLength)] = second[k];
      k++;
    }
    if (wrap)
      result = joinBytes(joinBytes(prefix, result, false), suffix, false);
    return result;
  }
}
