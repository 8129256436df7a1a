/*
 * Looks up governance artifacts that were synced from Daltetra items, keyed by typed identifiers,
 * a filter list or a deployer id. Single-item finders return one Artifact, and the project, item
 * and deployer lookups return containers or lists. Every method can throw IOException. The status
 * service picks which single-item finder to call from the identifier's runtime type.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.search.ArtifactFilter;

import java.io.IOException;
import java.util.List;

/**
 * Lookups of synced Daltetra items. The status service reads a null Artifact from the single-item
 * finders as an item that is not synced.
 */
public interface IDSSIntegrationSearchArtifactsService {

    DSSProjectArtifactsContainer findDSSArtifacts(List<ArtifactFilter> artifactFilters) throws IOException;

    Artifact findDSSProjectArtifact(DSSProjectIdentifier dssProjectIdentifier) throws IOException;

    DSSProjectArtifactsContainer findDSSProjectArtifacts(DSSProjectIdentifier dssProjectIdentifier) throws IOException;

    Artifact findDSSBundleArtifact(DSSBundleIdentifier dssBundleIdentifier) throws IOException;

    Artifact findDSSDatasetArtifact(DSSDatasetIdentifier dssDatasetIdentifier) throws IOException;

    Artifact findDSSSavedModelArtifact(DSSSavedModelIdentifier dssSavedModelIdentifier) throws IOException;

    /**
     * Saved-model-version lookups have a finder of their own, separate from the saved-model one,
     * so a version's governance state is reported apart from its parent model's.
     */
    Artifact findDSSSavedModelVersionArtifact(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) throws IOException;

    DSSProjectArtifactsContainer findDSSItemWithSubItems(DSSItemIdentifier dssItemIdentifier) throws IOException;

    DSSDeployerArtifactsContainer findDSSDeployerArtifacts(String deployerId) throws IOException;

    List<Artifact> findDeployerItemArtifacts(DSSItemIdentifier dssItemIdentifier) throws IOException;

}
