import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that also holds the save and load routines, each writing one record per RMS
 * store named in recordNames.
 */
final class Game extends FullCanvas implements Runnable {

    public static int screenHeight2 = 320;

    public int counter = 0;
    private volatile Thread gameThread = null;
    private GTS gameState;
    private Draw dataStore;
    private MusicManager listMenu;
    public static int cursorX = 0;
    public static int currentPage = 0;
    public static short screenState = 1;
    public static int battleTimer = 0;
    public static int selectedSlot = 0;
    private int[] counters = new int[12];
    private static String[] labels = new String[3];
    public byte[] flags = new byte[10];
    public static int coins;
    private static int bestScore;
    public static int cursorX2;
    public static int coins2;
    public static int hints;
    private static int bestTime;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    public Bag inventory;
    private byte[] extraData = new byte[8];
    private static byte lastPhase = 0;
    private static byte commandType = 0;
    public StageScreen game;
    public StateBuffers inputHandler;
    private static Random random;

    // Record store names: index 0 holds the shared header, 1-3 the save slots, 4 a temporary save.
    private String[] recordNames = {"GTSSG_HEAD", "GTSSG_SAVE1", "GTSSG_SAVE2", "GTSSG_SAVE3", "GTSSG_TEMP"};

    // Returns 0 for non-positive bounds, 1 for a bound of 1, otherwise a value in [0, maxValue).
    public static int random(int maxValue) {
        if (maxValue <= 0) {
            return 0;
        }
        if (maxValue < 2) {
            return 1;
        }
        // The value is made non-negative before the modulo so the result starts at zero.
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % maxValue;
    }

    // Returns a value in [minValue, maxValue), or minValue when the range is empty.
    public static int random(int minValue, int maxValue) {
        if (minValue >= maxValue) {
            return minValue;
        }
        // Example: random(3, 7) gives range 4, so the result is 3, 4, 5 or 6.
        int range = maxValue - minValue;
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return minValue + (value % range);
    }

    public static int abs(int x) {
        return x < 0 ? -x : x;
    }


    //file-save
    private void saveToSlot(int i) {
        // Index 0 names the shared header store, so only slots 1 and up are written; slot i later
        // maps to grid row i - 1.
        if (game == null || i <= 0) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
        try {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordNames[i], true);
            // The count written includes unit 0, but the loop below starts at 1. For example, a
            // count of 4 is followed by three 9-byte unit records.
            dataOutputStream.writeShort((short) this.game.currentScene.unitCount);
            for (int j = 1; j < this.game.currentScene.unitCount; j++) {
                dataOutputStream.writeByte((byte) this.game.currentScene.units[j].stats[5]);
                dataOutputStream.writeByte((byte) this.game.currentScene.units[j].rank);
                dataOutputStream.writeByte((byte) this.game.currentScene.units[j].stats[0]);
                dataOutputStream.writeByte((byte) this.game.currentScene.units[j].stats[1]);
                dataOutputStream.writeByte((byte) this.game.currentScene.units[j].stats[2]);
                dataOutputStream.writeByte(this.game.currentScene.units[j].gear[3]);
                dataOutputStream.writeByte(this.game.currentScene.units[j].gear[4]);
                dataOutputStream.writeByte(this.game.currentScene.units[j].gear[5]);
                dataOutputStream.writeByte(this.game.currentScene.units[j].gear[6]);
                // Non-playable units still get a zero byte here, so every unit record stays
                // exactly nine bytes long.
                if (Scene.isPlayable(this.game.currentScene.units[j].stats[0])) {
                    dataOutputStream.writeByte(this.game.currentScene.units[j].stats[18]);
                } else {
                    dataOutputStream.writeByte(0);
                }
            }
            // Any reader of this record must consume fields in exactly this order. Every cast to
            // short or byte wraps values that do not fit, such as gold above 32767.
            dataOutputStream.writeUTF(this.dataStore.texts[5]);
            dataOutputStream.writeShort((short) this.game.currentScene.stage.gold);
            dataOutputStream.writeShort((short) this.game.currentScene.stage.turn);
            for (int j = 0; j < this.game.currentScene.stage.header.length; j++) {
                dataOutputStream.writeInt(this.game.currentScene.stage.header[j]);
            }
            for (int j = 0; j < this.game.currentScene.stage.scores.length; j++) {
                dataOutputStream.writeShort((short) this.game.currentScene.stage.scores[j]);
            }
            for (int j = 0; j < this.game.currentScene.stage.times.length; j++) {
                dataOutputStream.writeShort((short) this.game.currentScene.stage.times[j]);
            }
            // rows[0][0] holds the row count, and the loop runs through that index inclusive. For
            // example, a count of 2 writes rows 0, 1 and 2, which is 18 shorts.
            dataOutputStream.writeShort((short) this.game.currentScene.stage.rows[0][0]);
            for (int j = 0; j <= this.game.currentScene.stage.rows[0][0]; j++) {
                for (int j2 = 0; j2 < 6; j2++) {
                    dataOutputStream.writeShort((short) this.game.currentScene.stage.rows[j][j2]);
                }
            }
            for (int j = 0; j < this.game.currentScene.stage.flags.length; j++) {
                // The width of row 0 is used for every row, so the flags table must be
                // rectangular.
                for (int j2 = 0; j2 < this.game.currentScene.stage.flags[0].length; j2++) {
                    dataOutputStream.writeByte((byte) this.game.currentScene.stage.flags[j][j2]);
                }
            }
            // rowCount is stored, but exactly six tile rows are always written after it.
            dataOutputStream.writeShort((short) this.game.currentScene.stage.tiles.rowCount);
            for (int j = 0; j < 6; j++) {
                for (int j2 = 0; j2 < this.game.currentScene.stage.tiles.rows[0].length; j2++) {
                    dataOutputStream.writeShort((short) this.game.currentScene.stage.tiles.rows[j][j2]);
                }
            }
            dataOutputStream.writeShort((short) this.game.currentScene.stage.sprites.rowCount);
            int[][] spriteRows = this.game.currentScene.stage.sprites.rows;
            // Unlike tiles, sprites write only rowCount rows, each as wide as row 0.
            for (int j = 0; j < this.game.currentScene.stage.sprites.rowCount; j++) {
                for (int j2 = 0; j2 < spriteRows[0].length; j2++) {
                    dataOutputStream.writeShort((short) spriteRows[j][j2]);
                }
            }
            int[][] itemEntries = this.game.currentScene.stage.items.entries;
            for (int j = 0; j < itemEntries.length; j++) {
                dataOutputStream.writeByte((byte) itemEntries[j][10]);
            }
            for (int j = 0; j < Command.keys.length; j++) {
                dataOutputStream.writeShort((short) Command.keys[j]);
            }
            dataOutputStream.writeShort((short) Command.keyCount);
            dataOutputStream.writeByte((byte) this.game.unusedIndex);
            dataOutputStream.writeByte((byte) this.game.stageId);
            for (int j = 0; j < this.game.taskList.rows.length; j++) {
                dataOutputStream.writeByte((byte) this.game.taskList.rows[j][3]);
                dataOutputStream.writeByte((byte) this.game.taskList.rows[j][8]);
            }
            for (int j = 0; j < this.game.dialog.rows.length; j++) {
                dataOutputStream.writeByte((byte) this.game.dialog.rows[j][1]);
            }
            for (int j = 0; j < this.game.historyEntries.length; j++) {
                dataOutputStream.writeByte((byte) this.game.historyEntries[j][3]);
            }
            for (int j = 0; j < Army.roster.length; j++) {
                for (int j2 = 0; j2 < Army.roster[0].length; j2++) {
                    dataOutputStream.writeShort((short) Army.roster[j][j2]);
                }
            }
            dataOutputStream.writeShort((short) Input.lastKey);
            dataOutputStream.writeShort((short) Input.keyPressed);
            dataOutputStream.writeShort((short) Input.keyReleased);
            dataOutputStream.writeShort((short) Input.keyHeld);
            dataOutputStream.writeShort((short) Input.keyRepeat);
            for (int j = 0; j < 10; j++) {
                dataOutputStream.writeByte(this.flags[j]);
            }
            for (int j = 0; j < this.inventory.entries.length; j++) {
                dataOutputStream.writeByte((byte) this.inventory.entries[j][1]);
            }
            for (int j = 0; j < this.extraData.length; j++) {
                dataOutputStream.writeByte(this.extraData[j]);
            }
            dataOutputStream.writeInt(coins);
            dataOutputStream.writeInt(bestScore);
            dataOutputStream.writeInt(cursorX2);
            dataOutputStream.writeInt(coins2);
            dataOutputStream.writeInt(hints);
            dataOutputStream.writeInt(bestTime);
            dataOutputStream.flush();
            // Each store keeps a single record, rewritten in place once it exists. This relies on
            // the first added record getting id 1.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception ex) {
        }
        // Slot bookkeeping follows the try block, so it runs whether or not the record was
        // written. slots[0] is a running save counter copied into the slot's grid row, together
        // with an in-use mark of 1 and header[14] truncated to a byte.
        this.inputHandler.slots[0]++;
        this.inputHandler.grid[i - 1][0] = this.inputHandler.slots[0];
        this.inputHandler.grid[i - 1][1] = 1;
        this.inputHandler.grid[i - 1][2] = (byte) this.game.currentScene.stage.header[14];
        // The header is rewritten after every slot save so that its slot table matches the slots.
        saveProgress();
    }

    /**
     * Writes the header record: the 3x3 slot grid, three slot bytes, one int per inventory entry,
     * the counts as shorts, three bonus ints, then the cell bytes. loadProgress reads the same
     * sequence, so both must change together.
     */
    public final boolean saveProgress() {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
        try {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordNames[0], true);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    dataOutputStream.writeByte(this.inputHandler.grid[i][j]);
                }
            }
            for (int i = 0; i < 3; i++) {
                dataOutputStream.writeByte(this.inputHandler.slots[i]);
            }
            for (int i = 0; i < this.inventory.entries.length; i++) {
                dataOutputStream.writeInt(this.inventory.entries[i][6]);
            }
            for (int i = 0; i < this.inputHandler.counts.length; i++) {
                dataOutputStream.writeShort(this.inputHandler.counts[i]);
            }
            dataOutputStream.writeInt(bonusA);
            dataOutputStream.writeInt(bonusB);
            dataOutputStream.writeInt(bonusC);
            for (int i = 0; i < this.inputHandler.cells.length; i++) {
                dataOutputStream.writeByte(this.inputHandler.cells[i]);
            }
            dataOutputStream.flush();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opening with create set to true makes a first launch find an empty store. In that case
     * nothing is read, every field keeps its current value, and true is still returned.
     */
    private boolean loadProgress() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(this.recordNames[0], true)).getNumRecords() > 0) {
                // Reads only record 1, matching the single record written by saveProgress.
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream byteArrayInputStream;
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(record));
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        this.inputHandler.grid[i][j] = dataInputStream.readByte();
                    }
                }
                for (int i = 0; i < 3; i++) {
                    this.inputHandler.slots[i] = dataInputStream.readByte();
                }
                for (int i = 0; i < this.inventory.entries.length; i++) {
                    this.inventory.entries[i][6] = dataInputStream.readInt();
                }
                for (int i = 0; i < this.inputHandler.counts.length; i++) {
                    this.inputHandler.counts[i] = dataInputStream.readShort();
                }
                bonusA = dataInputStream.readInt();
                bonusB = dataInputStream.readInt();
                bonusC = dataInputStream.readInt();
                for (int i = 0; i < this.inputHandler.cells.length; i++) {
                    this.inputHandler.cells[i] = dataInputStream.readByte();
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // Any read or store error yields false, and fields read before the failure keep their
            // new values.
            return false;
        }
    }

}
