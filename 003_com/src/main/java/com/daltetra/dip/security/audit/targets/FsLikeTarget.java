/*
 * Sends audit objects to an object-storage or filesystem connection path through a bounded queue
 * and one background thread. The constructor turns the target settings into connection-path
 * processor settings and starts the queue, which creates a ConnectionPathAuditTargetProcessor and
 * a thread to drain it. handle stamps a copy of each object with its topic, routing key and time,
 * then pushes it. push filters by topic and routing key and drops the object when the queue stays
 * full. shutdown stops the thread, which then shuts the processor down.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.processors.AbstractProcessor;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class FsLikeTarget extends AuditTarget {
    /**
     * Generated once per class load, so every file-like target built in this JVM gets the same
     * node folder, and a new process gets a different one.
     */
    private static final String RANDOM_NODE_FOLDER = UUID.randomUUID().toString();

    private final FsLikeTargetSettings settings;
    private final DKULogger logger = DKULogger.getLogger("dku.auditmechanism.fsLikeTarget");
    private final ProcessingQueue processingQueue = new ProcessingQueue();

    public FsLikeTarget(FsLikeTargetSettings settings_) throws IOException, DKUSecurityException, CodedException {
        logger.info("Building an object storage (or filesystem) audit target");

        settings = settings_;
        baseSettings = settings_;

        ConnectionPathTargetProcessorSettings serverTargetSettings = getProcessorSettings(settings);
        processingQueue.initialize(serverTargetSettings);
    }

    /**
     * Copies the filtering, location, partitioning, flush and folder options one by one; the
     * target type is fixed to a file-like connection path.
     */
    private static ConnectionPathTargetProcessorSettings getProcessorSettings(FsLikeTargetSettings settings) {
        ConnectionPathTargetProcessorSettings targetSettings = new ConnectionPathTargetProcessorSettings();
        targetSettings.topics = settings.topics;
        targetSettings.topicsFiltering = settings.topicsFiltering;
        targetSettings.routingKeys = settings.routingKeys;
        targetSettings.routingKeysFiltering = settings.routingKeysFiltering;
        targetSettings.type = ConnectionPathTargetProcessorSettings.TargetType.FILE_LIKE_CONNECTION_PATH;
        targetSettings.fileLikeConnectionName = settings.fileLikeConnectionName;
        targetSettings.fileLikePathWithinConnection = settings.fileLikePathWithinConnection;
        targetSettings.bucket = settings.bucket;
        targetSettings.partitioningPeriod = map(settings.partitioningPeriod);
        targetSettings.flushEveryBytes = settings.flushEveryBytes;
        targetSettings.flushEveryS = settings.flushEveryS;

        targetSettings.folderByTopic = settings.folderByTopic;
        targetSettings.folderByRoutingKey = settings.folderByRoutingKey;

        targetSettings.nodeFolder = RANDOM_NODE_FOLDER;

        return targetSettings;
    }

    /**
     * Any period value not listed falls back to DAY; a null period throws NullPointerException
     * from the switch.
     */
    private static TimeDimension.Period map(FsLikeTargetSettings.Period period) {
        switch (period) {
            case YEAR:
                return TimeDimension.Period.YEAR;
            case MONTH:
                return TimeDimension.Period.MONTH;
            case DAY:
                return TimeDimension.Period.DAY;
            case HOUR:
                return TimeDimension.Period.HOUR;
            default:
                return TimeDimension.Period.DAY;
        }
    }

    @Override
    public void handle(AuditObj auditObj) throws Exception {
        logger.trace(() -> "Storage audit target thread handling " + JSON.log(auditObj));
        AuditObj copy = JSON.deepCopy(auditObj);
        copy.get().addProperty("auditTopic", auditObj.topic);
        if (auditObj.routingKey != null) {
            copy.get().addProperty("auditRoutingKey", copy.routingKey);
        }
        copy.get().addProperty("timestamp", DKUDateUtils.isoFormatLocal(System.currentTimeMillis()));
        processingQueue.push(copy);
    }

    @Override
    public void shutdown() throws InterruptedException {
        processingQueue.shutdown();
    }

    private static class ProcessingQueue {

        private static final int QUEUE_SIZE = 5000;

        private static final Logger logger = Logger.getLogger("dku.auditmechanism.fsLikeTarget.queue");

        /**
         * Volatile because it is set by shutdown on the caller's thread and read in the handler
         * thread's loop.
         */
        private volatile boolean shutdown;

        private ConnectionPathTargetProcessorSettings settings;

        private @Nullable QueueHandler handler;
        private @Nullable Thread thread;

        private class QueueHandler implements Runnable {
            String name;
            AbstractProcessor<AuditObj> processor;
            LinkedBlockingQueue<AuditObj> inQueue;

            @Override
            public void run() {
                Thread.currentThread().setName("QueueHandler-" + name);
                logger.info("Processing queue starting up for " + name);
                // The loop ends only when shutdown is set; an interrupt during poll just starts
                // the next poll.
                while (!shutdown) {
                    AuditObj req;
                    try {
                        // The 2-second poll timeout bounds how long the thread can wait before it
                        // sees the shutdown flag, so shutdown's join can wait up to about 2
                        // seconds plus the time of the object in progress.
                        req = this.inQueue.poll(2000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        continue;
                    }
                    if (req == null) {
                        continue;
                    } else {
                        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.auditmechanism.fsLikeTarget.queuehandler." + this.name + ".process")) {
                            this.processor.process(req);
                        } catch (Exception e) {
                            DSSMetrics.registry().meter("dku.auditmechanism.fsLikeTarget.queuehandler." + this.name + ".processFailed").mark();
                            logger.warn("Processing error", e);
                        }
                    }
                }
                logger.info("Processing queue thread for " + this.name + " shutting down");
                try {
                    // The processor is shut down only from this thread, after the loop has ended.
                    this.processor.shutdown();
                } catch (Exception e) {
                    logger.error("Failed to shutdown processing queue", e);
                }
            }
        }

        public synchronized void shutdown() {
            logger.info("Stopping " + getClass().getSimpleName() + " existing thread");
            this.shutdown = true;
            // Nulling the handler first makes push drop new objects at once, even before the
            // thread has stopped.
            handler = null;
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
            logger.info("Shutdown complete");
        }

        public synchronized void initialize(ConnectionPathTargetProcessorSettings newSettings) throws IOException, DKUSecurityException, CodedException {
            logger.info("Loading new settings");
            this.settings = JSON.deepCopy(newSettings);
            // The processor gets newSettings, while push filters with the deepCopy stored on the
            // line above.
            AbstractProcessor<AuditObj> processor = new ConnectionPathAuditTargetProcessor(newSettings);
            processor.init();
            logger.info("Initialized " + processor);
            QueueHandler queueHandler = new QueueHandler();
            queueHandler.name = "target-" + processor.getClass().getSimpleName();
            // Bounded to QUEUE_SIZE (5000) objects; push waits at most 5 ms for room.
            queueHandler.inQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
            queueHandler.processor = processor;
            this.handler = queueHandler;
            thread = new Thread(queueHandler);
            thread.start();
            logger.info("Handler has started");
        }

        public synchronized void push(AuditObj req) {
            if (handler == null) return;
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.auditmechanism.fsLikeTarget.events.enqueue")) {
                logger.trace("enqueue on the handler");
                try {
                    // An object is queued only when its topic passes the topic filter (ALL, or the
                    // topic is in the list) and its routing key passes the routing-key filter in
                    // the same way; objects that fail the filters are neither queued nor counted.
                    if ((this.settings.topicsFiltering == TopicsFiltering.ALL || this.settings.topics.contains(req.topic)) && (this.settings.routingKeysFiltering == RoutingKeyFiltering.ALL || this.settings.routingKeys.contains(req.routingKey))) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Event matched for handler " + handler.name);
                        }
                        // With 5000 objects already waiting, offer waits 5 ms and returns false;
                        // the object is then dropped and counted as lostInQueue.
                        boolean success = this.handler.inQueue.offer(req, 5, TimeUnit.MILLISECONDS);
                        if (success) {
                            DSSMetrics.registry().meter("dku.auditmechanism.fsLikeTarget.handler." + this.handler.name + ".queued").mark();
                        } else {
                            DSSMetrics.registry().meter("dku.auditmechanism.fsLikeTarget.handler." + this.handler.name + ".lostInQueue").mark();
                        }
                    }
                } catch (Exception e) {
                    // Any exception while filtering or offering is also counted as lostInQueue,
                    // and the object is dropped.
                    DSSMetrics.registry().meter("dku.auditmechanism.fsLikeTarget.handler." + this.handler.name + ".lostInQueue").mark();
                }
            }
        }
    }

}
