package ru.xe.kon.core;

import ru.xe.kon.core.model.DayInfo;

/** The built-in data that initData(false) stores when the server is not used. */
public class ConstantData {
  private static final int[] HOURS = {6, 7, 12, 13, 15, 17, 18};

  private static final int[] MINUTES = {15, 40, 28, 2, 50, 14, 44};

  public static String[] getAdvertisingsFromSource() {
    return new String[] {"По вопросам рекламы обращайтесь по номеру:+70000000000"};
  }

  /** One day for each day of the current month, all with the same times and text. */
  public static DayInfo[] getDayInfosFromSource() {
    // One entry per day of the current month, so the length changes with the month; index 0 is day
    // 1.
    DayInfo[] dayInfos = new DayInfo[KonUtils.getDaysInCurrentMonth()];
    for (int i = 0; i < dayInfos.length; i++) {
      // Each day gets its own arrays, so changing one day's times leaves the others unchanged.
      Integer[] hours = new Integer[7];
      Integer[] minutes = new Integer[7];
      for (int j = 0; j < 7; j++) {
        hours[j] = new Integer(HOURS[j]);
        minutes[j] = new Integer(MINUTES[j]);
      }
      dayInfos[i] = new DayInfo();
      dayInfos[i].setHours(hours);
      dayInfos[i].setMinutes(minutes);
      dayInfos[i].setInfo("Лучшее дело то, которое делается постоянно!");
    }
    return dayInfos;
  }

  /**
   * There is no built-in urgent text.
   */
  public static String getEmagencyInfo() {
    return null;
  }
}
