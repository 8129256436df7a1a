/*
 * Runs a daemon Timer that periodically removes Hadoop S3A metrics sources from the S3A
 * instrumentation's metrics system. startCleanupThreadIfNeeded sets up the timer once, loads the
 * S3AInstrumentation class by name and, if the configured period is positive, schedules execute at
 * that fixed period. execute reaches the static metricsSystem field and the allSources map of
 * MetricsSystemImpl through reflection. It then unregisters and closes every source whose name
 * starts with S3AMetrics.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hadoop.metrics2.impl.MetricsSystemImpl;
import org.apache.log4j.Logger;

/**
 * Periodically unregisters and closes the S3AInstrumentation metrics sources
 */
public class CleanS3AInstrumentationsTask {
    // These two static fields are updated within a synchronized method
    private static Timer expirationTimer = null;
    private static Class<?> s3aInstrumentationClazz = null;

    public static synchronized void startCleanupThreadIfNeeded() {
        // expirationTimer is assigned before the class lookup and the period check. After a failed
        // lookup or a disabled period it stays non-null, so later calls return without retrying.
        if (expirationTimer == null) {
            expirationTimer = new Timer("S3AInstrumentation-cleanup", true);
            try {
                s3aInstrumentationClazz = Class.forName("org.apache.hadoop.fs.s3a.S3AInstrumentation");
            } catch (Throwable t) {
                logger.debug("Cannot load S3AInstrumentation (" + ExceptionUtils.getMessageWithCauses(t) + "), not scheduling cleanup");
                return;
            }
            assert s3aInstrumentationClazz != null;
            int periodSeconds = ApplicationConfigurator.getParams().getIntParam("dku.maintenance.clean-s3a-instrumentation.periodS", 300);
            if (periodSeconds <= 0) {
                logger.info("Cleanup of S3AInstrumentation instances is disabled");
                return;
            } else {
                // Multiplying by a long keeps large periods from overflowing int. The default 300
                // s gives 300,000 ms, used as both the initial delay and the period.
                long delay = periodSeconds * 1000L;
                logger.info("Starting S3AInstrumentation cleanup with delay " + delay + " ms");
                expirationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logger.info("Performing routine cleanup of S3AInstrumentation instances");
                        new CleanS3AInstrumentationsTask().execute();
                    }
                }, delay, delay);
            }
        }
    }

    /**
     * Returns at once when the class was never loaded, which is also the case for a direct call
     * before startCleanupThreadIfNeeded.
     */
    public void execute() {
        if (s3aInstrumentationClazz == null) {
            return;
        }
        // Everything is caught as Throwable, since an exception escaping a TimerTask would end the
        // Timer thread and cancel all later runs.
        try {
            // equivalent to MetricsSystemImpl metricsSystem = S3AInstrumentation.metricsSystem
            Field metricsSystemField = s3aInstrumentationClazz.getDeclaredField("metricsSystem");
            metricsSystemField.setAccessible(true);
            // get(null) reads the field as static. A null value means the metrics system has not
            // been created yet.
            MetricsSystemImpl metricsSystem = (MetricsSystemImpl) metricsSystemField.get(null);
            if (metricsSystem == null) {
                logger.debug("S3AInstrumentation's metricsSystem is not yet instantiated, no cleanup to do");
                return;
            }

            // Compare against the class loaded by name at runtime
            if (!Class.forName("org.apache.hadoop.metrics2.impl.MetricsSystemImpl").isAssignableFrom(metricsSystem.getClass())) {
                logger.warn("Metrics system of unexpected type " + metricsSystem.getClass().getCanonicalName() + " , trying to get allSources field");
            }

            logger.debug("Got metricsSystem=" + metricsSystem + " , going for the allSources map");
            Field allSourcesField = MetricsSystemImpl.class.getDeclaredField("allSources");
            allSourcesField.setAccessible(true);

            Map<String, Object> allSources;
            // The map is copied while holding the metrics system's monitor, so the loop iterates a
            // private snapshot and unregisterSource can change the live map without disturbing the
            // iteration.
            synchronized (metricsSystem) {
                allSources = (Map<String, Object>) allSourcesField.get(metricsSystem);
                allSources = Maps.newHashMap(allSources);
            }
            int unregistered = 0;

            for (Map.Entry<String, Object> sourceEntry : allSources.entrySet()) {
                String sourceName = sourceEntry.getKey();
                if (sourceName.startsWith("S3AMetrics")) {

                    try {
                        metricsSystem.unregisterSource(sourceName);
                        // unregistered counts only successful unregistrations, and the close below
                        // is attempted even when unregistering failed.
                        unregistered++;
                    } catch (Exception e) {
                        logger.warn("Unable to unregister", e);
                    }

                    // Also close the source itself when possible
                    Object source = sourceEntry.getValue();
                    if (source instanceof AutoCloseable) {
                        try {
                            ((AutoCloseable) source).close();
                        } catch (Exception e) {
                            logger.warn("Unable to close the instrumentation", e);
                        }
                    }
                }
            }
            logger.info("Unregistered " + unregistered + " sources");
        } catch (Throwable t) {
            logger.error("Failed to cleanup S3AInstrumentation instances", t);
        }
    }

    private static final Logger logger = Logger.getLogger("dku.fs.s3.cleanup");
}
