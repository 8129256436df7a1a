package com.daltetra.dip.futures;

import java.io.Closeable;

/**
 * Collects what a starting service is waiting on, to show it as the label of its progress.
 */
public interface IStateLabelAggregator {
    /**
     * @return closing it ends this wait
     */
    public Closeable startWaitingOn(String reason);

    /**
     * @return the waits in progress, or an empty string when there is none
     */
    public String makeStateLabel();
}
