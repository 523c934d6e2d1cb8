/*
 * Runs a shop-style item list and a separate two-page option menu. setMode picks a fixed set of
 * item keys for the given mode, fetches their StageObjects from ItemRegistry and wraps them in a
 * RingWindow. It then derives a status of 1 to 3 for each item, which picks that item's icon
 * frame. handleMenuInput forwards to handleAction while the ChoicePanel is in state 1, and
 * handleAction dispatches on the byte state. The dialog helpers and startCountdown set that state,
 * and resetState returns it to navigation. loadImages must run before setMode, because setMode
 * copies propUseCaseSprite and hides the star sprite; release drops everything again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton: the constructor is private, so getInstance is the only way to obtain the shared
 * panel.
 */
public class ShopPanel {
    private static ShopPanel instance;
    public Sprite shopSprite;
    private Sprite propUseCaseSprite;
    private Sprite propDscSprite;
    private Image shopArrowImage;
    private Image newImage;
    private TileSheet priceNums;
    private TileSheet gFrame;
    private Sprite starSprite;
    /**
     * Selects the handleAction branch: 1 navigate, 2 prompt, 3 info, 4 purchase confirmation, 5
     * countdown, 6 success; paintOverlay uses the same values.
     */
    private byte state;
    private ChoicePanel choicePanel;
    private RingWindow itemList;
    /**
     * Per-item status 1, 2 or 3 from updateStatuses; prevStatus keeps the value from the previous
     * pass so updateSpriteFrame can pick a transition frame.
     */
    private byte[] itemStatus;
    private byte[] prevStatus;
    private StageObject[] items;
    private Sprite[] itemSprites;
    /**
     * Starts at 100 and loses 20 per tick, so it reaches 0 on the fifth tick (100, 80, 60, 40, 20,
     * 0), well inside byte range.
     */
    private byte countdown;
    private boolean fromDialog;
    private int seed;
    /**
     * Vertical pitch of item rows and of the tiled list background, set once from frame 2 of
     * shopSprite.
     */
    private int rowHeight;
    private byte mode;
    /**
     * Six rows normally; the reward mode narrows the window to three.
     */
    private int visibleRows;
    /**
     * panelWidth is the wrap width of the description text; panelHeight is replaced by the
     * laid-out text height in updateDescription.
     */
    private int panelWidth = 140;
    private int panelHeight = 100;
    private TextRenderer descBox = new TextRenderer();
    /**
     * Counts down once per handleAction call and hides the description until it reaches 0; each
     * selection change puts it back to 5.
     */
    private int fadeTimer = 5;
    private Sprite zengZhiSprite;
    private Image zengZhiImage;
    /**
     * 1 or 2; chooses which page handlers updatePage and paintPage run.
     */
    private byte page;
    /**
     * Each entry is both a zengZhiSprite frame index for paintOptions and the key that
     * confirmPage1 switches on.
     */
    private static byte[] page1Options;
    private RingWindow page1List;
    private PageLayout page1Menu;
    /**
     * While set, arrow keys are ignored, and the next soft key only clears the flag instead of
     * acting; paintPage also draws the dialog over the page.
     */
    public boolean skipInput;
    private static byte[] page2Options;
    private RingWindow page2List;
    private PageLayout page2Menu;

    private static final byte STATE_NAVIGATE = 1;
    private static final byte STATE_COUNTDOWN = 5;

    /**
     * Modes 1, 2 and 3 have no named constant and appear as literals in setMode.
     */
    private static final byte MODE_SHOP = 0;
    private static final byte MODE_KEYTRADE = 4;
    private static final byte MODE_MOVE_OF_REWARD = 5;
    private static final byte MODE_MINIGAME_TUTORIAL = 10;
    private static final byte MODE_EQUIP = 11;

    private ShopPanel() {
    }

    public static ShopPanel getInstance() {
        if (instance == null)
            instance = new ShopPanel();
        return instance;
    }

    /**
     * Every resource is read from the archive on each call, but each field is built only when it
     * is still null, so repeated calls keep the existing sprites; the zengZhi resources are
     * reloaded each time.
     */
    public void loadImages() {
        ResourceArchive loader = new ResourceArchive("/r12", false);

        MediaResource[] resources = loader.loadResources(new String[] {
                "shop.png",
                "shop.sprite",
                "propUseCase.png",
                "propUseCase.sprite",
                "propDsc.png",
                "propDsc.sprite",
                "shopArrow.png",
                "new.png",
                "priceNums.png",
                "g.png",
                "star.png",
                "star.sprite"
        });

        if (shopSprite == null) {
            Image image = resources[0].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[1]);
            shopSprite = new Sprite(image, sheet);

            // Subtracting 6 makes rows overlap the frame's edges: a 30-pixel frame gives rows 24
            // pixels apart.
            rowHeight = shopSprite.makeFrameAt(2).height - 6;
        }
        if (propUseCaseSprite == null) {
            Image image = resources[2].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[3]);
            propUseCaseSprite = new Sprite(image, sheet);
        }
        if (propDscSprite == null) {
            Image image = resources[4].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[5]);
            propDscSprite = new Sprite(image, sheet);
        }
        if (shopArrowImage == null) {
            shopArrowImage = resources[6].toImage();
        }
        if (newImage == null) {
            newImage = resources[7].toImage();
        }
        if (priceNums == null) {
            // Ten cells in one row, indexed by the digit arrays passed to drawRow in paintItemIcon
            // and paintPriceBar.
            priceNums = TileSheet.fromCellCount(resources[8].toImage(), 1, 10);
        }
        if (gFrame == null) {
            // Three cells; paintItemIcon and paintPriceBar choose one by an index from 0 to 2.
            gFrame = TileSheet.fromCellCount(resources[9].toImage(), 1, 3);
        }
        if (starSprite == null) {
            Image image = resources[10].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[11]);
            starSprite = new Sprite(image, sheet);
        }
        loadZengZhi();
    }

    /**
     * After this, setMode and the paint methods need loadImages again, since they use these
     * sprites without null checks.
     */
    public void release() {
        shopSprite = null;
        propUseCaseSprite = null;
        propDscSprite = null;
        shopArrowImage = null;
        newImage = null;
        priceNums = null;
        gFrame = null;
        starSprite = null;
        releaseItemData();
        releaseZengZhi();
    }

    /**
     * Clears only the per-mode list data; exitToMain calls it directly so the images stay loaded.
     */
    private void releaseItemData() {
        choicePanel = null;
        itemList = null;
        prevStatus = null;
        itemStatus = null;
        items = null;
        itemSprites = null;
    }

    /**
     * mode must be one of the handled values; any other leaves ids null, and ids.length then
     * throws NullPointerException.
     */
    public void setMode(byte mode) {
        this.mode = mode;
        visibleRows = 6;
        int[] ids = null;
        if (mode == MODE_SHOP) {
            ids = new int[13];
            ids[0] = LevelInfo.hp1Key;
            ids[1] = LevelInfo.hp2Key;
            ids[2] = LevelInfo.hp4Key;
            ids[3] = LevelInfo.tianShiHuanKey;
            ids[4] = LevelInfo.key1Key;
            ids[5] = LevelInfo.qingSeXieKey;
            ids[6] = LevelInfo.key2Key;
            ids[7] = LevelInfo.fenSeXieKey;
            ids[8] = LevelInfo.key3Key;
            ids[9] = LevelInfo.huangSeXieKey;
            ids[10] = LevelInfo.map2Key;
            ids[11] = LevelInfo.tuZiZhuangKey;
            ids[12] = LevelInfo.map3Key;
        } else if (mode == 1) {
            ids = new int[4];
            ids[0] = LevelInfo.hp1Key;
            ids[1] = LevelInfo.hp2Key;
            ids[2] = LevelInfo.hp4Key;
            ids[3] = LevelInfo.tianShiHuanKey;
        } else if (mode == 2) {
            ids = new int[3];
            ids[0] = LevelInfo.key1Key;
            ids[1] = LevelInfo.keyJiangLiKey;
            ids[2] = LevelInfo.fenSeXieKey;
        } else if (mode == 3) {
            ids = new int[4];
            ids[0] = LevelInfo.hp1Key;
            ids[1] = LevelInfo.hp2Key;
            ids[2] = LevelInfo.hp4Key;
            ids[3] = LevelInfo.tianShiHuanKey;
        } else if (mode == MODE_KEYTRADE) {
            ids = new int[5];
            ids[0] = LevelInfo.key2Key;
            ids[1] = LevelInfo.key3Key;
            ids[2] = LevelInfo.qingSeXieKey;
            ids[3] = LevelInfo.huangSeXieKey;
            ids[4] = LevelInfo.tuZiZhuangKey;
        } else if (mode == MODE_MOVE_OF_REWARD) {
            ids = new int[5];
            ids[0] = LevelInfo.hp1Key;
            ids[1] = LevelInfo.hp2Key;
            ids[2] = LevelInfo.hp4Key;
            ids[3] = LevelInfo.tianShiHuanKey;
            ids[4] = LevelInfo.lvKey;
            visibleRows = 3;
        } else if (mode == MODE_EQUIP) {
            ids = new int[1];
            ids[0] = LevelInfo.map3Key;
        } else if (mode == MODE_MINIGAME_TUTORIAL) {
            ids = new int[1];
            ids[0] = LevelInfo.map2Key;
        }

        // items must be filled before updateSlots, which sets their actions and reads the head
        // item's description.
        int count = ids.length;
        itemList = new RingWindow(count, visibleRows);
        items = new StageObject[count];
        for (int i = 0; i < count; i++) {
            items[i] = ItemRegistry.getInstance().getItem(ids[i]);
        }
        updateSlots();

        // Both status arrays start at 1, so the first refresh, run with initial set, shows steady
        // frames only.
        prevStatus = new byte[count];
        itemStatus = new byte[count];
        itemSprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            prevStatus[i] = 1;
            itemStatus[i] = 1;
            itemSprites[i] = new Sprite(propUseCaseSprite);
        }

        // This refresh comes after the arrays exist and before hideStar, which needs starSprite
        // from loadImages.
        refresh(true);
        hideStar();
        resetState();
        // The reward mode has no ChoicePanel: closeMenu sets BagScreen.inPlay instead of moving
        // the panel.
        if (mode != MODE_MOVE_OF_REWARD) {
            if (choicePanel == null) {
                choicePanel = new ChoicePanel();
                // The panel is created once and kept across mode changes until releaseItemData
                // clears it.
                choicePanel.setOrigin(ScreenConfig.halfWidth, ScreenConfig.screenHeight - 27);
            }
            choicePanel.returnLeft();
        }

        seed = GameScreen.averageCompletion(GameScreen.loadStageSlots());
        if (mode != MODE_MOVE_OF_REWARD) {
            StageController.getInstance().setState((byte) 7);
        }
    }

    /**
     * Gives the head item action 2 and every other item action 1, then rebuilds the description;
     * with capacity 4 and head 2, the actions are 1, 1, 2, 1.
     */
    private void updateSlots() {
        int head = itemList.getHead();
        int capacity = itemList.getCapacity();
        for (int i = 0; i < capacity; i++) {
            int value = (i == head) ? 2 : 1;
            items[i].setAction((byte) value);
        }
        updateDescription();
    }

    // Even frames show a steady status, odd frames animate a status change.
    private void updateSpriteFrame(int index, byte prev, byte next, boolean initial) {
        // On the first pass, or when the status is unchanged, the frame is 2 × (status − 1). The
        // change 1→2 gives 1, 2→3 gives 3 and 3→2 gives 5. Any other change, such as 2→1, falls
        // through to frame 0.
        int frame = 0;
        if (initial) {
            if (next == 1)
                frame = 0;
            else if (next == 2)
                frame = 2;
            else if (next == 3)
                frame = 4;
        } else if (prev == next) {
            if (next == 1)
                frame = 0;
            else if (next == 2)
                frame = 2;
            else if (next == 3)
                frame = 4;
        } else if (prev == 1 && next == 2) {
            frame = 1;
        } else if (prev == 2 && next == 3) {
            frame = 3;
        } else if (prev == 3 && next == 2) {
            frame = 5;
        }
        itemSprites[index].setFrame(frame);
    }

    /**
     * Copies each current status into prevStatus before overwriting it, so a change can be
     * animated. Items whose typeId is not 5, 6 or 7 stay at 1.
     */
    private void updateStatuses() {
        Hero hero = GameData.getInstance().worldMap;
        int capacity = itemList.getCapacity();
        for (int i = 0; i < capacity; i++) {
            LevelInfo info = items[i].type;
            prevStatus[i] = itemStatus[i];
            itemStatus[i] = 1;

            switch (info.typeId) {
                case 3:
                    itemStatus[i] = 1;
                    break;
                case 5:
                    // For typeId 5: 1 when the hero lacks the slot item, 2 when it is also the
                    // hero's target id, 3 when it is held but not targeted.
                    if (!hero.hasSlotItem(info.flags)) {
                        itemStatus[i] = 1;
                    } else {
                        if (hero.getTargetId() == info.flags) {
                            itemStatus[i] = 2;
                        } else {
                            itemStatus[i] = 3;
                        }
                    }
                    break;
                case 6:
                    // For typeId 6, the status becomes 2 once the stage named by getValueD is
                    // open.
                    int id = info.getValueD();
                    if (!SaveData.getInstance().isStageOpen(id)) {
                        itemStatus[i] = 1;
                    } else {
                        itemStatus[i] = 2;
                    }
                    break;
                case 7:
                    boolean flag = hero.checkCourse(info.flags);
                    // Only typeId 7 items change the ring's slot flag; paintItems hatches rows
                    // whose flag is not set.
                    itemList.setSlot(i, flag);
                    if (!BagScreen.getInstance().hasItems(info.flags)) {
                        itemStatus[i] = 1;
                    } else {
                        itemStatus[i] = 2;
                    }
                    break;
            }
        }
    }

    private void applySprites(boolean initial) {
        int capacity = itemList.getCapacity();
        for (int i = 0; i < capacity; i++) {
            updateSpriteFrame(i, prevStatus[i], itemStatus[i], initial);
        }
    }

    /**
     * Statuses must be recomputed before frames are chosen, since applySprites reads both arrays.
     */
    private void refresh(boolean initial) {
        updateStatuses();
        applySprites(initial);
    }

    /**
     * Restarts the one-shot star at frame 0; drawStar steps it on each paint and hides it after
     * its last step.
     */
    private void showStar() {
        starSprite.setVisible(true);
        starSprite.setFrame(0);
    }

    private void hideStar() {
        starSprite.setVisible(false);
    }

    private boolean isStarVisible() {
        if (starSprite.isVisible())
            return true;
        return false;
    }

    private void drawStar(Graphics graphics, int x, int y) {
        if (isStarVisible()) {
            starSprite.paint(graphics, x, y);
            if (starSprite.isLastStep()) {
                hideStar();
            } else {
                starSprite.nextStep();
            }
        }
    }

    /**
     * Choice-panel state 1 hands input to handleAction. State 2 moves the panel with direction 1.
     * State 3 moves it with direction 0 and leaves the shop once the panel's state becomes 0.
     */
    public void handleMenuInput() {
        switch (choicePanel.getState()) {
            case 1:
                handleAction();
                break;
            case 2:
                choicePanel.moveAlongAxis(true, (byte) 1);
                break;
            case 3:
                choicePanel.moveAlongAxis(true, (byte) 0);
                if (choicePanel.getState() == 0) {
                    exitToMain();
                }
                break;
            default:
                break;
        }
    }

    /**
     * tickBlink runs after every dispatch, so the description delay counts handleAction calls in
     * any state.
     */
    public void handleAction() {
        switch (state) {
            case 1:
                handleNavigate();
                break;
            case 2:
                sendPlaceOne();
                break;
            case 3:
                handleHint();
                break;
            case 4:
                handleCheck13();
                break;
            case 5:
                tickCountdown();
                break;
            case 6:
                sendPlaceZero();
                break;
            default:
                break;
        }
        tickBlink();
    }

    /**
     * One action per call, in order UP, DOWN, confirm, cancel. A key or a touch fires okButton
     * with 15 or noButton with 16.
     */
    private void handleNavigate() {
        if (BaseCanvas.keyInput.isPressed(Keys.UP)) {
            itemList.seekPrevious();
            updateSlots();
        } else if (BaseCanvas.keyInput.isPressed(Keys.DOWN)) {
            itemList.seekNext();
            updateSlots();
        } else if (BaseCanvas.keyInput.isPressed(Keys.CONFIRM) || GameScreen.getInstance().isTouched(Keys.CONFIRM)) {
            GameScreen.getInstance().okButton.trigger(15);
        } else if (BaseCanvas.keyInput.isPressed(Keys.CANCEL) || GameScreen.getInstance().isTouched(Keys.CANCEL)) {
            GameScreen.getInstance().noButton.trigger(16);
        }
    }

    /**
     * Looks up the head item's definition through its flags and uses getValue1 as the price.
     * typeIds 2 to 5 need enough money; for lvKey the hero's level must also not be full. Types 6
     * and 7 go to buyItem and equipItem, and other typeIds do nothing.
     */
    public void purchase() {
        int head = itemList.getHead();
        int i = items[head].type.flags;
        LevelInfo info = ItemRegistry.getInstance().findDefinition(i);
        int price = info.getValue1();
        switch (info.typeId) {
            case 2:
            case 3:
            case 4:
            case 5:
                if (canAfford(price)) {
                    // The inner if has no braces of its own: only lvKey items reach the fullness
                    // check, and every other affordable item goes straight to the confirmation.
                    if (info.flags == LevelInfo.lvKey)
                        if (GameData.getInstance().worldMap.isLevelFull()) {
                            showInfo("小驴数目已达上限！");
                            break;
                        }
                    askConfirmPurchase();
                    break;
                }
                showInfo("您的钱不够啊。");
                break;
            case 6:
                buyItem(price);
                break;
            case 7:
                equipItem(price);
                break;
        }
    }

    public void closeMenu() {
        if (mode == MODE_MOVE_OF_REWARD) {
            BagScreen.getInstance().inPlay = true;
        } else {
            choicePanel.returnRight();
        }
    }

    /**
     * Releases the list data before switching the controller to state 2, then runs script command
     * group 10 at index 1 if the level defines one.
     */
    private void exitToMain() {
        releaseItemData();
        StageController.getInstance().setState((byte) 2);

        ScriptCommand group = LevelData.getInstance().findScriptCommand((byte) 10);
        if (group != null) {
            group.isBlockedAt(1);
        }
    }

    /**
     * Unlike the other helpers this writes to Dialog.getInstance(); state 4 then waits for
     * okButton 12 or noButton 13.
     */
    private void askConfirmPurchase() {
        Dialog.getInstance().setText("您确定要购买这个吗？");
        state = 4;
    }

    /**
     * Integer division: money / price ≥ 1 holds exactly when money ≥ price for a positive price;
     * money 150 with price 200 gives 0, so false. A price of 0 throws ArithmeticException.
     */
    private boolean canAfford(int price) {
        return GameData.getInstance().worldMap.getMoney() / price >= 1;
    }

    /**
     * State 3: confirm fires okButton with 13.
     */
    private void showInfo(String message) {
        GameScreen.getInstance().dialog.setText(message);
        state = 3;
    }

    /**
     * State 2: confirm starts okButton with a Position of 14 carrying the value 1.
     */
    public void showPrompt(String message) {
        GameScreen.getInstance().dialog.setText(message);
        state = 2;
    }

    /**
     * State 6: confirm starts okButton with a Position of 14 carrying the value 0.
     */
    private void showSuccess(String message) {
        GameScreen.getInstance().dialog.setText(message);
        state = 6;
    }

    /**
     * Status 1 still checks the stage directly, so a stage opened since the last refresh shows the
     * already-bought message. Status 2 shows that message at once, and status 3 does nothing.
     */
    private void buyItem(int price) {
        int head = itemList.getHead();
        int itemId = items[head].type.flags;
        byte status = itemStatus[head];
        LevelInfo info = ItemRegistry.getInstance().findDefinition(itemId);
        if (status == 1) {
            int id = info.getValueD();
            if (!SaveData.getInstance().isStageOpen(id)) {
                if (canAfford(price)) {
                    askConfirmPurchase();
                } else {
                    showInfo("您的钱不够啊。");
                }
            } else {
                showInfo("您已经购买过了。");
            }
        } else if (status == 2) {
            showInfo("您已经购买过了。");
        }
    }

    /**
     * Status 1 checks the bag again before asking to buy, status 2 reports the outfit as bought,
     * and status 3 shows the success message and enters state 6.
     */
    private void equipItem(int price) {
        int head = itemList.getHead();
        int hasItem = items[head].type.flags;
        byte status = itemStatus[head];
        if (status == 1) {
            if (!BagScreen.getInstance().hasItems(hasItem)) {
                if (canAfford(price)) {
                    askConfirmPurchase();
                } else {
                    showInfo("您的钱不够啊。");
                }
            } else {
                showInfo("您已经有这件服装了。");
            }
        } else if (status == 2) {
            showInfo("您已经购买过该服装了。");
        } else if (status == 3) {
            showSuccess("更换服装成功。");
        }
    }

    private void handleCheck13() {
        if (BaseCanvas.keyInput.isPressed(Keys.CONFIRM) || GameScreen.getInstance().isTouched(Keys.CONFIRM)) {
            GameScreen.getInstance().okButton.trigger(12);
        } else if (BaseCanvas.keyInput.isPressed(Keys.CANCEL) || GameScreen.getInstance().isTouched(Keys.CANCEL)) {
            GameScreen.getInstance().noButton.trigger(13);
        }
    }

    private void sendPlaceOne() {
        if (BaseCanvas.keyInput.isPressed(Keys.CONFIRM) || GameScreen.getInstance().isTouched(Keys.CONFIRM)) {
            Position pos = new Position(14);
            pos.values = new int[1];
            pos.values[0] = 1;
            GameScreen.getInstance().okButton.start(pos);
        }
    }

    private void handleHint() {
        if (BaseCanvas.keyInput.isPressed(Keys.CONFIRM) || GameScreen.getInstance().isTouched(Keys.CONFIRM)) {
            GameScreen.getInstance().okButton.trigger(13);
        }
    }

    private void sendPlaceZero() {
        if (BaseCanvas.keyInput.isPressed(Keys.CONFIRM) || GameScreen.getInstance().isTouched(Keys.CONFIRM)) {
            Position pos = new Position(14);
            pos.values = new int[1];
            pos.values[0] = 0;
            GameScreen.getInstance().okButton.start(pos);
        }
    }

    /**
     * Purchase runs through state 5: handleAction only ticks the countdown there, so the selection
     * cannot move until the item is applied.
     */
    public void startCountdown(boolean fromDialog) {
        countdown = 100;
        state = STATE_COUNTDOWN;
        this.fromDialog = fromDialog;
    }

    /**
     * Five ticks after startCountdown, the item at the current head is applied and navigation
     * resumes.
     */
    private void tickCountdown() {
        countdown -= 20;
        if (countdown <= 0) {
            int head = itemList.getHead();
            applyPurchase(items[head].type.flags);
            resetState();
        }
    }

    private void drawCountdown(Graphics graphics) {
        // Passes the remaining count, 100 down to 20, where paint passes 60; at 0 the state has
        // already reset and nothing is drawn.
        Dialog.drawPanel(graphics, 0xFFFFFF, countdown);
    }

    public void resetState() {
        state = STATE_NAVIGATE;
    }

    /**
     * Re-reads the price from the definition, spends it, activates the item and shows the star.
     * refresh(false) then lets changed statuses play their transition frames.
     */
    private void applyPurchase(int itemId) {
        Hero hero = GameData.getInstance().worldMap;
        int price = ItemRegistry.getInstance().findDefinition(itemId).getValue1();
        StageObject stageObject = ItemRegistry.getInstance().getItem(itemId);
        hero.spendMoney(price);
        stageObject.onActivated(1);
        showStar();
        refresh(false);
    }

    /**
     * The play scene is redrawn underneath only when the screen size changed. The 27-pixel shift
     * in phase 8 matches the panel's origin offset from the screen bottom.
     */
    public void paint(Graphics graphics) {
        if (ScreenConfig.sizeChanged) {
            StageController.getInstance().drawPlaying(graphics);
        }

        Dialog.drawPanel(graphics, 0, 60);
        int x = choicePanel.getX();
        int y = choicePanel.getY();
        if (ScreenConfig.phase == 8) {
            y = choicePanel.getY() + 27;
        }

        StageController.getInstance().drawHud(graphics);
        paintContent(graphics, x, y);
        if (state == STATE_COUNTDOWN) {
            drawCountdown(graphics);
        }
    }

    public void paintContent(Graphics graphics, int x, int y) {
        paintItems(graphics, x, y);
        paintPriceBar(graphics);
        paintOverlay(graphics);
    }

    /**
     * Three digit rows sit 5, 32 and 60 pixels right of halfWidth − 30, each paired with gFrame
     * cell 2, 1 or 0, and drawn from the hero's depthFrames, rowFrames and colFrames.
     */
    private void paintPriceBar(Graphics graphics) {
        Hero hero = GameData.getInstance().worldMap;
        int left = ScreenConfig.halfWidth - 30;
        priceNums.drawRow(graphics, hero.depthFrames, left + 5, ScreenConfig.screenHeight - 4, 1, 40);
        gFrame.drawFrame(graphics, 2, 0, left + 5, ScreenConfig.screenHeight - 4, 36);
        priceNums.drawRow(graphics, hero.rowFrames, left + 32, ScreenConfig.screenHeight - 4, 1, 40);
        gFrame.drawFrame(graphics, 1, 0, left + 32, ScreenConfig.screenHeight - 4, 36);
        priceNums.drawRow(graphics, hero.colFrames, left + 60, ScreenConfig.screenHeight - 4, 1, 40);
        gFrame.drawFrame(graphics, 0, 0, left + 60, ScreenConfig.screenHeight - 4, 36);
    }

    /**
     * Button 1 is shown in states 1 to 6; button 2 only in states 1 and 4, the two with a choice.
     */
    public void paintOverlay(Graphics graphics) {
        GameScreen gameScreen = GameScreen.getInstance();
        Dialog dialog = Dialog.getInstance();
        switch (state) {
            case 1:
                gameScreen.paintButton(graphics, (byte) 1, (byte) 1);
                gameScreen.paintButton(graphics, (byte) 2, (byte) 2);
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                dialog.renderMenu(graphics);
                gameScreen.paintButton(graphics, (byte) 1, (byte) 1);
                break;
            case 4:
                dialog.renderMenu(graphics);
                gameScreen.paintButton(graphics, (byte) 1, (byte) 1);
                gameScreen.paintButton(graphics, (byte) 2, (byte) 2);
                break;
        }
    }

    private void paintBackground(Graphics graphics, int x, int y) {
        // Draws frame 0 at the top, tiles frame 2 inside a clip of visibleRows × rowHeight, then
        // closes with frame 1. With rowHeight 24 and six rows, h is 144 and seven tiles are drawn.
        // Starting each tile 4 pixels higher and looping with <= leaves no gap at the bottom.
        shopSprite.paintFrame(graphics, 0, 0, x, y);

        int rowHeight = this.rowHeight;
        DrawUtil.pushClip(graphics);
        int h = rowHeight * visibleRows;
        DrawUtil.setClip(graphics, 0, y, ScreenConfig.screenWidth, h);
        for (int i = 0; i <= h; i += rowHeight) {
            shopSprite.paintFrame(graphics, 2, 0, x, y + i - 4);
        }
        DrawUtil.popClip(graphics);

        shopSprite.paintFrame(graphics, 1, 0, x, y + h);
    }

    /**
     * Only rows in the ring's window are drawn, each offset by its distance from windowStart. The
     * head row's position is recorded for the description box, and the star is drawn over the head
     * row.
     */
    public void paintItems(Graphics graphics, int x, int y) {
        int left = x - 85;
        int top = y - 198;
        paintBackground(graphics, x, top);

        int windowStart = itemList.getWindowStart();
        int windowEnd = itemList.getWindowEnd();
        int head = itemList.getHead();
        int selectedX = 0;
        int selectedY = 0;

        for (int i = windowStart; i <= windowEnd; i++) {
            int rowX = left;
            int rowY = top + (i - windowStart) * rowHeight;
            LevelInfo info = items[i].type;

            items[i].sprite.paint(graphics, rowX + 13, rowY + 23);
            items[i].sprite.nextStep();
            propDscSprite.paintFrame(graphics, info.getValue2(), 0, rowX + 75, rowY + 7);
            int iconX = rowX + 132;
            int iconY = rowY + 3;

            itemSprites[i].paint(graphics, iconX, iconY);

            // Transition frames 1, 3 and 5 land on steady frames 2, 4 and 2 after their last step.
            // The step is skipped that frame, so the steady frame begins from its first step.
            boolean advance = true;
            int frame = itemSprites[i].getFrame();
            if (frame == 1) {
                if (itemSprites[i].isLastStep()) {
                    itemSprites[i].setFrame(2);
                    advance = false;
                }
            } else if (frame == 3) {
                if (itemSprites[i].isLastStep()) {
                    itemSprites[i].setFrame(4);
                    advance = false;
                }
            } else if (frame == 5) {
                if (itemSprites[i].isLastStep()) {
                    itemSprites[i].setFrame(2);
                    advance = false;
                }
            }

            if (advance) {
                itemSprites[i].nextStep();
            }

            // Only items with status 1 show a price, and typeId 7 items also get the new-item
            // image, centered at the top.
            if (itemStatus[i] == 1) {
                paintItemIcon(graphics, info.getValue1(), iconX + 34, iconY + 6);
                if (info.typeId == 7) {
                    graphics.drawImage(newImage, rowX + 13, rowY + 10, 0x11);
                }
            }

            // Rows whose ring slot is not set are hatched over, which for now only typeId 7 items
            // can cause.
            if (!itemList.isSet(i)) {
                Dialog.fillOrHatch(graphics, left + 1, top + (i - windowStart) * rowHeight + 1, 168, 25, 0, 60, false);
            }

            if (i == head) {
                DrawUtil.drawImage(graphics, shopArrowImage, rowX, rowY + 2, 24, 0);
                DrawUtil.drawImage(graphics, shopArrowImage, rowX + 170, rowY + 2, 20, 2);
                selectedX = rowX + 30;
                selectedY = rowY;
            }
        }

        if (isStarVisible()) {
            drawStar(graphics, left + 13, top + (head - windowStart) * rowHeight + 18);
        }

        paintDescription(graphics, selectedX, selectedY);
    }

    public void resetBlink() {
        fadeTimer = 5;
    }

    private void tickBlink() {
        if (fadeTimer > 0) {
            fadeTimer--;
        }
    }

    /**
     * Lays the description out at panelWidth and keeps its total height. It also resets the blink
     * delay, so the box appears five handleAction calls after the selection settles.
     */
    private void updateDescription() {
        int head = itemList.getHead();
        LevelInfo info = items[head].type;
        TextLayout text = Dialog.getInstance().groupEMenu.layout(info.description, panelWidth);
        panelHeight = text.getTotalHeight();
        // Light text on the dark box, as in the mode 1 dialog.
        descBox.setTextColor(13817245);
        descBox.setOutlineColor(3750201);
        descBox.setHighlightColor(8421504);
        descBox.setPage(text);
        resetBlink();
    }

    /**
     * The box goes 32 pixels below the selected row unless its bottom would pass screenHeight −
     * 10; then it ends at the row. With screenHeight 320, y 250 and height 60, 342 > 310, so top
     * is 190.
     */
    private void paintDescription(Graphics graphics, int x, int y) {
        if (fadeTimer > 0) {
            return;
        }
        if (mode == MODE_MOVE_OF_REWARD) {
            return;
        }

        int top;
        if (y + 32 + panelHeight > ScreenConfig.screenHeight - 10) {
            top = y - panelHeight;
        } else {
            top = y + 32;
        }

        DrawUtil.pushClip(graphics);
        // Clips to the box plus one pixel on each side, so the text cannot spill over the list.
        graphics.setClip(x - 1, top - 1, panelWidth + 2, panelHeight + 2);
        Dialog.fillOrHatch(graphics, x, top, panelWidth, panelHeight, 0, 60, true);
        descBox.draw(graphics, x, top, 0);
        DrawUtil.popClip(graphics);
    }

    /**
     * Takes the first nonzero part of splitMoney's result and uses gFrame cell 2, 1 or 0 for index
     * 0, 1 or 2. For {0, 5, 30} that is cell 1 and value 5; if all are zero, cell 0 shows 0.
     */
    private void paintItemIcon(Graphics graphics, int id, int x, int y) {
        int[] values = BagScreen.splitMoney(id);
        int color;
        int value;
        if (values[0] != 0) {
            color = 2;
            value = values[0];
        } else if (values[1] != 0) {
            color = 1;
            value = values[1];
        } else {
            color = 0;
            value = values[2];
        }
        gFrame.drawFrame(graphics, color, 0, x, y, 24);
        int[] digits = ErrorLog.toDigits(value);
        priceNums.drawRow(graphics, digits, x - 9, y, 0, 24);
    }

    public void loadZengZhi() {
        MediaResource[] resources = new ResourceArchive("/r1", false).loadResources(new String[] {
                "zengZhi.png",
                "zengZhi.sprite",
                "zzbt.png"
        });
        Image image = resources[0].toImage();
        SpriteSheet sheet = new SpriteSheet(resources[1]);
        zengZhiSprite = new Sprite(image, sheet);
        zengZhiImage = resources[2].toImage();
    }

    public void releaseZengZhi() {
        zengZhiImage = null;
        zengZhiSprite = null;
    }

    /**
     * Builds a fresh layout and ring each time, so switching pages starts the new page from its
     * initial position.
     */
    private void setPage(byte page) {
        this.page = page;
        switch (this.page) {
            case 1:
                initPage1();
                break;
            case 2:
                initPage2();
                break;
        }
    }

    /**
     * Clears the game-menu flag, moves the controller to state 19 and builds page 1 before the
     * settings slider is reset and slid in.
     */
    public void enterPage() {
        GameScreen.getInstance().gameMenuOpen = false;
        StageController.getInstance().setState((byte) 19);
        setPage((byte) 1);

        GameScreen.getInstance().resetSliders();
        GameScreen.getInstance().slideSettingsIn();
    }

    /**
     * Page 1 follows the settings slider: once its state is 0, play resumes and no input is
     * handled that frame. Page 2 has no such check.
     */
    public void updatePage() {
        switch (page) {
            case 1:
                GameScreen.getInstance().updateSliderState(GameScreen.settingsSlider);
                if (GameScreen.settingsSlider.getState() == 0) {
                    StageController.getInstance().resumePlaying();
                    return;
                }
                updatePage1();
                break;
            case 2:
                updatePage2();
                break;
        }
    }

    public void paintPage(Graphics graphics) {
        switch (page) {
            case 1:
                Dialog.drawPanel(graphics, 0, 60);
                paintPage1(graphics);
                break;
            case 2:
                paintPage2(graphics);
                break;
        }

        if (skipInput) {
            Dialog.getInstance().renderMenu(graphics);
        }
        // Both soft-key buttons are always drawn; the second uses variant 4 here instead of the 2
        // used in the shop.
        GameScreen.getInstance().paintButton(graphics, (byte) 1, (byte) 1);
        GameScreen.getInstance().paintButton(graphics, (byte) 2, (byte) 4);
    }

    private Rect createPageRect() {
        // The options area spans the full width from y 100, 147 pixels tall, and is shared by both
        // pages.
        return new Rect(0, 100, ScreenConfig.screenWidth, 147);
    }

    private void initPage1() {
        page1Options = new byte[] { 0, 1, 2 };
        // Rows are as tall as zengZhiSprite frame 0; page 2 passes 10 instead of 20 as the last
        // argument.
        page1Menu = new PageLayout(createPageRect(), page1Options.length, zengZhiSprite.makeFrameAt(0).height, 20);
        page1List = page1Menu.getPages();
    }

    /**
     * skipInput makes the first soft-key press after a dialog only dismiss it, so the same press
     * cannot also confirm or close the page.
     */
    private void updatePage1() {
        if (BaseCanvas.keyInput.isPressed(Keys.UP)) {
            if (skipInput) {
                return;
            }
            page1List.retreat(1);
        } else if (BaseCanvas.keyInput.isPressed(Keys.DOWN)) {
            if (skipInput) {
                return;
            }
            page1List.advance(1);
        } else if (GameScreen.isLeftSoftPressed()) {
            if (skipInput) {
                skipInput = false;
                return;
            }
            confirmPage1();
        } else if (GameScreen.isRightSoftPressed()) {
            if (skipInput) {
                skipInput = false;
                return;
            }
            // Right soft key slides the settings panel out; updatePage sees the slider's state
            // reach 0 and resumes play.
            GameScreen.getInstance().slideSettingsOut();
        }
    }

    private void confirmPage1() {
        int head = page1List.getHead();
        // Each option value maps to a MenuScreen.selectItem call: 0 → (16, 2), 1 → (17, 2), 2 →
        // (14, 2).
        switch (page1Options[head]) {
            case 0:
                MenuScreen.getInstance().selectItem(16, 2);
                break;
            case 1:
                MenuScreen.getInstance().selectItem(17, 2);
                break;
            case 2:
                MenuScreen.getInstance().selectItem(14, 2);
                break;
        }
    }

    private void paintPage1(Graphics graphics) {
        GameScreen.getInstance().paintSettingsBackground(graphics);
        GameScreen.getInstance();
        // The slider's y offset is added to the header and to every option, so the whole page
        // slides as one.
        int offset = GameScreen.settingsSlider.getY();
        graphics.drawImage(zengZhiImage, ScreenConfig.halfWidth, 65 + offset, 0x11);
        paintOptions(graphics, page1Menu, page1Options);
    }

    /**
     * pageCenterX(i) is used as the row's vertical position; the head row gets arrows 75 pixels
     * either side of screen center.
     */
    private void paintOptions(Graphics graphics, PageLayout layout, byte[] options) {
        RingWindow window = layout.getPages();
        int windowStart = window.getWindowStart();
        int windowEnd = window.getWindowEnd();
        int offset = GameScreen.settingsSlider.getY();
        int centerX = layout.getCenterX();
        int left = ScreenConfig.halfWidth - 75;
        int right = ScreenConfig.halfWidth + 75;

        for (int i = windowStart; i <= windowEnd; i++) {
            int y = layout.pageCenterX(i) + offset;
            byte value = options[i];

            if (i == window.getHead()) {
                GameScreen.getInstance().paintMenuArrows(graphics, left, right, y + 3);
            }
            zengZhiSprite.paintFrame(graphics, value, 0, centerX, y + 6);
        }
    }

    private void initPage2() {
        page2Options = new byte[] { 3, 4 };
        page2Menu = new PageLayout(createPageRect(), page2Options.length, zengZhiSprite.makeFrameAt(0).height, 10);
        page2List = page2Menu.getPages();
    }

    /**
     * Same input rules as page 1, except the right soft key returns to page 1 instead of sliding
     * out.
     */
    private void updatePage2() {
        if (BaseCanvas.keyInput.isPressed(Keys.UP)) {
            if (skipInput) {
                return;
            }
            page2List.retreat(1);
        } else if (BaseCanvas.keyInput.isPressed(Keys.DOWN)) {
            if (skipInput) {
                return;
            }
            page2List.advance(1);
        } else if (GameScreen.isLeftSoftPressed()) {
            if (skipInput) {
                skipInput = false;
                return;
            }
            confirmPage2();
        } else if (GameScreen.isRightSoftPressed()) {
            if (skipInput) {
                skipInput = false;
                return;
            }
            setPage((byte) 1);
        }
    }

    private void confirmPage2() {
        int head = page2List.getHead();
        // Option 3 gives selectItem(14, 2), the same call as page 1's option 2; option 4 gives
        // selectItem(15, 4).
        switch (page2Options[head]) {
            case 3:
                MenuScreen.getInstance().selectItem(14, 2);
                break;
            case 4:
                MenuScreen.getInstance().selectItem(15, 4);
                break;
        }
    }

    private void paintPage2(Graphics graphics) {
    }
}
