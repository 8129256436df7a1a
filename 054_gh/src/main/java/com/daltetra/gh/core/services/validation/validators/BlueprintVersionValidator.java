/*
 * Checks a blueprint version while a visitor walks it, and throws ValidationException at the first
 * rule that is broken. Each visit method checks one kind of node: ids, labels and required params,
 * cardinality and number ranges, view types, and the binding of view components to field
 * definitions. Field definitions and views are looked up in the blueprint version given to the
 * constructor. Step ids from workflow steps and from UI steps collect in two sets, and
 * visit(BlueprintVersion) compares them, so that visit must come after every step has been
 * visited. Because these sets keep state, one instance serves one walk.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.visibility.FieldValueVisibilityCondition;
import com.daltetra.gh.core.models.blueprints.ui.views.CardView;
import com.daltetra.gh.core.models.blueprints.ui.views.RowView;
import com.daltetra.gh.core.models.blueprints.ui.views.View;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BlueprintVersionValidator extends HierarchicalFieldDefinitionVisitor implements IBlueprintVersionVisitor {
    /**
     * Workflow step ids seen so far; used to reject duplicates and for the final comparison with
     * UI step ids.
     */
    private final Set<String> stepDefinitionIds = new HashSet<>();
    /**
     * Step ids named by UI step entries; a repeated id is absorbed by the set rather than
     * rejected.
     */
    private final Set<String> uiStepDefinitionIds = new HashSet<>();
    private final ViewComponentRegistryService viewComponentRegistryService;
    private final BlueprintVersion blueprintVersion;

    /**
     * This blueprint version is the one searched for field definitions and views, whatever node is
     * passed to each visit.
     */
    public BlueprintVersionValidator(
            BlueprintVersion blueprintVersion,
            ViewComponentRegistryService viewComponentRegistryService) {
        this.blueprintVersion = blueprintVersion;
        this.viewComponentRegistryService = viewComponentRegistryService;
    }

    @Override
    public void visit(BlueprintVersion blueprintVersion) {
        // An empty or null parent id means no hierarchy; an id that is set must be a key of this
        // version's field definitions.
        if (StringUtils.isNotEmpty(
                blueprintVersion.hierarchicalParentFieldId) && !blueprintVersion.fieldDefinitions.containsKey(
                blueprintVersion.hierarchicalParentFieldId)) {
            throw new ValidationException("Non existing field definition used as hierarchical parent: "
                                          + blueprintVersion.hierarchicalParentFieldId);
        }

        // The sets match only when sizes are equal and each contains the other. For example,
        // workflow steps {a, b} against UI steps {a, c} have equal sizes but fail containment, so
        // the version is rejected. The sets only hold steps already visited, hence the required
        // visit order.
        if (stepDefinitionIds.size() != uiStepDefinitionIds.size()
            || !stepDefinitionIds.containsAll(uiStepDefinitionIds)
            || !uiStepDefinitionIds.containsAll(stepDefinitionIds)) {
            throw new ValidationException(
                    "StepValue IDs do not exactly match between workflowDefinition and uiDefinition");
        }
    }

    /**
     * Both parts of the id are checked by IdentifiersUtils, the version part first.
     */
    @Override
    public void visit(BlueprintVersionId blueprintVersionId) {
        if (!IdentifiersUtils.isValidBlueprintVersionId(blueprintVersionId.versionId)) {
            throw new ValidationException("Invalid blueprint version ID: " + blueprintVersionId.versionId);
        }
        if (!IdentifiersUtils.isValidBlueprintId(blueprintVersionId.blueprintId)) {
            throw new ValidationException("Invalid referenced blueprint ID: " + blueprintVersionId.blueprintId);
        }
    }

    /**
     * Nothing is checked for the workflow as a whole; step ids are checked in
     * visit(StepDefinition).
     */
    @Override
    public void visit(WorkflowDefinition workflowDefinition) {
    }

    @Override
    public void visit(UIDefinition uiDefinition) {
        // The artifact page view is optional; when given, it must name an existing card view.
        validateCardViewId(uiDefinition.artifactPageViewId);
    }

    @Override
    public void visit(UIStepDefinition uiStepDefinition, String stepId) {
        // The step id links a UI step to a workflow step, so it must be non-blank before it is
        // recorded.
        if (StringUtils.isBlank(stepId)) {
            throw new ValidationException("StepId in UIStep is required.");
        }
        validateCardViewId(uiStepDefinition.viewId);
        uiStepDefinitionIds.add(stepId);
    }

    @Override
    public void visit(StepDefinition stepDefinition) {
        // All checks run before the id is recorded, so a rejected step never enters the set; a
        // second step with the same id, say "review", throws at the duplicate check.
        if (!IdentifiersUtils.isValidHumanReadableId(stepDefinition.id)) {
            throw new ValidationException("Invalid stepValue definition ID: " + stepDefinition.id);
        }
        if (StringUtils.isBlank(stepDefinition.name)) {
            throw new ValidationException("StepValue definition name is required for ID: " + stepDefinition.id);
        }
        if (stepDefinitionIds.contains(stepDefinition.id)) {
            throw new ValidationException("Duplicate stepValue ID in workflowDefinition: " + stepDefinition.id);
        }
        stepDefinitionIds.add(stepDefinition.id);
    }

    @Override
    public void visit(LogicalHook logicalHook) {
        if (StringUtils.isBlank(logicalHook.name)) {
            throw new ValidationException("Logical hook name is required");
        }
    }

    @Override
    public void visit(ActionViewComponent viewComponent) {
        // The shared label check runs first, then the three action params in order.
        validateViewComponent(viewComponent);
        if (StringUtils.isBlank(viewComponent.pluginId)) {
            throw new ValidationException("Param pluginId in ActionViewComponent is required");
        }
        if (StringUtils.isBlank(viewComponent.actionId)) {
            throw new ValidationException("Param actionId in ActionViewComponent is required");
        }
        if (StringUtils.isBlank(viewComponent.actionLabel)) {
            throw new ValidationException("Param label in ActionViewComponent is required");
        }
    }

    @Override
    public void visit(FieldViewComponent viewComponent) {
        validateViewComponent(viewComponent);
        // The blank check comes before the format check so that a missing id gets the "required"
        // message.
        if (StringUtils.isBlank(viewComponent.fieldId)) {
            throw new ValidationException("Param fieldId in FieldViewComponent is required");
        }
        if (!IdentifiersUtils.isValidHumanReadableId(viewComponent.fieldId)) {
            throw new ValidationException("Invalid fieldId in FieldViewComponent: " + viewComponent.label);
        }
        // Finally confirms that the field exists in this version and that its type is allowed for
        // this component class.
        validateFieldDefBinding(viewComponent);
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        // The parent visitor handles the field first; the category checks follow.
        super.visit(fieldDefinition, fieldId);
        // CollectionUtils.isEmpty treats null as empty, so a missing list is rejected like an
        // empty one.
        if (CollectionUtils.isEmpty(fieldDefinition.categories)) {
            throw new ValidationException("The definition must contain at least one category");
        }

        for (String category : fieldDefinition.categories) {
            if (StringUtils.isBlank(category)) {
                throw new ValidationException("A category cannot be blank");
            }
        }
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);
        // A null max means no upper bound, so no range check is made. With min 10 and max 5 the
        // definition is rejected, while equal values pass.
        if (fieldDefinition.max != null && fieldDefinition.max < fieldDefinition.min) {
            throw new ValidationException("Number field definition, max cannot be inferior to min: "
                                                          + fieldDefinition.max + " < " + fieldDefinition.min);
        }
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);

        // An empty list passes, since anyMatch over no elements is false; ["bp1", ""] is rejected
        // for its blank entry.
        if (fieldDefinition.allowedBlueprints.stream().anyMatch(StringUtils::isBlank)) {
            throw new ValidationException(
                    "Invalid Field Definition, an allowed blueprint id is not defined: "
                                          + fieldDefinition.allowedBlueprints);
        }
    }

    @Override
    public void visit(FieldDefinition fieldDefinition, String fieldId) {
        // The label is required for every field, including those without list settings.
        if (StringUtils.isBlank(fieldDefinition.label)) {
            throw new ValidationException("Field label is mandatory: " + fieldId);
        }

        FieldDefinition.ListConfig listConfig = fieldDefinition.listConfig;
        // Without list settings no cardinality checks apply.
        if (listConfig == null) {
            return;
        }

        // Each bound is optional; min may be zero but not negative, and max must be at least one.
        if (listConfig.cardinalityMin != null && listConfig.cardinalityMin < 0) {
            throw new ValidationException(
                    "Minimal cardinality for `" + fieldId + "` can not be negative: min = "
                    + listConfig.cardinalityMin);
        }

        if (listConfig.cardinalityMax != null && listConfig.cardinalityMax <= 0) {
            throw new ValidationException(
                    "Maximal cardinality for `" + fieldId + "` can not be zero or negative: max = "
                    + listConfig.cardinalityMax);
        }

        // Applies only when both bounds are set: min 3 with max 2 fails here, while min 0 with max
        // 1 passes.
        if (listConfig.cardinalityMin != null && listConfig.cardinalityMax != null
            && listConfig.cardinalityMax < listConfig.cardinalityMin) {
            throw new ValidationException(
                    "Maximal cardinality for `" + fieldId + "` can not be inferior than minimum cardinality: min = "
                    + listConfig.cardinalityMin
                    + "; max = " + listConfig.cardinalityMax);
        }
    }

    @Override
    public void visit(CardView cardView, String viewId) {
        validateView(cardView, viewId);
    }

    @Override
    public void visit(RowView rowView, String viewId) {
        validateView(rowView, viewId);
        // Only the row's direct components are examined; any container among them rejects the row.
        if (rowView.viewComponents.stream().anyMatch(vc -> vc instanceof ViewComponentContainer)) {
            throw new ValidationException("View of type row can not contain View Component Container");
        }
    }

    @Override
    public void visit(FieldValueVisibilityCondition visibilityCondition, ViewComponent viewComponent) {
        // The checks run in order: a non-blank field id, then that id present among this version's
        // field definitions, then a non-null condition type. The format arguments fill the
        // placeholders in the second message.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(visibilityCondition.fieldId),
                "Field id cannot be empty");

        ValidatorUtils.validateThat(blueprintVersion.fieldDefinitions.containsKey(visibilityCondition.fieldId),
                "Field id '%s' does not exist for visibility condition of view component '%s'",
                visibilityCondition.fieldId, viewComponent.label);

        ValidatorUtils.validateThat(visibilityCondition.conditionType != null,
                "Condition type cannot be null");
    }

    /**
     * Shared by card and row views; the id is passed separately from the view and must be a valid
     * human-readable id.
     */
    private void validateView(View view, String viewId) {
        if (!IdentifiersUtils.isValidHumanReadableId(viewId)) {
            throw new ValidationException("Invalid View ID: " + viewId);
        }
        if (StringUtils.isBlank(view.label)) {
            throw new ValidationException("View label is required for ID: " + viewId);
        }
    }

    private void validateViewComponent(ViewComponent viewComponent) {
        if (StringUtils.isBlank(viewComponent.label)) {
            throw new ValidationException("View Component label is required");
        }
    }

    /**
     * Allowed field types are looked up by the component's runtime class, so the entry used is the
     * one for the concrete component type.
     */
    private <T extends FieldViewComponent> void validateFieldDefBinding(FieldViewComponent fieldViewComponent) {
        FieldDefinition fieldDef = blueprintVersion.fieldDefinitions.get(fieldViewComponent.fieldId);
        if (fieldDef == null) {
            throw new ValidationException(
                    "Field id '" + fieldViewComponent.fieldId + "' does not exist" + " for view component '"
                    + fieldViewComponent.label + "'.");
        }

        if (!viewComponentRegistryService.allowedFieldTypesByViewComponent.get(fieldViewComponent.getClass())
                .contains(fieldDef.fieldType)) {
            throw new ValidationException(
                    "View Component '" + fieldViewComponent.label + "'" + " can't be bound to fieldDefinition of type '"
                    + fieldDef.fieldType
                    + "'");
        }
    }

    /**
     * Used for the artifact page view and for each UI step view. A null or blank id is accepted as
     * no view. Otherwise the id must be a key of the UI views and the view must be a CardView,
     * checked in that order so that a missing id reports "does not exist".
     */
    private void validateCardViewId(String viewId) {
        if (StringUtils.isNotBlank(viewId)) {
            if (!blueprintVersion.uiDefinition.views.containsKey(viewId)) {
                throw new ValidationException("View Id does not exist:" + viewId);
            }
            if (!(blueprintVersion.uiDefinition.views.get(viewId) instanceof CardView)) {
                throw new ValidationException("View is not a card view:" + viewId);
            }
        }
    }
}
