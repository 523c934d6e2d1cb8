/*
 * Runs a list of queued commands, one step per update: waits and two kinds of move each become a
 * Tween that is stepped until it finishes, while loop markers jump back or drop the loop. Moves
 * copy the tween's position into x and y, which callers read every frame. Outside a loop each
 * finished command is removed, so the list shrinks from the front; inside one, index walks forward
 * and the loop end rewinds it. completedCount grows by one per finished wait or move and backs
 * isAtStep.
 */
package unnamed;

import java.util.Vector;

public class ActionQueue
{
    private Vector commands = new Vector();
    private short index = 0;
    private short loopStart;
    private short loopCount;
    private byte currentType = 0;
    /**
     * True whenever no tween is running, meaning the next update starts a fresh command.
     */
    private boolean needsNext = true;
    private short x;
    private short y;
    private Tween currentAction;
    /**
     * Only ever incremented, so isAtStep matches a given step only until the next command
     * finishes.
     */
    private short completedCount = 0;

    public short getX()
    {
        return this.x;
    }

    public short getY()
    {
        return this.y;
    }

    public Tween getCurrentAction()
    {
        return this.currentAction;
    }

    public byte getCurrentType()
    {
        return this.currentType;
    }

    public boolean isNeedsNext()
    {
        return this.needsNext;
    }

    public void setPosition(short x, short y)
    {
        this.x = x;
        this.y = y;
    }

    public void enqueueMove4(short startX, short startY, short endX, short endY)
    {
        short[] cmd = new short[5];
        cmd[0] = 2;
        cmd[1] = startX;
        cmd[2] = startY;
        cmd[3] = endX;
        cmd[4] = endY;
        this.addCommand(cmd);
    }

    public void enqueueMove5(short param1, short param2, short param3, short param4, short param5)
    {
        short[] cmd = new short[6];
        cmd[0] = 3;
        cmd[1] = param1;
        cmd[2] = param2;
        cmd[3] = param3;
        cmd[4] = param4;
        cmd[5] = param5;
        this.addCommand(cmd);
    }

    public void enqueueWait(short duration)
    {
        short[] cmd = new short[2];
        cmd[0] = 1;
        cmd[1] = duration;
        this.addCommand(cmd);
    }

    public void enqueueLoopStart(short loopCount)
    {
        short[] cmd = new short[2];
        cmd[0] = 4;
        cmd[1] = loopCount;
        this.addCommand(cmd);
    }

    public void enqueueLoopEnd()
    {
        short[] cmd = new short[1];
        cmd[0] = 5;
        this.addCommand(cmd);
    }

    private boolean isEmpty()
    {
        return this.commands.size() == 0;
    }

    public void update()
    {
        if (this.isEmpty())
        {
            this.currentType = 0;
            this.needsNext = true;
        }
        else
        {
            // cmd[0] is the command type: 1 wait, 2 and 3 moves, 4 loop start, 5 loop end
            short[] cmd = (short[]) commands.elementAt(this.index);
            short type = cmd[0];

            switch (type)
            {
                case 1:
                case 2:
                case 3:
                    // The tween is created on the first update that reaches this command and
                    // stepped in that same update, so starting a command never costs an idle
                    // update.
                    if (this.currentAction == null)
                    {
                        if (type == 2)
                        {
                            // The linear tween also receives the queue's current x and y, besides
                            // the four stored values.
                            this.currentAction = Tween.createLinear(this.x, this.y, cmd[1], cmd[2], cmd[3], cmd[4]);
                        }
                        else if (type == 3)
                        {
                            this.currentAction = Tween.createAngular(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]);
                        }
                        else if (type == 1)
                        {
                            this.currentAction = Tween.createTimer(cmd[1]);
                        }

                        this.currentType = (byte) type;
                        this.needsNext = false;
                    }

                    this.currentAction.update();

                    if (type == 2 || type == 3)
                    {
                        this.x = this.currentAction.getCurX();
                        this.y = this.currentAction.getCurY();
                    }

                    // Only timed commands go through advance; loop markers move index themselves.
                    if (this.currentAction.isFinished())
                    {
                        this.currentAction = null;
                        this.needsNext = true;
                        ++this.completedCount;
                        this.advance();
                    }
                    break;
                case 4:
                    this.currentType = (byte) type;
                    // loopStart keeps the marker's own index so the loop end can jump to the
                    // command after it; there is a single loopStart and loopCount, so a later loop
                    // start overwrites them.
                    this.loopStart = this.index;
                    this.loopCount = cmd[1];
                    ++this.index;
                    this.needsNext = true;
                    break;
                case 5:
                    this.currentType = (byte) type;

                    // a loop count of -1 repeats forever
                    if (this.loopCount == -1)
                    {
                        this.index = (short) (this.loopStart + 1);
                        this.needsNext = true;
                    }
                    else
                    {
                        // Example: loop start 2, a wait and a loop end at indices 0 to 2. Loop
                        // start sets count 2 and index 1; the wait runs and index becomes 2; loop
                        // end drops the count to 1 and rewinds to 1; after the second wait it
                        // drops to 0, removes indices 2, 1 and 0, and leaves index 0 for whatever
                        // followed.
                        --this.loopCount;

                        if (this.loopCount == 0)
                        {
                            this.needsNext = true;

                            for (int i = this.index; i >= this.loopStart; --i)
                            {
                                this.commands.removeElementAt(i);
                            }

                            this.index = this.loopStart;
                        }
                        else
                        {
                            this.index = (short) (this.loopStart + 1);
                            this.needsNext = true;
                        }
                    }
            }
        }
    }

    private void advance()
    {
        // loopCount is 0 outside loops, both by default and after a finished loop, so the finished
        // command is removed and the next one slides into the same index.
        if (this.loopCount == 0)
        {
            this.commands.removeElementAt(this.index);
        }
        else
        {
            ++this.index;
        }
    }

    private void addCommand(short[] cmd)
    {
        this.commands.addElement(cmd);
    }

    public boolean isAtStep(int step)
    {
        // True only while completedCount equals step exactly.
        return this.completedCount == step;
    }
}
