package unnamed;

/**
 * Swaps the contents of a selected cell with the current cell, or merges
 * their amounts when both hold the same item.
 */
class ItemSwapper extends ActionHandler {
    private Cell selectedItem;


    /**
     * An empty cell or a kind that cannot swap is refused. Otherwise the cell becomes the
     * selection and gets focus.
     */
    boolean canHandle(ItemGrid grid){
        Cell cell = grid.getCurrentSlot();
        if(cell.isEmpty())
            return false;
        else if(cell.getObject().type.isActive()){
            this.selectedItem = cell;
            BagScreen.getInstance().setStatus((byte)1, (byte)4);
            BagScreen.getInstance().setFocusedCell(this.selectedItem);
            return true;
        }
        return false;
    }

    /**
     * Delegates to the key handler, with additional checks for OK action.
     */
    void handle(ItemGrid grid) {

        grid.handleKey();
        // OK and back both return to the menu; only OK swaps.
        if (GameScreen.isLeftSoftPressed()) {
            swapItems(grid);
            BagScreen.getInstance().resetToMenu();
        } else if (GameScreen.isRightSoftPressed()) {
            BagScreen.getInstance().resetToMenu();
        }
    }

    /**
     * Performs the swap between selected cell and current cell.
     */
    private void swapItems(ItemGrid grid) {
        Cell source = grid.getCurrentSlot();
        LevelInfo def = ItemRegistry.getInstance().findDefinition(source.getItemId());
        // A found but inactive info blocks the swap. A missing info still allows swapping
        // different items.
        if (def != null && !def.isActive()) {
            return;
        }
        // Choosing the selected cell itself does nothing.
        if (this.selectedItem == source){
            return;
        }else if(this.selectedItem.getItemId()!=source.getItemId()){
            StageObject defOther = this.selectedItem.getObject();
            int amountOther = this.selectedItem.getCount();
            this.selectedItem.setObject(source.getObject());
            this.selectedItem.setCount(source.getCount());
            source.setObject(defOther);
            source.setCount(amountOther);
        }else{
            // Same item ids: amounts merge into the current cell, up to the info's extra (max stack), so
            // def must be non-null here. Example: max 99 with 60 and 50 leaves 99 here and 11 in
            // the selection.
            int totalAmount=this.selectedItem.getCount()+
                    source.getCount();
            if(totalAmount>def.extra){
                source.setCount(def.extra);
                this.selectedItem.setCount(totalAmount-def.extra);
            }else{
                this.selectedItem.setCount(0);
                source.setCount(totalAmount);
            }
        }
    }
}
