package unnamed;

class ItemUseHandler extends ActionHandler {
	private String itemName;

	boolean canHandle(ItemGrid grid) {
		Cell cell = grid.getCurrentSlot();
		// Clearing the name first means a failed check never leaves the previous slot's name
		// behind.
		this.itemName = null;

		// Get item name
		if (cell.isEmpty()) {
			return false;
		}
		int id = cell.getItemId();
		ItemRegistry items = ItemRegistry.getInstance();
		this.itemName = items.getName(id);
		if (itemName == null) {
			return false;
		}

		// Display the item name
		Rect rect = new Rect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		// The name is shown across the full screen, laid out 32 pixels narrower than it.
		BagScreen.getInstance().showMessage(rect, 32, itemName);
		BagScreen.getInstance().setStatus((byte) 0, (byte) 4);
		return true;
	}

	void handle(ItemGrid grid) {
		// Back key pressed
		if (GameScreen.isRightSoftPressed()) {
			BagScreen.getInstance().hideMessage();
			BagScreen.getInstance().resetToMenu();
		}
	}
}
