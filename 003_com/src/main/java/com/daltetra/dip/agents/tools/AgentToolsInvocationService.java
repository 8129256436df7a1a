/*
 * Runs one stored agent tool for a caller and records the run in an audit event and a trace span.
 * invokeTool resolves the tool inside a read transaction and checks access through the tool type's
 * meta. It then builds, initialises and runs a runner, timing each phase. The audit object is
 * filled in as the call proceeds and is emitted in the finally block, so one event goes out per
 * call once the try is entered, on success or failure. A failure adds outcome, error type and
 * message, then rethrows.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentToolsInvocationService {

    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.invocation");

    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private AgentToolsDAO agentToolsDAO;

    /**
     * Returns the runner's output with its trace replaced by this call's span, which keeps any
     * trace the runner produced as a child. Exceptions from lookup, the access check, init or run
     * propagate unchanged after being recorded on the audit object.
     */
    public AgentToolRunner.AgentToolOutput invokeTool(AuthCtx authCtx, String projectKey, String toolId, AgentToolRunner.AgentToolInput input) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("agent-tool-run");
        auditObj.with("projectKey", projectKey).with("agentToolId", toolId);
        try (LLMClient.LLMMeshTraceSpan span = LLMClient.LLMMeshTraceSpan.start("DKU_MANAGED_TOOL_CALL")) {
            LLMAuditHelper.emitToolValidationAuditIfNeeded(auditTrailService, projectKey, toolId, input);

            AgentTool tool;
            AgentToolMeta meta;
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);
            // The tool and its meta are read under a read transaction that closes before the
            // runner is built, so build, init and run happen outside it.
            try (Transaction ignored = transactionService.beginRead()) {
                tool = agentToolsDAO.getMandatory(loc);
                meta = AgentToolsRegistry.getMeta(tool.type);
                meta.checkAccessDependency(authCtx, tool);
            }
            span.attributes.addProperty("toolProjectKey", tool.projectKey);
            span.attributes.addProperty("toolId", tool.id);
            span.attributes.addProperty("toolType", tool.type);
            if (StringUtils.isNotBlank(input.subtoolName)) {
                span.attributes.addProperty("subtoolName", input.subtoolName);
            }
            auditObj.with("toolType", tool.type);

            // The runner is closed when the try-with-resources block exits, whether run returned
            // or threw, and before the outer catch records a failure.
            try (var runner = meta.buildRunner(authCtx, projectKey, tool)) {
                // Wall-clock marks split the call into two timings. For example, beforeInit 1000,
                // afterInit 1040 and afterRun 1250 give initTimeMS 40 and runTimeMS 210; runTimeMS
                // also covers the output size check and trace logging.
                long beforeInit = System.currentTimeMillis();
                try (DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.agents.tools.invoke.initRunner.byType." + tool.type)) {
                    runner.init();
                }
                long afterInit = System.currentTimeMillis();

                // The input is redacted once, and the redacted copy feeds both the trace log and,
                // if the settings allow it, the audit's toolInput field.
                JsonObject loggableInput = JSONRedactor.redactObject(input, LLMClient.inputRedactionConfig());
                logger.trace(() -> "Tool input " + JSON.log(loggableInput));
                if (gs.generativeAISettings.agentsToolsSettings.auditToolsInputs) {
                    auditObj.with("toolInput", JSON.toJsonObject(loggableInput));
                }
                auditObj.with("initTimeMS", afterInit - beforeInit);

                AgentToolRunner.AgentToolOutput output;
                try (DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.agents.tools.invoke.run.byType." + tool.type)) {
                    output = runner.run(input);
                }
                // This runs before any success field is recorded, so if it throws, the call ends
                // in the catch block as a failure.
                AgentToolOutputSizeLimiter.failIfTooLarge(output);
                logger.trace(() -> "Tool output " + JSON.log(output));
                long afterRun = System.currentTimeMillis();
                auditObj.with("outcome", "success")
                        .with("runTimeMS", afterRun - afterInit);

                if (gs.generativeAISettings.agentsToolsSettings.auditToolsOutputs) {
                    auditObj.with("toolOutput", JSON.toJsonObject(output));
                }
                // onBehalfOf is copied from the caller-supplied context only when the context
                // exists and has that key.
                if (input.context != null && input.context.has("dkuOnBehalfOf")) {
                    auditObj.with("onBehalfOf", (JsonElement) input.context.get("dkuOnBehalfOf"));
                }

                span.setToolInput(input);
                span.setToolOutput(output);
                // Any trace the runner produced is nested under this span before the span replaces
                // it on the output.
                if (output.trace != null) {
                    span.children.add(output.trace);
                }
                output.trace = span;

                return output;
            }
        } catch (Exception e) {
            auditObj.with("outcome", "failure")
                    .with("errorType", e.getClass().getCanonicalName())
                    .with("errorMsg", ExceptionUtils.getMessageWithCauses(e));
            throw e;
        } finally {
            auditObj.emit();
        }
    }
}
