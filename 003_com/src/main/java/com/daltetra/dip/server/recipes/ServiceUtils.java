/*
 * Decides which execution engines a job activity or recipe may run on (SQL, full SQL, Hive, local
 * Hive CLI, Impala, Spark fast path, Databricks) by inspecting the datasets behind its sources and
 * targets. Most checks take the flow computables from the activity's subgraph, filter them by
 * role, resolve each one to a Dataset through the DatasetsDAO and ask inspector helpers about it.
 * Results are plain booleans or EngineUsability values that carry a readable reason. The Spark
 * fallback pair reads project and general settings per recipe family.
 * alterSelectedEngineLabelIfFallbackMayHappen only relabels the chosen engine, while
 * fallbackSparkEngineIfNeeded can swap Spark for the "DSS" engine when every main input is a
 * small, unpartitioned, file-based dataset.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSparkInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class ServiceUtils {
    /**
     * Shared by every static method here; the Spark fallback path uses it to record each step of
     * its decision.
     */
    static DKULogger logger = DKULogger.getLogger("dku.serviceutils");

    /**
     * Keeps only sources whose role is null or "main" and that are datasets, so a non-dataset
     * source is dropped rather than failing, and targets are ignored. The result is yes only when
     * at least one kept dataset reports a connection name and all reported names are equal.
     */
    public static EngineUsability canSQL(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        List<FlowDataset> inputsAndExtras = activity.getSubgraph().getSourcesWithRoles().stream()
                .filter(s -> s.role == null || s.role.equals("main"))
                .filter(s -> s.computable instanceof FlowDataset)
                .map(s -> ((FlowDataset) s.computable))
                .toList();
        return areUsingSameSqlAbleConnection(inputsAndExtras, authCtx, datasetsDAO);
    }

    /**
     * Uses the same source filtering as canSQL, so targets and non-dataset sources never reach the
     * flavor lookup.
     */
    public static DatasetInspector.SQLAbleFlavor getSQLAbleFlavor(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        List<FlowDataset> inputsAndExtras = activity.getSubgraph().getSourcesWithRoles().stream()
                .filter(s -> s.role == null || s.role.equals("main"))
                .filter(s -> s.computable instanceof FlowDataset)
                .map(s -> ((FlowDataset) s.computable))
                .toList();
        return getSQLAbleFlavor(inputsAndExtras, authCtx, datasetsDAO);
    }

    /**
     * Unlike the activity variant, targets are included and non-dataset sources are not filtered
     * out, so one such source (other than a saved model) makes the result null.
     */
    public static DatasetInspector.SQLAbleFlavor getSQLAbleFlavor(AuthCtx authCtx, FlowRecipe recipe, DatasetsDAO datasetsDAO) throws IOException {
        Stream<FlowComputable> inputsStream = recipe.getSourcesWithRoles().stream()
                .filter(s -> s.role == null || s.role.equals("main"))
                .map(s -> s.computable);
        List<FlowComputable> inputsAndTargets = Stream.concat(inputsStream, recipe.getTargets().stream()).toList();
        return getSQLAbleFlavor(inputsAndTargets, authCtx, datasetsDAO);
    }

    /**
     * The flavor is overwritten on each dataset, so the result is the flavor of the last dataset
     * in list order and earlier flavors are not compared. An empty list, or one holding only saved
     * models, yields null.
     */
    public static DatasetInspector.SQLAbleFlavor getSQLAbleFlavor(List<? extends FlowComputable> computables, AuthCtx authCtx, DatasetsDAO datasetsDAO) throws IOException {
        DatasetInspector.SQLAbleFlavor flavor = null;
        for (FlowComputable computable : computables) {
            // ignore saved models
            if (computable instanceof FlowSavedModel) {
                continue;
            }
            // if any input is not dataset, return null
            if (!(computable instanceof FlowDataset)) {
                return null;
            }
            FlowDataset fdsource = (FlowDataset) computable;
            Dataset dataset = fdsource.getMandatoryUnsafe(datasetsDAO);
            flavor = DatasetInspector.getSQLAbleFlavorForSQLAbleDataset(authCtx, dataset);
        }
        return flavor;
    }

    /**
     * Verdict plus explanation; a fresh instance means "cannot use" with a null reason until a
     * factory method sets it.
     */
    public static class EngineUsability {
        private boolean canUse;
        private String reason;

        public boolean canUse() {
            return canUse;
        }

        public String getReason() {
            return reason;
        }

        /**
         * The reason is a String.format pattern and each extra string fills one %s in order, e.g.
         * no("Dataset '%s' is not a SQL table dataset", "orders") gives "Dataset 'orders' is not a
         * SQL table dataset". The cast passes the strings as the varargs array itself rather than
         * as a single argument.
         */
        public static EngineUsability no(String reason, String... args) {
            EngineUsability ret = new EngineUsability();
            ret.reason = String.format(reason, (Object[]) args);
            return ret;
        }

        /**
         * A positive verdict keeps a null reason, so combining it with and() adds no text.
         */
        public static EngineUsability yes() {
            EngineUsability ret = new EngineUsability();
            ret.canUse = true;
            return ret;
        }

        /**
         * Mutates and returns this instead of building a new object. canUse becomes the logical
         * AND and non-null reasons are joined with " and ": no("A").and(no("B")) gives false with
         * "A and B", while yes().and(no("B")) gives false with just "B".
         */
        EngineUsability and(EngineUsability other) {
            canUse = canUse && other.canUse;
            if (other.reason != null) {
                reason = (reason == null) ? other.reason : reason.concat(" and " + other.reason);
            }
            return this;
        }
    }

    @VisibleForTesting
    static EngineUsability areUsingSameSqlAbleConnection(List<? extends FlowComputable> computables, AuthCtx authCtx, DatasetsDAO datasetsDAO) throws IOException {
        Dataset sourceDataset = null;
        String sourceConnection = null;
        for (FlowComputable computable : computables) {
            // ignore saved models
            if (computable instanceof FlowSavedModel) {
                continue;
            }
            // if any input is not dataset, return false
            if (!(computable instanceof FlowDataset)) {
                return EngineUsability.no("'%s' is not a dataset", computable.getGraphId());
            }
            Dataset currentDataset = ((FlowDataset) computable).getMandatoryUnsafe(datasetsDAO);
            // if dataset is not a SQL table
            if (!DatasetInspector.isSQLAbleAndSQLTable(authCtx, currentDataset)) {
                return EngineUsability.no("Dataset '%s' is not a SQL table dataset", currentDataset.getName());
            }
            // if dataset is SQL table repeating
            if (DatasetInspector.isSQLTableConfig(currentDataset.getModel()) &&
                    currentDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).variablesExpansionLoopConfig.isEnabled()) {
                return EngineUsability.no("Repeating SQL dataset is enabled on %s", currentDataset.getName());
            }
            String currentConnection = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, currentDataset);
            // A null connection name is tolerated: the dataset has passed the SQL-table check but
            // does not take part in the same-connection comparison.
            if (currentConnection != null) {
                // The first dataset with a connection becomes the reference; its dataset is kept
                // only so the mismatch message can name it.
                if (sourceConnection == null) {
                    sourceDataset = currentDataset;
                    sourceConnection = currentConnection;
                } else if (!sourceConnection.equals(currentConnection)) {
                    return EngineUsability.no("At least two datasets are from different connections ('%s' for dataset '%s' and '%s' for dataset '%s')",
                            sourceConnection, sourceDataset.getName(), currentConnection, currentDataset.getName());
                }
            }
        }
        // Reached only if nothing failed; an empty list, or one where no dataset gave a connection
        // name, still ends as "no".
        return sourceConnection == null
            ? EngineUsability.no("No dataset found on a SQL-able connection")
            : EngineUsability.yes();
    }

    /** if at least one of the sources is not SQL-able, the job cannot use full-sql */
    public static EngineUsability canFullSQL(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        Stream<FlowComputable> mainSourcesStream = activity.getSubgraph().getSourcesWithRoles().stream()
                .filter(fcwr -> "main".equals(fcwr.role))
                .map(fcwr -> fcwr.computable);
        Stream<FlowComputable> targetsStream = activity.getSubgraph().getTargetsWithRoles().stream()
                .map(fcwr -> fcwr.computable);
        List<FlowComputable> sourcesAndTargets = Stream.concat(mainSourcesStream, targetsStream).toList();
        return areUsingSameSqlAbleConnection(sourcesAndTargets, authCtx, datasetsDAO);
    }

    /** if at least one of the input or outputs is not SQL-able, the job cannot use full-sql */
    public static boolean canFullSQL(AuthCtx authCtx, FlowRecipe recipe, DatasetsDAO datasetsDAO) throws IOException {
        // Takes every source regardless of role, plus all targets, and keeps only the boolean,
        // dropping the reason.
        List<FlowComputable> allInputsAndOutputs = new ArrayList<>(recipe.getSources());
        allInputsAndOutputs.addAll(recipe.getTargets());
        return areUsingSameSqlAbleConnection(allInputsAndOutputs, authCtx, datasetsDAO).canUse();
    }

    public static EngineUsability canHive(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // Both checks always run because the outputs result is built as the argument, so a failing
        // job reports input and output reasons together, e.g. "Input dataset 'a' ... and Output
        // dataset 'b' is not an HDFS dataset".
        return inputsOnHive(authCtx, activity, datasetsDAO)
                .and(outputsOnHDFS(activity, datasetsDAO));
    }

    public static boolean canHiveCLILocal(JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // Uses the plain canHDFS test on inputs instead of the Hive compatibility test; &&
        // short-circuits, so outputs are not checked when an input fails.
        return inputsOnHDFS(activity, datasetsDAO) && outputsOnHDFS(activity, datasetsDAO).canUse();
    }

    public static EngineUsability canImpala(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // Only inputs are examined; output format and location do not affect the verdict.
        return inputsOnHive(authCtx, activity, datasetsDAO);
        // TODO should also test outputs are in AVRO or PARQUET
    }

    /**
     * Returns (fallback enabled, maximum size in bytes for a dataset to count as small) for the
     * recipe's visual family. The project setting decides per family: NO disables, YES uses the
     * project's MB limit, and INHERIT takes both the flag and the limit from the general settings.
     */
    private static Pair<Boolean, Long> getEffectiveProjectFallbackSettingsForRecipe(String projectKey, RecipeMeta recipeMeta) throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        SerializedProject.ProjectSettings ps;
        // The project is read inside a read transaction that is closed by try-with-resources; only
        // its settings object is kept for use after the block.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            ProjectsDAO projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
            SerializedProject sp = projectsDAO.getMandatory(projectKey);
            ps = sp.settings;
        }

        // 1024 * 1024 = 1,048,576 fits in an int, and multiplying this long by the MB setting
        // keeps the product in long arithmetic, e.g. 100 MB becomes 104,857,600 bytes.
        long ONE_MB = 1024 * 1024;

        Pair<Boolean, Long> ret;
        switch (recipeMeta.getVisualFamily()) {
            case SCALAR:
                switch (ps.visualRecipesEnginesSettings.sparkFallbackToDSSEngineForSmallDatasetsOnScalarRecipes) {
                    case NO:
                        // The size is zero because it is never consulted when the flag is false.
                        ret = new Pair<>(false, 0L);
                        break;
                    case YES:
                        ret = new Pair<>(true, ONE_MB * ps.visualRecipesEnginesSettings.maxSizeMBForDatasetToBeConsideredSmallOnScalarRecipes);
                        break;
                    case INHERIT:
                        ret = new Pair<>(
                                gs.visualRecipesEnginesSettings.sparkFallbackToDSSEngineForSmallDatasetsOnScalarRecipes,
                                ONE_MB * gs.visualRecipesEnginesSettings.maxSizeMBForDatasetToBeConsideredSmallOnScalarRecipes
                        );
                        break;
                    default:
                        // Reached only if the setting's enum gains a value this switch does not
                        // handle, so the gap fails loudly instead of leaving ret unassigned.
                        throw new IncompatibleClassChangeError();
                }
                break;

            case SIMPLE_SHUFFLING:
                switch (ps.visualRecipesEnginesSettings.sparkFallbackToDSSEngineForSmallDatasetsOnSimpleShufflingRecipes) {
                    case NO:
                        ret = new Pair<>(false, 0L);
                        break;
                    case YES:
                        ret = new Pair<>(true, ONE_MB * ps.visualRecipesEnginesSettings.maxSizeMBForDatasetToBeConsideredSmallOnSimpleShufflingRecipes);
                        break;
                    case INHERIT:
                        ret = new Pair<>(
                                gs.visualRecipesEnginesSettings.sparkFallbackToDSSEngineForSmallDatasetsOnSimpleShufflingRecipes,
                                ONE_MB * gs.visualRecipesEnginesSettings.maxSizeMBForDatasetToBeConsideredSmallOnSimpleShufflingRecipes
                        );
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                break;

            case EXPANDING_SHUFFLING:
                switch (ps.visualRecipesEnginesSettings.sparkFallbackToDSSEngineForSmallDatasetsOnExpandingShufflingRecipes) {
                    case NO:
                        ret = new Pair<>(false, 0L);
                        break;
                    case YES:
                        ret = new Pair<>(true, ONE_MB * ps.visualRecipesEnginesSettings.maxSizeMBForDatasetToBeConsideredSmallOnExpandingShufflingRecipes);
                        break;
                    case INHERIT:
                        ret = new Pair<>(
                                gs.visualRecipesEnginesSettings.sparkFallbackToDSSEngineForSmallDatasetsOnExpandingShufflingRecipes,
                                ONE_MB * gs.visualRecipesEnginesSettings.maxSizeMBForDatasetToBeConsideredSmallOnExpandingShufflingRecipes
                        );
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                break;

            default:
                // Visual families other than the three listed never fall back.
                ret = new Pair<>(false, 0L);
        }
        return ret;
    }

    private static boolean isNonPartitionedFilesBasedDatasetsInputs(JobActivity activity, DatasetsDAO datasetsDAO) {
        // Only sources whose role is null or "main" count, matching the SQL checks.
        List<FlowComputable> inputs = activity.getSubgraph().getSourcesWithRoles().stream()
                .filter(x -> x.role == null || x.role.equals("main"))
                .map(x -> x.computable)
                .toList();

        // allMatch is true on an empty stream, so an activity with no main inputs qualifies.
        // Otherwise every input must be a dataset that is file-system based and not partitioned,
        // and the first input that fails stops the scan.
        return inputs.stream()
                .allMatch(ExceptionUtils.checkedPredicate(input -> {
                    if (!(input instanceof FlowDataset)) {
                        return false;
                    }
                    FlowComputable i = ((FlowDataset) input);
                    // The dataset is loaded again from its full id through the DAO rather than
                    // through the FlowDataset helper used elsewhere in this class.
                    Dataset dataset = Dataset.fromSerializedUnsafe(datasetsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(i.getFullId())));
                    return DatasetInspector.isFS(dataset) && !dataset.getPartitioningSchema().isPartitioned();
                }));
    }

    /**
     * Precondition: the inputs have already passed isNonPartitionedFilesBasedDatasetsInputs. The
     * asserts restate this but only run when assertions are enabled; without them a non-file
     * dataset would fail at the handler cast. Each input gets its own handler, closed after use,
     * and allMatch stops at the first input judged big.
     */
    private static boolean isSmallFilesBasedInput(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO, long maxSizeToBeConsideredSmall) {
        List<FlowComputable> inputs = activity.getSubgraph().getSourcesWithRoles().stream()
                .filter(x -> x.role == null || x.role.equals("main"))
                .map(x -> x.computable)
                .toList();

        return inputs.stream()
                .allMatch(ExceptionUtils.checkedPredicate(i -> {
                    assert i instanceof FlowDataset;
                    Dataset dataset = Dataset.fromSerializedUnsafe(datasetsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(i.getFullId())));
                    assert DatasetInspector.isFS(dataset);
                    assert !dataset.getPartitioningSchema().isPartitioned();
                    try (AbstractFSDatasetHandler afs = (AbstractFSDatasetHandler)DatasetHandlerFactory.build(authCtx, dataset)) {
                         // The non-partitioned partition is queried because the inputs are known
                         // to be unpartitioned. With a limit of 104,857,600, a returned 5,000,000
                         // means small, while any returned value above the limit means big.
                         long lengthIfSmaller = afs.getLengthIfSmallerThan(Partition.newNP(), maxSizeToBeConsideredSmall);
                         boolean consideredSmall = lengthIfSmaller <= maxSizeToBeConsideredSmall;
                         logger.info("Limited enumeration (limit="+maxSizeToBeConsideredSmall+") returned " + lengthIfSmaller + " -> dataset is considered " + (consideredSmall ? "small" : "big"));
                         return consideredSmall;
                    }
                }));
    }

    /**
     * Only cosmetic: it measures no data and only changes the given status object in place. When
     * Spark was chosen, fallback is enabled and the inputs are unpartitioned file datasets, it
     * marks the engine as possibly falling back. The cast assumes the activity runs a single
     * recipe.
     */
    public static void alterSelectedEngineLabelIfFallbackMayHappen(JobActivity activity, @Nullable RecipeEngineStatus selectedEngine) throws IOException {
        if (selectedEngine == null) {
            return;
        }
        if (selectedEngine.type.equals("SPARK")) {
            DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
            SerializedRecipe sr = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel();
            logger.debug("Spark engine got auto-selected, checking if it may fallback to DSS engine");
            Pair<Boolean, Long> fallbackSettings = getEffectiveProjectFallbackSettingsForRecipe(sr.projectKey, RecipeRegistry.getMeta(sr));
            if (fallbackSettings.first && isNonPartitionedFilesBasedDatasetsInputs(activity, datasetsDAO)) {
                selectedEngine.label = "Spark (Auto)";
                selectedEngine.mayFallbackToDSSEngine = true;
                // The suffix is added only once, so calling this again on the same status does not
                // repeat it.
                if (!selectedEngine.description.contains("fallback")) {
                    selectedEngine.description = selectedEngine.description + " (may fallback to DSS if data is small)";
                }
            }
        }
    }

    /**
     * Precondition: engineToUse is the Spark status. It switches to the "DSS" status only when
     * four things hold: fallback is enabled for the recipe family, every main input is an
     * unpartitioned file dataset, every such input is under the size limit, and a "DSS" status
     * exists in statusList and reports OK. Otherwise the given engine is returned unchanged.
     */
    public static RecipeEngineStatus fallbackSparkEngineIfNeeded(AuthCtx authCtx, JobActivity activity, String recipeProjectKey, String recipeType, List<RecipeEngineStatus> statusList, RecipeEngineStatus engineToUse) throws Exception {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);

        assert engineToUse.type.equals("SPARK");
        // Spark engine got auto-selected, need to check if may fallback to DSS
        logger.info("Spark engine got auto-selected, looking into the possibility that a fallback may be needed");
        Pair<Boolean, Long> fallbackSettings = getEffectiveProjectFallbackSettingsForRecipe(recipeProjectKey, RecipeRegistry.getMeta(recipeType));
        logger.info("Fallback settings: " + JSON.log(fallbackSettings));

        // The cheap shape check runs before the size check, so no dataset handler is built unless
        // fallback is enabled and the inputs are unpartitioned file datasets.
        if (fallbackSettings.first && isNonPartitionedFilesBasedDatasetsInputs(activity, datasetsDAO)) {
            logger.info("Dataset is single-non-partitioned-file-input, evaluating size to assess Spark fallback");
            long maxSizeForSmallDataset = fallbackSettings.second;
            if (isSmallFilesBasedInput(authCtx, activity, datasetsDAO, maxSizeForSmallDataset)) {
                logger.info("Dataset is small, trying to fallback to DSS engine");
                // data is considered small, check if DSS engine is ok
                Optional<RecipeEngineStatus> dssEngineStatusO = statusList.stream().filter(x -> x.type.equals("DSS")).findFirst();
                if (dssEngineStatusO.isPresent()) {
                    RecipeEngineStatus dssEngineStatus = dssEngineStatusO.get();
                    if (dssEngineStatus.isOK()) {
                        engineToUse = dssEngineStatus; // overwrite the previously selected Spark engine
                        // Records the swap on the summary of the activity that is currently
                        // running, so this must be called while a job context is active.
                        JobContext.getCurrentActivitySummary().engineIsFallbackFromSpark = true;
                    } else {
                        logger.info("Dataset is small but DSS engine is not usable for this recipe, keeping Spark: " + dssEngineStatus.statusMessage);
                    }
                }
            }
            logger.info("After Spark fallback evaluation, engine is " + engineToUse.type);
        }
        return engineToUse;
    }

    /** if at least one of the sources is not likely fast-path readable (which take in account the connection), the job cannot use fast path */

    public static DatasetSparkInspector.SparkFastPathStatus canLikelySparkFastPathRead(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException, DKUSecurityException {
        // Gathers sources and targets of every role; saved models among them are skipped by the
        // private overload.
        List<FlowComputable> sourcesAndTargets = Stream.concat(activity.getSubgraph().getAllSources().stream(), activity.getSubgraph().getAllTargets().stream())
                .map(x -> x.computable)
                .toList();
        DatasetSparkInspector.SparkFastPathStatus ret = canLikelySparkFastPathRead(sourcesAndTargets, authCtx, datasetsDAO);

        // The append-mode check runs only when the datasets themselves passed, and only for
        // single-recipe subgraphs.
        if (ret.ok) {
            // If it's a recipe, also check for append mode
            if (activity.getSubgraph() instanceof RecipeRunnableSubgraph rrs) {
                SerializedRecipe sr = rrs.getRecipe().getModel();
                // The loop does not stop on a match, so when several outputs qualify, the message
                // names the last one in output order.
                for (SerializedRecipe.RecipeOutput output : sr.getFlatOutputs()) {
                    if (output.appendMode) {
                        SerializedDataset sd = datasetsDAO.getOrNull(AnyLoc.resolveSmart(sr.projectKey, output.ref));
                        // Outputs whose dataset cannot be found, or has no type, leave the result
                        // unchanged.
                        if (sd != null && sd.type != null) {
                            // Azure, S3, GCS and HDFS fall through to the same verdict; any other
                            // type leaves ret as it was, since there is no default.
                            switch (sd.type) {
                                case "Azure":
                                case "S3":
                                case "GCS":
                                case "HDFS":
                                    ret = DatasetSparkInspector.SparkFastPathStatus.nok("Output " + output.ref + " is in append-mode");
                            }
                        }
                    }
                }
            }
        }
        // TODO: handle same for multi-recipe jobs?

        return ret;
    }

    /**
     * Applied to targets as well as sources here. Saved models are skipped and any other
     * non-dataset fails at once. The first dataset whose status is not ok is returned as is, so
     * the caller sees its specific reason, while an empty list yields ok.
     */
    private static DatasetSparkInspector.SparkFastPathStatus canLikelySparkFastPathRead(List<? extends FlowComputable> computables, AuthCtx authCtx, DatasetsDAO datasetsDAO) throws IOException, DKUSecurityException {
        for (FlowComputable computable : computables) {
            // ignore saved models
            if (computable instanceof FlowSavedModel) {
                continue;
            }
            // if any input is not dataset, return false
            if (!(computable instanceof FlowDataset)) {
                return DatasetSparkInspector.SparkFastPathStatus.nok("Input is not a dataset");
            }
            Dataset dataset = ((FlowDataset) computable).getMandatoryUnsafe(datasetsDAO);
            DatasetSparkInspector.SparkFastPathStatus status = DatasetSparkInspector.isLikelySparkFastReadable(authCtx, dataset);
            if (!status.ok) {
                return status;
            }
        }
        return DatasetSparkInspector.SparkFastPathStatus.ok();
    }

    public static boolean optimizableForGlobalMetastore (JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // True as soon as one source dataset is a Hive table; false when there are no source
        // datasets.
        for (FlowDataset fd: activity.getSubgraph().getSourceDatasets()) {
            Dataset source = fd.getMandatoryUnsafe(datasetsDAO);
            if (DatasetInspector.isHiveTable(source)) {
                return true;
            }
        }
        return false;
    }

    private static EngineUsability inputsOnHive(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // Every source dataset must be an HDFS or Hive table dataset and also pass Hive schema
        // compatibility. The first failure is returned with the dataset name and, for
        // compatibility, the checker's reason; no sources means yes.
        for (FlowDataset fd: activity.getSubgraph().getSourceDatasets()) {
            Dataset source = fd.getMandatoryUnsafe(datasetsDAO);

            if (!DatasetInspector.isHDFSDatasetOrHiveTableDataset(source)) {
                return EngineUsability.no("Input dataset '%s' should be an HDFS dataset or a Hive table dataset", source.getName());
            }

            HiveSchemaHandler.HiveCompatibilityStatus compatibility = HiveSchemaHandler.isCompatible(authCtx, source);
            if (!compatibility.compatible) {
                return EngineUsability.no("Input dataset '%s' is incompatible with Hive : %s", source.getName(), compatibility.reason);
            }
        }
        return EngineUsability.yes();
    }

    private static boolean inputsOnHDFS(JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        for (FlowDataset fd: activity.getSubgraph().getSourceDatasets()) {
            // Pass/fail only, with no reason; any source failing canHDFS makes the whole result
            // false.
            Dataset source = fd.getMandatory(datasetsDAO);
            if (!DatasetInspector.canHDFS(source)) {
                return false;
            }
        }
        return true;
    }

    private static EngineUsability outputsOnHDFS(JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // Every target dataset must pass canHDFS; the first failure names that target, and no
        // targets means yes.
        for (FlowDataset fd: activity.getSubgraph().getTargetsDatasets()) {
            Dataset source = fd.getMandatory(datasetsDAO);
            if (!DatasetInspector.canHDFS(source)) {
                return EngineUsability.no("Output dataset '%s' is not an HDFS dataset", source.getName());
            }
        }
        return EngineUsability.yes();
    }

    public static Dataset getDataset(JobActivity activity, DatasetsDAO datasetsDAO, String datasetName) throws IOException {
        // The cast assumes a single-recipe activity. The dataset name is resolved against the
        // recipe's project key, and the dataset must exist.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        String projectKey = subgraph.getRecipe().getProjectKey();
        SerializedDataset sd = datasetsDAO.getMandatory(DatasetLocUtils.resolveSmart(projectKey, datasetName));
        return Dataset.fromSerialized(sd);
    }

    public static boolean areDatasetsOnDatabricks(AuthCtx authCtx, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
        // Compares dataset type metadata by identity against the built-in Databricks entry. Every
        // source and every target must match, so an activity with neither sources nor targets
        // returns true.
        for (FlowDataset fd: activity.getSubgraph().getSourceDatasets()) {
            Dataset source = fd.getMandatory(datasetsDAO);
            if (DatasetHandlerFactory.getMeta(source) != BuiltinSQLDatasets.DATABRICKS_META) {
                return false;
            }
        }
        for (FlowDataset fd: activity.getSubgraph().getTargetsDatasets()) {
            Dataset source = fd.getMandatory(datasetsDAO);
            if (DatasetHandlerFactory.getMeta(source) != BuiltinSQLDatasets.DATABRICKS_META) {
                return false;
            }
        }
        return true;
    }
}
