/*
 * Computes, without running anything, the output schemas of the clustering cluster and scoring
 * recipes. Each path first builds a prepared schema. It picks a preparation script: from the
 * recipe payload for the cluster recipe, or from script.json in the saved model's active version
 * folder for scoring. It infers what that script yields on the main input dataset and reconciles
 * the result with the preprocessing params and the training schema through ScoringSchemaUtils.
 * getOutputSchema then optionally narrows the input columns and appends a string cluster_labels
 * column and the algorithm's extra scoring columns; the read transactions opened here are closed
 * before schema inference starts.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringRecipesBasicService {

    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    /*************************************************************************
     *  Compute recipe schemas NT
     *************************************************************************/

    protected Schema getClusterRecipePreparedSchema_NT(AuthCtx authCtx, JobActivity activity, ClusteringClusterRecipePayloadParams desc) throws Exception {
        // For the cluster recipe, the preprocessing params and the reference training schema both
        // come from the payload itself, not from a saved model.
        return getPreparedSchema_NT(authCtx, activity, getClusterRecipeScript_NT(activity, desc),
                desc.preprocessing,
                desc.expectedPreparationOutputSchema);
    }

    public Schema getClusterRecipeOutputSchema_NT(AuthCtx authCtx, JobActivity activity, ClusteringClusterRecipePayloadParams desc, PreTrainClusteringModelingParams.Algorithm algo) throws Exception {
        Schema preparationSchema = getClusterRecipePreparedSchema_NT(authCtx, activity, desc);
        // When filterInputColumns is false, null is passed so getOutputSchema keeps every prepared
        // column and ignores keptInputColumns.
        return getOutputSchema(
                preparationSchema,
                desc.filterInputColumns ? desc.keptInputColumns : null,
                algo.meta.additionalScoringColumns());
    }

    /*************************************************************************
     *  Compute recipe scripts (in memory transformations)
     *************************************************************************/

    private SerializedShakerScript getClusterRecipeScript_NT(JobActivity activity, ClusteringClusterRecipePayloadParams desc) throws Exception {
        // Patch context project key with the output dataset's project
        try (Transaction t = transactionService.beginRead()) {
            // The target dataset is read inside a read transaction because getMandatory goes
            // through the DAO.
            FlowDataset outputFDS = activity.getSubgraph().getSingleTargetDataset();
            Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);
            // The payload's own script object is returned with its contextProjectKey set to the
            // output dataset's project, so later reads of desc.script see the new key.
            SerializedShakerScript script = desc.script;
            script.contextProjectKey = outputDataset.getProjectKey();
            return script;
        }
    }



    protected Schema getScoringRecipePreparedSchema_NT(AuthCtx authCtx, JobActivity activity, ClusteringScoringRecipePayloadParams desc) throws Exception {
        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        // Details are loaded for the saved model's active version, which is also the version whose
        // script.json getScoringRecipeScript reads.
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(new FullModelId(sm.projectKey, sm.getId(), sm.activeVersion));
        return getPreparedSchema_NT(authCtx, activity, getScoringRecipeScript(activity),
                details.getPreprocessing(),
                details.splitDesc.schema);
    }

    public Schema getScoringRecipeOutputSchema_NT(AuthCtx authCtx, JobActivity activity, ClusteringScoringRecipePayloadParams desc, PreTrainClusteringModelingParams.Algorithm algo) throws Exception {
        Schema preparationSchema = getScoringRecipePreparedSchema_NT(authCtx, activity, desc);
        List<SchemaColumn> columnsToAdd = algo.meta.additionalScoringColumns();
        // Model metadata columns are appended after the algorithm's scoring columns, to the list
        // returned by additionalScoringColumns.
        if (desc.outputModelMetadata)
            columnsToAdd.addAll(ScoringRecipeUtils.ModelMetadataUtils.getModelMetadataSchemaColumns());
        return getOutputSchema(
                preparationSchema,
                desc.filterInputColumns ? desc.keptInputColumns : null,
                columnsToAdd);
    }

    /*************************************************************************
     *  Compute recipe scripts (in memory transformations)
     *************************************************************************/

    private SerializedShakerScript getScoringRecipeScript(JobActivity activity) throws Exception {
        // Here we use the script saved with the model
        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        // Checked before the version folder is built from sm.activeVersion, so the folder lookup
        // is never done for a version the validator rejects.
        SavedModelVersionValidator.checkActiveVersion(sm);
        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
        // Unlike the cluster recipe, the script is resolved against the saved model's project
        // rather than the output dataset's.
        script.contextProjectKey = sm.projectKey;
        return script;
    }

    /*************************************************************************
     *  Compute recipe output schemas (!= scripts, packaged by object to ease UI in actual services)
     *************************************************************************/

    public Schema getOutputSchema(Schema preparationSchema, List<String> keptInputColumns, List<SchemaColumn> additionalScoringColumns) throws Exception {
        Schema filteredPreparationSchema;
        // Kept columns are taken in the order of keptInputColumns, not of the prepared schema;
        // e.g. prepared [a, b, c] with kept [c, a] gives [c, a, cluster_labels, ...extras]. An
        // empty list leaves only cluster_labels and the extra columns.
        if (keptInputColumns != null) {
            filteredPreparationSchema = new Schema();
            for (String colName : keptInputColumns) {
                SchemaColumn col = preparationSchema.getColumn(colName);
                // Any kept name missing from the prepared schema fails the whole computation
                // instead of being skipped.
                if (col == null) {
                    throw ErrorContext.iaef("Column '%s' is not in input features", colName);
                }
                filteredPreparationSchema.addColumn(col);
            }
        } else {
            filteredPreparationSchema = preparationSchema;
        }
        // The appended columns go onto a new Schema built from the filtered one, rather than onto
        // the preparationSchema object that was passed in.
        Schema outSchema = new Schema(filteredPreparationSchema);
        outSchema.addColumn("cluster_labels", Type.STRING);
        for (SchemaColumn c : additionalScoringColumns) {
            outSchema.addColumn(c);
        }
        return outSchema;
    }

    /*************************************************************************
     *  Shared utilities NT
     *************************************************************************/

    private Schema getPreparedSchema_NT(AuthCtx authCtx, JobActivity activity, SerializedShakerScript script, ResolvedClusteringPreprocessingParams preprocessingParams, Schema schemaUsedForTrain) throws Exception {
        Dataset inputDataset = null, outputDataset = null;
        try (Transaction t = transactionService.beginRead()) {
            // Input and output are both looked up under the "main" role, and the subgraph is cast
            // because only RecipeRunnableSubgraph offers role lookups.
            FlowDataset inputFDS = ((RecipeRunnableSubgraph) activity.getSubgraph()).getSingleSourceDatasetForRole("main");
            inputDataset = inputFDS.getMandatory(datasetsDAO);
            FlowDataset outputFDS = ((RecipeRunnableSubgraph) activity.getSubgraph()).getSingleTargetDatasetForRole("main");
            outputDataset = outputFDS.getMandatory(datasetsDAO);
        }
        // Inference runs under the recipe's project key, while the output dataset's type is what
        // the inferred schema is computed for.
        String projectKey = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getProjectKey();
        Schema desiredPreparedSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(projectKey, inputDataset, script, outputDataset.getType(), authCtx);
        return ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(
                preprocessingParams,
                schemaUsedForTrain,
                desiredPreparedSchema,
                false,
                false,
                activity);
    }

}
