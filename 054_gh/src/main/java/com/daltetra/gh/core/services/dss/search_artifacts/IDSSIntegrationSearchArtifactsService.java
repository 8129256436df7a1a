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
 * Lookups of DSS artifacts by identifier, filter or Deployer ID. Every method may throw
 * IOException.
 */
public interface IDSSIntegrationSearchArtifactsService {

  /**
   * Find the DSS artifacts matching the given `artifactFilters`
   */
  DSSProjectArtifactsContainer findDSSArtifacts(List<ArtifactFilter> artifactFilters) throws IOException;

  /**
   * Find the item having the given `projectIdentifier`
   */
  Artifact findDSSProjectArtifact(DSSProjectIdentifier projectIdentifier) throws IOException;

  /**
   * Find all artifacts with the given `projectIdentifier`
   */
  DSSProjectArtifactsContainer findDSSProjectArtifacts(DSSProjectIdentifier projectIdentifier) throws IOException;

  /**
   * Find the item having the given `bundleIdentifier`
   */
  Artifact findDSSBundleArtifact(DSSBundleIdentifier bundleIdentifier) throws IOException;

  /**
   * Find the item having the given `datasetIdentifier`
   */
  Artifact findDSSDatasetArtifact(DSSDatasetIdentifier datasetIdentifier) throws IOException;

  /**
   * Find the item having the given `savedModelIdentifier`
   */
  Artifact findDSSSavedModelArtifact(DSSSavedModelIdentifier savedModelIdentifier) throws IOException;

  /**
   * Find the item having the given `savedModelVersionIdentifier`
   */
  Artifact findDSSSavedModelVersionArtifact(DSSSavedModelVersionIdentifier savedModelVersionIdentifier) throws IOException;

  /**
   * Find the given item and all of its (recursive) sub-items
   */
  DSSProjectArtifactsContainer findDSSItemWithSubItems(DSSItemIdentifier itemIdentifier) throws IOException;

  /**
   * Find all artifacts that have this Deployer ID
   */
  DSSDeployerArtifactsContainer findDSSDeployerArtifacts(String dssDeployerId) throws IOException;

  /**
   * Find all the other related artifacts related to refId in the Deployer application
   */
  List<Artifact> findDeployerItemArtifacts(DSSItemIdentifier refId) throws IOException;

  /**
   * Returns the ids, as strings, of the project application instance artifacts related to the
   * artifact whose id is `dssArtifactId`.
   */
  List<String> findRelatedProjectApplicationInstanceArtifactIds(String dssArtifactId) throws IOException;

}
