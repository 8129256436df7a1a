/*
 * Turns a window recipe's JSON payload into parameters, SQL and output schemas. loadParams parses
 * the payload and expands project variables in the filters, computed columns and custom
 * expressions, so it must run before the other methods use the parameters. The JobActivity form of
 * generateSQL resolves the single source and target datasets, decides which partition schemes
 * apply, and hands off to the full generateSQL, which configures a WindowQueryGenerator. The
 * schema methods rebuild the output columns in the generated order: kept input columns first, then
 * each window's aggregate, custom and ranking columns.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowRecipeService {
    static DKULogger logger = DKULogger.getLogger("dku.recipes.window");

    /**
     * Resolves the job's mandatory source and target datasets in the JobActivity form of
     * generateSQL.
     */
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesService;

    public WindowRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        // Rejects a payload that parses to null before variable expansion dereferences its fields.
        Preconditions.checkNotNull(params, "Empty parameters");
        expandParams(params, sr.projectKey);
        return params;
    }

    private void expandParams(WindowRecipePayloadParams params, String projectKey) {
        // One project variables context serves every expansion, so all parts of the payload see
        // the same variable values.
        VariablesContext vc = variablesService.getForProject(projectKey);
        FilterDescUtils.expand(params.preFilter, vc);
        FilterDescUtils.expand(params.computedColumns, vc);
        FilterDescUtils.expand(params.postFilter, vc);
        for (WindowRecipePayloadParams.WindowValue val : params.values) {
            // Only custom-expression values, which have no column, get their expression expanded;
            // column-based values and null entries are left as they are.
            if (val != null && val.column == null && val.customExpr != null) {
                val.customExpr = vc.expand(val.customExpr);
            }
        }
    }

    public String generateSQL(JobActivity activity, SQLDialect dialect, WindowRecipePayloadParams params, boolean forceOutputColumnNameOverride) throws IOException {

        Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;

        // Source partitions become a filter only when the engine needs them in the WHERE clause.
        // Only the first partition is checked for ALL or not-partitioned, and the source must
        // itself be partitioned, or both partition arguments stay null.
        if(MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            if(parts != null && parts.size() > 0 && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = source.getPartitioningSchema();
            }
        }

        Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);

        // A target scheme is passed only when the output dataset needs its partitioning columns in
        // the schema and the target partition is concrete: not NP, not ALL, and on a partitioned
        // dataset.
        if(DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if(part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }

        return generateSQL(dialect, params, source, outputDS, sourcePartitionScheme, sourcePartitions, targetPartitionScheme, forceOutputColumnNameOverride);
    }

    public String generateSQLIgnorePartitions(SQLDialect dialect, WindowRecipePayloadParams params, Dataset source, Dataset target, boolean forceOutputColumnNameOverride) throws IOException {
        // Passing null for all three partition arguments produces SQL with no source partition
        // filter and no target partition columns.
        return generateSQL(dialect, params, source, target, null, null, null, forceOutputColumnNameOverride);
    }

    public String generateSQL(SQLDialect dialect, WindowRecipePayloadParams params, Dataset source, Dataset target, PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme, boolean forceOutputColumnNameOverride) throws IOException {
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
        WindowQueryGenerator sqlGenerator = new WindowQueryGenerator(params, source, table, target);
        // Partitioning must be set on the generator before generateSQL is called, because the
        // generator reads it while building the query.
        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
        return sqlGenerator.generateSQL(dialect, forceOutputColumnNameOverride);
    }

    /**
     * Output schema before overrides are applied
     */
    public Schema getOutputSchemaBeforeOverride(Dataset inputDS, WindowRecipePayloadParams params, boolean lowerCaseColumnsNames, SQLDialect dialect) {
        Schema schema = getBaseOutputSchema(inputDS, params, dialect);
        if(lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }

    /**
     * Output schema after overrides are applied
     */
    public Schema getOutputSchemaAfterOverride(Dataset inputDS, WindowRecipePayloadParams params, boolean lowerCaseColumnsNames, SQLDialect dialect) {
        // Lower-casing happens in the before-override step, so overrides are matched against names
        // that are already lower-cased; the flag is passed on so the override names can be treated
        // the same way.
        Schema schema = getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames, dialect);
        SchemaUtils.applyOverrides(schema, params.outputColumnNameOverrides, lowerCaseColumnsNames);
        return schema;
    }

    private Schema getBaseOutputSchema(Dataset inputDS, WindowRecipePayloadParams params, SQLDialect dialect) {
        Schema inputSchema = inputDS.getSchema();
        Schema outputSchema = new Schema();

        // With no dialect the suffixer gets a null maximum length; otherwise derived column names
        // are shortened to fit the dialect's identifier limit.
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(
                dialect == null ? null : dialect.getIdentifiersMaxLength(), inputDS.getSchema());

        // Window values with all column names resolved
        List<WindowRecipePayloadParams.WindowValue> resolvedWindowValues = params.getResolvedWindowValues(inputSchema);

        for (WindowRecipePayloadParams.WindowValue val : resolvedWindowValues) {
            // First pass: a resolved column whose value flag is set is copied through once, before
            // any window, with its type looked up in the input schema or the computed columns.
            if (val.column != null && val.value) {
                SchemaColumn schemaCol = ExpressionUtils.getSchemaColumn(val.column, inputSchema, params.computedColumns);
                outputSchema.addColumn(schemaCol);
            }
        }

        for (WindowRecipePayloadParams.WindowDesc window : params.windows) {
            String prefix;
            // A blank prefix adds nothing; otherwise the prefix is joined with an underscore, so
            // window prefix "w1" gives "w1_rank" while a blank prefix gives "rank".
            if (StringUtils.isBlank(window.prefix)) {
                prefix = "";
            } else {
                prefix = window.prefix + "_";
            }
            for (WindowRecipePayloadParams.WindowValue val : resolvedWindowValues) {
                if (val.column != null) {
                    // A column value for which hasAnyAggr(false) is false adds no column to this
                    // window.
                    if (!val.hasAnyAggr(false)) {
                        continue;
                    }

                    SchemaColumn inputSchemaColumn = ExpressionUtils.getSchemaColumn(val.column, inputSchema, params.computedColumns);
                    // A single column value can produce several output columns, one per derived
                    // aggregate, all named through the shared suffixer.
                    for (SchemaColumn sc : val.getDerivedColumns(inputSchemaColumn, safeSuffixer, prefix, dialect)) {
                        outputSchema.addColumn(sc);
                    }
                } else {
                    // A custom-expression value adds exactly one column, prefix plus customName,
                    // typed DOUBLE unless it declares a type.
                    outputSchema.addColumn(prefix + val.customName, val.type != null ? val.type : Type.DOUBLE);
                }
            }
            if (params.rank) {
                outputSchema.addColumn(prefix + "rank", Type.BIGINT);
            }
            if (params.denseRank) {
                outputSchema.addColumn(prefix + "denserank", Type.BIGINT);
            }
            if (params.rowNumber) {
                outputSchema.addColumn(prefix + "rownumber", Type.BIGINT);
            }
            if (params.cumeDist) {
                outputSchema.addColumn(prefix + "cumedist", Type.DOUBLE);
            }
            if (params.ntile) {
                // One column per requested ntile value; with prefix "w1" and values 4 and 10 this
                // adds "w1_ntile4" and "w1_ntile10".
                for (int ntileValue : params.getNtileValues()) {
                    outputSchema.addColumn(prefix + "ntile" + ntileValue, Type.BIGINT);
                }
            }
        }

        return outputSchema;
    }
}
