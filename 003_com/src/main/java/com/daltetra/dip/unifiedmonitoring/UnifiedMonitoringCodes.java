/*
 * Lists the message codes that unified monitoring uses for its info messages, each pairing a
 * user-facing title with a fixability category. The code string is the constant's own name, so
 * renaming a constant changes what getCode returns, while a title can change without touching the
 * code. The ERR_, WARN_ and INFO_ prefixes split the codes into errors, warnings, and notices
 * about deployment kinds whose status is not computed.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.coremodel.InfoMessage;

public enum UnifiedMonitoringCodes implements InfoMessage.MessageCode {
    /**
     * Every constant here uses the UNKNOWN fixability category.
     */
    ERR_UNIFIED_MONITORING_EXTERNAL_ENDPOINT_NOT_FOUND("External endpoint not found. It might have been deleted.", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_UNIFIED_MONITORING_COULD_NOT_LIST_EXTERNAL_ENDPOINTS("Could not list external endpoints. Check authentication.", InfoMessage.FixabilityCategory.UNKNOWN),

    WARN_UNIFIED_MONITORING_MODEL_STATUS_COMPUTATION_MISSING("Could not retrieve model status", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_PROJECT_MODEL_STATUS_COMPUTATION_MISSING("Could not retrieve project model status", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_GOVERN_STATUS_MISSING("Could not retrieve the govern status", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_GOVERN_POLICY_MISSING("Could not retrieve the govern policy", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_LAST_SCENARIO_RUNS_MISSING("Could not retrieve the last scenario runs", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_DATA_QUALITY_STATUS_MISSING("Could not retrieve data quality status", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_DEPLOYMENT_STATUS_MISSING("Could not retrieve the deployment status", InfoMessage.FixabilityCategory.UNKNOWN),
    /**
     * By their titles, these INFO_ codes mark deployments for which a status is not computed at
     * all, rather than a failed attempt to fetch one.
     */
    INFO_MODEL_STATUS_UNAVAILABLE_FOR_MULTI_GENERATION_DEPLOYMENTS("Model status computation is not handled for multi generation deployments.", InfoMessage.FixabilityCategory.UNKNOWN),
    INFO_MODEL_STATUS_UNAVAILABLE_FOR_NON_STANDARD_PREDICTION_ENDPOINTS("Model status computation is only handled for standard prediction endpoints.", InfoMessage.FixabilityCategory.UNKNOWN),
    INFO_GOVERN_STATUS_UNAVAILABLE_FOR_MULTI_GENERATION_DEPLOYMENTS("Governance status computation is not handled for multi generation deployments.", InfoMessage.FixabilityCategory.UNKNOWN),
    INFO_GOVERN_STATUS_UNAVAILABLE_FOR_NON_STANDARD_PREDICTION_ENDPOINTS("Governance status computation is only handled for standard prediction endpoints.", InfoMessage.FixabilityCategory.UNKNOWN),
    INFO_GOVERN_INTEGRATION_DISABLED("The Daltetra Govern integration is disabled.", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_MODEL_STATUS_MISSING_MULTIPLE_PROXIFICATION("The external endpoint is set up in different monitorings across the Design node(s). We cannot resolve an aggregated model status.", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_BAD_PROJECT_HEALTH("The deployment is not healthy", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_UNIFIED_MONITORING_BAD_DEPLOYMENT_VERSION("API package of the currently active generation not found", InfoMessage.FixabilityCategory.UNKNOWN);


    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    UnifiedMonitoringCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // name() returns the declared identifier, so
        // ERR_UNIFIED_MONITORING_EXTERNAL_ENDPOINT_NOT_FOUND is also its code, and a code stays
        // the same only while its constant keeps its name.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        // The title is the constructor's first argument and holds no format placeholders to fill.
        return this.title;
    }

    /**
     * Unlike the two methods above, getFixability is not marked as an override.
     */
    public InfoMessage.FixabilityCategory getFixability() {
        return this.fixability;
    }
}
