/*
 * Decides whether a join recipe can run on the hash-based engine by collecting every reason it
 * cannot, instead of stopping at the first one. evaluate checks the enable flag and the output
 * role, then calls addExpressionCompatibilityReasons to check computed columns and filters. It
 * then walks the joins in list order, checking each join's type and conditions and requiring each
 * later join to attach exactly one new table to the tables reached so far. The result keeps the
 * enable flag apart from eligibility, so a disabled engine and an incompatible recipe can be told
 * apart.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Evaluates whether a Join recipe configuration is compatible with the hash-based
 * execution engine (dku.recipe.join.hash.enabled).
 */
final class HashJoinEligibilityChecker {
    private HashJoinEligibilityChecker() {}

    /**
     * A code can appear several times in one result, once for each offending join, input or
     * column.
     */
    enum HashJoinIneligibilityReasonCode {
        HASH_JOIN_DISABLED,
        UNSUPPORTED_OUTPUT_ROLE,
        NO_JOINS_CONFIGURED,
        UNSUPPORTED_JOIN_TYPE,
        NON_EQUI_JOIN,
        NON_GREL_INPUT_COMPUTED_COLUMN,
        SQL_PRE_FILTER,
        NON_GREL_POST_COMPUTED_COLUMN,
        SQL_POST_FILTER,
        SAME_TABLE_FIRST_JOIN,
        DISCONNECTED_JOIN_GRAPH,
        CYCLE_OR_BACK_EDGE
    }

    /**
     * Names the part of the payload a reason points at; it is null for role, enable-flag and
     * join-level reasons.
     */
    enum HashJoinIneligibilityReasonSection {
        INPUT_COMPUTED_COLUMNS,
        PRE_FILTERS,
        COMPUTED_COLUMNS,
        POST_FILTER
    }

    /**
     * index is the input index or the computed-column index within section, or -1 where no
     * position applies, as for the post-filter and all join-level reasons, which put their join
     * index in the message instead.
     */
    record HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode code, String message, HashJoinIneligibilityReasonSection section, int index) {}

    /**
     * eligible is true only when hashJoinEnabled is true and reasons is empty; reasons is always a
     * list, never null.
     */
    record HashJoinEligibility(boolean hashJoinEnabled, boolean eligible, List<HashJoinIneligibilityReason> reasons) {}

    /**
     * Single entry-point for engine selection.
     *
     * <p>{@code params} is used when non-null; when it is null, payload-level checks
     * are skipped and the recipe is reported as having no joins configured.
     *
     * @param hashJoinEnabled  whether the hash join engine is enabled
     * @param params           pre-parsed payload params, or null if not available
     * @param recipe           recipe object, used for output-role validation
     * @param role             output role (null = full wrapped output, MAIN, or error)
     * @return the eligibility result, with every reason that prevents using the hash engine
     */
    static HashJoinEligibility evaluate(boolean hashJoinEnabled, JoinRecipePayloadParams params, SerializedRecipe recipe, JoinOutputRole role) {
        List<HashJoinIneligibilityReason> reasons = new ArrayList<>();

        // A disabled engine is recorded but evaluation goes on, so the list still shows every
        // other blocker.
        if (!hashJoinEnabled) {
            reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.HASH_JOIN_DISABLED, "property dku.recipe.join.hash.enabled is false", null, -1));
        }

        // --- Output role checks ---
        if (role == null) {
            // With no role, the whole recipe is judged: any dataset bound to either unmatched-rows
            // output role disqualifies it.
            if (!recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_LEFT.name).isEmpty() ||
                    !recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_RIGHT.name).isEmpty()) {
                reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.UNSUPPORTED_OUTPUT_ROLE, "hash join only doesn't support UNMATCHED_ROWS_LEFT or UNMATCHED_ROWS_RIGHT output roles", null, -1));
            }
        } else if (role != JoinOutputRole.MAIN) {
            // An explicit role is accepted only if it is MAIN.
            reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.UNSUPPORTED_OUTPUT_ROLE, "hash join only supports MAIN output role", null, -1));
        }

        // Runs before the no-joins return below, so expression reasons are kept even when no joins
        // are configured.
        if (params != null) {
            addExpressionCompatibilityReasons(params, reasons);
        }

        // --- Join graph structural checks (require parsed params) ---
        if (params == null || params.joins == null || params.joins.isEmpty()) {
            reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.NO_JOINS_CONFIGURED, "no joins configured", null, -1));
            // Returns early without the per-join checks, and eligible is false here whatever else
            // was found.
            return new HashJoinEligibility(hashJoinEnabled, false, reasons);
        }

        // Structural and supportability checks per join.
        Set<Integer> includedTables = new HashSet<>();
        // includedTables holds the table indexes reached by accepted joins; joins are checked in
        // list order, so reordering the list can change the outcome.
        for (int i = 0; i < params.joins.size(); i++) {
            JoinRecipePayloadParams.JoinDesc join = params.joins.get(i);

            // Unsupported join types
            boolean supportedType = join.type == JoinType.INNER || join.type == JoinType.LEFT || join.type == JoinType.RIGHT;
            // Only INNER, LEFT and RIGHT pass; any other type, such as CROSS, adds a reason for
            // this index.
            if (!supportedType) {
                reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.UNSUPPORTED_JOIN_TYPE, "unsupported join type at index " + i + ": " + join.type, null, -1));
            }

            // Non-equi / mixed-mode joins
            boolean isEquiJoin = join.requiresJoinConditions()
                    && !join.getJoinConditions().isEmpty()
                    && join.isEquiJoin();
            // Passes only if the join needs conditions, has at least one, isEquiJoin holds and the
            // conditions are combined with AND; a join with no conditions, or with conditionsMode
            // CUSTOM, is reported.
            if (!isEquiJoin || (join.conditionsMode != ConditionsMode.AND)) {
                reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.NON_EQUI_JOIN, "join at index " + i + " is not an equi-join", null, -1));
            }

            // Same-table first join
            if (i == 0) {
                // The first join seeds the table set, so it must link two different inputs.
                if (join.table1 == join.table2) {
                    reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.SAME_TABLE_FIRST_JOIN, "join at index 0 references the same table on both sides", null, -1));
                }
            }

            // Graph connectivity: track which tables have been included so far.
            if (i == 0) {
                // First join: both tables are new in the result set.
                includedTables.add(join.table1);
                includedTables.add(join.table2);
            } else {
                // A later join must touch exactly one table already included. Example: after join
                // 0 on tables 0 and 1, a join on 1 and 2 adds table 2, a join on 0 and 1 again is
                // a back edge, and a join on 2 and 3 is disconnected.
                boolean table1Included = includedTables.contains(join.table1);
                boolean table2Included = includedTables.contains(join.table2);
                if (table1Included && table2Included) {
                    reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.CYCLE_OR_BACK_EDGE, "join at index " + i + " introduces a cycle/back-edge", null, -1));
                } else if (!table1Included && !table2Included) {
                    reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.DISCONNECTED_JOIN_GRAPH, "join at index " + i + " is disconnected from previous joins", null, -1));
                } else {
                    // Only an accepted join adds its tables, so a rejected join does not widen the
                    // set used for the joins after it.
                    includedTables.add(join.table1);
                    includedTables.add(join.table2);
                }
            }
        }

        // Eligible only when the engine is enabled and no reason was found; the disabled flag
        // itself is one of the reasons.
        return new HashJoinEligibility(hashJoinEnabled, hashJoinEnabled && reasons.isEmpty(), reasons);
    }

    /**
     * Adds a reason for each non-GREL computed column and each enabled SQL-language filter, both
     * on the inputs and after the join, tagging each reason with its section and index.
     */
    private static void addExpressionCompatibilityReasons(JoinRecipePayloadParams params, List<HashJoinIneligibilityReason> reasons) {
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinRecipePayloadParams.InputDesc input = params.virtualInputs.get(i);
            if (input.computedColumns != null) {
                for (ComputedColumn computedColumn : input.computedColumns) {
                    if (computedColumn.mode != ComputedColumn.Mode.GREL) {
                        reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.NON_GREL_INPUT_COMPUTED_COLUMN, "input computed column '" + computedColumn.name + "' with mode '" + computedColumn.mode + "'", HashJoinIneligibilityReasonSection.INPUT_COMPUTED_COLUMNS, i));
                    }
                }
            }
            // A disabled pre-filter is skipped whatever its expression language.
            if (input.preFilter != null && input.preFilter.enabled && input.preFilter.getExpressionLanguage() == FilterDesc.ExpressionLanguage.SQL) {
                reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.SQL_PRE_FILTER, "pre-filter at input index " + i + " uses unsupported SQL mode", HashJoinIneligibilityReasonSection.PRE_FILTERS, i));
            }
        }
        if (params.computedColumns != null) {
            for (int i = 0; i < params.computedColumns.size(); i++) {
                ComputedColumn computedColumn = params.computedColumns.get(i);
                if (computedColumn.mode != ComputedColumn.Mode.GREL) {
                    reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.NON_GREL_POST_COMPUTED_COLUMN, "computed column '" + computedColumn.name + "' with mode '" + computedColumn.mode + "'", HashJoinIneligibilityReasonSection.COMPUTED_COLUMNS, i));
                }
            }
        }
        if (params.postFilter != null && params.postFilter.enabled && params.postFilter.getExpressionLanguage() == FilterDesc.ExpressionLanguage.SQL) {
            // There is a single post-filter, so no index applies.
            reasons.add(new HashJoinIneligibilityReason(HashJoinIneligibilityReasonCode.SQL_POST_FILTER, "post-filter uses unsupported SQL mode", HashJoinIneligibilityReasonSection.POST_FILTER, -1));
        }
    }
}
