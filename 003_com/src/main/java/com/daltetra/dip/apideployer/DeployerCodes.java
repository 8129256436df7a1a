/*
 * Defines the catalogue of message codes that deployer code reports for failures and notices. Each
 * constant carries a human-readable title and a fixability category, both fixed when the constant
 * is built. The constants fall into groups: Kubernetes deployments, static deployments on API
 * nodes, project deployments on automation nodes, and governance checks. getCode exposes the
 * constant's own identifier as the code string. As a result, renaming a constant changes the code
 * that consumers of MessageCode see, while editing a title only changes the displayed text.
 */
package com.daltetra.dip.apideployer;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum DeployerCodes implements MessageCode {

    /**
     * Kubernetes deployment failures. Only the kubectl failure points the user to a later log; the
     * others have an unknown fix.
     */
    ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR("Failed connecting to Kubernetes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_INCOMPLETE("Failed getting status of deployment from Kubernetes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_NOIP("Did not find public IP from Kubernetes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_DEPLOYMENT_KUBECTL_FAILED("Deployment failed (Error from kubectl)", FixabilityCategory.READ_FUTURE_LOG),

    /**
     * Static deployment failures, covering the upload and activation of a version on API nodes and
     * the health of those nodes.
     */
    ERR_API_DEPLOYER_STATICDEPLOY_UPLOAD_FAILED("Failed uploading version to the API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_ACTIVATE_FAILED("Failed activating version on the API node",  FixabilityCategory.UNKNOWN),

    ERR_API_DEPLOYER_STATICDEPLOY_APINODE_ERROR("Failed contacting the API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_APINODE_INCOMPLETE("Deployment is incomplete on an API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_UNHEALTHY_NODES("Deployment is unhealthy on part of the API nodes", FixabilityCategory.UNKNOWN),

    /**
     * A missing node list and a service identifier clash are marked as user or configuration
     * problems rather than unknown ones.
     */
    ERR_API_DEPLOYER_STATICDEPLOY_NO_APINODES("There are no configured API nodes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATICDEPLOY_CONFLICTING_SERVICE("Conflicting service identifier", FixabilityCategory.USER_CONFIG),

    /**
     * Project deployer failures, mostly about talking to the automation node that receives the
     * bundle.
     */
    ERR_PROJECT_DEPLOYER_DEPLOYMENT_INCOMPLETE("Project deployment is missing core settings", FixabilityCategory.USER_CONFIG_OR_ADMIN),
    
    ERR_PROJECT_DEPLOYER_INFRA_WRONG_TYPE("Infra is not an automation node", FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_UPLOAD_FAILED("Failed uploading bundle to the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_INCOMPLETE("Project is incomplete on the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR("Failed contacting the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR("An error occurred on the automation node",  FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_OUT_OF_SYNC("Automation node project settings are out of sync",  FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_DOES_NOT_EXIST("Automation node project does not exist",  FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_INFRA_CONFIG_REQUIRED("Some configuration of the deployment infrastructure is required",  FixabilityCategory.UNKNOWN),

    /**
     * Governance codes. The two INFO_ constants differ from the ERR_ ones only by name prefix;
     * they share the admin-troubleshooting category.
     */
    ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS("Invalid governance status", FixabilityCategory.GOVERNANCE_STATUS),
    ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO("API Service package has missing info in order to be identified in Govern", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_GOVERN_BUNDLE_FILE_MISSING_INFO("Bundle has missing info in order to be identified in Govern", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_GOVERN_FAILED_ACCESS_ITEM_INFO("Cannot access to package info", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    INFO_DEPLOYER_GOVERNANCE_NO_CHECK_ON_INFRA("No check done", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    INFO_DEPLOYER_GOVERNANCE_INVALID_CONFIGURATION("Invalid governance configuration", FixabilityCategory.ADMIN_TROUBLESHOOTING);

    private final String title;
    private final FixabilityCategory fixability;
    
    /**
     * Enum constructors are implicitly private. Title and category are stored once and never
     * reassigned.
     */
    private DeployerCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant name itself, for example "ERR_API_DEPLOYER_K8S_NOIP", so
        // no separate code field is kept.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }
    
    public FixabilityCategory getFixability() {
        return fixability;
    }
}
