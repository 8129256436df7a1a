/*
 * Exposes the AI dataset search as the chat tool named search_datasets. META supplies the tool's
 * description and request type, requires the READ_CONF project privilege and a profile that may
 * read project content, and creates a new handler on each buildHandler call. execute passes the
 * caller's auth context, project key, conversation id, query and limit to
 * CobuildAISearchService.search and returns its JSON array unchanged.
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
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSearchDatasetsTool extends CobuildTool<CobuildSearchDatasetsTool.Request, JsonArray> {

    public static final String TOOL_NAME = "search_datasets";

    /**
     * The query description asks the model to resolve conversational references itself, because
     * the search service receives only this single string. The limit may be null, and the service
     * then uses 10.
     */
    public record Request(
        @JsonSchemaDoc(value = "Standalone natural-language search query. Resolve references from the conversation, such as pronouns or omitted object names, so the query is understandable without chat history. Keep it focused on the metadata to search for. Only include project or exclusion constraints when the user explicitly asked for them.")
        @NotBlank
        String query,

        @JsonSchemaDoc("Maximum number of search results to return.")
        @Nullable
        @Min(1)
        @Max(25)
        Integer limit) {

        /**
         * The accessors carry the same validation annotations as the record components.
         */
        @NotBlank
        public String query() {
            return query;
        }

        @Nullable
        @Min(1)
        @Max(25)
        public Integer limit() {
            return limit;
        }
    }

    /**
     * buildHandler returns a new tool instance each time it is called.
     */
    public static CobuildToolMeta<Request, JsonArray> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search DSS datasets and external tables by metadata and return the best matching results. "
                    + "Use this when the user is looking for datasets or tables by name, description, tags, columns, stewards, "
                    + "connection metadata, or similar search-oriented criteria. "
                    + "Optionally provide a limit to cap the number of returned results.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // Callers need read-configuration access on the current project.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must allow reading project content.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, JsonArray> buildHandler() {
            return new CobuildSearchDatasetsTool();
        }
    };

    @Autowired
    private CobuildAISearchService aiSearchService;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        // Uses a translation key with an English default, and the text does not depend on the
        // request.
        return translate(
            context,
            "COBUILD.ACTIVITY.SEARCH_DATASETS",
            "Searching datasets and tables"
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonArray result) {
        // Reports the same event name for every call, whatever the result.
        return new CobuildWt1Event("cobuild-catalog-ai-search");
    }

    @Override
    public JsonArray execute(ToolExecutionContext context, Request request) {
        // RuntimeExceptions from search are not caught here and reach the tool's caller.
        return aiSearchService.search(context.authCtx(), context.projectKey(), context.conversationId(),
                request.query, request.limit);
    }

}
