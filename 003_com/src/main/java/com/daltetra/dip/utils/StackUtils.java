package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Views of stack traces, for reports of slow or suspicious code.
 */
public class StackUtils {

    /**
     * The frames that called className.methodName (the frames below its last occurrence), at most
     * limit of them; the whole stack (at most limit) if the method is not in it.
     */
    public static List<StackTraceElement> getStackFrom(StackTraceElement[] stack, String className, String methodName, int limit) {
        int start = 0;
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals(methodName)) {
                start = i + 1;
            }
        }
        List<StackTraceElement> ret = new ArrayList<>();
        for (int i = start; i < stack.length && ret.size() < limit; i++) {
            ret.add(stack[i]);
        }
        return ret;
    }

    /**
     * Like {@link #getStackFrom}, keeping only the frames of the product's own code, so that the
     * same call site gives the same stack whatever the libraries and threads around it.
     */
    public static List<StackTraceElement> getShortStackForDeduplication(StackTraceElement[] stack, String className, String methodName, int limit) {
        List<StackTraceElement> ret = new ArrayList<>();
        for (StackTraceElement e : getStackFrom(stack, className, methodName, Integer.MAX_VALUE)) {
            if (e.getClassName().startsWith("com.daltetra.")) {
                ret.add(e);
                if (ret.size() >= limit) {
                    break;
                }
            }
        }
        return ret;
    }

    /** One "at frame" line per frame, indented, as in a printed stack trace */
    public static String getHumanStack(List<StackTraceElement> stack) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : stack) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    /** The frames, one per line */
    public static String getStringStack(List<StackTraceElement> stack) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : stack) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e);
        }
        return sb.toString();
    }
}
