/*
 * Defines the polymorphic set of projections a search can request, each pulling one value out of a
 * UIArtifact: its id, its name, one field, a workflow step, or a value reached by a path inside
 * the artifact, its blueprint or its blueprint version. The PolyJSON annotation pairs each
 * subclass with its TYPE string. Callers use applyToArtifact to compute the value. They use accept
 * to hand the projection, together with the key it is stored under, to a visitor whose visit
 * overload matches the concrete subclass.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStepWithDefinition;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.utils.ReflectionUtils;
import com.daltetra.gh.core.visitors.IArtifactProjectionVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
        @Mapping(value = ArtifactProjection.ArtifactIdProjection.class, type = ArtifactProjection.ArtifactIdProjection.TYPE),
        @Mapping(value = ArtifactProjection.NameProjection.class, type = ArtifactProjection.NameProjection.TYPE),
        @Mapping(value = ArtifactProjection.FieldProjection.class, type = ArtifactProjection.FieldProjection.TYPE),
        @Mapping(value = ArtifactProjection.WorkflowStepProjection.class, type = ArtifactProjection.WorkflowStepProjection.TYPE),
        @Mapping(value = ArtifactProjection.ArtifactPathProjection.class, type = ArtifactProjection.ArtifactPathProjection.TYPE),
        @Mapping(value = ArtifactProjection.BlueprintPathProjection.class, type = ArtifactProjection.BlueprintPathProjection.TYPE),
        @Mapping(value = ArtifactProjection.BlueprintVersionPathProjection.class, type = ArtifactProjection.BlueprintVersionPathProjection.TYPE)
})
public abstract class ArtifactProjection {

    // The result type differs per subclass, so the caller receives a plain Object and must know
    // which projection produced it.
    public abstract Object applyToArtifact(UIArtifact uiArtifact);

    // The projection does not store projectionId itself; ArtifactSearchQuery passes the map key
    // under which it holds this projection.
    public abstract void accept(IArtifactProjectionVisitor visitor, String projectionId);

    public static class ArtifactIdProjection extends ArtifactProjection {
        public static final String TYPE = "artifact-id";

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            return uiArtifact.artifact.id;
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            // Passing this with its static subclass type makes Java pick the visit overload for
            // this subclass, which is why every subclass repeats the same one-line body instead of
            // inheriting it.
            visitor.visit(projectionId, this);
        }
    }

    public static class NameProjection extends ArtifactProjection {
        public static final String TYPE = "name";

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            return uiArtifact.artifact.name;
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            visitor.visit(projectionId, this);
        }
    }

    public static class FieldProjection extends ArtifactProjection {
        public static final String TYPE = "field";

        /**
         * Key used to look up the artifact's fields; whatever that lookup yields is returned
         * unchanged.
         */
        public String fieldId;

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            return uiArtifact.artifact.fields.get(fieldId);
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            visitor.visit(projectionId, this);
        }
    }

    public static class WorkflowStepProjection extends ArtifactProjection {
        public static final String TYPE = "workflow-step";

        public @Nullable String stepId;

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            // Scans step definitions in definition order and keeps the first match. It then
            // fetches the artifact's step again by that definition's id and builds the combined
            // result. If no definition matches, it returns null. With an explicit stepId, that
            // second lookup is not checked for null, so a definition with no step on the artifact
            // still reaches build.
            return uiArtifact.blueprintVersion.workflowDefinition.stepDefinitions.stream()
                    .filter(StringUtils.isEmpty(stepId) ?
                            sd -> {
                                // Auto-select needs a step that exists on the artifact, is visible
                                // and is ongoing. For example, if the first definition's step is
                                // hidden and the second's is visible and ongoing, the second wins.
                                ArtifactWorkflowStep step = uiArtifact.artifact.workflow.steps.get(sd.id);
                                return step != null && step.visible && step.isOngoing();
                            } :
                            sd -> sd.id.equals(stepId)
                    )
                    .findFirst()
                    .map(sd -> ArtifactWorkflowStepWithDefinition.build(uiArtifact.artifact.workflow.steps.get(sd.id), sd))
                    .orElse(null);
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            visitor.visit(projectionId, this);
        }
    }

    public static class ArtifactPathProjection extends ArtifactProjection {
        public static final String TYPE = "artifact-path";

        /**
         * Starts empty, so an instance made with the plain constructor never holds a null path.
         */
        public List<String> path = new ArrayList<>();

        /**
         * Copies the given list, so later changes to the caller's list do not reach the
         * projection; null keeps the empty default.
         */
        public static ArtifactPathProjection build(@Nullable List<String> path) {
            ArtifactPathProjection projection = new ArtifactPathProjection();
            if (path != null) {
                projection.path = new ArrayList<>(path);
            }
            return projection;
        }

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            // Walks the path starting from the artifact object itself. The two sibling path
            // projections below differ only in the object the walk starts from.
            return ReflectionUtils.getObjectFromPath(uiArtifact.artifact, this.path);
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            visitor.visit(projectionId, this);
        }
    }

    public static class BlueprintPathProjection extends ArtifactProjection {
        public static final String TYPE = "blueprint-path";

        public List<String> path = new ArrayList<>();

        public static BlueprintPathProjection build(@Nullable List<String> path) {
            BlueprintPathProjection projection = new BlueprintPathProjection();
            if (path != null) {
                projection.path = new ArrayList<>(path);
            }
            return projection;
        }

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            // Same walk as ArtifactPathProjection, but rooted at the blueprint.
            return ReflectionUtils.getObjectFromPath(uiArtifact.blueprint, this.path);
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            visitor.visit(projectionId, this);
        }
    }

    public static class BlueprintVersionPathProjection extends ArtifactProjection {
        public static final String TYPE = "blueprint-version-path";

        public List<String> path = new ArrayList<>();

        public static BlueprintVersionPathProjection build(@Nullable List<String> path) {
            BlueprintVersionPathProjection projection = new BlueprintVersionPathProjection();
            if (path != null) {
                projection.path = new ArrayList<>(path);
            }
            return projection;
        }

        @Override
        public Object applyToArtifact(UIArtifact uiArtifact) {
            // Same walk as ArtifactPathProjection, but rooted at the blueprint version.
            return ReflectionUtils.getObjectFromPath(uiArtifact.blueprintVersion, this.path);
        }

        @Override
        public void accept(IArtifactProjectionVisitor visitor, String projectionId) {
            visitor.visit(projectionId, this);
        }
    }
}
