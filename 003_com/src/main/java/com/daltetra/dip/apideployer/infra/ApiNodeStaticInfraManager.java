/*
 * Checks the health of, and collects activity metrics from, a fixed list of API nodes in a static
 * deployment infrastructure. Both public methods walk the configured nodes one after another. For
 * each node they open an admin client with the node's URL and its admin key, decrypted if it is
 * encrypted, and close it through try-with-resources. A failure on one node is logged as a warning
 * and the loop moves on, so results reflect only the nodes that answered.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.client.LambdaAdminAPIClient;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.google.gson.JsonObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ApiNodeStaticInfraManager implements ApiNodeInfraManager {

    /**
     * Static configuration whose apiNodes list both methods iterate; this class only reads it.
     */
    private final StaticAPIDeploymentInfra infra;

    @Autowired
    private ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    private final DKULogger logger;

    public ApiNodeStaticInfraManager(StaticAPIDeploymentInfra infra, DKULogger logger) {
        this.infra = infra;
        this.logger = logger;
        // Fills the @Autowired fields on this instance; without it both services stay null, and
        // every per-node call would throw and only be logged.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx aCtx) {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Counts nodes that answered and reported alive; a node that throws or reports false is
        // not counted.
        int healthyNodes = 0;
        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(
                    apiNode.url,
                    passwordEncryptionService.decryptIfEncrypted(apiNode.adminAPIKey),
                    infra.shouldTrustAllCertificates(),
                    null,
                    DeployerUtils.getInfraConnectTimeout(),
                    DeployerUtils.getInfraSocketTimeout())) {

                JsonObject isAliveJson = client.isAlive();
                // A missing or non-boolean "alive" member throws here, and the catch turns that
                // into a warning, so such a node counts as unhealthy.
                if (isAliveJson.get("alive").getAsBoolean()) {
                    healthyNodes++;
                } else {
                    logger.warn("API node " + apiNode.url + ": state has been forced to \"not alive\"");
                }

            } catch (Exception e) {
                logger.warn("Get Status on API node " + apiNode.url + " failed", e);
            }
        }
        // The empty case is tested first because healthyNodes is also 0 then and would otherwise
        // produce the all-unhealthy error. Example: 3 nodes with 1 healthy gives a warning that 2
        // nodes are unhealthy; 3 of 3 healthy adds no message.
        if (infra.apiNodes.isEmpty()) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_NO_APINODES, "There are no configured API nodes");
        } else if (healthyNodes == 0) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_STATIC_UNHEALTHY_NODES, "All nodes are unhealthy");
        } else if (healthyNodes < infra.apiNodes.size()) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_UNHEALTHY_NODES, (infra.apiNodes.size() - healthyNodes) + "  nodes are unhealthy");
        }
        return messages;
    }

    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(
            AuthCtx authCtx,
            int connectTimeout,
            int socketTimeout,
            String overridingConnectionName
    ) {
        // Asserts that no transaction is attached before making a network call to each node.
        TransactionContext.assertNoAttachedTransaction();
        // Single accumulator shared across nodes; each node's parsed lines are merged into it, so
        // the result combines every node that answered.
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();
        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            // Uses the caller's timeouts, unlike the status check, which takes the deployer's
            // infra defaults.
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(
                    apiNode.url,
                    passwordEncryptionService.decryptIfEncrypted(apiNode.adminAPIKey),
                    infra.shouldTrustAllCertificates(),
                    null,
                    connectTimeout,
                    socketTimeout)
            ) {
                String graphitePayload = client.getActivityMetrics();
                // Parses the Graphite-format text and checks it against the pull monitoring mode;
                // if parsing or checking fails, only this node's metrics are skipped.
                List<ApiEndpointActivityMonitoringService.GraphiteLine> graphiteLines = apiEndpointActivityMonitoringService.parseAndCheckGraphitePayload(
                        authCtx,
                        graphitePayload,
                        ActivityMonitoringSettings.Pull.class
                );
                apiEndpointActivityMonitoringService.mergeGraphiteLines(graphiteLines, timeAndMetricsByDeploymentAndEndpoint);

            } catch (Exception e) {
                logger.warn("Get Activity metrics on API node " + apiNode.url + " failed", e);
            }
        }
        return timeAndMetricsByDeploymentAndEndpoint;
    }
}
