package game;

import static game.Midp.bytes;
import static game.Midp.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameScreen2;
import unnamed.GameState;
import unnamed.GoalTracker;
import unnamed.ItemRegistry;
import unnamed.LevelInfo;
import unnamed.PlayerSaveState;
import unnamed.SaveData;
import unnamed.SaveSlot;
import unnamed.SmsPayment;
import unnamed.StageController;

/** The RMS save records (gapmap G.md "SAVE FORMAT"), each a RecordStore holding record 1. */
@RunWith(Midp.class)
public class SaveDataTest {
    private static byte[] record(String name) throws Exception {
        return (byte[]) call(SmsPayment.class, "readRecord", name);
    }

    private static void tasks() throws Exception {
        // task1.tsk: 2 goals; task2/3 none (GoalTracker: startKey, kind, target, reward, keys).
        Midp.fixture("r13/task1.tsk", bytes((short) 2, (short) 0, (short) 1, 5, (short) 2, (short) 0,
            (short) 0, (short) 7, 3, (short) 1, (short) 1, (short) 4));
        Midp.fixture("r13/task2.tsk", bytes((short) 0));
        Midp.fixture("r13/task3.tsk", bytes((short) 0));
    }

    @Test
    public void optionsDefaultThenRoundTripAndFlagsAreStoredInverted() throws Exception {
        try {
            RecordStore.deleteRecordStore("option");
        } catch (RecordStoreException e) {
            // not written yet
        }
        SaveData.loadOption();
        assertEquals(60, SaveData.optionLevel);
        assertTrue(SaveData.optionFlag);
        SaveData.optionLevel = 35;
        SaveData.optionFlag = false;
        SaveData.saveOption();
        SaveData.optionLevel = 0;
        SaveData.loadOption();
        assertEquals(35, SaveData.optionLevel);
        assertFalse(SaveData.optionFlag);

        SaveData save = SaveData.getInstance();
        save.setFlag("openVersion", true);
        assertArrayEquals(new byte[] {0}, record("openVersion"));
        save.setFlag("1boos", false);
        assertArrayEquals(new byte[] {1}, record("1boos"));
        call(SmsPayment.class, "writeRecord", "2boos", new byte[] {7});
        save.loadFlags();
        assertTrue(StageController.versionOpened);
        assertFalse(save.boss1Defeated);
        assertFalse(save.boss2Defeated);
        assertFalse(save.loadFlag("3boos"));
    }

    @Test
    public void playerRecordIs106BytesWithDefaultsWhenAbsent() throws Exception {
        SaveData save = SaveData.getInstance();
        PlayerSaveState fresh = save.getPlayerState();
        assertFalse(fresh.loaded);
        assertEquals(1, fresh.level);
        assertEquals(LevelInfo.qingSeXieKey, fresh.stats[0]);

        PlayerSaveState p = new PlayerSaveState();
        p.savedTime = 123456789012L;
        p.flags = 2;
        p.level = 3;
        p.stageId = 5;
        p.hp = 40;
        p.gold = 999;
        p.stats[3] = 77;
        p.grid[2][2] = 9;
        p.difficulty = 3;
        save.savePlayer(p);
        assertEquals(106, record("player").length);
        GameState.getInstance().stageCount = 0;
        PlayerSaveState q = save.getPlayerState();
        assertTrue(q.loaded);
        assertEquals(123456789012L, q.savedTime);
        assertEquals(3, q.level);
        assertEquals(40, q.maxHp);
        assertEquals(999, q.gold);
        assertEquals(77, q.stats[3]);
        assertEquals(9, q.grid[2][2]);
        assertEquals(0, q.difficulty);
        assertEquals(5, GameState.getInstance().stageCount);
        // A stage id other than the bonus worlds 4/5 is saved as the last bonus world entered.
        p.stageId = 2;
        save.savePlayer(p);
        assertEquals(5, save.getPlayerState().stageId);
    }

    @Test
    public void worldRecordsKeepGoldAndQuestProgressForWorldsWithTasks() throws Exception {
        tasks();
        SaveData save = SaveData.getInstance();
        SaveSlot one = save.getSlot((short) 1);
        assertEquals(0L, one.gold);
        assertEquals(2, one.extra.count());
        assertNull(save.getSlot((short) 6));
        one.gold = 1234;
        one.hp = 7;
        one.extra.getEntries()[0].done = true;
        one.extra.getEntries()[1].progress = 2;
        save.saveRecord(one);
        // int count, 5 x 32 bytes, 2 goals x (bool, int) for world 1 only.
        assertEquals(4 + 5 * 32 + 2 * 5, record("bigstage").length);
        SaveSlot back = save.getSlot((short) 1);
        assertEquals(1234L, back.gold);
        assertEquals(7, back.hp);
        GoalTracker[] goals = back.extra.getEntries();
        assertTrue(goals[0].done);
        assertEquals(2, goals[1].progress);
        assertEquals(4, goals[1].keys[0]);
        assertNull(save.getSlot((short) 4).extra);
        assertEquals(5, save.getSlot((short) 5).mapId);
    }

    private static byte[] item(int kind, int maxStack) throws Exception {
        return bytes(kind, (short) 1, (short) 0, (short) 1, (short) 1, (short) 1, 0, (short) maxStack, true, "n", "d");
    }

    /** Kind and count of a cell in the bag's first column. */
    private static int[] cell(int i) throws Exception {
        Object c = GameScreen2.getInstance().columns[0].getSlots()[i];
        return new int[] {(Integer) call(c, "getItemId"), (Integer) call(c, "getCount")};
    }

    @Test
    public void bagStartsWithTheSuitAndRoundTrips() throws Exception {
        int potion = LevelInfo.hp1Key;
        ItemRegistry.getInstance().loadDefinitions(new DataInputStream(new ByteArrayInputStream(
            bytes((short) 2, item(LevelInfo.qingSeXieKey, 1), item(potion, 9), (short) 0))));
        GameScreen2 bag = GameScreen2.getInstance();
        SaveData.getInstance().loadBag();
        assertArrayEquals(new int[] {LevelInfo.qingSeXieKey, 1}, cell(0));
        assertTrue(bag.tryPlace(ItemRegistry.getInstance().getItem(potion), 3));
        SaveData.getInstance().saveBag();
        assertEquals(186, record("bag").length);
        bag.reset();
        assertArrayEquals(new int[] {0, 0}, cell(1));
        SaveData.getInstance().loadBag();
        assertArrayEquals(new int[] {LevelInfo.qingSeXieKey, 1}, cell(0));
        assertArrayEquals(new int[] {potion, 3}, cell(1));
    }

    @Test
    public void newGameClearsProgressButKeepsOptionsAndVersion() throws Exception {
        tasks();
        SaveData save = SaveData.getInstance();
        // A stored record cannot close stage 1.
        call(SmsPayment.class, "writeRecord", "stageOpen", new byte[5]);
        save.loadStageOpen();
        assertTrue(save.isStageOpen(1));
        save.unlockStage(3);
        save.setFlag("3boos", true);
        save.setFlag("openVersion", true);
        SaveData.saveOption();
        SaveSlot two = save.getSlot((short) 2);
        two.gold = 50;
        save.saveRecord(two);
        save.clearProgress();
        assertFalse(save.isStageOpen(3));
        assertFalse(save.boss3Defeated);
        assertEquals(0L, save.getSlot((short) 2).gold);
        assertNull(record("bigstage"));
        assertTrue(save.loadFlag("openVersion"));
        assertEquals(2, record("option").length);
    }
}
