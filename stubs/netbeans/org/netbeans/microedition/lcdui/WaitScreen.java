/*
 * Stand-in for the NetBeans MIDP components' WaitScreen, which no package registry serves: a
 * screen with a text that, when shown, runs its task on a thread of its own and then passes
 * SUCCESS_COMMAND, or FAILURE_COMMAND where the task threw, to its command listener.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.netbeans.microedition.util.SimpleCancellableTask;

public class WaitScreen extends Canvas {
    public static final Command SUCCESS_COMMAND = new Command("Success", Command.OK, 0);
    public static final Command FAILURE_COMMAND = new Command("Failure", Command.OK, 0);

    private String text = "";
    private SimpleCancellableTask task;
    private CommandListener listener;

    /**
     * This stub ignores the display; the NetBeans WaitScreen keeps it so it can switch to the next
     * screen.
     */
    public WaitScreen(Display display) {
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setTask(SimpleCancellableTask task) {
        this.task = task;
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
        super.setCommandListener(listener);
    }

    protected void showNotify() {
        new Thread() {
            public void run() {
                Command result = SUCCESS_COMMAND;
                try {
                    if (task != null) {
                        task.execute();
                    }
                } catch (Exception ex) {
                    result = FAILURE_COMMAND;
                }
                if (listener != null) {
                    listener.commandAction(result, WaitScreen.this);
                }
            }
        }.start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
