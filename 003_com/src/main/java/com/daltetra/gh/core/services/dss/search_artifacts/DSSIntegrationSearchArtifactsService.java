/*
 * Finds stored artifacts that mirror items of an external project system and of its deployer. Each
 * lookup builds a filter list with DSSIntegrationArtifactsSearchQueryBuilder, runs it through
 * artifactsDataService's streaming search over all artifacts, and hands the results to
 * DSSIntegrationUtils to sort them into containers. The single-item finders all go through
 * findDSSArtifacts and then pick one entry out of the returned project container by its key,
 * giving null when nothing matched. Queries for an item with its sub-items, and for deployer
 * items, are built by visitor objects that the identifier accepts. The only state is the injected
 * services, so calls may come in any order.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSIntegrationSearchArtifactsService implements IDSSIntegrationSearchArtifactsService {

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactsService artifactsService;


    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Runs one search across all artifacts, collects the results and sorts them into a project
     * container by blueprint. Results whose blueprint is not a Daltetra project item are left out.
     */
    @Override
    public DSSProjectArtifactsContainer findDSSArtifacts(List<ArtifactFilter> filters) throws IOException {
        // The search stream is collected into a list inside try-with-resources, so it is fully
        // read before it is closed; reading a stream after close would fail.
        try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
            List<EnrichedArtifact> enrichedArtifacts = searchResults.collect(Collectors.toList());
            return DSSIntegrationUtils.mapSearchResultToDSSContainer(enrichedArtifacts);
        }
    }

    @Override
    public Artifact findDSSProjectArtifact(DSSProjectIdentifier dssItemIdentifier) throws IOException {
        // The project lookup narrows the search to the single project blueprint and adds no field
        // filters.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, Collections.singletonList(SystemProvidedConstants.DALTETRA_PROJECT), Collections.emptyList());
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // Optional covers a search that found no project, where the container's project slot is
        // null; in that case null is returned instead of throwing.
        return Optional.ofNullable(existingArtifacts.getDSSProject()).map(DSSArtifactContainer::getArtifact).orElse(null);
    }

    @Override
    public DSSProjectArtifactsContainer findDSSProjectArtifacts(DSSProjectIdentifier dssProjectIdentifier) throws IOException {
        // Passing every value of the project-items blueprint map makes one search return the
        // project and all of its kinds of sub-items together.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssProjectIdentifier, Lists.newArrayList(SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()), Collections.emptyList());
        return findDSSArtifacts(filters);
    }

    @Override
    public DSSDeployerArtifactsContainer findDSSDeployerArtifacts(String nodeId) throws IOException {
        // Deployer filters are keyed by a plain node id string, and the results go through the
        // deployer mapping, because the project mapping would drop every deployer blueprint.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            nodeId, Lists.newArrayList(SystemProvidedConstants.DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()), Collections.emptyList());
        try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
            List<EnrichedArtifact> enrichedArtifacts = searchResults.collect(Collectors.toList());
            return DSSIntegrationUtils.mapDeployerSearchResultToContainer(enrichedArtifacts);
        }
    }

    @Override
    public Artifact findDSSBundleArtifact(DSSBundleIdentifier dssItemIdentifier) throws IOException {
        // Besides the bundle blueprint, an exact filter on the bundle_id field narrows the search
        // to the one bundle named by the identifier.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, Collections.singletonList(SystemProvidedConstants.DALTETRA_BUNDLE), Collections.singletonList(
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("bundle_id", dssItemIdentifier.bundleId, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // The bundle is read back from the container map under dssItemIdentifier.bundleId, so a
        // search hit stored under some other key still gives null here.
        return existingArtifacts.getDSSBundles().get(dssItemIdentifier.bundleId) != null ? existingArtifacts.getDSSBundles().get(dssItemIdentifier.bundleId).getArtifact() : null;
    }

    @Override
    public Artifact findDSSDatasetArtifact(DSSDatasetIdentifier dssItemIdentifier) throws IOException {
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, Collections.singletonList(SystemProvidedConstants.DALTETRA_DATASET), Collections.singletonList(
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("dataset_name", dssItemIdentifier.datasetName, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // Same pattern as the bundle lookup, keyed by datasetName both in the field filter and in
        // the map lookup.
        return existingArtifacts.getDSSDatasets().get(dssItemIdentifier.datasetName) != null ? existingArtifacts.getDSSDatasets().get(dssItemIdentifier.datasetName).getArtifact() : null;
    }

    @Override
    public Artifact findDSSSavedModelArtifact(DSSSavedModelIdentifier dssItemIdentifier) throws IOException {
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL), Collections.singletonList(
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("saved_model_id", dssItemIdentifier.savedModelId, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // Returns null when the saved-model map has no entry under savedModelId.
        return existingArtifacts.getDSSSavedModels().get(dssItemIdentifier.savedModelId) != null ? existingArtifacts.getDSSSavedModels().get(dssItemIdentifier.savedModelId).getArtifact() : null;
    }

    @Override
    public Artifact findDSSSavedModelVersionArtifact(DSSSavedModelVersionIdentifier dssItemIdentifier) throws IOException {
        // Both saved_model_id and full_model_version_id are filtered, so the search only returns
        // that version within that model.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION), Lists.newArrayList(
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("saved_model_id", dssItemIdentifier.savedModelId, false),
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("full_model_version_id", dssItemIdentifier.fullModelVersionId, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // The version map is read by fullModelVersionId alone, not by the pair used in the
        // filters.
        return existingArtifacts.getDSSSavedModelVersions().get(dssItemIdentifier.fullModelVersionId) != null ? existingArtifacts.getDSSSavedModelVersions().get(dssItemIdentifier.fullModelVersionId).getArtifact() : null;
    }

    @Override
    public DSSProjectArtifactsContainer findDSSItemWithSubItems(DSSItemIdentifier dssItemIdentifier) throws IOException {
        // The visitor picks the filters for the identifier's concrete type, so one call returns
        // the item and its sub-items in a single container.
        List<ArtifactFilter> filters = buildDSSItemFiltersForItemAndSubItems(dssItemIdentifier);
        return findDSSArtifacts(filters);
    }

    /**
     * A new builder is made on each call because it gathers filters in its artifactFilters field;
     * reusing one would mix the filters of earlier identifiers.
     */
    private List<ArtifactFilter> buildDSSItemFiltersForItemAndSubItems(DSSItemIdentifier dssItemIdentifier) {
        DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder projectItemAndSubItemsQueryBuilder = new DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder();
        dssItemIdentifier.accept(projectItemAndSubItemsQueryBuilder);
        return projectItemAndSubItemsQueryBuilder.artifactFilters;
    }

    @Override
    public List<Artifact> findDeployerItemArtifacts(DSSItemIdentifier dssDeployerIdentifier) throws IOException {
        // Unlike the other finders, the result is a flat list of raw artifacts with no sorting by
        // blueprint.
        List<ArtifactFilter> filters = buildDeployerItemQuery(dssDeployerIdentifier);
        try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
            // Only the artifact part of each enriched result is kept, so the blueprint data is
            // dropped before the stream closes.
            return searchResults.map(enrichedArtifact -> enrichedArtifact.artifact).collect(Collectors.toList());
        }
    }

    /**
     * Uses the same visitor pattern as buildDSSItemFiltersForItemAndSubItems, but with the
     * deployer query builder, which gathers its own artifactFilters.
     */
    private List<ArtifactFilter> buildDeployerItemQuery(DSSItemIdentifier dssDeployerIdentifier) {
        DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder deployerItemQueryBuilder = new DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder();
        dssDeployerIdentifier.accept(deployerItemQueryBuilder);
        return deployerItemQueryBuilder.artifactFilters;
    }

}
