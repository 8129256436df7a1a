/*
 * Sampling executor that runs the generated sampling SQL on Spark. `init` renders the query in the
 * Spark SQL dialect and builds a `SparkSQLExecutor` from it and the stored params. It stores that
 * executor in the inherited `runner` field, so `init` must run before anything uses `runner`.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SparkSQLDialect;

public class SparkSamplingExecutor extends SQLBasedSamplingExecutor {
    private SparkSQLExecutor.SparkSQLExecutorParams params;

    public SparkSamplingExecutor(SQLGenerator sqlGenerator, SparkSQLExecutor.SparkSQLExecutorParams params) {
    	super(sqlGenerator);
        this.params = params;
    }

    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {
        super.init(activity, writeMode);

        String query = sqlGenerator.generateSQL(new SparkSQLDialect());

        SparkSQLExecutor sparkRunner = new SparkSQLExecutor(activity, params, query);
        this.runner = sparkRunner;

        // Autowiring happens before `init` so that injected dependencies are present while the
        // runner initialises.
        SpringUtils.getInstance().autowire(runner);
        sparkRunner.init();
    }

}
