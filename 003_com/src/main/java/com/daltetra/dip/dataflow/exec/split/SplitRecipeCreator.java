/*
 * Creates and copies split recipes and sets the schemas of their outputs. The initial payload
 * holds default engine parameters, adjusted for the single input dataset of role "main". Copying
 * resolves the new outputs, merges repeated ones, and remaps every output index in the value
 * splits, the filter splits and the default output onto the merged list. Schema setup asks the
 * split schema computer for each non-empty output role and gives its first schema to every dataset
 * of that role.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.MultipleOutputDatasetsRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SplitRecipeCreator extends MultipleOutputDatasetsRecipeCreator {
    public SplitRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta, false);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws IOException {
        SplitRecipePayloadParams params = new SplitRecipePayloadParams();
        // The parameters for all engines are filled first, so the input-specific switch below can
        // change them.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);

        // The recipe must have a single input under role "main"; its dataset is loaded to inspect
        // its type.
        Dataset inputDataset = datasetAccessService.getMandatory(recipe.getSingleInput("main").getLoc(recipe.getProjectKey()));
        // Runs after the generic setup so that a Hive input can move the engine choice away from
        // the defaults.
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);

        // Set last so it applies to whichever engine the steps above selected.
        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        return JSON.json(params);
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        assert StringUtils.isNotBlank(projectKey);
        assert meta.getType().equals(source.recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(source.recipe.name), "Recipe has no name");

        // look for output mapping:
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // refs holds the distinct smart names in first-seen order; mapping holds, for each
            // position in the replacement list, the index of that name in refs. Example: outputs
            // A, B, A give refs [A, B] and mapping [0, 1, 0].
            List<String> refs = new ArrayList<>();
            List<Integer> mapping = new ArrayList<>();
            RecipeCreator.CopySettings settings = JSON.parse(copyData, RecipeCreator.CopySettings.class);

            // copyData must carry an outputs entry for role "main"; its order gives the old output
            // indexes that the payload refers to.
            List<SerializedRecipe.RecipeOutput> replacements = settings.outputs.get("main").items;
            for (SerializedRecipe.RecipeOutput newOutput: replacements) {
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, newOutput.ref);
                // Names are normalized relative to the target project, so two refs to the same
                // dataset compare equal.
                String ref = loc.getSmartName(projectKey);
                int index = refs.indexOf(ref);
                if (index < 0) {
                    mapping.add(refs.size());
                    refs.add(ref);
                } else {
                    mapping.add(index);
                }
            }

            // copyCore supplies the copied recipe; its payload is rebuilt below from the source
            // payload with the indexes remapped.
            SerializedRecipe copy = copyCore(projectKey, source.recipe, source.payload, copyData).recipe;
            SplitRecipePayloadParams params = JSON.parse(source.payload, SplitRecipePayloadParams.class);
            if (params.valueSplits != null) {
                for (SplitRecipePayloadParams.ValueSplitDesc split: params.valueSplits) {
                    // Negative indexes are left as they are. With mapping [0, 1, 0], an index of 2
                    // becomes 0.
                    if (split.outputIndex >= 0) {
                        split.outputIndex = mapping.get(split.outputIndex);
                    }
                }
            }
            if (params.filterSplits != null) {
                for (SplitRecipePayloadParams.FilterSplitDesc split: params.filterSplits) {
                    if (split.outputIndex >= 0) {
                        split.outputIndex = mapping.get(split.outputIndex);
                    }
                }
            }
            if (params.defaultOutputIndex >= 0) {
                params.defaultOutputIndex = mapping.get(params.defaultOutputIndex);
            }
            // Created and committed inside the transaction; an exception before commitV leaves the
            // try block without a commit.
            String payload = JSON.pretty(params);
            recipeSaveService.create(authCtx, projectKey, copy, payload);
            t.commitV("Created %s recipe %s", copy.type, copy.name);
            return new RecipeCreator.CreationResult().withId(copy.name);
        }
    }

    @Override
    protected void setOutputSchemas_T(SerializedRecipe sr, String payload, Map<String, List<Dataset>> outputDatasetsByRole) throws Exception {
        FlowRecipe fr = new FlowRecipe(sr);
        // Schemas come from a sample subgraph built around the recipe, not from a real job.
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        // The cast requires that this recipe type's meta builds a SplitRecipeSchemaComputer.
        SplitRecipeSchemaComputer schemaComputer = (SplitRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);
        for (Map.Entry<String, List<Dataset>> entry: outputDatasetsByRole.entrySet()) {
            String role = entry.getKey();
            // Roles with no datasets are skipped, so the computer is never asked about them.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            // TODO SPLIT : do we sort by role?
            List<Schema> schemas = schemaComputer.getSchemasForOutputRole_T(role);
            // Only the first schema is used, and it is applied to every dataset of the role; the
            // computer must return at least one.
            Schema schema = schemas.get(0);
            for (Dataset outputDataset: entry.getValue()) {
                outputDataset.setSchema(schema);
            }
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.split.creator");
}
