/*
 * Every logging and check method has an empty body, so calls do nothing, although callers still
 * build their message strings.
 */
package unnamed;

public class Log
{
  public static void debug(String msg) {}
  
  public static void error(String msg) {}
  
  public static void warn(String msg) {}
  
  public static final void checkCondition(boolean ok, String message) {}
  
  public static void logWithValue(String header, int value) {}
}
