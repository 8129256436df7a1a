/*
 * Exposes internal HTTP endpoints for running Cobuild tools and conversation compaction outside a
 * real assistant run, registered only when the dku.cobuild.debug parameter is true. Both POST
 * endpoints resolve the caller's auth context inside a short read transaction, then use fixed
 * literal ids when the body leaves the conversation or run id blank. Tool execution also attaches
 * an assistant context, grants edit_project and builds a BUILD-mode context before delegating to
 * the execution service. The schema endpoint looks the tool up in the registry and returns its
 * request JSON schema.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildToolExecutionService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationCompactionService;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayToolResultSerializer;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.Params;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Conditional(CobuildDebugToolController.Condition.class)
public class CobuildDebugToolController {
    /**
     * Fallback ids for BaseRequest, so every request without ids shares the literal ids
     * "conversationId" and "runId".
     */
    private static final String CONVERSATION_ID = "conversationId";
    private static final String RUN_ID = "runId";

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private CobuildToolExecutionService toolExecutionService;

    @Autowired
    private CobuildConversationCompactionService compactionService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    public abstract static class BaseRequest {
        public String projectKey;
        @Nullable public String conversationId;
        @Nullable public String runId;

        public String getConversationIdOrDefault() {
            return StringUtils.defaultIfBlank(conversationId, CONVERSATION_ID);
        }

        public String getRunIdOrDefault() {
            return StringUtils.defaultIfBlank(runId, RUN_ID);
        }
    }

    public static class ExecuteToolRequest extends BaseRequest {
        public CobuildBackendToFrontendPayload.ToolCallPayload payload;
    }

    public static class CompactionRequest extends BaseRequest {
        public String userLanguage;
        public List<CobuildGatewayChatRequest.Message> messages;
        public List<String> activeSkillNames;
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/cobuild/internal-testing/tools/execute-tool", method = RequestMethod.POST)
    public void executeCobuildTool(HttpServletRequest req, HttpServletResponse resp, @RequestBody ExecuteToolRequest request) throws Exception {
        DSSAuthCtx authCtx;
        // The transaction wraps only the auth lookup and is closed before any permission grant,
        // tool execution or compaction runs.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getFromAny(req);
        }

        String conversationId = request.getConversationIdOrDefault();
        String runId = request.getRunIdOrDefault();
        // Marks the auth context as acting inside this conversation and run, using the same ids as
        // the permission grant and the execution context below.
        authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, runId);

        // Grants edit_project for this project, conversation and run before execution, so a tool
        // called through this endpoint already has that permission granted.
        conversationUIStoreService.grantPromptOrConversationToolPermission(
                request.projectKey,
                conversationId,
                runId,
                "edit_project"
        );

        CobuildConversationMode conversationMode = CobuildConversationMode.BUILD;
        // Language is fixed to "en", the context request id to the literal "requestId", the
        // seventh argument to null and the mode to BUILD, whatever the HTTP request contains.
        CobuildTool.ToolExecutionContext context = new CobuildTool.ToolExecutionContext(
                authCtx,
                "en",
                request.projectKey,
                conversationId,
                runId,
                "requestId",
                null,
                conversationMode
        );
        CobuildBackendToFrontendPayload.ToolCallPayload toolCallPayload = request.payload;
        // A payload without its own request id gets a random UUID, so each such call gets a
        // distinct id.
        if (StringUtils.isBlank((toolCallPayload.requestId))) {
            toolCallPayload.requestId = UUID.randomUUID().toString();
        }
        CobuildFrontendToBackendPayload.ToolResultPayload resultPayload = toolExecutionService.execute(context, toolCallPayload);

        // Successful results that declare a plain-text content field are written as UTF-8 text
        // through the gateway serializer. Failures and results without that field fall through to
        // writeJSON of the whole payload.
        if (resultPayload.ok && resultPayload.plainTextContentField != null) {
            resp.setContentType("text/plain; charset=UTF-8");
            resp.getWriter().write(CobuildGatewayToolResultSerializer.serialize(resultPayload));
            return;
        }

        DKUControllerBase.writeJSON(resp, resultPayload);
    }

    @AuditNotNeeded
    @RequestMapping("/api/cobuild/internal-testing/tools/view-schema")
    public void viewCobuildToolSchema(HttpServletResponse resp, @RequestParam String toolName) throws Exception {
        CobuildTool.CobuildToolMeta<?, ?> tool = CobuildToolRegistry.getMeta(toolName);
        DKUControllerBase.writeJSON(resp, JsonParser.parseString(CobuildToolIO.schema(tool.requestClass())));
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/cobuild/internal-testing/services/compact-conversation", method = RequestMethod.POST)
    public void compactConversation(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestBody CompactionRequest request
    ) throws Exception {
        // Unlike tool execution, compaction neither sets an assistant context nor grants
        // permissions. It passes auth, language, ids, messages and active skill names straight to
        // the service's debug method.
        DSSAuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getFromAny(req);
        }

        String conversationId = request.getConversationIdOrDefault();
        String runId = request.getRunIdOrDefault();
        DKUControllerBase.writeJSON(resp, compactionService.getDebugCompactionResult(authCtx, request.userLanguage, request.projectKey, conversationId, runId, request.messages, request.activeSkillNames));
    }

    static class Condition implements org.springframework.context.annotation.Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Spring evaluates this when registering the controller, so the parameter's value at
            // that moment decides whether the endpoints exist; a missing parameter counts as
            // false.
            Params p = DKUApp.getParams();
            return p.getBoolParam("dku.cobuild.debug", false);
        }
    }
}
