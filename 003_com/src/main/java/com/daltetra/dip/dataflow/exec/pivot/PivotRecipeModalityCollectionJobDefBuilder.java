/*
 * Assembles a PivotRecipeModalityCollectionJobDef for a pivot recipe's job activity by filling one
 * object in place. The constructor has Spring inject the DAO field, then takes the recipe from the
 * activity's subgraph. withInput records the single source dataset's reference, the read
 * parameters and the metastore settings. Each withCollection call appends one collection
 * definition, so the order of calls sets the list order. build returns that same instance on every
 * call.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PivotRecipeModalityCollectionJobDefBuilder {

    private final JobActivity activity;
    private final FlowRecipe recipe;
    private final PivotRecipeModalityCollectionJobDef serialized = new PivotRecipeModalityCollectionJobDef();
    @Autowired private DatasetsDAO datasetsDAO;

    public PivotRecipeModalityCollectionJobDefBuilder(JobActivity activity) {
        // Injects datasetsDAO into this instance, which withInput later relies on.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        // The cast throws ClassCastException if the activity's subgraph is not a
        // RecipeRunnableSubgraph.
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
    }

    public PivotRecipeModalityCollectionJobDef build() {
        return serialized;
    }

    public PivotRecipeModalityCollectionJobDefBuilder withInput(boolean useGlobalMetastore, InputDatasetsReadParams readParams) throws IOException {
        // A deep copy is stored, so later edits to the caller's readParams do not reach the job
        // definition; setupInput is given that copy.
        serialized.readParams = JSON.deepCopy(readParams);
        serialized.input = setupInput(activity.getSubgraph().getSingleSourceDataset(), serialized.readParams, useGlobalMetastore);
        serialized.useGlobalMetastore = useGlobalMetastore;
        if (useGlobalMetastore) {
            serialized.metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
            // With no database found, an empty string is stored instead of null.
            if (serialized.metastoreDatabase == null) {
                logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default");
                serialized.metastoreDatabase = "";
            }
        }
        return this;
    }

    public PivotRecipeModalityCollectionJobDefBuilder withCollection(int pivotIndex, String sql, PivotElement pivotElement) {
        PivotRecipeModalityCollectionJobDef.PivotRecipeModalityCollectionDef collectionDef = new PivotRecipeModalityCollectionJobDef.PivotRecipeModalityCollectionDef();
        // No duplicate check on pivotIndex, so the same index can appear more than once.
        serialized.modalityCollectionDefs.add(collectionDef);
        collectionDef.pivotIndex = pivotIndex;
        collectionDef.sqlQuery = sql;
        // The key columns are assigned by reference, not copied.
        collectionDef.keyColumns = pivotElement.keyColumns;
        return this;
    }

    private FlowDatasetRef setupInput(FlowDataset in, InputDatasetsReadParams readParams, boolean useGlobalMetastore) throws IOException {
        return SparkRecipeUtils.getInputFlowDatasetRef(in, readParams, useGlobalMetastore, recipe, activity, datasetsDAO);
    }

    private static final Logger logger = Logger.getLogger("dku.spark.sparkpivot");

}
