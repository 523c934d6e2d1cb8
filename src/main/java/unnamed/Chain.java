/*
 * Abstract base that keeps an active flag switched by activate and deactivate, and defines
 * fixed-point angle constants for 90, 180, 270 and 360 degrees.
 */
package unnamed;

public abstract class Chain
{

    public void activate()
    {
        active = true;
    }

    public void deactivate()
    {
        active = false;
    }

    public boolean isActive()
    {
        return active;
    }

    public static final long ANGLE_90 = FixedMath.toFixed(90L);
    public static final long ANGLE_180 = FixedMath.toFixed(180L);
    public static final long ANGLE_270 = FixedMath.toFixed(270L);
    public static final long ANGLE_360 = FixedMath.toFixed(360L);
    protected boolean active;
}
