package com.daltetra.dip.transactions;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TransactionDebugInfo {
    public volatile TransactionProvider.TransactionState state = TransactionProvider.TransactionState.WAITING_START;
    public long requestedTime = System.currentTimeMillis();
    public long startedTime;
    public long commitStartedTime;
    public long commitWaitStartTime;
    public long commitWaitDoneTime;
    public long endTime;
    public Exception startupStack;
    /**
     * When set, stands for the startup stack in reports, in place of startupStack.
     */
    public final String fakeStack;
    public String threadName = Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")";

    /**
     * Throwing and catching an exception here records the stack of the thread that created this
     * object.
     */
    public TransactionDebugInfo() {
        this(null);
    }

    public TransactionDebugInfo(String fakeStack) {
        this.fakeStack = fakeStack;
        try {
            throw new Exception();
        } catch (Exception e) {
            startupStack = e;
        }
    }

    /**
     * The stack that started the transaction, or the fake stack given in its place.
     */
    public String getFormattedStackStrace() {
        return fakeStack != null ? fakeStack : ExceptionUtils.getStackTrace(startupStack);
    }

    public void emptyCommit() {
        // Both wait timestamps are set to the commit start, so the computed wait durations come
        // out as zero.
        commitWaitStartTime = commitStartedTime;
        commitWaitDoneTime = commitWaitStartTime;
    }

}
