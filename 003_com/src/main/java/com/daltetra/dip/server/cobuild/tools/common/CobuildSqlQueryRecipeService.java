/*
 * Checks a proposed SQL query recipe without running it. The public overload turns input and
 * output dataset ids into an in-memory recipe after checking that the caller can read each one.
 * The other overload asks the recipe's SQL query status computer for a full status with run
 * disabled. Its messages are returned as MessageItems, with valid set whenever the status is not
 * invalid.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeStatusTool;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildSqlQueryRecipeService {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    public record ValidationOutcome(
            boolean valid,
            List<CobuildGetRecipeStatusTool.MessageItem> messages) {
    }

    /**
     * Blank or null inputs are dropped; an empty input list or a missing output is rejected. The
     * output must be a local id without a dot, and the recipe name falls back to compute_<output>
     * when none is given. Every input is added under the "main" role, and the output under "main"
     * as well.
     */
    private SerializedRecipe buildRecipeStub(
            AuthCtx authCtx,
            String projectKey,
            @Nullable String recipeName,
            List<String> inputObjectIds,
            String outputObjectId) throws IOException, DKUSecurityException {
        List<String> normalizedInputs = normalizeObjectIds(inputObjectIds);
        String normalizedOutput = StringUtils.trimToNull(outputObjectId);
        if (normalizedInputs.isEmpty()) throw new CobuildToolValidationException("inputObjectIds must not be empty");
        if (normalizedOutput == null) throw new CobuildToolValidationException("Missing outputObjectId");

        // Check input/output right access. We do not check management rights.
        try (Transaction _tran = transactionService.beginRead()) {
            for (String inputObjectId : normalizedInputs) ensureDatasetExistsAndAuthorized(authCtx, projectKey, inputObjectId, "input");
            // Sits after the input loop, so input access errors are reported before a foreign
            // output is.
            if (normalizedOutput.contains(".")) throw new CobuildToolValidationException("Cannot use a foreign object as recipe output");
            ensureDatasetExistsAndAuthorized(authCtx, projectKey, normalizedOutput, "output");
        }

        SerializedRecipe recipe = new SerializedRecipe();
        recipe.projectKey = projectKey;
        recipe.type = SupportedRecipe.SQL_QUERY.toInternalType();
        recipe.name = resolveRecipeName(recipeName, normalizedOutput);
        recipe.params = new SQLQueryRecipeMeta.SQLQueryRecipeParams();
        for (String inputObjectId : normalizedInputs) recipe.addInput("main", inputObjectId);
        recipe.addOutput("main", normalizedOutput, false);
        return recipe;
    }

    /**
     * The recipe's meta must build a SQLQueryRecipeStatusComputer for the cast to hold, so the
     * recipe should be of the SQL query type.
     */
    public ValidationOutcome validateSqlQueryRecipe(
            AuthCtx authCtx,
            SerializedRecipe recipe,
            String sqlQuery,
            @Nullable String targetPartitionSpec) throws Exception {
        RecipeMeta meta = RecipeRegistry.getMeta(recipe);
        SQLQueryRecipeStatusComputer computer = (SQLQueryRecipeStatusComputer) meta.buildStatusComputer(recipe, sqlQuery);
        if (computer == null) throw new CobuildToolValidationException("Failed to build SQL query recipe validator");

        SQLQueryRecipeStatusComputer.SQLQueryRecipeStatusRequest request = new SQLQueryRecipeStatusComputer.SQLQueryRecipeStatusRequest();
        // run=false asks only for status, so the query is not executed; a blank partition spec
        // becomes null.
        request.run = false;
        request.targetPartitionSpec = StringUtils.trimToNull(targetPartitionSpec);
        // The request object is passed as JSON.
        RecipeStatus status = computer.getFullStatus_NT(authCtx, JSON.json(request));
        return new ValidationOutcome(!status.isInvalid(), toMessageItems(status.gatherAllMessages()));
    }

    /**
     * Builds the stub first, so validation failures about inputs or output come before any query
     * check.
     */
    public ValidationOutcome validateSqlQueryRecipe(
            AuthCtx authCtx,
            String projectKey,
            @Nullable String recipeName,
            List<String> inputObjectIds,
            String outputObjectId,
            String sqlQuery,
            @Nullable String targetPartitionSpec) throws Exception {
        SerializedRecipe recipe = buildRecipeStub(authCtx, projectKey, recipeName, inputObjectIds, outputObjectId);
        return validateSqlQueryRecipe(authCtx, recipe, sqlQuery, targetPartitionSpec);
    }

    /**
     * Read-use access is checked before loading; the loaded dataset is discarded, and the call is
     * kept only for the check it performs.
     */
    private void ensureDatasetExistsAndAuthorized(AuthCtx authCtx, String projectKey, String objectId, String role) throws IOException, DKUSecurityException {
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, objectId);

        projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, projectKey);
        datasetsDAO.getMandatoryUnsafe(datasetLoc);
    }

    /**
     * Null gives an empty list, and elements are trimmed with blanks dropped: [" a ", "", null]
     * becomes ["a"].
     */
    private List<String> normalizeObjectIds(List<String> objectIds) {
        if (objectIds == null) return List.of();
        return objectIds.stream().map(StringUtils::trimToNull).filter(StringUtils::isNotBlank).toList();
    }

    private String resolveRecipeName(@Nullable String recipeName, String outputObjectId) {
        String normalized = StringUtils.trimToNull(recipeName);
        if (normalized != null) return normalized;

        String outputName = stripProjectKeyPrefix(outputObjectId);
        return "compute_" + outputName;
    }

    /**
     * Removes everything up to and including the first dot: "PROJ.sales" gives "sales", and
     * "sales" stays unchanged.
     */
    private String stripProjectKeyPrefix(String name) {
        return name.replaceFirst("^[^.]*\\.", "");
    }

    /**
     * A null container or message list gives an empty result; blank titles and details become
     * null.
     */
    private List<CobuildGetRecipeStatusTool.MessageItem> toMessageItems(InfoMessage.InfoMessages messages) {
        List<CobuildGetRecipeStatusTool.MessageItem> items = new ArrayList<>();
        if (messages == null || messages.messages == null) return items;
        for (InfoMessage message : messages.messages) {
            items.add(new CobuildGetRecipeStatusTool.MessageItem(
                    message.severity.name(),
                    message.isFatal,
                    StringUtils.isBlank(message.title) ? null : message.title,
                    StringUtils.isBlank(message.details) ? null : message.details));
        }
        return items;
    }
}
