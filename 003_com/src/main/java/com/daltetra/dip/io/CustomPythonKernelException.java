package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.utils.SmartLogTail;

/**
 * A failure of custom Python code run in a kernel, with the log tail of the kernel.
 */
public class CustomPythonKernelException extends RuntimeException implements ExceptionWithLogTail {
    private static final long serialVersionUID = 1L;

    public SmartLogTail logTail;

    public CustomPythonKernelException(String message, Exception cause, SmartLogTail logTail) {
        super(message, cause);
        this.logTail = logTail;
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }
}
