/*
 * Works out the status of a csync recipe: which engines (DSS or Spark) can run it, which one is
 * used, and what warnings apply. fastStatusIgnorePartitions builds a synthetic job activity from
 * the recipe and gets the candidate engines from getEnginesStatus. It passes that same list to the
 * private selectEngine, which marks forbidden engines in place and picks one. It then runs the
 * structure and writability checks and may add a Spark streaming warning. getFullStatus_NT runs
 * the same path inside a read transaction.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CsyncRecipeStatusComputer extends RecipeStatusComputer {
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private VisualSQLRecipesBaseService visualSQLRecipesBaseService;

    /**
     * Only topLevelMessages are merged into a fresh container, so messages held elsewhere in the
     * base status are not gathered.
     */
    public static class CSyncRecipeStatus extends RecipeStatus {
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            return ret;
        }
    }

    /**
     * Has no members; the two-argument fastStatusIgnorePartitions receives it but never reads it.
     */
    public static class StatusInitializer {
    }

    public CsyncRecipeStatusComputer(SerializedRecipe recipe, String requestData) {
        super(recipe, requestData);
    }


    /**
     * requestData is ignored, so the full status is the fast status computed while a read
     * transaction is open; try-with-resources closes the transaction even when the computation
     * throws.
     */
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        try (Transaction transaction = transactionService.beginRead()) {
            return fastStatusIgnorePartitions(authCtx, new StatusInitializer());
        }
    }

    @Override
    public CSyncRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(authCtx, new StatusInitializer());
    }



    public CSyncRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx, StatusInitializer init) throws Exception {
        CSyncRecipeStatus status = new CSyncRecipeStatus();

        // The activity's subgraph supplies the recipe's sources and targets; get(0) assumes at
        // least one of each and throws on an empty list.
        JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
        // The cast throws ClassCastException if the recipe carries params of another type.
        CSyncRecipeParams params = (CSyncRecipeParams)recipe.params;

        // The list stored here is the one selectEngine mutates, so forbidden engines show as
        // unselectable in status.engines too.
        status.engines = getEnginesStatus(authCtx);
        status.selectedEngine = selectEngine(authCtx, params.engineType, status.engines);

        performBasicStructureChecks(status, authCtx);

        // Cannot write in a source
        recipesValidationService.checkTargetsAreWritable(activity);

        FlowComputable input = activity.getSubgraph().getSources().get(0);
        FlowComputable output = activity.getSubgraph().getTargets().get(0);

        // Only a warning: Spark with a non-"kafka" streaming source is still selected, but the
        // status carries WARN_RECIPE_CSYNC_NONNATIVE_STREAMING.
        if ("SPARK".equals(status.selectedEngine.type) && input.getType() == FlowComputable.FCType.STREAMING_ENDPOINT) {
            StreamingEndpoint i = ((FlowStreamingEndpoint)input).getStreamingEndpoint();
            if(!i.getType().equals("kafka")){
                status.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_CSYNC_NONNATIVE_STREAMING, "Only Kafka endpoint are natively read by Spark streaming");
            }
        }

        return status;
    }


    private static Logger logger = Logger.getLogger("dip.shaker.status.computer");


    /**
     * DSS comes first with no checks; Spark is checked against the project's cluster settings,
     * then against the output. Each failing check overwrites the message, so the last failure
     * wins. For example, Spark disabled plus a non-FS-like output dataset ends with "Only FS-like
     * outputs are supported".
     */
    public List<RecipeEngineStatus> getEnginesStatus(AuthCtx authCtx) throws Exception {
        JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
        FlowComputable input = activity.getSubgraph().getSources().get(0);
        FlowComputable output = activity.getSubgraph().getTargets().get(0);

        List<RecipeEngineStatus> ret = new ArrayList<>();

        RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", null, null, "DSS");
        dss.description = "Run on DSS";
        dss.isSelectable = true;
        ret.add(dss);

        RecipeEngineStatus spark =  new RecipeEngineStatus("SPARK", "Spark", null, null, "Spark");
        spark.description = "Run on Spark";

        // The cluster is resolved for the recipe's project, so Spark availability can differ
        // between projects.
        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, recipe.getProjectKey()).getSparkSettings();
        if (!sparkSettings.sparkEnabled) {
            spark.isSelectable = false;
            spark.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
            spark.statusMessage = "Spark not found";
        } else {
            spark.isSelectable = true;
        }

        // Outputs that are neither datasets nor streaming endpoints leave Spark as the cluster
        // check set it.
        if (output.getType() == FlowComputable.FCType.DATASET) {
            Dataset ds = ((FlowDataset)output).getMandatory(datasetsDAO);
            if (!DatasetInspector.isFSLike(ds)) {
                spark.isSelectable = false;
                spark.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                spark.statusMessage = "Only FS-like outputs are supported";
            }
        } else if (output.getType() == FlowComputable.FCType.STREAMING_ENDPOINT) {
            StreamingEndpoint ds = ((FlowStreamingEndpoint)output).getStreamingEndpoint();
            if (!ds.getType().equals("kafka")) {
                spark.isSelectable = false;
                spark.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                spark.statusMessage = "Only Kafka outputs are supported";
            }
        }

        ret.add(spark);

        return ret;
    }

    /**
     * Public entry that recomputes the engine list, so its forbidden marks do not reach any list
     * held by an earlier status.
     */
    public RecipeEngineStatus selectEngine(AuthCtx authCtx, String userSelected) throws Exception {
        List<RecipeEngineStatus> statusList = getEnginesStatus(authCtx);
        return selectEngine(authCtx, userSelected, statusList);
    }

    private RecipeEngineStatus selectEngine(AuthCtx authCtx, String userSelected, List<RecipeEngineStatus> statusList) throws IOException, DKUSecurityException {


        // Preferences are resolved for this recipe's project and type, and give both the forbidden
        // list and the preference order.
        RecipeEnginesPreferenceConfig resolvedPrefs = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, null);

        Map<String, RecipeEngineStatus> enginesIndex = new HashMap<>();
        for (RecipeEngineStatus engine : statusList) {
            enginesIndex.put(engine.type, engine);
        }

        List<String> forbiddenEngines = resolvedPrefs.getEffectiveForbidden(recipe.type);
        // Forbidden types that match no engine in the list are skipped.
        for (String forbidden : forbiddenEngines) {
            RecipeEngineStatus engine = enginesIndex.get(forbidden);
            if (engine != null) {
                engine.isSelectable = false;
                engine.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                engine.statusMessage = "Forbidden by configuration";
            }
        }

        // An explicit user choice is returned without checking isSelectable, so a forbidden or
        // unavailable engine can come back here.
        if (userSelected != null) {
            return RecipeEngineStatus.getByType(statusList, userSelected);
        }

        List<String> userSpecifiedPreference = resolvedPrefs.getEffectivePreference(recipe.type);
        // Preferences are filtered to engine types present in the list, then DSS and SPARK are
        // appended as fallbacks. Repeated entries are harmless because the first match returns.
        // For example, a preference of [SPARK] with Spark disabled gives [SPARK, DSS, SPARK],
        // which yields DSS.
        userSpecifiedPreference = RecipeStatus.filterToActualEngines(userSpecifiedPreference, RecipeStatus.toEngineTypes(statusList));
        userSpecifiedPreference.add("DSS");
        userSpecifiedPreference.add("SPARK");

        for(String type : userSpecifiedPreference) {
            RecipeEngineStatus res = RecipeStatus.getEngineByTypeAllowNonExisting(statusList, type);
            // An engine must be selectable and at warning level OK; a selectable engine that
            // carries any warning is passed over.
            if (res != null && res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                return res;
            }
        }

        // When no engine qualifies, DSS is returned whatever its status, including when
        // configuration forbids it.
        return RecipeEngineStatus.getByType(statusList, "DSS");

    }
}
