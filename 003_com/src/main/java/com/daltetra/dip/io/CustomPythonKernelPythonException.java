/*
 * Checked exception that carries a serialized throwable and a log tail alongside its message and
 * cause, and returns them through the ExceptionWithLogTail and ExceptionWithSerializedThrowable
 * getters.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.exceptions.ExceptionWithSerializedThrowable;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

public class CustomPythonKernelPythonException extends Exception implements ExceptionWithLogTail, ExceptionWithSerializedThrowable {
    private static final long serialVersionUID = 1L;

    public SmartLogTail logTail;
    public WarningsContext.SerializedThrowable serializedThrowable;

    /**
     * Both extra values are stored as given, with no null check, so either getter may return null.
     */
    public CustomPythonKernelPythonException(String message, Exception e, WarningsContext.SerializedThrowable serializedThrowable, SmartLogTail logTail) {
        super(message, e);
        this.serializedThrowable = serializedThrowable;
        this.logTail = logTail;
    }

	@Override
	public SmartLogTail getLogTail() {
		return logTail;
	}

	@Override
	public WarningsContext.SerializedThrowable getSerializedThrowable() {
		return serializedThrowable;
	}
}
