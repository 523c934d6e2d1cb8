/*
 * Implements signed fixed-point arithmetic in longs, with a precision of fraction bits that can
 * change at run time. setPrecision rescales the precision-dependent statics together, and the
 * static block sets 16 bits as soon as the class loads. mul and div shift both operands down to
 * avoid overflow and then shift the result back. sin and cos build on them through a degree
 * conversion and a polynomial, and parse, floor and roundUp convert to and from decimal.
 */
package unnamed;

import java.util.Random;

public abstract class FixedMath
{
  /**
   * These defaults describe 24 fraction bits, the widest precision allowed, and setPrecision
   * overwrites all of them.
   */
  private static long one = 16777216L;

  private static int precision = 24;

  private static int digits = 8;

  private static long mask = one - 1L;

  private static long scale = 100000000L;

  private static long shift = 0L;

  /**
   * The base constants are stored at 24 bits and shifted right by shift, so they keep their value
   * at any smaller precision.
   */
  private static long piBase = 52707178L;
  private static long[] coeffs = { one, 45605201L, 123967790L, 336979391L, 916004956L };

  public static long pi = piBase;
  public static long e = coeffs[1];

  static {
    // This runs after the fields above are set, so the class is at 16 bits before any method is
    // called.
    setPrecision(16);
  }

  private static Random rng = new Random();

  private FixedMath()
  {
  }

  /**
   * Returns how many decimal digits the fraction holds, and returns the old count unchanged when p
   * is outside 0 to 24.
   */
  public static int setPrecision(int p)
  {
    if ((p > 24) || (p < 0)) {
      return digits;
    }
    precision = p;
    one = 1L << p;

    // Shift is how far the 24-bit constants must move down, for example 8 at precision 16.
    shift = 24 - p;

    digits = 0;
    scale = 1L;
    mask = one - 1L;
    pi = piBase >> (int)shift;
    e = coeffs[1] >> (int)shift;

    // Counts the decimal digits of one: at 16 bits, 65536 divides to 0 in five steps, giving
    // digits 5 and scale 100000.
    for (long n = one; n != 0L; scale *= 10L) {
      n /= 10L;
      digits++;
    }

    return digits;
  }

  /**
   * At 16 bits, toFixed(3) is 196608.
   */
  public static long toFixed(long x)
  {
    return x << precision;
  }

  /**
   * roundUp(x, 0) adds one half before the shift, so 1.5 gives 2 and -1.5 gives -2.
   */
  public static long floor(long x)
  {
    if (x < 0L) {
      return -(roundUp(-x, 0) >> precision);
    }
    return roundUp(x, 0) >> precision;
  }

  /**
   * The fraction is padded or cut to digits characters. At 16 bits "1.5" gives val 1 and decStr
   * "50000", and 65536 + (50001 << 16) / 100000 comes to 98304.
   */
  public static long parse(String s)
  {
    int neg = s.charAt(0) == '-' ? 1 : 0;

    // without a fraction part "-1" + 1 gives a zero fraction
    String decStr = "-1";
    int len = s.indexOf(46);
    if (len >= 0) {
      decStr = s.substring(len + 1, s.length());

      while (decStr.length() < digits) {
        decStr = new StringBuffer().append(decStr).append("0").toString();
      }

      if (decStr.length() > digits) {
        decStr = decStr.substring(0, digits);
      }
    } else {
      len = s.length();
    }

    long val = 0L;
    // When nothing stands between the sign and the point, as in ".5" or "-.5", the whole part
    // stays 0.
    if (neg != len)
      val = Long.parseLong(s.substring(neg, len));
    long dec = Long.parseLong(decStr);
    dec += 1L;

    long ret = (val << precision) + (dec << precision) / scale;

    if (neg == 1) {
      ret = -ret;
    }

    return ret;
  }

  public static long max(long x, long y) {
    return x >= y ? x : y;
  }

  /**
   * Adds 5 over 10^(digits+1) toward the sign of x, so digits 0 adds 0.5 and digits 1 adds 0.05.
   */
  public static long roundUp(long x, int digits) {
    long div = 10L;
    for (int n = 0; n < digits; n++) {
      div *= 10L;
    }
    long round = div(toFixed(5L), toFixed(div));

    if (x < 0L)
      round = -round;
    x += round;

    return x;
  }

  /**
   * Returns x*y at the current precision and throws ArithmeticException when the result overflows
   * into a negative value.
   */
  public static long mul(long x, long y) {
    boolean isNegative = false;
    int p = precision;
    long mask = FixedMath.mask;

    // If either operand has no fraction bits, one plain multiply with a shift is enough.
    if ((x & mask) == 0L)
      return (x >> p) * y;
    if ((y & mask) == 0L)
      return x * (y >> p) >> 0;
    if (((x < 0L) && (y > 0L)) || ((x > 0L) && (y < 0L)))
      isNegative = true;
    if (x < 0L)
      x = -x;
    if (y < 0L) {
      y = -y;
    }
    // Halves both operands and drops one fraction bit until both fit below 2^(63-p), so the
    // partial products can't overflow.
    for (; max(x, y) >= 1L << 63 - p; 
      mask >>= 1) {
      x >>= 1;
      y >>= 1;
      p--;
    }
    // Splits each operand into whole and fraction parts, adds the cross products, and shifts back
    // up by the bits dropped in the loop.
    long ret = ((x >> p) * (y >> p) << p) + ((x & mask) * (y & mask) >> p) + ((x & ~mask) * (y & mask) >> p) + ((x & mask) * (y & ~mask) >> p) << precision - p;

    if (ret < 0L) {
      throw new ArithmeticException("Overflow");
    }
    if (isNegative) {
      ret = -ret;
    }
    return ret;
  }

  /**
   * Works like mul: integer divisors take a plain divide, and otherwise both operands are scaled
   * down until x << p fits.
   */
  public static long div(long x, long y)
  {
    boolean isNegative = false;

    int p = precision;

    if (y == one)
      return x;
    if ((y & mask) == 0L)
      return x / (y >> p) << 0;
    if (((x < 0L) && (y > 0L)) || ((x > 0L) && (y < 0L)))
      isNegative = true;
    if (x < 0L) {
      x = -x;
    }
    if (y < 0L) {
      y = -y;
    }
    while (max(x, y) >= 1L << 63 - p) {
      x >>= 1;
      y >>= 1;

      p--;
    }

    // Both operands lost the same bits, so the quotient is shifted back up to the full precision.
    long ret = (x << p) / y << precision - p;

    if (isNegative) {
      ret = -ret;
    }
    return ret;
  }

  /**
   * Takes radians and converts them to degrees through 180/pi, because the folding and the
   * polynomial work in degrees.
   */
  public static long sin(long val)
  {
    // Java % keeps the sign of the dividend, so a negative angle is moved into 0 to 360 on the
    // next line.
    long x = mul(val, div(toFixed(180L), pi)) % toFixed(360L);
    if (x < 0L) {
      x = toFixed(360L) + x;
    }

    // fold the angle into the range [-90, 90] degrees
    if ((x >= toFixed(90L)) && (x < toFixed(270L))) {
      x = toFixed(180L) - x;
    }
    else if ((x >= toFixed(270L)) && (x < toFixed(360L))) {
      x = -(toFixed(360L) - x);
    }

    // Divides by the plain integer 90, not a fixed value, so div90 is the folded angle as a
    // fixed-point fraction of a right angle.
    long div90 = x / 90L;

    long rad2 = mul(div90, div90);

    // odd polynomial approximation of the sine
    long ret = mul(mul(mul(mul(-73190L >> (int)shift, rad2) + (1333581L >> (int)shift), rad2) - (10836755L >> (int)shift), rad2) + (26353564 >> (int)shift), div90);

    return ret;
  }

  /**
   * Uses the identity cos(v) = sin(pi/2 - v).
   */
  public static long cos(long val) {
    long ret = sin(pi / 2L - val);
    return ret;
  }

  /**
   * A plain int times fixed pi gives a fixed result, so 180 degrees returns pi.
   */
  public static long degToRad(int val) {
    return val * pi / 180L;
  }
}
