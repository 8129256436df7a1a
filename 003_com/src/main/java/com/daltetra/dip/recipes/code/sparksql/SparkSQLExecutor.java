/*
 * Runs one Spark SQL query as a recipe step. init records the source sizes, sets an initializing
 * status and stores the final form of the query; run then puts any pre-queries before it, builds a
 * job definition and executes it. init must be called before run, because run reads the final
 * query that init sets.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.spark.InputDatasetsReadParams;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SparkSQLExecutor extends SparkSQLQueryRecipeRunnerBase implements AbortableRecipeRunner {
    private String originalQuery;
    private String finalQuery;
    private SparkSQLExecutorParams params;

    static Logger logger = Logger.getLogger("dku.recipes.embeddableSparkSQL");

    public static class SparkSQLExecutorParams extends AbstractSparkRecipeParams {
        public boolean overwriteOutputSchema = false;
        public boolean useGlobalMetastore = false;
        public InputDatasetsReadParams readParams = new InputDatasetsReadParams();
        /**
         * May be null; run treats null, empty and whitespace-only values as having no pre-queries.
         */
        public String preQueries;
    }

    public SparkSQLExecutor(JobActivity activity, SparkSQLExecutorParams params, String sql) {
        super(activity);
        this.params = params;
        this.originalQuery = sql;
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
        finalQuery = jobDefBuilder.buildFinalQuery(originalQuery);
    }

    @Override
    public void run() throws Exception {
        logger.info("SparkSQL query:\n" + finalQuery);

        String queryWithPreQueries = finalQuery;
        // The pre-queries are joined to the query with a line holding only a semicolon. For
        // example, pre-queries "SET x=1" and query "SELECT 1" give "SET x=1\n;\nSELECT 1".
        if(!StringUtils.isBlank(params.preQueries)) {
            queryWithPreQueries = params.preQueries + "\n;\n" + queryWithPreQueries;
        }

        SparkSQLQueryRecipeJobDef jobDef = jobDefBuilder.buildJobDef(queryWithPreQueries, params.overwriteOutputSchema,
                params.useGlobalMetastore, params.readParams);
        // Output is cleared only after the job definition is built, so an exception while building
        // it leaves the output untouched.
        clearOutputIfNeeded();
        executeJobDef(jobDef, params.sparkConfig, params.executionEngine);
    }

}
