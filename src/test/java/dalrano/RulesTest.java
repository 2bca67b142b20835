/*
 * Tests the rules that the game jobs rely on, one at a time, by direct calls rather than by keys:
 * RecordLoader's splitting of text records, GameCanvas's paging, digits, joined bytes and line
 * wrapping, ClockThread's counting and stop, and Stage's slots and overlap check. Tests that draw
 * or use the clock call start() first so the running MIDlet exists. Any that change shared
 * statics, such as GameCanvas.page or GameScreen.state, set them back afterwards.
 */
package dalrano;

import static dalrano.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: text records, paging, digits, wrapping, the clock and the stage's slots. */
public class RulesTest {

    @Test
    public void textRecordsSplitAtSeparatorsAndEndAtAShortRecord() {
        RecordLoader loader = new RecordLoader("tx.dat", false);
        // tx.dat yields records 0 to 60. Index 63 lies past the 63-slot table and reads as three
        // zero bytes.
        assertNotNull(loader.records[60]);
        assertNull(loader.records[61]);
        assertArrayEquals(new byte[] {0, 0, 0}, loader.getRecord((short) 63));
        // Loaded whole, tx.dat is one 1148-byte record, while long.dat stops at 3000 bytes.
        assertEquals(1148, new RecordLoader("tx.dat", true).records[0].length);
        assertEquals("a full buffer", 3000, new RecordLoader("long.dat", true).records[0].length);

        loader.records = new byte[63][];
        // Byte 101 separates records. {10, 11} and {12, 13, 14} become records 0 and 1, and the
        // one-byte {15} ends the split, so record 2 stays null.
        byte[] data = {10, 11, 101, 12, 13, 14, 101, 15, 101, 16, 17, 101, 101, 101};
        loader.splitRecords(data, data.length - 1);
        assertArrayEquals(new byte[] {10, 11}, loader.records[0]);
        assertArrayEquals(new byte[] {12, 13, 14}, loader.records[1]);
        assertNull("a one-byte record ends the file", loader.records[2]);

        loader.records = new byte[63][];
        // The trailing {12, 13, 14} has no separator after it, so it becomes no record.
        data = new byte[] {10, 11, 101, 12, 13, 14};
        loader.splitRecords(data, data.length - 1);
        assertNull("bytes after the last separator", loader.records[1]);
    }

    private static byte[] words(int count, int letters) {
        byte[] text = new byte[count * (letters + 1)];
        for (int i = 0; i < text.length; i++) {
            // Each word is letters bytes from 10 upward, followed by a space byte, 100.
            text[i] = (byte) (i % (letters + 1) == letters ? 100 : 10 + i % 26);
        }
        return text;
    }

    @Test
    public void pagesBreakAfterTheLastSpaceAndTheLastPageIsReported() {
        byte[] text = {10, 10, 10, 10, 10, 10, 10, 100, 11, 11, 11, 11, 11, 11, 11, 11, 11, 100, 12, 12, 12, 12};
        byte[][] lines = GameCanvas.splitPages(text, 10);
        assertEquals(3, lines.length);
        assertEquals(8, lines[0].length);
        assertEquals(100, lines[0][7]);
        assertEquals(10, lines[1].length);
        assertEquals(4, lines[2].length);
        byte[] shortText = {10, 100, 11};
        assertArrayEquals(new byte[][] {shortText}, GameCanvas.splitPages(shortText, 10));

        start();
        Graphics g = Image.createImage(176, 208).getGraphics();
        byte[] tenLines = words(10, 3);
        // Ten four-byte words at width 4 give ten lines. At four lines a page, page 1 is not the
        // last and page 2 is.
        assertEquals(10, GameCanvas.splitPages(tenLines, 4).length);
        GameCanvas.page = 1;
        assertFalse(GameCanvas.drawPage(g, tenLines, 20, 4, 4, 17, (byte) 16, GameCanvas.mainFont));
        GameCanvas.page = 2;
        assertTrue(GameCanvas.drawPage(g, tenLines, 20, 4, 4, 17, (byte) 16, GameCanvas.mainFont));
        // Page 0 is restored for the other tests.
        GameCanvas.page = 0;
    }

    @Test
    public void digitsArePaddedAndBytesJoinedWithBouncingEnds() {
        // The sign is dropped and the digits are padded to four, giving 0, 0, 4, 2; 12345 keeps
        // all five digits despite a width of 2. joinBytes puts 43, 100 before and 100, 42 after
        // the joined parts.
        assertArrayEquals(new byte[] {0, 0, 4, 2}, GameCanvas.toDigits(-42, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, GameCanvas.toDigits(12345, 2));
        assertArrayEquals(new byte[] {43, 100, 1, 2, 100, 42},
                GameCanvas.joinBytes(new byte[] {1}, new byte[] {2}, true));
    }

    @Test
    public void aLineWiderThanTheScreenWrapsIntoTwoAroundY() {
        start();
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // 8 five-byte words are too wide for one line, so two lines are drawn around y 100, lit at
        // rows 95 and 112 with a gap at 104.
        GameCanvas.drawText(g, words(8, 4), 88, 100, (byte) 16, GameCanvas.mainFont);
        assertTrue(whitePixels(image, 95) > 0);
        assertEquals(0, whitePixels(image, 104));
        assertTrue(whitePixels(image, 112) > 0);
    }

    private static void waitTime(final ClockThread clock, final int minutes, final int seconds) {
        waitFor(minutes + ":" + seconds, () -> clock.minutes == minutes && clock.seconds == seconds);
    }

    @Test
    public void theClockCountsAcrossAMinuteAndStopsARunnerLevelAtZero() {
        start();
        int state = GameScreen.state;
        // Level 0 runs in runner mode, where the clock counts down and stops the level when it
        // reaches zero.
        GameScreen.currentLevel = 0;
        final ClockThread clock = new ClockThread(InduMIDlet.menu, 250);
        try {
            // With false the clock counts down, from 1:00 to 0:59; with true it counts up, from
            // 0:59 to 1:00.
            clock.setTime(1, 0, false);
            waitTime(clock, 0, 59);
            clock.setTime(0, 59, true);
            waitTime(clock, 1, 0);
            // Counting down from 0:01 stops at 0 and sets GameScreen.state to 2, time up.
            clock.setTime(0, 1, false);
            waitFor("the clock to stop", () -> !clock.active);
            assertEquals(2, GameScreen.state);
            assertEquals(0, clock.seconds);
        } finally {
            // The clock's thread is ended and the shared state restored even if an assertion
            // fails.
            clock.running = false;
            GameScreen.state = state;
        }
    }

    private static Method stageMethod(String name, Class<?>... types) throws Exception {
        Method method = Stage.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    @Test
    public void spawnTakesFreeSlotsAndCountsRivalsInAndOut() throws Exception {
        Stage stage = new Stage(null);
        // Slot 0, type 0 at y 139, is not counted as a rival; type-1 spawns are. Slot 1 at y 100
        // lies above it, and slot 2 at y 300 lies below.
        assertEquals(0, stage.spawn(0, 52, 139, 0));
        assertEquals(1, stage.spawn(1, 50, 100, 0));
        assertTrue("spawned above the player", stage.behindPlayer[1]);
        assertEquals(2, stage.spawn(1, 50, 300, 0));
        assertFalse(stage.behindPlayer[2]);
        assertEquals(2, stage.activeEnemies);
        // Clearing active directly leaves activeEnemies unchanged, and the next spawn reuses the
        // freed slot 1: type 5 takes mode 1, and the last argument sets its timer to 4.
        stage.active[1] = false;
        assertEquals(1, stage.spawn(5, 50, 100, 4));
        assertEquals(1, stage.mode[1]);
        assertEquals(4, stage.timer[1]);
        // Slots 3 to 24 fill up, so with 25 slots the next spawn returns -1. None of these spawns
        // change the rival count.
        for (int i = 3; i < 25; i++) {
            assertEquals(i, stage.spawn(3, 50, 100, 0));
        }
        assertEquals(-1, stage.spawn(1, 50, 100, 0));
        assertEquals(2, stage.activeEnemies);

        // Only slot 2, at y 300, is despawned, and the count drops from 2 to 1.
        stageMethod("despawnOffscreen").invoke(stage);
        assertFalse("slot 2 lies below the screen", stage.active[2]);
        assertTrue(stage.active[0]);
        assertTrue(stage.active[1]);
        assertEquals(1, stage.activeEnemies);
    }

    @Test
    public void boxesOverlapWhenTheirEdgesTouch() throws Exception {
        Method overlaps = stageMethod("overlaps", int.class, int.class, int.class, int.class);
        Stage stage = new Stage(null);
        // Slot 1 lies 13 to the right of slot 0 and 28 below it. A one-pixel shift in x brings
        // their edges together, which counts as overlap. Also shifting up by one, or moving slot 1
        // down to 129, separates them again.
        stage.spawn(1, 50, 100, 0);
        stage.spawn(1, 63, 128, 0);
        assertEquals(false, overlaps.invoke(stage, 0, 1, 0, 0));
        assertEquals(true, overlaps.invoke(stage, 0, 1, 1, 0));
        assertEquals(false, overlaps.invoke(stage, 0, 1, 1, -1));
        stage.posY[1] = 129;
        assertEquals(false, overlaps.invoke(stage, 0, 1, 1, 0));
    }
}
