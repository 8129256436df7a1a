/*
 * A tab that refers to a view by `viewId`. It is visited as a leaf together with its tab id. Its
 * equality and hash extend Tab's own with `viewId`.
 */
package com.daltetra.gh.core.models.blueprints.ui.tabs;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

public class CustomTab extends Tab {

    public static final String TYPE = "custom";

    public String viewId;

    @Override
    public void accept(IBlueprintVersionVisitor visitor, String tabId) {
        visitor.visit(this, tabId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checking the exact runtime class and Tab's own `equals` before comparing `viewId` keeps
        // this symmetric with `hashCode`, which also mixes in `super.hashCode()`.
        if (!super.equals(o)) return false;
        CustomTab that = (CustomTab) o;
        return Objects.equals(this.viewId, that.viewId);
    }

    /**
     * Sets only `label`, `icon` and `viewId`; any other Tab field keeps its default.
     */
    public static CustomTab buildTab(String label, String icon, String viewId) {
        CustomTab tab = new CustomTab();
        tab.label = label;
        tab.icon = icon;
        tab.viewId = viewId;
        return tab;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), this.viewId);
    }
}
