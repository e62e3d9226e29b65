/*
 * Stand-in for the NetBeans MIDP components' SimpleCancellableTask, which no package registry
 * serves: a task that runs its Executable.
 */
package org.netbeans.microedition.util;

public class SimpleCancellableTask implements Executable {
    private Executable executable;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public void execute() throws Exception {
        executable.execute();
    }
}
