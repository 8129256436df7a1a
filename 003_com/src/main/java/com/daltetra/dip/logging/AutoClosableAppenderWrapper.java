package com.daltetra.dip.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

/**
 * Attaches an appender to the root logger for the duration of a try-with-resources block: it is
 * detached and closed on close. Which events it records is up to the appender's own filters.
 */
public class AutoClosableAppenderWrapper implements AutoCloseable {
    private final Appender appender;

    public AutoClosableAppenderWrapper(Appender appender) {
        this.appender = appender;
        Logger.getRootLogger().addAppender(appender);
    }

    @Override
    public void close() {
        Logger.getRootLogger().removeAppender(appender);
        appender.close();
    }
}
