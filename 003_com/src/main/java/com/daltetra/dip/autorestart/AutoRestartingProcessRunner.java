/*
 * Abstract base for a process run that can be restarted: subclasses supply run, stop, pid lookup
 * and log tail retrieval. Each instance stamps attemptId at construction with the current local
 * time in a file-name-friendly format. Two nested checked exceptions each keep a SmartLogTail next
 * to their message and cause, and expose it through ExceptionWithLogTail.
 */
package com.daltetra.dip.autorestart;

import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

public abstract class AutoRestartingProcessRunner {
    public final String attemptId;

    protected AutoRestartingProcessRunner() {
        // Taken in the constructor, so the id reflects when this runner object was created, not
        // when run is later called.
        attemptId = DKUDateUtils.isoFormatFileFriendlyLocalNow();
    }

    public static class BackendStartFailedException extends Exception implements ExceptionWithLogTail {
        public BackendStartFailedException(String message, Throwable cause, SmartLogTail logTail) {
            super(message, cause);
            this.logTail = logTail;
        }

        private static final long serialVersionUID = 1L;
        private final SmartLogTail logTail;

        @Override
        public SmartLogTail getLogTail() {
            return logTail;
        }
    }

    public static class BackendDiedException extends Exception implements ExceptionWithLogTail {
        public BackendDiedException(String message, Throwable cause, SmartLogTail logTail) {
            super(message, cause);
            this.logTail = logTail;
        }

        private static final long serialVersionUID = 1L;
        private final SmartLogTail logTail;

        @Override
        public SmartLogTail getLogTail() {
            return logTail;
        }
    }

    public abstract void run() throws Exception;

    /**
     * Boxed Integer, so implementations may return null.
     */
    public abstract Integer getPid();

    public abstract SmartLogTail getLogTail() throws IOException;

    public abstract void stop();
}
