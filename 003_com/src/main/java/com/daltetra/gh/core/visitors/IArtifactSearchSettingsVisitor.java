/*
 * Joins the filter, search-source, projection and breakdown callbacks into one visitor for
 * artifact search settings, with a no-op entry point for the settings object.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.search.ArtifactFilter;

public interface IArtifactSearchSettingsVisitor
        extends
            ArtifactFilter.IArtifactFilterVisitor,
            IArtifactSearchSourceVisitor,
            IArtifactProjectionVisitor,
            IBreakdownVisitor
{
    default void visit(ArtifactSearchSettings searchSettings) {}
}
