package com.daltetra.dip.utils;

import java.util.Stack;

import org.apache.log4j.NDC;

/**
 * Hands the log4j NDC (the context shown in log lines) of a thread to the threads it starts:
 * the parent records its context with pushAll, and the child takes it with inheritNDC.
 */
public class InheritableNDC {
    private static final InheritableThreadLocal<Stack<?>> inherited = new InheritableThreadLocal<>();

    @SuppressWarnings("rawtypes")
    public static void pushAll(Stack stack) {
        inherited.set(stack);
    }

    /** Sets the NDC of this thread to the one recorded by its parent, if any */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void inheritNDC() {
        Stack<?> stack = inherited.get();
        if (stack != null) {
            NDC.inherit((Stack) stack.clone());
        }
    }
}
