/*
 * Runs a Hive-engine visual recipe as a fixed chain of HiveServer2 statements, with no loop over
 * items and no rewriting of the main query. init() asks the subclass for a QueryBunch and puts
 * cluster-level init statements and compression commands at its front. It then drops "add jar"
 * statements and substitutes variables in every query. run() gathers HDFS settings from the source
 * and target datasets and lets the subclass prepare the target table. It then runs optional
 * pre-queries, pre-queries, the main query and post-queries in that order over one connection.
 * init() must run before run(), since run() reads the queryBunch that init() builds.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.hadoop.MapredCompressionSetter;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveScriptPreprocessor;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.variables.VariablesService;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply the queries through getQueryBunch and prepare the output table through
 * initializeTargetTable; this class owns the statement order and the connection.
 */
public abstract class NonLoopingNonTransformingHiveEngineVisualRecipeRunner extends AbstractHiveRecipeRunner implements InitializableAbortableRecipeRunner {

    @Autowired private VariablesService variablesService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private MetastoreInspectionService metastoreInspectionService;
    /**
     * The activity, subgraph and recipe are set once in the constructor. queryBunch stays null
     * until init() fills it.
     */
    protected JobActivity activity;
    protected RecipeRunnableSubgraph subgraph;
    protected FlowRecipe recipe;
    protected QueryBunch queryBunch;
    private static Logger logger = Logger.getLogger("dku.recipes.hive.runner");

    public NonLoopingNonTransformingHiveEngineVisualRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // The cast assumes every activity given to this runner has a recipe subgraph. Any other
        // kind fails here with a ClassCastException.
        subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        recipe = subgraph.getRecipe();
    }

    /**
     * Called once per init() with a fresh dialect. The returned lists are reassigned in place, so
     * the object must be owned by this runner.
     */
    protected abstract QueryBunch getQueryBunch(HiveSQLDialect dialect) throws Exception;
    /**
     * Called by run() before any connection is opened, with the write mode of the recipe's "main"
     * output.
     */
    protected abstract void initializeTargetTable(Dataset targetDataset, Partition targetPartition, Output.WriteMode writeMode) throws Exception;

    @Override
    public void init() throws Exception {
        // Checking the abort flag first means no settings lookup or query building happens for an
        // activity that was already told to stop.
        if (this.abortNotified) {
            throw new ActivityAbortedException();
        }
        AuthCtx authCtx =  authCtxService.getAuthCtx();
        HiveSQLDialect hiveSQLDialect = new HiveSQLDialect();
        // Hive settings come from the cluster chosen for the recipe's project, so init statements
        // differ from one project's cluster to another.
        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey()).getHiveSettings();
        queryBunch = getQueryBunch(hiveSQLDialect);
        // Extra statements are gathered in run order: cluster pre-statements, then compression
        // commands, then cluster post-statements.
        List<String> additionalPrequeries = new ArrayList<>();

        if (StringUtils.isNotBlank(hiveSettings.initQueryPreStatements)) {
            for (String sql : hiveSQLDialect.getSplitter().split(hiveSettings.initQueryPreStatements)) {
                additionalPrequeries.add(sql);
            }
        }

        // Every target dataset is inspected, whatever the flag below says. Compression commands
        // are only added when addCompressionCommands is set.
        MapredCompressionSetter compressionSetter = new MapredCompressionSetter();
        for (FlowDataset fd : subgraph.getTargetsDatasets()) {
            compressionSetter.inspectOutputDataset(fd.getMandatory(datasetsDAO));
        }

        if (hiveSettings.addCompressionCommands) {
            for (String sql : hiveSQLDialect.getSplitter().split(compressionSetter.getCompressionCommands(false))) {
                additionalPrequeries.add(sql);
            }
        }

        if (StringUtils.isNotBlank(hiveSettings.initQueryPostStatements)) {
            for (String sql : hiveSQLDialect.getSplitter().split(hiveSettings.initQueryPostStatements)) {
                additionalPrequeries.add(sql);
            }
        }

        // Reversing and then inserting each item at index 0 prepends the list in its original
        // order. For [A, B, C] with existing [P], inserting C, then B, then A gives [A, B, C, P],
        // so the cluster statements run before the subclass's pre-queries.
        Collections.reverse(additionalPrequeries);
        for (String sql : additionalPrequeries) {
            queryBunch.preQueries.add(0, sql);
        }

        // Remove "add jar" statements
        Pattern addJarPattern = Pattern.compile("^\\s*add\\s+jar\\s+.*$", Pattern.CASE_INSENSITIVE);
        // The pattern must match the whole statement and has no DOTALL flag. Only a single-line
        // "add jar" statement, in any letter case, is removed. Post-queries and the main query are
        // not filtered, and filtering runs on the raw text before substitution.
        queryBunch.optionalPreQueries = queryBunch.optionalPreQueries.stream().filter(sql -> !addJarPattern.matcher(sql).matches()).collect(Collectors.toList());
        queryBunch.preQueries = queryBunch.preQueries.stream().filter(sql -> !addJarPattern.matcher(sql).matches()).collect(Collectors.toList());

        // process substitution of all queries
        queryBunch.optionalPreQueries = queryBunch.optionalPreQueries.stream()
                .map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, hiveSQLDialect, false))
                .collect(Collectors.toList());
        // The unchecked variant is used inside the lambdas. The main query below uses the checked
        // one, so its substitution errors propagate out of init() as declared exceptions.
        queryBunch.preQueries = queryBunch.preQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, hiveSQLDialect, false))
                .collect(Collectors.toList());
        queryBunch.postQueries = queryBunch.postQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, hiveSQLDialect, false))
                .collect(Collectors.toList());
        // the main query is substituted with the Hive dialect
        queryBunch.query = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), recipe.getProjectKey(), subgraph, queryBunch.query, hiveSQLDialect, false);
    }

    /**
     * Expects init() to have completed. A queryBunch that was never built makes the loops below
     * fail.
     */
    @Override
    public void run() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        HiveSQLDialect hiveSQLDialect = new HiveSQLDialect();

        // Extra filesystem settings from each HDFS-backed source and target are merged into one
        // list. They are used to configure the HiveServer2 connection, so the server can reach
        // every involved location. Other handler types add nothing.
        List<SimpleKeyValue> extraConf = new ArrayList<>();
        for (FlowDataset fd : subgraph.getSourceDatasets()) {
            // The handler is built only to read its filesystem configuration. The
            // try-with-resources closes it right away.
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, fd.getMandatory(datasetsDAO))) {
                if (dh instanceof HDFSDatasetHandler) {
                    extraConf.addAll(HiveScriptPreprocessor.getFSExtraConfForHiveserver2(((HDFSDatasetHandler) dh).getFSExtraConf()));
                }
            }
        }

        for (FlowDataset fd : subgraph.getTargetsDatasets()) {
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, fd.getMandatory(datasetsDAO))) {
                if (dh instanceof HDFSDatasetHandler) {
                    extraConf.addAll(HiveScriptPreprocessor.getFSExtraConfForHiveserver2(((HDFSDatasetHandler) dh).getFSExtraConf()));
                }
            }
        }

        Output.WriteMode writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();
        // Only the first target and its partition are used. A recipe with no target fails here
        // with an index error.
        FlowDataset target = subgraph.getTargetsDatasets().get(0);
        Dataset targetDataset = target.getMandatory(datasetsDAO);
        Partition targetPartition = subgraph.getTargetPartition(subgraph.getTargets().get(0));


        // before querying, create target dataset if needed and drop it if it needs to be overwritten
        // if it already exists.
        initializeTargetTable(targetDataset, targetPartition, writeMode);

        // The connection is opened on the "default" database. Queries are expected to qualify
        // their tables or switch database themselves.
        HiveConnection hiveConn = HiveConfigurator.configureConnectionForDatabase(authCtx, "default", extraConf, hiveServer2ConnectionPoolService);
        SQLConnectionProvider.SQLConnectionData connData = hiveConn.getConnectionData_NT(authCtx, recipe.getProjectKey());
        try (SQLConnectionProvider.SQLConnectionWrapper conn = connData.buildConnection(authCtx, recipe.getProjectKey(), null, true)) {
            // Each optional pre-query runs on its own statement. A failure is only logged, and the
            // chain goes on.
            for (String q: queryBunch.optionalPreQueries) {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, q);
                } catch (Exception e) {
                    logger.warn("Optional pre-query failed", e);
                }
            }
            // Unlike optional ones, a failing pre-query throws out of run(). The main query and
            // post-queries are then never executed, and the connection is closed by the enclosing
            // try.
            for (String q: queryBunch.preQueries) {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, q);
                }
            }
            // The main query runs only after every pre-query has succeeded. Post-queries run only
            // if it succeeds too.
            try (Statement stmt = conn.createStatement()) {
                executeCancellableStatement(conn, stmt, queryBunch.query);
            }
            for (String q: queryBunch.postQueries) {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, q);
                }
            }
        }
    }
}
