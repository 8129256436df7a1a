/*
 * Carries out one GenerateArtifact call. It checks that the template type and output format go
 * together, then reads the 'parameters' argument and cleans up the variable definitions. Those
 * variables are resolved against the parameters, the query context and the project variables, and
 * the results feed a DocumentTemplatingInput. DocumentTemplatingService renders it to an inline
 * destination, and the result is returned both as JSON output and as an artifact. The runner keeps
 * only the auth context, project key and tool; init and close do nothing, and each run reads the
 * settings afresh.
 */
package com.daltetra.dip.agents.tools.generateartifact;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.generateartifact.GenerateArtifactTool.OutputFormat;
import com.daltetra.dip.agents.tools.generateartifact.GenerateArtifactTool.Params;
import com.daltetra.dip.agents.tools.generateartifact.GenerateArtifactTool.TemplateType;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableDefinition;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableResolutionResult;
import com.daltetra.dip.agents.tools.variables.AgentToolVariableResolver;
import com.daltetra.dip.documenttemplating.DocumentTemplatingInput;
import com.daltetra.dip.documenttemplating.DocumentTemplatingOutput;
import com.daltetra.dip.documenttemplating.DocumentTemplatingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public class GenerateArtifactToolRunner implements AgentToolRunner {
	private final AuthCtx authCtx;
	private final String projectKey;
	private final AgentTool tool;

	public GenerateArtifactToolRunner(DSSAuthCtx authCtx, String projectKey, AgentTool at) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.tool = at;
	}

	@Override
	public void init() throws Exception {
	}

	@Override
	public AgentToolOutput run(AgentToolInput input) throws Exception {
		// Settings are copied on every call; when none are set, the defaults are used.
		Params params = tool.getParamsCopyAs(Params.class);
		if (params == null) {
			params = new Params();
		}
		// Null enum fields fall back to the same defaults that Params declares.
		TemplateType templateType = params.templateType != null ? params.templateType : TemplateType.JINJA;
		OutputFormat requestedOutputFormat = params.outputFormat != null ? params.outputFormat : OutputFormat.TEXT;

		DocumentTemplatingInput renderInput = new DocumentTemplatingInput();
		// valueOf throws IllegalArgumentException if the templating service has no constant with
		// the same name.
		renderInput.templateType = DocumentTemplatingInput.TemplateType.valueOf(templateType.name());
		// Allowed pairs are JINJA with TEXT, MARKDOWN or PDF, and DOCX_JINJA with DOCX or PDF. For
		// example, JINJA with DOCX is rejected here, before any variable is resolved.
		if (templateType == TemplateType.JINJA
				&& requestedOutputFormat != OutputFormat.TEXT
				&& requestedOutputFormat != OutputFormat.MARKDOWN
				&& requestedOutputFormat != OutputFormat.PDF) {
			throw new IllegalArgumentException("For JINJA templates, outputFormat must be TEXT, MARKDOWN or PDF");
		}
		if (templateType == TemplateType.DOCX_JINJA
				&& requestedOutputFormat != OutputFormat.DOCX
				&& requestedOutputFormat != OutputFormat.PDF) {
			throw new IllegalArgumentException("For DOCX_JINJA templates, outputFormat must be DOCX or PDF");
		}
		// Markdown is rendered as plain text; the flag is kept so that buildArtifact puts the
		// content into markdownSnippet rather than textSnippet.
		boolean markdownRequested = requestedOutputFormat == OutputFormat.MARKDOWN;
		renderInput.outputFormat = markdownRequested
				? DocumentTemplatingInput.OutputFormat.TEXT
				: DocumentTemplatingInput.OutputFormat.valueOf(requestedOutputFormat.name());

		JsonObject parameters;
		// A missing or JSON-null 'parameters' becomes an empty object, while any other non-object
		// value is rejected.
		if (!safeHasArgument(input, "parameters")) {
			parameters = new JsonObject();
		} else {
			JsonElement arg = safeGetArgument(input, "parameters");
			if (arg.isJsonNull()) {
				parameters = new JsonObject();
			} else if (!arg.isJsonObject()) {
				throw new IllegalArgumentException("Tool call argument 'parameters' is not an object");
			} else {
				parameters = arg.getAsJsonObject();
			}
		}

		List<AgentToolVariableDefinition> rawVariables = params.variables != null ? params.variables : List.of();
		List<AgentToolVariableDefinition> variableDefinitions = new ArrayList<>();
		// Definitions with a null entry or blank id are skipped. The copy lets defaults be filled
		// in without changing the settings. A null sourceType counts as TOOL_INPUT, and
		// QUERY_CONTEXT without contextPath or FORMULA without expression is dropped.
		for (AgentToolVariableDefinition variable : rawVariables) {
			if (variable == null || StringUtils.isBlank(variable.id)) {
				continue;
			}
			AgentToolVariableDefinition normalizedVariable = AgentToolVariableDefinition.copyOf(variable);
			if (normalizedVariable.sourceType == null) {
				normalizedVariable.sourceType = AgentToolVariableDefinition.SourceType.TOOL_INPUT;
			}
			if ((normalizedVariable.sourceType == AgentToolVariableDefinition.SourceType.QUERY_CONTEXT && StringUtils.isBlank(normalizedVariable.contextPath))
					|| (normalizedVariable.sourceType == AgentToolVariableDefinition.SourceType.FORMULA && StringUtils.isBlank(normalizedVariable.expression))) {
				continue;
			}
			variableDefinitions.add(normalizedVariable);
		}

		// The resolver works on a copy, so the original parameters keep their structured values
		// for the later loop. For TOOL_INPUT ids, a JSON null is removed and an array or object is
		// replaced by its JSON.log string.
		JsonObject normalizedParameters = parameters.deepCopy();
		for (AgentToolVariableDefinition variable : variableDefinitions) {
			if (variable.sourceType != AgentToolVariableDefinition.SourceType.TOOL_INPUT) {
				continue;
			}
			JsonElement value = normalizedParameters.get(variable.id);
			if (value == null) {
				continue;
			}
			if (value.isJsonNull()) {
				normalizedParameters.remove(variable.id);
			} else if (!value.isJsonPrimitive()) {
				normalizedParameters.addProperty(variable.id, JSON.log(value));
			}
		}

		// The project and user variables context is passed to the resolver alongside the tool
		// input and the query context.
		VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProjectAndUserLogin(projectKey, authCtx);
		AgentToolVariableResolver variableResolver = new AgentToolVariableResolver();
		AgentToolVariableResolutionResult resolvedVariables = variableResolver.resolve(
				variableDefinitions,
				normalizedParameters,
				input.context,
				vc);
		renderInput.data = resolvedVariables.asJsonObject();
		// TOOL_INPUT values that were arrays or objects in the original parameters replace their
		// stringified forms, so the template receives the structure. For example, "items": [1,2]
		// reaches the template as an array, not as a string.
		for (AgentToolVariableDefinition variable : variableDefinitions) {
			if (variable.sourceType != AgentToolVariableDefinition.SourceType.TOOL_INPUT) {
				continue;
			}
			JsonElement value = parameters.get(variable.id);
			if (value == null || value.isJsonNull() || value.isJsonPrimitive()) {
				continue;
			}
			renderInput.data.add(variable.id, value.deepCopy());
		}
		// This lookup over the resolved values fills the {{name}} placeholders in the output
		// filename and the template path.
		VariableLookup variableLookup = resolvedVariables.asLookup();
		String requestedOutputFilename = resolveInterpolatedOptionalString(params.outputFilename, variableLookup);

		if (templateType == TemplateType.DOCX_JINJA) {
			// The folder reference is only trimmed, never interpolated. The file path is
			// interpolated and defaults to "template.docx" when it is blank.
			String templateManagedFolderRef = normalizeOptionalString(params.templateManagedFolderRef);
			String templateFilePath = resolveInterpolatedOptionalString(params.templateFilePath, variableLookup);
			if (StringUtils.isBlank(templateFilePath)) {
				templateFilePath = "template.docx";
			}
			if (StringUtils.isBlank(templateManagedFolderRef)) {
				throw new IllegalArgumentException("Field 'templateManagedFolderRef' is required and must be non-empty when templateType is DOCX_JINJA");
			}
			renderInput.templateRef = new com.daltetra.dip.docextraction.common.InputRefs.ManagedFolderDocumentRef(templateManagedFolderRef, templateFilePath);
		} else {
			// The inline template is passed untrimmed and uninterpolated; the templating service
			// renders its Jinja content.
			String template = params.template;
			if (StringUtils.isBlank(template)) {
				throw new IllegalArgumentException("Field 'template' is required and must be non-empty when templateType is JINJA");
			}
			renderInput.templateRef = new com.daltetra.dip.docextraction.common.InputRefs.InlineDocumentRef(
					template,
					com.daltetra.dip.docextraction.common.InputRefs.InlineDocumentRef.ContentType.PLAIN_TEXT);
		}

		// The destination is always inline, and buildArtifact only handles an inline documentRef.
		renderInput.destinationType = DocumentTemplatingInput.DestinationType.INLINE;
		renderInput.destinationRef = new com.daltetra.dip.docextraction.common.InputRefs.InlineDocumentRef();

		DocumentTemplatingService documentTemplatingService = SpringUtils.getBean(DocumentTemplatingService.class);
		DocumentTemplatingOutput rendered = documentTemplatingService.render(authCtx, projectKey, renderInput);

		AgentToolOutput ret = new AgentToolOutput();
		// The whole rendering result goes to the LLM as output; the artifact is an additional
		// copy.
		ret.output = JSON.toJsonObject(rendered);
		LLMClient.Artifact artifact = buildArtifact(rendered, requestedOutputFormat, markdownRequested, requestedOutputFilename);
		if (artifact != null) {
			ret.artifacts = List.of(artifact);
		}
		return ret;
	}

	/**
	 * The value is trimmed, then {{name}} placeholders are substituted from the lookup and the
	 * result is trimmed again. For example, " report_{{customer}}.pdf " with customer=Acme gives
	 * "report_Acme.pdf". StringSubstitutor leaves unknown names unchanged, and a blank result
	 * becomes null.
	 */
	private String resolveInterpolatedOptionalString(String value, VariableLookup lookup) {
		String normalized = normalizeOptionalString(value);
		if (normalized == null) {
			return null;
		}
		StringSubstitutor substitutor = new StringSubstitutor(lookup);
		substitutor.setVariablePrefix("{{");
		substitutor.setVariableSuffix("}}");
		String replaced = substitutor.replace(normalized);
		return normalizeOptionalString(replaced);
	}

	/**
	 * This returns null, so no artifact is attached, when there is no document or its reference is
	 * not inline. Plain-text content becomes a SIMPLE_DOCUMENT with a text or markdown snippet.
	 * Other content becomes DATA_INLINE, carrying base64 data and its MIME type.
	 */
	private LLMClient.Artifact buildArtifact(DocumentTemplatingOutput rendered, OutputFormat requestedOutputFormat, boolean markdownRequested, String requestedOutputFilename) {
		if (rendered == null || rendered.documentRef == null) {
			return null;
		}
		LLMClient.SourceItem artifactPart = new LLMClient.SourceItem();
		if (rendered.documentRef instanceof com.daltetra.dip.docextraction.common.InputRefs.InlineDocumentRef inlineRef) {
			if (inlineRef.contentType == com.daltetra.dip.docextraction.common.InputRefs.InlineDocumentRef.ContentType.PLAIN_TEXT) {
				artifactPart.type = "SIMPLE_DOCUMENT";
				if (markdownRequested) {
					artifactPart.markdownSnippet = inlineRef.content;
				} else {
					artifactPart.textSnippet = inlineRef.content;
				}
			} else {
				artifactPart.type = "DATA_INLINE";
				artifactPart.dataBase64 = inlineRef.content;
				artifactPart.mimeType = inlineRef.mimeType;
			}
		} else {
			return null;
		}

		String artifactName = resolveArtifactName(requestedOutputFormat, requestedOutputFilename);
		// Only data parts get a filename; the artifact itself always gets the name.
		if ("DATA_INLINE".equals(artifactPart.type)) {
			artifactPart.filename = artifactName;
		}

		LLMClient.Artifact artifact = new LLMClient.Artifact();
		artifact.type = artifactPart.type;
		artifact.name = artifactName;
		artifact.parts = List.of(artifactPart);
		return artifact;
	}

	/**
	 * An explicit filename wins as given, with no extension added. Otherwise the name follows the
	 * format, for example PDF gives "generated_document.pdf", and TEXT or any other format falls
	 * through to ".txt".
	 */
	private String resolveArtifactName(OutputFormat requestedOutputFormat, String requestedOutputFilename) {
		if (StringUtils.isNotBlank(requestedOutputFilename)) {
			return requestedOutputFilename;
		}
		if (requestedOutputFormat == OutputFormat.MARKDOWN) {
			return "generated_document.md";
		}
		if (requestedOutputFormat == OutputFormat.DOCX) {
			return "generated_document.docx";
		}
		if (requestedOutputFormat == OutputFormat.PDF) {
			return "generated_document.pdf";
		}
		return "generated_document.txt";
	}

	/**
	 * Null or whitespace-only input becomes null, and anything else is returned trimmed.
	 */
	private String normalizeOptionalString(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	@Override
	public void close() throws Exception {
	}
}
