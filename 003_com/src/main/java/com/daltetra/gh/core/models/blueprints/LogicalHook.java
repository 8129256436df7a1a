package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A Python hook of a blueprint version. It runs on the artifact operations listed in phases, in
 * the order of the blueprint version's hook list; the Python kernel runs its script.
 */
public class LogicalHook {
    public String name;
    public List<HookPhase> phases = new ArrayList<>();
    public String script;

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogicalHook that = (LogicalHook) o;
        return Objects.equals(name, that.name) && Objects.equals(phases, that.phases) && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, phases, script);
    }
}
