/*
 * Turns a sampling or filter recipe into a single SQL string. loadParams parses the filter JSON
 * and expands project variables into it. The activity-based generateSQL finds the single source
 * and target datasets, decides which source partitions to filter on and which target partition to
 * fill, then delegates to the private generateSQL. That method resolves the table reference, runs
 * SamplingQueryGenerator, and handles sampling the dialect cannot express: head sampling becomes a
 * LIMIT, and any other method fails.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.H2V2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SamplingRecipeService {
    static DKULogger logger = DKULogger.getLogger("dku.recipes.sampling");

    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesService;

    public FilterDesc loadParams(String payload, SerializedRecipe sr) {
        // The payload is JSON describing a FilterDesc. Project variables are expanded into it
        // before it is returned.
        FilterDesc params = JSON.parse(payload, FilterDesc.class);

        params = expandParams(params, sr.projectKey);
        return params;
    }

    private FilterDesc expandParams(FilterDesc params, String projectKey) {
        VariablesContext vc = variablesService.getForProject(projectKey);
        // The expansion modifies params, and the same object is returned.
        FilterDescUtils.expand(params, vc);
        return params;
    }

    public String generateSQL(JobActivity activity, SQLDialect dialect, DatasetSelection selection, FilterDesc filter, VisualSQLRecipeEngineParams params) throws IOException {
        Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
        
        Partition targetPartition = null;
        List<Partition> sourcePartitions = null;
        
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;

        // Source partitions are passed only when the runner says the partition belongs in the
        // WHERE clause. The list must also be non-empty, its first entry must be neither "all" nor
        // non-partitioned, and the source must be partitioned. Only the first entry is inspected.
        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params)) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            if (parts != null && parts.size() > 0 && !parts.get(0).isAll() && !parts.get(0).isNP()) {
                if (source.getPartitioningSchema().isPartitioned()) {
                    sourcePartitions = parts;
                    sourcePartitionScheme = source.getPartitioningSchema();
                }
            }
        }
        
        Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        // A target partition is used only for outputs that DatasetInspector.canHDFS rejects. Its
        // dimension values become constant columns in the select.
        if (!DatasetInspector.canHDFS(outputDS)) { 
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if (part != null && !part.isNP() && !part.isAll()) {
                if (outputDS.getPartitioningSchema().isPartitioned()) { // Partitions can be specified even on non-partitioned dataset, though they should be ignored
                    targetPartition = part;
                    targetPartitionScheme = outputDS.getPartitioningSchema();
                }
            }
        }

        return generateSQL(dialect, selection, filter, source, outputDS, sourcePartitionScheme, sourcePartitions, targetPartitionScheme, targetPartition, params);
    }

    // Same as above, without sampling selection nor filter
    public String generateSQL(JobActivity activity, SQLDialect dialect, VisualSQLRecipeEngineParams params) throws IOException {
        // With a null selection no sampling is applied, and the null filter is passed on to the
        // query generator.
        return generateSQL(activity, dialect, null, null, params);
    }

    public String generateSQLIgnorePartitions(SQLDialect dialect, DatasetSelection selection, FilterDesc expandedFilter, Dataset source, VisualSQLRecipeEngineParams params) throws IOException {
        // With no output dataset, every source column is copied, and partition filtering and
        // partition constants are both off.
        return generateSQL(dialect, selection, expandedFilter, source, null, null, null, null, null, params);
    }

    private String generateSQL(SQLDialect dialect, DatasetSelection selection, FilterDesc filter, Dataset source, Dataset outputDataset, 
            PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions,
            PartitioningScheme targetPartitionScheme, Partition targetPartition, VisualSQLRecipeEngineParams params) throws IOException {

        SQLUtils.SQLTable table;
        // Older H2 dialects (H2SQLDialect but not H2V2SQLDialect) reference the table by the
        // dataset's full name and mark it as not a true table. As a result, the generator skips
        // the partition filter for them.
        if (dialect instanceof H2SQLDialect && !(dialect instanceof H2V2SQLDialect)) {
            table = new SQLUtils.SQLTable(null, null, source.getFullName(), false);
        } else {
            table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params);
        }
        SamplingQueryGenerator sqlGenerator = new SamplingQueryGenerator(filter, source, outputDataset, table, selection);
        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme, targetPartition);
        String generatedQuery = sqlGenerator.generateSQL(dialect);
        if (selection != null) { // if there is a sampling selection
            // FULL sampling needs nothing extra. When sampling can be done in the database, the
            // generator has already embedded the sampling clause in the query.
            if (selection.samplingMethod == SamplingParam.SamplingMethod.FULL || canSampleInDatabase(selection, dialect)) {
                return generatedQuery;
            } else {
                // We cannot do the random sampling in SQL, but "head" sampling can be done with a limit
                if (selection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
                    // Head sampling wraps the query in the dialect's limit. For example, a
                    // maxRecords of 1000 keeps the first 1000 rows returned.
                    return dialect.getLimitedQuery(generatedQuery, selection.maxRecords);
                } else {
                    // Any other method, such as random sampling on a dialect reporting
                    // NOT_SUPPORTED, cannot be expressed in SQL.
                    throw ErrorContext.iae("Cannot translate sampling to SQL");
                }
            }
        } else {
            return generatedQuery;
        }
    }

    public boolean canSampleInDatabase(DatasetSelection selection, SQLDialect dialect) {
        // A null dialect returns false without consulting the generator.
        return dialect != null && SamplingQueryGenerator.handlesSamplingMethod(selection, dialect);
    }
}
