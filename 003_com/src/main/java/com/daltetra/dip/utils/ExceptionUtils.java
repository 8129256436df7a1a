package com.daltetra.dip.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Helpers to describe exceptions with their causes, and functional interfaces that may throw.
 */
public class ExceptionUtils {

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Exception> {
        void run() throws E;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface ThrowingBiFunction<T, U, R, E extends Exception> {
        R apply(T t, U u) throws E;
    }

    @FunctionalInterface
    public interface ThrowingPredicate<T, E extends Exception> {
        boolean test(T t) throws E;
    }

    private static RuntimeException wrap(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    /** A Predicate that rethrows the checked exceptions wrapped in a RuntimeException */
    public static <T> Predicate<T> checkedPredicate(ThrowingPredicate<T, ? extends Exception> p) {
        return t -> {
            try {
                return p.test(t);
            } catch (Exception e) {
                throw wrap(e);
            }
        };
    }

    /** A Consumer that rethrows the checked exceptions wrapped in a RuntimeException */
    public static <T> Consumer<T> checkedConsumer(ThrowingConsumer<T, ? extends Exception> c) {
        return t -> {
            try {
                c.accept(t);
            } catch (Exception e) {
                throw wrap(e);
            }
        };
    }

    /** A Function that rethrows the checked exceptions wrapped in a RuntimeException */
    public static <T, R> Function<T, R> checkedFunction(ThrowingFunction<T, R, ? extends Exception> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (Exception e) {
                throw wrap(e);
            }
        };
    }

    /** The exception and its causes, each once, outermost first */
    private static List<Throwable> chain(Throwable t) {
        List<Throwable> ret = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (t != null && seen.add(t)) {
            ret.add(t);
            t = t.getCause();
        }
        return ret;
    }

    /** "ClassName: message", or the class name alone when there is no message */
    public static String formatMessage(Throwable t) {
        String message = t.getMessage();
        if (message == null) {
            return t.getClass().getSimpleName();
        }
        return t.getClass().getSimpleName() + ": " + message;
    }

    /**
     * The message of the exception followed by those of its causes, leaving out a cause whose
     * message is already included (as when an exception wraps its cause's toString).
     */
    public static String getMessageWithCauses(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Throwable c : chain(t)) {
            String formatted = formatMessage(c);
            if (sb.length() == 0) {
                sb.append(c.getMessage() != null ? c.getMessage() : formatted);
            } else if (c.getMessage() == null || !sb.toString().contains(c.getMessage())) {
                sb.append(", caused by: ").append(formatted);
            }
        }
        return sb.toString();
    }

    /** {@link #getMessageWithCauses}, each message passed through the sanitizer (to hide credentials, say) */
    public static String getMessageWithCauses(Throwable t, Function<String, String> sanitizer) {
        return sanitizer.apply(getMessageWithCauses(t));
    }

    /** {@link #getMessageWithCauses} as HTML, one cause a line */
    public static String getMessageWithCausesHTML(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Throwable c : chain(t)) {
            if (sb.length() == 0) {
                sb.append(StringEscapeUtils.escapeHtml4(c.getMessage() != null ? c.getMessage() : formatMessage(c)));
            } else if (c.getMessage() == null || !sb.toString().contains(StringEscapeUtils.escapeHtml4(c.getMessage()))) {
                sb.append("<br/>caused by: ").append(StringEscapeUtils.escapeHtml4(formatMessage(c)));
            }
        }
        return sb.toString();
    }

    /** The message followed by the causes of the exception */
    public static String appendCause(String message, Throwable t) {
        if (t == null) {
            return message;
        }
        String causes = getMessageWithCauses(t);
        if (message == null || message.isEmpty()) {
            return causes;
        }
        return message.contains(causes) ? message : message + ", caused by: " + causes;
    }

    /** The messages of the exception and of its chained SQL exceptions (getNextException) */
    public static String getMessageWithSQLNest(Throwable t) {
        StringBuilder sb = new StringBuilder(getMessageWithCauses(t));
        if (t instanceof SQLException) {
            Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            seen.add(t);
            SQLException next = ((SQLException) t).getNextException();
            while (next != null && seen.add(next)) {
                sb.append(", next: ").append(getMessageWithCauses(next));
                next = next.getNextException();
            }
        }
        return sb.toString();
    }

    /** A SQLException whose message includes those of the chained SQL exceptions */
    public static SQLException newSQLExceptionWithNestedMessages(SQLException e) {
        return new SQLException(getMessageWithSQLNest(e), e.getSQLState(), e.getErrorCode(), e);
    }

    public static boolean hasCauseOfClass(Throwable t, Class<? extends Throwable> clazz) {
        for (Throwable c : chain(t)) {
            if (clazz.isInstance(c)) {
                return true;
            }
        }
        return false;
    }

    /** True if the exception or one of its causes has a message containing the given text */
    public static boolean hasCauseWithMessage(Throwable t, String text) {
        for (Throwable c : chain(t)) {
            if (c.getMessage() != null && c.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** True if the exception or one of its causes has a message matching the regular expression */
    public static boolean hasCauseWithMessageRe(Throwable t, String regex) {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        for (Throwable c : chain(t)) {
            if (c.getMessage() != null && p.matcher(c.getMessage()).matches()) {
                return true;
            }
        }
        return false;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    public static String getFullStackTrace(Throwable t) {
        return getStackTrace(t);
    }
}
