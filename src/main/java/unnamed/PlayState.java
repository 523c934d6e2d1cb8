package unnamed;

/**
 * The bag's "use" action on the current slot. A suit is put on and stays in the bag. Any other
 * use takes one item from the slot: a key becomes the held key, the halo the kept buff, the
 * invincible fruit starts the invincibility countdown, and the rest heal by their amount. The
 * bag menu comes back on the next frame.
 */
class PlayState extends ActionHandler {

    boolean canHandle(ItemGrid grid) {
        Cell cell = grid.getCurrentSlot();
        if (cell.isEmpty()) {
            return false;
        }
        StageObject item = cell.getObject();
        int id = item.type.flags;
        Hero hero = GameData.getInstance().worldMap;
        if (item.type.typeId == 7) {
            hero.selectCourse(id);
            return true;
        }
        if (item.type.typeId == 5) {
            hero.equipItem(id);
        } else if (id == LevelInfo.tianShiHuanKey) {
            if (hero.hasBuff()) {
                return false;
            }
            hero.addBuff(id);
            hero.selectBuff(id);
        } else if (id == LevelInfo.wuDiKey) {
            hero.setCountdown(item.getHealAmount());
        } else {
            hero.heal(item.getHealAmount());
        }
        cell.setCount(cell.getCount() - 1);
        return true;
    }

    void handle(ItemGrid grid) {
        BagScreen.getInstance().resetToMenu();
    }
}
