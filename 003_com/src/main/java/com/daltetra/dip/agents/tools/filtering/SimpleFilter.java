/*
 * Converts between a tree of SimpleFilterClause nodes (operator, column, value, sub-clauses) and
 * the FilterDesc UI-condition model, in both directions. toRealFilter validates the tree and
 * builds a FilterDesc by recursing through condFromClause, where AND/OR nodes become nested
 * sub-filters with mode "&&" or "||". fromComplexFilter goes the other way: the UI mode picks the
 * top operator, and clauseFromCond maps each condition back. Column-comparison conditions are
 * resolved against an optional row, so they become constant comparisons with that row's value.
 * jsonSchemaElement describes the same clause shape as a recursive JSON schema.
 */
package com.daltetra.dip.agents.tools.filtering;

import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiCondition;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A root clause that adds the conversions; because it extends SimpleFilterClause, it shares its
 * fields and validation.
 */
public class SimpleFilter extends SimpleFilterClause {

    /**
     * Records how assignFromValue stored a JSON value, so the caller can choose the number or the
     * string variant of an operator.
     */
    private static enum ValueType {
        STRING,
        NUMBER,
        OTHER;
    }

    /**
     * Numbers go to cond.num as a double; any other primitive, including booleans, goes to
     * cond.string through getAsString; arrays, objects and JSON null return OTHER and leave cond
     * untouched. For example, 3 gives num 3.0 and NUMBER, while "3" gives string "3" and STRING.
     */
    private static ValueType assignFromValue(FilterUiCondition cond, JsonElement value) {
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitiveValue = value.getAsJsonPrimitive();
            if (primitiveValue.isNumber()) {
                cond.num = primitiveValue.getAsDouble();
                return ValueType.NUMBER;
            } else {
                cond.string = primitiveValue.getAsString();
                return ValueType.STRING;
            }
        } else {
            return ValueType.OTHER;
        }
    }

    /**
     * Maps one clause to one UI condition and recurses for AND/OR. Because validate already
     * recurses into sub-clauses, a nested tree is validated again at each level it passes through.
     */
    private static FilterUiCondition condFromClause(SimpleFilterClause clause) throws IllegalArgumentException {
        FilterDesc.FilterUiCondition cond = new FilterDesc.FilterUiCondition();
        // Validate the clause to fail early
        clause.validate();

        switch (clause.operator) {
            case EQUALS -> {
                ValueType vt = assignFromValue(cond, clause.value);
                // STRING and OTHER both take the string operator, so a non-primitive value yields
                // EQUALS_STRING with cond.string left unset.
                if (vt == ValueType.NUMBER) {
                    cond.operator = FilterDesc.FilterUiOperator.EQUALS_NUMBER.getRepr();
                } else {
                    cond.operator = FilterDesc.FilterUiOperator.EQUALS_STRING.getRepr();
                }
                cond.input = clause.column;
            }

            case NOT_EQUALS -> {
                ValueType vt = assignFromValue(cond, clause.value);
                if (vt == ValueType.NUMBER) {
                    cond.operator = FilterDesc.FilterUiOperator.NOT_EQUALS_NUMBER.getRepr();
                } else {
                    cond.operator = FilterDesc.FilterUiOperator.NOT_EQUALS_STRING.getRepr();
                }
                cond.input = clause.column;
                cond.string = clause.value.getAsString();
            }

            // Ordering comparisons are always numeric: Gson's getAsDouble parses a string
            // primitive, so "5" becomes 5.0, while a non-numeric string throws
            // NumberFormatException.
            case GREATER_THAN -> {
                cond.operator = FilterDesc.FilterUiOperator.GREATER_NUMBER.getRepr();
                cond.input = clause.column;
                cond.num = clause.value.getAsDouble();
            }

            case LESS_THAN -> {
                cond.operator = FilterDesc.FilterUiOperator.LESS_NUMBER.getRepr();
                cond.input = clause.column;
                cond.num = clause.value.getAsDouble();
            }

            case GREATER_OR_EQUAL -> {
                cond.operator = FilterDesc.FilterUiOperator.GREATER_OR_EQUAL_NUMBER.getRepr();
                cond.input = clause.column;
                cond.num = clause.value.getAsDouble();
            }

            case LESS_OR_EQUAL -> {
                cond.operator = FilterDesc.FilterUiOperator.LESS_OR_EQUAL_NUMBER.getRepr();
                cond.input = clause.column;
                cond.num = clause.value.getAsDouble();
            }

            // DEFINED maps to the UI "not empty" operator and NOT_DEFINED to "empty"; neither
            // reads a value.
            case DEFINED -> {
                cond.operator = FilterDesc.FilterUiOperator.NOT_EMPTY.getRepr();
                cond.input = clause.column;
            }

            case NOT_DEFINED -> {
                cond.operator = FilterDesc.FilterUiOperator.EMPTY.getRepr();
                cond.input = clause.column;
            }

            case CONTAINS -> {
                cond.operator = FilterDesc.FilterUiOperator.CONTAINS_STRING.getRepr();
                cond.input = clause.column;
                cond.string = clause.value.getAsString();
            }

            case MATCHES -> {
                cond.operator = FilterDesc.FilterUiOperator.REGEX.getRepr();
                cond.input = clause.column;
                cond.string = clause.value.getAsString();
            }

            // The number or string variant is chosen from the first element only. For example, [1,
            // 2] gives IN_ANY_OF_NUMBER with items 1.0 and 2.0, while an empty array gives the
            // string variant with no items.
            case IN_ANY_OF, IN_NONE_OF -> {
                assert(clause.value.isJsonArray());
                boolean isNumerical = false;
                JsonArray values = clause.value.getAsJsonArray();
                if (!values.isEmpty()) {
                    // The first element must be a primitive; otherwise Gson's getAsJsonPrimitive
                    // throws IllegalStateException.
                    JsonPrimitive primitiveValue = values.get(0).getAsJsonPrimitive();
                    isNumerical = primitiveValue.isNumber();
                }
                if (isNumerical) {
                    cond.operator = clause.operator == Operator.IN_ANY_OF ? FilterDesc.FilterUiOperator.IN_ANY_OF_NUMBER.getRepr() : FilterDesc.FilterUiOperator.IN_NONE_OF_NUMBER.getRepr();
                } else {
                    cond.operator = clause.operator == Operator.IN_ANY_OF ? FilterDesc.FilterUiOperator.IN_ANY_OF_STRING.getRepr() : FilterDesc.FilterUiOperator.IN_NONE_OF_STRING.getRepr();
                }
                cond.input = clause.column;
                cond.items = new ArrayList<>();
                // Every element is converted as the first one was, so a string inside a numeric
                // list is parsed with getAsDouble and a number inside a string list is stored as
                // its text.
                for (JsonElement value : values) {
                    FilterDesc.FilterUiListConditionValue uiConditionValue = new FilterDesc.FilterUiListConditionValue();
                    if (isNumerical) {
                        uiConditionValue.num = value.getAsDouble();
                    } else {
                        uiConditionValue.string = value.getAsString();
                    }
                    cond.items.add(uiConditionValue);
                }
            }

            // The "&&" and "||" mode strings are the same ones that fromComplexFilter reads back,
            // which keeps the two directions symmetric.
            case AND -> {
                FilterDesc subFilter = new FilterDesc();
                subFilter.enabled = true;
                subFilter.uiData = new FilterDesc.FilterUiData();
                subFilter.uiData.mode = "&&";
                for (SimpleFilterClause subClause : clause.clauses) {
                    subFilter.uiData.conditions.add(condFromClause(subClause));
                }
                cond.subCondition = subFilter;
            }

            case OR -> {
                FilterDesc subFilter = new FilterDesc();
                subFilter.enabled = true;
                subFilter.uiData = new FilterDesc.FilterUiData();
                subFilter.uiData.mode = "||";
                for (SimpleFilterClause subClause : clause.clauses) {
                    subFilter.uiData.conditions.add(condFromClause(subClause));
                }
                cond.subCondition = subFilter;
            }
        }
        return cond;
    }

    /**
     * Produces a top-level FilterDesc. An AND/OR root is unwrapped from its temporary condition so
     * that its own sub-filter is returned directly; any leaf is wrapped in a single-condition "&&"
     * filter.
     */
    public FilterDesc toRealFilter() {
        // Validate the clause to fail early
        this.validate();

        switch (this.operator) {
            case AND, OR -> {
                FilterUiCondition fakeCond = condFromClause(this);
                assert(fakeCond.subCondition != null);
                return fakeCond.subCondition;
            }

            default -> {
                FilterDesc topFD = new FilterDesc();
                topFD.enabled = true;
                topFD.uiData = new FilterDesc.FilterUiData();
                topFD.uiData.mode = "&&";

                FilterDesc.FilterUiCondition cond = condFromClause(this);
                topFD.uiData.conditions.add(cond);

                return topFD;
            }
        }
    }

    /**
     * Maps a UI operator string to an Operator, dropping the column, number and string
     * distinction. Strings must match exactly, including the two spaces after ">" and "<";
     * anything else throws IllegalArgumentException.
     */
    public static Operator toOperator(String operator) {
        return switch (operator) {
            case "== [column]", "== [NaNcolumn]", "== [string]", "== [number]" -> Operator.EQUALS;
            case "!= [column]", "!= [number]", "!= [NaNcolumn]", "!= [string]" -> Operator.NOT_EQUALS;
            case ">  [column]", ">  [number]" -> Operator.GREATER_THAN;
            case "<  [column]", "<  [number]" -> Operator.LESS_THAN;
            case ">= [column]", ">= [number]" -> Operator.GREATER_OR_EQUAL;
            case "<= [column]", "<= [number]" -> Operator.LESS_OR_EQUAL;
            case "in [string]", "in [number]" -> Operator.IN_ANY_OF;
            case "not in [string]", "not in [number]" -> Operator.IN_NONE_OF;
            case "is empty" -> Operator.NOT_DEFINED;
            case "not empty" -> Operator.DEFINED;
            case "contains" -> Operator.CONTAINS;
            case "regex" -> Operator.MATCHES;
            case "&&" -> Operator.AND;
            case "||" -> Operator.OR;
            default -> throw new IllegalArgumentException("Cannot convert to simple filter the operator " + operator);
        };
    }

    /**
     * The inverse of condFromClause. A sub-condition takes precedence over the operator string and
     * recurses through fromComplexFilter, which returns a SimpleFilter. Otherwise the operator
     * string picks a leaf mapping, and any unknown string throws.
     */
    private static SimpleFilterClause clauseFromCond(FilterUiCondition cond, Optional<RowWithFactories> row) {
        if (cond.subCondition != null) {
            return fromComplexFilter(cond.subCondition, row);
        } else {
            SimpleFilterClause clause = new SimpleFilterClause();
            switch (cond.operator) {
                case "== [number]" -> {
                    clause.operator = Operator.EQUALS;
                    clause.column = cond.input;
                    clause.value = new JsonPrimitive(cond.num);
                }
                case "== [string]" -> {
                    clause.operator = Operator.EQUALS;
                    clause.column = cond.input;
                    if (cond.string == null) {
                        throw new IllegalArgumentException("A string value is required for operator 'equal' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonPrimitive(cond.string);
                }

                case "!= [number]" -> {
                    clause.operator = Operator.NOT_EQUALS;
                    clause.column = cond.input;
                    clause.value = new JsonPrimitive(cond.num);
                }

                case "!= [string]" -> {
                    clause.operator = Operator.NOT_EQUALS;
                    clause.column = cond.input;
                    if (cond.string == null) {
                        throw new IllegalArgumentException("A string value is required for operator 'not equal' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonPrimitive(cond.string);
                }

                case ">  [number]" -> {
                    clause.operator = Operator.GREATER_THAN;
                    clause.column = cond.input;
                    clause.value = new JsonPrimitive(cond.num);
                }

                case "<  [number]" -> {
                    clause.operator = Operator.LESS_THAN;
                    clause.column = cond.input;
                    clause.value = new JsonPrimitive(cond.num);
                }

                case ">= [number]" -> {
                    clause.operator = Operator.GREATER_OR_EQUAL;
                    clause.column = cond.input;
                    clause.value = new JsonPrimitive(cond.num);
                }

                case "<= [number]" -> {
                    clause.operator = Operator.LESS_OR_EQUAL;
                    clause.column = cond.input;
                    clause.value = new JsonPrimitive(cond.num);
                }

                case "in [number]" -> {
                    clause.operator = Operator.IN_ANY_OF;
                    clause.column = cond.input;
                    // The list operators reject a null or empty items list before building the
                    // array, so every converted list has at least one element.
                    if (cond.items == null || cond.items.isEmpty()) {
                        throw new IllegalArgumentException("A list of values is required for operator 'in' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonArray(cond.items.size());
                    // Number items are copied from item.num; the array's element type follows the
                    // operator string, not the items' contents.
                    cond.items.forEach(item -> {
                        ((JsonArray)clause.value).add(item.num);
                    });
                }

                case "not in [number]" -> {
                    clause.operator = Operator.IN_NONE_OF;
                    clause.column = cond.input;
                    if (cond.items == null || cond.items.isEmpty()) {
                        throw new IllegalArgumentException("A list of values is required for operator 'not in' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonArray(cond.items.size());
                    cond.items.forEach(item -> {
                        ((JsonArray)clause.value).add(item.num);
                    });
                }

                case "in [string]" -> {
                    clause.operator = Operator.IN_ANY_OF;
                    clause.column = cond.input;
                    if (cond.items == null || cond.items.isEmpty()) {
                        throw new IllegalArgumentException("A list of values is required for operator 'in' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonArray(cond.items.size());
                    // An exception thrown inside forEach aborts the whole conversion, not just
                    // this item.
                    cond.items.forEach(item -> {
                        if (item.string == null) {
                            throw new IllegalArgumentException("A string value is required for items of operator 'in' on column '" + clause.column + "'");
                        }
                        ((JsonArray)clause.value).add(item.string);
                    });
                }

                case "not in [string]" -> {
                    clause.operator = Operator.IN_NONE_OF;
                    clause.column = cond.input;

                    if (cond.items == null || cond.items.isEmpty()) {
                        throw new IllegalArgumentException("A list of values is required for operator 'not in' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonArray(cond.items.size());
                    cond.items.forEach(item -> {
                        if (item.string == null) {
                            throw new IllegalArgumentException("A string value is required for items of operator 'not in' on column '" + clause.column + "'");
                        }
                        ((JsonArray)clause.value).add(item.string);
                    });
                }

                case "is empty" -> {
                    clause.operator = Operator.NOT_DEFINED;
                    clause.column = cond.input;
                }

                case "not empty" -> {
                    clause.operator = Operator.DEFINED;
                    clause.column = cond.input;
                }

                case "contains" -> {
                    clause.operator = Operator.CONTAINS;
                    clause.column = cond.input;
                    if (cond.string == null) {
                        throw new IllegalArgumentException("A string value is required for operator 'contains' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonPrimitive(cond.string);
                }

                case "regex" -> {
                    clause.operator = Operator.MATCHES;
                    clause.column = cond.input;
                    if (cond.string == null) {
                        throw new IllegalArgumentException("A string value is required for operator 'regex' on column '" + clause.column + "'");
                    }
                    clause.value = new JsonPrimitive(cond.string);
                }


                // Column-comparison operators compare against another column, so the comparison is
                // turned into a constant by reading that column in the supplied row.
                case "== [NaNcolumn]", "== [column]" ->
                    applyDynamicFilterToClause(clause, cond, row, Operator.EQUALS);

                case "!= [NaNcolumn]", "!= [column]" ->
                    applyDynamicFilterToClause(clause, cond, row, Operator.NOT_EQUALS);

                case ">  [column]" ->
                    applyDynamicFilterToClause(clause, cond, row, Operator.GREATER_THAN);

                case "<  [column]" ->
                    applyDynamicFilterToClause(clause, cond, row, Operator.LESS_THAN);

                case ">= [column]" ->
                    applyDynamicFilterToClause(clause, cond, row, Operator.GREATER_OR_EQUAL);

                case "<= [column]" ->
                    applyDynamicFilterToClause(clause, cond, row, Operator.LESS_OR_EQUAL);

                default ->
                    throw new IllegalArgumentException("Cannot convert to simple filter the operator " + cond.operator);
            }
            return clause;
        }
    }

    /**
     * cond.input is the filtered column and cond.col names the column whose value in the row
     * becomes the value, always as a string primitive. For example, col "limit" with "10" in the
     * row gives value "10"; a later toRealFilter on GREATER_THAN parses it to 10.0. A missing col,
     * a missing row or a null cell throws.
     */
    private static void applyDynamicFilterToClause(SimpleFilterClause clause, FilterUiCondition cond, Optional<RowWithFactories> row, Operator operator) {
        clause.operator = operator;
        clause.column = cond.input;
        if (cond.col == null) {
            throw new IllegalArgumentException("A column name is required for operator '" + operator.description + "' on column '" + clause.column + "'");
        }
        if (row.isEmpty()) {
            throw new IllegalArgumentException("A row is required for operator '" + operator.description + "' on column '" + clause.column + "'");
        }
        ColumnFactory cf = row.get().getColumnFactory();
        String rowValue = row.get().getRow().get(cf.column(cond.col));
        if (rowValue == null) {
            // The message includes the Optional's string form of the row.
            throw new IllegalArgumentException("A value for column '" + cond.col + "' is required for operator '" + operator.description + "' in row " + row);
        }
        clause.value = new JsonPrimitive(rowValue);
    }

    /**
     * Only filters with UI data can be converted, and only the "&&" and "||" modes; the row is
     * passed down for any column-comparison conditions.
     */
    public static SimpleFilter fromComplexFilter(FilterDesc desc, Optional<RowWithFactories> row) {
        if (desc.uiData == null) {
            throw new IllegalArgumentException("can't convert a non-UI filter");
        }
        switch (desc.uiData.mode) {
            case "&&":
                return getSimpleFilter(Operator.AND, desc.uiData.conditions, row);
            case "||":
                return getSimpleFilter(Operator.OR, desc.uiData.conditions, row);
            default: {
                throw new IllegalArgumentException("Cannot convert to simple filter a filter of type " + desc.uiData.mode);
            }
        }
    }

    /**
     * Builds an AND/OR node from the converted conditions. A single condition collapses into that
     * condition itself, so "&&" with one condition comes back as a leaf.
     */
    private static SimpleFilter getSimpleFilter(Operator operator, List<FilterUiCondition> conditions, Optional<RowWithFactories> row) {
        SimpleFilter sf = new SimpleFilter();
        sf.operator = operator;
        sf.clauses = conditions.stream().map(c -> clauseFromCond(c, row)).collect(Collectors.toList());
        if (sf.clauses.size() == 1) {
            // Optim to avoid a filter that is a single & or | with only one clause
            // This allows complex filters to be roundtripped even if not exactly identical
            return JSON.parse(JSON.json(sf.clauses.get(0)), SimpleFilter.class);
        } else {
            return sf;
        }
    }

    /**
     * pathToMe must be the schema path of this element itself, because "clauses" refers back to it
     * with a ref, which makes the schema recursive for nested AND/OR trees.
     */
    public static JsonSchemaElement jsonSchemaElement(String pathToMe, List<String> supportedOperators, @Nullable List<String> filterColumns) {
        // For example, ["EQUALS", "AND"] becomes "EQUALS, AND" in the operator description.
        String operatorStr = supportedOperators.stream().collect(Collectors.joining(", "));
        JsonSchemaElement filterClause = JsonSchemaElement.object("A filter (or clause)");
        filterClause.properties.put("operator", JsonSchemaElement.stringEnum("Filter operator. One of " + operatorStr, supportedOperators));
        filterClause.withRequired("operator");
        filterClause.properties.put("column", JsonSchemaElement.stringEnum("On which column it applies. Not applicable to AND and OR", filterColumns));
        JsonSchemaElement value = new JsonSchemaElement();
        // The value may be any of four shapes (string, number, string array, number array); which
        // shape fits an operator is stated only in the description, not enforced by the schema.
        value.anyOf = List.of(JsonSchemaElement.string(null), JsonSchemaElement.number(null),
                JsonSchemaElement.simpleArray(null, JsonSchemaElement.Type.string), JsonSchemaElement.simpleArray(null, JsonSchemaElement.Type.number));
        value.description = "Value to compare. Not applicable to AND, OR, DEFINED, NOT_DEFINED. Either a string or a number for EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, CONTAINS and MATCHES (regex). Either a list of strings or a list of numbers for IN_ANY_OF and IN_NONE_OF. Beware, don't put the value between quotes if you mean a number.";
        filterClause.properties.put("value", value);
        filterClause.properties.put("clauses", JsonSchemaElement.complexArray("Boolean clauses. Only applies to AND and OR. These sub-clauses are of the same type as the current element", JsonSchemaElement.ref(pathToMe)));
        return filterClause;
    }
}
