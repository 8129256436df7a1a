/*
 * Converts a fuzzy-join recipe between its stored JSON payload, which refers to inputs and tables
 * by integer position, and an editable Config that refers to inputs by alias. The Config
 * constructor parses the payload, creates a unique alias for each virtual input, and rewrites
 * index-based joins, conditions and column selections as alias references. validate reports
 * problems in a Config as a list of messages. updateWithDefinition goes the other way: it
 * re-parses the current payload, reuses matching input descriptors, resolves aliases back to
 * positions and writes the payload as pretty JSON. Paired helpers (toJoinStep/toJoinDesc,
 * toConditionsKind/fromConditionsKind, toLanguageCode/toLanguageName) keep the two directions
 * symmetric.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.DistanceType;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase.OutputColumnsSelectionMode;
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

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * The config field used throughout is inherited, and createConfig fills it from the payload.
 */
public class FuzzyJoinRecipeDefinition extends RecipeDefinition<FuzzyJoinRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    /**
     * Alias-based view of the payload. joinInputs keep the payload's virtual input order, so
     * position i here is table index i in the payload.
     */
    public static class Config extends RecipeConfig {
        public List<JoinInput> joinInputs;
        public List<JoinStep> joins;
        public boolean withMetaColumn;
        public boolean debugMode;

        public Config(RecipeWithPayload rp) {
            super(rp);
            // A null parse result is treated as an empty parameter object, so every list in the
            // Config ends up empty rather than null.
            FuzzyJoinRecipePayloadParams params = JSON.parse(rp.payload, FuzzyJoinRecipePayloadParams.class);
            if (params == null) {
                params = new FuzzyJoinRecipePayloadParams();
            }
            // Aliases are computed once, before anything else, so joins and column selections that
            // store table index i all resolve to the same alias as joinInputs[i].
            List<String> aliases = synthesizeAliases(params);

            // Selections arrive as one flat list tagged with a table index. For example, entries
            // with table 0, 1 and 0 become {0: [first, third], 1: [second]}.
            Map<Integer, List<ColumnDesc>> selectedByTable = new HashMap<>();
            if (params.selectedColumns != null) {
                for (ColumnDesc cd : params.selectedColumns) {
                    selectedByTable.computeIfAbsent(cd.table, k -> new ArrayList<>()).add(cd);
                }
            }

            this.joinInputs = new ArrayList<>();
            if (params.virtualInputs != null) {
                for (int i = 0; i < params.virtualInputs.size(); ++i) {
                    JoinInputDescBase id = params.virtualInputs.get(i);
                    JoinInput ji = new JoinInput();
                    // synthesizeAliases adds exactly one alias per virtual input, so this index is
                    // always in range.
                    ji.alias = aliases.get(i);
                    ji.dataset = id.originLabel;
                    ji.prefix = id.prefix;
                    ji.preFilter = FilterWithDistinctDefinition.toDefinition(id.preFilter);
                    ji.computedColumns = ComputedColumnDefinition.toDefinition(id.computedColumns);
                    ji.outputColumnsSelectionMode = toOutputSelectionMode(id.outputColumnsSelectionMode);
                    // selectedColumns is filled only in MANUAL mode and stays null for the other
                    // modes. An input with no stored entries gets an empty list.
                    if (ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                        // Entries whose table index matches no virtual input are never looked up,
                        // so they are dropped from the Config.
                        List<ColumnDesc> cols = selectedByTable.getOrDefault(i, List.of());
                        ji.selectedColumns = cols.stream()
                                .map(cd -> new OutputColumn(cd.name, cd.alias))
                                .toList();
                    }
                    joinInputs.add(ji);
                }
            }

            this.joins = new ArrayList<>();
            if (params.joins != null) {
                for (FuzzyJoinRecipePayloadParams.JoinDesc jd : params.joins) {
                    // A join whose table index is out of range gets a null alias, which validate
                    // then reports as an unknown alias.
                    joins.add(toJoinStep(jd, aliases));
                }
            }

            this.withMetaColumn = params.withMetaColumn;
            this.debugMode = params.debugMode;
        }

        protected Config() {}
    }

    /**
     * A named view on a recipe main input. Referenced by `left`/`right` in each {@link JoinStep}.
     * Aliases must be unique within the Join-Input Set.
     */
    public static class JoinInput {
        /**
         * Must be unique and non-blank. JoinStep.left/right refer to it, and updateWithDefinition
         * turns it into this entry's position.
         */
        public String alias;

        /**
         * On write this must equal one of the recipe's main input refs, or updateWithDefinition
         * throws. It is also the key used to reuse an old input descriptor.
         */
        public String dataset;
        public String prefix;

        public FilterWithDistinctDefinition preFilter;

        public List<ComputedColumnDefinition> computedColumns;

        public OutputSelectionMode outputColumnsSelectionMode; // if null, treat as auto-non-conflicting
        /**
         * Read only in MANUAL mode. A null list in MANUAL mode keeps the payload's existing
         * selection for this input when writing.
         */
        public List<OutputColumn> selectedColumns;
    }

    public static class OutputColumn {
        public String name;
        public String alias;

        public OutputColumn() {}

        public OutputColumn(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }
    }

    /**
     * One binary join between two joinInputs aliases.
     */
    public static class JoinStep {
        public String left;  // alias reference
        public String right; // alias reference
        public JoinType type;
        /**
         * A null value is treated as AND by both validation and conversion.
         */
        public ConditionsKind conditionsMode;
        public List<JoinCondition> conditions;
    }

    public static class JoinCondition {
        public String leftColumn;
        public String rightColumn;

        // Normalization preprocessing
        public boolean normalizeText;
        public boolean caseInsensitive;
        public boolean unicodeCasting;
        public boolean clearSalutations;
        public boolean clearStopWords;
        public boolean transformToStem;
        public boolean sortAlphabetically;
        public String language;

        public DistanceType distanceType;
        /**
         * Null when read back for an exact distance stored with 0.0. On write, exact distances and
         * null values always become 0.0.
         */
        public Double threshold;

        /**
         * Stored in the payload as the table index of the chosen side. It stays null when the
         * stored index matches neither side.
         */
        public RelativeToSide relativeToSide;
    }

    /**
     * The payload's CUSTOM mode is also read as NATURAL, so after a round trip CUSTOM is written
     * back as NATURAL.
     */
    public enum ConditionsKind {
        AND,
        OR,
        NATURAL;
    }

    public enum OutputSelectionMode {
        /**
         * Through Gson's alternate name, a stored "EXPLICIT" is also read as MANUAL. It is always
         * written back as "MANUAL".
         */
        ALL, AUTO_NON_CONFLICTING, @SerializedName(value="MANUAL", alternate="EXPLICIT") MANUAL;
    }

    public enum RelativeToSide {
        LEFT, RIGHT;
    }

    public FuzzyJoinRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    /**
     * Collects every problem rather than stopping at the first, and an empty list means the config
     * passed. With fewer than two inputs it returns immediately, because the alias checks below
     * would be meaningless.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (config.joinInputs == null || config.joinInputs.size() < 2) {
            errors.add("config.joinInputs must contain at least two inputs.");
            return errors;
        }
        // Holds each distinct non-blank alias. validateJoinStep later checks left/right references
        // against this set.
        Set<String> aliases = new HashSet<>();
        for (int i = 0; i < config.joinInputs.size(); ++i) {
            JoinInput ji = config.joinInputs.get(i);
            String path = "config.joinInputs[" + i + "]";
            if (ji == null) {
                errors.add("Null entry in " + path + ".");
                continue;
            }
            if (isBlank(ji.alias)) {
                errors.add("Missing or empty 'alias' in " + path + ".");
            } else if (!aliases.add(ji.alias)) {
                errors.add("Duplicate alias '" + ji.alias + "' in " + path + ". Aliases must be unique.");
            }
            if (isBlank(ji.dataset)) {
                errors.add("Missing or empty 'dataset' in " + path + ".");
            }
            if (ji.computedColumns != null) {
                errors.addAll(ComputedColumnDefinition.validate(ji.computedColumns, path + ".computedColumns"));
            }
        }

        // The list type allows several steps, but exactly one is accepted here.
        if (config.joins == null || config.joins.size() != 1) {
            errors.add("config.joins must contain exactly one fuzzy join step.");
        } else {
            errors.addAll(validateJoinStep(config.joins.get(0), "config.joins[0]", aliases));
        }

        // Column names are checked only where they will be written, meaning MANUAL inputs with an
        // explicit list.
        for (int i = 0; i < config.joinInputs.size(); ++i) {
            JoinInput ji = config.joinInputs.get(i);
            if (ji != null && ji.selectedColumns != null && ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                for (int j = 0; j < ji.selectedColumns.size(); ++j) {
                    OutputColumn oc = ji.selectedColumns.get(j);
                    if (oc == null || isBlank(oc.name)) {
                        errors.add("Missing or empty 'name' in config.joinInputs[" + i + "].selectedColumns[" + j + "].");
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Starts from the currently stored payload instead of a fresh object, so payload fields that
     * Config does not model are carried through unchanged.
     */
    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);
        FuzzyJoinRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, FuzzyJoinRecipePayloadParams.class);
        if (params == null) {
            params = new FuzzyJoinRecipePayloadParams();
        }

        // joinInputs -> virtualInputs
        List<JoinInputDescBase> oldVirtualInputs = params.virtualInputs != null ? params.virtualInputs : new ArrayList<>();
        // Refs are de-duplicated, so an index found here is a position among distinct main input
        // refs.
        List<String> recipeMainInputRefs = getMainInputRefs(recipeWithPayload);
        List<JoinInputDescBase> newVirtualInputs = new ArrayList<>();
        // Records which old descriptors are already taken, so two joinInputs on the same dataset
        // never share one descriptor.
        Set<Integer> reusedOldIndices = new HashSet<>();
        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); ++i) {
                JoinInput pi = config.joinInputs.get(i);
                JoinInputDescBase id = reuseOrCreateInputDesc(pi, i, oldVirtualInputs, reusedOldIndices);
                // A reused descriptor keeps any of its fields not overwritten below.
                id.alias = pi.alias;
                id.originLabel = pi.dataset;
                id.prefix = pi.prefix;
                id.preFilter = FilterWithDistinctDefinition.fromDefinition(pi.preFilter);
                id.computedColumns = ComputedColumnDefinition.fromDefinition(pi.computedColumns);
                // index points at the recipe input and is independent of the position in
                // virtualInputs. With refs [a, b] and joinInputs on [b, a], the indices become 1
                // and 0.
                int recipeIndex = recipeMainInputRefs.indexOf(pi.dataset);
                if (recipeIndex < 0) {
                    // The payload string is assigned only at the end, so throwing here leaves it
                    // untouched by this method.
                    throw new RuntimeException("joinInputs[" + i + "].dataset '" + pi.dataset + "' is not a recipe input. "
                            + "Add it via /config/inputs/main/items/- before referencing it from /config/joinInputs.");
                }
                id.index = recipeIndex;
                newVirtualInputs.add(id);
            }
        }
        params.virtualInputs = newVirtualInputs;

        // Stored column selections follow their input descriptor to its new position, so a
        // reordered input keeps its own entries.
        if (params.selectedColumns != null) {
            // Matching is by descriptor identity. With old inputs [X, Y] reordered to [Y, X], an
            // entry for table 0 (X) becomes table 1. Entries for descriptors that were not reused
            // are dropped.
            List<ColumnDesc> remapped = new ArrayList<>();
            for (ColumnDesc cd : params.selectedColumns) {
                if (cd.table >= 0 && cd.table < oldVirtualInputs.size()) {
                    int newIdx = indexOfSame(newVirtualInputs, oldVirtualInputs.get(cd.table));
                    if (newIdx >= 0) {
                        remapped.add(new ColumnDesc(newIdx, cd.name, cd.alias));
                    }
                }
            }
            params.selectedColumns = remapped;
        }

        // joins (alias -> table index)
        Map<String, Integer> aliasToIndex = new HashMap<>();
        if (config.joinInputs != null) {
            for (int i = 0; i < config.joinInputs.size(); ++i) {
                String alias = config.joinInputs.get(i).alias;
                if (alias != null) {
                    aliasToIndex.put(alias, i);
                }
            }
        }
        // Joins are rebuilt from scratch on every update. The old payload's joins are not merged.
        params.joins = new ArrayList<>();
        if (config.joins != null) {
            for (JoinStep step : config.joins) {
                params.joins.add(toJoinDesc(step, aliasToIndex));
            }
        }

        // selectedColumns (engine: single global list with desc.table)
        applyOutputColumnsMode(params, config.joinInputs);

        // body fields
        params.withMetaColumn = config.withMetaColumn;
        // applyOutputColumnsMode must run after the remapping above, because its keep-existing
        // branch reads params.selectedColumns by the new positions.
        params.debugMode = config.debugMode;

        // Writes the payload only once, after all conversions have succeeded.
        recipeWithPayload.payload = JSON.pretty(params);
    }

    // ----------------------------------------------------------------------
    // Validation helpers
    // ----------------------------------------------------------------------

    private static List<String> validateJoinStep(JoinStep step, String path, Set<String> aliases) {
        // Returns an empty list for a valid step. A null step yields a single error and skips all
        // other checks.
        List<String> errors = new ArrayList<>();
        if (step == null) {
            errors.add("Null entry in " + path + ".");
            return errors;
        }
        if (isBlank(step.left) || !aliases.contains(step.left)) {
            errors.add("Unknown or missing 'left' alias '" + step.left + "' in " + path + ".");
        }
        if (isBlank(step.right) || !aliases.contains(step.right)) {
            errors.add("Unknown or missing 'right' alias '" + step.right + "' in " + path + ".");
        }
        // Also triggers when both sides carry the same blank value, for example two empty strings.
        if (step.left != null && step.left.equals(step.right)) {
            errors.add("'left' and 'right' aliases must differ in " + path + ".");
        }
        // These defaults mirror toJoinDesc and fromConditionsKind, so validation judges the step
        // exactly as it will be written.
        JoinType type = step.type != null ? step.type : JoinType.LEFT;
        ConditionsKind mode = step.conditionsMode != null ? step.conditionsMode : ConditionsKind.AND;
        boolean hasConditions = step.conditions != null && !step.conditions.isEmpty();
        // Join type is checked first: a CROSS join must have no conditions whatever its mode, and
        // AND/OR require at least one.
        if (type == JoinType.CROSS) {
            if (hasConditions) {
                errors.add("CROSS join must have no conditions in " + path + ".");
            }
        } else if (mode == ConditionsKind.AND || mode == ConditionsKind.OR) {
            if (!hasConditions) {
                errors.add("Missing or empty 'conditions' in " + path + " (required for AND/OR).");
            }
        } else if (mode == ConditionsKind.NATURAL && hasConditions) {
            errors.add("Join with 'conditionsMode' set to NATURAL must have no conditions in " + path + ".");
        }
        // Each condition's fields are checked even when the mode or type already rejected having
        // conditions.
        if (step.conditions != null) {
            for (int j = 0; j < step.conditions.size(); ++j) {
                JoinCondition c = step.conditions.get(j);
                String cPath = path + ".conditions[" + j + "]";
                if (c == null) {
                    errors.add("Null condition in " + cPath + ".");
                    continue;
                }
                if (isBlank(c.leftColumn)) {
                    errors.add("Missing or empty 'leftColumn' in " + cPath + ".");
                }
                if (isBlank(c.rightColumn)) {
                    errors.add("Missing or empty 'rightColumn' in " + cPath + ".");
                }
                if (c.distanceType == null) {
                    errors.add("Missing 'distanceType' in " + cPath + ".");
                }
            }
        }
        return errors;
    }

    // ----------------------------------------------------------------------
    // payload -> config helpers
    // ----------------------------------------------------------------------

    private static List<String> synthesizeAliases(FuzzyJoinRecipePayloadParams params) {
        // Prefers the stored alias, then the text after the last dot of the origin label, then
        // "input_i". Repeats get a numeric suffix. For example, labels "p.customers",
        // "q.customers" and a null label give "customers", "customers_2" and "input_2".
        List<String> aliases = new ArrayList<>();
        if (params.virtualInputs == null) {
            return aliases;
        }
        Set<String> used = new HashSet<>();
        for (int i = 0; i < params.virtualInputs.size(); ++i) {
            JoinInputDescBase id = params.virtualInputs.get(i);
            String candidate = isNotBlank(id.alias) ? id.alias : shortName(id.originLabel);
            if (isBlank(candidate)) {
                candidate = "input_" + i;
            }
            if (!used.add(candidate)) {
                int n = 2;
                // Tries _2, _3, and so on until the name is free, which also avoids clashing with
                // an alias already produced by an earlier suffix.
                while (!used.add(candidate + "_" + n)) {
                    n++;
                }
                candidate = candidate + "_" + n;
            }
            aliases.add(candidate);
        }
        return aliases;
    }

    /**
     * Returns everything after the last dot, or the whole label when there is no dot. For example,
     * "a.b.c" gives "c".
     */
    private static String shortName(String originLabel) {
        if (originLabel == null) {
            return null;
        }
        int dot = originLabel.lastIndexOf('.');
        return dot >= 0 ? originLabel.substring(dot + 1) : originLabel;
    }

    private static JoinStep toJoinStep(FuzzyJoinRecipePayloadParams.JoinDesc jd, List<String> aliases) {
        JoinStep step = new JoinStep();
        step.left = aliasAt(aliases, jd.table1);
        step.right = aliasAt(aliases, jd.table2);
        // Copied as is, so it may stay null. validation and writing both treat null as LEFT.
        step.type = jd.type;
        step.conditionsMode = toConditionsKind(jd.conditionsMode);
        // An empty or missing list leaves conditions null rather than an empty list.
        if (jd.on != null && !jd.on.isEmpty()) {
            step.conditions = new ArrayList<>();
            for (FuzzyJoinRecipePayloadParams.MatchingCondition mc : jd.on) {
                step.conditions.add(toJoinCondition(mc, jd.table1, jd.table2));
            }
        }
        return step;
    }

    private static String aliasAt(List<String> aliases, int index) {
        return index >= 0 && index < aliases.size() ? aliases.get(index) : null;
    }

    private static ConditionsKind toConditionsKind(ConditionsMode mode) {
        if (mode == null) {
            return ConditionsKind.AND;
        }
        switch (mode) {
            case AND:
                return ConditionsKind.AND;
            case OR:
                return ConditionsKind.OR;
            case NATURAL:
            case CUSTOM:
                return ConditionsKind.NATURAL;
        }
        // Reached only for a constant not listed in the switch.
        throw new IncompatibleClassChangeError();
    }

    private static JoinCondition toJoinCondition(FuzzyJoinRecipePayloadParams.MatchingCondition mc, int leftTable, int rightTable) {
        JoinCondition c = new JoinCondition();
        // Only the column names are kept, because each column's table is implied by the step's
        // left or right side.
        c.leftColumn = mc.column1 != null ? mc.column1.name : null;
        c.rightColumn = mc.column2 != null ? mc.column2.name : null;
        if (mc.normaliseDesc != null) {
            c.normalizeText = mc.normaliseDesc.normaliseText;
            c.caseInsensitive = mc.normaliseDesc.caseInsensitive;
            c.unicodeCasting = mc.normaliseDesc.unicodeCasting;
            c.clearSalutations = mc.normaliseDesc.clearSalutations;
            c.clearStopWords = mc.normaliseDesc.clearStopWords;
            c.transformToStem = mc.normaliseDesc.transformToStem;
            c.sortAlphabetically = mc.normaliseDesc.sortAlphabetically;
            // The stored language name is converted to a short code, for example "french" to "fr".
            c.language = toLanguageCode(mc.normaliseDesc.language);
        }
        if (mc.fuzzyMatchDesc != null) {
            c.distanceType = mc.fuzzyMatchDesc.distanceType;
            // Keeps the threshold except for an exact distance stored with 0.0, which becomes
            // null. A non-exact distance with 0.0 keeps 0.0.
            if (!isExactDistance(c.distanceType) || mc.fuzzyMatchDesc.threshold != 0.0) {
                c.threshold = mc.fuzzyMatchDesc.threshold;
            }
            if (mc.fuzzyMatchDesc.relativeTo != null) {
                // If both sides name the same table, LEFT is chosen.
                if (mc.fuzzyMatchDesc.relativeTo == leftTable) {
                    c.relativeToSide = RelativeToSide.LEFT;
                } else if (mc.fuzzyMatchDesc.relativeTo == rightTable) {
                    c.relativeToSide = RelativeToSide.RIGHT;
                }
            }
        }
        return c;
    }

    private static OutputSelectionMode toOutputSelectionMode(OutputColumnsSelectionMode mode) {
        if (mode == null) {
            // A missing mode is read as AUTO_NON_CONFLICTING, matching the rule noted on
            // JoinInput.
            return OutputSelectionMode.AUTO_NON_CONFLICTING;
        }
        switch (mode) {
            case ALL:
                return OutputSelectionMode.ALL;
            case AUTO_NON_CONFLICTING:
                return OutputSelectionMode.AUTO_NON_CONFLICTING;
            case MANUAL:
                return OutputSelectionMode.MANUAL;
        }
        throw new IncompatibleClassChangeError();
    }

    // ----------------------------------------------------------------------
    // config -> payload helpers
    // ----------------------------------------------------------------------

    private static FuzzyJoinRecipePayloadParams.JoinDesc toJoinDesc(JoinStep step, Map<String, Integer> aliasToIndex) {
        FuzzyJoinRecipePayloadParams.JoinDesc jd = new FuzzyJoinRecipePayloadParams.JoinDesc();
        jd.table1 = resolveAlias(step.left, aliasToIndex);
        jd.table2 = resolveAlias(step.right, aliasToIndex);
        // A missing type is written as LEFT, the same default validateJoinStep applies.
        jd.type = step.type != null ? JoinType.valueOf(step.type.name()) : JoinType.LEFT;
        jd.conditionsMode = fromConditionsKind(step.conditionsMode);
        // Always a non-null list, even when the step has no conditions.
        jd.on = new ArrayList<>();
        if (step.conditions != null) {
            for (JoinCondition c : step.conditions) {
                jd.on.add(toMatchingCondition(c, jd.table1, jd.table2));
            }
        }
        return jd;
    }

    /**
     * Null aliases are never put into the map, so a null or unknown alias throws instead of
     * producing a bad index.
     */
    private static int resolveAlias(String alias, Map<String, Integer> aliasToIndex) {
        Integer idx = aliasToIndex.get(alias);
        if (idx == null) {
            throw new RuntimeException("Unknown joinInput alias: '" + alias + "'.");
        }
        return idx;
    }

    private static ConditionsMode fromConditionsKind(ConditionsKind mode) {
        if (mode == null) {
            return ConditionsMode.AND;
        }
        switch (mode) {
            case AND:
                return ConditionsMode.AND;
            case OR:
                return ConditionsMode.OR;
            case NATURAL:
                return ConditionsMode.NATURAL;
        }
        throw new IncompatibleClassChangeError();
    }

    private static FuzzyJoinRecipePayloadParams.MatchingCondition toMatchingCondition(JoinCondition c, int leftTable, int rightTable) {
        FuzzyJoinRecipePayloadParams.MatchingCondition mc = new FuzzyJoinRecipePayloadParams.MatchingCondition();
        // Each column is tagged with the table index of its side, which rebuilds the information
        // dropped by toJoinCondition.
        mc.column1 = new ColumnDesc(leftTable, c.leftColumn);
        mc.column2 = new ColumnDesc(rightTable, c.rightColumn);
        // Assumes a freshly constructed MatchingCondition already holds normaliseDesc and
        // fuzzyMatchDesc objects, since these fields are written without creating them.
        mc.normaliseDesc.normaliseText = c.normalizeText;
        mc.normaliseDesc.caseInsensitive = c.caseInsensitive;
        mc.normaliseDesc.unicodeCasting = c.unicodeCasting;
        mc.normaliseDesc.clearSalutations = c.clearSalutations;
        mc.normaliseDesc.clearStopWords = c.clearStopWords;
        mc.normaliseDesc.transformToStem = c.transformToStem;
        mc.normaliseDesc.sortAlphabetically = c.sortAlphabetically;
        if (isNotBlank(c.language)) {
            mc.normaliseDesc.language = toLanguageName(c.language);
        }
        // A missing distance is written as EXACT. Exact distances, and any null threshold, are
        // written with a threshold of 0.0.
        mc.fuzzyMatchDesc.distanceType = c.distanceType != null ? c.distanceType : DistanceType.EXACT;
        mc.fuzzyMatchDesc.threshold = !isExactDistance(mc.fuzzyMatchDesc.distanceType) && c.threshold != null
                ? c.threshold : 0.0;
        if (c.relativeToSide != null) {
            // Converts the chosen side back to that side's table index. Null clears any reference.
            mc.fuzzyMatchDesc.relativeTo = c.relativeToSide == RelativeToSide.LEFT ? leftTable : rightTable;
        } else {
            mc.fuzzyMatchDesc.relativeTo = null;
        }
        return mc;
    }

    /**
     * Rebuilds the flat selection list from the per-input settings. Inputs not in MANUAL mode
     * contribute no entries.
     */
    private static void applyOutputColumnsMode(FuzzyJoinRecipePayloadParams params, List<JoinInput> joinInputs) {
        if (joinInputs == null || params.virtualInputs == null) {
            return;
        }
        List<ColumnDesc> result = new ArrayList<>();
        for (int i = 0; i < joinInputs.size(); ++i) {
            JoinInput ji = joinInputs.get(i);
            // Guards against virtualInputs being shorter than joinInputs.
            if (i < params.virtualInputs.size()) {
                params.virtualInputs.get(i).outputColumnsSelectionMode = toEngineMode(ji.outputColumnsSelectionMode);
            }
            if (ji.outputColumnsSelectionMode == OutputSelectionMode.MANUAL) {
                if (ji.selectedColumns == null) {
                    // Keep existing payload selection for this table
                    final int tableIdx = i;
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
        // Replaces the list even when it is empty, so stale entries for non-MANUAL inputs are
        // removed.
        params.selectedColumns = result;
    }

    /**
     * Inverse of toOutputSelectionMode, with the same null default.
     */
    private static OutputColumnsSelectionMode toEngineMode(OutputSelectionMode mode) {
        if (mode == null) {
            return OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
        }
        switch (mode) {
            case ALL:
                return OutputColumnsSelectionMode.ALL;
            case AUTO_NON_CONFLICTING:
                return OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
            case MANUAL:
                return OutputColumnsSelectionMode.MANUAL;
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * A new (position-based) JoinInput reuses an input descriptor from the old set when either:
     * - same position and same dataset label, or
     * - same dataset label regardless of position (e.g. reordered joinInputs entries).
     */
    private static JoinInputDescBase reuseOrCreateInputDesc(JoinInput pi, int position,
                                                            List<JoinInputDescBase> oldInputs,
                                                            Set<Integer> reusedIndices) {
        // First tries the same position, then falls back to a scan. With old [A, B] and new [B,
        // A], position 0 does not match at index 0, so the scan picks old index 1; position 1 then
        // picks old index 0.
        if (position < oldInputs.size() && !reusedIndices.contains(position)) {
            JoinInputDescBase candidate = oldInputs.get(position);
            if (Objects.equals(pi.dataset, candidate.originLabel)) {
                reusedIndices.add(position);
                return candidate;
            }
        }
        for (int j = 0; j < oldInputs.size(); ++j) {
            if (!reusedIndices.contains(j) && Objects.equals(pi.dataset, oldInputs.get(j).originLabel)) {
                reusedIndices.add(j);
                return oldInputs.get(j);
            }
        }
        // A fresh descriptor is created only when no unused old descriptor has the same dataset.
        return new FuzzyJoinRecipePayloadParams().newInputDesc();
    }

    private static List<String> getMainInputRefs(RecipeWithPayload rp) {
        List<String> refs = new ArrayList<>();
        // Only inputs in the "main" role count as valid datasets for joinInputs.
        List<RecipeInput> mainInputs = rp.recipe.getInputsForRole("main");
        if (mainInputs == null) {
            return refs;
        }
        for (RecipeInput input : mainInputs) {
            if (input.ref != null && !refs.contains(input.ref)) {
                refs.add(input.ref);
            }
        }
        return refs;
    }

    private static int indexOfSame(List<JoinInputDescBase> list, JoinInputDescBase desc) {
        for (int i = 0; i < list.size(); ++i) {
            // Compares identity rather than equality, so two descriptors with equal content at
            // different positions stay distinct.
            if (list.get(i) == desc) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isExactDistance(DistanceType distanceType) {
        // These two kinds do not use a threshold; on write their threshold is forced to 0.0.
        return distanceType == DistanceType.EXACT || distanceType == DistanceType.EXACT_HASH;
    }

    /**
     * Names are stored in the payload, and the codes are what Config exposes.
     */
    private static final Map<String, String> LANGUAGE_NAME_TO_CODE = Map.of(
            "english", "en",
            "french", "fr",
            "german", "de",
            "spanish", "es",
            "portuguese", "pt",
            "dutch", "nl",
            "japanese", "ja");

    /**
     * Built once from the forward map. Its values are distinct, so nothing is lost when reversing.
     */
    private static final Map<String, String> LANGUAGE_CODE_TO_NAME =
            reverseMap(LANGUAGE_NAME_TO_CODE);

    private static String toLanguageCode(String languageName) {
        if (isBlank(languageName)) {
            return languageName;
        }
        // Lookup is case-sensitive, and unknown or differently cased names pass through unchanged.
        // For example, "English" stays "English".
        return LANGUAGE_NAME_TO_CODE.getOrDefault(languageName, languageName);
    }

    private static String toLanguageName(String languageCode) {
        if (isBlank(languageCode)) {
            return languageCode;
        }
        // Codes not in the table pass through unchanged, so a payload value that was not mapped is
        // written back as it was read.
        return LANGUAGE_CODE_TO_NAME.getOrDefault(languageCode, languageCode);
    }

    private static Map<String, String> reverseMap(Map<String, String> map) {
        // If two keys shared a value, the one iterated last would win.
        Map<String, String> reversed = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            reversed.put(entry.getValue(), entry.getKey());
        }
        return reversed;
    }
}
