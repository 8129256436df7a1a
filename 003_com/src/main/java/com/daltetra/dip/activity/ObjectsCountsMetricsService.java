/*
 * Publishes two metrics in the shared metrics registry: the approximate total number of datasets
 * and of recipes across all projects. init runs after injection, reads the enable flag and the
 * refresh delay, and registers one anonymous ProjectGaugeCounter per object kind. Each gauge's
 * loadValue lists project keys in a read transaction and sums countForProject over them. The gauge
 * recomputes this only after its cached value expires.
 */
package com.daltetra.dip.activity;

import com.codahale.metrics.CachedGauge;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.Params;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service responsible for counting objects distribution
 */
@Service
public class ObjectsCountsMetricsService {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ProjectsService projectsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * An inner class, so loadValue can reach the injected services; subclasses supply only the
     * per-project count.
     */
    private abstract class ProjectGaugeCounter extends CachedGauge<Integer> {
        protected ProjectGaugeCounter(long timeout) {
            super(timeout, TimeUnit.SECONDS);
        }

        @Override
        public Integer loadValue() {
            try (Transaction t = transactionService.beginRead()) {
                int count = 0;
                for (String key : projectsDAO.listKeys()) {
                    count += countForProject(key);
                }
                return count;
            }catch(Exception e){
                return -1;
            }
        }

        public abstract int countForProject(String projectKey) throws IOException;
    }

    @PostConstruct
    void init() {
        Params p = ApplicationConfigurator.getParams();
        // Enabled by default; when it is disabled, no gauges are registered at all.
        if (!p.getBoolParam("dku.metrics.objectsCounts.enabled", true)){
            return;
        }

        // The delay is in seconds, with a default of 6 * 3600 = 21600, so a count is recomputed at
        // most every six hours.
        long refreshDelay = p.getLongParam("dku.metrics.objectsCounts.refreshDelayS", 6 * 3600);

        DSSMetrics.registry().register("dku.objectsCounts.global.datasets", new ProjectGaugeCounter(refreshDelay) {
            @Override
            public int countForProject(String key) throws IOException {
                return datasetsDAO.approximateCount(key);
            }
        });
        DSSMetrics.registry().register("dku.objectsCounts.global.recipes", new ProjectGaugeCounter(refreshDelay) {
            @Override
            public int countForProject(String key) throws IOException {
                return recipesDAO.approximateCount(key);
            }
        });
    }
}
