/*
 * Holds the latest command message and pushes it to every registered observer when asked.
 */
package com.util.observable;

import hub.CommandMessage;

import java.util.Observable;

/** 保存一条命令消息，并分发给观察者 */
public class CommandMapObservable extends Observable {
    private CommandMessage command;

    public void notifyCommand() {
        // Observable delivers nothing unless it is first marked changed.
        setChanged();
        notifyObservers(command);
    }

    public void setCommand(CommandMessage command) {
        this.command = command;
    }

}
