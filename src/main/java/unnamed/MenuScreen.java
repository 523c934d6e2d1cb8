/*
 * Singleton purchase screen: selectItem prepares layout from the shop sprite and switches the game
 * state, showMessage wraps a text into the list area, and update and paint then handle scrolling,
 * soft keys and arrows per state. initComponents must run before showMessage, since the wrapper,
 * scroller and areas that showMessage uses are created there. Each purchase is registered under a
 * numeric tag in createDriver, and onItemChanged applies the result for that tag and saves.
 */
package unnamed;

import game.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends ValueTable
{
    private static MenuScreen instance;
    private TextWrapper textRenderer;
    private ScrollController scroller;
    private TextLayout wrappedMessage;
    private Rect listArea;
    private Rect scrollArea;
    /**
     * Set by showMessage when the wrapped text is taller than the list area; it enables key
     * scrolling and the arrows.
     */
    private boolean hasOverflow;
    private Rect headerArea;
    /**
     * Mirrors hasOverflow; the arrows are drawn only while it is true.
     */
    private boolean visible;

    /**
     * Static positions shared by every paint, set in initComponents.
     */
    private static int iconY;
    private static int iconX;

    /**
     * The down arrow starts true when text overflows; in state 0 it also hides the confirm button
     * and blocks the left soft key.
     */
    private boolean showUpArrow;
    private boolean showDownArrow;

    private final static String[] labels = new String[]
    {
        "激活正版，您可以享受到接下来的所有关卡带给您的欢快体验。另外您还能额外拥有奖励无敌果1个、万能钥匙一把，银币1000。",
        "每一头可爱的小驴都有一个属于自己的小金库。您可以购买兑换服务，获得2000银币。",
        "购买原地复活，您将满血原地复活，绝对不会让您因为在进行了一大半的冒险但却在终点前功亏一篑而发愁。",
        "购买万能钥匙两把，就相当于购买了时空穿梭门，但凡有需要条件的门，您都可以大胆的走进去，神马条件都不会成为阻拦您前进的借口。",
        "购买无敌果，进入60秒无敌状态。在状态结束前，不受敌人攻击伤害，主角走过的地方，敌人死亡。很快，您会发现，原来生活可以如此美妙。",
    };

    public static MenuScreen getInstance()
    {
        if (instance == null)
        {
            instance = new MenuScreen();
        }

        return instance;
    }

    private MenuScreen()
    {
    }

    public void selectItem(int index, int state)
    {
        ShopPanel.getInstance().shopSprite.setOffset(ScreenConfig.halfWidth, ScreenConfig.halfHeight - 10);
        // Rebuilds scroller, wrapper and areas on every selection, so any earlier scroll position
        // and trimmed height are lost.
        this.initComponents();
        super.selectItem(index, state);
        GameScreen.getInstance().setState((byte) 40);
    }

    protected void updateChecked(boolean next)
    {
        // update calls this with false for the right soft key and with true for the left soft key
        // in state 2.
        GameScreen.getInstance().releaseMenuImages();
        super.updateChecked(next);
    }

    public void update()
    {
        // Scrolling is handled before the state switch, so up and down keys work in every state.
        this.scrollByKey();

        switch (this.getState())
        {
            // Each state tests the left soft key or its touch first and the right only if the left
            // was not pressed; state 2 reacts to the left only, and states other than 0, 2, 3 and
            // 4 ignore input.
            case 0:
                if (BaseCanvas.keyInput.isPressed(Keys.leftSoft) || GameScreen.getInstance().isLeftSoftTouched())
                {
                    // The left soft key does nothing here until scrolling clears the down arrow.
                    if (!this.showDownArrow)
                    {
                        this.finish();
                    }
                }
                else if (BaseCanvas.keyInput.isPressed(Keys.rightSoft) || GameScreen.getInstance().isRightSoftTouched())
                {
                    this.updateChecked(false);
                }

                return;
            case 2:
                if (BaseCanvas.keyInput.isPressed(Keys.leftSoft) || GameScreen.getInstance().isLeftSoftTouched())
                {
                    this.updateChecked(true);
                }

                return;
            case 3:
                if (BaseCanvas.keyInput.isPressed(Keys.leftSoft) || GameScreen.getInstance().isLeftSoftTouched())
                {
                    this.finish();
                }
                else if (BaseCanvas.keyInput.isPressed(Keys.rightSoft) || GameScreen.getInstance().isRightSoftTouched())
                {
                    this.updateChecked(false);
                }

                return;
            case 4:
                if (BaseCanvas.keyInput.isPressed(Keys.leftSoft) || GameScreen.getInstance().isLeftSoftTouched())
                {
                    this.finish();
                }
                else if (BaseCanvas.keyInput.isPressed(Keys.rightSoft) || GameScreen.getInstance().isRightSoftTouched())
                {
                    this.updateChecked(false);
                }
        }
    }

    public void paint(Graphics g)
    {
        // Draw order is background, header, clipped text with anchor 20 (MIDP TOP|LEFT), then
        // arrows on top, with the soft key labels last.
        DrawUtil.fillScreen(g, 0);
        this.drawHeader(g);
        this.drawText(g, 20);

        if (this.visible)
        {
            if (this.showUpArrow)
            {
                DrawUtil.drawImage(g, GameScreen.zhishiImage, iconX, this.listArea.y - 3, 33, 3);
            }

            if (this.showDownArrow)
            {
                // Anchor 17 is HCENTER|TOP, centring the arrow on iconX.
                g.drawImage(GameScreen.zhishiImage, iconX, iconY, 17);
            }
        }

        // Buttons mirror the input handling in update: kinds 1 and 6 go to position 1, and kind 5
        // to position 2.
        switch (this.getState())
        {
            case 0:
                if (!this.showDownArrow)
                {
                    this.drawButton(g, (byte) 1, (byte) 1);
                }

                this.drawButton(g, (byte) 5, (byte) 2);
                break;
            case 2:
                this.drawButton(g, (byte) 1, (byte) 1);
                break;
            case 3:
                this.drawButton(g, (byte) 6, (byte) 1);
                this.drawButton(g, (byte) 5, (byte) 2);
                break;
            case 4:
                this.drawButton(g, (byte) 1, (byte) 1);
                this.drawButton(g, (byte) 5, (byte) 2);
        }
    }

    private void drawHeader(Graphics g)
    {
        // Fills the header area with a fixed colour, then paints the shop sprite with arguments 3
        // and 0 at the same centre point that selectItem set as its offset.
        g.setColor(3746847);
        this.headerArea.fill(g);
        ShopPanel.getInstance().shopSprite.paintFrame(g, 3, 0, ScreenConfig.halfWidth, ScreenConfig.halfHeight - 10);
    }

    private void initComponents()
    {
        Font font = DrawUtil.getFont();
        this.scroller = new ScrollController();
        this.textRenderer = new TextWrapper(null, font, 0, 2);
        this.listArea = ShopPanel.getInstance().shopSprite.makeFrame(3, 1);
        // scrollArea spans the full screen width and starts one pixel above listArea; drawText
        // clips to it.
        this.scrollArea = new Rect(0, this.listArea.y - 1, ScreenConfig.screenWidth, this.listArea.height + 1);
        this.headerArea = ShopPanel.getInstance().shopSprite.makeFrame(3, 0);
        // iconY sits 2 pixels above the list bottom as built here; later trimming of the height in
        // showMessage does not move it.
        iconY = this.listArea.y + this.listArea.height + 3 - 5;
        iconX = this.listArea.x + this.listArea.width / 2;
    }

    public void showMessage(String text)
    {
        // A null text returns at once, leaving the previous message, arrows and overflow state as
        // they were.
        if (text == null)
        {
            return;
        }

        this.showDownArrow = false;
        this.showUpArrow = false;
        this.wrappedMessage = this.textRenderer.layout(text, this.listArea.width);
        this.scroller.setState(this.listArea);
        this.hasOverflow = this.scroller.beginStep(this.wrappedMessage, this.listArea);

        if (this.hasOverflow)
        {
            // shrink the area to a whole number of lines
            int requiredHeight = this.listArea.height / (this.wrappedMessage.getLineHeight(0) + 2) * (this.wrappedMessage.getLineHeight(0) + 2);
            this.listArea.height = requiredHeight;
            this.scroller.setState(this.listArea);
            this.scroller.moveToStart();
            this.showDownArrow = true;
        }

        // Without overflow the arrows stay hidden and key scrolling stays off.
        this.visible = this.hasOverflow;
    }

    private void scrollByKey()
    {
        if (this.hasOverflow)
        {
            int deltaY = 0;
            // One step is a line height plus the same 2 pixels of spacing used in showMessage.
            int lineStep = this.wrappedMessage.getLineHeight(0) + 2;

            if (BaseCanvas.keyInput.isPressed(Keys.up))
            {
                // Up gives a positive delta that shifts the text down, down a negative one; if
                // both keys are pressed only up counts.
                deltaY = lineStep;
            }
            else if (BaseCanvas.keyInput.isPressed(Keys.down))
            {
                deltaY = -lineStep;
            }

            if (deltaY != 0)
            {
                this.scroller.shiftWithLimits(deltaY, true);

                // After each shift the arrows follow the scroller's limit checks: isBeyondEnd
                // keeps the down arrow, isBeforeStart the up arrow.
                if (!this.scroller.isBeyondEnd())
                {
                    this.showDownArrow = false;
                }
                else
                {
                    this.showDownArrow = true;
                }

                if (!this.scroller.isBeforeStart())
                {
                    this.showUpArrow = false;
                }
                else
                {
                    this.showUpArrow = true;
                }
            }
        }
    }

    private void drawText(Graphics g, int anchor)
    {
        // The clip is pushed and popped around the text so that later drawing is not clipped.
        DrawUtil.pushClip(g);
        DrawUtil.setClipRect(g, this.scrollArea);
        g.setColor(0xffd700);
        String[] lines = this.wrappedMessage.getLines();
        int drawX = this.listArea.getX();

        // Bit 1 is Graphics.HCENTER; when set, lines are drawn from the area's centre x rather
        // than its left edge.
        if ((anchor & 1) != 0)
        {
            drawX = this.listArea.centerX();
        }

        // Lines start at the scroller's position, so scrolling changes only this y, and the clip
        // hides whatever falls outside scrollArea.
        DrawUtil.drawLines(g, lines, drawX, this.scroller.getPosition(), anchor);
        DrawUtil.popClip(g);
    }

    /**
     * Positions 1 and 2 swap corners when swapSoftKeys is set. drawY is the drawString anchor, 40
     * being RIGHT|BOTTOM and 36 LEFT|BOTTOM, while the y coordinate is always screen height minus
     * 2. Unknown kinds or positions draw nothing.
     */
    private void drawButton(Graphics g, byte kind, byte position)
    {
        int drawX;
        int drawY;

        switch (position)
        {
            case 1:
                if (ScreenConfig.swapSoftKeys)
                {
                    drawX = ScreenConfig.screenWidth - 2;
                    drawY = 40;
                }
                else
                {
                    drawX = 2;
                    drawY = 36;
                }

                break;
            case 2:
                if (ScreenConfig.swapSoftKeys)
                {
                    drawX = 2;
                    drawY = 36;
                }
                else
                {
                    drawX = ScreenConfig.screenWidth - 2;
                    drawY = 40;
                }

                break;
            default:
                return;
        }

        int drawY2 = ScreenConfig.screenHeight - 2;
        String text;

        switch (kind)
        {
            case 1:
                text = "确定";
                break;
            case 5:
                text = "返回";
                break;
            case 6:
                text = "重试";
                break;
            default:
                return;
        }

        g.setColor(0xffd700);
        g.drawString(text, drawX, drawY2, drawY);
    }

    /**
     * Each acknowledged tag ends with saveAll, including 10 and 12 after their own calls.
     * Declining 14 to 17 does nothing.
     */
    public void onItemChanged(int tag, boolean acknowledged)
    {
        switch (tag)
        {
            case 10:
                if (acknowledged)
                {
                    StageController.getInstance().beginMusic();
                }
                else
                {
                    StageController.getInstance().requestPhaseOne();
                }

                break;
            case 12:
                if (acknowledged)
                {
                    StageController.getInstance().openFullVersion();
                }
                else
                {
                    StageController.getInstance().cancelFullVersion();
                }

                break;
            case 14:
                if (acknowledged)
                {
                    // Tags 14 and 15 differ only in the amount added; each then shows a success
                    // dialog and sets skipInput on the shop panel.
                    GameData.getInstance().worldMap.addMoney(200000);
                    Dialog.getInstance().setText("金币兑换成功！");
                    ShopPanel.getInstance().skipInput = true;
                }

                break;
            case 15:
                if (acknowledged)
                {
                    GameData.getInstance().worldMap.addMoney(400000);
                    Dialog.getInstance().setText("金币兑换成功！");
                    ShopPanel.getInstance().skipInput = true;
                }

                break;
            case 16:
                if (acknowledged)
                {
                    StageObject item = ItemRegistry.getInstance().getItem(LevelInfo.wuDiKey);
                    BagScreen.getInstance().tryPlace(item, 1);
                    Dialog.getInstance().setText("道具购买成功！");
                    ShopPanel.getInstance().skipInput = true;
                }

                break;
            case 17:
                if (acknowledged)
                {
                    StageObject item = ItemRegistry.getInstance().getItem(LevelInfo.keyWanNengKey);
                    BagScreen.getInstance().tryPlace(item, 2);
                    Dialog.getInstance().setText("道具购买成功！");
                    ShopPanel.getInstance().skipInput = true;
                }
        }

        if (acknowledged)
        {
            StageController.getInstance().saveAll();
        }
    }

    protected AudioDriver createDriver()
    {
        // Tags are registered before the dialog is created and their entries are added after it,
        // in the same tag order 16, 17, 14, 12, 10.
        this.addButtons();
        AudioDriver.setEnabled(false);
        AudioDriver dialog = null;
        dialog = new CardDialog(2, 165, "002", false, MainMidlet.getInstance(), this);
        this.configureButtons(dialog);
        return dialog;
    }

    private void addButtons()
    {
        // Each tag is paired with a second number from 1 to 5 and one label text; index 0 of
        // labels goes to tag 12 and index 2 to tag 10.
        this.register(16, 1, labels[4]);
        this.register(17, 2, labels[3]);
        this.register(14, 3, labels[1]);
        this.register(12, 4, labels[0]);
        this.register(10, 5, labels[2]);
    }

    private void configureButtons(AudioDriver dialog)
    {
        CardDialog cardDialog = (CardDialog) dialog;
        cardDialog.putEntry(16, "05", 1);
        cardDialog.putEntry(17, "03", 1);
        cardDialog.putEntry(14, "06", 2);
        cardDialog.putEntry(12, "01", 3);
        cardDialog.putEntry(10, "02", 1);
    }
}
