/*
 * Exposes the AI dataset search as a chat tool named search_datasets. The request carries a
 * standalone query and an optional limit. Execution hands these, together with the context's auth,
 * project and conversation, to CobuildAISearchService and returns its JSON array unchanged. The
 * static META describes the tool and its request class, declares the access it needs, and builds a
 * fresh handler each time buildHandler is called.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonArray;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSearchDatasetsTool extends CobuildTool<CobuildSearchDatasetsTool.Request, JsonArray> {

    public static final String TOOL_NAME = "search_datasets";

    /**
     * The schema docs are the instructions the model reads when filling in the tool call. The 1 to
     * 25 bounds match the service's own clamp, which still handles a null limit.
     */
    public record Request(
        @JsonSchemaDoc("Standalone natural-language search query. Resolve references from the conversation, such as pronouns or omitted object names, so the query is understandable without chat history. Keep it focused on the metadata to search for. Only include project or exclusion constraints when the user explicitly asked for them.")
        @NotBlank String query,
        @JsonSchemaDoc("Maximum number of search results to return.")
        @Min(1) @Max(25) @Nullable Integer limit
    ) {
        @NotBlank
        public String query() {
            return query;
        }

        @Min(1)
        @Max(25)
        public @Nullable Integer limit() {
            return limit;
        }
    }

    public static final CobuildToolMeta<Request, JsonArray> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search DSS datasets and external tables by metadata and return the best matching results. Use this when the user is looking for datasets or tables by name, description, tags, columns, stewards, connection metadata, or similar search-oriented criteria. Optionally provide a limit to cap the number of returned results.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // Calls need read access to the project configuration and a licensed profile allowed to
        // read project content.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, JsonArray> buildHandler() {
            return new CobuildSearchDatasetsTool();
        }
    };

    @Autowired
    private CobuildAISearchService aiSearchService;

    /**
     * Shows a translated start message while the search runs.
     */
    @Override
    public Optional<LifecycleActivities<JsonArray>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.SEARCH_DATASETS.STARTED", "**Searching** datasets and tables")
        );
    }

    /**
     * Emits the same event name whatever the query or result.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonArray result) {
        return new CobuildWt1Event("cobuild-catalog-ai-search");
    }

    /**
     * Passes the limit through unchanged and possibly null, leaving defaulting and clamping to the
     * service; any RuntimeException from the search propagates to the caller.
     */
    @Override
    public JsonArray execute(ToolExecutionContext context, Request request) {
        return aiSearchService.search(
            context.authCtx(),
            context.projectKey(),
            context.conversationId(),
            request.query,
            request.limit
        );
    }
}
