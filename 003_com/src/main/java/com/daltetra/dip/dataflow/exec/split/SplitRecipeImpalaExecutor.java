/*
 * Runs a split recipe on Impala one output at a time. For each output dataset it builds an Impala
 * executor whose job activity is scoped to that output and whose query is the SQL generated for
 * it. It passes the recipe's pre-queries, then autowires and runs the executor.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;

public class SplitRecipeImpalaExecutor extends AbstractSplitRecipeSQLlikeExecutor {

    /**
     * A single static dialect, shared by all instances and also given to the base class.
     */
    private static final ImpalaSQLDialect dialect = new ImpalaSQLDialect();
    private ImpalaExecutor.ImpalaExecutorParams impalaParams;

    public SplitRecipeImpalaExecutor(JobActivity activity, SplitRecipePayloadParams params, ImpalaExecutor.ImpalaExecutorParams impalaParams, boolean lowerCaseColumns) {
        super(activity, params, lowerCaseColumns, dialect);
        this.impalaParams = impalaParams;
    }

    @Override
    protected void runSplit(final String outputDatasetFullName) throws Exception {
        // The fake activity limits the executor to the one output named here.
        ImpalaExecutor runner = new ImpalaExecutor(
                FakeJobActivityBuilder.fakeJobActivity(this.activity).build(outputDatasetFullName),
                impalaParams,
                generateSQL(dialect, outputDatasetFullName),
                StringUtils.isNotBlank(impalaParams.preQueries) ? Lists.newArrayList(impalaParams.preQueries) : null,
                null);
        // Autowired before running, so injected services are set.
        SpringUtils.getInstance().autowire(runner);
        run(runner);
    }

}
