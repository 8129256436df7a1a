/*
 * Exposes two HTTP endpoints for running and inspecting cobuild tools outside a conversation, and
 * they are registered only when the boolean parameter "dku.cobuild.debug" is true. The execute
 * endpoint resolves the calling user inside a read transaction. It then builds a tool execution
 * context with fixed placeholder conversation, run and request ids, passes the posted tool call to
 * the execution service and writes the result as JSON. The schema endpoint looks up a tool's
 * metadata by name and returns the schema of its request class as parsed JSON.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.cobuild.CobuildToolExecutionService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private CobuildToolExecutionService coBuildToolExecutionService;

    /**
     * Body of the execute endpoint: projectKey goes into the execution context and payload is
     * handed unchanged to the execution service.
     */
    public static class ExecuteToolRequest {
        public String projectKey;
        public CobuildBackendToFrontendPayload.ToolCallPayload payload;
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/cobuild/internal-testing/tools/execute-tool", method = RequestMethod.POST)
    public void executeCobuildTool(HttpServletRequest req, HttpServletResponse resp, @RequestBody ExecuteToolRequest requestBody) throws Exception {
        DSSAuthCtx authCtx;
        // The transaction closes as soon as the user is resolved, so the tool itself runs outside
        // it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
        }
        // The locale is fixed to "en" and the last context argument is null.
        var context = new CobuildTool.ToolExecutionContext(authCtx, "en", requestBody.projectKey, "conversationId", "runId", "requestId", null);
        var toolCallPayload = requestBody.payload;
        CobuildFrontendToBackendPayload.ToolResultPayload toolResultPayload = coBuildToolExecutionService.execute(context, toolCallPayload);
        DKUControllerBase.writeJSON(resp, toolResultPayload);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/cobuild/internal-testing/tools/view-schema")
    public void viewCobuildToolSchema(HttpServletResponse resp, @RequestParam String toolName) throws Exception {

        CobuildTool.CobuildToolMeta<?, ?> tool  = CobuildToolRegistry.getMeta(toolName);

        // The schema string is parsed into a JSON tree so that it is written as a nested object
        // rather than a quoted string.
        DKUControllerBase.writeJSON(resp, JsonParser.parseString(CobuildToolIO.schema(tool.requestClass())));

    }

    /**
     * Spring evaluates this when it processes the controller; an absent parameter defaults to
     * false, so the endpoints are then not registered at all.
     */
    static class Condition implements org.springframework.context.annotation.Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            var p = DKUApp.getParams();
            return p.getBoolParam("dku.cobuild.debug", false);
        }
    }
}
