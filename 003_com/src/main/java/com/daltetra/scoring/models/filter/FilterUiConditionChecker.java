/*
 * Compiles one filter condition into a row predicate once, at construction, so each matches call
 * only runs the chosen lambda against a RawObservation. The constructor resolves the operator
 * string through SimpleFilterDesc.FilterUiOperator.fromRepr and picks one lambda per operator. A
 * condition with a subCondition instead delegates to SimpleFilterDescChecker. Column-to-column
 * operators go through compareCols, which turns both values into a signed difference and lets a
 * small comparator decide. Null and mixed-type pairs fall back to the comparator's answer for 0 or
 * for NaN.
 */
package com.daltetra.scoring.models.filter;

import com.daltetra.scoring.util.RawObservation;

import java.util.Objects;
import java.util.function.Function;

public class FilterUiConditionChecker {

    /**
     * Fixed at construction, so an unknown operator string makes the constructor throw
     * UnsupportedOperationException instead of failing later in matches.
     */
    private final Function<RawObservation, Boolean> matchesInternal;

    public FilterUiConditionChecker(SimpleFilterDesc.FilterUiCondition filterCondition) {
        matchesInternal = getMatchesMethod(filterCondition);
    }


    public Boolean matches(RawObservation row) {
        return matchesInternal.apply(row);
    }

    /**
     * A missing value counts as empty. A String counts as empty when nothing is left after trim.
     * Any non-String value, such as a Double 0.0, is never empty.
     */
    private Boolean tryCheckEmptyString(RawObservation row, String colName) {
        final Object val = row.get(colName);
        if (val == null) return true;
        try {
            String strVal = (String) val;
            strVal = strVal.trim();
            return strVal.isEmpty();
        } catch (ClassCastException e) {
            /* Not of type string */
            return false;
        }
    }


    /**
     * Doubles pass through, and strings that parse as numbers become Doubles, so "3.5" and 3.5
     * compare as numbers. Anything else is returned unchanged, including non-numeric strings and
     * null: the cast gives null, parseDouble throws, and the exception is caught.
     */
    private Object getDoubleOrString(Object v) {
        if (v instanceof Double) {
            return v;
        }
        try {
            final Double d = Double.parseDouble((String) v);
            return d;
        } catch (Exception e) {
            return v;
        }
    }

    private  boolean compareEqual(Function<Double, Boolean> comparator) {
        // When 0 - 0, return the comparator result for 0, e.g. true for equals, false for not equals, etc.
        return comparator.apply(0.0);
    }

    /**
     * Every comparison with NaN is false except !=, so NOT_EQUALS_COL is the only column operator
     * that matches a null-versus-value or number-versus-string pair.
     */
    private  boolean compareDistinct(Function<Double, Boolean> comparator) {
        // When we either have null or incompatible types, return the comparator result for NaN
        return comparator.apply(Double.NaN);
    }

    /**
     * Both values are normalised with getDoubleOrString first. For example, 2.0 and "5" become 2.0
     * and 5.0, the difference is -3.0, and LESS_COL matches.
     */
    private  boolean compareCols(RawObservation row, String col1, String col2, Function<Double, Boolean> comparator) {
        final Object val1 = getDoubleOrString(row.get(col1));
        final Object val2 = getDoubleOrString(row.get(col2));
        if (val1 == null && val2 == null) {
            return compareEqual(comparator);
        }
        if (val1 == null || val2 == null) {
            return compareDistinct(comparator);
        }

        if (val1 instanceof Double && val2 instanceof Double) {
            return comparator.apply((Double) val1 - (Double) val2);

        } else if (val1 instanceof String && val2 instanceof String) {
            // Strings compare lexicographically and case-sensitively, and only the sign of
            // compareTo matters. For example, "apple" vs "banana" gives 'a' - 'b' = -1, so
            // LESS_COL matches and GREATER_COL does not.
            final int strDiff = ((String) val1).compareTo((String) val2);
            return comparator.apply((double) strDiff);

        } else {
            // Incompatible types, e.g. number vs string
            return compareDistinct(comparator);
        }

    }

    private  Function<RawObservation, Boolean> getMatchesMethod(SimpleFilterDesc.FilterUiCondition condition) {
        // A nested filter takes precedence over everything else in the condition, so operator,
        // input and the other fields are not read. The nested checker is built inside the lambda,
        // so a new one is made on each match call.
        if (condition.subCondition != null) {
            return (RawObservation r) -> new SimpleFilterDescChecker(condition.subCondition).matches(r);
        }
        SimpleFilterDesc.FilterUiOperator operator = SimpleFilterDesc.FilterUiOperator.fromRepr(condition.operator);
        switch (operator) {
            case NOT_EMPTY:
            case NOT_EMPTY_STRING:
                // NOT_EMPTY and NOT_EMPTY_STRING behave identically, as do EMPTY and EMPTY_STRING
                // below; all four use the same trimming test.
                return row -> !tryCheckEmptyString(row, condition.input);

            case EMPTY:
            case EMPTY_STRING:
                return row -> tryCheckEmptyString(row, condition.input);

            case EQUALS_STRING:
                return row -> Objects.equals(row.getAsString(condition.input), condition.string);
            case EQUALS_CASE_INSENSITIVE_STRING:
                return row -> {
                    final String str = row.getAsString(condition.input);
                    // A missing value never matches, even when condition.string is null.
                    return str != null && str.equalsIgnoreCase(condition.string);
                };
            case NOT_EQUALS_STRING:
                // Unlike the other string tests, a missing value matches here whenever
                // condition.string is non-null.
                return row -> !Objects.equals(row.getAsString(condition.input), condition.string);


            case CONTAINS_STRING:
                return row -> {
                    final String str = row.getAsString(condition.input);
                    return str != null && str.contains(condition.string);
                };
            case CONTAINS_CASE_INSENSITIVE_STRING:
                return row -> {
                    final String str = row.getAsString(condition.input);
                    // Both sides are lower-cased with the default locale before the substring
                    // test.
                    return str != null && str.toLowerCase().contains(condition.string.toLowerCase());
                };

            case REGEX:
                return row -> {
                    final String str = row.getAsString(condition.input);
                    // String.matches needs the whole value to match the pattern: "abc" fails the
                    // regex "b" but passes ".*b.*". The pattern is compiled again on each call.
                    return str != null && str.matches(condition.string);
                };

            case SAME:
                return row -> {
                    // Missing values are read as "", so a null column and an empty-string column
                    // count as the same. DIFFERENT below has no such substitution, so there null
                    // and "" count as different.
                    String strInput = row.getAsString(condition.input);
                    if (strInput == null) strInput = "";
                    String strOther = row.getAsString(condition.col);
                    if (strOther == null) strOther = "";
                    return Objects.equals(strInput, strOther);
                };
            case DIFFERENT:
                return row -> !Objects.equals(row.getAsString(condition.input), row.getAsString(condition.col));

            case EQUALS_NUMBER:
                return row -> Objects.equals(row.getAsDoubleOrNaN(condition.input), condition.num);
            case NOT_EQUALS_NUMBER:
                return row -> !Objects.equals(row.getAsDoubleOrNaN(condition.input), condition.num);
            case LESS_NUMBER:
                return row -> {
                    final Double val = row.getAsDoubleOrNaN(condition.input);
                    return (val != null) && (val < condition.num);
                };
            case LESS_OR_EQUAL_NUMBER:
                return row -> {
                    final Double val = row.getAsDoubleOrNaN(condition.input);
                    return (val != null) && (val <= condition.num);
                };
            case GREATER_NUMBER:
                return row -> {
                    final Double val = row.getAsDoubleOrNaN(condition.input);
                    return (val != null) && (val > condition.num);
                };
            case GREATER_OR_EQUAL_NUMBER:
                return row -> {
                    final Double val = row.getAsDoubleOrNaN(condition.input);
                    return (val != null) && (val >= condition.num);
                };

            case EQUALS_COL:
                // Each column operator supplies only a test on the sign of the difference that
                // compareCols produces.
                return row -> compareCols(row, condition.input, condition.col, (diff) -> diff == 0);
            case NOT_EQUALS_COL:
                return row -> compareCols(row, condition.input, condition.col, (diff) -> diff != 0);
            case LESS_COL:
                return row -> compareCols(row, condition.input, condition.col, (diff) -> diff < 0);
            case LESS_OR_EQUAL_COL:
                return row -> compareCols(row, condition.input, condition.col, (diff) -> diff <= 0);
            case GREATER_COL:
                return row -> compareCols(row, condition.input, condition.col, (diff) -> diff > 0);
            case GREATER_OR_EQUAL_COL:
                return row -> compareCols(row, condition.input, condition.col, (diff) -> diff >= 0);

            // Reached only for enum constants not listed above.
            default:
                throw new UnsupportedOperationException("Operator not supported: " + operator);
        }
    }
}
