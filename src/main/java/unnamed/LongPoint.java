package unnamed;

/**
 * Helper class for working with fixed-point long integer points.
 */
public class LongPoint {

	private static final long ORIGIN_SCALE = FixedMath.parse("0.0001"); //$NON-NLS-1$
	public long x;
	public long y;

	public LongPoint() {
		x = 0;
		y = 0;
	}

	public LongPoint(long x, long y) {
		set(x, y);
	}

	public void set(long x, long y) {
		this.x = x;
		this.y = y;
	}

	public void add(LongPoint other) {
		this.x += other.x;
		this.y += other.y;
	}

	/**
	 * Sets this point to the unit vector at the specified angle.
	 * 
	 * @param deg
	 *            the angle of the vector in degrees.
	 */
	public void rotate(long deg) {
		// deg is fixed-point, so 180 gives pi and 90 gives pi / 2.
		long radians = FixedMath.mul(deg, FixedMath.pi) / 180;
		set(FixedMath.cos(radians), -FixedMath.sin(radians));
	}

	/**
	 * Creates a new point scaled to the specified amount at specified angle.
	 * 
	 * @param scale
	 *            the distance to scale the point to from the origin.
	 * @param deg
	 *            the angle in degrees to rotate around the origin.
	 * @return a scaled point at the specified angle.
	 */
	public static LongPoint scaled(long scale, long deg) {
		LongPoint p = new LongPoint();
		p.rotate(deg);
		// The unit vector is multiplied by the fixed-point distance.
		p.x = FixedMath.mul(p.x, scale);
		p.y = FixedMath.mul(p.y, scale);
		return p;
	}

	public static LongPoint offset(long originX, long originY, long newRadius,
			long originDeg) {
		// The result is the origin plus a point newRadius away at originDeg.
		LongPoint result = new LongPoint(originX, originY);
		LongPoint delta = scaled(newRadius, originDeg);
		result.add(delta);
		return result;
	}
}
