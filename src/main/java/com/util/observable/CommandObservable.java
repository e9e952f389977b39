/*
 * Queues command strings under the object's lock and delivers them in arrival order on flush.
 * flush copies and clears the queue inside the lock, then notifies observers outside it. Commands
 * sent while delivery is running therefore wait for the next flush and cannot be lost or delivered
 * twice.
 */
package com.util.observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/** 缓存游戏命令，flush 时依次分发给观察者 */
public class CommandObservable extends Observable {
    private final List<String> commands = new ArrayList<>();

    public synchronized void sendCommand(String command) {
        commands.add(command);
    }

    public void flush() {
        List<String> pending;
        synchronized (this) {
            pending = new ArrayList<>(commands);
            commands.clear();
        }
        for (String command : pending) {
            // setChanged is needed before every notify, because notifyObservers clears the changed
            // flag and would otherwise skip every command after the first.
            setChanged();
            notifyObservers(command);
        }
    }
}
