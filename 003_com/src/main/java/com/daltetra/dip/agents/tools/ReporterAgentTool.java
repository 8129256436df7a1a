/*
 * Defines an agent tool that sends a message through a configured integration hook such as Slack,
 * email or Microsoft Teams. META describes the tool to the model: an input schema built from the
 * tool's TOOL_INPUT variables, a confirmation text shown before a call, and a sample input. At run
 * time Runner gathers the model's arguments and resolves the configured variables into a
 * VariableLookup on an IntegrationDirectUseEvent. It then passes that event to a sender built for
 * the configured integration. Params holds the integration and the variable definitions, read from
 * the tool's saved settings.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableDefinition;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableResolutionResult;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableResolver;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.integrations.IntegrationDirectUseEvent;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReporterAgentTool {

    /**
     * Tool type id "DaltetraReporter". The methods that need settings read them from the AgentTool
     * passed in, so this single shared instance keeps no per-tool state.
     */
    public static final AgentToolMeta META = new AgentToolMeta(true) {

        @Override
        public String getType() {
            return "DaltetraReporter";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            return new ArrayList<>();
        }

        // Turns an integration type id into the readable name used in descriptions. The three
        // known direct types get friendly names, and any other id, null included, is returned as
        // is; for example "mail-direct" gives "email".
        private String integrationTypeDescription(String integrationType) {
            if ("slack-direct".equals(integrationType)) {
                return "Slack";
            } else if ("mail-direct".equals(integrationType)) {
                return "email";
            } else if ("msft-teams-direct".equals(integrationType)) {
                return "Microsoft Teams";
            } else {
                return integrationType;
            }
        }

        @Override
        public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) {
            TransactionContext.assertNoAttachedTransaction();
            Params p = tool.getParamsCopyAs(Params.class);
            AgentToolMeta.ToolDescriptor td = new ToolDescriptor(tool.name);
            if (p.integration.type == null) {
                td.description = "Sends a message (error: no integration type selected).";
                return td;
            }

            td.description = "Sends a message through " + integrationTypeDescription(p.integration.type) + "\n" + "\n";
            td.description += "Provide the inputs required to generate and send the message.\n";

            // User-written extra text is appended after a blank gap so it reads as a separate
            // section.
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }

            td.inputSchema = JsonSchema.newObject("https://daltetra.com/agents/tools/reporters/send", "Send a message through " + integrationTypeDescription(p.integration.type));
            JsonSchemaElement parameters = JsonSchemaElement.object("Parameters");
            for (AgentToolVariableDefinition variable : p.variables) {
                if (variable.sourceType == AgentToolVariableDefinition.SourceType.TOOL_INPUT) {
                    parameters.properties.put(variable.id, JsonSchemaElement.string(variable.toolInputDescription));
                }
            }
            td.inputSchema.properties.put("parameters", parameters);
            return td;
        }

        @Override
        public AgentToolMeta.ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor,
                                                                           AgentToolRunner.AgentToolInput input) {
            TransactionContext.assertNoAttachedTransaction();
            Params p = tool.getParamsCopyAs(Params.class);
            final TranslationService ts = SpringUtils.getBean(TranslationService.class);
            String integration = integrationTypeDescription(p.integration.type);
            // For email the readable label is itself translated under its own key, with "email" as
            // the fallback; the other labels are used untranslated.
            if ("mail-direct".equals(p.integration.type)) {
                integration = ts.translate("AGENT_TOOLS.REPORTER.INTEGRATION_EMAIL", integration);
            }

            String description = ts.translate("AGENT_TOOLS.REPORTER.CONFIRM_SEND",
                "I'm about to send the following message through " + integration + " with the following parameters.", "integration", integration) + "\n";

            description += "\n";

            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");

            return new AgentToolMeta.ToolCallDescription(description);
        }

        @Override
        public JsonObject loadSampleQuery(AuthCtx authCtx, String projectKey, AgentTool tool) {
            Params p = tool.getParamsCopyAs(Params.class);
            if (p.integration.type == null) {
                throw new IllegalArgumentException("No integration type selected.");
            }
            JsonObject parameters = new JsonObject();
            for (AgentToolVariableDefinition variable : p.variables) {
                if (variable.sourceType == AgentToolVariableDefinition.SourceType.TOOL_INPUT) {
                    parameters.addProperty(variable.id, variable.toolInputDescription);
                }
            }
            JsonObject sampleInput = new JsonObject();
            sampleInput.add("parameters", parameters);
            return sampleInput;
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws CodedException {
            // The runner keeps the params read here for all of its runs.
            return new Runner(authCtx, projectKey, tool.getParamsCopyAs(Params.class));
        }
    };

    public static class Params implements AgentToolParams {
        public IntegrationHook integration = new IntegrationHook();
        public List<AgentToolVariableDefinition> variables = new ArrayList<>();

        /**
         * New Params start with one TOOL_INPUT variable, "message", so a tool with no further
         * configuration still asks the model for a message text.
         */
        public Params() {
            final AgentToolVariableDefinition defaultPlaceholder = new AgentToolVariableDefinition();
            defaultPlaceholder.id = "message";
            defaultPlaceholder.sourceType = AgentToolVariableDefinition.SourceType.TOOL_INPUT;
            defaultPlaceholder.toolInputDescription = "The message to send";
            this.variables.add(defaultPlaceholder);
        }
    }

    public static class Runner implements AgentToolRunner {
        private final Params params;
        private final String projectKey;
        private final AuthCtx authCtx;

        public Runner(AuthCtx authCtx, String projectKey, Params p) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.params = p;
        }

        @Override
        public void init() throws IOException {
            // Lets Spring autowire this runner; the services that run uses are fetched with
            // SpringUtils.getBean inside run.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public AgentToolOutput run(AgentToolInput input) throws Exception {
            // The guard skips redaction and serialization when debug logging is off. The input is
            // redacted with the LLM input config before it is logged.
            if (logger.isDebugEnabled()) {
                JsonObject loggableInput = JSONRedactor.redactObject(input, LLMClient.inputRedactionConfig());
                logger.debug("Reporter tool reporting with input " + JSON.log(loggableInput));
            }

            final IntegrationDirectUseEvent idue = new IntegrationDirectUseEvent();

            idue.projectKey = this.projectKey;
            final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            final VariablesContext vc = variablesService.getForProjectAndUserLogin(projectKey, this.authCtx);
            idue.lookup = new VariableLookup();

            // A top-level "message" argument, outside "parameters", is put into the lookup first;
            // the variables resolved below are added after it.
            if (safeHasArgument(input, "message")) {
                idue.lookup.addVariable("message", safeReadStringArgument(input, "message"));
            }

            // parameters is null when the model sent none. The resolver then gets the configured
            // variable definitions, those arguments, the call context and the project and user
            // variables held in vc.
            JsonObject parameters = safeHasArgument(input, "parameters") ? safeReadObjectArgument(input, "parameters") : null;
            final AgentToolVariableResolver variableResolver = new AgentToolVariableResolver();
            final AgentToolVariableResolutionResult resolvedVariables = variableResolver.resolve(this.params.variables, parameters, input.context, vc);
            resolvedVariables.resolvedVariables.forEach(idue.lookup::addVariable);

            // The sender is built for the configured integration with the runner's auth context,
            // and it handles the event. The InfoMessages it collects are not read, and an
            // exception thrown here ends run without an output.
            IntegrationHooksRegistry
                .buildSender(this.authCtx, this.params.integration, new IntegrationMeta.PermissionCheckContext(true))
                .handleEvent(idue, new InfoMessage.InfoMessages());

            logger.debug("Reporter tool done");

            // Reaching this point always yields {"status":"ok"}; the output carries no detail of
            // the sent message.
            AgentToolOutput ret = new AgentToolOutput();
            ret.output = JF.obj()
                    .with("status", "ok")
                    .get();
            return ret;
        }

        @Override
        public void close() throws Exception {
        }
    }

    /**
     * Used by Runner for its debug traces.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.report");

}
