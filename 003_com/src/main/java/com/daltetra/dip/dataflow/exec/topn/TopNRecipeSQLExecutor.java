/*
 * Runs the Top N recipe on a SQL database by giving each output its own non-looping SQL runner,
 * built on a fake job activity for that output dataset.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.queries.QueryBunch;

public class TopNRecipeSQLExecutor extends AbstractTopNRecipeSQLlikeMultiRunnerExecutor {
    public TopNRecipeSQLExecutor(final JobActivity activity, TopNRecipePayloadParams params) {
        super(activity, params);
    }

    /**
     * The SQL is generated only when the runner asks for its query bunch, so it uses the dialect
     * of the connection actually opened, for the given role.
     */
    @Override
    protected AbortableRecipeRunner getRunner(final String outputDatasetFullName, final String role) {
        return new NonLoopingSQLEngineVisualRecipeRunner(FakeJobActivityBuilder.fakeJobActivity(activity).build(outputDatasetFullName)) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                return new QueryBunch(TopNRecipeSQLExecutor.this.generateSQL(conn.getDialect(), role));
            }
        };
    }
}
