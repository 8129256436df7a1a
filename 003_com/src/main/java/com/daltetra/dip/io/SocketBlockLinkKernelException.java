/*
 * Exception for a failure the kernel itself reported. It carries the kernel's structured error,
 * the caller's original message as title, and optionally a log tail. The message text is extended
 * with the error's type and message. The serialized throwable and the foreign stack trace both
 * come from that error, and each has an empty or null result when no error was given.
 * getLogTailWithStackTrace merges the log tail and the stack trace into one listing.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithForeignStackTrace;
import com.daltetra.dip.exceptions.ExceptionWithSerializedThrowable;
import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.kernels.IDSSKernelBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SocketBlockLinkKernelException extends SocketBlockLinkException implements ExceptionWithSerializedThrowable, ExceptionWithForeignStackTrace {
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    /** The message given to the constructor, before the error is appended to it */
    public String title;

    private SmartLogTail logTail;

    public SocketBlockLinkKernelException(String message, SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        super(extendMessageWithError(message, error));
        this.error = error;
        this.title = message;
    }

    /**
     * Blank parts become empty strings. For example, "Failed to ack" with error type "ValueError"
     * and a blank message gives "Failed to ack : ValueError : ". A null error leaves the message
     * unchanged.
     */
    private static String extendMessageWithError(String message, SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        if (error != null) {
            return message + " : "+ StringUtils.defaultIfBlank(error.errorType, "") + " : " + StringUtils.defaultIfBlank(error.message, "");
        } else {
            return message;
        }
    }

    @Override
    public WarningsContext.SerializedThrowable getSerializedThrowable() {
        return error == null ? null : error.getSerializedThrowable();
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }

    @Override
    public SocketBlockLinkKernelException withLogTail(SmartLogTail logTail) {
        this.logTail = logTail;
        return this;
    }

    /**
     * Unlike the other overload, this one calls into the kernel: it waits on its shutdown with a
     * limit of 500, then reads its log tail.
     */
    @Override
    public SocketBlockLinkKernelException withLogTail(IDSSKernelBase kernel) {
        kernel.waitForShutdownNoException(500);
        this.logTail = kernel.getLogTail();
        return this;
    }

    public List<StackTraceElt> getForeignStackTrace() {
        return error == null ? new ArrayList<StackTraceElt>() : error.getStackTraceElts();
    }

    /**
     * Works on a deep copy, so the added lines never change the stored logTail. A blank line
     * separates the log from the foreign frames, which follow one per line. With no frames, the
     * copy is returned as is, and with no tail an empty SmartLogTail is used.
     */
    public SmartLogTail getLogTailWithStackTrace() {
        List<StackTraceElt> foreignStackTrace = getForeignStackTrace();
        SmartLogTail fullLogTail = (logTail == null ? new SmartLogTail(): JSON.deepCopy(logTail));
        if (!foreignStackTrace.isEmpty()) {
            fullLogTail.lines.add("");
            for (StackTraceElt elt: foreignStackTrace) {
                fullLogTail.lines.add(elt.getForeignRepr());
            }
        }
        return fullLogTail;
    }

}
