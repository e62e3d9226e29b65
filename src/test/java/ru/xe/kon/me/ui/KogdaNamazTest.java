/*
 * Drives the MIDlet through Phone against an address where nothing listens, with the record stores
 * wiped before each test. It checks that the server error text and empty times are shown, that
 * data stored by initData(false) survives a restart and fills today's and the month's tables, that
 * the menu navigates and exits, and that the reminder choice is stored and raises an alert.
 * Several tests start the MIDlet twice, because a restart is what reads the stored records back.
 */
package ru.xe.kon.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.netbeans.microedition.lcdui.SimpleTableModel;
import ru.xe.kon.core.ConstantData;
import ru.xe.kon.core.KonFacadeImplFile;
import ru.xe.kon.core.KonHttpFacadeImplMod;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.DayInfo;

/** What the app does with no server: the phone has none to reach. */
public class KogdaNamazTest {
  /**
   * ConstantData's built-in times as getTimeFormat renders them, in slot order: hour 6 with minute
   * 15 gives 06:15.
   */
  private static final String[] TIMES = {"06:15", "07:40", "12:28", "13:02", "15:50", "17:14", "18:44"};

  @Before
  public void newPhone() throws Exception {
    // Without this, stores left by an earlier test would turn a first start into a later one.
    Phone.wipe();
  }

  @Test
  public void startsWithoutServerAndShowsTheError() throws Exception {
    KogdaNamaz midlet = Phone.start(Phone.noServer());
    assertSame(midlet.getForm(), Phone.current(midlet));
    assertTrue(midlet.getStringItem2().getText().contains(KonHttpFacadeImplMod.ERROR_TEXT));
    // Column 1 holds today's times, one row per slot; with nothing fetched, the first slot shows
    // the no-time mark.
    assertEquals("--:--", midlet.getTableModel1().getValue(1, 0));
    assertEquals("Расписание на " + KonUtils.getCurrentDate() + ":", midlet.getTableItem().getLabel());
    midlet.getList().setSelectedIndex(1, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.getList());
    // Menu index 1 opens the city form, and since no city list has been stored, its choice group
    // is empty.
    assertSame("no city list yet: the choice is empty", midlet.getForm1(), Phone.current(midlet));
    assertEquals(0, midlet.getChoiceGroup().size());
  }

  @Test
  public void builtInDataIsShownAfterRestart() throws Exception {
    KogdaNamaz midlet = startWithBuiltInData();
    for (int i = 0; i < 7; i++) {
      assertEquals(TIMES[i], midlet.getTableModel1().getValue(1, i));
    }
    assertEquals(ConstantData.getAdvertisingsFromSource()[0], midlet.getStringItem1().getText());
    // Every built-in day carries the same text, so index 0 matches whatever today's date is.
    assertEquals(ConstantData.getDayInfosFromSource()[0].getInfo(), midlet.getStringItem().getText());
  }

  @Test
  public void monthTableShowsEveryStoredDay() throws Exception {
    KogdaNamaz midlet = startWithBuiltInData();
    midlet.commandAction(midlet.getOkCommand2(), midlet.getStringItem4());
    assertSame(midlet.getForm2(), Phone.current(midlet));
    SimpleTableModel table = midlet.getTableModel2();
    int days = KonUtils.getDaysInCurrentMonth();
    // Column 0 holds the slot names under "День", followed by one column per day: a 30-day month
    // gives 31 columns, and the last one is named "30".
    assertEquals(days + 1, table.getColumnCount());
    assertEquals("День", table.getColumnName(0));
    assertEquals(String.valueOf(days), table.getColumnName(days));
    assertEquals("Фаджр", table.getValue(0, 0));
    assertEquals("Иша", table.getValue(0, 6));
    // All the built-in days share the same times, so the last day's Иша matches TIMES[6].
    assertEquals(TIMES[6], table.getValue(days, 6));
    midlet.commandAction(midlet.getExitCommand2(), midlet.getForm2());
    assertSame(midlet.getForm(), Phone.current(midlet));
  }

  @Test
  public void menuListsTheScreensAndExitEnds() throws Exception {
    KogdaNamaz midlet = Phone.start(Phone.noServer());
    midlet.commandAction(midlet.getExitCommand(), midlet.getForm());
    List list = midlet.getList();
    assertSame(list, Phone.current(midlet));
    // The menu holds three items; index 2 opens the reminder form.
    assertEquals(3, list.size());
    assertEquals("Напоминание", list.getString(2));
    list.setSelectedIndex(0, true);
    midlet.commandAction(List.SELECT_COMMAND, list);
    assertSame(midlet.getForm(), Phone.current(midlet));
    midlet.commandAction(midlet.getExitCommand1(), list);
    // Exiting from the menu ends the MIDlet, so the bridge no longer reports it as current.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void reminderChoiceIsStoredAndSelectedAgain() throws Exception {
    String server = Phone.noServer();
    KogdaNamaz midlet = Phone.start(server);
    chooseReminder(midlet, 3);
    // The chosen index itself is stored in slot 6; in AlarmRunner, choice 3 is a 10-minute lead.
    assertEquals("3", new KonFacadeImplFile(null).getSysData()[6]);
    // A fresh start has to read slot 6 back to preselect the choice.
    midlet = Phone.start(server);
    midlet.getList().setSelectedIndex(2, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.getList());
    assertSame(midlet.getForm3(), Phone.current(midlet));
    assertEquals(3, midlet.getChoiceGroup1().getSelectedIndex());
  }

  @Test
  public void alarmShowsTheNextTimeByTheLead() throws Exception {
    Calendar soon = Calendar.getInstance();
    soon.add(Calendar.MINUTE, 3);
    // The moment three minutes ahead must fall on the same date, or the day edited below would not
    // be today's.
    Assume.assumeTrue(soon.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE));
    String server = Phone.noServer();
    Phone.start(server);
    DayInfo[] days = ConstantData.getDayInfosFromSource();
    // The days array is indexed from zero, so day of month d sits at index d - 1.
    DayInfo today = days[soon.get(Calendar.DATE) - 1];
    for (int i = 0; i < 7; i++) {
      today.getHours()[i] = Integer.valueOf(-1);
    }
    // Slot 4 is Аср, so the alert should read "Аср" followed by that time.
    today.getHours()[4] = soon.get(Calendar.HOUR_OF_DAY);
    today.getMinutes()[4] = soon.get(Calendar.MINUTE);
    new KonFacadeImplFile(null).saveData(ConstantData.getAdvertisingsFromSource(), days, null);
    KogdaNamaz midlet = Phone.start(server);

    // Choice 0 is "Не напоминать": no timer is set, and the menu stays on screen.
    chooseReminder(midlet, 0);
    assertSame(midlet.getList(), Phone.current(midlet));

    // With a 10-minute lead and Аср about 3 minutes away, the alarm moment is already past, so the
    // alert fires at once; for example, at 14:00 Аср is 14:03 and the alarm falls at 13:53.
    chooseReminder(midlet, 3);
    Alert alert = alert(midlet);
    assertEquals("Аср " + KonUtils.getTimeFormat(today.getHours()[4], today.getMinutes()[4]), alert.getString());
    // The restart rearms the alarm from the stored choice, so the same alert appears again.
    midlet = Phone.start(server);
    assertEquals(alert.getString(), alert(midlet).getString());
  }

  /** Stores the built-in data, then starts the MIDlet again. */
  private static KogdaNamaz startWithBuiltInData() throws Exception {
    String server = Phone.noServer();
    Phone.start(server);
    // With false, the built-in data is stored instead of being fetched; the next start then reads
    // it.
    new KonFacadeImplFile(null).initData(false);
    return Phone.start(server);
  }

  /** The alert that the alarm shows, once the timer's thread has shown it. */
  private static Alert alert(KogdaNamaz midlet) throws InterruptedException {
    // The loop body is empty: each check goes through Phone.current's 300 ms sleep, so ten rounds
    // wait about three seconds.
    for (int i = 0; i < 10 && !(Phone.current(midlet) instanceof Alert); i++) {
    }
    return (Alert) Phone.current(midlet);
  }

  /** Menu, "Напоминание", the choice, OK. */
  private static void chooseReminder(KogdaNamaz midlet, int choice) {
    midlet.getList().setSelectedIndex(2, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.getList());
    midlet.getChoiceGroup1().setSelectedIndex(choice, true);
    midlet.commandAction(midlet.getOkCommand4(), midlet.getForm3());
  }
}
