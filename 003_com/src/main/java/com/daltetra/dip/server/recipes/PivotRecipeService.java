/*
 * Prepares pivot recipe parameters and turns them into one SQL query for a job activity.
 * loadParams parses the JSON payload and expands project variables in the pre-filter and computed
 * columns. generatePivotingSQL takes such params and resolves the single source and target
 * datasets of the activity's subgraph. It then decides whether source partitions should restrict
 * the query and whether the target partitioning scheme is needed, and hands all of this to
 * PivotSQLGenerator. The query is produced only when the stored pivot modalities are up to date
 * with the target schema.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.pivot.PivotElementsModalitiesSnapshot;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeSchemaComputer;
import com.daltetra.dip.dataflow.exec.pivot.PivotSQLGenerator;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PivotRecipeService {
    @Autowired
    private VariablesService variablesService;
    @Autowired
    protected DatasetsDAO datasetsDAO;

    /**
     * Resolves variables in the pre-filter and computed columns against the variables context of
     * the given project; the results of both expand calls are not kept, so params is passed back
     * unchanged as a reference.
     */
    private void expandParams(PivotRecipePayloadParams params, String projectKey) {
        VariablesContext vc = variablesService.getForProject(projectKey);
        FilterDescUtils.expand(params.preFilter, vc);
        ComputedColumnUtils.expand(vc,  params.computedColumns);
    }

    public PivotRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        // A null parse result fails here with a NullPointerException carrying "Empty parameters",
        // before expandParams would dereference params.
        Preconditions.checkNotNull(params, "Empty parameters");
        expandParams(params, sr.projectKey);

        return params;
    }

    public String generatePivotingSQL(JobActivity activity, SQLDialect dialect, PivotRecipePayloadParams params, boolean forceOutputColumnNameOverride) throws IOException {
        Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
        Dataset target = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        // All three stay null unless the checks below select them, and they are passed to
        // setPartitioning as null in that case.
        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;

        // Source partitions are considered at all only when the dialect and engine params call for
        // a WHERE-clause partition filter.
        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            // Only the first partition is inspected. For example, an empty list, or a first entry
            // for which isAll() or isNP() is true, leaves sourcePartitions null; so does a source
            // dataset that is not partitioned.
            if (parts != null && !parts.isEmpty() && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = source.getPartitioningSchema();
            }
        }
        // Only the target scheme is recorded, never the target partition itself. It is set only
        // when the target must carry its partitioning columns and the target partition is a
        // specific one on a partitioned dataset.
        if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(target)) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if (part != null && !part.isNP() && !part.isAll() && target.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = target.getPartitioningSchema();
            }
        }
        // Identifier columns are built from the source schema, not the target schema.
        List<String> identifiers = params.buildIdentifierList(source.getSchema());
        SQLUtils.SQLTable sqlTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);

        PivotSQLGenerator generator = new PivotSQLGenerator(params, source, sqlTable, target);
        generator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);

        // A null snapshot means the modalities do not match the target schema, and generation
        // stops here. The generator is already configured by now, but it has not produced any
        // query.
        PivotElementsModalitiesSnapshot modalities = PivotRecipeSchemaComputer.getPivotElementsModalitiesIfUptodate(params, target.getSchema());
        if (modalities == null) {
            throw new IllegalArgumentException("Cannot generate query if modalities are not up to date");
        }

        // The query is generated and rendered with the same dialect; forceOutputColumnNameOverride
        // is passed straight through to the generator.
        return generator.generateQuery(identifiers, modalities.pivotElementsModalities, dialect, forceOutputColumnNameOverride).toSQL(dialect);
    }
}
