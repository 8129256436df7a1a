/*
 * Records a blueprint version's id, its status and, optionally, the id of the version it came
 * from, with value equality over those three fields. Visiting walks the id first and then the
 * trace, so a visitor sees the id before the trace that holds it.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionTraceVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class BlueprintVersionTrace {
    public BlueprintVersionId blueprintVersionId;
    public BlueprintVersionStatus status;

    public @Nullable String originVersionId;

    public void accept(IBlueprintVersionTraceVisitor blueprintVersionTraceVisitor) {
        blueprintVersionId.accept(blueprintVersionTraceVisitor);
        blueprintVersionTraceVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintVersionTrace that = (BlueprintVersionTrace) o;
        // Status is compared with == because enum constants are singletons.
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) && status == that.status && Objects.equals(originVersionId, that.originVersionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, status, originVersionId);
    }
}
