package ru.xe.kon.me.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.DayInfo;

/**
 * Shows an alert before each of the day's times, by the lead time stored as the reminder choice.
 */
public class AlarmRunner {
    
    private static final String[] NAMES = {"Фаджр", "Восход", "Зенит", "Зухр", "Аср", "Магриб", "Иша"};
    // minutes before the time for each "Напоминать" choice; -1 is "Не напоминать"
    private static final int[] LEADS = {-1, 0, 5, 10, 15, 20, 30, 40, 50};
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    
    private Display display;
    private KonFacade facade;
    private Timer timer;
    
    public void setDisplay(Display display) {
        this.display = display;
    }
    
    public void setFacade(KonFacade facade) {
        this.facade = facade;
    }
    
    /**
     * Cancels the alarm set before and, with a lead time chosen, sets one for the next time of
     * the day that has not yet come.
     */
    public void showAndInitAlarm(DayInfo dayInfo, int day) {
        // The old alarm is cancelled first, so choosing "Не напоминать" also stops it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        int choice = RemindSettings.getStoredChoice(facade);
        // Index 0 and any index outside LEADS set no alarm.
        if (choice <= 0 || choice >= LEADS.length) {
            return;
        }
        timer = new Timer();
        long now = System.currentTimeMillis();
        // Lead in milliseconds: choice 3 gives 10 minutes, which is 600000.
        setNextAlarm(dayInfo, day, new Date(now), now, LEADS[choice] * 60000L);
    }
    
    /**
     * Sets the alarm for the first time of the day (date, the day of month day) that is later
     * than after; past the day's last time, the next day's times are taken, up to the month's end.
     */
    private void setNextAlarm(final DayInfo dayInfo, final int day, final Date date, long after, final long lead) {
        final Integer[] hours = dayInfo.getHours();
        final Integer[] minutes = dayInfo.getMinutes();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Seconds and milliseconds are cleared so each time falls on a whole minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for (int i = 0; hours != null && minutes != null && i < 7; i++) {
            if (hours[i].intValue() < 0 || minutes[i].intValue() < 0) {
                continue;
            }
            calendar.set(Calendar.HOUR_OF_DAY, hours[i].intValue());
            calendar.set(Calendar.MINUTE, minutes[i].intValue());
            final long time = calendar.getTime().getTime();
            // Strictly later, so re-arming from a time that has just fired skips that time.
            if (time > after) {
                final String text = NAMES[i] + " " + KonUtils.getTimeFormat(hours[i], minutes[i]);
                final Timer current = timer;
                // a moment already past runs at once
                current.schedule(new TimerTask() {
                    public void run() {
                        // at start the alarm is armed before the form is shown: the alert waits for it
                        try {
                            while (display.getCurrent() == null) {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException ex) {
                        }
                        display.setCurrent(new Alert("Напоминание", text, null, AlertType.ALARM));
                        // an alarm re-armed meanwhile has a timer of its own
                        if (current == timer) {
                            // Re-arms from the same date with after set to this time, so the day's
                            // next time comes next.
                            setNextAlarm(dayInfo, day, date, time, lead);
                        }
                    }
                }, new Date(time - lead));
                return;
            }
        }
        // Recursion stops at the month's last day, so no alarm is set past it.
        if (day < KonUtils.getDaysInCurrentMonth()) {
            setNextAlarm(facade.getDayInfo(new Integer(day + 1)), day + 1, new Date(date.getTime() + DAY_MILLIS), after, lead);
        }
    }
}
