/*
 * Validates a named recipe and returns its status messages together with a single valid flag.
 * execute checks READ_CONF, then reads the recipe and its payload in a read transaction. It builds
 * the recipe type's status computer from them and computes the full status after the transaction
 * has closed. Messages gathered from the status are flattened into MessageItem records, with the
 * selected engine's own warning or error appended, and keyword scans over the lowercased messages
 * may then add hint items for Prepare and Grouping recipes. Failures while building the computer
 * or computing the status come back as an invalid result with one fatal ERROR item instead of
 * being thrown.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetRecipeStatusTool extends CobuildTool<CobuildGetRecipeStatusTool.Request, CobuildGetRecipeStatusTool.Result> {

    public static final String TOOL_NAME = "get_recipe_status";
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.get-recipe-status");

    public record Request(
            @JsonSchemaDoc("Name of the recipe to validate.") @NotBlank String recipeName
    ) {
    }

    /**
     * title and details are null when blank in the source message, and isFatal is set for engine
     * items only at the ERROR level.
     */
    public record MessageItem(String severity, boolean isFatal, @Nullable String title, @Nullable String details) {
    }

    /**
     * valid is computed apart from the messages, so warnings and added hints leave it true.
     */
    public record Result(boolean valid, List<MessageItem> messages) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Validate a recipe and return its status messages (errors, warnings, infos). Use this to check whether a newly created or patched recipe is correctly configured before running it.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetRecipeStatusTool();
        }
    };
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_RECIPE_STATUS.STARTED", "**Validating** recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()), "recipe", request.recipeName(), "projectKey", context.projectKey())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // No Wt1 event is reported for status checks.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        AuthCtx authCtx = context.authCtx();

        SerializedRecipe recipe;
        String payload;
        try (Transaction ignored = transactionService.beginRead()) {
            // The project privilege is checked before anything is read, and a missing recipe is
            // thrown as a validation exception rather than returned as an invalid result.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            recipe = recipesDAO.getOrNullUnsafe(projectKey, request.recipeName());
            if (recipe == null) {
                throw new CobuildToolValidationException("Recipe '" + request.recipeName() + "' not found in project " + projectKey);
            }
            // The payload may be null and is handed to the status computer as it is.
            payload = recipesDAO.getPayloadOrNull(projectKey, request.recipeName());
        }

        // Everything from here on works only on the recipe and payload already read, outside the
        // transaction.
        RecipeMeta meta = RecipeRegistry.getMeta(recipe);
        RecipeStatusComputer computer;
        try {
            computer = meta.buildStatusComputer(recipe, payload);
        } catch (Exception e) {
            logger.warn("Failed to build status computer for recipe " + request.recipeName(), e);
            return new Result(false, List.of(
                    new MessageItem("ERROR", true, "Failed to build status computer", e.getMessage())
            ));
        }

        // A recipe type that yields no status computer is reported valid with no messages.
        if (computer == null) {
            return new Result(true, List.of());
        }

        RecipeStatus status;
        try {
            status = computer.getFullStatus_NT(authCtx, "");
        } catch (Exception e) {
            logger.warn("Failed to compute status for recipe " + request.recipeName(), e);
            return new Result(false, List.of(
                    new MessageItem("ERROR", true, "Failed to compute status", e.getMessage())
            ));
        }

        List<MessageItem> items = buildMessageItems(status);

        // Hints are appended after the real messages as non-fatal INFO items, so they never change
        // valid.
        if (isPrepareRecipe(recipe) && shouldSuggestPrepareSample(items)) {
            items.add(new MessageItem(
                    "INFO",
                    false,
                    "Prepare Debugging Hint",
                    "This looks like a step-level Prepare issue. Prefer view_prepare_sample on the modified steps before rerunning the full recipe."
            ));
        }
        if (isGroupingRecipe(recipe) && shouldSuggestGroupingMedianFix(items)) {
            items.add(new MessageItem(
                    "INFO",
                    false,
                    "Grouping Engine Limitation",
                    "MEDIAN is unsupported for filesystem-based input datasets; Use a python recipe to compute it or sync this dataset to an SQL connection first."
            ));
        }

        // For example, a status not flagged invalid whose selected engine is at ERROR with a
        // non-blank message gives valid false, and that engine message is already the last of the
        // items.
        return new Result(!status.isInvalid() && !hasSelectedEngineError(status), items);
    }

    /**
     * Blank titles and details become null so that checkMessages treats them as empty; the
     * selected engine item, if any, always comes after the gathered messages.
     */
    static List<MessageItem> buildMessageItems(RecipeStatus status) {
        InfoMessage.InfoMessages allMessages = status.gatherAllMessages();
        List<MessageItem> items = new ArrayList<>();
        for (InfoMessage msg : allMessages.messages) {
            items.add(new MessageItem(
                    msg.severity.name(),
                    msg.isFatal,
                    StringUtils.isBlank(msg.title) ? null : msg.title,
                    StringUtils.isBlank(msg.details) ? null : msg.details
            ));
        }
        appendSelectedEngineStatus(status, items);
        return items;
    }

    /**
     * An ERROR level with a blank message does not count, in line with appendSelectedEngineStatus,
     * which also adds no item for a blank message.
     */
    static boolean hasSelectedEngineError(RecipeStatus status) {
        RecipeEngineStatus selectedEngine = status.getSelectedEngineBase();
        return selectedEngine != null
                && selectedEngine.statusWarnLevel == RecipeEngineStatus.WarningLevel.ERROR
                && StringUtils.isNotBlank(selectedEngine.statusMessage);
    }

    private static boolean isPrepareRecipe(SerializedRecipe recipe) {
        // The type is compared case-insensitively against the internal type of PREPARE.
        return SupportedRecipe.PREPARE.toInternalType().equalsIgnoreCase(recipe.getType());
    }

    private static boolean isGroupingRecipe(SerializedRecipe recipe) {
        return SupportedRecipe.GROUPING.toInternalType().equalsIgnoreCase(recipe.getType());
    }

    /**
     * A hint is suggested when one and the same message has a configuration keyword and none of
     * the runtime keywords. For example, "Invalid formula in step 3" qualifies, while "Column
     * missing, connection refused" does not because of "connection".
     */
    private static boolean shouldSuggestPrepareSample(List<MessageItem> items) {
        List<String> runtimeIssueKeywords = List.of(
                "permission",
                "not found in project",
                "failed to build status computer",
                "failed to compute status",
                "is not built",
                "root path of the dataset",
                "missing dataset",
                "connection"
        );
        List<String> configurationIssueKeywords = List.of(
                "formula",
                "expression",
                "regex",
                "regexp",
                "parse",
                "cast",
                "column",
                "step",
                "processor",
                "fold",
                "selector"
        );
        return checkMessages(items, itemMessage -> containsAny(itemMessage, configurationIssueKeywords) && !containsAny(itemMessage, runtimeIssueKeywords));
    }

    private static boolean shouldSuggestGroupingMedianFix(List<MessageItem> items) {
        // Both substrings must occur in one message, for example "Median is not supported by the
        // DSS engine", which matches once lowercased.
        return checkMessages(items, itemMessage -> itemMessage.contains("median") && itemMessage.contains("dss engine"));
    }

    /**
     * Title and details are lowercased with the root locale and joined by a newline, so a keyword
     * can match either part. The first matching item ends the scan, and an empty list gives false.
     */
    private static boolean checkMessages(List<MessageItem> items, Function<String, Boolean> check) {
        for (MessageItem item : items) {
            if (item == null) {
                continue;
            }
            String title = item.title() == null ? "" : item.title().toLowerCase(Locale.ROOT);
            String details = item.details() == null ? "" : item.details().toLowerCase(Locale.ROOT);
            String itemMessage = title + "\n" + details;
            if (check.apply(itemMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a plain substring match: "step" also matches "steps", and "cast" matches
     * "broadcast".
     */
    private static boolean containsAny(String text, List<String> needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static void appendSelectedEngineStatus(RecipeStatus status, List<MessageItem> items) {
        RecipeEngineStatus selectedEngine = status.getSelectedEngineBase();
        // No item is added when there is no engine, no level, an OK level, or a blank message.
        if (selectedEngine == null || selectedEngine.statusWarnLevel == null || selectedEngine.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK || StringUtils.isBlank(selectedEngine.statusMessage)) {
            return;
        }

        // Severity is the level's enum name and only ERROR is fatal, so any other level gives a
        // non-fatal item.
        String severity = selectedEngine.statusWarnLevel.name();
        boolean isFatal = selectedEngine.statusWarnLevel == RecipeEngineStatus.WarningLevel.ERROR;
        String title = "Selected engine " + selectedEngine.type;
        String details = selectedEngine.statusMessage;
        // Extra details, when present, follow the message on a new line.
        if (StringUtils.isNotBlank(selectedEngine.statusMessageDetails)) {
            details = details + "\n" + selectedEngine.statusMessageDetails;
        }
        items.add(new MessageItem(severity, isFatal, title, details));
    }
}
