/*
 * Runs sampling as an Impala query: init splits the optional pre-queries into statements,
 * generates the sampling SQL with the Impala dialect and hands both to an Impala executor that the
 * base class later runs.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ImpalaSamplingExecutor extends SQLBasedSamplingExecutor {
    private ImpalaExecutor.ImpalaExecutorParams params;

    public ImpalaSamplingExecutor(SQLGenerator sqlGenerator, ImpalaExecutor.ImpalaExecutorParams params) {
        super(sqlGenerator);
        this.params = params;
    }

    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {
        super.init(activity, writeMode);

        // Stays null when the pre-queries are blank, so the executor gets none.
        List<String> preQueries = null;
        if (!StringUtils.isBlank(params.preQueries)) {
            // Splits on semicolons, skipping those inside the portions the Impala dialect marks
            // for exclusion.
            Splitter splitter = new Splitter(new ImpalaSQLDialect().getSemicolonExclusionPortionFinders());
            preQueries = Lists.newArrayList(splitter.split(params.preQueries));
        }

        // Unlike the Hive executor, the SQL is generated once here, at init time.
        runner = new ImpalaExecutor(activity, params, sqlGenerator.generateSQL(new ImpalaSQLDialect()),
                                  preQueries, null);
        SpringUtils.getInstance().autowire(runner);
    }
}
