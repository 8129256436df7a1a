/*
 * Static helpers that link search results to typed containers for project items, their governing
 * artifacts and deployer items. Search results are sorted by an exact match on the blueprint id.
 * The update, lookup and governing-blueprint helpers instead call matchBlueprint on a blueprint
 * version id. Lookups of an artifact already held in a container match on the artifact id and
 * throw ValidationException when it is absent. mapDSSProjectContainerToDaltetraObjectSources
 * flattens a project container into sets of artifact ids, with each model version placed under its
 * parent saved model.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.dss.GovernProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DSSIntegrationUtils {

    /**
     * Each result is tested against the five project-item blueprint ids in order, and the first
     * match wins. A result matching none of them is skipped. StringUtils.equals handles null ids
     * without throwing.
     */
    public static DSSProjectArtifactsContainer mapSearchResultToDSSContainer(List<EnrichedArtifact> enrichedArtifacts) {
        DSSProjectArtifactsContainer existingArtifacts = new DSSProjectArtifactsContainer();
        enrichedArtifacts.forEach(ea -> {
            if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_PROJECT.blueprintId)) {
                existingArtifacts.setProject(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_BUNDLE.blueprintId)) {
                existingArtifacts.addBundle(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_DATASET.blueprintId)) {
                existingArtifacts.addDataset(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId)) {
                existingArtifacts.addSavedModel(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.blueprintId)) {
                existingArtifacts.addSavedModelVersion(ea.artifact);
            }
        });
        return existingArtifacts;
    }

    /**
     * A govern project artifact overwrites the single governProject field, so with two such
     * results the later one remains. Bundles, datasets, models and versions are appended, and the
     * container's lists must already exist.
     */
    public static void addGovernArtifactToGovernContainer(EnrichedArtifact ea, GovernProjectArtifactsContainer governArtifacts) {
        if (SystemProvidedConstants.GOVERN_PROJECT.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governProject = ea.artifact;
        } else if (SystemProvidedConstants.GOVERN_BUNDLE.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governBundles.add(ea.artifact);
        } else if (SystemProvidedConstants.GOVERN_DATASET.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governDatasets.add(ea.artifact);
        } else if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governModels.add(ea.artifact);
        } else if (SystemProvidedConstants.GOVERN_MODEL_VERSION.matchBlueprint(ea.blueprintVersion.id)) {
            governArtifacts.governModelVersions.add(ea.artifact);
        }
    }

    /**
     * Replaces the stored container with a copy that carries the new artifact. The artifact must
     * already be in the container, or getExistingContainer throws. A blueprint that matches no
     * Daltetra item changes nothing.
     */
    public static void updateDSSArtifactInDSSContainer(Artifact artifact, DSSProjectArtifactsContainer dssArtifacts) {
        // The project branch clones whatever container sits in the project slot without comparing
        // artifact ids. The other four branches first locate the stored container by id.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceProject(dssArtifacts.getDSSProject().cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceBundle(getExistingContainer(dssArtifacts.getDSSBundles().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceDataset(getExistingContainer(dssArtifacts.getDSSDatasets().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceSavedModel(getExistingContainer(dssArtifacts.getDSSSavedModels().values(), artifact).cloneWith(artifact));
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId)) {
            dssArtifacts.replaceSavedModelVersion(getExistingContainer(dssArtifacts.getDSSSavedModelVersions().values(), artifact).cloneWith(artifact));
        }
    }

    /**
     * The project is wrapped in a one-element list so that it passes the same artifact id check as
     * the other kinds. Unlike the update method, an unknown blueprint throws here instead of doing
     * nothing.
     */
    public static DSSArtifactContainer getDSSContainerFromDSSArtifact(Artifact artifact, DSSProjectArtifactsContainer dssArtifacts) {
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(Collections.singletonList(dssArtifacts.getDSSProject()), artifact);
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSBundles().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSDatasets().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSSavedModels().values(), artifact);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId)) {
            return getExistingContainer(dssArtifacts.getDSSSavedModelVersions().values(), artifact);
        } else throw new ValidationException("Invalid BlueprintVersionId found for a Daltetra item: " + artifact.blueprintVersionId);
    }

    /**
     * Containers are matched by artifact id with null-safe equals. If two containers share the id,
     * findAny may return either one.
     */
    public static DSSArtifactContainer getExistingContainer(Collection<DSSArtifactContainer> targetList, Artifact artifact) {
        return targetList.stream().filter(container -> StringUtils.equals(container.artifact.id, artifact.id)).findAny()
            .orElseThrow(() -> new ValidationException("Can't find artifact " + artifact.id + " in existing artifacts"));
    }

    /**
     * Gives the governing blueprint id paired with each Daltetra item kind, and throws
     * ValidationException for any other blueprint version.
     */
    public static String getDefaultGoverningBlueprintIdForDSSArtifact(EnrichedArtifact ea) {
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_PROJECT.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_BUNDLE.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_DATASET.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_MODEL.blueprintId;
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(ea.blueprintVersion.id)) {
            return SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId;
        } else throw new ValidationException("Not default governing BlueprintVersionId found for " + ea.blueprintVersion.id);
    }

    /**
     * An artifact counts as governed when its governed_by field is present and not blank. A
     * missing or whitespace-only value gives false, and a non-String value makes the cast throw
     * ClassCastException.
     */
    public static boolean isGoverned(Artifact artifact) {
        return StringUtils.isNotBlank((String) artifact.fields.get("governed_by"));
    }

    public static DaltetraSourceObjects.DaltetraSourceProject mapDSSProjectContainerToDaltetraObjectSources(DSSProjectArtifactsContainer container) {
        DaltetraSourceObjects.DaltetraSourceProject sourceProject = new DaltetraSourceObjects.DaltetraSourceProject();
        // The project id is set only when the container holds a project; otherwise
        // projectSourceArtifactId keeps whatever value the new object starts with.
        if (container.getDSSProject() != null) {
            sourceProject.projectSourceArtifactId = container.getDSSProject().artifact.id;
        }
        // Bundle and dataset ids are collected into sets, so an id that appears twice is recorded
        // once.
        sourceProject.daltetraBundlesArtifactsIds.addAll(container.getDSSBundles().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));
        sourceProject.daltetraDatasetsArtifactsIds.addAll(container.getDSSDatasets().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));
        Set<String> savedModelIds = container.getDSSSavedModels().values().stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet());
        // When the container has no saved models, the version step is skipped entirely, so no
        // version ids are recorded even if versions are present.
        if (CollectionUtils.isNotEmpty(savedModelIds)) {
            // Model versions are grouped by their daltetra_saved_model field, which must hold the
            // parent's artifact id. Versions with a blank parent are dropped, as are versions
            // whose parent is not in this container. Example: models {A, B}, versions v1→A, v2→A,
            // v3→C give A:{v1, v2}, B:{}, and v3 is left out.
            Map<String, List<DSSArtifactContainer>> modelVersionsByParent = container.getDSSSavedModelVersions().values().stream().filter(dssArtifactContainer -> StringUtils.isNotBlank((String) dssArtifactContainer.artifact.fields.get("daltetra_saved_model")))
                    .collect(Collectors.groupingBy(dssArtifactContainer -> (String) dssArtifactContainer.artifact.fields.get("daltetra_saved_model")));
            // Every saved model gets a source model entry, with an empty version set when no
            // version points to it.
            for (String savedModelId : savedModelIds) {
                DaltetraSourceObjects.DaltetraSourceModel sourceModel = new DaltetraSourceObjects.DaltetraSourceModel();
                sourceModel.modelSourceArtifactId = savedModelId;
                // getOrDefault gives an empty list for models that have no versions, which avoids
                // a null from the grouping map.
                sourceModel.daltetraSourceModelVersionArtifactIds.addAll(modelVersionsByParent.getOrDefault(savedModelId, Collections.emptyList())
                    .stream().map(dssArtifactContainer -> dssArtifactContainer.artifact.id).collect(Collectors.toSet()));
                sourceProject.daltetraSourceModels.add(sourceModel);
            }
        }
        return sourceProject;
    }

    /**
     * Sorts deployer search results into four slots, API and project infrastructure and API and
     * project deployments, by exact blueprint id. Any other blueprint is dropped, including
     * project-item blueprints.
     */
    public static DSSDeployerArtifactsContainer mapDeployerSearchResultToContainer(List<EnrichedArtifact> enrichedArtifacts) {
        DSSDeployerArtifactsContainer existingArtifacts = new DSSDeployerArtifactsContainer();
        enrichedArtifacts.forEach(ea -> {
            if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.API_DEPLOYER_INFRA.blueprintId)) {
                existingArtifacts.addAPIInfra(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.blueprintId)) {
                existingArtifacts.addProjectInfra(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.blueprintId)) {
                existingArtifacts.addAPIDeployment(ea.artifact);
            } else if (StringUtils.equals(ea.blueprint.id, SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.blueprintId)) {
                existingArtifacts.addProjectDeployment(ea.artifact);
            }
        });
        return existingArtifacts;
    }
}
