/*
 * Converts a join recipe between the engine's JSON payload, which uses int table indexes, and the
 * designer's alias-based configuration; it also validates that configuration and writes it back.
 * Reading happens in the Config constructor: it parses the payload, synthesizes one alias per
 * engine input, turns table indexes into aliases and regroups the flat selectedColumns list per
 * input. validate() checks the designer form and returns messages instead of throwing.
 * updateWithDefinition() goes the other way: it reparses the current payload, reuses matching
 * engine input descriptors, maps aliases back to indexes and serializes the result. Both
 * directions must keep the engine's positional indexes consistent.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link RecipeDefinition} for Join recipes. This class serves as the bridge between the Designer API
 * representation and the JSON classes used server side.
 */
public class JoinRecipeDefinition extends RecipeDefinition<JoinRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {
    /**
     * Designer-side view of the payload; updateWithDefinition later reads these fields back
     * through the inherited config reference.
     */
    public static class Config extends RecipeConfig {
        /**
         * One entry per engine virtual input, in the same order, so list position i matches engine
         * table index i.
         */
        public List<JoinInput> joinInputs;
        /**
         * Join steps in payload order; each names its two sides by alias, not by index.
         */
        public List<JoinStep> joins;
        public FilterWithDistinctDefinition postFilter;
        public boolean autoCastInConditions;
        /** The {@code config.unmatchedOutputs} block, read from the unmatched-rows output roles (null if neither is set). */
        public UnmatchedOutputs unmatchedOutputs;

        /**
         * super(rp) runs first, so the inherited outputs map is in place when unmatchedOutputs is
         * read at the end of this constructor.
         */
        public Config(RecipeWithPayload rp) {
            super(rp);
            JoinRecipePayloadParams params = JSON.parse(rp.payload, JoinRecipePayloadParams.class);
            // If parsing yields null, an empty params object is used, so the null lists below
            // produce empty joinInputs and joins.
            if (params == null) {
                params = new JoinRecipePayloadParams();
            }

            // Aliases come from each input's alias when set, otherwise from the dataset name or the position. The
            // engine payload stores joins as int-indexed tables and per-column ColumnDesc entries. The designer in turn
            // uses aliases as strings for joins and a per-input `selectedColumns` list when `outputColumnsSelectionMode`
            // is MANUAL.

            List<String> aliases = synthesizeAliases(params);

            // Group the engine payload's `selectedColumns: ColumnDesc[]` by table, so that each input whose mode is
            // MANUAL gets its column list.

            Map<Integer, List<ColumnDesc>> selectedByTable = new HashMap<>();
            // Example: entries with table 0, 0 and 2 give the map {0: [two entries], 2: [one
            // entry]}; table 1 gets no key.
            if (params.selectedColumns != null) {
                for (ColumnDesc cd : params.selectedColumns) {
                    selectedByTable.computeIfAbsent(cd.table, k -> new ArrayList<>()).add(cd);
                }
            }

            joinInputs = new ArrayList<>();
            if (params.virtualInputs != null) {
                for (int i = 0; i < params.virtualInputs.size(); i++) {
					JoinRecipePayloadParams.InputDesc id = params.virtualInputs.get(i);
					JoinInput ji = new JoinInput();
					// aliases is built parallel to virtualInputs, so index i is always in range
					// here.
					ji.alias = aliases.get(i);
					ji.dataset = id.originLabel;

					ji.prefix = id.prefix;
					ji.preFilter = FilterWithDistinctDefinition.toDefinition(id.preFilter);
					ji.computedColumns = ComputedColumnDefinition.toDefinition(id.computedColumns);
					ji.outputColumnsSelectionMode = toOutputSelectionMode(id.outputColumnsSelectionMode);

					// selectedColumns stays null for ALL and AUTO_NON_CONFLICTING inputs, while a
					// MANUAL input with no stored columns gets an empty list;
					// applyOutputColumnsMode treats null and empty differently.
					if (ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
						List<ColumnDesc> cols = selectedByTable.getOrDefault(i, List.of());
						// Stream.toList yields an unmodifiable list, so code that replaces this
						// selection must assign a new list rather than add to this one.
						ji.selectedColumns = cols.stream()
							.map(cd -> new OutputColumn(cd.name, cd.alias))
							.toList();
					}

					joinInputs.add(ji);
				}
			}


            joins = new ArrayList<>();
            if (params.joins != null) {
                for (JoinRecipePayloadParams.JoinDesc jd : params.joins) {
                    // toJoinStep resolves table1 and table2 through the same aliases list, so each
                    // step names inputs by the aliases assigned just above.
                    joins.add(toJoinStep(jd, aliases));
                }
            }
            postFilter = FilterWithDistinctDefinition.toDefinition(params.postFilter);
            autoCastInConditions = params.enableAutoCastInJoinConditions;

            // Built from the output roles and not from the payload, so at read time it agrees with
            // config.outputs; validateUnmatchedOutputs reports when a later edit breaks that
            // agreement.
            unmatchedOutputs = readUnmatchedOutputs(outputs);
        }

        /** No-args constructor for deserialization. */
        protected Config() { }
    }

    /** Descriptor of a joinable input. */
    public static class JoinInput {
        /**
         * Must be non-blank and unique for validate to pass; join steps and aliasToIndex find
         * inputs by it.
         */
        public String alias;
        /**
         * Dataset ref; on update it must be among the recipe's main inputs, and it is also the key
         * used to match old engine descriptors.
         */
        public String dataset;
        public String prefix;  // optional column prefix
        public FilterWithDistinctDefinition preFilter;
        public List<ComputedColumnDefinition> computedColumns;
        /**
         * Null is read and written as AUTO_NON_CONFLICTING.
         */
        public OutputSelectionMode outputColumnsSelectionMode;
        /**
         * Read only in MANUAL mode; on update null keeps the payload's stored selection for this
         * input, while an empty list selects no columns.
         */
        public List<OutputColumn> selectedColumns;
    }

    public static class OutputColumn {
        /**
         * Must be non-blank for a MANUAL input to validate.
         */
        public String name;
        public String alias;  // optional column alias

        public OutputColumn() {}

        public OutputColumn(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }
    }

    /** One join step. */
    public static class JoinStep {
        public String left; // Alias of the left input
        public String right; // Alias of the input to join
        /**
         * Null is treated as LEFT both when validating and when writing the payload.
         */
        public JoinType type;
        /**
         * Null counts as NONE for CROSS and AND otherwise during validation; NONE and null are
         * both written to the engine as AND.
         */
        public ConditionsKind conditionsMode;
        /**
         * Converted in order to the engine's on list; null and empty both write an empty list.
         */
        public List<JoinCondition> conditions;
        /**
         * Only accepted by validate when conditionsMode is CUSTOM_SQL.
         */
        public String customSqlCondition;
        /**
         * Null means no limit and is written as a disabled engine limit.
         */
        public RightLimit rightLimit;
    }

    /** One "on" condition */
    public static class JoinCondition {
        public String leftColumn;
        public String rightColumn;
        /**
         * Null is written as EQ; the names must match the engine MatchingType constants because
         * conversion goes through valueOf on the name.
         */
        public MatchingKind matchingType;
        /**
         * Only TRUE or null after a read; null and FALSE both write false.
         */
        public Boolean caseInsensitive;
        public Boolean normalizeText;
        /**
         * Null when the engine value is 0; only written when non-null.
         */
        public Integer maxDistance;
        public Integer maxMatches;      // N, for K_NEAREST / K_NEAREST_INFERIOR
        public String dateDiffUnit;     // DAY by default
        public Long windowFrom;         // WITHIN_WINDOW_OF lower bound
        public Long windowTo;           // WITHIN_WINDOW_OF upper bound
    }

    /** Shapes how we deal with several right side candidates. */
    public static class RightLimit {
        public int maxMatches; // value of N, must be > 0
        /**
         * Null fails validation, but is written as KEEP_ALL.
         */
        public SelectionKind type;
        public String decisionColumn;   // required for KEEP_LARGEST / KEEP_SMALLEST
        public boolean strict;
    }

     /** The join recipe's {@code config.unmatchedOutputs} block. */
    public static class UnmatchedOutputs {
        /**
         * Trimmed and compared with the first item of the UNMATCHED_ROWS_LEFT output role during
         * validation.
         */
        public String leftDataset;
        public String rightDataset;
    }

    /**
     * NONE has no engine counterpart and is written as AND; on read, CROSS steps always come back
     * as NONE, whatever mode is stored.
     */
    public enum ConditionsKind {
        /** CROSS joins only (no conditions). */
        NONE,
        /** All conditions must match (logical AND). */
        AND,
        /** At least one condition must match (logical OR). */
        OR,
        /** Raw SQL expression evaluated as the join predicate. */
        CUSTOM_SQL,
        /** The engine joins on every column pair sharing the same name between the two inputs (SQL NATURAL JOIN). */
        NATURAL
    }

    /**
     * Constant names double as engine MatchingType names; converting in either direction uses
     * valueOf on the name, which throws IllegalArgumentException when a name has no counterpart.
     */
    public enum MatchingKind {
        EQ, NE, LT, LTE, GT, GTE,
        CONTAINS, STARTS_WITH,
        WITHIN_RANGE,
        /** Date window bounded by {@code windowFrom} and {@code windowTo}. */
        WITHIN_WINDOW_OF,
        /** K nearest matches, K given by {@code maxMatches}. */
        K_NEAREST,
        /** Variant of {@code K_NEAREST}, also using {@code maxMatches}. */
        K_NEAREST_INFERIOR
    }

    /**
     * Also converted by name to and from the engine selection type, with the same valueOf rule.
     */
    public enum SelectionKind { KEEP_ALL, KEEP_LARGEST, KEEP_SMALLEST }

    /**
     * Mapped explicitly to the engine's output-columns mode in both directions.
     */
    public enum OutputSelectionMode { ALL, AUTO_NON_CONFLICTING, MANUAL }

    public JoinRecipeDefinition(RecipeWithPayload recipeWithPayload) {
        super(recipeWithPayload);
    }

    @Override
    protected Config createConfig(RecipeWithPayload recipeWithPayload) {
        return new Config(recipeWithPayload);
    }

    /**
     * Collects every problem instead of stopping at the first, except that a null joinInputs
     * returns at once and skips the join, column and unmatched-output checks. Messages carry the
     * JSON path, e.g. "config.joins[1].conditions[0]".
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (config.joinInputs == null) {
            errors.add("Missing 'joinInputs'.");
            return errors;
        }

        // Input presence / basic fields.
        Set<String> aliases = new HashSet<>();
        for (int i = 0; i < config.joinInputs.size(); i++) {
            JoinInput ji = config.joinInputs.get(i);
            String path = "config.joinInputs[" + i + "]";
            if (ji == null) {
                errors.add("Null entry in " + path + ".");
                continue;
            }
            if (StringUtils.isBlank(ji.alias)) {
                errors.add("Missing or empty 'alias' in " + path + ".");
            } else if (!aliases.add(ji.alias)) {
                errors.add("Duplicate alias '" + ji.alias + "' in " + path + ". Aliases must be unique.");
            }
            if (StringUtils.isBlank(ji.dataset)) {
                errors.add("Missing or empty 'dataset' in " + path + ".");
            }
            if (ji.computedColumns != null) {
                errors.addAll(ComputedColumnDefinition.validate(ji.computedColumns,
                    path + ".computedColumns"));
            }
        }

        // Join presence / alias references / conditions.
        if (config.joins != null) {
            for (int i = 0; i < config.joins.size(); i++) {
                JoinStep step = config.joins.get(i);
                String path = "config.joins[" + i + "]";
                // The alias set must be complete before this point, which is why inputs are
                // checked first.
                errors.addAll(validateJoinStep(step, path, aliases));
            }
        }

        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); i++) {
                JoinInput ji = config.joinInputs.get(i);
                // Only MANUAL inputs with a non-null list are checked; a null entry in the list is
                // reported the same way as a blank name.
                if (ji != null && ji.selectedColumns != null && ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                    for (int j = 0; j < ji.selectedColumns.size(); j++) {
                        OutputColumn oc = ji.selectedColumns.get(j);
                        if (oc == null || StringUtils.isBlank(oc.name)) {
                            errors.add("Missing or empty 'name' in config.joinInputs[" + i + "].selectedColumns[" + j + "].");
                        }
                    }
                }
            }
        }

        // Unmatched outputs.
        errors.addAll(validateUnmatchedOutputs());

        return errors;
    }

    /**
     * Checks one step against the known aliases and returns its messages, or one message for a
     * null step.
     */
    private static List<String> validateJoinStep(JoinStep step, String path, Set<String> aliases) {
        List<String> errors = new ArrayList<>();
        if (step == null) {
            errors.add("Null entry in " + path + ".");
            return errors;
        }
        // A null alias also lands here and prints as 'null' in the message.
        if (StringUtils.isBlank(step.left) || !aliases.contains(step.left)) {
            errors.add("Unknown or missing 'left' alias '" + step.left + "' in " + path + ".");
        }
        if (StringUtils.isBlank(step.right) || !aliases.contains(step.right)) {
            errors.add("Unknown or missing 'right' alias '" + step.right + "' in " + path + ".");
        }
        // Runs even when both aliases are unknown, so one step can produce three alias messages.
        if (step.left != null && step.left.equals(step.right)) {
            errors.add("'left' and 'right' aliases must differ in " + path + ".");
        }

        // These defaults mirror what toJoinDesc writes: a step with null type and null mode counts
        // as LEFT with AND, and so needs at least one condition.
        JoinType type = step.type != null ? step.type : JoinType.LEFT;
        ConditionsKind mode = step.conditionsMode != null ? step.conditionsMode
            : (step.type == JoinType.CROSS ? ConditionsKind.NONE : ConditionsKind.AND);
        boolean hasConditions = step.conditions != null && !step.conditions.isEmpty();
        boolean hasCustomSql = StringUtils.isNotBlank(step.customSqlCondition);

        // CROSS is tested first, so a CROSS step with mode CUSTOM_SQL gets only the CROSS
        // messages, not the CUSTOM_SQL ones.
        if (type == JoinType.CROSS) {
            // No conditions allowed.
            if (mode != ConditionsKind.NONE) {
                errors.add("CROSS join must have conditionMode set to NONE in " + path + ".");
            }
            if (hasConditions) {
                errors.add("CROSS join must have no conditions in " + path + ".");
            }
            if (hasCustomSql) {
                errors.add("CROSS join must not set 'customSqlCondition' in " + path + ".");
            }
        } else if (mode == ConditionsKind.CUSTOM_SQL) {
            // Empty conditions and customSqlCondition set
            if (!hasCustomSql) {
                errors.add("Missing 'customSqlCondition' in " + path + " when conditionsMode is CUSTOM_SQL.");
            }
            if (hasConditions) {
                errors.add("'conditions' must be empty in " + path + " when conditionsMode is CUSTOM_SQL.");
            }
        } else if (mode == ConditionsKind.OR || mode == ConditionsKind.AND) {
            // At least one condition required
            if (!hasConditions) {
                errors.add("Missing or empty 'conditions' in " + path + " (required for AND/OR).");
            }
            if (hasCustomSql) {
                errors.add("'customSqlCondition' must be empty in " + path + " unless conditionsMode is CUSTOM_SQL.");
            }
        } else if (mode == ConditionsKind.NATURAL) {
            if (hasConditions) {
                errors.add("Join with 'conditionMode' set to NATURAL must have no conditions in " + path + ".");
            }
            if (hasCustomSql) {
                errors.add("Join with 'conditionMode' set to NATURAL must not set 'customSqlCondition' in " + path + ".");
            }
        } else if (mode == ConditionsKind.NONE) {
            // Reached only when a non-CROSS step has its mode set explicitly to NONE.
            errors.add("Incompatible `conditionMode` and `type` values found in " + path + ": Only CROSS joins can have conditionMode set to NONE.");
        }

        // Column checks run whatever the mode, so a CROSS step with incomplete conditions reports
        // both the mode error and these.
        if (step.conditions != null) {
            for (int j = 0; j < step.conditions.size(); j++) {
                JoinCondition c = step.conditions.get(j);
                String cPath = path + ".conditions[" + j + "]";
                if (c == null) {
                    errors.add("Null condition in " + cPath + ".");
                    continue;
                }
                if (StringUtils.isBlank(c.leftColumn)) {
                    errors.add("Missing or empty 'leftColumn' in " + cPath + ".");
                }
                if (StringUtils.isBlank(c.rightColumn)) {
                    errors.add("Missing or empty 'rightColumn' in " + cPath + ".");
                }
                if (c.matchingType == MatchingKind.WITHIN_WINDOW_OF) {
                    if (c.windowFrom == null || c.windowTo == null) {
                        errors.add("WITHIN_WINDOW_OF requires 'windowFrom' and 'windowTo' in " + cPath + ".");
                    }
                }
                // Both K-nearest kinds share one message that names K_NEAREST.
                if ((c.matchingType == MatchingKind.K_NEAREST || c.matchingType == MatchingKind.K_NEAREST_INFERIOR)
                        && (c.maxMatches == null || c.maxMatches <= 0)) {
                    errors.add("K_NEAREST requires a positive 'maxMatches' in " + cPath + ".");
                }
            }
        }

        if (step.rightLimit != null) {
            RightLimit rl = step.rightLimit;
            String rlPath = path + ".rightLimit";
            // maxMatches is a primitive int, so an omitted value arrives as 0 and fails this
            // check.
            if (rl.maxMatches <= 0) {
                errors.add("'maxMatches' must be positive in " + rlPath + ".");
            }
            if (rl.type == null) {
                errors.add("Missing 'type' in " + rlPath + ".");
            } else if ((rl.type == SelectionKind.KEEP_LARGEST || rl.type == SelectionKind.KEEP_SMALLEST)
                    && StringUtils.isBlank(rl.decisionColumn)) {
                errors.add("'decisionColumn' is required when type is KEEP_LARGEST or KEEP_SMALLEST in " + rlPath + ".");
            }
        }
        return errors;
    }

    /**
     * Compares the unmatchedOutputs block with the output roles, then checks the block against the
     * join steps.
     */
    private List<String> validateUnmatchedOutputs() {
        List<String> errors = new ArrayList<>();
        String outputLeft = getUnaryOutputRoleRef(config.outputs, JoinOutputRole.UNMATCHED_ROWS_LEFT.name);
        String outputRight = getUnaryOutputRoleRef(config.outputs, JoinOutputRole.UNMATCHED_ROWS_RIGHT.name);
        // trimToNull makes a blank value equal to an absent role, e.g. leftDataset "  " with no
        // UNMATCHED_ROWS_LEFT role raises no sync error.
        String pivotLeft = config.unmatchedOutputs != null ? StringUtils.trimToNull(config.unmatchedOutputs.leftDataset) : null;
        String pivotRight = config.unmatchedOutputs != null ? StringUtils.trimToNull(config.unmatchedOutputs.rightDataset) : null;

        if (!Objects.equals(pivotLeft, outputLeft)) {
            errors.add("config.unmatchedOutputs.leftDataset ('" + pivotLeft + "') and config.outputs role '"
                + JoinOutputRole.UNMATCHED_ROWS_LEFT.name + "' ('" + outputLeft + "') are out of sync.");
        }
        if (!Objects.equals(pivotRight, outputRight)) {
            errors.add("config.unmatchedOutputs.rightDataset ('" + pivotRight + "') and config.outputs role '"
                + JoinOutputRole.UNMATCHED_ROWS_RIGHT.name + "' ('" + outputRight + "') are out of sync.");
        }

        // Without the block nothing more is checked; a role set without the block is already
        // reported as out of sync above.
        if (config.unmatchedOutputs == null) return errors;

        // Compatibility is checked against the type of the first join step.
        JoinType joinType = null;
        // joinType stays null with no joins, but a set dataset never reaches the compatibility
        // checks in that case, because the exactly-one-step check returns first.
        if (config.joins != null && !config.joins.isEmpty()) {
            joinType = config.joins.get(0).type != null ? config.joins.get(0).type : JoinType.LEFT;
        }

        // Example: two join steps with rightDataset set return only this message and skip the
        // join-type checks.
        if ((StringUtils.isNotBlank(config.unmatchedOutputs.leftDataset)
                || StringUtils.isNotBlank(config.unmatchedOutputs.rightDataset))
                && (config.joins == null || config.joins.size() != 1)) {
            errors.add("config.unmatchedOutputs requires exactly one join step.");
            return errors;
        }

        if (StringUtils.isNotBlank(config.unmatchedOutputs.leftDataset)
                && !JoinOutputRole.UNMATCHED_ROWS_LEFT.isCompatibleWithJoinType(joinType)) {
            errors.add("config.unmatchedOutputs.leftDataset is incompatible with join type " + joinType + ".");
        }
        if (StringUtils.isNotBlank(config.unmatchedOutputs.rightDataset)
                && !JoinOutputRole.UNMATCHED_ROWS_RIGHT.isCompatibleWithJoinType(joinType)) {
            errors.add("config.unmatchedOutputs.rightDataset is incompatible with join type " + joinType + ".");
        }
        return errors;
    }

    /**
     * Runs the base update first, then rebuilds the payload from config. The payload is reparsed
     * here instead of reusing read-time state, so payload fields this method does not assign keep
     * their parsed values. Nothing is stored until the final assignment, so an exception midway
     * leaves the payload text unchanged.
     */
    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        JoinRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, JoinRecipePayloadParams.class);
        if (params == null) {
            params = new JoinRecipePayloadParams();
        }

        // Kept apart because params.virtualInputs is replaced below, and the selected-column remap
        // still needs the old slot numbers.
        List<JoinRecipePayloadParams.InputDesc> oldVirtualInputs = params.virtualInputs != null
            ? params.virtualInputs : new ArrayList<>();
        // Engine-level position (the engine's `index` field) of each joinInput, derived from the recipe-level position

        List<String> recipeMainInputRefs = getMainInputRefs(recipeWithPayload);

        List<JoinRecipePayloadParams.InputDesc> newVirtualInputs = new ArrayList<>();
        // Shared across iterations so that each old descriptor is reused by at most one joinInput.
        Set<Integer> reusedOldIndices = new HashSet<>();
        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); i++) {
                JoinInput pi = config.joinInputs.get(i);
                // A reused descriptor keeps any fields not assigned below; the assigned ones are
                // overwritten from the designer view.
                JoinRecipePayloadParams.InputDesc id = reuseOrCreateInputDesc(pi, i, oldVirtualInputs, reusedOldIndices);
                id.alias = pi.alias;
                id.originLabel = pi.dataset;
                id.prefix = pi.prefix;
                id.preFilter = FilterWithDistinctDefinition.fromDefinition(pi.preFilter);
                id.computedColumns = ComputedColumnDefinition.fromDefinition(pi.computedColumns);
                // `index` must point at the input's position among the recipe's main inputs, not its array slot inside
                // joinInputs[].

                int recipeIndex = recipeMainInputRefs.indexOf(pi.dataset);
                // The exception ends the update before the payload is reassigned.
                if (recipeIndex < 0) {
                    throw new RuntimeException("joinInputs[" + i + "].dataset '" + pi.dataset
                        + "' is not a recipe input. Add it via /config/inputs/main/items/- before "
                        + "referencing it from /config/joinInputs.");
                }
                id.index = recipeIndex;
                newVirtualInputs.add(id);
            }
        }
        params.virtualInputs = newVirtualInputs;
        // Stored selected columns are renumbered from old slots to the new joinInputs slots; columns of
        // dropped inputs are discarded.
        if (params.selectedColumns != null) {
            List<ColumnDesc> remapped = new ArrayList<>();
            for (ColumnDesc cd : params.selectedColumns) {
                // Indexes outside the old list cannot be mapped and are dropped.
                if (cd.table < 0 || cd.table >= oldVirtualInputs.size()) continue;
                JoinRecipePayloadParams.InputDesc old = oldVirtualInputs.get(cd.table);
                for (int k = 0; k < newVirtualInputs.size(); k++) {
                    // The identity test finds where a reused old descriptor landed; each old
                    // descriptor is reused at most once, so at most one k matches. Example: old
                    // [A, B] reordered to [B, A] moves a column of table 0 to table 1, and a
                    // column of a dropped input finds no match.
                    if (newVirtualInputs.get(k) == old) remapped.add(new ColumnDesc(k, cd.name, cd.alias));
                }
            }
            params.selectedColumns = remapped;
        }

        // Index i equals the engine table index because newVirtualInputs was built in joinInputs
        // order; a repeated alias overwrites the earlier entry.
        Map<String, Integer> aliasToIndex = new HashMap<>();
        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); i++) {
                String alias = config.joinInputs.get(i).alias;
                if (alias != null) aliasToIndex.put(alias, i);
            }
        }
        params.joins = new ArrayList<>();
        if (config.joins != null) {
            for (JoinStep step : config.joins) {
                // resolveAlias throws on an unknown alias, which ends the update.
                params.joins.add(toJoinDesc(step, aliasToIndex));
            }
        }

        // Must run after the remap: for MANUAL inputs with a null selectedColumns it copies the
        // remapped entries by their new index, then replaces the whole list.
        applyOutputColumnsMode(params, config.joinInputs);

        params.postFilter = FilterWithDistinctDefinition.fromDefinition(config.postFilter);
        params.enableAutoCastInJoinConditions = config.autoCastInConditions;
        // The `unmatchedOutputs` block mirrors `config.outputs`; it is not written to the payload.

        recipeWithPayload.payload = JSON.pretty(params);
    }

    /**
     * Two passes. The fast path keeps the descriptor at the same position when its originLabel
     * still matches; otherwise the first unused old descriptor on the same dataset is taken, and
     * with none a fresh InputDesc is returned. Example: old [A, B], new [B, A]: position 0 misses
     * A and falls back to slot 1; position 1 skips used slot 1 and takes slot 0. Two inputs on the
     * same dataset claim distinct old slots in order.
     */
    private static JoinRecipePayloadParams.InputDesc reuseOrCreateInputDesc(JoinInput pi, int position,
                                                    List<JoinRecipePayloadParams.InputDesc> oldInputs,
                                                    Set<Integer> reusedIndices) {
        // Fast path: identity by position.
        if (position < oldInputs.size() && !reusedIndices.contains(position)) {
            JoinRecipePayloadParams.InputDesc candidate = oldInputs.get(position);
            if (Objects.equals(pi.dataset, candidate.originLabel)) {
                reusedIndices.add(position);
                return candidate;
            }
        }
        // Fallback: any unused old slot whose originLabel matches pi.dataset.
        for (int j = 0; j < oldInputs.size(); j++) {
            if (!reusedIndices.contains(j) && Objects.equals(pi.dataset, oldInputs.get(j).originLabel)) {
                reusedIndices.add(j);
                return oldInputs.get(j);
            }
        }
        return new JoinRecipePayloadParams.InputDesc();
    }

    /** Returns the distinct dataset refs of the recipe's main-role inputs, in positional order. */
    private static List<String> getMainInputRefs(RecipeWithPayload rp) {
        List<String> refs = new ArrayList<>();
        List<SerializedRecipe.RecipeInput> mainInputs = rp.recipe.getInputsForRole("main");
        // With no main role the list is empty, so every dataset lookup in updateWithDefinition
        // then throws.
        if (mainInputs == null) return refs;
        for (SerializedRecipe.RecipeInput input : mainInputs) {
            // Repeats and null refs are skipped, so indexes count distinct refs only.
            if (input.ref != null && !refs.contains(input.ref)) refs.add(input.ref);
        }
        return refs;
    }

    /**
     * Returns null when neither role has an item, so unmatchedOutputs is absent unless a role is
     * set.
     */
    private static UnmatchedOutputs readUnmatchedOutputs(Map<String, SerializedRecipe.OutputRole> outputs) {
        String leftDataset = getUnaryOutputRoleRef(outputs, JoinOutputRole.UNMATCHED_ROWS_LEFT.name);
        String rightDataset = getUnaryOutputRoleRef(outputs, JoinOutputRole.UNMATCHED_ROWS_RIGHT.name);
        if (leftDataset == null && rightDataset == null) return null;
        UnmatchedOutputs unmatched = new UnmatchedOutputs();
        unmatched.leftDataset = leftDataset;
        unmatched.rightDataset = rightDataset;
        return unmatched;
    }

    /**
     * Reads only the first item of the role; a null map, a missing role or an empty item list
     * gives null.
     */
    private static String getUnaryOutputRoleRef(Map<String, SerializedRecipe.OutputRole> outputs, String roleName) {
        if (outputs == null) return null;
        SerializedRecipe.OutputRole role = outputs.get(roleName);
        if (role == null || role.items == null || role.items.isEmpty()) return null;
        return role.items.get(0).ref;
    }

    /**
     * Produces one unique alias per engine input, in order. An explicit alias wins, otherwise the
     * short dataset name, otherwise "input_" plus the position. Example: labels "p.orders",
     * "orders" and another "orders" with blank aliases give "orders", "orders_2" and "orders_3",
     * since suffixes are tried upward from 2.
     */
    private static List<String> synthesizeAliases(JoinRecipePayloadParams params) {
        List<String> aliases = new ArrayList<>();
        if (params.virtualInputs == null) return aliases;
        Set<String> used = new HashSet<>();
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinRecipePayloadParams.InputDesc id = params.virtualInputs.get(i);
            String candidate = StringUtils.isNotBlank(id.alias) ? id.alias
                : shortName(id.originLabel);
            if (StringUtils.isBlank(candidate)) candidate = "input_" + i;
            if (!used.add(candidate)) {
                int n = 2;
                while (!used.add(candidate + "_" + n)) n++;
                candidate = candidate + "_" + n;
            }
            aliases.add(candidate);
        }
        return aliases;
    }

    /**
     * Keeps the text after the last dot, e.g. "a.b.c" gives "c"; a label ending in a dot gives an
     * empty string, which then falls back to the input_ name.
     */
    private static String shortName(String originLabel) {
        if (originLabel == null) return null;
        int dot = originLabel.lastIndexOf('.');
        return dot >= 0 ? originLabel.substring(dot + 1) : originLabel;
    }

    private static JoinStep toJoinStep(JoinRecipePayloadParams.JoinDesc jd, List<String> aliases) {
        JoinStep step = new JoinStep();
        // aliasAt returns null for an index outside the list, which validate then reports as an
        // unknown alias.
        step.left = aliasAt(aliases, jd.table1);
        step.right = aliasAt(aliases, jd.table2);
        step.type = jd.type;
        step.conditionsMode = toConditionsKind(jd.conditionsMode, jd.type);
        step.customSqlCondition = jd.customSQLCondition;
        // conditions stays null when the engine list is null or empty.
        if (jd.on != null && !jd.on.isEmpty()) {
            step.conditions = new ArrayList<>();
            for (JoinRecipePayloadParams.MatchingCondition mc : jd.on) {
                step.conditions.add(toJoinCondition(mc));
            }
        }
        step.rightLimit = toRightLimit(jd.rightLimit);
        return step;
    }

    private static String aliasAt(List<String> aliases, int index) {
        return index >= 0 && index < aliases.size() ? aliases.get(index) : null;
    }

    private static ConditionsKind toConditionsKind(ConditionsMode mode, JoinType joinType) {
        if (joinType == JoinType.CROSS) return ConditionsKind.NONE;
        // A step with no stored mode reads as AND.
        if (mode == null) return ConditionsKind.AND;
        return switch (mode) {
            case AND -> ConditionsKind.AND;
            case OR -> ConditionsKind.OR;
            case CUSTOM -> ConditionsKind.CUSTOM_SQL;
            case NATURAL -> ConditionsKind.NATURAL;
        };
    }

    private static JoinCondition toJoinCondition(JoinRecipePayloadParams.MatchingCondition mc) {
        JoinCondition c = new JoinCondition();
        c.leftColumn = mc.column1 != null ? mc.column1.name : null;
        c.rightColumn = mc.column2 != null ? mc.column2.name : null;
        // Converted by name through valueOf; a missing engine type reads as EQ.
        c.matchingType = mc.type != null ? MatchingKind.valueOf(mc.type.name()) : MatchingKind.EQ;
        // false becomes null, so only non-default flags show in the designer view.
        c.caseInsensitive = mc.caseInsensitive ? Boolean.TRUE : null;
        c.normalizeText = mc.normalizeText ? Boolean.TRUE : null;
        // 0 is read as unset and leaves maxDistance null.
        if (mc.maxDistance != 0) c.maxDistance = mc.maxDistance;
        if (c.matchingType == MatchingKind.K_NEAREST || c.matchingType == MatchingKind.K_NEAREST_INFERIOR) {
            // K_NEAREST_* carry their N in `maxMatches` engine-side (`MatchingCondition.maxMatches`)
            c.maxMatches = mc.maxMatches;
        }
        // A blank unit or DAY leaves dateDiffUnit null.
        if (StringUtils.isNotBlank(mc.dateDiffUnit) && !"DAY".equals(mc.dateDiffUnit)) {
            c.dateDiffUnit = mc.dateDiffUnit;
        }
        if (c.matchingType == MatchingKind.WITHIN_WINDOW_OF) {
            c.windowFrom = mc.windowFrom;
            c.windowTo = mc.windowTo;
        }
        return c;
    }

    private static RightLimit toRightLimit(JoinRecipePayloadParams.RightLimitDesc rl) {
        // An absent or disabled engine limit reads as null, the inverse of toRightLimitDesc.
        if (rl == null || !rl.enabled) return null;
        RightLimit out = new RightLimit();
        out.maxMatches = rl.maxMatches;
        // A missing engine type reads as KEEP_ALL.
        out.type = rl.type != null ? SelectionKind.valueOf(rl.type.name()) : SelectionKind.KEEP_ALL;
        out.decisionColumn = rl.decisionColumn != null ? rl.decisionColumn.name : null;
        out.strict = rl.strict;
        return out;
    }


	private static OutputSelectionMode toOutputSelectionMode(JoinInputDescBase.OutputColumnsSelectionMode mode) {
		// A missing engine mode reads as AUTO_NON_CONFLICTING.
		if (mode == null) return OutputSelectionMode.AUTO_NON_CONFLICTING;
		return switch (mode) {
			case ALL -> OutputSelectionMode.ALL;
			case AUTO_NON_CONFLICTING -> OutputSelectionMode.AUTO_NON_CONFLICTING;
			case MANUAL -> OutputSelectionMode.MANUAL;
		};
	}

    // ---- Designer→engine helpers ----

    private static JoinRecipePayloadParams.JoinDesc toJoinDesc(JoinStep step, Map<String, Integer> aliasToIndex) {
        JoinRecipePayloadParams.JoinDesc jd = new JoinRecipePayloadParams.JoinDesc();
        // Both indexes come from aliasToIndex; the conditions and the decision column below are
        // tied to these table numbers.
        jd.table1 = resolveAlias(step.left, aliasToIndex);
        jd.table2 = resolveAlias(step.right, aliasToIndex);
        jd.type = step.type != null ? JoinType.valueOf(step.type.name()) : JoinType.LEFT;
        // A CROSS step is stored with AND here and reads back as NONE because of its type.
        jd.conditionsMode = fromConditionsKind(step.conditionsMode);
        jd.customSQLCondition = step.customSqlCondition;
        // Always a non-null list, empty when the step has no conditions.
        jd.on = new ArrayList<>();
        if (step.conditions != null) {
            for (JoinCondition c : step.conditions) {
                jd.on.add(toMatchingCondition(c, jd.table1, jd.table2));
            }
        }
        jd.rightLimit = toRightLimitDesc(step.rightLimit, jd.table2);
        return jd;
    }

    private static int resolveAlias(String alias, Map<String, Integer> aliasToIndex) {
        // Null aliases are never put into the map, so a null side also lands in the throw below.
        Integer idx = aliasToIndex.get(alias);
        if (idx == null) {
            throw new RuntimeException("Unknown joinInput alias: '" + alias + "'.");
        }
        return idx;
    }

    private static ConditionsMode fromConditionsKind(ConditionsKind mode) {
        if (mode == null) return ConditionsMode.AND;
        return switch (mode) {
            case NONE -> ConditionsMode.AND;
            case AND -> ConditionsMode.AND;
            case OR -> ConditionsMode.OR;
            case CUSTOM_SQL -> ConditionsMode.CUSTOM;
            case NATURAL -> ConditionsMode.NATURAL;
        };
    }

    private static JoinRecipePayloadParams.MatchingCondition toMatchingCondition(JoinCondition c, int leftTable, int rightTable) {
        JoinRecipePayloadParams.MatchingCondition mc = new JoinRecipePayloadParams.MatchingCondition();
        // The left column is bound to the left table and the right to the right table, e.g.
        // aliases at indexes 0 and 2 give ColumnDesc(0, leftColumn) and ColumnDesc(2,
        // rightColumn).
        mc.column1 = new ColumnDesc(leftTable, c.leftColumn);
        mc.column2 = new ColumnDesc(rightTable, c.rightColumn);
        mc.type = c.matchingType != null ? JoinRecipePayloadParams.MatchingType.valueOf(c.matchingType.name())
            : JoinRecipePayloadParams.MatchingType.EQ;
        mc.caseInsensitive = Boolean.TRUE.equals(c.caseInsensitive);
        mc.normalizeText = Boolean.TRUE.equals(c.normalizeText);
        // Null designer values are skipped, so these fields keep whatever a new MatchingCondition
        // starts with.
        if (c.maxDistance != null) mc.maxDistance = c.maxDistance;
        if (c.maxMatches != null) mc.maxMatches = c.maxMatches;
        if (StringUtils.isNotBlank(c.dateDiffUnit)) mc.dateDiffUnit = c.dateDiffUnit;
        if (c.windowFrom != null) mc.windowFrom = c.windowFrom;
        if (c.windowTo != null) mc.windowTo = c.windowTo;
        return mc;
    }

    private static JoinRecipePayloadParams.RightLimitDesc toRightLimitDesc(RightLimit rl, int rightTable) {
        JoinRecipePayloadParams.RightLimitDesc out = new JoinRecipePayloadParams.RightLimitDesc();
        // A missing limit is written as disabled; its other fields stay as constructed.
        if (rl == null) {
            out.enabled = false;
            return out;
        }
        out.enabled = true;
        out.maxMatches = rl.maxMatches;
        out.strict = rl.strict;
        out.type = rl.type != null ? JoinRecipePayloadParams.SelectionType.valueOf(rl.type.name())
            : JoinRecipePayloadParams.SelectionType.KEEP_ALL;
        // The decision column always belongs to the right input; a blank name leaves it unset.
        if (StringUtils.isNotBlank(rl.decisionColumn)) {
            out.decisionColumn = new ColumnDesc(rightTable, rl.decisionColumn);
        }
        return out;
    }

    /**
     * Rebuilds params.selectedColumns from scratch and sets each engine input's mode. Only MANUAL
     * inputs contribute: an explicit list becomes ColumnDesc entries with table i, and a null list
     * keeps the existing entries whose table is i. Selections of non-MANUAL inputs are dropped.
     * Example: input 1 in MANUAL with [("id", null)] yields ColumnDesc(1, "id", null).
     */
    private static void applyOutputColumnsMode(JoinRecipePayloadParams params,
                                               List<JoinInput> joinInputs) {
        if (joinInputs == null || params.virtualInputs == null) return;
        List<ColumnDesc> result = new ArrayList<>();
        for (int i = 0; i < joinInputs.size(); i++) {
            JoinInput ji = joinInputs.get(i);
            // The bound check keeps a shorter virtualInputs list from throwing.
            if (i < params.virtualInputs.size()) {
                params.virtualInputs.get(i).outputColumnsSelectionMode = toEngineMode(ji.outputColumnsSelectionMode);
            }
            if (ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                if (ji.selectedColumns == null) {
                    // No columns given: keep the payload's existing selection for this input
                    int tableIdx = i;
                    if (params.selectedColumns != null) {
                        // tableIdx copies i into an effectively final local so the lambda can use
                        // it.
                        params.selectedColumns.stream().filter(cd -> cd.table == tableIdx)
                            .forEach(result::add);
                    }
                } else {
                    for (OutputColumn oc : ji.selectedColumns) {
                        result.add(new ColumnDesc(i, oc.name, oc.alias));
                    }
                }
            }
        }
        params.selectedColumns = result;
    }

    private static JoinInputDescBase.OutputColumnsSelectionMode toEngineMode(OutputSelectionMode mode) {
        // A null designer mode is written as AUTO_NON_CONFLICTING, matching the read default.
        if (mode == null) return JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
        return switch (mode) {
            case ALL -> JoinInputDescBase.OutputColumnsSelectionMode.ALL;
            case AUTO_NON_CONFLICTING -> JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
            case MANUAL -> JoinInputDescBase.OutputColumnsSelectionMode.MANUAL;
        };
    }

}
