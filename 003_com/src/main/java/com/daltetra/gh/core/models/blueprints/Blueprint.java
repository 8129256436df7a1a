/*
 * Holds a blueprint's identity and display look (id, name, icon, colours and icon mode) as a plain
 * public-field model, with value equality over all six fields and a visitor entry point. Only the
 * id is exposed as a loggable identifier, so log context stays the same when display fields
 * change.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.visitors.IBlueprintVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
public class Blueprint implements LoggableAPIResource {
    public String id;
    public String name;

    public String icon;
    public String color;
    public String backgroundColor;

    /**
     * Defaults to ICON, so a blueprint whose mode is never set shows an icon. Unlike the
     * version-level IconMode, this enum has no INHERIT value.
     */
    @UINotRequired
    public IconMode iconMode = IconMode.ICON;

    public enum IconMode {
        ICON,
        IMAGE
    }

    /**
     * Hands only this object to the visitor, because a blueprint has no child parts to walk first.
     */
    public void accept(IBlueprintVisitor blueprintVisitor) {
        blueprintVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Blueprint blueprint = (Blueprint) o;
        return Objects.equals(id, blueprint.id) && Objects.equals(name, blueprint.name) && Objects.equals(icon, blueprint.icon) && Objects.equals(color, blueprint.color) && Objects.equals(backgroundColor, blueprint.backgroundColor) && Objects.equals(iconMode, blueprint.iconMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, icon, color, backgroundColor, iconMode);
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        return Collections.singletonMap("id", id);
    }
}
