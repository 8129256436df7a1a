/*
 * Times an action and traces its start and end. A subclass calls init, which opens a metric timer
 * and, at trace level, logs a start message with a stack trace. close logs the end message and
 * stops the timer. init must run before close, because close uses the logger and timer that init
 * sets.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.DSSMetrics;

import java.io.Closeable;

public abstract class DKUTracedAction implements Closeable {
    private DKULogger logger;
    private String msg;
    private DSSMetrics.TimeCtx tctx;
    private String msgPrefix;

    protected void init(DKULogger logger, String metricNamePrefix, String msgPrefix, Object... objects) {
        this.logger = logger;
        this.msgPrefix = msgPrefix;

        String metricName = metricNamePrefix;

        // The first object names the metric: prefix "dku.x" with objects ("read", path) gives
        // "dku.x.read", and no objects gives "dku.x.unknown".
        if(objects.length > 0) {
            metricName += "." + objects[0].toString();
        } else {
            metricName += ".unknown";
        }
        tctx = DSSMetrics.timeCtx(metricName);

        // Avoid computing the message unless we're in trace mode
        if(logger.isTraceEnabled()) {
            msg = "";
            for(Object o : objects) {
                if(msg.length() > 0) {
                    msg += " ";
                }
                if(o == null) {
                    msg += "null";
                } else {
                    msg += o.toString();
                }
            }
            // The exception is thrown and caught only so the start trace carries the current
            // stack.
            try { 
                throw new Exception(); 
            } catch(Exception e) {
                logger.trace(() -> msgPrefix + " Start: " + msg, e);
            }
        }
    }

    @Override
    public void close() {
        logger.trace(() -> msgPrefix + " End: " + msg);
        tctx.close();
    }
}
