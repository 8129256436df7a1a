package com.daltetra.gh.core.visitors;

import java.util.List;

/**
 * Dispatches an artifact field value on its JSON type: text, number, boolean or list. A list is
 * handed whole to visit(List); its items are not visited (IFieldAndListValueVisitor does that).
 * Null and other values are ignored. All callbacks are no-ops by default.
 */
public interface IFieldValueVisitor {

    @SuppressWarnings("unchecked")
    default void visit(Object fieldValue) {
        if (fieldValue instanceof String) {
            visit((String) fieldValue);
        } else if (fieldValue instanceof Boolean) {
            visit((Boolean) fieldValue);
        } else if (fieldValue instanceof Number) {
            visit(Double.valueOf(((Number) fieldValue).doubleValue()));
        } else if (fieldValue instanceof List) {
            visit((List<Object>) fieldValue);
        }
    }

    default void visit(String fieldValue) {}

    default void visit(Double fieldValue) {}

    default void visit(Boolean fieldValue) {}

    default void visit(List<Object> fieldValue) {}
}
