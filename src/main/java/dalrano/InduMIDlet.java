/*
 * Boots the application in stages and then switches between the menu screen and the game session.
 * SplashCanvas.paint calls step on every paint. Each step builds one piece in a fixed order
 * (settings, canvas, sound, menu screen, session), sleeps, increments stage and requests another
 * splash repaint, so loading advances one stage per paint until stage 5 shows the canvas. The
 * static menu, sound, texts and random fields are shared with the other classes.
 */
package dalrano;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class InduMIDlet extends MIDlet {
    public static GameCanvas menu;
    private OptionsStore options;
    public static SoundManager sound;
    private SplashCanvas splash = new SplashCanvas(this);
    /**
     * Static so it is loaded with the class, before any screen exists; the screens read captions
     * from it by record number.
     */
    public static final RecordLoader texts = new RecordLoader("tx.dat", false);
    public GameScreen2 menuScreen;
    public GameScreen session = null;
    public int stage = 0;
    public static Random random;
    public boolean newHighScore = false;
    /**
     * Passed to SoundManager in stage 1 together with the sound directory.
     */
    private static final String[] screenNames = {
            "main", "about"
    };
    private static final String[] itemNames = {
            "item"
    };
    private static final boolean[] enabledSounds = {
            true, true
    };

    static {
        random = new Random();
    }

    public final void startApp() {
        // Once loading has ended the splash is dropped, and a resumed MIDlet shows the menu canvas.
        Display.getDisplay(this).setCurrent(splash != null ? splash : menu);
    }

    public final void step() {
        switch (stage) {
            case 0:
                // The OptionsStore constructor opens the settings store and loads the high score,
                // unlocked level and flags into its static fields.
                options = new OptionsStore();
                menu = new GameCanvas(this);
                break;
            case 1:
                sound = new SoundManager(screenNames, itemNames,
                        enabledSounds, "/dalrano/snd/");
                break;
            case 2:
                menuScreen = new GameScreen2(this);
                break;
            case 3:
                session = new GameScreen(this);
                break;
            case 4:
                // begin(false) puts the menu screen at its splash state 0 and needs the screen
                // built in stage 2.
                menuScreen.begin(false);
                break;
            case 5:
                // The last stage shows the game canvas and drops the splash, which stops further
                // step calls, since only the splash's paint drives them.
                Display.getDisplay(this).setCurrent(menu);
                menu.screenState = 0;
                splash = null;
                break;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // SplashCanvas draws its progress bar from this counter.
        stage++;

        try {
            if (splash != null) {
                splash.repaint(0, 0, 176, 208);
            }
        } catch (NullPointerException e2) {
        }
    }

    public final void pauseApp() {
        GameScreen.state = 1;
    }

    public final void destroyApp(final boolean conditional) {
        SoundManager.playOnce((byte) 100);
        notifyDestroyed();
    }

    public final void quit() {
        this.destroyApp(true);
    }

    /**
     * Clears the shared score and counters, then builds a fresh menu screen. After a new high score
     * the menu opens at state 6 with that score instead of the main menu.
     */
    public final void startGame() {
        GameScreen.score = 0;
        GameScreen.spareCount = 0;
        this.session.stage = null;
        this.session.runner = null;
        this.session.pendingCount = 0;
        this.menuScreen = new GameScreen2(this);
        // begin(true) already sets state 2 and entry 1; they are set again here before the
        // high-score case may replace state with 6.
        this.menuScreen.begin(true);
        this.menuScreen.menuIndex = 1;
        this.menuScreen.state = 2;
        if (this.newHighScore) {
            this.menuScreen.state = 6;
            this.menuScreen.highScore = OptionsStore.highScore;
        }
        menu.clock.setInterval(80);
        menu.screenState = 0;
        menu.repaint();
    }

    public final void restartLevel() {
        GameScreen.score = 0;
        GameScreen.spareCount = 0;
        this.session.stage = null;
        this.session.runner = null;
        this.session.pendingCount = 0;
        menu.clock.setInterval(80);
        this.newHighScore = false;
        // Reloads with true, where backToMenu passes false.
        this.session.loadResources(true);
        this.session.readyFrames = 0;
        menu.repaint();
    }

    /**
     * Resets the high score flag and the current level, and drops the menu screen object; startGame
     * builds a new one.
     */
    public final void backToMenu() {
        menu.screenState = 1;
        this.session.loadResources(false);
        this.newHighScore = false;
        GameScreen.currentLevel = 0;
        this.menuScreen = null;
        this.session.loading = true;
        GameCanvas.bounceEnabled = false;
    }
}
