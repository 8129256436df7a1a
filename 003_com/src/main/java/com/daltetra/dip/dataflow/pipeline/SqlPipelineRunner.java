/*
 * Runs a chain of SQL recipes as one pipeline on a single database connection, writing only the
 * pipeline's final targets and turning every intermediate output into a view. init resolves the
 * auth context and the main connection from the root recipe's sources, and run uses both, so init
 * must come first. run orders the included activities, asks a helper to turn each into
 * SqlPipelineElement queries, and builds per element its source union views, pre-write statements,
 * an INSERT or CREATE VIEW, and post-write statements. Setup, main and teardown statements then
 * run as three batches through executePipelineStatements, each of which drops the views it created
 * and commits, or rolls back on failure.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.activity.ConnectionTasksService.SQLQueryRun;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.BigQuerySQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.graph.ComputableWithPartition;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryLikeRecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.code.sql.SQLQueryToInsertTransformer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils.substituteAll;
import static com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils.substituteAllAndStripComments;

/**
 * Holds the state that passes from init to run (authCtx, mainConnection) and the pipeline subgraph
 * taken from the activity in the constructor.
 */
public class SqlPipelineRunner extends AbstractSQLQueryLikeRecipeRunner implements Initializable {

    /**
     * Filled by the autowire call in the constructor, not by the constructor arguments, so it is
     * null until that call returns.
     */
    @Autowired
    private JobAuthCtxService authCtxService;

    /**
     * The activity's subgraph, cast once here; the constructor throws ClassCastException if the
     * activity was not built with a SqlPipelineRunnableSubgraph.
     */
    private final SqlPipelineRunnableSubgraph subgraph;
    /**
     * Resolved in init and then reused by run and every statement builder; it stays null if run is
     * called without init.
     */
    private AuthCtx authCtx;

    public SqlPipelineRunner(JobActivity activity) {
        // The project key passed to the parent is the one of the recipe in the pipeline's root
        // subgraph, so variables and connections of all steps are resolved against that project.
        super(((RecipeRunnableSubgraph) ((SqlPipelineRunnableSubgraph) activity.getSubgraph()).getRoot().getSubgraph()).getRecipe().getProjectKey());
        this.activity = activity;
        this.subgraph = (SqlPipelineRunnableSubgraph) this.activity.getSubgraph();

        // Injects the @Autowired fields into this object, which is created with new rather than by
        // Spring; this must come after the fields above are set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void init() throws Exception {
        // Records source sizes before any query runs; fillTargetWrittenSizes at the end of run
        // does the same for targets.
        this.activity.fillSourceTotalSizes(datasetsDAO);
        this.activity.setStatusMessage("Initializing");
        // The same auth context is later used to expand variables, resolve connection data and
        // build BigQuery names.
        authCtx = authCtxService.getAuthCtx();

        // Only the root recipe's sources are inspected here; the connection of the first one
        // becomes the connection every pipeline statement runs on.
        SQLQueryRecipeUtils.SQLConnections sourceConnections = SQLQueryRecipeUtils.getSourceConnections(authCtx, (RecipeRunnableSubgraph) subgraph.getRoot().getSubgraph(), datasetsDAO);
        // run opens its single connection from this name and registers it as the running SQL for
        // the activity.
        this.mainConnection = sourceConnections.firstConnection;
    }

    /**
     * One statement to execute plus what the executor needs around it: a name for error messages,
     * an optional execution plan query and the view to drop later. Instances are only made through
     * Builder.
     */
    private static class PipelineSqlStatement {
        private final String sqlQuery;
        /**
         * Only used to build the "Building ... failed" message appended to the error text when
         * this statement fails.
         */
        private final String targetName;
        /**
         * When true, the executor prints the plan of queryForExecutionPlan before running
         * sqlQuery; buildPipelineSqlStatement enables it only for non-virtualized targets.
         */
        private final boolean shouldPrintExecutionPlan;
        private final String queryForExecutionPlan;
        // If we are creating a view we keep track of it, so that all the views built so far can be dropped
        // when a later query of the pipeline fails.
        private final boolean isCreatingView;
        /**
         * The view this statement creates, set only when isCreatingView is true;
         * executePipelineStatements drops it at the end of the batch or on failure.
         */
        private final SQLUtils.SQLTable view;

        private PipelineSqlStatement(Builder builder) {
            this.sqlQuery = builder.sqlQuery;
            this.targetName = builder.targetName;
            this.shouldPrintExecutionPlan = builder.shouldPrintExecutionPlan;
            this.queryForExecutionPlan = builder.queryForExecutionPlan;
            this.isCreatingView = builder.isCreatingView;
            this.view = builder.view;
        }

        /**
         * Starts with no execution plan and no view; only sqlQuery and targetName are required.
         */
        static class Builder {
            private String sqlQuery;
            private final String targetName;
            private boolean shouldPrintExecutionPlan = false;
            private String queryForExecutionPlan;
            private boolean isCreatingView = false;
            private SQLUtils.SQLTable view;

            Builder(String sqlQuery, String targetName) {
                this.sqlQuery = sqlQuery;
                this.targetName = targetName;
            }

            Builder shouldPrintExecutionPlan(boolean value) {
                this.shouldPrintExecutionPlan = value;
                return this;
            }

            Builder queryForExecutionPlan(String value) {
                this.queryForExecutionPlan = value;
                return this;
            }

            /**
             * Sets the flag and the view together, so isCreatingView is true exactly when a view
             * was given through this method.
             */
            Builder withView(SQLUtils.SQLTable value) {
                this.isCreatingView = true;
                this.view = value;
                return this;
            }

            PipelineSqlStatement build() {
                return new PipelineSqlStatement(this);
            }
        }
    }

    /**
     * Passed as the boolean flag of buildWriteStatements and getWriteStatements: true selects the
     * statements that run before the target is built, false those after it.
     */
    private static final boolean PRE_WRITE_STATEMENTS = true;
    private static final boolean POST_WRITE_STATEMENTS = false;

    // Class for maintaining information about a source dataset which is part of the SQL pipeline
    private static class PipelineElementSource {
        /**
         * Joins the SELECT * of each partition view and table, e.g. two elements give "SELECT ...
         * UNION ALL SELECT ...".
         */
        private static final Joiner UNION_ALL_JOINER = Joiner.on(" UNION ALL ");

        private final String datasetName;
        private final String catalog;
        private final String schema;
        private final String expandedTableName;
        /**
         * The map owned by run and shared by all sources; it holds only the views built by
         * pipeline elements processed earlier, so lookups see upstream views only.
         */
        private final Map<String, String> viewNamesByVirtualizedPartition;

        /**
         * One view per requested partition of this dataset that an earlier element turned into a
         * view, in the order the partitions were added.
         */
        private final List<SQLUtils.SQLTable> virtualPartitionViews = new ArrayList<>();
        /**
         * Set once any requested partition has no view, meaning the real source table also has to
         * be read.
         */
        boolean dependsOnNonVirtualizedTable;
        /**
         * Written by getTableToViewReplacement when a union is needed; getUnionStatement refuses
         * to run while it is blank, so that method must be called first.
         */
        String viewUnionName;

        private PipelineElementSource(String datasetName, String catalog, String schema, String expandedTableName, Map<String, String> viewNamesByVirtualizedPartition) {
            this.datasetName = datasetName;
            this.catalog = catalog;
            this.schema = schema;
            this.expandedTableName = expandedTableName;
            this.viewNamesByVirtualizedPartition = viewNamesByVirtualizedPartition;
        }

        /**
         * Looks the partition up by dataset name plus partition id; a hit adds the view in this
         * source's catalog and schema, a miss marks the real table as needed.
         */
        private void addPartition(ComputableWithPartition partition) {
            String computablePlusPartitionId = datasetNamePlusPartitionId(partition);
            if (viewNamesByVirtualizedPartition.containsKey(computablePlusPartitionId)) {
                virtualPartitionViews.add(new SQLUtils.SQLTable(catalog, schema, viewNamesByVirtualizedPartition.get(computablePlusPartitionId)));
            } else {
                dependsOnNonVirtualizedTable = true;
            }
        }

        /**
         * A union is needed when more than one relation must be read, e.g. two partition views, or
         * one view plus the real table; a single view alone or only the table needs none.
         */
        private boolean needsUnion() {
            return virtualPartitionViews.size() > 1 ||
                    (virtualPartitionViews.size() == 1 && dependsOnNonVirtualizedTable);
        }

        /**
         * Returns how references to the source table must be rewritten in the reading query: to a
         * new union view, to the single partition view, or not at all (empty map). In the union
         * case it also chooses viewUnionName as a side effect.
         */
        private Map<SQLUtils.SQLTable, SQLUtils.SQLTable> getTableToViewReplacement(SQLDialect dialect) {
            SQLUtils.SQLTable sourceTable = new SQLUtils.SQLTable(catalog, schema, expandedTableName);
            if (needsUnion()) {
                viewUnionName = SQLUtils.generateSqlViewName(expandedTableName + UNION_VIEW_SUFFIX, dialect);
                logger.debugV("Adding a view that UNIONs ALL the partitions of source dataset %s: %s", datasetName, viewUnionName);
                return ImmutableMap.of(
                        sourceTable,
                        new SQLUtils.SQLTable(catalog, schema, viewUnionName));
            } else if (!virtualPartitionViews.isEmpty()) {
                logger.debugV("Not adding a UNION ALL view since there is only one virtualized partition needed from %s", datasetName);
                // With exactly one view and no dependency on the real table, the query reads that
                // view directly and no union statement is produced.
                return ImmutableMap.of(
                        sourceTable,
                        virtualPartitionViews.get(0));
            } else {
                logger.debugV("Source dataset %s has no virtualized partitions to read from", datasetName);
                // No partition of this source was virtualized, so the query keeps reading the real
                // table unchanged.
                return ImmutableMap.of();
            }
        }

        /**
         * Builds the CREATE VIEW ... UNION ALL statement that combines this source's partition
         * views and, when needed, the real table.
         */
        private PipelineSqlStatement getUnionStatement(AuthCtx authCtx, SQLConnectionData connData, SQLDialect dialect)
                throws DKUSecurityException, IOException, SQLException {
            // Guards the order of calls: getTableToViewReplacement must have set viewUnionName and
            // a union must really be needed.
            if (!needsUnion() || StringUtils.isBlank(viewUnionName)) {
                throw new IllegalStateException(String.format("No union needed for this source dataset %s", datasetName));
            }

            List<SQLUtils.SQLTable> unionElements = new ArrayList<>(virtualPartitionViews);
            // The real table is appended after all partition views, so it is the last branch of
            // the union.
            if (dependsOnNonVirtualizedTable) {
                logger.debugV("Target depends on non-virtualized source table %s, adding it to the view union", expandedTableName);
                unionElements.add(new SQLUtils.SQLTable(catalog, schema, expandedTableName));
            }

            List<String> selectStatementsToUnion = new ArrayList<>();
            for (SQLUtils.SQLTable element : unionElements) {
                // Each branch is a plain SELECT * so the union view has the columns of the
                // partition views and table it combines.
                selectStatementsToUnion.add(SimpleSelectQueryBuilder.selectAll().from(element).toSQL(dialect));
            }

            // For views V1 and V2 this gives the dialect's create-view prefix for viewUnionName
            // followed by "SELECT * FROM V1 UNION ALL SELECT * FROM V2".
            String unionStatement = dialect.getCreateViewInstruction(catalog, schema, viewUnionName) + UNION_ALL_JOINER.join(selectStatementsToUnion);

            // We need to put the project id and dataset name in the table and view names if it hasn't already been added.
            if (shouldUpdateForBigQuery(true, dialect)) {
                // A union is always a view, so only the dialect decides here; for BigQuery the
                // table and view names are rewritten with this source's schema and the connection
                // data.
                unionStatement = ((BigQuerySQLDialect) dialect)
                        .performRegexReplacementForCreatingAView(authCtx,
                        unionStatement,
                        schema,
                        (BigQuerySQLConnectionData) connData);
            }

            // Marked as creating a view so that the batch drops this union view after it runs or
            // when a later statement fails.
            return new PipelineSqlStatement.Builder(unionStatement, viewUnionName)
                    .withView(new SQLUtils.SQLTable(catalog, schema, viewUnionName))
                    .build();
        }
    }

    /**
     * Key shared by the view map and addPartition, e.g. dataset "PROJ.orders" with partition id
     * "p1" gives "PROJ.orders_p1"; it casts the computable to FlowDataset, so other computables
     * fail here.
     */
    private static String datasetNamePlusPartitionId (ComputableWithPartition computableWithPartition) {
        return ((FlowDataset)computableWithPartition.computable).getFullName() + "_" + computableWithPartition.partition.id();
    }

    @Override
    public void run() throws Exception {
        // 1) Get all the activities from running SQL query recipes in the pipeline and reorder them in the order in which they should be run,
        // based on their dependencies
        // 2) Build the query of each activity based on the source and target datasets used.
        // Make necessary substitutions in the SQL query.
        // 3) Run each of the queries one by one

        SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtx, recipeProjectKey, this.mainConnection);
        // All statements are generated for the dialect of the main connection, because they all
        // run on that one connection.
        SQLDialect dialect = connData.getDialect();
        // Orders the root and every included activity so that an activity comes after those it
        // reads from, which the shared view map relies on.
        List<JobActivity> activitiesInRunOrder = new AccessibilityGraph(subgraph.getAllIncludedActivitiesWithRoot()).orderDepthFirst();
        // The ids of the pipeline's final outputs; an element whose targets share none of them
        // becomes a view.
        Set<String> pipelineTargetIds = getSubgraphTargetIds(subgraph);
        // Holds, in execution order, each element's union views, pre-write statements, main
        // statement and post-write statements.
        List<PipelineSqlStatement> pipelineSqlStatements = new ArrayList<>();
        List<PipelineSqlStatement> pipelineSetupSqlStatements = new ArrayList<>();
        List<PipelineSqlStatement> pipelineTeardownSqlStatements = new ArrayList<>();
        // One activity may yield several elements; their order follows activitiesInRunOrder.
        List<SqlPipelineElement> allPipelineElements = getAllPipelineElements(activitiesInRunOrder, dialect);
        // Filled while elements are processed and read through PipelineElementSource by later
        // elements, so a partition is only known as a view once its producing element has been
        // handled.
        Map<String, String> viewNamesByVirtualizedPartition = new HashMap<>();

        // Registers the running SQL on the activity; its doneOn time is set in the finally block
        // whatever the outcome.
        SQLQueryRun runningSQL = activity.runningThings.addSQL(mainConnection);
        // One connection for the whole pipeline, so views created by earlier statements are
        // visible to later ones and a batch can be committed or rolled back as a unit.
        try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(mainConnection, authCtxService.getAuthCtx(), recipeProjectKey)) {
            // Build all the pipeline sql queries
            for (SqlPipelineElement sqlPipelineElement : allPipelineElements) {
                RecipeRunnableSubgraph currentSubgraph = sqlPipelineElement.subgraph;
                // Decided per element from its own subgraph targets, not per dataset across the
                // pipeline.
                boolean isDatasetVirtualized = isDatasetVirtualized(pipelineTargetIds, sqlPipelineElement, currentSubgraph);

                // Get information about target dataset/partition of the current subgraph
                Partition targetPartition = sqlPipelineElement.targetPartition;
                // The target must be a SQL dataset: its params are cast to AbstractSQLConfig, and
                // its catalog and schema are used unexpanded for the main statement.
                Dataset targetDataset = sqlPipelineElement.targetFlowDataset.getMandatory(datasetsDAO);
                AbstractSQLConfig targetConfig = (AbstractSQLConfig) targetDataset.getParams();
                logger.debugV("Processing target of subgraph %s", currentSubgraph.id());
                String targetCatalog = targetConfig.catalog;
                String targetSchemaName = targetConfig.schema;

                // For the target, we'll either create a view or insert into the table directly (if not virtual)
                List<PipelineSqlStatement> preWritePipelineSqlStatements = new ArrayList<>();
                List<PipelineSqlStatement> postWritePipelineSqlStatements = new ArrayList<>();
                String targetTableOrViewName;
                if (isDatasetVirtualized) {
                    // If not a target of the pipeline, we are creating a view
                    String expandedTargetTable = substituteAllAndStripComments(authCtx, recipeProjectKey, currentSubgraph, targetConfig.table, dialect, sqlPipelineElement.sqlQueryIsCommentFree);
                    // The view name is generated from the variable-expanded table name and the
                    // partition, so each partition of an intermediate dataset gets its own view.
                    targetTableOrViewName = SQLUtils.generateSqlViewName(expandedTargetTable, targetPartition, dialect);
                    logger.infoV("Adding view %s for partition %s of dataset %s", targetTableOrViewName, targetPartition.id(), targetDataset.getFullName());
                    ComputableWithPartition computableWithPartition = new ComputableWithPartition();
                    computableWithPartition.computable = sqlPipelineElement.targetFlowDataset;
                    computableWithPartition.partition = sqlPipelineElement.targetPartition;
                    // Publishes the view for this dataset partition so that elements later in the
                    // run order read from it instead of the table.
                    viewNamesByVirtualizedPartition
                            .put(
                                    datasetNamePlusPartitionId(computableWithPartition),
                                    targetTableOrViewName);
                } else {
                    // We are not building a view, we are inserting into the target
                    targetTableOrViewName = targetConfig.table;

                    // Ensure target table has the correct schema, by either creating it in the database or checking that the existing version
                    // matches targetDataset
                    InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                    // Only real targets are created or checked against the dataset schema;
                    // problems found are collected in messages rather than thrown.
                    initializeTargetTable(authCtx, connData, dialect, conn, targetPartition, targetDataset, currentSubgraph.getRecipe(), messages);
                    if (!messages.isEmpty()) {
                        // Schema messages become one warning on the activity, joined with
                        // newlines, and the run continues.
                        this.activity.warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
                    }

                    // We are not building a view, we are inserting into the target table.
                    // Create pipeline elements for write statements that should be run before the statement building the target
                    // Create pipeline elements for write statements that should be run after the statement building the target
                    preWritePipelineSqlStatements.addAll(buildWriteStatements(dialect, targetDataset, targetTableOrViewName, PRE_WRITE_STATEMENTS));
                    // Write statements are built only for real tables, never for views; their
                    // names start with "pre" or "post" for error messages.
                    postWritePipelineSqlStatements.addAll(buildWriteStatements(dialect, targetDataset, targetTableOrViewName, POST_WRITE_STATEMENTS));
                }

                // Collect all sources of the subgraph to keep track of the ones which need to be UNIONed, because they are read from more than one table or view
                logger.debugV("Processing sources of subgraph %s and computing potential union views", currentSubgraph.id());
                // Keyed by dataset full name so that several partitions of the same dataset merge
                // into one PipelineElementSource.
                Map<String, PipelineElementSource> pipelineElementSources = new HashMap<>();
                for (ComputableWithPartition source : currentSubgraph.getAllSources()) {
                    // Sources that are not datasets need no table rewriting and are skipped.
                    if (!(source.computable instanceof FlowDataset)) {
                        continue;
                    }

                    // Add the source if not present
                    String datasetName = ((FlowDataset) source.computable).getFullName();
                    // The first partition of a dataset creates its entry; later ones only add
                    // partitions to it.
                    if (!pipelineElementSources.containsKey(datasetName)) {
                        FlowDataset flowDataset = (FlowDataset) source.computable;
                        Dataset dataset = flowDataset.getMandatory(datasetsDAO);
                        AbstractSQLConfig sourceConfig = (AbstractSQLConfig) dataset.getParams();
                        // The source table name is variable-expanded here so that it matches the
                        // expanded names used when the views were generated.
                        SQLTable expandedSource = substituteAll(
                                recipeProjectKey,
                                new SQLTable(sourceConfig.catalog, sourceConfig.schema, sourceConfig.table));
                        PipelineElementSource pipelineElementSource = new PipelineElementSource(
                                datasetName,
                                expandedSource.getCatalog(),
                                expandedSource.getSchemaNullIfBlank(),
                                expandedSource.getTable(),
                                viewNamesByVirtualizedPartition);
                        pipelineElementSources.put(datasetName, pipelineElementSource);
                    }

                    PipelineElementSource pipelineElementSource = pipelineElementSources.get(datasetName);
                    // Each partition is checked against the views published so far, deciding
                    // whether this source reads views, the table, or both.
                    pipelineElementSource.addPartition(source);
                }

                // Maps quoted source tables to the views that replace them in this element's query
                // and setup or teardown statements.
                Map<SQLTable, SQLTable> tableToViewNameMapping = new HashMap<>();
                for (PipelineElementSource source : pipelineElementSources.values()) {
                    tableToViewNameMapping.putAll(source.getTableToViewReplacement(dialect));
                    if (source.needsUnion()) {
                        // Union views are queued before this element's statements, so they exist
                        // when the main query reads them.
                        pipelineSqlStatements.add(source.getUnionStatement(authCtx, connData, dialect));
                    }
                }

                logger.debugV("Adding pipelined and pre/post-write statements for subgraph %s", currentSubgraph.id());
                // Build pipelined statements for all SqlPipelineElements
                // Add pre-write statements before the pipelined statements and post-write afterward
                pipelineSqlStatements.addAll(preWritePipelineSqlStatements);
                // Pre-write statements, then the INSERT or CREATE VIEW, then post-write
                // statements, so writes are wrapped around the statement that builds the target.
                pipelineSqlStatements.add(
                        buildPipelineSqlStatement(
                                authCtx,
                                connData,
                                dialect,
                                tableToViewNameMapping,
                                sqlPipelineElement,
                                currentSubgraph,
                                isDatasetVirtualized,
                                targetDataset,
                                targetCatalog,
                                targetSchemaName,
                                targetTableOrViewName)
                );
                // Post-write statements run right after their own target is built, before any
                // later element's statements.
                pipelineSqlStatements.addAll(postWritePipelineSqlStatements);

                // Add setup/teardown statements
                for (String sqlQuery : sqlPipelineElement.setupSqlQueries)  {
                    // Setup statements get the same view rewriting as the main query, but are run
                    // in a separate batch before all main statements.
                    pipelineSetupSqlStatements.add(buildPipdelineSetupOrTeardownSqlStatement(authCtx, connData, dialect, tableToViewNameMapping, sqlQuery, currentSubgraph, targetDataset));
                }
                for (String sqlQuery : sqlPipelineElement.teardownSqlQueries)  {
                    // Teardown statements are collected the same way and run in their own batch
                    // after all main statements.
                    pipelineTeardownSqlStatements.add(buildPipdelineSetupOrTeardownSqlStatement(authCtx, connData, dialect, tableToViewNameMapping, sqlQuery, currentSubgraph, targetDataset));
                }
            }

            // Execute setup sql statements
            if (!pipelineSetupSqlStatements.isEmpty()) {
                logger.info("Execute setup statements for pipeline");
                // Skipped when empty; otherwise run as its own batch, committed before the main
                // statements start.
                executePipelineStatements(dialect, pipelineSetupSqlStatements, connData, conn);
            }

            // Execute the statements
            logger.info("Execute statements for pipeline");
            // The main batch creates the views and writes the targets; its views are dropped when
            // it ends.
            executePipelineStatements(dialect, pipelineSqlStatements, connData, conn);

            // Execute teardown sql statements
            if (!pipelineTeardownSqlStatements.isEmpty()) {
                logger.info("Execute teardown statements for pipeline");
                // Runs only if the main batch succeeded, since a failure there throws out of the
                // try block.
                executePipelineStatements(dialect, pipelineTeardownSqlStatements, connData, conn);
            }
        } catch (SQLException e) {
            logger.errorV("A query in the SQL pipeline %s failed", activity.id());
            // Logged with the activity id and rethrown unchanged; executePipelineStatements has
            // already attempted rollback or view cleanup.
            throw e;
        } finally {
            // Marks the registered SQL as finished on both success and failure.
            runningSQL.doneOn = System.currentTimeMillis();
            // Sets runTerminated and wakes any thread waiting on this runner's monitor, whether
            // the run succeeded or threw.
            synchronized (this) {
                this.runTerminated = true;
                notifyAll();
            }
        }

        // Reached only when every batch succeeded; then all sources are marked fully read and
        // target written sizes are recorded.
        this.activity.setAllSourcesCompletelyRead();
        this.activity.fillTargetWrittenSizes(datasetsDAO);

        this.activity.setStatusMessage("Done");
        logger.info("Finished running SQL Pipeline " + activity.id());
    }

    /**
     * Wraps each dialect write statement for the target in a PipelineSqlStatement with no plan and
     * no view.
     */
    private List<PipelineSqlStatement> buildWriteStatements(SQLDialect dialect, Dataset targetDataset, String targetTableOrViewName, boolean arePreWriteStatements) {
        List<PipelineSqlStatement> result = new ArrayList<>();
        List<String> writeStatements = getWriteStatements(dialect, targetDataset, arePreWriteStatements);
        String prefix = arePreWriteStatements ? "pre" : "post";
        // For prefix "pre" and table "orders" the name is "preWriteStatement_orders", which
        // appears in the failure message.
        String targetNameTemplate = "%sWriteStatement_%s";
        for (String writeStatement : writeStatements) {
            result.add(
                    new PipelineSqlStatement.Builder(writeStatement, String.format(targetNameTemplate, prefix, targetTableOrViewName)).build());
        }
        return result;
    }

    private void executePipelineStatements(
            SQLDialect dialect,
            List<PipelineSqlStatement> pipelineSqlStatements,
            SQLConnectionData connData,
            SQLConnectionWrapper conn) throws SQLException {
        StringBuilder errorBuilder = new StringBuilder();
        // Views are pushed at the front, so the list holds them newest first and dependent views
        // are dropped before the views they read.
        LinkedList<SQLTable> createdViews = new LinkedList<>();
        try {
            logger.infoV("Starting to execute pipeline SQL statements for pipeline activity %s", activity.id());
            for (PipelineSqlStatement sqlStatement : pipelineSqlStatements) {
                String currentTargetName = sqlStatement.targetName;
                if (sqlStatement.shouldPrintExecutionPlan) {
                    // The plan is printed before the statement runs, from the query before it was
                    // turned into an INSERT.
                    safePrintExecutionPlan(sqlStatement.queryForExecutionPlan, connData, dialect, conn, false);
                }

                // On failure this appends the "Building <name>" message to errorBuilder and
                // rethrows, which ends the loop.
                executeStatement(conn, errorBuilder, sqlStatement.sqlQuery, String.format("Building %s in the SQL pipeline failed. ", currentTargetName));

                if (sqlStatement.isCreatingView) {
                    // Recorded only after the CREATE VIEW succeeded, so a failed creation is not
                    // dropped later.
                    createdViews.addFirst(sqlStatement.view);
                }
            }

            // Views are only intermediate results, so on success every view of this batch is
            // dropped before the commit.
            cleanupViews(dialect, createdViews, conn, errorBuilder);

            // One commit per batch, only for dialects that support transactions.
            if (dialect.supportsCommitAndRollback()) {
                // Commit all the statements of this batch in one transaction
                conn.commit();
            }
        } catch (SQLException e) {
            // We failed to run one of the queries in the pipeline, so attempt to clean up orphaned remaining views.
            // If the SQL dialect supports it, also attempt to roll back the transaction.
            attemptToRollbackViews(dialect, createdViews, conn, errorBuilder);

            // The thrown exception carries all messages collected for this batch, including
            // rollback or cleanup notes, with the SQL error as cause.
            throw new CodedSQLException(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, errorBuilder.toString(), e);
        }
    }

    /**
     * Undoes a failed batch as far as the dialect allows; its own errors are logged and added to
     * the message but never thrown, so the original failure is what reaches the caller.
     */
    private void attemptToRollbackViews(SQLDialect dialect, LinkedList<SQLTable> orderedViews, SQLConnectionWrapper conn, StringBuilder errorBuilder) {
        try {
            // With transactional DDL a rollback also removes the views created in this batch, so
            // no manual drop is needed.
            if (dialect.supportsCommitAndRollback() && dialect.supportsTransactionalDdl()) {
                errorBuilder.append("Rolling back entire pipeline because of a failure executing a SQL statement.");
                conn.rollback();
            } else {
                errorBuilder.append("SQL dialect does not support automatically rolling back view creation, manually dropping any created views. ");
                // Otherwise views are dropped one by one, newest first; a failing drop jumps to
                // the catch below and skips the rest.
                cleanupViews(dialect, orderedViews, conn, errorBuilder);
                logger.info("Manual dropping of views appears to have been successful");
                if (dialect.supportsCommitAndRollback()) {
                    // After dropping views, data changes of the batch are still rolled back when
                    // the dialect supports it.
                    conn.rollback();
                }
            }
        } catch (SQLException ex) {
            // Appended to the error text so the user learns that views or data may remain.
            String message = "Error when trying to roll back pipeline. Manual cleanup might be necessary. ";
            logger.warn(message, ex);
            errorBuilder.append(message);
        }
    }

    /**
     * Drops the given views in list order, which callers keep newest first.
     */
    private void cleanupViews(SQLDialect dialect, LinkedList<SQLTable> orderedViews, SQLConnectionWrapper conn, StringBuilder errorBuilder) throws SQLException {
        for (SQLTable lastView : orderedViews) {
            String dropView = dialect.getDropViewInstruction(lastView.getCatalog(), lastView.getSchemaNullIfBlank(), lastView.getTable());
            // A failing drop throws after appending its message, so views later in the list are
            // left in place.
            executeStatement(conn, errorBuilder, dropView, "Error when cleaning up intermediate pipeline views. ");
        }
    }

    /**
     * Runs one statement on a fresh JDBC Statement that is always closed, and adds errorMessage to
     * the collected text before rethrowing any SQLException.
     */
    private void executeStatement(SQLConnectionWrapper conn, StringBuilder errorBuilder, String sqlStatement, String errorMessage) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            executeCancellableStatement(conn, statement, sqlStatement);
        } catch (SQLException e) {
            errorBuilder.append(errorMessage);
            throw e;
        }
    }

    /**
     * Appended to the expanded source table name before generating the name of its union view.
     */
    private static final String UNION_VIEW_SUFFIX = "_U";
    /**
     * BigQuery name rewriting is only applied to statements that create views.
     */
    private static boolean shouldUpdateForBigQuery(boolean isTargetVirtualized, SQLDialect dialect) {
        return isTargetVirtualized && dialect instanceof BigQuerySQLDialect;
    }

    /** Build the SQL statement (INSERT INTO or CREATE VIEW) for a SQL pipeline step (recipe).
     * Make the following transformations:
     *   1.   Replace source datasets in the queries with their associated views, if any.
     *   2.   Perform variables expansion
     */
    private PipelineSqlStatement buildPipelineSqlStatement(AuthCtx authCtx, SQLConnectionData connData, SQLDialect dialect,
                                                           Map<SQLTable, SQLTable> tableViewMapping,
                                                           SqlPipelineElement sqlPipelineElement,
                                                           RecipeRunnableSubgraph currentSubgraph,
                                                           boolean isDatasetVirtualized, Dataset targetDataset,
                                                           String catalog, String schemaName, String targetTableOrViewName)
            throws IOException, CodedException, DKUSecurityException, SQLException {

        // Replace source datasets in the query with their associated views, if any
        String expandedSqlQuery = substituteAllAndStripComments(authCtx, recipeProjectKey, currentSubgraph, sqlPipelineElement.sqlQuery, dialect, sqlPipelineElement.sqlQueryIsCommentFree);
        // Plain string replacement of the quoted full table name, so only references written
        // exactly as the dialect quotes that table are redirected to views.
        for (Map.Entry<SQLTable, SQLTable> entry : tableViewMapping.entrySet()) {
            expandedSqlQuery = expandedSqlQuery.replace(dialect.getQuotedTableFullName(entry.getKey()), dialect.getQuotedTableFullName(entry.getValue()));
        }

        // We take the information we have about this query (where it has to be built into etc.) and turn it into the correct SQL query (maybe we are creating a view)..
        String transformedQuery = SQLQueryToInsertTransformer.transform(
                connData,
                expandedSqlQuery,
                catalog,
                schemaName,
                targetTableOrViewName,
                targetDataset,
                sqlPipelineElement.sqlQueryMayContainUnionOrSelect,
                isDatasetVirtualized);

        // Replace variables
        String finalQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtx, recipeProjectKey, currentSubgraph, transformedQuery, dialect, sqlPipelineElement.sqlQueryIsCommentFree);

        // Query transformation for BigQuery
        // We need to put the project id and dataset name in the table and view names if it hasn't already been added.
        if (shouldUpdateForBigQuery(isDatasetVirtualized, dialect)) {
            // For BigQuery views, table and view names are rewritten using every schema the step
            // touches, its target and its sources.
            String replacedQuery = ((BigQuerySQLDialect) dialect)
                    .performRegexReplacementForCreatingAView(authCtx,
                            finalQuery,
                            getAllSchemaNames(currentSubgraph, schemaName),
                            (BigQuerySQLConnectionData) connData);

            // An unchanged query means no name was rewritten; this is only logged as a warning and
            // the query is still used.
            if (replacedQuery.equals(finalQuery)) {
                logger.warnV("Attempting to add project id to table and view names in query to build %s resulted in a query " +
                                "that is exactly the same as the original. If the project id is not already present in the query, " +
                                "the SQL pipeline may not work as intended.",
                        targetDataset.getFullName());
            }

            finalQuery = replacedQuery;
        }

        // The plan is requested only for real targets that asked for one, and is computed on the
        // expanded query before the INSERT transformation.
        PipelineSqlStatement.Builder builder = new PipelineSqlStatement.Builder(finalQuery, targetDataset.getName())
                .shouldPrintExecutionPlan(!isDatasetVirtualized && sqlPipelineElement.needExecutionPlan)
                .queryForExecutionPlan(expandedSqlQuery);

        if (isDatasetVirtualized) {
            // The view name is variable-expanded so that the later DROP VIEW uses the same name
            // that the CREATE VIEW statement ended up with.
            builder = builder.withView(SQLQueryRecipeUtils.substituteAll(recipeProjectKey, new SQLTable(catalog, schemaName, targetTableOrViewName)));
        }

        return builder.build();
    }

    /** Build the SQL statement for a Setup or Teardown for a SQL pipeline step (recipe).
     * Make the following transformations:
     *   1.   Replace source datasets in the queries with their associated views, if any.
     *   2.   Perform variables expansion
     */
    private PipelineSqlStatement buildPipdelineSetupOrTeardownSqlStatement(AuthCtx authCtx, SQLConnectionData connData, SQLDialect dialect,
            Map<SQLTable, SQLTable> tableViewMapping,
            String sqlQuery,
            RecipeRunnableSubgraph currentSubgraph,
            Dataset targetDataset)
                throws IOException, CodedException, DKUSecurityException {

        // Replace source datasets in the query with their associated views, if any
        String expandedSqlQuery = substituteAllAndStripComments(authCtx, recipeProjectKey, currentSubgraph, sqlQuery, dialect, false);
        // Same quoted-name rewriting as for main statements, using the current element's
        // table-to-view map.
        for (Map.Entry<SQLTable, SQLTable> entry : tableViewMapping.entrySet()) {
            expandedSqlQuery = expandedSqlQuery.replace(dialect.getQuotedTableFullName(entry.getKey()), dialect.getQuotedTableFullName(entry.getValue()));
        }

        // Replace variables
        String finalQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtx, recipeProjectKey, currentSubgraph, expandedSqlQuery, dialect, false);

        // Setup and teardown statements never print a plan and never record a view, so nothing
        // they create is dropped by the batch.
        PipelineSqlStatement.Builder builder = new PipelineSqlStatement.Builder(finalQuery, targetDataset.getName())
                .shouldPrintExecutionPlan(false);

        return builder.build();
    }

    /**
     * Collects the target schema and the schemas of all source datasets, skipping blank ones, then
     * expands project variables in each name.
     */
    private List<String> getAllSchemaNames(RecipeRunnableSubgraph subgraph, String targetSchemaName) {
        Set<String> schemaNames = new HashSet<>();
        if (StringUtils.isNotBlank(targetSchemaName)) {
            schemaNames.add(targetSchemaName);
        }

        for (FlowDataset sourceFlowDataset : subgraph.getSourceDatasets()) {
            try {
                Dataset sourceDataset = sourceFlowDataset.getMandatory(datasetsDAO);
                AbstractSQLConfig targetConfig = (AbstractSQLConfig) sourceDataset.getParams();
                if (StringUtils.isNotBlank(targetConfig.schema)) {
                    schemaNames.add(targetConfig.schema);
                }
            } catch (IOException e) {
                // A source that cannot be loaded is logged and skipped, so its schema is simply
                // left out of the list.
                logger.warnV(e, "Unable to get schema name of source dataset %s", sourceFlowDataset.getFullName());
            }
        }

        if (!schemaNames.isEmpty()) {
            VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            VariablesContext variablesContext = variablesService.getForProject(recipeProjectKey);
            // Expansion happens after collection, so two raw names that expand to the same value
            // end up as one entry.
            schemaNames = schemaNames.stream().map(variablesContext::expand).collect(Collectors.toSet());
        }

        // The list order comes from a HashSet and is not defined.
        return ImmutableList.copyOf(schemaNames);
    }

    private boolean isDatasetVirtualized(Set<String> pipelineTargetIds, SqlPipelineElement sqlPipelineElement, RecipeRunnableSubgraph currentSubgraph) {
        // Check if this is a pipeline target or not
        boolean isDatasetVirtualized;
        // Disjoint means none of this subgraph's targets is a pipeline target, e.g. targets {B}
        // against pipeline targets {C}, so the output becomes a view; any overlap makes it a real
        // insert.
        if (Collections.disjoint(pipelineTargetIds, getSubgraphTargetIds(currentSubgraph))) {
            // We know that we need to create a view here
            logger.infoV("Activity %s is not a target of the pipeline, so the query will be transformed into a view", sqlPipelineElement.jobActivityId);
            isDatasetVirtualized = true;
        } else {
            // We are inserting the result of this query
            logger.infoV("Activity %s is a target of the pipeline, so the results will be inserted", sqlPipelineElement.jobActivityId);
            isDatasetVirtualized = false;
        }
        return isDatasetVirtualized;
    }

    private List<SqlPipelineElement> getAllPipelineElements(List<JobActivity> activitiesInRunOrder, SQLDialect dialect) throws Exception {
        // One factory of SQL pipeline type is reused for every activity; it supplies the helper
        // that generates that activity's elements.
        RecipePipelineHelperFactory pipelineHelperFactory = new RecipePipelineHelperFactory(RecipePipelineHelper.PipelineType.SQL);

        // Generate the SqlPipelineElement list
        List<SqlPipelineElement> allPipelineElements = new ArrayList<>();
        for (JobActivity next : activitiesInRunOrder) {
            // Elements are appended per activity, keeping the dependency order computed in run.
            allPipelineElements.addAll(
                    pipelineHelperFactory.build(
                            next,
                            authCtx)
                            .generateSqlQueries(
                                    next,
                                    dialect));
        }
        return allPipelineElements;
    }

    /**
     * Returns the full ids of the subgraph's targets; duplicates collapse in the set.
     */
    private static Set<String> getSubgraphTargetIds(RunnableSubgraph subgraph) {
        Set<String> targetIds = new HashSet<>();
        for (FlowComputable target : subgraph.getTargets()) {
            targetIds.add(target.getFullId());
        }
        return targetIds;
    }

    /**
     * Shared by the runner and its nested source class, whose debug messages trace union
     * decisions.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.pipeline.runner");
}
