/*
 * Answers list_agent_versions by loading one agent saved model of the current project and
 * describing each of its inline versions. execute runs inside a read transaction. It checks
 * READ_CONF, rejects saved models outside the three agent types, derives the latest version id,
 * then maps every inline version through toVersionItem, which flags whether that version is the
 * active one and the latest one. The Result repeats the agent id and both version ids next to the
 * list, so a caller can read them without scanning.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.validation.constraints.NotBlank;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool that lists versions for an agent in the current project.
 */
public class CobuildListAgentVersionsTool
        extends CobuildTool<CobuildListAgentVersionsTool.Request, CobuildListAgentVersionsTool.Result> {

    public static final String TOOL_NAME = "list_agent_versions";

    /**
     * agentId must not be blank, and it is looked up in the current project only.
     */
    public record Request(
            @JsonSchemaDoc("Agent id in DSS.")
            @NotBlank String agentId
    ) {}

    /**
     * fullModelId combines project, agent and version. active and latest are both false when the
     * version has no id.
     */
    public record VersionItem(
            String versionId,
            String fullModelId,
            @Nullable String description,
            boolean active,
            boolean latest
    ) {}

    /**
     * activeVersionId is copied from the saved model without checking it against the listed
     * versions. latestVersionId is null when there are no inline versions.
     */
    public record Result(
            String agentId,
            @Nullable String activeVersionId,
            @Nullable String latestVersionId,
            List<VersionItem> versions
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Lists versions of an agent in the current project.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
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
            return new CobuildListAgentVersionsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The link target has the form AI_AGENT:<projectKey>.<agentId>, for example AI_AGENT:P1.a7
        // for project P1 and agent a7.
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.LIST_AGENT_VERSIONS.STARTED",
                "**Listing** versions for agent [%s](AI_AGENT:%s.%s)".formatted(request.agentId(), context.projectKey(), request.agentId()),
                "agent", request.agentId(), "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The saved model is read by project key and agent id. The id given may name a saved
            // model that is not an agent, hence the type check below.
            var sm = savedModelsDAO.getMandatory(context.projectKey(), request.agentId());
            // Only TOOLS_USING_AGENT, STRUCTURED_AGENT and PYTHON_AGENT pass. Any other saved
            // model type ends the call with IllegalArgumentException before any version is read.
            if (sm.savedModelType != SavedModel.SavedModelType.TOOLS_USING_AGENT
                && sm.savedModelType != SavedModel.SavedModelType.STRUCTURED_AGENT
                && sm.savedModelType != SavedModel.SavedModelType.PYTHON_AGENT) {
                throw new IllegalArgumentException("Unsupported agent type for version listing: " + sm.savedModelType);
            }

            // Latest means the greatest version id in String order, not the most recent: ids v1,
            // v3, v2 give v3. nullsFirst ranks a null id below every non-null one. A null or empty
            // version list gives null.
            String latestVersionId = sm.inlineVersions == null
                    ? null
                    : sm.inlineVersions.stream()
                    .map(v -> v.versionId)
                    .max(Comparator.nullsFirst(String::compareTo))
                    .orElse(null);

            // latestVersionId is computed once beforehand, so every item is compared against the
            // same value. A null version list yields an empty list rather than null.
            var versions = sm.inlineVersions == null
                    ? List.<VersionItem>of()
                    : sm.inlineVersions.stream()
                    .map(v -> toVersionItem(context.projectKey(), sm.id, sm.activeVersion, latestVersionId, v))
                    .toList();

            return new Result(sm.id, sm.activeVersion, latestVersionId, versions);
        }
    }

    /**
     * Maps one inline version. Both flags test versionId for null first, so a version with a null
     * id never matches a null active or latest id.
     */
    private VersionItem toVersionItem(
            String projectKey,
            String agentId,
            @Nullable String activeVersionId,
            @Nullable String latestVersionId,
            SavedModel.SavedModelInlineVersion v
    ) {
        return new VersionItem(
                v.versionId,
                new FullModelId(projectKey, agentId, v.versionId).toString(),
                v.description,
                v.versionId != null && v.versionId.equals(activeVersionId),
                v.versionId != null && v.versionId.equals(latestVersionId));
    }
}
