package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactStatus;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.artifacts.Attachments;

/**
 * Callbacks for an artifact's field values, status, attachments and workflow. All are no-ops by
 * default, so implementations override only the node kinds they need.
 */
public interface IArtifactVisitor {
    default void visit(Artifact artifact) {}
    default void visit(Object fieldValue) {}
    default void visit(ArtifactStatus artifactStatus) {}
    default void visit(Attachments attachments) {}
    default void visit(ArtifactWorkflow artifactWorkflow) {}
}
