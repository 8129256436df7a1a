/*
 * Searches one scenario log for a string or regular expression and returns the matching snippets
 * under a header. The log is the scenario-level log or a single step's log, from the given run or
 * else the latest one. META gives the framework the tool name and request class, the READ_CONF
 * privilege and profile capability it needs, an availability check, and a factory for a fresh
 * handler. execute checks grep permission, then the project privilege and that the scenario
 * exists, then resolves the log file, greps it and formats the output. The lifecycle shows only a
 * transient "searching" activity, and the analytics event carries a hash of the scenario id rather
 * than the id itself.
 */
package com.daltetra.dip.server.cobuild.tools.scenarios;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildLogGrepper;
import com.daltetra.dip.server.cobuild.tools.common.CobuildScenarioLogResolver;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGrepScenarioLogTool extends CobuildTool<CobuildGrepScenarioLogTool.Request, CobuildGrepScenarioLogTool.Result> {
    public static final String TOOL_NAME = "grep_scenario_log";

    /**
     * Only scenarioId and grepParams have redeclared accessors, so that their constraint
     * annotations also sit on the methods; runId and stepId keep the implicit accessors and may be
     * null.
     */
    public record Request(
        @JsonSchemaDoc("Id of the scenario.")
        @NotBlank
        String scenarioId,
        @JsonSchemaDoc("Optional run id. If omitted, the latest scenario run is used.")
        @Nullable
        String runId,
        @JsonSchemaDoc("Optional step id. If provided, search that step log instead of the scenario-level log.")
        @Nullable
        String stepId,
        @Valid
        @NotNull
        CobuildLogGrepper.Params grepParams
    ) {
        @NotBlank
        @Override
        public String scenarioId() {
            return scenarioId;
        }

        @NotNull
        @Valid
        @Override
        public CobuildLogGrepper.Params grepParams() {
            return grepParams;
        }
    }

    /**
     * Marked as customer data because value holds raw log text; scenarioId, runId and stepId are
     * the resolved values, not the request's, so a missing runId comes back filled in.
     */
    @ContainsCustomerData
    public record Result(
        String scenarioId,
        String runId,
        @Nullable
        String stepId,
        String value,
        boolean outputLimitedByAdminSettings
    ) {
    }

    /**
     * A static, non-final field shared by every handler; each handler comes from buildHandler as a
     * new instance.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search a scenario log for a string or regular expression and return matching snippets with context. You can target a specific run and optionally a specific step.";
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

        // The tool is offered only when CobuildLogGrepper.canGrepLogs allows it for this caller;
        // execute repeats a permission check because availability is not evaluated on the
        // execution path shown here.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            return CobuildLogGrepper.canGrepLogs(authCtx);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGrepScenarioLogTool();
        }
    };

    /**
     * Filled by Spring autowiring; on a plain instance made by buildHandler these stay null until
     * injection runs, and execute needs all three.
     */
    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The fallback text renders a markdown link of the form SCENARIO:projectKey.scenarioId, so
        // scenario "S1" in project "P" links to SCENARIO:P.S1.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GREP_SCENARIO_LOG.STARTED",
            "**Searching** the logs of scenario [%s](SCENARIO:%s.%s)".formatted(request.scenarioId(), context.projectKey(), request.scenarioId()),
            "scenario", request.scenarioId(),
            "projectKey", context.projectKey()
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the scenario id goes into the event, so the id itself is never sent.
        params.addProperty("scenarioh", CobuildToolUtils.dkuHashCode(request.scenarioId()));
        return new CobuildWt1Event("cobuild-scenario-log-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Runs before any transaction is opened, so a caller without grep rights fails without
        // touching the scenario store.
        CobuildLogGrepper.validateGrepPermissions(context.authCtx());
        // This read transaction covers only the privilege check and the existence check and is
        // closed before any file is read.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The returned scenario is discarded; the call is made only for its lookup of the
            // requested id.
            scenariosService.getMandatoryUnsafe(context.projectKey(), request.scenarioId());
        }

        // The resolver gets the transaction service itself, so it opens its own transaction; null
        // runId and stepId are passed through for it to choose the run and decide between the
        // scenario and step log.
        var resolved = CobuildScenarioLogResolver.resolve(
            transactionService,
            scenariosService,
            context.projectKey(),
            request.scenarioId(),
            request.runId(),
            request.stepId()
        );
        // The resolved log path goes through getWithAutoDecompress, and the returned file is the
        // one that is both searched and named in the formatted output.
        File file = DKUFileUtils.getWithAutoDecompress(resolved.logFile());

        // Raw request params become a config that also records whether admin settings capped the
        // output; the same config drives grep, formatting and the result flag.
        var grepConfig = CobuildLogGrepper.resolveConfig(request.grepParams);
        var grepResult = CobuildLogGrepper.grep(file, grepConfig);
        String formattedResult = CobuildLogGrepper.formatResult(resolved.runId(), resolved.stepId(), file, grepConfig, grepResult);
        // isBlank treats a null or whitespace-only stepId as no step: run R1 of scenario S1 gives
        // "Scenario log search for S1 run R1", while step ST gives "Scenario step log search for
        // S1 run R1 step ST".
        String header = StringUtils.isBlank(resolved.stepId())
            ? "Scenario log search for %s run %s\n\n".formatted(resolved.scenarioId(), resolved.runId())
            : "Scenario step log search for %s run %s step %s\n\n".formatted(resolved.scenarioId(), resolved.runId(), resolved.stepId());

        return new Result(
            resolved.scenarioId(),
            resolved.runId(),
            resolved.stepId(),
            header + formattedResult,
            grepConfig.outputLimitedByAdminSettings()
        );
    }
}
