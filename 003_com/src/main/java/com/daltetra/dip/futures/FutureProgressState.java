package com.daltetra.dip.futures;

/**
 * One step of the progress of a future: what it does, and how far it is ("cur" out of "target",
 * in "unit"). A target below zero means that the total is unknown. Updating a state is also where
 * a long task notices that it was asked to stop.
 */
public class FutureProgressState {
    public enum StateUnit {
        NONE,
        RECORDS,
        SIZE,
        FILES
    }

    public final String name;
    public StateUnit unit;
    public volatile double target;
    public volatile double cur;
    /** How deep the progress holding this state is in the tree of progresses */
    public final int depth;
    /** Shown ahead of the other states */
    public boolean important;

    public FutureProgressState(String name, int depth) {
        this(name, StateUnit.NONE, -1, depth);
    }

    public FutureProgressState(String name, StateUnit unit, double target, int depth) {
        this.name = name;
        this.unit = unit;
        this.target = target;
        this.depth = depth;
    }

    /**
     * Throws if the current thread was interrupted (and clears the interruption).
     */
    public static void checkInterrupt() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    public void set(double cur) throws InterruptedException {
        this.cur = cur;
        checkInterrupt();
    }

    public synchronized void increment(double amount) throws InterruptedException {
        this.cur += amount;
        checkInterrupt();
    }

    public void setTarget(double target) {
        this.target = target;
    }
}
