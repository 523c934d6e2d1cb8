/*
 * Holds one shared list of Effect tasks and turns the events they report into calls on the game's
 * screens and controllers. getInstance lazily creates the single queue. add appends a task unless
 * an equal one is already present, runAll ticks the tasks, and clear stops and empties them.
 * handle reads a task's event, runs it through dispatch, which switches on the event's x code, and
 * then removes the task. The public pending flag is cleared by clear and by any handled event;
 * nothing here sets it to true.
 */
package unnamed;

import java.util.Vector;

public class TaskQueue extends EventHandler{
    private static TaskQueue instance;

    public boolean pending = false;

    private Vector tasks = new Vector();

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public void add(Effect task) {
        if (!this.tasks.contains(task)) {
            this.tasks.addElement(task);
        }
    }

    /**
     * Ticks tasks from the last to the first over the size taken at the start; with three tasks it
     * ticks indices 2, 1 and 0.
     */
    public void runAll() {
        int i = this.tasks.size();
        if (i > 0) {
            int i2 = i;
            while (true) {
                int i3 = i2 - 1;
                if (i2 <= 0) {
                    break;
                }
                i2 = i3;
                ((Effect) this.tasks.elementAt(i3)).tick();
            }
        }
    }

    /**
     * Calls stop on each task from last to first before emptying the list, and only then clears
     * pending.
     */
    public void clear() {
        int i = this.tasks.size();
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                this.tasks.removeAllElements();
                this.pending = false;
                return;
            } else {
                ((Effect) this.tasks.elementAt(i2)).stop();
                i = i2;
            }
        }
    }

    /**
     * A null task, or one whose getEvent returns null, is ignored and stays queued. Otherwise the
     * task is removed whether or not dispatch handled its event, but pending is cleared only when
     * it did.
     */
    public void handle(Effect task) {
        if (task != null) {
            Position action = task.getEvent();
            if (action == null) {
                return;
            }
            boolean handled = dispatch(action);
            this.tasks.removeElement(task);
            if (handled) {
                this.pending = false;
            }
        }
    }

    /**
     * Returns false only for code 0. Every other code counts as handled, including unlisted ones
     * such as 20 or 31 that fall to default. Codes 3 and 4 make the same call. Codes 14 and 19
     * pass values[0] == 1 as a flag, code 30 passes values[0] and values[1], and code 12 shows a
     * fixed message.
     */
    public boolean dispatch(Position action) {
        boolean handled = true;
        switch (action.x) {
            case 0:
                handled = false;
                break;
            case 1:
                GameScreen.getInstance().closeMenu();
                break;
            case 2:
                GameScreen.getInstance().disableSound();
                break;
            case 3:
                GameScreen.getInstance().showMainMenu();
                break;
            case 4:
                GameScreen.getInstance().showMainMenu();
                break;
            case 5:
                GameScreen.getInstance().saveSettingsAndReturn();
                break;
            case 6:
                GameScreen.getInstance().jumpToStage();
                break;
            case 7:
                GameScreen.getInstance().applyStageChoice();
                break;
            case 8:
                GameScreen.getInstance().exitGame();
                break;
            case 9:
                GameScreen.getInstance().returnToMenu();
                break;
            case 10:
                StageController.getInstance().textRenderer.finishTop();
                break;
            case 11:
                StageController.getInstance().textRenderer.finishBottom();
                break;
            case 12:
                ShopPanel.getInstance().showPrompt("\u8d2d\u4e70\u6210\u529f\uff0c\u6b22\u8fce\u4e0b\u6b21\u5149\u4e34\uff01");
                break;
            case 13:
                ShopPanel.getInstance().resetState();
                break;
            case 14:
                ShopPanel.getInstance().startCountdown(action.values[0] == 1);
                break;
            case 15:
                ShopPanel.getInstance().purchase();
                break;
            case 16:
                ShopPanel.getInstance().closeMenu();
                break;
            case 17:
                GameScreen.getInstance().selectMainMenuItem();
                break;
            case 18:
                GameScreen.getInstance().selectGameMenuItem();
                break;
            case 19:
                GameScreen.getInstance().closeGameMenu(action.values[0] == 1);
                break;
            case 21:
                GameScreen.getInstance().decrementLevel();
                break;
            case 22:
                GameScreen.getInstance().incrementLevel();
                break;
            case 23:
                GameScreen.getInstance().updateNavigation();
                break;
            case 24:
                GameScreen.getInstance().updateNavigationSelect();
                break;
            case 25:
                GameScreen.getInstance().exitMenu();
                break;
            case 26:
                GameScreen.getInstance().enterMenu();
                break;
            case 27:
                GameScreen.getInstance().openGameMenu();
                break;
            case 28:
                StageController.getInstance().openMap();
                break;
            case 29:
                StageController.getInstance().resumePlaying();
                break;

            case 30:
                StageController.getInstance().enterFreshLevel(action.values[0], action.values[1]);
                break;

            case 32:
                GameScreen.getInstance().initPointerInput();
                break;
            case 33:
                GameScreen.getInstance().closeGameMenu(true);
                break;
            case 34:
                GameScreen.getInstance().confirmReturn = false;
                break;
            case 70:
                BagScreen.getInstance().open();
                break;

            default:
                break;
        }
        return handled;
    }
}
