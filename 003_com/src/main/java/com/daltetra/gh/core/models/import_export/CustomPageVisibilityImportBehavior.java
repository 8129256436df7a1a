package com.daltetra.gh.core.models.import_export;

/**
 * Whether imported custom pages are made hidden or visible.
 */
public enum CustomPageVisibilityImportBehavior {
    HIDDEN,
    VISIBLE
}
