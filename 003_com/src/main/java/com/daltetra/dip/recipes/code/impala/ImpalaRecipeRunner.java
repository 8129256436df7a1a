/*
 * Runs a saved Impala recipe by specialising the shared Impala runner. The script is parsed into a
 * QueryBunch, stream mode is read from the recipe params, and an insert fragment for the target
 * partition is prepended to the main query.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class ImpalaRecipeRunner extends AbstractImpalaRecipeRunner {

    public ImpalaRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    protected QueryBunch getQueryBunch(ImpalaSQLDialect dialect) throws Exception {
        // Splits the recipe's code into pre, main and post queries according to the Impala
        // dialect.
        return QueryBunch.fromScript(dialect, code);
    }

    @Override
    protected boolean getStreamMode() {
        ImpalaRecipeMeta.ImpalaRecipeParams params = RecipeRegistry.getParamsAs(activity, ImpalaRecipeMeta.ImpalaRecipeParams.class);
        // Absent params fall back to stream mode, matching the default in ImpalaRecipeParams.
        return params != null ? params.runInStreamMode : true;
    }

    @Override
    protected String prepareMainQuery(String mainQuery, Dataset targetDataset, Partition targetPartition) throws IOException {
        // Prefixes the APPEND insert fragment for the target dataset and partition, on its own
        // line before the query.
        return HiveQLQueryRecipeUtils.insertOverwriteFragment(
                targetDataset, targetPartition,
                Output.WriteMode.APPEND, true) + "\n" + mainQuery;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.impala");
}
