/*
 * Builds a known-agent record from a saved model, copying its identity, description, activation
 * state and tags, and keeps a map of log settings for each version. Scans refresh the fields
 * marked as scan-managed. hasFetchableLogSettings decides whether a log fetch can run.
 * markPlatformMetadataUnresolved captures the current scanned values into a declared configuration
 * marked unresolved. toExternalAgentConfig turns the project key, saved model id and active
 * version into a remote agent config that names the infra's connection.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.RemoteDSSExternalAgentConfig;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Known agent backed by a saved model on a Daltetra node. Fields marked for scans are refreshed on
 * each scan.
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
     * The log fetcher reads the keys as saved model version ids. LinkedHashMap keeps insertion
     * order, so versions are fetched in the order they were added.
     */
    @ScanManaged
    public Map<String, DaltetraAgentLogSettings> agentLogSettingsByVersion = new LinkedHashMap<>();

    /**
     * Leaves every field at its default, with an empty log settings map.
     */
    public DaltetraKnownAgent() {
    }

    public DaltetraKnownAgent(SavedModel sm) {
        this.projectKey = sm.projectKey;
        this.savedModelId = sm.id;
        // Both id and savedModelId take the saved model id.
        this.id = sm.id;
        this.name = sm.name;
        this.savedModelType = sm.savedModelType;
        // Holds the enum constant's name as a string, or null when the saved model has no type.
        this.remoteSavedModelType = sm.savedModelType == null ? null : sm.savedModelType.name();
        this.description = sm.description;
        this.activeVersion = sm.activeVersion;
        this.platformActivationState = sm.disabled ? PlatformActivationState.DISABLED : PlatformActivationState.ENABLED;
        // Copies the tags into a new list, so later changes to one list do not show in the other.
        // Null tags become an empty list.
        this.tags = sm.tags == null ? new ArrayList<String>() : new ArrayList<>(sm.tags);
        this.displayName = sm.name;
    }

    /**
     * Returns true if at least one version entry is non-null and has a non-blank agent name, agent
     * version and dataset name. Incomplete entries for other versions do not matter. An empty or
     * null map returns false.
     */
    public boolean hasFetchableLogSettings() {
        return agentLogSettingsByVersion != null
                && agentLogSettingsByVersion.values().stream().anyMatch(settings ->
                        settings != null
                                && StringUtils.isNotBlank(settings.agentFullName)
                                && StringUtils.isNotBlank(settings.agentVersion)
                                && StringUtils.isNotBlank(settings.datasetFullName));
    }

    public void markPlatformMetadataUnresolved(String platformConfigurationRef, PlatformDeclaredMetadataResolution.Error resolutionError) {
        PlatformDeclaredDaltetraAgentConfiguration declaredConfiguration = new PlatformDeclaredDaltetraAgentConfiguration();
        declaredConfiguration.platformConfigurationRef = platformConfigurationRef;
        declaredConfiguration.platformVersionId = activeVersion;
        declaredConfiguration.platformName = name;
        declaredConfiguration.platformDescription = description;
        if (tags != null) {
            declaredConfiguration.platformTags.addAll(tags);
        }
        // Prefers the remote type string. If it is blank, the enum name is used, and the result is
        // null when neither is set.
        declaredConfiguration.platformSavedModelType = StringUtils.defaultIfBlank(remoteSavedModelType,
                savedModelType == null ? null : savedModelType.name());
        declaredConfiguration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
        declaredConfiguration.resolutionError = resolutionError;
        // Replaces any declared configuration set earlier.
        this.platformDeclaredConfiguration = declaredConfiguration;
    }

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        return "REMOTE_DSS_AGENT";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        RemoteDSSExternalAgentConfig config = new RemoteDSSExternalAgentConfig();
        // Requires a DaltetraDamInfra; any other infra type throws ClassCastException.
        config.connectionName = ((DaltetraDamInfra) infra).connectionName;
        config.projectKey = projectKey;
        // A blank active version becomes null, and surrounding whitespace is trimmed.
        config.savedModelVersionId = StringUtils.trimToNull(activeVersion);
        config.savedModelId = savedModelId;
        return config;
    }

}
