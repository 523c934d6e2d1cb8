package unnamed;

/**
 * Game-wide values kept across saves: stageCount is the last bonus world (4 or 5) entered.
 */
public class GameState
{
    private static GameState instance;
    public short stageCount;

    public static GameState getInstance()
    {
        if (instance == null)
            instance = new GameState();
        return instance;
    }
}
