package com.daltetra.gh.core.models.migration_paths;

/**
 * The lifecycle status of a blueprint version migration path.
 */
public enum BlueprintVersionMigrationPathStatus {
    DRAFT,
    ACTIVE,
    ARCHIVED
}
