/*
 * One node of a filter tree, filled from JSON through public fields. Leaves use column and value,
 * while AND/OR use clauses. validate checks the fields each operator needs and recurses into
 * sub-clauses. listColumnsNamesRecursively collects the columns a tree touches. expandValueStrings
 * substitutes variables in string values in place, walking both clauses and clause.
 */
package com.daltetra.dip.agents.tools.filtering;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SimpleFilterClause {

    static {
        // Runs once when the class is initialized, which also happens before SimpleFilter is first
        // used since it extends this class, so Operator values parsed through JSON use this
        // adapter.
        JSON.registerAdapter(Operator.class, new JSON.UppercaseEnumAdapter());
    }

    /**
     * The description text is used in the error messages of
     * SimpleFilter.applyDynamicFilterToClause.
     */
    public enum Operator {
        EQUALS("equals"),
        NOT_EQUALS("not equals"),
        DEFINED("defined"),
        NOT_DEFINED("not defined"),
        IN_ANY_OF("in any of"),
        IN_NONE_OF("in none of"),
        GREATER_THAN("greater than"),
        LESS_THAN("less than"),
        GREATER_OR_EQUAL("greater or equal"),
        LESS_OR_EQUAL("less or equal"),
        CONTAINS("contains"),
        MATCHES("matches"),
        AND("and"),
        OR("or");

        public final String description;

        private Operator(String description) {
            this.description = description;
        }
    }

    public Operator operator;

    public List<SimpleFilterClause> clauses;

    /**
     * A single nested clause, read only by expandValueStrings and validateClause; validate does
     * not check it.
     */
    public SimpleFilterClause clause;

    public String column;

    public JsonElement value;

    /**
     * Throws IllegalArgumentException on the first missing field. Value operators need a non-null
     * value of any shape, except IN_ANY_OF/IN_NONE_OF, which need an array; AND/OR need every
     * sub-clause to be present and valid.
     */
    public void validate() throws IllegalArgumentException {
        validateOperator();
        // Check based on the operator
        switch (operator) {
            case EQUALS, NOT_EQUALS, GREATER_THAN, LESS_THAN, GREATER_OR_EQUAL, LESS_OR_EQUAL, CONTAINS, MATCHES -> {
                validateColumn();
                validateValue();
            }
            case IN_ANY_OF, IN_NONE_OF -> {
                validateColumn();
                validateValue();
                if (!value.isJsonArray()) {
                    throw new IllegalArgumentException(getEnrichedValidationMessage("Value should be an array"));
                }
            }
            case DEFINED, NOT_DEFINED -> validateColumn();
            case AND, OR -> validateClauses();
            default -> throw new IllegalArgumentException("Unknown operator: " + operator);
        }
    }

    private void validateOperator() throws IllegalArgumentException {
        if (operator == null) {
            throw new IllegalArgumentException(getEnrichedValidationMessage("A valid operator is required"));
        }
    }

    private void validateColumn() throws IllegalArgumentException {
        if (StringUtils.isBlank(column)) {
            throw new IllegalArgumentException(getEnrichedValidationMessage("A column name is required"));
        }
    }

    private void validateValue() throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException(getEnrichedValidationMessage("A value is required"));
        }
    }

    private void validateClauses() throws IllegalArgumentException {
        if (clauses == null) {
            throw new IllegalArgumentException(getEnrichedValidationMessage("A list of clauses is required"));
        }
        for (SimpleFilterClause clause : clauses) {
            if (clause == null) {
                throw new IllegalArgumentException(getEnrichedValidationMessage("A clause is required"));
            }
            clause.validate();
        }
    }

    private void validateClause() throws IllegalArgumentException {
        if (clause == null) {
            throw new IllegalArgumentException(getEnrichedValidationMessage("A clause is required"));
        }
        clause.validate();
    }

    /**
     * Appends context to the message; for example, "A value is required" with EQUALS on "age"
     * gives "A value is required for operator 'EQUALS' on column 'age'."
     */
    private String getEnrichedValidationMessage(String message) {
        if (operator != null) {
            message += " for operator '" + operator + "'";
        }
        if (!StringUtils.isBlank(column)) {
            message += " on column '" + column + "'";
        }
        message += ".";
        return message;
    }

    /**
     * Returns an empty set when the operator is null. Every leaf adds its column, which may be
     * null; AND/OR add only their sub-clauses' columns, and the set drops duplicates.
     */
    public Set<String> listColumnsNamesRecursively() {
        Set<String> columns = new HashSet<>();
        if (operator == null)
            return columns;
        switch (operator) {
            case AND, OR -> {
                if (clauses != null)
                    for (SimpleFilterClause clause : clauses) {
                        columns.addAll(clause.listColumnsNamesRecursively());
                    }
            }
            default -> columns.add(column);
        }
        return columns;
    }

    /**
     * Only string primitives are expanded; numbers, booleans and non-string array items stay as
     * they are. An array is rebuilt into a new JsonArray that replaces value. A null entry in
     * clauses throws IllegalArgumentException.
     */
    public void expandValueStrings(VariablesContext vc) {
        if (value != null && !value.isJsonNull()) {
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                value = new JsonPrimitive(vc.expandAllowUnresolved(value.getAsString()));
            } else if (value.isJsonArray()) {
                JsonArray expanded = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                        expanded.add(vc.expandAllowUnresolved(item.getAsString()));
                    } else {
                        expanded.add(item);
                    }
                }
                value = expanded;
            }
        }

        if (clauses != null) {
            for (SimpleFilterClause subClause : clauses) {
                if (subClause == null) {
                    throw new IllegalArgumentException(getEnrichedValidationMessage("A clause is required"));
                }
                subClause.expandValueStrings(vc);
            }
        }

        if (clause != null) {
            clause.expandValueStrings(vc);
        }
    };
}
