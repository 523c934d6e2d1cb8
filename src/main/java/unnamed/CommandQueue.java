/*
 * Runs a chain of commands one after another: a tween that drives the shared ValueTween between
 * two points, or a wait for a number of update ticks. initQueue must come before any enqueue, and
 * commands are appended with enqueueTween or enqueueWait. start rewinds to the first slot, and
 * each update call then advances the chain until the last command finishes. Commands are Position
 * objects whose x holds the kind, y the link to the next slot and values the parameters.
 */
package unnamed;

public class CommandQueue {

    private ValueTween tween = new ValueTween();
    private SlotList commands;
    private short head;
    private boolean running;
    private int countdown;

    public void initQueue(int size) {
        commands = new SlotList(size);
        // head is the slot the next enqueue writes to, starting again from 0 for a new queue.
        head = 0;
    }

    public void start() {
        commands.setCurrentIndex(0);
        running = true;
    }

    private void enqueue(Position position) {
        commands.setSlot(head, position);
        // each command holds the index of the next one; -1 ends the chain
        position.y = -1;
        // Linking the previous slot to this one is what lets advanceHead move on; slot 0 has no
        // predecessor to link.
        if (head > 0) {
            commands.getSlot(head - 1).y = head;
        }
        head++;
    }

    public void enqueueTween(int x1, int y1, int x2, int y2) {
        enqueue(createTweenCommand(x1, y1, x2, y2));
    }

    public void enqueueWait(int ticks) {
        enqueue(createWaitCommand(ticks));
    }

    public void update() {
        if (!running) {
            return;
        }
        if (advanceHead(commands)) {
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public ValueTween getTween() {
        return tween;
    }

    private boolean advanceHead(SlotList list) {
        if (list == null) {
            return true;
        }
        byte state = list.getState();
        Position position = list.getCurrent();
        // state is read once per call, so a command is started in one update and only stepped from
        // the next update on.
        if (state == 0) {
            startCommand(position);
            list.markActive();
        }
        boolean z = false;
        if (state == 1) {
            z = stepCommand(position);
        }
        Position next = list.getCurrent();
        if (position.x == next.x && z) {
            short index = position.y;
            // The finished command's link decides what follows; -1, as set for the last enqueued
            // command, or any index outside the list ends the queue.
            if (index < 0 || index >= list.getSize()) {
                list.markDone();
                return true;
            }
            list.setCurrentIndex(index);
        }
        return false;
    }

    private void startCommand(Position position) {
        switch (position.x) {
            case 1:
                runTween(position);
                break;
            case 2:
                setCountdown(position);
                break;
        }
    }

    private boolean stepCommand(Position position) {
        boolean z = false;
        switch (position.x) {
            case 1:
                z = waitTweenDone(position);
                break;
            case 2:
                z = tickCountdown(position);
                break;
        }
        return z;
    }

    /**
     * Kind 1, with start x, start y, end x and end y in the order ValueTween.start takes them.
     */
    public Position createTweenCommand(int x1, int y1, int x2, int y2) {
        Position position = new Position();
        position.x = 1;
        position.values = new int[4];
        position.values[0] = x1;
        position.values[1] = y1;
        position.values[2] = x2;
        position.values[3] = y2;
        return position;
    }

    public Position createWaitCommand(int ticks) {
        Position position = new Position();
        position.x = 2;
        position.values = new int[1];
        position.values[0] = ticks;
        return position;
    }

    private void runTween(Position position) {
        int x1 = position.values[0];
        int y1 = position.values[1];
        int x2 = position.values[2];
        int y2 = position.values[3];
        tween.start(x1, y1, x2, y2);
        tween.activate();
    }

    private boolean waitTweenDone(Position position) {
        boolean z = false;
        // Reports finished only on the update in which the tween turns inactive; the tween is
        // advanced here and nowhere else in this class.
        if (tween.isActive()) {
            tween.update();
            if (!tween.isActive()) {
                z = true;
            }
        }
        return z;
    }

    private void setCountdown(Position position) {
        countdown = position.values[0];
    }

    private boolean tickCountdown(Position position) {
        boolean z = false;
        // Example: a wait of 3 ticks counts 2, 1, 0 and finishes on its third step; a wait of 0 or
        // less finishes on its first step.
        countdown--;
        if (countdown <= 0) {
            z = true;
        }
        return z;
    }
}
