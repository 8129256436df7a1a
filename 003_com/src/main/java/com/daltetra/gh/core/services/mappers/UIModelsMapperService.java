/*
 * Converts enriched blueprint, blueprint-version and artifact models into UI models that hold only
 * what the caller's permissions allow, and rebuilds complete artifacts from user input for
 * creation and saving. Each read path first runs a permission check that can throw
 * DKUSecurityException. It then builds a narrowed permissions context for the blueprint version
 * and uses it to filter field definitions, views, artifact fields and workflow steps. Artifact
 * mapping reuses the blueprint-version mapping by wrapping the artifact's blueprint data in an
 * EnrichedBlueprintVersion and passing the artifact along, so conditional views can be evaluated
 * against it. Write paths merge input fields with previous values, reject unknown or unreadable
 * fields, check write permission on changed stored fields, and then let the workflow service
 * initialize or prepare the workflow.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.models.search.ArtifactProjection;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.models.ui.UIProjectedArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.dss.status.IDSSIntegrationStatusService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.helpers.UiIndexer;
import com.daltetra.gh.core.services.roles_and_permissions.helpers.ViewFilter;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only instance fields are the injected collaborators; every method works
 * from its arguments and keeps no state between calls.
 */
@Service
public class UIModelsMapperService implements IUIModelsMapperService {
    /**
     * The check* calls act as gates that may abort a mapping by throwing, while the has* calls are
     * boolean filters used to drop fields, views and definitions.
     */
    @Autowired
    private IGovernPermissionsService checkPermissionsService;
    @Autowired
    private IUsersMappingsService usersMappingsService;
    @Autowired
    private IDSSIntegrationStatusService dssIntegrationStatusService;
    /**
     * Computes the visible workflow steps used when mapping artifacts, and initializes or prepares
     * workflows on the creation and save paths.
     */
    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;
    /**
     * Used only by ViewFilter when it evaluates conditional views against an artifact.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Override
    public UIBlueprint checkReadAndMapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint) throws DKUSecurityException {
        // The blueprint read check runs before anything is built, so a refused caller gets the
        // exception and no partial UIBlueprint.
        checkPermissionsService.checkBlueprintReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprint.blueprint.id);
        return UIBlueprint.build(enrichedBlueprint.blueprint, assignedRolesAndPermissionsCtx);
    }

    @Override
    public UIBlueprintVersion checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(final boolean isGovernArchitect, final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, final EnrichedBlueprintVersion enrichedBlueprintVersion) throws DKUSecurityException {
        // Passes a null artifact, so view filtering works without any artifact context to evaluate
        // conditions against.
        return checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(isGovernArchitect, assignedRolesAndPermissionsCtx, enrichedBlueprintVersion, null);
    }

    private UIBlueprintVersion checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(final boolean isGovernArchitect, final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, final EnrichedBlueprintVersion enrichedBlueprintVersion, final @Nullable EnrichedArtifactWithoutPermissions enrichedArtifact) throws DKUSecurityException {
        // Checks read permission with the caller's original permissions; everything after this
        // point uses the narrowed context built next.
        checkPermissionsService.checkBlueprintVersionReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprintVersion.blueprintVersion.id);
        // The narrowed context drives all field and view filtering below and is also the context
        // returned inside the UI model.
        final AssignedRolesAndPermissionsCtx uiAssignedRolesAndPermissionsCtx = mapUIAssignedRolesAndPermissionsCtx(assignedRolesAndPermissionsCtx, enrichedBlueprintVersion.blueprintVersion);
        final EffectivePermissionsItem uiEpi = uiAssignedRolesAndPermissionsCtx.effectivePermissionsItem;
        // Get flags before mapping (whole objects needed for detection and then are nulled)
        final boolean hasWorkflowConditions = enrichedBlueprintVersion.blueprintVersion.workflowDefinition.hasConditions();
        final boolean hasConditionalViews = enrichedBlueprintVersion.blueprintVersion.uiDefinition.hasConditionalViews();
        // The mapped blueprint version has step and view-component visibility conditions cleared,
        // which is why both flags are read from the enriched source first.
        final BlueprintVersion blueprintVersion = mapAndBuildBlueprintVersion(isGovernArchitect, enrichedBlueprintVersion, uiEpi, enrichedArtifact);
        return UIBlueprintVersion.build(enrichedBlueprintVersion.blueprint, blueprintVersion, enrichedBlueprintVersion.blueprintVersionTrace, uiAssignedRolesAndPermissionsCtx, enrichedBlueprintVersion.signoffsConfigurations, hasWorkflowConditions, hasConditionalViews);
    }

    /**
     * Builds a reduced BlueprintVersion: readable fields only, step visibility conditions removed,
     * views filtered, actions reduced to name and description and hook lists dropped unless the
     * caller is a governance architect.
     */
    private BlueprintVersion mapAndBuildBlueprintVersion(final boolean isGovernArchitect, final EnrichedBlueprintVersion enrichedBlueprintVersion, final EffectivePermissionsItem uiEpi, final @Nullable EnrichedArtifactWithoutPermissions enrichedArtifact) {
        String hierarchicalParentFieldId = null;
        // The hierarchical parent field is kept only when it is non-blank and readable under the
        // narrowed permissions; a blank value or an unreadable field both end up as null.
        if (StringUtils.isNotBlank(enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId) && checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(uiEpi, enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId)) {
            hierarchicalParentFieldId = enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId;
        }
        final Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();
        // Filters against the narrowed uiEpi, so a field left out of that context is also left out
        // of the mapped definitions.
        for (final Map.Entry<String, FieldDefinition> entry : enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet()) {
            if (checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(uiEpi, entry.getKey())) {
                fieldDefinitions.put(entry.getKey(), entry.getValue());
            }
        }
        final List<StepDefinition> filteredStepDefinitions = new ArrayList<>();
        for (final StepDefinition stepDefinition : enrichedBlueprintVersion.blueprintVersion.workflowDefinition.stepDefinitions) {
            // Steps with a condition are copied with JSON.deepCopy before the condition is
            // cleared, so the enriched source keeps it for the flag detection and for visibility
            // computations on artifacts.
            if (stepDefinition.visibilityCondition != null) {
                final StepDefinition sdCopy = JSON.deepCopy(stepDefinition);
                sdCopy.visibilityCondition = null;
                filteredStepDefinitions.add(sdCopy);
            } else {
                // Steps without a condition need no change and are shared by reference.
                filteredStepDefinitions.add(stepDefinition);
            }
        }
        final UIDefinition uiDefinition = mapAndBuildUIDefinition(enrichedBlueprintVersion, uiEpi, enrichedArtifact);
        Map<String, Action> actions = enrichedBlueprintVersion.blueprintVersion.actions;
        // Keys come from an existing map, so Collectors.toMap sees no duplicate keys; the third
        // Action argument is passed as null.
        if (!isGovernArchitect) {
            // Only keep the name and description of each action
            actions = actions
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> new Action(v.getValue().name, v.getValue().description, null)));
        }
        // Hook lists are passed as null for non-architects, while instructions and icon settings
        // go through unfiltered.
        return BlueprintVersion.build(
            enrichedBlueprintVersion.blueprintVersion.id,
            enrichedBlueprintVersion.blueprintVersion.name,
            fieldDefinitions,
            WorkflowDefinition.build(filteredStepDefinitions),
            // Governance-only infos
            (isGovernArchitect) ? enrichedBlueprintVersion.blueprintVersion.logicalHookList : null,
            (isGovernArchitect) ? enrichedBlueprintVersion.blueprintVersion.postLogicalHookList : null,
            actions,
            hierarchicalParentFieldId,
            uiDefinition,
            enrichedBlueprintVersion.blueprintVersion.instructions,
            new BlueprintVersion.IconSettings(enrichedBlueprintVersion.blueprintVersion.iconMode, enrichedBlueprintVersion.blueprintVersion.icon,
                    enrichedBlueprintVersion.blueprintVersion.color, enrichedBlueprintVersion.blueprintVersion.backgroundColor));
    }

    /**
     * Produces the UI definition: every view is copied, filtered by read permission and
     * conditions, and stripped of visibility conditions, and each UI step definition is reduced to
     * its viewId.
     */
    private UIDefinition mapAndBuildUIDefinition(final EnrichedBlueprintVersion enrichedBlueprintVersion, final EffectivePermissionsItem uiEpi, final @Nullable EnrichedArtifactWithoutPermissions enrichedArtifact) {
        final UiIndexer uiIndexer = new UiIndexer(enrichedBlueprintVersion.blueprintVersion.id);
        enrichedBlueprintVersion.blueprintVersion.accept(uiIndexer);
        // Ultimately filter the views to display to the end user (permission and condition filters are applied)
        final Map<String, View> mutableViews = enrichedBlueprintVersion
            .blueprintVersion
            .uiDefinition
            .views
            .entrySet()
            .stream()
            .map(e -> {
                // Filtering acts on a JSON.deepCopy of the view, with the narrowed uiEpi and the
                // artifact (null when mapping a bare blueprint version), so the stored view is
                // left unchanged.
                final View mutableView = ViewFilter.filterReadableAndConditional(JSON.deepCopy(e.getValue()), e.getKey(), uiEpi, enrichedArtifact, artifactsDataService);
                // Duplicate the view and delete all the view component visibility conditions
                if (mutableView.viewComponent != null) {
                    mutableView.viewComponent.cleanVisibilityCondition();
                }
                // Wrapping each view in an entry keeps the original view id as the key for the
                // collecting step; keys are unique because they come from a map.
                return new AbstractMap.SimpleEntry<String, View>(e.getKey(), mutableView);
            })
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Each UI step definition is rebuilt holding only viewId, so any other property of the
        // source definition is left at its default in the output.
        final Map<String, UIStepDefinition> uiStepDefinitions = new HashMap<>();
        for (final Map.Entry<String, UIStepDefinition> entry : enrichedBlueprintVersion.blueprintVersion.uiDefinition.uiStepDefinitions.entrySet()) {
            final UIStepDefinition uiStepDefinition = new UIStepDefinition();
            uiStepDefinition.viewId = entry.getValue().viewId;
            uiStepDefinitions.put(entry.getKey(), uiStepDefinition);
        }
        // Tabs, structure and right-panel tab ids and the custom right panel are passed through
        // unfiltered.
        return UIDefinition.build(mutableViews, enrichedBlueprintVersion.blueprintVersion.uiDefinition.tabs, enrichedBlueprintVersion.blueprintVersion.uiDefinition.artifactStructureTabIds, enrichedBlueprintVersion.blueprintVersion.uiDefinition.rightPanelTabIds, uiStepDefinitions, enrichedBlueprintVersion.blueprintVersion.uiDefinition.customRightPanel);
    }

    /**
     * Builds a context with one field permissions entry per field definition of this version.
     * Example: field "a" with a readable item keeps it; field "b" without one gets an
     * all-permissions item for an artifact admin and no entry otherwise; entries for fields the
     * version does not define are dropped.
     */
    private AssignedRolesAndPermissionsCtx mapUIAssignedRolesAndPermissionsCtx(final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, final BlueprintVersion blueprintVersion) {
        // ArtifactPermissionsItem and systemLocked are reused as-is (we don't need to filter the permissions)
        final EffectivePermissionsItem effectivePermissionsItem = EffectivePermissionsItem.build(assignedRolesAndPermissionsCtx.effectivePermissionsItem.artifactPermissionsItem, assignedRolesAndPermissionsCtx.effectivePermissionsItem.systemLocked);
        // FieldPermissionsItems is filtered from all the field definitions of the generated blueprint version
        effectivePermissionsItem.fieldPermissionsItems = new HashMap<>();
        for (final Map.Entry<String, FieldDefinition> fieldDefinitionEntry : blueprintVersion.fieldDefinitions.entrySet()) {
            final FieldPermissionsItem fpi = assignedRolesAndPermissionsCtx.effectivePermissionsItem.fieldPermissionsItems.get(fieldDefinitionEntry.getKey());
            if (fpi != null && fpi.hasReadPermission()) {
                effectivePermissionsItem.fieldPermissionsItems.put(fieldDefinitionEntry.getKey(), fpi);
            } else if (checkPermissionsService.hasArtifactAdminPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                effectivePermissionsItem.fieldPermissionsItems.put(fieldDefinitionEntry.getKey(), FieldPermissionsItem.buildWithAllPermissions());
            }
        }
        // Assigned roles are reused unchanged; only the effective permissions are replaced.
        return AssignedRolesAndPermissionsCtx.build(assignedRolesAndPermissionsCtx.assignedRoles, effectivePermissionsItem);
    }

    /**
     * Maps an artifact for display: artifact read check, blueprint-version mapping with the
     * artifact as view context, field and workflow filtering, legacy step id, then user-group and
     * integration details.
     */
    @Override
    public UIArtifact checkReadAndMapEnrichedArtifactToUIArtifact(final boolean isGovernArchitect, final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, final EnrichedArtifactWithoutPermissions enrichedArtifact, final Subscription.@Nullable SubscriptionLevel subscriptionLevel) throws IOException, DKUSecurityException {
        checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);
        final EnrichedBlueprintVersion enrichedBlueprintVersion = new EnrichedBlueprintVersion();
        enrichedBlueprintVersion.blueprint = enrichedArtifact.blueprint;
        enrichedBlueprintVersion.blueprintVersion = enrichedArtifact.blueprintVersion;
        enrichedBlueprintVersion.blueprintVersionTrace = enrichedArtifact.blueprintVersionTrace;
        // Role assignments, blueprint permissions and signoff configurations are left null, so the
        // mapped UIBlueprintVersion is built without signoff configurations.
        enrichedBlueprintVersion.blueprintRoleAssignments = null;
        enrichedBlueprintVersion.blueprintPermissions = null;
        enrichedBlueprintVersion.signoffsConfigurations = null;
        // This call also checks blueprint-version read permission, so a caller needs both artifact
        // and blueprint-version read access.
        final UIBlueprintVersion uiBlueprintVersion = checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(isGovernArchitect, assignedRolesAndPermissionsCtx, enrichedBlueprintVersion, enrichedArtifact);
        final UIArtifact uiArtifact = new UIArtifact();
        // The UI artifact carries the narrowed context, and the artifact fields below are filtered
        // with it rather than with the caller's original one.
        uiArtifact.assignedRolesAndPermissionsCtx = uiBlueprintVersion.assignedRolesAndPermissionsCtx;
        uiArtifact.blueprint = uiBlueprintVersion.blueprint;
        uiArtifact.blueprintVersion = uiBlueprintVersion.blueprintVersion;
        uiArtifact.blueprintVersionTrace = uiBlueprintVersion.blueprintVersionTrace;
        // Signoffs are passed through from the enriched artifact without permission filtering.
        uiArtifact.signoffs = enrichedArtifact.signoffs;
        uiArtifact.subscriptionLevel = subscriptionLevel;
        // Copy flags from UIBlueprintVersion
        uiArtifact.uiBlueprintVersionDetails.hasConditionalWorkflow = uiBlueprintVersion.uiBlueprintVersionDetails.hasConditionalWorkflow;
        uiArtifact.uiBlueprintVersionDetails.hasConditionalView = uiBlueprintVersion.uiBlueprintVersionDetails.hasConditionalView;
        // Must run before the next line, which reads the filtered artifact's status.
        uiArtifact.artifact = mapArtifactToPermissionFilteredArtifact(uiArtifact.assignedRolesAndPermissionsCtx, enrichedArtifact);
        // The filtered artifact shares its status object with the enriched artifact, so writing
        // stepId here also changes the status seen through the enriched artifact.
        uiArtifact.artifact.status.stepId = uiArtifact.artifact.getLegacyStepId(artifactWorkflowService.computeVisibleArtifactWorkflowSteps(enrichedArtifact));
        // Both enrichment calls run on the fully assembled UI artifact, after its artifact and
        // context are set.
        usersMappingsService.setUserGroupGlobalAPIKeyInfoToUIArtifact(uiArtifact, enrichedArtifact.enrichedArtifactDetails);
        dssIntegrationStatusService.setDaltetraLinkToUIArtifact(uiArtifact, enrichedArtifact);
        return uiArtifact;
    }

    /**
     * Maps the artifact fully, then evaluates each requested projection on the resulting UI
     * artifact; a null or empty projections map gives an empty result map.
     */
    @Override
    public UIProjectedArtifact checkReadAndMapEnrichedArtifactToProjectedArtifact(boolean isGovernArchitect, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifactWithoutPermissions enrichedArtifact, Subscription.@Nullable SubscriptionLevel subscriptionLevel, Map<String, ArtifactProjection> artifactProjections) throws IOException, DKUSecurityException {
        // Projections see only what the permission-filtered UI artifact holds, so fields hidden
        // from the caller cannot appear in them.
        final UIArtifact uiArtifact = checkReadAndMapEnrichedArtifactToUIArtifact(isGovernArchitect, assignedRolesAndPermissionsCtx, enrichedArtifact, subscriptionLevel);
        Map<String, Object> projections = new HashMap<>();
        if (MapUtils.isNotEmpty(artifactProjections)) {
            artifactProjections.forEach((key, value) -> projections.put(key, value.applyToArtifact(uiArtifact)));
        }
        final UIProjectedArtifact uiProjectedArtifact = new UIProjectedArtifact();
        uiProjectedArtifact.artifactId = enrichedArtifact.artifact.id;
        uiProjectedArtifact.projections = projections;
        return uiProjectedArtifact;
    }

    /**
     * Copies id, names, status, attachments and revisions by reference and keeps only readable
     * fields plus the visible workflow state.
     */
    private Artifact mapArtifactToPermissionFilteredArtifact(final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, final EnrichedArtifactWithoutPermissions enrichedArtifact) {
        final Artifact filteredArtifact = new Artifact();
        // Keep everything as-is
        filteredArtifact.id = enrichedArtifact.artifact.id;
        filteredArtifact.blueprintVersionId = enrichedArtifact.artifact.blueprintVersionId;
        filteredArtifact.name = enrichedArtifact.artifact.name;
        filteredArtifact.status = enrichedArtifact.artifact.status;
        filteredArtifact.attachments = enrichedArtifact.artifact.attachments;
        filteredArtifact.setCreationRevision(enrichedArtifact.artifact.creationRevision);
        filteredArtifact.setLastModificationRevision(enrichedArtifact.artifact.lastModificationRevision);
        // Filter fields
        filteredArtifact.fields = new HashMap<>();
        for (final Map.Entry<String, Object> entry : enrichedArtifact.artifact.fields.entrySet()) {
            // Uses the narrowed effective permissions, which only hold entries for fields defined
            // in the blueprint version.
            if (checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, entry.getKey())) {
                filteredArtifact.fields.put(entry.getKey(), entry.getValue());
            }
        }
        // Map workflow to its visible state
        filteredArtifact.workflow = mapVisibleWorkflowToFullWorkflowState(enrichedArtifact, assignedRolesAndPermissionsCtx.effectivePermissionsItem);
        return filteredArtifact;
    }

    /**
     * Rebuilds workflow state for every step definition. A step with no stored state becomes
     * NOT_STARTED; an ongoing step that is not visible is reset to NOT_STARTED; any other stored
     * status is kept. Stored steps missing from the definitions are dropped.
     */
    private ArtifactWorkflow mapVisibleWorkflowToFullWorkflowState(final EnrichedArtifactWithoutPermissions enrichedArtifact, final EffectivePermissionsItem epi) {
        final Map<String, ArtifactWorkflowStep> filteredSteps = new HashMap<>();
        final Set<String> visibleStepIds = artifactWorkflowService.computeVisibleArtifactWorkflowStepIds(enrichedArtifact);
        for (final StepDefinition stepDefinition : enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions) {
            // Visibility comes from the workflow service's evaluation of the artifact and is
            // recorded on every rebuilt step.
            final boolean isVisible = visibleStepIds.contains(stepDefinition.id);
            final ArtifactWorkflowStep existingStep = enrichedArtifact.artifact.workflow.steps.get(stepDefinition.id);
            if (existingStep == null) {
                filteredSteps.put(stepDefinition.id, ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.NOT_STARTED, isVisible));
            } else if (existingStep.isOngoing() && !isVisible) {
                // Finished steps are still displayed in the workflow (even if they don't match the step visibility condition)
                final ArtifactWorkflowStep workflowStep = ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.NOT_STARTED, isVisible);
                filteredSteps.put(stepDefinition.id, workflowStep);
            } else {
                final ArtifactWorkflowStep workflowStep = ArtifactWorkflowStep.build(existingStep.status, isVisible);
                filteredSteps.put(stepDefinition.id, workflowStep);
            }
        }
        final ArtifactWorkflow artifactWorkflow = new ArtifactWorkflow();
        artifactWorkflow.steps = filteredSteps;
        return artifactWorkflow;
    }

    @Override
    public EnrichedArtifact buildEnrichedArtifactFromInputArtifactForCreation(final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, Artifact inputArtifact) throws DKUSecurityException {
        // The previous-value getter always returns null, so any non-null input value on a readable
        // stored field counts as a change and needs create-write permission.
        final Artifact wholeArtifact = buildNewWholeArtifact(inputArtifact, enrichedBlueprintVersion.blueprintVersion, assignedRolesAndPermissionsCtx, (String fieldId) -> null, true, false);
        // Signoffs start from the version's signoff configurations keyed by the new artifact id,
        // with empty artifact details and no artifact role assignments.
        final EnrichedArtifact enrichedArtifact = EnrichedArtifact.build(enrichedBlueprintVersion.blueprint, enrichedBlueprintVersion.blueprintVersion, enrichedBlueprintVersion.blueprintVersionTrace, enrichedBlueprintVersion.blueprintRoleAssignments, null, enrichedBlueprintVersion.blueprintPermissions, wholeArtifact, SignoffUtils.buildInitialSignoffsFromConfig(wholeArtifact.id, enrichedBlueprintVersion.signoffsConfigurations), EnrichedArtifactDetails.build(null, null, null));
        // The workflow is initialized only after the enriched artifact exists, because the
        // workflow service receives the whole enriched artifact.
        enrichedArtifact.artifact.workflow = artifactWorkflowService.initializeWorkflow(enrichedArtifact);
        return enrichedArtifact;
    }

    @Override
    public EnrichedArtifact buildEnrichedArtifactFromInputArtifactForSave(final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifact enrichedArtifact, Artifact inputArtifact, boolean forSave) throws DKUSecurityException {
        // Previous values come from the stored artifact, so unchanged fields need no write
        // permission and hidden fields keep their stored values.
        final Artifact wholeArtifact = buildNewWholeArtifact(inputArtifact, enrichedArtifact.blueprintVersion, assignedRolesAndPermissionsCtx, fieldId -> enrichedArtifact.artifact.fields.get(fieldId), false, forSave);
        // The workflow service compares the stored enriched artifact with the merged one; the
        // input artifact's workflow copied earlier is replaced here.
        wholeArtifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(enrichedArtifact, wholeArtifact, forSave);
        // Everything except the artifact is carried over from the stored enriched artifact,
        // including signoffs and role assignments.
        return EnrichedArtifact.build(enrichedArtifact.blueprint, enrichedArtifact.blueprintVersion, enrichedArtifact.blueprintVersionTrace, enrichedArtifact.blueprintRoleAssignments, enrichedArtifact.artifactRoleAssignments, enrichedArtifact.blueprintPermissions, wholeArtifact, enrichedArtifact.signoffs, enrichedArtifact.enrichedArtifactDetails);
    }

    /**
     * Merges input fields with previous values field by field, checking write permission only
     * where a readable stored value actually changes, and throws on input fields the version does
     * not define or the caller cannot read.
     */
    private Artifact buildNewWholeArtifact(Artifact inputArtifact, BlueprintVersion blueprintVersion, final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, Function<String, Object> previousFieldValueOrNullGetter, boolean isCreation, boolean forSave) throws DKUSecurityException {
        // Build a new artifact and merge fields for missing ones (reinject previous ones)
        final Artifact wholeArtifact = new Artifact();
        // Manage IDs and structure at the artifact level
        wholeArtifact.id = inputArtifact.id;
        wholeArtifact.blueprintVersionId = inputArtifact.blueprintVersionId;
        wholeArtifact.name = inputArtifact.name;
        wholeArtifact.status = inputArtifact.status;
        wholeArtifact.attachments = inputArtifact.attachments;
        wholeArtifact.fields = new HashMap<>();
        // At this range of services the workflow is considered as read-only
        wholeArtifact.workflow = inputArtifact.workflow;
        wholeArtifact.setCreationRevision(inputArtifact.creationRevision);
        wholeArtifact.setLastModificationRevision(inputArtifact.lastModificationRevision);
        // Check that only known fields can be found at the time of save (no hack by sending unknown fields and other fields not in the read field permissions)
        for (final String fieldId : inputArtifact.fields.keySet()) {
            // Unknown and unreadable fields are rejected with the same not-found message, so the
            // error does not reveal which case applied.
            if (!blueprintVersion.fieldDefinitions.containsKey(fieldId) || !checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId)) {
                throw new ValidationException("Field `" + fieldId + "` not found for artifact with id `" + inputArtifact.id + "`");
            }
        }
        // fields: Re-inject filtered fields at their previous values, write the new values for writable fields and collect the modified fields
        for (final Map.Entry<String, FieldDefinition> entry : blueprintVersion.fieldDefinitions.entrySet()) {
            final String fieldId = entry.getKey();
            final FieldDefinition fieldDefinition = entry.getValue();
            final Object previousFieldValueOrNull = previousFieldValueOrNullGetter.apply(fieldId);
            final Object userProvidedFieldValueOrNull = inputArtifact.fields.get(fieldId);
            final boolean isStoredField = (fieldDefinition.sourceType == SourceType.STORE);
            final boolean hasFieldReadPermission = checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
            if (isStoredField && hasFieldReadPermission) { // Stored field to save, user can provide stored values (write or tampered readonly permission)
                // Objects.equals handles nulls, so resending an unchanged value needs no write
                // permission. Example: previous 5 and input 5 pass; input 6 needs write permission
                // and may throw.
                if (!Objects.equals(userProvidedFieldValueOrNull, previousFieldValueOrNull)) {
                    if (isCreation) {
                        checkPermissionsService.checkFieldWritePermissionForCreate_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
                    } else {
                        checkPermissionsService.checkFieldWritePermissionForWrite_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
                    }
                }
                // A readable stored field left out of the input counts as a change when a previous
                // value exists, and after the write check it is absent from the result.
                if (userProvidedFieldValueOrNull != null) {
                    wholeArtifact.fields.put(fieldId, userProvidedFieldValueOrNull);
                }
            } else if (!forSave && !isStoredField && hasFieldReadPermission) { // DSS field that can be read to preserve / allow its intermediary computation, to persist its defaulted value
                if (userProvidedFieldValueOrNull != null) {
                    wholeArtifact.fields.put(fieldId, userProvidedFieldValueOrNull);
                }
            } else { // Stored field to hide and keep its previous value (if any (optional previous field) or DSS field
                // Unreadable fields and non-stored fields during a save keep their previous value,
                // and are left out when there is none.
                if (previousFieldValueOrNull != null) {
                    wholeArtifact.fields.put(fieldId, previousFieldValueOrNull);
                }
            }
        }
        return wholeArtifact;
    }


}
