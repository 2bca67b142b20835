/*
 * Draws the loading screen, with a line of text, a progress bar and a loading label; each paint
 * also calls the MIDlet's step, which repaints this canvas again until loading ends.
 */
package dalrano;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends FullCanvas {
    private InduMIDlet midlet;

    public SplashCanvas(final InduMIDlet owner) {
        super();
        this.midlet = owner;
    }

    protected final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString("Miguel Dalrano", 88, 52,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xAAAAAA);
        // The bar grows 27 pixels per stage inside a 136-pixel frame, so stage 5 fills 135 pixels.
        g.fillRect(20, 104, 27 * this.midlet.stage, 7);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 104, 136, 7);
        g.setColor(0xCCCCCC);
        g.drawString("LOADING...", 88, 156,
                Graphics.HCENTER | Graphics.TOP);
        // Called after drawing, so the bar shows the stage reached before this step runs.
        this.midlet.step();
    }
}
