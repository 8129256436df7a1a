/*
 * Records each wait as a fresh token plus its reason in two lists kept at equal indexes; closing
 * the returned handle removes that entry, and the label joins the remaining reasons with commas.
 */
package com.daltetra.dip.futures;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the waits in progress in the order they started; the label lists them.
 */
public class StateLabelAggregator implements IStateLabelAggregator {
    private final List<Object> waits = new ArrayList<>();
    private final List<String> reasons = new ArrayList<>();

    @Override
    public synchronized Closeable startWaitingOn(String reason) {
        final Object token = new Object();
        waits.add(token);
        reasons.add(reason);
        return () -> {
            synchronized (StateLabelAggregator.this) {
                // Finding the token rather than the reason removes the right entry when two waits
                // share a reason, and makes a second close do nothing.
                int index = waits.indexOf(token);
                if (index >= 0) {
                    waits.remove(index);
                    reasons.remove(index);
                }
            }
        };
    }

    @Override
    public synchronized String makeStateLabel() {
        return String.join(", ", reasons);
    }
}
