/*
 * Holds static map layout values set by initLayout: a map of 208 by 208, its fixed-point size, and
 * column and row sizes derived with FixedMath.scaleRatio. The conversion methods read columnWidth
 * and rowHeight, so initLayout has to run first. A shared Random is seeded from the clock when the
 * class loads.
 */
package unnamed;

import java.util.Random;

public class Screen
{
  /**
   * Fixed-point value of 12, used by BuildingActor to turn tile indices into positions.
   */
  public static final int TILE_SIZE = FixedMath.fromInt(12);
  public static int mapWidth;
  public static int mapHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int columnWidth;
  public static int rowHeight;
  public static final Random random = new Random(System.currentTimeMillis());
  
  public static void initLayout(GameCanvas ctx)
  {
    mapWidth = 208;
    mapHeight = 208;
    
    mapPixelWidth = FixedMath.fromInt(mapWidth);
    mapPixelHeight = FixedMath.fromInt(mapHeight);
    
    columnWidth = FixedMath.scaleRatio(mapWidth, 240, 1);
    rowHeight = FixedMath.scaleRatio(mapHeight, 320, 1);
  }
  
  public static int columnToX(int column)
  {
    // Returns the fixed-point position; getColumnX does the same and then converts it to whole
    // pixels.
    return FixedMath.multiplyFixed(columnWidth, FixedMath.fromInt(column));
  }
  
  public static int rowToY(int row)
  {
    return FixedMath.multiplyFixed(rowHeight, FixedMath.fromInt(row));
  }
  
  public static int getColumnX(int column)
  {
    return FixedMath.getInt(FixedMath.multiplyFixed(columnWidth, FixedMath.fromInt(column)));
  }
  
  public static int getRowY(int row)
  {
    return FixedMath.getInt(FixedMath.multiplyFixed(rowHeight, FixedMath.fromInt(row)));
  }
  
  public static int cellsAcross(int tileSize)
  {
    // Counts round up: tile size 12 gives 208 / 12 = 17 with remainder 4, so 18. A tile size of 0
    // throws ArithmeticException.
    int count = mapWidth / tileSize;
    if (mapWidth % tileSize != 0) {
      count++;
    }
    return count;
  }
  
  public static int cellsDown(int tileSize)
  {
    int count = mapHeight / tileSize;
    if (mapHeight % tileSize != 0) {
      count++;
    }
    return count;
  }
}
