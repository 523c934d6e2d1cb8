/*
 * Steps a value along one of four motions, once per update call: horizontal or vertical movement
 * with acceleration, rotation around a centre, or a countdown. Factory methods choose the type and
 * fill the shared fields, whose meaning depends on the type, and update sends each step to the
 * matching method until finished is set. Callers read the position or finished flag after each
 * step.
 */
package unnamed;

public class Tween
{
  /**
   * 1 is horizontal, 2 vertical, 3 angular and 4 timer, while 0 means no motion matched and update
   * does nothing.
   */
  private byte type;
  private boolean finished;
  /**
   * Holds the start x for a linear tween and the remaining steps for a timer.
   */
  private short time;
  /**
   * Holds the start y for a linear tween and the radius for an angular one.
   */
  private short startX;
  private short endX;
  private short endY;
  private short velocity;
  private short accel;
  private short curX;
  private short curY;
  private short angle;
  private boolean movedUp;
  private boolean movedDown;

  private Tween()
  {
  }

  /**
   * Begin and end are x values, and before and endY are y values. Only one axis may change, and
   * the velocity and acceleration signs are set toward the target.
   */
  public static Tween createLinear(short begin, short before, short end, short endY, short vel, short accel)
  {
    Tween lerp = new Tween();
    lerp.time = begin;
    lerp.startX = before;
    lerp.endX = end;
    lerp.endY = endY;

    lerp.curX = begin;
    lerp.curY = before;

    short tV = (short)Math.abs(vel);
    short aV = (short)Math.abs(accel);
    // A move that changes both axes, or neither, leaves type 0, and update never finishes it.
    if (before == endY) {
      lerp.type = 1;
      if (end > begin) {
        lerp.velocity = tV;
        lerp.accel = aV;
      } else {
        lerp.velocity = (short)-tV;
        lerp.accel = (short)-aV;
      }
    }
    else if (begin == end) {
      lerp.type = 2;
      if (endY > before) {
        lerp.velocity = tV;
        lerp.accel = aV;
      } else {
        lerp.velocity = (short)-tV;
        lerp.accel = (short)-aV;
      }
    }

    return lerp;
  }

  /**
   * The angle starts at begin degrees, and (x, y) is the centre.
   */
  public static Tween createAngular(short begin, short x, short y, short r, short vel)
  {
    Tween lerp = new Tween();
    lerp.type = 3;
    lerp.time = begin;
    lerp.startX = r;
    lerp.angle = begin;
    lerp.endX = x;
    lerp.endY = y;
    lerp.velocity = vel;
    return lerp;
  }

  /**
   * Finishes after time updates, and a time of 0 or less finishes on the first update.
   */
  public static Tween createTimer(short time) {
    Tween timer = new Tween();
    timer.type = 4;
    timer.time = time;
    return timer;
  }

  public void update() {
    if (this.finished) {
      return;
    }
    switch (this.type) {
    case 1:
      updateLinear();
      break;
    case 2:
      updateVertical();
      break;
    case 3:
      updateAngular();
      break;
    case 4:
      updateTimer();
    }
  }

  /**
   * With begin 0, end 10, velocity 3 and acceleration 1, curX goes 3, then 7, then 12, which is
   * clamped to 10 and marks the tween finished.
   */
  private void updateLinear()
  {
    this.curX = (short)(this.curX + this.velocity);
    this.velocity = (short)(this.velocity + this.accel);
    // The start x, stored in time, picks which way the end is crossed.
    if (this.endX >= this.time) {
      if (this.curX >= this.endX) {
        this.curX = this.endX;
        this.finished = true;
      }
    }
    else if (this.curX <= this.endX) {
      this.curX = this.endX;
      this.finished = true;
    }
  }

  private void updateVertical()
  {
    short lastY = this.curY;
    this.curY = (short)(this.curY + this.velocity);
    this.velocity = (short)(this.velocity + this.accel);
    this.movedUp = false;
    this.movedDown = false;
    // movedUp means curY grew this step, and movedDown means it shrank.
    if (this.curY > lastY)
      this.movedUp = true;
    else if (this.curY < lastY) {
      this.movedDown = true;
    }
    if (this.endY >= this.startX) {
      if (this.curY >= this.endY) {
        this.curY = this.endY;
        this.finished = true;
      }
    }
    else if (this.curY <= this.endY) {
      this.curY = this.endY;
      this.finished = true;
    }
  }

  /**
   * Rotation never sets finished, so the caller must stop it.
   */
  private void updateAngular()
  {
    this.angle = (short)(this.angle + this.velocity);
    // One wrap is enough while the speed stays under 360: 350 plus 20 becomes 10.
    if (this.angle >= 360)
      this.angle = (short)(this.angle - 360);
    else if (this.angle < 0) {
      this.angle = (short)(this.angle + 360);
    }
    Point pt = polarToPoint(this.endX, this.endY, this.startX, this.angle);
    this.curX = (short)pt.x;
    this.curY = (short)pt.y;
  }

  /**
   * Returns the nearest pixel to a point at radius and angle from the centre.
   */
  public static Point polarToPoint(int centerX, int centerY, int radius, int angle)
  {
    long angle2r = FixedMath.degToRad(angle);

    // An int times a fixed value is already fixed, so the radius needs no toFixed.
    long x = radius * FixedMath.cos(angle2r);
    long y = radius * FixedMath.sin(angle2r);

    long cX = FixedMath.toFixed(centerX) + x;
    // Y is subtracted because screen y grows downward, so a positive angle turns upward on screen.
    long cY = FixedMath.toFixed(centerY) - y;

    int ix = (int)FixedMath.floor(cX);
    int iy = (int)FixedMath.floor(cY);

    return new Point(ix, iy);
  }

  private void updateTimer()
  {
    this.time = (short)(this.time - 1);
    if (this.time <= 0) {
      this.time = 0;
      this.finished = true;
    }
  }

  public boolean isFinished() {
    return this.finished;
  }

  public short getCurX() {
    return this.curX;
  }

  public short getCurY() {
    return this.curY; } 
  public byte getType() { return this.type; } 
  public boolean hasMovedUp() { return this.movedUp; }

}
