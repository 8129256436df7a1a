package com.daltetra.gh.core.models.blueprints;

/**
 * Life cycle of a blueprint version. BlueprintVersionStatusImportOptions repeats these constants
 * and adds IMPORTED.
 */
public enum BlueprintVersionStatus {
    DRAFT,
    ACTIVE,
    ARCHIVED
}
