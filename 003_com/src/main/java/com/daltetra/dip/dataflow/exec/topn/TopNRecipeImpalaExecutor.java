/*
 * Runs the top-N recipe on Impala by building, for each requested output dataset and role, an
 * ImpalaExecutor bound to a fake job activity for that output. Unlike the Hive executor, the SQL
 * is generated immediately with the Impala dialect and passed to the constructor. The executor is
 * then autowired because it is created with new.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;

public class TopNRecipeImpalaExecutor extends AbstractTopNRecipeSQLlikeMultiRunnerExecutor {

    private static final ImpalaSQLDialect dialect = new ImpalaSQLDialect();

    private ImpalaExecutor.ImpalaExecutorParams impalaParams;

    public TopNRecipeImpalaExecutor(JobActivity activity, TopNRecipePayloadParams params, ImpalaExecutor.ImpalaExecutorParams impalaParams) {
        super(activity, params);
        this.impalaParams = impalaParams;
    }

    @Override
    protected AbortableRecipeRunner getRunner(final String outputDatasetFullName, final String role) throws Exception {
        // Pre-queries become a one-element list only when they are not blank; a blank or null
        // value passes null.
        ImpalaExecutor runner = new ImpalaExecutor(
                FakeJobActivityBuilder.fakeJobActivity(activity).build(outputDatasetFullName),
                impalaParams,
                generateSQL(dialect, role),
                StringUtils.isNotBlank(impalaParams.preQueries) ? Lists.newArrayList(impalaParams.preQueries) : null,
                null);
        SpringUtils.getInstance().autowire(runner);
        return runner;
    }

}
