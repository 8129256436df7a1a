/*
 * Runs a grouping recipe by loading its one source dataset into H2 and running there the SQL that
 * the grouping service generates. init takes the first source and target of the activity's
 * subgraph, builds a read selection from the source partitions and any non-SQL pre-filter, and
 * picks any non-SQL post-filter. It then decides whether only the grouping keys and aggregated
 * columns need loading, and hands everything to an anonymous H2RecipeRunner whose getSql produces
 * the grouping query. init must run before run, which only delegates to that runner.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.h2.H2DB;
import com.daltetra.dip.dataflow.exec.h2.H2RecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.sql.H2V2SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class H2GroupingRecipeRunner implements AbortableRecipeRunner {

    @Autowired private GroupingRecipeService service;
    @Autowired private DatasetsDAO datasetsDAO;

    private JobActivity activity;
    private GroupingRecipePayloadParams params;

    private H2RecipeRunner h2Runner;

    public H2GroupingRecipeRunner(JobActivity activity, GroupingRecipePayloadParams params) {
        // Autowiring fills service and datasetsDAO here, so both are set before init uses them.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        this.params = params;
    }

    public void init() throws Exception {
        logger.info("Using H2 grouping implementation");
        final FlowDataset fdSource = activity.getSubgraph().getSourceDatasets().get(0);
        final FlowDataset fdTarget = activity.getSubgraph().getTargetsDatasets().get(0);
        final Dataset source = fdSource.getMandatory(datasetsDAO);
        final Dataset target = fdTarget.getMandatory(datasetsDAO);
        StreamableDatasetSelection preSelection = StreamableDatasetSelection.full();
        FilterDesc postFilter = null;
        // A partitioned source is read only for the partitions this activity's subgraph selects
        // for it.
        if (source.getPartitioningSchema().isPartitioned()) {
            preSelection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(fdSource));
        }
        // Only filters not written in SQL are applied while the source is read; a SQL filter is
        // left out of the selection and the post-filter slot.
        if (params.preFilter != null && params.preFilter.enabled && params.preFilter.getExpressionLanguage() != FilterDesc.ExpressionLanguage.SQL) {
            preSelection.filter = params.preFilter;
        }
        if (params.postFilter != null && params.postFilter.enabled && params.postFilter.getExpressionLanguage() != FilterDesc.ExpressionLanguage.SQL) {
            postFilter = params.postFilter;
        }

        // When possible, only load the required columns into H2: grouping keys and aggregation source columns

        List<GroupingRecipePayloadParams.GroupingKey> resolvedGroupingKeys = params.getResolvedGroupingKeys(source.getSchema());
        // Sized for every key plus every value, the most columns the pruned list can hold.
        List<String> columnNames = new ArrayList<>(resolvedGroupingKeys.size() + params.values.size());

        boolean includeOnlyRequiredColumns = true;

        for (GroupingRecipePayloadParams.GroupingKey key: resolvedGroupingKeys) {
            columnNames.add(key.column);
        }
        // An enabled or distinct pre-filter, computed columns or an enabled post-filter each turn
        // pruning off, so the whole schema is loaded.
        if (params.preFilter != null && (params.preFilter.enabled || params.preFilter.distinct)) {
            includeOnlyRequiredColumns = false;
        }
        if (params.computedColumns != null && !params.computedColumns.isEmpty() ){
            includeOnlyRequiredColumns = false;
        }
        if (params.postFilter != null && params.postFilter.enabled) {
            includeOnlyRequiredColumns = false;
        }

        // A value with a null column stops the scan and turns pruning off. Values without any
        // aggregation add nothing; for example keys [a] and values [b summed, c with no
        // aggregation] give the columns [a, b].
        for (GroupingRecipePayloadParams.GroupingValue val : params.values) {
            if (val.column == null) {
                includeOnlyRequiredColumns = false;
                break;
            }
            if (val.hasAnyAggr()) {
                columnNames.add(val.column);
            }
        }

        h2Runner = new H2RecipeRunner(activity, datasetsDAO, preSelection, postFilter) {
            @Override
            protected String getSql(H2DB handle, FlowDataset fd, JobActivity activity) throws Exception {
                // The query reads the dataset the H2 handle holds under the source's name, which
                // is the table loaded from the source.
                return H2GroupingRecipeRunner.this.service.generateSQLIgnorePartitions(new H2V2SQLDialect(), true, H2GroupingRecipeRunner.this.params, handle.getDataset(source.getName()), target, false);
            }
        };

        // When pruning is off no list is set, so the runner loads every source column.
        if (includeOnlyRequiredColumns) {
            h2Runner.setRequiredColumns(columnNames);
        }

        h2Runner.init();
    }

    @Override
    public void run() throws Exception {
        h2Runner.run();
    }

    @Override
    public void notifyBeforeAborting() {
        // The runner is null until init has reached its creation, so an abort that comes earlier
        // is ignored.
        if (h2Runner != null) {
            h2Runner.notifyBeforeAborting();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.group");

}
