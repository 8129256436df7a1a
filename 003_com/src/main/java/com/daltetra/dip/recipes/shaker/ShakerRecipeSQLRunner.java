/*
 * Runs the data preparation script on a SQL connection. The constructor installs the SQL query
 * builder, and buildRecipeRunner wraps the translated result in a single-query runner that renders
 * SQL in the connection's dialect, adding pre- and post-queries when the connection can use UDFs.
 * A static helper flattens a script into its enabled processors.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.shaker.sql.SqlQueryWithSchemaBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShakerRecipeSQLRunner extends AbstractShakerRecipeSQLRunner {
    ShakerRecipeSQLRunner(JobActivity activity) {
        super(activity);
        // Assigned after super(activity) returns, so the base constructor runs before this builder
        // exists.
        this.sqlQueryWithSchemaBuilder =  new SqlQueryWithSchemaBuilder(this.activity);
    }

    @Override
    protected String getEngineType() {
        return "SQL";
    }

    @Override
    protected AbortableRecipeRunner buildRecipeRunner(final ShakerSQLTranslator.TranslatorResult translatorResult) throws Exception {
        // The query bunch is built each time getQueryBunch is called with a connection, so the
        // dialect and the UDF choice follow that connection.
        NonLoopingSQLEngineVisualRecipeRunner runner = new NonLoopingSQLEngineVisualRecipeRunner(activity) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) {
                QueryBunch ret = new QueryBunch();
                if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                    PrepareSnowflakeUDFUtils.fillPrePostQueriesForUDF(conn, translatorResult, ret.preQueries, ret.postQueries);
                }
                ret.query = translatorResult.translated.toSQL(conn.getDialect());
                return ret;
            }
        };
        runner.init();
        return runner;
    }


    /**
     * List enabled processor steps as a flat list, expanding enabled groups
     */
    public static List<ProcessorScriptStep> getFlattenedEnabledProcessorsList(List<ScriptStep> rawSteps) {
        List<ProcessorScriptStep> ret = new ArrayList<>();
        for (ScriptStep ss : rawSteps) {
            if (ss.metaType == ScriptStep.MetaType.GROUP && !ss.disabled) {
                for (ProcessorScriptStep pss : ((GroupScriptStep)ss).steps) {
                    if (!pss.disabled) {
                        ret.add(pss);
                    }
                }
            } else if (!ss.disabled){
                ret.add((ProcessorScriptStep)ss);
            }
        }
        return ret;
    }

    private static Logger logger = Logger.getLogger("dku.flow.shaker.sql");
}
