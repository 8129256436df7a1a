/*
 * Sets up the payload of recipes built on "virtual inputs", which are positions that each point at
 * a dataset. initializeVirtualInputs resolves every referenced dataset, registers each distinct
 * one as a recipe input and adds one input descriptor per reference. initializeSelectedColumns
 * then picks one output column per distinct column name. initializeJoinLikePayload runs both steps
 * through initializeVirtualInputPayload, then resets each virtual input's selection mode, computed
 * columns and prefilter before it stores the selected columns. The SerializedRecipe is changed in
 * place: its input list is cleared and rebuilt.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.common.VirtualInputBasedRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.common.creation.VirtualInputsRecipeCreationSettings;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualInputBasedRecipeCreationService {

    @Autowired
    private DatasetAccessService datasetAccessService;

    /**
     * Init payloadParams from the settings, and from existing datasets.
     */
    public <I extends JoinInputDescBase, M extends MatchingConditionBase, J extends JoinDescBase<M>> void initializeJoinLikePayload(
            JoinLikeRecipePayloadParams<I, M, J> params, VirtualInputsRecipeCreationSettings settings,
            AuthCtx authCtx, SerializedRecipe sr, Dataset outputDataset) throws IOException {
        params.initializeJoinDesc();
        // This call clears and refills the recipe inputs and the virtual inputs held by params, so
        // the loops below act on every virtual input it has just added.
        List<ColumnDesc> selectedColumns = initializeVirtualInputPayload(params, settings, authCtx, sr, outputDataset);

        final List<I> virtualInputs = params.virtualInputs;
        for (I virtualInput : virtualInputs) {
            // "conservative" behaviour
            virtualInput.outputColumnsSelectionMode = JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
            virtualInput.computedColumns = new ArrayList<>();
        }
        // No filter
        for (JoinInputDescBase virtualInput : params.getVirtualInputs()) {
            // Every virtual input starts with an empty FilterDesc, so no rows are filtered before
            // matching.
            virtualInput.preFilter = new FilterDesc();
        }

        params.setSelectedColumns(selectedColumns);
    }

    /**
    * Initialize the payload of a virtual-inputs-based recipe.
    * Add the virtual inputs to the payload and to DSS standard inputs.
    * DOESN'T SET DATASETS FETCHED PRESETS!
    * DOESN'T FULLY CONFIGURE SUCH A RECIPE! (e.g. no output columns)
    */
    public <I extends InputDescBase> Dataset[] initializeVirtualInputs(
            VirtualInputBasedRecipePayloadParams<I> params, VirtualInputsRecipeCreationSettings settings,
            AuthCtx authCtx, SerializedRecipe sr) throws IOException {
        // Engine creation params are set up for all engines first. The lowercase-schema flag is
        // then forced on, and each input dataset may still adjust the params in the loop below.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, sr.projectKey, params.engineParams);
        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;

        // Existing inputs are dropped so that the input list is rebuilt only from
        // settings.virtualInputs, in their order.
        sr.getInputsUnsafe().clear();

        List<String> existingInputs = new ArrayList<>();
        // The array runs parallel to settings.virtualInputs, with one slot per reference,
        // duplicates included.
        Dataset[] inputDatasets = new Dataset[settings.virtualInputs.size()];
        for (int virtualInputIndex = 0; virtualInputIndex < settings.virtualInputs.size(); virtualInputIndex++) {
            String inputRef = settings.virtualInputs.get(virtualInputIndex);
            DatasetLocUtils.DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(sr.projectKey, inputRef);
            inputDatasets[virtualInputIndex] = datasetAccessService.getMandatory(inputLoc);
            RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDatasets[virtualInputIndex], params.engineParams);

            // References are deduplicated against the recipe inputs. For settings ["a","b","a"],
            // the recipe gets inputs a and b, while the three descriptors get indices 0, 1 and 0,
            // so the same dataset referenced twice shares one recipe input.
            int index = existingInputs.indexOf(inputRef);
            if (index < 0) {
                sr.addInput("main", inputRef);
                index = existingInputs.size();
                existingInputs.add(inputRef);
            }

            I inputDesc = params.newInputDesc();
            inputDesc.index = index;
            // The raw reference string is kept as the label, not the resolved location.
            inputDesc.originLabel = inputRef;
            params.addVirtualInput(inputDesc);
        }

        return inputDatasets;
    }

    public <I extends InputDescBase> List<ColumnDesc> initializeSelectedColumns(
            Dataset[] inputDatasets, Dataset outputDataset) {
        // The first input that has a given column name wins. Later inputs with the same name add
        // nothing, so every selected name is unique.
        List<ColumnDesc> selectedColumns = new ArrayList<>();
        HashSet<String> usedColumnNames = new HashSet<>();
        Set<String> excludedFromInput = Sets.newHashSet();
        // When the output is partitioned and its schema may not hold partitioning columns, the
        // dimension names are left out of the selection.
        if (outputDataset.getPartitioningSchema() != null && outputDataset.getPartitioningSchema().isPartitioned() && DatasetInspector.arePartitioningColumnsForbiddenInSchema(outputDataset)) {
            excludedFromInput.addAll(outputDataset.getPartitioningSchema().getDimensionNames());
        }
        for (int virtualInputIndex = 0; virtualInputIndex < inputDatasets.length; virtualInputIndex++) {
            for (SchemaColumn sc : inputDatasets[virtualInputIndex].getSchema().columns) {
                String name = sc.getName();
                // Example: input 0 has (id, name) and input 1 has (id, price). This gives id from
                // table 0, name from table 0 and price from table 1.
                if (! usedColumnNames.contains(name) && !excludedFromInput.contains(name)) {
                    ColumnDesc cd = new ColumnDesc();
                    cd.name = name;
                    // table is the position in inputDatasets, which is the virtual input index and
                    // not the deduplicated recipe input index.
                    cd.table = virtualInputIndex;
                    selectedColumns.add(cd);
                    usedColumnNames.add(name);
                }
            }
        }
        return selectedColumns;
    }

    /**
     * Init payloadParams from the settings, and from existing datasets.
     */
    public <I extends InputDescBase> List<ColumnDesc> initializeVirtualInputPayload(
            VirtualInputBasedRecipePayloadParams<I> params, VirtualInputsRecipeCreationSettings settings,
            AuthCtx authCtx, SerializedRecipe sr, Dataset outputDataset) throws IOException {
        // initializeVirtualInputs must run first, because the column selection reads the datasets
        // it returns.
        Dataset[] inputDatasets = initializeVirtualInputs(params, settings, authCtx, sr);
        return initializeSelectedColumns(inputDatasets, outputDataset);
    }
}
