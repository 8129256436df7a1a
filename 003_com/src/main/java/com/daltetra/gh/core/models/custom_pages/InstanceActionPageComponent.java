/*
 * Describes a custom-page button by its id, label and icon, and accept passes the button to the
 * visitor. Equality and hashing use all three fields, so two buttons that differ only in their
 * icon are unequal.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.visitors.IInstanceActionPageComponentVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A button of a custom page that runs an instance action.
 */
@UIModel
public class InstanceActionPageComponent {
    public String id;
    public String label;
    public String icon;

    public void accept(IInstanceActionPageComponentVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstanceActionPageComponent that = (InstanceActionPageComponent) o;
        return Objects.equals(id, that.id) && Objects.equals(label, that.label) && Objects.equals(icon, that.icon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, icon);
    }
}
