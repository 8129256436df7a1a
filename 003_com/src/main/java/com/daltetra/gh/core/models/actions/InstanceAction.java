package com.daltetra.gh.core.models.actions;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A Python action of the Govern instance, not tied to an artifact: the Python kernel runs its
 * script when a user triggers it from a custom page.
 */
@UIModel
public class InstanceAction {
    public String id;
    public String name;
    public String script;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstanceAction that = (InstanceAction) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, script);
    }
}
