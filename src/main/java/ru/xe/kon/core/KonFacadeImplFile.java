/*
 * Keeps the app's data in MIDP record stores, one store per kind of data, with list position i
 * held as record id i+1. Advertisings and daily info text are one writeUTF string per record,
 * daily times are a fixed block of seven hours then seven minutes per day, and the settings store
 * holds the settings strings followed by a serialized city list as its last record. The settings
 * array is cached in sysData: getSysData loads it lazily, saveSysData replaces and writes it, and
 * saveData clears it before reloading. initData chooses between registering, reusing this month's
 * data and fetching new data through the HTTP facade.
 */
package ru.xe.kon.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;

public class KonFacadeImplFile implements KonFacade
{
  FileFactory fileFactory;

  KonHttpFacade konHttpFacade;

  /**
   * Cached settings strings, null when not loaded; the slots used here are 0 for the emergency
   * text, 2 set once registered, 3 month, 4 year and 5 whether this month's download finished.
   */
  String[] sysData = null;

  public static final String ADV_FILE_NAME = "ay1.data";

  public static final String DAY_INFO_TIME_FILE_NAME = "ay21.data";

  public static final String DAY_INFO_FILE_NAME = "ay2.data";

  public static final String SYS_DATA_FILE_NAME = "ay3.data";

  public static final String CITY_FILE_NAME = "ay4543.data";

  public static final boolean LIGHT = true;

  /**
   * Prepended to each store name above to form the record store name passed to openRecordStore.
   */
  public static final String FILE_PREFIX = "ru.xe.kon.";

  public KonFacadeImplFile(FileFactory fileFactory) {
    this.fileFactory = fileFactory;
    konHttpFacade = new KonHttpFacadeImplMod();
  }

  /**
   * Rewrites three stores in place: existing record ids are overwritten, extra items are appended
   * and surplus records are deleted from the highest id down. For example, with 5 stored records
   * and 3 advertisings, ids 1 to 3 are set, then ids 5 and 4 are deleted. The same dayInfos array
   * fills both the time store and the text store, so their positions stay aligned for getDayInfos.
   * Any RecordStoreException becomes a RuntimeException.
   */
  public void saveData(String[] advertisings, DayInfo[] dayInfos, String emagencyInfo) {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(FILE_PREFIX+ADV_FILE_NAME, true);
      int n = store.getNumRecords();
      for (int i=0; i<advertisings.length; i++)
      {
        byte[] b = convertStringToByte(advertisings[i]);
        if (i>=n)
        {
          store.addRecord(b, 0, b.length);
        }
        else
        {
          store.setRecord(i+1, b, 0, b.length);
        }
      }
      for (int i=n-1; i>=advertisings.length; i--)
      {
        store.deleteRecord(i+1);
      }
      store.closeRecordStore();
      
      store = RecordStore.openRecordStore(FILE_PREFIX+DAY_INFO_TIME_FILE_NAME, true);
      n = store.getNumRecords();
      for (int i=0; i<dayInfos.length; i++)
      {
        byte[] b = convertTimeToByte(dayInfos[i]);
        if (i>=n)
        {
          store.addRecord(b, 0, b.length);
        }
        else
        {
          store.setRecord(i+1, b, 0, b.length);
        }
      }
      for (int i=n-1; i>=dayInfos.length; i--)
      {
        store.deleteRecord(i+1);
      }
      store.closeRecordStore();
      
      store = RecordStore.openRecordStore(FILE_PREFIX+DAY_INFO_FILE_NAME, true);
      n = store.getNumRecords();
      for (int i=0; i<dayInfos.length; i++)
      {
        byte[] b = convertStringToByte(dayInfos[i].getInfo());
        if (i>=n)
        {
          store.addRecord(b, 0, b.length);
        }
        else
        {
          store.setRecord(i+1, b, 0, b.length);
        }
      }
      for (int i=n-1; i>=dayInfos.length; i--)
      {
        store.deleteRecord(i+1);
      }
      store.closeRecordStore();
      
      // Clearing the cache forces getSysData to reread the store, so the other settings are kept
      // and only slot 0 changes; the local array shadows the field.
      sysData = null;
      String[] sysData = getSysData();
      if (sysData==null || sysData.length==0)
        sysData = new String[10];
      
      sysData[0] = emagencyInfo;
      
      saveSysData(sysData);
    } catch (RecordStoreException e) {
      throw new RuntimeException("FileNotFound");
    }
  }

  /**
   * Encodes with writeUTF, a two-byte length followed by modified UTF-8; null becomes a
   * zero-length record. An IOException is only printed, and whatever was written is returned.
   */
  public static byte[] convertStringToByte(String text) {
    if (text==null)
      return new byte[0];

    ByteArrayOutputStream outB = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(outB);
    try {
      out.writeUTF(text);
      out.flush();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return outB.toByteArray();
  }

  /**
   * Reverses convertStringToByte: input that Util.isEmpty accepts gives null, and a read failure
   * is printed and gives an empty string.
   */
  private String convertByteToString(byte[] bytes) {
    if (Util.isEmpty(bytes))
      return null;

    String text = "";
    ByteArrayInputStream inB = new ByteArrayInputStream(bytes);
    DataInputStream in = new DataInputStream(inB);
    try {
      text = in.readUTF();
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return text;
  }

  /**
   * Loads the settings once and caches them: records 1 to n-1 fill the first slots of a ten-slot
   * array, and the last record, the city list, is left unread. If the store cannot be opened, a
   * new empty array is returned and nothing is cached; a close failure also returns an empty
   * array, and read errors become a RuntimeException.
   */
  public String[] getSysData() {
    if (sysData == null) {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore(FILE_PREFIX + SYS_DATA_FILE_NAME, true);
      } catch (RecordStoreException ignored) {
        return new String[10];
      }
      try {
        int n = store.getNumRecords();
        sysData = new String[10];
        // the last record holds the city data
        for (int i = 0; i < n - 1; i++) {
          // With 11 records, ids 1 to 10 fill all ten slots and id 11 is skipped.
          sysData[i] = convertByteToString(store.getRecord(i+1));
        }
      } catch (Exception ex) {
        throw new RuntimeException("Exception");
      } finally {
        try {
          if (store != null) {
            store.closeRecordStore();
          }
        } catch (RecordStoreNotOpenException ignored) {

        } catch (RecordStoreException ex) {
          return new String[10];
        }
      }
    }
    return sysData;
  }

  private void saveSysData()
  {
    saveSysData(sysData);
  }
  
  /**
   * Writes the settings without touching any record after them, so a stored city list keeps its
   * position.
   */
  public void saveSysData(String[] sysData) {
    saveSysData(sysData, null);
  }
  
  /**
   * Caches the array first, then writes slot i to record id i+1, appending where the store is
   * shorter. A non-null cityBuf goes to the id right after the last slot, which is where
   * getSysData stops and getCities reads when no later records exist. Records past that are never
   * deleted, and a null array only clears the cache. Errors become a RuntimeException; close
   * errors are ignored.
   */
  public void saveSysData(String[] sysData, byte[] cityBuf) {
    RecordStore store = null;
    this.sysData = sysData;
    try {
      store = RecordStore.openRecordStore(FILE_PREFIX + SYS_DATA_FILE_NAME, true);
      if (this.sysData != null) {
        int n = store.getNumRecords();
        int i;
        int size = sysData.length;
        for (i = 0; i < size; i++) {
          byte[] b = convertStringToByte(sysData[i]);
          if (i >= n) {
            store.addRecord(b, 0, b.length);
          } else {
            store.setRecord(i + 1, b, 0, b.length);
          }
        }
        
        if (cityBuf != null) {
          if (i >= n) {
            store.addRecord(cityBuf, 0, cityBuf.length);
          } else {
            store.setRecord(i + 1, cityBuf, 0, cityBuf.length);
          }
          i++;
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException("Exception");
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException ignored) {

      } catch (RecordStoreException ex) {
      }
    }
  }
  
  /** 
   * 
   * @return масив строк объявлений
   */
  public String[] getAdvertisings() {
    // Returns one string per advertising record in id order. An empty store gives an empty array,
    // and an open or read failure becomes a RuntimeException.
    RecordStore store = null;
    String[] advertisings;
    try {
      store = RecordStore.openRecordStore(FILE_PREFIX + ADV_FILE_NAME, true);
      int n = store.getNumRecords();
      advertisings = new String[n];
      for (int i = 0; i + 1 <= n; i++) {
        advertisings[i] = convertByteToString(store.getRecord(i + 1));
      }
    } catch (RecordStoreException ex) {
      throw new RuntimeException("FileNotFound");
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException e) {

      } catch (RecordStoreException ignore) {
      }
    }
    return advertisings;
  }

  /**
   * Builds one DayInfo per record of the time store and pairs record id i with the text record of
   * the same id, so the array length comes from the time store alone. Each store is closed in its
   * own try, so a failure closing one still lets the other close.
   */
  public DayInfo[] getDayInfos() {
    DayInfo dayInfo = null;
    RecordStore store = null;
    RecordStore infoStore = null;
    DayInfo[] dayInfos;
    try {
      byte[] b;
      store = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_TIME_FILE_NAME, true);
      infoStore = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_FILE_NAME, true);
      dayInfos = new DayInfo[store.getNumRecords()];
      for (int i = 1; i <= store.getNumRecords(); i++) {
        dayInfo = new DayInfo();
        b = store.getRecord(i);

        convertByteToTime(b, dayInfo);

        // Reset so a day without a text record is not given the time bytes as its text.
        b = null;
        if (i<=infoStore.getNumRecords())
          b = infoStore.getRecord(i);
        dayInfo.setInfo(convertByteToString(b));
        dayInfos[i - 1] = dayInfo;
      }
    } catch (RecordStoreException ex) {
      throw new RuntimeException("FileNotFound");
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException e) {

      } catch (RecordStoreException ignore) {
      }
      try {
        if (infoStore != null) {
          infoStore.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException e) {

      } catch (RecordStoreException ignore) {
      }
    }
    return dayInfos;
  }

  /**
   * Reads one day by day of month, which equals its record id; a null day means day 1. A day past
   * the stored count gives a blank DayInfo with no times or text. A day below 1 makes getRecord
   * throw, which is reported as FileNotFound. The early return still closes the time store in
   * finally.
   */
  public DayInfo getDayInfo(Integer day) {
    DayInfo dayInfo = null;
    RecordStore store = null;
    RecordStore infoStore = null;
    try {
      byte[] b;
      int dayOfMonth = day != null ? day.intValue() : 1;
      store = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_TIME_FILE_NAME, true);
      if (dayOfMonth > store.getNumRecords())
        return new DayInfo();
      infoStore = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_FILE_NAME, true);
      dayInfo = new DayInfo();
      b = null;
      if (dayOfMonth<=store.getNumRecords())
        b = store.getRecord(dayOfMonth);

      convertByteToTime(b, dayInfo);

      b = null;
      if (dayOfMonth<=infoStore.getNumRecords())
         b = infoStore.getRecord(dayOfMonth);
      dayInfo.setInfo(convertByteToString(b));
    } catch (RecordStoreException ex) {
      throw new RuntimeException("FileNotFound");
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException e) {

      } catch (RecordStoreException ignore) {
      }

      try {
        if (infoStore != null) {
          infoStore.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException e) {

      } catch (RecordStoreException ignore) {
      }
    }
    return dayInfo;
  }

  /**
   * Returns settings slot 0, the text saveData stores from its emagencyInfo argument.
   */
  public String getEmagencyInfo() {
    String emagencyInfo = null;
    String[] sysData = getSysData();
    if (sysData!=null)
      emagencyInfo = sysData[0];
    return emagencyInfo;
  }

  /**
   * The check reads the static first flag, not the parameter: once registration has run in
   * initData, later downloads are skipped. The parameter is only passed on to getDataAndSave along
   * with the cached settings.
   */
  public void gettingDataFromServer(boolean first) {
    if (this.first)
      return;
    
    konHttpFacade.getDataAndSave(getSysData(), first);
  }

  /**
   * Copies the stored info text onto the given days by position, up to the shorter array, and
   * leaves their times as they are; a null stored entry leaves that day unchanged.
   */
  private void appendDayInfo(DayInfo[] dayInfos) {
    DayInfo[] oldDayInfos = getDayInfos();
    int n = dayInfos.length;
    if (n > oldDayInfos.length)
      n = oldDayInfos.length;
    for (int i = 0; i < n; i++) {
      if (oldDayInfos[i]!=null)
        dayInfos[i].setInfo(oldDayInfos[i].getInfo());
    }
  }

  // если выбрано не грузить данные с сервера,
  // сохраняются данные по умолчанию
  public void initData(boolean isInitData) {
    if (isInitData)
    {
      initData();
    }
    else
    {
      // Writes the built-in advertisings, days and emergency text from ConstantData via saveData.
      saveData(ConstantData.getAdvertisingsFromSource(), ConstantData.getDayInfosFromSource(), ConstantData.getEmagencyInfo());
    }
  }

  /**
   * Set to true once registration succeeds in initData. It is static, so every instance sees it,
   * and gettingDataFromServer and updateCities return early while it is set.
   */
  public static boolean first = false;
  
  /**
   * Without a value in slot 2 it registers, saves the returned settings with the city list and
   * stops, so this call downloads no data. Otherwise the stored data counts as current only when
   * slot 5 reads true, slots 4 and 3 equal the current year and month, and the advertising store
   * is not empty. If any of these fails, new data is fetched.
   */
  public void initData() {
    boolean gettingData;
    String sysData[] = getSysData();
    if (sysData[2] == null) {
      sysData = konHttpFacade.registration(sysData);
      if (sysData[2] == null)
        return;
      saveSysData(sysData, konHttpFacade.getCitiesAndSave(sysData));
      first = true;
      return;
    } else {
      gettingData = false;
      // Slot 5 is written as true only after a download finishes; trimming and lowercasing also
      // accept values such as " True ".
      if (sysData[5] == null)
        gettingData = false;
      else
        gettingData = "true".equals(sysData[5].trim().toLowerCase());

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      int currYear = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from 0, and slot 3 stores that same value, so the comparison below
      // needs no adjustment.
      int currMonth = calendar.get(Calendar.MONTH);

      if (gettingData) {
        if (sysData[4] == null || sysData[3] == null)
          gettingData = false;
        else {
          String storedYear = sysData[4];
          String storedMonth = sysData[3];
          // An empty year or month becomes -1, which never matches the calendar and forces a
          // refetch; text that is not a number throws instead, with the bad value in the message.
          if (Util.isEmpty(storedYear))
            storedYear = "-1";
          if (Util.isEmpty(storedMonth))
            storedMonth = "-1";
          int year, month;
          try {
            year = Integer.parseInt(storedYear);
          } catch (NumberFormatException ex) {
            throw new RuntimeException("currYear = " + storedYear);
          }
          try {
            month = Integer.parseInt(storedMonth);
          } catch (NumberFormatException ex) {
            throw new RuntimeException("currMonth = " + storedMonth);
          }

          // Example: slot 3 holds "2" but Calendar.MONTH gives 3, so the data is from an earlier
          // month and is fetched again.
          if (currYear != year || currMonth != month)
            gettingData = false;
        }
      }
      if (gettingData) {
        String[] advertising = getAdvertisings();
        if (advertising == null || advertising.length == 0)
          gettingData = false;
      }

      // The current month is saved with slot 5 set to false before downloading, so if the download
      // fails or the app stops midway, the next run tries again. Slot 5 becomes true only after
      // gettingDataFromServer returns.
      if (!gettingData) {
        sysData[4] = String.valueOf(currYear);
        sysData[3] = String.valueOf(currMonth);
        sysData[5] = String.valueOf(gettingData);
        saveSysData(sysData);

        try {
          gettingData = true;
          gettingDataFromServer(true);
        } catch (Exception ex) {
          // Marks the month as not downloaded and rethrows the failure's message as a
          // RuntimeException.
          sysData = getSysData();
          sysData[5] = String.valueOf(false);
          saveSysData(sysData);
          throw new RuntimeException(ex.getMessage());
        }

        sysData = getSysData();
        sysData[5] = String.valueOf(true);
        saveSysData(sysData);
      }
    }
  }

  /**
   * Writes seven hours then seven minutes as 4-byte ints, 56 bytes per day, which is the layout
   * convertByteToTime reads back. Both arrays must hold at least seven non-null values, and a null
   * day gives a zero-length record.
   */
  private byte[] convertTimeToByte(DayInfo dayInfo) {
    if (dayInfo == null)
      return new byte[0];

    ByteArrayOutputStream outB = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(outB);
    try {
      Integer[] time;
      time = dayInfo.getHours();
      for (int i = 0; i < 7; i++) {
        out.writeInt(time[i].intValue());
      }
      time = dayInfo.getMinutes();
      for (int i = 0; i < 7; i++) {
        out.writeInt(time[i].intValue());
      }
      out.flush();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return outB.toByteArray();
  }

  private void convertByteToTime(byte[] bytes, DayInfo dayInfo) {
    // A missing or empty record yields -1 for every hour and minute.
    if (bytes == null || bytes.length == 0) {
      Integer[] time;
      time = new Integer[7];
      for (int i = 0; i < 7; i++)
        time[i] = new Integer(-1);
      dayInfo.setHours(time);
      time = new Integer[7];
      for (int i = 0; i < 7; i++)
        time[i] = new Integer(-1);
      dayInfo.setMinutes(time);
      return;
    }

    ByteArrayInputStream inB = new ByteArrayInputStream(bytes);
    DataInputStream in = new DataInputStream(inB);
    // A record shorter than 56 bytes stops at an EOFException, which is only printed, so the hours
    // may be set while the minutes are not.
    try {
      Integer[] time;
      time = new Integer[7];
      for (int i = 0; i < 7; i++) {
        time[i] = new Integer(in.readInt());
      }
      dayInfo.setHours(time);
      time = new Integer[7];
      for (int i = 0; i < 7; i++) {
        time[i] = new Integer(in.readInt());
      }
      dayInfo.setMinutes(time);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns a header entry followed by the day numbers of the current month; a 30-day month gives
   * 31 entries, "1" to "30" after the header.
   */
  public String[] getDaysNames() {
    int days = KonUtils.getDaysInCurrentMonth();
    String[] daysNames = new String[days + 1];
    daysNames[0] = "День";
    for (int i = 0; i < days; i++) {
      daysNames[i + 1] = String.valueOf(i + 1);
    }
    return daysNames;
  }

  /**
   * Rows are the seven daily times in their stored order, column 0 holds their names and column d
   * holds day d's formatted time. The column count follows the number of stored days, not the
   * calendar month.
   */
  public String[][] getFullTimeTable() {
    DayInfo[] dayInfos = getDayInfos();
    int days = dayInfos.length;
    String[][] fullTimeTable = new String[7][days + 1];
    fullTimeTable[0][0] = "Фаджр";
    fullTimeTable[1][0] = "Восход";
    fullTimeTable[2][0] = "Зенит";
    fullTimeTable[3][0] = "Зухр";
    fullTimeTable[4][0] = "Аср";
    fullTimeTable[5][0] = "Магриб";
    fullTimeTable[6][0] = "Иша";

    for (int i = 0; i < days; i++) {
      Integer[] hourTime = dayInfos[i].getHours();
      Integer[] minuteTime = dayInfos[i].getMinutes();

      for (int j = 0; j < 7; j++) {
        fullTimeTable[j][i + 1] = KonUtils.getTimeFormat(hourTime[j], minuteTime[j]);
      }
    }
    return fullTimeTable;
  }

  /**
   * Reads the city list from the last record of the settings store. An open failure is swallowed
   * here and leaves store null, so it surfaces at getNumRecords as the RuntimeException below; a
   * close failure returns an empty array.
   */
  public City[] getCities() {
    RecordStore store = null;
    City[] cities = null;
    try {
      store = RecordStore.openRecordStore(FILE_PREFIX + SYS_DATA_FILE_NAME, true);
    } catch (RecordStoreException ignored) {
    }
    try {
      int n = store.getNumRecords();
      // An empty store holds no city list yet, which gives null like an empty record.
      if (n > 0)
        cities = convertByteToCities(store.getRecord(n));
    } catch (Exception ex) {
      throw new RuntimeException("Exception");
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreNotOpenException ignored) {
      } catch (RecordStoreException ex) {
        return new City[0];
      }
    }
    return cities;
  }

  /**
   * Reads one city in the layout convertCityToByte writes; empty input gives null, and a short
   * record leaves a City holding only what was read.
   */
  private City convertByteToCity(byte[] bytes) {
    City city = null;
    if (bytes == null || bytes.length == 0)
      return city;

    ByteArrayInputStream inB = new ByteArrayInputStream(bytes);
    DataInputStream in = new DataInputStream(inB);
    try {
      city = new City();
      city.setId(in.readInt());
      city.setName(in.readUTF());
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return city;
  }

  /**
   * Writes one city as an int id followed by a writeUTF name, and passes IOException to the
   * caller, unlike the other converters. A null city gives zero bytes.
   */
  public static byte[] convertCityToByte(City city) throws IOException {
    if (city == null) {
      return new byte[0];
    }
    ByteArrayOutputStream outB = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(outB);
    out.writeInt(city.getId());
    out.writeUTF(city.getName());
    out.flush();
    return outB.toByteArray();
  }

  /**
   * Skipped when registration already fetched the list in this run; otherwise it refetches the
   * list with the cached settings and writes it after them.
   */
  public void updateCities() {
    if (first)
      return;

    saveSysData(sysData, konHttpFacade.getCitiesAndSave(sysData));
  }

  /**
   * The list record is an int count followed by that many pairs of int id and UTF name; a
   * truncated record leaves the remaining slots null.
   */
  private City[] convertByteToCities(byte[] bytes) {
    City[] cities = null;
    if (bytes == null || bytes.length == 0)
      return cities;

    ByteArrayInputStream inB = new ByteArrayInputStream(bytes);
    DataInputStream in = new DataInputStream(inB);
    try {
      int size = in.readInt();
      cities = new City[size];
      for (int i = 0; i < size; i++) {
        cities[i] = new City(in.readInt(), in.readUTF());
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return cities;
  }
}
