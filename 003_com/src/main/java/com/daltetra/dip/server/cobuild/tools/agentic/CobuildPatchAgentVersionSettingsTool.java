/*
 * Applies an RFC 6902 JSON Patch to one inline version of an agent stored as a saved model, then
 * saves the agent. META declares the name, description, WRITE_CONF privilege, write-content
 * capability and edit_project permission group, and buildHandler returns a new handler. execute
 * first checks for a default LLM id and trims both ids. Then, in one write transaction, it loads
 * the saved model and accepts only three agent types. It serializes the requested version to JSON,
 * patches it and parses it back, keeps the original version id, and puts the new version in place
 * of the old one in the model's inline version list before saving and committing. The result and
 * the reporting methods identify the agent and version.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchAgentVersionSettingsTool extends CobuildTool<CobuildPatchAgentVersionSettingsTool.Request, CobuildPatchAgentVersionSettingsTool.Result> {

    public static final String TOOL_NAME = "patch_agent_version_settings";

    /**
     * Both ids are nullable in the schema. execute trims them and rejects missing or blank values
     * with its own validation error.
     */
    public record Request(
            @JsonSchemaDoc("Agent id in DSS")
            @Nullable String agentId,
            @JsonSchemaDoc("Agent version id.")
            @Nullable String versionId,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
            @NotNull @JsonArrayNode
            ArrayNode patch
    ) {}

    /**
     * success is true in every returned Result, because each failure throws instead. fullModelId
     * is built from the context project, agent id and version id.
     */
    public record Result(
            boolean success,
            String agentId,
            String versionId,
            String fullModelId
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to the settings of an agent version. Use get_agent_version_settings first to inspect the current structure before patching.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // This privilege is checked again inside the write transaction.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchAgentVersionSettingsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // These messages use the raw request values, which may be untrimmed or null. The completed
        // message uses the trimmed values from Result.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_AGENT_VERSION_SETTINGS.STARTED", "**Changing** settings for version %s of agent %s".formatted(request.versionId(), request.agentId()), "version", request.versionId(), "agent", request.agentId()),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_AGENT_VERSION_SETTINGS.COMPLETED", "**Changed** settings for version %s of agent %s".formatted(result.versionId(), result.agentId()), "version", result.versionId(), "agent", result.agentId())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // The whole agent saved model is tagged as updated, not one version of it.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SAVED_MODEL, result.agentId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Unlike the agent tool patch tool, this event carries no parameters.
        return new CobuildWt1Event("cobuild-agent-version-save");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The returned id is discarded. The call is made so that execute fails before any work if
        // no default LLM id can be obtained.
        CobuildAgenticToolsUtils.getMandatoryDefaultLLMId(generalSettingsDAO.getUnsafeAutoTXN());

        // trimToNull turns "  " into null and " v2 " into "v2", so whitespace-only ids are
        // rejected by the check below.
        String agentId = StringUtils.trimToNull(request.agentId());
        String versionId = StringUtils.trimToNull(request.versionId());
        if (agentId == null || versionId == null) {
            throw new CobuildToolValidationException("Both agentId and versionId are required");
        }

        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);

        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The agent id is looked up directly in the context project. Unlike the tool patch
            // tool, no smart reference is resolved here.
            SavedModel savedModel = savedModelsDAO.getMandatory(context.projectKey(), agentId);
            // Any other saved model type is refused with IllegalArgumentException, not with a tool
            // validation error.
            if (savedModel.savedModelType != SavedModel.SavedModelType.TOOLS_USING_AGENT && savedModel.savedModelType != SavedModel.SavedModelType.STRUCTURED_AGENT && savedModel.savedModelType != SavedModel.SavedModelType.PYTHON_AGENT) {
                throw new IllegalArgumentException("Unsupported agent type for version settings: " + savedModel.savedModelType);
            }

            // The cast assumes that versions of these three agent types are inline versions. A
            // missing version fails with IllegalArgumentException.
            SavedModel.SavedModelInlineVersion currentInlineVersion = (SavedModel.SavedModelInlineVersion) savedModel.getVersion(versionId)
                    .orElseThrow(() -> new IllegalArgumentException("Agent version " + versionId + " does not exist."));

            // Patch paths are relative to the serialized version object. The patched JSON is
            // parsed back into a new SavedModelInlineVersion, not merged into the current one.
            SavedModel.SavedModelInlineVersion patchedInlineVersion = JSON.parse(JSONPatchUtils.applyJsonPatch(JSON.toJsonObject(currentInlineVersion), patch), SavedModel.SavedModelInlineVersion.class);
            // Restoring the id stops a patch from renaming the version, and the loop below finds
            // the slot to replace by the original id.
            patchedInlineVersion.versionId = currentInlineVersion.versionId;

            // Only the first entry whose versionId equals the requested id is replaced, and the
            // list keeps its order.
            for (int i = 0; i < savedModel.inlineVersions.size(); i++) {
                if (StringUtils.equals(savedModel.inlineVersions.get(i).versionId, versionId)) {
                    savedModel.inlineVersions.set(i, patchedInlineVersion);
                    break;
                }
            }

            // The saved model is saved with the requested version id passed alongside it.
            savedModelsAgentsService.save(context.authCtx(), savedModel, versionId);
            transaction.commit(("patched settings for agent %s version %s").formatted(agentId, versionId));
        }

        return new Result(true, agentId, versionId, new FullModelId(context.projectKey(), agentId, versionId).toString());
    }

}
