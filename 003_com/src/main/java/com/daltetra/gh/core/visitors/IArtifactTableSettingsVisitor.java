/*
 * A single no-op callback for artifact table settings.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.ArtifactTableSettings;

public interface IArtifactTableSettingsVisitor {
    default void visit(ArtifactTableSettings artifactTableSettings) {}
}
