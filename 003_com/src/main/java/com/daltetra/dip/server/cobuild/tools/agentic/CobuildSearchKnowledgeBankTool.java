/*
 * Runs a similarity search over one knowledge bank and returns the matching chunks or the error
 * the search reported. META declares the name, description, READ_CONF privilege and read-content
 * capability, and buildHandler returns a new handler. execute resolves the knowledge bank inside a
 * short read transaction and checks access to it. Outside the transaction, it builds a parameter
 * object from the optional filter and searchParams and calls
 * AgentToolsCRUDService.searchKnowledgeBank. It then maps the response's "documents" array into
 * SearchResultDocument entries. getLifecycleActivities shows only a started message, and no usage
 * event is sent.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSearchKnowledgeBankTool extends CobuildTool<CobuildSearchKnowledgeBankTool.Request, CobuildSearchKnowledgeBankTool.Result> {

    /**
     * filter and searchParams are passed through as raw JSON without being checked here. The id
     * may be a smart reference, which may resolve to another project.
     */
    public record Request(
            @NotBlank @JsonSchemaDoc("Knowledge bank identifier in the current project. A smart reference is also accepted.")
            String knowledgeBankId,
            @NotBlank @JsonSchemaDoc("User query to search for semantically similar chunks in the knowledge bank.")
            String query,
            @JsonSchemaDoc("Optional raw JSON filter object. Refer to file 'references/semantic-search-params.md' of the 'knowledge-banks' skill to learn how to build filter and searchParams.")
            @Nullable JsonObject filter,
            @JsonSchemaDoc("Optional raw JSON search parameters object. Refer to file 'references/semantic-search-params.md' of the 'knowledge-banks' skill to learn how to build filter and searchParams.")
            @Nullable JsonObject searchParams
    ) {}

    /**
     * Gson fills this class from each element of the response's "documents" array by field name.
     * Keys that are absent leave the matching field null.
     */
    public static class SearchResultDocument {
        public String text;
        public Float score;
        public JsonObject metadata;
    }

    /**
     * When the search reports an error, documents is empty and errorMessage and errorDetails come
     * from the serialized error.
     */
    @ContainsCustomerData
    public record Result(
            String knowledgeBankId,
            String query,
            List<SearchResultDocument> documents,
            @Nullable String errorMessage,
            @Nullable String errorDetails
    ) {}

    public static final String TOOL_NAME = "search_knowledge_bank";

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Runs similarity search in a knowledge bank using a user query, optional raw filter JSON, and optional raw searchParams JSON. Refer to file 'references/semantic-search-params.md' of the 'knowledge-banks' skill to learn how to create filter and searchParams.";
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
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildSearchKnowledgeBankTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private AgentToolsCRUDService agentToolsCRUDService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The lifecycle resolves the reference itself to show the bank's id and project. The link
        // text has the form RETRIEVABLE_KNOWLEDGE:project.id.
        AnyLoc knowledgeBankLoc = resolveSmartItem(context, request.knowledgeBankId());
        String knowledgeBankId = knowledgeBankLoc.getId();
        String knowledgeBankProjectKey = knowledgeBankLoc.getProjectKey();
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.SEARCH_KNOWLEDGE_BANK.STARTED", "**Searching** knowledge bank [%s](RETRIEVABLE_KNOWLEDGE:%s.%s)".formatted(knowledgeBankId, knowledgeBankProjectKey, knowledgeBankId), "knowledgeBank", knowledgeBankId, "projectKey", knowledgeBankProjectKey)
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Both values are checked again here despite @NotBlank. A blank value throws
        // IllegalArgumentException before any transaction starts.
        Preconditions.checkArgument(StringUtils.isNotBlank(request.knowledgeBankId()), "knowledgeBankId is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(request.query()), "query is required");

        RetrievableKnowledge knowledgeBank;
        // The transaction is closed at the end of this scope, before running the search
        try (Transaction ignored = transactionService.beginRead()) {
            // Project read permission is checked first. Then use access to the bank is checked
            // against the resolved location, which may belong to another project.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            var loc = AnyLoc.resolveSmart(context.projectKey(), request.knowledgeBankId());
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(context.authCtx(), loc, context.projectKey());
            // The bank object is kept after the transaction closes and is the only thing the
            // search needs.
            knowledgeBank = retrievableKnowledgeDAO.getMandatoryUnsafe(loc);
        }

        // params holds only the keys that were given. A request with only a filter yields
        // {"filter": {...}}, and a request with neither yields {}. The deep copies keep the
        // request objects separate from params.
        var params = new JsonObject();
        if (request.filter() != null) {
            params.add("filter", request.filter().deepCopy());
        }
        if (request.searchParams() != null) {
            params.add("searchParams", request.searchParams().deepCopy());
        }

        // A failing search can come back as a response whose error is set, not as an exception.
        // That error is turned into Result fields below.
        AgentToolsCRUDService.ToolQuickTestResponse toolResponse = agentToolsCRUDService.searchKnowledgeBank(context.authCtx(), knowledgeBank, request.query(), params);
        SerializedError error = toolResponse.error;

        List<SearchResultDocument> documents = List.of();
        // Documents are read only when there is no error and an output exists. Gson's
        // getAsJsonObject throws if that output is not an object, and a missing "documents" key
        // yields an empty list.
        if (error == null && toolResponse.response != null && toolResponse.response.output != null) {
            JsonArray documentsArray = toolResponse.response.output.getAsJsonObject().getAsJsonArray("documents");
            // The TypeToken keeps the generic element type, which a plain List.class would lose
            // through erasure.
            Type listType = new TypeToken<List<SearchResultDocument>>() {}.getType();
            documents = documentsArray == null ? List.of() : JSON.gson().fromJson(documentsArray, listType);
        }

        // The Result holds the resolved bank id, not the reference from the request.
        return new Result(
                knowledgeBank.id,
                request.query(),
                documents,
                error != null ? error.message : null,
                error != null ? error.detailedMessage : null
        );
    }

}
