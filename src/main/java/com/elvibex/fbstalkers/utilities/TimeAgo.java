package com.elvibex.fbstalkers.utilities;

/**
 * Turns an elapsed time into a short text such as "5 minutes ago".
 */
public class TimeAgo {

  private static final long SECOND = 1000;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;

  private static final long[] UNITS = {365 * DAY, 30 * DAY, 7 * DAY, DAY, HOUR, MINUTE, SECOND};
  private static final String[] NAMES = {"year", "month", "week", "day", "hour", "minute", "second"};

  /**
   * The largest whole unit is used: 90 seconds give "1 minute ago". Under a second is "just now".
   */
  public static String toDuration(long millis) {
    for (int i = 0; i < UNITS.length; i++) {
      long count = millis / UNITS[i];
      if (count > 0) {
        return count + " " + NAMES[i] + (count > 1 ? "s" : "") + " ago";
      }
    }
    return "just now";
  }
}
