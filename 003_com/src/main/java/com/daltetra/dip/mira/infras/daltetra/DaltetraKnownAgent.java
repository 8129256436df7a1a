/*
 * Builds a known-agent record from a saved model on a remote node and turns it into the remote
 * external-agent configuration used to call that model. The constructor copies identity, version,
 * description and tags from the saved model, and the fields marked for scanning hold what a rescan
 * refreshes. `agentLogSettingsByVersion` is what the log fetcher iterates, and
 * `hasFetchableLogSettings` is the gate it checks before fetching.
 * `markPlatformMetadataUnresolved` replaces any platform-declared configuration with an unresolved
 * one carrying the active version and model type.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.RemoteDSSExternalAgentConfig;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Known agent backed by a saved model on a remote Daltetra node, with the per-version log settings
 * used when fetching its interaction logs.
 */
@UIModel
public class DaltetraKnownAgent extends KnownAgent {
    @ScanManaged
    public String projectKey;

    @ScanManaged
    public String savedModelId;

    @ScanManaged
    public String name;

    @ScanManaged
    public SavedModel.SavedModelType savedModelType;

    @ScanManaged
    public String remoteSavedModelType;

    @ScanManaged
    public String activeVersion;

    /**
     * Keyed by saved model version id, which the log fetcher uses as the version key in its fetch
     * state; insertion order is the order versions are fetched in.
     */
    @ScanManaged
    public Map<String, DaltetraAgentLogSettings> agentLogSettingsByVersion = new LinkedHashMap<>();

    public DaltetraKnownAgent() {
    }

    public DaltetraKnownAgent(SavedModel sm) {
        this.projectKey = sm.projectKey;
        this.savedModelId = sm.id;
        // Both `id` and `savedModelId` take the saved model id, so the generic agent id and the
        // remote model id start out equal.
        this.id = sm.id;
        this.name = sm.name;
        this.savedModelType = sm.savedModelType;
        // Keeps the enum as a plain name string, or null when the saved model has no type.
        this.remoteSavedModelType = sm.savedModelType == null ? null : sm.savedModelType.name();

        this.description = sm.description;
        this.activeVersion = sm.activeVersion;

        // A new list is built, so adding or removing tags here does not change the saved model's
        // list; a null list becomes an empty one.
        this.tags = sm.tags == null ? new ArrayList<>() : new ArrayList<>(sm.tags);

        this.displayName = sm.name;
    }

    /**
     * True when at least one version entry is non-null and has non-blank agent name, agent version
     * and dataset name; a null or empty map gives false.
     */
    public boolean hasFetchableLogSettings() {
        return agentLogSettingsByVersion != null && agentLogSettingsByVersion.values().stream()
                .anyMatch(settings -> settings != null
                        && StringUtils.isNotBlank(settings.agentFullName)
                        && StringUtils.isNotBlank(settings.agentVersion)
                        && StringUtils.isNotBlank(settings.datasetFullName));
    }

    public void markPlatformMetadataUnresolved(String platformConfigurationRef,
            PlatformDeclaredMetadataResolution.Error resolutionError) {
        PlatformDeclaredDaltetraAgentConfiguration configuration = new PlatformDeclaredDaltetraAgentConfiguration();
        configuration.platformConfigurationRef = platformConfigurationRef;
        configuration.platformVersionId = activeVersion;
        // Prefers the stored remote type string and falls back to the enum's name when that string
        // is blank; the result is null when both are absent.
        configuration.platformSavedModelType = StringUtils.defaultIfBlank(remoteSavedModelType,
                savedModelType == null ? null : savedModelType.name());
        configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
        configuration.resolutionError = resolutionError;
        platformDeclaredConfiguration = configuration;
    }

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        return "REMOTE_DSS_AGENT";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        RemoteDSSExternalAgentConfig config = new RemoteDSSExternalAgentConfig();
        // Assumes the infra is a DaltetraDamInfra; any other infra type fails the cast.
        config.connectionName = ((DaltetraDamInfra) infra).connectionName;
        config.projectKey = projectKey;
        // A blank or whitespace-only active version is sent as null rather than as an empty id.
        config.savedModelVersionId = StringUtils.trimToNull(activeVersion);
        config.savedModelId = savedModelId;
        return config;
    }
}
