/*
 * Calendar helpers for the current month's length and for formatting times and today's date,
 * padding single digits with a zero.
 */
package ru.xe.kon.core;

import java.util.Calendar;

public class KonUtils {
  public static int getDaysInCurrentMonth() {
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    switch (calendar.get(Calendar.MONTH)) {
      case Calendar.FEBRUARY:
        // Gregorian leap rule: 2024 gives 29, 1900 gives 28 (divisible by 100 but not 400), 2000
        // gives 29.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
      case Calendar.APRIL:
      case Calendar.JUNE:
      case Calendar.SEPTEMBER:
      case Calendar.NOVEMBER:
        return 30;
      default:
        return 31;
    }
  }

  /** "HH:MM", or "--:--" where the hour or the minute is -1 (no time stored). */
  public static String getTimeFormat(Integer hour, Integer minute) {
    // Either part negative means no time; hour 6 with minute 5 gives 06:05.
    if (hour.intValue() < 0 || minute.intValue() < 0)
      return "--:--";
    return twoDigits(hour.intValue()) + ":" + twoDigits(minute.intValue());
  }

  /** Today as dd.MM.yyyy. */
  public static String getCurrentDate() {
    Calendar calendar = Calendar.getInstance();
    // Calendar.MONTH counts from zero, hence the +1: 5 March 2024 gives 05.03.2024.
    return twoDigits(calendar.get(Calendar.DATE)) + "." + twoDigits(calendar.get(Calendar.MONTH) + 1) + "."
        + calendar.get(Calendar.YEAR);
  }

  private static String twoDigits(int value) {
    return value < 10 ? "0" + value : String.valueOf(value);
  }
}
