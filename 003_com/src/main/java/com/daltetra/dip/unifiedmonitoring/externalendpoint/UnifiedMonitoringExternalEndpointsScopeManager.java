/*
 * Fetches activity metrics for all endpoints of one scope, with one manager class per platform,
 * each typed to the matching scope subclass returned by that scope's getScopeManager. Four
 * managers take a metrics-fetching service from the Spring context in their constructor and
 * forward each call to it. The Snowpark manager needs no service and returns an empty None result,
 * matching its scope reporting activity monitoring as unsupported.
 */
package com.daltetra.dip.unifiedmonitoring.externalendpoint;

import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.AzureMLActivityMetricsFetchingService;
import com.daltetra.dip.deployer.apideployer.monitoring.DatabricksActivityMetricsFetchingService;
import com.daltetra.dip.deployer.apideployer.monitoring.SageMakerActivityMetricsFetchingService;
import com.daltetra.dip.deployer.apideployer.monitoring.VertexAIActivityMetricsFetchingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public interface UnifiedMonitoringExternalEndpointsScopeManager <T extends UnifiedMonitoringExternalEndpointsScope>{

    /**
     * Gets the time and metrics by endpoint for every endpoint of the given scope, as the given
     * user; the timeouts are passed to the platform services that accept them.
     */
    ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
            AuthCtx authCtx,
            T externalEndpointsScope,
            int connectTimeout,
            int socketTimeout
    ) throws Exception;

    @Component
    class SageMaker implements UnifiedMonitoringExternalEndpointsScopeManager<UnifiedMonitoringExternalEndpointsScope.Sagemaker> {

        /**
         * Stays null unless the autowire call in the constructor fills it, since getScopeManager
         * creates managers with new instead of getting them from the container.
         */
        @Autowired
        private SageMakerActivityMetricsFetchingService sageMakerActivityMetricsFetchingService;

        /**
         * Autowiring here makes a manager built with new usable right away; without it the
         * forwarding call below would fail on a null service.
         */
        public SageMaker() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
                AuthCtx u,
                UnifiedMonitoringExternalEndpointsScope.Sagemaker externalEndpointsScope,
                int connectTimeout,
                int socketTimeout
        ) {
            return sageMakerActivityMetricsFetchingService.getScopeActivityMetrics_NT(u, externalEndpointsScope, connectTimeout, socketTimeout);
        }
    }
    @Component
    class AzureML implements UnifiedMonitoringExternalEndpointsScopeManager<UnifiedMonitoringExternalEndpointsScope.AzureML> {

        @Autowired
        private AzureMLActivityMetricsFetchingService azureMLActivityMetricsFetchingService;

        public AzureML() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
                AuthCtx u,
                UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope,
                int connectTimeout,
                int socketTimeout
        ) {
            return azureMLActivityMetricsFetchingService.getScopeActivityMetrics_NT(u, externalEndpointsScope, connectTimeout, socketTimeout);
        }
    }
    @Component
    class VertexAI implements UnifiedMonitoringExternalEndpointsScopeManager<UnifiedMonitoringExternalEndpointsScope.VertexAI> {

        @Autowired
        private VertexAIActivityMetricsFetchingService vertexAiActivityMetricsFetchingService;

        public VertexAI() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
                AuthCtx u,
                UnifiedMonitoringExternalEndpointsScope.VertexAI externalEndpointsScope,
                int connectTimeout,
                int socketTimeout
        ) {
            // The Vertex AI service is called with only the user and scope; the connect and socket
            // timeouts are not passed on.
            return vertexAiActivityMetricsFetchingService.getScopeActivityMetrics_NT(u, externalEndpointsScope);
        }
    }
    @Component
    class Databricks implements UnifiedMonitoringExternalEndpointsScopeManager<UnifiedMonitoringExternalEndpointsScope.Databricks> {

        @Autowired
        private DatabricksActivityMetricsFetchingService databricksActivityMetricsFetchingService;

        public Databricks() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
                AuthCtx u,
                UnifiedMonitoringExternalEndpointsScope.Databricks externalEndpointsScope,
                int connectTimeout,
                int socketTimeout
        ) throws Exception {
            return databricksActivityMetricsFetchingService.getScopeActivityMetrics_NT(u, externalEndpointsScope, connectTimeout, socketTimeout);
        }
    }
    @Component
    class Snowpark implements UnifiedMonitoringExternalEndpointsScopeManager<UnifiedMonitoringExternalEndpointsScope.Snowpark> {

        /**
         * No service is injected because no metrics are fetched for this platform.
         */
        public Snowpark() {}

        @Override
        public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
                AuthCtx u,
                UnifiedMonitoringExternalEndpointsScope.Snowpark externalEndpointsScope,
                int connectTimeout,
                int socketTimeout
        ) throws Exception {
            // Always returns the None result, whatever the scope or timeouts.
            return new ActivityMetric.TimeAndMetricsByEndpoint.None();
        }
    }
}
