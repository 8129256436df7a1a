/*
 * Runs a join recipe by building one executor in init and delegating run to it. The executor is a
 * containerized runner when a container config is returned, an in-memory hash join when the recipe
 * property enables it and the eligibility check passes, and otherwise an H2 runner that loads the
 * sources into a database and runs generated SQL. setPayload must come before init, because
 * createExecutor reads the parsed params and the raw payload. init and notifyBeforeAborting share
 * the abortNotified flag and the executor under this object's lock. An abort seen before init
 * makes init fail, and an abort seen after init is forwarded to the executor.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.h2.H2DB;
import com.daltetra.dip.dataflow.exec.h2.H2RecipeRunner;
import com.daltetra.dip.dataflow.exec.join.hash.HashJoinRecipeRunner;
import com.daltetra.dip.dataflow.exec.join.hash.SelectedOutputColumn;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.sql.H2V2SQLDialect;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class JoinRecipeBuiltinRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload, FlowRunnable, ContainerizedDSSEngineAble {
    /**
     * Enables the hash join only when the recipe's dkuProperties hold an entry with this name and
     * the exact value "true"; case matters, so "TRUE" leaves it disabled.
     */
    private static final String HASH_JOIN_ENABLED_PROPERTY = "dku.recipe.join.hash.enabled";
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    /**
     * Loads params from the payload, resolves input datasets, column normalization and aliases,
     * builds the index definitions, and generates the join SQL for both the hash and H2 paths.
     */
    private final JoinRecipeHelper joinHelper = new JoinRecipeHelper();

    private final JobActivity activity;
    private final FlowRecipe recipe;
    /**
     * May be null; the H2 runner's getSql then looks up the role for each target dataset instead
     * of using this one.
     */
    private final JoinOutputRole role;

    /**
     * Null until setPayload runs; createExecutor dereferences it, so init fails without a payload.
     */
    private JoinRecipePayloadParams params;

    /**
     * Only ever set to true; passed to the container config lookup so it can tell whether the job
     * already runs in a container.
     */
    private boolean isRunningInContainer;

    protected AbortableRecipeRunner executor;
    /**
     * Read and written only under this object's lock, together with executor, so init and
     * notifyBeforeAborting see a consistent pair.
     */
    protected boolean abortNotified;
    protected String payload;

    /**
     * Expects the activity's subgraph to be a RecipeRunnableSubgraph, and the cast fails
     * otherwise; the activity status is initialized as soon as the runner is built.
     */
    public JoinRecipeBuiltinRunner(JobActivity activity, JoinOutputRole role) {
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        this.role = role;
        this.activity.initStatus();
    }

    public JobActivity getActivity() {
        return activity;
    }

    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    /**
     * Parses the payload against the recipe model and keeps the raw string, which init still needs
     * for the status computer and the container check.
     */
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: "+payload);
        this.payload = payload;
        this.params = joinHelper.loadParams(payload, recipe.getModel());
    }

    @Override
    public synchronized void init() throws Exception {
        if (abortNotified) {
            throw new ActivityAbortedException();
        }
        RecipeMeta meta = RecipeRegistry.getMeta(recipe.getModel().type);
        RecipeStatusComputer computer = meta.buildStatusComputer(recipe.getModel(), payload);
        VisualSQLRecipeStatus recipeStatus = (VisualSQLRecipeStatus) computer.fastStatusIgnorePartitions(authCtxService.getAuthCtx());
        this.executor = createExecutor(recipeStatus);
    }

    /**
     * Idempotent, since a second call returns at once. The executor is copied under the lock but
     * notified outside it, so its own abort handling runs without holding this runner's monitor.
     * If init has not built the executor yet, only the flag is set and init will throw.
     */
    public void notifyBeforeAborting() {
        AbortableRecipeRunner abortableRunner;
        synchronized (this) {
            if (abortNotified)
                return;
            abortNotified = true;
            abortableRunner = executor;
        }

        if (abortableRunner != null) {
            abortableRunner.notifyBeforeAborting();
        }
    }

    @Override
    public void run() throws Exception {
        if (executor != null) {
            Stopwatch recipeRunDuration = Stopwatch.createStarted();
            logger.info("Selected executor: " + executor.getClass().getName());
            executor.run();
            logger.info("Recipe run time: " + recipeRunDuration.elapsed(TimeUnit.SECONDS) + " s");
        } else {
            throw new Error("Recipe could not run, no runner selected");
        }
    }

    /**
     * Warnings are added only when the hash join was requested but rejected, one per reason, plus
     * a single log line joining all reasons with "; ". When the property is off, nothing is
     * reported and the H2 path is taken silently.
     */
    private boolean runHashJoin(JoinOutputRole role) {
        HashJoinEligibilityChecker.HashJoinEligibility eligibility = evaluateHashJoinEligibility(role);
        if (eligibility.hashJoinEnabled() && !eligibility.eligible()) {
            for (HashJoinEligibilityChecker.HashJoinIneligibilityReason reason : eligibility.reasons()) {
                activity.warnContext.addWarning(WarningsContext.WarningType.HASH_JOIN_INELIGIBLE,
                        "Hash join requested but not used: " + reason.message(), logger);
            }
            logger.warn("Hash join requested but rejected, falling back to H2: " + String.join("; ",
                    eligibility.reasons().stream().map(HashJoinEligibilityChecker.HashJoinIneligibilityReason::message).toList()));
        }
        return eligibility.eligible();
    }

    private HashJoinEligibilityChecker.HashJoinEligibility evaluateHashJoinEligibility(JoinOutputRole role) {
        SerializedRecipe sr = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getModel();
        // Reads the model through the subgraph again rather than the recipe field; both come from
        // the same RecipeRunnableSubgraph.
        boolean hashJoinEnabled = sr.dkuProperties.stream().anyMatch(cp -> HASH_JOIN_ENABLED_PROPERTY.equals(cp.name) && "true".equals(cp.value));
        return HashJoinEligibilityChecker.evaluate(hashJoinEnabled, params, sr, role);
    }

    /**
     * Builds one selection per source dataset: the full dataset, restricted to the job's source
     * partitions when partitioned, and filtered by the OR of the prefilters of every virtual input
     * that resolves to that dataset. For example, dataset A used as two inputs with prefilters x>1
     * and y<2 gets x>1 OR y<2. If either input has no effective prefilter, the list is cleared and
     * orFilter receives an empty array, because the other input needs all rows.
     */
    private List<StreamableDatasetSelection> computePreSelections(List<FlowDataset> sources) throws Exception {
        List<StreamableDatasetSelection> preSelections = new ArrayList<>();
        for (FlowDataset fdSource : sources) {
            Dataset source = fdSource.getMandatory(datasetsDAO);
            StreamableDatasetSelection preSelection = StreamableDatasetSelection.full();
            if (source.getPartitioningSchema().isPartitioned()) {
                preSelection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(fdSource));
            }

            List<FilterDesc> filters = Lists.newArrayList();
            for (JoinRecipePayloadParams.InputDesc td : params.virtualInputs) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.getProjectKey(), td.name);
                if (loc.equals(source.getLoc())) {
                    if (!FilterDescUtils.willFilter(td.preFilter)) {
                        logger.infoV("Cannot perform the prefilter trimming for the dataset \"%s\" because one of the virtual input for this dataset does not have any prefilter defined",
                                source.getName());
                        filters.clear();
                        break;
                    } else {
                        filters.add(td.preFilter);
                    }
                }
            }
            preSelection.filter = FilterDesc.orFilter(filters.toArray(new FilterDesc[0]));
            preSelections.add(preSelection);
        }
        return preSelections;
    }

    /**
     * Produces one selection per virtual input, in virtualInputs order, not one per source. A
     * dataset joined twice thus yields two selections, each with only its own prefilter. An input
     * whose name resolves to no source dataset throws IllegalArgumentException.
     */
    private List<StreamableDatasetSelection> computeHashInputSelections(List<FlowDataset> sources) throws Exception {
        List<StreamableDatasetSelection> inputSelections = new ArrayList<>();
        for (JoinRecipePayloadParams.InputDesc inputDesc : params.virtualInputs) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.getProjectKey(), inputDesc.name);
            FlowDataset matchingSource = null;
            Dataset matchingDataset = null;
            for (FlowDataset fdSource : sources) {
                Dataset source = fdSource.getMandatory(datasetsDAO);
                if (loc.equals(source.getLoc())) {
                    matchingSource = fdSource;
                    matchingDataset = source;
                    break;
                }
            }
            if (matchingSource == null || matchingDataset == null) {
                throw new IllegalArgumentException("Cannot resolve source dataset for virtual input " + inputDesc.name);
            }
            StreamableDatasetSelection inputSelection = StreamableDatasetSelection.full();
            if (matchingDataset.getPartitioningSchema().isPartitioned()) {
                inputSelection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(matchingSource));
            }
            inputSelection.filter = inputDesc.preFilter;
            inputSelections.add(inputSelection);
        }
        return inputSelections;
    }

    /**
     * The helper calls run in a fixed order: datasets first, then normalization, then aliases,
     * because aliases depend on the resolved columns. Columns from inputs that are not selectable,
     * or with a blank name, are left out of the projection.
     */
    private List<SelectedOutputColumn> computeHashOutputProjection() throws Exception {
        H2V2SQLDialect dialect = new H2V2SQLDialect();
        joinHelper.initInputDatasets(activity, params, true, dialect, false);
        // fill column aliases. should happen *after* to init datasets
        joinHelper.sanitizeColumnNormalization(params);
        joinHelper.initAliases(params, false);

        List<SelectedOutputColumn> projection = new ArrayList<>();
        for (ColumnDesc cd : params.getSelectedColumns()) {
            if (!params.areInputColumnsSelectable(cd.table) || StringUtils.isBlank(cd.name)) {
                continue;
            }
            projection.add(new SelectedOutputColumn(cd.table, cd.name, cd.alias));
        }
        return projection;
    }

    protected AbortableRecipeRunner createExecutor(VisualSQLRecipeStatus engine) throws Exception {
        // A non-null container config short-circuits everything below, so neither the hash nor the
        // H2 path does any local preparation in that case.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedJoinExecutor containerizedRunner = new ContainerizedJoinExecutor(this.recipe, this.role, this.activity, containerConfig);
            containerizedRunner.init();
            return containerizedRunner;
        }

        List<FlowDataset> sources = activity.getSubgraph().getSourceDatasets();
        computePreSelections(sources);

        // runHashJoin also emits the ineligibility warnings, so it is evaluated exactly once here.
        if (runHashJoin(role)) {
            logger.info("Using in memory HashJoin implementation");
            // The hash runner writes only the MAIN output, and takes that output's write mode.
            SerializedRecipe.RecipeOutput recipeOutput = recipe.getModel().getSingleOutput(JoinOutputRole.MAIN.name);
            List<SelectedOutputColumn> outputProjection = computeHashOutputProjection();
            List<StreamableDatasetSelection> hashInputSelections = computeHashInputSelections(sources);
            return new HashJoinRecipeRunner(params, activity, authCtxService, datasetsDAO, recipeOutput.getWriteMode(), hashInputSelections, outputProjection);
        } else {
            logger.info("Using H2 implementation");
        }

        // H2 inputs are keyed by the dataset's full id, so the later virtual-column step and the
        // runner constructor can find each input by its source.
        Map<String, H2RecipeRunner.H2RecipeRunnerInput> h2RunnerSources = new HashMap<>();
        List<H2RecipeRunner.H2RecipeRunnerOutput> h2RunnerTargets = new ArrayList<>();

        // Same per-source selection as computePreSelections: partitions plus the OR of the
        // prefilters, cleared when any input of that dataset lacks one.
        for (FlowDataset fdSource : sources) {
            Dataset source = fdSource.getMandatory(datasetsDAO);
            StreamableDatasetSelection preSelection = StreamableDatasetSelection.full();
            if (source.getPartitioningSchema().isPartitioned()) {
                preSelection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(fdSource));
            }

            List<FilterDesc> filters = Lists.newArrayList();
            for (JoinRecipePayloadParams.InputDesc td : params.virtualInputs) {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.getProjectKey(), td.name);
                if (loc.equals(source.getLoc())) {
                    if (!FilterDescUtils.willFilter(td.preFilter)) {
                        logger.infoV("Cannot perform the prefilter trimming for the dataset \"%s\" because one of the virtual input for this dataset does not have any prefilter defined",
                                source.getName());
                        filters.clear();
                        break;
                    } else {
                        filters.add(td.preFilter);
                    }
                }
            }
            preSelection.filter = FilterDesc.orFilter(filters.toArray(new FilterDesc[0]));

            H2RecipeRunner.H2RecipeRunnerInput sourceFlowDataset = new H2RecipeRunner.H2RecipeRunnerInput(fdSource, preSelection);
            h2RunnerSources.put(fdSource.getFullId(), sourceFlowDataset);
        }

        // Build targets including role. The stream might compute multiple targets
        Map<String, JoinOutputRole> roleByTarget = new HashMap<>();
        // This loop variable shadows the role field. Every role with at least one target dataset
        // gets an H2 output, but only the first dataset for that role is used.
        for (JoinOutputRole role : JoinOutputRole.values()) {
            List<FlowDataset> datasets = ((RecipeRunnableSubgraph) activity.getSubgraph()).getTargetDatasetsForRole(role.toString());
            if (datasets.isEmpty()) {
                continue;
            }
            FlowDataset dataset = datasets.get(0);
            // The post filter always applies to MAIN. Other roles, such as unmatched rows, get it
            // only when the application property is set, and its default is false.
            boolean shouldKeepPostFilters = DKUApp.getProperty("dku.recipes.visual.join.dssEngine.postFiltersOnUnmatched", false) || JoinOutputRole.MAIN == role;
            FilterDesc postFilter = FilterDescUtils.willFilter(params.postFilter) && shouldKeepPostFilters ? params.postFilter : null;
            roleByTarget.put(dataset.getFullId(), role);
            h2RunnerTargets.add(new H2RecipeRunner.H2RecipeRunnerOutput(dataset, postFilter));
        }

        H2V2SQLDialect dialect = new H2V2SQLDialect();
        joinHelper.initInputDatasets(activity, params, true, dialect, false);
        joinHelper.sanitizeColumnNormalization(params);

        // Attach to each source the virtual columns computed for the indexes
        JoinRecipeHelper.SimpleIndexes indexes = joinHelper.getAndPrepareIndexes(params);
        // A virtual column belongs to the source whose position in the sources list equals its
        // datasetIndex. For example, datasetIndex 1 attaches it to sources.get(1), so the helper's
        // numbering must follow getSourceDatasets order.
        for (int i = 0; i < sources.size(); ++i) {
            FlowDataset fdSource = sources.get(i);
            List<JoinRecipeHelper.SimpleVirtualColumn> columnsForSource = Lists.newArrayList();
            for (JoinRecipeHelper.SimpleVirtualColumn virtualColumn : indexes.virtualColumns) {
                if (virtualColumn.datasetIndex == i) {
                    columnsForSource.add(virtualColumn);
                }
            }
            h2RunnerSources.get(fdSource.getFullId()).virtualColumns = columnsForSource;
        }

        // The inputs are passed in sources order, the same order used for the datasetIndex
        // matching above.
        H2RecipeRunner h2runner = new H2RecipeRunner(activity, datasetsDAO, sources.stream().map(fd -> h2RunnerSources.get(fd.getFullId())).toList(), h2RunnerTargets) {
            @Override
            protected void onPreQuery(H2DB dth) throws Exception {
                SQLConnectionProvider.SQLConnectionWrapper conn = dth.getConn();

                // Create the indexes if relevant
                for (JoinRecipeHelper.SimpleIndexDef sid : indexes.definitions) {
                    // The statement is opened before the empty-column check, and
                    // try-with-resources still closes it when the loop continues.
                    try (Statement st = dth.getConn().createStatement()) {
                        if (sid.columns.isEmpty()) {
                            logger.info("Skipping index for " + sid.table.getTable() + " (0 columns)");
                            continue;
                        }
                        logger.info("Creating index on " + sid.table.getTable() + " / " + StringUtils.join(sid.columns, ","));

                        List<String> quoted = new ArrayList<>();
                        for (String column : sid.columns) {
                            quoted.add(dth.getConnData().getDialect().quoteIdentifier(column));
                        }

                        // The dialect quotes each part. For a table T with columns a and b this
                        // gives CREATE INDEX ON <quoted T> (<quoted a>,<quoted b>), with no index
                        // name.
                        String sql = "CREATE INDEX ON " + dth.getConnData().getDialect().getQuotedTableFullName(sid.table) + " (" + StringUtils.join(quoted, ",") + ")";
                        logger.info("  Executing SQL: " + sql);

                        st.execute(sql);
                    }
                }

                // Commits once after all index definitions have been processed, so the indexes are
                // in place before the join query runs.
                conn.commit();
            }

            @Override
            protected String getSql(H2DB dth, FlowDataset dataset, JobActivity activity) throws Exception {
                // Single instance vs multiple instances
                JoinOutputRole roleForSQL;
                // A non-null role field means this runner was built for one role, which is used
                // for every target. Otherwise the role comes from the map built when the targets
                // were registered.
                if (role != null) {
                    roleForSQL = role;
                } else {
                    roleForSQL = roleByTarget.get(dataset.getFullId());
                }

                // Uses the same dialect and params that initInputDatasets and
                // sanitizeColumnNormalization prepared above. The SQL therefore depends only on
                // the role, not on which dataset is asked for.
                return joinHelper.generateSQL(authCtxService.getAuthCtx(), activity, dialect, params, false, roleForSQL);
            }
        };
        h2runner.init();
        return h2runner;
    }

    /**
     * Static and shared by every instance; the anonymous H2 runner logs through it too.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipe.join.builtin");

}
