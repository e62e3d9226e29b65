package ru.xe.kon.me.ui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import org.netbeans.microedition.lcdui.SimpleTableModel;
import org.netbeans.microedition.lcdui.TableItem;
import org.netbeans.microedition.lcdui.WaitScreen;
import org.netbeans.microedition.util.Executable;
import org.netbeans.microedition.util.SimpleCancellableTask;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.KonFacadeImplFile;
import ru.xe.kon.core.KonHttpFacadeImplMod;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;

public class KogdaNamaz extends MIDlet implements CommandListener, ItemCommandListener {
    
    static String CLASS_NAME="ru.xe.kon.me.ui.KogdaNamaz";
    private static final String REMIND_CONNECT=" Внимание!!! В начале следующего месяца необходимо запустить программу с включенным интернетом для загрузки расписания.";

    private boolean midletPaused = false;
    private Command exitCommand;
    private Command okCommand;
    private Command helpCommand;
    private Command itemCommand;
    private Command okCommand1;
    private Command cancelCommand;
    private Command exitCommand1;
    private Command exitCommand2;
    private Command okCommand2;
    private Command okCommand3;
    private Command cancelCommand1;
    private Command okCommand4;
    private Form form;
    private StringItem stringItem1;
    private TableItem tableItem;
    private StringItem stringItem;
    private StringItem stringItem2;
    private StringItem stringItem4;
    private List list;
    private Form form1;
    private ChoiceGroup choiceGroup;
    private StringItem stringItem3;
    private StringItem stringItem5;
    private Form form2;
    private TableItem tableItem1;
    private WaitScreen waitScreen;
    private Form form3;
    private ChoiceGroup choiceGroup1;
    private Ticker ticker;
    private SimpleTableModel tableModel1;
    private SimpleTableModel tableModel2;
    private SimpleCancellableTask task;
    
    /**
     * Initializes the application. It is called only once when the MIDlet is started. The method is called before the <code>startMIDlet</code> method.
     */
    private void initialize() {}
    /**
     * Performs an action assigned to the Mobile Device - MIDP on startup point.
     */
    public void startMIDlet() {
        switchDisplayable(null, getForm());
    }

    public void resumeMIDlet() {
    }

    /**
     * Switches a current displayable in a passed alert so that the passed displayable can be shown. The alert is used as backward command for the next displayable.
     * @param alert the alert which is used as a modal dialog.
     * @param nextDisplayable the next displayable
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable
     * @param command the Command that was invoked
     * @param displayable the Displayable on which the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == form) {
            if (command == exitCommand) {
                switchDisplayable(null, getList());
            } else if (command == helpCommand) {
                nextAdv();
            }
        } else if (displayable == form1) {
            if (command == cancelCommand) {
                switchDisplayable(null, getList());
            } else if (command == okCommand1) {
                // The list is shown and saveSettings runs on a thread of its own, so the menu is on
                // screen and answers while the download and reload it may trigger happen.
                switchDisplayable(null, getList());
                new Thread() {
                    public void run() {
                        saveSettings();
                    }
                }.start();
            }
        } else if (displayable == form2) {
            if (command == exitCommand2) {
                switchDisplayable(null, getForm());
            }
        } else if (displayable == form3) {
            if (command == cancelCommand1) {
                switchDisplayable(null, getList());
                
            } else if (command == okCommand4) {
                // Reminder settings are saved or loaded only when KonFacadeImplFile.first is
                // false. Otherwise the reminder form just closes. The list is shown first, so an
                // alert that the re-armed alarm shows at once is not hidden by it.
                switchDisplayable(null, getList());
                if (!KonFacadeImplFile.first){
                    RemindSettings.getInstanse(choiceGroup1,facade,alarmRunner).saveRemindSettings(dayInfo,day);
                } 
            }
        } else if (displayable == list) {
            if (command == List.SELECT_COMMAND) {
                listAction();
            } else if (command == exitCommand1) {
                exitMIDlet();
            }
        } else if (displayable == waitScreen) {
            // A failed load leaves the wait screen on display with no change.
            if (command == WaitScreen.FAILURE_COMMAND) {
                // ошибка загрузки не обрабатывается
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                switchDisplayable(null, getForm());
            }
        }
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Меню", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of form component.
     * @return the initialized component instance
     */
    public Form getForm() {
        // loadForm runs only once, when the form is first built, so later visits to the form show
        // the data from that load unless saveSettings reloads it.
        if (form == null) {
            form = new Form("Когда намаз?", new Item[]{getStringItem1(), getTableItem(), getStringItem(), getStringItem2(), getStringItem4()});
            form.setTicker(getTicker());
            form.addCommand(getExitCommand());
            form.addCommand(getHelpCommand()); 
            form.setCommandListener(this);    
            loadForm();
        }
        return form;
    }

    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance
     */
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("OK", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of stringItem1 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem1() {
        if (stringItem1 == null) {
            stringItem1 = new StringItem("Информация:", "По вопросам рекламы обращайтесь по номеру:+70000000000");
            stringItem1.setLayout(Item.LAYOUT_DEFAULT);
        }
        return stringItem1;
    }

    /**
     * Returns an initiliazed instance of ticker component.
     * @return the initialized component instance
     */
    public Ticker getTicker() {
        if (ticker == null) {
            ticker = new Ticker("");
        }
        return ticker;
    }

    /**
     * Returns an initiliazed instance of tableItem component.
     * @return the initialized component instance
     */
    public TableItem getTableItem() {
        if (tableItem == null) {
            tableItem = new TableItem(getDisplay(), "Расписание:");
            tableItem.setModel(getTableModel1());
        }
        return tableItem;
    }

    /**
     * Returns an initiliazed instance of tableModel1 component.
     * @return the initialized component instance
     */
    public SimpleTableModel getTableModel1() {
        if (tableModel1 == null) {
            tableModel1 = new SimpleTableModel(new String[][]{{"Фаджр","06:15"},{"Восход","07:40"},{"Зенит","12:28"},{"Зухр","13:02"},{"Аср","15:50"},{"Магриб","17:14"},{"Иша","18:44"}}, null);
        }
        return tableModel1;
    }

    /**
     * Returns an initiliazed instance of stringItem component.
     * @return the initialized component instance
     */
    public StringItem getStringItem() {
        if (stringItem == null) {
            stringItem = new StringItem("Полезная информация:", "Лучшее дело то, которое делается постоянно!", Item.PLAIN);
        }
        return stringItem;
    }

    /**
     * Returns an initiliazed instance of stringItem2 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem2() {
        if (stringItem2 == null) {
            stringItem2 = new StringItem("Срочная информация:", "Версия приложения:me0.0.1");
        }
        return stringItem2;
    }

    /**
     * Returns an initiliazed instance of itemCommand component.
     * @return the initialized component instance
     */
    public Command getItemCommand() {
        if (itemCommand == null) {
            itemCommand = new Command("Элемент", Command.ITEM, 0);
        }
        return itemCommand;
    }

    /**
     * Returns an initiliazed instance of helpCommand component.
     * @return the initialized component instance
     */
    public Command getHelpCommand() {
        if (helpCommand == null) {
            helpCommand = new Command("Информ", Command.HELP, 0);
        }
        return helpCommand;
    }

    /**
     * Returns an initiliazed instance of list component.
     * @return the initialized component instance
     */
    public List getList() {
        if (list == null) {
            list = new List("Когда намаз?", Choice.IMPLICIT);
            list.append("Расписание", null);
            list.append("Город", null);
            list.append("Напоминание", null);
            list.addCommand(getExitCommand1());
            list.setCommandListener(this);
            list.setSelectedFlags(new boolean[]{false, false, false});
        }
        return list;
    }
    
    /**
     * Chooses the screen by the entry's text, so the labels here must match those appended in
     * getList exactly. The reminder form is shown before initRemindSettings fills choiceGroup1,
     * which already exists once getForm3 has run.
     */
    public void listAction() {
        String __selectedString = getList().getString(getList().getSelectedIndex());
        if (__selectedString != null) {                
                if (__selectedString.equals("Расписание")) {
                    switchDisplayable(null, getForm());
                }
                if (__selectedString.equals("Город")) {
                    switchDisplayable(null, getForm1());
                }  if (__selectedString.equals("Напоминание")) {
                    switchDisplayable(null, getForm3());
                    if (!KonFacadeImplFile.first){
                        RemindSettings.getInstanse(choiceGroup1,facade).initRemindSettings();
                    } 
                    
                }            
        }
    }

    /**
     * Returns an initiliazed instance of okCommand1 component.
     * @return the initialized component instance
     */
    public Command getOkCommand1() {
        if (okCommand1 == null) {
            okCommand1 = new Command("OK", Command.OK, 0);
        }
        return okCommand1;
    }

    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Отмена", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Returns an initiliazed instance of form1 component.
     * @return the initialized component instance
     */
    public Form getForm1() {
        if (form1 == null) {
            form1 = new Form("Города", new Item[]{getChoiceGroup(), getStringItem3(), getStringItem5()});
            form1.addCommand(getOkCommand1());
            form1.addCommand(getCancelCommand());
            form1.setCommandListener(this);
            initSettings();
        }
        return form1;
    }

    /**
     * Returns an initiliazed instance of choiceGroup component.
     * @return the initialized component instance
     */
    public ChoiceGroup getChoiceGroup() {
        if (choiceGroup == null) {
            choiceGroup = new ChoiceGroup("Город", Choice.EXCLUSIVE);
            choiceGroup.append("Астрахань", null);
            choiceGroup.append("Волгоград", null);
            choiceGroup.append("Екатеринбург", null);
            choiceGroup.append("Ижевск", null);
            choiceGroup.append("Казань", null);
            choiceGroup.append("Киев", null);
            choiceGroup.append("Москва", null);
            choiceGroup.append("Набережные Челны", null);
            choiceGroup.append("Нижний Новгород", null);
            choiceGroup.append("Оренбург", null);
            choiceGroup.append("Пермь", null);
            choiceGroup.append("Самара", null);
            choiceGroup.append("Санкт-Петербург", null);
            choiceGroup.append("Ставрополь", null);
            choiceGroup.append("Тюмень", null);
            choiceGroup.append("Ульяновск", null);
            choiceGroup.append("Уфа", null);
            choiceGroup.append("Челябинск", null);
            choiceGroup.append("Минск", null);
            choiceGroup.append("Ростов-на-Дону", null);
            choiceGroup.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            choiceGroup.setSelectedFlags(new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false});
        }
        return choiceGroup;
    }

 
    /**
     * Returns an initiliazed instance of stringItem3 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem3() {
        if (stringItem3 == null) {
            stringItem3 = new StringItem("Внимание!", "Когда Вы измените город, с сервера будут скачены необходимые данные. ");
        }
        return stringItem3;
    }
    
    /**
     * Returns an initiliazed instance of exitCommand1 component.
     * @return the initialized component instance
     */
    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command("Выход", Command.EXIT, 0);
        }
        return exitCommand1;
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular item
     * @param command the Command that was invoked
     * @param item the Item on which the command was invoked
     */

    public void commandAction(Command command, Item item) {
        // Opens the month view and fills its model from the facade.
        if (item == stringItem4) {
            if (command == okCommand2) {
                switchDisplayable(null, getForm2());
                initFullTimeTable();				
            }
        } else if (item == stringItem5) {
            if (command == okCommand3) {
                // The city list is refreshed from the facade, on a thread of its own like the
                // download in saveSettings, and the choice rebuilt. The current selection then
                // falls back to the stored city.
                new Thread() {
                    public void run() {
                        facade.updateCities();            
                        reloadCitiesList();
                    }
                }.start();
            
            }
        }
    }

    /**
     * Returns an initiliazed instance of exitCommand2 component.
     * @return the initialized component instance
     */
    public Command getExitCommand2() {
        if (exitCommand2 == null) {
            exitCommand2 = new Command("Выход", Command.EXIT, 0);
        }
        return exitCommand2;
    }

    /**
     * Returns an initiliazed instance of okCommand2 component.
     * @return the initialized component instance
     */
    public Command getOkCommand2() {
        if (okCommand2 == null) {
            okCommand2 = new Command("OK", Command.OK, 0);
        }
        return okCommand2;
    }

    /**
     * Returns an initiliazed instance of form2 component.
     * @return the initialized component instance
     */
    public Form getForm2() {
        if (form2 == null) {
            form2 = new Form("Расписание на месяц", new Item[]{getTableItem1()});
            form2.addCommand(getExitCommand2());
            form2.setCommandListener(this);
        }
        return form2;
    }

    /**
     * Returns an initiliazed instance of stringItem4 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem4() {
        if (stringItem4 == null) {
            stringItem4 = new StringItem("", "Расписание на месяц", Item.BUTTON);
            stringItem4.addCommand(getOkCommand2());
            stringItem4.setItemCommandListener(this);
            stringItem4.setDefaultCommand(getOkCommand2());
        }
        return stringItem4;
    }

    /**
     * Returns an initiliazed instance of tableItem1 component.
     * @return the initialized component instance
     */
    public TableItem getTableItem1() {
        if (tableItem1 == null) {
            tableItem1 = new TableItem(getDisplay(), "");
            tableItem1.setModel(getTableModel2());
        }
        return tableItem1;
    }

    /**
     * Returns an initiliazed instance of tableModel2 component.
     * @return the initialized component instance
     */
    public SimpleTableModel getTableModel2( ) {
        if (tableModel2 == null) {
            tableModel2 = new SimpleTableModel(new String[0][], new String[0]);
        }
        return tableModel2;
    }

    /**
     * Returns an initiliazed instance of waitScreen component.
     * @return the initialized component instance
     */
    public WaitScreen getWaitScreen() {
        if (waitScreen == null) {
            waitScreen = new WaitScreen(getDisplay());
            waitScreen.setTitle("загрузка данных");
            waitScreen.setCommandListener(this);
            waitScreen.setText("Загрузка данных...");
            waitScreen.setTask(getTask());
        }
        return waitScreen;
    }
    
    /**
     * Returns an initiliazed instance of task component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getTask() {
        if (task == null) {
            task = new SimpleCancellableTask();
            task.setExecutable(new Executable() {
                public void execute() throws Exception {
                    initData();
                }
            });
        }
        return task;
    }

    /**
     * Returns an initiliazed instance of okCommand3 component.
     * @return the initialized component instance
     */
    public Command getOkCommand3() {
        if (okCommand3 == null) {
            okCommand3 = new Command("Обновить", Command.OK, 0);
        }
        return okCommand3;
    }

    /**
     * Returns an initiliazed instance of stringItem5 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem5() {
        if (stringItem5 == null) {
            stringItem5 = new StringItem("", "Обновить список городов", Item.BUTTON);
            stringItem5.addCommand(getOkCommand3());
            stringItem5.setItemCommandListener(this);
            stringItem5.setDefaultCommand(getOkCommand3());
        }
        return stringItem5;
    }

    /**
     * Returns an initiliazed instance of okCommand4 component.
     * @return the initialized component instance
     */
    public Command getOkCommand4() {
        if (okCommand4 == null) {
            okCommand4 = new Command("OK", Command.OK, 0);
        }
        return okCommand4;
    }

    /**
     * Returns an initiliazed instance of cancelCommand1 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand1() {
        if (cancelCommand1 == null) {
            cancelCommand1 = new Command("Отмена", Command.CANCEL, 0);
        }
        return cancelCommand1;
    }

    /**
     * Returns an initiliazed instance of form3 component.
     * @return the initialized component instance
     */
    public Form getForm3() {
        if (form3 == null) {
            form3 = new Form("Напоминание", new Item[]{getChoiceGroup1()});
            form3.addCommand(getOkCommand4());
            form3.addCommand(getCancelCommand1());
            form3.setCommandListener(this);
        }
        return form3;
    }

    /**
     * Returns an initiliazed instance of choiceGroup1 component.
     * @return the initialized component instance
     */
    public ChoiceGroup getChoiceGroup1() {
        if (choiceGroup1 == null) {
            choiceGroup1 = new ChoiceGroup("Напоминать", Choice.EXCLUSIVE);
            choiceGroup1.append("Не напоминать", null);
            choiceGroup1.append("за 0 минут", null);
            choiceGroup1.append("за 5 минут", null);
            choiceGroup1.append("за 10 минут", null);
            choiceGroup1.append("за 15 минут", null);
            choiceGroup1.append("за 20 минут", null);
            choiceGroup1.append("за 30 минут", null);
            choiceGroup1.append("за 40 минут", null);
            choiceGroup1.append("за 50 минут", null);
            choiceGroup1.setSelectedFlags(new boolean[]{false, false, false, false, false, false, false, false, false});
        }
        return choiceGroup1;
    }

    
    /**
     * Starts at 1, but initAdvertising resets it to a position computed from the clock before any
     * ad is shown.
     */
    private int currentIndex = 1;
    private String[] advertisings;
    private DayInfo dayInfo;
    private int day = 0;
    private String emagencyInfo;
    /**
     * The file-backed facade is created with the MIDlet instance, before startApp, and is the one
     * facade every screen and the alarm share.
     */
    private KonFacade facade = new KonFacadeImplFile(null);
    private AlarmRunner alarmRunner = new AlarmRunner();
    //последовательность индексов городов
    private int[] cityIds;
    //список индексов городов
    private int[] cityItemIds;
    
    public String[] getAdvertisings() {
        return advertisings;
    }
    
    public void setAdvertisings(String[] advertisings) {
        this.advertisings = advertisings;
    }
    
    public int getCurrentIndex() {
        return currentIndex;
    }
    
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
    
    public DayInfo getDayInfo() {
        return dayInfo;
    }
    
    public void setDayInfo(DayInfo dayInfo) {
        this.dayInfo = dayInfo;
    }
    
    public String getEmagencyInfo() {
        return emagencyInfo;
    }
    
    public void setEmagencyInfo(String emagencyInfo) {
        this.emagencyInfo = emagencyInfo;
    }
    
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    /**
     * The display is cleared before destroyApp and notifyDestroyed so nothing is left shown while
     * the MIDlet ends.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * On the first start the UI is built. After a pause only resumeMIDlet runs, and it does
     * nothing, so screens keep their state.
     */
    public void startApp() {
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();
            startMIDlet();
        }
        midletPaused = false;
    }
    
    /**
     * Returns the day of month from 1 to 31 in the device's default time zone and stores it in
     * day, which the alarm and month-end checks read later.
     */
    public int getDay() {
       
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        day = calendar.get(Calendar.DATE);
        return day;        
    }
    
    /**
     * Runs on the calling thread, from loadForm and from the wait-screen task. The order matters:
     * getDay() sets the day field before getDayInfo and showAndInitAlarm read it. The HTTP error
     * text is appended to the emergency info so it shows in the urgent item.
     */
    private void initData(){
        facade.initData();
        setAdvertisings(facade.getAdvertisings());
        setDayInfo(facade.getDayInfo(new Integer(getDay())));
        emagencyInfo = facade.getEmagencyInfo();
       
        // errorString is a static field read here without a null check of its own; Util.isEmpty
        // decides whether it is shown.
        if (!Util.isEmpty(KonHttpFacadeImplMod.errorString)) {
            if (emagencyInfo==null){
                emagencyInfo=KonHttpFacadeImplMod.errorString;
            }else{
                emagencyInfo=emagencyInfo+KonHttpFacadeImplMod.errorString;
            }
        }   
        alarmRunner.setDisplay(getDisplay());
        alarmRunner.setFacade(facade);
        //запуск будильника
        try{
            alarmRunner.showAndInitAlarm(dayInfo,day);
        }catch(Exception ex){
            
        }   
        
        
    }
    
    /**
     * When the millisecond clock is odd, the ad index is the day of month modulo the ad count.
     * When it is even, it is the clock modulo the count. With 3 ads on the 10th, an odd clock
     * gives index 1. The result is always in 0..size-1.
     */
    private void initAdvertising(){
        if (getAdvertisingsSize() != 0) {
            //обеспечивает различие рекламы для пользователей и в разные дни
            long parity=System.currentTimeMillis() % 2;
            if (parity!=0){
                currentIndex=getDay()%getAdvertisingsSize();
            }else{
                long randomIndex=System.currentTimeMillis() % getAdvertisingsSize();
                this.currentIndex=(int) randomIndex;
            }
            showAdvertising();
        } else {
            // stringItem1 is touched directly, so getForm must have created it before this runs;
            // loadForm is only called after the form items exist.
            stringItem1.setText("");
        }
        initButtons();
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDP on pause point.
     */
    public void pauseApp() {
        midletPaused = true;
    }
    
    /**
     * Performs an action assigned to the Mobile Device - MIDP on destroy point.
     * @param unconditional the unconditional
     */
    public void destroyApp(boolean unconditional) {}
    
    /**
     * currentIndex must be within 0..advertisings.length-1. All callers keep it there with a
     * modulo by the ad count.
     */
    private void showAdvertising() {
        if (stringItem1 != null) {
            stringItem1.setText(advertisings[currentIndex]);
        }
    }
    
    private void initButtons() {
    }
    
    private int getAdvertisingsSize() {
        if (advertisings == null)
            return 0;
        return advertisings.length;
    }
    
    /**
     * From the 25th of the month a reminder to fetch next month's schedule is appended. The check
     * reads the day field, so initData must have run first to set it. When the final text is
     * empty, both text and label are cleared so the item takes no space.
     */
    private void initEmagencyInfo(){
        if (day>=25){
            if (emagencyInfo==null){
                    emagencyInfo=REMIND_CONNECT;
            }else{
                emagencyInfo=emagencyInfo+REMIND_CONNECT;
            }
        }
        if (Util.isEmpty(emagencyInfo)) {
            stringItem2.setText("");
            stringItem2.setLabel("");
        } else {
            stringItem2.setText(emagencyInfo);
        }
    }
    
    /**
     * Writes the 7 times into column 1 of tableModel1, one row per prayer in the order of the
     * model's names. Missing hours or minutes are passed on as -1 for KonUtils.getTimeFormat to
     * render. hours and minutes must have at least 7 entries when not null. dayInfo must not be
     * null here.
     */
    private void initInfo(){
        stringItem.setText(dayInfo.getInfo());
        tableItem.setLabel("Расписание на "+KonUtils.getCurrentDate()+":");
        Integer[] hours = dayInfo.getHours();
        Integer[] minutes = dayInfo.getMinutes();
        for (int i = 0; i < 7; i++) {        
            Integer h = (hours != null && hours[i] != null) ? hours[i] : new Integer(-1);
            Integer m = (minutes != null && minutes[i] != null) ? minutes[i] : new Integer(-1);
            tableModel1.setValue(1, i,  KonUtils.getTimeFormat(h, m));
        }
    }
    /**
     * Cycles the shown ad forward, wrapping at the end; with 4 ads, index 3 goes to 0. It does
     * nothing when there are no ads.
     */
    private void nextAdv(){       
        if (getAdvertisingsSize() == 0) {
            return;
        }
        currentIndex=(currentIndex+1)%getAdvertisingsSize();   
        showAdvertising();
    }
    
    /**
     * The order matters: data first, then the ad, times and emergency text that read it.
     */
    private void loadForm(){
        initData();
        initAdvertising();
        initInfo();
        initEmagencyInfo();
    }
    
    
    /**
     * Fills the city choice from the facade, updating the list once if it is null or empty, and
     * selects the stored city. cityIds[i] is the server id of the i-th entry and cityItemIds[i]
     * its position in the choice; here they are always equal, so the second array is the identity
     * map 0..n-1.
     */
    private void initSettings(){        
        City[] cities=facade.getCities();
        if (cities==null || cities.length==0){
            facade.updateCities();
            cities=facade.getCities();
        }    
        // A list still missing after updateCities, as offline on first use, leaves the choice empty.
        if (cities==null){
            cities=new City[0];
        }
        cityIds=new int[cities.length];
        cityItemIds=new int[cities.length];
        choiceGroup.deleteAll();
        for (int i=0;i<cities.length;i++) {
            choiceGroup.append(cities[i].getName(), null);
            cityIds[i]=cities[i].getId();
        }
        for (int i=0;i<cityIds.length;i++){
            cityItemIds[i]=i;
        }
        // Index 1 of the system data holds the chosen city id as a decimal string. A non-numeric
        // value makes parseInt throw NumberFormatException. An empty value falls back to id 1.
        String[] sysData=facade.getSysData();
        String city = sysData[1];
        int cityId=1;
        if (!Util.isEmpty(city)){
            cityId=Integer.parseInt(city);
        }
        // If the stored id is not in the list, item 0 is selected. An empty list has nothing to
        // select.
        int itemId=0;
        for (int i=0;i<cityIds.length;i++){
            if(cityIds[i]==cityId){
                itemId=cityItemIds[i];
                break;
            }
        }
        if (cities.length>0){
            choiceGroup.setSelectedIndex(itemId, true);
        }
        
    }
    
    /**
     * Maps the checked choice back to a city id through cityItemIds; if nothing is checked cityId
     * stays 0. Work happens only when the id differs from the stored sysData[1], so confirming the
     * same city downloads nothing and leaves the alarm alone.
     */
    private void saveSettings() {
       
        int cityId=0;
        for (int i=0;i<cityIds.length;i++){
            if (choiceGroup.isSelected(cityItemIds[i])) {
                cityId=cityIds[i];
                break;
            }
        }
        String[] sysData=facade.getSysData();
        if (!String.valueOf(cityId).equals(sysData[1])){
            // sysData is written back before gettingDataFromServer so the download reads the newly
            // chosen city. If sysData is saved after the download, the schedule for the old city
            // is fetched again.
            sysData[1]=String.valueOf(cityId);
            facade.saveSysData(sysData);
            facade.gettingDataFromServer(false);
            // The schedule form is refilled only if it was already built. Otherwise getForm fills
            // it through loadForm the first time it is shown.
            if (form!=null){
                loadForm();
            }  
            if (!KonFacadeImplFile.first){
                // запускаем будильник
                try{
                    alarmRunner.showAndInitAlarm(dayInfo,day);
                }catch(Exception ex){

                }  
            }  
            
        }
    }
    
    
    /**
     * Column names become the day names and the values become the full timetable. tableModel2 must
     * already exist, which getForm2 ensures before this runs.
     */
    private void initFullTimeTable(){
        tableModel2.setColumnNames(facade.getDaysNames());
        tableModel2.setValues(facade.getFullTimeTable());
    }
    
    private void reloadCitiesList() {
        if (choiceGroup!=null){
            choiceGroup.deleteAll();
            initSettings();
        }
    }
}
