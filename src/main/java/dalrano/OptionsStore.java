/*
 * Keeps settings and scores in a MIDP record store and mirrors them in static fields. Every read
 * or write opens the store, performs one record operation and closes it in a finally block. Record
 * ids default to 1 to 6, the ids a new store gives its first six records in creation order.
 * initStore creates and initialises those records when fewer than six exist, and the constructor
 * then loads the high score, unlocked level and both flags. Flags are stored as one byte and
 * numbers as decimal text.
 */
package dalrano;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

class OptionsStore {
    public static int versionRecord;
    public static int vibrationRecord;
    public static int soundRecord;
    public static int unlockedLevelRecord;
    public static int highScoreRecord;
    public static int bestRecord;
    private static int recordCount;
    /**
     * Only its first four bytes are used, as initial content for the three numeric records, which
     * are overwritten with 0 straight away.
     */
    private static final byte[] levelBytes;
    private static final byte[] flagBytes;
    private static final byte[] zeroBytes;
    private static RecordStore recordStore;
    public static boolean sound;
    public static boolean vibration;
    public static int highScore;
    public static int unlockedLevel;

    static {
        versionRecord = 1;
        vibrationRecord = 2;
        soundRecord = 3;
        unlockedLevelRecord = 4;
        highScoreRecord = 5;
        bestRecord = 6;
        recordCount = 6;
        levelBytes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8,
                9, 10, 11, 12};
        // Flag encoding: offset 0 supplies the byte 1 for true, offset 1 the byte 0 for false.
        flagBytes = new byte[]{1, 0};
        zeroBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        OptionsStore.sound = true;
        OptionsStore.vibration = false;
    }

    /**
     * A store failure is ignored here, and the reads below then fall back to 0 and false.
     */
    public OptionsStore() {
        try {
            initStore();
        } catch (RecordStoreException ex) {
        }
        highScore = readInt(highScoreRecord);
        unlockedLevel = readInt(unlockedLevelRecord);
        sound = readFlag(soundRecord);
        vibration = readFlag(vibrationRecord);
    }

    private static void initStore() throws RecordStoreException {
        openStore();
        try {
            // Adds a full set of six whenever fewer exist and keeps the ids the store returns; the
            // version record gets 0, while vibration and sound get 1, which readFlag reads as
            // true.
            if (recordStore.getNumRecords() < recordCount) {
                versionRecord = recordStore
                        .addRecord(flagBytes, 1, 1);
                vibrationRecord = recordStore.addRecord(flagBytes,
                        0, 1);
                soundRecord = recordStore
                        .addRecord(flagBytes, 0, 1);
                unlockedLevelRecord = recordStore.addRecord(levelBytes,
                        0, 4);
                highScoreRecord = recordStore.addRecord(levelBytes,
                        0, 4);
                bestRecord = recordStore.addRecord(levelBytes,
                        0, 4);
                // These writes open and close the store again; MIDP counts opens, so the outer
                // close in finally still closes it.
                writeInt(unlockedLevelRecord, 0);
                writeInt(bestRecord, 0);
                writeInt(highScoreRecord, 0);
            }
        } catch (RecordStoreNotOpenException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreFullException ex3) {
            ex3.printStackTrace();
        } catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        } finally {
            closeStore();
        }
    }

    private static void openStore() throws RecordStoreException {
        recordStore = RecordStore.openRecordStore("reg0011", true);
    }

    private static void closeStore() throws RecordStoreException {
        recordStore.closeRecordStore();
    }

    /**
     * Any exception, such as a missing record, reads as false.
     */
    public static boolean readFlag(final int record) {
        try {
            return getFlagRecord(record);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Exceptions are swallowed and leave the cached flag unchanged; only the sound and vibration
     * records have a cache to update.
     */
    public static void writeFlag(final int record, final boolean value) {
        try {
            setFlagRecord(record, value);
            if (record == soundRecord) {
                sound = value;
            } else if (record == vibrationRecord) {
                vibration = value;
            }
        } catch (Exception ex) {
        }
    }

    public static void writeInt(final int record, final int value) {
        try {
            setRecordBytes(record, intToBytes(value));
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A store error, or a record that holds no number, yields 0.
     */
    public static int readInt(final int record) {
        int value = 0;
        try {
            value = bytesToInt(getRecordBytes(record));
        } catch (RecordStoreException ex) {
        } catch (NumberFormatException ex) {
        }
        return value;
    }

    private static void setFlagRecord(final int record,
                                      final boolean value) throws RecordStoreException {
        openStore();
        try {
            if (value) {
                recordStore.setRecord(record, flagBytes, 0, 1);
            } else {
                recordStore.setRecord(record, flagBytes, 1, 1);
            }
        } finally {
            closeStore();
        }
    }

    private static void setRecordBytes(final int record,
                                       final byte[] bytes) throws RecordStoreException {
        openStore();
        try {
            recordStore.setRecord(record, bytes, 0, bytes.length);
        } finally {
            closeStore();
        }
    }

    private static boolean getFlagRecord(final int record)
            throws RecordStoreException {
        openStore();
        boolean value = false;
        try {
            final byte[] bytes = recordStore.getRecord(record);
            if (bytes != null && bytes.length == 1) {
                // Only a one-byte record equal to 1 reads as true; any other length or value reads
                // as false.
                value = (bytes[0] == flagBytes[0]);
            }
        } finally {
            closeStore();
        }
        return value;
    }

    private static byte[] getRecordBytes(final int record)
            throws RecordStoreException {
        openStore();
        // An empty record returns this three-byte fallback, which parseInt rejects, so readInt
        // gives 0.
        final byte[] result = {0, 0, 0};
        byte[] returnValue;
        try {
            final byte[] bytes = recordStore.getRecord(record);
            if (bytes != null && bytes.length >= 1) {
                returnValue = bytes;
            } else {
                returnValue = result;
            }
        } finally {
            closeStore();
        }
        return returnValue;
    }

    private static byte[] intToBytes(int value) {
        // Decimal text: 1234 becomes the four bytes of 1234, so the record's length varies with
        // the value.
        return Integer.toString(value).getBytes();
    }

    private static int bytesToInt(final byte[] bytes) {
        return Integer.parseInt(new String(bytes));
    }
}
