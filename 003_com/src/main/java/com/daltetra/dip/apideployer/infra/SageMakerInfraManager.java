/*
 * Checks whether a SageMaker deployment infrastructure can be reached, and delegates activity
 * metrics to a shared fetching service. The status check first needs a non-blank AWS region. It
 * then logs in with the infrastructure's connection and region and lists endpoints as a probe.
 * Problems come back as messages and are not thrown.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.apideployer.monitoring.SageMakerActivityMetricsFetchingService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.AmazonSageMaker;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SageMakerInfraManager implements ApiNodeInfraManager {
    private final SageMakerAPIDeploymentInfra infra;

    @Autowired
    private SageMakerActivityMetricsFetchingService activityMetricsFetchingService;

    public SageMakerInfraManager(SageMakerAPIDeploymentInfra infra) {
        this.infra = infra;
        // The object is built with new rather than by the container, so it is autowired here to
        // set the metrics service before getActivityMetrics_NT uses it.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // With a blank region no request is tried, and the caller gets a single error instead of a
        // fatal one.
        boolean isMissingRegion = StringUtils.isBlank(infra.awsRegion);
        if (isMissingRegion) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_MISSING_REGION, "AWS region is empty.");
            return messages;
        }
        try {
            AmazonSageMaker amazonSageMaker = SageMakerUtils.checkAndLoginSageMaker_NT(authCtx, infra.authConnection, infra.awsRegion,
                    DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            // The endpoint list is thrown away. The call only shows that login, region and
            // permissions allow a real request.
            SageMakerUtils.retrieveEndpointList_NT(amazonSageMaker, null, true);
        } catch (Exception e) {
            String errorMessage = "SageMaker request failed with error " + e;
            messages.withFatal(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_ERROR, errorMessage);
            logger.error(errorMessage);
        }
        return messages;
    }

    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout,
                                                                                      int socketTimeout,
                                                                                      String overridingConnectionName) {
        // The infrastructure object itself is passed on, so the service reads its region and
        // connection unless overridingConnectionName is given.
        return activityMetricsFetchingService.getInfraActivityMetrics_NT(authCtx, infra, connectTimeout, socketTimeout,
                overridingConnectionName);
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.infra.sagemaker.manager");
}
