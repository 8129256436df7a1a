package com.daltetra.gh.core.models.export;

/**
 * The file formats an artifact is exported to.
 */
public enum ExportType {
    CSV,
    PDF
}
