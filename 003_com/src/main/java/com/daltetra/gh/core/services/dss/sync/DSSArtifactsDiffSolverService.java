package com.daltetra.gh.core.services.dss.sync;

import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Items are matched by their identifier (project key, bundle id, dataset name, saved model id,
 * full model version id, infrastructure or deployment id). A matched item keeps the stored
 * artifact (id, blueprint version, workflow, Govern's own fields such as governed_by, links and
 * time series ids) and takes the name and fields that DSS sent; it is up to date when that
 * changes nothing, and a re-sent item that was archived comes back. What is stored but no longer
 * sent is to delete.
 */
@Service
public class DSSArtifactsDiffSolverService implements IDSSArtifactsDiffSolverService {

    public static class ProjectListDiffResult {
        public final List<DSSProjectIdentifier> projectsToDeleteInGH;

        public ProjectListDiffResult(List<DSSProjectIdentifier> projectsToDeleteInGH) {
            this.projectsToDeleteInGH = projectsToDeleteInGH;
        }
    }

    public static class DiffResult<T> {
        public final T artifactsToCreate;
        public final T artifactsToUpdate;
        public final T artifactsUpToDate;
        public final T artifactsToDelete;

        public DiffResult(Supplier<T> containerSupplier) {
            this.artifactsToCreate = containerSupplier.get();
            this.artifactsToUpdate = containerSupplier.get();
            this.artifactsUpToDate = containerSupplier.get();
            this.artifactsToDelete = containerSupplier.get();
        }
    }

    @Override
    public ProjectListDiffResult diffProjectList(List<DSSProjectIdentifier> existingProjectsInDSS, List<DSSProjectIdentifier> existingProjectsInGH) {
        // Identifiers have no equals: projects are compared by node id and project key.
        return new ProjectListDiffResult(existingProjectsInGH.stream()
                .filter(inGH -> existingProjectsInDSS.stream().noneMatch(inDSS -> Objects.equals(inDSS.nodeId, inGH.nodeId) && Objects.equals(inDSS.projectKey, inGH.projectKey)))
                .collect(Collectors.toList()));
    }

    @Override
    public DiffResult<DSSProjectArtifactsContainer> diffOldAndNewProjectItemsArtifacts(DSSProjectArtifactsContainer existingArtifacts, DSSProjectArtifactsContainer newArtifacts) {
        DiffResult<DSSProjectArtifactsContainer> result = new DiffResult<>(DSSProjectArtifactsContainer::new);
        DSSArtifactContainer existingProject = existingArtifacts.getDSSProject();
        DSSArtifactContainer newProject = newArtifacts.getDSSProject();
        if (newProject != null) {
            if (existingProject == null) {
                result.artifactsToCreate.setProject(newProject);
            } else {
                DSSArtifactContainer merged = newProject.cloneWith(merge(existingProject.artifact, newProject.artifact));
                (merged.artifact.equals(existingProject.artifact) ? result.artifactsUpToDate : result.artifactsToUpdate).setProject(merged);
            }
        }
        diff(existingArtifacts.getDSSBundles(), newArtifacts.getDSSBundles(), result, DSSProjectArtifactsContainer::getDSSBundles);
        diff(existingArtifacts.getDSSDatasets(), newArtifacts.getDSSDatasets(), result, DSSProjectArtifactsContainer::getDSSDatasets);
        diff(existingArtifacts.getDSSSavedModels(), newArtifacts.getDSSSavedModels(), result, DSSProjectArtifactsContainer::getDSSSavedModels);
        diff(existingArtifacts.getDSSSavedModelVersions(), newArtifacts.getDSSSavedModelVersions(), result, DSSProjectArtifactsContainer::getDSSSavedModelVersions);
        return result;
    }

    @Override
    public DiffResult<DSSDeployerArtifactsContainer> diffOldAndNewDeployerArtifacts(DSSDeployerArtifactsContainer existingArtifacts, DSSDeployerArtifactsContainer newArtifacts) {
        DiffResult<DSSDeployerArtifactsContainer> result = new DiffResult<>(DSSDeployerArtifactsContainer::new);
        diff(existingArtifacts.getAPIInfras(), newArtifacts.getAPIInfras(), result, DSSDeployerArtifactsContainer::getAPIInfras);
        diff(existingArtifacts.getProjectInfras(), newArtifacts.getProjectInfras(), result, DSSDeployerArtifactsContainer::getProjectInfras);
        diff(existingArtifacts.getAPIDeployments(), newArtifacts.getAPIDeployments(), result, DSSDeployerArtifactsContainer::getAPIDeployments);
        diff(existingArtifacts.getProjectDeployments(), newArtifacts.getProjectDeployments(), result, DSSDeployerArtifactsContainer::getProjectDeployments);
        return result;
    }

    /**
     * The merged container is the new one (a saved model version keeps the metrics DSS sent)
     * around the merged artifact.
     */
    private <T> void diff(Map<String, DSSArtifactContainer> existing, Map<String, DSSArtifactContainer> fresh, DiffResult<T> result,
                          Function<T, Map<String, DSSArtifactContainer>> kind) {
        for (Map.Entry<String, DSSArtifactContainer> entry : fresh.entrySet()) {
            DSSArtifactContainer stored = existing.get(entry.getKey());
            if (stored == null) {
                kind.apply(result.artifactsToCreate).put(entry.getKey(), entry.getValue());
                continue;
            }
            DSSArtifactContainer merged = entry.getValue().cloneWith(merge(stored.artifact, entry.getValue().artifact));
            kind.apply(merged.artifact.equals(stored.artifact) ? result.artifactsUpToDate : result.artifactsToUpdate).put(entry.getKey(), merged);
        }
        existing.forEach((identifier, stored) -> {
            if (!fresh.containsKey(identifier)) {
                kind.apply(result.artifactsToDelete).put(identifier, stored);
            }
        });
    }

    /**
     * Whether an item is hidden from the governable items is Govern's own setting (set-visibility):
     * once stored, a sync does not reset it.
     */
    private static Artifact merge(Artifact stored, Artifact sent) {
        Artifact merged = JSON.deepCopy(stored);
        Object hidden = stored.fields.get(KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS);
        merged.name = sent.name;
        merged.fields.putAll(sent.fields);
        if (hidden != null) {
            merged.fields.put(KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS, hidden);
        }
        merged.status.archived = false;
        return merged;
    }
}
