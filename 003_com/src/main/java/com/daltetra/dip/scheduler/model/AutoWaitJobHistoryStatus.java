/*
 * Holds a per-day history of job states, where each DayStatus pairs one State with its day, given
 * both as a timestamp and as a string.
 */
package com.daltetra.dip.scheduler.model;

import java.util.ArrayList;
import java.util.List;

public class AutoWaitJobHistoryStatus {
    public enum State {
        NOT_STARTED,
        WAITING_INPUT,
        COMPUTING,
        RUNNING,
        DONE,
        FAILED,
        TIMEOUT,
        WAITING_RETRY,
    }

    public List<DayStatus> history = new ArrayList<AutoWaitJobHistoryStatus.DayStatus>();

    public static class DayStatus {
        public long dayTimestamp;
        public String day;
        public State state;
    }
}
