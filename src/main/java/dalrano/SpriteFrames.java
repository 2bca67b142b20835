/*
 * Cuts animation frames out of one sheet image, with an optional pre-mirrored copy whose name ends
 * in _flip. The constructor loads the images and precomputes each frame's top-left offset in the
 * sheet. draw clips the screen to the frame's size and draws the whole sheet shifted by that
 * offset, so only the chosen frame shows. Frames share one width unless per-frame widths are
 * given, in which case frameWidth is rewritten for each frame used.
 */
package dalrano;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrames {
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    /**
     * Per-frame widths; when given, they set frameCount and override the default width.
     */
    public byte[] frameWidths;
    public byte[] offsetY;
    public short[] offsetX;
    private Image image;
    private Image flippedImage;
    private String imageName;
    /**
     * Whether a _flip image was requested; when false, draw with a non-zero flip draws nothing.
     */
    private boolean mirrored;

    public SpriteFrames(final String name, final int count,
                        final int marginLeft, final int marginTop,
                        final int columns, final int defaultWidth,
                        final int defaultHeight, final boolean flip,
                        final byte[] widths) {
        int row = 0;
        int column = 0;
        int x = 0;
        this.imageName = name;
        this.frameWidth = defaultWidth;
        this.frameHeight = defaultHeight;
        this.frameWidths = widths;
        this.frameCount = count;
        this.mirrored = flip;

        try {
            this.image = Image.createImage(
                    "/dalrano/png/" + this.imageName + ".png");
            if (this.mirrored) {
                this.flippedImage = Image.createImage(
                        "/dalrano/png/" + this.imageName + "_flip.png");
            } else {
                this.flippedImage = null;
            }
        } catch (Exception e) {
            this.image = null;
            this.flippedImage = null;
        }

        if (this.frameWidths != null) {
            this.frameCount = this.frameWidths.length;
        }
        this.offsetX = new short[this.frameCount];
        this.offsetY = new byte[this.frameCount];

        // frames are laid out left to right, wrapping after the given number of columns
        for (int i = 0; i < this.frameCount; ++i) {
            // Offsets are cast to byte and short, so Y positions must stay within 127 and X within
            // 32767. Example: four 16x20 frames in 3 columns with margins 2 and 1 land at (2,1),
            // (18,1), (34,1) and (2,21).
            this.offsetY[i] = (byte) (row * this.frameHeight + marginTop);
            this.offsetX[i] = (short) (x + marginLeft);
            if (this.frameWidths != null) {
                this.frameWidth = this.frameWidths[i];
            }
            x += this.frameWidth;
            column++;
            if (column > columns - 1) {
                x = 0;
                column = 0;
                row++;
            }
        }
    }

    public final void draw(final Graphics graphics, final int frame,
                           int x, int y,
                           final int flip, final int anchor) {
        // The shared frameWidth field takes the frame's own width before alignment and clipping.
        if (this.frameWidths != null) {
            this.frameWidth = this.frameWidths[frame];
        }
        // high nibble: horizontal alignment, low nibble: vertical (0 = start, 1 = center, 2 = end)
        final byte horizontal = (byte) (anchor >> 4 & 0xF);
        final byte vertical = (byte) (anchor & 0xF);
        if (horizontal == 1) {
            x -= this.frameWidth >> 1;
        } else if (horizontal == 2) {
            x -= this.frameWidth;
        }
        // Example: anchor 0x11 with a 16x20 frame at (50,40) moves the top-left to (42,30).
        if (vertical == 1) {
            y -= this.frameHeight >> 1;
        } else if (vertical == 2) {
            y -= this.frameHeight;
        }
        try {
            graphics.setClip(x, y, this.frameWidth, this.frameHeight);
            if (flip == 0) {
                // The sheet is drawn at minus the frame's offset, so the frame lands at (x, y)
                // inside the clip.
                graphics.drawImage(this.image, x - this.offsetX[frame],
                        y - this.offsetY[frame], Graphics.LEFT | Graphics.TOP);
            } else if (this.mirrored) {
                graphics.drawImage(this.flippedImage,
                        x - this.offsetX[frame], y - this.offsetY[frame],
                        Graphics.LEFT | Graphics.TOP);
            }
            // Restores the full 176x208 clip for later drawing.
            graphics.setClip(0, 0, 176, 208);
        } catch (Exception e) {
        }
    }
}
