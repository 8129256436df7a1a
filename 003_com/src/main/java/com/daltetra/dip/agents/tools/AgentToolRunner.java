/*
 * Defines how an agent tool is executed: a runner takes an AgentToolInput holding the call's JSON
 * arguments, a context object and validation state, and returns an AgentToolOutput with output
 * JSON, parts, sources, artifacts and new validation requests. The default methods read arguments
 * and context keys along a path of keys, throwing IllegalArgumentException with the argument name
 * when the input is missing, is not an object, or the key is absent or of the wrong kind. The
 * OrNull, Has and Optional variants return a marker instead. Runners are AutoCloseable and may
 * expose a dev kernel and its log.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface AgentToolRunner extends AutoCloseable {
    public static class AgentToolInput {
        public String subtoolName;
        /**
         * Starts as an empty object, so context lookups find nothing rather than failing on a null
         * context, unless a caller sets it to null.
         */
        public JsonObject context = new JsonObject();
        /**
         * Arguments from the tool call; the argument readers below require a JSON object here.
         */
        public JsonElement input;

        /**
         * Already validated tool validation requests
         */
        public @Nullable List<LLMClient.ToolValidationRequest> toolValidationRequests;

        /**
         * Tool validation responses for the requests grouped in the preceding
         * toolValidationRequests property.
         */
        public @Nullable List<LLMClient.ToolValidationResponse> toolValidationResponses;

        public LLMClient.@Nullable MemoryFragment memoryFragment;
    }

    public static class AgentToolOutput {
        public AgentToolOutput() {
        }

        /**
         * Wraps an object as the output; the lists keep their empty defaults.
         */
        public AgentToolOutput(JsonObject jo) {
            this.output = jo;
        }
        /** Output can be any JSON element */
        public JsonElement output;
        public List<LLMClient.ToolOutputPart> parts = new ArrayList<>();
        public LLMClient.LLMMeshTraceSpan trace;
        public List<Source> sources = new ArrayList<>();
        public List<LLMClient.Artifact> artifacts = new ArrayList<>();
        public List<LLMClient.ToolValidationRequest> toolValidationRequests = new ArrayList<>();

        public LLMClient.MemoryFragment memoryFragment;
        public String error;

        /**
         * Leaves an existing fragment untouched, so repeated calls never discard earlier content.
         */
        public void createMemoryFragmentIfNotExists() {
            if (this.memoryFragment == null){
                this.memoryFragment = new LLMClient.MemoryFragment();
            }
        }
    }

    /**
     * Specifies how tools that output image parts should be handled.
     */
    @PyModel
    public enum AgentToolOutputImageHandlingMode {
        /** Only add image as artifact. */
        ONLY_ADD_AS_ARTIFACT,
        /** Send image to LLM as a tool image output part but don't add artifact. */
        ONLY_SEND_TO_LLM,
        /** Add image as both artifact and as a tool image output part. */
        ADD_AS_ARTIFACT_AND_SEND_TO_LLM,
        /** Ignore the image, don't send it to LLM and don't add it as artifact. */
        IGNORE;

        public boolean isAddAsArtifact() {
            // ADD_AS_ARTIFACT_AND_SEND_TO_LLM is true here and in isSendToLLM, while IGNORE is
            // true in neither.
            return this == ONLY_ADD_AS_ARTIFACT || this == ADD_AS_ARTIFACT_AND_SEND_TO_LLM;
        }

        public boolean isSendToLLM() {
            return this == ONLY_SEND_TO_LLM || this == ADD_AS_ARTIFACT_AND_SEND_TO_LLM;
        }
    }

    public static class Source {
        public String originToolId;
        public String originToolName;
        public String toolCallDescription;
        public List<LLMClient.HierarchyEntry> hierarchy = new ArrayList<>();
        public List<LLMClient.SourceItem> items = new ArrayList<>();

        /**
         * Copies only the origin id, name and call description; hierarchy and items start as new
         * empty lists, not shared with this source.
         */
        public Source duplicateWithoutItems() {
            var duplicatedSource = new Source();
            duplicatedSource.originToolId = this.originToolId;
            duplicatedSource.originToolName = this.originToolName;
            duplicatedSource.toolCallDescription = this.toolCallDescription;
            return duplicatedSource;
        }
    }

    void init() throws Exception;

    AgentToolOutput run(AgentToolInput toolInput) throws Exception;

    /**
     * Defaults report that there is no dev kernel to stop and no kernel log.
     */
    default boolean stopDevKernel() {
        return false;
    }

    default SmartLogTail getKernelLog() throws Exception {
        return null;
    }

    /**
     * Formats a path for error messages: a single key is shown alone, as query, while a longer
     * path such as "filter", 0 becomes [filter, 0] and an empty path gives [].
     */
    default String getArgumentNameAtPath(Object... path) {
        if (path.length == 1) {
            return path[0].toString();
        }
        return Arrays.toString(path);
    }

    /**
     * Base of the argument readers: checks that the input exists and is an object, then walks the
     * path with JsonUtils.getOrNull and throws when that yields null.
     */
    default JsonElement safeGetArgument(AgentToolInput input, Object... path) {
        assert input != null;
        if (input.input == null) {
            throw new IllegalArgumentException("No input arguments in tool call");
        }
        if (!input.input.isJsonObject()) {
            throw new IllegalArgumentException("Tool call input is not an object");
        }

        JsonElement elt = JsonUtils.getOrNull(input.input, path);

        if (elt == null) {
            throw new IllegalArgumentException("Argument '" + getArgumentNameAtPath(path) + "' not found in tool call");
        }

        return elt;
    }

    default JsonElement safeGetContextKey(AgentToolInput input, String path) {
        JsonElement elt = safeGetContextKeyOrNull(input, path);
        if (elt == null) {
            throw new IllegalArgumentException("Argument " + path + " not found in tool call context");
        }
        return elt;
    }

    /**
     * Throws if the context itself is null, but returns null for a missing key; safeGetContextKey
     * turns that null into an exception.
     */
    default @Nullable JsonElement safeGetContextKeyOrNull(AgentToolInput input, String path) {
        assert input != null;
        if (input.context == null) {
            throw new IllegalArgumentException("No context in tool call");
        }
        if (!input.context.isJsonObject()) {
            throw new IllegalArgumentException("Tool call context is not an object");
        }

        return JsonUtils.getOrNull(input.context, path);
    }

    /**
     * Parses the located element into the requested type; a parse that yields null is reported as
     * an argument that could not be parsed.
     */
    default <T> T safeParseArgument(AgentToolInput input, Class<T> ofType, Object... path) {
        JsonElement elt = safeGetArgument(input, path);
        T t = JSON.parse(elt, ofType);
        if (t == null) {
            throw new IllegalArgumentException("Could not parse argument '" + getArgumentNameAtPath(path) + "' from tool call");
        }
        return t;
    }

    default JsonObject safeReadObjectArgument(AgentToolInput input, Object... path) {
        JsonElement elt = safeGetArgument(input, path);
        if (!elt.isJsonObject()) {
            throw new IllegalArgumentException("Tool call argument '" + getArgumentNameAtPath(path) + "' is not an object");
        }
        return elt.getAsJsonObject();
    }

    default String safeReadStringArgument(AgentToolInput input, Object... path) {
        JsonElement elt = safeGetArgument(input, path);
        // Accepts only JSON strings; numbers and booleans are rejected rather than turned into
        // text.
        if (elt.isJsonPrimitive() && elt.getAsJsonPrimitive().isString()) {
            return elt.getAsString();
        }
        throw new IllegalArgumentException("Tool call argument '" + getArgumentNameAtPath(path) + "' is not a string");
    }

    default String safeReadStringContextKey(AgentToolInput input, String path) {
        JsonElement elt = safeGetContextKey(input, path);
        if (elt.isJsonPrimitive() && elt.getAsJsonPrimitive().isString()) {
            return elt.getAsString();
        }
        throw new IllegalArgumentException("Tool call context key " + path + " is not a string");
    }

    default @Nullable String safeReadStringContextKeyOrNull(AgentToolInput input, String path) {
        JsonElement elt = safeGetContextKeyOrNull(input, path);
        // An absent key gives null, but a key that is present and not a string still throws.
        if (elt == null) {
            return null;
        }
        if (elt.isJsonPrimitive() && elt.getAsJsonPrimitive().isString()) {
            return elt.getAsString();
        }
        throw new IllegalArgumentException("Tool call context key " + path + " is not a string");
    }

    /**
     * @param input AgentToolInput
     * @param path path of keys to traverse
     * @return whether the input has the given path
     */
    default boolean safeHasArgument(AgentToolInput input, Object... path) {
        // Unlike safeGetArgument, a null or non-object input gives false instead of throwing.
        if (input.input == null) {
            return false;
        }
        if (!input.input.isJsonObject()) {
            return false;
        }

        JsonElement elt = JsonUtils.getOrNull(input.input, path);

        return elt != null;
    }

    /**
     * Retrieves a value at the given path in the tool call context.
     * @return Optional.empty() if there's no such value.
     */
    default Optional<JsonElement> getContextVariable(AgentToolInput input, Object... contextPath) {
        assert input != null;
        // A null context, a null path or an absent value all give Optional.empty(); nothing here
        // throws, unlike safeGetContextKey.
        if (input.context != null && input.context.isJsonObject() && contextPath != null) {
            JsonElement elt = JsonUtils.getOrNull(input.context, contextPath);
            return Optional.ofNullable(elt);
        }
        return Optional.empty();
    }
}
