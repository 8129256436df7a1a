/*
 * Converts a geo-join recipe's JSON payload into an alias-based config and writes that config back
 * into the payload. The Config constructor parses the payload and gives each virtual input a
 * unique alias. It then rewrites the table indices used by joins and selected columns as those
 * aliases. validate() checks an edited config and returns a list of messages.
 * updateWithDefinition() resolves the aliases back to positions and reuses existing input
 * descriptors that match by dataset. It links each input to its place among the recipe's main
 * inputs and stores the result as pretty JSON.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams.DistanceUnit;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams.MatchingType;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.utils.JSON;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Recipe definition whose config type is Config, updated through the generic recipe update
 * context.
 */
public class GeoJoinRecipeDefinition extends RecipeDefinition<GeoJoinRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext  > {

    /**
     * Editable view of the payload in which join sides and selected columns are keyed by alias
     * rather than by table index. The position of an entry in joinInputs becomes its table index
     * when the view is written back.
     */
    public static class Config extends RecipeConfig {
        public List<JoinInput> joinInputs;
        public List<JoinStep> joins;
        public FilterWithDistinctDefinition postFilter;

        public Config(RecipeWithPayload rp) {
            super(rp);

            GeoJoinRecipePayloadParams params = JSON.parse(rp.payload, GeoJoinRecipePayloadParams.class);
            // When parsing yields null, a fresh params object is used, so an empty payload
            // produces empty joinInputs and joins and a postFilter converted from the default.
            if (params == null) {
                params = new GeoJoinRecipePayloadParams();
            }

            // The aliases are positional: aliases.get(i) belongs to virtualInputs[i], which lets
            // the loops below and toJoinStep turn table numbers into aliases.
            List<String> aliases = synthesizeAliases(params);

            // group selected columns by table index
            Map<Integer, List<ColumnDesc>> selectedByTable = new HashMap<>();
            if (params.selectedColumns != null) {
                for (ColumnDesc cd : params.selectedColumns) {
                    // cd.table is a position in virtualInputs. Grouping by it lets each MANUAL
                    // input collect its own columns in one lookup.
                    selectedByTable.computeIfAbsent(cd.table, k -> new ArrayList<>()).add(cd);
                }
            }

            joinInputs = new ArrayList<>();
            if (params.virtualInputs != null) {
                for (int i = 0; i < params.virtualInputs.size(); i++) {
                    JoinInputDescBase id = params.virtualInputs.get(i);
                    JoinInput ji = new JoinInput();
                    // The synthesized alias is used instead of id.alias directly, so blank or
                    // clashing stored aliases still give distinct names here.
                    ji.alias = aliases.get(i);
                    ji.dataset = id.originLabel;
                    ji.prefix = id.prefix;
                    ji.preFilter = FilterWithDistinctDefinition.toDefinition(id.preFilter);
                    ji.computedColumns = ComputedColumnDefinition.toDefinition(id.computedColumns);
                    ji.outputColumnsSelectionMode = toOutputSelectionMode(id.outputColumnsSelectionMode);
                    // selectedColumns is filled only for MANUAL inputs and stays null for the
                    // other modes. A MANUAL input with no stored columns gets an empty list, not
                    // null.
                    if (ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                        List<ColumnDesc> cols = selectedByTable.getOrDefault(i, List.of());
                        ji.selectedColumns = cols.stream()
                                .map(cd -> new OutputColumn(cd.name, cd.alias))
                                .toList();
                    }
                    joinInputs.add(ji);
                }
            }

            joins = new ArrayList<>();
            if (params.joins != null) {
                for (GeoJoinRecipePayloadParams.JoinDesc jd : params.joins) {
                    // A table number outside the virtual inputs becomes a null alias, which
                    // validate() later reports as unknown.
                    joins.add(toJoinStep(jd, aliases));
                }
            }

            postFilter = FilterWithDistinctDefinition.toDefinition(params.postFilter);
        }

        protected Config() {
        }
    }

    /**
     * There is no CUSTOM value here: the engine's CUSTOM mode is read as NATURAL, so a later
     * write-back stores NATURAL.
     */
    public static enum ConditionsKind {
        AND, OR, NATURAL
    }

    public static enum OutputSelectionMode {
        /**
         * Gson also accepts "EXPLICIT" as MANUAL when reading JSON, but it always writes "MANUAL".
         */
        ALL, AUTO_NON_CONFLICTING, @SerializedName(value = "MANUAL", alternate = "EXPLICIT") MANUAL
    }


    /**
     * One entry per virtual input. selectedColumns is read only when outputColumnsSelectionMode is
     * MANUAL.
     */
    public static class JoinInput {
        public String alias;
        public String dataset;
        public String prefix;
        public FilterWithDistinctDefinition preFilter;
        public List<ComputedColumnDefinition> computedColumns;
        public OutputSelectionMode outputColumnsSelectionMode;
        public List<OutputColumn> selectedColumns;
    }

    public static class OutputColumn {
        public String name;
        public String alias; // optional rename

        public OutputColumn() {}

        public OutputColumn(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }
    }

    /**
     * One join between two inputs, each named by its alias. A null type is treated as LEFT and a
     * null conditionsMode as AND, both by validation and by write-back.
     */
    public static class JoinStep {
        public String left;  // alias
        public String right; // alias
        public JoinType type;
        public ConditionsKind conditionsMode;
        public List<JoinCondition> conditions;
    }

    /**
     * When read from the payload, threshold and unit are filled only for DWITHIN and BEYOND, so
     * other matching types leave both null.
     */
    public static class JoinCondition {
        public String leftColumn; // bare column name, scoped to left input
        public String rightColumn; // bare column name, scoped to right input

        public MatchingType matchingType;
        public Double threshold;
        public DistanceUnit unit;
    }


    public GeoJoinRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    /**
     * Builds the config by parsing the payload through the Config constructor.
     */
    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    /**
     * Collects every problem as a message instead of throwing, so an empty result means the config
     * passed. With fewer than two inputs it stops at once, because alias and join checks would be
     * meaningless.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (config.joinInputs == null || config.joinInputs.size() < 2) {
            errors.add("config.joinInputs must contain at least two inputs.");
            return errors;
        }

        // validate joinInputs
        Set<String> aliases = new HashSet<>();
        // Null entries are reported and skipped. The alias set is built from non-blank aliases
        // only, and the join checks below rely on it.
        for (int i = 0; i < config.joinInputs.size(); ++i) {
            JoinInput ji = config.joinInputs.get(i);
            String p = "config.joinInputs[" + i + "]";
            if (ji == null) {
                errors.add("Null entry in " + p + ".");
                continue;
            }
            if (StringUtils.isBlank(ji.alias)) {
                errors.add("Missing or empty 'alias' in " + p + ".");
            } else if (!aliases.add(ji.alias)) {
                errors.add("Duplicate alias '" + ji.alias + "' in " + p + ". Aliases must be unique.");
            }
            if (StringUtils.isBlank(ji.dataset)) {
                errors.add("Missing or empty 'dataset' in " + p + ".");
            }
            if (ji.computedColumns != null) {
                errors.addAll(ComputedColumnDefinition.validate(ji.computedColumns, p + ".computedColumns"));
            }
        }

        // validate joins
        if (config.joins == null || config.joins.isEmpty()) {
            // Each step is checked against the alias set gathered above, so a step naming a blank
            // or null-entry input is reported as unknown.
            errors.add("config.joins must contain at least one geo join step.");
        } else {
            for (int i = 0; i < config.joins.size(); ++i) {
                errors.addAll(validateJoinStep(config.joins.get(i), "config.joins[" + i + "]", aliases));
            }
        }

        // Selected columns of manual inputs must have a name
        for (int i = 0; i < config.joinInputs.size(); ++i) {
            JoinInput ji = config.joinInputs.get(i);
            // Only MANUAL inputs are checked, and a null selectedColumns list passes here; at
            // write-back it means keeping the columns already stored for that table.
            if (ji != null && ji.selectedColumns != null && ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                for (int j = 0; j < ji.selectedColumns.size(); ++j) {
                    OutputColumn oc = ji.selectedColumns.get(j);
                    if (oc == null || StringUtils.isBlank(oc.name))
                        errors.add("Missing or empty 'name' in config.joinInputs[" + i + "].selectedColumns[" + j + "].");
                }
            }
        }

        return errors;
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        // The superclass update runs first. The payload is reassigned only at the very end, so a
        // throw below leaves it as it was.
        super.updateWithDefinition(recipeWithPayload, context);

        // The current payload is parsed again and only some fields are replaced, so any params
        // content that Config does not model carries over into the rewritten JSON.
        GeoJoinRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, GeoJoinRecipePayloadParams.class);
        if (params == null) {
            params = new GeoJoinRecipePayloadParams();
        }

        // rewrite JoinInputDescBase entries, matched by dataset, preserving existing objects when possible
        List<JoinInputDescBase> oldVirtualInputs = params.virtualInputs != null ? params.virtualInputs : new ArrayList<>();
        // The recipe's main inputs, in order with duplicates removed. A dataset's place in this
        // list becomes its descriptor index.
        List<String> recipeMainInputRefs = getMainInputRefs(recipeWithPayload);
        List<JoinInputDescBase> newVirtualInputs = new ArrayList<>();
        // Holds the old descriptor positions already taken, so two joinInputs with the same
        // dataset never share one descriptor object.
        Set<Integer> reusedOldIndices = new HashSet<>();

        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); ++i) {
                JoinInput pi = config.joinInputs.get(i);
                JoinInputDescBase id = reuseOrCreateInputDesc(pi, i, oldVirtualInputs, reusedOldIndices);
                id.alias = pi.alias;
                id.originLabel = pi.dataset;
                id.prefix = pi.prefix;
                id.preFilter = FilterWithDistinctDefinition.fromDefinition(pi.preFilter);
                id.computedColumns = ComputedColumnDefinition.fromDefinition(pi.computedColumns);
                // The index is the position among the recipe inputs, not the position i in
                // joinInputs. For example, refs [a, b] and dataset b give index 1 even when the
                // input is joinInputs[0].
                int recipeIndex = recipeMainInputRefs.indexOf(pi.dataset);
                if (recipeIndex < 0) {
                    // joinInputs[i].dataset must match a recipe input
                    throw new RuntimeException("joinInputs[" + i + "].dataset '" + pi.dataset
                            + "' is not a recipe input. Add it via /config/inputs/main/items/- before referencing it from /config/joinInputs.");
                }
                id.index = recipeIndex;
                newVirtualInputs.add(id);
            }
        }
        params.virtualInputs = newVirtualInputs;

        // rebuild JoinDesc entries, resolving alias -> table index
        Map<String, Integer> aliasToIndex = new HashMap<>();
        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); ++i) {
                String alias = config.joinInputs.get(i).alias;
                if (alias != null) {
                    aliasToIndex.put(alias, i);
                }
            }
        }
        // Joins are rebuilt from scratch, so steps removed from the config disappear from the
        // payload.
        params.joins = new ArrayList<>();
        if (config.joins != null) {
            for (JoinStep step : config.joins) {
                params.joins.add(toJoinDesc(step, aliasToIndex));
            }
        }

        // This must run after virtualInputs is replaced, because it sets each input's selection
        // mode on params.virtualInputs by position.
        applyOutputColumnsMode(params, config.joinInputs);
        params.postFilter = FilterWithDistinctDefinition.fromDefinition(config.postFilter);

        recipeWithPayload.payload = JSON.pretty(params);
    }

    /**
     * Applies the same defaults as toJoinDesc(): a null type means LEFT and a null conditionsMode
     * means AND.
     */
    private static List<String> validateJoinStep(JoinStep step, String p, Set<String> aliases) {
        List<String> errors = new ArrayList<>();

        if (step == null) {
            errors.add("Null entry in " + p + ".");
            return errors;
        }

        if (StringUtils.isBlank(step.left) || !aliases.contains(step.left)) {
            errors.add("Unknown or missing 'left' alias '" + step.left + "' in " + p + ".");
        }
        if (StringUtils.isBlank(step.right) || !aliases.contains(step.right)) {
            errors.add("Unknown or missing 'right' alias '" + step.right + "' in " + p + ".");
        }
        // This catches the same alias on both sides even when the alias itself is valid, such as a
        // join of "roads" to "roads".
        if (step.left != null && step.left.equals(step.right)) {
            errors.add("'left' and 'right' aliases must differ in " + p + ".");
        }

        JoinType type = step.type != null ? step.type : JoinType.LEFT;
        ConditionsKind mode = step.conditionsMode != null ? step.conditionsMode : ConditionsKind.AND;
        boolean hasConditions = step.conditions != null && !step.conditions.isEmpty();

        // A CROSS join must have no conditions whatever its mode. Otherwise AND and OR require at
        // least one condition and NATURAL allows none.
        if (type == JoinType.CROSS) {
            if (hasConditions) {
                errors.add("CROSS join must have no conditions in " + p + ".");
            }
        } else if (mode == ConditionsKind.AND || mode == ConditionsKind.OR) {
            if (!hasConditions) {
                errors.add("Missing or empty 'conditions' in " + p + " (required for AND/OR).");
            }
        } else if (mode == ConditionsKind.NATURAL) {
            if (hasConditions) {
                errors.add("Join with 'conditionsMode' set to NATURAL must have no conditions in " + p + ".");
            }
        }

        // Conditions are checked even when the step allows none, so a CROSS join with a malformed
        // condition gets both messages.
        if (step.conditions != null) {
            for (int j = 0; j < step.conditions.size(); ++j) {
                JoinCondition c = step.conditions.get(j);
                String cPath = p + ".conditions[" + j + "]";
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
                // Only DWITHIN and BEYOND need a distance. A threshold that is null, 0 or negative
                // is rejected; 0.5 passes.
                if (c.matchingType == null) {
                    errors.add("Missing 'matchingType' in " + cPath + ".");
                } else if ((c.matchingType == MatchingType.DWITHIN || c.matchingType == MatchingType.BEYOND)
                        && (c.threshold == null || c.threshold <= 0)) {
                    errors.add("Distance threshold must be > 0 in " + cPath + " for " + c.matchingType + ".");
                }
            }
        }

        return errors;
    }

    /**
     * Each alias is the stored alias if it is not blank, else the text after the last dot of the
     * origin label, else "input_" plus the position. Clashes get a suffix starting at 2, so two
     * unaliased inputs from "p.roads" become "roads" and "roads_2".
     */
    private static List<String> synthesizeAliases(GeoJoinRecipePayloadParams params) {
        List<String> aliases = new ArrayList<>();
        if (params.virtualInputs == null) return aliases;
        Set<String> used = new HashSet<>();
        for (int i = 0; i < params.virtualInputs.size(); ++i) {
            JoinInputDescBase id = params.virtualInputs.get(i);
            String candidate = StringUtils.isNotBlank(id.alias) ? id.alias : shortName(id.originLabel);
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
     * For example, "proj.roads" gives "roads". A label ending in a dot gives an empty string,
     * which the caller replaces with "input_" plus the position.
     */
    private static String shortName(String originLabel) {
        if (originLabel == null) return null;
        int dot = originLabel.lastIndexOf('.');
        return dot >= 0 ? originLabel.substring(dot + 1) : originLabel;
    }

    /**
     * conditions stays null when the payload has no conditions, which validate() reports for AND
     * and OR steps.
     */
    private static JoinStep toJoinStep(GeoJoinRecipePayloadParams.JoinDesc jd, List<String> aliases) {
        JoinStep step = new JoinStep();
        step.left = aliasAt(aliases, jd.table1);
        step.right = aliasAt(aliases, jd.table2);
        step.type = jd.type;
        step.conditionsMode = toConditionsKind(jd.conditionsMode);
        if (jd.on != null && !jd.on.isEmpty()) {
            step.conditions = new ArrayList<>();
            for (GeoJoinRecipePayloadParams.MatchingCondition mc : jd.on) {
                step.conditions.add(toJoinCondition(mc));
            }
        }
        return step;
    }

    private static String aliasAt(List<String> aliases, int index) {
        return (index >= 0 && index < aliases.size()) ? aliases.get(index) : null;
    }

    private static ConditionsKind toConditionsKind(ConditionsMode mode) {
        if (mode == null) return ConditionsKind.AND;
        switch (mode) {
            case AND: return ConditionsKind.AND;
            case OR: return ConditionsKind.OR;
            case NATURAL: return ConditionsKind.NATURAL;
            case CUSTOM: return ConditionsKind.NATURAL;
            // The default branch only guards against enum constants added after this switch was
            // compiled.
            default: throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Threshold and unit are copied only for the distance types, so other condition types keep
     * them null.
     */
    private static JoinCondition toJoinCondition(GeoJoinRecipePayloadParams.MatchingCondition mc) {
        JoinCondition c = new JoinCondition();
        c.leftColumn = mc.column1 != null ? mc.column1.name : null;
        c.rightColumn = mc.column2 != null ? mc.column2.name : null;
        c.matchingType = mc.type;
        if (mc.type == MatchingType.DWITHIN || mc.type == MatchingType.BEYOND) {
            c.threshold = mc.threshold;
            c.unit = mc.unit;
        }
        return c;
    }

    /**
     * A null engine mode reads as AUTO_NON_CONFLICTING, the same default toEngineMode() uses when
     * writing back.
     */
    private static OutputSelectionMode toOutputSelectionMode(JoinInputDescBase.OutputColumnsSelectionMode mode) {
        if (mode == null) return OutputSelectionMode.AUTO_NON_CONFLICTING;
        switch (mode) {
            case ALL: return OutputSelectionMode.ALL;
            case AUTO_NON_CONFLICTING: return OutputSelectionMode.AUTO_NON_CONFLICTING;
            case MANUAL: return OutputSelectionMode.MANUAL;
            default: throw new IncompatibleClassChangeError();
        }
    }

    /**
     * resolveAlias() throws on an unknown alias, and a CROSS or NATURAL step gets an empty "on"
     * list rather than null.
     */
    private static GeoJoinRecipePayloadParams.JoinDesc toJoinDesc(JoinStep step, Map<String, Integer> aliasToIndex) {
        GeoJoinRecipePayloadParams.JoinDesc jd = new GeoJoinRecipePayloadParams.JoinDesc();
        jd.table1 = resolveAlias(step.left, aliasToIndex);
        jd.table2 = resolveAlias(step.right, aliasToIndex);
        jd.type = step.type != null ? JoinType.valueOf(step.type.name()) : JoinType.LEFT;
        jd.conditionsMode = fromConditionsKind(step.conditionsMode);
        jd.on = new ArrayList<>();
        if (step.conditions != null) {
            for (JoinCondition c : step.conditions) {
                jd.on.add(toMatchingCondition(c, jd.table1, jd.table2));
            }
        }
        return jd;
    }

    /**
     * aliasToIndex never holds a null key, so a null alias also ends in this exception.
     */
    private static int resolveAlias(String alias, Map<String, Integer> aliasToIndex) {
        Integer idx = aliasToIndex.get(alias);
        if (idx == null) {
            throw new RuntimeException("Unknown joinInput alias: '" + alias + "'.");
        }
        return idx;
    }

    private static ConditionsMode fromConditionsKind(ConditionsKind mode) {
        if (mode == null) return ConditionsMode.AND;
        switch (mode) {
            case AND: return ConditionsMode.AND;
            case OR: return ConditionsMode.OR;
            case NATURAL: return ConditionsMode.NATURAL;
            default: throw new IncompatibleClassChangeError();
        }
    }

    /**
     * A missing matching type is written as INTERSECTS and a missing threshold as 0.0. The unit is
     * set only when given, so the condition's own unit is left in place otherwise.
     */
    private static GeoJoinRecipePayloadParams.MatchingCondition toMatchingCondition(JoinCondition c, int leftTable, int rightTable) {
        GeoJoinRecipePayloadParams.MatchingCondition mc = new GeoJoinRecipePayloadParams.MatchingCondition(
                c.matchingType != null ? c.matchingType : MatchingType.INTERSECTS,
                c.threshold != null ? c.threshold : 0.0
        );
        // column1 is scoped to the left table and column2 to the right, matching the leftColumn
        // and rightColumn of the condition.
        mc.column1 = new ColumnDesc(leftTable, c.leftColumn);
        mc.column2 = new ColumnDesc(rightTable, c.rightColumn);
        if (c.unit != null) {
            mc.unit = c.unit;
        }
        return mc;
    }

    /**
     * Rebuilds params.selectedColumns from scratch: inputs that are not MANUAL contribute nothing,
     * and MANUAL inputs add their listed columns tagged with their position.
     */
    private static void applyOutputColumnsMode(GeoJoinRecipePayloadParams params, List<JoinInput> joinInputs) {
        // With no inputs or no descriptors, the stored selectedColumns are left unchanged.
        if (joinInputs == null || params.virtualInputs == null) return;

        List<ColumnDesc> result = new ArrayList<>();
        for (int i = 0; i < joinInputs.size(); ++i) {
            JoinInput ji = joinInputs.get(i);
            if (i < params.virtualInputs.size()) {
                params.virtualInputs.get(i).outputColumnsSelectionMode = toEngineMode(ji.outputColumnsSelectionMode);
            }

            if (ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                if (ji.selectedColumns == null) {
                    // Take the params.selectedColumns from the current table
                    int tableIdx = i;
                    if (params.selectedColumns != null) {
                        params.selectedColumns.stream()
                                .filter(cd -> cd.table == tableIdx)
                                .forEach(result::add);
                    }
                } else {
                    for (OutputColumn oc : ji.selectedColumns) {
                        result.add(new ColumnDesc(i, oc.name, oc.alias));
                    }
                }
            }
        }
        // The list is replaced even when empty, so switching every input away from MANUAL clears
        // all stored columns.
        params.selectedColumns = result;
    }

    private static JoinInputDescBase.OutputColumnsSelectionMode toEngineMode(OutputSelectionMode mode) {
        if (mode == null) return JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
        switch (mode) {
            case ALL: return JoinInputDescBase.OutputColumnsSelectionMode.ALL;
            case AUTO_NON_CONFLICTING: return JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
            case MANUAL: return JoinInputDescBase.OutputColumnsSelectionMode.MANUAL;
            default: throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Prefers the old descriptor at the same position, then the first unused one with the same
     * dataset, else a new one. For old [A, B] and new [B, A], position 0 takes old 1 and position
     * 1 takes old 0. A reused descriptor keeps every field the caller does not overwrite.
     */
    private static JoinInputDescBase reuseOrCreateInputDesc(JoinInput pi, int position, List<JoinInputDescBase> oldInputs, Set<Integer> reusedIndices) {
        // Try exact same position first
        if (position < oldInputs.size() && !reusedIndices.contains(position)) {
            JoinInputDescBase candidate = oldInputs.get(position);
            if (Objects.equals(pi.dataset, candidate.originLabel)) {
                reusedIndices.add(position);
                return candidate;
            }
        }
        // Try everywhere
        for (int j = 0; j < oldInputs.size(); ++j) {
            if (!reusedIndices.contains(j) && Objects.equals(pi.dataset, oldInputs.get(j).originLabel)) {
                reusedIndices.add(j);
                return oldInputs.get(j);
            }
        }
        // Create new
        return new GeoJoinRecipePayloadParams().newInputDesc();
    }

    /**
     * Null refs are skipped and repeats dropped, so indexOf() in the caller returns the first
     * place a dataset appears.
     */
    private static List<String> getMainInputRefs(RecipeWithPayload rp) {
        List<String> refs = new ArrayList<>();
        List<SerializedRecipe.RecipeInput> mainInputs = rp.recipe.getInputsForRole("main");
        if (mainInputs == null) return refs;
        for (SerializedRecipe.RecipeInput input : mainInputs) {
            if (input.ref != null && !refs.contains(input.ref)) {
                refs.add(input.ref);
            }
        }
        return refs;
    }
}
