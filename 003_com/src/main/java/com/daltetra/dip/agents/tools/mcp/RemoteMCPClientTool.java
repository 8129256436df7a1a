/*
 * Exposes a remote MCP server, reached through one named connection, as a single agent tool whose
 * subtools are the server's tools. META describes the tool type to the agent framework: its params
 * class, its one connection, how to remap it, the confirmation text, and how to build a Runner. A
 * Runner must have init() called before run() or getDescriptor(), because init() injects the
 * connections DAO and, in AS_TOOL_RUNNER mode, opens a shared MCP client that close() later
 * releases. getDescriptor lists the server's tools with normalized input schemas, and run calls
 * one enabled subtool and turns the MCP result into text, parts and image artifacts.
 */
package com.daltetra.dip.agents.tools.mcp;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.ToolAuthCtxResolver;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RemoteMCPClientTool {

    /**
     * Settings stored on the tool, read back through getParamsCopyAs by every method here.
     */
    public static class Params implements AgentToolParams {
        public String connectionName;
        /** enabled/disabled */
        public HashMap<String, Boolean> subtoolsStateOverride = new HashMap<>();
        /**
         * Read by appendImageParts through isAddAsArtifact and isSendToLLM to decide where images
         * returned by the server end up.
         */
        public AgentToolRunner.AgentToolOutputImageHandlingMode imageHandlingMode = AgentToolRunner.AgentToolOutputImageHandlingMode.ONLY_ADD_AS_ARTIFACT;
        /**
         * AS_TOOL_RUNNER uses one client opened in init with the runner's own AuthCtx. The caller
         * modes resolve an identity and open a client for each listing or call.
         */
        public ToolAuthCtxResolver.InteractionUserMode identityMode = ToolAuthCtxResolver.InteractionUserMode.AS_TOOL_RUNNER;
    }

    public static final AgentToolMeta META = new AgentToolMeta(false) {

        @Override
        public String getType() {
            return "RemoteMCPClient";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            return new ArrayList<>();
        }
        
        // Reports the single connection this tool depends on, or an empty set when no connection
        // name is configured.
        @Override
        public Set<String> listConnectionNames(AgentTool tool) {
            Params p = tool.getParamsCopyAs(Params.class);
            if (!StringUtils.isBlank(p.connectionName)) {
                return Set.of(p.connectionName);
            }
            return new HashSet<String>();
        }
      
        // Returns true only when a connection name is set and the map has a replacement for it.
        // For example, connectionName "old" with {"old": "new"} stores "new" back on the tool. A
        // blank name, or a name absent from the map, leaves the tool unchanged and returns false.
        @Override
        public boolean remapConnections(AgentTool tool, Map<String, String> replacements) {
            Params p = tool.getParamsCopyAs(Params.class);
            if (p != null && !StringUtils.isBlank(p.connectionName)) {
              String newConnection = replacements.get(p.connectionName);
              if (newConnection == null) return false;
              p.connectionName = newConnection;
              tool.setParams(p);
              return true;
            }
            return false;
        }

        // Fails fast if a transaction is attached. It then uses a short-lived Runner: init
        // followed by getDescriptor. Try-with-resources closes any shared client even when listing
        // throws.
        @Override
        public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws Exception {
            TransactionContext.assertNoAttachedTransaction();

            try (Runner runner = new Runner(authCtx, projectKey, tool)) {
                runner.init();
                return runner.getDescriptor(context);
            }
        }

        // Builds the confirmation prompt from two translated strings. The first has its
        // placeholders filled with the subtool and connection names, and it is joined to the
        // proceed question by a blank line.
        @Override
        public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
            TransactionContext.assertNoAttachedTransaction();

            Params params = tool.getParamsCopyAs(Params.class);
            TranslationService ts = (TranslationService) SpringUtils.getBean(TranslationService.class);
            String description = ts.translate("AGENT_TOOLS.MCP.CONFIRM", "I'm about to call tool <b>{{subtoolName}}</b> of remote MCP server defined in connection <b>{{connectionName}}</b> with the following input.", "subtoolName", input.subtoolName, "connectionName", params.connectionName);
            description += "\n\n";
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");
            return new ToolCallDescription(description);
        }

        // Returns an uninitialized runner; the caller must call init before using it. The
        // devKernel flag is not used.
        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) {
            return new Runner(authCtx, projectKey, tool);
        }
    };

    /**
     * Round-trips the raw schema through JSON to get a generic Gson tree. It rewrites type arrays
     * in place, then binds the result to JsonSchema. For example, {"type": ["string", "null"]}
     * becomes {"type": "string"}.
     */
    public static JsonSchema parseInputSchema(Object rawInputSchema) {
        JsonElement schemaElement = JSON.parse(JSON.json(rawInputSchema), JsonElement.class);
        normalizeSchemaTypes(schemaElement);
        return JSON.parse(JSON.json(schemaElement), JsonSchema.class);
    }

    /**
     * Recursive and mutating: it descends into every array element and every object value, so
     * schemas nested under properties, items and similar keys are normalized too. Nulls and
     * primitives stop the recursion.
     */
    private static void normalizeSchemaTypes(JsonElement node) {
        if (node == null || node.isJsonNull()) {
            return;
        }
        if (node.isJsonArray()) {
            for (JsonElement item : node.getAsJsonArray()) {
                normalizeSchemaTypes(item);
            }
            return;
        }
        if (!node.isJsonObject()) {
            return;
        }

        JsonObject object = node.getAsJsonObject();
        JsonElement typeElement = object.get("type");
        // Picks the first string entry other than "null", falling back to the first "null" entry.
        // Traces: ["null", "integer"] gives "integer", ["null"] gives "null", and [1, 2] has no
        // string entry, so the array is left as is. An empty array is never touched.
        if (typeElement instanceof JsonArray typeArray && !typeArray.isEmpty()) {
            JsonPrimitive chosenType = null;
            for (JsonElement candidate : typeArray) {
                if (!(candidate instanceof JsonPrimitive primitive) || !primitive.isString()) {
                    continue;
                }

                if (!"null".equals(primitive.getAsString())) {
                    chosenType = primitive;
                    break;
                }
                // Reached only for "null" entries, so only the first one is kept as a fallback and
                // the loop keeps looking for a real type.
                if (chosenType == null) {
                    chosenType = primitive;
                }
            }
            // Replacing the value happens before the recursion below. The new primitive "type"
            // value is simply skipped when the entries are walked.
            if (chosenType != null) {
                object.addProperty("type", chosenType.getAsString());
            }
        }

        for (var entry : object.entrySet()) {
            normalizeSchemaTypes(entry.getValue());
        }
    }

    public static class Runner implements AgentToolRunner {

        /**
         * Identity, project and tool captured at construction. Every later connection lookup and
         * client uses them.
         */
        private final AuthCtx authCtx;
        private final String projectKey;
        private final AgentTool tool;
        // only set when the tool runs as the tool runner identity
        private RemoteMCPConnection.RemoteMCPClient globalMCPClient;

        /**
         * Filled by SpringUtils autowiring in init(), not by the constructor, so it is null until
         * init() runs.
         */
        @Autowired
        private ConnectionsDAO connectionsDAO;

        public Runner(AuthCtx authCtx, String projectKey, AgentTool tool) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.tool = tool;
        }
        
        /**
         * Depending on the mode, an image can land in both lists, in one, or in neither. IGNORE
         * only logs, which means a response made only of images can leave no parts at all.
         */
        private void appendImageParts(Params params,
                                     ArrayList<LLMClient.ToolOutputPart> parts,
                                     ArrayList<LLMClient.SourceItem> artifactParts,
                                     String dataBase64,
                                     String mimeType) {
            if (params.imageHandlingMode.isAddAsArtifact()) {
                LLMClient.SourceItem artifactPart = new LLMClient.SourceItem();
                artifactPart.type = "DATA_INLINE";
                artifactPart.dataBase64 = dataBase64;
                artifactPart.mimeType = mimeType;
                artifactParts.add(artifactPart);
            }
            if (params.imageHandlingMode.isSendToLLM()) {
                LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                part.withInlineImage(dataBase64, mimeType);
                parts.add(part);
            }
            if (params.imageHandlingMode == AgentToolOutputImageHandlingMode.IGNORE) {
                logger.debug("Ignoring image part as requested by imageHandlingMode");
            }
        }

        @Override
        public void init() throws Exception {
            // Must come first, since connectionsDAO is used just below and in every caller-mode
            // path.
            SpringUtils.getInstance().autowire(this);

            Params params = tool.getParamsCopyAs(Params.class);

            if (params.identityMode == ToolAuthCtxResolver.InteractionUserMode.AS_TOOL_RUNNER) {
                // The connection is looked up with the runner's AuthCtx. A connection of any other
                // type is rejected before a client is opened.
                DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, params.connectionName);
                if (!(c instanceof RemoteMCPConnection)) {
                    throw new IllegalArgumentException("Invalid connection type for remote MCP tool: " + c.getType());
                }
                RemoteMCPConnection connection = (RemoteMCPConnection) c;
                globalMCPClient = connection.getMCPClient(authCtx, projectKey);
            } else {
                globalMCPClient = null;
            }
        }

        @Override
        public AgentToolOutput run(AgentToolInput input) throws Exception {
            logger.debug("Running with input " + JSON.log(input));

            // Checked before anything else, so no connection or client work is done for a missing
            // subtool name.
            if (StringUtils.isBlank(input.subtoolName)) {
                throw new IllegalArgumentException("Subtool name is required, please set the name of the subtool to use in the 'subtoolName' field.");
            }
            Params params = tool.getParamsCopyAs(Params.class);
            // getOrDefault with false makes unknown names and explicitly disabled names fail the
            // same way.
            if (!params.subtoolsStateOverride.getOrDefault(input.subtoolName, false)) {
                throw new IllegalArgumentException("Subtool \"" + input.subtoolName + "\" is invalid or disabled");
            }
            
            // call the tool with the client matching the identity mode
            McpSchema.CallToolResult result;
            switch (params.identityMode) {
                case AS_TOOL_RUNNER:
                    // reuse global MCP client
                    logger.infoV("Performing MCP tool with identityMode=%s identity=%s", params.identityMode, authCtx.getIdentifier());
                    // Relies on init() having set the shared client in this mode.
                    result = globalMCPClient.callTool(input);
                    break;
                case AS_CALLER_IF_AVAILABLE:
                case AS_CALLER:
                    assert globalMCPClient == null;
                    // The identity is resolved per call from the input. The connection is fetched
                    // with that identity, so access rules apply to it, and the client opened for
                    // it is closed by try-with-resources right after the single call.
                    AuthCtx authCtxToUse = ToolAuthCtxResolver.resolveToolAuthCtx(this, input, params.identityMode, authCtx, SpringUtils.getBean(APITicketService.class));
                    logger.infoV("Performing MCP tool with identityMode=%s identity=%s", params.identityMode, authCtxToUse.getIdentifier());

                    DSSConnection c = connectionsDAO.getMandatoryConnection(authCtxToUse, params.connectionName);
                    if (!(c instanceof RemoteMCPConnection)) {
                        throw new IllegalArgumentException("Invalid connection type for remote MCP tool: " + c.getType());
                    }
                    try (RemoteMCPConnection.RemoteMCPClient client = ((RemoteMCPConnection) c).getMCPClient(authCtxToUse, projectKey)) {
                        result = client.callTool(input);
                    }
                    break;
                default:
                    // Any identity mode other than the three handled ends in an error instead of a
                    // silent fallback.
                    throw new IncompatibleClassChangeError();
            }

            McpSchema.CallToolResult result_final = result;

            ArrayList<LLMClient.ToolOutputPart> parts = new ArrayList<>();
            ArrayList<LLMClient.SourceItem> artifactParts = new ArrayList<>();
            // When the server returns structured content, it is serialized as the only text part.
            // Plain text and embedded text content are then skipped, while images are still
            // processed.
            boolean structured_content_found = false;
            if (result_final.structuredContent() != null) {
                structured_content_found = true;
                LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                part.withText(JSON.json(result_final.structuredContent()));
                parts.add(part);
            }

            for (McpSchema.Content content : result_final.content()) {
                if (content instanceof McpSchema.TextContent) {
                    McpSchema.TextContent textContent = (McpSchema.TextContent) content;
                    if (!structured_content_found) {
                        LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                        part.withText(textContent.text());
                        parts.add(part);
                    }
                } else if (content instanceof McpSchema.EmbeddedResource) {
                    McpSchema.EmbeddedResource embeddedResource = (McpSchema.EmbeddedResource) content;
                    if (embeddedResource.resource() instanceof McpSchema.TextResourceContents) {
                        McpSchema.TextResourceContents textContent = (McpSchema.TextResourceContents) embeddedResource.resource();
                        if (!structured_content_found) {
                            logger.debug("Found embedded text resource");
                            LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                            part.withText(textContent.text());
                            parts.add(part);
                        }
                    } else if (embeddedResource.resource() instanceof McpSchema.BlobResourceContents) {
                        McpSchema.BlobResourceContents blobContent = (McpSchema.BlobResourceContents) embeddedResource.resource();
                        // Only blob resources whose mimeType starts with "image/", ignoring case,
                        // are treated as images. Other blobs are logged and dropped.
                        if (StringUtils.startsWithIgnoreCase(blobContent.mimeType(), "image/")) {
                            logger.debug("Found embedded image resource with mimeType " + blobContent.mimeType());
                            appendImageParts(params, parts, artifactParts, blobContent.blob(), blobContent.mimeType());
                        } else {
                            logger.debug("Ignoring unsupported embedded blob resource with mimeType " + blobContent.mimeType());
                        }
                    } else {
                        logger.debug("Ignoring unsupported embedded resource");
                    }
                } else if (content instanceof McpSchema.ImageContent) {
                    McpSchema.ImageContent imageContent = (McpSchema.ImageContent) content;
                    appendImageParts(params, parts, artifactParts, imageContent.data(), imageContent.mimeType());
                } else {
                    logger.warn("Ignoring unsupported response content " + content.type());
                }
            }

            AgentToolOutput o = new AgentToolOutput();
            // An empty parts list is an error. For example, a reply made only of images in
            // ONLY_ADD_AS_ARTIFACT mode fills artifactParts but no parts, so it throws here and
            // the message points to the image handling mode.
            if (parts.isEmpty()) {
                throw new UnsupportedOperationException("No supported content returned by tool call, this might be solved by using another image handling mode.");
            } else if (parts.size() == 1 && parts.get(0).type == LLMClient.ChatMessagePartType.TEXT) {
                o.output = JF.obj().with("text", parts.get(0).text).get();
            } else {
                o.parts = parts;
            }
            // All collected images go into one inline artifact named after the tool's display
            // name.
            if (!artifactParts.isEmpty()) {
                LLMClient.Artifact artifact = new LLMClient.Artifact();
                artifact.type = "DATA_INLINE";
                artifact.name = "Images from remote MCP tool " + tool.getDisplayName();
                artifact.parts = artifactParts;
                o.artifacts = List.of(artifact);
            }
            return o;
        }

        /**
         * The descriptor is named after the tool and marked as holding multiple subtools. Its
         * description stays empty unless the tool has additional text for the LLM.
         */
        public AgentToolMeta.ToolDescriptor getDescriptor(JsonObject context) throws Exception {
            Params params = tool.getParamsCopyAs(Params.class);
            AgentToolMeta.ToolDescriptor descriptor = new AgentToolMeta.ToolDescriptor(tool.name);
            descriptor.multiple = true;
            descriptor.description = "";
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                descriptor.description = tool.additionalDescriptionForLLM;
            }

            McpSchema.ListToolsResult result;
            switch (params.identityMode) {
                case AS_TOOL_RUNNER:
                    // reuse global MCP client
                    logger.infoV("Listing MCP tools with identityMode=%s identity=%s", params.identityMode, authCtx.getIdentifier());
                    result = globalMCPClient.listTools();
                    break;
                case AS_CALLER_IF_AVAILABLE:
                case AS_CALLER:
                    assert globalMCPClient == null;

                    // Listing has no real tool input, so a virtual input carrying only the context
                    // lets the caller identity be resolved the same way as in run.
                    AgentToolInput virtualInput = new AgentToolInput();
                    virtualInput.context = context;
                    AuthCtx authCtxToUse = ToolAuthCtxResolver.resolveToolAuthCtx(this, virtualInput, params.identityMode, authCtx, SpringUtils.getBean(APITicketService.class));
                    logger.infoV("Listing MCP tools with identityMode=%s identity=%s", params.identityMode, authCtxToUse.getIdentifier());
                    DSSConnection c = connectionsDAO.getMandatoryConnection(authCtxToUse, params.connectionName);
                    if (!(c instanceof RemoteMCPConnection)) {
                        throw new IllegalArgumentException("Invalid connection type for remote MCP tool: " + c.getType());
                    }
                    try (RemoteMCPConnection.RemoteMCPClient client = ((RemoteMCPConnection) c).getMCPClient(authCtxToUse, projectKey)) {
                        result = client.listTools();
                    }
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            McpSchema.ListToolsResult tools = result;
            descriptor.subtools = new ArrayList<>();
            // Each server tool becomes a subtool descriptor. Its enabled flag comes from the
            // override map with default false, so a tool the server newly exposes starts disabled
            // until configured.
            for (McpSchema.Tool subtool : tools.tools()) {
                AgentToolMeta.SubtoolDescriptor st = new AgentToolMeta.SubtoolDescriptor();
                st.name = subtool.name();
                st.description = subtool.description();
                st.inputSchema = parseInputSchema(subtool.inputSchema());
                st.enabled = params.subtoolsStateOverride.getOrDefault(st.name, false);
                descriptor.subtools.add(st);
            }
            return descriptor;
        }

        @Override
        public void close() throws Exception {
            if (globalMCPClient != null) {
                globalMCPClient.close();
            }
        }
    }

    /**
     * One static logger shared by META, the schema helpers and Runner.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools");

}
