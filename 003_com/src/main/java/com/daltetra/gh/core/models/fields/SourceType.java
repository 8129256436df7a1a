package com.daltetra.gh.core.models.fields;

/**
 * Where a field's value comes from: STORE values are saved on the artifact, COMPUTE values are
 * computed from other data.
 */
public enum SourceType {
    STORE,
    COMPUTE
}
