/*
 * Runs the Top N recipe on Spark SQL by generating one query per output and handing them all to a
 * single multi-query runner.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLMultiQueryExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TopNRecipeSparkExecutor extends AbstractTopNRecipeSQLlikeExecutor {
    private final SparkSQLDialect dialect = new SparkSQLDialect();

    public TopNRecipeSparkExecutor(JobActivity activity, TopNRecipePayloadParams params) {
        super(activity, params);
    }

    @Override
    protected List<AbortableRecipeRunner> getRunners(final Map<String, String> outputs) throws Exception {
        // Each query keeps its output's key, and its SQL is generated with the Spark dialect from
        // that entry's value.
        Map<String, String> queries = Maps.newHashMap();
        for (Map.Entry<String, String> e : outputs.entrySet()) {
            queries.put(e.getKey(), generateSQL(dialect, e.getValue()));
        }
        SparkSQLMultiQueryExecutor runner = new SparkSQLMultiQueryExecutor(activity, params.engineParams.sparkSQL, queries);
        // The runner is created with new, so it is autowired here to fill its injected
        // dependencies before it runs.
        SpringUtils.getInstance().autowire(runner);
        return Collections.singletonList(runner);
    }
}
