/*
 * Spring service that parses the failed-rows recipe payload, computes its output schema and
 * produces its SQL. Schema methods build on each other: base details from
 * ExtractFailedRowsSchemaGenerator, then optional lower-casing, then column name overrides. The
 * job-based generateSQL loads the activity's single source and target datasets and decides whether
 * source and target partitions belong in the query. The seven-argument generateSQL then resolves
 * the SQL table and runs ExtractFailedRowsQueryGenerator.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtractFailedRowsRecipeService {

    @Autowired protected DatasetsDAO datasetsDAO;

    public ExtractFailedRowsRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        // sr is not used
        return (ExtractFailedRowsRecipePayloadParams) JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
    }

    public Schema getOutputSchemaBeforeOverride(Dataset inputDS, ExtractFailedRowsRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength) {
        return getOutputSchemaDetailsBeforeOverride(inputDS, params, lowerCaseColumnsNames, identifierMaxLength).outputSchema;
    }

    public ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails getOutputSchemaDetailsBeforeOverride(Dataset inputDS, ExtractFailedRowsRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength) {
        final ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails schemaDetails = getBaseOutputSchemaDetails(inputDS, params, identifierMaxLength);
        // Lower-casing changes outputSchema in place inside the returned details, so callers see
        // the lower-cased schema in both.
        if (lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schemaDetails.outputSchema);
        }
        return schemaDetails;
    }

    public Schema getOutputSchemaAfterOverride(Dataset inputDS, ExtractFailedRowsRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength) {
        final Schema schema = getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames, identifierMaxLength);
        // Overrides are applied after lower-casing, in place on the same schema, with the
        // lower-case flag passed on.
        SchemaUtils.applyOverrides(schema, params.outputColumnNameOverrides, lowerCaseColumnsNames);
        return schema;
    }

    public ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails getBaseOutputSchemaDetails(Dataset inputDS, ExtractFailedRowsRecipePayloadParams params, Integer identifierMaxLength) {
        return new ExtractFailedRowsSchemaGenerator(inputDS).generate(params, identifierMaxLength);
    }

    public String generateSQL(JobActivity activity, SQLDialect dialect, ExtractFailedRowsRecipePayloadParams params) throws IOException {
        final Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;

        // Fetch partitioning
        final boolean usePartitionsInQueries = MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams);
        // Source partitions are kept only when the engine wants them in the WHERE clause, the list
        // is non-empty, its first element is neither ALL nor NP and the source is partitioned;
        // only the first element is checked, and otherwise both values stay null and no filter is
        // built.
        if (usePartitionsInQueries) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            if (parts != null && !parts.isEmpty() && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = source.getPartitioningSchema();
            }
        }

	    // Loaded even without partitions, since the generator needs the target for column types
	    // and insert casts.
	    final Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);

        // Fetch target partitions
        if (usePartitionsInQueries) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            // The target scheme is set only for a specific partition of a partitioned output, in
            // which case the generator overwrites its dimension columns with the destination
            // partition id.
            if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }

        return this.generateSQL(dialect, params, source, outputDS, sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
    }

    /**
     * Passes null for all three partitioning values, so the query neither filters source
     * partitions nor rewrites target partition columns.
     */
    public String generateSQLIgnorePartitions(SQLDialect dialect, ExtractFailedRowsRecipePayloadParams params, Dataset source, Dataset target) throws IOException {
        return generateSQL(dialect, params, source, target, null, null, null);
    }

    public String generateSQL(
        SQLDialect dialect,
        ExtractFailedRowsRecipePayloadParams params,
        Dataset source,
        Dataset target,
        PartitioningScheme sourcePartitionScheme,
        List<Partition> sourcePartitions,
        PartitioningScheme targetPartitionScheme
    ) throws IOException {
        // The table is resolved for the dialect and engine params, with a Spark SQL fallback;
        // partitioning is then set before generating so the generator can apply it.
        final SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
        final ExtractFailedRowsQueryGenerator sqlGenerator = new ExtractFailedRowsQueryGenerator(params, source, table, target);
        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
        final String sql = sqlGenerator.generateSQL(dialect);
        return sql;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality");
}
