/*
 * Compares a dataset's actual schema with a configured expected schema and reports a per-column
 * outcome map serialized as JSON. run creates a SchemaComparisonRunner, which first checks each
 * expected column: whether it is present, its type, its string length, its meaning, and its nested
 * array, map and object structure. The runner then flags extra columns and wrong ordering,
 * depending on three abstract switches a subclass supplies. Results are keyed by column name, and
 * a later finding for a column appends its message to the earlier one. The overall outcome is
 * ERROR if any column entry is ERROR, otherwise OK.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.DatasetCheckContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDatasetSchemaRule extends AbstractNewDataQualityRule {

    /**
     * verifyConfig requires it to be non-null, to have at least one column and to contain no
     * duplicate names; a duplicate would also make the name-keyed toMap in checkColumnOrder throw.
     */
    protected Schema expectedSchema;

    /**
     * Immutable description of where a nested field sits, held as a prefix and a matching closing
     * suffix so that a field name can be inserted between them; an empty prefix means the root
     * level.
     */
    protected static class NestedPathContext {
        private final String pathPrefix;
        private final String pathSuffix;

        public NestedPathContext() {
            this("", "");
        }

        private NestedPathContext(String prefix, String suffix) {
            this.pathPrefix = prefix;
            this.pathSuffix = suffix;
        }

        /**
         * Returns a new context rather than mutating this one. Example: from the root,
         * extendFor("array", "tags") gives prefix "array<" and suffix ">"; extending that with
         * ("map", "x") gives prefix "array<x: map<" and suffix ">>". At the first level the field
         * name is not used.
         */
        public NestedPathContext extendFor(String type, String fieldName) {
            String prefix = type + "<";
            String suffix = ">";

            // The NestedPathContext should not contain any information the first time.
            // We take here a shortcut, but we could have a particular value to initialize the object
            // and handle it in the extendFor(String type) method
            if(this.isEmpty()) {
                return new NestedPathContext(prefix, suffix);
            }
            return new NestedPathContext(
                    pathPrefix + (fieldName != null ? fieldName + ": " : "") + prefix,
                    suffix + pathSuffix);
        }

        /**
         * At the root this returns "", so messages omit the location. With prefix "array<" and
         * suffix ">", a null fieldName gives "array<...>".
         */
        public String formatErrorPath(String fieldName) {
            if(this.isEmpty()) {
                return "";
            }
            return pathPrefix + (fieldName != null ? fieldName : "...") + pathSuffix;
        }

        public boolean isEmpty() {
            return this.pathPrefix.isEmpty();
        }
    }

    /**
     * Single use: the results map and the order lists fill up as run proceeds, so each instance
     * should run once.
     */
    private static class SchemaComparisonRunner {
        private final Schema expected;
        private final Schema actual;
        private final AbstractDatasetSchemaRule rule;
        private final Map<String, Map<String, Object>> results = new HashMap<>();
        private final Map<String, SchemaColumn> actualColsByName;
        private final List<String> expectedCommonOrder = new ArrayList<>();
        private final List<String> expectedNames = new ArrayList<>();

        public SchemaComparisonRunner(Schema expected, Schema actual, AbstractDatasetSchemaRule rule) {
            this.expected = expected;
            this.actual = actual;
            this.rule = rule;
            // Collectors.toMap throws IllegalStateException if the actual schema has two columns
            // with the same name.
            this.actualColsByName = actual.columns.stream()
                    .collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
        }

        public Map<String, Map<String, Object>> run() {
            // Step 1: Handle expected columns
            this.handleExpectedColumns();

            // Step 2: Handle extra columns (if needed)
            if (rule.shouldCheckExtraColumns()) {
                this.handleExtraColumns();
            }

            // Step 3: Handle column order (if needed)
            if (rule.shouldCheckColumnOrder()) {
                // Must follow handleExpectedColumns, which fills expectedCommonOrder and
                // expectedNames; run before it, this step would see no common columns.
                this.checkColumnOrder();
            }

            return results;
        }

        private void handleExpectedColumns() {
            // The reported indexes are 1-based positions in the expected schema.
            for (int i = 0; i < expected.columns.size(); i++) {
                SchemaColumn expectedCol = expected.columns.get(i);
                expectedNames.add(expectedCol.getName());

                SchemaColumn actualCol = this.actualColsByName.get(expectedCol.getName());
                if (actualCol == null) {
                    // When missing columns are tolerated, the column gets no result at all and is
                    // also left out of the order check.
                    if (rule.shouldFailOnMissingColumns()) {
                        this.appendResult(expectedCol.getName(), AbstractCheckContext.CheckOutcome.ERROR, "Missing column", i + 1);
                    }
                } else {
                    // actual column exists: add to common order
                    expectedCommonOrder.add(expectedCol.getName());

                    // Compare actual and expected columns:
                    List<String> issues = compareSchemaColumn(
                            expectedCol, actualCol, i + 1, new NestedPathContext(), true);
                    // An OK entry carries an empty message, which appendResult replaces outright,
                    // without a leading newline, if an order error is added later.
                    if (issues.isEmpty()) {
                        this.appendResult(expectedCol.getName(), AbstractCheckContext.CheckOutcome.OK, "", i + 1);
                    } else {
                        // one error result is reported for the column, even if there are multiple issues
                        this.appendResult(expectedCol.getName(), AbstractCheckContext.CheckOutcome.ERROR,
                                String.join("\n", (issues.size() > 1 ? issues.stream().map(issue -> "- " + issue).toList() : issues)),
                                i + 1);
                    }
                }
            }
        }

        private void handleExtraColumns() {
            // Add an error for each extra column, there is no index, they are "extra".
            for (SchemaColumn actualCol : actual.columns) {
                // An extra name is by definition absent from the expected schema, so this entry
                // never merges with an expected-column result.
                if (expected.getColumn(actualCol.getName()) == null) {
                    this.appendResult(actualCol.getName(), AbstractCheckContext.CheckOutcome.ERROR, "Unexpected column", null);
                }
            }
        }

        private void checkColumnOrder() {
            // Only expected columns present in the actual schema take part, so missing and extra
            // columns never produce order errors.
            Set<String> expectedSet = new HashSet<>(expectedCommonOrder);
            List<String> actualOrder = actual.columns.stream()
                    .map(SchemaColumn::getName)
                    .filter(expectedSet::contains) // Only common columns partake in order check
                    .toList();

            // Maps each common column to its rank among the common columns only. E.g. expected [a,
            // b, c] with b missing gives a→0 and c→1.
            Map<String, Integer> expectedPos = IntStream.range(0, expectedCommonOrder.size())
                    .boxed()
                    .collect(Collectors.toMap(expectedCommonOrder::get, Function.identity()));

            if (expectedCommonOrder.equals(actualOrder)) {
                return;
            }

            // List all columns in wrong position
            // A column is in the right position if it appears after ALL columns that should appear before it.
            // This is checked by maintaining the maximum expected position seen so far while iterating
            // through the actual columns order: for a column to be correctly positioned,
            // its expected position must be >= all previously seen expected positions

            Set<String> columnsWithOrderErrors = new HashSet<>();
            // Starting at -1 makes the first actual column always count as correctly placed.
            int maxSeenExpectedPos = -1;
            String lastCorrectColumn = null;

            // Reported indexes come from expectedNames, i.e. 1-based positions in the full
            // expected schema as in handleExpectedColumns, not ranks among the common columns.
            for (String currentCol : actualOrder) {
                // Never null: actualOrder holds only names taken from expectedCommonOrder, so
                // unboxing cannot fail.
                int currentExpectedPos = expectedPos.get(currentCol);

                // Example: expected [a, b, c], actual [b, c, a]. b (1) and c (2) raise the maximum
                // to 2; then a (0) < 2 is reported as "should be before column c", since c is
                // lastCorrectColumn. lastCorrectColumn is always set here, because the maximum is
                // at least 0.
                if (currentExpectedPos < maxSeenExpectedPos) {
                    // Wrong position: should be before some column we've already seen
                    if (!columnsWithOrderErrors.contains(currentCol)) {
                        // Only report if the column has never been reported yet,
                        // this prevents duplicate error reports for the same column
                        this.appendResult(currentCol, AbstractCheckContext.CheckOutcome.ERROR,
                                String.format("Wrong order: should be before column %s", lastCorrectColumn),
                                expectedNames.indexOf(currentCol) + 1);
                        columnsWithOrderErrors.add(currentCol);
                        columnsWithOrderErrors.add(lastCorrectColumn);
                    }
                } else {
                    // Correct position: expected position >= max seen so far
                    maxSeenExpectedPos = currentExpectedPos;
                    lastCorrectColumn = currentCol;
                }
            }
        }

        /**
         * Each call replaces the column's entry: outcome and index come from the latest call,
         * while messages accumulate with newline separators. A call with a null index drops any
         * earlier "index" key.
         */
        private void appendResult(String col, AbstractCheckContext.CheckOutcome outcome, String msg, Integer expectedIndex) {
            Map<String, Object> enrichedResult = new HashMap<>();
            enrichedResult.put("outcome", outcome.name());
            enrichedResult.put("message", msg);
            if (expectedIndex != null) {
                enrichedResult.put("index", expectedIndex);
            }

            // When results already exist for the column, we append the message.
            if (results.containsKey(col)) {
                Map<String, Object> existing = results.get(col);
                // Only this method writes entries, and it always stores a String message, so the
                // cast holds.
                String existingMsg = (String) existing.get("message");
                String newMsg = existingMsg.isBlank() ? msg : (existingMsg + "\n" + msg);
                enrichedResult.put("message", newMsg);
            }

            results.put(col, enrichedResult);
        }

        /**
         * Root-level entry point with no field label, so a missing side is described as "schema
         * element".
         */
        private List<String> compareSchemaColumn(
                SchemaColumn expected, SchemaColumn actual, int order, NestedPathContext context, boolean isRoot) {
            return compareSchemaColumn(expected, actual, null, order, context, isRoot);
        }

        private List<String> compareSchemaColumn(
                SchemaColumn expected, SchemaColumn actual, String fieldLabel, int order, NestedPathContext context, boolean isRoot) {
            // Both sides absent, e.g. a map with no key schema on either side, counts as a match.
            if (expected == null && actual == null) {
                return List.of();
            }
            List<String> issues = new ArrayList<>();

            if (expected == null || actual == null) {
                String label = fieldLabel != null ? fieldLabel : "schema element";
                String contextFormatted = context.isEmpty() ? "" : String.format("for %s ", context.formatErrorPath(null));
                // A missing side is tolerated with no issue when the other side is STRING.
                if (expected == null && !Type.STRING.equals(actual.getType())) {
                    issues.add(String.format("Expected %s is null %s(actual: %s)", label, contextFormatted, actual.getType()));
                }
                if (actual == null && !Type.STRING.equals(expected.getType())) {
                    issues.add(String.format("Actual %s is null %s(expected: %s)", label, contextFormatted, expected.getType()));
                }
                return issues;
            }

            // Nested structure and string length are compared only when the types agree; a type
            // mismatch yields one issue and skips the deeper comparison.
            if (expected.getType().equals(actual.getType())) {
                if (isComplexType(expected.getType())) {
                    issues.addAll(compareComplexType(expected, actual, order, context));
                } else {
                    issues.addAll(compareBasicType(expected, actual, context));
                }
            } else {
                // At the root the location is omitted; when nested, a null element name shows as
                // "..." in the path.
                String contextFormatted = context.isEmpty() ? "" : String.format("for %s ", context.formatErrorPath(expected.getName()));
                issues.add(String.format("Type mismatch %s(expected: %s, actual: %s)", contextFormatted, expected.getType(), actual.getType()));
            }

            // When comparing two nested fields, we ignore the meaning.
            if (isRoot && expected.getMeaning() != null && !expected.getMeaning().equals(actual.getMeaning())) {
                // A null expected meaning accepts any actual meaning; a blank actual meaning is
                // shown as "Auto-detect".
                issues.add(String.format("Meaning mismatch (expected: %s, actual: %s)", expected.getMeaning(), StringUtils.firstNonBlank(actual.getMeaning(), "Auto-detect")));
            }


            return issues;
        }

        /**
         * Each branch recurses with isRoot false and with the context extended by the container
         * kind and this column's name, so deep issues carry their full path.
         */
        private List<String> compareComplexType(SchemaColumn expected, SchemaColumn actual, int order, NestedPathContext context) {
            List<String> issues = new ArrayList<>();

            switch (expected.getType()) {
                case ARRAY: {
                    issues.addAll(compareSchemaColumn(
                            expected.arrayContent,
                            actual.arrayContent,
                            "array content",
                            order,
                            context.extendFor("array", expected.getName()),
                            false
                    ));
                    break;
                }
                case MAP: {
                    // Build synthetic SchemaColumn for keys and values
                    SchemaColumn expectedKeys = expected.mapKeys != null ? new SchemaColumn(expected.mapKeys) : null;
                    SchemaColumn expectedValues = expected.mapValues !=  null ? new SchemaColumn(expected.mapValues) : null;

                    // We rename keys and values in this way to keep track of it
                    if(expectedKeys != null) expectedKeys.setName("keys");
                    if(expectedValues != null) expectedValues.setName("values");

                    issues.addAll(compareSchemaColumn(expectedKeys, actual.mapKeys, "map keys", order, context.extendFor("map", expected.getName()), false));
                    issues.addAll(compareSchemaColumn(expectedValues, actual.mapValues, "map values", order, context.extendFor("map", expected.getName()), false));
                    break;
                }
                case OBJECT: {
                    issues.addAll(compareObjectFields(expected, actual, order, context.extendFor("object", expected.getName())));
                    break;
                }
            }
            return issues;
        }

        private List<String> compareBasicType(SchemaColumn expected, SchemaColumn actual, NestedPathContext context) {
            // Only STRING columns compare maxLength; e.g. expected 255 against actual 100 reports
            // a mismatch. Other basic types pass once their types match.
            if (Type.STRING.equals(expected.getType()) && (expected.getMaxLength() != actual.getMaxLength())) {
                String contextFormatted = context.isEmpty() ? "" : String.format("for %s ", context.formatErrorPath(expected.getName()));
                return List.of(String.format("Max string length mismatch %s(expected: %d, actual: %d)", contextFormatted, expected.getMaxLength(), actual.getMaxLength()));
            }
            return List.of();
        }

        private List<String> compareObjectFields(
                SchemaColumn expected,
                SchemaColumn actual,
                int order,
                NestedPathContext context) {
            List<String> issues = new ArrayList<>();

            // A null field list counts as empty, so every field on the other side is reported as
            // missing or unexpected.
            List<SchemaColumn> expectedFields = expected.objectFields != null
                    ? expected.objectFields : new ArrayList<>();
            List<SchemaColumn> actualFields = actual.objectFields != null
                    ? actual.objectFields : new ArrayList<>();

            // toMap throws IllegalStateException if one object declares two fields with the same
            // name.
            Map<String, SchemaColumn> expectedFieldMap = expectedFields.stream()
                    .collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
            Map<String, SchemaColumn> actualFieldMap = actualFields.stream()
                    .collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));

            // Fields are matched by name, not by position, so reordering the fields inside an
            // object is never reported.
            for (SchemaColumn expectedField : expectedFields) {
                SchemaColumn actualField = actualFieldMap.get(expectedField.getName());
                if (actualField == null) {
                    issues.add(String.format("Missing field %s in %s",
                            expectedField.getName(), context.formatErrorPath(null)));
                } else {
                    // Compare fields recursively with combined context
                    issues.addAll(compareSchemaColumn(
                            expectedField, actualField, order, context, false));
                }
            }

            // Check for unexpected fields
            for (SchemaColumn actualField : actualFields) {
                if (!expectedFieldMap.containsKey(actualField.getName())) {
                    issues.add(String.format("Unexpected object %s in %s",
                            actualField.getName(), context.formatErrorPath(null)));
                }
            }

            return issues;
        }

        /**
         * Only these three kinds recurse; every other type goes through compareBasicType.
         */
        private boolean isComplexType(Type type){
            return Type.ARRAY.equals(type) || Type.MAP.equals(type) || Type.OBJECT.equals(type);
        }
    }

    public Schema getExpectedSchema() {
        return expectedSchema;
    }

    // Use the comparison helpers and return the JSON-serialized map result
    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        // The cast assumes a dataset-level context; any other context type throws
        // ClassCastException.
        Dataset dataset = ((DatasetCheckContext) context).getDataset();
        Schema actualSchema = dataset.getSchema();

        Map<String, Map<String, Object>> results = this.computeSchemaResults(this.getExpectedSchema(), actualSchema);
        // Only ERROR entries decide the overall outcome; OK entries are informational.
        boolean hasErrors = results.values().stream().anyMatch(r -> "ERROR".equals(r.get("outcome")));

        // The message is the whole per-column map serialized by Gson, e.g.
        // {"col":{"outcome":"OK","message":"","index":1}}.
        return new AbstractCheckContext.CheckResult(
                hasErrors ? AbstractCheckContext.CheckOutcome.ERROR : AbstractCheckContext.CheckOutcome.OK,
                new Gson().toJson(results));
    }

    protected Map<String, Map<String, Object>> computeSchemaResults(Schema expected, Schema actual) {
        // A fresh runner is created on each call because the runner accumulates state.
        return new SchemaComparisonRunner(expected, actual, this).run();
    }

    /**
     * Read by SchemaComparisonRunner.run to decide whether actual columns absent from the expected
     * schema become ERROR entries.
     */
    protected abstract boolean shouldCheckExtraColumns();

    /**
     * Read by SchemaComparisonRunner.run to decide whether common columns must appear in the
     * expected relative order.
     */
    protected abstract boolean shouldCheckColumnOrder();

    /**
     * When false, an expected column missing from the dataset gets no entry at all.
     */
    protected abstract boolean shouldFailOnMissingColumns();

    @Override
    public RuleValidationError verifyConfig(Dataset dataset) {
        // Null and empty are rejected before the duplicate scan, which would otherwise dereference
        // a null schema.
        if (this.getExpectedSchema() == null || this.getExpectedSchema().columns.isEmpty()) {
            return new RuleValidationError("Expected schema cannot be empty");
        }

        // Counts names by grouping. E.g. expected [a, b, a, c, c] yields "The following columns
        // are duplicated in the expected schema: a,c", with the name order set by the grouping
        // map, which is not fixed.
        List<String> duplicateColumns = this.getExpectedSchema().columns.stream()
                .collect(Collectors.groupingBy(SchemaColumn::getName, Collectors.counting()))
                .entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .toList();

        if (! duplicateColumns.isEmpty()) {
            boolean isPlural = duplicateColumns.size() > 1;
            return new RuleValidationError(
                    "The following column" + (isPlural ? "s are" : " is") + " duplicated in the expected schema: "
                    + String.join(",", duplicateColumns));
        }
        // null means the configuration is valid.
        return null;
    }

    @Override
    public RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        // No preconditions to check
        return null;
    }
}
