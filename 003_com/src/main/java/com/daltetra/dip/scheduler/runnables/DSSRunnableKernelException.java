/*
 * Checked exception that keeps the failure's message and cause, plus a log tail that catchers can
 * read.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.utils.SmartLogTail;

public class DSSRunnableKernelException extends Exception{
    private static final long serialVersionUID = 1L;
    public SmartLogTail logTail;

    public DSSRunnableKernelException(String msg, Exception e, SmartLogTail logTail) {
        super(msg, e);
        this.logTail = logTail;
    }
}
