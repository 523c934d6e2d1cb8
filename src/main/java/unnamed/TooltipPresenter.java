/*
 * Shows a description box for the grid's current slot through BagScreen, refreshing only when the
 * slot changes.
 */
package unnamed;

class TooltipPresenter
{
    private String text;
    private final static Rect defaultBounds = new Rect(0, 0, 80, 30);
    private Rect bounds = new Rect();
    private Cell target;

    void updateFromEvent(ItemGrid gridPanel)
    {
        Cell sStack = gridPanel.getCurrentSlot();

        // The same non-null slot returns early; a null slot still refreshes, which hides the
        // message.
        if (target != null && target == sStack)
        {
            return;
        }

        target = sStack;
        this.refresh();
    }

    void refresh()
    {
        this.text = null;

        if (target == null || target.isEmpty())
        {
            BagScreen.getInstance().hideMessage();
        }
        else
        {
            int itemId = target.getItemId();
            this.text = ItemRegistry.getInstance().getDescription(itemId);
            // Bounds restart from the 80 by 30 default each time, so earlier shifts do not
            // accumulate.
            this.bounds.copyFrom(defaultBounds);
            this.bounds.x = target.getX();
            this.bounds.y = target.getY() + 4;

            // Example: screen width 240 and slot x 200 give 280, so x becomes 160.
            if (this.bounds.x + this.bounds.width > ScreenConfig.screenWidth)
            {
                this.bounds.x = ScreenConfig.screenWidth - this.bounds.width;
            }

            if (this.bounds.y + this.bounds.height > ScreenConfig.screenHeight - 20)
            {
                // When the box would reach the bottom 20 pixels, it moves to 60 above the slot
                // instead.
                this.bounds.y = target.getY() - 60;
            }

            BagScreen.getInstance().showMessage(this.bounds, 0, this.text);
        }
    }
}
