/*
 * Answers a request to find tools that are in the user's scoped catalog but currently hidden,
 * either because no active skill unlocks them or because the conversation is in Plan mode. A
 * request either searches by keywords and gets short descriptions of the matching hidden tools, or
 * looks up tools by name and gets a title, description and schema for each, as asked. Both paths
 * load the scoped catalog once. Whether a tool is hidden is decided in
 * collectHiddenToolsDescription, which combines the conversation's active skills, the skill
 * service's unlocking map and the plan-mode check.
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

    public record Request(@JsonSchemaDoc("List of english keywords to look for (case-insensitive). Aggregated to an OR condition when multiple keywords are provided. Returns all tools if empty. Tools are returned in short form (title + description). Mutually exclusive with toolsToLookup.") @Nullable Set<String> keywords,
                          @JsonSchemaDoc("Known tools to inspect. Request title and description only when they have not already been shown. Request a schema only when relevant to your reasoning (e.g. in Plan mode). Mutually exclusive with keywords.") @Nullable List<ToolToLookup> toolsToLookup) {
        @JsonIgnore
        @AssertTrue(message = "keywords and toolsToLookup are mutually exclusive.")
        public boolean isMutuallyExclusiveParams() {
            // Validation passes when either list is null or empty, so a request that omits both is
            // valid. It takes the keyword path with no keywords and returns every hidden tool.
            return CollectionUtils.isEmpty(keywords) || CollectionUtils.isEmpty(toolsToLookup);
        }
    }

    public record ToolToLookup(
            @JsonSchemaDoc("Exact tool name to inspect.") @NotBlank String toolName,
            @JsonSchemaDoc("Whether to return the tool's title and description. Set to false when they are already known.") boolean includeTitleAndDescription,
            @JsonSchemaDoc("Whether to return the tool's full JSON input schema. Only relevant while in Plan mode, otherwise directly load the relevant skill.") boolean includeSchema
    ) {
        @NotBlank
        @Override
        public String toolName() {
            return toolName;
        }
    }

    /**
     * Exactly one field is set per call: matchedTools for a keyword search, lookedUpTools for a
     * name lookup; the other is null.
     */
    public record Result(@Nullable List<HiddenToolDescription> matchedTools, @Nullable Map<String, ToolLookupResult> lookedUpTools) {}

    /**
     * For a skipped lookup, name holds the requested name and description holds the reason for
     * skipping. Otherwise each field is null unless its include flag was set.
     */
    public record ToolLookupResult(@Nullable String name, @Nullable String description, @Nullable JsonElement schema) {
    }

    /**
     * hideDetails is never empty, because collectHiddenToolsDescription drops tools that have no
     * hide reason.
     */
    public record HiddenToolDescription(String name, String description, List<HideDetails> hideDetails) {
    }

    public enum HideReason {
        MISSING_SKILL, PLAN_MODE
    }

    /**
     * A single tool can carry both reasons, for example a tool that needs a skill and is also
     * blocked in Plan mode.
     */
    public record HideDetails(HideReason reason, String details) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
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
        // The catalog is scoped to the caller's auth context and project, so tools outside that
        // scope count as nonexistent in lookups and never match a search.
        CobuildCatalogService.ScopedCatalog catalog = catalogService.getScopedCatalog(context.authCtx(), context.projectKey());
        List<CobuildSkill> allSkills = catalog.skills();
        List<CobuildToolMeta<?, ?>> allTools = catalog.tools();
        Set<String> allToolNames = allTools.stream().map(CobuildToolMeta::toolName).collect(Collectors.toUnmodifiableSet());

        // The lookup path wins whenever names are given. Validation forbids combining it with
        // keywords, so no keywords are silently dropped.
        if (!CollectionUtils.isEmpty(request.toolsToLookup())) {
            // Hidden status is computed over the whole catalog, so each requested name is judged
            // by exactly the same rules as a keyword search.
            Set<String> hiddenToolNames = collectHiddenToolsDescription(context, allSkills, allTools)
                    .stream()
                    .map(HiddenToolDescription::name)
                    .collect(Collectors.toUnmodifiableSet());

            // If the same toolName is requested twice, the first request is kept.
            Map<String, ToolLookupResult> lookedUpTools = request.toolsToLookup()
                    .stream()
                    .collect(Collectors.toUnmodifiableMap(
                            ToolToLookup::toolName,
                            lookup -> lookupTool(lookup, allToolNames, hiddenToolNames),
                            (first, second) -> first
                    ));
            return new Result(null, lookedUpTools);
        }

        // Each keyword is split on single whitespace characters, and empty fragments from repeated
        // spaces are dropped. For example, {"list  datasets", "sql"} becomes {"list", "datasets",
        // "sql"}. If nothing remains, matchesKeywords accepts every tool.
        Set<String> expandedKeywords = request.keywords() == null ? Set.of() : request.keywords().stream()
                .flatMap(keyword -> Stream.of(keyword.split("\\s")))
                .filter(word -> !word.isEmpty())
                .collect(Collectors.toUnmodifiableSet());

        // Keyword filtering runs over all tools first, and collectHiddenToolsDescription then
        // keeps only the hidden ones. A visible tool that matches therefore does not appear in the
        // result.
        List<CobuildToolMeta<?, ?>> matchedTools = allTools.stream()
                .filter(meta -> matchesKeywords(meta, expandedKeywords))
                .toList();

        return new Result(collectHiddenToolsDescription(context, allSkills, matchedTools), null);
    }

    private static ToolLookupResult lookupTool(ToolToLookup lookup, Set<String> allTools, Set<String> hiddenTools) {
        String toolName = lookup.toolName();
        // Existence is checked before hidden status, so an unknown name gets the warning against
        // invented names, while a known but visible tool gets "not hidden" and no details.
        if (!allTools.contains(toolName)) {
            return new ToolLookupResult(toolName, "Skipped lookup - tool does not exist. Do not hallucinate tool names, use search keywords and read relevant skills to discover tools, then look them up by name with this tool.", null);
        }
        if (!hiddenTools.contains(toolName)) {
            return new ToolLookupResult(toolName, "Skipped lookup - tool not hidden", null);
        }
        // The metadata comes from the global registry; the name has already been confirmed to be
        // in the scoped catalog.
        CobuildToolMeta<?, ?> meta = CobuildToolRegistry.getMeta(toolName);
        return new ToolLookupResult(
                lookup.includeTitleAndDescription() ? meta.toolName() : null,
                lookup.includeTitleAndDescription() ? meta.description() : null,
                lookup.includeSchema() ? JsonSchemaGenerator.generateSchema(meta.requestClass()) : null
        );
    }

    private static boolean matchesKeywords(CobuildToolMeta<?, ?> meta, @Nullable Set<String> keywords) {
        // A null or empty keyword set matches every tool, which is what lets an empty search list
        // all hidden tools.
        if (CollectionUtils.isEmpty(keywords)) {
            return true;
        }
        // The name and the description are joined with a space and both sides are lowercased with
        // Locale.ROOT. Matching is a plain substring test, so "conn" matches "list_connections",
        // and any single keyword matching is enough.
        String searchableText = Joiner.on(' ').join(meta.toolName(), meta.description()).toLowerCase(Locale.ROOT);
        return keywords.stream().map(keyword -> keyword.toLowerCase(Locale.ROOT)).anyMatch(searchableText::contains);
    }

    private List<HiddenToolDescription> collectHiddenToolsDescription(ToolExecutionContext context, List<CobuildSkill> allSkills, List<CobuildToolMeta<?, ?>> matchedTools) {
        // Skills active in this conversation determine which skill-gated tools are already
        // unlocked.
        List<CobuildSkill> activeSkills = conversationRuntimeStoreService.getActiveSkills(allSkills, context.projectKey(), context.conversationId());
        // The map holds only tools still gated by skills, keyed by tool name, with the skills that
        // would unlock each. Duplicate tool names from the skill service would make
        // toUnmodifiableMap throw IllegalStateException.
        Map<String, Set<String>> toolsMissingSkills = skillService.getToolsHiddenBySkills(activeSkills, matchedTools)
                .stream()
                .collect(Collectors.toUnmodifiableMap(tool -> tool.meta().toolName(), CobuildSkillService.ToolHiddenBySkills::unlockingSkills));

        return matchedTools.stream().flatMap(tool -> {
            Stream.Builder<HideDetails> builder = Stream.builder();
            // A tool with no skill gate has no entry, so get returns null, which isEmpty treats as
            // "no missing skill".
            Set<String> missingSkills = toolsMissingSkills.get(tool.toolName());
            if (!CollectionUtils.isEmpty(missingSkills)) {
                // The set's toString output is embedded directly, giving text such as "[skillA,
                // skillB]".
                builder.add(new HideDetails(HideReason.MISSING_SKILL, "Unlocked by any of the following skills: " + missingSkills));
            }
            if (isHiddenByPlanMode(context, tool)) {
                builder.add(new HideDetails(HideReason.PLAN_MODE, "Available in Build mode - safe to include in your plan"));
            }
            List<HideDetails> hideDetails = builder.build().toList();
            if (hideDetails.isEmpty()) {
                return Stream.empty();
            }
            // Tools keep the order of matchedTools, which follows the catalog order.
            return Stream.of(new HiddenToolDescription(tool.toolName(), tool.description(), hideDetails));
        }).toList();
    }

    private static boolean isHiddenByPlanMode(ToolExecutionContext context, CobuildToolMeta<?, ?> tool) {
        // The plan-mode reason applies only in PLAN mode, and only to tools the execution service
        // does not allow in that mode.
        return context.conversationMode() == CobuildConversationMode.PLAN && !CobuildToolExecutionService.isAccessibleInPlanMode(tool);
    }
}
