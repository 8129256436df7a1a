/*
 * Infra settings for deploying API services to Azure ML: target subscription, resource group and
 * workspace, default instance sizing, network access, probes, and override switches for
 * deployments. Both constructors set image pre-push to ACR mode. trySetDefaultValues_NT fills the
 * Azure target and registry host from the Azure session and the local Azure defaults, logging
 * rather than throwing on each failure. verifyFields locks the Azure target once deployments use
 * this infra and validates its format in every case.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.apideployer.infra.AzureMLInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.azureml.AzureMLInputValidator;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class AzureMLAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {

    /**
     * These stay empty until trySetDefaultValues_NT finds a value, and verifyFields validates them
     * in whatever state they are in.
     */
    public String azSubscription = "";
    public String azResourceGroup = "";
    public String azWorkspace = "";

    /**
     * Used by AzureMLAPIDeployment unless both this infra and the deployment opt in to overriding
     * size and scaling.
     */
    public @NonNull String instanceType = "Standard_DS3_v2";
    public int instanceCount = 1;

    public boolean publicInboundNetworkAccess = true;
    public boolean publicOutboundNetworkAccess = true;

    public AzureMLOnlineDeployment.ProbeSettings livenessProbe = new AzureMLOnlineDeployment.ProbeSettings();
    public AzureMLOnlineDeployment.ProbeSettings readinessProbe = new AzureMLOnlineDeployment.ProbeSettings();
    public boolean appInsightsEnabled = false;

    /**
     * When false, AzureMLAPIDeployment.getCustomEndpointName returns null whatever name the
     * deployment stores.
     */
    public boolean allowOverrideEndpointName = false;

    private AzureMLAPIDeploymentInfra() {
        setPrepushMode(ImagePushConfig.ImagePrepushHookMode.ACR);
    }

    AzureMLAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        setPrepushMode(ImagePushConfig.ImagePrepushHookMode.ACR);
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.REAL_TIME;
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.AZURE_ML;
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        // A new manager is built on each call, bound to this infra.
        return new AzureMLInfraManager(this);
    }

    @Override
    public void trySetDefaultValues_NT() {
        // Starts empty, so a failure in getDefaultsConfig_NT leaves no keys and each check below
        // only logs a warning.
        Map<String, String> azConfig = new HashMap<>();

        // try-with-resources closes the session whether or not a default subscription exists; when
        // none exists, azSubscription is left unchanged.
        try (AzureMLUtils.AzureSession session = AzureMLUtils.loginOrCheckAzure_NT(null, "")) {
            session.getDefaultSubscription().ifPresent(subscription -> {
                azSubscription = subscription.id;
            });
        } catch (Exception e) {
            // Failures are logged and the method goes on to the next step, so filling defaults is
            // best effort.
            logger.error("Unable to retrieve default Azure subscription for AzureML infra " + id, e);
        }

        try {
            azConfig = AzureMLUtils.getDefaultsConfig_NT();
        } catch (Exception e) {
            logger.error("Unable to retrieve Azure defaults for AzureML infra " + id, e);
        }

        if (azConfig.containsKey("group")) {
            azResourceGroup = azConfig.get("group");
        } else {
            logger.warn("Default group not defined for AzureML infra " + id);
        }

        if (azConfig.containsKey("workspace")) {
            azWorkspace = azConfig.get("workspace");
        } else {
            logger.warn("Default workspace not defined for AzureML infra " + id);
        }

        // For example, acr "myregistry" sets the registry host to "myregistry.azurecr.io"; a blank
        // value keeps the current host and logs no warning.
        if (azConfig.containsKey("acr")) {
            String acrName = azConfig.get("acr");
            if (StringUtils.isNotBlank(acrName)) {
                this.setRegistryHost(acrName + ".azurecr.io");
            }
        } else {
            logger.warn("Default ACR not defined for AzureML infra " + id);
        }
    }

    @Override
    public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldInfra) throws IOException {
        // Base checks run first, and the type check then rejects an old infra of another kind.
        super.verifyFields(authCtx, oldInfra);
        APIServiceDeploymentsService apiServiceDeploymentsService = SpringUtils.getBean(APIServiceDeploymentsService.class);
        if (!(oldInfra instanceof AzureMLAPIDeploymentInfra)) {
            throw ErrorContext.iaef("Old infra with id %s is not an AzureML infra.", oldInfra.id);
        } else {
            AzureMLAPIDeploymentInfra oldAzureMLInfra = (AzureMLAPIDeploymentInfra) oldInfra;
            // Subscription, group and workspace are compared with the old infra only while some
            // deployment uses this infra id.
            if (apiServiceDeploymentsService.hasDeploymentForInfra(id)) {
                verifyFieldExistingDeployments(oldAzureMLInfra.azSubscription, this.azSubscription, "Subscription Id");
                verifyFieldExistingDeployments(oldAzureMLInfra.azResourceGroup, this.azResourceGroup, "Resource Group");
                verifyFieldExistingDeployments(oldAzureMLInfra.azWorkspace, this.azWorkspace, "Workspace");
            }
            // Format validation applies even with no deployments, so fields left empty by failed
            // defaults are checked here too.
            AzureMLInputValidator.validateWorkspace(this.azWorkspace);
            AzureMLInputValidator.validateSubscriptionId(this.azSubscription);
            AzureMLInputValidator.validateResourceGroup(this.azResourceGroup);
        }
    }

    /**
     * Shared by all instances; trySetDefaultValues_NT logs through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.datamodel.config");
}
