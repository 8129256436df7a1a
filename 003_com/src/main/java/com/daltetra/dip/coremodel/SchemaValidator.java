/*
 * Checks a Schema's column tree for structural completeness, recursing through array, object and
 * map columns. validate walks the top-level columns, rejecting null or unnamed ones, and
 * validateCol then dispatches by type to per-kind checks that recurse back into validateCol for
 * nested columns. The policy bitmask fixed at construction relaxes individual null or empty
 * checks, or, for map keys, adds one. The first failure aborts with a SchemaValidationException;
 * on success the same schema is returned.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.Type;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class SchemaValidator {
    /**
     * Flags are ORed into the policy; for example, a policy of 3 (1|2) tolerates empty objects and
     * arrays without content.
     */
    public final static int ALLOW_EMPTY_OBJECT_FIELDS    = 1 << 0;
    public final static int ALLOW_EMPTY_ARRAY_CONTENT    = 1 << 1;
    public final static int ALLOW_EMPTY_MAP_KEYS         = 1 << 2;
    public final static int ALLOW_EMPTY_MAP_VALUES       = 1 << 3;
    public final static int RESTRICT_STRING_MAP_KEYS     = 1 << 4; // check that the map keys parameter is of type string


    private final int policy;

    /**
     * A policy of 0 enforces every null or empty check and allows map keys of any type.
     */
    public SchemaValidator() {
        this(0);
    }

    public SchemaValidator(int policy) {
        this.policy = policy;
    }

    public Schema validate(Schema schema) throws SchemaValidationException {
        if (schema == null) throw new SchemaValidationException("The schema is null");
        if (schema.columns == null) throw new SchemaValidationException("The schema's columns list is empty");

        // i is a 1-based position used only in error messages, so a failing third column reports
        // "3-th".
        int i = 1;
        for (SchemaColumn sc : schema.columns) {
            if (sc == null) throw new SchemaValidationException("The "+i+"-th column is null in the schema");
            if (StringUtils.isBlank(sc.name)) throw new SchemaValidationException("The "+i+"-th column has no name in the schema");

            validateCol(sc);

            i++;
        }

        return schema;
    }

    private void validateCol(SchemaColumn sc) throws SchemaValidationException {
        // Nested object fields reach this method without the name check in validate, so a nested
        // column is only rejected here if it is null.
        if (sc == null) throw new SchemaValidationException("Unexpected null type in schema");

        Type type = sc.getType();
        switch (type) {
        case MAP:
            validateMap(sc);
            break;
        case OBJECT:
            validateObject(sc);
            break;
        case ARRAY:
            validateArray(sc);
            break;
        }
    }

    private void validateArray(SchemaColumn sc) throws SchemaValidationException {
        if (sc.arrayContent == null) {
            if ((policy & ALLOW_EMPTY_ARRAY_CONTENT) == 0) throw new SchemaValidationException("The 'arrayContent' property cannot be null");
        } else {
            validateCol(sc.arrayContent);
        }
    }

    private void validateObject(SchemaColumn sc) throws SchemaValidationException {
        // A null list and a zero-size list are treated alike; with the flag set, a null list skips
        // the loop below and an empty one iterates zero times.
        if ((sc.objectFields == null || sc.objectFields.size() == 0) && ((policy & ALLOW_EMPTY_OBJECT_FIELDS) == 0)) {
            throw new SchemaValidationException("The 'objectFields' property must describe at least one field");
        }
        if (sc.objectFields != null) {
            for (SchemaColumn f : sc.objectFields) {
                validateCol(f);
            }
        }
    }

    private void validateMap(SchemaColumn sc) throws SchemaValidationException {
        if (sc.mapKeys== null) {
            if ((policy & ALLOW_EMPTY_MAP_KEYS) == 0) throw new SchemaValidationException("The 'mapKeys' property must not be null");
        } else {
            // The key-type check runs before recursion, so with policy 16 a non-STRING key column
            // fails even if it is otherwise valid.
            if (sc.mapKeys.getType() != Type.STRING && (policy & RESTRICT_STRING_MAP_KEYS) != 0) throw new SchemaValidationException("The 'mapKeys' property must be string");
            validateCol(sc.mapKeys);
        }
        if (sc.mapValues== null) {
            if ((policy & ALLOW_EMPTY_MAP_VALUES) == 0) throw new SchemaValidationException("The 'mapValues' property must not be null");
        } else {
            validateCol(sc.mapValues);
        }
    }

    /**
     * Because it is an IOException, callers that already catch IOException also catch validation
     * failures.
     */
    public static class SchemaValidationException extends IOException {
        private static final long serialVersionUID = 1L;

        public SchemaValidationException(String message) {
            super(message);
        }
    }
}
