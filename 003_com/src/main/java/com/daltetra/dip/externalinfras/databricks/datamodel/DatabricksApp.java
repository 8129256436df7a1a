/*
 * Describes a Databricks App as Gson reads it from JSON, mapping snake_case keys to Java fields
 * through @SerializedName. Times are kept as the raw strings. Status, compute, deployment,
 * resource and git details are nested types in the same package. Fields not present in the JSON
 * stay null, except resources, which starts as an empty list.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DatabricksApp {
    public String name;
    public String id;
    public String description;
    public String url;
    public String space;
    @SerializedName("create_time")
    public String createTime;
    @SerializedName("update_time")
    public String updateTime;
    public String creator;
    public String updater;
    @SerializedName("default_source_code_path")
    public String defaultSourceCodePath;
    @SerializedName("budget_policy_id")
    public String budgetPolicyId;
    @SerializedName("effective_budget_policy_id")
    public String effectiveBudgetPolicyId;
    @SerializedName("usage_policy_id")
    public String usagePolicyId;
    @SerializedName("effective_usage_policy_id")
    public String effectiveUsagePolicyId;
    @SerializedName("user_api_scopes")
    public List<String> userApiScopes;
    @SerializedName("effective_user_api_scopes")
    public List<String> effectiveUserApiScopes;
    @SerializedName("oauth2_app_client_id")
    public String oauth2AppClientId;
    @SerializedName("oauth2_app_integration_id")
    public String oauth2AppIntegrationId;
    @SerializedName("service_principal_client_id")
    public String servicePrincipalClientId;
    /**
     * Boxed Long so that an absent id reads as null rather than 0.
     */
    @SerializedName("service_principal_id")
    public Long servicePrincipalId;
    @SerializedName("service_principal_name")
    public String servicePrincipalName;
    @SerializedName("compute_size")
    public String computeSize;
    @SerializedName("compute_status")
    public DatabricksComputeStatus computeStatus;
    @SerializedName("app_status")
    public DatabricksApplicationStatus appStatus;
    @SerializedName("active_deployment")
    public DatabricksAppDeployment activeDeployment;
    @SerializedName("pending_deployment")
    public DatabricksAppDeployment pendingDeployment;
    /**
     * Gson runs this initializer through the default constructor, so an app with no "resources"
     * key still has an empty list. The scope lists above stay null in that case.
     */
    public List<DatabricksAppResource> resources = new ArrayList<>();
    @SerializedName("git_repository")
    public DatabricksGitRepository gitRepository;
}
