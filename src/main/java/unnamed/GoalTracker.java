/*
 * Tracks one goal: load reads its fixed record (two shorts, an int target, a short, then a counted
 * list of short keys), and update folds each stats array into progress until done latches.
 * saveState and loadState keep only done, then progress, and must use the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GoalTracker {
	public short startKey;
	public short kind;
	public int target;
	public short unused;
	public short[] keys;
	public int progress;
	public boolean done;
	
	public void load(DataInputStream in) throws IOException {
		startKey = in.readShort();
		kind = in.readShort();
		target = in.readInt();
	    unused = in.readShort();
	    short count = in.readShort();
	    keys = new short[count];
	    for (int i = 0; i < count; ++i) {
	         keys[i] = in.readShort();
	    }
	}
	
	public void update(short[] stats) {
		if (done) {
			return;
		}
		// Kind 9 replaces progress and is met at or below target: target 3 and stats[0] 2 set
		// done.
		if (kind == 9) {
		    progress = stats[0];
		    if (progress <= target) {
		       done = true;
		    }
		} else if (kind == 7) {
		    if (keys[0] == stats[1]) {
		       progress += stats[0];
		       if (progress >= target) {
		         done = true;
		       }
		    }
		} else {
		    // Other kinds accumulate: with target 100, updates of 60 and 50 give 60 and then 110,
		    // so done is set on the second update.
		    progress += stats[0];
		    if (progress >= target) {
		       done = true;
		    }
		}
	}

	public void loadState(DataInputStream in) throws IOException {
		done = in.readBoolean();
		progress = in.readInt();
	}
	
	public void saveState(DataOutputStream out) throws IOException {
		out.writeBoolean(done);
	    out.writeInt(progress);
	}
}
