/*
 * Collects a command line as two parallel lists, the arguments to run and the text to log for
 * each, which differ only when the two-argument overload is used.
 */
package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;

public class LoggableCommand {
    private List<String> commands = new ArrayList<>();
    private List<String> logString = new ArrayList<>();

    public void addToCommandLine(List<String> commandsToAdd){
        this.commands.addAll(commandsToAdd);
        this.logString.addAll(commandsToAdd);
    }

    public void addToCommandLine(String commandToAdd){
        this.commands.add(commandToAdd);
        this.logString.add(commandToAdd);
    }

    /**
     * Lets the logged text differ from the argument actually run.
     */
    public void addToCommandLine(String commandToAdd, String logToAdd){
        this.commands.add(commandToAdd);
        this.logString.add(logToAdd);
    }

    public String getLogString(){
        return String.join(" ", this.logString);
    }

    /**
    Display the log string with the String separator before each command apart from the first.
    */
    public String getLogString(String separator){
        return String.join(separator, this.logString);
    }

    /**
     * Returns the live list, so changes made by the caller show in later calls.
     */
    public List<String> getCommands(){
        return commands;
    }
}
