/*
 * Defines a fixed catalogue of deployment message codes, each pairing a human-readable title with
 * a FixabilityCategory that says what kind of action can resolve the condition. Every constant
 * goes through the single constructor, which stores both values in final fields, so the set and
 * its data are fixed once the enum class initializes. Code holding a MessageCode reads the
 * identifier through getCode, which returns the constant's declared name, and the text through
 * getCodeTitle; getFixability exposes the category. The ERR_, WARN_ and INFO_ prefixes exist only
 * inside the names, and no method here reads or checks them.
 */
package com.daltetra.dip.deployer.common;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

/**
 * The constant list is the whole set of instances, and values() and ordinal() follow declaration
 * order, so inserting a constant shifts the ordinal of every later one; getCode is unaffected by
 * position and changes only if a name is renamed.
 */
public enum DeployerCodes implements MessageCode {
    /**
     * The severity prefix and the fixability category are set independently: this error uses
     * UNKNOWN, the INFO constant that follows uses IRRELEVANT, and later entries such as
     * ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_NON_EXISTENT pair an ERR_ prefix with IRRELEVANT.
     */
    ERR_DEPLOYER_ERROR_WHILE_COMPUTING_HEAVY_STATUS("Error while computing deployment status",
        FixabilityCategory.UNKNOWN),
    INFO_API_DEPLOYER_MULTI_GENERATION_DEPLOYMENT("Deployment with multiple generations",
        FixabilityCategory.IRRELEVANT),
    /**
     * Shares its title with ERR_API_DEPLOYER_STATIC_INVALID_GENERATIONS_MAPPING further down, so
     * getCodeTitle returns the same text for both and only getCode tells them apart.
     */
    ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING("Generations mapping is invalid", FixabilityCategory.USER_CONFIG),
    WARN_API_DEPLOYER_SERVICE_VERSION_HAS_NO_ENDPOINTS("Service version contains no endpoints",
        FixabilityCategory.USER_CONFIG),
    WARN_API_DEPLOYER_AUDIT_LOGGING_SETUP_FAILURE("Failed deployment audit logging setup",
        FixabilityCategory.ADMIN_SETTINGS_MISC),
    //K8S
    INFO_API_DEPLOYER_K8S_ROLLOUT_IN_PROGRESS("Kubernetes deployment rollout is in progress", FixabilityCategory.UNKNOWN),
    /**
     * This INFO code and ERR_API_DEPLOYER_K8S_INCOMPLETE share the K8S_INCOMPLETE suffix but are
     * distinct constants with different titles and categories, USER_CONFIG_OR_BUILD here and
     * UNKNOWN there; their code strings differ only in the first segment.
     */
    INFO_API_DEPLOYER_K8S_INCOMPLETE("Deployment on Kubernetes incomplete. An update may fix the issue", FixabilityCategory.USER_CONFIG_OR_BUILD),
    WARN_API_DEPLOYER_K8S_OUT_OF_SYNC_CONFIG("Kubernetes deployment configuration is out of sync with the actual deployment", FixabilityCategory.USER_CONFIG_OR_BUILD),
    WARN_API_DEPLOYER_K8S_INCOMPLETE_CONFIGURATION("Kubernetes deployment configuration is incomplete", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_K8S_ROLLOUT_FAILED("Kubernetes deployment rollout failed", FixabilityCategory.UNKNOWN),
    /**
     * Communication failure, missing status and missing public IP are separate codes with the same
     * UNKNOWN category, so the code string alone distinguishes which Kubernetes step went wrong.
     */
    ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR("Failed connecting to Kubernetes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_INCOMPLETE("Failed getting status of deployment from Kubernetes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_K8S_NOIP("Did not find public IP from Kubernetes", FixabilityCategory.UNKNOWN),
    /**
     * The only constant in this file that uses READ_FUTURE_LOG as its category.
     */
    ERR_API_DEPLOYER_K8S_DEPLOYMENT_KUBECTL_FAILED("Deployment failed (Error from kubectl)", FixabilityCategory.READ_FUTURE_LOG),
    ERR_API_DEPLOYER_K8S_REGISTRY_UNDEFINED("Registry host is undefined in Kubernetes cluster config", FixabilityCategory.USER_CONFIG), 
    ERR_API_DEPLOYER_K8S_NAMESPACE_NOT_FOUND("Kubernetes namespace not found", FixabilityCategory.UNKNOWN), 
    ERR_API_DEPLOYER_K8S_BASE_IMAGE_NOT_FOUND("DSS base image not found", FixabilityCategory.UNKNOWN), 
    ERR_API_DEPLOYER_K8S_BASE_IMAGE_REGISTRY_LOGIN_FAILED("DSS base image registry login failed", FixabilityCategory.UNKNOWN), 
    ERR_API_DEPLOYER_K8S_INVALID_KUBECTL_RESPONSE("kubectl returned invalid data", FixabilityCategory.UNKNOWN),


    //DSS API Node
    ERR_API_DEPLOYER_STATIC_UPLOAD_FAILED("Failed uploading version to the API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_ACTIVATE_FAILED("Failed activating version on the API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_APINODE_ERROR("Failed contacting the API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_APINODE_INCOMPLETE("Deployment is incomplete on an API node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_UNHEALTHY_NODES("Deployment is unhealthy on part of the API nodes", FixabilityCategory.UNKNOWN),
    /**
     * Every entry in the API node group uses UNKNOWN except the generations-mapping and
     * conflicting-service codes, which use USER_CONFIG.
     */
    ERR_API_DEPLOYER_STATIC_NO_APINODES("There are no configured API nodes", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_OLD_VERSION("Old version of DSS API Node", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_BAD_ADMIN_APIKEY("Bad API key", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_STATIC_INVALID_GENERATIONS_MAPPING("Generations mapping is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_STATIC_CONFLICTING_SERVICE("Conflicting service identifier", FixabilityCategory.USER_CONFIG),
    WARN_API_DEPLOYER_STATIC_AUXILIARY_SERVICES_INCOMPLETE("Configuration of auxiliary service on API node failed.", FixabilityCategory.UNKNOWN),
    WARN_API_DEPLOYER_STATIC_SYNC_DEPLOYER_KEY("Could not sync the deployer key of a service of an API node.", FixabilityCategory.UNKNOWN),

    // Fully managed deployment common
    ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE("Error deleting Cloud resource", FixabilityCategory.THIRD_PARTY_SYSTEM),
    ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG("Deployment configuration is out of sync with Cloud", FixabilityCategory.USER_CONFIG_OR_BUILD),
    ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG("A Cloud resource is missing. Update the deployment to recreate it and fix the issue", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE("Deployment on Cloud incomplete. An update may fix the issue", FixabilityCategory.USER_CONFIG_OR_BUILD),
    ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION("The connection is invalid.", FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT("The deployment is disabled", FixabilityCategory.USER_CONFIG),

    // Fully managed deployment AWS SageMaker
    ERR_API_DEPLOYER_ENDPOINT_HAS_NO_MODEL_DEPLOYED("No model deployed on this endpoint", FixabilityCategory.THIRD_PARTY_SYSTEM),
    ERR_API_DEPLOYER_ENDPOINT_HAS_NO_TRAFFIC("No traffic enabled on this endpoint", FixabilityCategory.THIRD_PARTY_SYSTEM),
    ERR_API_DEPLOYER_SAGEMAKER_LOGIN_FAILED("Login to AWS SageMaker failed", FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    ERR_API_DEPLOYER_SAGEMAKER_MISSING_REGION("SageMaker config is missing the AWS Region", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SAGEMAKER_MISSING_REGISTRY_HOST("SageMaker config is missing the registry host", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SAGEMAKER_DEPLOYMENT_RETRIEVAL("Error retrieving deployment status from AWS SageMaker", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_SAGEMAKER_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT("Cannot perform the action due to an incompatible state", FixabilityCategory.UNKNOWN),
    /**
     * Unlike most titles, this one is an instruction to the user rather than a description of the
     * condition.
     */
    ERR_API_DEPLOYER_SAGEMAKER_ENDPOINT_FATAL_ERROR("Delete the deployment and configure it again", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_SAGEMAKER_ERROR("Request to SageMaker failed", FixabilityCategory.THIRD_PARTY_SYSTEM),
    // Info code overriding errors status messages
    INFO_API_DEPLOYER_SAGEMAKER_FAILED_STATE("SageMaker endpoint is in failed state", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_OUT_OF_SERVICE_STATE("SageMaker endpoint is out of service", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_UPDATING_STATE("SageMaker endpoint update is in progress", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_CREATING_STATE("SageMaker endpoint creation is in progress", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_IN_SERVICE_STATE("SageMaker endpoint is in service", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_DELETING_STATE("SageMaker endpoint deletion is in progress", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_ROLLING_BACK_STATE("SageMaker endpoint failed to scale up or down or change its variant weight and is in the process of rolling back to its previous configuration", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_SYSTEM_UPDATE_STATE("SageMaker endpoint is undergoing maintenance and cannot be updated or deleted or re-scaled until it has completed", FixabilityCategory.IRRELEVANT),
    /**
     * Same title as INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_UNKNOWN_STATE and
     * INFO_API_DEPLOYER_AZUREML_UNKNOWN_STATE; every INFO_ constant ending in _STATE, in this
     * group and the AzureML and Databricks groups, uses IRRELEVANT.
     */
    INFO_API_DEPLOYER_SAGEMAKER_UNKNOWN_STATE("Unknown state", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_SAGEMAKER_TRANSIENT_STATE("SageMaker endpoint is in a transient state", FixabilityCategory.IRRELEVANT),

    // Fully managed deployment Google Vertex AI
    ERR_API_DEPLOYER_VERTEXAI_MISSING_PROJECT("Vertex AI config is missing the Google Cloud Project", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_VERTEXAI_MISSING_REGION("Vertex AI config is missing the Google Cloud Region", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_VERTEXAI_ERROR("Request to Vertex AI failed", FixabilityCategory.THIRD_PARTY_SYSTEM),
    /**
     * Shares the title "Invalid traffic assigned to the endpoint" with the Databricks and AzureML
     * traffic codes, but this one is THIRD_PARTY_SYSTEM while those two are UNKNOWN, so the
     * category cannot be inferred from the title.
     */
    ERR_API_DEPLOYER_VERTEXAI_ENDPOINT_TRAFFIC("Invalid traffic assigned to the endpoint", FixabilityCategory.THIRD_PARTY_SYSTEM),

    // Fully managed deployment Snowpark
    ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION("Snowflake connection is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_INVALID_DATABASE("Snowflake database is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_MISSING_DATABASE("Snowflake database is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_INVALID_SCHEMA("Snowflake schema is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_MISSING_SCHEMA("Snowflake schema is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_INVALID_ROLE("Snowflake role is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_MISSING_ROLE("Snowflake role is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_INVALID_WAREHOUSE("Snowflake warehouse is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_MISSING_WAREHOUSE("Snowflake warehouse is missing", FixabilityCategory.USER_CONFIG),
    /**
     * The compute pool pair names its variants as COMPUTE_POOL_NOT_FOUND and MISSING_COMPUTE_POOL,
     * with the segments in different orders, so a lookup by name pattern has to match both forms.
     */
    ERR_API_DEPLOYER_SNOWPARK_COMPUTE_POOL_NOT_FOUND("Snowflake compute pool does not exist", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_MISSING_COMPUTE_POOL("Snowflake compute pool is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_IMAGE_REPOSITORY_NOT_FOUND("Snowflake image repository does not exist", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_SNOWPARK_ERROR("Request to Snowpark failed", FixabilityCategory.THIRD_PARTY_SYSTEM),
    ERR_API_DEPLOYER_SNOWPARK_UNHEALTHY_SERVICE("Snowpark service is unhealthy", FixabilityCategory.THIRD_PARTY_SYSTEM),

    // Fully managed deployment Azure ML
    ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_RETRIEVAL("Error retrieving deployment status from AzureML", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_AZUREML_MISSING_RESOURCE_GROUP("AzureML config is missing the Azure resource group", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_AZUREML_MISSING_SUBSCRIPTION("AzureML config is missing the Azure subscription", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_AZUREML_MISSING_WORKSPACE("AzureML config is missing the Azure workspace", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_AZUREML_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT("Cannot perform the action due to an incompatible state", FixabilityCategory.UNKNOWN),
    /**
     * This is the only AzureML title that tells the user to check the logs first; it keeps the
     * USER_CONFIG_OR_BUILD category used by the other incomplete-deployment codes.
     */
    ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_INCOMPLETE("Deployment on AzureML incomplete. Check the logs in case the deployment is still in process and if not, an update may fix the issue", FixabilityCategory.USER_CONFIG_OR_BUILD),
    ERR_API_DEPLOYER_AZUREML_ERROR("Request to AzureML failed", FixabilityCategory.THIRD_PARTY_SYSTEM),
    // Info code overriding errors status messages
    INFO_API_DEPLOYER_AZUREML_FAILED_STATE("AzureML Online Deployment has failed", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_CANCELED_STATE("AzureML Online Deployment is canceled", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_UPDATING_STATE("AzureML Online Deployment is being updated", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_SCALING_STATE("AzureML Online Deployment is being scaled", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_CREATING_STATE("AzureML Online Deployment is being created", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_SUCCEEDED_STATE("AzureML Online Deployment is in service", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_DELETING_STATE("AzureML Online Deployment is being deleted", FixabilityCategory.IRRELEVANT),
    /**
     * The ENDPOINT_ constants mirror the deployment-level states above with "Online Endpoint"
     * titles; the scaling state has no endpoint counterpart.
     */
    INFO_API_DEPLOYER_AZUREML_ENDPOINT_FAILED_STATE("AzureML Online Endpoint has failed", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_ENDPOINT_CANCELED_STATE("AzureML Online Endpoint is canceled", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_ENDPOINT_UPDATING_STATE("AzureML Online Endpoint is being updated", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_ENDPOINT_CREATING_STATE("AzureML Online Endpoint is being created", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_ENDPOINT_SUCCEEDED_STATE("AzureML Online Endpoint is in service", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_AZUREML_ENDPOINT_DELETING_STATE("AzureML Online Endpoint is being deleted", FixabilityCategory.IRRELEVANT),

    // Fully managed deployment Databricks
    INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_NOT_READY_STATE("Databricks endpoint is not ready", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_HEALTHY_STATE("Databricks endpoint is healthy", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_FAILURE("Databricks endpoint configuration update failed", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_CANCELED("Databricks endpoint configuration update is canceled", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_IN_PROGRESS("Databricks endpoint configuration update is in progress", FixabilityCategory.IRRELEVANT),
    INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_UNKNOWN_STATE("Unknown state", FixabilityCategory.IRRELEVANT),
    /**
     * Despite the ENDPOINT_ naming of its neighbours, this success code speaks of the online
     * deployment in its title, matching the AzureML SUCCEEDED_STATE wording.
     */
    INFO_API_DEPLOYER_DATABRICKS_SUCCEEDED_STATE("Databricks Online Deployment is in service", FixabilityCategory.IRRELEVANT),
    ERR_API_DEPLOYER_DATABRICKS_ERROR("Request to Databricks failed", FixabilityCategory.THIRD_PARTY_SYSTEM),
    ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_TRAFFIC("Invalid traffic assigned to the endpoint", FixabilityCategory.UNKNOWN),
    ERR_API_DEPLOYER_DATABRICKS_UNHEALTHY_ENDPOINT("Databricks endpoint is unhealthy", FixabilityCategory.THIRD_PARTY_SYSTEM),
    /**
     * An ERR_ code carrying IRRELEVANT, unlike the THIRD_PARTY_SYSTEM and USER_CONFIG categories
     * of the other Databricks errors around it.
     */
    ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_NON_EXISTENT("Databricks endpoint does not exist", FixabilityCategory.IRRELEVANT),
    ERR_API_DEPLOYER_DATABRICKS_MISSING_CONNECTION("Databricks connection is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_DATABRICKS_INVALID_CONNECTION("Databricks connection is invalid", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_DATABRICKS_MISSING_EXPERIMENT_LOCATION("Databricks experiment location is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_DATABRICKS_MISSING_CATALOG_NAME("Databricks catalog name is missing", FixabilityCategory.USER_CONFIG),
    ERR_API_DEPLOYER_DATABRICKS_MISSING_SCHEMA_NAME("Databricks schema name is missing", FixabilityCategory.USER_CONFIG),
    /**
     * A WARN_ code with IRRELEVANT, the only WARN_ entry in the Databricks group.
     */
    WARN_API_DEPLOYER_DATABRICKS_DEPRECATED_PYTHON_VERSION("Model is using a deprecated python version", FixabilityCategory.IRRELEVANT),
    // AzureML common errors
    ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC("Invalid traffic assigned to the endpoint", FixabilityCategory.UNKNOWN),
    // AzureML common info
    INFO_API_DEPLOYER_AZUREML_UNKNOWN_STATE("Unknown state", FixabilityCategory.IRRELEVANT),
    // AzureML delete errors
    ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE("Error deleting AzureML resource.", FixabilityCategory.THIRD_PARTY_SYSTEM),

    // Fully managed deployment Google Vertex AI
    ERR_API_DEPLOYER_VERTEXAI_GET_CREDENTIALS_FAILED("Error while retrieving credentials", FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),

    // Common Performed Actions
    ERR_API_DEPLOYER_PRE_DELETE_ACTION("Pre-delete action failed", FixabilityCategory.IRRELEVANT),

    // Projects Deployments

    ERR_PROJECT_DEPLOYER_DEPLOYMENT_INCOMPLETE("Project deployment is missing core settings", FixabilityCategory.USER_CONFIG_OR_ADMIN),
    /**
     * Project deployment codes use ERR_PROJECT_DEPLOYER_ rather than ERR_API_DEPLOYER_; the
     * automation-node codes that follow all use UNKNOWN except the users-or-groups warning, which
     * uses USER_CONFIG_OR_ADMIN like this one.
     */
    ERR_PROJECT_DEPLOYER_INFRA_WRONG_TYPE("Infra is not an automation node", FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_UPLOAD_FAILED("Failed uploading bundle to the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_INCOMPLETE("Project is incomplete on the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR("Failed contacting the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR("An error occurred on the automation node", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE("The automation node is not reachable.", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_OUT_OF_SYNC("Automation node project settings are out of sync", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_DOES_NOT_EXIST("Automation node project does not exist", FixabilityCategory.UNKNOWN),
    ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_INFRA_CONFIG_REQUIRED("Some configuration of the deployment infrastructure is required", FixabilityCategory.UNKNOWN),
    WARN_PROJECT_DEPLOYER_AUTOMATION_NODE_MISSING_USERS_OR_GROUPS("Some users or groups were not propagated", FixabilityCategory.USER_CONFIG_OR_ADMIN),

    // Deployment governance status check
    ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS("Invalid governance status", FixabilityCategory.GOVERNANCE_STATUS),
    INFO_DEPLOYER_APPROVED_GOVERNANCE_STATUS("Governance status approved", FixabilityCategory.GOVERNANCE_STATUS),

    // Govern package identification and governance checks
    ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO("API Service package has missing info in order to be identified in Govern", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_GOVERN_BUNDLE_FILE_MISSING_INFO("Bundle has missing info in order to be identified in Govern", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_GOVERN_FAILED_ACCESS_ITEM_INFO("Cannot access to package info", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    /**
     * An INFO_ code carrying ADMIN_TROUBLESHOOTING like the errors around it, another case where
     * category and severity prefix do not track each other.
     */
    INFO_DEPLOYER_GOVERNANCE_NO_CHECK_ON_INFRA("No check done", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_DEPLOYER_GOVERNANCE_INVALID_CONFIGURATION("Invalid governance configuration", FixabilityCategory.ADMIN_TROUBLESHOOTING),

    // Deployment hooks
    WARN_DEPLOYMENT_HOOK_RUN_AS("Issue with the user defined to run hooks", FixabilityCategory.UNKNOWN),
    WARN_DEPLOYMENT_HOOK("Deployment hook succeeded with warning", FixabilityCategory.UNKNOWN),
    ERR_DEPLOYMENT_HOOK("Deployment hook failed", FixabilityCategory.UNKNOWN),
    ERR_DEPLOYMENT_HOOK_INTERRUPTED("Deployment hook interrupted", FixabilityCategory.UNKNOWN),

    //general deployment
    ERR_DEPLOYER_UNEXPECTED_ERROR("Deployment failed with an unexpected error", FixabilityCategory.UNKNOWN),
    ERR_DEPLOYER_INTERRUPTED("Deployment has been interrupted", FixabilityCategory.UNKNOWN),
    WARN_DEPLOYER_UNEXPECTED_NON_FATAL_ERROR("An unexpected error occurred", FixabilityCategory.UNKNOWN),
    /**
     * The only entry in the general group that uses IRRELEVANT; the others use UNKNOWN.
     */
    ERR_DEPLOYER_ACTION_IN_PROGRESS("Another action is in progress on this deployment", FixabilityCategory.IRRELEVANT),
    ERR_DEPLOYER_PERSONAL_API_KEY_CREATION("Failed to create a personal API key", FixabilityCategory.UNKNOWN),

    // Deployment Project Standards
    WARN_DEPLOYER_PROJECT_STANDARDS_SKIPPED_STATUS("Project Standards verification skipped", FixabilityCategory.IRRELEVANT),
    ERR_DEPLOYER_PROJECT_STANDARDS_INVALID_STATUS("Invalid Project Standards status", FixabilityCategory.UNKNOWN),
    ERR_DEPLOYER_PROJECT_STANDARDS_INVALID_CONFIG("Invalid Project Standards configuration", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    /**
     * The semicolon ends the constant list; a new constant goes before it, and this entry then
     * needs a comma in its place.
     */
    ERR_DEPLOYER_PROJECT_STANDARDS_VERIFICATION_FAILED("Failed to verify the Project Standards report", FixabilityCategory.UNKNOWN);

    /**
     * Holds the text handed to getCodeTitle; several constants hold identical text, so it is not a
     * unique key.
     */
    private final String title;
    private final FixabilityCategory fixability; // Categorization of actions needed to fix the item

    /**
     * Enum constructors are implicitly private and run once per constant, in declaration order,
     * while the class initializes; every constant above passes a string literal and a
     * FixabilityCategory constant, so neither field is null for any of them.
     */
    DeployerCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * Returns name(), the exact identifier as declared, for example "ERR_API_DEPLOYER_K8S_NOIP";
     * name() is final in Enum, so overriding toString would not change it.
     */
    @Override
    public String getCode() {
        return this.name();
    }

    /**
     * Returns the stored title rather than anything derived from the name, so
     * ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING and
     * ERR_API_DEPLOYER_STATIC_INVALID_GENERATIONS_MAPPING both yield "Generations mapping is
     * invalid".
     */
    @Override
    public String getCodeTitle() {
        return title;
    }

    public FixabilityCategory getFixability() {
        return fixability;
    }
};
