package com.daltetra.dip.futures;

/**
 * A future that, when aborted, is told why (e.g. by whom).
 */
public interface FutureThreadWithAbortMessage {
    public void abort(String abortMessage);
}
