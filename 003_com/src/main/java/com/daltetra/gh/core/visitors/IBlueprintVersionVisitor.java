/*
 * Visitor over the parts of a blueprint version: its workflow and step definitions, UI definition,
 * views, tabs, view components, containers, hooks and actions. It also inherits version-id and
 * field-definition callbacks. Every method here is an empty default, so the interface never drives
 * a traversal itself. The code that walks a version decides which callbacks fire and in what
 * order, and an implementer overrides only the nodes it needs.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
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
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.SystemViewComponent;

public interface IBlueprintVersionVisitor extends IBlueprintVersionIdVisitor, IFieldDefinitionVisitor {
    /**
     * Entry point for the version as a whole; reaching the nested definitions below depends on the
     * walker calling their overloads.
     */
    default void visit(BlueprintVersion version) {}
    default void visit(WorkflowDefinition workflowDefinition) {}
    default void visit(UIDefinition definition) {}
    /**
     * The step id is passed next to the definition, as with views and tabs below, so an
     * implementer can key results by id without reading it from the object.
     */
    default void visit(UIStepDefinition stepDefinition, String stepId) {}
    default void visit(StepDefinition stepDefinition) {}
    default void visit(ActionViewComponent actionViewComponent) {}
    default void visit(FieldViewComponent fieldViewComponent) {}
    /**
     * Overloads are chosen at compile time, so if SequentialLayout is a ViewComponentContainer, a
     * caller holding it through a ViewComponentContainer reference reaches this method and not the
     * SequentialLayout one.
     */
    default void visit(ViewComponentContainer viewComponentContainer) {}
    default void visit(SystemViewComponent standardViewComponent) {}
    default void visit(LogicalHook logicalHook) {}
    default void visit(Action action) {}

    // User-defined views
    default void visit(View view, String viewId) {}

    // Tabs
    default void visit(Tab tab, String tabId) {}
    /**
     * If CustomTab is a Tab, this overload runs only when the argument's static type is CustomTab;
     * passed as a Tab, it goes to the generic tab overload.
     */
    default void visit(CustomTab tab, String tabId) {}

    // System tabs
    default void visit(TimelineTab tab, String tabId) {}
    /**
     * Each system tab kind has its own overload carrying the tab id, so a visitor can handle
     * timeline, workflow and role-assignment tabs separately.
     */
    default void visit(WorkflowTab tab, String tabId) {}
    default void visit(RoleAssignmentsTab tab, String tabId) {}

    // Containers
    default void visit(SequentialLayout sequentialLayout) {}
}
