/*
 * Defines the per-type behaviour of agent tools: each subclass names its type and params class,
 * lists dependencies, builds the descriptor the LLM sees, and builds the runner that executes
 * calls. The base class gives defaults for the optional hooks: no access check, no connections or
 * LLM ids, no remapping, an empty call description, no descriptor cache key and no sample query.
 * It also encrypts secret custom properties. AgentTool uses paramsClass to turn its JSON params
 * into typed objects.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.naming.ASCIITransliterator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AgentToolMeta {
    /**
     * Meant to match whether the subclass overrides loadSampleQuery, whose default throws.
     */
    public boolean supportsLoadSampleQuery = false;

    public AgentToolMeta(boolean supportsLoadSampleQuery) {
        this.supportsLoadSampleQuery = supportsLoadSampleQuery;
    }

    public abstract String getType();

    public abstract Class<? extends AgentToolParams> paramsClass();

    public abstract List<SavedModel.AgentDependency> getDependencies(AgentTool agentTool) throws IOException;

    @SuppressWarnings("unused")
    public void checkAccessDependency(AuthCtx authCtx, AgentTool agentTool) throws IOException, ForbiddenObjectException {
        // Default: nothing to check
    }

    /**
     * Returns a new mutable set on each call, so callers can add to the result; listLLMIds does
     * the same.
     */
    public Set<String> listConnectionNames(AgentTool agentTool) {
        return new HashSet<>();
    }

    public Set<String> listLLMIds(AgentTool agentTool) {
        return new HashSet<>();
    }

    /**
     * Remap connections in the tool's params.
     *
     * @param connectionsRemapping Map from updated connection names to their new names. The new name might be the same
     * as the old one.
     * @return Whether the agent tool was updated in-place
     */
    @SuppressWarnings("unused")
    public boolean remapConnections(AgentTool agentTool, Map<String, String> connectionsRemapping) {
        return false;
    }

    /**
     * Encrypts the secret custom properties of a tool
     */
    @SuppressWarnings("unused")
    public void encryptPasswords(AuthCtx authCtx, AgentTool tool, PasswordEncryptionService passwordEncryptionService) {
        // A null list means nothing to encrypt. Only entries that are secret and have a non-blank
        // value are passed on, and each encryption context names the tool, its project key and the
        // property name as the field.
        if (tool.dkuProperties != null) {
            for (AbstractSQLConnection.CustomDatabaseProperty cdp: tool.dkuProperties) {
                if (cdp.secret && StringUtils.isNotBlank(cdp.value)) {
                    cdp.value = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx).agentTool(tool.name, tool.projectKey).field(cdp.name).build(), cdp.value);
                }
            }
        }
    }

    /**
     * Retrieves the descriptor of an agent tool. This includes name, description, and input schema, which
     * in some configurations are fixed, while in others they depend on the config of the tool (such as for
     * a tool that is exposing a query, in which the output is defined by the query).
     */
    public abstract ToolDescriptor getResultingDescriptor(
            AuthCtx authCtx,
            String projectKey,
            AgentTool agentTool,
            JsonObject params) throws Exception;

    @UIModel
    @PyModel
    public static class ToolDescriptor {
        public Boolean multiple;
        public List<SubtoolDescriptor> subtools;
        public String name;
        public String description;
        public JsonSchema inputSchema;

        public ToolDescriptor(String name) {
            // The name is always run through sanitiseToolName, so the field holds the
            // transliterated ASCII alphanumeric-and-underscore form, not the given string;
            // assigning the field directly skips this.
            this.name = sanitiseToolName(name);
        }

        public static String sanitiseToolName(String name) {
            return ASCIITransliterator.transliterateToASCIIAlphanumAndUnderscore(name,"tool");
        }
    }

    public static class SubtoolDescriptor {
        public String name;
        public String description;
        public JsonSchema inputSchema;
        public JsonSchema inputSchemaForEditing;
        public Map<String, String> inputSchemaPropertyToOverrideKey;
        public Boolean enabled;
    }

    /**
     * A complete, human-readable description of a tool call.
     */
    public static class ToolCallDescription {
        public String description;

        /**
         * Private, so the only way to get a description of null is empty(), which is the default
         * result of getToolCallDescription_NT.
         */
        private ToolCallDescription() {}

        public static ToolCallDescription empty() {
            return new ToolCallDescription();
        }

        public ToolCallDescription(String description) {
            this.description = description;
        }
    }

    public @Nullable String getResultingDescriptorCacheKey(
            AuthCtx authCtx,
            String projectKey,
            AgentTool agentTool) throws Exception {
        return null;
    }

    /** Retrieves tool call details */
    public ToolCallDescription getToolCallDescription_NT(
            AuthCtx authCtx,
            String projectKey,
            AgentTool agentTool,
            LLMClient.FunctionTool descriptor,
            AgentToolRunner.AgentToolInput input) throws Exception {
        return ToolCallDescription.empty();
    }

    public JsonObject loadSampleQuery(AuthCtx authCtx, String projectKey, AgentTool agentTool) throws Exception {
        throw new NotImplementedException(String.format("The %s tool does not have a custom sample query to load.", getType()));
    }

    public abstract AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool agentTool, boolean forDevelopment) throws Exception;

    public final AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool agentTool) throws Exception {
        // Convenience form that always builds a non-development runner by passing forDevelopment
        // as false.
        return buildRunner(authCtx, projectKey, agentTool, false);
    }

    public AgentToolParams newParams() {
        try {
            // Instantiates paramsClass reflectively through its no-argument constructor; a class
            // without one, or whose constructor cannot be called or throws, ends as
            // IllegalStateException naming the class.
            return paramsClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Required default constructor for param class: " + paramsClass(), e);
        }
    }
}
