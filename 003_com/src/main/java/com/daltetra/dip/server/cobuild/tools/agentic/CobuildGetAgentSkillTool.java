/*
 * Returns an Agent Skill's name, description, metadata and resource manifest, plus an optional
 * page of its instructions annotated with line hashes. The requested id is resolved in both
 * getLifecycleActivities and execute, so the skill's project can differ from the current one and
 * is reported as sourceProjectKey. execute does all its work inside one read transaction: it
 * checks access, loads the skill and its content, slices the instruction lines, hashes the full
 * text and lists resources. Only resource paths and flags are returned, never their contents.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillContent;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.agents.skills.AgentSkillResourcesService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetAgentSkillTool extends CobuildTool<CobuildGetAgentSkillTool.Request, CobuildGetAgentSkillTool.Result> {

    public static final String TOOL_NAME = "get_agent_skill";

    /**
     * Page size used when maxLineCount is omitted. It matches the default stated in the request
     * schema.
     */
    private static final int DEFAULT_MAX_LINE_COUNT = 500;

    /**
     * fromLine is a zero-based line index and maxLineCount is a page size. A fromLine past the end
     * is not an error; it yields an empty page.
     */
    public record Request(
            @JsonSchemaDoc("Agent Skill id in DSS. A smart id returned by list_agent_skills is also accepted.")
            @NotBlank String agentSkillId,
            @JsonSchemaDoc("First instruction line to include (0-based). Default: 0.")
            @Min(0) @Nullable Integer fromLine,
            @JsonSchemaDoc("Maximum number of instruction lines to return. Default: 500.")
            @Min(1) @Nullable Integer maxLineCount,
            @JsonSchemaDoc("Whether to include instructions. Default: true. Set false to retrieve only metadata and the resource manifest.")
            @Nullable Boolean includeInstructions) {}

    /**
     * One manifest entry per skill resource. textReadable is filled from the resource's
     * textEditable flag.
     */
    public record ResourceItem(
            String path,
            @Nullable String mimeType,
            boolean textReadable,
            boolean imageReadable) {}

    /**
     * instructionsWithHashLines is null when instructions were not requested and empty when the
     * page is empty. totalInstructionLineCount and instructionsMd5 describe the full instructions,
     * whatever page was asked for.
     */
    @ContainsCustomerData
    public record Result(
            String skillId,
            String sourceProjectKey,
            String displayName,
            String description,
            Map<String, String> metadata,
            int totalInstructionLineCount,
            /** Requested instruction lines annotated with line hashes, or null when instructions were not requested. */
            @Nullable String instructionsWithHashLines,
            String instructionsMd5,
            List<ResourceItem> resources) {}

    /**
     * This is a read-only tool in the AIML category. It needs READ_CONF on the project and a
     * profile that may read project content.
     */
    public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Get a DSS Agent Skill's editable definition and resource manifest. Instructions are paginated and annotated with line hashes for %s; the MD5 covers the full instructions. Resource contents are not returned.".formatted("patch_agent_skill");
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
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetAgentSkillTool();
        }
    };

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;
    @Autowired
    private AgentSkillContentService agentSkillContentService;
    @Autowired
    private AgentSkillResourcesService agentSkillResourcesService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The id is resolved here as well as in execute because this message is built separately.
        // The start message links to the resolved project and id.
        AnyLoc agentSkillId = resolveSmartItem(context, request.agentSkillId());
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_AGENT_SKILL.STARTED",
                        "**Reading** Agent Skill [%s](AGENT_SKILL:%s.%s)".formatted(
                                agentSkillId.getId(), agentSkillId.getProjectKey(), agentSkillId.getId()),
                        "skillId", agentSkillId.getId(), "projectKey", agentSkillId.getProjectKey()),
                result -> translate(context, "COBUILD.ACTIVITY.GET_AGENT_SKILL.COMPLETED",
                        "**Read** Agent Skill [%s](AGENT_SKILL:%s.%s)".formatted(
                                result.skillId(), result.sourceProjectKey(), result.skillId()),
                        "skillId", result.skillId(), "projectKey", result.sourceProjectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject wt1Params = new JsonObject();
        // Sends a hash of projectKey.skillId under objecth instead of the raw identifiers.
        wt1Params.addProperty("objecth", CobuildToolUtils.dkuHashCode(result.sourceProjectKey() + "." + result.skillId()));
        return new CobuildWt1Event("cobuild-agent-skill-read", wt1Params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        AnyLoc agentSkillId = resolveSmartItem(context, request.agentSkillId());
        // The access check, both loads and the resource listing all run in this single read
        // transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            // Access is checked at the skill's resolved location, with the current project passed
            // alongside, because the skill may sit in another project.
            projectsService.failIfNoTaggableObjectReadUseAccess(
                    context.authCtx(), ITaggingService.TaggableType.AGENT_SKILL, agentSkillId, context.projectKey());
            AgentSkill agentSkill = agentSkillsDAO.getMandatoryUnsafe(agentSkillId.getProjectKey(), agentSkillId.getId());
            AgentSkillContent agentSkillContent = agentSkillContentService.read(agentSkillId.getProjectKey(), agentSkillId.getId());
            String instructions = agentSkillContent.instructions;
            // A split limit of -1 keeps trailing empty strings, so "a\nb\n" gives three lines, the
            // last one empty. Empty instructions are special-cased to zero lines, because
            // splitting an empty string yields one empty line.
            String[] lines = instructions.isEmpty() ? new String[0] : instructions.split("\n", -1);
            int total = lines.length;
            // from is clamped to total, so an index past the end becomes total and the page comes
            // out empty.
            int from = Math.min(request.fromLine() != null ? request.fromLine() : 0, total);
            int limit = request.maxLineCount() != null ? request.maxLineCount() : DEFAULT_MAX_LINE_COUNT;
            // The sum is computed in long so that a huge maxLineCount cannot overflow int. For
            // example, 1200 lines with fromLine 1000 and no maxLineCount give from 1000 and to
            // 1200, which returns 200 lines.
            int to = (int) Math.min((long) from + limit, total);
            // A null flag means include, matching the documented default of true.
            boolean includeInstructions = request.includeInstructions() == null || request.includeInstructions();
            String instructionsWithHashLines = null;
            if (includeInstructions) {
                // Only the page is joined and annotated. from + 1 turns the zero-based start index
                // into the one-based line number given to the annotator, and total is the full
                // line count. When from equals to, the result is an empty string rather than null.
                instructionsWithHashLines = from >= to ? "" : SimpleTextPatcher.annotateOriginalContent(String.join("\n", Arrays.copyOfRange(lines, from, to)), from + 1, total);
            }
            // Lists resource metadata in the same transaction. No resource content is loaded.
            List<ResourceItem> resources = agentSkillResourcesService.listForSkillLoad_T(agentSkillId.getProjectKey(), agentSkillId.getId())
                    .stream()
                    .map(resource -> new ResourceItem(resource.path, resource.mimeType, resource.textEditable, resource.imageReadable))
                    .toList();

            // displayName comes from the skill record, while description and metadata come from
            // its content. The MD5 covers the full instruction text, not the returned page.
            return new Result(agentSkillId.getId(), agentSkillId.getProjectKey(), agentSkill.name, agentSkillContent.description,
                    agentSkillContent.metadata, total, instructionsWithHashLines, SimpleTextPatcher.md5sum(instructions), resources);
        }
    }
}
