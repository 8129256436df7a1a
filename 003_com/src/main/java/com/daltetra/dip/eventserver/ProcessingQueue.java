/*
 * Fans each incoming event out to per-target handler threads. configure builds one QueueHandler
 * per entry in settings.targets, pairing a processor with its own bounded queue, then starts one
 * thread per handler. push checks each event against every handler's target settings and offers it
 * to the queues that match. configure, shutdown and all handler threads share the volatile
 * shutdown flag; handlers check it between polls. Every public method is synchronized, so push
 * waits while configure or shutdown joins the old threads.
 */
package com.daltetra.dip.eventserver;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.eventserver.targets.ConnectionPathEventTargetProcessor;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.processors.AbstractProcessor;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessingQueue {

    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private PasswordEncryptionService symetricCryptoService;

    /**
     * Written under the object lock but read by handler threads without it, so it is volatile to
     * make each write visible to them.
     */
    private volatile boolean shutdown;

    private EventServerSettings settings;

    /**
     * configure sets these fields before the thread starts, and Thread.start makes them visible to
     * the new thread.
     */
    public class QueueHandler implements Runnable {
        String name;
        AbstractProcessor<Event> processor;
        ConnectionPathTargetProcessorSettings targetSettings;
        LinkedBlockingQueue<Event> inQueue;

        @Override
        public void run() {

            Thread.currentThread().setName("QueueHandler-" + name);

            logger.info("Processing queue starting up for "+ name);

            while (true) {

                if (shutdown) {
                    break;
                }

                Event req = null;
                try {
                    // The 2000 ms timeout bounds how long an idle handler takes to notice the stop
                    // flag; a busy handler also finishes its current event first.
                    req = inQueue.poll(2000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt does not end the thread; only the shutdown flag does.
                    continue;
                }

                if (req == null) {
                    continue;
                }

                // A failing event is counted on the processFailed meter and logged, and the loop
                // goes on, so one bad event does not stop the handler.
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.eventserver.queuehandler."+name+".process")) {
                    processor.process(req);
                } catch (Exception e) {
                    DSSMetrics.registry().meter("dku.eventserver.queuehandler."+name+".processFailed").mark();
                    logger.warn("Processing error", e);
                }
            }

            // Events still in inQueue when the flag is seen are not processed. processor.shutdown
            // runs on this thread, so the join in configure or shutdown also waits for it.
            logger.info("Processing queue thread for "+ name + " shutting down");
            try {
                processor.shutdown();
            } catch (Exception e) {
                logger.error("Failed to shutdown processing queue", e);
            }
        }
    }

    /**
     * Handlers and their threads are only read or changed inside synchronized methods.
     */
    private List<QueueHandler> handlers = new ArrayList<>();
    private List<Thread> threads = new ArrayList<>();

    @PostConstruct
    public void init() throws Exception {
        logger.info("Starting Processing queue");

        GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafeAutoTXN();

        configure(gs.eventServerSettings);
    }

    /**
     * Leaves the flag set and the lists in place; a later configure clears the lists and resets
     * the flag.
     */
    public synchronized void shutdown() {
        logger.info("Stopping "+threads.size()+" existing threads");

        shutdown = true;

        for (Thread t : threads) {
            try {
                // An interrupted join is swallowed and the loop moves to the next thread, so that
                // thread may still be running when this method returns.
                t.join();
            } catch (InterruptedException e) {
                // no-op
            }
        }

        logger.info("Shutdown complete");
    }

    public synchronized void configure(EventServerSettings newSettings) throws Exception {

        logger.info("Reconfiguring server");

        logger.info("Stopping "+threads.size()+" existing threads");

        shutdown = true;

        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // no-op
            }
        }

        logger.info("Previous configuration unloaded");
        // The flag must be false before the new threads start; otherwise each would exit on its
        // first check.
        shutdown = false;

        threads.clear();
        handlers.clear();

        logger.info("Loading new settings");

        settings = (EventServerSettings)JSON.deepCopy(newSettings);

        NodesDirectory directory = ((NodesDirectoryService) SpringUtils.getBean(NodesDirectoryService.class)).getNodesDirectory_AutoTXN();
        // Example: with the directory enabled, the current node flagged and three nodes listed,
        // three keys are appended to the existing eventsAuthenticationKeys, and authentication
        // becomes required whatever the stored value was.
        if (directory.enabled && directory.getCurrentNode().configureEventServer) {
            logger.info("Autoconfiguring authentication from nodes directory");
            directory.nodes.stream().map(nr -> new EventServerSettings.EventServerAuthKey(nr.eventServerAuthKey)).forEach(settings.eventsAuthenticationKeys::add);
            settings.requireAuthenticationForEvents = true;
        }

        settings.decryptFields(symetricCryptoService);


        // i counts targets from 1, so the second file-like target is named
        // "target-ConnectionPathEventTargetProcessor-2".
        int i=0;
        try {
        for (ConnectionPathTargetProcessorSettings targetSettings : settings.targets) {
            i++;
            AbstractProcessor<Event> processor = null;

            switch (targetSettings.type) {
                case FILE_LIKE_CONNECTION_PATH:
                    AbstractProcessor<Event> cpt = new ConnectionPathEventTargetProcessor(targetSettings);
                    cpt.init();
                    processor = cpt;
                    break;
                default:
                    // By this point the old threads are stopped and the lists cleared. Handlers
                    // built earlier in this loop have their processors shut down and are dropped
                    // unstarted, leaving no handlers.
                    throw new Error("unhandled");
            }

            logger.info("Initialized "+processor);

            QueueHandler queueHandler = new QueueHandler();
            queueHandler.name = "target-"+processor.getClass().getSimpleName()+ "-"+i;
            // Each handler gets its own queue of capacity queueSize. LinkedBlockingQueue throws
            // IllegalArgumentException for a capacity below 1, and that lands in the catch below.
            queueHandler.inQueue = new LinkedBlockingQueue<Event>(settings.queueSize);
            queueHandler.processor = processor;
            queueHandler.targetSettings = targetSettings;
            handlers.add(queueHandler);
        }
        } catch (Exception | Error e) {
            // The catch also covers Error, so the default branch's Error gets the same cleanup as
            // a failure in processor init or queue creation. The new settings are already in place
            // for getSettings, and push matches no handler until a later configure succeeds.
            for (QueueHandler handler : handlers) {
                try {
                    handler.processor.shutdown();
                } catch (Exception e2) {
                    logger.error("Failed to shutdown processor " + handler.name, e2);
                }
            }
            handlers.clear();
            throw e;
        }

        // Threads start only after every handler has been built, so a failure above leaves no
        // thread running.
        for (Runnable runnable : handlers)  {
            Thread thread  = new Thread(runnable);
            threads.add(thread);
            thread.start();
        }

        logger.info("All handlers have started");
    }

    public synchronized EventServerSettings getSettings() {
        // Returns the field itself, which is replaced by each configure.
        return settings;
    }

    /**
     * Holding the lock keeps the handler list stable while the event is fanned out; each matching
     * handler gets the same Event object.
     */
    public synchronized void push(Event req) {
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.eventserver.events.enqueue")) {
            if (logger.isTraceEnabled()) {
                logger.trace("enqueue on " + handlers.size() + " handlers");
            }
            for (QueueHandler handler : handlers) {
                try {
                    // A filter other than ALL passes only listed values. Example: with topics
                    // ["a","b"], an event with topic "c" skips this handler but can still reach
                    // others.
                    if (handler.targetSettings.topicsFiltering != TopicsFiltering.ALL && !handler.targetSettings.topics.contains(req.topic)) {
                        continue;
                    }
                    if (handler.targetSettings.routingKeysFiltering != RoutingKeyFiltering.ALL && !handler.targetSettings.routingKeys.contains(req.routingKey)) {
                        continue;
                    }
                    // A blank requiredAuthKey means no key check. Otherwise usedAuthKey must equal
                    // it exactly, so an event with a null key is rejected.
                    if (StringUtils.isNotBlank(handler.targetSettings.requiredAuthKey) && !handler.targetSettings.requiredAuthKey.equals(req.usedAuthKey)) {
                        logger.warn("Handler " + handler.name + " rejected event with bad authentication key");
                        continue;
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("Event matched for handler " + handler.name);
                    }
                    // On a full queue the offer waits up to 5 ms, then gives up and counts
                    // lostInQueue. The lock is held meanwhile, so each full matching queue can add
                    // up to 5 ms to this call.
                    boolean success = handler.inQueue.offer(req, 5, TimeUnit.MILLISECONDS);
                    if (success) {
                        DSSMetrics.registry().meter("dku.eventserver.handlers." + handler.name + ".queued").mark();
                    } else {
                        DSSMetrics.registry().meter("dku.eventserver.handlers." + handler.name + ".lostInQueue").mark();
                    }
                } catch (Exception e) {
                    // Any exception drops the event for this handler only; the loop continues with
                    // the remaining handlers.
                    DSSMetrics.registry().meter("dku.eventserver.handlers." + handler.name + ".lostInQueue").mark();
                }
            }
        }
    }

    private static final Logger logger = Logger.getLogger("dku.eventserver.queue");
}
