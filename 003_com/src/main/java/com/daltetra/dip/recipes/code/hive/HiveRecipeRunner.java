/*
 * Runs a Hive recipe as a job activity. setPayload stores the script. The synchronized init then
 * propagates schemas and clears the target partitions. It prepends any pre-queries, picks a
 * metastore tables handler by engine and preprocesses the script. run must follow init, since it
 * uses the tablesHandler and preprocessor that init creates. It prepares the handler, starts Hive
 * and waits for it, and post-processes after a successful run. Whether it succeeds or fails, it
 * sets runTerminated and wakes waiting threads.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveGlobalMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveLocalMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveScriptPreprocessor;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveRecipeRunner extends AbstractHiveRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload {
        
    
    @Autowired private VariablesService variablesService;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private MetastoreInspectionService metastoreInspectionService;
    @Autowired private DatasetsDAO datasetsDAO;
    
    private HiveScriptPreprocessor preprocessor;
    private JobActivity activity;
    private RecipeRunnableSubgraph subgraph;
    private FlowRecipe recipe;
    private HiveMetastoreTablesHandler tablesHandler;
    private String code;
    
    public HiveRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // The cast fails with ClassCastException if the activity's subgraph is not a
        // RecipeRunnableSubgraph.
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
    }
    
    @Override
    public void setPayload(String payload) {
        // The value is stored before the null check, and a null payload raises an Error rather
        // than an Exception.
        this.code = payload;
        if (code == null) {
            throw new Error("Could not find Hive script for " + recipe.getName());
        }
    }
    
    @Override
    public synchronized void init() throws Exception {
        // An abort notified before init stops it before any target is cleared.
        if (abortNotified) throw new ActivityAbortedException();

        // A payload returned by schema propagation replaces the one given to setPayload; with no
        // result, the earlier payload stays.
        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }
        
        // Without an activity, no status is set up and no target partition is cleared.
        if (activity != null) {
            activity.initStatus();

            /* Clean target */
            for (FlowDataset fd : activity.getSubgraph().getTargetsDatasets()) {
                Partition partition = activity.getSubgraph().getTargetPartition(fd);
                try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), fd.getMandatory(datasetsDAO))) {
                    logger.info("Hive recipe runner: clear target partition " + partition + " of " + fd.getFullId());
                    // Each target's partition is cleared before the query runs; try-with-resources
                    // closes the handler even if clearing throws.
                    datasetHandler.clearPartitions(Lists.newArrayList(partition));
                }
            }

        }


        String hiveScript = getSql();
        if (hiveScript == null) {
            throw new Error("Could not find Hive script for " + recipe.getName());
        }
        logger.info("Hive query:\n" + hiveScript);
        
        String preQueries = getPreQueries();
        if (!StringUtils.isBlank(preQueries)) {
            // Pre-queries are joined with a line holding only ";": "SET a=1" and "SELECT 1" become
            // "SET a=1\n;\nSELECT 1".
            hiveScript = preQueries + "\n;\n" + hiveScript;
            logger.info("Hive query with pre-queries:\n" + hiveScript);
        }
        
        logger.info("Preprocessing Hive request");
        
        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtxService.getAuthCtx(), recipe.getProjectKey());
        
        // Switching on a null engine throws NullPointerException.
        switch (getExecutionEngine()) {
            case HIVECLI_LOCAL:
                // canOverrideDatabase() returns true here; overriding it changes what this handler
                // receives.
                tablesHandler = new HiveLocalMetastoreTablesHandler(recipe.getProjectKey(), authCtxService.getAuthCtx(), canOverrideDatabase(), inspector);
                break;
            case HIVECLI_GLOBAL:
                tablesHandler = new HiveGlobalMetastoreTablesHandler(authCtxService.getAuthCtx(), inspector, false);
                break;
            case HIVESERVER2:
                tablesHandler = new HiveGlobalMetastoreTablesHandler(authCtxService.getAuthCtx(), inspector, true);
                break;
        }
        // Checked only when JVM assertions are enabled.
        assert(tablesHandler != null);
        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey()).getHiveSettings();
        preprocessor = new HiveScriptPreprocessor(authCtxService.getAuthCtx(), datasetsDAO, variablesService.getForProject(recipe.getProjectKey()), subgraph,
                hiveScript, tablesHandler, addDkuUdf(), hiveSettings);
        // Both flags are set before preprocess() is called.
        preprocessor.setForceInsertOverwrite(true);
        preprocessor.setValidationMode(false);
        preprocessor.preprocess();
        
        logger.info("Hive script preprocessed");
    }

    @Override
    public void run() throws Exception {
        try {
            // prepare runs before Hive starts; postProcess runs only if startAndWaitHive returns
            // normally.
            tablesHandler.prepare();
            logger.info("Starting up Hive and executing the query (HRR)");
            
            JobContext jobContext = JobContext.getCurrentJobContext();
            if (activity != null) activity.setStatusMessage("Starting Hive");
            
            List<SimpleKeyValue> extraConf = getExtraConf();
            // The handler's collected conf is appended after the resolved recipe conf, in the list
            // returned by getExtraConf.
            extraConf.addAll(tablesHandler.getCollectedExtraConf());
            startAndWaitHive(activity, jobContext, preprocessor, makeListener(activity), subgraph.id(), extraConf, getExecutionEngine(), authCtxService.getAuthCtx(), subgraph.getRecipe().getProjectKey());
            
            tablesHandler.postProcess();
            
            if (activity != null) activity.setStatusMessage("Hive recipe executed successfully");
        } finally {
            // Locks the same monitor as the synchronized init, so a waiting thread sees
            // runTerminated and is woken even when the run throws.
            synchronized(HiveRecipeRunner.this) {
                runTerminated = true;
                HiveRecipeRunner.this.notifyAll();
            }
        }
    }
    
    protected String getSql() throws Exception {
        return code;
    }

    /**
     * Resolves conf from the recipe params through HiveConfHelper, for the project of the recipe
     * model.
     */
    protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
        HiveRecipeMeta.HiveRecipeParams params = RecipeRegistry.getParamsAs(activity, HiveRecipeMeta.HiveRecipeParams.class);
        
        return new HiveConfHelper().getResolvedConf(authCtxService.getAuthCtx(), recipe.getModel().projectKey, params);
    }
    
    /**
     * This and the getters below re-read the params from the activity on each call.
     */
    protected String getPreQueries() throws Exception {
        HiveRecipeMeta.HiveRecipeParams params = RecipeRegistry.getParamsAs(activity, HiveRecipeMeta.HiveRecipeParams.class);
        return params.preQueries;
    }
    
    protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() throws Exception {
        HiveRecipeMeta.HiveRecipeParams params = RecipeRegistry.getParamsAs(activity, HiveRecipeMeta.HiveRecipeParams.class);
        return params.executionEngine;
    }
    
    protected boolean addDkuUdf() throws Exception {
        HiveRecipeMeta.HiveRecipeParams params = RecipeRegistry.getParamsAs(activity, HiveRecipeMeta.HiveRecipeParams.class);
        return params.addDkuUdf;
    }
    
    protected boolean canOverrideDatabase(){
        return true;
    }
    
    private static Logger logger = Logger.getLogger("dku.recipes.hive.runner");
}
