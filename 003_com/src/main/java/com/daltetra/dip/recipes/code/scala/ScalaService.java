/*
 * A Spring service that sends Scala syntax checks and SparkSQL validation requests to a Scala
 * kernel. Each check acquires a kernel through getKernel, posts one request to the kernel's HTTP
 * API, and releases the kernel in a finally block. Acquisition is serialized by a single lock with
 * a 30-second wait. Each entry point asserts on entry that no transaction is attached; the
 * three-argument validateSparkSQL does so through the method it delegates to. SparkSQL validation
 * opens its own short read transaction to look up input datasets before making the HTTP call.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester;
import com.daltetra.dip.recipes.streaming.scala.StreamingSparkScalaRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScalaService {
    @Autowired private TransactionService transactionService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private ImpersonationResolverService impersonationService;
    @Autowired private DatasetAccessService datasetsService;
    @Autowired private ScalaKernelsManager scalaKernelsManager;

    /**
     * Deserialized from the kernel's JSON response to a syntax check.
     */
    public static class ScalaRecipeValidationResult {
        public GenericRecipesValidationService.RecipeValidationResult genericCheckResult = new GenericRecipesValidationService.RecipeValidationResult();
    }

    /**
     * Shared by every call on this service. It guards only kernel acquisition, so requests to
     * acquired kernels can still run at the same time.
     */
    private Lock kernelStartLock = new ReentrantLock();

    private ScalaKernelHandle getKernel(ClusterSettings clusterSettings) throws Exception {
        // Waits up to START_TIMEOUT (30,000 ms). If the lock is not obtained, a TimeoutException
        // is thrown and no kernel is acquired.
        boolean locked = kernelStartLock.tryLock(ScalaKernelHandle.START_TIMEOUT, TimeUnit.MILLISECONDS);
        if(! locked) {
            throw new TimeoutException("Waited too long for Scala kernel startup");
        }
        try {
            // The lock is released even when acquireKernel throws.
            return scalaKernelsManager.acquireKernel(clusterSettings);
        } finally {
            kernelStartLock.unlock();
        }
    }

    public ScalaRecipeValidationResult checkSyntax(AuthCtx authCtx, String code, SerializedRecipe recipe, @Nullable String targetPartition) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        // The kernel is acquired before the try block, so releaseKernel runs only for a kernel
        // that was actually acquired.
        ScalaKernelHandle kernel = getKernel(new ClusterSelector().selectForProject(authCtx, recipe.getProjectKey()));
        try {
            // recipe.params must be SparkScalaRecipeParams, otherwise the cast throws. Since this
            // is inside the try block, the kernel is still released.
            CodeMode mode = ((SparkScalaRecipeMeta.SparkScalaRecipeParams)recipe.params).codeMode;
            logger.infoV("Submit to SEK: check Scala syntax (recipe=%s.%s mode=%s)", recipe.projectKey, recipe.name, mode);
            // The code is sent as a raw string body, and the mode name goes in the query string.
            return kernel.getAPIClient().postAnyToJSON("/scala/check-syntax?mode="+mode.name(), ScalaRecipeValidationResult.class, new StringEntity(code));
        } finally {
            scalaKernelsManager.releaseKernel(kernel);
        }
    }

    public ScalaRecipeValidationResult checkSyntaxStreaming(AuthCtx authCtx, String code, SerializedRecipe recipe, @Nullable String targetPartition) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ScalaKernelHandle kernel = getKernel(new ClusterSelector().selectForProject(authCtx, recipe.getProjectKey()));
        try {
            // The same check as checkSyntax, except the mode is read from streaming Scala recipe
            // params.
            CodeMode mode = ((StreamingSparkScalaRecipeMeta.StreamingSparkScalaRecipeParams)recipe.params).codeMode;
            logger.infoV("Submit to SEK: check Scala syntax (recipe=%s.%s mode=%s)", recipe.projectKey, recipe.name, mode);
            return kernel.getAPIClient().postAnyToJSON("/scala/check-syntax?mode="+mode.name(), ScalaRecipeValidationResult.class, new StringEntity(code));
        } finally {
            scalaKernelsManager.releaseKernel(kernel);
        }
    }

    public AbstractSQLQueryRecipeTester.SQLQuerySimpleValidationResult validateSparkSQL(AuthCtx authCtx, Pair<String[],Integer[]> sqlStatementsAndOffsets, SerializedRecipe recipe) throws Exception {
        // Gathers the recipe's own project plus the project of each input and output ref, resolved
        // relative to the recipe's project. The set removes duplicates. For example, a recipe in
        // P1 with one input in P2 and one output in P1 gives {P1, P2}.
        Set<String> projects = new HashSet<>();
        projects.add(recipe.projectKey);
        for(SerializedRecipe.RecipeInput input: recipe.getFlatInputs()) {
            projects.add(AnyLoc.resolveSmart(recipe.projectKey, input.ref).getProjectKey());
        }
        for(SerializedRecipe.RecipeOutput output: recipe.getFlatOutputs()) {
            projects.add(AnyLoc.resolveSmart(recipe.projectKey, output.ref).getProjectKey());
        }
        return validateSparkSQL(authCtx, sqlStatementsAndOffsets, recipe, projects);
    }

    public AbstractSQLQueryRecipeTester.SQLQuerySimpleValidationResult validateSparkSQL(AuthCtx authCtx, Pair<String[],Integer[]> sqlStatementsAndOffsets, SerializedRecipe recipe, Iterable<String> relevantProjects) throws Exception {
        // The request carries the statements and their offsets, the recipe, the input dataset
        // refs, an API ticket and an execution environment.
        TransactionContext.assertNoAttachedTransaction();
        AbstractSQLQueryRecipeTester.SQLRecipeValidationRequest request = new AbstractSQLQueryRecipeTester.SQLRecipeValidationRequest();
        request.serializedRecipe = recipe;
        request.sqlStatementsAndOffsets = sqlStatementsAndOffsets;
        // The cluster is selected here for the kernel, and selected again below for its Hadoop
        // settings.
        ScalaKernelHandle kernel = getKernel(new ClusterSelector().selectForProject(authCtx, recipe.getProjectKey()));
        // The ticket is issued for the caller's auth context. try-with-resources closes it once
        // the response arrives or an error occurs, and the finally block then releases the kernel.
        try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(authCtx, "sparksql_validation:" + recipe.projectKey + "." + recipe.name, null)) {
            request.apiTicket = ticket.getSecret();
            // The read transaction covers only the dataset lookups and is closed before the HTTP
            // call.
            try(Transaction t = transactionService.beginRead()) {
                for(SerializedRecipe.RecipeInput input: recipe.getFlatInputs()) {
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, input.ref);
                    Dataset ds = datasetsService.getMandatoryUnsafe(loc);
                    // recipe.params must be SparkSQLQueryRecipeParams for the useGlobalMetastore
                    // flag. Default read params are used for each input.
                    FlowDatasetRef fdr = SparkRecipeUtils.getInputFlowDatasetRef(ds, new InputDatasetsReadParams(), ((SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams)recipe.params).useGlobalMetastore, recipe.getProjectKey(), null);
                    request.inputRefs.add(fdr);
                }
            }

            // Stays null when impersonation is disabled, and is passed on to the execution
            // environment as is.
            UserImpersonationTarget utarget = null;
            if(impersonationService.isEnabled()) {
                utarget = impersonationService.getTargetUser(recipe.projectKey, authCtx);
            }
            ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, recipe.projectKey);
            // The execution environment is filled from every relevant project, not only the
            // recipe's own.
            request.execEnv.fillInBackendOrJEK(relevantProjects, authCtx, utarget, clusterSettings.getHadoopSettings(), false);
            logger.infoV("Submit to SEK: check SparkSQL syntax  (recipe=%s.%s)", recipe.projectKey, recipe.name);
            AbstractSQLQueryRecipeTester.SQLQuerySimpleValidationResult ret = kernel.getAPIClient().postObject("/scala/validate-sparksql", AbstractSQLQueryRecipeTester.SQLQuerySimpleValidationResult.class, request);
            return ret;
        } finally {
            scalaKernelsManager.releaseKernel(kernel);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.scala");

}
