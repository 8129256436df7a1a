/*
 * Checks one blueprint version for consistency and throws a ValidationException at the first
 * broken rule, so only one problem is reported per run. A traversal outside this class drives it
 * by calling the matching visit overload for each part of the version: steps, UI steps, tabs,
 * views, view components, actions, hooks and field definitions. Several overloads record IDs in
 * instance sets, and later checks compare those sets, so one instance must serve one version and
 * the whole-version visit must come after the step visits. Lookups go to the blueprint version
 * given to the constructor, and the registry supplies the field types each view component may be
 * bound to.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.tabs.CustomTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.Tab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.system.RoleAssignmentsTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.system.TimelineTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.system.WorkflowTab;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.SystemViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.AttachmentsViewComponent;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BlueprintVersionValidator extends HierarchicalFieldDefinitionVisitor implements IBlueprintVersionVisitor {

    /**
     * Filled by the StepDefinition visit, which also uses it to reject a repeated step ID, and
     * read by the BlueprintVersion visit.
     */
    private final Set<String> stepDefinitionIds = new HashSet<>();

    /**
     * Filled by the UIStepDefinition visit. It is never checked for repeats, so a step ID seen
     * twice on the UI side simply collapses into one entry.
     */
    private final Set<String> uiStepDefinitionIds = new HashSet<>();

    /**
     * Shared by every tab overload, because each subtype visit routes through the base Tab visit.
     * Two tabs of any kind with the same ID are rejected.
     */
    private final Set<String> tabIds = new HashSet<>();

    private final ViewComponentRegistryService viewComponentRegistryService;
    /**
     * Used for cross-reference lookups (actions, field definitions, views, tabs) and for the ID in
     * error messages. The visit methods receive parts of this same version.
     */
    private final BlueprintVersion blueprintVersion;

    public BlueprintVersionValidator(BlueprintVersion blueprintVersion, ViewComponentRegistryService viewComponentRegistryService) {
        super();
        this.blueprintVersion = blueprintVersion;
        this.viewComponentRegistryService = viewComponentRegistryService;
    }

    @Override
    public void visit(BlueprintVersion blueprintVersion) {
        // The parent ID is optional; it is checked only when non-empty, and then it must be a key
        // of the field definition map.
        if (StringUtils.isNotEmpty(blueprintVersion.hierarchicalParentFieldId)) {
            if (!blueprintVersion.fieldDefinitions.containsKey(blueprintVersion.hierarchicalParentFieldId)) {
                throw new ValidationException("Non existing field definition used as hierarchical parent `" + blueprintVersion.hierarchicalParentFieldId + "` for blueprint version `" + blueprintVersion.id + "`");
            }
        }
        // Both ID sets are built by earlier visits, so this test sees only steps already visited.
        // The size test plus the two containsAll calls demand exact set equality: for example
        // {a,b} against {a,c} has equal sizes but fails containsAll. Every workflow step needs a
        // UI step and the other way round.
        if (stepDefinitionIds.size() != uiStepDefinitionIds.size()
                || !stepDefinitionIds.containsAll(uiStepDefinitionIds) || !uiStepDefinitionIds.containsAll(stepDefinitionIds)) {
            throw new ValidationException("StepValue IDs do not exactly match between workflowDefinition and uiDefinition for blueprint version: " + blueprintVersion.id);
        }
        // Icon and color are needed only in ICON mode. Icon is checked first, so a version missing
        // both reports only the icon.
        if(blueprintVersion.iconMode == BlueprintVersion.IconMode.ICON) {
            if(StringUtils.isBlank(blueprintVersion.icon)){
                throw new ValidationException("BlueprintVersion icon is required for blueprint version with ID: " + blueprintVersion.id);
            } else if (StringUtils.isBlank(blueprintVersion.color)){
                throw new ValidationException("BlueprintVersion color is required for blueprint version with ID: " + blueprintVersion.id);
            }
        }
    }

    @Override
    public void visit(BlueprintVersionId blueprintVersionId) {
        // The version part is checked before the blueprint part, so only the first bad one is
        // reported.
        if (!IdentifiersUtils.isValidBlueprintVersionId(blueprintVersionId.versionId)) {
            throw new ValidationException("Invalid blueprint version ID `" + blueprintVersionId.versionId + "` in blueprint version `" + blueprintVersionId + "`");
        }
        if (!IdentifiersUtils.isValidBlueprintId(blueprintVersionId.blueprintId)) {
            throw new ValidationException("Invalid referenced blueprint ID `" + blueprintVersionId.blueprintId + "` `in blueprint version `" + blueprintVersionId + "`");
        }
    }

    @Override
    public void visit(WorkflowDefinition workflowDefinition) {

    }

    @Override
    public void visit(UIDefinition uiDefinition) {
        // Repeats are looked for before existence, so a list with a repeated unknown ID reports
        // the repeat.
        validateNoDuplicatedTabIds(uiDefinition.rightPanelTabIds,"rightPanelTabIds");
        validateNoDuplicatedTabIds(uiDefinition.artifactStructureTabIds,"artifactStructureTabIds");
        // The right panel takes only custom tabs or separators, while the artifact structure list
        // takes any declared tab. Both are looked up in the UI definition's tab map, not in the
        // tabIds set.
        uiDefinition.rightPanelTabIds.forEach(this::validateExistingCustomTabIdOrSeparator);
        uiDefinition.artifactStructureTabIds.forEach(this::validateExistingTabIdOrSeparator);
    }

    @Override
    public void visit(UIStepDefinition uiStepDefinition, String stepId) {
        // A blank or null step ID fails here before the view check, so no empty key reaches
        // uiStepDefinitionIds.
        if (StringUtils.isBlank(stepId)) {
            throw new ValidationException("StepId `" + stepId  + "` in UIStep is required in blueprint version: " + blueprintVersion.id);
        }
        // A blank view ID passes, because validateExistingViewId checks only non-blank IDs. A
        // non-blank one must name a declared view.
        validateExistingViewId(uiStepDefinition.viewId);
        uiStepDefinitionIds.add(stepId);
    }

    @Override
    public void visit(StepDefinition stepDefinition) {
        if (!IdentifiersUtils.isValidHumanReadableId(stepDefinition.id)) {
            throw new ValidationException("Invalid stepValue definition ID `" + stepDefinition.id + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        if (StringUtils.isBlank(stepDefinition.name)) {
            throw new ValidationException("StepValue definition name is required for ID `" + stepDefinition.id + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        // The ID is recorded after its format and name checks, so a step rejected by those never
        // enters the set used for the workflow/UI comparison.
        if (stepDefinitionIds.contains(stepDefinition.id)) {
            throw new ValidationException("Duplicate stepValue ID in workflowDefinition `" + stepDefinition.id + "` in blueprint version `" + blueprintVersion.id + "`");
        } else {
            stepDefinitionIds.add(stepDefinition.id);
        }
        if (stepDefinition.visibilityCondition != null) {
            // A fresh filter validator is made for each condition, so no state carries over from
            // one condition to the next.
            ArtifactFilterValidator artifactFilterValidator = new ArtifactFilterValidator();
            stepDefinition.visibilityCondition.accept(artifactFilterValidator);
        }
    }

    @Override
    public void visit(LogicalHook logicalHook) {
        if (StringUtils.isBlank(logicalHook.name)) {
            throw new ValidationException("Logical hook name is required in blueprint version: " + blueprintVersion.id);
        }
    }

    @Override
    public void visit(Action action) {
        if (StringUtils.isBlank(action.name)) {
            throw new ValidationException("Param name in Action is required in blueprint version: " + blueprintVersion.id);
        }
    }

    @Override
    public void visit(ActionViewComponent viewComponent) {
        // Shared label and visibility checks run first, so a blank label is reported before a
        // missing action ID.
        validateViewComponent(viewComponent);
        if (StringUtils.isBlank(viewComponent.actionId)) {
            throw new ValidationException("Param actionId in ActionViewComponent is required in blueprint version: " + blueprintVersion.id);
        }
        if (StringUtils.isBlank(viewComponent.actionButtonLabel)) {
            throw new ValidationException("Param label in ActionViewComponent is required in blueprint version `" + blueprintVersion.id + "` and action id: " + viewComponent.actionId);
        }
        // The action ID must be a key of the version's action map. A blank ID has already been
        // rejected above, so only a non-blank unknown ID reaches this lookup.
        Action actionDef = blueprintVersion.actions.get(viewComponent.actionId);
        if (actionDef == null) {
            throw new ValidationException("action id '" + viewComponent.actionId + "' does not exist for view component '" + viewComponent.label + "' in blueprint version: " + blueprintVersion.id);
        }
    }

    @Override
    public void visit(FieldViewComponent viewComponent) {
        validateViewComponent(viewComponent);
        // The blank check comes before the format check, so an empty field ID gets the "required"
        // message, not the "invalid" one.
        if (StringUtils.isBlank(viewComponent.fieldId)) {
            throw new ValidationException("Param fieldId in FieldViewComponent is required in blueprint version: " + blueprintVersion.id);
        }
        if (!IdentifiersUtils.isValidHumanReadableId(viewComponent.fieldId)) {
            throw new ValidationException("Invalid fieldId in FieldViewComponent `" + viewComponent.label + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        // The binding check runs last, after the ID is known to be well formed.
        validateFieldDefBinding(viewComponent);
    }

    @Override
    public void visit(SystemViewComponent viewComponent) {
        validateViewComponent(viewComponent);
        // Only rare system components will be allowed to be used on custom blueprints
        if (!(viewComponent instanceof AttachmentsViewComponent)
                && !SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintVersion.id.blueprintId)) {
            throw new ValidationException("View component `" + viewComponent.label + "` is a system component and cannot be used on a custom blueprint version `" + blueprintVersion.id + "`");
        }
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        // The inherited handling runs before the category rules are checked.
        super.visit(fieldDefinition, fieldId);

        // An empty or null category list fails here. Each entry must then be non-blank, so
        // ["open", " "] is rejected at its second entry.
        if (CollectionUtils.isEmpty(fieldDefinition.categories)) {
            throw new ValidationException("The field definition `" + fieldId + "` must contain at least one category in blueprint version `" + blueprintVersion.id + "`");
        }

        for (String category: fieldDefinition.categories) {
            if (StringUtils.isBlank(category)) {
                throw new ValidationException("A category cannot be blank in field `" + fieldId + "` and blueprint version `" + blueprintVersion.id + "`");
            }
        }
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);
        // The order is checked only when a max is set. Max equal to min is accepted; for example
        // min 5 and max 3 fails.
        if (fieldDefinition.max != null && fieldDefinition.max < fieldDefinition.min) {
            throw new ValidationException("Invalid number field definition `" + fieldId + "` in blueprint version `" + blueprintVersion.id + "`, max cannot be inferior to min: " + fieldDefinition.max + " < " + fieldDefinition.min);
        }
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);
        // Every entry of the allowed blueprints list must be non-blank, and the whole list goes
        // into the message.
        if (fieldDefinition.allowedBlueprints.stream().anyMatch(StringUtils::isBlank)) {
            throw new ValidationException("Invalid Field Definition `" + fieldId + "` in blueprint version `"
                    + blueprintVersion.id + "`, an allowed blueprint id is not defined: " + fieldDefinition.allowedBlueprints);
        }
    }

    @Override
    public void visit(FieldDefinition fieldDefinition, String fieldId) {
        if (StringUtils.isBlank(fieldDefinition.label)) {
            throw new ValidationException("Field `" + fieldId + "` label is mandatory in blueprint version: " + blueprintVersion.id);
        }
        FieldDefinition.ListConfig listConfig = fieldDefinition.listConfig;
        // Without a list configuration the field is single-valued, and only the label rule
        // applies.
        if (listConfig == null) {
            return;
        }
        // Zero is a valid minimum, but a maximum must be at least 1. For example, min 0 with max 1
        // passes, min 2 with max 1 fails the third check, and max 0 fails the second.
        if (listConfig.cardinalityMin != null && listConfig.cardinalityMin < 0) {
            throw new ValidationException("Minimal cardinality for `" + fieldId + "` in blueprint version `" + blueprintVersion.id + "` can not be negative: min = " + listConfig.cardinalityMin);
        }

        if (listConfig.cardinalityMax != null && listConfig.cardinalityMax <= 0) {
            throw new ValidationException("Maximal cardinality for `" + fieldId + "` in blueprint version `" + blueprintVersion.id + "` can not be zero or negative: max = " + listConfig.cardinalityMax);
        }

        // The order test runs only when both bounds are present, so one bound alone never fails on
        // order.
        if (listConfig.cardinalityMin != null && listConfig.cardinalityMax != null && listConfig.cardinalityMax < listConfig.cardinalityMin) {
            throw new ValidationException("Maximal cardinality for `" + fieldId + "` in blueprint version `" + blueprintVersion.id + "` can not be inferior than minimum cardinality: min = " + listConfig.cardinalityMin + "; max = " + listConfig.cardinalityMax);
        }
    }

    @Override
    public void visit(View view, String viewId) {
        // The view ID itself is checked against the human-readable format, then the label.
        // Duplicate view IDs are not tracked here.
        if (!IdentifiersUtils.isValidHumanReadableId(viewId)) {
            throw new ValidationException("Invalid View ID `" + viewId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        if (StringUtils.isBlank(view.label)){
            throw new ValidationException("View label is required for ID `" + viewId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
    }

    @Override
    public void visit(Tab tab, String tabId) {
        if (StringUtils.isBlank(tab.label)){
            throw new ValidationException("Tab label is required for ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        if (StringUtils.isBlank(tab.icon)){
            throw new ValidationException("Tab icon is required for ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        // HashSet.add returning false would give the same test; the explicit contains keeps the
        // error before the insert.
        if (tabIds.contains(tabId)){
            throw new ValidationException("Duplicate tab ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        } else {
            tabIds.add(tabId);
        }
    }

    @Override
    public void visit(CustomTab tab, String tabId) {
        // The cast makes overload resolution pick the base Tab visit. Without it, this call would
        // resolve to this same method and recurse. It also makes the label, icon and duplicate
        // checks run before the custom-tab checks.
        visit((Tab) tab, tabId);
        if (!IdentifiersUtils.isValidHumanReadableId(tabId)) {
            throw new ValidationException("Invalid Tab ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        // A custom tab must name a view. The presence check is needed here because
        // validateExistingViewId lets blank IDs through.
        if (StringUtils.isBlank(tab.viewId)) {
            throw new ValidationException("Tab viewId is required for ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
        validateExistingViewId(tab.viewId);
    }

    @Override
    public void visit(WorkflowTab tab, String tabId) {
        // System tabs share the base checks and must then use one fixed ID. A workflow tab
        // registered under any other key is rejected.
        visit((Tab) tab, tabId);
        if (!StringUtils.equals(tabId, "system.workflow")) {
            throw new ValidationException("Invalid Tab ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
    }

    @Override
    public void visit(RoleAssignmentsTab tab, String tabId) {
        // Same pattern as the workflow tab: base checks first, then an exact ID match.
        visit((Tab) tab, tabId);
        if (!StringUtils.equals(tabId, "system.role-assignments")) {
            throw new ValidationException("Invalid Tab ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
    }

    @Override
    public void visit(TimelineTab tab, String tabId) {
        // Same pattern as the other system tabs, with its own fixed ID.
        visit((Tab) tab, tabId);
        if (!StringUtils.equals(tabId, "system.timeline")) {
            throw new ValidationException("Invalid Tab ID `" + tabId + "` in blueprint version `" + blueprintVersion.id + "`");
        }
    }

    /**
     * Shared by all three view component overloads. The visibility condition, when present, is
     * checked by a new filter validator each time.
     */
    private void validateViewComponent(ViewComponent viewComponent) {
        if (StringUtils.isBlank(viewComponent.label)) {
            throw new ValidationException("View Component label is required in blueprint version: " + blueprintVersion.id);
        }
        if (viewComponent.visibilityCondition != null) {
            ArtifactFilterValidator artifactFilterValidator = new ArtifactFilterValidator();
            viewComponent.visibilityCondition.accept(artifactFilterValidator);
        }
    }

    private <T extends FieldViewComponent> void validateFieldDefBinding(FieldViewComponent fieldViewComponent) {

        // The field must be declared in this version's field definition map.
        FieldDefinition fieldDef = blueprintVersion.fieldDefinitions.get(fieldViewComponent.fieldId);
        if (fieldDef == null) {
            throw new ValidationException("Field id '" + fieldViewComponent.fieldId + "' does not exist for view component '" + fieldViewComponent.label + "' in blueprint version: " + blueprintVersion.id);
        }

        // The registry is keyed by the component's concrete class, so each concrete
        // FieldViewComponent subclass needs its own entry, listing the field types it accepts.
        if (!viewComponentRegistryService.allowedFieldTypesByViewComponent.get(fieldViewComponent.getClass()).contains(fieldDef.fieldType)) {
            throw new ValidationException("View Component '" + fieldViewComponent.label + "' can't be bound to fieldDefinition of type '" + fieldDef.fieldType + "' in blueprint version  " + blueprintVersion.id);
        }
    }

    private void validateExistingViewId(String viewId) {
        // Blank IDs are ignored here, so callers that need a view must check for presence
        // themselves.
        if (StringUtils.isNotBlank(viewId)) {
            if (!blueprintVersion.uiDefinition.views.containsKey(viewId)) {
                throw new ValidationException("View Id `" + viewId + "` does not exist in blueprint version: " + blueprintVersion.id);
            }
        }
    }

    // "=" marks a separator entry in tab lists
    private void validateExistingTabIdOrSeparator(String tabId) {
        // A null or blank ID fails, as does any ID that is neither a declared tab key nor the
        // separator. Both are reported as a missing tab.
        if (!StringUtils.isBlank(tabId) && (blueprintVersion.uiDefinition.tabs.containsKey(tabId) || StringUtils.equals(tabId, "="))) {
            return;
        }
        throw new ValidationException("Tab Id `" + tabId + "` does not exist in blueprint version: " + blueprintVersion.id);
    }

    private void validateExistingCustomTabIdOrSeparator(String tabId) {
        validateExistingTabIdOrSeparator(tabId);
        // Reached only after the existence check has passed, so the lookup finds a tab unless the
        // ID is the separator. For example, "system.timeline" exists but is not a CustomTab, so it
        // is rejected from the right panel.
        if (!(blueprintVersion.uiDefinition.tabs.get(tabId) instanceof CustomTab) && !StringUtils.equals(tabId, "=")) {
            throw new ValidationException("Tab Id `" + tabId + "` is not a custom tab or separator in blueprint version: " + blueprintVersion.id);
        }
    }

    private void validateNoDuplicatedTabIds(List<String> tabIds, String tabListName) {
        // Each list gets a fresh set, so the same tab ID may appear once in each list.
        Set<String> encounteredTabIds = new HashSet<>();
        for (String tabId : tabIds) {
            // Separators are skipped, so several of them may appear: ["a","=","=","a"] passes both
            // separators and fails on the second "a".
            if ("=".equals(tabId)) {
                continue;
            }
            if (!encounteredTabIds.add(tabId)) {
                throw new ValidationException("Duplicate tab ID `" + tabId + "` in `" + tabListName+ "` in blueprint version:`" + blueprintVersion.id + "`");
            }
        }
    }
}
