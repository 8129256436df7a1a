/*
 * Creates a recipe that reads several SQL datasets as virtual inputs and writes a single output
 * dataset, seeding its payload with default columns inferred from each input. create_NT resolves
 * and checks the inputs, stores one inferred column list per input in instance state, then hands
 * off to the base creator. makeInitialPayload reads that stored state by index, so create_NT must
 * have run first on the same instance. The output schema is derived from the payload by the
 * recipe's schema computer.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.common.creation.VirtualInputsRecipeCreationSettings;
import com.daltetra.dip.dataflow.exec.joinlike.VirtualInputBasedRecipeCreationService;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.VirtualInputsSingleOutputRecipeCreatorBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AutoFeatureGenerationRecipeCreator extends VirtualInputsSingleOutputRecipeCreatorBase {
    @Autowired
    VirtualInputBasedRecipeCreationService creationService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * One default column list per virtual input, in input order, so index i belongs to virtual
     * input i; makeInitialPayload trims and reuses these lists in place rather than copying them.
     */
    private final List<List<AutoFeatureGenerationRecipePayloadParams.Column>> virtualInputInferredColumns = new ArrayList<>();

    public AutoFeatureGenerationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        AutoFeatureGenerationRecipeSchemaComputer schemaComputer = (AutoFeatureGenerationRecipeSchemaComputer) meta
                .buildSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);
        outputDataset.setSchema(schemaComputer.getSchema());
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint)
            throws Exception {
        // Streaming endpoint outputs are not handled by this creator; any call fails with an
        // Error.
        throw new Error("Unreachable");
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        VirtualInputsRecipeCreationSettings settings = JSON.parse(creationData,
                VirtualInputsRecipeCreationSettings.class);
        AutoFeatureGenerationRecipePayloadParams params = new AutoFeatureGenerationRecipePayloadParams();
        Dataset[] inputDatasets;
        // Input resolution and validation share one read transaction, which is closed before the
        // column inference below.
        try (Transaction transaction = transactionService.beginRead()) {
            inputDatasets = creationService.initializeVirtualInputs(params, settings, authCtx, recipe);
            checkIOSettings(recipe, inputDatasets);
        }

        AutoFeatureGenerationRecipeHelper helper = new AutoFeatureGenerationRecipeHelper();
        // Assumes inputDatasets lines up with params.virtualInputs, so the dataset at index i
        // feeds the column list for virtual input i.
        for (int virtualInputIndex = 0; virtualInputIndex < params.virtualInputs.size(); virtualInputIndex++) {
            virtualInputInferredColumns.add(helper.getDefaultColumns_NT(authCtx, recipe.getProjectKey(), inputDatasets[virtualInputIndex]));
        }

        return super.create_NT(recipe, creationData);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        VirtualInputsRecipeCreationSettings settings = JSON.parse(data, VirtualInputsRecipeCreationSettings.class);
        AutoFeatureGenerationRecipePayloadParams params = new AutoFeatureGenerationRecipePayloadParams();
        // The virtual inputs are rebuilt from the creation data into fresh params; the returned
        // datasets are ignored and only params is used.
        creationService.initializeVirtualInputs(params, settings, authCtx, recipe);
        Set<String> excludedFromInput = Sets.newHashSet();
        // Partition dimensions of the output are dropped from the inputs only when the output is
        // partitioned and its partitioning columns may not appear in the schema; for example, a
        // dimension named day removes any inferred column named day from every input.
        if (outputDataset.getPartitioningSchema() != null && outputDataset.getPartitioningSchema().isPartitioned()) {
            if (DatasetInspector.arePartitioningColumnsForbiddenInSchema(outputDataset)) {
                excludedFromInput.addAll(outputDataset.getPartitioningSchema().getDimensionNames());
            }
        }
        for (int virtualInputIndex = 0; virtualInputIndex < params.virtualInputs.size(); virtualInputIndex++) {
            List<AutoFeatureGenerationRecipePayloadParams.Column> selectedColumns = virtualInputInferredColumns.get(virtualInputIndex);
            // removeIf edits the stored list itself, so virtualInputInferredColumns keeps the
            // trimmed columns afterwards.
            excludedFromInput.forEach(excludedColumnName -> selectedColumns.removeIf(column -> excludedColumnName.equals(column.name)));
            params.virtualInputs.get(virtualInputIndex).setColumns(selectedColumns);
        }

        params.initializeFeatures();
        // A relationship description is built only when there are at least two virtual inputs; a
        // single input has nothing to relate to.
        if (params.virtualInputs.size() >= 2) {
            params.initializeRelationshipDesc();
        }
        // The serialized params become the recipe's initial payload.
        return JSON.json(params);
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData)
            throws Exception {
        // Passing the payload class lets the base copy parse the source payload as these params.
        return super.copy_NT(projectKey, source, copyData, AutoFeatureGenerationRecipePayloadParams.class);
    }

    /**
     * Rejects inputs that are missing, lack a schema, are not SQL or are partitioned, and rejects
     * inputs spread over more than one connection. The null check comes first because later checks
     * read the name. Inputs without params or a connection are not counted: inputs on A, A and
     * none pass, while A and B give a set of size 2 and fail.
     */
    private void checkIOSettings(SerializedRecipe recipe, Dataset[] inputDatasets) throws Exception {
        Set<String> inputConnections = new HashSet<>();
        for (Dataset inputDataset : inputDatasets) {
            if (inputDataset == null) {
                throw new IllegalArgumentException("Input dataset does not exist.");
            }
            if (inputDataset.getSchema() == null) {
                throw new IllegalArgumentException("Input dataset " + inputDataset.getName() + " does not have a valid schema.");
            }
            if (inputDataset.getParams() != null && inputDataset.getParams().getConnection() != null) {
                inputConnections.add(inputDataset.getParams().getConnection());
            }
            if (!DatasetInspector.isSQL(inputDataset)) {
                throw new IllegalArgumentException("Input dataset " + inputDataset.getName() + " is not an SQL dataset.");
            }
            if (inputDataset.getModel() != null && inputDataset.getModel().isPartitioned()) {
                throw new IllegalArgumentException("Input dataset " + inputDataset.getName() + " is partitioned.");
            }
        }
        if (inputConnections.size() > 1) {
            throw new IllegalArgumentException("At least two input datasets have different connections.");
        }

        // Outputs are checked only when their ref is non-blank, resolves to an existing dataset
        // and that dataset already has a schema, so an output with no schema yet passes.
        for (SerializedRecipe.RecipeOutput output : recipe.getFlatOutputs()) {
            if (!StringUtils.isBlank(output.ref)) {
                AnyLoc loc = AnyLoc.resolveSmart(recipe.getProjectKey(), output.ref);
                Dataset outputDataset = datasetAccessService.getOrNull(loc);
                if (outputDataset != null && outputDataset.getSchema() != null) {
                    if (!DatasetInspector.isSQL(outputDataset)) {
                        throw new IllegalArgumentException("Output dataset " + outputDataset.getName() + " is not an SQL dataset.");
                    }
                    if (outputDataset.getModel() != null && outputDataset.getModel().isPartitioned()) {
                        throw new IllegalArgumentException("Dataset " + outputDataset.getName() + " is partitioned.");
                    }
                }
            }
        }
    }

    /**
     * Logger for this creator.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.afg.creator");
}
