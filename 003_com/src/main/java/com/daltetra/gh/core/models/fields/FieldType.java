package com.daltetra.gh.core.models.fields;

/**
 * The type of value a field definition holds. Each one has its FieldDefinition subclasses and
 * its FieldLogic for search.
 */
public enum FieldType {
    TEXT,
    NUMBER,
    BOOLEAN,
    DATE,
    CATEGORY,
    REFERENCE,
    TIME_SERIES,
    UPLOADED_FILE
}
