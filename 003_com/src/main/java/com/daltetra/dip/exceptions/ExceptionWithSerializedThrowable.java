package com.daltetra.dip.exceptions;

import com.daltetra.dip.warnings.WarningsContext;

/**
 * An exception that carries the serialized form of the error that caused it in another process.
 */
public interface ExceptionWithSerializedThrowable {
    WarningsContext.SerializedThrowable getSerializedThrowable();
}
