/*
 * Exposes the create_agent_skill tool, which creates an Agent Skill in the caller's current
 * project and writes its name, description, Markdown instructions and optional metadata as the
 * skill's content. META supplies the tool name, description, request class, required privilege,
 * license capability and permission group, and buildHandler returns a new handler on each call.
 * execute creates the skill record and then writes its content inside one write transaction opened
 * as the logged-in user, and it commits only after both steps succeed. The returned Result drives
 * the completion message, the report of a created AGENT_SKILL object and the usage event.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.skills.AgentSkillContent;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.agents.skills.AgentSkillsCRUDService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateAgentSkillTool extends CobuildTool<CobuildCreateAgentSkillTool.Request, CobuildCreateAgentSkillTool.Result> {
    public static final String TOOL_NAME = "create_agent_skill";
    /**
     * Static metadata for the tool. The WRITE_CONF privilege declared here is checked again by
     * execute inside its own transaction.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Create a DSS Agent Skill in the current project, including its description and Markdown instructions. "
                    + "Use this only for Agent Skill assets, not agent tools or Cobuild's internal skills.";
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
            // Accepts a licensed profile only when its mayWriteProjectContent flag is true.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The request is ignored, so every call maps to the edit_project permission group
            // whatever skill is being created.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateAgentSkillTool();
        }
    };

    /**
     * execute relies on these constraints and does not re-check any field itself. The skillName
     * pattern accepts groups of lowercase letters and digits joined by single hyphens, so
     * "pdf-tools-2" matches while "pdf--tools", "-pdf" and "PDF" do not. metadata may be null and
     * is passed to the content as given.
     */
    public record Request(
        @JsonSchemaDoc("Display name of the Agent Skill to create in the current project.")
        @NotBlank String displayName,
        @JsonSchemaDoc("Immutable Agent Skill name and id. Must be at most 64 characters, use lowercase letters, "
                + "numbers, and single hyphens only, and cannot start or end with a hyphen.")
        @NotBlank @Size(max = 64) @Pattern(regexp = "^[a-z0-9]+(?:-[a-z0-9]+)*$") String skillName,
        @JsonSchemaDoc("Concise description of what the Agent Skill does and when an agent should use it. "
                + "Must be at most 1024 characters.")
        @NotBlank @Size(max = 1024) String description,
        @JsonSchemaDoc("Markdown instructions the agent should follow when using the Agent Skill.")
        @NotBlank String instructions,
        @JsonSchemaDoc("Optional Agent Skill metadata. Both keys and values must be strings.") @Nullable Map<String, String> metadata
    ) {}

    /**
     * displayName is filled from the name field of the skill returned by create, not from the
     * request.
     */
    public record Result(String skillId, String displayName) {}

    @Autowired
    private AgentSkillsCRUDService agentSkillsCRUDService;
    @Autowired
    private AgentSkillContentService agentSkillContentService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;

    /**
     * The start message uses the request's display name. The completion message links to the skill
     * as AGENT_SKILL:projectKey.skillId, so project PROJ and id pdf-tools give
     * AGENT_SKILL:PROJ.pdf-tools. Each translate call gets a key, an English text already filled
     * by formatted, and name/value pairs for the same values.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_SKILL.STARTED", "**Creating** Agent Skill %s".formatted(request.displayName()), "name", request.displayName()),
            result -> translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_SKILL.COMPLETED", "**Created** Agent Skill [%s](AGENT_SKILL:%s.%s)".formatted(result.displayName(), context.projectKey(), result.skillId()), "name", result.displayName(), "skillId", result.skillId(), "projectKey", context.projectKey())
        );
    }

    /**
     * Reports one created AGENT_SKILL object, addressed by the project key and the new skill id.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.AGENT_SKILL, result.skillId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // The usage event carries only its name and no parameters about the skill.
        return new CobuildWt1Event("cobuild-agent-skill-create");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        var authCtx = context.authCtx();
        var projectKey = context.projectKey();

        // The permission check, record creation and content write share this transaction. If any
        // step throws, try-with-resources closes the transaction without reaching commit.
        try (var tx = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Rechecks WRITE_CONF on the project with the caller's auth context before anything is
            // written.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // create receives skillName as the identifier, and the returned skill's id addresses
            // the content write below.
            var agentSkill = agentSkillsCRUDService.create(authCtx, projectKey, request.skillName(), request.displayName());

            // The content is filled field by field from the request, and its name is the same
            // skillName value that was passed to create.
            var content = new AgentSkillContent();
            content.name = request.skillName();
            content.description = request.description();
            content.instructions = request.instructions();
            content.metadata = request.metadata();
            agentSkillContentService.write(projectKey, agentSkill.id, content);

            // Committing only after the content write means the skill record and its content are
            // saved together.
            tx.commit("created Agent Skill %s".formatted(agentSkill.id));
            return new Result(agentSkill.id, agentSkill.name);
        }
    }
}
