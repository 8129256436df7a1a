/*
 * Translates a vertical-stack recipe's payload into a Config that names each stack input by
 * dataset reference, checks such a config, and writes it back. Payload inputs point at recipe main
 * inputs by index. The Config constructor resolves each index to a ref through getMainInputRefs.
 * updateWithDefinition resolves refs back to indexes against the recipe's inputs as they stand
 * after the superclass call. On write-back, existing InputDesc objects are reused when their
 * dataset matches, so payload fields Config does not map survive. selectedColumns are recomputed
 * from UpdateContext.inputSchemas in UNION, INTERSECT, FROM_DATASET and FROM_INDEX modes. validate
 * reports problems as messages, while updateWithDefinition throws on a dataset that is not a
 * recipe input or a missing schema source.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VStackRecipeDefinition extends RecipeDefinition<VStackRecipeDefinition.Config, VStackRecipeDefinition.UpdateContext> {

    public static class Config extends RecipeConfig {
        public List<StackInput> stackInputs;

        public VStackRecipePayloadParams.SchemaMergeMode mode;

        public String copySchemaFromDatasetName;

        /**
         * Only read from the payload in CUSTOM and REMAP modes; in every other mode the
         * constructor leaves it null.
         */
        public List<String> selectedColumns;

        public boolean addOriginColumn;

        public String originColumnName;

        public FilterWithDistinctDefinition postFilter;

        public Config(RecipeWithPayload rp) {
            super(rp);
            VStackRecipePayloadParams params = JSON.parse(rp.payload, VStackRecipePayloadParams.class);
            if (params == null) {
                params = new VStackRecipePayloadParams();
            }

            // Refs are de-duplicated in recipe order, and payload indexes are looked up in this
            // list; an index outside it makes the origin label stand in as the dataset.
            List<String> mainInputRefs = getMainInputRefs(rp);
            stackInputs = new ArrayList<>();
            if (params.virtualInputs != null) {
                for (VStackRecipePayloadParams.InputDesc inputDesc : params.virtualInputs) {
                    StackInput stackInput = new StackInput();
                    stackInput.dataset = getInputRef(mainInputRefs, inputDesc.index, inputDesc.originLabel);
                    stackInput.originLabel = inputDesc.originLabel;
                    stackInput.preFilter = FilterWithDistinctDefinition.toDefinition(inputDesc.preFilter);
                    // Compares the raw payload mode before it is defaulted below, so a payload
                    // without a mode also drops columnsMatch.
                    if (params.mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP && inputDesc.columnsMatch != null) {
                        stackInput.columnsMatch = new ArrayList<>(inputDesc.columnsMatch);
                    }
                    stackInputs.add(stackInput);
                }
            }

            // An absent mode defaults to UNION.
            mode = params.mode != null ? VStackRecipePayloadParams.SchemaMergeMode.valueOf(params.mode.name()) : VStackRecipePayloadParams.SchemaMergeMode.UNION;
            copySchemaFromDatasetName = params.copySchemaFromDatasetWithName;

            if (requiresExplicitColumns(mode)) {
                selectedColumns = params.selectedColumns != null ? new ArrayList<>(params.selectedColumns) : null;
            }

            addOriginColumn = params.addOriginColumn;
            originColumnName = params.originColumnName;
            postFilter = FilterWithDistinctDefinition.toDefinition(params.postFilter);
        }

        protected Config() {}
    }

    /**
     * dataset holds a recipe main-input ref rather than an index. In REMAP mode validate requires
     * columnsMatch to have one entry per selected column.
     */
    public static class StackInput {
        public String dataset;

        public FilterWithDistinctDefinition preFilter;

        public String originLabel;

        public List<String> columnsMatch;
    }

    /**
     * Looked up through getInputSchema, so keys must be in the AnyLoc getSmartName form relative
     * to projectKey.
     */
    public static class UpdateContext extends RecipeUpdateContext {
        public Map<String, Schema> inputSchemas;
    }

    public VStackRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    /**
     * Gathers every problem found instead of stopping at the first, except that a missing or empty
     * stackInputs returns at once; an empty result means the config passed. With a null context
     * the checks that need input schemas are skipped.
     */
    public List<String> validate(UpdateContext context) {
        List<String> errors = new ArrayList<>();

        if (config.stackInputs == null || config.stackInputs.isEmpty()) {
            errors.add("Missing or empty 'stackInputs'.");
            return errors;
        }

        for (int i = 0; i < config.stackInputs.size(); i++) {
            StackInput stackInput = config.stackInputs.get(i);
            String path = "config.stackInputs[" + i + "]";
            if (stackInput == null) {
                errors.add("Null entry in " + path + ".");
            } else if (StringUtils.isBlank(stackInput.dataset)) {
                errors.add("Missing or empty 'dataset' in " + path + ".");
            } else if (context != null && getInputSchema(context, stackInput.dataset) == null) {
                errors.add("Unknown stack input dataset '" + stackInput.dataset + "' in " + path + ".");
            }
        }

        if (config.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_DATASET
                || config.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {
            if (StringUtils.isBlank(config.copySchemaFromDatasetName)) {
                errors.add(
                        "Missing or empty 'copySchemaFromDatasetName'. It is mandatory when mode is FROM_DATASET or FROM_INDEX."
                );
            } else if (context != null && getInputSchema(context, config.copySchemaFromDatasetName) == null) {
                errors.add("Illegal copySchemaFromDatasetName value: '" + config.copySchemaFromDatasetName
                        + "'. It must reference a dataset that is part of the recipe inputs.");
            }
        }

        if (requiresExplicitColumns(config.mode) && (config.selectedColumns == null || config.selectedColumns.isEmpty())) {
            errors.add("Missing or empty 'selectedColumns'. It is mandatory when mode is CUSTOM or REMAP.");
        }

        // Runs only when selectedColumns is present; a null list was already reported by the check
        // above. For example, selectedColumns [a, b] with columnsMatch [x] gives a size error for
        // that input.
        if (config.mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP && config.selectedColumns != null) {
            for (int i = 0; i < config.stackInputs.size(); i++) {
                StackInput stackInput = config.stackInputs.get(i);
                if (stackInput == null) {
                    continue;
                }
                if (stackInput.columnsMatch == null) {
                    errors.add("Missing 'columnsMatch' in config.stackInputs[" + i + "]. It is mandatory when mode is REMAP.");
                } else if (stackInput.columnsMatch.size() != config.selectedColumns.size()) {
                    errors.add("Invalid 'columnsMatch' size in config.stackInputs[" + i + "]. It must match the number of selectedColumns.");
                }
            }
        }

        if (config.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX && config.selectedColumns != null) {
            // For example [a, b, a] yields a set of size 2 against a list of size 3, so the
            // duplicate is reported.
            Set<String> outputColumns = new HashSet<>(config.selectedColumns);
            if (outputColumns.size() != config.selectedColumns.size()) {
                errors.add("Duplicate name in selectedColumns. Output column names must be unique in FROM_INDEX mode.");
            }
        }

        return errors;
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, UpdateContext context) {
        // Read before the superclass call so the old payload indexes are resolved against the
        // input list they were written for; recipeMainInputRefs is read after it.
        List<String> oldMainInputRefs = getMainInputRefs(recipeWithPayload);

        super.updateWithDefinition(recipeWithPayload, context);

        VStackRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, VStackRecipePayloadParams.class);
        if (params == null) {
            params = new VStackRecipePayloadParams();
        }

        List<VStackRecipePayloadParams.InputDesc> oldVirtualInputs = params.virtualInputs != null ? params.virtualInputs : new ArrayList<>();
        Set<Integer> reusedOldIndices = new HashSet<>();

        List<VStackRecipePayloadParams.InputDesc> newVirtualInputs = new ArrayList<>();
        List<String> configuredInputDatasets = new ArrayList<>();
        List<String> recipeMainInputRefs = getMainInputRefs(recipeWithPayload);
        if (config.stackInputs != null) {
            for (int i = 0; i < config.stackInputs.size(); i++) {
                StackInput stackInput = config.stackInputs.get(i);
                if (stackInput == null) {
                    continue;
                }

                // Reusing an existing InputDesc keeps any of its fields that the lines below do
                // not overwrite.
                VStackRecipePayloadParams.InputDesc inputDesc = reuseOrCreateInputDesc(stackInput, i, oldVirtualInputs, oldMainInputRefs, reusedOldIndices);
                // Refs are de-duplicated, so indexOf gives the single position of this dataset
                // among the current recipe inputs.
                int recipeIndex = recipeMainInputRefs.indexOf(stackInput.dataset);
                if (recipeIndex < 0) {
                    throw new RuntimeException("stackInputs[" + i + "].dataset '" + stackInput.dataset
                            + "' is not a recipe input. Add it via /config/inputs/main/items/- before referencing it from /config/stackInputs.");
                }
                inputDesc.index = recipeIndex;
                // A blank origin label defaults to the dataset ref.
                inputDesc.originLabel = StringUtils.isNotBlank(stackInput.originLabel) ? stackInput.originLabel : stackInput.dataset;
                inputDesc.preFilter = FilterWithDistinctDefinition.fromDefinition(stackInput.preFilter);
                // columnsMatch is written only in REMAP mode and cleared otherwise, matching what
                // the Config constructor reads.
                inputDesc.columnsMatch = config.mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP ? copyNullableList(stackInput.columnsMatch) : null;

                newVirtualInputs.add(inputDesc);
                configuredInputDatasets.add(stackInput.dataset);
            }
        }

        params.virtualInputs = newVirtualInputs;
        params.mode = config.mode != null ? VStackRecipePayloadParams.SchemaMergeMode.valueOf(config.mode.name()) : VStackRecipePayloadParams.SchemaMergeMode.UNION;
        // The schema source name is kept only for FROM_DATASET and FROM_INDEX and cleared in every
        // other mode.
        params.copySchemaFromDatasetWithName = (config.mode != VStackRecipePayloadParams.SchemaMergeMode.FROM_DATASET && config.mode != VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX)
                ? null
                : config.copySchemaFromDatasetName;
        // Throws NullPointerException in every mode when context or its inputSchemas is null,
        // since those checks run before any branch.
        params.selectedColumns = computeSelectedColumns(config.mode, configuredInputDatasets, config.selectedColumns, context);
        // FROM_INDEX maps output columns to positions 0..n-1; three selected columns give indexes
        // [0, 1, 2].
        if (config.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX && params.selectedColumns != null) {
            params.selectedColumnsIndexes = new ArrayList<>();
            for (int i = 0; i < params.selectedColumns.size(); i++) {
                params.selectedColumnsIndexes.add(i);
            }
        } else if (config.mode != VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {
            params.selectedColumnsIndexes = null;
        }
        params.addOriginColumn = config.addOriginColumn;
        params.originColumnName = config.originColumnName;
        params.postFilter = FilterWithDistinctDefinition.fromDefinition(config.postFilter);

        recipeWithPayload.payload = JSON.pretty(params);
    }

    // Prefers the old input at the same position, then any unused old input pointing to the same dataset.
    private static VStackRecipePayloadParams.InputDesc reuseOrCreateInputDesc(
            StackInput stackInput,
            int position,
            List<VStackRecipePayloadParams.InputDesc> oldInputs,
            List<String> oldMainInputRefs,
            Set<Integer> reusedIndices) {
        // First tries the old entry at the same position, provided no earlier stack input claimed
        // it.
        if (position < oldInputs.size() && !reusedIndices.contains(position)) {
            VStackRecipePayloadParams.InputDesc candidate = oldInputs.get(position);
            // The old index is resolved against the old refs, and an out-of-range index yields
            // null, so it never matches a non-null dataset.
            if (Objects.equals(stackInput.dataset, getInputRef(oldMainInputRefs, candidate.index, null))) {
                reusedIndices.add(position);
                return candidate;
            }
        }

        // Falls back to the first unclaimed old entry for the same dataset. For example, old
        // inputs [A, B] reordered to [B, A]: position 0 finds A there and takes entry 1, then
        // position 1 finds entry 1 claimed and takes entry 0.
        for (int i = 0; i < oldInputs.size(); i++) {
            if (reusedIndices.contains(i)) {
                continue;
            }
            VStackRecipePayloadParams.InputDesc candidate = oldInputs.get(i);
            if (Objects.equals(stackInput.dataset, getInputRef(oldMainInputRefs, candidate.index, null))) {
                reusedIndices.add(i);
                return candidate;
            }
        }

        // A fresh entry when nothing matches; the caller fills in index and the other fields.
        return new VStackRecipePayloadParams.InputDesc();
    }

    /**
     * Returns the column names to store for the given mode. UNION and INTERSECT merge the input
     * schemas, FROM_DATASET and FROM_INDEX copy one input's schema, and other modes return the
     * config list unchanged.
     */
    private List<String> computeSelectedColumns(
            VStackRecipePayloadParams.SchemaMergeMode mode,
            List<String> configuredInputDatasets,
            List<String> selectedColumns,
            UpdateContext context) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.inputSchemas);

        // A null mode is handled like UNION, the same default the Config constructor applies.
        if (mode == null || mode == VStackRecipePayloadParams.SchemaMergeMode.UNION
                || mode == VStackRecipePayloadParams.SchemaMergeMode.INTERSECT) {
            List<Schema> orderedSchemas = getOrderedInputSchemas(context, configuredInputDatasets);
            if (orderedSchemas.isEmpty()) {
                return null;
            }

            // Folds the schemas pairwise in input order, with the first non-null schema as the
            // seed; inputs s1, s2, s3 give union(union(s1, s2), s3).
            Schema merged = null;
            for (Schema schema : orderedSchemas) {
                if (schema == null) {
                    continue;
                }
                if (merged == null) {
                    merged = schema;
                } else {
                    merged = mode == VStackRecipePayloadParams.SchemaMergeMode.INTERSECT
                            ? SchemaUtils.intersect(merged, schema)
                            : SchemaUtils.union(merged, schema);
                }
            }
            // Null when no input schema was found, so the stored selectedColumns become null.
            return merged == null ? null : merged.columns.stream().map(SchemaColumn::getName).toList();
        }

        // Unlike validate, a missing or unknown schema source throws here, which aborts the update
        // before the payload is written.
        if (mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_DATASET || mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {
            if (StringUtils.isBlank(config.copySchemaFromDatasetName)) {
                throw new IllegalArgumentException(
                        "Missing or empty copySchemaFromDatasetName. It is mandatory when mode is set to FROM_DATASET or FROM_INDEX.");
            }

            Schema schema = getInputSchema(context, config.copySchemaFromDatasetName);
            if (schema == null) {
                throw new IllegalArgumentException(
                        "Illegal copySchemaFromDatasetName value: %s. It is set to a dataset name that is not part of the recipe inputs.".formatted(config.copySchemaFromDatasetName));
            }
            return schema.columns.stream().map(SchemaColumn::getName).toList();
        }

        // CUSTOM and REMAP keep the column list from the config as given.
        return selectedColumns;
    }

    /**
     * Without configured inputs this falls back to every schema in the context in map iteration
     * order. Otherwise it follows the stack input order and skips inputs that have no schema.
     */
    private List<Schema> getOrderedInputSchemas(UpdateContext context, List<String> configuredInputDatasets) {
        if (configuredInputDatasets == null || configuredInputDatasets.isEmpty()) {
            return new ArrayList<>(context.inputSchemas.values());
        }

        List<Schema> orderedSchemas = new ArrayList<>();
        for (String datasetRef : configuredInputDatasets) {
            Schema schema = getInputSchema(context, datasetRef);
            if (schema != null) {
                orderedSchemas.add(schema);
            }
        }
        return orderedSchemas;
    }

    private static Schema getInputSchema(UpdateContext context, String datasetRef) {
        // Null for a null context, a missing schema map or a blank ref, so callers treat all of
        // these as an unknown input.
        if (context == null || context.inputSchemas == null || StringUtils.isBlank(datasetRef)) {
            return null;
        }
        AnyLoc loc = AnyLoc.resolveSmart(context.projectKey, datasetRef);
        return context.inputSchemas.get(loc.getSmartName(context.projectKey));
    }

    /**
     * Skips null refs and repeated refs, keeping first-seen order; a recipe without a main role
     * gives an empty list.
     */
    private static List<String> getMainInputRefs(RecipeWithPayload rp) {
        List<String> refs = new ArrayList<>();
        List<SerializedRecipe.RecipeInput> mainInputs = rp.recipe.getInputsForRole("main");
        if (mainInputs == null) {
            return refs;
        }

        for (SerializedRecipe.RecipeInput input : mainInputs) {
            if (input.ref != null && !refs.contains(input.ref)) {
                refs.add(input.ref);
            }
        }
        return refs;
    }

    /**
     * Returns the fallback for a negative or too-large index; with two refs, index 2 gives the
     * fallback.
     */
    private static String getInputRef(List<String> mainInputRefs, int index, String fallback) {
        if (index >= 0 && index < mainInputRefs.size()) {
            return mainInputRefs.get(index);
        }
        return fallback;
    }

    private static List<String> copyNullableList(List<String> values) {
        return values == null ? null : new ArrayList<>(values);
    }

    /**
     * These modes take output columns from the config instead of computing them from input
     * schemas.
     */
    private static boolean requiresExplicitColumns(VStackRecipePayloadParams.SchemaMergeMode mode) {
        return mode == VStackRecipePayloadParams.SchemaMergeMode.CUSTOM
                || mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP;
    }
}
