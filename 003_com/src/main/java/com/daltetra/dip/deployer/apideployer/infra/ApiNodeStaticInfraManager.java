/*
 * Checks the health of a fixed list of API nodes and collects their activity and system metrics,
 * each through an admin API client built from the node URL and its decrypted admin key. The status
 * check and activity metrics contact nodes one after another, while system metrics are fetched in
 * parallel on a small thread pool and flattened into one list. A node that fails is logged and
 * skipped, so one unreachable node never fails the whole call. The injected services are set by
 * the constructor's autowire call, which must run before any other method.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiDeploymentSystemMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.lambda.client.LambdaAdminAPIClient;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ApiNodeStaticInfraManager implements ApiNodeInfraManager {
    public ApiNodeStaticInfraManager(StaticAPIDeploymentInfra infra, DKULogger logger) {
        this.infra = infra;
        this.logger = logger;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        // Node problems become warnings or errors in this list rather than exceptions; one summary
        // message at the end reflects how many nodes counted as healthy.
        final InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Hit the API node to check that it is up.
        // If failure happen, emit a WARN as we can continue to function with only one node up
        int healthyNodes = 0;
        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            // A client is opened per node and closed by try-with-resources after each iteration,
            // using the infra-wide default timeouts rather than caller-supplied ones.
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(
                    apiNode.url,
                    passwordEncryptionService.ensureDecryptedWithConfigKey(apiNode.adminAPIKey),
                    infra.shouldTrustAllCertificates(),
                    null,
                    DeployerUtils.getInfraConnectTimeout(),
                    DeployerUtils.getInfraSocketTimeout()
            )) {
                // The reply must hold a boolean "alive" field; if it is absent or not a boolean
                // the exception drops to the outer catch and the node is not counted.
                JsonObject isAliveJson = client.isAlive(true);
                boolean healthy = isAliveJson.get("alive").getAsBoolean();
                if (healthy) {
                    healthy = true;
                } else {
                    healthy = false;
                    logger.warn("API node " + apiNode.url + ": state has been forced to \"not alive\"");
                }
                // An older node that does not report "adminChecked" still counts as healthy when
                // alive, but gets a warning asking for an upgrade.
                if (!isAliveJson.has("adminChecked")) {
                    logger.warnV("DSS Version of API node %s does not support checking of admin permissions of API key", apiNode.url);
                    messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_OLD_VERSION, "Upgrade the DSS API node at " + apiNode.url + " to verify the API key");
                } else  {
                    try {
                        // A false "adminChecked" marks the node unhealthy even when alive; a field
                        // that cannot be read as a boolean is only logged, leaving the alive state
                        // unchanged.
                        if (!isAliveJson.get("adminChecked").getAsBoolean()) {
                            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_BAD_ADMIN_APIKEY, "API key for " + apiNode.url + " is invalid");
                            healthy = false;
                        }
                    } catch (Exception e) {
                        logger.error("Error while reading adminChecked field of isAlive reply", e);
                    }
                }
                if (healthy) {
                    healthyNodes++;
                }
            } catch (Exception e) {
                logger.warn("Get Status on API node " + apiNode.url + " failed", e);
            }
        }
        // The empty case is tested first, since otherwise zero healthy nodes out of zero would be
        // reported as an error; for example 3 nodes with 1 healthy gives a warning that 2 nodes
        // are unhealthy.
        if (infra.apiNodes.isEmpty()) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_NO_APINODES, "There are no configured API nodes");
        } else if (healthyNodes == 0) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_STATIC_UNHEALTHY_NODES, "All nodes are unhealthy");
        } else if (healthyNodes < infra.apiNodes.size()) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_UNHEALTHY_NODES, "" + (infra.apiNodes.size() - healthyNodes) + "  nodes are unhealthy");
        }
        return messages;
    }

    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // Checked before any node is contacted.
        TransactionContext.assertNoAttachedTransaction();
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint m = new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();
        // Nodes are queried one after another and every node's parsed lines are merged into the
        // same result object, so a failing node adds nothing but does not stop the loop.
        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(
                    apiNode.url,
                    passwordEncryptionService.ensureDecryptedWithConfigKey(apiNode.adminAPIKey),
                    infra.shouldTrustAllCertificates(),
                    null,
                    connectTimeout,
                    socketTimeout
            )) {
                String graphitePayload = client.getActivityMetrics();
                List<ApiEndpointActivityMonitoringService.GraphiteLine> graphiteLines = apiEndpointActivityMonitoringService.parseAndCheckGraphitePayload(authCtx, graphitePayload, ActivityMonitoringSettings.Pull.class);
                apiEndpointActivityMonitoringService.mergeGraphiteLines(graphiteLines, m);
            } catch (Exception e) {
                logger.warn("Get activity metrics on API node " + apiNode.url + " failed", e);
            }
        }
        return m;
    }

    @Override
    public SystemMetric.TimeAndMetricsByDeployment getSystemMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        TransactionContext.assertNoAttachedTransaction();

        logger.traceV("Fetching system metrics from static API node infrastructure: %s", infra.id);
        // Collection time in whole seconds since the epoch, for example 1500 ms becomes 1, passed
        // on to the merge of all node lines.
        long now = DateTime.now().getMillis() / 1000L;

        List<ApiDeploymentSystemMonitoringService.GraphiteLine> graphiteLines = getSystemMetricsGraphiteLines(connectTimeout, socketTimeout);

        return ApiDeploymentSystemMonitoringService.mergeGraphiteLines(graphiteLines, now);
    }

    List<ApiDeploymentSystemMonitoringService.GraphiteLine> getSystemMetricsGraphiteLines(int connectTimeout, int socketTimeout) {
        // Returning early avoids building a thread pool of size zero, which the fixed pool factory
        // rejects.
        if (infra.apiNodes.isEmpty()) {
            return List.of();
        }

        // At most four threads: with 10 nodes, 4 run at once and the rest wait in the pool's
        // queue; with 2 nodes only 2 threads are made.
        ExecutorService executorService = Executors.newFixedThreadPool(
            Math.min(infra.apiNodes.size(), 4),
            new ThreadFactoryBuilder().setNameFormat("getSystemMetricsGraphiteLines-%d").build()
        );

        List<Future<List<ApiDeploymentSystemMonitoringService.GraphiteLine>>> futures;

        List<Callable<List<ApiDeploymentSystemMonitoringService.GraphiteLine>>> tasks = infra.apiNodes.stream()
            .map(apiNode -> taskForApiNode(apiNode, connectTimeout, socketTimeout))
            .collect(Collectors.toList());

        try {
            // invokeAll blocks until every task has finished, so each future below is complete and
            // get() does not wait.
            futures = executorService.invokeAll(tasks);
        } catch (InterruptedException e) {
            logger.warnV(e, "Failed to fetch system metrics from static API node infrastructure: %s", infra.id);
            return List.of();
        } finally {
            // Runs on both paths so the pool threads end once the tasks are done; the pool is not
            // reused across calls.
            executorService.shutdown();
        }

        // Nodes whose task returned null, after a fetch failure or an empty payload, or whose
        // future threw, are dropped; the remaining lists are concatenated in node order.
        return futures.stream()
            .map(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    // We should never get there, since the tasks shouldn't throw exceptions, but we don't want a single failed task
                    // to fail the whole thing
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .flatMap(List::stream)
            .collect(Collectors.toList());
    }

    /**
     * Fetches and parses one node's system metrics, returning null instead of throwing when the
     * request fails or the payload is empty; the parallel collector relies on that null to skip
     * the node.
     */
    @VisibleForTesting
    public List<ApiDeploymentSystemMonitoringService.GraphiteLine> getInfraSystemMetricsGraphiteLines(StaticAPIDeploymentInfra.APINodeRef apiNodeRef,
                                                                                                           int connectTimeout,
                                                                                                           int socketTimeout) {
        String graphitePayload;
        try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(
            apiNodeRef.url,
            passwordEncryptionService.ensureDecryptedWithConfigKey(apiNodeRef.adminAPIKey),
            infra.shouldTrustAllCertificates(),
            null,
            connectTimeout,
            socketTimeout
        )) {
            graphitePayload = client.getSystemMetrics();
        } catch (Exception e) {
            logger.warnV(e, "Failed to fetch system metrics from API node %s", apiNodeRef.url);
            return null;
        }

        // An empty payload is treated like a failure so the caller filters it out instead of
        // parsing nothing.
        if (StringUtils.isEmpty(graphitePayload)) {
            return null;
        }

        return apiDeploymentSystemMonitoringService.parseAndCheckGraphitePayload(graphitePayload);
    }

    /**
     * Captures the node and timeouts in a lambda so each node becomes an independent task for
     * invokeAll.
     */
    private Callable<List<ApiDeploymentSystemMonitoringService.GraphiteLine>> taskForApiNode(StaticAPIDeploymentInfra.APINodeRef apiNode, int connectTimeout, int socketTimeout) {
        return () -> getInfraSystemMetricsGraphiteLines(apiNode, connectTimeout, socketTimeout);
    }

    /**
     * Static configuration whose apiNodes list drives every loop above; each entry carries a node
     * URL and its admin API key.
     */
    private final StaticAPIDeploymentInfra infra;
    @Autowired
    private ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private ApiDeploymentSystemMonitoringService apiDeploymentSystemMonitoringService;
    private final DKULogger logger;
}
