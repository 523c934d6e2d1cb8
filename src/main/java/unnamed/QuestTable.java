/*
 * Holds quest trackers loaded from a named resource in archive "/r13" and routes game events to
 * them. notifyEvent and notifyPair wrap values into a short array for notifyValues. notifyValues
 * updates each unfinished tracker whose kind matches the event type; a tracker that completes adds
 * its reward value to the current level's hp and goes to dispatch. The static tables are filled
 * once by the first constructor, and readFrom and writeTo stream each tracker's state in list
 * order, so load must run first with the same quest list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class QuestTable {

    // Quest list and tables
    private GoalTracker[] entries;
    private static boolean tablesReady;
    private static byte[] typeTable;
    private static byte[] kindTable;
    public static byte[] scoreTable;

    public QuestTable() {
        this.entries = new GoalTracker[0];
        // The tables are static, shared by all instances and set only by the first construction.
        if (!tablesReady) {
            typeTable = new byte[]{1, 3, 6};
            kindTable = new byte[]{1, 3, 6};
            scoreTable = new byte[]{9, 5, 8};
            tablesReady = true;
        }
    }

    public void load(String qtbl) {
        try {
            ResourceArchive archive = new ResourceArchive("/r13", false);
            MediaResource resource = archive.loadResource(qtbl);
            // The resource holds a count short followed by that many tracker records. An
            // IOException is logged, and if it happens partway the later slots stay null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resource.getData()));
            short count = in.readShort();
            this.entries = new GoalTracker[count];
            for (int i = 0; i < count; i++) {
                this.entries[i] = new GoalTracker();
                this.entries[i].load(in);
            }
            in.close();
            in = null;
        } catch (IOException e) {
            ErrorLog.log(e);
        }
    }

    public GoalTracker[] getEntries() {
        return this.entries;
    }

    public int count() {
        return this.entries.length;
    }

    // Notify a quest event with a single value
    public void notifyEvent(byte type, int target) {
        short[] args = new short[1];
        // The value is narrowed to a short, so 70000 becomes 4464.
        args[0] = (short) target;
        notifyValues(type, args);
    }

    // Notify a quest event with two values
    public void notifyPair(int target, int mode) {
        short[] args = new short[2];
        args[0] = (short) target;
        args[1] = (short) mode;
        // Pair events always use type 7.
        notifyValues((byte) 7, args);
    }

    public void notifyValues(byte type, short[] args) {
        int count = count();
        for (int i = 0; i < count; i++) {
            GoalTracker quest = this.entries[i];

            // Finished trackers are skipped, so each quest completes and pays out once.
            if (!quest.done && quest.kind == type) {

                quest.update(args);

                if (quest.done) {
                    // The tracker's unused field is added to the current level data's hp.
                    StageController.getInstance().currentLevelData.hp += quest.unused;
                    dispatch(quest);
                }
            }
        }
    }

    private void dispatch(GoalTracker quest) {
        // Kinds 7 and 10 complete without a reward item.
        if (quest.kind == 7 || quest.kind == 10) {
            return;
        }
        GameScreen.getInstance().applyRewardItem(quest);
    }

    /**
     * Picks a one-based default from the quest's kind, overrides it for the kind argument 1, 2 or
     * 3, adds 1 for a done quest unless the value is 19, 20 or 21, then subtracts 1 to make it
     * zero-based. For example, kind 2 with a done quest of kind 3 gives 9, then 10, then 9; kind 3
     * with quest kind 2 gives 21 and then 20. Unmatched kinds fall back to 0 when not done and 1
     * when done.
     */
    public static int typeIndexFor(int kind, GoalTracker quest) {

        short type = quest.kind;
        boolean done = quest.done;

        int index = 1;

        switch (type) {
            case 1:
                index = 1;
                break;
            case 2:
                index = 19;
                break;
            case 3:
            case 4:
                index = 3;
                break;
            case 5:
                index = 15;
                break;
            case 6:
                index = 5;
                break;
            case 7:
                index = 17;
                break;
            case 8:
                index = 17;
                break;
            case 9:
                index = 13;
                break;
        }

        switch (kind) {
            case 1:
                switch (type) {
                    case 1:
                        index = 1;
                        break;
                    case 2:
                        index = 19;
                        break;
                    case 3:
                        index = 3;
                        break;
                    case 6:
                        index = 5;
                        break;
                }
                break;
            case 2:
                switch (type) {
                    case 1:
                        index = 7;
                        break;
                    case 2:
                        index = 20;
                        break;
                    case 3:
                        index = 9;
                        break;
                    case 6:
                        index = 11;
                        break;
                }
                break;
            case 3:
                switch (type) {
                    case 2:
                        index = 21;
                        break;
                    case 5:
                        index = 15;
                        break;
                }
                break;
        }

        if (done && index != 19 && index != 20 && index != 21) {
            index++;
        }

        index--;

        return index;
    }

    public static byte[] tableFor(int kind) {

        // Unknown kinds get a fresh empty array. Kinds 1, 2 and 3 return the shared static arrays
        // themselves.
        byte[] result = new byte[0];

        switch (kind) {
            case 1:
                result = typeTable;
                break;
            case 2:
                result = kindTable;
                break;
            case 3:
                result = scoreTable;
                break;
        }

        return result;
    }

    /**
     * Reads one state record per loaded tracker, so the stream must hold records for the same
     * number of entries.
     */
    public void readFrom(DataInputStream in) throws IOException {
        int count = count();
        for (int i = 0; i < count; i++) {
            this.entries[i].loadState(in);
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        int count = count();
        for (int i = 0; i < count; i++) {
            this.entries[i].saveState(out);
        }
    }
}
