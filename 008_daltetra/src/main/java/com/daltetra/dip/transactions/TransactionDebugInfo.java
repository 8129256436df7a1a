package com.daltetra.dip.transactions;

public class TransactionDebugInfo {
    public volatile TransactionProvider.TransactionState state = TransactionProvider.TransactionState.WAITING_START;
    public long requestedTime = System.currentTimeMillis();
    public long startedTime;
    public long commitStartedTime;
    public long commitWaitStartTime;
    public long commitWaitDoneTime;
    public long endTime;
    public Exception startupStack;
    public String threadName = Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")";

    /**
     * Throwing and catching an exception here records the stack of the thread that created this
     * object.
     */
    public TransactionDebugInfo() {
        try {
            throw new Exception();
        } catch (Exception e) {
            startupStack = e;
        }
    }

    public void emptyCommit() {
        // Both wait timestamps are set to the commit start, so the computed wait durations come
        // out as zero.
        commitWaitStartTime = commitStartedTime;
        commitWaitDoneTime = commitWaitStartTime;
    }

}
