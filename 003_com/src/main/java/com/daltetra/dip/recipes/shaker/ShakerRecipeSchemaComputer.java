/*
 * Computes the output schema that a prepare script would produce from the recipe's main input, and
 * returns the schema-update result for the main output. The script is set by setPayload, which
 * must run before getAutoupdateResult_NT, because otherwise script is null and the deepCopy call
 * throws. getAutoupdateResult_NT reads both datasets in a read transaction and refuses a non-ready
 * unpartitioned input. It then seeds a recipe schema with the output's current columns and runs a
 * copy of the script in memory through DataService. The new schema goes to ShakerRecipeService,
 * which builds the diff.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;

public class ShakerRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    /**
     * Parsed once per setPayload call, and each schema computation deep-copies it, so those
     * computations never change it.
     */
    private SerializedShakerScript script;

    @Autowired
    private DataService dataService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ShakerRecipeService recipeService;

    @Autowired
    private FlowStateInternalDB flowStateInternalDB;

    public ShakerRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public boolean computesDiffItself() {
        // True because getSchemaUpdateResult_NT receives both the new schema and the current
        // output dataset and builds the update result from them.
        return true;
    }

    @Override
    public void setPayload(String payload) {
        // Each call replaces any previously parsed script.
        this.script = JSON.parse(payload, SerializedShakerScript.class);
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {
        // The cast requires a recipe subgraph; any other subgraph type fails here with a
        // ClassCastException.
        FlowRecipe fr = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        AnyLoc mainInputLoc = fr.getModel().getSingleInput("main").getLoc(fr.getProjectKey());
        AnyLoc mainOutputLoc = fr.getModel().getSingleOutput("main").getLoc(fr.getProjectKey());

        Dataset inputDataset;
        Dataset outputDataset;

        // Both lookups share one read transaction that closes before the slower readiness check
        // and script run.
        try (Transaction t = transactionService.beginRead()) {
            inputDataset = datasetAccessService.getMandatory(mainInputLoc.getProjectKey(), mainInputLoc.getId());
            outputDataset = datasetAccessService.getMandatory(mainOutputLoc.getProjectKey(), mainOutputLoc.getId());
        } // end of TX

        // Readiness is checked only for unpartitioned inputs, against the single non-partitioned
        // partition; partitioned inputs skip the check.
        if (!inputDataset.getPartitioningSchema().isPartitioned()) {
            try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
                final DatasetReadiness readiness = new ComputableHashComputer(authCtx).getCurrentContentHash(conn, inputDataset, Partition.newNP());
                if (!readiness.isReady()) {
                    // Stops with a code that asks for the input to be built first, and appends the
                    // readiness error's message chain.
                    throw new DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_NEEDS_BUILD,
                            "Cannot compute output schema with non-ready input dataset. Build first: " +
                                    inputDataset.getFullName() + "\nCaused by: " +
                                    ExceptionUtils.getMessageWithCauses(readiness.error));
                }
            }
        }

        // Seeds the schema with the output's existing columns, each marked persistent, keeping the
        // columns map and columnsOrder in the same name order.
        DataService.ShakerRecipeSchema srs = new DataService.ShakerRecipeSchema();
        srs.outputDatasetType = outputDataset.getType();
        for (SchemaColumn col : outputDataset.getSchema().getColumns()) {
            DataService.ShakerRecipeSchemaColumn srsc = new DataService.ShakerRecipeSchemaColumn();
            if (srsc.deleted) continue;
            srsc.column = col;
            srsc.persistent = true;
            srs.columns.put(col.getName(), srsc);
            srs.columnsOrder.add(col.getName());
        }

        // Works on a copy, so setting recipeSchema, origin and the project key leaves the stored
        // script untouched for later calls.
        SerializedShakerScript dv = script.deepCopy();
        dv.recipeSchema = srs;
        dv.origin = SerializedShakerScript.ShakerOrigin.PREPARE_RECIPE;
        dv.contextProjectKey = fr.getProjectKey();

        // The result's newRecipeSchema is the schema the script produces from the input dataset.
        MemScriptRunner.TableWithReport twr = dataService.get_NOTRANSACTION(inputDataset, dv, null, null, false, authCtx);

        SerializedRecipe.RecipeOutput ro;
        Dataset dataset;
        // The output is resolved again from its ref in a second read transaction, and that ref is
        // also passed to the service below.
        try (Transaction t = transactionService.beginRead()) {
            ro = fr.getModel().getSingleOutput("main");
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(fr.getModel().projectKey, ro.ref);
            dataset = datasetAccessService.getMandatory(loc);
        } // end of TX

        // The input dataset's schema is passed alongside the new schema and the current output
        // dataset.
        return recipeService.getSchemaUpdateResult_NT(authCtx, ro.ref, twr.newRecipeSchema, dataset, false, false, inputDataset.getSchema());
    }

}
