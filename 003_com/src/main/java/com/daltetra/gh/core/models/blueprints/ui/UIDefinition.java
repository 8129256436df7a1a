/*
 * Holds a blueprint's UI setup: views, UI step definitions and tabs in maps keyed by id, two
 * ordered lists of tab ids, and a right-panel flag. All fields are public and mutable. The `build`
 * factory copies whatever it is given. `accept` walks the three maps, passing each entry's key to
 * that child's own `accept`, and visits the definition itself last. `equals` and `hashCode` both
 * cover the same six fields.
 */
package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.models.blueprints.ui.tabs.Tab;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class UIDefinition {
    public Map<String, View> views = new HashMap<>();
    public Map<String, UIStepDefinition> uiStepDefinitions = new HashMap<>();
    public Map<String, Tab> tabs = new HashMap<>();
    public List<String> artifactStructureTabIds = new ArrayList<>();
    public List<String> rightPanelTabIds = new ArrayList<>();
    public boolean customRightPanel = false;

    /**
     * Children are visited before `visit(this)`, so the visitor has seen every view, tab and step
     * definition by the time it sees the whole definition. Siblings come in HashMap iteration
     * order, which is not fixed.
     */
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        views.forEach((id, view) -> view.accept(blueprintVersionVisitor, id));
        tabs.forEach((id, tab) -> tab.accept(blueprintVersionVisitor, id));
        uiStepDefinitions.forEach((id, step) -> step.accept(blueprintVersionVisitor, id));

        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIDefinition that = (UIDefinition) o;
        // All six fields take part, so a definition that differs only in `customRightPanel` is not
        // equal. `hashCode` hashes the same set of fields, in a different order, which keeps the
        // two consistent.
        return Objects.equals(this.views, that.views) &&
                Objects.equals(this.tabs, that.tabs) &&
                Objects.equals(this.artifactStructureTabIds, that.artifactStructureTabIds) &&
                Objects.equals(this.rightPanelTabIds, that.rightPanelTabIds) &&
                Objects.equals(this.uiStepDefinitions, that.uiStepDefinitions) &&
                this.customRightPanel == that.customRightPanel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                this.views,
                this.uiStepDefinitions,
                this.tabs,
                this.artifactStructureTabIds,
                this.rightPanelTabIds,
                this.customRightPanel
        );
    }

    /**
     * A null argument leaves that field's empty default in place. A non-null one is copied into a
     * new HashMap or ArrayList. Later changes to the caller's map or list do not reach this
     * definition, but the elements themselves are shared.
     */
    public static UIDefinition build(@Nullable Map<String, View> views,
                                     @Nullable Map<String, Tab> tabs,
                                     @Nullable List<String> artifactStructureTabIds,
                                     @Nullable List<String> rightPanelTabIds,
                                     @Nullable Map<String, UIStepDefinition> uiStepDefinitions,
                                     boolean customRightPanel) {
        UIDefinition uiDefinition = new UIDefinition();
        if (views != null) uiDefinition.views = new HashMap<>(views);
        if (tabs != null) uiDefinition.tabs = new HashMap<>(tabs);
        if (artifactStructureTabIds != null) uiDefinition.artifactStructureTabIds = new ArrayList<>(artifactStructureTabIds);
        if (rightPanelTabIds != null) uiDefinition.rightPanelTabIds = new ArrayList<>(rightPanelTabIds);
        if (uiStepDefinitions != null) uiDefinition.uiStepDefinitions = new HashMap<>(uiStepDefinitions);
        uiDefinition.customRightPanel = customRightPanel;
        return uiDefinition;
    }

    /**
     * Returns true as soon as any view's component reports a conditional view. Views whose
     * component is null are skipped. An empty `views` map gives false.
     */
    public boolean hasConditionalViews() {
        return this.views.values().stream().anyMatch(view -> view.viewComponent != null && view.viewComponent.hasConditionalView());
    }
}
