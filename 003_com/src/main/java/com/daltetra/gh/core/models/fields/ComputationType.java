package com.daltetra.gh.core.models.fields;

/**
 * How a computed field's value is obtained. BACKREFERENCE lists the artifacts whose reference
 * fields point at this one (see BackreferenceFieldDefinition).
 */
public enum ComputationType {
    BACKREFERENCE
}
