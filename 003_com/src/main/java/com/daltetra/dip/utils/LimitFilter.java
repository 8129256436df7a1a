package com.daltetra.dip.utils;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log filter that lets the first messages through and refuses all the others, for messages that
 * could repeat without end (such as one per unparsable value).
 */
public class LimitFilter extends Filter {
    private final long limit;
    private final AtomicLong count = new AtomicLong();

    private LimitFilter(long limit) {
        this.limit = limit;
    }

    public static LimitFilter withLimit(long limit) {
        return new LimitFilter(limit);
    }

    @Override
    public int decide(LoggingEvent event) {
        return count.incrementAndGet() <= limit ? Filter.NEUTRAL : Filter.DENY;
    }
}
