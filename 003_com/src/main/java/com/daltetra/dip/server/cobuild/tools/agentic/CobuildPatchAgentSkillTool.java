/*
 * Applies caller-supplied edits to one Agent Skill of the current project. A text patch changes
 * its Markdown instructions, and an RFC 6902 JSON Patch changes an editable view of its display
 * name, description and metadata. execute checks the request and the skill's project, then opens a
 * write transaction as the logged-in user. Inside it, execute checks WRITE_CONF, reads the stored
 * skill and its content, applies both patches, rejects blank results, writes the new content,
 * saves the renamed skill and commits. The Result drives the completion message, the
 * updated-object notice and the Wt1 event.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillContent;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.agents.skills.AgentSkillsCRUDService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.PatchResult;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool that patches an Agent Skill in the current project.
 * Instructions are patched with a text patch, metadata with JSON Patch.
 */
public class CobuildPatchAgentSkillTool
        extends CobuildTool<CobuildPatchAgentSkillTool.Request, CobuildPatchAgentSkillTool.Result> {

    public static final String TOOL_NAME = "patch_agent_skill";

    /**
     * execute requires at least one of the two patches. With a null metadataPatch, the display
     * name, description and metadata are kept as stored.
     */
    public record Request(
            @JsonSchemaDoc("Id of the Agent Skill to patch. Only Agent Skills in the current project can be modified.")
            @NotBlank String agentSkillId,
            @JsonSchemaDoc("Text patch to apply to the Markdown instructions. Refer to the text-patching skill for the format. Omit to leave instructions unchanged.")
            @Nullable String instructionsPatch,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), " +
                    "'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'. Applied to the " +
                    "editable object containing displayName, description, and metadata. Omit to leave these fields unchanged.")
            @JsonArrayNode @Nullable ArrayNode metadataPatch
    ) {}

    /**
     * warnings holds the parsing warnings of the instructions patch, and displayName is the name
     * after patching.
     */
    public record Result(
            String skillId,
            String displayName,
            List<String> warnings
    ) {}

    /**
     * This mutable view is what the JSON Patch targets, so patch paths are /displayName,
     * /description and /metadata/<key>. Only these three fields are read back after patching.
     */
    public static class EditableDefinition {
        public String displayName;
        public String description;
        public Map<String, String> metadata;

        public EditableDefinition(AgentSkill skill, AgentSkillContent content) {
            // displayName comes from the skill record, while description and metadata come from
            // its content, so one metadata patch spans both stores.
            this.displayName = skill.name;
            this.description = content.description;
            // The metadata is copied into a new LinkedHashMap, which keeps key order and leaves
            // content.metadata untouched while patching. A null map becomes empty, so an add to
            // /metadata/<key> has a target.
            this.metadata = content.metadata == null
                    ? new LinkedHashMap<>()
                    : new LinkedHashMap<>(content.metadata);
        }
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Tells the model to call get_agent_skill first, because both patches are written
            // against the current text and fields.
            return ("Patch a DSS Agent Skill in the current project. "
                    + "Call %s first. "
                    + "Use a text patch for Markdown instructions and an RFC 6902 metadata patch for displayName, description, or metadata. "
                    + "The immutable SKILL.md name remains the skill id.").formatted("get_agent_skill");
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The same edit_project group applies whatever the request contains, including a null
            // request.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchAgentSkillTool();
        }
    };

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentSkillsCRUDService agentSkillsCRUDService;

    @Autowired
    private AgentSkillContentService agentSkillContentService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request
    ) {
        // The start message uses the requested id. The completion message shows the patched
        // display name and links to the skill by project key and id.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.PATCH_AGENT_SKILL.STARTED",
                        "**Changing** Agent Skill %s".formatted(request.agentSkillId()),
                        "skillId", request.agentSkillId()),
                result -> translate(context,
                        "COBUILD.ACTIVITY.PATCH_AGENT_SKILL.COMPLETED",
                        "**Changed** Agent Skill [%s](AGENT_SKILL:%s.%s)"
                                .formatted(result.displayName(), context.projectKey(), result.skillId()),
                        "name", result.displayName(),
                        "skillId", result.skillId(),
                        "projectKey", context.projectKey())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the skill as an updated AGENT_SKILL object of the current project.
        return List.of(CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(),
                        ITaggingService.TaggableType.AGENT_SKILL, result.skillId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // The event carries a hash of the skill id under objecth, not the id itself.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(result.skillId()));
        return new CobuildWt1Event("cobuild-agent-skill-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The request is rejected before any lookup or transaction, since a call with neither
        // patch would change nothing.
        if (request.instructionsPatch() == null && request.metadataPatch() == null) {
            throw new CobuildToolValidationException("At least one of instructionsPatch or metadataPatch is required.");
        }
        // The resolved location carries its own project key, so edits are allowed only when that
        // key equals the current project.
        AnyLoc loc = resolveSmartItem(context, request.agentSkillId());
        if (!context.projectKey().equals(loc.getProjectKey())) {
            throw new CobuildToolValidationException("Only Agent Skills from the current project can be modified.");
        }

        // Everything below, including the permission check, runs inside this write transaction
        // opened as the logged-in user.
        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The skill record and its content are both read here, so the patches apply to the
            // stored state at this point.
            var currentSkill = agentSkillsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            var currentContent = agentSkillContentService.read(loc.getProjectKey(), loc.getId());

            // This runs whether or not instructionsPatch is present, so instructionsResult is
            // always set. <id>/SKILL.md is the path passed for the patched text.
            PatchResult instructionsResult = SimpleTextPatcher.parseAndApplyPatch(
                    loc.getId() + "/SKILL.md",
                    currentContent.instructions,
                    request.instructionsPatch()
            );

            var definition = new EditableDefinition(currentSkill, currentContent);
            if (request.metadataPatch() != null) {
                // The Jackson ArrayNode is serialised and re-parsed as a Gson JsonArray for
                // JSONPatchUtils. applyJsonPatch returns a new EditableDefinition, which replaces
                // the old one.
                JsonArray patch = JSON.parse(request.metadataPatch().toString(), JsonArray.class);
                definition = JSONPatchUtils.applyJsonPatch(definition, patch, EditableDefinition.class);
            }

            // All three checks run after both patches and before any write. A patch that blanks a
            // field, for example replacing /description with "", throws here before anything is
            // written.
            if (StringUtils.isBlank(definition.displayName)) {
                throw new CobuildToolValidationException("Agent Skill displayName cannot be blank.");
            }
            if (StringUtils.isBlank(definition.description)) {
                throw new CobuildToolValidationException("Agent Skill description cannot be blank.");
            }
            if (StringUtils.isBlank(instructionsResult.patchedContent())) {
                throw new CobuildToolValidationException("Agent Skill instructions cannot be blank.");
            }

            // The new content is built from currentContent, then takes the patched description,
            // metadata and instructions.
            var patchedContent = new AgentSkillContent(currentContent);
            patchedContent.description = definition.description;
            patchedContent.metadata = definition.metadata;
            patchedContent.instructions = instructionsResult.patchedContent();
            // The content is written before the skill record is saved, and both writes happen
            // before the commit.
            agentSkillContentService.write(context.projectKey(), loc.getId(), patchedContent);

            // Only the name changes on the skill record. The skill id stays as loc.getId().
            var patchedSkill = new AgentSkill(currentSkill);
            patchedSkill.name = definition.displayName;
            agentSkillsCRUDService.save(patchedSkill);

            // The commit message names the skill id. The Result returns that id with the saved
            // display name and the instructions patch warnings.
            tx.commit("patched Agent Skill %s".formatted(loc.getId()));
            return new Result(loc.getId(), patchedSkill.name, instructionsResult.parsingWarnings());
        }
    }
}
