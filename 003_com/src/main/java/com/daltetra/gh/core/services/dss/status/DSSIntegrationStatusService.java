/*
 * Answers governance-status queries for lists of Daltetra items, and sets a link back to the
 * owning Daltetra node on UI artifacts. getGovernanceStatusList checks admin rights and routes
 * each identifier to the matching single-item finder of the search service. It then hands the
 * artifact found, or null, to computeGovernanceStatus, which reads the governing artifact's
 * workflow position and signoffs to derive the validation and production states.
 * setDaltetraLinkToUIArtifact reads string fields through getFieldValueAsString and resolves the
 * node's base URL from the nodes directory or from the fallback list in general settings. It then
 * appends a path chosen by the system blueprint.
 */
package com.daltetra.gh.core.services.dss.status;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceComment;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.ProductionStatus;
import com.daltetra.dss_gh.api.models.governance_status.ValidationStatus;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reports governance state for Daltetra items and builds links from governance artifacts back to
 * the Daltetra node that owns them.
 */
@Service
public class DSSIntegrationStatusService implements IDSSIntegrationStatusService {

    private static DKULogger logger = DKULogger.getLogger("dku.dss-integration-status");

    /**
     * Supplies the per-type single-item finders used to decide whether an item is synced.
     */
    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationArtifactService;

    /**
     * Loads the governing artifact named in a synced item's governed_by field, with its workflow
     * definition and signoffs.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * First source for a node's base URL when building links.
     */
    @Autowired
    private NodesDirectoryService nodesDirectoryService;
    /**
     * Its general settings hold the fallback node references consulted when the directory gives no
     * URL.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Used only for the admin gate on status queries.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    @GHReadonlyTransaction
    public DSSItemGovernanceStatusList getGovernanceStatusList(AuthCtx authCtx, DSSItemIdentifierList dssItemIdentifierList) throws IOException, UnauthorizedException {

        // Runs before any lookup, so no artifact is read unless the caller passes the admin check.
        permissionsService.checkAdmin(authCtx);

        DSSItemGovernanceStatusList dssItemGovernanceStatusList = new DSSItemGovernanceStatusList();

        // Builds one status entry per identifier, in input order, so the result lines up with the
        // request list.
        for(DSSItemIdentifier dssItemIdentifier: dssItemIdentifierList.dssItemItentifiers) {

            Artifact existingArtifact;
            // The first matching instanceof branch wins, so the order of these checks matters for
            // any identifier that is an instance of more than one of these types.
            if (dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSSavedModelVersionArtifact((DSSSavedModelVersionIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSSavedModelIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSSavedModelArtifact((DSSSavedModelIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSDatasetIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSDatasetArtifact((DSSDatasetIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSBundleIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSBundleArtifact((DSSBundleIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSProjectIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSProjectArtifact((DSSProjectIdentifier) dssItemIdentifier);
            } else {
                // Any other identifier kind, or a null entry, aborts the whole request, and no
                // partial list is returned.
                throw new Error("Unreachable");
            }

            DSSItemGovernanceStatus dssItemGovernanceStatus = new DSSItemGovernanceStatus();
            dssItemGovernanceStatus.dssItemIdentifier = dssItemIdentifier;
            // A null existingArtifact here means the item is not synced, and it still yields an
            // entry rather than being skipped.
            dssItemGovernanceStatus.governanceStatus = computeGovernanceStatus(existingArtifact);
            dssItemGovernanceStatusList.dssItemGovernanceStatuses.add(dssItemGovernanceStatus);

        }

        return dssItemGovernanceStatusList;
    }

    @Override
    public void setDaltetraLinkToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactWithoutPermissions enrichedArtifact) throws IOException {
        // Returns without touching daltetraLink for anything but system blueprints, so the field
        // keeps its prior value.
        SystemProvidedEnrichedBlueprint speb = SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(enrichedArtifact.blueprint.id);
        if (speb == null) {
            return;
        }

        // Only Daltetra project items and deployer items have a page to link to.
        if (!SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(enrichedArtifact.blueprint.id) &&
                !SystemProvidedConstants.DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(enrichedArtifact.blueprint.id)) {
            return;
        }

        // Missing or non-string fields come back as null, which isBlank treats like an empty
        // value, so no link is set.
        String nodeId = getFieldValueAsString(enrichedArtifact, "node_id");
        if (StringUtils.isBlank(nodeId)) {
            return;
        }

        String baseUrl = null;

        // find the node base URL in the main node directory
        NodesDirectory nodesDirectory = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        // When the directory is disabled, baseUrl stays null and control falls through to the
        // fallback list.
        if (nodesDirectory.enabled) {
            Optional<NodesDirectory.NodeRef> nodeRefOptional = nodesDirectory.getById(nodeId);
            if (!nodeRefOptional.isPresent()) {
                logger.error("Node id not found in directory: " + nodeId);
            } else {
                NodesDirectory.NodeRef n = nodeRefOptional.get();
                // Prefers the node's external URL and uses the internal url only when the external
                // one is blank.
                baseUrl = StringUtils.isNotBlank(n.externalUrl) ? n.externalUrl : n.url;
            }
        }

        // or in a fallback list if the main node directory gave no URL
        if (StringUtils.isBlank(baseUrl)) {
            GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafeAutoTXN();
            // Takes the first fallback entry whose nodeId equals this one, so a duplicated node id
            // in the settings resolves to its earliest entry.
            Optional<GeneralSettingsDAO.FallbackNodeRef> fallbackNodeRefOptional = gs.fallbackNodeRefs.stream().filter(fnr -> StringUtils.equals(fnr.nodeId, nodeId)).findFirst();
            if (!fallbackNodeRefOptional.isPresent()) {
                logger.error("Node id not found in fallback node refs: " + nodeId);
                // Returning here leaves daltetraLink at its prior value, like every other early
                // return in this method.
                return;
            }
            baseUrl = fallbackNodeRefOptional.get().url;
        }

        // fix url with a trailing /
        String daltetraLink = baseUrl + (baseUrl.endsWith("/") ? "" : "/");

        // Each branch returns without setting the link if any field it needs is blank, so a
        // half-built path is never stored.
        if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_PROJECT.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            if (StringUtils.isBlank(projectKey)) return;
            // For example, project_key "SALES" gives "<base>/projects/SALES/".
            daltetraLink += "projects/" + projectKey + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_BUNDLE.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String bundleId = getFieldValueAsString(enrichedArtifact, "bundle_id");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(bundleId)) return;
            daltetraLink += "projects/" + projectKey + "/bundles-design/?bundleId=" + bundleId;
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_DATASET.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String datasetName = getFieldValueAsString(enrichedArtifact, "dataset_name");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(datasetName)) return;
            daltetraLink += "projects/" + projectKey + "/datasets/" + datasetName + "/explore/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String savedModelId = getFieldValueAsString(enrichedArtifact, "saved_model_id");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(savedModelId)) return;
            daltetraLink += "projects/" + projectKey + "/savedmodels/" + savedModelId + "/versions/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String savedModelId = getFieldValueAsString(enrichedArtifact, "saved_model_id");
            String fullModelId = getFieldValueAsString(enrichedArtifact, "full_model_version_id");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(savedModelId) || StringUtils.isBlank(fullModelId)) return;
            // Unlike the saved-model branch, this path ends with the full model version id and has
            // no trailing slash.
            daltetraLink += "projects/" + projectKey + "/savedmodels/" + savedModelId + "/p/" + fullModelId;
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.blueprintId)) {
            String infraID = getFieldValueAsString(enrichedArtifact, "infrastructure_id");
            if (StringUtils.isBlank(infraID)) return;
            daltetraLink += "project-deployer/infras/" + infraID + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.API_DEPLOYER_INFRA.blueprintId)) {
            String infraID = getFieldValueAsString(enrichedArtifact, "infrastructure_id");
            if (StringUtils.isBlank(infraID)) return;
            daltetraLink += "api-deployer/infras/" + infraID + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.blueprintId)) {
            String deploymentID = getFieldValueAsString(enrichedArtifact, "deployment_id");
            if (StringUtils.isBlank(deploymentID)) return;
            daltetraLink += "project-deployer/deployments/" + deploymentID + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.blueprintId)) {
            String deploymentID = getFieldValueAsString(enrichedArtifact, "deployment_id");
            if (StringUtils.isBlank(deploymentID)) return;
            daltetraLink += "api-deployer/deployments/" + deploymentID + "/";
        }

        // If the blueprint is in one of the item maps but matches none of the branches above, the
        // link is just the base URL with its trailing slash.
        uiArtifact.uiArtifactDetails.daltetraLink = daltetraLink;
    }

    /**
     * Logs and returns null both when the field is absent and when it holds a non-String value,
     * such as a number.
     */
    private String getFieldValueAsString(EnrichedArtifactWithoutPermissions enrichedArtifact, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        if (!(fieldValue instanceof String)) {
            logger.error("Field not found in Daltetra item: " + fieldId);
            return null;
        }
        return (String) fieldValue;
    }

    /**
     * Covers three cases: no synced artifact, synced but not governed, and governed. Only the
     * governed case reads the workflow and signoffs.
     */
    private GovernanceStatus computeGovernanceStatus(@Nullable Artifact dssItemArtifact) throws IOException {
        GovernanceStatus governanceStatus = new GovernanceStatus();

        if (dssItemArtifact == null) {
            governanceStatus.synced = false; // not synced
            governanceStatus.governed = false;
            governanceStatus.validationStatus = ValidationStatus.NOT_APPLICABLE;
            governanceStatus.productionStatus = ProductionStatus.NOT_APPLICABLE;
        } else {
            // The name always comes from the synced Daltetra item artifact, even when a separate
            // governing artifact is found below.
            governanceStatus.governArtifactName = dssItemArtifact.name;
            governanceStatus.synced = true; // synced

            Object governedBy = dssItemArtifact.fields.get("governed_by");
            if (governedBy == null || StringUtils.isBlank((String)governedBy)) {
                governanceStatus.governed = false;

                // When the item is not governed, the reported governArtifactId is the synced
                // item's own id. In the governed branch it is the governing artifact's id instead.
                governanceStatus.governArtifactId = dssItemArtifact.id;
                governanceStatus.validationStatus = ValidationStatus.NOT_APPLICABLE;
                governanceStatus.productionStatus = ProductionStatus.NOT_APPLICABLE;

            } else {
                governanceStatus.governed = true; // governed

                // governed_by holds the id of the governing artifact, which supplies the workflow
                // steps and current step id used below.
                EnrichedArtifact ghItemArtifact = artifactsDataService.getArtifact((String) governedBy);
                List<StepDefinition> stepDefinitions = ghItemArtifact.blueprintVersion.workflowDefinition.stepDefinitions;
                governanceStatus.governArtifactId = ghItemArtifact.artifact.id;

                String currentStepId = ghItemArtifact.artifact.status.stepId;

                // Position of the current step in the workflow. It stays empty when the step id is
                // blank or matches no step definition.
                OptionalInt currentStepIndexOpt = IntStream.range(0, stepDefinitions.size())
                        .filter(i -> StringUtils.isNotBlank(currentStepId) && StringUtils.equals(currentStepId, stepDefinitions.get(i).id))
                        .findFirst();

                // Position of the first step whose id is "review", the step that validation status
                // is measured against.
                OptionalInt validationStepIndexOpt = IntStream.range(0, stepDefinitions.size())
                        .filter(i -> "review".equals(stepDefinitions.get(i).id))
                        .findFirst();

                // NOT_APPLICABLE
                if (StringUtils.isBlank(currentStepId) ||
                        !currentStepIndexOpt.isPresent() ||
                        !validationStepIndexOpt.isPresent()) {
                    governanceStatus.validationStatus = ValidationStatus.NOT_APPLICABLE;
                }
                // NOT_VALIDATED
                else if (currentStepIndexOpt.getAsInt() < validationStepIndexOpt.getAsInt()) {
                    governanceStatus.validationStatus = ValidationStatus.NOT_VALIDATED;
                }
                // at the review step: status depends on the signoffs
                else if (currentStepIndexOpt.getAsInt() == validationStepIndexOpt.getAsInt()) {
                    // At the review step with no signoffs recorded, the item counts as still in
                    // validation.
                    if (ghItemArtifact.artifactSignoffs == null || CollectionUtils.isEmpty(ghItemArtifact.artifactSignoffs.signoffs)) {
                        governanceStatus.validationStatus = ValidationStatus.IN_VALIDATION;
                    } else {
                        // Every signoff is judged only by the status of its last cycle, so earlier
                        // cycles never affect the outcome.
                        List<Signoff> rejectedSignoffList = ghItemArtifact.artifactSignoffs.signoffs.stream()
                                .filter(s -> s.findLastCycle().status == SignoffCycle.SignoffCycleStatus.REJECTED)
                                .collect(Collectors.toList());
                        List<Signoff> abandonedSignoffList = ghItemArtifact.artifactSignoffs.signoffs.stream()
                                .filter(s -> s.findLastCycle().status == SignoffCycle.SignoffCycleStatus.ABANDONED)
                                .collect(Collectors.toList());
                        boolean anyNotApproved = ghItemArtifact.artifactSignoffs.signoffs.stream()
                                .anyMatch(s -> s.findLastCycle().status != SignoffCycle.SignoffCycleStatus.APPROVED);

                        // REJECTED
                        if (!CollectionUtils.isEmpty(rejectedSignoffList)) {
                            governanceStatus.validationStatus = ValidationStatus.REJECTED;
                            // Comments come only from the rejected signoffs, skipping responses
                            // that are null or have a blank comment.
                            governanceStatus.governanceComments = rejectedSignoffList.stream()
                                    .map(s -> s.findLastCycle().approverResponse)
                                    .filter(approverResponse -> approverResponse != null && StringUtils.isNotBlank(approverResponse.comment))
                                    .map(this::buildGovernanceComment)
                                    .collect(Collectors.toList());
                        }
                        // ABANDONED
                        else if (!CollectionUtils.isEmpty(abandonedSignoffList)) {
                            governanceStatus.validationStatus = ValidationStatus.ABANDONED;
                            governanceStatus.governanceComments = abandonedSignoffList.stream()
                                    .map(s -> s.findLastCycle().approverResponse)
                                    .filter(approverResponse -> approverResponse != null && StringUtils.isNotBlank(approverResponse.comment))
                                    .map(this::buildGovernanceComment)
                                    .collect(Collectors.toList());
                        }
                        // APPROVED
                        else if (!anyNotApproved) {
                            governanceStatus.validationStatus = ValidationStatus.APPROVED;
                            governanceStatus.governanceComments = ghItemArtifact.artifactSignoffs.signoffs.stream()
                                    .filter(s -> s.findLastCycle().status == SignoffCycle.SignoffCycleStatus.APPROVED)
                                    .map(s -> s.findLastCycle().approverResponse)
                                    .filter(approverResponse -> approverResponse != null && StringUtils.isNotBlank(approverResponse.comment))
                                    .map(this::buildGovernanceComment)
                                    .collect(Collectors.toList());
                        }
                        // IN_VALIDATION
                        else {
                            governanceStatus.validationStatus = ValidationStatus.IN_VALIDATION;
                        }
                    }
                } else {
                    // Past the review step the item counts as approved whatever its signoffs say.
                    // When signoffs are null, governanceComments is not set at all.
                    governanceStatus.validationStatus = ValidationStatus.APPROVED;
                    if (ghItemArtifact.artifactSignoffs != null && ghItemArtifact.artifactSignoffs.signoffs != null) {
                        governanceStatus.governanceComments = ghItemArtifact.artifactSignoffs.signoffs.stream()
                                .filter(s -> s.findLastCycle().status == SignoffCycle.SignoffCycleStatus.APPROVED)
                                .map(s -> s.findLastCycle().approverResponse)
                                .filter(approverResponse -> approverResponse != null && StringUtils.isNotBlank(approverResponse.comment))
                                .map(this::buildGovernanceComment)
                                .collect(Collectors.toList());
                    }
                }

                // Production status uses the first step with id "production", independent of the
                // review step.
                OptionalInt productionStepIndexOpt = IntStream.range(0, stepDefinitions.size())
                        .filter(i -> "production".equals(stepDefinitions.get(i).id))
                        .findFirst();

                // NOT_APPLICABLE
                if (StringUtils.isBlank(currentStepId) ||
                        !currentStepIndexOpt.isPresent() ||
                        !productionStepIndexOpt.isPresent()) {
                    governanceStatus.productionStatus = ProductionStatus.NOT_APPLICABLE;
                }
                // NOT_IN_PRODUCTION
                else if (currentStepIndexOpt.getAsInt() < productionStepIndexOpt.getAsInt()) {
                    governanceStatus.productionStatus = ProductionStatus.NOT_IN_PRODUCTION;
                }
                // IN_PRODUCTION
                else if (currentStepIndexOpt.getAsInt() == productionStepIndexOpt.getAsInt()) {
                    governanceStatus.productionStatus = ProductionStatus.IN_PRODUCTION;
                }
                // RETIRED
                else {
                    governanceStatus.productionStatus = ProductionStatus.RETIRED;
                }
            }
        }

        return governanceStatus;
    }

    /**
     * Copies the approver's comment, creation date and user into the API comment model.
     */
    private GovernanceComment buildGovernanceComment(SignoffApproval signoffApproval) {
        GovernanceComment governanceComment = new GovernanceComment();
        governanceComment.comment = signoffApproval.comment;
        governanceComment.statusDate = signoffApproval.creationDate;
        governanceComment.user = signoffApproval.user;
        return governanceComment;
    }

}
