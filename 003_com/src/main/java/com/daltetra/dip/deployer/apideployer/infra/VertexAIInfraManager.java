/*
 * Checks whether a Vertex AI deployment infrastructure is usable, and passes activity-metric
 * requests for it to a separate service. The status check reports a missing GCP project and a
 * missing region together. Only when both are set does it resolve the configured connection, build
 * Google credentials from it and list endpoints as a live probe. Any exception from the probe
 * becomes a single fatal message. The metrics service is injected through SpringUtils in the
 * constructor.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.VertexAIActivityMetricsFetchingService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class VertexAIInfraManager implements ApiNodeInfraManager {
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.infra.vertexai.manager");

    private final VertexAIAPIDeploymentInfra infra;

    @Autowired
    private VertexAIActivityMetricsFetchingService activityMetricsFetchingService;

    public VertexAIInfraManager(VertexAIAPIDeploymentInfra infra) {
        this.infra = infra;
        // Fills the @Autowired activityMetricsFetchingService field. Without this call the field
        // stays null and getActivityMetrics_NT throws a NullPointerException.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        InfoMessages messages = new InfoMessages();
        final boolean isMissingProject = StringUtils.isBlank(infra.gcpProjectId);
        final boolean isMissingRegion = StringUtils.isBlank(infra.gcpRegion);

        // When either value is blank, the remote probe is skipped and only the configuration
        // errors are returned.
        if (isMissingProject || isMissingRegion) {
            if (isMissingProject) {
                messages.withError(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_MISSING_PROJECT, "GCP project is empty.");
            }
            if (isMissingRegion) {
                messages.withError(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_MISSING_REGION, "GCP region is empty.");
            }
        } else {
            try {
                // The cast requires a VertexAIModelDeploymentConnection. Any other connection type
                // raises ClassCastException, which the catch below reports like any other failure.
                final VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
                final GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
                final VertexAIUtils vertexAIUtils = VertexAIUtils.from(infra.gcpRegion, infra.gcpProjectId, credentials, connection);
                // The endpoint list is ignored; success of the call is the whole test.
                vertexAIUtils.retrieveEndpoints_NT();
            } catch (Exception e) {
                final String errorMessage = "Vertex AI request failed with error " + e;
                messages.withFatal(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_ERROR, errorMessage);
                logger.error(errorMessage);
            }
        }
        return messages;
    }

    @Override
    public TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // The connect and socket timeouts are not forwarded. Only the auth context, the infra and
        // the overriding connection name reach the service.
        return activityMetricsFetchingService.getInfraActivityMetrics_NT(authCtx, infra, overridingConnectionName);
    }
}
