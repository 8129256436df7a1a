/*
 * Abstract base for blueprint UI tabs that holds a label and icon, compares tabs by exact class
 * plus those two fields, and requires each concrete subclass to accept a blueprint version visitor
 * together with an id.
 */
package com.daltetra.gh.core.models.blueprints.ui.tabs;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.ui.tabs.system.RoleAssignmentsTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.system.TimelineTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.system.WorkflowTab;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

/**
 * Pairs each concrete tab subclass with a type string, such as custom or system.timeline.
 */
@PolyJSON(
        {
                @Mapping(value= CustomTab.class, type="custom"),
                @Mapping(value= WorkflowTab.class, type="system.workflow"),
                @Mapping(value= TimelineTab.class, type="system.timeline"),
                @Mapping(value= RoleAssignmentsTab.class, type="system.role-assignments")
        })
public abstract class Tab {

    public String label;
    public String icon;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Comparing exact classes keeps a CustomTab and a WorkflowTab with identical label and
        // icon unequal.
        if (o == null || getClass() != o.getClass())
            return false;

        Tab tab = (Tab) o;
        return Objects.equals(label, tab.label) &&
               Objects.equals(icon, tab.icon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, icon);
    }

    // Subclasses decide how the visitor and id are used.
    public abstract void accept(IBlueprintVersionVisitor blueprintVersionVisitor, String id);
}
