/*
 * Top-level visitor for custom pages, with one no-op entry point per page type. By extending the
 * search-settings, matrix, table, instance-action and grid visitors, it also takes the callbacks
 * for what those pages contain. IGridVisitor extends the search and table settings visitors too,
 * but methods inherited along two paths are the same methods, so each is implemented once.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.custom_pages.GridCustomPage;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;

public interface ICustomPageVisitor extends
        IArtifactSearchSettingsVisitor,
        IArtifactMatrixSettingsVisitor,
        IArtifactTableSettingsVisitor,
        IInstanceActionPageComponentVisitor,
        IGridVisitor {
    default void visit(ArtifactTableCustomPage customPage) {}
    default void visit(ArtifactMatrixCustomPage customPage) {}
    default void visit(ArtifactKanbanViewCustomPage customPage) {}
    default void visit(CustomHTMLCustomPage customPage) {}
    /**
     * The parameter is named standardPage here, unlike the customPage name the other overloads
     * use.
     */
    default void visit(StandardCustomPage standardPage) {}
    default void visit(GridCustomPage gridCustomPage) {}
}
