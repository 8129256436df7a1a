package com.daltetra.dip.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger used throughout the product. It delegates to a log4j logger, adds printf-style variants
 * (infoV, warnV, ...) and, while a "current call" is tracked on the thread, prefixes each message
 * with the time elapsed since the call started, so that the log lines of one call can be followed.
 * It is a log4j Logger itself, so that it can stand where one is expected; it is not registered in
 * the log4j hierarchy, and hands every call to the registered logger of the same name.
 */
public class DKULogger extends Logger {
    private static final String FQCN = DKULogger.class.getName();
    private static final ThreadLocal<Long> currentCallStart = new ThreadLocal<>();

    private final Logger logger;
    private final List<Filter> filters = new CopyOnWriteArrayList<>();

    private DKULogger(Logger logger) {
        super(logger.getName());
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    @SuppressWarnings("rawtypes")
    public static DKULogger getLogger(Class clazz) {
        return new DKULogger(Logger.getLogger(clazz));
    }

    public static Logger getRealLogger(String name) {
        return Logger.getLogger(name);
    }

    /** Adds a filter that may refuse the messages of this logger (before they reach the appenders) */
    public DKULogger addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    /* ************************* Current call tracking ************************* */

    public static void startCurrentCall() {
        currentCallStart.set(System.currentTimeMillis());
    }

    public static void startCurrentCallWithExplicitStartTime(long startTime) {
        currentCallStart.set(startTime);
    }

    public static void endCurrentCall() {
        currentCallStart.remove();
    }

    /** Start of the call running on this thread, or now if no call is tracked */
    public static long getCurrentStartOrNow() {
        Long start = currentCallStart.get();
        return start != null ? start : System.currentTimeMillis();
    }

    private static Object decorate(Object message) {
        Long start = currentCallStart.get();
        if (start == null) {
            return message;
        }
        return "[ct: " + (System.currentTimeMillis() - start) + "] " + message;
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A bad format string must not break the caller: log it raw with its arguments
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            for (Object arg : args) {
                sb.append(" ").append(arg);
            }
            return sb.toString();
        }
    }

    /* ************************* Levels ************************* */

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isEnabledFor(Priority level) {
        return logger.isEnabledFor(level);
    }

    @Override
    public Level getEffectiveLevel() {
        return logger.getEffectiveLevel();
    }

    @Override
    public void setLevel(Level level) {
        logger.setLevel(level);
    }

    @Override
    public boolean getAdditivity() {
        return logger.getAdditivity();
    }

    @Override
    public void setAdditivity(boolean additive) {
        logger.setAdditivity(additive);
    }

    @Override
    public void addAppender(Appender appender) {
        logger.addAppender(appender);
    }

    @Override
    public void log(Priority level, Object message) {
        log(level, message, null);
    }

    /** Logged with this class as the logging class, so that the location info is the caller's */
    @Override
    public void log(Priority level, Object message, Throwable t) {
        if (logger.isEnabledFor(level)) {
            if (!filters.isEmpty()) {
                LoggingEvent event = new LoggingEvent(FQCN, logger, level, message, t);
                for (Filter f : filters) {
                    if (f.decide(event) == Filter.DENY) {
                        return;
                    }
                }
            }
            logger.log(FQCN, level, decorate(message), t);
        }
    }

    /* ************************* Plain messages ************************* */

    @Override
    public void trace(Object message) {
        log(Level.TRACE, message);
    }

    @Override
    public void trace(Object message, Throwable t) {
        log(Level.TRACE, message, t);
    }

    @Override
    public void debug(Object message) {
        log(Level.DEBUG, message);
    }

    @Override
    public void debug(Object message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    @Override
    public void info(Object message) {
        log(Level.INFO, message);
    }

    @Override
    public void info(Object message, Throwable t) {
        log(Level.INFO, message, t);
    }

    @Override
    public void warn(Object message) {
        log(Level.WARN, message);
    }

    @Override
    public void warn(Object message, Throwable t) {
        log(Level.WARN, message, t);
    }

    @Override
    public void error(Object message) {
        log(Level.ERROR, message);
    }

    @Override
    public void error(Object message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    @Override
    public void fatal(Object message) {
        log(Level.FATAL, message);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        log(Level.FATAL, message, t);
    }

    /** The message is only built if TRACE is enabled */
    public void trace(Supplier<?> message) {
        if (logger.isTraceEnabled()) {
            log(Level.TRACE, message.get());
        }
    }

    /** The message is only built if TRACE is enabled */
    public void trace(Supplier<?> message, Throwable t) {
        if (logger.isTraceEnabled()) {
            log(Level.TRACE, message.get(), t);
        }
    }

    /** The message is only built if DEBUG is enabled */
    public void debug(Supplier<?> message) {
        if (logger.isDebugEnabled()) {
            log(Level.DEBUG, message.get());
        }
    }

    /* ************************* Formatted messages ************************* */

    public void traceV(String format, Object... args) {
        if (logger.isTraceEnabled()) {
            log(Level.TRACE, format(format, args));
        }
    }

    public void traceV(Throwable t, String format, Object... args) {
        if (logger.isTraceEnabled()) {
            log(Level.TRACE, format(format, args), t);
        }
    }

    public void debugV(String format, Object... args) {
        if (logger.isDebugEnabled()) {
            log(Level.DEBUG, format(format, args));
        }
    }

    public void debugV(Throwable t, String format, Object... args) {
        if (logger.isDebugEnabled()) {
            log(Level.DEBUG, format(format, args), t);
        }
    }

    public void infoV(String format, Object... args) {
        if (logger.isInfoEnabled()) {
            log(Level.INFO, format(format, args));
        }
    }

    public void infoV(Throwable t, String format, Object... args) {
        if (logger.isInfoEnabled()) {
            log(Level.INFO, format(format, args), t);
        }
    }

    public void warnV(String format, Object... args) {
        if (logger.isEnabledFor(Level.WARN)) {
            log(Level.WARN, format(format, args));
        }
    }

    public void warnV(Throwable t, String format, Object... args) {
        if (logger.isEnabledFor(Level.WARN)) {
            log(Level.WARN, format(format, args), t);
        }
    }

    public void errorV(String format, Object... args) {
        if (logger.isEnabledFor(Level.ERROR)) {
            log(Level.ERROR, format(format, args));
        }
    }

    public void errorV(Throwable t, String format, Object... args) {
        if (logger.isEnabledFor(Level.ERROR)) {
            log(Level.ERROR, format(format, args), t);
        }
    }
}
