/*
 * Holds the unified monitoring configuration as public mutable fields, with defaults set by the
 * constructor and collections that start empty. validate checks the batch frequencies against
 * their minimums, reading the system metrics minimum from application parameters, and then has
 * each external endpoints scope validate itself. getAPIRunAsUser turns the optional login into an
 * auth context and falls back to the internal admin when no login is set.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertConfig;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class UnifiedMonitoringSettings {

    @Deprecated
    public int batchFrequencyInMinutes;

    public int systemMetricsBatchFrequencyInSeconds;

    public int endpointsBatchFrequencyInMinutes;
    public int projectsBatchFrequencyInMinutes;

    public @NonNull Period windowPeriod;


    public @NonNull List<UnifiedMonitoringExternalEndpointsScope> externalEndpointsScopes = new ArrayList<>();


    public @NonNull List<String> unmonitoredProjectInfrastructures = new ArrayList<>();
    public @NonNull List<String> unmonitoredEndpointInfrastructures = new ArrayList<>();
    public @NonNull List<String> unmonitoredExternalEndpointsScopes = new ArrayList<>();
    public @NonNull Map<String, String> overrideConnectionPerInfra = new HashMap<>();

    /**
     * If this is null or blank, getAPIRunAsUser runs as the internal admin.
     */
    public @Nullable String apiRunAsUserLogin;

    /**
     * Defaults are a one-day window, 5-minute endpoint and project batches and a 60-second system
     * metrics batch. validate accepts them as long as the configured seconds minimum is at most
     * 60.
     */
    public UnifiedMonitoringSettings() {
        this.windowPeriod = Period.ofDays(1);
        this.endpointsBatchFrequencyInMinutes = 5;
        this.projectsBatchFrequencyInMinutes = 5;
        this.systemMetricsBatchFrequencyInSeconds = 60;
    }

    public @NonNull List<UnifiedMonitoringAlertConfig> alertConfigs = new ArrayList<>();

    public void validate() {
        // Zero or negative minutes are rejected; 1 is the smallest value accepted.
        if (endpointsBatchFrequencyInMinutes < 1) {
            throw new IllegalConfigurationException("The endpoints batch frequency must be greater than 1 minute");
        }
        if (projectsBatchFrequencyInMinutes < 1) {
            throw new IllegalConfigurationException("The projects batch frequency must be greater than 1 minute");
        }
        // The minimum comes from the parameter when it is set and is 30 otherwise. With 30, a
        // value of 30 passes and 29 fails.
        int systemMetricsBatchFrequencyMinInSeconds = ApplicationConfigurator.getParams().getIntParam(
                "dku.deployer.systemMetricsBatchFrequencyMinInSeconds",
                SYSTEM_METRICS_BATCH_FREQUENCY_DEFAULT_MIN_IN_SECONDS
        );
        if (systemMetricsBatchFrequencyInSeconds < systemMetricsBatchFrequencyMinInSeconds) {
            throw ErrorContext.icef("The system metrics batch frequency must be greater than %s seconds", systemMetricsBatchFrequencyMinInSeconds);
        }

        // Scopes are checked only after every frequency check has passed.
        externalEndpointsScopes.forEach(UnifiedMonitoringExternalEndpointsScope::validate);
    }

    /**
     * Builds the API User for the API Collector, based on batch-settings.<br/>
     * If the user login has not been set, the internalAdmin is returned
     */
    public @NonNull DSSAuthCtx getAPIRunAsUser() throws IOException, IllegalArgumentException {
        // isBlank treats null, empty and whitespace-only logins the same way.
        if (StringUtils.isBlank(apiRunAsUserLogin)) {
            return DSSAuthCtx.internalAdminAuth();
        } else {
            UsersDAO.User user;
            try {
                // The user is looked up through the Spring bean on every call. Any exception from
                // the lookup is logged and rethrown unchanged, so a failed lookup does not fall
                // back to the admin.
                user = SpringUtils.getBean(UsersDAO.class).getMandatory(apiRunAsUserLogin);
            } catch (Exception e) {
                logger.warnV(e, "Error when retrieving API Monitoring User.");
                throw e;
            }
            return DSSAuthCtx.forUserLogin(user);
        }
    }

    public static final int DATABRICKS_BATCH_FREQUENCY_IN_MINUTES = 1;
    /**
     * Used as the system metrics minimum in validate when the parameter is not set.
     */
    public static final int SYSTEM_METRICS_BATCH_FREQUENCY_DEFAULT_MIN_IN_SECONDS = 30;

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.settings");
}
