/*
 * Answers list_agents with one summary per agent saved model in the current project. execute reads
 * every saved model inside a read transaction, keeps those whose type reports isAgent, and hands
 * each one to toAgentItem. toAgentItem chooses which version to describe: the active inline
 * version, otherwise the one with the greatest id. It also maps the internal saved model type to
 * the label shown to callers. META declares READ_CONF and read-content licensing, and a run shows
 * a transient start message and sends no Wt1 event.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool that lists agents in the current project.
 */
public class CobuildListAgentsTool extends CobuildTool<NoInput, CobuildListAgentsTool.Result> {

    public static final String TOOL_NAME = "list_agents";

    /**
     * activeVersionId holds the chosen version's id, which is the greatest id when no active
     * inline version exists. description is null when no version is chosen. type is null for agent
     * types outside the three mapped ones.
     */
    public record AgentItem(
            String id,
            @Nullable String activeVersionId,
            String name,
            @Nullable String description,
            String type,
            int versionsCount
    ) {}

    public record Result(List<AgentItem> agents) {}

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Lists agents in the current project. Returns the saved model id, active or latest version id, name, description, and simplified agent type.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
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
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListAgentsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.LIST_AGENTS.STARTED",
                "**Listing** agents in project " + context.projectKey(),
                "project", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            // listUnsafe returns the project's saved models. The null check protects the isAgent
            // call, and the agent filter is what lets toAgentItem assume an agent type.
            var agents = savedModelsDAO.listUnsafe(context.projectKey()).stream()
                    .filter(sm -> sm.savedModelType != null && sm.savedModelType.isAgent())
                    .map(this::toAgentItem)
                    .filter(Objects::nonNull)
                    .toList();
            return new Result(agents);
        }
    }

    private AgentItem toAgentItem(SavedModel sm) {
        // This holds only when callers filter as execute does, and the assert is skipped when
        // assertions are disabled.
        assert sm.savedModelType.isAgent();
        // The first choice is the inline version that the saved model reports as active.
        var selectedVersion = sm.getActiveSaveModelInlineVersion();
        // The fallback when nothing is active is the greatest versionId in String order, with null
        // ids lowest. For example, with no active version and ids a, c, b, version c is chosen and
        // its description is used.
        if (selectedVersion == null && sm.inlineVersions != null && !sm.inlineVersions.isEmpty()) {
            selectedVersion = sm.inlineVersions.stream()
                    .max(Comparator.comparing(v -> v.versionId, Comparator.nullsFirst(String::compareTo)))
                    .orElse(null);
        }
        return new AgentItem(
                sm.id,
                selectedVersion != null ? selectedVersion.versionId : sm.activeVersion,
                sm.name,
                selectedVersion != null ? selectedVersion.description : null,
                switch (sm.savedModelType) {
                    // These are the labels exposed to callers. Any other agent type falls to the
                    // default branch and gets a null type.
                    case TOOLS_USING_AGENT -> "SIMPLE_VISUAL_AGENT";
                    case STRUCTURED_AGENT -> "STRUCTURED_VISUAL_AGENT";
                    case PYTHON_AGENT -> "CODE_AGENT";
                    default -> null;
                },
                sm.inlineVersions == null ? 0 : sm.inlineVersions.size()
        );
    }
}
