/*
 * Runs once at startup and, when enabled by configuration, lists the datasets, recipes and
 * analyses of every valid project and discards the results, so only the side effects of those
 * listings matter. Project keys are read in one short read transaction. Each project then becomes
 * one task on a fixed thread pool, and each task opens its own read transaction. The startup
 * thread blocks until the pool drains, then optionally computes the global flow graph in a further
 * read transaction. Both steps are off unless their boolean parameters are set.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CachesPreloadingService {
    private static final DKULogger logger = DKULogger.getLogger("dku.services.cachePreload");

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private FlowGraphService flowGraphService;

    /**
     * Spring calls this after the fields are injected, on the thread that creates the bean, so
     * bean creation waits until the whole preload has finished.
     */
    @PostConstruct
    public void start() throws IOException {
        DKULogger.startCurrentCall();
        try {
            Params params = ApplicationConfigurator.getParams();
            boolean preloadConfig = params.getBoolParam("dku.caching.preloadConfig", false);
            if (preloadConfig) {
                logger.info("Preloading configuration");
                // Pool size defaults to 3: with 10 projects, at most 3 are loaded at the same time
                // and the other 7 wait in the executor queue.
                int configPreloadThreads = params.getIntParam("dku.caching.configPreloadThreads", 3);
                ExecutorService es = Executors.newFixedThreadPool(configPreloadThreads, new ThreadFactoryBuilder().setNameFormat("ObjectCachePreload-%d").build());

                List<String> projectKeys = new ArrayList<>();
                // The listing transaction is closed before any task is submitted, so the workers
                // never share it.
                try(Transaction t = transactionService.beginRead()) {
                    projectKeys = projectsDAO.listValidProjectKeys();
                }
                for (String projectKey: projectKeys) {
                    // The returned Future is discarded, so an exception thrown by one project's
                    // task stays inside that Future. It is not rethrown here and does not stop the
                    // other projects.
                    es.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Each worker thread starts and ends its own logging call scope,
                            // separate from the one opened by start().
                            DKULogger.startCurrentCall();
                            logger.infoV("Preload %s: starting", projectKey);

                            // Datasets, recipes and analyses of one project are read inside the
                            // same read transaction on the worker thread.
                            try(Transaction t = transactionService.beginRead()) {
                                datasetsDAO.listUnsafe(projectKey);
                                logger.infoV("Preload %s: datasets loaded", projectKey);
                                recipesDAO.listUnsafe(projectKey);
                                logger.infoV("Preload %s: recipes loaded", projectKey);
                                analysisCRUDService.listCoreUnsafe(projectKey, null);
                                logger.infoV("Preload %s: analysis loaded", projectKey);
                            }

                            logger.infoV("Preload %s: done", projectKey);
                            DKULogger.endCurrentCall();
                            return null;
                        }
                    });
                }
                logger.info("Preload: waiting for threads to finish");
                // shutdown() accepts no new tasks but still runs the queued ones. The 1000-hour
                // wait effectively blocks until every project task has finished, and its boolean
                // result is ignored.
                es.shutdown();
                try {
                    es.awaitTermination(1000, TimeUnit.HOURS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for callers. Execution still continues to the
                    // flow graph step below.
                    Thread.currentThread().interrupt();
                    logger.warn("Await failed", e);
                }
                logger.info("Preload: done");

                // Nested inside the preloadConfig branch, so this flag has no effect unless
                // preloadConfig is also true.
                if (params.getBoolParam("dku.caching.preloadFlowGraph", false)) {
                    logger.info("Preload: computing global graph");
                    try(Transaction t = transactionService.beginRead()) {
                        flowGraphService.getGlobalGraphUnsafe(true);
                    }
                    logger.info("Preload: got global graph");
                }
            }
        } finally {
            // Paired with the call at the start of the method, and reached even when an exception
            // escapes.
            DKULogger.endCurrentCall();
        }
    }
}
