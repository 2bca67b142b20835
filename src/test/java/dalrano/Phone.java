package dalrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once per JVM in MicroEmulator's headless host and drives it with keys. */
final class Phone {
    static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;
    static InduMIDlet midlet;

    interface Condition {
        boolean holds();
    }

    static synchronized InduMIDlet start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "dalrano.InduMIDlet"})).start();
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof InduMIDlet);
            midlet = (InduMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the splash stages", () -> midlet.stage > 5);
        }
        return midlet;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the canvas has painted n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final boolean tick = GameCanvas.tick;
            waitFor("a painted frame", () -> GameCanvas.tick != tick);
        }
    }

    /** Presses and releases a raw key code: soft keys -6 and -7, digits 48 to 57. */
    static void key(int keyCode) {
        InduMIDlet.menu.keyPressed(keyCode);
        InduMIDlet.menu.keyReleased(keyCode);
    }

    /** Presses and releases the key of a game action, such as Canvas.LEFT. */
    static void game(int action) {
        key(InduMIDlet.menu.getKeyCode(action));
    }

    /** Holds a key in play, where it repeats, until the condition holds. */
    static void hold(int keyCode, String what, Condition condition) {
        InduMIDlet.menu.keyPressed(keyCode);
        waitFor(what, condition);
        InduMIDlet.menu.keyReleased(keyCode);
    }

    /** The main menu (menu canvas in screen state 0, menu state 2), passing the title screens. */
    static InduMIDlet mainMenu() {
        final InduMIDlet m = start();
        while (m.menuScreen.state < 2) {
            key(53);
        }
        assertEquals(0, InduMIDlet.menu.screenState);
        assertEquals(2, m.menuScreen.state);
        return m;
    }

    /** Steps right through the main menu to the entry, then selects it. */
    static void choose(int entry) {
        InduMIDlet m = mainMenu();
        for (int i = 0; i < 9 && m.menuScreen.menuIndex != entry; i++) {
            game(RIGHT);
        }
        assertEquals(entry, m.menuScreen.menuIndex);
        key(53);
    }

    /** Counts the white pixels, the placeholder glyphs' colour, in one row of a 176-wide image. */
    static int whitePixels(Image image, int y) {
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, y, 176, 1);
        int count = 0;
        for (int i = 0; i < row.length; i++) {
            count += (row[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return count;
    }

    static void unlock(int level) {
        OptionsStore.writeInt(OptionsStore.unlockedLevelRecord, level);
        new OptionsStore();
    }

    /** Starts a new game and plays the level, which must be unlocked: it runs in state 6. */
    static GameScreen play(int level) {
        choose(1);
        final GameScreen s = midlet.session;
        assertEquals(9, GameScreen.state);
        for (int i = 0; i < 9 && GameScreen.levelCursor != level; i++) {
            game(DOWN);
        }
        key(53);
        loaded(s);
        assertEquals(level, GameScreen.currentLevel);
        key(53);
        assertEquals(6, GameScreen.state);
        return s;
    }

    /** Waits until the loading screen (state 5) has built the level over its painted frames. */
    static void loaded(final GameScreen s) {
        waitFor("the level to load", () -> GameScreen.state == 5 && !s.loading);
    }

    /** From play, pauses and takes the pause menu's way back to the main menu. */
    static void pauseToMainMenu() {
        key(-6);
        assertEquals(1, GameScreen.state);
        for (int i = 0; i < 9 && midlet.session.menuCursor != 4; i++) {
            game(RIGHT);
        }
        key(53);
        assertEquals(7, GameScreen.state);
        game(RIGHT);
        mainMenu();
    }
}
