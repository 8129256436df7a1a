/*
 * Exposes an instance-wide catalog search as a tool. execute passes the query and optional limit
 * to the search service and resolves the conversation's consumer environment. If any returned JSON
 * object lies outside that environment's focus, it registers a warning attachment, then returns
 * the results unchanged. The lifecycle activity turns the same results into a markdown summary,
 * one list line per usable object, linked for known types when the needed keys are present. META
 * supplies the tool name, description, request class and a factory for new handlers, and marks the
 * tool as not project-scoped and consumer-only.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.server.cobuild.CobuildConsumerEnvironmentService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CoaskSearchCatalogTool extends CobuildTool<CoaskSearchCatalogTool.Request, JsonArray> {

    public static final String TOOL_NAME = "search_cobuild_insight_catalog";

    /**
     * Types whose link target needs a project key as well as an id, rendered as
     * TYPE:projectKey.id.
     */
    private static final Set<String> PROJECT_LINK_TYPES = Set.of(
            "dataset",
            "dashboard",
            "insight",
            "article",
            "semantic_model"
    );

    /**
     * Types linked without a project, rendered as TYPE:id.
     */
    private static final Set<String> GLOBAL_LINK_TYPES = Set.of(
            "workspace",
            "data_collection"
    );

    /**
     * The validation annotations allow limit to be null or between 1 and 100; a null limit is
     * forwarded to the search service as is.
     */
    public record Request(
            @NotBlank @JsonSchemaDoc("Standalone natural-language search query for SQL datasets, dashboards, " +
                    "insights, articles, semantic models, workspaces, and data collections. Resolve references " +
                    "from the conversation so the query is understandable without chat history.") String query,
            @Nullable @Min(1) @Max(100) @JsonSchemaDoc("Maximum number of search results to return.")
            Integer limit
    ) {}

    /**
     * Static descriptor for the tool; buildHandler creates a new tool instance on every call
     * rather than sharing one.
     */
    public static final CobuildToolMeta<Request, JsonArray> META = new CobuildToolMeta<Request, JsonArray>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search readable SQL datasets, dashboards, insights, articles, semantic models, and workspaces across DSS by metadata. This is the instance-wide discovery tool for Cobuild Insights; it prioritizes items curated in data collections or workspaces.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, JsonArray> buildHandler() {
            return new CoaskSearchCatalogTool();
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public boolean isConsumerOnly() {
            return true;
        }
    };

    @Autowired
    private CoaskCatalogAISearchService searchService;

    @Autowired
    private CobuildConsumerEnvironmentService consumerEnvironmentService;

    @Override
    public Optional<LifecycleActivities<JsonArray>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Each translate call takes a key plus the default text to use for it; the start text and
        // title are fixed before any search runs.
        String startDescription = translate(context, "COBUILD.ACTIVITY.COASK_SEARCH_CATALOG", "**Searching** curated information");
        String title = translate(context, "COBUILD.ACTIVITY.COASK_SEARCH_CATALOG.TITLE", "Searching curated information");
        // The callback builds the completion text from whatever JsonArray execute returned.
        return createDetailsDescriptionLifecycle(
                startDescription,
                title,
                results -> buildResultsActivityDescription(context, results)
        );
    }

    @Override
    public JsonArray execute(ToolExecutionContext context, Request request) {
        var results = searchService.search(
                context.authCtx(),
                context.conversationScopeKey(),
                context.conversationId(),
                request.query,
                request.limit
        );
        var environment = consumerEnvironmentService.resolveForConversation(
                context.authCtx(),
                context.conversationScopeKey(),
                context.conversationId()
        );
        // Warn the user when any returned item lies outside the conversation's selected focus
        boolean searchedOutsideFocus = false;
        // The loop stops at the first out-of-focus object, so the warning is registered at most
        // once per call. Non-object elements are never checked, so an array holding only
        // primitives never triggers it.
        for (var result : results) {
            if (result.isJsonObject()
                    && !consumerEnvironmentService.isInFocus(environment, result.getAsJsonObject())) {
                searchedOutsideFocus = true;
                break;
            }
        }
        if (searchedOutsideFocus) {
            // The warning is a side effect only; the same results are returned whether or not it
            // is registered.
            CobuildRuntimeService.registerAttachment(
                    CobuildConversationRecord.Attachment.warning(
                            translate(context, "COBUILD.COASK.FOCUS.OUT_OF_FOCUS_WARNING.DESCRIPTION",
                                    "AI Search searched outside your selected focus to help answer this question. Please double-check the sources used. To restrict searches to your focus, start a new chat, click the Focus button, and enable the \"Limit to selected items\" toggle."),
                            translate(context, "COBUILD.COASK.FOCUS.OUT_OF_FOCUS_WARNING.TITLE",
                                    "Search outside focus")
                    )
            );
        }
        return results;
    }

    private String buildResultsActivityDescription(ToolExecutionContext context, JsonArray results) {
        // A null or empty array gets the "no matching assets" text without looking at any element.
        if (results == null || results.isEmpty()) {
            return translate(context, "COBUILD.ACTIVITY.COASK_SEARCH_CATALOG.EMPTY", "**Found** no matching assets");
        }

        List<String> assets = new ArrayList<>();
        for (JsonElement result : results) {
            String formattedAsset = formatAsset(result);
            if (StringUtils.isNotBlank(formattedAsset)) {
                assets.add(formattedAsset);
            }
        }

        // Also reached when every element formatted to a blank string, for example when all are
        // non-objects or lack a type.
        if (assets.isEmpty()) {
            return translate(context, "COBUILD.ACTIVITY.COASK_SEARCH_CATALOG.EMPTY", "**Found** no matching assets");
        }

        // The count is results.size(), the number of raw elements, not the number of lines kept.
        // For example, three results where one is a primitive give "Found 3 assets" followed by
        // two lines.
        return translate(
                context,
                "COBUILD.ACTIVITY.COASK_SEARCH_CATALOG.FOUND",
                "**Found** %s assets".formatted(results.size()),
                "count",
                results.size()
        ) + "\n\n" + String.join("\n", assets);
    }

    /**
     * Returns "" for anything that should not be listed: non-objects, objects with a blank type,
     * and objects where both name and id are blank.
     */
    private static String formatAsset(JsonElement result) {
        if (result == null || !result.isJsonObject()) {
            return "";
        }

        JsonObject asset = result.getAsJsonObject();
        String type = getString(asset, "type");
        String id = getString(asset, "id");
        // A blank name falls back to the id, so an asset with id "sales" and no name is listed as
        // "sales".
        String name = StringUtils.defaultIfBlank(getString(asset, "name"), id);
        if (StringUtils.isBlank(type) || StringUtils.isBlank(name)) {
            return "";
        }

        // The label is used only on the unlinked path; "semantic_model" becomes "Semantic model".
        String label = StringUtils.capitalize(type.replace('_', ' '));
        if (PROJECT_LINK_TYPES.contains(type)) {
            String projectKey = getString(asset, "projectKey");
            if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(id)) {
                // Example: type "dataset", projectKey "P1", id "orders" links to
                // "DATASET:P1.orders". If the project key or id is blank, a project type skips the
                // global check and falls through to the plain label line.
                return "- %s".formatted(CobuildMarkdown.markdownLink(name, "%s:%s.%s".formatted(type.toUpperCase(), projectKey, id)));
            }
        }

        if (GLOBAL_LINK_TYPES.contains(type) && StringUtils.isNotBlank(id)) {
            return "- %s".formatted(CobuildMarkdown.markdownLink(name, "%s:%s".formatted(type.toUpperCase(), id)));
        }

        // Plain fallback, for example "- Insight: Quarterly sales".
        return "- %s: %s".formatted(label, name);
    }

    private static String getString(JsonObject object, String property) {
        JsonElement value = object.get(property);
        // Missing properties, JSON null and objects or arrays all read as "", so callers treat
        // them as blank.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonArray result) {
        // The same event name is returned regardless of the request or result.
        return new CobuildWt1Event("coask-catalog-ai-search");
    }
}
