package game;

import static game.Midp.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GoalTracker;
import unnamed.QuestTable;
import unnamed.SaveSlot;
import unnamed.StageController;
import unnamed.WeightedTable;

/** World task goals (gapmap B.md 4.5) and the weighted drop tables (B.md 2.1.8). */
@RunWith(Midp.class)
public class QuestTableTest {
    private static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static GoalTracker goal(int kind, int target, short... keys) throws Exception {
        GoalTracker g = new GoalTracker();
        g.load(in(bytes((short) 0, (short) kind, target, (short) 0, (short) keys.length,
            keys.length > 0 ? bytes((short) keys[0]) : new byte[0])));
        return g;
    }

    @Test
    public void goalKindsCountDownMatchKeyOrAccumulateAndStayDone() throws Exception {
        GoalTracker down = goal(9, 5);
        down.update(new short[] {8});
        assertFalse(down.done);
        down.update(new short[] {5});
        assertTrue(down.done);
        GoalTracker keyed = goal(7, 3, (short) 4);
        keyed.update(new short[] {2, 3});
        assertEquals(0, keyed.progress);
        keyed.update(new short[] {2, 4});
        keyed.update(new short[] {1, 4});
        assertTrue(keyed.done);
        GoalTracker sum = goal(1, 5);
        sum.update(new short[] {3});
        assertFalse(sum.done);
        sum.update(new short[] {2});
        assertTrue(sum.done);
        sum.update(new short[] {4});
        assertEquals(5, sum.progress);
    }

    @Test
    public void tableRoutesEventsByKindAndPaysRewardOnceIntoTheWorldRecord() throws Exception {
        // Goals: kind 7 (key 4, target 3, reward 5), kind 10 (target 2, reward 1), kind 9 (target 1).
        Midp.fixture("r13/t.tsk", bytes((short) 3,
            (short) 0, (short) 7, 3, (short) 5, (short) 1, (short) 4,
            (short) 0, (short) 10, 2, (short) 1, (short) 0,
            (short) 0, (short) 9, 1, (short) 0, (short) 0));
        QuestTable table = new QuestTable();
        table.load("t.tsk");
        GoalTracker[] goals = table.getEntries();
        SaveSlot world = new SaveSlot();
        StageController.getInstance().currentLevelData = world;
        table.notifyPair(2, 4);
        table.notifyEvent((byte) 10, 1);
        table.notifyEvent((byte) 9, 7);
        assertEquals(2, goals[0].progress);
        assertEquals(1, goals[1].progress);
        assertEquals(7, goals[2].progress);
        table.notifyEvent((byte) 10, 1);
        table.notifyPair(1, 4);
        assertTrue(goals[0].done && goals[1].done);
        assertEquals(6, world.hp);
        table.notifyPair(5, 4);
        table.notifyEvent((byte) 10, 1);
        assertEquals(3, goals[0].progress);
        assertEquals(6, world.hp);
    }

    private static int[] rolls(short... weights) throws Exception {
        byte[] pairs = new byte[0];
        for (int i = 0; i < weights.length; i++) {
            pairs = bytes(pairs, 100 + i, weights[i]);
        }
        WeightedTable table = new WeightedTable();
        table.readFrom(in(bytes(1, (short) weights.length, pairs)));
        int[] seen = new int[weights.length + 1];
        for (int i = 0; i < 400; i++) {
            int pick = table.pickIndex();
            seen[pick + 1]++;
            if (pick >= 0) {
                assertEquals(100 + pick, table.getValue(pick));
            }
        }
        return seen;
    }

    @Test
    public void weightedRollsPickByWeightOutOfAHundred() throws Exception {
        int[] seen = rolls((short) 30, (short) 50, (short) 20);
        assertEquals(0, seen[0]);
        assertTrue(seen[1] > 0 && seen[2] > seen[3] && seen[3] > 0);
        seen = rolls((short) 0, (short) 100);
        assertEquals(400, seen[2]);
        seen = rolls((short) 40);
        assertTrue(seen[0] > 0 && seen[1] > 0);
        assertEquals(400, rolls()[0]);
    }
}
