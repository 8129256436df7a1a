/*
 * Describes the "GenerateArtifact" agent tool through the static META object. META reads a copy of
 * the tool's Params to report a managed-folder dependency for DOCX templates. It also builds the
 * descriptor shown to the LLM, whose 'parameters' schema lists the TOOL_INPUT variables, and a
 * sample query built from the same variables. Execution is handed to GenerateArtifactToolRunner.
 * Params, TemplateType and OutputFormat are the settings that both META and the runner read.
 */
package com.daltetra.dip.agents.tools.generateartifact;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableDefinition;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.JF;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GenerateArtifactTool {
	public static final AgentToolMeta META = new AgentToolMeta(true) {
		@Override
		public String getType() {
			return "GenerateArtifact";
		}

		@Override
		public Class<? extends AgentToolParams> paramsClass() {
			return Params.class;
		}

		@Override
		public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
			List<SavedModel.AgentDependency> deps = new ArrayList<>();
			Params p = tool.getParamsCopyAs(Params.class);
			if (p == null) {
				return deps;
			}
			// Only a DOCX_JINJA template with a non-blank folder reference adds a dependency,
			// because a JINJA template is stored inline in the settings.
			if (p.templateType == TemplateType.DOCX_JINJA && StringUtils.isNotBlank(p.templateManagedFolderRef)) {
				deps.add(new SavedModel.AgentDependency(ITaggingService.TaggableType.MANAGED_FOLDER, p.templateManagedFolderRef));
			}
			return deps;
		}

		@Override
		public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) {
			// This method must run outside any attached transaction, and the assertion enforces
			// that.
			TransactionContext.assertNoAttachedTransaction();

			Params p = tool.getParamsCopyAs(Params.class);
			// Missing settings fall back to defaults, so the schema still has an empty
			// 'parameters' object.
			if (p == null) {
				p = new Params();
			}

			ToolDescriptor td = new ToolDescriptor(tool.name);
			td.description = "Generates an artifact by rendering a document template.";
			td.description += " Template and output configuration is defined in tool settings.";
			td.description += " Provide only template variable values in 'parameters'.";
			td.description += " If configured for PDF output, the generated file is attached as an artifact.";
			if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
				td.description += "\n\n" + tool.additionalDescriptionForLLM;
			}
			td.inputSchema = JsonSchema.newObject("https://vendor.example/agents/tools/generate-artifact/input", "Generate an artifact");
			JsonSchemaElement parameters = JsonSchemaElement.object("Parameters");
			List<AgentToolVariableDefinition> variables = p.variables != null ? p.variables : List.of();
			// Build parameters schema from template variables
			for (AgentToolVariableDefinition variable : variables) {
				// Only variables whose sourceType is TOOL_INPUT and whose id is non-blank are
				// offered to the LLM; other source types are resolved by the runner itself.
				if (variable.sourceType != AgentToolVariableDefinition.SourceType.TOOL_INPUT || StringUtils.isBlank(variable.id)) {
					continue;
				}
				// Every property is typed as a string. For example, id "customer" with no
				// description becomes the property customer with the description "Value for
				// customer".
				String description = StringUtils.isNotBlank(variable.toolInputDescription) ? variable.toolInputDescription : "Value for " + variable.id;
				parameters.properties.put(variable.id, JsonSchemaElement.string(description));
			}
			// The resulting input shape is {"parameters": {"customer": "...", ...}}.
			td.inputSchema.properties.put("parameters", parameters);
			return td;
		}

		@Override
		public JsonObject loadSampleQuery(AuthCtx authCtx, String projectKey, AgentTool tool) {
			Params p = tool.getParamsCopyAs(Params.class);
			if (p == null) {
				p = new Params();
			}
			JsonObject parameters = new JsonObject();
			List<AgentToolVariableDefinition> variables = p.variables != null ? p.variables : List.of();
			// This uses the same filter as the schema, with each variable's description as its
			// placeholder value, so the sample matches the descriptor key for key.
			for (AgentToolVariableDefinition variable : variables) {
				if (variable.sourceType != AgentToolVariableDefinition.SourceType.TOOL_INPUT || StringUtils.isBlank(variable.id)) {
					continue;
				}
				String description = StringUtils.isNotBlank(variable.toolInputDescription) ? variable.toolInputDescription : "Value for " + variable.id;
				parameters.addProperty(variable.id, description);
			}
			return JF.obj().with("parameters", parameters).get();
		}

		@Override
		public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
			TransactionContext.assertNoAttachedTransaction();
			TranslationService ts = SpringUtils.getBean(TranslationService.class);

			// Each prompt has a fallback English text in case no translation is found for its key.
			return new ToolCallDescription(ts.translate("AGENT_TOOLS.GENERATE_ARTIFACT.CONFIRM_GENERATE", "I'm about to call the generate artifact tool to create an artifact.") + " " + ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?"));
		}

		@Override
		public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) {
			// The cast requires the caller's authCtx to be a DSSAuthCtx; any other AuthCtx throws
			// ClassCastException.
			return new GenerateArtifactToolRunner((DSSAuthCtx) authCtx, projectKey, tool);
		}
	};

	/**
	 * Field defaults are JINJA and TEXT. The runner uses template for JINJA, and
	 * templateManagedFolderRef with templateFilePath for DOCX_JINJA. outputFilename and
	 * templateFilePath may contain {{name}} placeholders.
	 */
	public static class Params implements AgentToolParams {
		public TemplateType templateType = TemplateType.JINJA;
		public OutputFormat outputFormat = OutputFormat.TEXT;
		public String template;
		public String templateManagedFolderRef;
		public String templateFilePath;
		public String outputFilename;
		public List<AgentToolVariableDefinition> variables = new ArrayList<>();
	}

	/**
	 * The runner maps these by name onto DocumentTemplatingInput.TemplateType, so every constant
	 * needs a same-named counterpart there.
	 */
	public static enum TemplateType {
		JINJA,
		DOCX_JINJA
	}

	/**
	 * MARKDOWN is rendered as TEXT by the runner; the other constants are mapped by name onto
	 * DocumentTemplatingInput.OutputFormat.
	 */
	public static enum OutputFormat {
		TEXT,
		MARKDOWN,
		DOCX,
		PDF
	}
}
