/*
 * Separate no-op callbacks for a search source and for a blueprint id and view id pair, each
 * overridable on its own.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;

public interface IArtifactSearchSourceVisitor {
    default void visit(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {}
    default void visit(BlueprintIdViewIdPair blueprintIdViewIdPair) {}
}
