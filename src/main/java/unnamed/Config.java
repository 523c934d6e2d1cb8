package unnamed;

/**
 * Static game configuration: the build variant, device switches and the texts the menus show.
 */
public class Config
{
  /** Build variant; 5 is the test build, 0 the normal one. */
  public static int variant = 0;
  /** Draw every frame through the back buffer. */
  public static boolean buffered = false;
  /** The device plays sound: adds the sound prompt, the volume row and the music. */
  public static boolean keyMode = true;

  /** Help pages, each a list of lines. */
  public static String[][] levelNames;
  public static String[] aboutText;
  /** [0] is the story before world 1, the last page the ending credits. */
  public static String[] storyPages;
  /** Indexed [world - 1][level - 1]. */
  public static String[][] stageNames;
  /** Rows of {world, level}. */
  public static byte[][] stageJumps;

  public static void init()
  {
    levelNames = new String[][] {
      { "\u64cd\u4f5c\u8bf4\u660e", "2/4/6/8\u952e\uff1a\u4e0a\u5de6\u53f3\u4e0b", "5\u952e\uff1a\u4ea4\u4e92", "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355" },
      { "\u6e38\u620f\u76ee\u6807", "\u8d70\u5b8c\u6bcf\u4e00\u5173\uff0c\u5b8c\u6210\u4efb\u52a1\uff0c\u6253\u8d25\u5934\u76ee\u3002" }
    };
    aboutText = new String[] { "\u5173\u4e8e", "\u7248\u672c 1.0" };
    storyPages = new String[] {
      "\u6545\u4e8b\u4ece\u8fd9\u91cc\u5f00\u59cb\u2026\u2026",
      "\u8c22\u8c22\u6e38\u73a9\uff01"
    };

    // Worlds 1..3 are stages, 4 and 5 the two market streets.
    stageNames = new String[5][16];
    for (int w = 0; w < stageNames.length; w++)
    {
      for (int l = 0; l < stageNames[w].length; l++)
      {
        stageNames[w][l] = (w < 3) ? (w + 1) + "-" + (l + 1) : "\u5546\u4e1a\u8857";
      }
    }

    stageJumps = new byte[][] { {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1} };
  }
}
