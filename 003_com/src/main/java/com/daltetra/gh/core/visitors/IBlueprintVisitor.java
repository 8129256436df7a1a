package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.Blueprint;

/**
 * Callback for a blueprint. A no-op by default.
 */
public interface IBlueprintVisitor {
    default void visit(Blueprint blueprint) {}
}
