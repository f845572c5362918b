/*
 * Holds a pair of short coordinates; the int y is cast to short, keeping only its low 16 bits.
 */
package unnamed;

public class Point2
{
  public short x;
  public short y;
  
  public Point2(short x, int y)
  {
    this.x = x;
    this.y = ((short)y);
  }
}
