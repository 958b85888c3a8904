package app.utils;

public final class IntUtils {
  /**
   * Parses a String into an int, returning a default value if parsing fails.
   * @param text string to parse
   * @param defaultValue default value the return if parsing fails
   * @return the parsed value, or defaultValue if the string is null or not a number
   */
  public static int parseIntOrDefault(String text, int defaultValue) {
    if (text == null) {
      return defaultValue;
    }
    
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
  
  /**
   * Clamps an int between min and max
   * @param what int to clamp
   * @param min smallest value the integer can take
   * @param max biggest value the integer can take
   * @return the same integer if it's between min and max, but constrained to those values otherwise
   */
  public static int clamp(int what, int min, int max) {
    if (what < min) {
      return min;
    }
    
    if (what > max) {
      return max;
    }
    
    return what;
  }
}
