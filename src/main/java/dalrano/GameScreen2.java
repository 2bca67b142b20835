/*
 * Drives the screens around the game. onKey turns each key press into a step of the state machine
 * held in state, either moving between screens or walking menuIndex. render draws whichever screen
 * state selects onto a 176x208 canvas. The key handlers and render share state, menuIndex,
 * lastPage, lines and scrollY: render writes lastPage and advances scrollY, and the key handlers
 * read them, so a page turn acts on the page last drawn. begin must run before the first render to
 * choose between the splash and the main menu.
 */
package dalrano;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen state machine. 0 shows ps.png, 1 waits for key 5, 2 is the main menu, 3 is paged
 * text, 4 is a text list, 5 is scrolling lines, 6 shows the high score, and 11 asks before
 * quitting.
 */
class GameScreen2 {
    /**
     * Owner whose canvas supplies repaint, the clock, key mapping and intro drawing, and whose
     * quit and backToMenu end this screen's flow.
     */
    private final InduMIDlet midlet;
    /**
     * Public so the MIDlet can force a screen after building this object, as startGame does with 2
     * and 6.
     */
    public byte state;
    private int counter = 0;
    private boolean resumed = false;
    /**
     * Set by each render in state 3 from drawPage's result; moveDown reads it to choose between
     * turning the page and returning to the menu.
     */
    private boolean lastPage = false;
    private boolean locked = false;
    private boolean dirty = false;
    public boolean paused = false;
    public boolean quit = false;
    public boolean blink = false;
    /**
     * Index into labels and enabled; it starts at 1 because entry 0 is disabled and navigation
     * stops only on enabled entries.
     */
    public int menuIndex = 1;
    public boolean ready = false;
    public int scrollTarget = 0;
    public int frameCounter = 0;
    public int tick = 0;
    public int stepCount = 0;
    public int phase = 0;
    public int travel = 0;
    public int speed = 1;
    /**
     * Lines for state 5; null outside that screen, filled by select and cleared by moveUp, so
     * render in state 5 relies on select having run first.
     */
    private byte[][] lines = null;
    public boolean visible = true;
    /**
     * Holds the background image; drawSplash and begin(true) leave ss.png here, so drawBackground
     * can draw it without reloading.
     */
    public Image overlay = null;
    public boolean fading = false;
    public boolean waiting = false;
    public boolean active = true;
    public boolean[] keysHeld = {
            false, false, false, false, false
    };
    /**
     * Parallel to enabled: labels[i] is the caption of entry i and enabled[i] says whether
     * left/right navigation may stop on it.
     */
    private byte[][] labels = new byte[9][];
    public boolean[] enabled = new boolean[9];
    public int cursor = 0;
    public int highScore = 0;
    public int score = 0;
    public int subState = 0;
    private boolean scrolling = false;
    private boolean running = true;
    /**
     * Scroll offset for state 5, set to 28 on entry and raised by 2 on each render.
     */
    public int scrollY = 0;

    public GameScreen2(final InduMIDlet midlet) {
        super();

        this.midlet = midlet;
        // Entries 7 and 8 take records 8 and 7, so the index and the record number differ there;
        // entries 0, 5 and 7 are disabled, leaving 1, 2, 3, 4, 6 and 8 reachable.
        this.labels[0] = InduMIDlet.texts.getRecord((short) 0);
        this.enabled[0] = false;
        this.labels[1] = InduMIDlet.texts.getRecord((short) 1);
        this.enabled[1] = true;
        this.labels[2] = InduMIDlet.texts.getRecord((short) 2);
        this.enabled[2] = true;
        this.labels[3] = InduMIDlet.texts.getRecord((short) 3);
        this.enabled[3] = true;
        this.labels[4] = InduMIDlet.texts.getRecord((short) 4);
        this.enabled[4] = true;
        this.labels[5] = InduMIDlet.texts.getRecord((short) 5);
        this.enabled[5] = false;
        this.labels[6] = InduMIDlet.texts.getRecord((short) 6);
        this.enabled[6] = true;
        this.labels[7] = InduMIDlet.texts.getRecord((short) 8);
        this.enabled[7] = false;
        this.labels[8] = InduMIDlet.texts.getRecord((short) 7);
        this.enabled[8] = true;
        this.menuIndex = 1;
    }

    /**
     * A false flag starts at the splash (state 0), as the MIDlet does while loading; true goes
     * straight to the main menu with entry 1 selected and ss.png preloaded. Either way the high
     * score is copied from OptionsStore so that state 6 shows the stored value.
     */
    public final void begin(final boolean flag) {
        this.subState = 1;
        this.highScore = OptionsStore.highScore;
        if (!flag) {
            this.state = 0;
        } else {
            this.state = 2;
            this.menuIndex = 1;
            try {
                this.overlay = Image.createImage("/dalrano/png/ss.png");
            } catch (IOException ioe) {
                this.overlay = null;
            }
        }
    }

    /**
     * Right-side action: in state 11 it confirms quitting, in state 3 it turns the page until
     * drawPage has reported the last one and then returns to the menu, and in state 2 it steps to
     * the next enabled entry.
     */
    private final void moveDown() {
        switch (this.state) {
            case 11:
                this.midlet.quit();
                break;

            case 3:
                if (!this.lastPage) {
                    GameCanvas.page++;
                    break;
                }
                // On the last page this leaves without clearing GameCanvas.page; select resets
                // page to 0 when the screen is opened again.
                this.state = 2;
                break;

            case 2:
                // Wraps past the end and skips disabled entries: from 4 it skips 5 and lands on 6;
                // from 8 it wraps to 0, skips it and lands on 1. The loop ends only because some
                // entry is enabled.
                do {
                    ++this.menuIndex;
                    if (this.menuIndex == this.enabled.length) {
                        this.menuIndex = 0;
                    }
                } while (!this.enabled[this.menuIndex]);
                break;
        }
    }

    /**
     * Back action: each sub-screen returns to state 2, calling reset(-30, 58) to re-arm the menu's
     * shared values and playing sound 0, while state 2 steps to the previous enabled entry.
     */
    private final void moveUp() {
        switch (this.state) {
            case 6:
                SoundManager.playOnce((byte) 0);
                this.state = 2;
                reset(-30, 58);
                break;

            case 5:
                SoundManager.playOnce((byte) 0);
                // Dropping lines frees them; select builds a new list when the screen is reopened.
                this.lines = null;
                this.state = 2;
                reset(-30, 58);
                break;

            case 3:
                this.lastPage = false;
                // Pages back while earlier pages remain; only from page 0 does it leave for the
                // menu.
                if (GameCanvas.page > 0) {
                    --GameCanvas.page;
                    break;
                }
                GameCanvas.page = 0;
                this.state = 2;
                reset(-30, 58);
                SoundManager.playOnce((byte) 0);
                break;

            case 11:
                this.state = 2;
                reset(-30, 58);
                SoundManager.playOnce((byte) 0);
                break;

            case 4:
                this.state = 2;
                reset(-30, 58);
                SoundManager.playOnce((byte) 0);
                break;

            case 2:
                // Mirror of moveDown: from 1 it steps to 0, which is disabled, wraps to 8 and
                // stops there.
                do {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = this.enabled.length - 1;
                    }
                } while (!this.enabled[this.menuIndex]);
                break;
        }
    }

    /**
     * States 0 and 1 react only to the 5 key, and each press moves one state on, so the splash
     * takes two presses to reach the menu. Other states test right, left and fire in that order.
     * Right and left accept the mapped game action, the 6 or 4 key, or a raw code; fire also
     * accepts 5. Every call ends with a repaint, even when the key changed nothing.
     */
    public final void onKey(int key) {
        switch (this.state) {
            case 0:
                if (Canvas.KEY_NUM5 == key) {
                    this.state = 1;
                    break;
                }
                break;
            case 1:
                if (Canvas.KEY_NUM5 == key) {
                    // Entering the menu unpauses the canvas clock and sets its interval to 80, the
                    // same value startGame uses.
                    this.state = 2;
                    reset(-30, 58);
                    this.menuIndex = 1;
                    this.midlet.menu.clock.paused = false;
                    this.midlet.menu.clock.setInterval(80);
                    SoundManager.playOnce((byte) 0);
                    break;
                }
                break;
            default:
                if (Canvas.RIGHT == this.midlet.menu.mapKey(key)
                        || Canvas.KEY_NUM6 == key || key == -7) {
                    this.moveDown();
                }
                if (Canvas.LEFT == this.midlet.menu.mapKey(key)
                        || Canvas.KEY_NUM4 == key || key == -6) {
                    this.moveUp();
                }
                if (Canvas.KEY_NUM5 == key || Canvas.FIRE == this.midlet.menu.mapKey(key)
                        || key == -5) {
                    select();
                    break;
                }
                break;
        }
        this.midlet.menu.repaint();
    }

    /**
     * Clears the whole 176x208 screen to black on each call, then draws only the current state's
     * screen. bounceEnabled is cleared first and set again only in state 2, so it is true only
     * while the main menu is drawn.
     */
    public final void render(final Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        GameCanvas.bounceEnabled = false;
        switch (this.state) {
            case 0:
                this.drawSplash(g);
                break;

            case 1: {
                this.drawBackground(g);
                // The clock is unpaused on every frame of this state, and the title is drawn only
                // on frames where GameCanvas.tick is true.
                this.midlet.menu.clock.paused = false;
                if (GameCanvas.tick) {
                    GameCanvas.drawTitle(g, true);
                    break;
                }
                break;
            }

            case 2: {
                this.drawBackground(g);
                GameCanvas.bounceEnabled = true;
                final byte[] array = new byte[0];
                byte[] text;
                // Entries 4 and 5 show the current on/off text for sound and vibration instead of
                // a fixed label.
                if (this.menuIndex == 4) {
                    text = InduMIDlet.texts.getRecord(OptionsStore.sound ? (short) 4 : (short) 9);
                } else if (this.menuIndex == 5) {
                    text = InduMIDlet.texts.getRecord(OptionsStore.vibration ? (short) 5 : (short) 10);
                } else {
                    text = this.labels[this.menuIndex];
                }
                GameCanvas.drawText(g, GameCanvas.joinBytes(text, array, true),
                        88, 156, (byte) 17, GameCanvas.thirdFont);
                break;
            }

            case 3:
                this.midlet.menu.drawIntro(g, 0);
                // The return value says whether this page is the last; moveDown reads it on the
                // next key press.
                this.lastPage = GameCanvas.drawPage(g,
                        this.midlet.texts.records[25], 34, 7, 28, 17,
                        (byte) 16, GameCanvas.mainFont);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 13),
                        5, 203, (byte) 2, GameCanvas.mainFont);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 14),
                        171, 203, (byte) 34, GameCanvas.mainFont);
                break;

            case 4: {
                // One byte array is reused as a one-character text under each heading and changed
                // between draws, so each drawText must consume it before the next assignment.
                final byte[] array2 = {5};
                this.midlet.menu.drawIntro(g, 2);
                // Each heading and its line take 12 + 24 pixels, so the four pairs sit at y 28/40,
                // 64/76, 100/112 and 136/148.
                int y = 28;
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 23),
                        88, y, (byte) 16, GameCanvas.mainFont);
                y += 12;
                GameCanvas.drawText(g, array2, 88, y,
                        (byte) 16, GameCanvas.thirdFont);
                y += 24;
                array2[0] = 8;
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 24),
                        88, y, (byte) 16, GameCanvas.mainFont);
                y += 12;
                GameCanvas.drawText(g, array2, 88, y,
                        (byte) 16, GameCanvas.thirdFont);
                y += 24;
                array2[0] = 6;
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 22),
                        88, y, (byte) 16, GameCanvas.mainFont);
                y += 12;
                GameCanvas.drawText(g, array2, 88, y,
                        (byte) 16, GameCanvas.thirdFont);
                y += 24;
                array2[0] = 4;
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 21),
                        88, y, (byte) 16, GameCanvas.mainFont);
                y += 12;
                GameCanvas.drawText(g, array2, 88, y,
                        (byte) 16, GameCanvas.thirdFont);
                y += 24;
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 13),
                        5, 203, (byte) 2, GameCanvas.mainFont);
                break;
            }

            case 5: {
                final int lineHeight = 17;
                final int count = this.lines.length;
                this.midlet.menu.drawIntro(g, 3);

                for (int line = 0; line < count; ++line) {
                    if (176 + line * lineHeight - this.scrollY - 10 > 0
                            && 208 + line * lineHeight - this.scrollY < 188) {
                        GameCanvas.drawText(g, this.lines[line],
                                88, 208 + line * lineHeight - this.scrollY,
                                (byte) 16, GameCanvas.mainFont);
                    }
                }
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 13),
                        5, 203, (byte) 2, GameCanvas.mainFont);

                // Advances 2 pixels per render with no upper bound, so the speed follows the
                // repaint rate and the list keeps moving until the user backs out.
                this.scrollY += 2;
                break;
            }

            case 6:
                this.midlet.menu.drawIntro(g, 1);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 30),
                        88, 52, (byte) 17, GameCanvas.thirdFont);
                // Shows the high score copied in begin or startGame, formatted by toDigits with a
                // width of 8.
                GameCanvas.drawText(g, GameCanvas.toDigits(this.highScore, 8),
                        88, 104, (byte) 17, GameCanvas.thirdFont);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 19),
                        5, 203, (byte) 2, GameCanvas.mainFont);
                break;

            case 11:
                this.midlet.menu.drawIntro(g, 2);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 18),
                        88, 104, (byte) 17, GameCanvas.thirdFont);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 20),
                        5, 203, (byte) 2, GameCanvas.mainFont);
                GameCanvas.drawText(g, this.midlet.texts.getRecord((short) 19),
                        171, 203, (byte) 34, GameCanvas.mainFont);
                break;
        }
    }

    /**
     * Acts only on the main menu (state 2), so the fire key does nothing on other screens;
     * menuIndex picks the next screen or the setting to toggle.
     */
    private final void select() {
        if (this.state == 2) {
            switch (this.menuIndex) {
                case 1:
                    // Entry 1 clears the score and calls the MIDlet's backToMenu, which switches
                    // the canvas to screen state 1, loads the session resources and drops this
                    // object.
                    this.score = 0;
                    this.subState = 0;
                    this.active = false;
                    SoundManager.playOnce((byte) 0);
                    this.state = 2;
                    this.midlet.backToMenu();
                    break;

                case 2:
                    this.state = 3;
                    GameCanvas.page = 0;
                    this.lastPage = false;
                    break;

                case 7:
                    this.state = 6;
                    SoundManager.playOnce((byte) 1);
                    break;

                case 8:
                    this.state = 11;
                    break;

                case 3:
                    this.state = 4;
                    break;

                case 4:
                    // writeFlag updates OptionsStore.sound only after a successful write, so the
                    // test below sees the new value on success and the old one if the store
                    // failed.
                    OptionsStore.writeFlag(OptionsStore.soundRecord,
                            !OptionsStore.sound);
                    if (OptionsStore.sound) {
                        SoundManager.playOnce((byte) 0);
                        break;
                    }
                    SoundManager.playOnce((byte) 100);
                    break;

                case 6:
                    SoundManager.playOnce((byte) 1);
                    // Eighteen lines; the shared one-byte array fills rows 1, 6, 9 and 16, and
                    // record 27 appears twice.
                    this.lines = new byte[18][];
                    final byte[] array = {100};
                    this.lines[0] = this.midlet.texts.getRecord((short) 35);
                    this.lines[1] = array;
                    this.lines[2] = this.midlet.texts.getRecord((short) 27);
                    this.lines[3] = this.midlet.texts.getRecord((short) 37);
                    this.lines[4] = this.midlet.texts.getRecord((short) 26);
                    this.lines[5] = this.midlet.texts.getRecord((short) 39);
                    this.lines[6] = array;
                    this.lines[7] = this.midlet.texts.getRecord((short) 33);
                    this.lines[8] = this.midlet.texts.getRecord((short) 34);
                    this.lines[9] = array;
                    this.lines[10] = this.midlet.texts.getRecord((short) 28);
                    this.lines[11] = this.midlet.texts.getRecord((short) 40);
                    this.lines[12] = this.midlet.texts.getRecord((short) 41);
                    this.lines[13] = this.midlet.texts.getRecord((short) 29);
                    this.lines[14] = this.midlet.texts.getRecord((short) 27);
                    this.lines[15] = this.midlet.texts.getRecord((short) 36);
                    this.lines[16] = array;
                    this.lines[17] = this.midlet.texts.getRecord((short) 38);
                    this.state = 5;
                    this.scrollY = 28;
                    break;

                case 5:
                    OptionsStore.writeFlag(OptionsStore.vibrationRecord,
                            !OptionsStore.vibration);
                    // The label updates on the next render, which reads OptionsStore.vibration.
                    break;
            }
        }
    }

    /**
     * Loads ps.png on every call in state 0 and draws it centred, then replaces overlay with
     * ss.png so the menu background is ready when state 1 begins; a failed load leaves overlay
     * null.
     */
    private final void drawSplash(Graphics g) {
        try {
            this.overlay = Image.createImage("/dalrano/png/ps.png");
        } catch (IOException ioe) {
            this.overlay = null;
        }
        g.drawImage(this.overlay, 88, 104,
                Graphics.HCENTER | Graphics.VCENTER);

        try {
            this.overlay = Image.createImage("/dalrano/png/ss.png");
        } catch (IOException ioe) {
            this.overlay = null;
        }
    }

    /**
     * Re-arms the shared public animation values: with start -30 and end 58, scrollTarget becomes
     * -30 and travel becomes 88, because the shift by 0 leaves -start + end unchanged.
     */
    private final void reset(final int start, final int end) {
        this.ready = true;
        this.scrollTarget = start;
        this.stepCount = 0;
        this.phase = 0;
        this.travel = -start + end << 0;
        this.tick = 0;
    }

    /**
     * Drops the canvas's backgroundImage reference on each call and reloads ss.png only when
     * overlay is null, so the menu screens share one image instance.
     */
    private final void drawBackground(Graphics g) {
        if (this.midlet.menu.backgroundImage != null) {
            this.midlet.menu.backgroundImage = null;
        }
        if (this.overlay == null) {
            try {
                this.overlay = Image.createImage("/dalrano/png/ss.png");
            } catch (IOException ioe) {
                this.overlay = null;
            }
        }
        g.drawImage(this.overlay, 88, 104,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
