package game;

import static game.Midp.bytes;
import static game.Midp.call;
import static game.Midp.in;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/**
 * The RMS save records, one RecordStore per name holding record 1 (options and flags across a
 * restart: SaveRestartTest).
 */
@RunWith(Midp.class)
public class SaveDataTest {
    private static byte[] record(String name) throws Exception {
        return (byte[]) call(SmsPayment.class, "readRecord", name);
    }

    /** The suit and one item: int kind, short type, short subtype, 2 shorts, 1 value, short max stack, flag, texts. */
    private static void items(int kind, int type, int maxStack) throws Exception {
        ItemRegistry.getInstance().loadDefinitions(in((short) 2, LevelInfo.qingSeXieKey, (short) 1, (short) 0,
            (short) 1, (short) 1, (short) 1, 0, (short) 1, true, "n", "d",
            kind, (short) type, (short) 0, (short) 1, (short) 1, (short) 1, 0, (short) maxStack, true, "n", "d", (short) 0));
    }

    @Test
    public void playerRecordIs106BytesAndDefaultsWhenAbsent() throws Exception {
        SaveData save = SaveData.getInstance();
        assertEquals(LevelInfo.qingSeXieKey, save.getPlayerState().stats[0]);
        PlayerSaveState p = new PlayerSaveState();
        p.stageId = 5;
        p.hp = 40;
        p.gold = 999;
        p.grid[2][2] = 9;
        save.savePlayer(p);
        assertEquals(106, record("player").length);
        PlayerSaveState q = save.getPlayerState();
        assertEquals(40, q.maxHp);
        assertEquals(999, q.gold);
        assertEquals(9, q.grid[2][2]);
        // Worlds other than the bonus worlds 4/5 are saved as the last bonus world entered.
        assertEquals(5, GameState.getInstance().stageCount);
        p.stageId = 2;
        save.savePlayer(p);
        assertEquals(5, save.getPlayerState().stageId);
    }

    @Test
    public void worldRecordsKeepGoldAndQuestProgressOfWorldsWithTasks() throws Exception {
        // task1.tsk holds 2 goals {startKey, kind, target, reward, keys}; tasks 2 and 3 none.
        Midp.fixture("r13/task1.tsk", bytes((short) 2, (short) 0, (short) 1, 5, (short) 2, (short) 0,
            (short) 0, (short) 7, 3, (short) 1, (short) 1, (short) 4));
        Midp.fixture("r13/task2.tsk", bytes((short) 0));
        Midp.fixture("r13/task3.tsk", bytes((short) 0));
        SaveData save = SaveData.getInstance();
        SaveSlot one = save.getSlot((short) 1);
        assertNull(save.getSlot((short) 6));
        one.gold = 1234;
        one.extra.getEntries()[0].done = true;
        one.extra.getEntries()[1].progress = 2;
        save.saveRecord(one);
        assertEquals(4 + 5 * 32 + 2 * 5, record("bigstage").length);
        SaveSlot back = save.getSlot((short) 1);
        assertEquals(1234L, back.gold);
        assertTrue(back.extra.getEntries()[0].done);
        assertEquals(2, back.extra.getEntries()[1].progress);
        assertNull(save.getSlot((short) 4).extra);
        // Stage 1 stays open whatever is stored; a new game drops progress but keeps the version.
        call(SmsPayment.class, "writeRecord", "stageOpen", new byte[5]);
        save.loadStageOpen();
        assertTrue(save.isStageOpen(1));
        save.unlockStage(3);
        save.setFlag("3boos", true);
        save.setFlag("openVersion", true);
        // By a new game the game has read, and so created, every store the wipe deletes.
        save.load();
        save.getPlayerState();
        save.loadLevelMap();
        save.loadBag();
        save.clearProgress();
        save.load();
        assertFalse(save.isStageOpen(3) || save.boss3Defeated);
        assertEquals(0L, save.getSlot((short) 1).gold);
        assertTrue(save.loadFlag("openVersion"));
    }

    private static int[] cell(int i) throws Exception {
        Object c = BagScreen.getInstance().columns[0].getSlots()[i];
        return new int[] {(Integer) call(c, "getItemId"), (Integer) call(c, "getCount")};
    }

    @Test
    public void bagStartsWithTheSuitAndRoundTrips() throws Exception {
        items(LevelInfo.hp1Key, 1, 9);
        BagScreen bag = BagScreen.getInstance();
        SaveData.getInstance().loadBag();
        assertArrayEquals(new int[] {LevelInfo.qingSeXieKey, 1}, cell(0));
        assertTrue(bag.tryPlace(ItemRegistry.getInstance().getItem(LevelInfo.hp1Key), 3));
        SaveData.getInstance().saveBag();
        assertEquals(186, record("bag").length);
        bag.reset();
        SaveData.getInstance().loadBag();
        assertArrayEquals(new int[] {LevelInfo.hp1Key, 3}, cell(1));
    }

    @Test
    public void levelRecordKeepsTakenObjectsPerStageAndLevel() throws Exception {
        items(LevelInfo.key0Key, 2, 1);
        ItemRegistry items = ItemRegistry.getInstance();
        // Placed objects: int kind, short id, short x, short y, byte mode, byte level.
        byte[] placed = bytes((short) 2, LevelInfo.key0Key, (short) 1, (short) 2, (short) 2, (byte) 0, (byte) 1,
            LevelInfo.key0Key, (short) 2, (short) 5, (short) 2, (byte) 0, (byte) 1);
        items.readItems(in(placed));
        items.getObject(1).readFlag(in(true, (byte) 1));
        SaveData save = SaveData.getInstance();
        save.saveLevelPosition((byte) 1, (byte) 2);
        items.clear(false);
        items.readItems(in(placed));
        save.saveLevelPosition((byte) 2, (byte) 1);
        save.loadLevel((byte) 1, (byte) 2);
        assertFalse(items.getObject(0).isDead());
        assertTrue(items.getObject(1).isDead());
    }
}
