/*
 * Stand-in for the app's server, which can't be had: a small HTTP server on loopback that gives
 * each caller a new device id, serves the city list (cities.txt) and computes the month's prayer
 * times for a city with the adhan package; the ads, day texts and urgent text come from the data
 * files beside it. Each request is a POST of the system slots joined by '#'.
 */
package ru.xe.kon.server;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
  private static final int SLOTS = 10;

  private final HttpServer server;
  private final AtomicInteger lastId = new AtomicInteger();
  private final List<String[]> cities = lines("cities.txt").stream().map(line -> line.split(";")).toList();
  private final List<String> ads = lines("ads.txt");
  private final List<String> texts = lines("texts.txt");
  private final String urgent = String.join(" ", lines("urgent.txt"));

  public StubServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/registration", exchange -> reply(exchange, () -> registration(slots(exchange))));
    server.createContext("/cities", exchange -> reply(exchange, this::cities));
    server.createContext("/data", exchange -> reply(exchange, () -> data(slots(exchange))));
    server.start();
  }

  public static void main(String[] args) throws IOException {
    StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Stub server on http://localhost:" + server.getPort() + "/");
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The seven times of the city on the date in its time zone: 7 hours, then 7 minutes. */
  public static int[] times(String[] city, LocalDate date) {
    PrayerTimes prayerTimes = new PrayerTimes(
        new Coordinates(Double.parseDouble(city[2]), Double.parseDouble(city[3])),
        new DateComponents(date.getYear(), date.getMonthValue(), date.getDayOfMonth()),
        CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters());
    Date noon = new Date((prayerTimes.sunrise.getTime() + prayerTimes.maghrib.getTime()) / 2);
    Date[] dates = {prayerTimes.fajr, prayerTimes.sunrise, noon, prayerTimes.dhuhr, prayerTimes.asr,
        prayerTimes.maghrib, prayerTimes.isha};
    int[] times = new int[14];
    for (int i = 0; i < 7; i++) {
      LocalTime time = Instant.ofEpochMilli(dates[i].getTime()).atZone(ZoneId.of(city[4])).toLocalTime();
      times[i] = time.getHour();
      times[i + 7] = time.getMinute();
    }
    return times;
  }

  /** The city of the id, city 1 for an empty or unknown one. */
  public String[] city(String id) {
    return cities.stream().filter(city -> city[0].equals(id)).findFirst().orElse(cities.get(0));
  }

  /** The slots as they came, each ended by '#', with a new id in slot 2 and "null" made empty. */
  private byte[] registration(String[] slots) {
    StringBuilder reply = new StringBuilder();
    for (int i = 0; i < SLOTS; i++) {
      String slot = i == 2 ? String.valueOf(lastId.incrementAndGet()) : i < slots.length ? slots[i] : "";
      reply.append("null".equals(slot) ? "" : slot).append('#');
    }
    return reply.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The count of cities, then the id and the name of each. */
  private byte[] cities() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(cities.size());
    for (String[] city : cities) {
      out.writeInt(Integer.parseInt(city[0]));
      out.writeUTF(city[1]);
    }
    return bytes.toByteArray();
  }

  /**
   * The urgent text, the ads, and for each day of the month in slots 4 (year) and 3 (zero-based
   * month) the 7 hours, the 7 minutes and the day's text, for the city in slot 1.
   */
  private byte[] data(String[] slots) throws IOException {
    String[] city = city(slots[1]);
    LocalDate date = LocalDate.of(Integer.parseInt(slots[4]), Integer.parseInt(slots[3]) + 1, 1);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(urgent);
    out.writeInt(ads.size());
    for (String ad : ads) {
      out.writeUTF(ad);
    }
    out.writeInt(date.lengthOfMonth());
    for (int day = 0; day < date.lengthOfMonth(); day++) {
      for (int time : times(city, date.plusDays(day))) {
        out.writeInt(time);
      }
      out.writeUTF(texts.get(day % texts.size()));
    }
    return bytes.toByteArray();
  }

  private static String[] slots(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("#", -1);
  }

  private interface Reply {
    byte[] get() throws Exception;
  }

  private static void reply(HttpExchange exchange, Reply reply) throws IOException {
    byte[] body;
    try {
      body = reply.get();
      exchange.sendResponseHeaders(200, body.length);
    } catch (Exception ex) {
      body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(400, body.length);
    }
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static List<String> lines(String name) {
    try (InputStream in = StubServer.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(line -> !line.isBlank()).toList();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
