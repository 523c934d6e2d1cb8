/*
 * Singleton screen for a three-tab bag that is drawn over the playing stage and slides in and out
 * on a ChoicePanel. open resets the cursors, selects the first column and slides the panel down.
 * Each frame, update sends keys either to the top-level choice (while inPlay) or to the chosen
 * section: ShopPanel, or the selected ItemGrid with its scene logic and tool handlers. render
 * draws the panel, the cells of the selected column, text and, in scene 15, the tool menu. load
 * must run before open or render, and init or reset must run before anything touches columns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BagScreen
{
    private static BagScreen instance;

    private TooltipPresenter menuScreen;
    /**
     * The handler that takes input in place of updateState. Null means scene logic in updateState
     * runs.
     */
    private ActionHandler activeState;
    /**
     * Maps the Integer of a tool byte (0, 1 or 3) to its ActionHandler.
     */
    private Hashtable states;
    private ItemGrid selectedColumn;
    /**
     * Position of selectedColumn in columns. drawPanel uses it as the frameSprite frame that marks
     * the current tab.
     */
    private int selectedIndex;
    /**
     * Panel whose slid position gives the origin for render, and whose shown state defines
     * isActive.
     */
    private ChoicePanel player;
    private Sprite lockSprite;
    private Sprite arrowSprite;
    private Sprite cursorSprite;
    private Sprite markerSprite;
    private Sprite slotSprite;
    private TileSheet numberRenderer;
    private Sprite spriteF;
    private Sprite spriteG;
    private Sprite spriteH;
    private Sprite spriteI;
    private Sprite frameSprite;
    private TileSheet nameRenderer;
    private TileSheet selectedRenderer;
    private TileSheet labelRenderer;
    private Image markerImage;
    private boolean resourcesLoaded;

    public static TileGrid board;
    /**
     * 2 is grid browsing and 15 is the open tool menu. applyTool and close set 0, for which
     * updateState and render add nothing.
     */
    private byte sceneId;
    /**
     * Tool bytes offered in the scene-15 menu; layoutItems builds it and drawItems uses each byte
     * as a slotSprite frame.
     */
    private byte[] sceneItems;
    private RingWindow itemCursor;
    private Point menuPosition;
    private Cell focusedCell;
    private String message;
    public ItemGrid[] columns;
    public static int startY = 100;
    private static int rowCount = 2;
    private static int columnCount = 6;
    /**
     * Button ids passed to paintButton for the two soft keys while browsing.
     */
    private byte statusX;
    private byte statusY;
    private Rect messageBox;
    private boolean hasMessage;
    private boolean messageOverflows;
    private boolean hasHint;
    /**
     * Top-level choice. Head 0 routes input to ShopPanel and head 1 routes it to the bag grid.
     */
    private RingWindow choiceCursor;
    /**
     * True while up/down moves between the two sections; the left soft key clears it and hands
     * input to the chosen one.
     */
    public boolean inPlay;

    public static BagScreen getInstance()
    {
        if (instance == null) { instance = new BagScreen(); }
        return instance;
    }

    /**
     * States are registered here, so findState works even before load.
     */
    private BagScreen()
    {
        states = new Hashtable();
        player = new ChoicePanel();
        messageBox = new Rect();
        choiceCursor = new RingWindow(2, 2);
        menuScreen = new TooltipPresenter();
        registerStates();
    }

    private void disposeStates()
    {
        if (menuScreen != null) { menuScreen.refresh(); }
        if (activeState != null) { activeState.reset(); }
    }

    public void clearActiveState() { activeState = null; }

    /**
     * Keys are boxed because Hashtable stores objects; registering the same byte again replaces
     * the earlier handler.
     */
    private void registerState(byte type, ActionHandler state)
    {
        Integer key = new Integer(type);
        states.put(key, state);
    }

    private ActionHandler findState(byte type)
    {
        Integer key = new Integer(type);
        return (ActionHandler)states.get(key);
    }

    /**
     * No handler has key 2, so applyTool with an unregistered byte returns false and layoutItems
     * leaves that byte out.
     */
    public void registerStates()
    {
        registerState((byte) 0, new ItemUseHandler());
        registerState((byte) 1, new PlayState());
        registerState((byte) 3, new ItemSwapper());
    }

    public boolean applyInspectTool(ItemGrid grid)
    {
        return applyTool((byte) 0, grid);
    }

    public boolean applyUseTool(ItemGrid grid)
    {
        return applyTool((byte) 1, grid);
    }

    public boolean applySwapTool(ItemGrid grid)
    {
        return applyTool((byte) 3, grid);
    }

    /**
     * activeState is set before canHandle, so it stays active even when canHandle returns false.
     * Scene 0 then leaves updateSelection routing input to the handler.
     */
    private boolean applyTool(byte type, ItemGrid grid)
    {
        boolean result = false;
        ActionHandler state = findState(type);

        if (state != null)
        {
            activeState = state;
            result = activeState.canHandle(grid);
            setScene((byte) 0);
        }
        return result;
    }

    /**
     * Linear search by reference. If grid is not in columns, selectedIndex keeps its old value.
     * The scene switches to browsing.
     */
    public void selectColumn(ItemGrid grid)
    {
        selectedColumn = grid;

        for (int i = 0; i < columns.length; i++)
        {
            if (columns[i] != selectedColumn) { continue; }
            selectedIndex = i;
            break;
        }

        setScene((byte) 2);
    }

    public void load()
    {
        // Repeat calls do nothing until release clears the flag.
        if (resourcesLoaded) { return; }

        // Each entries index follows the position of its name in this array, so inserting a name
        // shifts every later index used below.
        MediaResource[] entries = new ResourceArchive("/r16", false).loadResources(new String[]{
            "310001.png", "310001.sprite", "310002.png", "310002.sprite", "310003.png",
            "310003.sprite", "310004.png", "310004.sprite", "310005.png", "310005.sprite", "310007.png",
            "310010.png", "310010.sprite", "310011.png", "310012.png", "310013.png", "310014.png", "310014.sprite",
            "310015.png"});

        Sprite boardSprite = new Sprite(entries[0].toImage(), new SpriteSheet(entries[1]));
        arrowSprite = new Sprite(entries[2].toImage(), new SpriteSheet(entries[3]));
        cursorSprite = new Sprite(entries[4].toImage(), new SpriteSheet(entries[5]));
        slotSprite = new Sprite(entries[6].toImage(), new SpriteSheet(entries[7]));
        markerSprite = new Sprite(entries[8].toImage(), new SpriteSheet(entries[9]));
        numberRenderer = TileSheet.fromCellCount(entries[10].toImage(), 1, 10);
        frameSprite = new Sprite(entries[11].toImage(), new SpriteSheet(entries[12]));
        // These two sheets get one more cell than the digit sheets; drawColumnHeader draws cell 10
        // between the two numbers.
        nameRenderer = TileSheet.fromCellCount(entries[13].toImage(), 1, 11);
        selectedRenderer = TileSheet.fromCellCount(entries[14].toImage(), 1, 11);
        labelRenderer = TileSheet.fromCellCount(entries[15].toImage(), 1, 10);
        lockSprite = new Sprite(entries[16].toImage(), new SpriteSheet(entries[17]));
        markerImage = entries[18].toImage();
        // The board is static and shared. It must exist before open or render reads its
        // rectangles.
        board = TileGrid.create(boardSprite, rowCount, columnCount, 0, 0, 0, 0, 0, 0, false);
        resourcesLoaded = true;
    }

    /**
     * Every call clears the message. Only scenes 2 and 15 do more.
     */
    public void setScene(byte sceneType)
    {
        sceneId = sceneType;
        setMessage(null);
        
        switch (sceneId)
        {
            case 2:
            {
                hideHint();
                setStatus((byte) 1, (byte) 4);
                break;
            }
            case 15:
            {
                hideMessage();
                hideHint();
                layoutItems();
                setStatus((byte) 1, (byte) 4);
                break;
            }
        }
    }

    /**
     * Cell positions are written by drawCell during render, so this returns where the current slot
     * was last drawn.
     */
    private Point getFocusPosition()
    {
        Cell cell = selectedColumn.getCurrentSlot();
        return new Point(cell.getX(), cell.getY());
    }

    /**
     * Tool 0 is offered whenever it is registered, tool 1 only for passable items and tool 3 only
     * for active ones. The menu opens half a cell right of the focused cell and one cell height
     * above it.
     */
    private void layoutItems()
    {
        int cellId = selectedColumn.getCurrentSlot().getItemId();
        LevelInfo info = ItemRegistry.getInstance().findDefinition(cellId);
        Vector indices = new Vector();

        if (findState((byte) 0) != null)
        {
            ErrorLog.addIndex(indices, 0);
        }
        if (findState((byte) 1) != null && info.isPassable())
        {
            ErrorLog.addIndex(indices, 1);
        }
        if (findState((byte) 3) != null && info.isActive())
        {
            ErrorLog.addIndex(indices, 3);
        }
        
        sceneItems = new byte[indices.size()];
        Integer index;

        for (int i = 0; i < indices.size(); i++)
        {
            index = (Integer)indices.elementAt(i);
            sceneItems[i] = index.byteValue();
        }

        itemCursor = new RingWindow(sceneItems.length);
        Point focusPos = getFocusPosition();
        int menuX = focusPos.x + board.getCellWidth() / 2;
        int menuY = focusPos.y - board.getCellHeight();
        // Rows are 3 px apart, matching the step in drawItems. For example, a 20 px frame and
        // three tools give 60 + 6 = 66.
        int menuHeight = slotSprite.makeFrameAt(0).height * sceneItems.length + 3 * (sceneItems.length - 1);

        if (menuX + slotSprite.makeFrameAt(0).width > ScreenConfig.screenWidth)
        {
            // The menu would pass the right screen edge, so it moves to the left of the cell, 1.5
            // cell widths back.
            menuX = focusPos.x - (board.getCellWidth() * 3 / 2);
        }

        // The menu is kept 25 px above the screen bottom. With height 320 and a 66 px menu at y
        // 250, 316 > 295 moves it to y 229.
        if (menuY + menuHeight > ScreenConfig.screenHeight - 25)
        {
            menuY = ScreenConfig.screenHeight - 25 - menuHeight;
        }

        menuPosition = new Point(menuX, menuY);
    }

    /**
     * Only one key acts per frame. The right soft key leaves the menu through resetToMenu.
     */
    private void handleSelectionInput()
    {
        if (BaseCanvas.keyInput.isPressed(Keys.UP))
        {
            itemCursor.retreat(1);
        }
        else if (BaseCanvas.keyInput.isPressed(Keys.DOWN))
        {
            itemCursor.advance(1);
        }
        else if (GameScreen.isLeftSoftPressed())
        {
            applyCurrentTool();
        }
        else if (GameScreen.isRightSoftPressed())
        {
            resetToMenu();
        }
    }

    private void applyCurrentTool()
    {
        switch (getCurrentTool())
        {
            case 0:
            {
                applyInspectTool(selectedColumn);
                break;
            }
            case 1:
            {
                applyUseTool(selectedColumn);
                break;
            }
            case 3:
            {
                applySwapTool(selectedColumn);
                break;
            }
        }
    }

    /**
     * The ring head indexes sceneItems and yields the tool byte, not the row.
     */
    public int getCurrentTool()
    {
        int cursor = itemCursor.getHead();
        return sceneItems[cursor];
    }

    /**
     * Only the visible window, from start to end inclusive, is drawn. The selected row gets the
     * marker offset by (1, 2).
     */
    private void drawItems(Graphics g)
    {
        int first = itemCursor.getWindowStart();
        int selected = itemCursor.getHead();
        int last = itemCursor.getWindowEnd();
        int x = menuPosition.x;
        int y = menuPosition.y;
        int rowHeight = slotSprite.makeFrameAt(0).height;

        for (int i = first; i <= last; i++)
        {
            byte item = sceneItems[i];
            slotSprite.paintFrame(g, item, 0, x, y);

            if (i == selected)
            {
                markerSprite.paint(g, x + 1, y + 2);
            }

            y += rowHeight + 3;
        }

        markerSprite.nextStep();
    }

    private void advanceCell()
    {
        selectedColumn.handleKey();
    }

    /**
     * Drops the focus highlight and the active handler, then returns to browsing.
     */
    public void resetToMenu()
    {
        focusedCell = null;
        getInstance().clearActiveState();
        getInstance().disposeStates();
        setScene((byte)2);
    }

    private void drawCursor(Graphics g)
    {
        Point point = getFocusPosition();
        arrowSprite.paint(g, point.x - 1, point.y - 1);
        arrowSprite.nextStep();
    }

    /**
     * rowYs and colXs are indexed relative to the grid's minimum row and column. Each cell point
     * is its board offset plus the outer rect origin, shifted half a cell right and one cell
     * height down.
     */
    private void drawBoardCells(Graphics g, ItemGrid grid, TileGrid gameBoard)
    {
        int rowMin = grid.getRowMin();
        int rowMax = grid.getRowMax();
        int colMin = grid.getColumnMin();
        int colMax = grid.getColumnMax();
        int xPos;
        int yPos;
        Cell slot;
        int[] colXs = gameBoard.getColumnX();
        int[] rowYs = gameBoard.getRowY();
        Rect rect = gameBoard.getOuterRect();
        int cellHalfWidth = gameBoard.getCellWidth() >> 1;
        int cellH = gameBoard.getCellHeight();

        for (int row = rowMin; row <= rowMax; row++)
        {
            yPos = rowYs[row - rowMin] + rect.y + cellH;

            for (int col = colMin; col <= colMax; col++)
            {
                xPos = colXs[col - colMin] + rect.x + cellHalfWidth;
                slot = grid.getSlot(row, col);

                drawCell(g, slot, xPos, yPos);
            }
        }
    }

    /**
     * The position is stored before the hidden check, so hidden cells still give getFocusPosition
     * a point.
     */
    private void drawCell(Graphics g, Cell slot, int x, int y)
    {
        slot.setPosition(x, y);

        if (slot.isHidden()) { return; }

        slot.draw(g, true);

        if (numberRenderer != null && slot.getCount() > 0)
        {
            numberRenderer.drawRow(g, ErrorLog.toDigits(slot.getCount()), x, y - 4, 1, 36);
        }

        // Anchor 33 is BOTTOM|HCENTER, so the marker sits centred 2 px above the cell point.
        if (slot.getItemId() == GameData.getInstance().worldMap.getSelection())
        {
            g.drawImage(markerImage, x, y - 2, 33);
        }

        drawFocusHighlight(g, slot);
    }

    public void setFocusedCell(Cell slot)
    {
        focusedCell = slot;
    }

    /**
     * Matches by reference, so only the exact Cell passed to setFocusedCell is highlighted.
     */
    private void drawFocusHighlight(Graphics g, Cell slot)
    {
        if (focusedCell != null && focusedCell == slot)
        {
            cursorSprite.paint(g, slot.getX() - 1, slot.getY() - 1);
            cursorSprite.nextStep();
        }
    }

    private void drawPanel(Graphics g, TileGrid gameBoard, int xPos, int yPos)
    {
        int yGap;
        gameBoard.setContentPosition(xPos, yPos);
        gameBoard.draw(g);
        Rect rect = gameBoard.getContentRect();
        int x = rect.centerX() - 1;
        int yStart = yPos + rect.height;
        DrawUtil.pushClip(g);
        DrawUtil.setClip(g, 0, yPos, ScreenConfig.screenWidth, rect.height);
        int yStep = 0;
        int sliderHeight = frameSprite.makeFrameAt(4).height;

        // Tile the slider down the panel until one tile lies past its height
        while (true)
        {
            frameSprite.paintFrame(g, 4, 0, x, yPos + yStep);

            // With a content height of 100 and 30 px tiles, tiles land at 0, 30, 60, 90 and 120;
            // the last is cut by the clip.
            if (yStep > rect.height) { break; }

            yStep += sliderHeight;
        }

        DrawUtil.popClip(g);
        int yOffset = yPos + 1;
        frameSprite.paintFrame(g, selectedIndex, 0, x, yOffset);
        frameSprite.paintFrame(g, 3, 0, x, yStart);
        yGap = yOffset - 13;
        // The three headers sit at fixed offsets from the panel centre, one per column, so this
        // assumes columns has three entries.
        drawColumnHeader(g, columns[0], x - 68, yGap);
        drawColumnHeader(g, columns[1], x - 7, yGap);
        drawColumnHeader(g, columns[2], x + 54, yGap);
        Hero player = GameData.getInstance().worldMap;
        yGap = yOffset - 38;
        labelRenderer.drawRow(g, player.depthFrames, x + 16, yGap, 1, 24);
        labelRenderer.drawRow(g, player.rowFrames, x + 50, yGap, 1, 24);
        labelRenderer.drawRow(g, player.colFrames, x + 84, yGap, 1, 24);
    }

    /**
     * The highlighted sheet marks the selected column. The row is the capacity digits, separator
     * cell 10, then the occupied digits. For example, capacity 12 with 5 empty slots shows 12 and
     * 7.
     */
    private void drawColumnHeader(Graphics g, ItemGrid grid, int x, int y)
    {
        TileSheet sheet = (grid == selectedColumn) ? selectedRenderer : nameRenderer;

        int capacity = grid.getSlotCount();
        int occupied = capacity - grid.countEmptySlots();
        int[] capDigits = ErrorLog.toDigits(capacity, 2);
        int[] usedDigits = ErrorLog.toDigits(occupied, 2);
        sheet.drawRow(g, new int[]{capDigits[0], capDigits[1], 10, usedDigits[0], usedDigits[1]}, x, y, 1, 20);
    }

    public void setMessage(String msg)
    {
        this.message = msg;
    }

    /**
     * Centred 3 px below the board content in yellow; it is drawn only while a message is set.
     */
    private void drawMessage(Graphics g)
    {
        if (message == null) { return; }

        Rect bounds = board.getContentRect();
        DrawUtil.drawOutlineString(g, message, bounds.centerX(), bounds.y + bounds.height + 3, 0xFFFF00, 0, 17);
    }

    /**
     * Clearing the flag lets the next load read the archive again. columns is also dropped, so
     * init or reset must run before open, render or save access.
     */
    public void release()
    {
        arrowSprite = null;
        numberRenderer = null;
        spriteF = null;
        spriteG = null;
        spriteI = null;
        spriteH = null;
        resourcesLoaded = false;
        columns = null;
        frameSprite = null;
        nameRenderer = null;
        selectedRenderer = null;
        labelRenderer = null;
        lockSprite = null;
        markerImage = null;
    }

    /**
     * Columns are tried left to right, and the object goes into the first one with room. Returns
     * false if none has room.
     */
    public boolean tryPlace(StageObject object, int maxQty)
    {
        boolean result = false;

        for (int i = 0; i < columns.length; i++)
        {
            if (!columns[i].lacksRoomFor(object, maxQty))
            {
                columns[i].addItemOfType(object, maxQty, false);
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True as soon as one column's collectItems returns a non-empty vector.
     */
    public boolean hasItems(int itemId)
    {
        boolean result = false;
        Vector items;

        for (int i = 0; i < columns.length; i++)
        {
            items = columns[i].collectItems(itemId);

            if (items.size() > 0)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Each column is a rowCount × columnCount grid. Side neighbours wrap, so left of column 0 is
     * column 2 and right of column 2 is column 0; up and down stay null.
     */
    public void createColumns()
    {
        columns = new ItemGrid[3];

        for (int i = 0; i < 3; i++)
        {
            columns[i] = new ItemGrid((byte)1);
            columns[i].setup(rowCount, columnCount, rowCount, columnCount);
        }

        ItemGrid left;
        ItemGrid right;

        for (int i = 0; i < columns.length; i++)
        {
            left = (i == 0) ? columns[columns.length - 1] : columns[i - 1];
            right = (i == columns.length - 1) ? columns[0] : columns[i + 1];
            columns[i].setNeighbors(null, null, left, right);
        }
    }

    /**
     * Builds the empty bag for the level and fills it from the "bag" record.
     */
    public void init()
    {
        createColumns();
        SaveData.getInstance().loadBag();
    }

    /**
     * Empties the bag and gives the starter suit; used when there is no saved bag.
     */
    public void reset()
    {
        createColumns();
        addStarterItem();
    }

    /**
     * tryPlace's result is ignored, so the starter item is placed only if some column has room.
     */
    public void addStarterItem()
    {
        StageObject object;
        object = ItemRegistry.getInstance().getItem(LevelInfo.qingSeXieKey);
        tryPlace(object, 1);
    }

    /**
     * Input is handled only while the panel is shown. The slider and the objects update every
     * frame.
     */
    public void update()
    {
        if (isActive())
        {
            if (inPlay)
            {
                handleInPlayInput();
            }
            else
            {
                switch (choiceCursor.getHead())
                {
                    case 0:
                    {
                        ShopPanel.getInstance().handleAction();
                        break;
                    }
                    case 1:
                    {
                        updateSelection();
                        break;
                    }
                }
            }
        }

        GameScreen.updateSlider(player);
        ObjectManager.getInstance().update();
    }

    /**
     * An active handler replaces scene logic, but menuScreen is refreshed either way.
     */
    private void updateSelection()
    {
        if (activeState != null)
        {
            activeState.handle(selectedColumn);
        }
        else
        {
            updateState();
        }

        menuScreen.updateFromEvent(selectedColumn);
    }

    /**
     * In browsing, the grid consumes keys first. The right soft key returns to the top-level
     * choice, and the left soft key opens the tool menu only on a non-empty slot.
     */
    private void updateState()
    {
        switch (sceneId)
        {
            case 2:
            {
                advanceCell();

                if (GameScreen.isRightSoftPressed())
                {
                    inPlay = true;
                }
                else if (GameScreen.isLeftSoftPressed() && !selectedColumn.isCurrentEmpty())
                {
                    setScene((byte)15);
                }
                break;
            }
            case 15:
            {
                handleSelectionInput();
                break;
            }
        }
    }

    /**
     * Scene 0 stops scene input before the panel slides away.
     */
    public void close()
    {
        setScene((byte)0);
        GameScreen.registerSliderEvent(player, (byte)29);
        player.moveUpSlow(-100);
    }

    public boolean isActive()
    {
        return GameScreen.isSliderShown(player);
    }

    /**
     * The order matters: cursors are reset before column 0 is selected (which sets scene 2), and
     * the slider range is centred on the board's content width at startY. This needs board from
     * load and columns from init or reset.
     */
    public void open()
    {
        resetColumns();
        StageController.getInstance().setState((byte) 18);
        selectColumn(columns[0]);
        selectedColumn.activate();
        GameScreen.setSliderRange(player, ScreenConfig.halfWidth - board.getContentRect().width / 2, startY);
        player.moveDownSlow(-100);
        inPlay = true;
        choiceCursor.moveTo(0);
        ShopPanel.getInstance().setMode((byte)5);
        setScene((byte)2);
        setMessage(null);
        refreshSpriteFrame();
    }

    public void setStatus(byte x, byte y)
    {
        statusX = x;
        statusY = y;
    }

    /**
     * A null message only clears the flag and leaves messageBox unchanged.
     */
    public void showMessage(Rect messageRect, int padding, String message)
    {
        if (message == null)
        {
            hasMessage = false;
            return;
        }
        hasMessage = true;
        messageBox.copyFrom(messageRect);
        // Text is laid out to the rect width minus padding. Text taller than the box sets
        // messageOverflows, and render then applies a scroll offset of -2.
        TextLayout text = Dialog.getInstance().titleMenu.layout(message, messageRect.width - padding);
        
        if (text.getTotalHeight() > messageBox.height) { messageOverflows = true; }
        else { messageOverflows = false; }
        Dialog.getInstance().showMenuWithMode(text, messageRect, messageOverflows);
    }

    public void hideMessage()
    {
        hasMessage = false;
    }

    /**
     * A null hint only clears the flag.
     */
    public void showHint(String hint)
    {
        if (hint == null)
        {
            hasHint = false;
            return;
        }
        hasHint = true;
        Dialog.getInstance().setText(hint);
    }

    public void hideHint()
    {
        hasHint = false;
    }

    /**
     * Later draws cover earlier ones: stage, shop items at y+200, board panel at y+130, cells,
     * message, then the tool menu in scene 15.
     */
    public void render(Graphics g)
    {
        StageController.getInstance().drawPlaying(g);
        int xPos = player.getX();
        int yPos = player.getY();
        ShopPanel.getInstance().paintItems(g, ScreenConfig.halfWidth, yPos + 200);
        drawPanel(g, board, xPos, yPos + 130);
        drawBoardCells(g, selectedColumn, board);
        drawMessage(g);

        switch (sceneId)
        {
            case 15:
            {
                drawItems(g);
                break;
            }
        }

        int cursorPos = choiceCursor.getHead();

        if (inPlay)
        {
            // The lock marker points at choice 0 at y+43 or at choice 1 at y+148.
            int lockY = (cursorPos == 0) ? yPos + 43 : yPos + 148;
            lockSprite.paint(g, xPos + 92, lockY);
            lockSprite.nextStep();
            GameScreen.getInstance().paintButton(g, (byte)1, (byte)1);
            GameScreen.getInstance().paintButton(g, (byte)2, (byte)4);
        }
        else if (cursorPos == 1)
        {
            drawCursor(g);

            if (hasMessage && isActive())
            {
                // The shared renderer keeps the colours of its last user; the tooltip is light text.
                Dialog.getInstance().setColorAndAlign(13817245, 3750201, (byte) 0);
                if (messageOverflows) { Dialog.getInstance().setMenuIndex(-2); }
                Dialog.drawRect(g, messageBox, 0, 60, true);
                Dialog.getInstance().renderAll(g);
            }

            if (hasHint && isActive()) { Dialog.getInstance().renderMenu(g); }
            GameScreen.getInstance().paintButton(g, (byte)1, statusX);
            GameScreen.getInstance().paintButton(g, (byte)2, statusY);
        }
        else
        {
            ShopPanel.getInstance().paintOverlay(g);
        }
    }

    /**
     * Up and down cycle the two choices and keep the lock frame in step. The left soft key enters
     * the chosen section and the right soft key closes the bag.
     */
    private void handleInPlayInput()
    {
        if (BaseCanvas.keyInput.isPressed(Keys.UP))
        {
            choiceCursor.retreat(1);
            refreshSpriteFrame();
        }
        else if (BaseCanvas.keyInput.isPressed(Keys.DOWN))
        {
            choiceCursor.advance(1);
            refreshSpriteFrame();
        }
        else if (GameScreen.isLeftSoftPressed())
        {
            inPlay = false;
        }
        else if (GameScreen.isRightSoftPressed())
        {
            getInstance().close();
        }
    }

    /**
     * The frame index equals the choice head, 0 or 1.
     */
    private void refreshSpriteFrame()
    {
        int head = choiceCursor.getHead();
        lockSprite.setFrame(head);
    }

    private void resetColumns()
    {
        for (int i = 0; i < columns.length; i++)
        {
            columns[i].resetCursors();
        }

        setMessage(null);
    }

    /**
     * Columns are written in index order; readState reads them back in the same order, so both
     * need the same column count.
     */
    public void writeState(DataOutputStream out) throws IOException
    {
        for (int i = 0; i < columns.length; i++)
        {
            columns[i].writeTo(out);
        }
    }

    public void readState(DataInputStream in) throws IOException
    {
        for (int i = 0; i < columns.length; i++)
        {
            columns[i].readFrom(in);
        }
    }

    /**
     * Splits into 10000s, hundreds and units. For example, 123456 gives {12, 34, 56}.
     */
    public static int[] splitMoney(int value)
    {
        return new int[]{value / 10000, value / 100 % 100, value % 100};
    }
}
