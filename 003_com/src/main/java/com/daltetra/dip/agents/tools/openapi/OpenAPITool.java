/*
 * Turns a stored OpenAPI spec into an agent tool with one subtool per operation, and runs those
 * operations as HTTP calls. refreshPersistedSubtools parses the spec and stores the chosen
 * operations in Params, with each newly loaded subtool switched on. META exposes the tool type and
 * creates a Runner. The Runner's init must run before getDescriptor, getToolCallDescription or
 * run, because it indexes the persisted subtools by name and wires the connection services. For
 * each call, the Runner merges path, query, header and body inputs into one schema with unique
 * property names, maps the model's arguments back to where they belong, sends the request through
 * the configured OpenAPI connection and wraps the status and body in a JSON output.
 */
package com.daltetra.dip.agents.tools.openapi;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.ToolAuthCtxResolver;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.OpenAPIConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.UriUtils;

public class OpenAPITool {
  private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.openapi");
  private static final long BYTES_PER_KIB = 1024L;
  private static final long BYTES_PER_MIB = 1024L * 1024L;
  /**
   * Anchored and case-insensitive, so "HOST" is blocked but "X-Host" is not; these names are
   * rejected both when a subtool is validated and again when a request is built.
   */
  private static final Pattern BLOCKED_HEADER_NAME_PATTERN = Pattern.compile("^(?:host|origin|referer)$", Pattern.CASE_INSENSITIVE);

  static boolean isBlockedHeaderName(String headerName) {
    return headerName != null && BLOCKED_HEADER_NAME_PATTERN.matcher(headerName).matches();
  }

  /**
   * Replaces every character outside letters, digits and underscore, so "list-pets.v2" becomes
   * "list_pets_v2"; validateSubtool uses this to reject any stored name that would change.
   */
  static String sanitiseSubtoolName(String name) {
    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }

  /**
   * Lightweight listing entry returned by getParsedSubtoolsFromSpec, carrying only the identifying
   * and descriptive fields of an operation and none of its inputs.
   */
  public static class ParsedOpenAPISubtool {
    public String operationKey;
    public String subtoolName;
    public String method;
    public String pathTemplate;
    public String summary;
    public String description;
    public List<String> tags;
  }

  /**
   * Stored form of one operation. It is kept in Params so the Runner can build schemas and
   * requests without parsing the spec again.
   */
  public static class PersistedOpenAPISubtool {
    public String operationKey;
    public String subtoolName;
    public String method;
    public String pathTemplate;
    public String summary;
    public String description;
    public List<String> tags;
    public List<String> pathVariableNames = new ArrayList<>();
    public List<OpenAPIDef.OpenAPIParameterSpec> parameters = new ArrayList<>();
    public OpenAPIDef.OpenAPIResolvedSchema requestBody;
    /**
     * Keyed by "location:sourceName" (for example "query:limit"), as built by
     * buildInputOverrideKey; each entry may replace a parameter description or hide an optional
     * input.
     */
    public HashMap<String, OpenAPIInputOverride> inputOverrides = new HashMap<>();
  }

  public enum OpenAPIInputVisibility {
    EXPOSED,
    OMITTED
  }

  public static class OpenAPIInputOverride {
    public String description;
    public OpenAPIInputVisibility visibility = OpenAPIInputVisibility.EXPOSED;
  }

  public enum SpecSource {
    URL, UPLOAD, MANUAL
  }

  public enum SpecFormat {
    JSON, YAML
  }

  /**
   * Tool configuration that is copied out of and written back into the AgentTool.
   */
  public static class Params implements AgentToolParams {
    public String openAPIConnection;
    public String specContent;
    public SpecSource specSource;
    public String url;
    public SpecFormat specFormat;
    public ToolAuthCtxResolver.InteractionUserMode openAPIInteractionUserMode = ToolAuthCtxResolver.InteractionUserMode.AS_TOOL_RUNNER;
    @NotNull
    public HashMap<String, Boolean> subtoolsStateOverride = new HashMap<>();
    /**
     * Keyed by operation key, and the insertion order decides the order in which subtools appear
     * in the descriptor.
     */
    public LinkedHashMap<String, PersistedOpenAPISubtool> persistedSubtools = new LinkedHashMap<>();
  }

  /**
   * Prefixes a missing leading slash and maps a blank path to "/", so ("get", "pets") gives "get
   * /pets" and ("get", "") gives "get /"; the method is kept as given.
   */
  public static String buildOperationKey(String method, String pathTemplate) {
    String normalizedPath = StringUtils.isBlank(pathTemplate) ? "/" : pathTemplate.startsWith("/") ? pathTemplate : "/" + pathTemplate;
    return method + " " + normalizedPath;
  }

  /**
   * A null selection loads every parsed operation, while a non-null selection keeps only matching
   * keys and must match at least one. Results are merged into the existing persisted map, so an
   * operation with the same key is replaced and the others stay.
   */
  public static void refreshPersistedSubtools(AgentTool tool, Set<String> selectedOperationKeys) {
    Params params = tool.getParamsCopyAs(Params.class);
    if (params == null) {
      throw new IllegalArgumentException("OpenAPI tool parameters are missing.");
    }
    if (StringUtils.isBlank(params.specContent)) {
      throw new IllegalArgumentException("OpenAPI spec has not been loaded yet.");
    }

    LinkedHashMap<String, PersistedOpenAPISubtool> persistedSubtools = new LinkedHashMap<>();
    for (OpenAPIDef.OpenAPIOperationSpec operation : OpenAPIParser.parseOperations(params.specContent)) {
      if (selectedOperationKeys != null && !selectedOperationKeys.contains(operation.operationKey)) {
        continue;
      }
      PersistedOpenAPISubtool persisted = new PersistedOpenAPISubtool();
      persisted.operationKey = operation.operationKey;
      persisted.subtoolName = operation.subtoolName;
      persisted.method = operation.method;
      persisted.pathTemplate = operation.pathTemplate;
      persisted.summary = operation.summary;
      persisted.tags = operation.tags;
      persisted.description = operation.description;
      persisted.pathVariableNames = new ArrayList<>(operation.pathVariableNames);
      persisted.parameters = new ArrayList<>(operation.parameters);
      persisted.requestBody = operation.requestBody;
      persistedSubtools.put(persisted.operationKey, persisted);
    }
    if (selectedOperationKeys != null && persistedSubtools.isEmpty()) {
      throw new IllegalArgumentException("Select at least one OpenAPI operation to load.");
    }

    params.persistedSubtools.putAll(persistedSubtools);
    Set<String> keptSubtoolNames = new HashSet<>();
    for (PersistedOpenAPISubtool subtool : persistedSubtools.values()) {
      params.subtoolsStateOverride.put(subtool.subtoolName, true);
    }
    for (PersistedOpenAPISubtool subtool : params.persistedSubtools.values()) {
      keptSubtoolNames.add(subtool.subtoolName);
    }
    params.subtoolsStateOverride.entrySet().removeIf(entry -> !keptSubtoolNames.contains(entry.getKey()));
    // params is a copy, so the changes take effect only once they are written back here.
    tool.setParams(params);
  }

  /**
   * Parses the spec freshly on each call without touching persisted state, so it can list every
   * operation available for selection.
   */
  public static LinkedHashMap<String, ParsedOpenAPISubtool> getParsedSubtoolsFromSpec(Params params) {
    if (params == null) {
      throw new IllegalArgumentException("OpenAPI tool parameters are missing.");
    }
    if (StringUtils.isBlank(params.specContent)) {
      throw new IllegalArgumentException("OpenAPI spec has not been loaded yet. Refresh spec first.");
    }
    LinkedHashMap<String, ParsedOpenAPISubtool> parsedSubtools = new LinkedHashMap<>();
    for (OpenAPIDef.OpenAPIOperationSpec operation : OpenAPIParser.parseOperations(params.specContent)) {
      ParsedOpenAPISubtool parsed = new ParsedOpenAPISubtool();
      parsed.operationKey = operation.operationKey;
      parsed.subtoolName = operation.subtoolName;
      parsed.method = operation.method;
      parsed.pathTemplate = operation.pathTemplate;
      parsed.summary = operation.summary;
      parsed.tags = operation.tags;
      parsed.description = operation.description;
      parsedSubtools.put(parsed.operationKey, parsed);
    }
    return parsedSubtools;
  }

  /**
   * The false argument goes to the AgentToolMeta constructor; its meaning is defined there.
   */
  public static final AgentToolMeta META = new AgentToolMeta(false) {

    @Override
    public String getType() {
      return "OpenAPITool";
    }

    @Override
    public Class<? extends AgentToolParams> paramsClass() {
      return Params.class;
    }

    @Override
    public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
      return new ArrayList<>();
    }

    // Reports at most one connection name: the configured OpenAPI connection, or an empty set when
    // none is set.
    @Override
    public Set<String> listConnectionNames(AgentTool tool) {
      Params p = tool.getParamsCopyAs(Params.class);
      if (p != null && !StringUtils.isBlank(p.openAPIConnection)) {
        return Set.of(p.openAPIConnection);
      }
      return Set.of();
    }

    @Override
    public boolean remapConnections(AgentTool tool, Map<String, String> replacements) {
      Params p = tool.getParamsCopyAs(Params.class);
      if (p != null && !StringUtils.isBlank(p.openAPIConnection)) {
        String newConnection = replacements.get(p.openAPIConnection);
        if (newConnection == null) {
          return false;
        }
        p.openAPIConnection = newConnection;
        tool.setParams(p);
        return true;
      }
      return false;
    }

    @Override
    public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws Exception {
      TransactionContext.assertNoAttachedTransaction();
      try (Runner runner = new Runner(authCtx, tool)) {
        runner.init();
        return runner.getDescriptor();
      }
    }

    @Override
    public AgentToolMeta.ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) throws Exception {
      TransactionContext.assertNoAttachedTransaction();
      try (Runner runner = new Runner(authCtx, tool)) {
        runner.init();
        return runner.getToolCallDescription(input);
      }
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) {
      return new Runner(authCtx, tool);
    }
  };

  /**
   * Per-use executor. The DAO and ticket fields are filled by the autowire call in init only when
   * a connection is configured, and performHttpCall refuses to run without one, so they are set
   * whenever it reaches them.
   */
  public static class Runner implements AgentToolRunner {
    private final AuthCtx authCtx;
    private final AgentTool tool;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private APITicketService apiTicketService;
    private Params params;
    private List<PersistedOpenAPISubtool> persistedSubtools;
    private HashMap<String, PersistedOpenAPISubtool> subtoolsByName;

    /**
     * Apache's base class has no fixed verb, so this subclass lets any OpenAPI method string,
     * including ones with a body, be sent with an entity.
     */
    private static class OpenAPIHttpRequest extends HttpEntityEnclosingRequestBase {
      private final String method;

      OpenAPIHttpRequest(String method, URI uri) {
        this.method = method;
        setURI(uri);
      }

      @Override
      public String getMethod() {
        return method;
      }
    }

    public Runner(AuthCtx authCtx, AgentTool tool) {
      this.authCtx = authCtx;
      this.tool = tool;
    }

    @Override
    public void init() throws Exception {
      this.params = tool.getParamsCopyAs(Params.class);
      if (this.params == null) {
        throw new IllegalArgumentException("OpenAPI tool parameters are missing.");
      }
      if (this.params.persistedSubtools == null || this.params.persistedSubtools.isEmpty()) {
        throw new IllegalArgumentException("OpenAPI methods have not been loaded yet. Load tools first.");
      }
      this.persistedSubtools = new ArrayList<>(this.params.persistedSubtools.values());
      this.subtoolsByName = new HashMap<>();
      for (PersistedOpenAPISubtool subtool : this.persistedSubtools) {
        validateSubtool(subtool);
        if (this.subtoolsByName.containsKey(subtool.subtoolName)) {
          throw new IllegalArgumentException("Duplicate OpenAPI subtool name: " + subtool.subtoolName);
        }
        this.subtoolsByName.put(subtool.subtoolName, subtool);
      }
      if (StringUtils.isBlank(this.params.openAPIConnection)) {
        return;
      }
      SpringUtils.getInstance().autowire(this);
      DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, this.params.openAPIConnection);
      if (!(c instanceof OpenAPIConnection connection)) {
        throw new IllegalArgumentException("Invalid connection type for OpenAPI tool: " + c.getType());
      }
    }

    @Override
    public AgentToolOutput run(AgentToolInput input) throws Exception {
      return performHttpCall(input);
    }

    @Override
    public void close() {
    }

    /**
     * For each subtool, the description reads like "GET /pets/{id} - summary - description", and
     * the description part is skipped when it is blank or equal to the summary. Two schemas are
     * built: one for editing with every input, and one for the model without hidden optional
     * inputs.
     */
    public AgentToolMeta.ToolDescriptor getDescriptor() {
      AgentToolMeta.ToolDescriptor descriptor = new AgentToolMeta.ToolDescriptor(tool.name);
      descriptor.multiple = true;
      descriptor.description = "";
      if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
        descriptor.description = tool.additionalDescriptionForLLM;
      }
      descriptor.subtools = new ArrayList<>();

      for (PersistedOpenAPISubtool subtool : persistedSubtools) {
        AgentToolMeta.SubtoolDescriptor st = new AgentToolMeta.SubtoolDescriptor();
        st.name = subtool.subtoolName;
        StringBuilder description = new StringBuilder(subtool.method).append(" ").append(subtool.pathTemplate);
        if (StringUtils.isNotBlank(subtool.summary)) {
          description.append(" - ").append(subtool.summary);
        }
        if (StringUtils.isNotBlank(subtool.description) && !StringUtils.equals(subtool.description, subtool.summary)) {
          description.append(" - ").append(subtool.description);
        }
        st.description = description.toString();
        // The property-to-override-key map comes from the full, unhidden list, so the editor can
        // address every input, including hidden ones.
        List<FlatInputParameter> flatInputParametersForEditing = buildFlatInputParameters(subtool, false);
        st.inputSchemaForEditing = buildInputSchema(subtool, flatInputParametersForEditing);
        st.inputSchemaPropertyToOverrideKey = new LinkedHashMap<>();
        for (FlatInputParameter parameter : flatInputParametersForEditing) {
          st.inputSchemaPropertyToOverrideKey.put(parameter.exposedName, parameter.overrideKey);
        }
        omitHiddenFlatInputParameters(subtool, flatInputParametersForEditing);
        // Names are reassigned after hiding, so they can differ from the editing names. For
        // example, path "id" and query "id" are exposed as "path_id" and "query_id", but if the
        // query one is hidden the model sees just "id". buildHttpRequest repeats this same order,
        // so arguments line up with the model schema.
        assignInputSchemaPropertyNames(flatInputParametersForEditing);
        st.inputSchema = buildInputSchema(subtool, flatInputParametersForEditing);
        st.enabled = params.subtoolsStateOverride.getOrDefault(st.name, false);
        descriptor.subtools.add(st);
      }
      return descriptor;
    }

    /**
     * One tool input tied to its source location ("path", "query", "header" or "body") and
     * original name, plus the unique property name exposed in the schema.
     */
    private static class FlatInputParameter {
      String location;
      String sourceName;
      String exposedName;
      String overrideKey;
      JsonSchemaElement schema;
      boolean required;

      FlatInputParameter(String location, String sourceName, JsonSchemaElement schema, boolean required) {
        this.location = location;
        this.sourceName = sourceName;
        this.overrideKey = buildInputOverrideKey(location, sourceName);
        // The schema is deep-copied because override descriptions are written onto it, and writing
        // into the persisted parameter schema would change stored state.
        this.schema = copySchemaElement(schema);
        this.required = required;
      }
    }

    /**
     * Properties appear in list order, and each required input is added to the schema's required
     * list under its exposed name.
     */
    private JsonSchema buildInputSchema(PersistedOpenAPISubtool subtool, List<FlatInputParameter> flatInputParameters) {
      JsonSchema inputSchema = JsonSchema.newObject(
          "https://daltetra.com/agents/tools/openapi/" + subtool.subtoolName + "/input",
          "Input for OpenAPI operation " + subtool.method + " " + subtool.pathTemplate);

      for (FlatInputParameter parameter : flatInputParameters) {
        inputSchema.properties.put(parameter.exposedName, parameter.schema);
        if (parameter.required) {
          inputSchema.withRequired(parameter.exposedName);
        }
      }
      return inputSchema;
    }

    /**
     * Applies override descriptions to the copied schemas. A required input marked OMITTED is
     * switched back to EXPOSED in the stored override itself, so required inputs can never be
     * hidden. It then optionally hides the remaining omitted inputs and assigns the exposed names.
     */
    private List<FlatInputParameter> buildFlatInputParameters(PersistedOpenAPISubtool subtool, boolean omitHidden) {
      List<FlatInputParameter> parameters = buildAllFlatInputParameters(subtool);
      if (subtool.inputOverrides == null) {
        subtool.inputOverrides = new HashMap<>();
      }
      parameters.forEach(parameter -> {
        OpenAPIInputOverride override = subtool.inputOverrides.get(parameter.overrideKey);
        if (override == null) {
          return;
        }
        if (StringUtils.isNotBlank(override.description)) {
          parameter.schema.description = override.description;
        }
        if (parameter.required && override.visibility == OpenAPIInputVisibility.OMITTED) {
          override.visibility = OpenAPIInputVisibility.EXPOSED;
        }
      });
      if (omitHidden) {
        omitHiddenFlatInputParameters(subtool, parameters);
      }
      assignInputSchemaPropertyNames(parameters);
      return parameters;
    }

    private void omitHiddenFlatInputParameters(PersistedOpenAPISubtool subtool, List<FlatInputParameter> parameters) {
      parameters.removeIf(parameter -> {
        OpenAPIInputOverride override = subtool.inputOverrides.get(parameter.overrideKey);
        return !parameter.required && override != null && override.visibility == OpenAPIInputVisibility.OMITTED;
      });
    }

    /**
     * Only names used by more than one input get a location prefix. A numeric suffix from 2 upward
     * settles any clash that remains. Example: query "id", path "id" and query "query_id" give
     * counts id=2 and query_id=1, so the results are "query_id", "path_id", and then "query_id_2"
     * because "query_id" is taken.
     */
    private void assignInputSchemaPropertyNames(List<FlatInputParameter> parameters) {
      Map<String, Integer> nameCounts = new HashMap<>();
      for (FlatInputParameter parameter : parameters) {
        nameCounts.merge(parameter.sourceName, 1, Integer::sum);
      }

      Set<String> usedNames = new HashSet<>();
      for (FlatInputParameter parameter : parameters) {
        String baseName = nameCounts.get(parameter.sourceName) > 1 ? locationPrefix(parameter.location) + parameter.sourceName : parameter.sourceName;
        parameter.exposedName = baseName;
        int suffix = 2;
        while (!usedNames.add(parameter.exposedName)) {
          parameter.exposedName = baseName + "_" + suffix;
          suffix++;
        }
      }
    }

    /**
     * Declared parameters come first, then the body. An object body that qualifies as flattenable
     * becomes one input per property, and a property is required only if the body is required and
     * the property is listed in the schema's required set. Any other body becomes a single input
     * named "body".
     */
    private List<FlatInputParameter> buildAllFlatInputParameters(PersistedOpenAPISubtool subtool) {
      List<FlatInputParameter> parameters = new ArrayList<>();

      for (OpenAPIDef.OpenAPIParameterSpec parameter : subtool.parameters) {
        parameters.add(new FlatInputParameter(parameter.in, parameter.name, parameter.schema, parameter.required));
      }

      OpenAPIDef.OpenAPIResolvedSchema requestBody = subtool.requestBody;
      if (requestBody != null && requestBody.schema != null) {
        JsonSchemaElement bodySchema = requestBody.schema;
        if (isFlattenableObjectBody(subtool)) {
          Set<String> requiredBodyFields = bodySchema.required == null ? Set.of() : Set.copyOf(bodySchema.required);
          for (Map.Entry<String, JsonSchemaElement> entry : bodySchema.properties.entrySet()) {
            parameters.add(new FlatInputParameter("body", entry.getKey(), entry.getValue(), requestBody.required && requiredBodyFields.contains(entry.getKey())));
          }
        } else {
          parameters.add(new FlatInputParameter("body", "body", bodySchema, requestBody.required));
        }
      }
      return parameters;
    }

    private static String buildInputOverrideKey(String location, String sourceName) {
      return location + ":" + sourceName;
    }

    /**
     * Uses the same enabled, known-name checks as performHttpCall, and returns translated
     * confirmation text, with a fallback string, showing the method, path template and subtool
     * name.
     */
    public AgentToolMeta.ToolCallDescription getToolCallDescription(AgentToolInput input) {
      if (StringUtils.isBlank(input.subtoolName)) {
        throw new IllegalArgumentException("Subtool name is required.");
      }
      if (!params.subtoolsStateOverride.getOrDefault(input.subtoolName, false)) {
        throw new IllegalArgumentException("Subtool \"" + input.subtoolName + "\" is invalid or disabled.");
      }
      PersistedOpenAPISubtool subtool = subtoolsByName.get(input.subtoolName);
      if (subtool == null) {
        throw new IllegalArgumentException("Unknown OpenAPI operation: " + input.subtoolName);
      }
      TranslationService ts = SpringUtils.getBean(TranslationService.class);
      String description = ts.translate(
          "AGENT_TOOLS.OPENAPI.CONFIRM",
          "I'm about to call the OpenAPI endpoint <b>{{method}} {{pathTemplate}}</b> using subtool <b>{{subtoolName}}</b> with the following input.",
          "method", subtool.method,
          "pathTemplate", subtool.pathTemplate,
          "subtoolName", subtool.subtoolName);
      description += "\n\n";
      description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");
      return new AgentToolMeta.ToolCallDescription(description);
    }

    /**
     * Checks run in order: connection configured, subtool named, subtool enabled, then subtool
     * known. The connection is looked up again under the identity resolved from the interaction
     * user mode, so access and server URL follow that identity rather than the runner's.
     */
    private AgentToolOutput performHttpCall(AgentToolInput input) throws Exception {
      if (StringUtils.isBlank(params.openAPIConnection)) {
        throw new IllegalArgumentException("OpenAPI connection is required to execute this tool.");
      }
      if (StringUtils.isBlank(input.subtoolName)) {
        throw new IllegalArgumentException("Subtool name is required.");
      }
      if (!params.subtoolsStateOverride.getOrDefault(input.subtoolName, false)) {
        throw new IllegalArgumentException("Subtool \"" + input.subtoolName + "\" is invalid or disabled.");
      }
      PersistedOpenAPISubtool subtool = subtoolsByName.get(input.subtoolName);
      if (subtool == null) {
        throw new IllegalArgumentException("Unknown OpenAPI operation: " + input.subtoolName);
      }
      AuthCtx openAPIInteractionAuthCtx = ToolAuthCtxResolver.resolveToolAuthCtx(this, input, params.openAPIInteractionUserMode, authCtx, apiTicketService);
      DSSConnection c = connectionsDAO.getMandatoryConnection(openAPIInteractionAuthCtx, params.openAPIConnection);
      if (!(c instanceof OpenAPIConnection connection)) {
        throw new IllegalArgumentException("Invalid connection type for OpenAPI tool: " + c.getType());
      }
      logger.info("Calling OpenAPI endpoint with mode: " + params.openAPIInteractionUserMode + " identity: " + openAPIInteractionAuthCtx.getIdentifier());
      final OpenAPIHttpRequest request;
      // Argument errors pass through unchanged; any other failure while building the request is
      // reported as an IllegalArgumentException with the root cause's message.
      try {
        request = buildHttpRequest(subtool, input, connection, openAPIInteractionAuthCtx);
      } catch (IllegalArgumentException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid OpenAPI request: " + conciseErrorMessage(e), e);
      }
      // Both the client and the response are closed on exit, and any IOException, including the
      // size-limit error from readResponseBody, is rethrown with a shorter root-cause message.
      try (OpenAPIConnection.OpenAPIClient openAPIClient = connection.getClient(openAPIInteractionAuthCtx, tool.projectKey);
          CloseableHttpResponse response = openAPIClient.execute(request)) {
        return toToolOutput(response, connection.getMaxResponseSizeKiB(openAPIInteractionAuthCtx));
      } catch (IOException e) {
        throw new IOException("OpenAPI HTTP transport failed: " + conciseErrorMessage(e), e);
      }
    }

    private OpenAPIHttpRequest buildHttpRequest(
        PersistedOpenAPISubtool subtool,
        AgentToolInput input,
        OpenAPIConnection connection,
        AuthCtx openAPIInteractionAuthCtx) throws Exception {
      // Passing true hides omitted inputs before naming, which matches the schema the model
      // received in getDescriptor.
      List<FlatInputParameter> flatInputParameters = buildFlatInputParameters(subtool, true);
      URI uri = buildURI(subtool, input, flatInputParameters, connection, openAPIInteractionAuthCtx);

      OpenAPIHttpRequest request = new OpenAPIHttpRequest(subtool.method, uri);
      // Header parameters that were hidden or left out by the model are skipped, and blocked names
      // are rejected here even though validateSubtool already checked them at init.
      request.setHeader("Accept", "application/json, text/plain, */*");

      for (OpenAPIDef.OpenAPIParameterSpec parameter : subtool.parameters) {
        if (!"header".equals(parameter.in)) {
          continue;
        }
        if (isBlockedHeaderName(parameter.name)) {
          throw new IllegalArgumentException("OpenAPI header parameter is not allowed: " + parameter.name);
        }
        FlatInputParameter flatParameter = getFlatInputParameterOrNull(flatInputParameters, parameter);
        if (flatParameter == null) {
          continue;
        }
        JsonElement value = getArgumentOrNull(input, flatParameter);
        if (value != null && !value.isJsonNull()) {
          request.setHeader(parameter.name, serializeSimpleParameter(parameter, value, false));
        }
      }

      // The body is written as JSON text. It is labelled with the spec's content type, or
      // "application/json" when that is blank, and encoded as UTF-8.
      JsonElement bodyInput = buildBodyInput(input, subtool, flatInputParameters);
      if (bodyInput != null && !bodyInput.isJsonNull()) {
        String contentType = StringUtils.isNotBlank(subtool.requestBody.contentType) ? subtool.requestBody.contentType : "application/json";
        request.setHeader("Content-Type", contentType);
        request.setEntity(new StringEntity(Objects.requireNonNull(JSON.json(bodyInput)), ContentType.create(contentType, StandardCharsets.UTF_8)));
      }
      return request;
    }

    @NotNull
    private URI buildURI(PersistedOpenAPISubtool subtool, AgentToolInput input, List<FlatInputParameter> flatInputParameters, OpenAPIConnection connection, AuthCtx openAPIInteractionAuthCtx) throws UnauthorizedException, URISyntaxException {
      String path = subtool.pathTemplate;
      for (OpenAPIDef.OpenAPIParameterSpec parameter : subtool.parameters) {
        if (!"path".equals(parameter.in)) {
          continue;
        }
        FlatInputParameter flatParameter = getFlatInputParameterOrNull(flatInputParameters, parameter);
        if (flatParameter == null) {
          continue;
        }
        JsonElement value = getArgumentOrNull(input, flatParameter);
        if (value != null && !value.isJsonNull()) {
          // Path values are percent-encoded, so "a b" becomes "a%20b", and every occurrence of the
          // placeholder is replaced.
          path = path.replace("{" + parameter.name + "}", serializeSimpleParameter(parameter, value, true));
        }
      }
      // Any placeholder still left after substitution means a path value was missing or null, so
      // the call fails before anything is sent.
      for (String pathVariable : subtool.pathVariableNames) {
        if (path.contains("{" + pathVariable + "}")) {
          throw new IllegalArgumentException("Missing path value for variable: " + pathVariable);
        }
      }
      String serverURL = connection.getResolvedServerURL(openAPIInteractionAuthCtx, tool.projectKey);
      // Ensures exactly one slash at the join: "base/" + "/pets" and "base" + "pets" both give
      // "base/pets", and "base/" + "pets" is joined as it is.
      String url = (serverURL.endsWith("/") && path.startsWith("/")) ? serverURL.substring(0, serverURL.length() - 1) + path
          : (!serverURL.endsWith("/") && !path.startsWith("/")) ? serverURL + "/" + path
          : serverURL + path;
      URIBuilder uriBuilder = new URIBuilder(url);
      for (OpenAPIDef.OpenAPIParameterSpec parameter : subtool.parameters) {
        if (!"query".equals(parameter.in)) {
          continue;
        }
        FlatInputParameter flatParameter = getFlatInputParameterOrNull(flatInputParameters, parameter);
        if (flatParameter == null) {
          continue;
        }
        JsonElement value = getArgumentOrNull(input, flatParameter);
        if (value != null && !value.isJsonNull()) {
          addQueryParameter(uriBuilder, parameter, value);
        }
      }
      return uriBuilder.build();
    }

    /**
     * When explode is unset it counts as true. With explode, ids=[1,2] becomes "ids=1&ids=2", and
     * an object {a:1} becomes a separate parameter "a=1" that drops the parameter's own name.
     * Without explode, the value is joined with commas, giving "ids=1,2". Values are added
     * unencoded and URIBuilder encodes them when it builds the URI.
     */
    static void addQueryParameter(URIBuilder uriBuilder, OpenAPIDef.OpenAPIParameterSpec parameter, JsonElement value) {
      boolean explode = parameter.explode == null || parameter.explode;
      if (explode && value.isJsonArray()) {
        value.getAsJsonArray().forEach(item -> uriBuilder.addParameter(parameter.name, scalarParameterValue(item, false)));
        return;
      }
      if (explode && value.isJsonObject()) {
        value.getAsJsonObject().entrySet().forEach(entry -> uriBuilder.addParameter(entry.getKey(), scalarParameterValue(entry.getValue(), false)));
        return;
      }
      uriBuilder.addParameter(parameter.name, serializeSimpleParameter(parameter, value, false));
    }

    /**
     * Arrays become comma-joined items. Objects become "k,v" pairs, or "k=v" pairs when explode is
     * set, since here an unset explode counts as false: {a:1,b:2} gives "a,1,b,2" or "a=1,b=2".
     * With encode, only keys and values are percent-encoded and the joining commas are not.
     */
    static String serializeSimpleParameter(OpenAPIDef.OpenAPIParameterSpec parameter, JsonElement value, boolean encode) {
      List<String> values = new ArrayList<>();
      if (value.isJsonPrimitive()) {
        values.add(scalarParameterValue(value, encode));
      } else if (value.isJsonArray()) {
        value.getAsJsonArray().forEach(item -> values.add(scalarParameterValue(item, encode)));
      } else if (value.isJsonObject()) {
        boolean explode = parameter.explode != null && parameter.explode;
        value.getAsJsonObject().entrySet().forEach(entry -> values.add((encode ? UriUtils.encode(entry.getKey(), StandardCharsets.UTF_8) : entry.getKey()) + (explode ? "=" : ",") + scalarParameterValue(entry.getValue(), encode)));
      } else {
        throw new IllegalArgumentException("Unsupported parameter value for " + parameter.name);
      }
      return String.join(",", values);
    }

    /**
     * Null becomes an empty string, and primitives use Gson's string form, so 5 gives "5" and true
     * gives "true"; a nested array or object is rejected.
     */
    private static String scalarParameterValue(JsonElement value, boolean encode) {
      if (value == null || value.isJsonNull()) {
        return "";
      }
      if (!value.isJsonPrimitive()) {
        throw new IllegalArgumentException("Nested arrays and objects are not supported in OpenAPI parameters.");
      }
      return encode ? UriUtils.encode(value.getAsString(), StandardCharsets.UTF_8) : value.getAsString();
    }

    /**
     * A non-flattened body passes the "body" argument through as it is. A flattened body is
     * rebuilt from the individual arguments, skipping null ones. Null is returned when nothing was
     * given, and in that case no entity or Content-Type is set.
     */
    private JsonElement buildBodyInput(AgentToolInput input, PersistedOpenAPISubtool subtool, List<FlatInputParameter> flatInputParameters) {
      if (subtool.requestBody == null || subtool.requestBody.schema == null) {
        return null;
      }
      if (!isFlattenableObjectBody(subtool)) {
        FlatInputParameter bodyParameter = getBodyInputParameterOrNull(flatInputParameters, "body");
        if (bodyParameter == null) {
          return null;
        }
        return getArgumentOrNull(input, bodyParameter);
      }
      JsonObject bodyObject = new JsonObject();
      boolean hasBodyValue = false;
      for (Map.Entry<String, JsonSchemaElement> entry : subtool.requestBody.schema.properties.entrySet()) {
        FlatInputParameter flatParameter = getBodyInputParameterOrNull(flatInputParameters, entry.getKey());
        if (flatParameter == null) {
          continue;
        }
        JsonElement value = getArgumentOrNull(input, flatParameter);
        if (value != null && !value.isJsonNull()) {
          bodyObject.add(entry.getKey(), value);
          hasBodyValue = true;
        }
      }
      return hasBodyValue ? bodyObject : null;
    }

    /**
     * Also fills in a missing inputOverrides map, which later code reads without null checks.
     */
    private static void validateSubtool(PersistedOpenAPISubtool subtool) {
      if (StringUtils.isBlank(subtool.subtoolName)) {
        throw new IllegalArgumentException("OpenAPI subtool name cannot be empty.");
      }
      String sanitizedName = sanitiseSubtoolName(subtool.subtoolName);
      if (!StringUtils.equals(subtool.subtoolName, sanitizedName)) {
        throw new IllegalArgumentException("OpenAPI subtool name contains unsupported characters: " + subtool.subtoolName);
      }
      for (OpenAPIDef.OpenAPIParameterSpec parameter : subtool.parameters) {
        if ("header".equals(parameter.in) && isBlockedHeaderName(parameter.name)) {
          throw new IllegalArgumentException("OpenAPI header parameter is not allowed: " + parameter.name);
        }
      }
      if (subtool.inputOverrides == null) {
        subtool.inputOverrides = new HashMap<>();
      }
    }

    /**
     * Recursive deep copy that covers nested items, properties, $defs and oneOf/anyOf branches,
     * and copies Gson values with deepCopy so no mutable JSON is shared with the source.
     */
    private static JsonSchemaElement copySchemaElement(JsonSchemaElement source) {
      if (source == null) {
        return null;
      }
      JsonSchemaElement copy = new JsonSchemaElement();
      copy.type = source.type;
      copy.description = source.description;
      copy.nullable = source.nullable;
      copy.format = source.format;
      copy.defaultValue = source.defaultValue == null ? null : source.defaultValue.deepCopy();
      if (source.examples != null) {
        copy.examples = new ArrayList<>();
        for (JsonElement example : source.examples) {
          copy.examples.add(example == null ? null : example.deepCopy());
        }
      }
      copy.minItems = source.minItems;
      copy.uniqueItems = source.uniqueItems;
      if (source.enumOptions != null) {
        copy.enumOptions = new ArrayList<>();
        for (Object enumOption : source.enumOptions) {
          copy.enumOptions.add(enumOption instanceof JsonElement jsonElement ? jsonElement.deepCopy() : enumOption);
        }
      }
      copy.$ref = source.$ref;
      if (source.oneOf != null) {
        copy.oneOf = new ArrayList<>();
        for (JsonSchemaElement element : source.oneOf) {
          copy.oneOf.add(copySchemaElement(element));
        }
      }
      if (source.anyOf != null) {
        copy.anyOf = new ArrayList<>();
        for (JsonSchemaElement element : source.anyOf) {
          copy.anyOf.add(copySchemaElement(element));
        }
      }
      copy.additionalProperties = source.additionalProperties == null ? null : source.additionalProperties.deepCopy();
      if (source.items != null) {
        copy.items = copySchemaElement(source.items);
      }
      if (source.properties != null) {
        copy.properties = new LinkedHashMap<>();
        for (Map.Entry<String, JsonSchemaElement> entry : source.properties.entrySet()) {
          copy.properties.put(entry.getKey(), copySchemaElement(entry.getValue()));
        }
      }
      copy.required = source.required == null ? null : new ArrayList<>(source.required);
      if (source.$defs != null) {
        copy.$defs = new LinkedHashMap<>();
        for (Map.Entry<String, JsonSchemaElement> entry : source.$defs.entrySet()) {
          copy.$defs.put(entry.getKey(), copySchemaElement(entry.getValue()));
        }
      }
      return copy;
    }

    private String locationPrefix(String location) {
      if ("header".equals(location)) {
        return "header_";
      }
      return location + "_";
    }

    /**
     * Flattening needs an object schema with at least one property, no oneOf or anyOf, and extra
     * properties explicitly forbidden. Otherwise the model could not express the whole body
     * through fixed fields, so it gets a single "body" input instead.
     */
    private boolean isFlattenableObjectBody(PersistedOpenAPISubtool subtool) {
      return subtool.requestBody != null
          && subtool.requestBody.schema != null
          &&  subtool.requestBody.schema.type == JsonSchemaElement.Type.object
          && subtool.requestBody.schema.properties != null
          && !subtool.requestBody.schema.properties.isEmpty()
          &&  subtool.requestBody.schema.oneOf == null
          &&  subtool.requestBody.schema.anyOf == null
          && doesNotAllowAdditionalProperties(subtool.requestBody.schema);
    }

    /**
     * True only for a literal boolean false; an absent additionalProperties or a schema object
     * counts as allowing extras.
     */
    private boolean doesNotAllowAdditionalProperties(JsonSchemaElement schema) {
      return schema.additionalProperties != null
          && schema.additionalProperties.isJsonPrimitive()
          && schema.additionalProperties.getAsJsonPrimitive().isBoolean()
          && !schema.additionalProperties.getAsBoolean();
    }

    /**
     * Matches on location and original name. A null result means the input was hidden and the
     * parameter is left out of the request.
     */
    private FlatInputParameter getFlatInputParameterOrNull(List<FlatInputParameter> flatInputParameters, OpenAPIDef.OpenAPIParameterSpec sourceParameter) {
      for (FlatInputParameter flatInputParameter : flatInputParameters) {
        if (sourceParameter.in.equals(flatInputParameter.location) && sourceParameter.name.equals(flatInputParameter.sourceName)) {
          return flatInputParameter;
        }
      }
      return null;
    }

    private FlatInputParameter getBodyInputParameterOrNull(List<FlatInputParameter> flatInputParameters, String sourceName) {
      for (FlatInputParameter flatInputParameter : flatInputParameters) {
        if ("body".equals(flatInputParameter.location) && sourceName.equals(flatInputParameter.sourceName)) {
          return flatInputParameter;
        }
      }
      return null;
    }

    /**
     * Looks the argument up by the exposed property name, not the spec name, so renamed inputs
     * such as "query_id" still reach the right parameter.
     */
    private JsonElement getArgumentOrNull(AgentToolInput input, FlatInputParameter parameter) {
      if (safeHasArgument(input, parameter.exposedName)) {
        return safeGetArgument(input, parameter.exposedName);
      }
      return null;
    }

    /**
     * A response with no entity is treated as an empty body.
     */
    private AgentToolOutput toToolOutput(CloseableHttpResponse response, long maxResponseSizeKiB) throws Exception {
      int statusCode = response.getStatusLine().getStatusCode();
      long maxResponseSizeBytes = getMaxResponseSizeBytes(maxResponseSizeKiB);
      String responseBody = response.getEntity() == null ? "" : new String(readResponseBody(response.getEntity(), maxResponseSizeBytes), StandardCharsets.UTF_8);
      return buildHttpToolOutput(statusCode, responseBody);
    }

    /**
     * multiplyExact throws ArithmeticException on overflow rather than wrapping around; for
     * example, 1024 KiB gives 1048576 bytes.
     */
    static long getMaxResponseSizeBytes(long configuredMaxResponseSizeKiB) {
      return Math.multiplyExact(configuredMaxResponseSizeKiB, BYTES_PER_KIB);
    }

    static byte[] readResponseBody(HttpEntity entity, long maxResponseSizeBytes) throws IOException {
      // A declared Content-Length over the limit fails before any bytes are read. An unknown
      // length (-1) passes, so the streaming count below enforces the limit as well. With a 1024
      // KiB limit, the message shows "1.00 MiB".
      if (entity.getContentLength() > maxResponseSizeBytes) {
        throw new IOException(String.format(
            "OpenAPI response is too large to be processed safely: response size exceeds the configured limit of %.2f MiB. Reduce the response size or increase %s.",
            maxResponseSizeBytes / (double) BYTES_PER_MIB,
            "dku.agents.tools.openapi.maxResponseSizeKiB"));
      }
      try (InputStream input = entity.getContent();
           ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(maxResponseSizeBytes, 8192))) {
        byte[] buffer = new byte[8192];
        long totalBytes = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          totalBytes += read;
          if (totalBytes > maxResponseSizeBytes) {
            throw new IOException(String.format(
                "OpenAPI response is too large to be processed safely: response size exceeds the configured limit of %.2f MiB. Reduce the response size or increase %s.",
                maxResponseSizeBytes / (double) BYTES_PER_MIB,
                "dku.agents.tools.openapi.maxResponseSizeKiB"));
          }
          output.write(buffer, 0, read);
        }
        return output.toByteArray();
      }
    }

    static AgentToolOutput buildHttpToolOutput(int statusCode, String responseBody) {
      JsonObject responseObject = new JsonObject();
      responseObject.addProperty("status", statusCode);
      responseObject.add("body", parseResponseBody(responseBody));
      // Non-2xx responses are still returned rather than thrown. For example, a 404 gives
      // {"status":404,"body":...,"error":true,"message":"HTTP request failed with status 404"}.
      if (statusCode < 200 || statusCode >= 300) {
        responseObject.addProperty("error", true);
        responseObject.addProperty("message", "HTTP request failed with status " + statusCode);
      }

      AgentToolOutput output = new AgentToolOutput();
      output.output = responseObject;
      return output;
    }

    /**
     * A blank body becomes JSON null. Otherwise the trimmed text is parsed as JSON, and if parsing
     * fails or yields null, the original untrimmed text is returned as a JSON string.
     */
    private static JsonElement parseResponseBody(String responseBody) {
      if (StringUtils.isBlank(responseBody)) {
        return JsonNull.INSTANCE;
      }
      String trimmedBody = StringUtils.trim(responseBody);
      try {
        JsonElement parsed = JSON.parse(trimmedBody, JsonElement.class);
        if (parsed != null) {
          return parsed;
        }
      } catch (Exception ignored) {
        // Fall back to returning the raw body when the response is not JSON.
      }
      return new JsonPrimitive(responseBody);
    }

    /**
     * Walks to the deepest cause, guarding against a cause that points to itself, and uses its
     * class name when the message is blank. Common network failures get a readable prefix, such as
     * "Unknown host: ...".
     */
    private String conciseErrorMessage(Exception e) {
      Throwable cause = e;
      while (cause.getCause() != null && cause.getCause() != cause) {
        cause = cause.getCause();
      }
      String message = StringUtils.defaultIfBlank(cause.getMessage(), cause.getClass().getSimpleName());
      if (cause instanceof UnknownHostException) {
        return "Unknown host: " + message;
      }
      if (cause instanceof ConnectException) {
        return "Connection failed: " + message;
      }
      if (cause instanceof SocketTimeoutException) {
        return "Request timed out: " + message;
      }
      if (cause instanceof SSLException) {
        return "SSL error: " + message;
      }
      return message;
    }
  }
}
