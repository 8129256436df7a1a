/*
 * Runs the shaker SQL on Impala. The constructor installs an Impala query builder.
 * buildRecipeRunner reads the recipe's Impala params, splits any pre-queries into separate
 * statements, renders the translated SQL immediately and wraps everything in an autowired
 * ImpalaExecutor. That executor is returned as the abortable runner for the base class to execute.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.sql.ImpalaSqlQueryWithSchemaBuilder;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ShakerRecipeImpalaRunner extends AbstractShakerRecipeSQLRunner {
    ShakerRecipeImpalaRunner(JobActivity activity) {
        super(activity);
        sqlQueryWithSchemaBuilder = new ImpalaSqlQueryWithSchemaBuilder(activity);
    }

    @Override
    protected String getEngineType() {
        return "Impala";
    }

    @Override
    protected AbortableRecipeRunner buildRecipeRunner(ShakerSQLTranslator.TranslatorResult translatorResult) throws IOException, SQLException, DKUSecurityException {
        final ImpalaExecutor.ImpalaExecutorParams impalaParams = recipe.getModel().getParamsAs(ShakerRecipeParams.class).engineParams.impala;
        List<String> preQueries = null;
        // Blank or null pre-queries leave the list null, and that null is passed straight to the
        // executor.
        if (!StringUtils.isBlank(impalaParams.preQueries)) {
            // The splitter takes the Impala dialect's semicolon-exclusion finders, so semicolons
            // inside the portions those finders return do not split a statement.
            Splitter splitter = new Splitter(new ImpalaSQLDialect().getSemicolonExclusionPortionFinders());
            preQueries = Lists.newArrayList(splitter.split(impalaParams.preQueries));
        }

        // Unlike the Hive runner, the SQL is rendered here when the executor is built, not on
        // demand.
        ImpalaExecutor impalaRunner = new ImpalaExecutor(activity, impalaParams, translatorResult.translated.toSQL(sqlQueryWithSchemaBuilder.getDialect()), preQueries, null);
        // The executor is wired but not initialised here, unlike the Hive runner, which calls init
        // before returning.
        SpringUtils.getInstance().autowire(impalaRunner);
        return impalaRunner;
    }
}
