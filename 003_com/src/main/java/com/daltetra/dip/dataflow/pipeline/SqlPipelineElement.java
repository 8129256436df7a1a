/*
 * Holds one SQL statement of a SQL pipeline, tied to the recipe activity that produces a single
 * target dataset partition, together with setup and teardown queries. The constructor resolves the
 * target dataset and partition from the activity's recipe subgraph. The fluent methods append to
 * the setup and teardown lists. The flags start at cautious defaults: the query is assumed to
 * possibly contain comments and UNION or SELECT, and to need an execution plan.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.partitioning.Partition;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

class SqlPipelineElement {
    final String jobActivityId;
    final RecipeRunnableSubgraph subgraph;
    final Partition targetPartition;
    final FlowDataset targetFlowDataset;
    final String sqlQuery;

    final List<String> setupSqlQueries = new ArrayList<>();
    final List<String> teardownSqlQueries = new ArrayList<>();

    // Whether the SQL query is known to contain no comments
    boolean sqlQueryIsCommentFree = false;
    // Whether the SQL query may contain a UNION or a SELECT
    boolean sqlQueryMayContainUnionOrSelect = true;

    // Whether the execution plan of this element is needed
    boolean needExecutionPlan = true;

    SqlPipelineElement(JobActivity jobActivity, String sqlQuery) {
        this.sqlQuery = sqlQuery;
        this.jobActivityId = jobActivity.id();
        // The cast throws if the activity is not backed by a recipe subgraph; the recipe must also
        // have a single target dataset.
        this.subgraph = (RecipeRunnableSubgraph) jobActivity.getSubgraph();
        this.targetFlowDataset = subgraph.getSingleTargetDataset();
        this.targetPartition = subgraph.getTargetPartition(targetFlowDataset);
    }

    /**
     * The varargs are copied into a list and then appended, so repeated calls add queries in call
     * order and never replace earlier ones.
     */
    public SqlPipelineElement withSetupSqlQueries(String ... setupSqlQueries) {
        return withSetupSqlQueries(Lists.newArrayList(setupSqlQueries));
    }

    public SqlPipelineElement withSetupSqlQueries(List<String> setupSqlQueries) {
        this.setupSqlQueries.addAll(setupSqlQueries);
        return this;
    }

    /**
     * Appends like the setup variant: teardown queries accumulate across calls in the order given.
     */
    public SqlPipelineElement withTeardownSqlQueries(String ... teardownSqlQueries) {
        return withTeardownSqlQueries(Lists.newArrayList(teardownSqlQueries));
    }

    public SqlPipelineElement withTeardownSqlQueries(List<String> teardownSqlQueries) {
        this.teardownSqlQueries.addAll(teardownSqlQueries);
        return this;
    }
}
