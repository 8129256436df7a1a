/*
 * Exposes an assistant tool that lists the agent skills readable from the current project, each
 * with its id, name, description and owning project, which can be another project. Inside one read
 * transaction, execute checks READ_CONF on the context project, asks AccessibleObjectsService for
 * AGENT_SKILL objects in READ mode, and maps each one to an AgentSkillItem, reading its content to
 * get the description. A skill whose content cannot be read stays in the list with an error
 * description instead of failing the call. The result is marked as containing customer data, and
 * the tool is placed in the AIML permission category.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListAgentSkillsTool extends CobuildTool<NoInput, CobuildListAgentSkillsTool.Result> {
    /**
     * id is the accessible object's smartId rather than its bare id, and sourceProjectKey is the
     * project that holds the skill, which can differ from the context project; description is
     * nullable because the value read from the skill content may be null.
     */
    public record AgentSkillItem(String id, String name, @Nullable String description, String sourceProjectKey) {
    }

    /**
     * Marks the result as carrying customer content such as skill names and descriptions.
     */
    @ContainsCustomerData
    public record Result(List<AgentSkillItem> skills) {
    }

    public static final String TOOL_NAME = "list_agent_skills";

    public static final CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List DSS Agent Skills accessible from the current project, including skills shared from other projects.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        // This is the only tool here that declares a permission category; it is placed in AIML.
        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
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
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListAgentSkillsTool();
        }
    };

    @Autowired
    private AgentSkillContentService agentSkillContentService;
    @Autowired
    private AccessibleObjectsService accessibleObjectsService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        // The context project key appears both in the default text and as the project argument.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.LIST_AGENT_SKILLS.STARTED",
                "**Listing** available agent skills in project " + context.projectKey(), "project", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Listing skills records no analytics event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // The permission check, the listing and every per-skill content read all happen inside
        // this one read transaction, and the Result is built before the transaction closes.
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Called only after checkPerm has succeeded; READ mode restricts the listing to skills
            // the caller may read.
            var accessibleSkills = accessibleObjectsService.listAccessibleObjectsUnsafe(
                    context.authCtx(),
                    context.projectKey(),
                    ITaggingService.TaggableType.AGENT_SKILL,
                    SerializedProject.ReaderAuthorization.Mode.READ
            );
            List<AgentSkillItem> skills = accessibleSkills.stream()
                    .map(accessibleSkill -> {
                        // The cast relies on the AGENT_SKILL type filter returning AgentSkill
                        // objects.
                        AgentSkill skill = (AgentSkill) accessibleSkill.object;
                        String description;
                        try {
                            // The description is read from the skill's own project using its bare
                            // id, while the name is taken from the AgentSkill object.
                            description = agentSkillContentService.read(accessibleSkill.projectKey, accessibleSkill.id).description;
                        } catch (IOException ignoredReadFailure) {
                            // The explanation is placed in the description field, so the item
                            // still appears with a readable reason why its content is unavailable.
                            description = "ERROR: Could not read this Agent Skill's SKILL.md (missing, invalid, or unreadable); its description and instructions are unavailable.";
                        }
                        return new AgentSkillItem(
                                accessibleSkill.smartId,
                                skill.name,
                                description,
                                accessibleSkill.projectKey
                        );
                    })
                    .toList();
            return new Result(skills);
        }
    }
}
