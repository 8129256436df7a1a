/*
 * Lists the error codes the API deployer reports through InfoMessage, grouped into Kubernetes
 * failures and static-infrastructure failures. Each constant pairs a readable title with a
 * fixability category. The three overrides expose both values, plus the constant's name, through
 * the InfoMessage.MessageCode interface.
 */
package com.daltetra.dip.apideployer;

import com.daltetra.dip.coremodel.InfoMessage;

public enum APIDeployerCodes implements InfoMessage.MessageCode {
    // K8S
    ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR("Failed connecting to Kubernetes", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_INCOMPLETE("Failed getting status of deployment from Kubernetes", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_NOIP("Did not find public IP from Kubernetes", InfoMessage.FixabilityCategory.UNKNOWN),
    /**
     * This is the only code tagged READ_FUTURE_LOG. Apart from the conflicting-service code, every
     * other code is UNKNOWN.
     */
    ERR_API_DEPLOYER_K8S_DEPLOYMENT_KUBECTL_FAILED("Deployment failed (Error from kubectl)", InfoMessage.FixabilityCategory.READ_FUTURE_LOG),

    // Static Infra
    ERR_API_DEPLOYER_STATICDEPLOY_UPLOAD_FAILED("Failed uploading version to the API node", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_ACTIVATE_FAILED("Failed activating version on the API node", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_APINODE_ERROR("Failed contacting the API node", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_APINODE_INCOMPLETE("Deployment is incomplete on an API node", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_UNHEALTHY_NODES("Deployment is unhealthy on part of the API nodes", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_NO_APINODES("There are no configured API nodes", InfoMessage.FixabilityCategory.UNKNOWN),
    /**
     * This is the only code whose fixability points at user configuration.
     */
    ERR_API_DEPLOYER_STATICDEPLOY_CONFLICTING_SERVICE("Conflicting service identifier", InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Both values are fixed per constant where it is declared and never change afterwards.
     */
    APIDeployerCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's own name, so renaming a constant changes what stored
        // or matched codes see. For example, ERR_API_DEPLOYER_K8S_NOIP yields
        // "ERR_API_DEPLOYER_K8S_NOIP".
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
