/*
 * Extends DSSRunnableDesc with a runnable class name and a canOomJvm flag.
 */
package com.daltetra.dip.scheduler.runnables;

public class JavaRunnableDesc extends DSSRunnableDesc {
    public String runnableClass;
    public boolean canOomJvm;
}
