/*
 * Keeps alert configurations inside the unified monitoring settings and each alert's runs info in
 * its own JSON file. Every write method loads the settings with get, changes the alertConfigs list
 * in memory and saves the whole settings object back for the given user, so a failed check throws
 * before anything is saved. Runs info is read and written separately, at the path
 * UnifiedMonitoringPaths gives for an alert id. listAlertsWithRunsInfo joins the two.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.security.AuthCtx;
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

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.alerting.crudService");

    @Autowired
    private UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;

    public List<UnifiedMonitoringAlertConfig> listAlertConfigs() throws IOException {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();

        return unifiedMonitoringSettings.alertConfigs;
    }

    public List<UnifiedMonitoringAlertConfig> listAlertConfigs(String infrastructureId, UnifiedMonitoringAlertType type) throws IOException {
        return listAlertConfigs().stream()
                .filter(a -> Objects.equals(a.type, type) && Objects.equals(infrastructureId, a.infrastructureId))
                .collect(Collectors.toList());
    }

    public List<UnifiedMonitoringAlertWithRunsInfo> listAlertsWithRunsInfo() throws Exception {
        var resp = new ArrayList<UnifiedMonitoringAlertWithRunsInfo>();
        for (UnifiedMonitoringAlertConfig alertConfig : listAlertConfigs()) {
            try {
                // Null when the alert has no runs info file yet; the alert is still listed.
                @Nullable
                UnifiedMonitoringAlertRunsInfo alertRunsInfo = getAlertRunsInfo(alertConfig.id);
                resp.add(new UnifiedMonitoringAlertWithRunsInfo(alertConfig, alertRunsInfo));
            } catch (Exception e) {
                logger.warnV(e, "Could not retrieve the runs info of the alert configuration %s, skipping", alertConfig.id);
            }
        }

        return resp;
    }

    public void createAlertConfig(AuthCtx user, UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();

        // A missing or empty id is replaced by a generated one; a given id must not already be
        // used by another alert.
        if (alertConfig.id == null || alertConfig.id.isEmpty()) {
            alertConfig.id = SecretKeyGenerator.generate(8);
        } else if (unifiedMonitoringSettings.alertConfigs.stream().anyMatch(a -> Objects.equals(a.id, alertConfig.id))) {
            throw new IllegalArgumentException("Tried to create a new alert with an existing id (" + alertConfig.id + ")");
        }

        // Reporter ids only need to be unique within this alert; the reporters list must be
        // non-null for this loop.
        for (UnifiedMonitoringAlertReporter reporter : alertConfig.reporters) {
            if(reporter.id == null || reporter.id.isEmpty()) {
                reporter.id = SecretKeyGenerator.generate(8);
            } else if (alertConfig.reporters.stream().anyMatch(a -> a != reporter && Objects.equals(a.id, reporter.id))) {
                throw new IllegalArgumentException("Tried to create a new reporter with an existing id (" + reporter.id + ")");
            }
        }
        // The alert is added only after all ids are checked, so a duplicate leaves the stored
        // settings untouched.
        unifiedMonitoringSettings.alertConfigs.add(alertConfig);

        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public void editAlertConfig(AuthCtx user, UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();

        // The alert is matched by id; if none matches, NoSuchElementException is thrown and
        // nothing is saved.
        var existingAlert = unifiedMonitoringSettings.alertConfigs.stream()
                .filter(a -> Objects.equals(a.id, alertConfig.id))
                .findAny()
                .orElseThrow(() -> new NoSuchElementException("Could not find alert with id " + alertConfig.id));

        // The new config replaces the old one at the same position, keeping list order; indexOf
        // finds the instance just matched because the config class defines no equals.
        unifiedMonitoringSettings.alertConfigs.set(unifiedMonitoringSettings.alertConfigs.indexOf(existingAlert), alertConfig);

        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public void deleteAlertConfigs(AuthCtx user, List<String> alertIds) throws Exception {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        // Ids that match no alert are ignored; for example, deleting [a, x] when only a exists
        // removes a and succeeds.
        var toBeDeleted = unifiedMonitoringSettings.alertConfigs.stream()
                .filter(a -> alertIds.contains(a.id))
                .toList();
        // Throws only when none of the given ids match.
        if (toBeDeleted.isEmpty()) {
            throw new NoSuchElementException("Could not find alerts to delete.");
        }
        unifiedMonitoringSettings.alertConfigs.removeAll(toBeDeleted);

        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public void activateAlertConfigs(AuthCtx user, List<String> alertIds, boolean isActive) throws Exception {
        UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsService.get();
        var toSet = unifiedMonitoringSettings.alertConfigs.stream()
                .filter(a -> alertIds.contains(a.id))
                .collect(Collectors.toList());
        if (toSet.isEmpty()) {
            throw new NoSuchElementException("Could not find alerts to (de)activate.");
        }

        // Sets the flag on the config objects held in the settings list, so the save below
        // persists the change.
        toSet.forEach(a -> a.isActive = isActive);

        unifiedMonitoringSettingsService.save(user, unifiedMonitoringSettings);
    }

    public @Nullable UnifiedMonitoringAlertRunsInfo getAlertRunsInfo(String alertConfigId) throws IOException {
        Preconditions.checkNotNull(alertConfigId, "The alert configuration id cannot be null.");

        File alertRunsInfoFile = UnifiedMonitoringPaths.getAlertRunsInfo(alertConfigId);
        // A missing file, or a directory at that path, gives null instead of an error.
        if (alertRunsInfoFile.exists() && alertRunsInfoFile.isFile()) {
            UnifiedMonitoringAlertRunsInfo alertRunsInfo = JSON.parseFile(alertRunsInfoFile,
                    UnifiedMonitoringAlertRunsInfo.class);
            // Set from the argument, so the returned object always carries the id it was looked up
            // by, whatever the file holds.
            alertRunsInfo.alertConfigId = alertConfigId;
            return alertRunsInfo;
        }

        return null;
    }

    public void saveAlertRunsInfo(UnifiedMonitoringAlertRunsInfo unifiedMonitoringAlertRunsInfo) throws IOException {
        Preconditions.checkNotNull(unifiedMonitoringAlertRunsInfo.alertConfigId, "The alert configuration id cannot be null.");

        File alertRunsInfoFile = UnifiedMonitoringPaths.getAlertRunsInfo(unifiedMonitoringAlertRunsInfo.alertConfigId);
        // Creates the parent directories first, so the first write for a new alert has a place to
        // go.
        DKUFileUtils.mkdirs(alertRunsInfoFile.getParentFile());
        JSON.prettyToFile(unifiedMonitoringAlertRunsInfo, alertRunsInfoFile);
    }

}
