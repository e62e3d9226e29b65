package ru.xe.kon.core.model;

/**
 * The seven times of a day, in the order Фаджр, Восход, Зенит, Зухр, Аср, Магриб, Иша; -1 is no
 * time. info is the day's text.
 */
public class DayInfo {
  /**
   * hours and minutes run in parallel: index i of both is the i-th time, from 0 to 6.
   */
  private Integer[] hours;

  private Integer[] minutes;

  private String info;

  public Integer[] getHours() {
    return hours;
  }

  public void setHours(Integer[] hours) {
    this.hours = hours;
  }

  public Integer[] getMinutes() {
    return minutes;
  }

  public void setMinutes(Integer[] minutes) {
    this.minutes = minutes;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }
}
