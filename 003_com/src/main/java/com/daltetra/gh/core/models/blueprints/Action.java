package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A Python action of a blueprint version, keyed by its id in the version's actions map. The
 * Python kernel runs its script on an artifact when a user triggers it from an action view
 * component.
 */
public class Action {
    public String name;
    public @Nullable String description;
    public String script;

    public Action() {
    }

    public Action(String name, @Nullable String description, String script) {
        this.name = name;
        this.description = description;
        this.script = script;
    }

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Action that = (Action) o;
        return Objects.equals(name, that.name) && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, script);
    }
}
