package com.daltetra.dip.exceptions;

import java.util.List;

/**
 * An exception raised in foreign code (a Python kernel...), which carries that code's stack.
 */
public interface ExceptionWithForeignStackTrace {
    List<StackTraceElt> getForeignStackTrace();
}
