/*
 * Import-time status choices for a migration path, with a mapping to the stored status; IMPORTED
 * is accepted as an import choice but has no stored equivalent.
 */
package com.daltetra.gh.core.models.migration_paths;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

public enum BlueprintVersionMigrationPathStatusImportOptions {
    DRAFT,
    ACTIVE,
    ARCHIVED,
    IMPORTED;

    /**
     * DRAFT, ACTIVE and ARCHIVED map one-to-one; callers must turn IMPORTED into another status
     * before calling.
     */
    public BlueprintVersionMigrationPathStatus toBlueprintVersionMigrationPathStatus() {
        switch (this) {
            case DRAFT:
                return BlueprintVersionMigrationPathStatus.DRAFT;
            case ACTIVE:
                return BlueprintVersionMigrationPathStatus.ACTIVE;
            case ARCHIVED:
                return BlueprintVersionMigrationPathStatus.ARCHIVED;
            case IMPORTED:
                throw new ValidationException("Cannot convert blueprint version migration path status import option to blueprint version migration path status: " + this);
            default:
                // Reached only by a constant that has no case above.
                throw new IncompatibleClassChangeError();
        }
    }
}
