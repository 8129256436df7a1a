/*
 * Spring service that keeps unified monitoring alert configurations inside the unified monitoring
 * settings and stores each alert's run history in its own JSON file. Every mutating method follows
 * the same order: load the whole settings object from UnifiedMonitoringSettingsService, change its
 * alertConfigs list, then save the whole object back under the acting user. Create and edit first
 * check any ServiceNow reporters against their integration channel inside a read transaction, so
 * an invalid reporter fails before anything is saved. Run info is read and written at a path
 * derived from the alert id, separately from the settings.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.servicenow.ServiceNowChannelConfiguration;
import com.daltetra.dip.integrations.servicenow.ServiceNowIncidentFields;
import com.daltetra.dip.integrations.servicenow.ServiceNowIntegrationHandler;
import com.daltetra.dip.integrations.servicenow.ServiceNowIntegrationParams;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringPaths;
import com.daltetra.dip.unifiedmonitoring.settings.UnifiedMonitoringSettingsService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringAlertCRUDService {
    @Autowired
    private UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;
    @Autowired
    private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired
    private TransactionService transactionService;

    public List<UnifiedMonitoringAlertConfig> listAlertConfigs() throws IOException {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        return unifiedMonitoringSettings.alertConfigs;
    }

    /**
     * Keeps alerts whose type and infrastructure id both equal the arguments. Objects.equals makes
     * null match null, so a null infrastructureId selects alerts that have none.
     */
    public List<UnifiedMonitoringAlertConfig> listAlertConfigs(String infrastructureId, UnifiedMonitoringAlertType type) throws IOException {
        return listAlertConfigs().stream()
                .filter(alertConfig -> Objects.equals(alertConfig.type, type) && Objects.equals(infrastructureId, alertConfig.infrastructureId))
                .collect(Collectors.toList());
    }

    /**
     * An alert with no runs file is returned with null runs info, while an alert whose runs info
     * throws while loading is left out of the result and only logged.
     */
    public List<UnifiedMonitoringAlertWithRunsInfo> listAlertsWithRunsInfo() throws Exception {
        List<UnifiedMonitoringAlertWithRunsInfo> resp = new ArrayList<>();
        for (UnifiedMonitoringAlertConfig alertConfig : listAlertConfigs()) {
            try {
                @Nullable UnifiedMonitoringAlertRunsInfo alertRunsInfo = getAlertRunsInfo(alertConfig.id);
                resp.add(
                        new UnifiedMonitoringAlertWithRunsInfo(
                                alertConfig,
                                alertRunsInfo
                        )
                );
            } catch (Exception e) {
                logger.warnV(e, "Could not retrieve the runs info of the alert configuration %s, skipping", alertConfig.id);
            }
        }
        return resp;
    }

    /**
     * Validation runs before the settings are loaded, so a bad ServiceNow reporter stops creation
     * with nothing saved.
     */
    public void createAlertConfig(AuthCtx user, UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        validateServiceNowReporters(alertConfig);
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        // A null or empty id is replaced by a freshly generated key of length 8; a supplied id
        // must not match any existing alert.
        if (alertConfig.id == null || alertConfig.id.isEmpty()) {
            alertConfig.id = SecretKeyGenerator.generate(8);
        } else if (unifiedMonitoringSettings.alertConfigs.stream().anyMatch(a -> Objects.equals(a.id, alertConfig.id))) {
            throw new IllegalArgumentException("Tried to create a new alert with an existing id (" + alertConfig.id + ")");
        }
        for (UnifiedMonitoringAlertReporter reporter : alertConfig.reporters) {
            // Reporter ids follow the same rule within this alert. Blank ids are generated, and a
            // supplied id is rejected if another reporter object in the same list carries it. The
            // a != reporter test stops a reporter from matching itself.
            if (reporter.id == null || reporter.id.isEmpty()) {
                reporter.id = SecretKeyGenerator.generate(8);
            } else if (alertConfig.reporters.stream().anyMatch(a -> a != reporter && Objects.equals(a.id, reporter.id))) {
                throw new IllegalArgumentException("Tried to create a new reporter with an existing id (" + reporter.id + ")");
            }
        }
        // The alert is appended and the full settings are saved. The ids assigned above are set on
        // the caller's own objects, so the caller sees them too.
        unifiedMonitoringSettings.alertConfigs.add(alertConfig);
        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public void editAlertConfig(AuthCtx user, UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        validateServiceNowReporters(alertConfig);
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        // Finds the stored alert with the same id, or throws NoSuchElementException if there is
        // none. The incoming object then replaces it at the same position in the list.
        UnifiedMonitoringAlertConfig existingAlert =
                unifiedMonitoringSettings.alertConfigs.stream()
                        .filter(a -> Objects.equals(a.id, alertConfig.id))
                        .findAny()
                        .orElseThrow(()  -> new NoSuchElementException("Could not find alert with id " + alertConfig.id));
        unifiedMonitoringSettings.alertConfigs.set(unifiedMonitoringSettings.alertConfigs.indexOf(existingAlert), alertConfig);
        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    /**
     * Only reporters whose messaging type is the ServiceNow alerting type are checked; all others
     * are skipped.
     */
    private void validateServiceNowReporters(UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        for (UnifiedMonitoringAlertReporter reporter : alertConfig.reporters) {
            if (!ServiceNowIntegrationHandler.UNIFIED_MONITORING_ALERTING_META.getType().equals(reporter.messaging.type)) {
                continue;
            }
            ServiceNowIntegrationParams params = reporter.messaging.getConfigurationAs(ServiceNowIntegrationParams.class);
            // A read transaction is held while the channel is looked up and its configuration
            // checked.
            try (Transaction t = transactionService.beginRead()) {
                IntegrationChannel channel = integrationChannelsDAO.getMandatory(params.channelId);
                if (!ServiceNowChannelConfiguration.CHANNEL_META.getType().equals(channel.type)) {
                    throw new IllegalArgumentException("The reporter channel is not a ServiceNow Incident channel");
                }
                ServiceNowChannelConfiguration configuration = channel.getConfigurationAs(ServiceNowChannelConfiguration.class);
                configuration.validate();
                // The return value is discarded, so only an exception thrown while resolving
                // incident fields from the channel configuration and reporter params affects the
                // outcome.
                ServiceNowIncidentFields.resolve(configuration, params, null);
            }
        }
    }

    public void deleteAlertConfigs(AuthCtx user, List<String> alertIds) throws Exception {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        List<UnifiedMonitoringAlertConfig> toBeDeleted = unifiedMonitoringSettings.alertConfigs.stream()
                .filter(alert -> alertIds.contains(alert.id)).toList();
        // Ids that match no alert are ignored. The call fails with NoSuchElementException only
        // when none of the ids match, and nothing is saved in that case.
        if (toBeDeleted.isEmpty()) {
            throw new NoSuchElementException("Could not find alerts to delete.");
        }
        unifiedMonitoringSettings.alertConfigs.removeAll(toBeDeleted);
        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public void activateAlertConfigs(AuthCtx user, List<String> alertIds, boolean isActive) throws Exception {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        List<UnifiedMonitoringAlertConfig> toSet = unifiedMonitoringSettings.alertConfigs.stream()
                .filter(alert -> alertIds.contains(alert.id)).collect(Collectors.toList());
        // As with deletion, unknown ids are ignored and the call throws only when nothing matches.
        if (toSet.isEmpty()) {
            throw new NoSuchElementException("Could not find alerts to (de)activate.");
        }
        // The filtered list holds the same objects as the settings list, so setting isActive here
        // changes the settings that are then saved.
        toSet.forEach(alert -> alert.isActive = isActive);
        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public @Nullable UnifiedMonitoringAlertRunsInfo getAlertRunsInfo(
            String alertConfigId
    ) throws IOException {
        Preconditions.checkNotNull(alertConfigId, "The alert configuration id cannot be null.");
        File alertRunsInfoFile = UnifiedMonitoringPaths.getAlertRunsInfo(alertConfigId);
        // A missing file, or a directory at that path, yields null rather than an error.
        if (alertRunsInfoFile.exists() && alertRunsInfoFile.isFile()) {
            UnifiedMonitoringAlertRunsInfo alertRunsInfo = JSON.parseFile(alertRunsInfoFile, UnifiedMonitoringAlertRunsInfo.class);
            // The id is overwritten from the argument, so the returned object always carries the
            // id it was looked up by, whatever the file holds.
            alertRunsInfo.alertConfigId = alertConfigId;
            return alertRunsInfo;
        }

        return null;
    }

    public void saveAlertRunsInfo(UnifiedMonitoringAlertRunsInfo unifiedMonitoringAlertRunsInfo) throws IOException {
        // The id determines the file path, so it must be set before saving.
        Preconditions.checkNotNull(unifiedMonitoringAlertRunsInfo.alertConfigId, "The alert configuration id cannot be null.");
        File alertRunsInfoFile = UnifiedMonitoringPaths.getAlertRunsInfo(unifiedMonitoringAlertRunsInfo.alertConfigId);
        // Parent directories are created first, so the first save for a new alert can write its
        // file.
        DKUFileUtils.mkdirs(alertRunsInfoFile.getParentFile());
        JSON.prettyToFile(unifiedMonitoringAlertRunsInfo, alertRunsInfoFile);
    }

    /**
     * Declared last but static, so it is initialised with the class and is available to
     * listAlertsWithRunsInfo.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.alerting.crudService");
}
