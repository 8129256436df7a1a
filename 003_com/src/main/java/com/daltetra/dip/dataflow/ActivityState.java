/*
 * Defines seven states, and isFinished counts four of them as finished.
 */
package com.daltetra.dip.dataflow;

public enum ActivityState {
    NOT_STARTED, WAITING, RUNNING, DONE, FAILED, ABORTED, SKIPPED;

    /**
     * Returns false only for NOT_STARTED, WAITING and RUNNING.
     */
    public boolean isFinished() {
        return this == ABORTED || this == FAILED || this == DONE || this == SKIPPED;
    }
}
