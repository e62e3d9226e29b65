package ru.xe.kon.core;

/** The exchange with the server; each call sends the system slots. */
public interface KonHttpFacade {
  String[] registration(String[] sysData);

  /**
   * In KonHttpFacadeImplMod, a failed exchange returns null here.
   */
  byte[] getCitiesAndSave(String[] sysData);

  void getDataAndSave(String[] sysData, boolean first);
}
