package com.daltetra.dip.exceptions;

/**
 * One frame of a stack trace, of Java code or of foreign code (a Python kernel...), as sent to
 * the UI.
 */
public class StackTraceElt {
    public String file;
    public String function;
    public int line;

    public StackTraceElt() {
    }

    public StackTraceElt(String file, String function, int line) {
        this.file = file;
        this.function = function;
        this.line = line;
    }

    /**
     * The frame as a line of a Python traceback: File "f.py", line 3, in g
     */
    public String getForeignRepr() {
        return "File \"" + file + "\", line " + line + ", in " + function;
    }
}
