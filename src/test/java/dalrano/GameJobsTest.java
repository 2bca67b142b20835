/*
 * Drives the running game through the headless host, one test per job a player can do, using
 * Phone's helpers to press keys and poll the game's static state. All tests share the one MIDlet
 * that Phone starts once per JVM, so they run in name order. Most start from the main menu and
 * leave it there, and those that raise the unlocked level set it back with unlock(0). j99 must
 * sort last because its exit ends the MIDlet. Timing-dependent checks poll with waitFor while the
 * game's own threads run; the other assertions follow the key calls directly.
 */
package dalrano;

import static dalrano.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job, each through the running MIDlet; the exit comes last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    @Test
    public void j01StartShowsTitleThenMainMenu() {
        final InduMIDlet m = start();
        assertEquals(6, m.stage);
        waitFor("the menu canvas shown", () -> Display.getDisplay(m).getCurrent() == InduMIDlet.menu);
        assertEquals(0, InduMIDlet.menu.screenState);
        assertEquals(0, m.menuScreen.state);
        // Key code 53 is the digit 5, which advances the title: menu state 0 goes to 1 and then to
        // 2, the main menu, arriving on entry 1.
        key(53);
        assertEquals(1, m.menuScreen.state);
        key(53);
        assertEquals(2, m.menuScreen.state);
        assertEquals(1, m.menuScreen.menuIndex);
    }

    @Test
    public void j02MainMenuWrapsAndSkipsDisabledEntries() {
        InduMIDlet m = mainMenu();
        // From entry 1, stepping right visits 2, 3, 4, 6 and 8, skipping 5 and 7, and wraps from 8
        // back to 1; stepping left from 1 wraps to 8 and skips the same entries.
        int[] right = {2, 3, 4, 6, 8, 1};
        for (int i = 0; i < right.length; i++) {
            game(RIGHT);
            assertEquals(right[i], m.menuScreen.menuIndex);
        }
        int[] left = {8, 6, 4};
        for (int i = 0; i < left.length; i++) {
            game(LEFT);
            assertEquals(left[i], m.menuScreen.menuIndex);
        }
    }

    @Test
    public void j03InstructionsTurnPagesAndLeave() {
        final InduMIDlet m = mainMenu();
        choose(2);
        assertEquals(3, m.menuScreen.state);
        assertEquals(0, GameCanvas.page);
        // Two painted frames pass before each turn, so the key acts on a page that has already
        // been drawn.
        frames(2);
        game(RIGHT);
        assertEquals(1, GameCanvas.page);
        frames(2);
        game(LEFT);
        assertEquals(0, GameCanvas.page);
        game(RIGHT);
        frames(2);
        // Page 1 is the last of the instructions, so a right step there leaves for the main menu
        // instead of turning the page.
        game(RIGHT);
        assertEquals(2, m.menuScreen.state);
        choose(2);
        // A left step on page 0 also leaves rather than turning back.
        game(LEFT);
        assertEquals(2, m.menuScreen.state);
    }

    @Test
    public void j04ControlsOpenAndReturn() {
        InduMIDlet m = mainMenu();
        choose(3);
        assertEquals(4, m.menuScreen.state);
        game(LEFT);
        assertEquals(2, m.menuScreen.state);
    }

    /** White pixels across the row of the main menu's label, as drawn by the menu or from a record. */
    private static int labelPixels(InduMIDlet m, int record) {
        // The image matches the 176 by 208 screen and is filled black, so only the label's glyphs
        // count as white.
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // A negative record draws the live menu; otherwise the text record is drawn at the same
        // spot, x 88 being half the width and anchor 17 being HCENTER with TOP.
        if (record < 0) {
            m.menuScreen.render(g);
        } else {
            // joinBytes with an empty second part and true wraps the record between the end bytes
            // 43, 100 and 100, 42.
            GameCanvas.drawText(g, GameCanvas.joinBytes(InduMIDlet.texts.getRecord((short) record), new byte[0], true),
                    88, 156, (byte) 17, GameCanvas.thirdFont);
        }
        return whitePixels(image, 156);
    }

    @Test
    public void j05SoundOptionFlipsAndIsStored() {
        InduMIDlet m = mainMenu();
        boolean before = OptionsStore.sound;
        choose(4);
        assertEquals(!before, OptionsStore.sound);
        assertEquals(!before, OptionsStore.readFlag(OptionsStore.soundRecord));
        // With sound now off, the label matches text record 9; with it on, it matches record 4.
        // The check compares white-pixel counts of one row, not the text itself.
        assertEquals(labelPixels(m, before ? 9 : 4), labelPixels(m, -1));
        // The cursor still rests on entry 4, so a second press flips the flag and the stored
        // record back.
        key(53);
        assertEquals(before, OptionsStore.sound);
        assertEquals(before, OptionsStore.readFlag(OptionsStore.soundRecord));
        assertEquals(labelPixels(m, before ? 4 : 9), labelPixels(m, -1));
        // If the two records drew the same count, the label checks above could not tell them
        // apart.
        assertTrue(labelPixels(m, 4) != labelPixels(m, 9));
    }

    @Test
    public void j06CreditsScrollAndReturn() {
        InduMIDlet m = mainMenu();
        choose(6);
        assertEquals(5, m.menuScreen.state);
        int y = m.menuScreen.scrollY;
        frames(3);
        assertTrue(m.menuScreen.scrollY > y);
        game(LEFT);
        assertEquals(2, m.menuScreen.state);
    }

    @Test
    public void j08NewGameSelectsAndStartsALevel() {
        mainMenu();
        // unlock writes the record and rebuilds OptionsStore, so level selection sees levels 0 to
        // 2 as open.
        unlock(2);
        choose(1);
        final GameScreen s = midlet.session;
        assertEquals(1, InduMIDlet.menu.screenState);
        assertEquals(9, GameScreen.state);
        // The cursor opens on the highest unlocked level.
        assertEquals(2, GameScreen.levelCursor);
        // Down from 2, the highest open level, wraps to 0; up from 0 wraps back to 2 and then
        // steps down to 1 and 0.
        game(DOWN);
        assertEquals(0, GameScreen.levelCursor);
        game(UP);
        assertEquals(2, GameScreen.levelCursor);
        game(UP);
        assertEquals(1, GameScreen.levelCursor);
        game(UP);
        key(53);
        // State 5 is the loading screen for the chosen level; a second press after loading starts
        // play in state 6 with the clock running.
        assertEquals(5, GameScreen.state);
        assertEquals(0, GameScreen.currentLevel);
        loaded(s);
        assertNotNull(s.stage);
        assertNotNull(s.runner);
        key(53);
        assertEquals(6, GameScreen.state);
        assertTrue(InduMIDlet.menu.clock.active);
        pauseToMainMenu();
        // Restores level 0 as the furthest unlocked for the tests that follow.
        unlock(0);
    }

    @Test
    public void j09RunnerLevelIsWonByPassingTheRivals() {
        mainMenu();
        final GameScreen s = play(0);
        final Stage st = s.stage;
        final ClockThread clock = InduMIDlet.menu.clock;
        // Level 0 runs in mode 1, where the clock starts at 1:30 and counts down.
        assertEquals(1, GameScreen.levelModes[0]);
        assertEquals(1, clock.minutes);
        assertEquals(30, clock.seconds);
        waitFor("the countdown", () -> clock.minutes == 1 && clock.seconds < 30);
        final int x = st.laneX[0];
        // Digit 4 steers left and 6 steers right, both measured against the player's lane x taken
        // before; holding 5 boosts, which sets aiState[0] to 5 and draws energy below 200.
        hold(52, "steering left", () -> st.laneX[0] < x);
        hold(54, "steering right", () -> st.laneX[0] > x);
        hold(53, "a boost", () -> st.aiState[0] == 5);
        waitFor("energy spent", () -> st.energy < 200);
        assertTrue(st.activeEnemies > 0);
        // chaseCount starts at chaseLimits[0] and falls as rivals are passed.
        waitFor("a rival passed", () -> Stage.chaseCount < Stage.chaseLimits[0]);
        // Setting chaseCount to 1 leaves a single rival, so the next pass ends the level in
        // sub-state 13 and stops the clock.
        Stage.chaseCount = 1;
        waitFor("the last rival passed", () -> GameScreen.subState == 13);
        assertFalse(clock.active);
        waitFor("the after-level page", () -> GameScreen.state == 10 && GameScreen.lastPage);
        // Right on the after-level page loads level 1 and stores 1 as the unlocked level.
        game(RIGHT);
        assertEquals(5, GameScreen.state);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, OptionsStore.readInt(OptionsStore.unlockedLevelRecord));
        loaded(s);
        key(53);
        pauseToMainMenu();
    }

    @Test
    public void j10TimeUpRestartsOrLeaves() {
        mainMenu();
        final GameScreen s = play(0);
        // The clock is set to 0:01 each round so it runs out. In round 0, 5 restarts level 0
        // through loading; in round 1, left leaves for the main menu.
        for (int round = 0; round < 2; round++) {
            InduMIDlet.menu.clock.seconds = 1;
            InduMIDlet.menu.clock.minutes = 0;
            waitFor("time up", () -> GameScreen.state == 2);
            if (round == 0) {
                key(53);
                assertEquals(5, GameScreen.state);
                assertEquals(0, GameScreen.currentLevel);
                loaded(s);
                key(53);
                assertEquals(6, GameScreen.state);
            }
        }
        game(LEFT);
        mainMenu();
    }

    /** Presses 4 (side -1) or 6 (side 1) as the ball reaches that end of the bar, until the speed rises. */
    private static void hitBar(final int side) {
        // The loop gives up after 20 tries, and the assertion below then fails if the speed never
        // rose.
        final int speed = Stage.targetVel[0];
        for (int i = 0; i < 20 && Stage.targetVel[0] == speed; i++) {
            // ballOffset times side reaches 39 only at that side's end, for example an offset of
            // -39 or less when side is -1.
            waitFor("the ball at the bar's end", () -> GameScreen.ballOffset * side >= 39);
            // The key is released only after the repaint thread clears pendingCommand, so the
            // press is acted on before it ends.
            InduMIDlet.menu.keyPressed(side < 0 ? 52 : 54);
            waitFor("the key acted on", () -> InduMIDlet.menu.repaintThread.pendingCommand == 0);
            InduMIDlet.menu.keyReleased(side < 0 ? 52 : 54);
        }
        assertTrue(Stage.targetVel[0] > speed);
    }

    /** Hits the bar's left end while the ball still heads there: that bounce costs no cooldown, so the ball leaves one step faster. */
    private static void hitLeftBeforeItsBounce(final GameScreen s) {
        // Waiting for a rightward ball first means the next leftward trip is watched from its
        // start.
        waitFor("the ball heading right", () -> GameScreen.ballSpeed > 0);
        final int[] step = {0};
        while (step[0] == 0) {
            // callSerially runs the check in step with the display's events, so speed and offset
            // are read and the action taken without the ball moving in between.
            Display.getDisplay(midlet).callSerially(() -> {
                if (step[0] == 0 && GameScreen.ballSpeed < 0 && GameScreen.ballOffset <= -39) {
                    // step keeps the leftward speed as a positive number and also ends the loop.
                    step[0] = -GameScreen.ballSpeed;
                    s.handleAction(52);
                }
            });
            frames(1);
        }
        waitFor("the left bounce", () -> GameScreen.ballSpeed > 0);
        // For example, a ball arriving at -3 leaves at 4.
        assertEquals(step[0] + 1, GameScreen.ballSpeed);
    }

    /** Once the car moves, skips to the level's distance, with the clock set ahead to the given minute. */
    private static void driveToTheEnd(final GameScreen s, int minutes) {
        hitBar(1);
        waitFor("the car moving", () -> s.runner.scrollOffset > 0);
        // A positive minute is written into the clock before the finish, so the finish comes after
        // the level's time.
        if (minutes > 0) {
            InduMIDlet.menu.clock.minutes = minutes;
        }
        // Jumping the runner's scroll to the level's limit finishes the distance at once;
        // sub-state 12 marks it.
        s.runner.scrollOffset = GameScreen.levelLimits[GameScreen.currentLevel];
        waitFor("the distance passed", () -> GameScreen.subState == 12);
    }

    @Test
    public void j11CarLevelIsDrivenWithGearsAndTheBar() {
        mainMenu();
        unlock(1);
        final GameScreen s = play(1);
        final ClockThread clock = InduMIDlet.menu.clock;
        // Level 1 runs in mode 0, where the clock counts up from zero.
        assertEquals(0, GameScreen.levelModes[1]);
        waitFor("the clock counting up", () -> clock.seconds > 0);
        // Digit 5 shifts a gear up and 8 shifts it down, seen as levelProgress going to 1 and back
        // to 0.
        hold(53, "a gear up", () -> Stage.levelProgress == 1);
        hold(56, "a gear down", () -> Stage.levelProgress == 0);
        hitLeftBeforeItsBounce(s);
        for (int run = 0; run < 2; run++) {
            hitBar(-1);
            // Run 0 finishes a minute past levelMinutes[1], so state 2 follows and 5 replays the
            // level; run 1 finishes in time and reaches the after-level page in state 10.
            driveToTheEnd(s, run == 0 ? Stage.levelMinutes[1] + 1 : 0);
            assertFalse(clock.active);
            key(53);
            if (run == 0) {
                assertEquals(2, GameScreen.state);
                key(53);
                loaded(s);
                key(53);
            }
        }
        assertEquals(10, GameScreen.state);
        waitFor("the page drawn", () -> GameScreen.lastPage);
        game(RIGHT);
        // Right from that page loads the next level, 2.
        assertEquals(2, GameScreen.currentLevel);
        loaded(s);
        key(53);
        pauseToMainMenu();
        unlock(0);
    }

    /** Steps right through the pause menu to the entry. */
    private static void pauseEntry(int entry) {
        // At most nine steps, so a missing entry fails the assertion instead of looping forever.
        for (int i = 0; i < 9 && midlet.session.menuCursor != entry; i++) {
            game(RIGHT);
        }
        assertEquals(entry, midlet.session.menuCursor);
    }

    @Test
    public void j12PauseMenuStopsTheClockAndOffersItsEntries() {
        mainMenu();
        play(0);
        ClockThread clock = InduMIDlet.menu.clock;
        // The soft key -6 pauses into state 1 and stops the clock; 15 frames later the seconds
        // have not moved.
        key(-6);
        assertEquals(1, GameScreen.state);
        assertFalse(clock.active);
        int seconds = clock.seconds;
        frames(15);
        assertEquals(seconds, clock.seconds);
        pauseEntry(0);
        // From entry 0 a single right step lands on entry 2, so entry 1 is skipped.
        game(RIGHT);
        assertEquals(2, midlet.session.menuCursor);
        pauseEntry(0);
        key(53);
        assertEquals(6, GameScreen.state);
        assertTrue(clock.active);
        // The other soft key, -7, pauses as well.
        key(-7);
        assertEquals(1, GameScreen.state);
        pauseEntry(2);
        boolean sound = OptionsStore.sound;
        // Entry 2 flips sound on each press.
        key(53);
        assertEquals(!sound, OptionsStore.sound);
        key(53);
        assertEquals(sound, OptionsStore.sound);
        pauseEntry(5);
        key(53);
        // Entry 5 opens state 4, and entry 4 opens state 7; left from either returns to the pause
        // menu.
        assertEquals(4, GameScreen.state);
        game(LEFT);
        assertEquals(1, GameScreen.state);
        pauseEntry(4);
        key(53);
        assertEquals(7, GameScreen.state);
        game(LEFT);
        assertEquals(1, GameScreen.state);
        // Entering state 7 again, right confirms it and goes to the main menu.
        key(53);
        game(RIGHT);
        mainMenu();
    }

    @Test
    public void j13EndingFollowsTheLastLevel() {
        mainMenu();
        unlock(7);
        final GameScreen s = play(7);
        hitBar(-1);
        driveToTheEnd(s, 0);
        key(53);
        waitFor("the last level's page", () -> GameScreen.state == 10 && GameScreen.lastPage);
        game(RIGHT);
        // After the last level, right on its page leads to the ending in state 11, and right from
        // there returns to the main menu.
        assertEquals(11, GameScreen.state);
        game(RIGHT);
        mainMenu();
        unlock(0);
    }

    @Test
    public void j14HostPauseOpensThePauseMenu() {
        InduMIDlet m = mainMenu();
        play(0);
        // A pause from the host, not a key, still opens the pause menu in state 1.
        MIDletBridge.getMIDletAccess(m).pauseApp();
        assertEquals(1, GameScreen.state);
        pauseToMainMenu();
    }

    @Test
    public void j15ProgressIsSavedInTheRecordStore() throws Exception {
        mainMenu();
        RecordStore store = RecordStore.openRecordStore("reg0011", false);
        // The store holds six records.
        assertEquals(6, store.getNumRecords());
        // The high-score record is emptied; rebuilding OptionsStore reads it back as 0.
        store.setRecord(OptionsStore.highScoreRecord, new byte[0], 0, 0);
        store.closeRecordStore();
        new OptionsStore();
        assertEquals("an empty record reads as 0", 0, OptionsStore.highScore);
        OptionsStore.writeInt(OptionsStore.unlockedLevelRecord, 3);
        OptionsStore.writeFlag(OptionsStore.soundRecord, false);
        // The statics are set to the opposite values first, so the reloaded 3 and false can only
        // come from the store.
        OptionsStore.unlockedLevel = 0;
        OptionsStore.sound = true;
        new OptionsStore();
        assertEquals(3, OptionsStore.unlockedLevel);
        assertFalse(OptionsStore.sound);
        OptionsStore.writeFlag(OptionsStore.soundRecord, true);
        unlock(0);
    }

    @Test
    public void j99ExitAsksThenEndsTheMIDlet() {
        final InduMIDlet m = mainMenu();
        // Entry 8 asks first in state 11: left declines, and right confirms and destroys the
        // MIDlet, so the host's current MIDlet changes.
        choose(8);
        assertEquals(11, m.menuScreen.state);
        game(LEFT);
        assertEquals(2, m.menuScreen.state);
        choose(8);
        game(RIGHT);
        waitFor("notifyDestroyed", () -> MIDletBridge.getCurrentMIDlet() != m);
    }
}
