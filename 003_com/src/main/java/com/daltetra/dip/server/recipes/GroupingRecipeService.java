/*
 * Parses a grouping recipe's JSON payload into parameters, fills in project variables, and from
 * those parameters builds either the SQL query or the output schema of the grouping. loadParams
 * parses the payload and then calls expandParams, which records each step's expansion failure in a
 * status object instead of throwing. generateSQL works out source and target partitioning from the
 * job's subgraph, resolves the source table and hands everything to GroupingQueryGenerator. The
 * schema methods build a base schema through GroupingSchemaGenerator, optionally lower-case it,
 * and only then apply the user's column renames.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeStatusComputer;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupingRecipeService {

    @Autowired  protected DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesService;

    /**
     * Replaces project variables in params in place: pre-filter, computed columns, post-filter and
     * custom value expressions. A failure does not throw. It is logged and stored as a fatal
     * StepStatus on that step of status, so the remaining steps are still expanded and the caller
     * decides what to do through status.
     */
    private void expandParams(GroupingRecipePayloadParams params, String projectKey, GroupingRecipeStatusComputer.GroupingRecipeStatus status) {
        VariablesContext vc = variablesService.getForProject(projectKey);

        // A disabled pre-filter is not expanded, so bad variables inside it leave status
        // untouched; the post-filter below follows the same rule.
        if (params.preFilter.enabled) {
            try {
                FilterDescUtils.expand(params.preFilter, vc);
            } catch (Exception e) {
                logger.error("Exception caught while expanding the recipe preFilter parameters", e);
                status.preFilter = new RecipeStatus.StepStatus();
                status.preFilter.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        // always parse computed columns because other steps can use it, even if not enabled
        try {
            FilterDescUtils.expand(params.computedColumns, vc);
        } catch (Exception e) {
            logger.error("Exception caught while expanding the recipe computedColumns parameters", e);
            status.computedColumns = new RecipeStatus.StepStatus();
            status.computedColumns.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        if (params.postFilter.enabled) {
            try {
                FilterDescUtils.expand(params.postFilter, vc);
            } catch (Exception e) {
                logger.error("Exception caught while expanding the recipe postFilter parameters", e);
                status.postFilter = new RecipeStatus.StepStatus();
                status.postFilter.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        // Only custom-expression values (no column, non-null customExpr) are expanded; null
        // entries and column-based values pass through unchanged.
        for (GroupingRecipePayloadParams.GroupingValue val : params.values) {
            if (val != null && val.column == null && val.customExpr != null) {
                val.customExpr = vc.expand(val.customExpr);
            }
        }
    }

    /**
     * For callers that don't track per-step status: uses a fresh status and throws
     * IllegalStateException when it reports invalid after expansion, so a partially expanded
     * params object is never returned.
     */
    public GroupingRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        GroupingRecipeStatusComputer.GroupingRecipeStatus status = new GroupingRecipeStatusComputer.GroupingRecipeStatus();
        final GroupingRecipePayloadParams payloadParams = loadParams(payload, sr, status);

        if (status.isInvalid()) {
            throw new IllegalStateException("One or several errors have been encountered while loading the recipe parameters. Please check your recipe.");
        }
        return payloadParams;
    }

    /**
     * If parsing yields null, checkNotNull throws a NullPointerException with "Empty parameters"
     * before expansion, so expandParams never receives null. Variables come from the recipe's
     * project, sr.projectKey.
     */
    public GroupingRecipePayloadParams loadParams(String payload, SerializedRecipe sr, GroupingRecipeStatusComputer.GroupingRecipeStatus status) {
        GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty parameters");
        expandParams(params, sr.projectKey, status);
        return params;
    }

    /**
     * Partition information is passed to the query only when it matters. Source partitions are
     * used only when the engine wants them in the WHERE clause, and the target scheme only when
     * the output schema must carry partitioning columns; otherwise the values stay null, as in
     * generateSQLIgnorePartitions.
     */
    public String generateSQL(JobActivity activity, SQLDialect dialect, boolean isH2Mode, GroupingRecipePayloadParams params, boolean forceOutputColumnNameOverride) throws IOException {
        Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);

        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;

        // Only the first requested partition is tested. If it is ALL or NP, or the source is not
        // partitioned, sourcePartitions and sourcePartitionScheme stay null and no source
        // partition restriction reaches the generator.
        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
            final List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            // check if this is NP
            if (parts != null && parts.size() > 0 && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = source.getPartitioningSchema();
            }
        }
        
        Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        // The target partition scheme is set only for a concrete target partition (neither NP nor
        // ALL) of a partitioned output dataset.
        if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
            final Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }
        
        return generateSQL(dialect, isH2Mode, params, source, outputDS, sourcePartitionScheme, sourcePartitions, targetPartitionScheme, forceOutputColumnNameOverride);
    }
    
    /**
     * Passes null for all three partitioning arguments, the same outcome as generateSQL when
     * neither partition condition holds.
     */
    public String generateSQLIgnorePartitions(SQLDialect dialect, boolean isH2Mode, GroupingRecipePayloadParams params, Dataset source, Dataset target, boolean forceOutputColumnNameOverride) throws IOException {
        return generateSQL(dialect, isH2Mode, params, source, target, null, null, null, forceOutputColumnNameOverride);
    }

    private String generateSQL(SQLDialect dialect, boolean isH2Mode, GroupingRecipePayloadParams params, Dataset source, Dataset target, 
                               PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions,
                               PartitioningScheme targetPartitionScheme, boolean forceOutputColumnNameOverride) throws IOException {
        SQLUtils.SQLTable table;
        // In H2 mode the table is named by the dataset's full name alone, with null first two
        // parts; otherwise it is resolved for the dialect, with a Spark SQL fallback driven by the
        // engine params.
        if (isH2Mode) {
            table = new SQLUtils.SQLTable(null, null, source.getFullName(), false);
        } else {
            table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
        }

        GroupingQueryGenerator sqlGenerator = new GroupingQueryGenerator(params, source, source.getParams(), table, target);
        // Partitioning is set on the generator before the query is produced; any of the three
        // values may be null.
        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
        return sqlGenerator.generateSQL(dialect, forceOutputColumnNameOverride);
    }

    /**
     * The base schema is lower-cased when asked, but user renames are not applied yet;
     * getOutputSchemaAfterOverride builds on this result.
     */
    public Schema getOutputSchemaBeforeOverride(Dataset inputDS, GroupingRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength, boolean multipleModeAsNativeArray) {
        Schema schema = getBaseOutputSchema(inputDS, params, identifierMaxLength, multipleModeAsNativeArray);
        if (lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }
    
    public Schema getOutputSchemaAfterOverride(Dataset inputDS, GroupingRecipePayloadParams params, boolean lowerCaseColumnsNames, Integer identifierMaxLength, boolean multipleModeAsNativeArray) {
        Schema schema = getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames, identifierMaxLength, multipleModeAsNativeArray);
        // Overrides come after lower-casing, and the same flag is passed on to applyOverrides.
        SchemaUtils.applyOverrides(schema, params.outputColumnNameOverrides, lowerCaseColumnsNames);
        return schema;
    }

    private Schema getBaseOutputSchema(Dataset inputDS, GroupingRecipePayloadParams params, Integer identifierMaxLength, boolean multipleModeAsNativeArray) {
        // The false flag selects the suffixer that checks generated names against the input
        // schema.
        return new GroupingSchemaGenerator(inputDS.getSchema(), false, multipleModeAsNativeArray).getBaseOutputSchema(params, identifierMaxLength);
    }

    /**
     * True only when engineType is exactly "DSS" and the output is either absent or not an SQL
     * dataset. For example, "DSS" with a null output gives true, while a null engineType gives
     * false because "DSS".equals(null) is false.
     */
    public static boolean shouldUseNativeArrayForMultipleMode(String engineType, Dataset outputDataset) {
        // Allow to flag the output dataset as native array, if supported in the execution engine.
        return "DSS".equals(engineType) && (outputDataset == null || !DatasetInspector.isSQL(outputDataset));
    }
    
    /**
     * Package-visible static logger used by expandParams for expansion failures.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.group");
}
