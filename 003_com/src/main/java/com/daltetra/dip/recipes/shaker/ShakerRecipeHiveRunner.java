/*
 * Runs the shaker SQL on Hive. The constructor installs a Hive query builder. buildRecipeRunner
 * reads the recipe's Hive engine params and returns an anonymous HiveRecipeRunner whose hooks
 * supply the translated SQL, pre-queries, execution engine, UDF flag and resolved extra
 * configuration. The runner is autowired and initialised before the base class runs it.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.sql.HiveSqlQueryWithSchemaBuilder;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ShakerRecipeHiveRunner extends AbstractShakerRecipeSQLRunner {
    /**
     * Read only inside the inner runner's getExtraConf, so it must be injected on this instance
     * before the job runs.
     */
    @Autowired protected JobAuthCtxService authCtxService;

    ShakerRecipeHiveRunner(JobActivity activity) {
        super(activity);
        sqlQueryWithSchemaBuilder = new HiveSqlQueryWithSchemaBuilder(activity);
    }

    @Override
    protected String getEngineType() {
        return "Hive";
    }

    @Override
    protected AbortableRecipeRunner buildRecipeRunner(final ShakerSQLTranslator.TranslatorResult translatorResult) throws Exception {
        // Held in a final local so the anonymous runner's hooks can read the same params object.
        final HiveRecipeMeta.HiveRecipeParams hParams = recipe.getModel().getParamsAs(ShakerRecipeParams.class).engineParams.hive;
        HiveRecipeRunner hiveRunner;
        hiveRunner = new HiveRecipeRunner(activity) {
            @Override
            protected String getSql() throws IOException, SQLException, DKUSecurityException {
                // The SQL is rendered only when the Hive runner asks for it, using the dialect of
                // this runner's builder.
                return translatorResult.translated.toSQL(sqlQueryWithSchemaBuilder.getDialect());
            }

            @Override
            protected String getPreQueries() {
                return hParams.preQueries;
            }

            @Override
            protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() {
                return hParams.executionEngine;
            }

            @Override
            protected boolean addDkuUdf() {
                return hParams.addDkuUdf;
            }

            @Override
            protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
                // Configuration is resolved for the job's auth context and the recipe's project
                // from the Hive params.
                return new HiveConfHelper().getResolvedConf(authCtxService.getAuthCtx(), recipe.getProjectKey(), hParams);
            }

            @Override
            protected boolean canOverrideDatabase() {
                // Always false for shaker output.
                return false;
            }

        };
        // The inner runner is created with new, so its own injected fields are filled here, before
        // init uses them.
        SpringUtils.getInstance().autowire(hiveRunner);
        hiveRunner.init();
        return hiveRunner;
    }
}
