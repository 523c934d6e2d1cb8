/*
 * Persists game progress and settings through RecordStorage, with one named record per kind of
 * data: options, stage unlocks, player state, per-level snapshots, per-world slots, the bag and
 * single-byte flags. Each save method writes fields into a byte array with DataOutputStream and
 * stores it under its name. Each load method reads the same layout back and falls back to defaults
 * when the record is absent. Level snapshots are cached in a Hashtable keyed by levelKey, and
 * every level save rewrites that whole map. Errors are caught and printed, which leaves the
 * previous in-memory values in place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public class SaveData {
    public static byte optionLevel;
    public static boolean optionFlag;
    /**
     * Unlock state for stages 1 to 5 at indexes 0 to 4; index 0 is kept true.
     */
    private boolean[] stageOpen;
    private static SaveData instance;
    /**
     * Cached level snapshots, mapping a levelKey Integer to serialized bytes; filled by
     * loadLevelMap and written out by saveLevelMap.
     */
    private Hashtable levelData;
    /**
     * Per-world slots, null until loadBigStages runs, so saveRecord and saveBigStages need a load
     * first.
     */
    private SaveSlot[] bigStages;
    public boolean boss1Defeated;
    public boolean boss2Defeated;
    public boolean boss3Defeated;

    private SaveData() {
        this.levelData = new Hashtable();
        this.stageOpen = new boolean[5];
        this.stageOpen[0] = true;
    }

    public void loadFlags() {
        // loadFlag returns false for a missing record, so on first launch every one of these reads
        // as not set.
        StageController.versionOpened = this.loadFlag("openVersion");
        StageController.spareFlag = this.loadFlag("allStageOpen");
        // The record names "1boos", "2boos" and "3boos" must stay identical to those in
        // clearProgress, or a reset leaves boss flags behind.
        this.boss1Defeated = this.loadFlag("1boos");
        this.boss2Defeated = this.loadFlag("2boos");
        this.boss3Defeated = this.loadFlag("3boos");
    }

    /** Reloads the flags at each level load. */
    public void loadSettings() {
        this.loadFlags();
    }

    /** Writes what is only held in memory (the bag) after a level save. */
    public void commit() {
        this.saveBag();
    }

    public static SaveData getInstance() {
        // Created on the first call and shared by every later caller.
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    public static void loadOption() {
        try {
            final byte[] data = RecordStorage.load("option");
            // With no option record yet, 60 and true become the defaults; they are not stored
            // until saveOption runs.
            if (data == null) {
                SaveData.optionLevel = 60;
                SaveData.optionFlag = true;
                return;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            SaveData.optionLevel = dis.readByte();
            SaveData.optionFlag = dis.readBoolean();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveOption() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            // One byte then one boolean, matching the read order in loadOption.
            dos.writeByte(SaveData.optionLevel);
            dos.writeBoolean(SaveData.optionFlag);
            final byte[] data = baos.toByteArray();
            RecordStorage.save("option", data);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadStageOpen() {
        try {
            final byte[] data = RecordStorage.load("stageOpen");
            if (data == null) {
                // A missing record locks every stage except stage 1.
                for (int i = 0; i < this.stageOpen.length; ++i) {
                    this.stageOpen[i] = false;
                }
                this.stageOpen[0] = true;
                return;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < this.stageOpen.length; ++i) {
                this.stageOpen[i] = dis.readBoolean();
            }
            // Stage 1 is forced open even if the stored data says otherwise.
            this.stageOpen[0] = true;
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveStageOpen() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < this.stageOpen.length; ++i) {
                dos.writeBoolean(this.stageOpen[i]);
            }
            final byte[] data = baos.toByteArray();
            RecordStorage.save("stageOpen", data);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isStageOpen(final int stage) {
        // Stage numbers are 1-based: stage 1 reads index 0, and valid input runs from 1 to 5.
        return this.stageOpen[stage - 1];
    }

    private void openStage(final int stage) {
        this.stageOpen[stage - 1] = true;
    }

    public void unlockStage(final int stage) {
        // The change is written at once, so the unlock survives even if no other save follows.
        this.openStage(stage);
        this.saveStageOpen();
    }

    public PlayerSaveState getPlayerState() {
        PlayerSaveState state = null;
        try {
            final byte[] data = RecordStorage.load("player");
            if (data == null) {
                // No record means a new game, so the hero's default state is returned without
                // being stored.
                return state = Hero.createDefaultSave();
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            state = new PlayerSaveState();
            state.load(dis);
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failure this may be null or a partly loaded state.
        return state;
    }

    public void savePlayer(final PlayerSaveState state) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            state.save(dos);
            final byte[] data = baos.toByteArray();
            RecordStorage.save("player", data);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLevel(final byte stage, final byte level) {
        // Refreshes the cache from storage first, so a snapshot written earlier is found.
        this.loadLevelMap();
        try {
            final byte[] data = (byte[])this.levelData.get(this.levelKey(stage, level));
            // With no snapshot for this stage and level, the current game state is left as it is.
            if (data == null) {
                return;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            // The three readers share one stream and must run in the same order as the writers in
            // saveLevelPosition.
            GameData.getInstance().restore(dis);
            ItemRegistry.getInstance().loadObjectStates(dis);
            LevelData.getInstance().loadMapObjectStates(dis);
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLevelMap() {
        try {
            final byte[] data = RecordStorage.load("level");
            if (data == null) {
                return;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            // The layout is a short entry count, then for each entry an int key, an int byte
            // length and the bytes. Entries are added to the existing map, so cached keys absent
            // from the record stay.
            for (int size = dis.readShort(), i = 0; i < size; ++i) {
                final int num = dis.readInt();
                final Integer key = new Integer(num);
                final int length = dis.readInt();
                final byte[] bytes = new byte[length];
                dis.read(bytes);
                this.levelData.put(key, bytes);
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLevelPosition(final byte stage, final byte level) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            GameData.getInstance().save(dos);
            ItemRegistry.getInstance().saveObjectStates(dos);
            LevelData.getInstance().saveMapObjectStates(dos);
            final byte[] data = baos.toByteArray();
            final Integer key = this.levelKey(stage, level);
            // Replaces any earlier snapshot under the same key, then stores the whole map, so the
            // record holds every level saved so far.
            this.levelData.put(key, data);
            this.saveLevelMap();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLevelMap() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            // Written as a short to match the readShort in loadLevelMap.
            dos.writeShort(this.levelData.size());
            final Enumeration keys = this.levelData.keys();
            while (keys.hasMoreElements()) {
                final Integer key = (Integer)keys.nextElement();
                dos.writeInt((int)key);
                final byte[] data = (byte[])this.levelData.get(key);
                dos.writeInt(data.length);
                dos.write(data);
            }
            final byte[] data = baos.toByteArray();
            RecordStorage.save("level", data);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Key combining stage and level into one number
    public Integer levelKey(final short stage, final byte level) {
        // For stage 2, level 5 the key is 205.
        return new Integer(stage * 100 + level);
    }

    public void saveRecord(final SaveSlot stage) {
        // Copies into the stored slot with the same mapId instead of replacing it. When none
        // matches, nothing is copied, but all slots are still written.
        for (int i = 0; i < this.bigStages.length; ++i) {
            if (stage.mapId == this.bigStages[i].mapId) {
                this.bigStages[i].copyFrom(stage);
                break;
            }
        }
        this.saveBigStages();
    }

    public SaveSlot getSlot(final short stage) {
        // Reloads from storage on every call, so the returned slot is a new object whose edits are
        // stored only by saveRecord or saveBigStages.
        this.loadBigStages();
        for (int i = 0; i < this.bigStages.length; ++i) {
            if (stage == this.bigStages[i].mapId) {
                return this.bigStages[i];
            }
        }
        // Null when no slot has this map id.
        return null;
    }

    public void saveBigStages() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            // An int slot count followed by each slot's own encoding, read back in the same order
            // by loadBigStages.
            dos.writeInt(this.bigStages.length);
            for (int i = 0; i < this.bigStages.length; ++i) {
                this.bigStages[i].save(dos);
            }
            final byte[] data = baos.toByteArray();
            RecordStorage.save("bigstage", data);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadBigStages() {
        final byte[] data = RecordStorage.load("bigstage");
        if (data == null) {
            // A missing record builds fresh slots in memory only; they reach storage on the next
            // saveBigStages.
            this.initBigStages();
            return;
        }
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            final int count = dis.readInt();
            this.bigStages = new SaveSlot[count];
            for (int i = 0; i < count; ++i) {
                this.bigStages[i] = new SaveSlot();
                this.bigStages[i].load(dis);
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids run 1..5; extra data is attached only when taskFileName yields a path for task 1.
     */
    private void initBigStages() {
        this.bigStages = new SaveSlot[5];
        for (int i = 0; i < this.bigStages.length; ++i) {
            this.bigStages[i] = SaveSlot.create();
            this.bigStages[i].mapId = (short)(i + 1);
            final String path = StageController.taskFileName(this.bigStages[i].mapId, 1);
            if (path != null) {
                final QuestTable ext = new QuestTable();
                ext.load(path);
                this.bigStages[i].extra = ext;
            }
        }
    }

    public void loadBag() {
        try {
            final byte[] data = RecordStorage.load("bag");
            if (data == null) {
                // A missing bag record resets the bag screen to its starting state.
                BagScreen.getInstance().reset();
                return;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            BagScreen.getInstance().readState(dis);
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveBag() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            BagScreen.getInstance().writeState(dos);
            final byte[] data = baos.toByteArray();
            RecordStorage.save("bag", data);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A stored 0 means true, 1 means false
    public void setFlag(final String name, final boolean flag) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(flag ? 0 : 1);
            final byte[] data = baos.toByteArray();
            RecordStorage.save(name, data);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean loadFlag(final String name) {
        boolean flag = false;
        try {
            final byte[] data = RecordStorage.load(name);
            if (data == null) {
                return flag;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            // Any stored byte other than 0 reads as false, and so does a missing record.
            flag = (dis.readByte() == 0);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public void clearProgress() {
        try {
            // Deletes the stores directly. The option record and the openVersion and allStageOpen
            // flags are kept, and in-memory fields keep their values until they are reloaded.
            RecordStore.deleteRecordStore("player");
            RecordStore.deleteRecordStore("stageOpen");
            RecordStore.deleteRecordStore("level");
            RecordStore.deleteRecordStore("bigstage");
            RecordStore.deleteRecordStore("bag");
            RecordStore.deleteRecordStore("1boos");
            RecordStore.deleteRecordStore("2boos");
            RecordStore.deleteRecordStore("3boos");
        } catch (Exception ex) {}
    }

    /** Loads the stage unlocks, the flags and the per-world records. */
    public void load() {
        this.loadStageOpen();
        this.loadFlags();
        this.loadBigStages();
    }

    /** Nothing is held open: every record is opened and closed by RecordStorage. */
    public void closeStore() {
    }
}
