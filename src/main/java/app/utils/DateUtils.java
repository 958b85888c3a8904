package app.utils;

import java.util.Calendar;

public final class DateUtils {
  /**
   * Checks if a timestamp is newer than X days ago
   * @param timestamp The timestamp in milliseconds
   * @param days Number of days to check
   * @return true if the timestamp is newer than X days, false otherwise
   */
  public static boolean isNewerThanDays(long timestamp, int days) {
    Calendar cutoffDate = Calendar.getInstance();
    cutoffDate.add(Calendar.DAY_OF_MONTH, -days);
    return timestamp > cutoffDate.getTimeInMillis();
  }
}
