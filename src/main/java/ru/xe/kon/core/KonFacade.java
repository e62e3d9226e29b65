/*
 * Contract for the app's data: system slots, ads, per-day times, urgent text, cities and the month
 * table, with calls that refresh them from the server.
 */
package ru.xe.kon.core;

import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;

public interface KonFacade {
  void initData();

  String[] getAdvertisings();

  DayInfo getDayInfo(Integer day);

  String getEmagencyInfo();

  String[] getSysData();

  void saveSysData(String[] sysData);

  void gettingDataFromServer(boolean first);

  City[] getCities();

  void updateCities();

  String[] getDaysNames();

  String[][] getFullTimeTable();
}
