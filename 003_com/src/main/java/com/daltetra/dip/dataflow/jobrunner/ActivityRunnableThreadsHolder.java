/*
 * Keeps a shared list of flow runnable threads and lets any thread that can see the same holder
 * wait for the other threads in it. A holder is installed with
 * setCurrentActivityRunnableThreadsHolder on a parent thread before child threads are created.
 * Those children then inherit the same instance, threads register themselves with
 * addRunnableThreads, and joinOthers walks the list.
 */
package com.daltetra.dip.dataflow.jobrunner;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class ActivityRunnableThreadsHolder {

    /**
     * The inherited value is the parent's reference itself, so every thread created after the set
     * shares one holder and one list.
     */
    private static final InheritableThreadLocal<ActivityRunnableThreadsHolder> currentHolder = new InheritableThreadLocal<>();

    /**
     * A copy-on-write list lets joinOthers iterate while other threads register; each loop walks a
     * snapshot taken when the iteration starts.
     */
    private final List<ActivityRunner.FlowRunnableThread> runnableThreads = new CopyOnWriteArrayList<>();

    public List<ActivityRunner.FlowRunnableThread> getRunnableThreads() {
        return runnableThreads;
    }

    public void addRunnableThreads(ActivityRunner.FlowRunnableThread runnableThread){
        runnableThreads.add(runnableThread);
    }

    public static void setCurrentActivityRunnableThreadsHolder(final ActivityRunnableThreadsHolder holder){
        currentHolder.set(holder);
    }

    public static void clearCurrentActivityRunnableThreadsHolder(){
        currentHolder.remove();
    }

    /**
     * Waits for all threads registered in the current holder (shared via inheritableThreadLocal)
     */
    public static void joinOthers() throws InterruptedException {
        final ActivityRunnableThreadsHolder arunner = currentHolder.get();
        if (arunner != null) {
            for(final ActivityRunner.FlowRunnableThread t : arunner.runnableThreads){
                // Skipping the current thread matters because joining one's own thread would block
                // forever.
                if (t != Thread.currentThread() // exclude self
                && t.isAlive() && !t.isDaemon()) // wait for live non daemon threads only
                {
                    t.join();
                }
            }
        }
    }
}
