/*
 * Maps import status choices onto BlueprintVersionStatus: DRAFT, ACTIVE and ARCHIVED convert to
 * the same-named status, while IMPORTED has no counterpart and raises ValidationException, so
 * callers must handle IMPORTED before converting.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

/**
 * Similar to BlueprintVersionStatus, but used when importing blueprints to add an IMPORTED status
 */
public enum BlueprintVersionStatusImportOptions {
    DRAFT,
    ACTIVE,
    ARCHIVED,
    IMPORTED;

    public BlueprintVersionStatus toBlueprintVersionStatus() {
        switch (this) {
            case DRAFT -> {
                return BlueprintVersionStatus.DRAFT;
            }

            case ACTIVE -> {
                return BlueprintVersionStatus.ACTIVE;
            }

            case ARCHIVED -> {
                return BlueprintVersionStatus.ARCHIVED;
            }

            case IMPORTED -> throw new ValidationException("Cannot convert blueprint version status import option to blueprint version status: " + this);

            // Reached only if this enum holds a constant that none of the cases above lists.
            default -> throw new IncompatibleClassChangeError();
        }
    }
}
