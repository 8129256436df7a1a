/*
 * Exposes an assistant tool that returns the complete stored settings of one agent version as a
 * JSON object. The AgentLocRequest is validated first. Then, in a single read transaction, the
 * tool checks READ_CONF on the context project, loads the saved model by trimmed agent id from
 * that project, refuses saved models that are not agents, and looks up the version by trimmed
 * version id. The version is serialized with JSON.toJsonObject after the transaction closes. The
 * activity text is fixed, and the analytics event carries only a hash of the version id.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.JsonObjectResult;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetAgentVersionSettingsTool extends CobuildTool<CobuildAgenticToolsUtils.AgentLocRequest, JsonObjectResult> {
    public static final String TOOL_NAME = "get_agent_version_settings";

    public static CobuildToolMeta<CobuildAgenticToolsUtils.AgentLocRequest, JsonObjectResult> META = new CobuildToolMeta<>() {
        public String toolName() {
            return TOOL_NAME;
        }

        public String description() {
            return "Return the full raw settings of an agent version as JSON, exactly as stored on disk.";
        }

        public Class<CobuildAgenticToolsUtils.AgentLocRequest> requestClass() {
            return CobuildAgenticToolsUtils.AgentLocRequest.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<CobuildAgenticToolsUtils.AgentLocRequest, JsonObjectResult> buildHandler() {
            return new CobuildGetAgentVersionSettingsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Override
    public Optional<LifecycleActivities<JsonObjectResult>> getLifecycleActivities(ToolExecutionContext context, CobuildAgenticToolsUtils.AgentLocRequest request) {
        // Unlike the agent tool settings tool, this activity text names neither the agent nor the
        // version.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_AGENT_VERSION_SETTINGS.STARTED", "**Reading** agent version settings"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, CobuildAgenticToolsUtils.AgentLocRequest request, JsonObjectResult result) {
        var params = new JsonObject();
        // Hashes the version id as given in the request, not the trimmed form that execute uses
        // for the lookup.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.versionId()));
        return new CobuildWt1Event("cobuild-agent-version-read", params);
    }

    @Override
    public JsonObjectResult execute(ToolExecutionContext context, CobuildAgenticToolsUtils.AgentLocRequest request) throws Exception {
        // Runs before the transaction opens, so any failure it raises happens before storage is
        // touched.
        request.validate();
        SavedModel.SavedModelInlineVersion inlineVersion;
        try (var ignored = transactionService.beginRead()) {
            // The permission is checked on the context project, which is also the only project the
            // agent is loaded from; no cross-project location is resolved here.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SavedModel savedModel = savedModelsDAO.getMandatory(context.projectKey(), request.trimmedAgentId());
            // Saved models whose type is not an agent are refused with IllegalArgumentException,
            // and the message names the actual type.
            if (!savedModel.savedModelType.isAgent()) {
                throw new IllegalArgumentException("Unsupported agent type for version settings: " + savedModel.savedModelType);
            }
            // A missing version becomes IllegalArgumentException naming the trimmed id; a version
            // that is not a SavedModelInlineVersion fails the cast with ClassCastException.
            inlineVersion = (SavedModel.SavedModelInlineVersion) savedModel.getVersion(request.trimmedVersionId())
                    .orElseThrow(() -> new IllegalArgumentException("Agent version " + request.trimmedVersionId() + " does not exist."));
        }
        // The whole version object is serialized, which matches the 'exactly as stored'
        // description; nothing is filtered out, unlike the editable-settings tool.
        return new JsonObjectResult(JSON.toJsonObject(inlineVersion));
    }
}
