/*
 * Runs sampling on a generic SQL connection through a non-looping visual recipe runner that the
 * base class executes.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.queries.QueryBunch;

public class SQLSamplingExecutor extends SQLBasedSamplingExecutor {

    public SQLSamplingExecutor(SQLGenerator sqlGenerator) {
        super(sqlGenerator);
    }

    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {
        super.init(activity, writeMode);
        NonLoopingSQLEngineVisualRecipeRunner sqlRunner = 
                new NonLoopingSQLEngineVisualRecipeRunner(activity) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                // The dialect comes from the connection handed to the runner, so the generated SQL
                // matches the database actually used.
                return new QueryBunch(sqlGenerator.generateSQL(conn.getDialect()));
            }
        };
        // Set before init so an abort notified during init already reaches the runner.
        runner = sqlRunner;
        sqlRunner.init();
    }
}
