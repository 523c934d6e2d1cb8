package unnamed;

/**
 * Base of the payment driver: play starts a payment for a tag and price, stop sends. The static
 * switch turns the driver's debug printing on or off.
 */
public abstract class AudioDriver
{
    private static boolean enabled;

    public static void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    abstract void play(int tag, int amount);

    abstract void stop();
}
