/*
 * Keeps a stack of context strings for each thread and puts it, oldest entry first, in front of
 * the messages of the exceptions its factory methods build, so that an error deep in a job names
 * where it happened. push and pop change only this stack. pushWithNDC also pushes onto the log4j
 * NDC and returns an AutoCloseable whose first close pops both, for use in try-with-resources.
 * Each push needs one matching pop on the same thread, because nothing else clears the stack. The
 * check methods throw the IllegalArgumentException variant when their condition is false.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.PivotMissingColumnException;
import com.daltetra.dip.exceptions.PivotMissingContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.NDC;

/**
 * A per-thread stack of context strings ("dataset X", "column Y", ...) that prefixes the messages
 * of the exceptions built here, so that an error tells where it happened. The *WithNDC variants
 * also push the context on the log4j NDC, so that log lines carry it too.
 */
public class ErrorContext {
    /**
     * ArrayDeque.push adds at the head, so the newest context is first and format walks the deque
     * backwards to print the oldest first.
     */
    private static final ThreadLocal<Deque<String>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    /** Pops the context (and the NDC) pushed by {@link ErrorContext#pushWithNDC} when closed */
    public static class ACNDC implements AutoCloseable {
        /**
         * Guards against a second close, which would otherwise pop an entry that belongs to an
         * outer scope.
         */
        private boolean closed;

        /**
         * Private, so an instance only comes from pushWithNDC and each close matches exactly one
         * push.
         */
        private ACNDC() {
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                popWithNDC();
            }
        }
    }

    public static void push(String context) {
        stack.get().push(context);
    }

    public static void pop() {
        Deque<String> s = stack.get();
        // A pop on an empty stack is ignored instead of throwing NoSuchElementException, so an
        // extra pop does not hide the exception being reported.
        if (!s.isEmpty()) {
            s.pop();
        }
    }

    public static ACNDC pushWithNDC(String context) {
        push(context);
        NDC.push(context);
        return new ACNDC();
    }

    public static void popWithNDC() {
        pop();
        // The NDC is popped even when the context stack was already empty, so both stacks must be
        // pushed together through pushWithNDC for them to stay aligned.
        NDC.pop();
    }

    /** The current context as a message prefix, such as "[dataset X > column Y] ", or "" */
    public static String format() {
        Deque<String> s = stack.get();
        if (s.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[");
        // Iterates oldest to newest. For example, pushing "dataset X" then "column Y" gives
        // "[dataset X > column Y] ", with a trailing space before the message.
        Iterator<String> it = s.descendingIterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(" > ");
            }
        }
        return sb.append("] ").toString();
    }

    private static String f(String format, Object... args) {
        // With no arguments the text is used as is, so a '%' in a plain message is not read as a
        // format specifier and cannot make String.format fail.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /* ************************* Exceptions ************************* */

    public static IllegalArgumentException iae(String message) {
        // The prefix is the context at the moment the exception is built, not when it is thrown or
        // caught.
        return new IllegalArgumentException(format() + message);
    }

    public static IllegalArgumentException iae(String message, Throwable cause) {
        return new IllegalArgumentException(format() + message, cause);
    }

    public static IllegalArgumentException iaef(String format, Object... args) {
        return iae(f(format, args));
    }

    public static IllegalArgumentException iaef(Throwable cause, String format, Object... args) {
        return iae(f(format, args), cause);
    }

    public static IllegalStateException isef(String format, Object... args) {
        return new IllegalStateException(format() + f(format, args));
    }

    public static IllegalConfigurationException ice(String message) {
        return new IllegalConfigurationException(format() + message);
    }

    public static IllegalConfigurationException icef(String format, Object... args) {
        return ice(f(format, args));
    }

    public static IOException ioe(String message) {
        return new IOException(format() + message);
    }

    public static IOException ioe(String message, Throwable cause) {
        return new IOException(format() + message, cause);
    }

    public static IOException ioef(String format, Object... args) {
        return ioe(f(format, args));
    }

    public static IOException ioef(Throwable cause, String format, Object... args) {
        return ioe(f(format, args), cause);
    }

    /**
     * Unlike the other factories, this one adds no context prefix; the column and context go to
     * the exception as they are.
     */
    public static PivotMissingColumnException pmce(String column, PivotMissingContext context) {
        return new PivotMissingColumnException(column, context);
    }

    /* ************************* Checks ************************* */

    public static void check(boolean condition, String message) {
        if (!condition) {
            throw iae(message);
        }
    }

    /**
     * The message is formatted only when the check fails, so a passing check costs no
     * String.format.
     */
    public static void check(boolean condition, String format, Object... args) {
        if (!condition) {
            throw iaef(format, args);
        }
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw iae("Unexpected null value");
        }
        return value;
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw iae(message);
        }
        return value;
    }

    public static String checkNotEmpty(String value, String what) {
        if (value == null || value.isEmpty()) {
            // what must not be null, because it is trimmed to build the message.
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static <T extends Collection<?>> T checkNotEmpty(T value, String what) {
        if (value == null || value.isEmpty()) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static <T extends Map<?, ?>> T checkNotEmpty(T value, String what) {
        if (value == null || value.isEmpty()) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static <T> T[] checkNotEmpty(T[] value, String what) {
        if (value == null || value.length == 0) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static int[] checkNotEmpty(int[] value, String what) {
        if (value == null || value.length == 0) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static float[] checkNotEmpty(float[] value, String what) {
        if (value == null || value.length == 0) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static double[] checkNotEmpty(double[] value, String what) {
        if (value == null || value.length == 0) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }

    public static String checkNotEmptyOrBlank(String value, String what) {
        // Unlike checkNotEmpty, this also rejects strings made only of whitespace, such as "  ".
        if (value == null || value.isBlank()) {
            throw iae("Missing value: " + what.trim());
        }
        return value;
    }
}
