/*
 * Static game state and helpers: the 8×8 board of stone values, resource loading, record-store
 * persistence, tone playback and a three-entry high-score table. loadStep is called once per
 * BoardCanvas.dispState value from 100 to 105. Each call reads the next section of one resource
 * stream, which stays open in a static field between calls, so the states must run in that order.
 * newBoard fills the board with random stones 0 to 6 and keeps regenerating runs of three until
 * none remain. persistRecords copies the sound flag, difficulty, score table and unlock flag to
 * and from a single 25-byte record, and the score helpers pack each entry into seven bytes of
 * scoreTable.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameData {

    static InputStream stream = null;
    static boolean doubleFrame = false;

    // Current board
    static byte[][] board = new byte[8][8];
    // marks per cell
    static byte[][] mark = new byte[8][8];
    // random source for board stones
    static Random random = new Random();
    /**
     * Receives 7 bytes of the resource in loading state 100; the remaining bytes stay zero.
     */
    static byte[] header = new byte[10];
    static boolean soundEnabled = true;
    static short delay;
    static byte[][] buffers = new byte[4][32];
    /**
     * One byte array per sprite, sized from the length byte that precedes it in the resource.
     */
    static byte[][] sprites = new byte[27][];
    static byte reserved = 0;
    /**
     * Filled in state 104; a double-frame record occupies two consecutive slots.
     */
    static byte[][] animations = new byte[31][];
    static int soundCount;
    /**
     * Tone data for each sound, passed to playSound; sounds[0] also initializes the shared Sound
     * object.
     */
    static byte[][] sounds;
    static Sound sound;
    /**
     * Serves as the anchor for getResourceAsStream; Object's class resolves the absolute resource
     * path.
     */
    static Object lock = new Object();
    static final int SCORE_TABLE_SIZE = 21;
    static final int SLOT_FIRST = 0;
    static final int SLOT_SECOND = 1;
    static final int SLOT_THIRD = 2;
    /**
     * Three entries of seven bytes each: a big-endian int score in bytes 0 to 3 followed by three
     * name characters.
     */
    static byte[] scoreTable = new byte[SCORE_TABLE_SIZE];

    public static byte[] groupLengths;
    public static short[][] groupData;

    public static byte[] dataBlob;
    public static byte textGroup;
    public static byte pageCount;

    // dataInput is the resource being read, NEVER closed here
    public static final int readByte(InputStream dataInput) {
        // If read throws or hits end of stream, the buffer keeps its initial 0, so failures come
        // back as 0 rather than -1.
        byte[] buffer = new byte[1];
        try {
            dataInput.read(buffer);
        } catch (Exception e) {
        }
        return buffer[0];
    }

    public static final int readUnsignedByte(InputStream dataInput) {
        byte[] buffer = new byte[1];
        try {
            dataInput.read(buffer);
        } catch (Exception e) {
        }
        int result = buffer[0];

        // Converts the signed byte to 0..255, e.g. byte -1 becomes 255; a failed read still yields
        // 0.
        if (buffer[0] < 0) {
            result += 256;
        }

        return result;
    }

    public static final short readShort(InputStream dataInput) {
        short s;

        // Big endian format , MSB first
        s = (short) (readUnsignedByte(dataInput) << 8);
        // Example: bytes 0x01, 0x2C give 256 + 44 = 300; values from 0x8000 upward wrap to
        // negative after the short cast.
        s += (short) readUnsignedByte(dataInput);

        return s;
    }

    // loads one part of the resource file per loading state
    public static final void loadStep() {
        try {
            int i;
            // Each call handles one state, and any exception is swallowed, leaving loadProgress at
            // its previous value.
            switch (BoardCanvas.dispState) {
                case 100:
                    stream = lock.getClass().getResourceAsStream("/r.bin");
                    // load sprites
                    for (i = 0; i < 27; ++i) {
                        int size = readUnsignedByte(stream);
                        sprites[i] = new byte[size];
                        stream.read(sprites[i], 0, size);
                        // Skips the one byte that follows each sprite's data.
                        readUnsignedByte(stream);
                    }
                    // banner
                    stream.read(BoardCanvas.bannerPixels, 0, 7);
                    // The read above consumes seven bytes into the start of bannerPixels, which
                    // this read then overwrites from offset 0.
                    stream.read(BoardCanvas.bannerPixels, 0, 384);
                    // Only 7 of the 10 header bytes are filled.
                    stream.read(header,0,7);
                    for (i = 0; i < 53; ++i) {
                        stream.read(BoardCanvas.glyphs[i], 0, 5);
                    }

                    BoardCanvas.loadProgress = 0;
                    break;
                case 101:
                    stream.read(BoardCanvas.introPixels, 0, 7);
                    stream.read(BoardCanvas.introPixels, 0, 864);
                    BoardCanvas.loadProgress = 20;
                    break;
                case 102:
                    {
                        // Blob layout: a group count byte, then for each group a length byte
                        // followed by that many big-endian shorts; e.g. 01 02 00 05 01 00 yields
                        // one group holding 5 and 256.
                        int total = readShort(stream);
                        dataBlob = new byte[total];
                        stream.read(dataBlob, 0, total);
                        int pos = 0;
                        // Count and length bytes are signed, so a value above 127 gives a negative
                        // array size and ends the step through the catch.
                        int count = dataBlob[pos++];
                        groupLengths = new byte[count];
                        groupData = new short[count][];

                        for (int group = 0; group < count; ++group) {
                            groupLengths[group] = dataBlob[pos++];
                            groupData[group] = new short[groupLengths[group]];

                            for (int page = 0; page < groupLengths[group]; ++page){
                                groupData[group][page] = (short) ((dataBlob[pos] & 0xff) << 8 | dataBlob[pos + 1] & 0xff);
                                pos += 2;
                            }
                        }

                        BoardCanvas.loadProgress = 50;
                        break;
                    }
                case 103:
                    soundCount = 22;
                    sounds = new byte[soundCount][];
                    for (i = 0; i < soundCount; ++i) {
                        // little endian length
                        short size = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
                        sounds[i] = new byte[size];
                        stream.read(sounds[i], 0, size);
                    }

                    // The shared Sound object is built from the first tone; playSound later
                    // reinitializes it with other data.
                    sound = new Sound(sounds[0],Sound.FORMAT_TONE);
                    sound.setGain(100);
                    sound.setSoundListener(null);
                    BoardCanvas.loadProgress = 70;
                    break;
                case 104:
                    for (i = 0; i < 31; ++i) {
                        int size = readUnsignedByte(stream);
                        // Bit 128 of the first byte flags a record carrying two frame blocks.
                        doubleFrame = (size & 128) != 0;

                        // Both offsets and the size are stored little-endian, low byte first.
                        int leftOffset = readUnsignedByte(stream) + (readUnsignedByte(stream) << 8);
                        int topOffset = readUnsignedByte(stream) + (readUnsignedByte(stream) << 8);
                        size = readUnsignedByte(stream) + (readUnsignedByte(stream) << 8);
                        animations[i] = new byte[size];
                        stream.read(animations[i], 0, size);
                        // a double frame stores a second block of the same size
                        if (doubleFrame) {
                            // Advancing i here means the loop counts animation slots, not records,
                            // so the 31 slots can come from fewer records.
                            ++i;
                            animations[i] = new byte[size];
                            stream.read(animations[i], 0, size);
                        }
                    }
                    BoardCanvas.loadProgress = 100;
                    break;
                case 105:
                    // Releases the resource once all sections have been read.
                    stream.close();
                    stream = null;
                    break;
            }
        } catch (Exception e) {
        }

    }

    // regenerates runs of three or more equal stones; returns true if any were found
    public static final boolean removeMatches() {
        boolean found = false;
        int count = 1;
        // Scans each column from row 0 upward, counting equal neighbours; once a run reaches
        // three, the cells from the current row back over count rows get new random stones.
        // Example: rows 0 to 2 holding 4,4,4 reach count 3 at row 2, and rows 2, 1 and 0 are
        // regenerated.
        for (int col = 0; col < 8; ++col) {
            count = 1;
            byte last = board[col][0];
            for (int row = 0; row < 8; ++row) {
                if (row == 0) {
                    continue;
                }
                // last keeps the value from before regeneration, so a fourth equal stone raises
                // count to 4 and the whole four-cell run is regenerated again.
                if (board[col][row] == last) {
                    ++count;
                } else {
                    count = 1;
                    last = board[col][row];
                }
                if (count <= 2) {
                    continue;
                }
                found = true;
                // regenerate the matched run
                for (int kill = row; kill > row - count; --kill) {
                    // nextInt() % 7 lies in -6..6 and negative results are flipped, giving stones
                    // 0 to 6; e.g. -13 % 7 = -6 becomes 6.
                    board[col][kill] = (byte) (random.nextInt() % 7);
                    if (board[col][kill] < 0) {
                        board[col][kill] *= -1;
                    }
                }
            }
        }
        // Column matches return at once, so the row pass runs only on a call that found no
        // vertical runs.
        if (found) {
            return true;
        }
        found = false;
        // Same scan along each row, moving across columns.
        for (int row = 0; row < 8; ++row) {
            count = 1;
            byte last = board[0][row];
            for (int col = 0; col < 8; ++col) {
                if (col == 0) {
                    continue;
                }
                if (board[col][row] == last) {
                    ++count;
                } else {
                    count = 1;
                    last = board[col][row];
                }
                if (count <= 2) {
                    continue;
                }
                found = true;
                // regenerate the matched run
                for (int kill = col; kill > col - count; --kill) {
                    board[kill][row] = (byte) (random.nextInt() % 7);
                    if (board[kill][row] < 0) {
                        board[kill][row] *= -1;
                    }
                }
            }
        }
        if (found) {
            return true;
        }
        return false;
    }

    public static final void newBoard() {

        // Clears idle, swap, hint, selection and swap-target state on the canvas with -1 and puts
        // the cursor at cell 0,0.
        BoardCanvas.nIdleFrames = -1;
        BoardCanvas.nSwapAnim = -1;
        BoardCanvas.hintX = -1;
        BoardCanvas.hintY = -1;

        BoardCanvas.selX = -1;
        BoardCanvas.selY = -1;
        BoardCanvas.swapX = -1;
        BoardCanvas.swapY = -1;

        BoardCanvas.cursorY = 0;
        BoardCanvas.cursorX = 0;

        for (int col = 0; col < 8; ++col) {
            for (int row = 0; row < 8; ++row) {
                board[col][row] = (byte) (random.nextInt() % 7);
                // Every mark cell starts at -1.
                mark[col][row] = -1;
                if (board[col][row] < 0) {
                    board[col][row] *= -1;
                }
            }
        }

        // Regenerated stones can form new runs, so the loop repeats until a call in its condition
        // finds nothing.
        while (removeMatches()) {
            removeMatches();
        }
    }

// the distance from a to b..
    public static int distance(int a, int b) {
        // Absolute difference, e.g. distance(7, 2) = 5.
        return a < b ? b - a : a - b;
    }

    public static final void persistRecords(boolean save) {
        byte[] rms = new byte[25];
        RecordStore rs;
        RecordEnumeration re;

        // 0... rms init
        for (int i = 0; i < 25; ++i) {
            rms[i] = 0;
        }

        try {
            // Opens or creates the store; only the first enumerated record is read or overwritten,
            // and a record is added only when none exists.
            rs = RecordStore.openRecordStore("Bejeweled", true);
            re = rs.enumerateRecords(null, null, false);
            // cause write to happen
            if (save) {

                //0... sound setting
                rms[0] = (byte) (soundEnabled ? 1 : 0);
                //1...difficulty
                rms[1] = BoardCanvas.difficulty;

                // 3... high scores
                for (int i = 3; i < 3 + SCORE_TABLE_SIZE; i++) {
                    rms[i] = scoreTable[i - 3];
                }
                // 24... hard mode
                rms[24] = (byte)(BoardCanvas.insaneUnlocked ? 1 : 0);

                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), rms, 0, 25);
                } else {
                    rs.addRecord(rms, 0, 25);
                }
            } // read
            else {
                if (re.hasNextElement()) {
                    rms = rs.getRecord(re.nextRecordId());
                    // Bit 0 holds each flag, matching the 1 or 0 written on save.
                    soundEnabled = (rms[0] & 0x1) != 0;
                    //1...difficulty
                    BoardCanvas.difficulty = rms[1];

                    // Both sound menu slots get 3 with sound on and 2 with sound off; the
                    // difficulty slots get 10 plus the difficulty.
                    BoardCanvas.menuId[1][3]
                            = BoardCanvas.menuId[0][2]
                            = (byte) (soundEnabled ? 3 : 2);

                    BoardCanvas.menuId[0][1]
                            = BoardCanvas.menuId[1][2]
                            = (byte) (10 + BoardCanvas.difficulty);
                    // high scores
                    for (int i = 3; i < 3 + SCORE_TABLE_SIZE; i++) {
                        scoreTable[i - 3] = rms[i];
                    }
                    BoardCanvas.insaneUnlocked = (rms[24] & 0x1) != 0;
                } else {
                    // An empty store gets three default entries, then the recursive save below
                    // writes them at once so later loads find a record.
                    setScoreEntry(SLOT_FIRST, 5000, "AAA");
                    setScoreEntry(SLOT_SECOND, 3000, "BBB");
                    setScoreEntry(SLOT_THIRD, 1000, "CCC");

                    BoardCanvas.menuId[0][1]
                            = BoardCanvas.menuId[1][2]
                            = (byte) (10 + BoardCanvas.difficulty);
                    persistRecords(true);
                }
            }
            // close record store
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // Runs even when the store access failed, since every exception above is swallowed.
        Runtime.getRuntime().gc();
    }

    public static void playSound(byte[] sound) {
        // Nothing plays, and vibration is left alone, when sound is off.
        if (!soundEnabled) {
            return;
        }
        DeviceControl.stopVibra();
        try {
            // When getState() returns 0, the current tone is stopped before the object is
            // reinitialized with the new data and played once; errors are ignored.
            if (GameData.sound.getState() == 0) {
                GameData.sound.stop();
            }
            GameData.sound.init(sound, Sound.FORMAT_TONE);
            GameData.sound.play(1);
            DeviceControl.stopVibra();
        } catch (Exception e) {
        }
        DeviceControl.stopVibra();
    }

    static String getScoreName(int i) {
        // A zero first name byte marks an unset entry and yields an empty string; otherwise the
        // three bytes become the name.
        return scoreTable[i * 7 + 4] != 0 ? new String(scoreTable, i * 7 + 4, 3) : "";
    }

    static int getScoreValue(int i) {
        // Masks each byte to 0..255 before shifting; e.g. 5000 is stored as 00 00 13 88, and
        // masking 0x88 (held as -120) restores 136.
        return (scoreTable[i * 7] & 0xff) << 24
                | (scoreTable[i * 7 + 1] & 0xff) << 16
                | (scoreTable[i * 7 + 2] & 0xff) << 8
                | scoreTable[i * 7 + 3] & 0xff;
    }

    static void setScoreEntry(int i, int v, String name) {
        scoreTable[i * 7] = (byte) (v >> 24 & 0xff);
        scoreTable[i * 7 + 1] = (byte) (v >> 16 & 0xff);
        scoreTable[i * 7 + 2] = (byte) (v >> 8 & 0xff);
        scoreTable[i * 7 + 3] = (byte) (v & 0xff);
        // Names shorter than three characters are padded with spaces (32), longer ones keep their
        // first three characters, and each char is cut to one byte.
        scoreTable[i * 7 + 4] = (byte) (name.length() < 1 ? 32 : name.charAt(0));
        scoreTable[i * 7 + 5] = (byte) (name.length() < 2 ? 32 : name.charAt(1));
        scoreTable[i * 7 + 6] = (byte) (name.length() < 3 ? 32 : name.charAt(2));
    }

// check if a score beats one of the entries
// returns 0,1,2 for that entry in the score table, -1 if it lost
    static int getRank(int points) {
        // Expects entries ordered highest first. With 5000, 3000 and 1000 stored, 3000 ranks
        // SLOT_SECOND because ties go to the higher slot, 1000 ranks SLOT_THIRD and 999 returns
        // -1.
        if (points >= getScoreValue(SLOT_THIRD) && points < getScoreValue(SLOT_SECOND)) {
            return SLOT_THIRD;
        }
        if (points >= getScoreValue(SLOT_SECOND) && points < getScoreValue(SLOT_FIRST)) {
            return SLOT_SECOND;
        }
        if (points >= getScoreValue(SLOT_FIRST)) {
            return SLOT_FIRST;
        }
        return -1;
    }

// push a new element in the score table getRank() returned
    static void insertScore(int index, int points, String name) {
        if (index == -1) {
            return;
        }
        // Entries below the new one shift down a slot and the old third entry is dropped; the
        // lower slots are written first so the values they copy are still intact.
        if (index == SLOT_FIRST) {
            setScoreEntry(SLOT_THIRD, getScoreValue(SLOT_SECOND), getScoreName(SLOT_SECOND));
            setScoreEntry(SLOT_SECOND, getScoreValue(SLOT_FIRST), getScoreName(SLOT_FIRST));
            setScoreEntry(SLOT_FIRST, points, name);
        } else if (index == SLOT_SECOND) {
            setScoreEntry(SLOT_THIRD, getScoreValue(SLOT_SECOND), getScoreName(SLOT_SECOND));
            setScoreEntry(SLOT_SECOND, points, name);
        } else if (index == SLOT_THIRD) {
            // A third-place score simply replaces the old third entry.
            setScoreEntry(SLOT_THIRD, points, name);
        }
    }
}
