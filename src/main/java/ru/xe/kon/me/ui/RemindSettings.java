package ru.xe.kon.me.ui;

import javax.microedition.lcdui.ChoiceGroup;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.model.DayInfo;

/**
 * The reminder setting: the index of the chosen "Напоминать" item, kept in system slot 6.
 */
public class RemindSettings {
    
    /**
     * One shared instance: each getInstanse call overwrites its choice group and facade.
     */
    private static final RemindSettings instance = new RemindSettings();
    private ChoiceGroup choiceGroup;
    private KonFacade facade;
    private AlarmRunner alarmRunner;
    
    public static RemindSettings getInstanse(ChoiceGroup choiceGroup, KonFacade facade) {
        instance.choiceGroup = choiceGroup;
        instance.facade = facade;
        return instance;
    }
    
    /**
     * Only this overload sets alarmRunner, which saveRemindSettings calls; the value stays in
     * place through later calls to the other overload.
     */
    public static RemindSettings getInstanse(ChoiceGroup choiceGroup, KonFacade facade, AlarmRunner alarmRunner) {
        instance.alarmRunner = alarmRunner;
        return getInstanse(choiceGroup, facade);
    }
    
    /**
     * Selects the stored choice, "Не напоминать" where none is stored.
     */
    public void initRemindSettings() {
        choiceGroup.setSelectedIndex(getStoredChoice(facade), true);
    }
    
    /**
     * The stored choice, 0 ("Не напоминать") where none is stored.
     */
    static int getStoredChoice(KonFacade facade) {
        String remind = facade.getSysData()[6];
        // A slot that is not a number throws NumberFormatException; a null or empty slot gives 0.
        return Util.isEmpty(remind) ? 0 : Integer.parseInt(remind);
    }
    
    /**
     * Stores the selected choice and re-arms the alarm with it.
     */
    public void saveRemindSettings(DayInfo dayInfo, int day) {
        String[] sysData = facade.getSysData();
        // Stored as text, such as "3" for the fourth item.
        sysData[6] = String.valueOf(choiceGroup.getSelectedIndex());
        facade.saveSysData(sysData);
        alarmRunner.showAndInitAlarm(dayInfo, day);
    }
}
