/*
 * Sorts a flat list of enriched search results into one container by comparing each result's
 * blueprint id against five system-provided blueprint ids: project, bundle, dataset, saved model
 * and saved model version. The project is set on the container while the other kinds are added to
 * their own collections.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps search results into a container of DSS project artifacts, sorted by their blueprint.
 */
public class DSSIntegrationSearchResultToContainerMapper {
    /**
     * An empty input list yields an empty new container, while a null element or an element with a
     * null blueprint throws a NullPointerException.
     */
    public static DSSProjectArtifactsContainer mapSearchResultToContainer(List<EnrichedArtifact> enrichedArtifacts) {
        final DSSProjectArtifactsContainer existingArtifacts = new DSSProjectArtifactsContainer();
        enrichedArtifacts.forEach(ea -> {
            // StringUtils.equals compares the ids without throwing when either one is null, and
            // the first matching branch wins.
            if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_PROJECT.blueprintId)) {
                existingArtifacts.setProject(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_BUNDLE.blueprintId)) {
                existingArtifacts.addBundle(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_DATASET.blueprintId)) {
                existingArtifacts.addDataset(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId)) {
                existingArtifacts.addSavedModel(ea.artifact);
            } else if(StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.blueprintId)) {
                existingArtifacts.addSavedModelVersion(ea.artifact);
            }
        });
        return existingArtifacts;
    }
}
