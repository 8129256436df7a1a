/*
 * Serves three project-scoped endpoints over a project's agent tools: list them, describe one, and
 * invoke one. Each endpoint first goes through the private auth helper, which checks project
 * access and stores resource-usage context on the current thread. It then loads the stored tool
 * definitions in short read transactions and looks up the tool type's metadata in the registry.
 * Invocation builds a runner from that metadata, then initializes and runs it under per-type
 * metric timers inside a trace span. Along the way it fills an audit record that the finally block
 * emits.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIAgentToolsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    /**
     * Authenticates and runs the project access check inside its own read transaction, then binds
     * the resource-usage context to the current thread so later work in the request is attributed
     * to this caller. Returns the caller's context, which is later handed to descriptor building
     * and runner construction.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);

            // Set only after the access check has returned, so a caller rejected by that check
            // never gets a usage context on the thread.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);

            return authCtx;
        }
    }

    /**
     * Request body of an invocation; only its input field is read and passed to the runner.
     */
    public static class ToolInvocation {
        public AgentToolRunner.AgentToolInput input;
    }

    /**
     * One listing entry; the text fields are copied from the stored tool, and descriptor stays
     * null unless descriptors were requested.
     */
    public static class ToolsListItem {
        public String id;
        public String type;
        public String name;
        public String shortDesc;
        public String description;

        public AgentToolMeta.ToolDescriptor descriptor;
    }

    public static class ToolsDescriptions {
        public List<ToolsListItem> tools = new ArrayList<>();
    }

    @AuditedCall({ "msgType", "agent-tools-list", "projectKey", "${projectKey}" })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools", method = RequestMethod.GET)
    public ToolsDescriptions listTools(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(defaultValue = "false") boolean includeDescriptors
    ) throws Exception {
        AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);

        List<AgentTool> tools;
        // The transaction covers only the DAO read; descriptor building below runs after it has
        // closed.
        try (Transaction t = transactionService.beginRead()) {
            tools = agentToolsDAO.list(projectKey);
        }


        ToolsDescriptions ret = new ToolsDescriptions();
        for (AgentTool tool : tools) {
            ToolsListItem item = new ToolsListItem();
            item.id = tool.id;
            item.type = tool.type;
            item.name = tool.name;
            item.shortDesc = tool.shortDesc;
            item.description = tool.description;

            // With includeDescriptors=true, a project with N tools costs N registry lookups and N
            // descriptor builds; the default false returns only the stored text fields.
            if (includeDescriptors) {
                AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
                // Same call and null last argument as describeTool, so both endpoints produce the
                // same descriptor for a given tool.
                item.descriptor = meta.getResultingDescriptor(authCtx, projectKey, tool, null);
            }
            ret.tools.add(item);
        }

        return ret;
    }

    @AuditedCall({ "msgType", "agent-tool-get-metadata", "projectKey", "${projectKey}", "agentToolId", "${toolId}" })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}/descriptor", method = RequestMethod.GET)
    public AgentToolMeta.ToolDescriptor describeTool(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String toolId
    ) throws Exception {
        AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);

        AgentTool tool = null;
        try (Transaction t = transactionService.beginRead()) {
            tool = agentToolsDAO.getMandatory(projectKey, toolId);
        }

        AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);

        AgentToolMeta.ToolDescriptor desc = meta.getResultingDescriptor(authCtx, projectKey, tool, null);

        // Logs the whole pretty-printed descriptor at info level on every call.
        logger.info("Tool desc " + JSON.pretty(desc));
        return desc;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}/invocations", method = RequestMethod.POST)
    public AgentToolRunner.AgentToolOutput invokeTool(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String toolId
    ) throws Exception {

        // Read up front; two flags in these settings decide whether tool input and output are
        // copied into the audit record.
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        // Built before the try so the catch and finally blocks can both reach it; finally emits it
        // on the success path and on the failure path.
        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("agent-tool-run");
        auditObj.with("projectKey", projectKey)
                .with("agentToolId", toolId);
        AgentToolRunner.AgentToolOutput output;

        try (LLMClient.LLMMeshTraceSpan span = LLMClient.LLMMeshTraceSpan.start("DKU_MANAGED_TOOL_CALL")) {
            // Body parsing, authentication and tool lookup sit inside the try, so exceptions they
            // throw are also audited as failures.
            ToolInvocation toolInvocation = getRequestBodyAs(req, ToolInvocation.class);

            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);

            AgentTool tool = null;
            try (Transaction t = transactionService.beginRead()) {
                tool = agentToolsDAO.getMandatory(projectKey, toolId);
            }

            // Span attributes come from the stored tool, not from the path variables.
            span.attributes.addProperty("toolProjectKey", tool.projectKey);
            span.attributes.addProperty("toolId", tool.id);
            span.attributes.addProperty("toolType", tool.type);

            auditObj.with("toolType", tool.type);

            AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);

            // The runner is closed by try-with-resources once the run finishes or throws.
            try (AgentToolRunner runner = meta.buildRunner(authCtx, projectKey, tool)) {
                // Timing example: init from 1000 ms to 1250 ms gives initTimeMS 250; if afterRun
                // is 1900 ms, runTimeMS is 650, which also covers the input auditing and trace
                // logging done between the two readings.
                long beforeInit = System.currentTimeMillis();
                // The metric name ends with the tool type, so each type gets its own timer.
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.agents.tools.invoke.initRunner.byType." + tool.type)) {
                    runner.init();
                }
                long afterInit = System.currentTimeMillis();

                // The lambda defers pretty-printing until trace logging is actually enabled.
                logger.trace(() -> "Tool input " + JSON.pretty(toolInvocation.input));

                if (gs.generativeAISettings.agentsToolsSettings.auditToolsInputs) {
                    // The input is converted to JSON only when this audit flag is on.
                    auditObj.with("toolInput", JSON.toJsonObject(toolInvocation.input));
                }

                auditObj.with("initTimeMS", (afterInit - beforeInit));

                AgentToolRunner.AgentToolOutput runOutput;
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.agents.tools.invoke.run.byType." + tool.type)) {
                    runOutput = runner.run(toolInvocation.input);
                }

                logger.trace(() -> "Tool output " + JSON.pretty(runOutput));

                long afterRun = System.currentTimeMillis();

                auditObj.with("outcome", "success")
                        .with("runTimeMS", (afterRun - afterInit));

                if (gs.generativeAISettings.agentsToolsSettings.auditToolsOutputs) {
                    auditObj.with("toolOutput", JSON.toJsonObject(runOutput));
                }

                // Merge trace, actual trace is a child
                if (runOutput.trace != null) {
                    span.children.add(runOutput.trace);
                }
                // After this line the returned trace is always the span, and the runner's own
                // trace, if it had one, is nested under it.
                runOutput.trace = span;
                output = runOutput;
            }
        } catch (Exception e) {
            // Records the exception class and the message chain, then rethrows so the HTTP caller
            // still gets the error.
            auditObj.with("outcome", "failure")
                    .with("errorType", e.getClass().getCanonicalName())
                    .with("errorMsg", ExceptionUtils.getMessageWithCauses(e));
            throw e;
        } finally {
            auditObj.emit();
        }

        // Reached only on the success path, since the catch block always rethrows.
        return output;
    }


}
