/*
 * Runs the run_semantic_model_query tool by handing the user's question to the semantic model
 * query service, together with a progress listener. The listener turns each reported stage
 * (resolved values, applied glossary terms, definition issues, executed SQL) into its own
 * ActivityEnded event through the activity publisher, and skips stages with nothing to show. After
 * the query returns, a warning attachment is registered in a coask conversation scope when the
 * administrator row limit cut the output. getLifecycleActivities builds the user-facing activity
 * text, falling back to the model's stored name or its id. META supplies the tool name, request
 * class, the READ_CONF requirement and a factory returning a new handler instance.
 */
package com.daltetra.dip.server.cobuild.tools.semanticmodels;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildToolActivityPublisher;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.ActivityPayload;
import com.daltetra.dip.server.cobuild.models.activity.SemanticModelQueryPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildSemanticModelQueryService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildSemanticModelQueryService.RunSemanticModelQueryResult;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public final class RunSemanticModelQueryTool
        extends
        CobuildTool<RunSemanticModelQueryTool.RunSemanticModelQueryRequest, CobuildSemanticModelQueryService.RunSemanticModelQueryResult> {
    /**
     * Name under which META exposes the tool, returned by META.toolName().
     */
    public static final String TOOL_NAME = "run_semantic_model_query";

    @Autowired
    private CobuildSemanticModelQueryService semanticModelQueryService;

    @Autowired
    private CobuildToolActivityPublisher activityPublisher;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private SemanticModelsDAO semanticModelsDAO;

    /**
     * semanticModelId and question must be non-blank; versionId is passed on as is, possibly null.
     * A null or blank activityDescription makes getLifecycleActivities build a default text.
     */
    public record RunSemanticModelQueryRequest(
            @JsonSchemaDoc("Semantic model id") @NotBlank String semanticModelId,
            @Nullable @JsonSchemaDoc("Optional semantic model version id. Defaults to the active version.") String versionId,
            @JsonSchemaDoc("The user's question.") @NotBlank String question,
            @Nullable @JsonSchemaDoc("Optional brief user-facing text explaining what this query will check.") String activityDescription) {
        @NotBlank
        public String semanticModelId() {
            return semanticModelId;
        }

        @NotBlank
        public String question() {
            return question;
        }
    }

    public static final CobuildToolMeta<RunSemanticModelQueryRequest, CobuildSemanticModelQueryService.RunSemanticModelQueryResult> META =
            new CobuildToolMeta<>() {
                @Override
                public String toolName() {
                    return TOOL_NAME;
                }

                @Override
                public String description() {
                    return "Run a semantic model query from a natural-language question. "
                            + "SQL generation, validation, and execution happen internally.";
                }

                @Override
                public Class<RunSemanticModelQueryRequest> requestClass() {
                    return RunSemanticModelQueryRequest.class;
                }

                @Override
                public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
                    // Callers need only the READ_CONF project privilege.
                    return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }

                @Override
                public CobuildTool<RunSemanticModelQueryRequest, CobuildSemanticModelQueryService.RunSemanticModelQueryResult> buildHandler() {
                    return new RunSemanticModelQueryTool();
                }
            };

    @Override
    public RunSemanticModelQueryResult execute(ToolExecutionContext context, RunSemanticModelQueryRequest request)
            throws Exception {
        // The service calls these listener methods while it runs the query, and the SQL, success
        // and error values it returns are read again below.
        var result = semanticModelQueryService.runSemanticModelQuery(
                context,
                request.semanticModelId(),
                request.versionId(),
                request.question(),
                new CobuildSemanticModelQueryService.QueryProgressListener() {
                    @Override
                    public void onValuesResolved(CobuildSemanticModelQueryService.ResolveValuesResult valueResolution) {
                        // Each correction becomes a ResolvedValue carrying original, resolved,
                        // entity id and attribute. Only the first payload slot is filled, and the
                        // other five are left null.
                        var resolvedValues = valueResolution.corrections().stream()
                                .map(
                                        correction -> new SemanticModelQueryPayload.ResolvedValue(
                                                correction.original(), correction.resolved(), correction.entityId(), correction.attribute()))
                                .toList();
                        // An empty correction list publishes nothing, so no empty event reaches
                        // the user.
                        if (!resolvedValues.isEmpty()) {
                            publish(context, new SemanticModelQueryPayload(resolvedValues, null, null, null, null, null));
                        }
                    }

                    @Override
                    public void onGlossaryTermsApplied(
                            List<CobuildSemanticModelQueryService.GlossaryTermInfo> glossaryTerms) {
                        // distinct() drops repeats by GlossaryTermInfo equality, so a term
                        // reported twice is shown once.
                        var appliedGlossaryTerms = glossaryTerms.stream()
                                .distinct()
                                .map(
                                        term -> new SemanticModelQueryPayload.AppliedGlossaryTerm(
                                                term.term(), term.description()))
                                .toList();
                        if (!appliedGlossaryTerms.isEmpty()) {
                            publish(context, new SemanticModelQueryPayload(null, appliedGlossaryTerms, null, null, null, null));
                        }
                    }

                    @Override
                    public void onDefinitionIssues(List<String> definitionIssues) {
                        if (!definitionIssues.isEmpty()) {
                            publish(context, new SemanticModelQueryPayload(null, null, definitionIssues, null, null, null));
                        }
                    }

                    @Override
                    public void onSqlExecuted(RunSemanticModelQueryResult result) {
                        // No event is published when the SQL text is blank, so success and error
                        // are only reported together with a SQL text.
                        if (StringUtils.isNotBlank(result.sql())) {
                            publish(context, new SemanticModelQueryPayload(null, null, null, result.sql(), result.success(), result.error()));
                        }
                    }
                });

        // Both conditions must hold. Outside a coask scope, or without the limit flag, the result
        // is returned with no attachment.
        if (CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey())
                && result.outputLimitedByAdminSettings()) {
            // Each text is looked up by translation key with an English fallback, message first
            // and title second.
            CobuildRuntimeService.registerAttachment(
                    CobuildConversationRecord.Attachment.warning(
                            translate(context,
                                    "COBUILD.QUERY.ADMIN_LIMIT_WARNING",
                                    "Some query results were limited by the administrator-configured row limit."),
                            translate(context,
                                    "COBUILD.QUERY.ADMIN_LIMIT_TITLE",
                                    "Results limited by administrator setting")));
        }

        return result;
    }

    /**
     * Every payload gets a fresh random UUID as its activity id, tied to the request id, so the
     * several events of one query stay distinct.
     */
    private void publish(ToolExecutionContext context, ActivityPayload payload) {
        activityPublisher.publish(
                new ActivityEnded(UUID.randomUUID().toString(), context.requestId(), payload), context);
    }

    @Override
    public Optional<LifecycleActivities<RunSemanticModelQueryResult>> getLifecycleActivities(
            ToolExecutionContext context, RunSemanticModelQueryRequest request) throws Exception {
        // Description fallback order: a non-blank activityDescription, then the model's non-blank
        // name, then the raw model id.
        String description = request.activityDescription();
        if (StringUtils.isBlank(description)) {
            String displayedName = request.semanticModelId();
            // The read transaction covers only the model lookup and is closed by
            // try-with-resources before translation. A missing model (null) keeps the id as the
            // name.
            try (var ignored = transactionService.beginRead()) {
                SemanticModel semanticModel = semanticModelsDAO.getOrNullUnsafe(context.projectKey(), request.semanticModelId());
                if (semanticModel != null && StringUtils.isNotBlank(semanticModel.name)) {
                    displayedName = semanticModel.name;
                }
            }
            // For id "m1" whose model is named "Sales", the fallback text is "Semantic model query
            // for Sales", with the name also passed as the semanticModelName parameter.
            description = translate(
                    context,
                    "COBUILD.ACTIVITY.SEMANTIC_MODEL_QUERY",
                    "Semantic model query for %s".formatted(displayedName),
                    "semanticModelName",
                    displayedName);
        }
        // The copy is needed because description is reassigned above and the lambda can only
        // capture an effectively final variable. The lambda ignores its argument and always yields
        // this text.
        String finalDescription = description;
        return createDescriptionLifecycle(description, ignored -> finalDescription);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, RunSemanticModelQueryRequest runSemanticModelQueryRequest, RunSemanticModelQueryResult runSemanticModelQueryResult) {
        // No analytics event is recorded for this tool.
        return CobuildWt1Event.NO_EVENT;
    }
}
