/*
 * Defines the string identifiers for the custom page types as interface constants and lists them
 * together.
 */
package com.daltetra.gh.core.models.custom_pages;

import java.util.List;

public interface CustomPageTypes {
    String STANDARD = "standard-page";
    String CUSTOM_HTML = "custom-html";
    String ARTIFACT_TABLE = "artifact-table";
    String ARTIFACT_MATRIX = "artifact-matrix";
    String ARTIFACT_KANBAN = "artifact-kanban-view";
    String GRID = "grid";

    /**
     * Returns an immutable list in declaration order, which cannot be modified by callers.
     */
    static List<String> getAllCustomPageTypes() {
        return List.of(STANDARD, CUSTOM_HTML, ARTIFACT_TABLE, ARTIFACT_MATRIX, ARTIFACT_KANBAN, GRID);
    }

}
