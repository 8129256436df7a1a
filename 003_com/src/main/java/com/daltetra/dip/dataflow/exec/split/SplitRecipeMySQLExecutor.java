/*
 * Runs the split for one output dataset on MySQL by wrapping a one-shot SQL visual recipe runner
 * around a job activity rebuilt to target that output.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.sql.SQLDialect;

public class SplitRecipeMySQLExecutor extends AbstractSplitRecipeSQLlikeExecutor{

    public SplitRecipeMySQLExecutor(JobActivity activity, SplitRecipePayloadParams params, boolean lowerCaseColumns, SQLDialect dialect) {
        super(activity, params, lowerCaseColumns, dialect);
    }

    @Override
    protected void runSplit(final String outputDatasetFullId) throws Exception {
        // The runner gets a job activity derived from the real one but built for
        // outputDatasetFullId, so its queries target that single output.
        @SuppressWarnings("resource")
        NonLoopingSQLEngineVisualRecipeRunner sqlRunner = new NonLoopingSQLEngineVisualRecipeRunner(
                FakeJobActivityBuilder.fakeJobActivity(activity).build(outputDatasetFullId)) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                // CENTILE mode uses the MySQL-specific generateSqlForCentileForMysql, and all
                // other modes use the shared generateSQL; both get the connection dialect and the
                // same output id.
                if(params.mode != SplitRecipePayloadParams.Mode.CENTILE) {
                    return new QueryBunch(generateSQL(conn.getDialect(), outputDatasetFullId));
                } else {
                    return new QueryBunch(generateSqlForCentileForMysql(conn.getDialect(), outputDatasetFullId));
                }
            }
        };
        // init must run before run(sqlRunner), which is inherited from the base executor.
        sqlRunner.init();
        run(sqlRunner);
    }
}
