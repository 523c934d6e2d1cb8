/*
 * Tests how QuestTable tracks goals from a .tsk fixture and how WeightedTable picks entries,
 * running under the Midp runner so that the file is read as a resource. Goal data and table data
 * are built with Midp.bytes, fed through notifications or picks, and checked against progress,
 * done flags, rewards and tallies.
 */
package game;

import static game.Midp.bytes;
import static game.Midp.in;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/** World task goals (QuestTable, GoalTracker) and the weighted drop tables. */
@RunWith(Midp.class)
public class QuestTableTest {
    @Test
    public void goalsCountDownMatchTheKeyOrAccumulateAndPayTheRewardOnce() throws Exception {
        // Goals {startKey, kind, target, reward, keys}: kind 7 key 4, kind 10, kind 9 (done at <= 1).
        Midp.fixture("r13/t.tsk", bytes((short) 3, (short) 0, (short) 7, 3, (short) 5, (short) 1, (short) 4,
            (short) 0, (short) 10, 2, (short) 1, (short) 0, (short) 0, (short) 9, 1, (short) 0, (short) 0));
        QuestTable table = new QuestTable();
        // load takes the bare name, and the file is found under r13/, where the fixture was
        // written.
        table.load("t.tsk");
        GoalTracker[] goals = table.getEntries();
        SaveSlot world = new SaveSlot();
        // Rewards are credited to the stage's current level data, so it must be set before the
        // notifications.
        StageController.getInstance().currentLevelData = world;
        table.notifyPair(2, 3);
        table.notifyPair(2, 4);
        table.notifyEvent((byte) 10, 1);
        table.notifyEvent((byte) 9, 7);
        assertEquals(2, goals[0].progress);
        assertEquals(1, goals[1].progress);
        assertEquals(7, goals[2].progress);
        table.notifyEvent((byte) 10, 1);
        table.notifyPair(1, 4);
        table.notifyPair(5, 4);
        assertTrue(goals[0].done && goals[1].done);
        assertEquals(3, goals[0].progress);
        // The two finished goals have rewards 5 and 1, which gives 6. The extra pair after goal 0
        // finished did not pay again.
        assertEquals(6, world.hp);
        // Goal 2 (kind 9) is done once the value is at most 1.
        goals[2].update(new short[] {1});
        assertTrue(goals[2].done);
        goals[2].update(new short[] {4});
        assertEquals(1, goals[2].progress);
    }

    /**
     * Each row is an int value 100 + i followed by a short weight, and the rows come after an int
     * 1 and a short row count. seen[0] tallies the -1 "no pick" result, and seen[i + 1] tallies
     * row i.
     */
    private static int[] rolls(short... weights) throws Exception {
        byte[] pairs = new byte[0];
        for (int i = 0; i < weights.length; i++) {
            pairs = bytes(pairs, 100 + i, weights[i]);
        }
        WeightedTable table = new WeightedTable();
        table.readFrom(in(1, (short) weights.length, pairs));
        int[] seen = new int[weights.length + 1];
        for (int i = 0; i < 400; i++) {
            int pick = table.pickIndex();
            seen[pick + 1]++;
            assertTrue(pick < 0 || table.getValue(pick) == 100 + pick);
        }
        return seen;
    }

    @Test
    public void weightedRollsPickByWeightOutOfAHundred() throws Exception {
        // Weights 30, 50 and 20 sum to 100, so there is never a miss, and over 400 rolls the 50
        // row outnumbers the 20 row.
        int[] seen = rolls((short) 30, (short) 50, (short) 20);
        assertEquals(0, seen[0]);
        assertTrue(seen[1] > 0 && seen[2] > seen[3] && seen[3] > 0);
        // A zero weight is never picked, and a weight of 100 takes all 400 rolls.
        assertEquals(400, rolls((short) 0, (short) 100)[2]);
        // A single weight of 40 out of a hundred leaves room for misses as well as hits.
        seen = rolls((short) 40);
        assertTrue(seen[0] > 0 && seen[1] > 0);
        // An empty table always yields -1.
        assertEquals(400, rolls()[0]);
    }
}
