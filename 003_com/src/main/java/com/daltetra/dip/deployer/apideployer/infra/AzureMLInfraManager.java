/*
 * Health-checks an AzureML deployment infrastructure and delegates its activity metrics to an
 * injected fetching service. The status check first requires a non-blank workspace, resource group
 * and subscription, reporting every one that is blank without making any request; only when all
 * three are set does it list online endpoints as a live probe, turning any failure into a fatal
 * message. The constructor autowires the fetching service, so it must run before activity metrics
 * are requested.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.AzureMLActivityMetricsFetchingService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureMLInfraManager implements ApiNodeInfraManager {
    public AzureMLInfraManager(AzureMLAPIDeploymentInfra infra) {
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // All three fields are tested before returning, so a config missing two of them gets two
        // errors in one reply.
        boolean isMissingWorkspace = StringUtils.isBlank(infra.azWorkspace);
        boolean isMissingResourceGroup = StringUtils.isBlank(infra.azResourceGroup);
        boolean isMissingSubscription = StringUtils.isBlank(infra.azSubscription);
        if (isMissingWorkspace || isMissingResourceGroup || isMissingSubscription) {
            if (isMissingWorkspace) {
                messages.withError(DeployerCodes.ERR_API_DEPLOYER_AZUREML_MISSING_WORKSPACE, "Azure workspace is empty.");
            }
            if (isMissingResourceGroup) {
                messages.withError(DeployerCodes.ERR_API_DEPLOYER_AZUREML_MISSING_RESOURCE_GROUP, "Azure resource group is empty.");
            }
            if (isMissingSubscription) {
                messages.withError(DeployerCodes.ERR_API_DEPLOYER_AZUREML_MISSING_SUBSCRIPTION, "Azure subscription is empty.");
            }
            return messages;
        }

        // A simple request with no ID (for instance, listing online endpoints) is already a good health check.
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(
                authCtx, infra.authConnection, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
            azureMLClient.listOnlineEndpoints_NT(infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);
        } catch (Exception e) {
            // The exception's string form goes into both the fatal message and the log, so the
            // reply shows the cause without a stack trace.
            final String errorMessage = "AzureML request failed with error " + e;
            messages.withFatal(DeployerCodes.ERR_API_DEPLOYER_AZUREML_ERROR, errorMessage);
            logger.error(errorMessage);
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
        // Note the argument order here: timeouts come before the overriding connection name,
        // unlike the Databricks fetching call.
        return azureMLActivityMetricsFetchingService.getInfraActivityMetrics_NT(authCtx, infra, connectTimeout, socketTimeout, overridingConnectionName);
    }

    private final AzureMLAPIDeploymentInfra infra;
    @Autowired
    private AzureMLActivityMetricsFetchingService azureMLActivityMetricsFetchingService;

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.infra.azure.manager");
}
