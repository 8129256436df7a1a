/*
 * Turns a synced DSS project or a set of deployer items into Artifact objects grouped in
 * containers. Each mapper creates an Artifact and sets a system blueprint version id. It then
 * copies only the detail entries that this version defines as fields, and adds identifying fields
 * with mandatory or optional checks. addDetailsFields must run after blueprintVersionId is set,
 * because it looks that version up. Its IOException is wrapped as UncheckedIOException so it can
 * pass through stream lambdas, and both public methods unwrap it back into the original
 * IOException. Any ValidationException aborts the whole mapping, so no partial container is
 * returned.
 */
package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModelVersion;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSObjectsToArtifactMapperService implements IDSSObjectsToArtifactMapperService {

    /**
     * Used only to fetch the blueprint version whose field definitions decide which detail entries
     * are kept.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Override
    public DSSProjectArtifactsContainer mapDSSProjectItemsToArtifacts(DSSProject dssProject) throws IOException {
        // Catches the UncheckedIOException thrown by addDetailsFields from inside the lambdas
        // below, so callers see the declared IOException.
        try {
            // Runs first because addBaseFieldsToArtifact dereferences dssProjectIdentifier and
            // copies nodeId and projectKey into every artifact.
            validateDSSProject(dssProject);

            DSSProjectArtifactsContainer container = new DSSProjectArtifactsContainer();

            container.setProject(mapProject(dssProject));

            dssProject.bundles.stream().map(dssBundle -> mapBundle(dssProject, dssBundle)).forEach(container::addBundle);

            dssProject.datasets.stream().map(dssDataset -> mapDataset(dssProject, dssDataset)).forEach(container::addDataset);

            // The map step has a side effect: the versions of each saved model are added to the
            // container before the model itself. On this sequential stream, model A's versions,
            // then model A, then model B's versions, then model B.
            dssProject.savedModels.stream()
                    .map(dssSavedModel -> {

                        dssSavedModel.savedModelVersions.stream()
                                .map(dssSavedModelVersion -> mapSavedModelVersion(dssProject, dssSavedModel, dssSavedModelVersion))
                                .forEach(container::addSavedModelVersion);

                        return mapSavedModel(dssProject, dssSavedModel);
                    })
                    .forEach(container::addSavedModel);

            return container;
        } catch (UncheckedIOException uncheckedIOException) {
            // getCause returns the IOException that addDetailsFields wrapped.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * The artifact is named after the project name, which is not checked; only creation_date gets
     * a blank check, and it only warns.
     */
    private DSSArtifactContainer.DSSProjectArtifactContainer mapProject(DSSProject dssProject) {
        Artifact artifact = new Artifact();

        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_PROJECT.getSingleDefaultBlueprintVersionId();

        artifact.name = dssProject.name;

        // Details are copied before the fixed fields, so a details entry for node_id, project_key
        // or creation_date is overwritten by the puts that follow.
        addDetailsFields(artifact, SystemProvidedConstants.DALTETRA_PROJECT, dssProject.details);
        addBaseFieldsToArtifact(artifact, dssProject);

        setNotMandatoryField(artifact, "creation_date", dssProject.projectCreationDate);

        // Put last, so it overrides any value for this key that came from details.
        artifact.fields.put("hidden_in_governable_items_table", false);
        return DSSArtifactContainer.buildProject(artifact);
    }

    /**
     * bundleId is both the artifact name and bundle_id; a blank bundleId throws, even though the
     * name was already set from it.
     */
    private DSSArtifactContainer.DSSBundleArtifactContainer mapBundle(DSSProject dssProject, DSSBundle dssBundle) {
        Artifact artifact = new Artifact();

        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_BUNDLE.getSingleDefaultBlueprintVersionId();

        artifact.name = dssBundle.bundleId;

        addDetailsFields(artifact, SystemProvidedConstants.DALTETRA_BUNDLE, dssBundle.details);
        addBaseFieldsToArtifact(artifact, dssProject);

        setMandatoryField(artifact, "bundle_id", dssBundle.bundleId);
        setNotMandatoryField(artifact, "creation_date", dssBundle.bundleCreationDate);

        return DSSArtifactContainer.buildBundle(artifact);
    }

    /**
     * datasetName serves as both name and dataset_name, and a blank one throws
     * ValidationException.
     */
    private DSSArtifactContainer.DSSDatasetArtifactContainer mapDataset(DSSProject dssProject, DSSDataset dssDataset) {
        Artifact artifact = new Artifact();

        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_DATASET.getSingleDefaultBlueprintVersionId();

        artifact.name = dssDataset.datasetName;

        addDetailsFields(artifact, SystemProvidedConstants.DALTETRA_DATASET, dssDataset.details);
        addBaseFieldsToArtifact(artifact, dssProject);

        setMandatoryField(artifact, "dataset_name", dssDataset.datasetName);
        setNotMandatoryField(artifact, "creation_date", dssDataset.datasetCreationDate);

        return DSSArtifactContainer.buildDataset(artifact);
    }

    /**
     * Only savedModelId is mandatory; the name is copied as is, even if blank.
     */
    private DSSArtifactContainer.DSSSavedModelArtifactContainer mapSavedModel(DSSProject dssProject, DSSSavedModel dssSavedModel) {
        Artifact artifact = new Artifact();

        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL.getSingleDefaultBlueprintVersionId();

        artifact.name = dssSavedModel.name;

        addDetailsFields(artifact, SystemProvidedConstants.DALTETRA_SAVED_MODEL, dssSavedModel.details);
        addBaseFieldsToArtifact(artifact, dssProject);

        setMandatoryField(artifact, "saved_model_id", dssSavedModel.savedModelId);
        setNotMandatoryField(artifact, "creation_date", dssSavedModel.savedModelCreationDate);

        artifact.fields.put("hidden_in_governable_items_table", false);
        return DSSArtifactContainer.buildSavedModel(artifact);
    }

    /**
     * Unlike the other mappers, this uses a specific blueprint version looked up by a fixed
     * version id, not the blueprint's single default one.
     */
    private DSSArtifactContainer.DSSSavedModelVersionArtifactContainer mapSavedModelVersion(DSSProject dssProject, DSSSavedModel dssSavedModel,
                                                                       DSSSavedModelVersion dssSavedModelVersion) {
        Artifact artifact = new Artifact();

        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId(SystemProvidedConstants.BLUEPRINT_VERSION_SYSTEM_SMV_PREDICTION);

        artifact.name = dssSavedModelVersion.name;

        addDetailsFields(artifact, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION, dssSavedModelVersion.details);
        addBaseFieldsToArtifact(artifact, dssProject);

        // saved_model_id comes from the parent model, which links the version to it; a blank
        // parent id fails every version of that model.
        setMandatoryField(artifact, "saved_model_id", dssSavedModel.savedModelId);
        setMandatoryField(artifact, "full_model_version_id", dssSavedModelVersion.fullModelVersionId);
        setNotMandatoryField(artifact, "creation_date", dssSavedModelVersion.savedModelVersionCreationDate);

        // The evaluation metrics go to the container rather than into the artifact fields.
        return DSSArtifactContainer.buildSavedModelVersion(artifact, dssSavedModelVersion.evaluationMetrics);
    }

    /**
     * Unlike the project path, this adds no project_key. The only shared value is nodeId, checked
     * up front because mapDeployerItem writes it without a blank check.
     */
    @Override
    public DSSDeployerArtifactsContainer mapDSSDeployerItemsToArtifacts(DSSDeployerItems dssDeployerItems) throws IOException {
        try {
            // A null dssDeployerItems is reported as a ValidationException, not a
            // NullPointerException.
            if (dssDeployerItems == null || StringUtils.isBlank(dssDeployerItems.nodeId)) {
                throw new ValidationException("dssDeployerItems.nodeId must be set");
            }
            DSSDeployerArtifactsContainer container = new DSSDeployerArtifactsContainer();
            String nodeId = dssDeployerItems.nodeId;

            // Infrastructures and deployments are named after their own id; a deployment keeps
            // the id of its infrastructure, which the sync turns into the "infrastructure" link.
            for (DSSAPIDeployerInfra infra : dssDeployerItems.apiInfras) {
                // Infrastructures pass null as deploymentId, so they get no deployment_id field;
                // infraId is used both as the name and as infrastructure_id.
                container.addAPIInfra(mapDeployerItem(SystemProvidedConstants.API_DEPLOYER_INFRA, nodeId, infra.details,
                        infra.dssAPIDeployerInfraIdentifier.infraId, null, infra.dssAPIDeployerInfraIdentifier.infraId));
            }
            for (DSSProjectDeployerInfra infra : dssDeployerItems.projectInfras) {
                container.addProjectInfra(mapDeployerItem(SystemProvidedConstants.PROJECT_DEPLOYER_INFRA, nodeId, infra.details,
                        infra.dssProjectDeployerInfraIdentifier.infraId, null, infra.dssProjectDeployerInfraIdentifier.infraId));
            }
            // Deployments are named after their deploymentId and take infrastructure_id from the
            // infrastructure they point to, not from their own id.
            for (DSSAPIDeployerDeployment deployment : dssDeployerItems.apiDeployments) {
                container.addAPIDeployment(mapDeployerItem(SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT, nodeId, deployment.details,
                        deployment.dssAPIDeployerDeploymentIdentifier.deploymentId, deployment.dssAPIDeployerDeploymentIdentifier.deploymentId,
                        deployment.dssAPIDeployerInfraIdentifier.infraId));
            }
            for (DSSProjectDeployerDeployment deployment : dssDeployerItems.projectDeployments) {
                container.addProjectDeployment(mapDeployerItem(SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT, nodeId, deployment.details,
                        deployment.dssProjectDeployerDeploymentIdentifier.deploymentId, deployment.dssProjectDeployerDeploymentIdentifier.deploymentId,
                        deployment.dssProjectDeployerInfraIdentifier.infraId));
            }
            return container;
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * An infrastructure has no deployment id (null): its identifier is its infrastructure_id.
     */
    private Artifact mapDeployerItem(SingleSystemProvidedEnrichedBlueprint blueprint, String nodeId, Map<String, Object> details,
                                     String name, String deploymentId, String infrastructureId) {
        // No base project fields are added here; node_id is put after the details, so it overrides
        // any details entry with that key.
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = blueprint.getSingleDefaultBlueprintVersionId();
        artifact.name = name;
        addDetailsFields(artifact, blueprint, details);
        artifact.fields.put("node_id", nodeId);
        // Skipped only for null. A non-null blank deployment id still reaches setMandatoryField
        // and throws.
        if (deploymentId != null) {
            setMandatoryField(artifact, "deployment_id", deploymentId);
        }
        // Mandatory for both kinds of item, so a blank infraId fails infrastructures and
        // deployments alike.
        setMandatoryField(artifact, "infrastructure_id", infrastructureId);
        return artifact;
    }

    /**
     * The checks run in this order, and the first failure throws: null project, null identifier,
     * blank nodeId, blank projectKey.
     */
    private void validateDSSProject(DSSProject dssProject) {
        if (dssProject == null) {
            throw new ValidationException("dssProject can't be null");
        }

        if (dssProject.dssProjectIdentifier == null) {
            throw new ValidationException("dssProject.dssProjectIdentifier can't be null");
        }

        if (StringUtils.isBlank(dssProject.dssProjectIdentifier.nodeId)) {
            throw new ValidationException("dssProject.dssProjectIdentifier.nodeId must be set");
        }
        if (StringUtils.isBlank(dssProject.dssProjectIdentifier.projectKey)) {
            throw new ValidationException("dssProject.dssProjectIdentifier.projectKey must be set");
        }
    }

    private void addDetailsFields(Artifact artifact, SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint,
                                  Map<String, Object> details) {
        EnrichedBlueprintVersion enrichedBlueprintVersion;

        try {
            // Looks up by artifact.blueprintVersionId, so callers must set that field before
            // calling this.
            enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(artifact.blueprintVersionId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Entries that match a field definition are copied; the rest are logged and dropped. For
        // example, with details {owner, foo} and only owner defined, owner is stored and foo only
        // produces a warning.
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            if (enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.containsKey(entry.getKey())) {
                artifact.fields.put(entry.getKey(), entry.getValue());
                continue;
            }

            // Adds " (name)" to the warning when the version has a name, and nothing when it is
            // blank.
            String blueprintVersionName = StringUtils.isBlank(enrichedBlueprintVersion.blueprintVersion.name) ? "" : " (" + enrichedBlueprintVersion.blueprintVersion.name + ")";

            logger.warn("Cannot set fieldId " + entry.getKey() + " for " + artifact.name + " of type " + enrichedBlueprintVersion.blueprint.name + blueprintVersionName);
        }
    }

    /**
     * These two fields are what getProjectIdentifierFromDaltetraProjectItemArtifact reads back.
     */
    private void addBaseFieldsToArtifact(Artifact artifact, DSSProject dssProject) {
        artifact.fields.put("node_id", dssProject.dssProjectIdentifier.nodeId);
        artifact.fields.put("project_key", dssProject.dssProjectIdentifier.projectKey);
    }

    /**
     * StringUtils.isBlank treats null, "" and whitespace-only strings as missing. The exception
     * message is the field id followed by " must be set".
     */
    private void setMandatoryField(Artifact artifact, String fieldId, String value) {
        if (StringUtils.isBlank(value)) {
            throw new ValidationException(fieldId + " must be set");
        }
        artifact.fields.put(fieldId, value);
    }

    /**
     * Blank values, null included, are still stored; they only cause a warning.
     */
    private void setNotMandatoryField(final Artifact artifact, final String fieldId, final String value) {
        if (StringUtils.isBlank(value)) {
            logger.warn(fieldId + " should be set");
        }
        artifact.fields.put(fieldId, value);
    }

    /**
     * Reverses addBaseFieldsToArtifact. A missing key gives a null in the identifier, and a
     * non-String value fails the cast with ClassCastException.
     */
    public static DSSProjectIdentifier getProjectIdentifierFromDaltetraProjectItemArtifact(Artifact dssArtifact) {
        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = (String) dssArtifact.fields.get("node_id");
        dssProjectIdentifier.projectKey = (String) dssArtifact.fields.get("project_key");
        return dssProjectIdentifier;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.dss-item-mapper");
}
