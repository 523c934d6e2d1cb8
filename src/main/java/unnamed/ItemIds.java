package unnamed;

/**
 * Item keys the stage HUD and the full-version unlock look up. They are LevelInfo's catalogue keys
 * (name hashes): the five keys in the order of their HUD icons, and the items the full version
 * puts into play.
 */
public final class ItemIds {
  public static final int firstKey = LevelInfo.key1Key;
  public static final int secondKey = LevelInfo.key2Key;
  public static final int thirdKey = LevelInfo.key3Key;
  public static final int fourthKey = LevelInfo.keyJiangLiKey;
  public static final int fifthKey = LevelInfo.keyWanNengKey;
  public static final int bonusItem = LevelInfo.map2Key;
  public static final int extraItem = LevelInfo.map3Key;
  public static final int specialItem = LevelInfo.tuZiZhuangKey;

  private ItemIds() {
  }
}
