/*
 * Runs the split on a SQL engine, one output dataset at a time. runSplit wraps a non-looping SQL
 * visual recipe runner around a fake activity aimed at that output. Its query bunch is the SQL
 * that the parent class generates for that output.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.sql.SQLDialect;

public class SplitRecipeSQLExecutor extends AbstractSplitRecipeSQLlikeExecutor {

    public SplitRecipeSQLExecutor(JobActivity activity, SplitRecipePayloadParams params, boolean mustLowercaseColumns,
            SQLDialect dialect) {
        super(activity, params, mustLowercaseColumns, dialect);
    }

    @Override
    protected void runSplit(final String outputDatasetFullId) throws Exception {
        NonLoopingSQLEngineVisualRecipeRunner sqlRunner = new NonLoopingSQLEngineVisualRecipeRunner(
                FakeJobActivityBuilder.fakeJobActivity(activity).build(outputDatasetFullId)) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                // The SQL is generated with the live connection's dialect, taken when the runner
                // asks for its queries.
                return new QueryBunch(SplitRecipeSQLExecutor.this.generateSQL(conn.getDialect(), outputDatasetFullId));
            }
        };
        // The runner is initialized before the inherited run helper executes it.
        sqlRunner.init();
        run(sqlRunner);
    }

}
