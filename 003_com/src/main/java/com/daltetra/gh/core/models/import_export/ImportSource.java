package com.daltetra.gh.core.models.import_export;

/**
 * Where imported entities come from: the API (and UI), or a plugin installing its content.
 */
public enum ImportSource {
    API,
    PLUGIN
}
