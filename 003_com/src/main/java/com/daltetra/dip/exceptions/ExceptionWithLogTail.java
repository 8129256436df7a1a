package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.SmartLogTail;

/**
 * An exception that carries the end of the log of the process that failed.
 */
public interface ExceptionWithLogTail {
    SmartLogTail getLogTail();
}
