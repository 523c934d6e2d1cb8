package unnamed;

public class ScreenConfig {

    public static boolean screenReady = true;
    public static boolean sizeChanged = true;
    public static boolean layoutReady = true;
    public static boolean inputEnabled = true;
    public static boolean pausedFlag = false;
    public static boolean swapSoftKeys = false;
    public static boolean debugMode = false;
    public static boolean altSoftKeys = false;
    public static boolean directionKeys = false;
    /** Pointer presses count as soft keys and buttons. */
    public static boolean touchEnabled = true;
    /** The game logo fades in after the title intro (state 24). */
    public static boolean logoFade = true;
    /** Alpha fills: the story fade strips and the stage under the credits. */
    public static boolean storyFade = true;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;

    private static final short[][] resolutionTable = {
        {128, 128},
        {128, 149},
        {128, 160},
        {176, 204},
        {176, 205},
        {176, 206},
        {176, 208},
        {208, 208},
        {176, 220},
        {240, 304},
        {240, 320},
        {320, 240},
        {360, 360}
    };
    public static byte resolutionIndex;
    public static int phase;

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Shifting halves and rounds down, so an odd width like 175 gives a halfWidth of 87.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // 1-based index into resolutionTable, 0 when the size is not listed
        resolutionIndex = 0;
        for (int i = 0; i < resolutionTable.length; i++) {
            if (width == resolutionTable[i][0] && height == resolutionTable[i][1]) {
                // For example, 240x320 is found at i = 10 and stored as 11. Width and height must
                // match in order, so 320x240 gives 12.
                resolutionIndex = (byte) (i + 1);
                break;
            }
        }
    }

    static void resetPhase() {
        phase = 7;
    }
}
