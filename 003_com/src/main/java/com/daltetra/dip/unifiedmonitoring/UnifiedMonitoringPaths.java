/*
 * Defines where unified monitoring data lives on disk: relative paths under "unified-monitoring",
 * split into deployer, design and automation areas and joined through DKUApp.getFile. Per-version
 * store monitoring files are placed under a caller-supplied base folder as
 * project/models/version/store.json. Deployer, design and automation locations are built from the
 * fixed relative constants. The class only holds constants and static builders and cannot be
 * instantiated.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.DKUApp;

import java.io.File;

public class UnifiedMonitoringPaths {

    public static final String UNIFIED_MONITORING_PRESERVE_DATA_ON_STARTUP_FEATURE_FLAG = "unifiedMonitoring.preserveDataOnStartup";

    public static final String UNIFIED_MONITORING_PATH = "unified-monitoring";

    // ====== Paths for the Deployer

    public static final String DEPLOYER_PATH = UNIFIED_MONITORING_PATH + "/deployer";
    /**
     * Deployer sub-roots; each getter below appends ids or file names to one of them.
     */
    public static final String API_DEPLOYER_BASE_FOLDER_PATH = DEPLOYER_PATH + "/api-deployer";
    public static final String PROJECT_DEPLOYER_BASE_FOLDER_PATH = DEPLOYER_PATH + "/project-deployer";
    public static final String EXTERNAL_ENDPOINTS_BASE_FOLDER_PATH = DEPLOYER_PATH + "/external-endpoints";
    public static final String ALERTING_BASE_FOLDER_PATH = DEPLOYER_PATH + "/alerting";

    // ====== Paths for the Design

    public static final String DESIGN_PATH = UNIFIED_MONITORING_PATH + "/design";

    // ====== Paths for the Automation

    public static final String AUTOMATION_PATH = UNIFIED_MONITORING_PATH + "/automation";

    /**
     * Throwing here makes even reflective instantiation fail.
     */
    private UnifiedMonitoringPaths() {
        throw new IllegalStateException("Utility class, Sonar requires a private constructor");
    }

    // Common Paths

    public static File getSavedModelVersionBaseDir(String projectKey, String savedModelVersionId, File unifiedMonitoringBaseDir) {
        // Example: project "P" and version "v1" give base/P/models/v1.
        return DKUApp.getFile(unifiedMonitoringBaseDir, projectKey, "models", savedModelVersionId);
    }

    public static File getMesMonitoring(String projectKey, String savedModelVersionId, String mesId, File unifiedMonitoringBaseDir) {
        // Example: store "mes1" gives base/P/models/v1/mes1.json. One JSON file per store sits in
        // each version folder, which lets the folder name identify the version.
        return DKUApp.getFile(getSavedModelVersionBaseDir(projectKey, savedModelVersionId, unifiedMonitoringBaseDir), mesId + ".json");
    }

    // Paths for the Deployer

    public static File getApiDeployerEndpointsBaseDir(String deploymentId) {
        // Gives a folder per API deployment, unlike the single JSON file per project deployment
        // below.
        return DKUApp.getFile(API_DEPLOYER_BASE_FOLDER_PATH, "deployments", deploymentId);
    }

    public static File getProjectDeployerDeploymentsBaseDir() {
        return DKUApp.getFile(PROJECT_DEPLOYER_BASE_FOLDER_PATH, "deployments");
    }

    public static File getProjectDeployerDeployment(String deploymentId) {
        return DKUApp.getFile(getProjectDeployerDeploymentsBaseDir(), deploymentId + ".json");
    }

    public static File getExternalEndpointsDeploymentsBaseDir(String externalEndpointsScopeName) {
        return DKUApp.getFile(EXTERNAL_ENDPOINTS_BASE_FOLDER_PATH, externalEndpointsScopeName);
    }

    /**
     * Example: scope "s" and endpoint "e" give
     * unified-monitoring/deployer/external-endpoints/s/e.json.
     */
    public static File getExternalEndpointMonitoring(String externalEndpointsScopeName, String endpointName) {
        return DKUApp.getFile(EXTERNAL_ENDPOINTS_BASE_FOLDER_PATH, externalEndpointsScopeName, endpointName + ".json");
    }

    public static File getAlertRunsInfo(String alertConfigId) {
        return DKUApp.getFile(ALERTING_BASE_FOLDER_PATH, alertConfigId + ".json");
    }

    // Paths for the Design

    public static File getDesignBaseDir() {
        return DKUApp.getFile(DESIGN_PATH);
    }

    public static File getCachedProxyModelVersionsList() {
        return DKUApp.getFile(DESIGN_PATH, "proxy_models.json");
    }

    // Paths for the Automation

    public static File getAutomationBaseDir() {
        return DKUApp.getFile(AUTOMATION_PATH);
    }

    /**
     * Returns a folder named after the deployed project key, with no .json suffix.
     */
    public static File getDeployedProjectStatuses(String deployedProjectKey) {
        return DKUApp.getFile(AUTOMATION_PATH, deployedProjectKey);
    }

}
