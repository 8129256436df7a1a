/*
 * Builds the SQL for an upsert recipe. Payload parameters are parsed, and their pre-filter and
 * computed columns are expanded with project variables. For a job activity, the single source and
 * target datasets are then resolved and the service decides whether to restrict queries to
 * partitions. An UpsertQueryGenerator turns all of this into a QueryBunch: optional pre-queries,
 * pre-queries, a main query, post-queries and possibly a named lock, chosen by engine and by the
 * upsert and index modes. The output schema is derived from the input schema and computed columns
 * through UpsertSchemaGenerator.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.upsert.UpsertQueryGenerator;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpsertRecipeService {
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    private VariablesService variablesService;

    /**
     * Expands the pre-filter and computed columns in place with the project's variables context,
     * so the same params object is mutated and no copy is returned.
     */
    private void expandParams(UpsertRecipePayloadParams params, String projectKey) {
        VariablesContext vc = variablesService.getForProject(projectKey);
        FilterDescUtils.expand(params.preFilter, vc);
        FilterDescUtils.expand(params.computedColumns, vc);
    }

    /**
     * If parsing yields null, Preconditions throws a NullPointerException with message "Empty
     * parameters" before expansion could dereference it; the returned params already have
     * variables substituted.
     */
    public UpsertRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        UpsertRecipePayloadParams params = JSON.parse(payload, UpsertRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty parameters");
        expandParams(params, sr.projectKey);
        return params;
    }

    /**
     * Resolves source and target from the activity subgraph, works out which partition
     * restrictions apply, then delegates to the private generateSQL.
     */
    public QueryBunch generateSQL(JobActivity activity, SQLDialect dialect, UpsertRecipePayloadParams params, String engine, boolean forceOutputColumnNameOverride) throws IOException {
        Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;
        // Partitions go into WHERE clauses only when the runner allows it for this dialect and
        // these engine params; otherwise all three partition values stay null and queries cover
        // whole tables.
        boolean usePartitionsInQueries = MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams);
        if (usePartitionsInQueries) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            // Only the first partition is tested for ALL or NP. For example, [ALL] leaves
            // sourcePartitions null, while a list of specific partitions on a partitioned source
            // is passed through whole, together with the source scheme.
            if (parts != null && !parts.isEmpty() && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = source.getPartitioningSchema();
            }
        }
        Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        if (usePartitionsInQueries) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            // The target partition itself is not passed on; only the target scheme is set, and
            // only for a specific partition of a partitioned target.
            if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }
        return generateSQL(dialect, params, engine, source, outputDS, sourcePartitionScheme, sourcePartitions, targetPartitionScheme, forceOutputColumnNameOverride);
    }

    /**
     * Uses the same partition resolution as generateSQL, but returns just the select that prepares
     * source data rather than a full QueryBunch.
     */
    public String generatePrepareDataSQL(JobActivity activity, SQLDialect dialect, UpsertRecipePayloadParams params, String engine, boolean forceOutputColumnNameOverride) throws IOException {
        Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;
        boolean usePartitionsInQueries = MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams);
        if (usePartitionsInQueries) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            if (parts != null && parts.size() > 0 && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = source.getPartitioningSchema();
            }
        }
        Dataset target = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        if (usePartitionsInQueries) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if (part != null && !part.isNP() && !part.isAll() && target.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = target.getPartitioningSchema();
            }
        }
        SQLUtils.SQLTable sourceTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
        SQLUtils.SQLTable targetTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(target, dialect, params.engineParams);
        UpsertQueryGenerator sqlGenerator = new UpsertQueryGenerator(params, source, source.getParams(), sourceTable, target, target.getParams(), targetTable);
        // Must run before any generate call; null arguments mean no partition restriction for that
        // side.
        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
        return sqlGenerator.generatePrepareDataSelectSQL(dialect);
    }

    /**
     * For callers that hold the datasets without a job activity; all partition arguments are null,
     * so the generated queries are never restricted to partitions.
     */
    public QueryBunch generateSQLIgnorePartitions(SQLDialect dialect, UpsertRecipePayloadParams params, String engine, Dataset source, Dataset target, boolean forceOutputColumnNameOverride) throws IOException {
        return generateSQL(dialect, params, engine, source, target, null, null, null, forceOutputColumnNameOverride);
    }

    private QueryBunch generateSQL(SQLDialect dialect, UpsertRecipePayloadParams params, String engine, Dataset source, Dataset target, 
            PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme, boolean forceOutputColumnNameOverride) throws IOException {
        SQLUtils.SQLTable sourceTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
        SQLUtils.SQLTable targetTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(target, dialect, params.engineParams);
        UpsertQueryGenerator sqlGenerator = new UpsertQueryGenerator(params, source, source.getParams(), sourceTable, target, target.getParams(), targetTable);
        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
        QueryBunch qb = new QueryBunch();
        // The source select is always set, whatever the engine or mode.
        qb.inputQuery = sqlGenerator.generateSourceSelect(dialect);
        // Any engine other than SQL, IMPALA or HIVE, including a null engine, gets only the
        // prepare-data statement as its main query, with no pre-queries, post-queries or lock.
        if (!"SQL".equals(engine) && !"IMPALA".equals(engine) && !"HIVE".equals(engine)) {
            qb.query = sqlGenerator.generatePrepareDataSQL(dialect);
        } else {
            // The upsert mode picks the statement sequence; each branch ends with qb.query set.
            switch (params.upsertSQLMode) {
            case DIRECT:
                // DIRECT needs the dialect's upsert writer; without one an
                // UnsupportedOperationException is thrown and the partly filled bunch is
                // discarded.
                SQLDialect.UpsertWriter upsertWriter = dialect.getUpsertWriter();
                if (upsertWriter == null) {
                    throw new UnsupportedOperationException("Dialect doesn't support upsert");
                }
                switch (params.upsertIndexMode) {
                case USE_EXISTING:
                    break;
                // The index is created as an optional pre-query only when the dialect has a
                // unique-constraint writer; otherwise nothing is added and the existing table is
                // used as is.
                case CREATE_IF_NEEDED:
                    if (dialect.getUniqueConstraintWriter() != null) {
                        qb.optionalPreQueries.add(sqlGenerator.generateCreateIndex(dialect));
                    }
                    break;
                // Creates the index before the upsert and drops it afterwards, with a lock name
                // such as "index." followed by the target's full name. Both happen only when the
                // dialect has a unique-constraint writer.
                case TEMPORARY:
                    if (dialect.getUniqueConstraintWriter() != null) {
                        qb.optionalPreQueries.add(sqlGenerator.generateCreateIndex(dialect));
                        qb.postQueries.add(sqlGenerator.generateDropIndex(dialect));
                        qb.namedLock = "index." + target.getFullName();
                    }
                    break;
                default:
                    throw new Error("unreachable");
                }
                qb.query = sqlGenerator.generateUpsertSQL(dialect);                
                // The bunch holds a single named lock, so this "merge." lock replaces any "index."
                // lock set by TEMPORARY.
                if (!upsertWriter.canUpsertConcurrently()) {
                    qb.namedLock = "merge." + target.getFullName();
                }
                break;
            // The update is a mandatory pre-query, so it runs before the main query that inserts
            // only the unmatched rows.
            case UPDATE_THEN_INSERT:
                qb.preQueries.add(sqlGenerator.generateUpdateSQL(dialect));
                qb.query = sqlGenerator.generateInsertUnmatchedSQL(dialect);                
                // Uses the "insert-select." lock for dialects that cannot insert and select
                // concurrently.
                if (!dialect.canInsertAndSelectConcurrently()) {
                    qb.namedLock = "insert-select." + target.getFullName();
                }
                break;
            // Runs as a sequence. The temp table is dropped first as an optional pre-query, then
            // created and filled with prepared data. The target is truncated if needed, and
            // prepared rows are copied as the main query. The temp table is dropped again as a
            // post-query.
            case PREPARE_THEN_REPLACE:
                qb.optionalPreQueries.add(sqlGenerator.generateDropTempTable(dialect));
                qb.preQueries.add(sqlGenerator.generateCreateTempTable(dialect));
                qb.preQueries.add(sqlGenerator.generatePrepareDataSQL(dialect));
                String truncation = sqlGenerator.generateTruncateDataSQL(dialect);
                // A null, empty or whitespace-only truncation statement adds no pre-query.
                if (StringUtils.isNotBlank(truncation)) {
                    qb.preQueries.add(truncation);
                }
                qb.query = sqlGenerator.generateCopyDataSQL(dialect);
                qb.postQueries.add(sqlGenerator.generateDropTempTable(dialect));
                if (!dialect.canInsertAndSelectConcurrently()) {
                    qb.namedLock = "insert-select." + target.getFullName();
                }
                break;
            default:
                throw new Error("unreachable");
            }
        }
        return qb;
    }

    /**
     * Builds the base schema with identifierMaxLength passed through, then lower-cases column
     * names when requested.
     */
    public Schema getOutputSchemaBeforeOverride(Dataset inputDS, UpsertRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength) {
        Schema schema = getBaseOutputSchema(inputDS, params, identifierMaxLength);
        if (lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }

    /**
     * Applies overrides with an empty override map on top of the pre-override schema, using the
     * same lower-case flag.
     */
    public Schema getOutputSchemaAfterOverride(Dataset inputDS, UpsertRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength) {
        Schema schema = getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames, identifierMaxLength);
        SchemaUtils.applyOverrides(schema, Collections.emptyMap(), lowerCaseColumnsNames);
        return schema;
    }

    private Schema getBaseOutputSchema(Dataset inputDS, UpsertRecipePayloadParams params, Integer identifierMaxLength) {
        return new UpsertSchemaGenerator(inputDS.getSchema()).getBaseOutputSchema(params, identifierMaxLength);
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.upsert");
}
