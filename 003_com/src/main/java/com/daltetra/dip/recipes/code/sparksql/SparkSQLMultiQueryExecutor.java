/*
 * Runs several Spark SQL queries, keyed by string, as one recipe step. init turns each query into
 * its final form under the same key. run adds the pre-queries to a single query, builds one job
 * definition from the whole map and executes it. run depends on the map that init fills, so init
 * must be called first.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SparkSQLMultiQueryExecutor extends SparkSQLQueryRecipeRunnerBase implements AbortableRecipeRunner {
    private Map<String, String> originalQueries;
    private Map<String, String> finalQueries;
    private SparkSQLExecutor.SparkSQLExecutorParams params;

    static Logger logger = Logger.getLogger("dku.recipes.embeddableSparkSQL");

    public SparkSQLMultiQueryExecutor(JobActivity activity, SparkSQLExecutor.SparkSQLExecutorParams params, Map<String, String> sqls) {
        super(activity);
        this.params = params;
        this.originalQueries = sqls;
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");

        // A HashMap has no defined iteration order, so the order of the logged queries and the
        // choice of which query gets the pre-queries are not fixed.
        finalQueries = Maps.newHashMap();
        for (Map.Entry<String, String> e : originalQueries.entrySet()) {
            finalQueries.put(e.getKey(), jobDefBuilder.buildFinalQuery(e.getValue()));
        }
    }

    @Override
    public void run() throws Exception {
        logger.info("SparkSQL queries:\n" + Joiner.on("\n").join(finalQueries.values()));

        Map<String, String> queriesWithPreQueries = Maps.newHashMap();
        boolean preQueriesAdded = false;
        for (Map.Entry<String, String> e : finalQueries.entrySet()) {
            String queryWithPreQueries = e.getValue();
            // The pre-queries are prepended to a single output's query only. Since each query is
            // split into the shared pre-query list, they appear once in total.
            if(!preQueriesAdded && !StringUtils.isBlank(params.preQueries) && !StringUtils.isBlank(queryWithPreQueries)) {
                queryWithPreQueries = params.preQueries + "\n;\n" + queryWithPreQueries;
                preQueriesAdded = true;
            }
            queriesWithPreQueries.put(e.getKey(), queryWithPreQueries);
        }

        // Every key is passed on, including keys whose query is blank.
        SparkSQLQueryRecipeJobDef jobDef = jobDefBuilder.buildJobDef(queriesWithPreQueries, params.overwriteOutputSchema,
                params.useGlobalMetastore, params.readParams);
        clearOutputIfNeeded();
        executeJobDef(jobDef, params.sparkConfig, params.executionEngine);
    }
}
