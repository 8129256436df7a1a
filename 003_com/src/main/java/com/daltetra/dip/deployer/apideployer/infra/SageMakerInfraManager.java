/*
 * Checks whether a SageMaker deployment infrastructure is usable, and passes activity-metric
 * requests for it to a separate service. The status check first checks that the AWS region and the
 * registry host are set. Only when both are present does it log into SageMaker with the deployer's
 * infra connect and socket timeouts and list endpoints as a live probe. Any exception from that
 * probe becomes a single fatal message. The metrics service is injected through SpringUtils in the
 * constructor, so the field is set before any method runs.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import static com.daltetra.dip.deployer.common.DeployerUtils.getInfraConnectTimeout;
import static com.daltetra.dip.deployer.common.DeployerUtils.getInfraSocketTimeout;
import static com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils.checkAndLoginSageMaker_NT;
import static com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils.retrieveEndpointList_NT;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.SageMakerActivityMetricsFetchingService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SageMakerInfraManager implements ApiNodeInfraManager {
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.infra.sagemaker.manager");

    private final SageMakerAPIDeploymentInfra infra;

    @Autowired
    private SageMakerActivityMetricsFetchingService activityMetricsFetchingService;

    public SageMakerInfraManager(SageMakerAPIDeploymentInfra infra) {
        this.infra = infra;
        // Fills the @Autowired activityMetricsFetchingService field. Without this call the field
        // stays null and getActivityMetrics_NT throws a NullPointerException.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        InfoMessages messages = new InfoMessages();
        final boolean isMissingRegion = StringUtils.isBlank(infra.awsRegion);
        final boolean isMissingRegistryHost = StringUtils.isBlank(infra.getRegistryHost());

        // The two checks are independent, so a configuration missing both region and registry host
        // gets two errors from one call.
        if (isMissingRegion) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_MISSING_REGION, "AWS region is empty.");
        }
        if (isMissingRegistryHost) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_MISSING_REGISTRY_HOST, "Registry host is empty.");
        }
        // Any configuration error returns before SageMaker is contacted, so the remote probe runs
        // only on a complete configuration.
        if (messages.anyMessage) {
            return messages;
        } else {
            try {
                SageMakerClient sageMakerClient = checkAndLoginSageMaker_NT(
                        authCtx, infra.authConnection, infra.awsRegion, getInfraConnectTimeout(), getInfraSocketTimeout());
                // The returned endpoint list is ignored; the call only shows that login, region
                // and network access work.
                retrieveEndpointList_NT(sageMakerClient, null, true);
            } catch (Exception e) {
                final String errorMessage = "SageMaker request failed with error " + e;
                messages.withFatal(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_ERROR, errorMessage);
                logger.error(errorMessage);
            }
            return messages;
        }
    }

    @Override
    public TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // The caller's timeouts are passed through here, unlike the status check, which uses the
        // deployer-wide infra timeouts.
        return activityMetricsFetchingService.getInfraActivityMetrics_NT(authCtx, infra, connectTimeout, socketTimeout, overridingConnectionName);
    }
}
