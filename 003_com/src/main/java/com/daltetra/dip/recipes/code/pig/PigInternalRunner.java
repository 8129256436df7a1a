/*
 * Runs a Pig script as a job step. doInit prepares the runner, then the script is preprocessed and
 * checked by the kernel, and the output relation schemas it reports are compared with the target
 * datasets before doRun executes. When built with overwriteTargetSchema, the runner rewrites,
 * propagates and saves each mismatching target schema. Otherwise any mismatch aborts with an error
 * naming the datasets. Callers go through execute; run is not a working entry point.
 */
package com.daltetra.dip.recipes.code.pig;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractPigRecipeRunner;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.pig.PigSchemaTools;
import com.daltetra.dip.pig.PigScriptPreprocessor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.hproxy.model.pig.ValidationResult;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PigInternalRunner extends AbstractPigRecipeRunner implements AbortableRecipeRunner {

    /**
     * Fixed at construction; it decides whether incompatible target schemas are rewritten or make
     * execute fail.
     */
    private boolean overwriteTargetSchema;

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    protected DatasetWritingService datasetWritingService;

    public PigInternalRunner(JobActivity activity, boolean overwriteTargetSchema) {
        super(activity);
        // Fills the @Autowired fields of this instance, so the auth-context and writing services
        // are set before execute uses them.
        SpringUtils.getInstance().autowire(this);
        this.overwriteTargetSchema = overwriteTargetSchema;
    }

    public void execute(String pigScript) throws Exception {
        // The schema step runs after doInit and before doRun, so a mismatch raises its exception
        // before doRun is ever called.
        doInit(pigScript);
        if (overwriteTargetSchema) {
            handleSchemaOverwrite(pigScript, true);
        } else {
            handleSchemaOverwrite(pigScript, false);
        }
        doRun();
    }

    /**
     * Builds suggestions from the kernel's relation schemas and the preprocessor's store mapping
     * against the subgraph targets; each suggestion carries a dataset with the schema to apply and
     * the reasons for it.
     */
    private void handleSchemaOverwrite(String pigScript, boolean doOverwrite) throws Exception {
        PigScriptPreprocessor preprocessor = new PigScriptPreprocessor(authCtxService.getAuthCtx(), datasetsDAO, variablesService.getForProject(recipe.getProjectKey()), recipe.getProjectKey(), subgraph, pigScript, true);
        preprocessor.preprocess();
        String preprocessedScript = preprocessor.getPreprocessed();

        ValidationResult rawPigResponse = KernelSession.doPigCheck(recipe.getProjectKey(), preprocessedScript);

        if (rawPigResponse.ok) {
            List<PigSchemaTools.Suggestion> suggestions = PigSchemaTools.generateSuggestions(datasetsDAO, subgraph.getTargetsMap(), rawPigResponse.relationSchemas, preprocessor.getDkuStoreMapping());
            // An empty suggestion list leaves every target untouched and returns normally in both
            // modes.
            if (suggestions.size() > 0) {
                if (!doOverwrite) {
                    // Joins the dataset names with commas; suggestions for datasets a and b give
                    // "a, b".
                    StringBuilder sb = new StringBuilder();
                    for (PigSchemaTools.Suggestion sugg : suggestions) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(sugg.dataset.name);
                    }
                    throw ErrorContext.iae("Could not execute script, incompatible output schema(s) on dataset(s): " + sb.toString());
                } else {
                    for (PigSchemaTools.Suggestion sugg : suggestions) {
                        logger.info("Will update schema of  " + sugg.dataset.name);
                        logger.info("Because:\n " + StringUtils.join(sugg.reasons, "\n"));
                        // For project P and dataset d, this builds "P.d", which is used both to
                        // resolve the dataset location and to propagate the schema.
                        String fullName = sugg.dataset.projectKey + "." + sugg.dataset.name;
                        logger.info("Overriding the schema of the dataset");
                        // Writes the schema as the current write transaction's user, then
                        // propagates it to the kernel, and only then saves the dataset definition
                        // through the DAO.
                        datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(), DatasetLocUtils.resolveFull(fullName), sugg.dataset.getSchema(), false, "pig");
                        KernelSession.propagateSchemaToJekOrBackend(fullName, sugg.dataset.getSchema());
                        datasetsDAO.save(sugg.dataset);
                    }
                }
            }
        } else {
            throw ErrorContext.iae("Could not execute script, got error from Pig: " + rawPigResponse.errorMessage + " at line " + rawPigResponse.errorLine + ":" + rawPigResponse.errorOffset);
        }
    }

    @Override
    public void run() {
        // This runner does its work through execute, so run always throws.
        throw new Error("unreachable");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.internal.pig");
}
