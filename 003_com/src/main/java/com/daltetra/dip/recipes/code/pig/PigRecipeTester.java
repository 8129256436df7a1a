/*
 * Checks a Pig recipe in three phases that share a PigCheckContext. startCheckPig runs consistency
 * checks, selects cluster settings, preprocesses the script and substitutes variables.
 * doCheckPig_NT posts the preprocessed script to a kernel's pig/check endpoint. finishCheckPig_NG
 * compares the returned relation schemas with the targets and records each incompatible dataset in
 * the status. Each phase records problems as messages in the status and sets proceed, which
 * callers read, together with fatal messages, to decide whether to call the next phase.
 * finishCheckPig_NG requires that no transaction is attached.
 */
package com.daltetra.dip.recipes.code.pig;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.hive.HProxyKernelHandle;
import com.daltetra.dip.hive.HProxyKernelsManager;
import com.daltetra.dip.pig.BadReplacementException;
import com.daltetra.dip.pig.PigSchemaTools;
import com.daltetra.dip.pig.PigScriptPreprocessor;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.consistency.BasicRecipeConsistencyChecker;
import com.daltetra.dip.recipes.consistency.MiscStuffChecker;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.PreprocessedQueryForSubstitution;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.hproxy.model.pig.FieldDescription;
import com.daltetra.hproxy.model.pig.ValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PigRecipeTester {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesService;
    @Autowired private TransactionService transactionService;
    @Autowired private RecipeSchemaService recipeSchemaService;
    @Autowired private HProxyKernelsManager hproxyKernelsManager;

    public PigRecipeTester() {
        // Fills the @Autowired fields, since the tester is created with new by its callers.
        SpringUtils.getInstance().autowire(this);
    }

    public static class PigRecipeStatus extends CodeBasedRecipeStatus {
        /**
         * Starts non-null and empty; finishCheckPig_NG adds one computable per incompatible
         * dataset.
         */
        public RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult = new RecipeSchemaService.RecipeSchemaAutoupdateResult();
        public List<FieldDescription> relationSchemas = new ArrayList<FieldDescription>();
    }

    public static class PigCheckContext {
        /**
         * Each phase sets proceed to true only when it succeeds.
         */
        public boolean proceed;
        public PigRecipeStatus status;

        // scratch content
        PigScriptPreprocessor preprocessor;
        ValidationResult rawPigResponse;
        RecipeRunnableSubgraph subgraph;
        ClusterSettings clusterSettings;
    }

    public PigCheckContext startCheckPig(AuthCtx authCtx, SerializedRecipe sa, String scriptData, RecipeRunnableSubgraph subgraph) throws Exception {
        // Work on a deep copy of the recipe
        sa = JSON.parse(JSON.json(sa), SerializedRecipe.class);

        PigCheckContext checking = new PigCheckContext();
        checking.proceed = false;
        checking.status = new PigRecipeStatus();

        new BasicRecipeConsistencyChecker(sa).check(checking.status.topLevelMessages);
        // Returning here leaves the preprocessor, subgraph and cluster settings null, with proceed
        // false.
        if (checking.status.topLevelMessages.anyFatal()) {
            return checking;
        }
        // Fatal messages added here do not stop the method, and proceed can still become true, so
        // callers must also check anyFatal.
        new MiscStuffChecker(sa).check(checking.status.topLevelMessages, authCtx, sa.projectKey);

        checking.subgraph = subgraph;
        // The cluster chosen here is the one doCheckPig_NT acquires a kernel for.
        checking.clusterSettings = new ClusterSelector().selectForProject(authCtx, sa.getProjectKey());

        checking.preprocessor = new PigScriptPreprocessor(authCtx, datasetsDAO, variablesService.getForProject(sa.projectKey), sa.projectKey, checking.subgraph, scriptData, true);

        try {
            checking.preprocessor.preprocess();
            String preprocessedScript = checking.preprocessor.getPreprocessed();
            PreprocessedQueryForSubstitution preprocessedQuery = PreprocessedQueryForSubstitution.preprocess(preprocessedScript);
            RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariablesAndSubstitute(authCtx, sa.projectKey, checking.subgraph, preprocessedQuery, null);
            checking.status.substitutionVariables = vres.substitutionVariables;
            // Messages are merged before throwIfSubstitutionError, so they stay in the status even
            // when the method throws.
            checking.status.topLevelMessages.mergeFrom(vres.messages);

            // A substitution error lands in the generic catch, which adds a fatal message and
            // leaves proceed false.
            vres.throwIfSubstitutionError();
            checking.proceed = true;
        } catch (BadReplacementException e) {
            logger.error("Pig preprocessor error", e);
            // The preprocessor error carries only a line, so the column is -1.
            InfoMessage err = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", e.getMessage()).withPos(e.getErrorLine(), -1);
            checking.status.topLevelMessages.addMessage(err);
        } catch (Exception e) {
            logger.error("Pig preprocessor error", e);
            checking.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", e.getMessage());
        }

        return checking;
    }

    public void doCheckPig_NT(PigCheckContext checking) throws Exception {
        // Resetting proceed to false means that an exception from the request leaves the context
        // marked as not proceeding.
        checking.proceed = false;
        HProxyKernelHandle hproxyKernel = hproxyKernelsManager.acquireKernel(checking.clusterSettings);
        try {
            String preprocessedScript = checking.preprocessor.getPreprocessed();
            checking.rawPigResponse  = hproxyKernel
                .getAPIClient()
                .postFormToJSON("pig/check",
                                ValidationResult.class,
                                "query", preprocessedScript);
            // The relation schemas are copied whether or not Pig accepted the script.
            checking.status.relationSchemas = checking.rawPigResponse.relationSchemas;
            if (checking.rawPigResponse.ok) {
                checking.proceed = true;
            } else {
                // The fatal message takes its position from Pig's error line and offset.
                InfoMessage err = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", checking.rawPigResponse.errorMessage).withPos(checking.rawPigResponse.errorLine, checking.rawPigResponse.errorOffset);
                checking.status.topLevelMessages.addMessage(err);
            }
        } finally {
            // The kernel is released whether the request succeeds, fails or throws.
            hproxyKernelsManager.releaseKernel(hproxyKernel);
        }
    }

    public void finishCheckPig_NG(PigCheckContext ctx) throws Exception {
        // The method opens its own read transaction, so none may already be attached to the
        // thread.
        TransactionContext.assertNoAttachedTransaction();

        logger.infoV("Finish check pig:\nrawPigResponse: %s\nstatus:%s", JSON.log(ctx.rawPigResponse), JSON.log(ctx.status));
        List<PigSchemaTools.Suggestion> suggestions = null;
        try (Transaction t = transactionService.beginRead()) {
            suggestions = PigSchemaTools.generateSuggestions(datasetsDAO, ctx.subgraph.getTargetsMap(), ctx.rawPigResponse.relationSchemas, ctx.preprocessor.getDkuStoreMapping());
        } catch (PigSchemaTools.PigSchemaCoercionException e) {
            // A coercion failure adds a fatal message and returns without counting any
            // incompatibility.
            ctx.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", e.getMessage());
            return;
        }
        logger.info("Status after:" + JSON.log(ctx.status));
        logger.info("Suggestions: " + JSON.log(suggestions));
        // Each suggestion becomes one computable and raises the count by one; for example, two
        // mismatching datasets give totalIncompatibilities 2.
        for (PigSchemaTools.Suggestion sugg : suggestions) {
            assert sugg.reasons.size() > 0;
            RecipeSchemaService.ComputableSchemaAutoupdateResult dsRet = RecipeSchemaService.ComputableSchemaAutoupdateResult.forDataset(sugg.dataset.name, sugg.reasons, sugg.dataset.getSchema());
            recipeSchemaService.fillAutoupdateFlags(dsRet, Dataset.fromSerialized(sugg.dataset));
            ctx.status.schemaResult.totalIncompatibilities++;
            ctx.status.schemaResult.computables.add(dsRet);
        }

        if (ctx.status.schemaResult.totalIncompatibilities > 0) {
            // Any incompatibility also adds a fatal message, so the status as a whole reports the
            // failure.
            ctx.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Schema is incompatible");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.recipes.pig");
}
