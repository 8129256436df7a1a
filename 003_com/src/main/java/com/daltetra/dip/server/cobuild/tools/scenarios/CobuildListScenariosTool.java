/*
 * Lists every scenario of the current project as summaries with their scheduling flags. execute
 * checks READ_CONF and reads the scenario list inside a read transaction. It closes that
 * transaction, maps each Scenario to a CobuildScenarioSummary and returns the list with its size.
 * META needs READ_CONF and the profile's read capability, and the tool sends no analytics event.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListScenariosTool extends CobuildTool<NoInput, CobuildListScenariosTool.Result> {
    public static final String TOOL_NAME = "list_scenarios";

    /**
     * super(s) fills the common taggable list fields; this class adds a fixed set of scenario
     * flags, each copied once at construction, so a summary does not follow later changes to the
     * Scenario.
     */
    public static class CobuildScenarioSummary extends TaggableObjectsService.TaggableListItem {
        public final String type;
        public final String runAsUser;
        public final boolean active;
        public final boolean automationLocal;
        public final boolean markedAsTest;
        /**
         * Transient, so Java serialization and Gson's default settings skip it; it keeps the
         * source Scenario reachable in memory without adding it to the serialized summary.
         */
        transient Scenario scenario;

        public CobuildScenarioSummary(Scenario s) {
            super(s);
            this.scenario = s;
            this.type = s.getType();
            this.runAsUser = s.getRunAsUser();
            this.active = s.isActive();
            this.automationLocal = s.isAutomationLocal();
            this.markedAsTest = s.isMarkedAsTest();
        }

        /**
         * Fixed to SCENARIO so the tagging code treats every summary as a scenario reference.
         */
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.SCENARIO;
        }
    }

    /**
     * count always equals scenarios.size(), because execute builds both from the same list.
     */
    public record Result(List<CobuildScenarioSummary> scenarios, int count) {
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all scenarios in the current project with key metadata and trigger summaries.";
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
            return new CobuildListScenariosTool();
        }
    };

    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.LIST_SCENARIOS.STARTED",
            "**Reading** scenarios from project %s".formatted(context.projectKey()),
            "project", context.projectKey()
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Listing is not tracked; NO_EVENT is returned for every call.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<Scenario> scenarios;
        // The privilege check comes before the list call, so a caller without READ_CONF gets
        // nothing; the transaction is closed before mapping, which reads only getters on the
        // already loaded objects.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            scenarios = scenariosService.list(context.projectKey());
        }

        // toList() gives an unmodifiable list in the store's order.
        List<CobuildScenarioSummary> items = scenarios.stream()
            .map(CobuildScenarioSummary::new)
            .toList();
        // A project with no scenarios yields an empty list and a count of 0.
        return new Result(items, items.size());
    }
}
