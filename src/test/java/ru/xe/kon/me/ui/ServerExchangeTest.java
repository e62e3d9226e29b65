/*
 * Runs the MIDlet through Phone against a StubServer on a free port, wiping the record stores
 * before each test and stopping the server after it. The tests cover the first start (registration
 * and the city list), the month fetch on the next start and when it is repeated, the rotation of
 * ads, choosing a city while the server is silent and then while it answers, and refreshing a
 * stored one-city list. Work started by OK or the refresh command runs off the UI thread, so those
 * checks poll with await.
 */
package ru.xe.kon.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import ru.xe.kon.core.KonFacadeImplFile;
import ru.xe.kon.core.KonHttpFacadeImplMod;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.City;
import ru.xe.kon.server.StubServer;

/** What the app does with its server, against the stand-in server on a free loopback port. */
public class ServerExchangeTest {
  private StubServer server;
  private String address;

  @Before
  public void newPhone() throws Exception {
    Phone.wipe();
    // Port 0 lets the system pick a free port, and getPort reports which one it chose.
    server = new StubServer(0);
    address = "http://localhost:" + server.getPort() + "/";
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void firstStartRegistersAndStoresTheCities() throws Exception {
    KogdaNamaz midlet = Phone.start(address);
    KonFacadeImplFile facade = new KonFacadeImplFile(null);
    assertFalse(facade.getSysData()[2].isEmpty());
    assertEquals(20, facade.getCities().length);
    // The first start registers and stores the cities but fetches no days yet.
    assertEquals(0, facade.getDayInfos().length);
    ChoiceGroup cities = openCities(midlet);
    assertEquals(20, cities.size());
    assertEquals("Ростов-на-Дону", cities.getString(19));
    assertEquals(0, cities.getSelectedIndex());
    assertEquals("Срочно", new KonHttpFacadeImplMod().registration(new String[] {"Срочно", "7"})[0]);
  }

  @Test
  public void laterStartFetchesTheMonthAndShowsToday() throws Exception {
    Phone.start(address);
    // Only the second start fetches the month, for the default city "1".
    KogdaNamaz midlet = Phone.start(address);
    assertToday(midlet, "1");
    assertEquals(KonUtils.getDaysInCurrentMonth(), new KonFacadeImplFile(null).getDayInfos().length);
    assertTrue(midlet.getStringItem2().getText().startsWith("Обновлено расписание"));
    // The month fetch leaves "true" in slot 5.
    assertEquals("true", new KonFacadeImplFile(null).getSysData()[5]);

    String[] sysData = new KonFacadeImplFile(null).getSysData();
    sysData[0] = null;
    new KonFacadeImplFile(null).saveSysData(sysData);
    Phone.start(address);
    // With slot 3 still holding this month, the restart skips the fetch, so the urgent text
    // cleared above stays null.
    assertNull("the month is fetched once", new KonFacadeImplFile(null).getEmagencyInfo());

    // (m + 1) % 12 always differs from m, and 11 wraps to 0.
    sysData[3] = String.valueOf((Integer.parseInt(sysData[3]) + 1) % 12);
    new KonFacadeImplFile(null).saveSysData(sysData);
    Phone.start(address);
    assertTrue("a stored month that is not this one is fetched again",
        new KonFacadeImplFile(null).getEmagencyInfo().startsWith("Обновлено"));
  }

  @Test
  public void informShowsTheNextAdWrappingRound() throws Exception {
    Phone.start(address);
    KogdaNamaz midlet = Phone.start(address);
    String[] ads = midlet.getAdvertisings();
    assertEquals(3, ads.length);
    int shown = java.util.Arrays.asList(ads).indexOf(midlet.getStringItem1().getText());
    for (int i = 1; i <= 3; i++) {
      midlet.commandAction(midlet.getHelpCommand(), midlet.getForm());
      // Each press moves to the next ad; after the third press, (shown + 3) % 3 brings it back to
      // the one first shown.
      assertEquals(ads[(shown + i) % 3], midlet.getStringItem1().getText());
    }
  }

  @Test(timeout = 60000)
  public void choosingACityShowsItsTimes() throws Exception {
    Phone.start(address);
    KogdaNamaz midlet = Phone.start(address);
    // The bound socket never answers, so the city fetch hangs until the socket closes and the
    // request fails.
    try (ServerSocket silent = new ServerSocket(0)) {
      System.setProperty("kon.server", "http://localhost:" + silent.getLocalPort() + "/");
      openCities(midlet).setSelectedIndex(3, true);
      midlet.commandAction(midlet.getOkCommand1(), midlet.getForm1());
      assertSame("the menu answers while the server is silent", midlet.getList(), Phone.current(midlet));
    }
    await(() -> midlet.getStringItem2().getText().contains(KonHttpFacadeImplMod.ERROR_TEXT));
    System.setProperty("kon.server", address);
    openCities(midlet).setSelectedIndex(6, true);
    midlet.commandAction(midlet.getOkCommand1(), midlet.getForm1());
    // Choice index 6 is the city with id 7, as the slot 1 check below confirms; times holds the
    // seven hours followed by the seven minutes.
    int[] times = StubServer.times(server.city("7"), LocalDate.now());
    await(() -> KonUtils.getTimeFormat(times[6], times[13]).equals(midlet.getTableModel1().getValue(1, 6)));
    assertEquals("7", new KonFacadeImplFile(null).getSysData()[1]);
    assertToday(midlet, "7");
  }

  @Test
  public void refreshingTheCitiesFetchesTheList() throws Exception {
    Phone.start(address);
    KogdaNamaz midlet = Phone.start(address);
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(record);
    out.writeInt(1);
    // The record is the city count followed by each city's bytes, the layout that getCities reads
    // back.
    out.write(KonFacadeImplFile.convertCityToByte(new City(7, "Москва")));
    KonFacadeImplFile facade = new KonFacadeImplFile(null);
    facade.saveSysData(facade.getSysData(), record.toByteArray());
    ChoiceGroup cities = openCities(midlet);
    assertEquals(1, cities.size());
    // The refresh command fetches the full list of 20 cities and replaces the single stored one.
    midlet.commandAction(midlet.getOkCommand3(), midlet.getStringItem5());
    await(() -> cities.size() == 20);
    assertEquals(20, cities.size());
    assertEquals(0, cities.getSelectedIndex());
  }

  private static ChoiceGroup openCities(KogdaNamaz midlet) {
    midlet.getList().setSelectedIndex(1, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.getList());
    return midlet.getChoiceGroup();
  }

  /** Waits for what OK or "Обновить" does on a thread of its own. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls for up to 50 rounds of 100 ms, about five seconds; on timeout it returns quietly, and
    // the caller's next assertion reports the failure.
    for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }

  /** The form shows today's seven times of the city as the server computes them. */
  private void assertToday(KogdaNamaz midlet, String cityId) {
    // Index i is the hour of slot i, and i + 7 is its minute.
    int[] times = StubServer.times(server.city(cityId), LocalDate.now());
    for (int i = 0; i < 7; i++) {
      assertEquals(KonUtils.getTimeFormat(times[i], times[i + 7]), midlet.getTableModel1().getValue(1, i));
    }
  }
}
