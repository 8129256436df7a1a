/*
 * Declares the contract for reading per-artifact auto-governance overrides, resolving them through
 * an artifact's ancestors down to the instance default, and creating, replacing or deleting
 * overrides and the instance default. The resolving methods take an EnrichedArtifact so that its
 * blueprint and parent field can be read.
 */
package com.daltetra.gh.core.services.governance.config;

import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithResolvedParent;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfigurationSource;

import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public interface IAutoGovernanceConfigurationDataService {
    /**
     * Raw stored override for one artifact id, without inheritance; null when none exists.
     */
    @Nullable ArtifactAutoGovernanceConfiguration getArtifactAutoGovernConfigurationOrNull(String artifactId) throws IOException;

    /**
     * Retrieve and resolve the GovernanceSettings if applicable for the artifact.
     * A resolved configuration is one which is composed of:
     * - a configuration of which the artifact inherits from
     * - overridden properties from the current artifact if any exist
     */
    @Nullable Pair<AutoGovernanceConfigurationSource, ArtifactAutoGovernanceConfiguration> getResolvedArtifactAutoGovernConfiguration(EnrichedArtifact current) throws IOException;


    /**
     * Pairs the artifact's own override with its parent's raw and INHERIT-resolved settings. It
     * fails when the parent yields no resolved configuration.
     */
    ArtifactAutoGovernanceConfigurationWithResolvedParent getAutoGovernanceConfigurationWithResolvedParent(EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * The setting that applies to this artifact as a child, taken from its parent's resolved
     * configuration, along with the level it came from.
     */
    Pair<AutoGovernanceConfigurationSource, AutoGovernanceConfiguration> getSelfConfiguration(EnrichedArtifact enrichedArtifact) throws IOException;

    //*************************************************************
    // CRUD operations
    //*************************************************************

    ArtifactAutoGovernanceConfigurationWithResolvedParent upsertDSSArtifactAutoGovernConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration) throws IOException;

    /**
     * Fails when no override is stored for the id.
     */
    void deleteDSSArtifactAutoGovernConfiguration(String artifactId) throws IOException;

    DefaultAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(DefaultAutoGovernanceConfiguration defaultAutoGovernanceConfiguration) throws IOException;

    /**
     * Never returns null: a do-nothing default is built when nothing is stored.
     */
    DefaultAutoGovernanceConfiguration getInstanceDefaultProjectAutoGovernConfiguration() throws IOException;

}
