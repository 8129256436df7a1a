/*
 * Runs a Hive recipe's query for one job activity. execute can first check the query against Hive
 * and rewrite the target dataset schemas. It then clears the partition each target is written to,
 * preprocesses the script through a metastore tables handler chosen by execution engine, starts
 * Hive and waits for it, and post-processes the tables. The constructor stores every setting that
 * execute needs. The finally block sets runTerminated and notifies threads waiting on this
 * instance, whether the run succeeds or fails. run() is not an entry point and always throws.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.hive.HiveGlobalMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveLocalMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveSchemaHandler.Suggestion;
import com.daltetra.dip.hive.HiveScriptPreprocessor;
import com.daltetra.dip.hive.HiveValidationTools;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveExecutionEngine;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.hproxy.model.hive.ValidationResult;
import com.daltetra.hproxy.model.hive.ValidationResult.ValidationMessage;
import com.daltetra.hproxy.model.hive.ValidationResult.ValidationMessage.Severity;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runner for internal Hive queries
 */

public class HiveInternalRunner extends AbstractHiveRecipeRunner {

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.internal.hive");

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private DatasetWritingService datasetWritingService;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    private JobActivity activity;

    private RecipeRunnableSubgraph subgraph;
    /**
     * When true, execute calls handleSchemaOverwrite before any target partition is cleared.
     */
    private boolean overwriteTargetSchema; 
    private boolean dropOnPartitionedMismatch;
    /**
     * Copied entry by entry into a SimpleKeyValue list at the start of each execute call, so it
     * must not be null.
     */
    private Map<String, String> extraHiveConf;
    private HiveExecutionEngine executionEngine;

    /**
     * Passed to both preprocessors, for validation and for the real run.
     */
    private boolean addDkuUdf;

    public HiveInternalRunner(JobActivity activity, boolean overwriteTargetSchema, boolean dropOnPartitionedMismatch, HiveExecutionEngine executionEngine, Map<String, String> extraHiveConf, boolean addDkuUdf) {
        this.executionEngine = executionEngine;
        this.addDkuUdf = addDkuUdf;
        // Objects built with new are not injected by Spring, so this call fills the @Autowired
        // services; every later use of them depends on it.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        // Assumes the activity's subgraph is a RecipeRunnableSubgraph; any other kind fails here
        // with ClassCastException.
        this.subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        this.overwriteTargetSchema = overwriteTargetSchema;
        this.dropOnPartitionedMismatch = dropOnPartitionedMismatch;
        this.extraHiveConf = extraHiveConf;
    }

    public void execute(String initialQuery) throws Exception {
        List<SimpleKeyValue> extraConf = Lists.newArrayList();
        for(Entry<String, String> e:extraHiveConf.entrySet()) {
            extraConf.add(new SimpleKeyValue(e.getKey(), e.getValue()));
        }
        
        // Running the check first means a Hive ERROR throws before any target partition is
        // cleared, so existing data is left alone.
        if (overwriteTargetSchema) {
            handleSchemaOverwrite(initialQuery, extraConf);
        }
        
        // Only the partition this job targets is cleared in each target dataset, not the whole
        // dataset; the handler is closed after each clear.
        for (FlowDataset fd:activity.getSubgraph().getTargetsDatasets()) {
            Partition p = activity.getSubgraph().getTargetPartition(fd);
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), fd.getMandatory(datasetsDAO))) {
                dh.clearPartitions(Lists.newArrayList(p));
            }
        }

        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtxService.getAuthCtx(), JobContext.getCurrentJobContext().projectKey);
        try {
            logger.info("Preprocessing");
            HiveMetastoreTablesHandler tablesHandler = null;
            String recipeProjectKey = subgraph.getRecipe().getProjectKey();
            // HIVECLI_LOCAL scopes tables to the recipe's project, and both other engines share
            // the global handler, whose last argument is true only for HIVESERVER2. A null engine
            // throws NullPointerException, and an unlisted value leaves the handler null; the
            // assert catches that only when assertions are enabled.
            switch (executionEngine) {
            case HIVECLI_LOCAL:
                tablesHandler = new HiveLocalMetastoreTablesHandler(recipeProjectKey, authCtxService.getAuthCtx(), false, inspector);
                break;
            case HIVECLI_GLOBAL:
                tablesHandler = new HiveGlobalMetastoreTablesHandler(authCtxService.getAuthCtx(), inspector, false);
                break;
            case HIVESERVER2:
                tablesHandler = new HiveGlobalMetastoreTablesHandler(authCtxService.getAuthCtx(), inspector, true);
                break;
            }
            assert tablesHandler != null;
    
            HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipeProjectKey).getHiveSettings();
            HiveScriptPreprocessor preprocessor = new HiveScriptPreprocessor(authCtxService.getAuthCtx(), datasetsDAO, 
                    variablesService.getForProject(recipeProjectKey), activity.getSubgraph(), initialQuery, tablesHandler, addDkuUdf, hiveSettings);
            preprocessor.setForceInsertOverwrite(true);
            // Validation mode is off here, unlike in handleSchemaOverwrite, because this pass
            // produces the script that Hive actually runs.
            preprocessor.setValidationMode(false);
            preprocessor.preprocess();
            // Read after preprocess, so the Hive settings are those the handler collected during
            // preprocessing; they are appended after the user's own settings.
            extraConf.addAll(tablesHandler.getCollectedExtraConf());
            logger.info("Hive script preprocessed");
    
            // prepare comes before Hive starts and postProcess after startAndWaitHive returns.
            // postProcess is skipped if the run throws.
            tablesHandler.prepare();
            logger.info("Starting up Hive and executing the query");
            JobContext jta = JobContext.getCurrentJobContext();
            startAndWaitHive(activity, jta, preprocessor, makeListener(activity), subgraph.id(), extraConf, executionEngine, authCtxService.getAuthCtx(), recipeProjectKey);
            tablesHandler.postProcess();
        } finally {
            // Waiting threads are woken on every exit path, including exceptions, so none of them
            // blocks forever on a failed run.
            synchronized(this) {
                runTerminated = true;
                notifyAll();
            }
        }
    }

    /**
     * Preprocesses the query in validation mode and asks Hive to check it. Then, for each
     * suggested dataset, it writes the new schema, propagates it and saves the dataset. Any Hive
     * message left with ERROR severity after filtering aborts the method before any schema is
     * written.
     */
    private void handleSchemaOverwrite(String hiveQuery, List<SimpleKeyValue> extraConf) throws Exception {
        logger.info("Checking the Hive query and dataset compatibility");
        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtxService.getAuthCtx(), JobContext.getCurrentJobContext().projectKey);
        HiveMetastoreTablesHandler tablesHandler = null;
        switch (executionEngine) {
        case HIVECLI_LOCAL:
            tablesHandler = new HiveLocalMetastoreTablesHandler(subgraph.getRecipe().getProjectKey(), authCtxService.getAuthCtx(), false, inspector);
            break;
        case HIVECLI_GLOBAL:
            tablesHandler = new HiveGlobalMetastoreTablesHandler(authCtxService.getAuthCtx(), inspector, false);
            break;
        case HIVESERVER2:
            tablesHandler = new HiveGlobalMetastoreTablesHandler(authCtxService.getAuthCtx(), inspector, true);
            break;
        }
        assert tablesHandler != null;

        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), subgraph.getRecipe().getProjectKey()).getHiveSettings();
        HiveScriptPreprocessor preprocessor = new HiveScriptPreprocessor(authCtxService.getAuthCtx(), datasetsDAO, 
                variablesService.getForProject(subgraph.getRecipe().getProjectKey()), subgraph, hiveQuery, tablesHandler, addDkuUdf, hiveSettings);

        preprocessor.setForceInsertOverwrite(true);

        preprocessor.setValidationMode(true);
        // Validation tables go under a path prefix stamped with the current time in milliseconds,
        // so calls made in different milliseconds get different prefixes.
        tablesHandler.setHDFSPathPrefix("/dku_flow_hive_tmp/" + System.currentTimeMillis());
        preprocessor.preprocess();
        
        // The flag passed after extraConf is true for both global-metastore engines and false only
        // for HIVECLI_LOCAL.
        ValidationResult rawHiveResponse = KernelSession.doHiveCheck(subgraph.getRecipe().getProjectKey(), preprocessor.getInitQuery(), preprocessor.getQuery(), extraConf, false, executionEngine != HiveExecutionEngine.HIVECLI_LOCAL, true);
        logger.info("Got validation response: \n" + JSON.prettyLog(rawHiveResponse));
        // Suggestions are built from the raw response, before irrelevant messages are removed, so
        // the filter only affects which errors and warnings are acted on.
        List<Suggestion> suggestions = HiveSchemaHandler.generateSuggestions(datasetsDAO, preprocessor.getTargetsByTableName(), rawHiveResponse.insertOverwrites);
        HiveValidationTools.removeIrrelevantMessages(rawHiveResponse, preprocessor);
        // The first ERROR stops the loop and is reported with its starting line; WARNING messages
        // are only logged, and other severities are ignored.
        for(ValidationMessage message:rawHiveResponse.messages) {
            if (message.severity == Severity.ERROR) {
                throw ErrorContext.iae("Could not execute Hive query, got error from Hive: " + message.errorMessage + " at line " + message.errorLineFrom);
            } else if (message.severity == Severity.WARNING) {
                logger.warn("Got a warning from Hive:" + message.errorMessage + " at line " +  message.errorLineFrom);
            }
        }

        for(Suggestion sugg:suggestions) {
            logger.info("Will update schema of  " + sugg.dataset.name);
            logger.info("Because:\n " + StringUtils.join(sugg.reasons, "\n"));
            // Builds the "projectKey.name" form that is used both to resolve the dataset's
            // location and to propagate the schema.
            String fullName = sugg.dataset.projectKey + "." + sugg.dataset.name;

            logger.info("Overriding the schema of the dataset");
            // The schema is written through the writing service first, then propagated to the
            // kernel, and the dataset object is saved last; a failure at any step leaves the later
            // ones undone.
            datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(), DatasetLocUtils.resolveFull(fullName), sugg.dataset.getSchema(), false, "hive");
            KernelSession.propagateSchemaToJekOrBackend(fullName, sugg.dataset.getSchema());
            datasetsDAO.save(sugg.dataset);
        }
    }

    @Override
    public void run() {
        // execute is the only entry point; calling run always throws.
        throw new Error("unreachable");
    }
}
