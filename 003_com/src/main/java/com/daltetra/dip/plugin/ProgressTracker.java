package com.daltetra.dip.plugin;

/**
 * Handed to a plugin's code so that it can report the progress of its steps. Each step begins a
 * state, which ends when it is closed.
 */
public interface ProgressTracker {

    interface ProgressTrackerState extends AutoCloseable {
        @Override
        void close();
    }

    ProgressTrackerState beginProgress(String name);

    /**
     * unit names the unit in which target is counted.
     */
    ProgressTrackerState beginProgress(String name, double target, String unit);
}
