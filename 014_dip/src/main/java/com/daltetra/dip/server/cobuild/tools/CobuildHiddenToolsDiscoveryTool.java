/*
 * Lets the model find tools it cannot call right now, either because no active skill unlocks them
 * or because the conversation is in Plan mode and the tool is not allowed there. A request runs in
 * one of two branches. A name lookup returns per-name results with an optional title, description
 * and JSON schema. A keyword search returns short descriptions of matching hidden tools, together
 * with the reasons each is hidden. Both branches take tools and skills from one catalog scoped to
 * the user and project. Both classify hidden tools through collectHiddenToolsDescription, which
 * combines the skill service's view of skill-locked tools with the Plan mode check.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildCatalogService;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildToolExecutionService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Joiner;
import com.google.gson.JsonElement;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildHiddenToolsDiscoveryTool extends CobuildTool<CobuildHiddenToolsDiscoveryTool.Request, CobuildHiddenToolsDiscoveryTool.Result> {

    public static final String TOOL_NAME = "discover_hidden_tools";

    @Autowired
    private CobuildCatalogService catalogService;

    @Autowired
    private CobuildSkillService skillService;

    @Autowired
    private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;

    /**
     * A non-empty toolsToLookup selects the lookup branch; otherwise keywords are searched, and
     * with both null or empty every hidden tool in the catalog is listed.
     */
    public record Request(
            @Nullable @JsonSchemaDoc("List of english keywords to look for (case-insensitive). Aggregated to an OR condition when multiple keywords are provided. Returns all tools if empty. Tools are returned in short form (title + description). Mutually exclusive with toolsToLookup.") Set<String> keywords,
            @Nullable @JsonSchemaDoc("Known tools to inspect. Request title and description only when they have not already been shown. Request a schema only when relevant to your reasoning (e.g. in Plan mode). Mutually exclusive with keywords.") List<ToolToLookup> toolsToLookup) {

        @JsonIgnore
        @AssertTrue(message = "keywords and toolsToLookup are mutually exclusive.")
        public boolean isMutuallyExclusiveParams() {
            // CollectionUtils.isEmpty treats null as empty, so this fails only when both
            // collections hold at least one element.
            return CollectionUtils.isEmpty(keywords) || CollectionUtils.isEmpty(toolsToLookup);
        }

    }

    /**
     * The two flags are independent; with both false, a hidden tool's result has name, description
     * and schema all null.
     */
    public record ToolToLookup(
            @JsonSchemaDoc("Exact tool name to inspect.") @NotBlank String toolName,
            @JsonSchemaDoc("Whether to return the tool's title and description. Set to false when they are already known.") boolean includeTitleAndDescription,
            @JsonSchemaDoc("Whether to return the tool's full JSON input schema. Only relevant while in Plan mode, otherwise directly load the relevant skill.") boolean includeSchema) {
        @NotBlank
        public String toolName() {
            return toolName;
        }
    }

    /**
     * execute fills exactly one of these: matchedTools for a keyword search, lookedUpTools for
     * name lookups, leaving the other null.
     */
    public record Result(@Nullable List<HiddenToolDescription> matchedTools,
                         @Nullable Map<String, ToolLookupResult> lookedUpTools) {}

    /**
     * For skipped lookups, name holds the requested name and description carries the skip message
     * instead of a tool description.
     */
    public record ToolLookupResult(@Nullable String name,
                                   @Nullable String description,
                                   @Nullable JsonElement schema) {}

    /**
     * hideDetails is never empty, because collectHiddenToolsDescription drops tools that have no
     * hide reason.
     */
    public record HiddenToolDescription(String name, String description, List<HideDetails> hideDetails) {}

    public enum HideReason {
        MISSING_SKILL, PLAN_MODE
    }

    public record HideDetails(HideReason reason, String details) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Finds hidden tools that can be unlocked by reading a relevant skill or in a different conversation mode. Use it when no visible tool clearly handles the request.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildHiddenToolsDiscoveryTool();
        }
    };

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) {
        // The scoped catalog supplies both the skill list, used to resolve active skills, and the
        // tool list that is searched or looked up below.
        final CobuildCatalogService.ScopedCatalog catalog = catalogService.getScopedCatalog(context.authCtx(), context.projectKey());
        final List<CobuildSkill> allSkills = catalog.skills();
        final List<CobuildToolMeta<?, ?>> allTools = catalog.tools();
        final Set<String> allToolNames = allTools.stream().map(CobuildToolMeta::toolName).collect(Collectors.toUnmodifiableSet());

        // Lookup branch: hidden status is computed once over the whole catalog, then each
        // requested name is checked against that set.
        if (!CollectionUtils.isEmpty(request.toolsToLookup())) {
            final Set<String> hiddenToolNames = collectHiddenToolsDescription(context, allSkills, allTools).stream()
                    .map(HiddenToolDescription::name)
                    .collect(Collectors.toUnmodifiableSet());
            // If the same toolName appears twice in the request, the first one is kept.
            final Map<String, ToolLookupResult> lookedUpTools = request.toolsToLookup().stream()
                    .collect(Collectors.toUnmodifiableMap(ToolToLookup::toolName, toolToLookup -> lookupTool(toolToLookup, allToolNames, hiddenToolNames), (first, second) -> first));
            return new Result(null, lookedUpTools);
        }

        // Multi-word keywords are split on whitespace so that each word is matched on its own
        final Set<String> expandedKeywords = request.keywords() == null
                ? Set.of()
                : request.keywords().stream()
                        .flatMap(keyword -> Stream.of(keyword.split("\\s")))
                        .filter(word -> !word.isEmpty())
                        .collect(Collectors.toUnmodifiableSet());
        // Splitting on single whitespace characters leaves empty strings between repeated spaces,
        // which the filter removes; e.g. {"list  datasets"} becomes {"list", "datasets"}, while {"
        // "} becomes empty and so matches every tool.
        final List<CobuildToolMeta<?, ?>> matchedTools = allTools.stream().filter(meta -> matchesKeywords(meta, expandedKeywords)).toList();

        // Results follow the catalog's tool order, and visible tools among the matches are dropped
        // here.
        return new Result(collectHiddenToolsDescription(context, allSkills, matchedTools), null);
    }

    /**
     * Checks run in order: unknown names first, then tools that exist but are currently callable.
     * Only a hidden tool reaches the registry lookup.
     */
    private static ToolLookupResult lookupTool(ToolToLookup lookup, Set<String> allTools, Set<String> hiddenTools) {
        final String toolName = lookup.toolName();

        if (!allTools.contains(toolName)) {
            return new ToolLookupResult(toolName, "Skipped lookup - tool does not exist. Do not hallucinate tool names, use search keywords and read relevant skills to discover tools, then look them up by name with this tool.", null);
        }

        if (!hiddenTools.contains(toolName)) {
            return new ToolLookupResult(toolName, "Skipped lookup - tool not hidden", null);
        }

        // Metadata comes from CobuildToolRegistry rather than the catalog list; by this point the
        // name is known to be in the catalog.
        final CobuildToolMeta<?, ?> meta = CobuildToolRegistry.getMeta(toolName);
        return new ToolLookupResult(
                lookup.includeTitleAndDescription() ? meta.toolName() : null,
                lookup.includeTitleAndDescription() ? meta.description() : null,
                lookup.includeSchema() ? JsonSchemaGenerator.generateSchema(meta.requestClass()) : null);
    }

    /**
     * OR match of each keyword as a substring of the tool name and description joined by a space,
     * ignoring case; e.g. keyword "DataSet" matches a description containing "datasets". Null or
     * empty keywords match every tool.
     */
    private static boolean matchesKeywords(CobuildToolMeta<?, ?> meta, @Nullable Set<String> keywords) {
        if (CollectionUtils.isEmpty(keywords)) {
            return true;
        }
        final String searchableText = Joiner.on(' ').join(meta.toolName(), meta.description()).toLowerCase(Locale.ROOT);
        return keywords.stream()
                .map(keyword -> keyword.toLowerCase(Locale.ROOT))
                .anyMatch(searchableText::contains);
    }

    /**
     * A tool is kept only when it has at least one hide reason. Input order is preserved, and a
     * tool may carry both MISSING_SKILL and PLAN_MODE.
     */
    private List<HiddenToolDescription> collectHiddenToolsDescription(ToolExecutionContext context, List<CobuildSkill> allSkills, List<CobuildToolMeta<?, ?>> matchedTools) {
        // Active skills for this project and conversation are taken from the catalog's skill list.
        // The skill service then reports, per given tool, the skills that would unlock it; the
        // result is keyed by tool name, which toUnmodifiableMap requires to be distinct.
        final List<CobuildSkill> activeSkills = conversationRuntimeStoreService.getActiveSkills(allSkills, context.projectKey(), context.conversationId());
        final Map<String, Set<String>> toolsMissingSkills = skillService.getToolsHiddenBySkills(activeSkills, matchedTools).stream()
                .collect(Collectors.toUnmodifiableMap(tool -> tool.meta().toolName(), CobuildSkillService.ToolHiddenBySkills::unlockingSkills));
        return matchedTools.stream().flatMap(tool -> {
            final Stream.Builder<HideDetails> builder = Stream.builder();
            // Tools absent from the map get null here, which isEmpty treats as having no missing
            // skill.
            final Set<String> missingSkills = toolsMissingSkills.get(tool.toolName());
            if (!CollectionUtils.isEmpty(missingSkills)) {
                builder.add(new HideDetails(HideReason.MISSING_SKILL, "Unlocked by any of the following skills: " + missingSkills));
            }
            // The Plan mode check is independent of skills, so a tool with all its skills active
            // can still be listed while in Plan mode.
            if (isHiddenByPlanMode(context, tool)) {
                builder.add(new HideDetails(HideReason.PLAN_MODE, "Available in Build mode - safe to include in your plan"));
            }
            final List<HideDetails> hideDetails = builder.build().toList();
            return hideDetails.isEmpty() ? Stream.empty() : Stream.of(new HiddenToolDescription(tool.toolName(), tool.description(), hideDetails));
        }).toList();
    }

    /**
     * True only in PLAN mode, for tools the execution service does not allow there; in any other
     * mode no tool is hidden for this reason.
     */
    private static boolean isHiddenByPlanMode(ToolExecutionContext context, CobuildToolMeta<?, ?> tool) {
        return context.conversationMode() == CobuildConversationMode.PLAN
                && !CobuildToolExecutionService.isAccessibleInPlanMode(tool);
    }
}
