/*
 * Builds the output schema for a recipe that extracts the rows failing a dataset's data quality
 * rules: the input schema is copied and one string column is appended per selected (rule, rule
 * column) pair. Each rule in the dataset's rule set is first classified into a RuleValidityType.
 * The checks are, in order, whether the extraction visitor accepts its type, whether it is a
 * whole-dataset rule on a partitioned input, whether its config verifies, and whether the SQL
 * generator supports it. getSelectedRules and checkRuleSelectionValidity both read that
 * classification. generate then turns the selected rules into the schema plus a map from (rule id,
 * column) to the generated column name.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.dataquality.rules.AbstractMultiColumnRule;
import com.daltetra.dip.dataquality.rules.ColumnEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnMeaningValidityRule;
import com.daltetra.dip.dataquality.rules.ColumnNotEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnUniqueValuesRule;
import com.daltetra.dip.dataquality.rules.ValuesInRangeRule;
import com.daltetra.dip.dataquality.rules.ValuesInSetRule;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExtractFailedRowsSchemaGenerator {

    /**
     * Source of the rule set, the base schema and the partitioning state, and the dataset each
     * rule's config is verified against.
     */
    private final Dataset inputDS;

    public ExtractFailedRowsSchemaGenerator(Dataset inputDS) {
        this.inputDS = inputDS;
    }

    /**
     * isSupported drives automatic selection: in getSelectedRules without explicit selection, only
     * VALID and RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE rules are kept.
     */
    public enum RuleValidityType {
        VALID(true),
        WHOLE_DATASET_RULE_COMPUTATION_SCOPE(false),
        RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE(true),
        INVALID_RULE_CONFIG(false),
        INCOMPATIBLE_RULE(false);

        public final boolean isSupported;

        RuleValidityType(boolean isSupported) {
            this.isSupported = isSupported;
        }
    }

    /**
     * Holds per-rule-id results of getRulesValidityDetails; a rule with no entry reads as VALID,
     * and an error is stored only through the three-argument addRule.
     */
    public static class RulesValidityDetails {
        private final Map<String, RuleValidityType> validityTypesByRuleId;
        private final Map<String, RuleValidationError> validationErrorsByRuleId;

        public RulesValidityDetails() {
            validityTypesByRuleId = new HashMap<>();
            validationErrorsByRuleId = new HashMap<>();
        }

        public void addRule(String ruleId, RuleValidityType ruleValidityType) {
            validityTypesByRuleId.put(ruleId, ruleValidityType);
        }

        public void addRule(String ruleId, RuleValidityType ruleValidityType, RuleValidationError ruleValidationError) {
            validityTypesByRuleId.put(ruleId, ruleValidityType);
            validationErrorsByRuleId.put(ruleId, ruleValidationError);
        }

        /**
         * Rules that were never recorded, such as disabled rules that passed the type and
         * partitioning checks, fall back to VALID here.
         */
        public RuleValidityType getRuleValidityType(String ruleId) {
            return validityTypesByRuleId.getOrDefault(ruleId, RuleValidityType.VALID);
        }

        /**
         * Returns null when no error was recorded, which is every case except INVALID_RULE_CONFIG.
         */
        public RuleValidationError getRuleValidationError(String ruleId) {
            return validationErrorsByRuleId.get(ruleId);
        }
    }

    /**
     * Throws IllegalStateException on the first problem found; the engine check runs for every
     * selected rule whether or not the selection is explicit. The remaining checks run only for an
     * explicit selection.
     */
    public void checkRuleSelectionValidity(ExtractFailedRowsRecipePayloadParams params, boolean isSql) {
        List<DataQualityRule> selectedRules = getSelectedRules(params);
        RulesValidityDetails rulesValidityDetails = getRulesValidityDetails(selectedRules, inputDS, isSql);

        if (isSql) {
            // Every selected rule must be supported by the SQL query generator
            Set<String> ruleTypesUnsupportedBySelectedEngine = selectedRules.stream()
                    .filter(rule -> rulesValidityDetails.getRuleValidityType(rule.getId()) == RuleValidityType.RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE)
                    .map(DataQualityRule::getType)
                    .collect(toSet());
            if (!ruleTypesUnsupportedBySelectedEngine.isEmpty()) {
                throw new IllegalStateException("Unsupported rule type(s): " + String.join(", ", ruleTypesUnsupportedBySelectedEngine));
            }
        }

        if (params.explicitColumnSelection) {
            // Explicit user selection of failed rows columns: check that selected rules are valid too
            for (DataQualityRule rule : selectedRules) {
                // No default branch: VALID and RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE pass
                // silently, the latter having been handled above when isSql is true; the first
                // failing rule in rule-set order throws.
                switch (rulesValidityDetails.getRuleValidityType(rule.getId())) {
                    case INVALID_RULE_CONFIG -> {
                        RuleValidationError validationError = rulesValidityDetails.getRuleValidationError(rule.getId());
                        // The recorded validation error is attached as the exception's cause.
                        throw new IllegalStateException("Rule '" + rule.getDisplayName() + "' (" + rule.getId() + ") is invalid", validationError);
                    }
                    case WHOLE_DATASET_RULE_COMPUTATION_SCOPE -> {
                        throw new IllegalStateException("Computation scope of rule '" + rule.getDisplayName() + "' (" + rule.getId() + ") is the whole partitioned dataset");
                    }
                    case INCOMPATIBLE_RULE -> {
                        throw new IllegalStateException("Type " + rule.getType() + " of rule '" + rule.getDisplayName() + "' (" + rule.getId() + ") is incompatible with row-level extraction");
                    }
                }
            }
        }
    }

    /**
     * With explicit selection, the result keeps rule-set order, not UI order, and ids listed in
     * the UI but absent from the rule set are dropped. Otherwise validity is computed with isSql
     * false, so engine support is ignored and only incompatible, whole-dataset-on-partitioned and
     * badly configured rules are removed.
     */
    public List<DataQualityRule> getSelectedRules(ExtractFailedRowsRecipePayloadParams params) {
        final List<DataQualityRule> rules = inputDS.getModel().getDataQualityRuleSet().getRules();
        if (params.explicitColumnSelection) {
            // List of selected column rules coming from UI
            Set<String> selectedRuleIds = params.columnRules.stream()
                    .filter(desc -> desc.isSelected)
                    .map(desc -> desc.ruleId)
                    .collect(toSet());
            return rules.stream()
                    .filter(rule -> selectedRuleIds.contains(rule.getId()))
                    .toList();
        } else {
            final RulesValidityDetails rulesValidityDetails = getRulesValidityDetails(rules, inputDS, false);
            return rules.stream().filter(rule -> rulesValidityDetails.getRuleValidityType(rule.getId()).isSupported).toList();
        }
    }

    public FailedRowsSchemaDetails generate(ExtractFailedRowsRecipePayloadParams params, Integer identifierMaxLength) {
        final List<DataQualityRule> selectedRules = getSelectedRules(params);

        final Predicate<OutcomeColumnKey> outputColumnKeyPredicate;
        if (params.explicitColumnSelection) {
            // List of selected column rules coming from UI
            final Map<OutcomeColumnKey, Boolean> isSelectedByOutcomeColumnKey = params.columnRules.stream()
                    .collect(toMap(
                            desc -> new OutcomeColumnKey(desc.ruleId, desc.ruleColumn),
                            desc -> desc.isSelected));
            // Pairs the UI did not list count as unselected, so they get no outcome column.
            outputColumnKeyPredicate = key -> isSelectedByOutcomeColumnKey.getOrDefault(key, false);
        } else {
            // Without explicit selection, every column of every selected rule gets an outcome
            // column.
            outputColumnKeyPredicate = key -> true;
        }

        // Outcome columns are added to this new schema, which starts from the input dataset's
        // schema.
        final Schema outputSchema = new Schema(inputDS.getSchema());
        final OutcomeColumnsDetails outcomeColumnsDetails = generateOutcomeColumnDetails(identifierMaxLength, outputSchema, selectedRules, outputColumnKeyPredicate);
        return new FailedRowsSchemaDetails(outputSchema, outcomeColumnsDetails, selectedRules);
    }

    /**
     * For each rule in order, each column of a multi-column rule that passes the predicate yields
     * a base name of column, underscore and short type. That name is handed to the suffixer with
     * "_" plus the rule id. For example, column "age" of a ValuesInRange rule with id "r1" gives
     * "age_ValuesInRange" and suffix "_r1". Rules that are not AbstractMultiColumnRule add
     * nothing.
     */
    public static OutcomeColumnsDetails generateOutcomeColumnDetails(Integer identifierMaxLength, Schema outputSchema, List<DataQualityRule> rules, Predicate<OutcomeColumnKey> outputColumnKeyPredicate) {
        final SchemaUtils.SafeColumnIdentifierSuffixer suffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(identifierMaxLength, outputSchema);

        final OutcomeColumnsDetails outcomeColumnsDetails = new OutcomeColumnsDetails();
        for (DataQualityRule rule : rules) {
            // Computed for every rule, even ones yielding no columns; getShortRuleType does not
            // catch the UnsupportedOperationException that getSupportedRules expects, so callers
            // must pass rules accepted by the extraction visitor.
            final String shortRuleType = getShortRuleType(rule);
            final String columnNameSuffix = "_" + rule.getId();
            final List<Pair<OutcomeColumnKey, String>> outcomeColumns = new ArrayList<>();
            if (rule instanceof AbstractMultiColumnRule multiColumnRule) {
                for (String ruleColumn : multiColumnRule.getColumns()) {
                    final OutcomeColumnKey outcomeColumnKey = new OutcomeColumnKey(rule.getId(), ruleColumn);
                    if (outputColumnKeyPredicate.test(outcomeColumnKey)) {
                        outcomeColumns.add(new Pair<>(outcomeColumnKey,  ruleColumn + "_" + shortRuleType));
                    }
                }
            }
            outcomeColumns.forEach(pair -> {
                final OutcomeColumnKey outcomeColumnKey = pair.first;
                final String outcomeColumnName = pair.second;

                // The suffixer is built from the identifier length limit and the output schema,
                // and it produces the final column name.
                final String outcomeColumnNameWithSuffix = suffixer.addSuffix(outcomeColumnName, columnNameSuffix);
                final SchemaColumn outcomeSchemaColumn = new SchemaColumn(outcomeColumnNameWithSuffix, Type.STRING, 32)
                        .withComment(rule.getDisplayName());
                // Columns are appended after the input columns, in rule order and then in the
                // rule's column order.
                outputSchema.addColumn(outcomeSchemaColumn);

                // Records the final, possibly shortened name so later lookups by rule id and
                // column find the actual schema column.
                outcomeColumnsDetails.addOutcomeColumn(outcomeColumnKey, outcomeColumnNameWithSuffix);
            });
        }
        return outcomeColumnsDetails;
    }

    /**
     * Keeps, in input order, the rules whose accept reaches one of the six visit overrides below;
     * each accepted rule is added exactly once.
     */
    public static List<DataQualityRule> getSupportedRules(List<DataQualityRule> inputRules) {
        List<DataQualityRule> supportedRules = new ArrayList<>();
        FailedRowsExtractRuleVisitor visitor = new FailedRowsExtractRuleVisitor() {
            @Override
            public void visit(ValuesInSetRule rule) {
                supportedRules.add(rule);
            }

            @Override
            public void visit(ValuesInRangeRule rule) {
                supportedRules.add(rule);
            }

            @Override
            public void visit(ColumnNotEmptyRule rule) {
                supportedRules.add(rule);
            }

            @Override
            public void visit(ColumnEmptyRule rule) {
                supportedRules.add(rule);
            }

            @Override
            public void visit(ColumnUniqueValuesRule rule) {
                supportedRules.add(rule);
            }

            @Override
            public void visit(ColumnMeaningValidityRule rule) {
                supportedRules.add(rule);
            }
        };
        for (DataQualityRule rule : inputRules) {
            try {
                rule.accept(visitor);
            } catch (UnsupportedOperationException e) {
                // Rule types without failed rows extraction support are skipped
            }
        }
        return supportedRules;
    }

    /**
     * Assigns at most one validity type per rule, with the first matching check winning. An
     * enabled ValuesInRange rule with WHOLE_DATASET compute mode on a partitioned input gets
     * WHOLE_DATASET_RULE_COMPUTATION_SCOPE, and its config is never verified. A config error takes
     * precedence over SQL engine support.
     */
    public static RulesValidityDetails getRulesValidityDetails(List<DataQualityRule> rules, Dataset inputDS, boolean isSql) {
        final RulesValidityDetails rulesValidityDetails = new RulesValidityDetails();

        final List<DataQualityRule> supportedRules = getSupportedRules(rules);
        final Set<String> supportedRuleIds = supportedRules.stream().map(DataQualityRule::getId).collect(toSet());
        // Engine support is derived only from visitor-supported rules and is computed even when
        // isSql is false, though it is read only when isSql is true.
        final List<DataQualityRule> rulesUnsupportedBySqlEngine = ExtractFailedRowsQueryGenerator.getUnsupportedRules(supportedRules);
        final Set<String> ruleIdsUnsupportedBySqlEngine = rulesUnsupportedBySqlEngine.stream().map(DataQualityRule::getId).collect(toSet());

        final boolean isInputPartitioned = inputDS.getPartitioningSchema().isPartitioned();
        // Results are keyed by rule id, so a later rule sharing an id overwrites an earlier entry.
        rules.forEach(rule -> {
            if (!supportedRuleIds.contains(rule.getId())) {
                rulesValidityDetails.addRule(rule.getId(), RuleValidityType.INCOMPATIBLE_RULE);
                return;
            }

            // Whole-dataset rules are not supported on partitioned datasets
            if (isInputPartitioned && rule.computeOnBuildMode == Probe.ComputeMode.WHOLE_DATASET) {
                rulesValidityDetails.addRule(rule.getId(), RuleValidityType.WHOLE_DATASET_RULE_COMPUTATION_SCOPE);
                return;
            }

            // Disabled rules skip config verification and the engine check, so they stay
            // unrecorded and read as VALID.
            if (rule.enabled) {
                // Validation of the config of the rule
                RuleValidationError validationError = rule.verifyConfig(inputDS);
                if (validationError != null) {
                    rulesValidityDetails.addRule(rule.getId(), RuleValidityType.INVALID_RULE_CONFIG, validationError);
                } else if (isSql && ruleIdsUnsupportedBySqlEngine.contains(rule.getId())) {
                    rulesValidityDetails.addRule(rule.getId(), RuleValidityType.RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE);
                }
            }
        });
        return rulesValidityDetails;
    }

    /**
     * Returns the label used in outcome column names; a one-element array is used because the
     * anonymous visitor cannot assign a captured local variable.
     */
    private static String getShortRuleType(DataQualityRule rule) {
        String[] res = new String[1];
        FailedRowsExtractRuleVisitor visitor = new FailedRowsExtractRuleVisitor() {
            @Override
            public void visit(ValuesInSetRule rule) {
                res[0] = "ValuesInSet";
            }

            @Override
            public void visit(ValuesInRangeRule rule) {
                res[0] = "ValuesInRange";
            }

            @Override
            public void visit(ColumnNotEmptyRule rule) {
                res[0] = "NotEmpty";
            }

            @Override
            public void visit(ColumnEmptyRule rule) {
                res[0] = "Empty";
            }

            @Override
            public void visit(ColumnUniqueValuesRule rule) {
                res[0] = "Unique";
            }

            @Override
            public void visit(ColumnMeaningValidityRule rule) {
                res[0] = "MeaningValidity";
            }
        };
        // An unsupported rule type makes accept throw, and the exception propagates to the caller.
        rule.accept(visitor);
        return res[0];
    }

    /**
     * Identifies one outcome column by rule id and rule column, with value equality, so keys built
     * separately from UI descriptors and from rules match in maps; a null column equals only
     * another null column.
     */
    public static class OutcomeColumnKey {
        public final @NonNull String ruleId;
        public final @Nullable String ruleColumn;

        public OutcomeColumnKey(@NonNull String ruleId, @Nullable String ruleColumn) {
            this.ruleId = ruleId;
            this.ruleColumn = ruleColumn;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            OutcomeColumnKey that = (OutcomeColumnKey) o;
            return Objects.equals(ruleId, that.ruleId) && Objects.equals(ruleColumn, that.ruleColumn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ruleId, ruleColumn);
        }
    }

    public static class OutcomeColumnsDetails {
        // LinkedHashMap keeps the output columns in insertion order,
        // which follows the order of the rules.
        public final LinkedHashMap<OutcomeColumnKey, String> outcomeColumns;

        public OutcomeColumnsDetails() {
            outcomeColumns = new LinkedHashMap<>();
        }

        /**
         * Copies the entries into a new map; the key objects are shared, which is harmless because
         * their fields are final.
         */
        public OutcomeColumnsDetails(OutcomeColumnsDetails other) {
            outcomeColumns = new LinkedHashMap<>(other.outcomeColumns);
        }

        /**
         * A second put with an equal key replaces the name but keeps the key's original position.
         */
        public void addOutcomeColumn(OutcomeColumnKey key, String outcomeColumn) {
            outcomeColumns.put(key, outcomeColumn);
        }

        /**
         * Returns null when that rule column was not selected and so has no outcome column.
         */
        public String getOutcomeColumn(String ruleId, String ruleColumn) {
            return getOutcomeColumn(new OutcomeColumnKey(ruleId, ruleColumn));
        }

        public String getOutcomeColumn(OutcomeColumnKey key) {
            return outcomeColumns.get(key);
        }

        /**
         * Returns the rule's columns, in the rule's own order, that received an outcome column
         * during generation.
         */
        public List<String> getSelectedColumnsForRule(AbstractMultiColumnRule rule) {
            return rule.getColumns().stream()
                       .filter(column -> outcomeColumns.containsKey(new OutcomeColumnKey(rule.getId(), column)))
                       .toList();
        }
    }

    /**
     * Result of generate: the extended schema, the outcome-column map and the selected rules,
     * including any selected rule that produced no columns.
     */
    public static class FailedRowsSchemaDetails {
        public final Schema outputSchema;
        public final OutcomeColumnsDetails outcomeColumnsDetails;
        public final List<DataQualityRule> rules;

        public FailedRowsSchemaDetails(Schema outputSchema, OutcomeColumnsDetails outcomeColumnsDetails, List<DataQualityRule> rules) {
            this.outputSchema = outputSchema;
            this.outcomeColumnsDetails = outcomeColumnsDetails;
            this.rules = rules;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality");
}
