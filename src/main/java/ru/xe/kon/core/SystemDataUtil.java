/*
 * Joins the settings strings into one '#'-separated byte string and splits such a string back into
 * ten slots.
 */
package ru.xe.kon.core;

public class SystemDataUtil {
  /** 
   * 
   * @return массив данных из системной строки
   */
  public static String[] getSysData(byte[] bytes)
  {
    String[] sysData = new String[10];
    // decoded with the platform charset, which getByteArray encodes with
    String systemData = new String(bytes);
    for (int i=0; i<10; i++)
    {
      // Only text followed by a '#' fills a slot; anything after the last '#' is not stored, and
      // slots beyond the separators found stay null.
      int index = systemData.indexOf("#");
      if (index>=0)
      {
        sysData[i] = systemData.substring(0, index);
        systemData = systemData.substring(index+1);
      }
    }
    return sysData;
  }
  
  public static byte[] getByteArray(String[] sysData) {
    StringBuffer stringBuffer = new StringBuffer(String.valueOf(sysData[0]));
    for (int i=1; i<sysData.length; i++)
    {
      stringBuffer.append("#");
      stringBuffer.append(sysData[i]);
    }
    return stringBuffer.toString().getBytes();
  }
}
