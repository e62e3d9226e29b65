package ru.xe.kon.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.model.DayInfo;

/**
 * Talks to the server over HTTP. Each request POSTs the system slots joined by
 * SystemDataUtil.getByteArray. The server is the system property kon.server, by default
 * http://localhost:8080/. A failure throws nothing and stores nothing: it sets errorString, which
 * the form shows with the urgent information; a success clears it.
 */
public class KonHttpFacadeImplMod implements KonHttpFacade {
  /**
   * Static, so every instance shares it and it outlives a request; Phone.start resets it.
   */
  public static String errorString = null;

  public static final String ERROR_TEXT = " Нет связи с сервером.";

  /** The reply is the slots, each ended by '#'. On failure the slots come back unchanged. */
  public String[] registration(String[] sysData) {
    try {
      // errorString is cleared only after both post and the parse have returned.
      String[] reply = SystemDataUtil.getSysData(post("registration", sysData));
      errorString = null;
      return reply;
    } catch (Exception ex) {
      errorString = ERROR_TEXT;
      return sysData;
    }
  }

  /** The reply is the city record as getCities reads it; null on failure. */
  public byte[] getCitiesAndSave(String[] sysData) {
    try {
      byte[] reply = post("cities", sysData);
      errorString = null;
      return reply;
    } catch (Exception ex) {
      errorString = ERROR_TEXT;
      return null;
    }
  }

  /**
   * The reply is the urgent text, the count of ads and each ad, the count of days and for each day
   * 7 hours, 7 minutes and the day's text. sysData is the caller's cached slots, so the urgent text
   * goes into its slot 0 as well.
   */
  public void getDataAndSave(String[] sysData, boolean first) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(post("data", sysData)));
      // Fields must be read in the order the server writes them; a short reply makes readUTF or
      // readInt throw, which the catch below handles.
      String emagencyInfo = in.readUTF();
      String[] advertisings = new String[in.readInt()];
      for (int i = 0; i < advertisings.length; i++)
        advertisings[i] = in.readUTF();
      DayInfo[] dayInfos = new DayInfo[in.readInt()];
      for (int i = 0; i < dayInfos.length; i++) {
        Integer[] hours = new Integer[7];
        Integer[] minutes = new Integer[7];
        for (int j = 0; j < 7; j++)
          hours[j] = new Integer(in.readInt());
        for (int j = 0; j < 7; j++)
          minutes[j] = new Integer(in.readInt());
        dayInfos[i] = new DayInfo();
        dayInfos[i].setHours(hours);
        dayInfos[i].setMinutes(minutes);
        dayInfos[i].setInfo(in.readUTF());
      }
      // Everything is parsed before anything is saved, so a reply cut short stores nothing.
      new KonFacadeImplFile(null).saveData(advertisings, dayInfos, emagencyInfo);
      // Set after the save, so the slot changes only when the data did.
      sysData[0] = emagencyInfo;
      errorString = null;
    } catch (Exception ex) {
      errorString = ERROR_TEXT;
    }
  }

  private byte[] post(String path, String[] sysData) throws IOException {
    String server = System.getProperty("kon.server");
    // An empty property counts as unset, the same as a missing one.
    if (Util.isEmpty(server))
      server = "http://localhost:8080/";
    byte[] request = SystemDataUtil.getByteArray(sysData);
    HttpConnection connection = (HttpConnection) Connector.open(server + path);
    try {
      connection.setRequestMethod(HttpConnection.POST);
      OutputStream out = connection.openOutputStream();
      out.write(request);
      out.close();
      // A status other than 200 becomes an IOException, so callers treat it like a lost
      // connection.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK)
        throw new IOException("HTTP " + connection.getResponseCode());
      InputStream in = connection.openInputStream();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      // Reads chunk by chunk until the stream ends, however long the reply is.
      while ((n = in.read(buffer)) > 0)
        reply.write(buffer, 0, n);
      in.close();
      return reply.toByteArray();
    } finally {
      connection.close();
    }
  }
}
